/*
 * Swing editor for one OSDP configuration: a baud rate plus a fixed grid of port rows, each with
 * enable flag, address, status, checksum, encryption profile and buttons for indication profile,
 * firmware, identification profile and settings. setDataImplementation copies an OsdpData into the
 * widgets and getData validates them and builds a new OsdpData. updateConnectionInfo,
 * updateTaskData and setReaderInfo only store per-port state in maps keyed by 1-based port number,
 * then queue updateButtons on the event dispatch thread. updateButtons recomputes labels, icons
 * and enabled flags from that state. Array indices are 0-based, so row i always maps to port i +
 * 1.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.StatusManager.SmStatus;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.db.orm.entities.BaudRate;
import com.zennenia.tc.db.orm.entities.OsdpData;
import com.zennenia.tc.db.orm.entities.OsdpDevice;
import com.zennenia.tc.db.orm.entities.OsdpEncryptProfile;
import com.zennenia.tc.db.orm.repository.OsdpEncryptProfileRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hwtab.MrFirmwareUpdater;
import com.zennenia.tc.hwtab.MrIdentificationProfileUpdater;
import com.zennenia.tc.hwtab.confedit.dto.ReaderInfo;
import com.zennenia.tc.hwtab.confedit.dto.ReaderModel;
import com.zennenia.tc.hwtab.confedit.settings.model.SettingsService;
import com.zennenia.tc.hwtab.confedit.settings.model.SettingsServiceImpl;
import com.zennenia.tc.hwtab.confedit.settings.ui.SettingsDialog;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.ComboBoxWithEmptyValue;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class OsdpEditPanel extends SwingPanelDataEditor<OsdpData> {

    /**
     * Sizes every per-row array when a panel is built and bounds every row loop, so it must keep
     * the same value while any panel exists.
     */
    public static int OSDP_DEVICE_MAX_NUMBER = 8;
    private static final int MODEL_ICON_SIZE = 16;

    /**
     * Task codes looked up in the per-port lists of the tasks map; a port may list several at
     * once.
     */
    private final int FIRMWARE_UPDATE_TASK = 1;
    private final int INDICATION_UPDATE_TASK = 2;
    private final int IDENTIFICATION_PROFILE_UPDATE_TASK = 3;
    /**
     * Port number (1-based) to the task codes running on it; a missing port means no tasks.
     * Replaced as a whole by updateTaskData.
     */
    private Map<Integer, List<Integer>> tasks = new HashMap<>();
    /**
     * Port number (1-based) to its last reported connection status; a missing port is treated as
     * SmStatus.UNKNOWN everywhere it is read.
     */
    private Map<Integer, SmStatus> states = new HashMap<>();

    /**
     * Keeps the caller's map itself rather than a copy, then defers the refresh through
     * invokeLater because updateButtons asserts it runs on the AWT thread.
     */
    public void updateTaskData(HashMap<Integer, List<Integer>> tasks) {
        this.tasks = tasks;
        SwingUtilities.invokeLater(this::updateButtons);
    }

    /**
     * Rebuilds the whole visual state from tasks, states and readerInfoMap, so it can be called
     * any number of times. The baud rate is locked while any port has a task. For each row, each
     * action button shows a loading text and is disabled while its task runs; otherwise it is
     * enabled only when the port status is OK.
     */
    private void updateButtons() {
        ThreadAssertions.requireAWTThread();
        if (updateTaskInProgress()) {
            baudRateComboBox.setEnabled(false);
            baudRateComboBox.setToolTipText(Common.getStr("OsdpEditPanel.UpdateTaskInProgress"));
        } else {
            baudRateComboBox.setEnabled(true);
        }

        for (int i = 0; i < OSDP_DEVICE_MAX_NUMBER; i++) {
            // The status text key is built from the enum name, e.g. port 3 with status OK reads
            // "OsdpEditPanel.Port.Status.OK"; a port with no entry uses the UNKNOWN key.
            statusConnectionLabel[i].setText(Common.getStr("OsdpEditPanel.Port.Status." + states.getOrDefault(i + 1, SmStatus.UNKNOWN).name()));
            statusConnectionLabel[i].setForeground(states.getOrDefault(i + 1, SmStatus.UNKNOWN).getColor());
            // Set when any of the three tasks runs on this port, so the row's editable fields can
            // be locked below.
            boolean uploadingFile = false;
            if (tasks.getOrDefault(i + 1, Collections.emptyList()).contains(FIRMWARE_UPDATE_TASK)) {
                selectFirmwareButton[i].setText(Common.getStr("OsdpEditPanel.LoadingFirmwire"));
                selectFirmwareButton[i].setEnabled(false);
                uploadingFile = true;
            } else {
                selectFirmwareButton[i].setText(Common.getStr("Common.Select"));
                // Example: port 2 with no states entry falls back to UNKNOWN, so its firmware
                // button stays disabled until a status of OK is reported.
                selectFirmwareButton[i].setEnabled(states.getOrDefault(i + 1, SmStatus.UNKNOWN) == SmStatus.OK);
            }
            if (tasks.getOrDefault(i + 1, Collections.emptyList()).contains(INDICATION_UPDATE_TASK)) {
                setIndicationProfileButton[i].setText(Common.getStr("OsdpEditPanel.LoadingIndProfile"));
                setIndicationProfileButton[i].setEnabled(false);
                uploadingFile = true;
            } else {
                setIndicationProfileButton[i].setText(Common.getStr("OsdpEditPanel.SetIndProfile"));
                setIndicationProfileButton[i].setEnabled(states.getOrDefault(i + 1, SmStatus.UNKNOWN) == SmStatus.OK);
            }
            if (tasks.getOrDefault(i + 1, Collections.emptyList()).contains(IDENTIFICATION_PROFILE_UPDATE_TASK)) {
                sendIdentificationProfileButton[i].setText(Common.getStr("OsdpEditPanel.LoadingIdentificationProfile"));
                sendIdentificationProfileButton[i].setEnabled(false);
                uploadingFile = true;

            } else {
                sendIdentificationProfileButton[i].setText(Common.getStr("OsdpEditPanel.SetIdentificationProfile"));
                sendIdentificationProfileButton[i].setEnabled(states.getOrDefault(i + 1, SmStatus.UNKNOWN) == SmStatus.OK);
            }
            // Locking the row's settings keeps the enable flag, address, encryption and checksum
            // from being edited while an upload for that port is running.
            if (uploadingFile) {
                isUsedCheckBox[i].setEnabled(false);
                isUsedCheckBox[i].setToolTipText(Common.getStr("OsdpEditPanel.UpdateTaskInProgress"));
                addressTextField[i].setEnabled(false);
                addressTextField[i].setToolTipText(Common.getStr("OsdpEditPanel.UpdateTaskInProgress"));
                encryptProfileComboBox[i].setEnabled(false);
                encryptProfileComboBox[i].setToolTipText(Common.getStr("OsdpEditPanel.UpdateTaskInProgress"));
                checksumComboBox[i].setEnabled(false);
                checksumComboBox[i].setToolTipText(Common.getStr("OsdpEditPanel.UpdateTaskInProgress"));
            } else {
                isUsedCheckBox[i].setEnabled(true);
                addressTextField[i].setEnabled(true);
                encryptProfileComboBox[i].setEnabled(true);
                checksumComboBox[i].setEnabled(true);
            }
            // Both helpers read the same states and readerInfoMap, so model text and settings
            // access change together with the status.
            updateModelField(i);
            updateSettingsButton(i);
        }
    }

    /**
     * Copies the entity into the widgets; device keys are 1-based, so row i reads deviceMap entry
     * i + 1. A port with no entry keeps whatever its widgets held before.
     */
    @Override
    public void setDataImplementation(OsdpData data) {
        baudRateComboBox.setSelectedItem(data.rate);
        for (int i = 0; i < OSDP_DEVICE_MAX_NUMBER; i++) {
            OsdpDevice device = data.deviceMap.get(i + 1);
            if (device != null) {
                isUsedCheckBox[i].setSelected(device.isUsed);
                addressTextField[i].setValue(device.address);
                checksumComboBox[i].setSelectedItem(device.checksum);
                encryptProfileComboBox[i].setSelectedItem(device.encProfile);
            }
        }
    }

    /**
     * Works in two passes. The first rejects duplicate addresses among enabled rows only; address
     * text that does not parse counts as 0, so two enabled rows with blank addresses collide. The
     * second pass builds a device for every row, enabled or not.
     */
    @Override
    public OsdpData getData() throws IncompleteEntityException {
        Set<Integer> addresses = new HashSet<>();
        for (int i = 0; i < OSDP_DEVICE_MAX_NUMBER; i++) {
            if (isUsedCheckBox[i].isSelected()
                    && !addresses.add(Common.parseIntFromStringOrZero(addressTextField[i].getText()))) {
                throw new IncompleteEntityException(Common.getStr("OsdpEditPanel.Error.AddressRepeating"));
            }
        }
        // Each row becomes an entry keyed by port number 1 to OSDP_DEVICE_MAX_NUMBER, so the
        // result always holds a device for every row.
        Map<Integer, OsdpDevice> deviceMap = new HashMap<>();
        for (int i = 0; i < OSDP_DEVICE_MAX_NUMBER; i++) {
            OsdpDevice device = new OsdpDevice(
                    isUsedCheckBox[i].isSelected()
                    , addressTextField[i].getValue()
                    , (OsdpDevice.DeviceChecksum) checksumComboBox[i].getSelectedItem()
                    , encryptProfileComboBox[i].getSelectedItem()
            );
            deviceMap.put(i + 1, device);
        }

        // The device id comes from the previously set entity, so getData relies on data having
        // been set first.
        return new OsdpData(data.deviceId, (BaudRate) baudRateComboBox.getSelectedItem(), deviceMap);
    }

    /**
     * Port number (1-based) to the last reader info reported for it; read by updateButtons and by
     * the button listeners at click time.
     */
    Map<Integer, ReaderInfo> readerInfoMap = new HashMap<>();

    //COMPONENTS
    private final JLabel baudRateLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.BaudRate"));
    /**
     * Offers only the values in BaudRate.DEFAULT_VALUES.
     */
    private final FilterableComboBox baudRateComboBox = new FilterableComboBox(new Vector<>(BaudRate.DEFAULT_VALUES));
    private final JLabel enabledLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.Enabled"));
    private final JCheckBox[] isUsedCheckBox = new JCheckBox[OSDP_DEVICE_MAX_NUMBER];
    private final JLabel modelLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.Model"));
    private final JLabel[] modelField = new JLabel[OSDP_DEVICE_MAX_NUMBER];
    private final JLabel addressLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.Address"));
    private final NumberTextField[] addressTextField = new NumberTextField[OSDP_DEVICE_MAX_NUMBER];

    private final JLabel statusLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.Status"));
    private final JLabel[] statusConnectionLabel = new JLabel[OSDP_DEVICE_MAX_NUMBER];
    private final JLabel checksumLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.Checksum"));
    private final FilterableComboBox[] checksumComboBox = new FilterableComboBox[OSDP_DEVICE_MAX_NUMBER];
    private final JLabel indicationProfileLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.IndProfile"));
    private final JButton[] setIndicationProfileButton = new JButton[OSDP_DEVICE_MAX_NUMBER];
    private final JLabel encryptProfileLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.EncProfile"));
    /**
     * One combo per row listing the encryption profiles read from the repository when the panel is
     * built.
     */
    private final ComboBoxWithEmptyValue<OsdpEncryptProfile>[] encryptProfileComboBox = new ComboBoxWithEmptyValue[OSDP_DEVICE_MAX_NUMBER];
    private final JLabel selectFirmwareLabel = new JLabel(Common.getStr("OsdpEditPanel.UploadMrFirmwareFile"));
    private final JButton[] selectFirmwareButton = new JButton[OSDP_DEVICE_MAX_NUMBER];
    private final JLabel sendIdentificationProfileLabel = new JLabel(Common.getStr("OsdpEditPanel.UploadMrIdentificationProfileFile"));
    private final JButton[] sendIdentificationProfileButton = new JButton[OSDP_DEVICE_MAX_NUMBER];
    private final JLabel settingsLabel = new JLabel(Common.getStr("OsdpEditPanel.Port.Settings"));
    private final JButton[] settingsButton = new JButton[OSDP_DEVICE_MAX_NUMBER];
    /**
     * A single settings service shared by the settings dialogs of all rows.
     */
    private final SettingsService service = new SettingsServiceImpl();

    /**
     * Stores the info under its 1-based port and queues a refresh; unlike updateConnectionInfo,
     * the port is not range-checked here.
     */
    public void setReaderInfo(int port, ReaderInfo readerInfo) {
        readerInfoMap.put(port, readerInfo);
        SwingUtilities.invokeLater(this::updateButtons);
    }

    /**
     * Lays out a top row with the baud rate, then a titled grid: grid row 0 holds the column
     * headers and grid row i + 1 holds port i + 1. The two loops create the widgets first and
     * attach listeners afterwards.
     */
    OsdpEditPanel() {
        this.setLayout(new GridBagLayout());
        //---------------------------------------------------baudRate----------------------------------------
        final JPanel topPanel = new JPanel(new GridBagLayout());

        topPanel.add(baudRateLabel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        topPanel.add(baudRateComboBox,
                new GridBagConstraints(1, 0, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        add(topPanel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
        //---------------------------------------------------port----------------------------------------
        int x = 0;
        final JPanel devicesPanel = new JPanel(new GridBagLayout());
        devicesPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor())
                , Common.getStr("OsdpEditPanel.Port.PortSettings")));
        devicesPanel.add(enabledLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0)
                , 0, 0));
        devicesPanel.add(modelLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0)
                , 0, 0));
        devicesPanel.add(addressLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER
                , GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        devicesPanel.add(statusLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER
                , GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        devicesPanel.add(indicationProfileLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER
                , GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        devicesPanel.add(encryptProfileLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER
                , GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        devicesPanel.add(checksumLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER
                , GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        devicesPanel.add(selectFirmwareLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER
                , GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        devicesPanel.add(sendIdentificationProfileLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER
                , GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        devicesPanel.add(settingsLabel, new GridBagConstraints(x++, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 0, 0)
                , 0, 0));

        // The settings button starts disabled and is only enabled later by updateSettingsButton.
        for (int i = 0; i < OSDP_DEVICE_MAX_NUMBER; i++) {
            x = 0;
            settingsButton[i] = new JButton(Common.getStr("OsdpEditPanel.Configure"));
            settingsButton[i].setEnabled(false);
            // The checkbox caption is the localized format with the 1-based port number filled in.
            devicesPanel.add(isUsedCheckBox[i] = new JCheckBox(String.format(Common.getStr("OsdpEditPanel.Port.Number")
                    , i + 1)), new GridBagConstraints(x++, i + 1, 1, 1, 0, 1.0, GridBagConstraints.LINE_START
                    , 0, new Insets(0, 0, 0, 0), 0, 0));
            devicesPanel.add(modelField[i] = new JLabel(), new GridBagConstraints(x++, i + 1, 1, 1, 0, 1.0, GridBagConstraints.LINE_START
                    , GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            // The address field is created with the bounds 0 and 126.
            devicesPanel.add(addressTextField[i] = new NumberTextField(0, 126)
                    , new GridBagConstraints(x++, i + 1, 1, 1, 1.0, 0
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
            devicesPanel.add(statusConnectionLabel[i] = new JLabel(
                    Common.getStr("OsdpEditPanel.Port.Status.UNKNOWN")), new GridBagConstraints(x++, i + 1, 1, 1, 1.0, 0
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
            devicesPanel.add(setIndicationProfileButton[i] = new JButton(Common.getStr("OsdpEditPanel.SetIndProfile"))
                    , new GridBagConstraints(x++, i + 1, 1, 1, 1.0, 0
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));

            // The profile list is fetched from the repository once per row at construction, so
            // profiles added later do not appear in an existing panel.
            devicesPanel.add(encryptProfileComboBox[i] = new ComboBoxWithEmptyValue(RepositoryProvider.getInstance().
                            getRepository(OsdpEncryptProfileRepo.class).getProfiles().toArray())
                    , new GridBagConstraints(x++, i + 1, 1, 1, 1.0, 0
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
            devicesPanel.add(checksumComboBox[i] = new FilterableComboBox(OsdpDevice.DeviceChecksum.values())
                    , new GridBagConstraints(x++, i + 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER
                    , GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
            devicesPanel.add(selectFirmwareButton[i] = new JButton(Common.getStr("Common.Select"))
                    , new GridBagConstraints(x++, i + 1, 1, 1, 1.0, 0
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
            devicesPanel.add(sendIdentificationProfileButton[i] = new JButton(
                            Common.getStr("OsdpEditPanel.SetIdentificationProfile"))
                    , new GridBagConstraints(x++, i + 1, 1, 1, 1.0, 0
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
            devicesPanel.add(settingsButton[i]
                    , new GridBagConstraints(x++, i + 1, 1, 1, 1.0, 0
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        }
        // Listeners are attached after all widgets exist; each lambda captures its own port value.
        for (int i = 0; i < OSDP_DEVICE_MAX_NUMBER; i++) {
            // Copy of the loop counter, needed because a lambda can only capture an effectively
            // final local.
            int port = i + 1;
            // The listener reads data and readerInfoMap when clicked, not when it is added. The
            // button is enabled only when the port's status is OK, but the lookup in data still needs
            // an entry for this port. Missing reader info counts as a non-Sigur reader.
            setIndicationProfileButton[i].addActionListener(e ->
                    new SetIndicationDialog(MainWindow.get(),
                            data.deviceId,
                            port,
                            data.deviceMap.get(port).address,
                            Optional.ofNullable(readerInfoMap.get(port)).map(ReaderInfo::isSigurReader).orElse(false)).setVisible(true));
            // Stays disabled until the first refresh reports an OK status for this port.
            setIndicationProfileButton[i].setEnabled(false);

            // The reader info passed on is null if none was reported for the port.
            selectFirmwareButton[i].addActionListener(e ->
                    MrFirmwareUpdater.chooseAndSendMrFirmware(readerInfoMap.get(port), data.deviceId, port));

            sendIdentificationProfileButton[i].addActionListener(e ->
                    MrIdentificationProfileUpdater.sendMrIdentificationProfile(readerInfoMap.get(port), data.deviceId, port));

            // requireNonNull throws a NullPointerException if no main window is available when the
            // button is clicked.
            settingsButton[i].addActionListener(e -> SettingsDialog.execute(Objects.requireNonNull(MainWindow.get()), service, data.deviceId, port));


        }
        add(devicesPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 0), 0, 0));
    }

    /**
     * Ports above OSDP_DEVICE_MAX_NUMBER are ignored. Ports below 1 are stored, but no row loop
     * ever reads them.
     */
    public void updateConnectionInfo(int port, SmStatus state) {
        if (port > OSDP_DEVICE_MAX_NUMBER) {
            return;
        }
        // The status is stored before the refresh is queued, so the queued updateButtons sees it.
        states.put(port, state);
        SwingUtilities.invokeLater(this::updateButtons);
    }


    /**
     * Returns true as soon as any port from 1 to OSDP_DEVICE_MAX_NUMBER lists any of the three
     * task codes. Example: tasks {4: [3]} gives true, while an empty map gives false.
     * updateButtons uses the result to lock the baud rate.
     */
    public boolean updateTaskInProgress() {
        for (int i = 0; i < OSDP_DEVICE_MAX_NUMBER; i++) {
            if (tasks.getOrDefault(i + 1, Collections.emptyList()).contains(INDICATION_UPDATE_TASK)
                    || tasks.getOrDefault(i + 1, Collections.emptyList()).contains(IDENTIFICATION_PROFILE_UPDATE_TASK)
                    || tasks.getOrDefault(i + 1, Collections.emptyList()).contains(FIRMWARE_UPDATE_TASK)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the reader model only when the port status is OK. Without a recognised model, the row
     * shows the unknown-model text with no icon. Any other status shows that text in the UNKNOWN
     * status color.
     */
    private void updateModelField(int index) {
        JLabel textField = modelField[index];

        SmStatus status = states.getOrDefault(index + 1, SmStatus.UNKNOWN);
        if (status == SmStatus.OK) {
            Optional<ReaderModel> model = this.getReaderModel(readerInfoMap.get(index + 1));
            String modelText = model.map(Objects::toString).orElse(Common.getStr("OsdpEditPanel.UnknownModel"));
            Icon modelIcon = model.flatMap(this::getModelIcon).orElse(null);
            // The look-and-feel label color replaces any status color left from an earlier non-OK
            // refresh.
            Color modelColor = UIManager.getColor("Label.Foreground");
            textField.setText(modelText);
            textField.setForeground(modelColor);
            textField.setIcon(modelIcon);
        } else {
            String modelText = Common.getStr("OsdpEditPanel.UnknownModel");
            Color modelColor = SmStatus.UNKNOWN.getColor();
            textField.setText(modelText);
            textField.setForeground(modelColor);
            textField.setIcon(null);
        }
    }

    /**
     * Enables configuration only when the port status is OK and the reader model is in the MK100
     * branch. The button shows an explanatory tooltip whenever it is disabled.
     */
    private void updateSettingsButton(int index) {
        JButton button = settingsButton[index];

        SmStatus status = states.getOrDefault(index + 1, SmStatus.UNKNOWN);
        boolean isMK100 = this.getReaderModel(readerInfoMap.get(index + 1))
                .map(model -> model.getBranch() == ReaderModel.ReaderBranch.MK100)
                .orElse(false);
        boolean isConnected = status == SmStatus.OK;
        if(isConnected && isMK100) {
            button.setToolTipText(null);
            button.setEnabled(true);
        }else{
            button.setToolTipText(Common.getStr("OsdpEditPanel.Configure.ToolTip"));
            button.setEnabled(false);
        }
    }

    /**
     * Maps the model branch to its SVG resource, scaled to MODEL_ICON_SIZE square; any branch
     * without a case gives an empty result, so the label shows no icon.
     */
    private Optional<FlatSVGIcon> getModelIcon(ReaderModel readerModel) {
        FlatSVGIcon icon = switch (readerModel.getBranch()) {
            case MR100 -> Common.createFlatSVGIcon("mr100.svg", Common.IconType.NORMAL);
            case MK100 -> Common.createFlatSVGIcon("mk100.svg", Common.IconType.NORMAL);
            case SR100 -> Common.createFlatSVGIcon("sr100.svg", Common.IconType.NORMAL);
            case MR100V2 -> Common.createFlatSVGIcon("mr100v2.svg", Common.IconType.NORMAL);
            default -> null;
        };
        return Optional.ofNullable(icon)
                .map(presentIcon -> presentIcon.derive(MODEL_ICON_SIZE, MODEL_ICON_SIZE));
    }

    /**
     * Yields a model only for non-null info that reports a Sigur reader. A null model number, or
     * one fromModelNumber does not recognise, also gives an empty result.
     */
    private Optional<ReaderModel> getReaderModel(ReaderInfo info) {
        if(info != null && info.isSigurReader())
        {
            return Optional.ofNullable(info.modelNumber()).flatMap(ReaderModel::fromModelNumber);
        }
        else
        {
            return Optional.empty();
        }
    }
}
