/*
 * Shared singleton registry from each window to its embedded components, with every method
 * synchronized on the one instance. A window's entry is created on its first add and dropped when
 * its last component is removed. sortComponentsByZOrder copies a window's list and orders it by
 * walking each pair of components' ancestor paths down to where they split. The result therefore
 * follows the hierarchy at the time of the call, not the order of registration.
 */
package com.teamdev.jxbrowser.mac.cocoa.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the components whose native views are embedded, per window, so that their stacking
 * order can be sent again whenever the hierarchy changes.
 */
public final class MyCocoaComponentManager {
    private static final MyCocoaComponentManager INSTANCE = new MyCocoaComponentManager();

    /**
     * Raw map from Window to a List of components; an entry exists only while its list is
     * non-empty.
     */
    private final Map windowComponents = new HashMap();

    private MyCocoaComponentManager() {
    }

    public static MyCocoaComponentManager getInstance() {
        return INSTANCE;
    }

    /**
     * Duplicates are not checked, so adding a component twice stores it twice.
     */
    public synchronized void add(Window window, MyCocoaComponent component) {
        List components = (List) windowComponents.get(window);
        if (components == null) {
            components = new ArrayList();
            windowComponents.put(window, components);
        }
        components.add(component);
    }

    /**
     * List.remove drops one occurrence; an unknown window or component is ignored.
     */
    public synchronized void remove(Window window, MyCocoaComponent component) {
        List components = (List) windowComponents.get(window);
        if (components != null) {
            components.remove(component);
            if (components.isEmpty()) {
                windowComponents.remove(window);
            }
        }
    }

    /**
     * Returns the components of the window topmost first, in Swing's painting order.
     */
    public synchronized List sortComponentsByZOrder(Window window) {
        List components = (List) windowComponents.get(window);
        // Sorting a copy leaves the stored list in registration order; a window with nothing
        // registered gives an empty list.
        List sorted = components == null ? new ArrayList() : new ArrayList(components);
        Collections.sort(sorted, new Comparator() {
            public int compare(Object first, Object second) {
                List firstPath = pathFromRoot((Component) first);
                List secondPath = pathFromRoot((Component) second);
                // Paths agree up to the first index where the ancestors differ, so past index 0
                // both ancestors share the parent at the index before; the two roots must be the
                // same.
                int depth = Math.min(firstPath.size(), secondPath.size());
                for (int i = 0; i < depth; i++) {
                    Component firstAncestor = (Component) firstPath.get(i);
                    Component secondAncestor = (Component) secondPath.get(i);
                    if (firstAncestor != secondAncestor) {
                        // A lower index in the shared parent is painted higher
                        Container parent = firstAncestor.getParent();
                        return parent.getComponentZOrder(firstAncestor)
                                - parent.getComponentZOrder(secondAncestor);
                    }
                }
                // One holds the other: the one inside is painted above
                return secondPath.size() - firstPath.size();
            }
        });
        return sorted;
    }

    private static List pathFromRoot(Component component) {
        List path = new ArrayList();
        for (Component c = component; c != null; c = c.getParent()) {
            path.add(0, c);
        }
        return path;
    }
}
