/*
 * Callback contract for device events: raw log records, the begin and end of an operation with its
 * direction and grant result, and alarm line state changes.
 */
package com.zennenia.tc.devevent;

import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Date;

public interface DevEventListener {
    void onLog(Date dateTime, int ap, int emp, byte[] data, String devUid);
    void onOprBegin(Date dateTime, int ap, int emp, LogEventDispatcher.Direction2 dir, boolean isGranted);
    void onOprEnd(Date dateTime, int ap, int emp, LogEventDispatcher.Direction2 dir);
    void onAlarmLog(Date dateTime, int ap, int emp, int lineID, int oldState, int newState);
}
