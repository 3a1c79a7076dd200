/*
 * Result of one filter run: matching isEmp count, whether a filter was active, and predicate.
 */
package com.zennenia.tc.filter.filtermodel;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.util.function.Predicate;

public record FilterResultViewData(long count,
                                   boolean hasFilter,
                                   Predicate<PersonalDataItem> predicate) {
}
