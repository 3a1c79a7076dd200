/*
 * Holds one system log entry: when it happened, its type, and string values that line up by index
 * with the type's fields.
 */
package com.zennenia.tc.hwtab.systemlog;

import com.zennenia.tc.db.orm.entities.systemlog.SystemLogType;

import java.util.Date;

public class SystemLogData {
    public final Date dateTime;
    public final SystemLogType type;
    public final String[] data;

    public SystemLogData (Date dateTime, SystemLogType type, String[] data) {
        this.dateTime = dateTime;
        this.type = type;
        this.data = data;
    }
}
