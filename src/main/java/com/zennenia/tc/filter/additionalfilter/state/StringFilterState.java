package com.zennenia.tc.filter.additionalfilter.state;

/**
 * Снимок текстового фильтра.
 */
public record StringFilterState(String name, String value) {}
