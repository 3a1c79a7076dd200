/*
 * Decides whether one more access object may go under a department. An access object is first
 * replaced by its parent, and the answer is true when the active user has no department
 * restriction, no limit or a null limit for that department, or fewer children than the limit.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.users.ActiveUser;

import java.util.HashMap;

public class OLCAOValidator {

    static boolean validate(PersonalDataItem to) {
        PersonalDataHolder holder = PersonalDataHolder.getInstance();
        if (to.isAccessObject()) to = holder.getParent(to);
        if (!ActiveUser.getUser().isDepRestriction()) return true;
        HashMap<Integer, Integer> limits = ActiveUser.getUser().getLimitsDepMap();
        // With a limit of 5, four existing children give true and five give false.
        return !limits.containsKey(to.id) ||
                limits.get(to.id) == null ||
                limits.get(to.id) > holder.getChildAccessObjectCount(to);
    }

}
