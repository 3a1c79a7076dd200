/*
 * Operations a personnel tree offers for selection, reset, text search by mode, lookup by id and
 * key scanning.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.util.List;

public interface PersonalSearchTree {

    public abstract PersonalDataItem getSelection();

    public abstract void setSelection(PersonalDataItem ... xItems);

    public abstract void reset();

    /**
     * Takes a search mode and its text from PersonalSearchHow, starting at startidx.
     */
    public abstract int findNext(PersonalSearchHow how, String param, int startidx);

    public abstract PersonalDataItem getById(int id);

    public abstract List<Integer> findAll(PersonalSearchHow how, String param, PersonalDataFilterId xFilter);

    public abstract boolean searchForKey(String xScannedTabId);

    public abstract void cancel();

}
