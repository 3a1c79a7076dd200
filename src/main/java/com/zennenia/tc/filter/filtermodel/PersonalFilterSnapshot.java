/*
 * Result of one filter build: the filter, a new-filter flag, and child items grouped by parent id.
 */
package com.zennenia.tc.filter.filtermodel;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataFilter;

import java.util.List;
import java.util.Map;

public record PersonalFilterSnapshot(PersonalDataFilter filter, boolean newFilterIsSet, Map<Integer, List<PersonalDataItem>> idToChildren) {
}
