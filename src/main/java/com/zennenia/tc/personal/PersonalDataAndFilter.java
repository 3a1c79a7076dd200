/*
 * Combines two filters so an item passes only when both accept it; evaluation stops at the first
 * rejection, and a null filter is skipped, so with both null every item passes.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

public class PersonalDataAndFilter implements PersonalDataFilter {

    private PersonalDataFilter first;
    private PersonalDataFilter second;

    public PersonalDataAndFilter(PersonalDataFilter first, PersonalDataFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean isFiltered(PersonalDataItem xItem) {
        if (first != null) {
            if (!first.isFiltered(xItem)) return false;
        }

        if (second != null) {
            if (!second.isFiltered(xItem)) return false;
        }

        return true;
    }
}
