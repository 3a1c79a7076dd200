/*
 * Predicate over personal data items; in the filters shown, true lets an item through.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

public interface PersonalDataFilter {
    public boolean isFiltered(PersonalDataItem xItem);
}
