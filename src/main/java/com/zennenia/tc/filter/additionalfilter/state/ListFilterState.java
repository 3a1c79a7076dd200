package com.zennenia.tc.filter.additionalfilter.state;

import java.util.List;

/**
 * Снимок выбранных и доступных значений для списочного фильтра.
 */
public record ListFilterState(String name, List<String> allValues, List<String> selected) {}
