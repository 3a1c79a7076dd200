package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RangeValueEditor;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabModel;
import com.zennenia.tc.hwtab.biometric.BiometricsHwPanelContainer;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.TemperatureFormattedField;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.time.SpnxTimezone;
import com.zennenia.tc.tools.time.SpnxTimezoneCombo;
import com.zennenia.tc.tools.time.SpnxTimezoneProvider;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Parameter panel of the hardware tab. It loads the selected devices or groups into the editing
 * controls, and its flags keep listeners quiet while the controls are filled programmatically.
 */
public class HwTabV2 extends MainWindowTab {

    /**
     * Terminal kinds for NFC_TERMINAL devices. The enum name is stored as text in LINKPARAM1, so
     * renaming a constant breaks rows that were saved earlier.
     */
    private enum NfcTerminalType {
        ONLINE,
        OFFLINE,
        PAYDESK_ONLINE;

        /**
         * Returns null for a null or unknown name. The caller then falls back to ONLINE.
         */
        private static NfcTerminalType fromName(String name) {
            NfcTerminalType[] types = values();
            for (NfcTerminalType type : types) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * The combo shows a localized label, but the stored value is always name().
         */
        @Override
        public String toString() {
            return Common.getStr("NfcTerminalType." + name());
        }
    }

    private final ZonesProvider zonesProvider = ZonesProvider.getInstance();

    private HwDataItem[] currentItems = null;

    public enum SelectionKind {
        NOTHING,             // 0
        SINGLE_GROUP,        // 1
        SINGLE_DEV,          // 2
        MULT_GROUPS,         // 3
        MULT_DEVS,           // 4
        OTHER                // 5
    }

    private SelectionKind selectionKind = SelectionKind.NOTHING;
    private final JLabel parentLabel;
    private final JTextField parentField;
    private JLabel nameValLabel;
    private RestrictedField nameValField;
    private JTristateCheckBox perimCheck;
    private JTristateCheckBox disabledCheck;
    private JComboBox<Zone> zoneSelectorA;
    private JComboBox<Zone> zoneSelectorB;
    private LinkTypeSelector linkTypeSelector;
    private FilterableComboBox modelSelector;
    private FilterableComboBox channelSelector;
    private IpV4TextField ipField;
    private NumberTextField portField;
    private JTextField snField;
    private FilterableComboBox apSelector;
    private JTextField doorIDField;
    private FilterableComboBox busAddrSelector;
    /**
     * True only while dbToPanel fills the timezone combo, so these programmatic selections are not
     * treated as user edits.
     */
    private Boolean isIgnoreTimezoneSelectionChange = false;
    private SpnxTimezoneCombo timezoneCombo;
    private JTextField soaaLockIdField;
    private IntValueTextFieldValidator soaaLockIdFieldValidator;
    private FilterableComboBox nfcTerminalTypeCombo;
    private JTextField nfcTerminalIdField;
    private AbstractTextFieldValidator nfcTerminalIdFieldValidator;
    private JTextField basIpLoginField;
    private JPasswordField basIpPasswordField;
    private boolean isBasIpNewDevice = false;
    private JPasswordField trueIpPasswordField;
    private boolean isTrueIpNewDevice = false;
    private FilterableComboBox trueIpSideComboBox;

    /**
     * Pass side of a Beward terminal. The numeric code is stored as text in LINKPARAM2, so the
     * codes must stay stable.
     */
    private enum PassSide {
        EXIT(1),
        ENTRY(2);

        final int code;

        PassSide(int code) {
            this.code = code;
        }

