/*
 * Single entry point: apply a text filter, where null text is allowed.
 */
package com.zennenia.tc.filter.filtermodel;

import org.jspecify.annotations.Nullable;

public interface FilterModel {
    void filter(@Nullable String text);
}
