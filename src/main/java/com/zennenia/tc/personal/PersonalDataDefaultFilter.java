/*
 * Accepts every item: isFiltered returns true without looking at the item.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

public class PersonalDataDefaultFilter implements PersonalDataFilter {

    @Override
    public boolean isFiltered(PersonalDataItem xItem) {
        return true;
    }
}
