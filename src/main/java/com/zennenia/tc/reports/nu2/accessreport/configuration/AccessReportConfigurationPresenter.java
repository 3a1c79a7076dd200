/*
 * Drives the configuration screen. initialize fills the view with defaults and registers
 * listeners, the listeners update the model when a chooser closes or a toggle changes, and
 * getAccessReportConfiguration validates the view's inputs and builds the settings. initialize
 * must run first, as the adapter does; otherwise no handlers are attached. The id selections live
 * in the model between chooser clicks and the final build.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.tools.validation.ValidationResult;

import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
public class AccessReportConfigurationPresenter {
    private final AccessReportConfigurationView view;
    private final AccessReportConfigurationModel model;
    private final AccessObjectChooser accessObjectChooser;
    private final AccessPointChooser accessPointChooser;
    private final AccessReportDialogService dialogService;

    void initialize() {
        setUpView();
        addListeners();
    }

    /**
     * Shows the validation errors in a dialog and returns null when any check fails; otherwise
     * builds the configuration from the draft and the model's current selections.
     */
    public @Nullable AccessReportConfiguration getAccessReportConfiguration() {
        AccessReportConfigurationDraft draft = view.readDraft();
        LocalDate reportDate = getReportDate(draft);

        ValidationResult validationResult = model.validateReportConfiguration(reportDate, draft.sideParamIdOrderedSet());

        if (!validationResult.isValid()) {
            dialogService.showValidationErrors(validationResult);

            return null;
        }

        // The date cannot be null here, because validation adds an error for a null date.
        return model.createConfiguration(Objects.requireNonNull(reportDate), draft);
    }

    /**
     * With the current-date option on, the picker's value is ignored and today is used; otherwise
     * the picked date is converted, possibly to null.
     */
    private @Nullable LocalDate getReportDate(AccessReportConfigurationDraft draft) {
        if (draft.currentDateSelected()) {
            return model.getCurrentLocalDate();
        }

        return model.dateToLocalDate(draft.specifiedDate());
    }

    /**
     * Defaults: current date on with the picker disabled; department, position and number columns
     * on; folding off but visible; an empty side parameter selection capped at the model's limit.
     */
    private void setUpView() {
        view.setCurrentDateSelected();
        view.setSpecifiedDateUnselected();
        view.setReportDate(model.getCurrentDate());
        view.setReportDateChooserEnabled(false);

        view.setSelectedDepartmentCheckBox(true);
        view.setSelectedDepartmentFoldingCheckBox(false);
        view.setVisibleDepartmentFoldingCheckBox(true);
        view.setSelectedPositionCheckBox(true);
        view.setSelectedPersNumberCheckBox(true);

        view.setSideParamTypesChooserLimit(AccessReportConfigurationModel.MAX_SIDE_PARAMS);
        view.setSelectedSideParams(new LinkedHashSet<>());
    }

    private void addListeners() {
        view.addCurrentDateSelectedListener(this::onCurrentDateSelected);
        view.addSpecifiedDateSelectedListener(this::onSpecifiedDateSelected);
        view.addSelectAccessObjectsClickListener(this::onSelectAccessObjectsClick);
        view.addSelectAccessPointsClickListener(this::onSelectAccessPointsClick);
        view.addDepartmentColumnChangeListener(this::onDepartmentColumnChanged);
    }

    private void onCurrentDateSelected() {
        view.setReportDateChooserEnabled(false);
    }

    private void onSpecifiedDateSelected() {
        view.setReportDateChooserEnabled(true);
    }

    /**
     * Hiding folding does not clear the box's checked state, which is why createConfiguration also
     * drops folding when the department column is off.
     */
    private void onDepartmentColumnChanged() {
        boolean selected = view.isSelectedDepartmentCheckBox();

        view.setVisibleDepartmentFoldingCheckBox(selected);
    }

    /**
     * The model is written before the warning check, so the new selection is kept whatever the
     * user answers in the warning dialog.
     */
    private void onSelectAccessObjectsClick() {
        Set<Integer> newSelection = accessObjectChooser.execute(model.getAccessObjectIdSet());

        model.writeAccessObjectIdSet(newSelection);
        showGlobalPersonWarningIfNeeded(newSelection);
    }

    private void onSelectAccessPointsClick() {
        Set<Integer> newSelection = accessPointChooser.execute(model.getAccessPointIdSet());

        model.writeAccessPointIdSet(newSelection);
    }

    /**
     * Marks the warning as shown once the dialog closes, and stores the opt-out only when the user
     * asked not to see it again.
     */
    private void showGlobalPersonWarningIfNeeded(Set<Integer> newSelection) {
        if (!model.shouldShowGlobalPersonWarning(newSelection)) {
            return;
        }

        boolean doNotShowAgain = dialogService.showGlobalPersonWarningAndReturnDoNotShowAgain();

        model.markGlobalPersonWarningShownInSession();

        if (doNotShowAgain) {
            model.writeGlobalPersonWarningDisabled();
        }
    }
}
