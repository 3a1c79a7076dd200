/*
 * Computes one employee's access to many access points on a given date.
 */
package com.zennenia.tc.reports.nu2.accessreport;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public interface AccessService {

    enum AccessResult {DENY, PARTIAL, ALLOW}
    record AccessInfo(AccessResult accessResult, boolean additionalChecks, boolean ruleConditions){}

    /**
     * Returns one AccessInfo per requested access point id; AccessReport requires an entry for
     * every id.
     */
    Map<Integer, AccessInfo> calculateAccess(LocalDate reportDate, int empId, List<Integer> accessPointIds);

}
