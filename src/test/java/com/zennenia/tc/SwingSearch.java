package com.zennenia.tc;

import java.awt.Component;
import java.awt.Container;

/** For the tests that drive real windows: the first component of a type below a container. */
public final class SwingSearch {

    private SwingSearch() {
    }

    /**
     * Depth-first in component order: a match deep inside an earlier child wins over a later
     * direct child. c itself is not tested. The result is null when nothing matches.
     */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container inner) {
                T found = find(inner, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
