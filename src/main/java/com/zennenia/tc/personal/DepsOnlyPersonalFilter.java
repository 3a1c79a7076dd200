/*
 * Filter that answers true for every item not flagged as an employee.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

public class DepsOnlyPersonalFilter implements PersonalDataFilter {

    @Override
    public boolean isFiltered(PersonalDataItem xItem) {
        return !xItem.isEmp();
    }
}
