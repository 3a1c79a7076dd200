/*
 * Listener called through propertyChanged with an event naming the changed property.
 */
package com.zennenia.tc.personaltab.events;

import java.util.EventListener;

public interface CommonChangeListener extends EventListener {
    void propertyChanged(CommonChangeEvent event);
}
