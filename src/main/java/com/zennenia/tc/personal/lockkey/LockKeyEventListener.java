/*
 * Single callback through which the managers and the hub receive LockKeyEvents.
 */
package com.zennenia.tc.personal.lockkey;

public interface LockKeyEventListener {

    public void onLockKeyEvent(LockKeyEvent event);

}
