package com.zennenia.tc.alarm;

/**
 * Default {@link AlarmFilter} that basically does nothing.
 */
public class AlarmDefaultFilter implements AlarmFilter {
    /**
     * This {@link AlarmFilter} implementation do no filtering everything passes trough filter.
     *
     * @param item object to filter
     * @return {@code boolean} passes, always true
     */
    @Override
    public boolean isFiltered(Alarm item) {
        // Every alarm passes, so this is the neutral filter.
        return true;
    }

}
