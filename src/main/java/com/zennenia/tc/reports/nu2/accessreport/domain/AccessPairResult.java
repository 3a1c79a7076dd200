/*
 * Access information for one access object and access point pair; accessInfo must not be null.
 */
package com.zennenia.tc.reports.nu2.accessreport.domain;

import java.util.Objects;

public record AccessPairResult(
        int accessObjectId,
        int accessPointId,
        AccessInfo accessInfo
) {
    public AccessPairResult {
        Objects.requireNonNull(accessInfo);
    }
}
