/*
 * Each test puts RecordingComponent instances into a fresh CocoaFrame, shows it, and calls settle
 * before asserting on the strings logged in calls; the After method disposes the frame and settles
 * again. The strings cover embedding on show, tearing out on removal, bounds measured from the
 * window's bottom, hiding with a 1x1 bounds update first, and the stacking order sent after
 * hierarchy events. Registration is checked through the shared manager singleton.
 */
package com.teamdev.jxbrowser.mac.cocoa.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teamdev.jxdesktop.macosx.MainMessageLoop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import mac.cocoa.CocoaFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of MyCocoaComponent in a stand-in frame, with the native calls recorded.
 */
public class MyCocoaComponentTest {
    private static final Runnable NOTHING = new Runnable() {
        public void run() {
        }
    };

    /**
     * Synchronized because the overridden hooks may append from the event thread or the main
     * message loop while the test thread reads.
     */
    private final List calls = Collections.synchronizedList(new ArrayList());
    private CocoaFrame frame;

    /**
     * Overrides each hook to log its name and arguments as one space-separated string, so tests
     * can assert the exact arguments.
     */
    private final class RecordingComponent extends MyCocoaComponent {
        private RecordingComponent(final long nsViewPointer) {
            super(nsViewPointer);
        }

        protected void embed(final long parentViewPointer, final long viewPointer) {
            calls.add("embed " + parentViewPointer + " " + viewPointer);
        }

        protected void tear(final long parentViewPointer, final long viewPointer) {
            calls.add("tear " + parentViewPointer + " " + viewPointer);
        }

        protected void updateZOrder(final long parentViewPointer, final long[] viewPtrs) {
            calls.add("updateZOrder " + parentViewPointer + " " + Arrays.toString(viewPtrs));
        }

        protected void updateBounds(final long viewPointer,
                final int x, final int y, final int width, final int height) {
            calls.add("updateBounds " + viewPointer + " " + x + " " + y + " " + width + " " + height);
        }

        protected void setHidden(final long viewPointer, final boolean hidden) {
            calls.add("setHidden " + viewPointer + " " + hidden);
        }
    }

    @Before
    public void createFrame() {
        frame = new CocoaFrame();
        // A null layout keeps bounds set with setBounds or setLocation as given; a layout manager
        // would move the component.
        frame.getContentPane().setLayout(null);
        frame.setSize(300, 200);
    }

    @After
    public void disposeFrame() throws Exception {
        frame.dispose();
        settle();
    }

    private void show(MyCocoaComponent... components) throws Exception {
        for (MyCocoaComponent component : components) {
            frame.getContentPane().add(component);
        }
        frame.setVisible(true);
        settle();
    }

    // Waits until the event thread and the main message loop have run what was queued
    private static void settle() throws Exception {
        // Three rounds so that work one queue posts to the other during a round also runs before
        // returning.
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(NOTHING);
            MainMessageLoop.invokeAndWait(NOTHING);
        }
    }

    @Test
    public void showingTheFrameEmbedsTheView() throws Exception {
        RecordingComponent component = new RecordingComponent(1);
        show(component);
        // The parent is the frame's AWT view and the child is the component's own pointer.
        assertTrue(calls.contains("embed " + frame.getAWTView() + " 1"));
        assertTrue(MyCocoaComponentManager.getInstance().sortComponentsByZOrder(frame).contains(component));
    }

    @Test
    public void removingTheComponentTearsOutTheView() throws Exception {
        RecordingComponent component = new RecordingComponent(1);
        show(component);
        frame.getContentPane().remove(component);
        settle();
        assertTrue(calls.contains("tear " + frame.getAWTView() + " 1"));
        assertFalse(MyCocoaComponentManager.getInstance().sortComponentsByZOrder(frame).contains(component));
    }

    @Test
    public void boundsAreSentFromTheWindowsBottomWhileShowing() throws Exception {
        RecordingComponent component = new RecordingComponent(1);
        component.setBounds(10, 20, 100, 50);
        show(component);
        int top = frame.getInsets().top;
        // y counts from the window's bottom: with the frame 200 high and a top inset of 0, a
        // 50-high component at y 20 is sent y 130.
        assertTrue(calls.contains("updateBounds 1 10 " + (frame.getHeight() - 50 - 20 - top) + " 100 50"));
        component.setLocation(30, 40);
        settle();
        assertTrue(calls.contains("updateBounds 1 30 " + (frame.getHeight() - 50 - 40 - top) + " 100 50"));
        component.setVisible(false);
        settle();
        // Cleared after the hide so only calls caused by the move are checked; none are sent while
        // the component is hidden.
        calls.clear();
        component.setBounds(50, 60, 100, 50);
        settle();
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void hidingAndShowingTheComponentHidesAndShowsTheView() throws Exception {
        RecordingComponent component = new RecordingComponent(1);
        show(component);
        calls.clear();
        component.setVisible(false);
        settle();
        // Hiding first shrinks the view to 1x1 at the origin, then hides it; subList(0, 2) checks
        // that order.
        assertEquals(Arrays.asList("updateBounds 1 0 0 1 1", "setHidden 1 true"), calls.subList(0, 2));
        component.setVisible(true);
        settle();
        assertTrue(calls.contains("setHidden 1 false"));
        // Displayable outside any window, as addNotify allows
        RecordingComponent outside = new RecordingComponent(2);
        // addNotify makes it displayable with no window, and hiding still sends setHidden.
        outside.addNotify();
        outside.setVisible(false);
        settle();
        assertTrue(calls.contains("setHidden 2 true"));
    }

    @Test
    public void hierarchyEventsOnTheEventThreadStackTheirViewOnTop() throws Exception {
        final RecordingComponent middle = new RecordingComponent(2);
        show(new RecordingComponent(1), middle, new RecordingComponent(3));
        calls.clear();
        // Both changes run inside one event-thread task, so the hierarchy events arise on the
        // event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                middle.setVisible(false);
                middle.setVisible(true);
            }
        });
        settle();
        // Only the last updateZOrder counts, since others may be sent while hiding.
        String lastZOrder = null;
        for (Object call : calls) {
            if (((String) call).startsWith("updateZOrder")) {
                lastZOrder = (String) call;
            }
        }
        // Painting order is 1, 2, 3 topmost first; the expected array lists it lowest first as 3,
        // 1, with the re-shown 2 moved to the end.
        assertEquals("updateZOrder " + frame.getAWTView() + " [3, 1, 2]", lastZOrder);
    }
}
