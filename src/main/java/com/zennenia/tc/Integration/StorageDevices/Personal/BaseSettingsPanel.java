/*
 * Lets the user pick an access schedule for an employee on a storage device, and saves that
 * choice. dbToPanel loads every cached schedule into a filterable combo box and selects the
 * employee's current one. The combo box listener sets isModified on user edits, and panelToDb
 * writes a changed choice as an assignment update or insert plus an audit record in one
 * SyncTransaction. The shared EmpStorageDevicesEditor context supplies the multi-mode and
 * suppression flags, the selected devices, the set of already-inserted employee/device keys and
 * the audit point.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.AccessSchedule;
import com.zennenia.tc.Integration.Ecos.EcosDeviceOverviewData;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.EcosAccessScheduleRepo;
import com.zennenia.tc.db.orm.repository.EcosStorageDeviceRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.bridj.util.Pair;
import org.jspecify.annotations.Nullable;

class BaseSettingsPanel extends StorageDevicesUserSettingsPanel {
    /**
     * Set only by the combo box listener while the editor is not suppressing modifications, and
     * cleared at the start of panelToDb.
     */
    protected boolean isModified = false;
    protected JPanel topPanel;
    protected FilterableComboBox scheduleComboBox;
    protected int storageDeviceId = -1;
    protected final EmpStorageDevicesEditor context;
    protected final EcosAccessScheduleRepo ecosAccessScheduleRepo = RepositoryProvider
            .getInstance().getRepository(EcosAccessScheduleRepo.class);
    protected final EcosStorageDeviceRepo ecosStorageDeviceRepo = RepositoryProvider
            .getInstance().getRepository(EcosStorageDeviceRepo.class);

    public BaseSettingsPanel(EmpStorageDevicesEditor context) {
        this.context = context;

        setLayout(new BorderLayout(0, 0));

        topPanel = new JPanel(new GridBagLayout());

        JLabel scheduleLabel = new JLabel(Common.getStr("EcosUserSettingsPanel.ScheduleLabelText")); //$NON-NLS-1$
        topPanel.add(scheduleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 5, 5, 5), 0, 0));

        scheduleComboBox = new FilterableComboBox();

        // Width is fixed at 353 while the height stays at the combo box's own preferred height;
        // the same size is used as the maximum.
        Dimension scheduleComboBoxSize = new Dimension(353, scheduleComboBox
                .getPreferredSize().height);
        scheduleComboBox.setPreferredSize(scheduleComboBoxSize);
        scheduleComboBox.setMaximumSize(scheduleComboBoxSize);

        // notify the editor and mark as modified unless the change is programmatic
        scheduleComboBox.addActionListener(e -> {
            // The parent listener is notified on every selection event, including those fired
            // while updateScheduleComboBox rebuilds the list; only isModified is gated by the
            // suppression flag.
            this.context.notifyParentListener();
            if (!this.context.isSuppressMod()) {
                this.isModified = true;
            }
        });
        // Column 1 has weightx 1.0, so it takes the spare width, but with fill NONE the combo box
        // keeps its fixed size at the north-west corner of that cell.
        topPanel.add(scheduleComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0,
                0));

        add(topPanel, BorderLayout.NORTH);
    }

    /**
     * Only the width is fixed at 450; the height stays at what the layout prefers, with the
     * children a subclass adds after this constructor.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(450, super.getPreferredSize().height);
    }

    /**
     * Matching the preferred size keeps layouts that honour maximum sizes from stretching the
     * panel past the 450 width.
     */
    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public void dbToPanel(int storageDeviceId, int empId) {
        // Multi mode skips the per-employee lookup and passes the default schedule as the
        // selection; single mode reads the schedule stored for this device and employee.
        updateScheduleComboBox(context.isMultiMode()
                ? fetchSchedules()
                : fetchSchedulesAndSelected(storageDeviceId, empId));
    }

    Pair<List<AccessSchedule>, AccessSchedule> fetchSchedulesAndSelected(
            int storageDeviceId, int empId) {
        List<AccessSchedule> schedules = new ArrayList<>(Database.getEcosAccessScheduleDataHolder()
                .findAll());
        // If no schedule row exists for this device and employee, the default schedule stands in
        // as the current selection.
        AccessSchedule selectedSchedule = ecosAccessScheduleRepo
                .findByDeviceIdAndEmpId(storageDeviceId, empId).orElseGet(
                        AccessSchedule::getDefaultAccessSchedule);
        return new Pair<>(schedules, selectedSchedule);
    }

    Pair<List<AccessSchedule>, AccessSchedule> fetchSchedules() {
        List<AccessSchedule> schedules = new ArrayList<>(Database.getEcosAccessScheduleDataHolder()
                .findAll());
        return new Pair<>(schedules, AccessSchedule.getDefaultAccessSchedule());
    }

    void updateScheduleComboBox(Pair<List<AccessSchedule>, AccessSchedule> pair) {
        // Suppression stays on for the whole rebuild, so the events from removeAllItems, addItem
        // and setSelectedItem do not mark the panel modified.
        context.setSuppressMod(true);
        // With more than one device selected in the table, the list shows all schedules with the
        // default selected, and the pair's second value is ignored.
        if (context.getAssociatedTablePanel().getSelectedStorageDevices().size() > 1) {
            scheduleComboBox.removeAllItems();
            pair.getFirst().forEach(scheduleComboBox::addItem);
            scheduleComboBox.setSelectedItem(AccessSchedule.getDefaultAccessSchedule());
        } else {
            if (context.isMultiMode()) {
                // This is read before removeAllItems, which clears the selection, so the user's
                // earlier pick can be restored after the "not change" entry is prepended.
                AccessSchedule lastSelected = (AccessSchedule) scheduleComboBox.getSelectedItem();
                scheduleComboBox.removeAllItems();
                scheduleComboBox.addItem(AccessSchedule.getNotChangeAccessSchedule());
                pair.getFirst().forEach(scheduleComboBox::addItem);
                scheduleComboBox.setSelectedItem(lastSelected == null
                        ? AccessSchedule.getNotChangeAccessSchedule()
                        : lastSelected);

            } else {
                scheduleComboBox.removeAllItems();
                pair.getFirst().forEach(scheduleComboBox::addItem);
                scheduleComboBox.setSelectedItem(pair.getSecond());
            }
        }
        context.setSuppressMod(false);
    }


    @Override
    public void panelToDb(int storageDeviceId, int empId) {
        // Cleared before the early returns, so a save that changes nothing still resets the flag.
        isModified = false;
        AccessSchedule selectedSchedule = (AccessSchedule) scheduleComboBox.getSelectedItem();
        // The "not change" entry or an empty selection leaves the stored assignment as it is.
        if (AccessSchedule.getNotChangeAccessSchedule().equals(selectedSchedule) ||
                selectedSchedule == null) {
            return;
        }
        AccessSchedule scheduleFromDb = ecosAccessScheduleRepo
                .findByDeviceIdAndEmpId(storageDeviceId, empId)
                .orElseGet(AccessSchedule::getDefaultAccessSchedule);

        String selectedScheduleName = getSelectedScheduleName();
        // Names are compared, not ids. A selection whose id is -1 yields a null name, so it
        // matches only if the stored schedule's name is also null.
        if (Objects.equals(selectedScheduleName, scheduleFromDb.getName())) {
            return;
        }

        // commit is reached only when every step succeeds; an SQLException skips it and goes to
        // the catch block.
        try (SyncTransaction transaction = new SyncTransaction()) {
            // An existing assignment for this employee and device gets its schedule updated;
            // otherwise a new assignment row is inserted with the selected schedule.
            if (transaction.compute(connection -> ecosStorageDeviceRepo
                    .isAssignedByEmpIdAndDeviceId(connection, empId, storageDeviceId))) {
                transaction.execute(connection -> ecosStorageDeviceRepo
                        .updateAssignedSchedule(connection, empId, storageDeviceId,
                                selectedSchedule.getId()));
            } else {
                transaction.execute(connection -> ecosStorageDeviceRepo
                        .assignToEmpById(connection, empId, storageDeviceId,
                                selectedSchedule.getId()));
            }

            // The key joins employee and device ids with an underscore, for example employee 12
            // and device 7 give "12_7". An audit entry is written only when that key is absent
            // from the editor's set.
            if (!context.getInsertedSchedulesForEmpDevs()
                    .contains(empId + "_" + storageDeviceId)) {
                PersonalDataItem emp = Database.getPersonalDataHolder()
                        .getById(empId);
                EcosDeviceOverviewData device = transaction.compute(connection -> ecosStorageDeviceRepo
                        .findById(connection, storageDeviceId));
                // Type and name come from the device row read inside the transaction, while the
                // vendor is always ECOS.
                String deviceType = device.getDeviceType().toString();
                String deviceVendor = StorageDeviceOverviewData.Vendor.ECOS.toString();
                String deviceName = device.getName();

                AuditObject firstObject = AuditObject.of(emp);
                AuditObject secondObject = AuditObject
                        .getStorage(deviceName, deviceType, deviceVendor);

                AuditDescription description = AuditDescription
                        .of(AuditAction.EMP_STORAGE_ACCESS_UPDATE, deviceType,
                                deviceVendor, deviceName, emp.name);

                AuditValuesMap newValues = new AuditValuesMap();
                // Only the new schedule name is recorded; no old values are added to the log.
                newValues.add(AuditField.STORAGE_ECOS_ACCESS_SCHEDULE, selectedScheduleName);

                AuditLog auditLog = AuditLog.builder(context.getAuditPoint(), description)
                        .newValues(newValues).firstObject(firstObject)
                        .secondObject(secondObject)
                        .objLink(emp.id)
                        .build();

                // The audit record goes through the same transaction, so it is committed together
                // with the assignment change.
                transaction.audit(auditLog);
            }

            transaction.commit();
        } catch (SQLException e) {
            // The error is logged and shown in a dialog but not rethrown, so the caller cannot
            // tell that the save failed.
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb")); //$NON-NLS-1$
        }
    }

    /**
     * Returns null when nothing is selected, when the selection's id is -1, or when the "not
     * change" entry is selected; otherwise returns the schedule's name.
     */
    public @Nullable String getSelectedScheduleName() {
        AccessSchedule selectedSchedule = (AccessSchedule) scheduleComboBox.getSelectedItem();
        String selectedScheduleName;
        if (selectedSchedule == null || selectedSchedule.getId() == -1 ||
                AccessSchedule.getNotChangeAccessSchedule().equals(selectedSchedule)) {
            selectedScheduleName = null;
        } else {
            selectedScheduleName = selectedSchedule.getName();
        }
        return selectedScheduleName;
    }
}
