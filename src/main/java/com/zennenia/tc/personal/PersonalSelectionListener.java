/*
 * Callback notified with a PersonalDataItem when the selection changes.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

public interface PersonalSelectionListener {
    public void selectionChanged(PersonalDataItem xSelection);
}
