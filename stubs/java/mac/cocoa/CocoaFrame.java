/*
 * Stand-in for a frame on macOS's Java 8, whose peer leads through its platform window and content
 * view to the window's native AWT view. Each frame here is its own peer, platform window and
 * content view, and gives a handle of its own as its AWT view.
 */
package mac.cocoa;

import javax.swing.JFrame;

public class CocoaFrame extends JFrame {
    private static long frames;

    private final long awtView = 4096 * ++frames;

    public CocoaFrame getPeer() {
        return this;
    }

    public CocoaFrame getPlatformWindow() {
        return this;
    }

    public CocoaFrame getContentView() {
        return this;
    }

    public Long getAWTView() {
        return awtView;
    }
}
