/*
 * Combines several filters so an alarm passes only when every given filter accepts it; with no
 * filters, allMatch lets every alarm pass.
 */
package com.zennenia.tc.alarm;

import java.util.Arrays;

public class AlarmFilterCombo implements AlarmFilter {

    private final AlarmFilter[] filters;

    public AlarmFilterCombo(AlarmFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean isFiltered(Alarm item) {
        return Arrays.stream(filters)
                .allMatch(alarmFilter -> alarmFilter.isFiltered(item));

    }

}
