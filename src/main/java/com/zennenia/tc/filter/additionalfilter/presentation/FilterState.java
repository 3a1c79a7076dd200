package com.zennenia.tc.filter.additionalfilter.presentation;

/** Access state values */
public enum FilterState {
    /** Full access */
    FULL,
    /** No Access */
    NO
}
