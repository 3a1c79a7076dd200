/*
 * Opens the personnel chooser over the main window with a localized title and returns the ids left
 * selected when it closes. The caller's set is copied first, so only the copy is edited.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.personal.PersonalChooserFrame;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportLocalization;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

class AccessObjectChooser {
    private final AccessReportLocalization localization;

    AccessObjectChooser(AccessReportLocalization localization) {
        this.localization = Objects.requireNonNull(localization);
    }

    Set<Integer> execute(Set<Integer> currentSelection) {
        Set<Integer> newSelection = new HashSet<>(Objects.requireNonNull(currentSelection));

        // The chooser works on newSelection in place, so whatever that set holds after this call
        // is the result.
        PersonalChooserFrame.execute(MainWindow.get(), localization.personalSelectTitle(),
                newSelection, true);

        return newSelection;
    }
}
