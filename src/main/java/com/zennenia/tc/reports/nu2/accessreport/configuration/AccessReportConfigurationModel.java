/*
 * Keeps the screen's state and rules: the chosen personnel and access point ids, the
 * once-per-session warning about global personnel, date conversion through the clock, validation,
 * and assembly of the final configuration. The presenter writes the id sets after each chooser
 * closes. It validates the date and side parameters read from the view, and calls
 * createConfiguration only when validation passes.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportClock;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportLocalization;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportSessionSettings;
import com.zennenia.tc.tools.validation.ValidationResult;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

class AccessReportConfigurationModel {
    /**
     * Upper bound on side parameters; the presenter also hands it to the view's chooser, and
     * validation checks it again.
     */
    public static final int MAX_SIDE_PARAMS = 5;

    private final Set<Integer> accessObjectIdSet = new HashSet<>();
    private final Set<Integer> accessPointIdSet = new HashSet<>();
    private final AccessObjectRepository accessObjectRepository;
    private final AccessReportSessionSettings sessionSettings;
    private final AccessReportClock clock;
    private final AccessReportLocalization localization;

    /**
     * Set once the warning has been shown and never reset, so one model shows it at most once; the
     * opt-out choice lives in session settings instead.
     */
    private boolean globalPersonWarningWasShownInSession;

    AccessReportConfigurationModel(AccessObjectRepository accessObjectRepository,
            AccessReportSessionSettings sessionSettings, AccessReportClock clock, AccessReportLocalization localization) {
        this.accessObjectRepository = Objects.requireNonNull(accessObjectRepository);
        this.sessionSettings = Objects.requireNonNull(sessionSettings);
        this.clock = Objects.requireNonNull(clock);
        this.localization = Objects.requireNonNull(localization);
    }

    /**
     * Returns false once the warning was shown by this model or the user disabled it; otherwise
     * true if any id has a global record. Example: with ids {3, 7} and 7 global, the first call
     * gives true and calls after markGlobalPersonWarningShownInSession give false.
     */
    boolean shouldShowGlobalPersonWarning(Set<Integer> accessObjectIdSet) {
        Objects.requireNonNull(accessObjectIdSet);

        if (globalPersonWarningWasShownInSession || sessionSettings.isGlobalPersonWarningDisabled()) {
            return false;
        }

        return accessObjectIdSet.stream().anyMatch(accessObjectRepository::isGlobal);
    }

    void markGlobalPersonWarningShownInSession() {
        globalPersonWarningWasShownInSession = true;
    }

    void writeGlobalPersonWarningDisabled() {
        sessionSettings.setGlobalPersonWarningDisabled();
    }

    void writeAccessObjectIdSet(Set<Integer> accessObjectIdSet) {
        Objects.requireNonNull(accessObjectIdSet);

        // Replaces rather than merges, since the chooser returns the whole new selection; an empty
        // set clears it.
        this.accessObjectIdSet.clear();
        this.accessObjectIdSet.addAll(accessObjectIdSet);
    }

    Set<Integer> getAccessObjectIdSet() {
        return new HashSet<>(accessObjectIdSet);
    }

    void writeAccessPointIdSet(Set<Integer> accessPointIdSet) {
        Objects.requireNonNull(accessPointIdSet);

        this.accessPointIdSet.clear();
        this.accessPointIdSet.addAll(accessPointIdSet);
    }

    Set<Integer> getAccessPointIdSet() {
        return new HashSet<>(accessPointIdSet);
    }

    LocalDate getCurrentLocalDate() {
        return clock.today();
    }

    Date getCurrentDate() {
        return clock.todayAsDate();
    }

    @Nullable LocalDate dateToLocalDate(@Nullable Date selectedDate) {
        return clock.toLocalDate(selectedDate);
    }

    ValidationResult validateReportConfiguration(@Nullable LocalDate reportDate, Set<Integer> sideParamSelection) {
        Objects.requireNonNull(sideParamSelection);

        // Every check runs, so one result can carry several errors instead of stopping at the
        // first.
        ValidationResult validationResult = ValidationResult.valid();

        // Null means no date was picked. A date before today fails, while today passes: with today
        // the 10th, the 9th fails and the 10th passes.
        if (reportDate == null || reportDate.isBefore(clock.today())) {
            validationResult.addError(localization.pastDateNotAllowed());
        }

        if (accessObjectIdSet.isEmpty()) {
            validationResult.addError(localization.personalRequired());
        }

        if (accessPointIdSet.isEmpty()) {
            validationResult.addError(localization.accessPointRequired());
        }

        // Example: six side parameters exceed the limit of five and add one error.
        if (sideParamSelection.size() > MAX_SIDE_PARAMS) {
            validationResult.addError(localization.sideParamLimitReached(MAX_SIDE_PARAMS));
        }

        return validationResult;
    }

    /**
     * Expects a date that passed validation; it hands the current id sets to the record, which
     * copies them.
     */
    AccessReportConfiguration createConfiguration(
            LocalDate reportDate,
            AccessReportConfigurationDraft draft) {
        Objects.requireNonNull(reportDate);
        Objects.requireNonNull(draft);

        boolean departmentColumn = draft.departmentColumn();
        // Folding by department only applies when the department column is shown
        boolean departmentFolding = departmentColumn && draft.departmentFolding();

        return new AccessReportConfiguration(reportDate, accessObjectIdSet, accessPointIdSet, departmentColumn,
                departmentFolding, draft.positionColumn(), draft.numberColumn(), draft.sideParamIdOrderedSet());
    }
}
