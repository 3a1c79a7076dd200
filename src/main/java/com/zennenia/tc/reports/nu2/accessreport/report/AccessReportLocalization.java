/*
 * Supplies the access report's user-facing texts, each method reading one fixed key through
 * Common.getStr: selection titles, validation messages, the global-person warning texts and the
 * placeholder for missing values.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.Common;

public class AccessReportLocalization {

    public String personalSelectTitle() {
        return Common.getStr("AccessReportConfiguration.Personal.Select");
    }

    public String accessPointSelectTitle() {
        return Common.getStr("AccessReportConfiguration.AccessPoint.Select");
    }

    public String pastDateNotAllowed() {
        return Common.getStr("AccessReportConfiguration.Validation.PastDateNotAllowed");
    }

    public String personalRequired() {
        return Common.getStr("AccessReportConfiguration.Validation.PersonalRequired");
    }

    public String accessPointRequired() {
        return Common.getStr("AccessReportConfiguration.Validation.AccessPointRequired");
    }

    public String sideParamLimitReached(int maxSideParams) {
        // The looked-up text is used as the String.format pattern, with maxSideParams as its only
        // argument.
        return String.format(Common.getStr("SideParamTypesChooser.SideParams.LimitReached"), maxSideParams);
    }

    public String globalPersonWarningDoNotShowAgain() {
        return Common.getStr("AccessReportConfiguration.GlobalPersonWarning.DoNotShowAgain");
    }

    public String globalPersonWarningMessage() {
        return Common.getStr("AccessReportConfiguration.GlobalPersonWarning.Message");
    }

    public String globalPersonWarningTitle() {
        return Common.getStr("AccessReportConfiguration.GlobalPersonWarning.Title");
    }

    /**
     * AccessReportDataSetBuilder puts this text in place of null names, positions, numbers and
     * access point names.
     */
    public String noInBrackets() {
        return Common.getStr("Common.noInBrackets");
    }
}
