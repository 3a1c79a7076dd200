/*
 * Shows a Swing tab where access schedules are listed, created, deleted, renamed and given weekly
 * time intervals, and reads and writes them through a shared holder that takes the operator's
 * rights into account. The schedule list editor drives selection: each selection change first
 * settles pending edits through askToSaveChanges, then loads that schedule's intervals into the
 * week editor. Edits in either editor enable Apply and Discard through notifier listeners, except
 * while suppressMod is set during reloads the tab starts itself. Apply writes the selected
 * schedule and its edited intervals to the holder, logs the differences against a snapshot by id
 * taken at the last reload, and then reloads the list.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.tools.database.EcosAccessScheduleDataHolderOperatorRightsAware;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.rules.DayTimeRange;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

public class AccessSchedulesTab extends EcosPaneTab {

    /**
     * Every create, update, delete and list reload in this tab goes through this single shared
     * instance.
     */
    private final EcosAccessScheduleDataHolderOperatorRightsAware accessScheduleHolder = EcosAccessScheduleDataHolderOperatorRightsAware.getInstance();

    private final ToolButton addAccessScheduleButton;
    private final ToolButton deleteAccessScheduleButton;

    private final AccessSchedulesEditor accessSchedulesEditor;

    private final WeekTimeIntervalsEditor weekTimeIntervalsEditor;
    private final JButton applyButton;
    private final JButton discardButton;

    /**
     * The schedule whose intervals the week editor shows; null before any selection and after a
     * delete. Apply looks up the list row with the same id.
     */
    private AccessSchedule currentAccessSchedule = null;
    /**
     * True only while the tab itself pushes data into the editors, so their notifier listeners do
     * not take a reload for a user edit and enable Apply and Discard.
     */
    private boolean suppressMod = false;
    /**
     * Snapshot of the last loaded schedules by id, rebuilt on each reload. logChanges compares
     * against it and, after logging, replaces the entry so the next Apply compares against the
     * saved state.
     */
    private Map<Integer, AccessSchedule> initialAccessSchedules = new HashMap<>();

    public AccessSchedulesTab() {
        setLayout(new GridBagLayout());

        addAccessScheduleButton = new ToolButton("add-item");
        addAccessScheduleButton.setPreferredSize(toolButtonSize);
        addAccessScheduleButton.setMinimumSize(toolButtonSize);
        addAccessScheduleButton.addActionListener(e -> onAddAccessScheduleButtonClicked());

        deleteAccessScheduleButton = new ToolButton("del-item");
        deleteAccessScheduleButton.setPreferredSize(toolButtonSize);
        deleteAccessScheduleButton.setMinimumSize(toolButtonSize);
        deleteAccessScheduleButton.addActionListener(e -> onDeleteAccessScheduleButtonClicked());
        // No schedule is selected yet, so there is nothing to delete.
        deleteAccessScheduleButton.setEnabled(false);

        // The add button also needs the user's add flag. Delete and week-interval editing are
        // gated the same way, each by its own flag.
        setAddToolButtonsEnabled(true);

        accessSchedulesEditor = new AccessSchedulesEditor();
        accessSchedulesEditor.addSelectionListener(this::onAccessScheduleSelectionUpdate);
        accessSchedulesEditor.addNotifierListener(() -> {
            if (suppressMod) {
                return;
            }
            setConfirmButtonsEnabled(true);
        });

        weekTimeIntervalsEditor = new WeekTimeIntervalsEditor();
        weekTimeIntervalsEditor.addNotifierListener(() -> {
            if (suppressMod) {
                return;
            }
            setConfirmButtonsEnabled(true);
        });

        setWeekTimeIntervalsSelectionEnabled(true);
        setWeekTimeIntervalsEditorEditable(true);

        applyButton = new JButton(Common.getStr("Common.apply"));
        applyButton.setPreferredSize(confirmButtonSize);
        applyButton.setMinimumSize(confirmButtonSize);
        applyButton.addActionListener(e -> onApplyButtonClicked());

        discardButton = new JButton(Common.getStr("Common.discard"));
        discardButton.setPreferredSize(confirmButtonSize);
        discardButton.setMinimumSize(confirmButtonSize);
        discardButton.addActionListener(e -> onDiscardButtonClicked());

        // Nothing has been edited yet. The notifier listeners enable these buttons on the first
        // user change.
        setConfirmButtonsEnabled(false);

        //---------- LAYOUT ----------

        final JPanel toolButtonPanel = new JPanel(new GridBagLayout());
        toolButtonPanel.add(addAccessScheduleButton, new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        toolButtonPanel.add(deleteAccessScheduleButton, new GridBagConstraints(
                1, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        final JPanel accessSchedulesPanel = new JPanel(new GridBagLayout());
        accessSchedulesPanel.add(toolButtonPanel, new GridBagConstraints(
                0, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        accessSchedulesPanel.add(accessSchedulesEditor, new GridBagConstraints(
                0, 1, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        final JPanel editorsPanel = new JPanel(new GridBagLayout());
        editorsPanel.add(accessSchedulesPanel, new GridBagConstraints(
                0, 0, 1, 1, 4, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The top inset is the button height plus 10, matching the tool-button row's height
        // (button plus its 5-pixel top and bottom insets). This moves the week editor down level
        // with the schedule editor beside it.
        editorsPanel.add(weekTimeIntervalsEditor, new GridBagConstraints(
                1, 0, 1, 1, 6, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(toolButtonSize.height + 10, 0, 0, 0), 0, 0));

        final JPanel confirmButtonPanel = new JPanel(new GridBagLayout());
        confirmButtonPanel.add(applyButton, new GridBagConstraints(
                0, 0, 1, 1, 0, 1,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));
        confirmButtonPanel.add(discardButton, new GridBagConstraints(
                1, 0, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        add(editorsPanel, new GridBagConstraints(
                0, 0, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        add(confirmButtonPanel, new GridBagConstraints(
                0, 1, 1, 1, 0, 0,
                GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Null is ignored, so a cleared selection keeps the current schedule and the delete button's
     * state. A non-null schedule enables delete, still subject to the delete flag.
     */
    public void setCurrentAccessSchedule(AccessSchedule currentAccessSchedule) {
        if (currentAccessSchedule != null) {
            this.currentAccessSchedule = currentAccessSchedule;
            setDeleteToolButtonsEnabled(true);
        }
    }

    private void setAddToolButtonsEnabled(boolean isEnabled) {
        addAccessScheduleButton.setEnabled(isEnabled
                && ActiveUser.getFlag("USER_T_ECOS_ADD_ELEMENT"));
    }

    private void setDeleteToolButtonsEnabled(boolean isEnabled) {
        deleteAccessScheduleButton.setEnabled(isEnabled
                && ActiveUser.getFlag("USER_T_ECOS_DELETE_ELEMENT"));
    }

    private void setWeekTimeIntervalsSelectionEnabled(boolean isEnabled) {
        weekTimeIntervalsEditor.setWeekTimeIntervalsSelectionEnabled(isEnabled);
    }

    private void setWeekTimeIntervalsEditorEditable(boolean isEditable) {
        weekTimeIntervalsEditor.setEditable(isEditable
                && ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT"));
    }

    private void setConfirmButtonsEnabled(boolean isEnabled) {
        applyButton.setEnabled(isEnabled);
        discardButton.setEnabled(isEnabled);
    }

    /**
     * Commits any cell edit still in progress in both editors before isModified is checked, so
     * typed but uncommitted values count. If something changed, the user picks between Apply and
     * Discard. Add, delete and every selection change run this first.
     */
    private void askToSaveChanges() {
        weekTimeIntervalsEditor.stopEditing();
        accessSchedulesEditor.stopEditing();
        if (!isModified()) {
            return;
        }
        if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
            onApplyButtonClicked();
        } else {
            onDiscardButtonClicked();
        }
    }

    @Override
    public void dbToPanel() {
        updateAccessSchedules();
        onAccessScheduleSelectionUpdate(null);
        setConfirmButtonsEnabled(false);
    }

    @Override
    public boolean isModified() {
        // Apply is enabled only after a user edit since the last reload, so both that and a change
        // reported by at least one editor are required.
        return applyButton.isEnabled()
                && (accessSchedulesEditor.isChanged() || weekTimeIntervalsEditor.isChanged());
    }

    @Override
    public void onApplyButtonClicked() {
        weekTimeIntervalsEditor.stopEditing();

        accessSchedulesEditor.stopEditing();

        if (isModified()) {
            // Takes the list editor's row whose id matches the current schedule, so a renamed name
            // is included. If no row matches, this throws IllegalStateException.
            final AccessSchedule accessScheduleToUpdate = getSelectedAccessScheduleFromEditor();
            accessScheduleToUpdate.setWeekTimeIntervals(weekTimeIntervalsEditor.getData());

            accessScheduleHolder.update(accessScheduleToUpdate);
            // Must run before updateAccessSchedules below, which replaces the snapshot that
            // logChanges compares against.
            logChanges(accessScheduleToUpdate);
        }

        setConfirmButtonsEnabled(false);

        // Reloads from the holder, then puts the current schedule's intervals back into the week
        // editor.
        updateAccessSchedules();
        updateWeekTimeIntervalsForCurrentAccessSchedule();
    }

    /**
     * Logs nothing if the snapshot has no entry for this id. A name change is logged only when the
     * old name is non-null and differs from the new one.
     */
    private void logChanges(final AccessSchedule changedAccessSchedule) {
        final AccessSchedule initialAccessSchedule = initialAccessSchedules.get(changedAccessSchedule.getId());
        if (initialAccessSchedule == null) {
            return;
        }

        final String initialAccessScheduleName = initialAccessSchedule.getName();
        if (initialAccessScheduleName != null && !initialAccessScheduleName.equals(changedAccessSchedule.getName())) {
            UserLog.log(Common.getStr("UserLog.EcosTab.AccessSchedulesTab.AccessSchedule.Name.Changed",
                    initialAccessScheduleName, changedAccessSchedule.getName()));
        }
        compareAndUpdateScheduleIntervals(initialAccessSchedule, changedAccessSchedule);
        initialAccessSchedules.put(changedAccessSchedule.getId(), changedAccessSchedule);
    }

    /**
     * Compares the seven weekdays one by one, each logged under the changed schedule's name.
     */
    public void compareAndUpdateScheduleIntervals(AccessSchedule initial, AccessSchedule changed) {
        compareAndUpdateDayIntervals(initial.getWeekTimeIntervals().getMondayIntervals(),
                changed.getWeekTimeIntervals().getMondayIntervals(), changed.getName(), WeekTimeIntervals.WeekDay.MONDAY);
        compareAndUpdateDayIntervals(initial.getWeekTimeIntervals().getTuesdayIntervals(),
                changed.getWeekTimeIntervals().getTuesdayIntervals(), changed.getName(), WeekTimeIntervals.WeekDay.TUESDAY);
        compareAndUpdateDayIntervals(initial.getWeekTimeIntervals().getWednesdayIntervals(),
                changed.getWeekTimeIntervals().getWednesdayIntervals(), changed.getName(), WeekTimeIntervals.WeekDay.WEDNESDAY);
        compareAndUpdateDayIntervals(initial.getWeekTimeIntervals().getThursdayIntervals(),
                changed.getWeekTimeIntervals().getThursdayIntervals(), changed.getName(), WeekTimeIntervals.WeekDay.THURSDAY);
        compareAndUpdateDayIntervals(initial.getWeekTimeIntervals().getFridayIntervals(),
                changed.getWeekTimeIntervals().getFridayIntervals(), changed.getName(), WeekTimeIntervals.WeekDay.FRIDAY);
        compareAndUpdateDayIntervals(initial.getWeekTimeIntervals().getSaturdayIntervals(),
                changed.getWeekTimeIntervals().getSaturdayIntervals(), changed.getName(), WeekTimeIntervals.WeekDay.SATURDAY);
        compareAndUpdateDayIntervals(initial.getWeekTimeIntervals().getSundayIntervals(),
                changed.getWeekTimeIntervals().getSundayIntervals(), changed.getName(), WeekTimeIntervals.WeekDay.SUNDAY);
    }

    /**
     * Per-day set difference compared by equals. Example: old ranges [A, B] and new [A, C] log C
     * as added and B as deleted. A null day or a null interval list counts as empty, and the
     * method returns at once when both days are null.
     */
    private void compareAndUpdateDayIntervals(DayTimeIntervals initial, DayTimeIntervals changed, String scheduleName, WeekTimeIntervals.WeekDay weekDay) {
        if (initial == null && changed == null) {
            return;
        }
        final List<DayTimeRange> initialIntervals = (initial == null || initial.getIntervals() == null) ? new ArrayList<>() : initial.getIntervals();
        final List<DayTimeRange> changedIntervals = (changed == null || changed.getIntervals() == null) ? new ArrayList<>() : changed.getIntervals();

        final List<DayTimeRange> addedIntervals = changedIntervals.stream()
                .filter(interval -> !containsInterval(initialIntervals, interval))
                .toList();
        if (!addedIntervals.isEmpty()) {
            final String intervalsString = addedIntervals.stream()
                    .map(DayTimeRange::getStr)
                    .collect(Collectors.joining(", "));
            UserLog.log(Common.getStr("UserLog.EcosTab.AccessSchedulesTab.AccessSchedule.Intervals.Added", scheduleName, weekDay.toString(), intervalsString));
        }

        final List<DayTimeRange> removedIntervals = initialIntervals.stream()
                .filter(interval -> !containsInterval(changedIntervals, interval))
                .toList();
        if (!removedIntervals.isEmpty()) {
            final String intervalsString = removedIntervals.stream()
                    .map(DayTimeRange::getStr)
                    .collect(Collectors.joining(", "));
            UserLog.log(Common.getStr("UserLog.EcosTab.AccessSchedulesTab.AccessSchedule.Intervals.Deleted", scheduleName, weekDay.toString(), intervalsString));
        }
    }

    private boolean containsInterval(final List<DayTimeRange> intervals, final DayTimeRange target) {
        // Matching depends on DayTimeRange.equals. A range equal to one already present is not
        // reported as added.
        return intervals.stream().anyMatch(interval -> interval.equals(target));
    }

    @Override
    public void onDiscardButtonClicked() {
        // Throws away the edits by reloading the list from the holder and pushing the current
        // schedule's intervals back into the week editor.
        setConfirmButtonsEnabled(false);
        updateAccessSchedules();
        updateWeekTimeIntervalsForCurrentAccessSchedule();
    }

    /**
     * Matches on id, because after a reload the editor may hold a different object from
     * currentAccessSchedule. Expects a current schedule to be set.
     */
    private AccessSchedule getSelectedAccessScheduleFromEditor() {
        return accessSchedulesEditor.getData().stream()
                .filter(accessSchedule -> accessSchedule.getId() == currentAccessSchedule.getId())
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    private void onAddAccessScheduleButtonClicked() {
        // Settles pending edits before the dialog opens. If the dialog returns null, nothing is
        // created.
        askToSaveChanges();
        final AccessSchedule newAccessSchedule = AddAccessScheduleDialog.execute();
        if (newAccessSchedule == null) {
            return;
        }
        // The holder's result becomes the current schedule. Selection is set before the reload,
        // which ends by calling restoreLastSelection when the list is non-empty.
        currentAccessSchedule = accessScheduleHolder.create(newAccessSchedule);
        UserLog.log(Common.getStr("UserLog.EcosTab.AccessSchedulesTab.AccessSchedule.Created", currentAccessSchedule.getName()));

        accessSchedulesEditor.updateSelection(currentAccessSchedule);
        updateAccessSchedules();
    }

    private void onDeleteAccessScheduleButtonClicked() {
        // May apply or discard, and so reload, before the delete goes ahead.
        askToSaveChanges();
        if (currentAccessSchedule == null) {
            return;
        }
        if (!Common.askConfirm(this, Common.getStr("Ecos.AccessScheduleTab.AccessSchedules.ConfirmDelete"))) {
            return;
        }
        accessScheduleHolder.delete(currentAccessSchedule);
        UserLog.log(Common.getStr("UserLog.EcosTab.AccessSchedulesTab.AccessSchedule.Deleted", currentAccessSchedule.getName()));

        // The deleted schedule's intervals must not stay visible.
        weekTimeIntervalsEditor.hideWeekTimeIntervalsTable();
        updateAccessSchedules();
        // updateAccessSchedules ran while currentAccessSchedule was still set and so enabled
        // delete. It is disabled here explicitly before the current schedule is cleared.
        deleteAccessScheduleButton.setEnabled(false);
        currentAccessSchedule = null;
    }

    private void updateAccessSchedules() {
        // This is the list the tab shows and edits; the holder's method name says it leaves out
        // the default no-access schedule.
        final Collection<AccessSchedule> accessSchedules = accessScheduleHolder.findAllWithoutDefaultNoAccess();

        suppressMod = true;
        // The editors' notifier listeners stay silent through setData, so a reload does not enable
        // the confirm buttons.
        accessSchedulesEditor.setData(accessSchedules);
        // Collectors.toMap throws IllegalStateException if two schedules share an id.
        initialAccessSchedules = accessSchedules.stream().collect(Collectors.toMap(AccessSchedule::getId, Function.identity()));
        updateDeleteButtonState();
        suppressMod = false;

        // With no schedules, the week editor table is hidden. Otherwise the editor's last
        // selection is restored.
        if (accessSchedules.isEmpty()) {
            weekTimeIntervalsEditor.hideWeekTimeIntervalsTable();
        } else {
            accessSchedulesEditor.restoreLastSelection();
        }
    }

    private void onAccessScheduleSelectionUpdate(final AccessSchedule accessSchedule) {
        // A null selection while a schedule is current keeps that schedule: edits are settled and
        // its intervals reloaded, and the week editor's state is left as it is.
        if (currentAccessSchedule != null && accessSchedule == null) {
            askToSaveChanges();
            updateWeekTimeIntervalsForCurrentAccessSchedule();
        } else {
            askToSaveChanges();
            setCurrentAccessSchedule(accessSchedule);
            updateWeekTimeIntervalsForCurrentAccessSchedule();
            // Week interval selection and editing are on only when a real schedule is selected,
            // and editing also needs the edit flag.
            setWeekTimeIntervalsSelectionEnabled(accessSchedule != null);
            setWeekTimeIntervalsEditorEditable(accessSchedule != null);
        }
    }

    private void updateWeekTimeIntervalsForCurrentAccessSchedule() {
        // When there is no current schedule, or its intervals are null, nothing is pushed and the
        // week editor keeps what it last showed.
        Optional.ofNullable(currentAccessSchedule)
                .map(AccessSchedule::getWeekTimeIntervals)
                .ifPresent(weekTimeIntervals -> {
                    suppressMod = true;
                    weekTimeIntervalsEditor.setData(weekTimeIntervals);
                    suppressMod = false;
                });
    }

    private void updateDeleteButtonState() {
        // Delete is enabled exactly when a schedule is current, and only if the user has the
        // delete flag.
        setDeleteToolButtonsEnabled(currentAccessSchedule != null);
    }
}
