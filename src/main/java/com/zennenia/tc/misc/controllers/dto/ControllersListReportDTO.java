/*
 * Immutable snapshot of the controllers-list report form: for each filter (time zones, access
 * points, models, security profiles, software versions) an on/off flag paired with the chosen
 * items, three optional text filters, and one flag per optional report column.
 */
package com.zennenia.tc.misc.controllers.dto;

import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.tools.time.SpnxTimezone;
import com.zennenia.tc.unit1.fw.ControllerModel;

import java.util.Collections;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record ControllersListReportDTO(
        boolean isFilterTimeZonesOn,
        Set<SpnxTimezone> selectedTimeZones,
        boolean isFilterApOn,
        Set<HwDataItem> hwDataItemSet,
        @Nullable String ipFilterValue,
        @Nullable String macFilterValue,
        @Nullable String snFilterValue,
        boolean isFilterModelsOn,
        Set<ControllerModel> selectedModels,
        boolean isFilterSecurityProfilesOn,
        Set<String> selectedSecurityProfiles,
        boolean isFilterSwVersionsOn,
        Set<String> selectedSwVersions,
        boolean isApNameColumnInclude,
        boolean isHostNameColumnInclude,
        boolean isVendorClassIdentifierColumnInclude,
        boolean isUserInformationAboutClassColumnInclude,
        boolean isTimeZoneColumnInclude,
        boolean isCurrentSecurityProfileColumnInclude,
        boolean isCertificateSerialNumberColumnInclude,
        boolean isCertificateValidityPeriodColumnInclude,
        boolean isCertificateIssuerColumnInclude
) {


    /**
     * Compact constructor replaces each set component with an unmodifiable wrapper, so the
     * accessors reject writes; the wrapper does not copy, so later changes to the caller's set
     * still show through, and a null set fails with NullPointerException.
     */
    public ControllersListReportDTO {
        selectedTimeZones = Collections.unmodifiableSet(selectedTimeZones);
        hwDataItemSet = Collections.unmodifiableSet(hwDataItemSet);
        selectedModels = Collections.unmodifiableSet(selectedModels);
        selectedSecurityProfiles = Collections.unmodifiableSet(selectedSecurityProfiles);
        selectedSwVersions = Collections.unmodifiableSet(selectedSwVersions);
    }
}
