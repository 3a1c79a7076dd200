/*
 * Kinds of change sent with each provider notification.
 */
package com.zennenia.tc.db.orm.provider;

public enum Event {
    ADD,
    UPDATE,
    REMOVE
}
