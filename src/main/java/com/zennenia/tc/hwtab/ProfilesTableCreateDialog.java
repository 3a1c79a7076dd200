/*
 * Lets the user assign one security profile to a group of devices, or remove their profiles. The
 * constructor loads the profile list from SEC_PROFILE, fills a device table and a filterable combo
 * box, and lays them out in a grid. Apply and delete each pick the devices with link type
 * ETHACTIVE_SERIAL and DTLS available, make their change and one audit entry per device inside a
 * single SyncTransaction, then signal SecurityDataHolder. The loadOnController flag sets the
 * title, hides the delete button, and chooses between setting new profiles and selecting them.
 * Apply also sends a sync request to the server when one is connected.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.param.security.SecurityProfile;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.jspecify.annotations.NonNull;

public class ProfilesTableCreateDialog extends TCDialog {

    /**
     * Serves both as the delete button's text key and as the name of the audit point created when
     * profiles are deleted.
     */
    public static final String LOCALE_DELETE_PROFILES_BUTTON = "HwTab.ParamPanel.SecurityProfile.DeleteProfilesButton";

    /**
     * When true, apply calls setNewProfiles and audits DEV_ENCRYPT_UPDATE, and the delete button
     * is hidden; when false, apply calls selectProfiles and audits DEV_ENCRYPT_SELECT.
     */
    private final boolean loadOnController;

    private final JTable devicesTable = new JTable();
    /**
     * Given to the table model and scanned again by every action to pick out the devices the
     * change applies to.
     */
    private final Vector<Device> devices;

    /**
     * Filled once in initComponents in query order; the combo box is built from this vector, and
     * onApplyButtonClick reads from it using the combo box's selected index.
     */
    private final Vector<SecurityProfile> profiles = new Vector<>();
    private FilterableComboBox profilesComboBox;
    private PanelProfileTab.DevicesTableModel devicesTableModel;

    private final JLabel label = new JLabel();
    private final JButton clearProfile = new JButton(Common.getStr(LOCALE_DELETE_PROFILES_BUTTON));
    private final JButton applyButton = new JButton(Common.getStr("HwTab.ParamPanel.SecurityProfile.ApplyButton"));
    private final JButton discardButton = new JButton(Common.getStr("HwTab.ParamPanel.SecurityProfile.DiscardButton"));

    /**
     * Set in initComponents; apply audits are recorded under it, and the delete action creates its
     * button audit point as a child of it.
     */
    private @NonNull AuditPoint auditPoint;

    /**
     * initComponents must run before the layout code below, because profilesComboBox is only
     * created there and is added to the grid afterwards.
     */
    ProfilesTableCreateDialog(JFrame xOwnerFrame, @NonNull AuditPoint parentAuditPoint, Vector<Device> devices, boolean loadOnController) {
        super(xOwnerFrame, "");
        this.devices = devices;
        this.loadOnController = loadOnController;

        initComponents(parentAuditPoint);

        setLayout(new GridBagLayout());

        setResizable(true);
        setSize(new Dimension(500, 350));

        // The table spans all four columns and takes the extra space; the combo box starts at
        // column 2 and spans two columns, so it sits above the apply and discard buttons.
        add(new JScrollPane(devicesTable), new GridBagConstraints(0, 0, 4, 1, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        add(label, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.1,
                GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(profilesComboBox, new GridBagConstraints(2, 1, 2, 1, 1.0, 0.1,
                GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(clearProfile, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.LAST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(applyButton, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.LAST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(discardButton, new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.LAST_LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        center();
    }

    void initComponents(@NonNull AuditPoint parentAuditPoint) {
        String titleText = loadOnController
                ? "HwTab.ParamPanel.SecurityProfile.ProfilesTableCreateDialog.ChangeProfileOnController.Title"
                : "HwTab.ParamPanel.SecurityProfile.ProfilesTableCreateDialog.SelectProfileOnController.Title";
        setTitle(Common.getStr(titleText));

        // The title key also names the modal audit point, so the audit trail shows which of the
        // two modes was opened.
        auditPoint = AuditPoint.createNonNull(AuditPointType.MODAL, titleText, parentAuditPoint);

        label.setText(Common.getStr("HwTab.ParamPanel.SecurityProfile.ProfilesTableCreateDialog.Label"));

        // получаем сведения по существующим профилям безопасности
        try {
            ResultSet res;
            // If any device reports one of the listed model values, only INTERNAL profiles are
            // offered.
            if (isAnyControllerIsLite(devices)) {
                res = SqlConnection.staticQuery("SELECT * FROM SEC_PROFILE WHERE TYPE = 'INTERNAL'");
            } else {
                res = SqlConnection.staticQuery("SELECT * FROM SEC_PROFILE");
            }
            while (res.next()) {
                profiles.add(new SecurityProfile(res));
            }
        } catch (Exception e) {
            // A failed query, or one that fails partway through, is only reported; the dialog
            // still opens with whatever profiles were read before the error.
            Common.error(this, e.getMessage());
        }

        devicesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        devicesTable.setCellSelectionEnabled(false);
        devicesTable.setRowSelectionAllowed(true);
        devicesTable.getTableHeader().setResizingAllowed(true);
        devicesTable.setAutoCreateRowSorter(true);
        devicesTableModel = new PanelProfileTab.DevicesTableModel(devices);
        devicesTable.setModel(devicesTableModel);

        profilesComboBox = new FilterableComboBox(profiles);
        // Nothing is preselected, and apply stays disabled until the combo box fires an action
        // event.
        profilesComboBox.setSelectedIndex(-1);
        profilesComboBox.addActionListener(e1 -> applyButton.setEnabled(true));

        clearProfile.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
        clearProfile.addActionListener(e1 -> clearProfileSettings());
        clearProfile.setVisible(!loadOnController);

        applyButton.addActionListener(e1 -> onApplyButtonClick());
        applyButton.setEnabled(false);

        discardButton.addActionListener(e1-> dispose());
    }

    /**
     * Does nothing unless the user confirms. Duplicate serial numbers collapse in the set, and the
     * map keeps the last device seen with that serial.
     */
    void clearProfileSettings() {
        if (!Common.askConfirm(this, Common.getStr("HwTab.ParamPanel.SecurityProfile.DeleteProfiles"))) {
            return;
        }

        Set<String> serialNumbersSet = new HashSet<>();
        Map<String, Device> devicesBySerialNumbers = new HashMap<>();
        for (Device device : devices) {
            if (device.getLinkType().equals("ETHACTIVE_SERIAL") && device.isDtlsAvailable()) {
                serialNumbersSet.add(device.getSerialNumber());
                devicesBySerialNumbers.put(device.getSerialNumber(), device);
            }
        }

        AuditPoint deleteAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_DELETE_PROFILES_BUTTON, auditPoint);

        try (SyncTransaction transaction = new SyncTransaction()) {
            // Current profile ids are read before deleteProfiles runs in the same transaction, so
            // the audit records the profile each device had before the change.
            Map<String, Integer> profileIdsBySerialNumbers = transaction.compute(connection -> getCurrentProfileIdsBySerialNumbers(connection, serialNumbersSet));
            @SuppressWarnings("RedundantTypeArguments")
            Map<Integer, SecurityProfile> securityProfilesByIds = transaction.<Map<Integer, SecurityProfile>>compute(
                    connection -> {
                        try {
                            return getSecurityProfilesByIds(connection, profileIdsBySerialNumbers.values());
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
            );

            transaction.execute(connection -> SecurityDataHolder.get().deleteProfiles(connection, serialNumbersSet));

            // A device with no stored profile id, or whose id matches no profile, gets null from
            // these maps; saveAudit then writes no entry for it.
            for (String serialNumber : serialNumbersSet) {
                saveAudit(transaction, deleteAuditPoint, AuditAction.DEV_ENCRYPT_RESET, devicesBySerialNumbers.get(serialNumber),
                        securityProfilesByIds.get(profileIdsBySerialNumbers.get(serialNumber)));
            }

            // Commit comes only after every audit is added, so the deletion and its audit entries
            // are written by the same transaction.
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }

        // The update message is sent and the dialog closed even after a database error has been
        // shown.
        SecurityDataHolder.get().sendUpdateMsg();
        dispose();
    }

    private void onApplyButtonClick() {
        SecurityProfile currentProfile = profiles.get(profilesComboBox.getSelectedIndex());

        // проверяем, что выбранный профиль корректен
        int validationCode = currentProfile.validationSecurityProfile();
        // A positive code means the profile is invalid and is appended to the message key; for
        // example, code 2 shows the text for InvalidSecurityProfile.2. Zero or a negative code
        // passes.
        if (validationCode > 0) {
            Common.error(this, Common.getStr("HwTab.ParamPanel.SecurityProfile.InvalidSecurityProfile." + validationCode));
            return;
        }

        Set<String> serialNumbersSet = new HashSet<>();
        Map<String, Device> devicesBySerialNumbers = new HashMap<>();
        for (Device device : devices) {
            if (device.getLinkType().equals("ETHACTIVE_SERIAL") && device.isDtlsAvailable()) {
                serialNumbersSet.add(device.getSerialNumber());
                devicesBySerialNumbers.put(device.getSerialNumber(), device);
            }
        }

        // If a profile is still loading for any of these serial numbers, nothing is changed and
        // the dialog stays open.
        if (SecurityDataHolder.get().isProfileLoading(serialNumbersSet)) {
            Common.info(this, Common.getStr("HwTab.ParamPanel.SecurityProfile.ProfileIsAlreadyLoading"));
            return;
        }

        // Stays true in select mode; only the result of setNewProfiles can clear it, and that
        // suppresses the update message.
        boolean isDataUpdated = true;
        try (SyncTransaction transaction = new SyncTransaction()) {
            @SuppressWarnings("RedundantTypeArguments")
            Map<Integer, SecurityProfile> securityProfilesByIds = transaction.<Map<Integer, SecurityProfile>>compute(
                    connection -> {
                        try {
                            // The chosen profile is read again by id inside the transaction, so
                            // the audit logs the stored row rather than the combo box entry.
                            return getSecurityProfilesByIds(connection, List.of(currentProfile.getId()));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
            );

            if (loadOnController) {
                isDataUpdated = transaction.compute(connection -> SecurityDataHolder.get().setNewProfiles(connection, serialNumbersSet, currentProfile.getId()));
            } else {
                transaction.execute(connection -> SecurityDataHolder.get().selectProfiles(connection, serialNumbersSet, currentProfile.getId()));
            }

            // Each qualifying serial number gets one audit entry naming the same chosen profile;
            // the action differs by mode.
            for (String serialNumber : serialNumbersSet) {
                if (loadOnController) {
                    saveAudit(transaction, auditPoint, AuditAction.DEV_ENCRYPT_UPDATE, devicesBySerialNumbers.get(serialNumber),
                            securityProfilesByIds.get(currentProfile.getId()));
                } else {
                    saveAudit(transaction, auditPoint, AuditAction.DEV_ENCRYPT_SELECT, devicesBySerialNumbers.get(serialNumber),
                            securityProfilesByIds.get(currentProfile.getId()));
                }
            }

            transaction.commit();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }

        if (isDataUpdated) {
            SecurityDataHolder.get().sendUpdateMsg();
        }
        // Отправим сигнал серверу
        if (Server.get().isConnected()) {
            try {
                Message requestMsg = new Message();
                requestMsg.putRequestHeader(ServerProtocol.GATE_SYNCDB_REQUEST);
                requestMsg.putInt(1);
                requestMsg.putInt(3);   // группа событий
                // указание списка номеров устройств
                for (Device device : devices) {
                    if (device.getLinkType().equals("ETHACTIVE_SERIAL") && device.isDtlsAvailable()) {
                        requestMsg.putInt(device.getId());
                    }
                }
                requestMsg.putInt(0);
                Server.get().sendRequest(requestMsg, 5000, null);
            } catch (Exception e1) {
                Common.logException(e1);
                // Any failure while building or sending the request is treated as fatal.
                Common.fatalErrorNoOwner(e1.toString());
            }
        }
        devicesTableModel.fireTableDataChanged();
        dispose();
    }

    /**
     * An empty set returns an empty map without a query. Each serial is quoted with its single
     * quotes doubled, so O'B becomes 'O''B'. Serials with no row are missing from the map, and a
     * NULL profile id is read as 0 by getInt.
     */
    private Map<String, Integer> getCurrentProfileIdsBySerialNumbers(SqlConnection connection, Set<String> serialNumbers) throws SQLException {
        Map<String, Integer> profileIdsBySerialNumber = new HashMap<>();

        if (serialNumbers.isEmpty()) {
            return profileIdsBySerialNumber;
        }

        ResultSet result = connection.query("SELECT SERIAL_NUMBER,CURRENT_PROFILE_ID FROM DEVICES_SECURITY_DATA WHERE SERIAL_NUMBER IN "
                + SqlUtils.toIdString(serialNumbers, sn -> "'" + sn.replace("'", "''") + "'"));

        while (result.next()) {
            profileIdsBySerialNumber.put(result.getString(1), result.getInt(2));
        }

        return profileIdsBySerialNumber;
    }

    /**
     * An empty collection returns an empty map without a query. Ids with no matching row are left
     * out, so callers get null for them.
     */
    private Map<Integer, SecurityProfile> getSecurityProfilesByIds(SqlConnection connection, Collection<Integer> ids) throws Exception {
        Map<Integer, SecurityProfile> securityProfilesById = new HashMap<>();

        if (ids.isEmpty()) {
            return securityProfilesById;
        }

        ResultSet result = connection.query("SELECT * FROM SEC_PROFILE WHERE ID IN " + SqlUtils.toIdString(ids));

        while (result.next()) {
            securityProfilesById.put(result.getInt("ID"), new SecurityProfile(result));
        }

        return securityProfilesById;
    }

    /**
     * Does nothing if either argument is null. Otherwise it records the device as the first object
     * and the profile as the second, with the action and serial in the description and
     * profile.toString() as the new DTLS_PROFILE value. The entry goes into the caller's
     * transaction, so it persists only if the caller commits.
     */
    private void saveAudit(SyncTransaction transaction, @NonNull AuditPoint point, AuditAction action, Device device, SecurityProfile profile)
            throws SQLException {
        if (device == null || profile == null) {
            return;
        }

        AuditObject firstObject = AuditObject.of(device);
        AuditObject secondObject = AuditObject.of(profile);
        AuditDescription description = AuditDescription.of(action, device.getSerialNumber());
        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.DTLS_PROFILE, profile.toString());

        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .secondObject(secondObject)
                .build();

        transaction.audit(auditLog);
    }

    /**
     * Returns false for an empty vector. A single variable group is reused: updateFromDevice
     * refreshes it for each device before its value is read.
     */
    private static boolean isAnyControllerIsLite(Vector<Device> devices) {
        // переменная 10 содержит модель контроллера
        DevVarGroup xDevVarGroup = new DevVarGroup();
        xDevVarGroup.add(DevVar.FE_VAR_SWREVBRANCH);

        List<Integer> controllerModelList = new ArrayList<>();
        for (Device device : devices) {
            xDevVarGroup.updateFromDevice(device.getId());
            controllerModelList.add(xDevVarGroup.getVarValue(DevVar.FE_VAR_SWREVBRANCH));
        }

        // The values are Integer objects compared with int literals, so == unboxes them and
        // compares numbers rather than references.
        return controllerModelList.stream()
                .anyMatch(v -> v == 100 ||
                        v == 101 ||
                        v == 106 ||
                        v == 107);
    }
}
