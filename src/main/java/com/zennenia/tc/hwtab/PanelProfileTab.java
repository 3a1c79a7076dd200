/*
 * Shows the security profile state of the hardware items selected in a parameter tab, and opens
 * dialogs that change or select a profile or show certificate details. setSelectedItems and
 * updateDevices both load devices through getDevices, which runs a chain of DEVICES and
 * SEC_PROFILE queries. The chain turns the selected item IDs into Device objects whose profile IDs
 * are replaced with profile names. updateControls then fills the text areas and certificate labels
 * from the first device, and SecurityDataHolder supplies the pending-write state. The panel
 * registers with SecurityDataHolder, so its notifications and closed dialogs reload the same
 * stored items.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.repository.ControllerInfoRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.controllerInfo.dto.ControllerCert;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

import org.jspecify.annotations.NonNull;

public class PanelProfileTab extends javax.swing.JPanel implements Notifier.Callback {

    /**
     * Last selection passed to setSelectedItems; updateDevices re-queries from it and does nothing
     * while it is null or empty.
     */
    HwDataItem[] items;
    /**
     * Only SINGLE_DEV makes updateControls fill profile text and certificate details.
     */
    private HwTabV2.SelectionKind selectionType;
    /**
     * Result of the latest getDevices call; element 0 is the device the single-selection view and
     * the certificate dialog use. It stays null until the first load.
     */
    private Vector<Device> devices;

    JButton changeProfileButton = new JButton(Common.getStr("HwTab.ParamPanel." +
            "SecurityProfile.ChangeProfileOnController"));
    JButton selectProfileButton = new JButton(Common.getStr("HwTab.ParamPanel." +
            "SecurityProfile.SelectProfileOnController"));
    JButton infoProfileButton = new JButton(Common.getStr("HwTab.ParamPanel." +
            "SecurityProfile.InfoProfileOnController"));
    /**
     * Starts with the empty-profile text, which updateControls replaces once a single device is
     * loaded.
     */
    private final JTextArea currentProfileTextArea = new JTextArea(Common.getStr(
            "HwTab.ParamPanel.SecurityProfile.CurrentProfile") + " " + Common.getStr("HwTab.ParamPanel." +
            "SecurityProfile.EmptyProfile"));
    /**
     * Shows either the pending next profile or a write-error message; updateCertData reads its
     * visibility to decide whether certificate rows appear.
     */
    private final JTextArea profileToApplyLabel = new JTextArea(Common.getStr("HwTab.ParamPanel." +
            "SecurityProfile.NextProfile"));
    private final JLabel certSerialNumber = new JLabel();
    private final JLabel certValidityPeriod = new JLabel();
    /**
     * Tracks whether this panel is currently a tab in the pane given to setSelectedItems, so
     * remove and add each run only once per change.
     */
    private boolean tabIsVisible = true;
    /**
     * Child audit point of the parent tab, passed to both profile dialogs.
     */
    private final @NonNull AuditPoint auditPoint;

    PanelProfileTab(@NonNull AuditPoint parentAuditPoint) {
        auditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB,
                "HwTab.ParamPanel.SecurityProfile", parentAuditPoint);
        // A notification that arrives before any selection reaches updateDevices, which returns
        // early because items is still null.
        SecurityDataHolder.get().addNotifierListener(this);
        initComponents();

        setLayout(new GridBagLayout());

        JPanel buttonsPanel;
        // Grid rows: 0 current profile, 1 next profile spanning two columns, 2 certificate serial,
        // 3 validity period, 4 buttons. Only row 4 has weighty 1, so extra height goes there and
        // its LAST_LINE_START anchor keeps the buttons at the bottom left.
        add(currentProfileTextArea, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.LAST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        // A null background makes Swing use the parent's background; together with the two calls
        // below, the text area reads as static text.
        currentProfileTextArea.setBackground(null);
        currentProfileTextArea.setEditable(false);
        currentProfileTextArea.setFocusable(false);

        add(profileToApplyLabel, new GridBagConstraints(0, 1, 2, 1, 1, 0,
                GridBagConstraints.LAST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        profileToApplyLabel.setBackground(null);
        profileToApplyLabel.setEditable(false);
        profileToApplyLabel.setFocusable(false);

        add(certSerialNumber, new GridBagConstraints(0, 2, 1, 1, 1, 0,
                GridBagConstraints.LAST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(certValidityPeriod, new GridBagConstraints(0, 3, 1, 1, 1, 0,
                GridBagConstraints.LAST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttonsPanel.add(changeProfileButton);
        buttonsPanel.add(selectProfileButton);
        buttonsPanel.add(infoProfileButton);
        add(buttonsPanel, new GridBagConstraints(0, 4, 2, 1, 1, 1,
                GridBagConstraints.LAST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        // At this point devices is still null, so updateControls returns at once and the controls
        // keep their initial text.
        updateControls();
    }

    @Override
    public void call() {
        // Notifier callback: reloads devices from the database so SecurityDataHolder changes
        // appear in the panel.
        updateDevices();
    }

    /**
     * Unlike setSelectedItems, this refresh does not add or remove the tab; it only reloads
     * devices and redraws the controls.
     */
    void updateDevices() {
        if (items == null || items.length == 0) {
            return;
        }

        devices = getDevices(items);
        updateControls();
    }

    void initComponents() {
        changeProfileButton.setToolTipText(Common.getStr("HwTab.ParamPanel." +
                "SecurityProfile.ProfilesTableCreateDialog.ChangeProfileOnController.Title")); // NON-NLS
        selectProfileButton.setToolTipText(Common.getStr("HwTab.ParamPanel." +
                "SecurityProfile.ProfilesTableCreateDialog.SelectProfileOnController.Title")); // NON-NLS
        infoProfileButton.setToolTipText(Common.getStr("HwTab.ParamPanel." +
                "SecurityProfile.DeviceCertificateInfoDialog.Title")); // NON-NLS

        profileToApplyLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
        // The last constructor argument is true here and false for the select button, and the two
        // handlers are otherwise the same. updateDevices runs once setVisible returns.
        changeProfileButton.addActionListener(e -> {
            var dialog = new ProfilesTableCreateDialog(MainWindow.get(), this.auditPoint, this.devices, true);
            dialog.setVisible(true);
            updateDevices();
        });
        selectProfileButton.addActionListener(e -> {
            var dialog = new ProfilesTableCreateDialog(MainWindow.get(), this.auditPoint, this.devices, false);
            dialog.setVisible(true);
            updateDevices();
        });
        infoProfileButton.addActionListener(e -> {
            // Uses the serial number of devices.get(0), the same device the single-selection view
            // describes.
            var dialog = new DeviceCertificateInfoDialog(MainWindow.get(), devices.get(0).getSerialNumber());
            dialog.setVisible(true);
        });
    }

    void updateControls() {
        // Computed before the empty check; when devices is null or empty the method returns and
        // every control keeps its previous state.
        boolean isSingleDevSelected = (selectionType == HwTabV2.SelectionKind.SINGLE_DEV);

        if (devices == null || devices.isEmpty()) {
            return;
        }
        currentProfileTextArea.setVisible(isSingleDevSelected);
        // The label is shown only for a single selection with a non-empty next profile. It also
        // needs either a profile that resolved to a real name rather than the NoData text, or a
        // holder entry with failedToWriteProfile set. For example, an unresolved next profile with
        // no write failure keeps it hidden.
        profileToApplyLabel.setVisible(isSingleDevSelected && !devices.get(0).getNextProfile().isEmpty() && (!Common.getStr("HwTab.ParamPanel." +
                "SecurityProfile.NoData").equals(devices.get(0).getNextProfile()) ||
                (SecurityDataHolder.get().getItem(devices.get(0).getSerialNumber()) != null
                        && SecurityDataHolder.get().getItem(devices.get(0).getSerialNumber()).failedToWriteProfile)));
        // For a multi-device selection only the two text areas change visibility, and the
        // certificate labels and info button keep their last state.
        if (!isSingleDevSelected) {
            return;
        }

        Device device = devices.get(0);
        currentProfileTextArea.setText(Common.getStr("HwTab.ParamPanel." +
                "SecurityProfile.CurrentProfile") + " " +
                (device.getCurrentProfile().isEmpty() ? Common.getStr("HwTab.ParamPanel." +
                        "SecurityProfile.EmptyProfile") : device.getCurrentProfile()));

        // updateCertData reads profileToApplyLabel.isVisible(), so it must run after that
        // visibility is set above. An empty current profile hides all certificate controls
        // instead.
        if (!device.getCurrentProfile().isEmpty()) {
            updateCertData(device);
        } else {
            certSerialNumber.setVisible(false);
            certValidityPeriod.setVisible(false);
            infoProfileButton.setVisible(false);
        }

        // Without a holder entry the next-profile label is hidden, even if the condition above
        // made it visible.
        if (SecurityDataHolder.get().getItem(device.getSerialNumber()) == null) {
            profileToApplyLabel.setVisible(false);
            return;
        }

        // After a failed write, the two "setup prohibited" states get the controller-specific
        // message, and any other state gets the generic error. Without a failure the label shows
        // the resolved next-profile name. The text is set even if the label is hidden.
        if (SecurityDataHolder.get().getItem(device.getSerialNumber()).failedToWriteProfile) {
            if (SecurityDataHolder.get().getItem(device.getSerialNumber()).state == SecurityDataHolder.SecurityData.State.ConnectedButLastProfileSetupProhibited ||
                    SecurityDataHolder.get().getItem(device.getSerialNumber()).state == SecurityDataHolder.SecurityData.State.NotConnectedButLastProfileSetupProhibited) {
                profileToApplyLabel.setText(Common.getStr("HwTab.ParamPanel." +
                        "SecurityProfile.ChangeErrorForCurrentController"));
            } else {
                profileToApplyLabel.setText(Common.getStr("HwTab.ParamPanel." +
                        "SecurityProfile.ChangeError"));
            }
        } else {
            profileToApplyLabel.setText(Common.getStr("HwTab.ParamPanel." +
                    "SecurityProfile.NextProfile") + " " + device.getNextProfile());
        }
    }

    /**
     * Looks up certificate data by the device serial number through the controller info
     * repository. A null result hides the serial, validity and info controls. On SQLException the
     * error is only logged, and the controls keep their previous text and visibility.
     */
    private void updateCertData(Device device) {
        try {
            ControllerCert certInfo = RepositoryProvider.getInstance().getRepository(ControllerInfoRepository.class)
                    .getCertInfoBySerialNumber(device.getSerialNumber());
            if (certInfo == null) {
                certSerialNumber.setVisible(false);
                certValidityPeriod.setVisible(false);
                infoProfileButton.setVisible(false);
            } else {
                certSerialNumber.setText(String.format(Common.getStr("HwTab.ParamPanel." +
                        "SecurityProfile.CertSerialNumber"), certInfo.certSerialNumber()));
                // Certificate details show only while no next profile or error is displayed, so
                // the two never appear together.
                certSerialNumber.setVisible(!profileToApplyLabel.isVisible());
                // Both validity dates go through Common.dateToStr with a literal " UTC+0" suffix
                // appended.
                certValidityPeriod.setText(String.format(Common.getStr("HwTab.ParamPanel.SecurityProfile." +
                                "CertValidityPeriod"),
                        Common.dateToStr(certInfo.certValidFrom()) + " UTC+0",
                        Common.dateToStr(certInfo.certValidUntil()) + " UTC+0"));
                certValidityPeriod.setVisible(!profileToApplyLabel.isVisible());
                infoProfileButton.setVisible(!profileToApplyLabel.isVisible());
            }
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    /**
     * Only the change and select buttons are toggled, so the certificate info button stays usable
     * in read-only mode.
     */
    public void setEditable(boolean editable) {
        this.changeProfileButton.setEnabled(editable);
        this.selectProfileButton.setEnabled(editable);
    }

    /**
     * Read-only table model with four String columns: name, serial number, current profile and
     * next profile. It keeps the Vector reference it is given and reads rows from it on each call.
     */
    static class DevicesTableModel extends AbstractTableModel {
        private final Vector<Device> devices;

        DevicesTableModel(Vector<Device> devices) {
            this.devices = devices;
        }

        @Override
        public int getRowCount() {
            return devices.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Common.getStr("HwTab.ParamPanel.SecurityProfile.TableName");
                case 1:
                    return Common.getStr("HwTab.ParamPanel.SecurityProfile.TableSN");
                case 2:
                    return Common.getStr("HwTab.ParamPanel.SecurityProfile.CurrentProfile");
                case 3:
                    return Common.getStr("HwTab.ParamPanel.SecurityProfile.NextProfile");
                default:
                    break;
            }
            // Column indexes outside 0 to 3 get a null header.
            return null;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // elementAt throws ArrayIndexOutOfBoundsException for a row outside the vector.
            Device device = devices.elementAt(rowIndex);
            switch (columnIndex) {
                case 0:
                    return device.getName();
                case 1:
                    return device.getSerialNumber();
                case 2:
                    return device.getCurrentProfile();
                case 3:
                    return device.getNextProfile();
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * A null items array is stored, which disables updateDevices, and the method returns without
     * touching devices or the tab. The tab is removed when no device qualifies, or when a single
     * device lacks DTLS. Otherwise it is re-added at the end of the pane if it was hidden, and the
     * controls are refreshed. While hidden, updateControls is not called.
     */
    void setSelectedItems(HwDataItem[] items, HwTabV2.SelectionKind selectionType, JTabbedPane xParamPanelTabs) {
        this.items = items;
        this.selectionType = selectionType;
        if (items == null) {
            return;
        }
        devices = getDevices(items);
        if (devices.isEmpty() || devices.size() == 1 && !devices.get(0).isDtlsAvailable()) {
            if (tabIsVisible) {
                xParamPanelTabs.remove(this);
                tabIsVisible = false;
            }
        } else {
            if (!tabIsVisible) {
                xParamPanelTabs.add(Common.getStr("HwTab.ParamPanel.SecurityProfile"), this);
                tabIsVisible = true;
            }
            updateControls();
        }
    }

    /**
     * Builds an IN list from the item IDs; for example, IDs 3 and 7 give "(3,7)". It keeps only
     * rows with link type ETHACTIVE_SERIAL and DTLS available. idSet.add returns false for an ID
     * already seen, so duplicates are dropped and idSet ends up holding every kept ID.
     */
    private Vector<Device> initDevices(HwDataItem[] items, HashSet<Integer> idSet) throws SQLException {
        Vector<Device> devices = new Vector<>();

        StringBuilder queryBuilder = new StringBuilder("(");
        String prefix = "";
        for (HwDataItem item : items) {
            queryBuilder.append(prefix);
            prefix = ",";
            queryBuilder.append(item.getId());
        }
        queryBuilder.append(")");
        String elements = queryBuilder.toString();

        ResultSet res = SqlConnection.staticQuery("SELECT * FROM DEVICES WHERE ID IN " + elements);

        while (res.next()) {
            Device device = new Device(res);
            if (device.getLinkType().equals("ETHACTIVE_SERIAL") && device.isDtlsAvailable() && idSet.add(device.getId())) {
                devices.add(device);
            }
        }

        return devices;
    }

    /**
     * Adds devices whose LINKPARAM1 equals a serial number of an already loaded device. For
     * example, serials A1 and B'2 give "('A1','B''2')". Added rows skip the link type and DTLS
     * filter and are only deduplicated by ID through idSet.
     */
    private void addExtraDevices(Vector<Device> devices, HashSet<Integer> idSet) throws SQLException {
        StringBuilder queryBuilder = new StringBuilder("('");
        String prefix = "";
        for (Device device : devices) {
            queryBuilder.append(prefix);
            prefix = "','";
            // Serial numbers are embedded as SQL string literals, so quotes must be doubled
            String serialNumber = device.getSerialNumber();
            // A null serial number is appended as the text null inside the quotes.
            queryBuilder.append(serialNumber == null ? null : serialNumber.replace("'", "''"));
        }
        queryBuilder.append("')");
        String extraElements = queryBuilder.toString();

        ResultSet res = SqlConnection.staticQuery("SELECT * FROM DEVICES WHERE LINKPARAM1 IN " + extraElements);

        while (res.next()) {
            Device device = new Device(res);

            if (!idSet.add(device.getId())) {
                continue;
            }

            devices.add(device);
        }
    }

    /**
     * Current profiles hold numeric SEC_PROFILE IDs as strings, and this replaces each with its
     * name. Distinct non-empty IDs are queried once; for example, devices with "5", "5" and "9"
     * give IN (5,9). An ID mapped to an empty name or absent from the result becomes the NoData
     * text.
     */
    private void updateCurrentProfile(Vector<Device> devices) throws SQLException {
        StringBuilder queryBuilder = new StringBuilder();
        String prefix = "";

        HashMap<String, String> profileSet = new HashMap<>();
        Vector<Device> devicesToUpdateProfile = new Vector<>();

        for (Device item : devices) {
            if (item.getCurrentProfile().isEmpty() || profileSet.containsKey(item.getCurrentProfile())) {
                continue;
            }

            devicesToUpdateProfile.add(item);
            queryBuilder.append(prefix);
            prefix = ",";
            queryBuilder.append(item.getCurrentProfile());
            profileSet.put(item.getCurrentProfile(), "");
        }

        if (devicesToUpdateProfile.isEmpty()) {
            return;
        }

        String elements = queryBuilder.toString();
        ResultSet res = SqlConnection.staticQuery("SELECT ID, NAME FROM SEC_PROFILE WHERE ID IN (" + elements + ")");
        HashMap<Integer, String> secProfileResults = new HashMap<>();
        // ID 0 is pre-mapped to an empty name, so a profile ID of 0 always ends up as NoData.
        secProfileResults.put(0, "");

        while (res.next()) {
            secProfileResults.put(res.getInt("ID"), res.getString("NAME"));
        }

        for (Device item : devicesToUpdateProfile) {
            profileSet.put(item.getCurrentProfile(), secProfileResults.get(Integer.parseInt(item.getCurrentProfile())));
        }

        // This loop covers every device, including those whose ID was deduplicated above, through
        // the shared profileSet lookup.
        for (Device item : devices) {
            if (item.getCurrentProfile().isEmpty()) {
                continue;
            }

            String profileName = profileSet.get(item.getCurrentProfile());

            if (profileName == null || profileName.isEmpty()) {
                item.setCurrentProfile(Common.getStr("HwTab.ParamPanel." +
                        "SecurityProfile.NoData"));
                continue;
            }

            item.setCurrentProfile(profileName);
        }
    }

    /**
     * Same resolution as updateCurrentProfile, applied to next profiles. updateControls compares
     * the result against the NoData text to decide whether the label shows.
     */
    private void updateNextProfile(Vector<Device> devices) throws SQLException {
        StringBuilder queryBuilder = new StringBuilder();
        String prefix = "";

        HashMap<String, String> profileSet = new HashMap<>();
        Vector<Device> devicesToUpdateProfile = new Vector<>();

        for (Device item : devices) {
            if (item.getNextProfile().isEmpty() || profileSet.containsKey(item.getNextProfile())) {
                continue;
            }

            devicesToUpdateProfile.add(item);
            queryBuilder.append(prefix);
            prefix = ",";
            queryBuilder.append(item.getNextProfile());
            profileSet.put(item.getNextProfile(), "");
        }

        if (devicesToUpdateProfile.isEmpty()) {
            return;
        }

        String elements = queryBuilder.toString();
        ResultSet res = SqlConnection.staticQuery("SELECT ID, NAME FROM SEC_PROFILE WHERE ID IN (" + elements + ")");
        HashMap<Integer, String> secProfileResults = new HashMap<>();
        secProfileResults.put(0, "");

        while (res.next()) {
            secProfileResults.put(res.getInt("ID"), res.getString("NAME"));
        }

        for (Device item : devicesToUpdateProfile) {
            profileSet.put(item.getNextProfile(), secProfileResults.get(Integer.parseInt(item.getNextProfile())));
        }

        for (Device item : devices) {
            if (item.getNextProfile().isEmpty()) {
                continue;
            }

            String profileName = profileSet.get(item.getNextProfile());

            if (profileName == null || profileName.isEmpty()) {
                item.setNextProfile(Common.getStr("HwTab.ParamPanel." +
                        "SecurityProfile.NoData"));
                continue;
            }

            item.setNextProfile(profileName);
        }

    }

    /**
     * The order matters: addExtraDevices needs the serial numbers of the first batch, and profile
     * names are resolved after all devices are gathered so the extra ones are named too. An empty
     * first batch returns early and skips the extra query.
     */
    private Vector<Device> getDevices(HwDataItem[] items) {
        Vector<Device> devices;
        HashSet<Integer> idSet = new HashSet<>();

        try {
            devices = initDevices(items, idSet);

            if (devices.isEmpty()) {
                return devices;
            }

            addExtraDevices(devices, idSet);
            updateCurrentProfile(devices);
            updateNextProfile(devices);
        } catch (SQLException e) {
            // The error is shown to the user, and the empty result leads setSelectedItems to
            // remove the tab.
            Common.error(this, e.getMessage());
            return new Vector<>();
        }

        return devices;
    }
}
