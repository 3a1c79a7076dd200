package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

/**
 * Represents an action that can be performed for every {@link PersonalDataItem}
 *
 */
public interface PersonalDataItemAction
{
    /**
     * Called once per item; the order depends on the traversal that calls it.
     */
    void doAction(PersonalDataItem xItem);
}
