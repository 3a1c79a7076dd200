/*
 * Event carrying its source and the CommonProperties value that changed, delivered to
 * CommonChangeListener.propertyChanged.
 */
package com.zennenia.tc.personaltab.events;

import java.util.EventObject;

public class CommonChangeEvent extends EventObject {
    private final CommonProperties property;

    public CommonChangeEvent(Object source, CommonProperties property) {
        super(source);
        this.property = property;
    }

    public CommonProperties getProperty() {
        return property;
    }
}
