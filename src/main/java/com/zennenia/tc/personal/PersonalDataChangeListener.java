/*
 * Callbacks for a full data change, a change to one item, and a change of sort mode.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

public interface PersonalDataChangeListener {

    void onGlobalDataChange();

    void onItemChange(PersonalDataItem xTargetItem);

    void onSortModeChanged();

}
