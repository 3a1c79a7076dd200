package com.zennenia.tc.filter.additionalfilter.state;

/**
 * Общий интерфейс состояния дополнительных фильтров.
 */
public interface AdditionalFilterState {

    /**
     * Number of active filters in this state; each implementation supplies its own count.
     */
    int filtersCount();
}
