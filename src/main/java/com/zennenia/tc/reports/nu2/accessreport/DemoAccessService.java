/*
 * Returns PARTIAL access with additionalChecks true and ruleConditions false for every requested
 * point, whatever the date or employee, then waits three seconds.
 */
package com.zennenia.tc.reports.nu2.accessreport;

import com.zennenia.tc.Common;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DemoAccessService implements AccessService {

    @Override
    public Map<Integer, AccessInfo> calculateAccess(LocalDate reportDate, int empId, List<Integer> accessPointIds) {
        Map<Integer, AccessInfo> accessInfoMap = new HashMap<>();

        for (Integer accessPointId : accessPointIds) {
            accessInfoMap.put(
                    accessPointId,
                    new AccessInfo(
                            AccessResult.PARTIAL,
                            true,
                            false
                    )
            );
        }

        // The wait runs once per call, and AccessReport calls once per object, so 4 objects take
        // about 12 seconds.
        Common.sleep(3000L);

        return accessInfoMap;
    }

}
