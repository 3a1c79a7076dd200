/*
 * Tells whether a personnel record, looked up by id in the personal data holder, is flagged
 * global.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;

import java.util.Objects;

class AccessObjectRepository {
    private final PersonalDataHolder personalDataHolder;

    AccessObjectRepository(PersonalDataHolder personalDataHolder) {
        this.personalDataHolder = Objects.requireNonNull(personalDataHolder);
    }

    boolean isGlobal(int accessObjectId) {
        PersonalDataItem personalDataItem = personalDataHolder.getById(accessObjectId);

        // An id with no record counts as not global instead of failing.
        return personalDataItem != null && personalDataItem.isGlobal;
    }
}
