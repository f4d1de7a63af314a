/*
 * A Swing panel stands in for a native view, whose pointer it receives at construction, and keeps
 * that view embedded in, positioned over and stacked within its window's native AWT view.
 * addNotify embeds the view and registers the panel with MyCocoaComponentManager, and removeNotify
 * undoes both in reverse order. On bounds changes, ancestor events and showing changes, the panel
 * computes its offset from the content pane, flips y and queues updateBounds on MainMessageLoop.
 * The hierarchy listener also hides or unhides the view and pushes a z-order array built from the
 * manager's list of the window's components.
 */
package com.teamdev.jxbrowser.mac.cocoa.awt;

import com.teamdev.jxdesktop.macosx.MainMessageLoop;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class MyCocoaComponent extends JPanel {
    private final HierarchyListener hierarchyListener;
    private final AncestorListener ancestorListener;
    /**
     * Pointer to the native view, fixed for the panel's life and passed as the child view to every
     * native call.
     */
    private final long nsViewPtr;

    /**
     * The listeners are created here but only attached in addNotify, so no native updates are sent
     * before the panel is in a container.
     */
    protected MyCocoaComponent(final long nsViewPointer) {
        this.nsViewPtr = nsViewPointer;
        hierarchyListener = new MyHierarchyListener();
        ancestorListener = new MyAncestorListener();
    }

    public long getNSViewPtr() {
        return nsViewPtr;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        final MyCocoaComponent component = this;
        final Window window = SwingUtilities.getWindowAncestor(component);
        // With no window ancestor yet, nothing is embedded or registered, though the listeners
        // below are still attached.
        if (window != null) {
            MainMessageLoop.invokeAndWait(new Runnable() {
                public void run() {
                    final long parentViewPtr = getAWTViewPointer(window);
                    final long nsViewPtr = component.getNSViewPtr();
                    component.embed(parentViewPtr, nsViewPtr);
                }
            });
            // Registration comes after embedding; the manager's list for this window is what
            // sortComponentsByZOrder later returns to the hierarchy listener.
            MyCocoaComponentManager.getInstance().add(window, component);
        }
        addHierarchyListener(hierarchyListener);
        addAncestorListener(ancestorListener);
    }

    @Override
    public void removeNotify() {
        // Listeners are removed first so no bounds or z-order updates are queued while the view is
        // being torn out of the window.
        removeHierarchyListener(hierarchyListener);
        removeAncestorListener(ancestorListener);
        final MyCocoaComponent component = this;
        final Window window = SwingUtilities.getWindowAncestor(component);
        if (window != null) {
            // Unregistering happens before tear, the reverse of addNotify, and super.removeNotify
            // runs last.
            MyCocoaComponentManager.getInstance().remove(window, component);
            MainMessageLoop.invokeAndWait(new Runnable() {
                public void run() {
                    final long parentViewPtr = getAWTViewPointer(window);
                    final long nsViewPtr = component.getNSViewPtr();
                    component.tear(parentViewPtr, nsViewPtr);
                }
            });
        }
        super.removeNotify();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Deferred with invokeLater so on-screen positions are read after the new bounds are in
        // place; the isShowing check matters because getLocationOnScreen throws
        // IllegalComponentStateException for a component that is not showing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final MyCocoaComponent component = MyCocoaComponent.this;
                if (component.isShowing()) {
                    Window windowAncestor = SwingUtilities.getWindowAncestor(component);
                    // The offset is taken from the content pane for a JFrame or JDialog, so the
                    // title bar and menu area are not counted; any other window uses its own
                    // screen origin below its top inset.
                    Point framePos = windowAncestor.getLocationOnScreen();
                    // This inset-adjusted origin survives only for windows that are neither JFrame
                    // nor JDialog; for those two it is overwritten just below.
                    framePos.y += windowAncestor.getInsets().top;
                    if (windowAncestor instanceof JFrame) {
                        framePos = ((JFrame) windowAncestor).getContentPane().getLocationOnScreen();
                    } else if (windowAncestor instanceof JDialog) {
                        framePos = ((JDialog) windowAncestor).getContentPane().getLocationOnScreen();
                    }
                    Point componentPos = component.getLocationOnScreen();
                    // Example: content pane at (100, 150), component at (120, 200) gives (20, 50);
                    // with window height 600, component height 100 and top inset 22, the flipped y
                    // is 600 - 100 - 50 - 22 = 428.
                    Point locFromAbsolute = new Point((componentPos.x - framePos.x), (componentPos.y - framePos.y));
                    // The native view measures y from the bottom of the window
                    final Point flippedPosition = new Point(locFromAbsolute.x,
                        windowAncestor.getHeight() - component.getHeight() - (locFromAbsolute.y) - windowAncestor.getInsets().top);
                    // Position is captured in a final Point now, but width and height are read
                    // again when the runnable executes.
                    MainMessageLoop.invokeLater(new Runnable() {
                        public void run() {
                            component.updateBounds(component.getNSViewPtr(),
                                flippedPosition.x, flippedPosition.y, component.getWidth(), component.getHeight());
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes the window's AWT view pointer from getAWTViewPointer and this panel's native view
     * pointer.
     */
    protected native void embed(final long parentViewPointer, final long jxBrowserViewPointer);

    protected native void tear(final long parentViewPointer, final long jxBrowserViewPointer);

    /**
     * The array order is the one built at the end of hierarchyChanged.
     */
    protected native void updateZOrder(final long parentViewPointer, final long[] jxBrowserViewPtrs);

    protected native void updateBounds(final long jxBrowserViewPointer,
            final int x, final int y, final int width, final int height);

    /**
     * Driven only by the hierarchy listener, on changes in showing state.
     */
    protected native void setHidden(final long jxBrowserViewPointer, final boolean hidden);

    // Reaches the native AWT view of the window through its peer by reflection
    private static long getAWTViewPointer(Window window) {
        // Each step uses getMethod, so only public methods are found; a missing method, a null
        // intermediate or a non-Long result all end in a RuntimeException wrapping the cause.
        try {
            final Object peer = window.getClass().getMethod("getPeer").invoke(window);
            final Object platformWindow = peer.getClass().getMethod("getPlatformWindow").invoke(peer);
            final Object contentView = platformWindow.getClass().getMethod("getContentView").invoke(platformWindow);
            return (Long) contentView.getClass().getMethod("getAWTView").invoke(contentView);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * ancestorAdded and ancestorMoved repeat the offset and flip calculation from setBounds, but
     * run it directly in the listener call rather than through invokeLater.
     */
    private final class MyAncestorListener implements AncestorListener {
        public final void ancestorAdded(AncestorEvent e) {
            final MyCocoaComponent component = MyCocoaComponent.this;
            if (component.isShowing()) {
                Window windowAncestor = SwingUtilities.getWindowAncestor(component);
                Point framePos = windowAncestor.getLocationOnScreen();
                framePos.y += windowAncestor.getInsets().top;
                if (windowAncestor instanceof JFrame) {
                    framePos = ((JFrame) windowAncestor).getContentPane().getLocationOnScreen();
                } else if (windowAncestor instanceof JDialog) {
                    framePos = ((JDialog) windowAncestor).getContentPane().getLocationOnScreen();
                }
                Point componentPos = component.getLocationOnScreen();
                Point locFromAbsolute = new Point((componentPos.x - framePos.x), (componentPos.y - framePos.y));
                final Point flippedPosition = new Point(locFromAbsolute.x,
                    windowAncestor.getHeight() - component.getHeight() - (locFromAbsolute.y) - windowAncestor.getInsets().top);
                MainMessageLoop.invokeLater(new Runnable() {
                    public void run() {
                        component.updateBounds(component.getNSViewPtr(),
                            flippedPosition.x, flippedPosition.y, component.getWidth(), component.getHeight());
                    }
                });
            }
        }

        /**
         * Intentionally empty; hiding on removal is handled by the hierarchy listener when showing
         * state changes.
         */
        public final void ancestorRemoved(AncestorEvent e) {
        }

        /**
         * Keeps the native view aligned when the panel or one of its ancestors moves without the
         * panel's own setBounds being called.
         */
        public final void ancestorMoved(AncestorEvent e) {
            final MyCocoaComponent component = MyCocoaComponent.this;
            if (component.isShowing()) {
                Window windowAncestor = SwingUtilities.getWindowAncestor(component);
                Point framePos = windowAncestor.getLocationOnScreen();
                framePos.y += windowAncestor.getInsets().top;
                if (windowAncestor instanceof JFrame) {
                    framePos = ((JFrame) windowAncestor).getContentPane().getLocationOnScreen();
                } else if (windowAncestor instanceof JDialog) {
                    framePos = ((JDialog) windowAncestor).getContentPane().getLocationOnScreen();
                }
                Point componentPos = component.getLocationOnScreen();
                Point locFromAbsolute = new Point((componentPos.x - framePos.x), (componentPos.y - framePos.y));
                final Point flippedPosition = new Point(locFromAbsolute.x,
                    windowAncestor.getHeight() - component.getHeight() - (locFromAbsolute.y) - windowAncestor.getInsets().top);
                MainMessageLoop.invokeLater(new Runnable() {
                    public void run() {
                        component.updateBounds(component.getNSViewPtr(),
                            flippedPosition.x, flippedPosition.y, component.getWidth(), component.getHeight());
                    }
                });
            }
        }
    }

    private final class MyHierarchyListener implements HierarchyListener {
        public final void hierarchyChanged(HierarchyEvent e) {
            // Only the SHOWING_CHANGED bit triggers hiding or unhiding; other hierarchy changes
            // fall through to the z-order step.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L) {
                // The event's component is the source, this panel, so this tests the panel's new
                // showing state.
                if (e.getComponent().isShowing()) {
                    final MyCocoaComponent component = MyCocoaComponent.this;
                    if (component.isShowing()) {
                        Window windowAncestor = SwingUtilities.getWindowAncestor(component);
                        Point framePos = windowAncestor.getLocationOnScreen();
                        framePos.y += windowAncestor.getInsets().top;
                        if (windowAncestor instanceof JFrame) {
                            framePos = ((JFrame) windowAncestor).getContentPane().getLocationOnScreen();
                        } else if (windowAncestor instanceof JDialog) {
                            framePos = ((JDialog) windowAncestor).getContentPane().getLocationOnScreen();
                        }
                        Point componentPos = component.getLocationOnScreen();
                        Point locFromAbsolute = new Point((componentPos.x - framePos.x), (componentPos.y - framePos.y));
                        final Point flippedPosition = new Point(locFromAbsolute.x,
                            windowAncestor.getHeight() - component.getHeight() - (locFromAbsolute.y) - windowAncestor.getInsets().top);
                        MainMessageLoop.invokeLater(new Runnable() {
                            public void run() {
                                component.updateBounds(component.getNSViewPtr(),
                                    flippedPosition.x, flippedPosition.y, component.getWidth(), component.getHeight());
                            }
                        });
                    }
                    // Unhiding is queued after the bounds update, so the view is placed before it
                    // is made visible again.
                    MainMessageLoop.invokeLater(new Runnable() {
                        public void run() {
                            MyCocoaComponent.this.setHidden(MyCocoaComponent.this.getNSViewPtr(), false);
                        }
                    });
                } else {
                    // When the panel stops showing, the native view is shrunk to a 1 by 1
                    // rectangle at the origin before being hidden.
                    MainMessageLoop.invokeLater(new Runnable() {
                        public void run() {
                            MyCocoaComponent.this.updateBounds(
                                MyCocoaComponent.this.getNSViewPtr(), 0, 0, 1, 1);
                            MyCocoaComponent.this.setHidden(
                                MyCocoaComponent.this.getNSViewPtr(), true);
                        }
                    });
                }
            }
            // This z-order update runs for every hierarchy event while the component is in a
            // window, not only for changes in showing state.
            final MyCocoaComponent component = MyCocoaComponent.this;
            final Window window = SwingUtilities.getWindowAncestor(component);
            if (window == null) {
                return;
            }
            // The window's view pointer is looked up by reflection on every hierarchy event, and a
            // failure there surfaces as a RuntimeException from the listener.
            final long windowViewPtr = getAWTViewPointer(window);
            List components = MyCocoaComponentManager.getInstance()
                    .sortComponentsByZOrder(window);
            // On the event dispatch thread this component is put first
            if (Thread.currentThread().getName().contains("AWT-EventQueue")) {
                List tmpComponents = new ArrayList();
                tmpComponents.add(component);
                // Removing before prepending keeps this panel from appearing twice in the list.
                if (components.contains(component)) components.remove(component);
                tmpComponents.addAll(components);
                components = tmpComponents;
            }
            final long[] viewPtrs = new long[components.size()];
            // The array is filled in reverse list order: a list [A, B, C] becomes [C, B, A], so on
            // the event dispatch thread this panel ends up last in the array.
            for (int i = 0; i < viewPtrs.length; i++) {
                viewPtrs[i] = ((MyCocoaComponent) components.get (
                        viewPtrs.length - i - 1)).getNSViewPtr();
            }
            // Unlike the bounds and visibility updates, the z-order update is sent with
            // invokeAndWait before the listener returns.
            MainMessageLoop.invokeAndWait(new Runnable() {
                public void run() {
                    component.updateZOrder(windowViewPtr, viewPtrs);
                }
            });
        }
    }
}
