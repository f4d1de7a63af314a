import com.teamdev.jxbrowser.mac.cocoa.awt.MyCocoaComponent;
import com.teamdev.jxdesktop.macosx.MainMessageLoop;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import mac.cocoa.CocoaFrame;

/**
 * Embeds two native views beside a Swing button, resizes the frame, hides and shows one view and
 * disposes the frame. The stand-in native library prints each call it gets.
 */
public class CocoaComponentExample {
    private static final Runnable NOTHING = new Runnable() {
        public void run() {
        }
    };

    // A caller's component, made with the pointer of its own native view
    private static final class NativeView extends MyCocoaComponent {
        private NativeView(final long nsViewPointer) {
            super(nsViewPointer);
        }
    }

    public static void main(String[] args) throws Exception {
        // Loaded before any component is made, so native calls find the library.
        System.loadLibrary("cocoa");
        CocoaFrame frame = new CocoaFrame();
        // Kept to hide and show it later.
        NativeView second = new NativeView(2);
        // Three equal cells in one row; each gets a third of the content pane's width.
        frame.getContentPane().setLayout(new GridLayout(1, 3));
        frame.getContentPane().add(new NativeView(1));
        frame.getContentPane().add(second);
        frame.getContentPane().add(new JButton("Swing"));
        frame.setSize(300, 100);
        frame.setVisible(true);
        settle();
        frame.setSize(600, 200);
        settle();
        second.setVisible(false);
        settle();
        second.setVisible(true);
        settle();
        frame.dispose();
        settle();
    }

    // Waits until the event thread and the main message loop have run what was queued
    private static void settle() throws Exception {
        // Repeated so work that one thread queues on the other during a round is waited for too.
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(NOTHING);
            MainMessageLoop.invokeAndWait(NOTHING);
        }
    }
}
