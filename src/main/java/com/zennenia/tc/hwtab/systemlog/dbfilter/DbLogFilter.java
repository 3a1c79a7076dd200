/*
 * Value object for a database log filter: a date-time period plus the chosen log types. The types
 * are held as a read-only view, so later changes to the passed set still show through.
 */
package com.zennenia.tc.hwtab.systemlog.dbfilter;

import com.zennenia.tc.db.orm.entities.systemlog.SystemLogType;
import com.zennenia.tc.tools.entity.DateTimePeriod;

import java.util.Collections;
import java.util.Set;

public class DbLogFilter {

    public final DateTimePeriod period;
    public final Set<SystemLogType> types;

    public DbLogFilter(DateTimePeriod period, Set<SystemLogType> types) {
        this.period = period;
        this.types = Collections.unmodifiableSet(types);
    }
}