        /**
         * Returns null when no side has this code. The caller then falls back to ENTRY.
         */
        static PassSide fromCode(int value) {
            for (PassSide passSide : values()) {
                if (passSide.code == value) {
                    return passSide;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return Common.getStr("HwTab.ParamPanel.PassSide." + name());
        }
    }

    private final FilterableComboBox bewardPassSideComboBox;

    private Channel[] channels = null;
    private JTristateCheckBox pinMagicA;
    private JTristateCheckBox pinMagicB;
    private VChannelSelector videoChannelEditorA;
    private VChannelSelector videoChannelEditorB;
    private Notifier.Callback videoChannelEditChangeListener;
    private final AlarmLineTabModel alarmLineTabModel;
    private final PanelAccessTab paramPanelAccessTab;

    private JCheckBox frVerificationACheck;
    private JCheckBox frIdentificationACheck;
    private final JCheckBox thermalMonACheck;
    private final TemperatureFormattedField thermalMonAWarnThresholdTF;
    private final TemperatureFormattedField thermalMonAAlertThresholdTF;

    private JCheckBox frVerificationBCheck;
    private JCheckBox frIdentificationBCheck;
    private final JCheckBox thermalMonBCheck;
    private final TemperatureFormattedField thermalMonBWarnThresholdTF;
    private final TemperatureFormattedField thermalMonBAlertThresholdTF;

    private BiometricsHwPanelContainer biometricsHwTabA = new BiometricsHwPanelContainer();
    private BiometricsHwPanelContainer biometricsHwTabB = new BiometricsHwPanelContainer();

    private NumberTextField nfcTerminalParamPanelExptimeCheckField;
    private RangeValueEditor nfcTerminalParamPanelOperatorResponseTimeEditor;

    private SideParamValuesEditor sideParamEditor;
    private boolean isBarcodePaneAttached;

    private final BarcodeHwPanel barcodeHwPanelA = new BarcodeHwPanel(BarcodeHwPanel.Direction.EXIT);

    private final BarcodeHwPanel barcodeHwPanelB = new BarcodeHwPanel(BarcodeHwPanel.Direction.ENTRY);

    /**
     * Set for the whole of dbToPanel so control-state updates triggered by programmatic setters
     * are skipped.
     */
    private boolean suppressUpdateControlsState = false;

    /**
     * Name edits of NFC terminals use the listener built with true. All other devices and groups
     * use the one built with false.
     */
    DocumentModificationListener documentModificationListener_affectsServer = new DocumentModificationListener(true);
    DocumentModificationListener documentModificationListener_notAffectsServer = new DocumentModificationListener(false);

    protected HwDataHolder hwDataHolder = null;

    private ItemListener frChecksListener;
    private ItemListener thermalChecksListener;
    private final NumberFormat temperatureFormat;

    /**
     * Loads the current selection (one device, one group or several items) into the parameter panel's controls.
     */
    private void dbToPanel() {
        // Set before the early returns. The finally block clears it on every path, including
        // exceptions.
        suppressUpdateControlsState = true;
        try {
            if (!Server.get().isConnected())
                return;
            if (currentItems == null)
                return;
            if (selectionKind == SelectionKind.NOTHING)
                return;

            // Cleared again only after the selection-kind branches finish.
            isIgnoreTimezoneSelectionChange = true; //ignore timezone combobox item selection
            if (selectionKind == SelectionKind.SINGLE_DEV) {
                HwDataItem xCurrentItem = currentItems[0];
                fillLinkTypeSelector(false);
                fillZoneSelector(zoneSelectorA, false);
                fillZoneSelector(zoneSelectorB, false);
                fillCamTypeSelector(false);
                SqlConnection xConnection = null;
                String emptyRes = "EMPTY";
                try {
                    xConnection = SqlPool.alloc();
                    ResultSet xSqlRes = xConnection
                            .query("SELECT LINKTYPE, TIMEZONE_ID, LINKPARAM1, LINKPARAM2, LINKPARAM3, LINKPARAM4, LINKPARAM5, ZONEA, ZONEB, CONTROLSPERIMETER, DISABLED, PINMAGICA, PINMAGICB, CAMA_SERVER_ID, CAMA_PARAM1, CAMA_PARAM2, CAMA_PARAM3, CAMA_PARAM4, CAMA_LPR, CAMA_FACEV_ENABLED, CAMA_FACEI_ENABLED, CAMA_THERM_ENABLED, CAMA_THERM_WARN, CAMA_THERM_ALERT, CAMB_SERVER_ID, CAMB_PARAM1, CAMB_PARAM2, CAMB_PARAM3, CAMB_PARAM4, CAMB_LPR, CAMB_FACEV_ENABLED, CAMB_FACEI_ENABLED, CAMB_THERM_ENABLED, CAMB_THERM_WARN, CAMB_THERM_ALERT,BIOA_TYPE,BIOA_IP,BIOA_PORT,BIOA_PARAM1,BIOA_PARAM2,BIOA_PARAM3,BIOA_PARAM4,BIOB_TYPE,BIOB_IP,BIOB_PORT,BIOB_PARAM1,BIOB_PARAM2,BIOB_PARAM3,BIOB_PARAM4,NFC_EXPTIME_CHECK,NFC_SANCTION_TIME,ACCESS_PROFILE,ACCESS_POLICY,DTLS_AVAILABLE FROM DEVICES WHERE ID = " + xCurrentItem.getId());
                    // A missing row is reported with the fixed message "EMPTY". The catch below
                    // tells it apart from other database errors by that message: the device
                    // vanished and the tree is refreshed, instead of a generic error being shown.
                    if (!xSqlRes.next()) {
                        SQLException x = new SQLException("EMPTY");
                        throw x;
                    }
                    nameValLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.Name.Dev"));
                    nameValField.setText(xCurrentItem.getName());
                    parentLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.Group"));
                    String sPath = hwDataHolder.getPathStr(xCurrentItem, false);
                    if ("".equals(sPath))
                        sPath = Common.getStr("PersonalTab.Edit.ParentNo");
                    parentField.setText(sPath);
                    DeviceLinkDataHolder.LinkType eLinkType = DeviceLinkDataHolder.LinkType.valueOf(xSqlRes.getString("LINKTYPE"));

                    // An ETH device can exist while the global Ethernet flag is 0. The flag is
                    // switched on and the selector refilled before ETH is selected below.
                    if (eLinkType == DeviceLinkDataHolder.LinkType.ETH && Globals.get().getInt("SPHINX_ETHERNET_ENABLED") == 0) {
                        Globals.get().setInt("SPHINX_ETHERNET_ENABLED", 1);
                        fillLinkTypeSelector(false);
                    }
                    linkTypeSelector.setSelectedItem(eLinkType);
                    // Both listeners are removed before one is added. Repeated loads then never
                    // stack duplicates, and a device never keeps the listener of the previous link
                    // type.
                    nameValField.getDocument().removeDocumentListener(documentModificationListener_notAffectsServer);
                    nameValField.getDocument().removeDocumentListener(documentModificationListener_affectsServer);
                    if (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) nameValField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
                    else nameValField.getDocument().addDocumentListener(documentModificationListener_notAffectsServer);

                    // For ETHACTIVE_SERIAL the model is not stored as such. It is derived from
                    // DTLS_AVAILABLE: true selects E510_E2_E4, false selects E210_E310.
                    if (eLinkType.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)) {
                        if (xSqlRes.getBoolean("DTLS_AVAILABLE")) {
                            modelSelector.setSelectedItem(DeviceLinkDataHolder.ModelType.E510_E2_E4);
                        } else {
                            modelSelector.setSelectedItem(DeviceLinkDataHolder.ModelType.E210_E310);
                        }
                    }

                    updateLinkFielsVisibility();
                    // These defaults are written before the link-type branches. Fields a given
                    // link type does not use then never show the previous device's values.
                    channelSelector.setSelectedIndex(0);
                    ipField.setText("0.0.0.0");
                    portField.setText("3305");
                    apSelector.setSelectedIndex(0);
                    busAddrSelector.setSelectedItem(0);

                    soaaLockIdField.setText("1");

                    nfcTerminalTypeCombo.setSelectedIndex(0);
                    nfcTerminalIdField.setText("");

                    basIpLoginField.setText("admin");
                    basIpPasswordField.setText("");
                    trueIpPasswordField.setText("");
                    trueIpSideComboBox.setSelectedIndex(0);
                    // Both flags default to true. Only the BASIP and TRUEIP branches overwrite
                    // them, from LINKPARAM4 and LINKPARAM5 being exactly "1".
                    isBasIpNewDevice = true;
                    isTrueIpNewDevice = true;

                    if (eLinkType == DeviceLinkDataHolder.LinkType.FT) {
                        // Channel must be in 1..16. Unparsable or out-of-range values fall back to
                        // 1. The channels array is indexed by the channel number itself.
                        int iChannel = -1;
                        try {
                            iChannel = Integer.parseInt(xSqlRes.getString("LINKPARAM1"));
                        } catch (Exception xE) {
                            Common.logException(xE);
                        }
                        if (iChannel < 1 || iChannel > 16)
                            iChannel = 1;
                        channelSelector.setSelectedItem(channels[iChannel]);
                        int iBusAddr = -1;
                        try {
                            iBusAddr = Integer.parseInt(xSqlRes.getString("LINKPARAM2"));
                        } catch (Exception xE) {
                            Common.logException(xE);
                        }
                        // Bus address 1..255 maps to selector index 0..254. For example, address 5
                        // selects index 4, and 0 or 300 fall back to address 1.
                        if (iBusAddr < 1 || iBusAddr > 255)
                            iBusAddr = 1;
                        busAddrSelector.setSelectedIndex(iBusAddr - 1);
                        doorIDField.setText("");
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.ETH) {
                        int iBusAddr = -1;
                        try {
                            iBusAddr = Integer.parseInt(xSqlRes.getString("LINKPARAM2"));
                        } catch (Exception xE) {
                            Common.logException(xE);
                        }
                        if (iBusAddr < 1 || iBusAddr > 255)
                            iBusAddr = 1;
                        busAddrSelector.setSelectedIndex(iBusAddr - 1);
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE) {
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        int iAp = -1;
                        try {
                            iAp = Integer.parseInt(xSqlRes.getString("LINKPARAM2"));
                        } catch (Exception xE) {
                            Common.logException(xE);
                        }
                        // Access point index must be in 0..3. Anything else, including unparsable
                        // text, falls back to 0.
                        if (iAp < 0 || iAp >= 4)
                            iAp = 0;
                        String sPort = xSqlRes.getString("LINKPARAM3");
                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
                        // The stored port is kept only if it parses as an integer. Otherwise the
                        // link type's default is shown.
                        portField.setText(Common.isInt(sPort) ? sPort : "3305");
                        apSelector.setSelectedIndex(iAp);
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL) {
                        snField.setText(xSqlRes.getString("LINKPARAM1"));
                        int iAp = -1;
                        try {
                            iAp = Integer.parseInt(xSqlRes.getString("LINKPARAM2"));
                        } catch (Exception xE) {
                            Common.logException(xE);
                        }
                        if (iAp < 0 || iAp >= 4)
                            iAp = 0;
                        apSelector.setSelectedIndex(iAp);
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB) {
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
                        doorIDField.setText(xSqlRes.getString("LINKPARAM2"));
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.SV) {
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
                        doorIDField.setText(xSqlRes.getString("LINKPARAM2"));
                        String sPort = xSqlRes.getString("LINKPARAM3");
                        portField.setText(Common.isInt(sPort) ? sPort : "2101");
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.SOAA) {
                        String id = xSqlRes.getString("LINKPARAM1");
                        if (!soaaLockIdFieldValidator.validate(id))
                            id = "1";
                        soaaLockIdField.setText(id);
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) {
                        String typeName = xSqlRes.getString("LINKPARAM1");
                        String id = xSqlRes.getString("LINKPARAM2");
                        int exptimeCheck = xSqlRes.getInt("NFC_EXPTIME_CHECK");
                        int timeForResponse = xSqlRes.getInt("NFC_SANCTION_TIME");
                        NfcTerminalType type = NfcTerminalType.fromName(typeName);
                        if (type == null) {
                            type = NfcTerminalType.ONLINE;
                        }
                        // An ID that fails the field validator is shown as empty rather than
                        // rejected.
                        if (!nfcTerminalIdFieldValidator.validate(id)) {
                            id = "";
                        }

                        // A negative expiry check is treated as 0.
                        if (exptimeCheck < 0) {
                            exptimeCheck = 0;
                        }

                        nfcTerminalTypeCombo.setSelectedItem(type);
                        nfcTerminalIdField.setText(id);
                        // Stored in seconds, shown in whole hours with truncation. 7200 shows 2,
                        // 5400 shows 1.
                        nfcTerminalParamPanelExptimeCheckField.setText(Long.toString(TimeUnit.SECONDS.toHours(exptimeCheck)));
                        // 0 means no value was stored. The editor then gets 60 * 1000, that is
                        // 60000.
                        if (timeForResponse == 0) {
                            nfcTerminalParamPanelOperatorResponseTimeEditor.setValue(60 * 1000);
                        } else {
                            nfcTerminalParamPanelOperatorResponseTimeEditor.setValue(timeForResponse);

                        }

                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.ANVIZ) {
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        String sPort = xSqlRes.getString("LINKPARAM2");
                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
                        portField.setText(Common.isInt(sPort) ? sPort : "1000");
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.BASIP) {
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        String login = xSqlRes.getString("LINKPARAM2");
                        String password = xSqlRes.getString("LINKPARAM3");
                        isBasIpNewDevice = xSqlRes.getString("LINKPARAM4").equals("1");
                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
                        basIpLoginField.setText(login == null ? "" : login);
                        basIpPasswordField.setText(password == null ? "" : password);
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.TRUEIP) {
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        String sPort = xSqlRes.getString("LINKPARAM2");
                        String side = xSqlRes.getString("LINKPARAM3");
                        String password = xSqlRes.getString("LINKPARAM4");
                        isTrueIpNewDevice = xSqlRes.getString("LINKPARAM5").equals("1");

                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
                        portField.setText(Common.isInt(sPort) ? sPort : "80");
                        trueIpPasswordField.setText(password == null ? "" : password);
                        // LINKPARAM3 is used directly as the side combo index. A non-numeric value
                        // is logged and the index 0 set above stays.
                        try {
                            int trueIpSide = Integer.parseInt(side);
                            trueIpSideComboBox.setSelectedIndex(trueIpSide);
                        } catch(NumberFormatException e) {
                            Common.logException(e);
                        }
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.BEWARD_TERMINAL) {
                        String cctvIdStr = xSqlRes.getString("LINKPARAM1");
                        String passSideStr = xSqlRes.getString("LINKPARAM2");
                        int cctvId;
                        // A non-numeric CCTV id becomes 0, and a missing or unknown pass-side code
                        // becomes ENTRY.
                        try {
                            cctvId = Integer.parseInt(cctvIdStr);
                        } catch (Exception ex) {
                            cctvId = 0;
                        }
                        PassSide passSide;
                        try {
                            PassSide ps = PassSide.fromCode(Integer.parseInt(passSideStr));
                            passSide = ps != null ? ps : PassSide.ENTRY;
                        } catch (Exception ex) {
                            passSide = PassSide.ENTRY;
                        }
                        bewardPassSideComboBox.setSelectedItem(passSide);
                        selectBewardChannel(cctvId);
                    }

                    paramPanelAccessTab.setAccessPolicySelection(xSqlRes.getString("ACCESS_POLICY"));
                    paramPanelAccessTab.setAccessProfileSelection(xSqlRes.getInt("ACCESS_PROFILE"));

                    updateIpFieldBorder();

                    perimCheck.setSelected(xSqlRes.getBoolean("CONTROLSPERIMETER"));
                    // A single device has a definite value, so the tristate boxes are limited to
                    // two states here. Group and multiple selections re-enable the third state.
                    perimCheck.setThirdStateEnabled(false);
                    disabledCheck.setSelected(xSqlRes.getBoolean("DISABLED"));
                    disabledCheck.setThirdStateEnabled(false);

                    // Zones the provider does not know leave the selector at whatever
                    // fillZoneSelector selected.
                    int iZoneA = xSqlRes.getInt("ZONEA");
                    Zone xZoneA = zonesProvider.get(iZoneA);
                    if (xZoneA != null)
                        zoneSelectorA.setSelectedItem(xZoneA);
                    int iZoneB = xSqlRes.getInt("ZONEB");
                    Zone xZoneB = zonesProvider.get(iZoneB);
                    if (xZoneB != null)
                        zoneSelectorB.setSelectedItem(xZoneB);

                    pinMagicA.setSelected("ON".equals(xSqlRes.getString("PINMAGICA")));
                    pinMagicA.setThirdStateEnabled(false);
                    pinMagicB.setSelected("ON".equals(xSqlRes.getString("PINMAGICB")));
                    pinMagicB.setThirdStateEnabled(false);
                    // The face and thermal listeners are removed while the values are set and
                    // added back afterwards. Loading therefore does not fire them, and they are
                    // never registered twice.
                    if (attachCCTVTabs()) {

                        frVerificationACheck.removeItemListener(frChecksListener);
                        frIdentificationACheck.removeItemListener(frChecksListener);
                        frVerificationBCheck.removeItemListener(frChecksListener);
                        frIdentificationBCheck.removeItemListener(frChecksListener);
                        thermalMonACheck.removeItemListener(thermalChecksListener);
                        thermalMonBCheck.removeItemListener(thermalChecksListener);


                        VideoChannel channel = new VideoChannel();
                        channel.setFromSqlRow(xSqlRes, "CAMA_", true, true);
                        // The notifier listener is detached around setSelectedChannel for the same
                        // reason: loading must not count as an edit.
                        videoChannelEditorA.removeNotifierListener(videoChannelEditChangeListener);
                        videoChannelEditorA.setSelectedChannel(channel);
                        videoChannelEditorA.addNotifierListener(videoChannelEditChangeListener);

                        frVerificationACheck.setSelected(xSqlRes.getInt("CAMA_FACEV_ENABLED") > 0);
                        frIdentificationACheck.setSelected(xSqlRes.getInt("CAMA_FACEI_ENABLED") > 0);
                        thermalMonACheck.setSelected(xSqlRes.getInt("CAMA_THERM_ENABLED") > 0);
                        // Thresholds are stored as integer tenths of a degree. 365 is shown as
                        // 36.5.
                        thermalMonAWarnThresholdTF.setValue(temperatureFormat.format(xSqlRes.getInt("CAMA_THERM_WARN") / 10.0f));
                        thermalMonAAlertThresholdTF.setValue(temperatureFormat.format(xSqlRes.getInt("CAMA_THERM_ALERT") / 10.0f));

                        channel = new VideoChannel();
                        channel.setFromSqlRow(xSqlRes, "CAMB_", true, true);
                        videoChannelEditorB.removeNotifierListener(videoChannelEditChangeListener);
                        videoChannelEditorB.setSelectedChannel(channel);
                        videoChannelEditorB.addNotifierListener(videoChannelEditChangeListener);

                        frVerificationBCheck.setSelected(xSqlRes.getInt("CAMB_FACEV_ENABLED") > 0);
                        frIdentificationBCheck.setSelected(xSqlRes.getInt("CAMB_FACEI_ENABLED") > 0);
                        thermalMonBCheck.setSelected(xSqlRes.getInt("CAMB_THERM_ENABLED") > 0);
                        thermalMonBWarnThresholdTF.setValue(temperatureFormat.format(xSqlRes.getInt("CAMB_THERM_WARN") / 10.0f));
                        thermalMonBAlertThresholdTF.setValue(temperatureFormat.format(xSqlRes.getInt("CAMB_THERM_ALERT") / 10.0f));

                        frVerificationACheck.addItemListener(frChecksListener);
                        frIdentificationACheck.addItemListener(frChecksListener);
                        frVerificationBCheck.addItemListener(frChecksListener);
                        frIdentificationBCheck.addItemListener(frChecksListener);
                        thermalMonACheck.addItemListener(thermalChecksListener);
                        thermalMonBCheck.addItemListener(thermalChecksListener);


                    }

                    biometricsHwTabA.loadFromSql(xSqlRes, "A");
                    biometricsHwTabB.loadFromSql(xSqlRes, "B");

                    // FT and ANVIZ devices carry their own timezone. An unknown TIMEZONE_ID
                    // selects the first combo entry.
                    if (eLinkType == DeviceLinkDataHolder.LinkType.FT || eLinkType == DeviceLinkDataHolder.LinkType.ANVIZ) {
                        timezoneCombo.setEnabled(true);
                        SpnxTimezone xSelectedTZ = SpnxTimezoneProvider.get().getByID(xSqlRes.getInt("TIMEZONE_ID"));
                        if (xSelectedTZ != null)
                            timezoneCombo.setSelectedItem(xSelectedTZ);
                        else
                            timezoneCombo.setSelectedIndex(0);
                    }

                    // For the active Ethernet types only access point 0 owns the timezone. Its
                    // value is editable here, while other access points show it read-only.
                    if (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE || eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL) {
                        if (Integer.parseInt(xSqlRes.getString("LINKPARAM2")) == 0) {
                            timezoneCombo.setEnabled(true);
                            SpnxTimezone xSelectedTZ = SpnxTimezoneProvider.get().getByID(xSqlRes.getInt("TIMEZONE_ID"));
                            if (xSelectedTZ != null)
                                timezoneCombo.setSelectedItem(xSelectedTZ);
                            else
                                timezoneCombo.setSelectedIndex(0);
                        } else {
                            // other access points show the timezone of access point 0 of the same controller
                            timezoneCombo.setEnabled(false);
                            try {
                                // Finds access point 0 of the same controller by LINKPARAM1.
                                // Single quotes are doubled so the value stays one SQL string
                                // literal.
                                ResultSet xSqlRes1 = xConnection.query("SELECT TIMEZONE_ID FROM DEVICES WHERE LINKPARAM1='" + String.valueOf(xSqlRes.getString("LINKPARAM1")).replace("'", "''") + "' AND LINKPARAM2='0'");
                                if (xSqlRes1.next()) {
                                    SpnxTimezone xSelectedTZ = SpnxTimezoneProvider.get().getByID(xSqlRes1.getInt("TIMEZONE_ID"));
                                    if (xSelectedTZ != null)
                                        timezoneCombo.setSelectedItem(xSelectedTZ);
                                    else
                                        timezoneCombo.setSelectedIndex(0);
                                } else
                                    timezoneCombo.setSelectedIndex(0);
                            } catch (Exception xE) {
                                Common.logException(xE);
                                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                            }
                        }
                    }

                    // Runs on the same pooled connection before the finally block releases it.
                    if (isBarcodePaneAttached) {
                        barcodeHwPanelA.setDataByApId(xConnection, xCurrentItem.getId());
                        barcodeHwPanelB.setDataByApId(xConnection, xCurrentItem.getId());
                    }
                } catch (Exception xE) {
                    // The device row is gone, likely changed elsewhere. The user is told, the
                    // panel is refreshed, and the rest of the load is skipped.
                    if (xE instanceof SQLException && xE.getMessage().equals("EMPTY")) {
                        Common.logException(xE);
                        Common.info(MainWindow.get(), Common.getStr("HwTab.SuspectChanges"));
                        refreshPanel();
                        return;
                    } else {
                        Common.logException(xE);
                        Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                        // For any other error the key fields are cleared and the checkboxes set to
                        // the third state, so stale values of an earlier device are not left
                        // showing.
                        parentField.setText("");
                        nameValField.setText("");
                        perimCheck.setThirdStateEnabled(true);
                        perimCheck.setThirdState();
                        disabledCheck.setThirdStateEnabled(true);
                        disabledCheck.setThirdState();
                        pinMagicA.setThirdStateEnabled(true);
                        pinMagicA.setThirdState();
                        pinMagicB.setThirdStateEnabled(true);
                        pinMagicB.setThirdState();
                        return;
                    }
                } finally {
                    // The connection is returned to the pool on every path, including the early
                    // returns above.
                    SqlPool.release(xConnection);
                    xConnection = null;
                }
            } else if (selectionKind == SelectionKind.SINGLE_GROUP) {
                // Groups use the same fill mode as multiple selections. The individual link fields
                // show neutral defaults, since a group has no link of its own.
                fillLinkTypeSelector(true);
                fillZoneSelector(zoneSelectorA, true);
                fillZoneSelector(zoneSelectorB, true);
                fillCamTypeSelector(true);
                HwDataItem xCurrentItem = currentItems[0];

                parentLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.ParentGroup"));

                String sPath = hwDataHolder.getPathStr(xCurrentItem, false);
                if ("".equals(sPath))
                    sPath = Common.getStr("PersonalTab.Edit.ParentNo");
                parentField.setText(sPath);

                nameValLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.Name.Group"));
                nameValField.setText(xCurrentItem.getName());
                nameValField.getDocument().removeDocumentListener(documentModificationListener_notAffectsServer);
                nameValField.getDocument().removeDocumentListener(documentModificationListener_affectsServer);
                nameValField.getDocument().addDocumentListener(documentModificationListener_notAffectsServer);
                linkTypeSelector.setSelectedIndex(0);
                updateLinkFielsVisibility();
                channelSelector.setSelectedIndex(0);
                ipField.setText("0.0.0.0");
                portField.setText("3305");
                apSelector.setSelectedIndex(0);
                busAddrSelector.setSelectedIndex(0);

                // null clears the access policy because a group has no single policy.
                paramPanelAccessTab.setAccessPolicySelection(null);

                perimCheck.setThirdStateEnabled(true);
                perimCheck.setThirdState();
                disabledCheck.setThirdStateEnabled(true);
                disabledCheck.setThirdState();
                zoneSelectorA.setSelectedIndex(0);
                zoneSelectorB.setSelectedIndex(0);
                pinMagicA.setThirdStateEnabled(true);
                pinMagicA.setThirdState();
                pinMagicB.setThirdStateEnabled(true);
                pinMagicB.setThirdState();
                attachCCTVTabs();
            } else if (selectionKind == SelectionKind.MULT_DEVS || selectionKind == SelectionKind.MULT_GROUPS || selectionKind == SelectionKind.OTHER) {
                fillLinkTypeSelector(true);
                fillZoneSelector(zoneSelectorA, true);
                fillZoneSelector(zoneSelectorB, true);
                fillCamTypeSelector(true);
                parentField.setText("");
                linkTypeSelector.setSelectedIndex(0);
                updateLinkFielsVisibility();
                channelSelector.setSelectedIndex(0);
                ipField.setText("0.0.0.0");
                portField.setText("3305");
                apSelector.setSelectedIndex(0);
                busAddrSelector.setSelectedIndex(0);
                paramPanelAccessTab.setAccessPolicySelection(null);
                perimCheck.setThirdStateEnabled(true);
                perimCheck.setThirdState();
                disabledCheck.setThirdStateEnabled(true);
                disabledCheck.setThirdState();
                zoneSelectorA.setSelectedIndex(0);
                zoneSelectorB.setSelectedIndex(0);
                pinMagicA.setThirdStateEnabled(true);
                pinMagicA.setThirdState();
                pinMagicB.setThirdStateEnabled(true);
                pinMagicB.setThirdState();
                attachCCTVTabs();
            }
            // Reached only when the branches above did not return early.
            isIgnoreTimezoneSelectionChange = false; //do not ignore timezone combobox item selection
            // -1 means there is no single device whose side parameters could be loaded.
            sideParamEditor.load(selectionKind == SelectionKind.SINGLE_DEV ? currentItems[0].getId() : -1);
            alarmLineTabModel.dbToPanel();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Always cleared, so a failed load does not leave control-state updates disabled.
            suppressUpdateControlsState = false;
        }
    }

}
