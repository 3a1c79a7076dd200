/*
 * Shows the access report's modal dialogs over the main window. Validation errors go out as an
 * information message, and the global-person warning comes with a checkbox whose state is returned
 * to the caller.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportLocalization;
import com.zennenia.tc.tools.validation.ValidationResult;

import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

class AccessReportDialogService {
    private final AccessReportLocalization localization;

    AccessReportDialogService(AccessReportLocalization localization) {
        this.localization = Objects.requireNonNull(localization);
    }

    void showValidationErrors(ValidationResult validationResult) {
        // The whole validation result is passed as text through toString(), with the main window
        // as the parent.
        Common.info(MainWindow.get(), validationResult.toString());
    }

    /**
     * Blocks until the user closes the dialog. The return value is the checkbox state at that
     * moment, so remembering the choice is left to the caller.
     */
    boolean showGlobalPersonWarningAndReturnDoNotShowAgain() {
        JCheckBox doNotShowAgainCheckBox = new JCheckBox(
                localization.globalPersonWarningDoNotShowAgain()
        );

        // JOptionPane renders each array element in order, so the text appears above the live
        // checkbox component that is read afterwards.
        Object[] message = new Object[]{
                localization.globalPersonWarningMessage(),
                doNotShowAgainCheckBox
        };

        JOptionPane.showMessageDialog(
                MainWindow.get(),
                message,
                localization.globalPersonWarningTitle(),
                JOptionPane.INFORMATION_MESSAGE
        );

        return doNotShowAgainCheckBox.isSelected();
    }
}
