/*
 * Builds a hierarchy where a sits in the first panel and b in the second, with inner nested inside
 * b. It checks that the registry orders them a, inner, b, and gives an empty list for a window
 * with nothing registered.
 */
package com.teamdev.jxbrowser.mac.cocoa.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

public class MyCocoaComponentManagerTest {
    @Test
    public void sortsTopmostFirstAcrossContainersAndNesting() {
        JFrame frame = new JFrame();
        JPanel upper = new JPanel();
        JPanel lower = new JPanel();
        frame.getContentPane().add(upper);
        frame.getContentPane().add(lower);
        MyCocoaComponent a = new MyCocoaComponent(1);
        MyCocoaComponent b = new MyCocoaComponent(2);
        MyCocoaComponent inner = new MyCocoaComponent(3);
        upper.add(a);
        lower.add(b);
        b.add(inner);
        MyCocoaComponentManager manager = MyCocoaComponentManager.getInstance();
        // Registered out of the expected order, so the result must come from sorting.
        manager.add(frame, b);
        manager.add(frame, a);
        manager.add(frame, inner);
        assertEquals(Arrays.asList(a, inner, b), manager.sortComponentsByZOrder(frame));
        assertTrue(manager.sortComponentsByZOrder(new JFrame()).isEmpty());
    }
}
