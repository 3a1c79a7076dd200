package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RangeValueEditor;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessPointProfile;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hwtab.biometric.BiometricsHwPanelContainer;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.time.SpnxTimezone;
import com.zennenia.tc.tools.time.SpnxTimezoneCombo;
import com.zennenia.tc.tools.time.SpnxTimezoneProvider;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jspecify.annotations.NonNull;

/**
 * Editor tab for access point hardware. It writes the panel values to the DEVICES table, records
 * audit logs and tells the server that devices changed.
 */
public class HwTabV2 extends MainWindowTab {
    private final @NonNull AuditPoint commonAuditPoint;
    private final @NonNull AuditPoint biometricsAuditPoint;
    private enum NfcTerminalType {
        ONLINE, OFFLINE, PAYDESK_ONLINE;
        /**
         * Returns null when no constant has exactly this name, so callers must handle an unknown
         * stored value.
         */
        private static NfcTerminalType fromName(String name) {
            NfcTerminalType[] values = NfcTerminalType.values();
            for (NfcTerminalType value : values) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // The display text is a localized string looked up by constant name, so it must not be
            // used as a stored key. Use name() for that.
            return Common.getStr("NfcTerminalType." + name());
        }
    }
    private final ZonesProvider zonesProvider = ZonesProvider.getInstance();
    private HwDataItem[] currentItems = null;
    private SelectionKind selectionKind = SelectionKind.NOTHING;
    private RestrictedField nameValField;
    private JTristateCheckBox perimCheck;
    private JTristateCheckBox disabledCheck;
    private LinkTypeSelector linkTypeSelector;
    private FilterableComboBox modelSelector;
    private FilterableComboBox channelSelector;
    private IpV4TextField ipField;
    private NumberTextField portField;
    private JTextField snField;
    private FilterableComboBox apSelector;
    private JTextField doorIDField;
    private SpnxTimezoneCombo timezoneCombo;
    private JTextField soaaLockIdField;
    private FilterableComboBox nfcTerminalTypeCombo;
    private JTextField nfcTerminalIdField;
    private JTextField basIpLoginField;
    private JPasswordField basIpPasswordField;
    private boolean isBasIpNewDevice = false;
    private JPasswordField trueIpPasswordField;
    private boolean isTrueIpNewDevice = false;
    private FilterableComboBox trueIpSideComboBox;
    private final FilterableComboBox bewardServersComboBox;
    private final FilterableComboBox bewardPassSideComboBox;
    private JTristateCheckBox pinMagicA;
    private JTristateCheckBox pinMagicB;
    private enum PassSide {
        EXIT(1),
        ENTRY(2);
        final int code;
        PassSide(int i) {
            code = i;
        }
        /**
         * Maps a stored side code back to its constant. Any code other than 1 or 2 yields null.
         */
        static PassSide fromCode(int code) {
            for (PassSide value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
        @Override
        public String toString() {
            return Common.getStr("HwTab.ParamPanel.PassSide." + name()); //$NON-NLS-1$
        }
    }
    private final PanelAccessTab paramPanelAccessTab;
    private JPanel paramPanelSpecTab = null;
    private BiometricsHwPanelContainer biometricsHwTabA = new BiometricsHwPanelContainer();
    private BiometricsHwPanelContainer biometricsHwTabB = new BiometricsHwPanelContainer();
    private NumberTextField nfcTerminalParamPanelExptimeCheckField;
    private RangeValueEditor nfcTerminalParamPanelOperatorResponseTimeEditor;
    private SideParamValuesEditor sideParamEditor;
    private final BarcodeHwPanel barcodeHwPanelA = new BarcodeHwPanel(BarcodeHwPanel.Direction.EXIT);
    private final BarcodeHwPanel barcodeHwPanelB = new BarcodeHwPanel(BarcodeHwPanel.Direction.ENTRY);
    protected HwDataHolder hwDataHolder = null;
    public enum SelectionKind {
        NOTHING, SINGLE_GROUP, SINGLE_DEV, MULT_GROUPS, MULT_DEVS, OTHER
    }
    public enum Side {
        A, B
    }
    /**
     * Snapshot of one side's camera columns, read before the update so processCctvChanges can
     * compare old and new values.
     */
    private record CctvServerDto(int id, byte[] param1, byte[] param2, byte[] param3, byte[] param4, boolean lpr, boolean facevEnabled, boolean faceiEnabled, boolean thermEnabled, int thermWarn, int thermAlert) {
    }
    /**
     * Snapshot of one side's biometric columns, passed to the biometrics panel so it can audit
     * only the values that changed.
     */
    public record BiometricsDto(String type, String ip, String port, String param1, String param2, String param3, String param4) {
    }
    // Writes the panel values of one device to the database, records the audit logs and notifies the server.
    private void panelToDbImpl(int devId, boolean multiSelect, Set<Integer> modifiedDevs) throws SQLException {
        // An id that is no longer in the holder is skipped silently. Nothing is written and no
        // server notifications are sent.
        HwDataItem item = hwDataHolder.getById(devId);
        if(item == null) {
            return;
        }
        // Captured before setName below, because fireItemChange needs the name the item had before
        // this save.
        String oldNameForCacheUpdate = item.getName();

        // Declared outside the transaction so the lock event after commit can still see the values
        // read inside it.
        String oldLinkParam1ForLockUpdate;
        DeviceLinkDataHolder.LinkType oldLinkTypeForLockUpdate;
        try(SyncTransaction transaction = new SyncTransaction()) {
            AuditObject auditObject = AuditObject.of(item);

            AuditValuesMap commonNewValues = new AuditValuesMap();
            AuditValuesMap linkNewValues = new AuditValuesMap();
            AuditValuesMap biometricNewValues = new AuditValuesMap();

            // These stay null when the device row is missing. Every old/new comparison then
            // differs, so all written fields are audited as changes.
            String oldName = null;
            Zone oldZoneA = null;
            Zone oldZoneB = null;
            Boolean oldDisabled = null;
            Boolean oldControlsPerimeter = null;
            SpnxTimezone oldTimezone = null;
            Long oldNfcTerminalExpTimeCheck = null;
            Integer oldNfcTerminalOperatorResponseTime = null;
            CctvServerDto oldCctvServerDtoA = null;
            CctvServerDto oldCctvServerDtoB = null;
            BiometricsDto oldBiometricsDtoA = null;
            BiometricsDto oldBiometricsDtoB = null;
            DeviceLinkDataHolder.LinkType oldLinkType = null;
            String oldLinkParam1 = null;
            String oldLinkParam2 = null;
            String oldLinkParam3 = null;
            String oldLinkParam4 = null;

            Boolean oldDtlsAvailable = null;
            String oldAccessPolicy = null;
            Integer oldAccessProfile = null;

            try(ResultSet res = transaction.compute(c -> c.query(
                    "SELECT * FROM DEVICES WHERE ID=" + devId //$NON-NLS-1$
            ))) {
                if(res.next()) {
                    oldName = res.getString("NAME");

                    oldZoneA = zonesProvider.get(res.getInt("ZONEA"));
                    oldZoneB = zonesProvider.get(res.getInt("ZONEB"));

                    oldTimezone = SpnxTimezoneProvider.get().getByID(res.getInt("TIMEZONE_ID"));

                    oldDisabled = res.getBoolean("DISABLED");
                    oldControlsPerimeter = res.getBoolean("CONTROLSPERIMETER");

                    oldNfcTerminalExpTimeCheck = res.getLong("NFC_EXPTIME_CHECK");
                    oldNfcTerminalOperatorResponseTime = res.getInt("NFC_SANCTION_TIME");

                    oldCctvServerDtoA = new CctvServerDto(res.getInt("CAMA_SERVER_ID"), res.getBytes("CAMA_PARAM1"), res.getBytes("CAMA_PARAM2"), res.getBytes("CAMA_PARAM3"), res.getBytes("CAMA_PARAM4"), res.getBoolean("CAMA_LPR"), res.getBoolean("CAMA_FACEV_ENABLED"), res.getBoolean("CAMA_FACEI_ENABLED"), res.getBoolean("CAMA_THERM_ENABLED"), res.getInt("CAMA_THERM_WARN"), res.getInt("CAMA_THERM_ALERT"));
                    oldCctvServerDtoB = new CctvServerDto(res.getInt("CAMB_SERVER_ID"), res.getBytes("CAMB_PARAM1"), res.getBytes("CAMB_PARAM2"), res.getBytes("CAMB_PARAM3"), res.getBytes("CAMB_PARAM4"), res.getBoolean("CAMB_LPR"), res.getBoolean("CAMB_FACEV_ENABLED"), res.getBoolean("CAMB_FACEI_ENABLED"), res.getBoolean("CAMB_THERM_ENABLED"), res.getInt("CAMB_THERM_WARN"), res.getInt("CAMB_THERM_ALERT"));

                    oldBiometricsDtoA = new BiometricsDto(res.getString("BIOA_TYPE"), res.getString("BIOA_IP"), res.getString("BIOA_PORT"), res.getString("BIOA_PARAM1"), res.getString("BIOA_PARAM2"), res.getString("BIOA_PARAM3"), res.getString("BIOA_PARAM4"));
                    oldBiometricsDtoB = new BiometricsDto(res.getString("BIOB_TYPE"), res.getString("BIOB_IP"), res.getString("BIOB_PORT"), res.getString("BIOB_PARAM1"), res.getString("BIOB_PARAM2"), res.getString("BIOB_PARAM3"), res.getString("BIOB_PARAM4"));

                    // valueOf throws if the stored LINKTYPE text matches no constant, which aborts
                    // the whole save before anything is written.
                    oldLinkType = DeviceLinkDataHolder.LinkType.valueOf(res.getString("LINKTYPE"));
                    oldLinkParam1 = res.getString("LINKPARAM1");
                    oldLinkParam2 = res.getString("LINKPARAM2");
                    oldLinkParam3 = res.getString("LINKPARAM3");
                    oldLinkParam4 = res.getString("LINKPARAM4");

                    oldDtlsAvailable = res.getBoolean("DTLS_AVAILABLE");

                    oldAccessPolicy = res.getString("ACCESS_POLICY");
                    // getInt returns 0 for a SQL NULL, so a device without a profile compares
                    // equal to the "none" profile id 0.
                    oldAccessProfile = res.getInt("ACCESS_PROFILE");
                }
            }
            oldLinkParam1ForLockUpdate = oldLinkParam1;
            oldLinkTypeForLockUpdate = oldLinkType;
            List<String> queryList = new ArrayList<>();
            List<Object> queryParams = new ArrayList<>();
            // The name is only written for a single selection. With several devices selected, one
            // name field would otherwise give them all the same name.
            if(!multiSelect) {
                String name = nameValField.getText();
                queryList.add("NAME=?");
                queryParams.add(name);

                if(!Objects.equals(oldName, name)) {
                    commonNewValues.add(AuditField.AP_NAME, name);
                }
            }
            DeviceLinkDataHolder.LinkType lt = linkTypeSelector.getSelectedItem();
            // For a single device any selected type is applied. With several devices,
            // DO_NOT_CHANGE and MATRIX_DOOR leave every device's link columns untouched.
            if(lt != null && (!multiSelect || (lt != DeviceLinkDataHolder.LinkType.DO_NOT_CHANGE && lt != DeviceLinkDataHolder.LinkType.MATRIX_DOOR))) {
                DeviceLinkDataHolder.LinkType linkType = lt;
                // A device already stored as a Salto door keeps its Salto link type whatever the
                // selector shows. The check uses the first selected item, not devId.
                if(Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SALTO_DOOR){
                    linkType = DeviceLinkDataHolder.LinkType.SALTO_DOOR;
                }else if(Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) {
                    linkType = DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR;
                }

                boolean linkTypeChanged = false;
                if(oldLinkType != linkType) {
                    linkNewValues.add(AuditField.AP_TYPE, linkType.toString());
                    linkTypeChanged = true;
                }

                String port = portField.getText().trim();
                int ap = apSelector.getSelectedIndex();
                byte[] ip = EthTools.parseIp(ipField.getText());
                String formattedIp = ((ip == null) ? "0.0.0.0" : EthTools.formatIp(ip));

                String linkParam1 = null;
                String linkParam2 = null;
                String linkParam3 = null;
                String linkParam4 = null;
                String linkParam5 = null;

                boolean dtlsAvailable = false;

                // A parameter left null is not written, so that column keeps its stored value. An
                // empty string is written and clears the column.
                switch(linkType) {
                    case FT: {
                        int fi = getSelectedChannelId();
                        linkParam1 = String.valueOf(fi);
                        // When the link type changes, every parameter is audited even if its text
                        // matches the old row, so the log shows the full new configuration.
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_FT, fi);
                        }

                        int selectedAddressId = getSelectedBusAddressId();
                        linkParam2 = String.valueOf(selectedAddressId);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_FT, selectedAddressId);
                        }

                        break;
                    }
                    case ETH: {
                        linkParam1 = formattedIp;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_ETH, formattedIp);
                        }

                        int gi = getSelectedBusAddressId();
                        linkParam2 = String.valueOf(gi);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_ETH, gi);
                        }

                        break;
                    }
                    case ETHACTIVE: {
                        if(linkTypeChanged) {
                            linkNewValues.add(AuditField.AP_MODEL, modelSelector.getSelectedItem().toString());
                        }

                        linkParam1 = formattedIp;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_ETHACTIVE, linkParam1);
                        }

                        linkParam2 = String.valueOf(ap);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            // The stored value is the zero-based selector index but the audit
                            // shows it one-based. For example, index 0 is stored as "0" and logged
                            // as 1.
                            linkNewValues.add(AuditField.AP_LP2_ETHACTIVE, ap + 1);
                        }

                        linkParam3 = port;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam3, linkParam3)) {
                            linkNewValues.add(AuditField.AP_LP3_ETHACTIVE, linkParam3);
                        }

                        // For a non-first selector entry with a valid address, the profile columns
                        // 4 and 5 are copied from the device at the same address and port whose
                        // LINKPARAM2 is '0'. The first match wins. With no match both stay null
                        // and are not written.
                        if((ap != 0) && (ip != null)) {
                            final String query = "SELECT * FROM DEVICES WHERE LINKPARAM2='0' AND LINKTYPE='ETHACTIVE'";
                            try(ResultSet res = transaction.compute(c -> c.query(query))) {
                                while(res.next()) {
                                    if(formattedIp.equals(res.getString("LINKPARAM1")) && port.equals(res.getString("LINKPARAM3"))) {
                                        String currentProfile = res.getString("LINKPARAM4");
                                        String nextProfile = res.getString("LINKPARAM5");

                                        linkParam4 = currentProfile;
                                        linkParam5 = nextProfile;
                                        break;
                                    }
                                }
                            }
                        }

                        break;
                    }
                    case ETHACTIVE_SERIAL:
                        // DTLS support follows the chosen model. Any other model leaves it false.
                        if(modelSelector.getSelectedItem().equals(DeviceLinkDataHolder.ModelType.E210_E310)) {
                            dtlsAvailable = false;
                        } else if(modelSelector.getSelectedItem().equals(DeviceLinkDataHolder.ModelType.E510_E2_E4)) {
                            dtlsAvailable = true;
                        }
                        // DTLS is not audited itself. A change in it is logged as a model change.
                        if(linkTypeChanged || !Objects.equals(oldDtlsAvailable, dtlsAvailable)) {
                            linkNewValues.add(AuditField.AP_MODEL, modelSelector.getSelectedItem().toString());
                        }

                        // The serial is stored in upper case so that comparisons with stored
                        // values do not depend on how it was typed.
                        linkParam1 = snField.getText().toUpperCase();
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_ETHACTIVE_SERIAL, linkParam1);
                        }

                        linkParam2 = String.valueOf(ap);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_ETHACTIVE_SERIAL, ap + 1);
                        }

                        // This link type uses no further parameters, so they are cleared rather
                        // than left over from a previous link type.
                        linkParam3 = "";
                        linkParam4 = "";
                        linkParam5 = "";

                        break;
                    case APERIOHUB:
                        linkParam1 = formattedIp;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_APERIOHUB, linkParam1);
                        }

                        linkParam2 = doorIDField.getText();
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_APERIOHUB, linkParam2);
                        }

                        break;
                    case SOAA:
                        linkParam1 = soaaLockIdField.getText().trim();
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_SOAA, linkParam1);
                        }

                        linkParam2 = "";

                        break;
                    case NFC_TERMINAL: {
                        int iAp = currentItems[0].getId();
                        String sNfcId = nfcTerminalIdField.getText().trim().toUpperCase();
                        // The NFC terminal id must be unique among NFC terminals. Other devices
                        // are compared by text after trimming and upper-casing this one.
                        final String query = "SELECT ID, LINKPARAM2 FROM DEVICES WHERE ID<>'%d' AND LINKTYPE='NFC_TERMINAL'".formatted(iAp);
                        try(ResultSet res = SqlConnection.staticQuery(query)) {
                            while(res.next()) {
                                if(sNfcId.equals(res.getString("LINKPARAM2"))) {
                                    Common.error(this, String.format(Common.getStr("hw.Collision.NFC.id"), sNfcId));
                                    // On a duplicate id the method returns before the update,
                                    // commit and notifications, so nothing from this save is
                                    // written.
                                    return;
                                }
                            }
                        }
                        NfcTerminalType selectedTerminalTypeItem = (NfcTerminalType) nfcTerminalTypeCombo.getSelectedItem();
                        linkParam1 = selectedTerminalTypeItem.name();
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_NFC_TERMINAL, selectedTerminalTypeItem.toString());
                        }

                        linkParam2 = sNfcId;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_NFC_TERMINAL, linkParam2);
                        }

                        // The field holds hours and the column holds seconds. For example, 24
                        // becomes 86400. A blank or non-numeric field throws
                        // NumberFormatException.
                        long nfcTerminalExpTimeCheck = TimeUnit.HOURS.toSeconds(Long.parseLong(nfcTerminalParamPanelExptimeCheckField.getText().trim()));
                        queryList.add("NFC_EXPTIME_CHECK=%d".formatted(nfcTerminalExpTimeCheck));
                        if(!Objects.equals(oldNfcTerminalExpTimeCheck, nfcTerminalExpTimeCheck)) {
                            long hours = nfcTerminalExpTimeCheck / 3600;
                            commonNewValues.add(AuditField.AP_NFC_TERMINAL_EXP_TIME_CHECK, hours);
                        }

                        int nfcTerminalOperatorResponseTime;
                        // The editor's 60000 value is stored as 0. The audit shows that case with
                        // its own localized label instead of a duration.
                        if(nfcTerminalParamPanelOperatorResponseTimeEditor.getValue() == 60000) {
                            nfcTerminalOperatorResponseTime = 0;
                        } else {
                            nfcTerminalOperatorResponseTime = nfcTerminalParamPanelOperatorResponseTimeEditor.getValue();
                        }
                        queryList.add("NFC_SANCTION_TIME=%d".formatted(nfcTerminalOperatorResponseTime));
                        if(!Objects.equals(oldNfcTerminalOperatorResponseTime, nfcTerminalOperatorResponseTime)) {
                            if(nfcTerminalOperatorResponseTime == 0) {
                                commonNewValues.add(AuditField.AP_NFC_TERMINAL_OPERATOR_RESPONSE_TIME, Common.getStr("DeviceConfEditor.Param.52.value60000"));
                            } else {
                                // Milliseconds are logged as seconds with two decimals. For
                                // example, 1500 is logged as "1.50" followed by the localized
                                // seconds unit.
                                double seconds = nfcTerminalOperatorResponseTime / 1000.0;
                                String formatted = String.format("%.2f", seconds);
                                commonNewValues.add(AuditField.AP_NFC_TERMINAL_OPERATOR_RESPONSE_TIME, formatted + " " + Common.getStr("Common.time.preferred.s"));
                            }
                        }
                        break;
                    }
                    case SV:
                        linkParam1 = formattedIp;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_SV, linkParam1);
                        }

                        linkParam2 = doorIDField.getText();
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_SV, linkParam2);
                        }

                        linkParam3 = port;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam3, linkParam3)) {
                            linkNewValues.add(AuditField.AP_LP3_SV, linkParam3);
                        }

                        break;
                    case ANVIZ:
                        linkParam1 = formattedIp;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_ANVIZ, linkParam1);
                        }

                        linkParam2 = port;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_ANVIZ, linkParam2);
                        }

                        break;
                    case BASIP:
                        linkParam1 = formattedIp;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_BASIP, linkParam1);
                        }

                        linkParam2 = basIpLoginField.getText();
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_BASIP, linkParam2);
                        }

                        linkParam3 = String.valueOf(basIpPasswordField.getPassword());
                        if(linkTypeChanged || !Objects.equals(oldLinkParam3, linkParam3)) {
                            // The password is never written to the audit log. Only a secret marker
                            // records that it changed.
                            linkNewValues.add(AuditField.AP_LP3_BASIP, SystemAuditValue.SECRET);
                        }

                        // Only a newly created device gets "1" in parameters 4 and 5. For an
                        // existing device they are left as stored.
                        if(isBasIpNewDevice) {
                            linkParam4 = "1";
                            linkParam5 = "1";
                        }
                        queryList.add("HWCONF='DOOR'");
                        break;
                    case TRUEIP:
                        linkParam1 = formattedIp;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_TRUEIP, linkParam1);
                        }

                        linkParam2 = port;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_TRUEIP, linkParam2);
                        }

                        linkParam3 = String.valueOf(trueIpSideComboBox.getSelectedIndex());
                        if(linkTypeChanged || !Objects.equals(oldLinkParam3, linkParam3)) {
                            linkNewValues.add(AuditField.AP_LP3_TRUEIP, trueIpSideComboBox.getSelectedItem().toString());
                        }

                        linkParam4 = String.valueOf(trueIpPasswordField.getPassword());
                        if(linkTypeChanged || !Objects.equals(oldLinkParam4, linkParam4)) {
                            linkNewValues.add(AuditField.AP_LP4_TRUEIP, SystemAuditValue.SECRET);
                        }

                        // Parameter 5 is always written as the new-device flag. A new device also
                        // has its last event id reset to 0.
                        linkParam5 = (isTrueIpNewDevice ? "1" : "0");
                        if(isTrueIpNewDevice) {
                            queryList.add("TRUEIP_LASTEVENT_ID=0");
                        }
                        queryList.add("HWCONF='DOOR'");
                        break;
                    case BEWARD_TERMINAL: {
                        // Id 0 is stored when the selected entry is not a server, but the audit
                        // still logs that entry's text.
                        int cctvId = 0;
                        Object bewardServer = bewardServersComboBox.getSelectedItem();
                        if(bewardServer instanceof CCTVServer) {
                            cctvId = ((CCTVServer) bewardServer).getId();
                        }
                        linkParam1 = String.valueOf(cctvId);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_BEWARD_TERMINAL, bewardServer.toString());
                        }

                        Object bewardPassSide = bewardPassSideComboBox.getSelectedItem();
                        // Anything other than a side constant falls back to ENTRY, which is stored
                        // as code 2.
                        PassSide ps = (bewardPassSide instanceof PassSide) ? (PassSide) bewardPassSide : PassSide.ENTRY;
                        linkParam2 = String.valueOf(ps.code);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_BEWARD_TERMINAL, ps.toString());
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Only the enum constant name is placed into the SQL text, so this value comes
                // from a fixed set.
                queryList.add("LINKTYPE='%s'".formatted(linkType.name()));
                // Link parameters hold free text (logins, passwords, ids), so they are bound as query parameters
                if(linkParam1 != null) {
                    queryList.add("LINKPARAM1=?");
                    queryParams.add(linkParam1);
                }
                if(linkParam2 != null) {
                    queryList.add("LINKPARAM2=?");
                    queryParams.add(linkParam2);
                }
                if(linkParam3 != null) {
                    queryList.add("LINKPARAM3=?");
                    queryParams.add(linkParam3);
                }
                if(linkParam4 != null) {
                    queryList.add("LINKPARAM4=?");
                    queryParams.add(linkParam4);
                }
                if(linkParam5 != null) {
                    queryList.add("LINKPARAM5=?");
                    queryParams.add(linkParam5);
                }

                // DTLS is written for every link type. It is 1 only for the serial link with the
                // model that supports it.
                queryList.add("DTLS_AVAILABLE=" + (dtlsAvailable ? "1" : "0"));

                modifiedDevs.add(devId);
                MainWindow.get().notifyNeedWriteDb();
            }

            // In a multi-selection, the third checkbox state means the devices differ, and the
            // column is left untouched on each device.
            if(!multiSelect || !perimCheck.isThirdState()) {
                boolean controlsPerimeter = perimCheck.isSelected();
                queryList.add("CONTROLSPERIMETER=%d".formatted(controlsPerimeter ? 1 : 0));

                if(!Objects.equals(controlsPerimeter, oldControlsPerimeter)) {
                    commonNewValues.add(AuditField.AP_CONTROLS_PERIMETER, controlsPerimeter);
                }

                modifiedDevs.add(devId);
            }

            AuditLog disabledAuditLog = null;
            if(!multiSelect || !disabledCheck.isThirdState()) {
                boolean disabled = disabledCheck.isSelected();
                queryList.add("DISABLED=%d".formatted(disabled ? 1 : 0));

                if(!Objects.equals(disabled, oldDisabled)) {
                    AuditAction auditAction = disabled ? AuditAction.AP_DISABLE : AuditAction.AP_ENABLE;
                    AuditDescription description = AuditDescription.of(auditAction, item.getName());
                    disabledAuditLog = AuditLog.builder(commonAuditPoint, description)
                            .firstObject(auditObject)
                            .apLink(item.getId())
                            .build();
                }

                modifiedDevs.add(devId);
            }

            // The zone handlers append their SET clauses to the same list, so they are written in
            // the one UPDATE below.
            AuditLog zoneAAuditLog = processZoneChanges(Side.A, oldZoneA, item, auditObject, queryList, modifiedDevs);
            AuditLog zoneBAuditLog = processZoneChanges(Side.B, oldZoneB, item, auditObject, queryList, modifiedDevs);

            if(!multiSelect || !pinMagicA.isThirdState()) {
                queryList.add("PINMAGICA='%s'".formatted(pinMagicA.isSelected() ? "ON" : "OFF"));
                modifiedDevs.add(devId);
                MainWindow.get().notifyNeedWriteDb();
            }
            if(!multiSelect || !pinMagicB.isThirdState()) {
                queryList.add("PINMAGICB='%s'".formatted(pinMagicB.isSelected() ? "ON" : "OFF"));
                modifiedDevs.add(devId);
                MainWindow.get().notifyNeedWriteDb();
            }

            // Camera handlers may append "?" clauses together with values. Each "?" in queryList
            // must be added in the same order as its value in queryParams, or the values bind to
            // the wrong columns.
            AuditLog cctvAAuditLog = processCctvChanges(transaction, Side.A, oldCctvServerDtoA, item, auditObject, multiSelect, queryList, queryParams, modifiedDevs);
            AuditLog cctvBAuditLog = processCctvChanges(transaction, Side.B, oldCctvServerDtoB, item, auditObject, multiSelect, queryList, queryParams, modifiedDevs);

            AuditLog biometricsAAuditLog = null;
            AuditLog biometricsBAuditLog = null;

            // Biometric settings are only saved when devices, not groups, are selected. lt is the
            // selector value, so any Salto override above does not apply here.
            if(selectionKind.equals(SelectionKind.MULT_DEVS) || selectionKind.equals(SelectionKind.SINGLE_DEV)) {
                biometricNewValues = biometricsHwTabA.saveToSql(oldBiometricsDtoA, queryList, multiSelect, Side.A, lt);

                if(biometricNewValues != null && !biometricNewValues.isEmpty()) {
                    AuditDescription description = AuditDescription.of("A", AuditAction.AP_BIO_UPDATE, item.getName());
                    biometricsAAuditLog = AuditLog.builder(biometricsAuditPoint, description)
                            .newValues(biometricNewValues)
                            .firstObject(auditObject)
                            .apLink(item.getId())
                            .build();
                }

                biometricNewValues = biometricsHwTabB.saveToSql(oldBiometricsDtoB, queryList, multiSelect, Side.B, lt);

                if(biometricNewValues != null && !biometricNewValues.isEmpty()) {
                    AuditDescription description = AuditDescription.of("B", AuditAction.AP_BIO_UPDATE, item.getName());
                    biometricsBAuditLog = AuditLog.builder(biometricsAuditPoint, description)
                            .newValues(biometricNewValues)
                            .firstObject(auditObject)
                            .apLink(item.getId())
                            .build();
                }
            }

            // The barcode panels write on their own for a single device only, outside the combined
            // UPDATE.
            if(!multiSelect) {
                barcodeHwPanelA.saveToDB(devId, lt);
                barcodeHwPanelB.saveToDB(devId, lt);
            }

            // Timezone is saved only for these link types, decided by the selector value. When no
            // timezone is chosen, id 0 is stored and audited.
            if(
                    lt == DeviceLinkDataHolder.LinkType.FT ||
                            lt == DeviceLinkDataHolder.LinkType.ETHACTIVE ||
                            lt == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL ||
                            lt == DeviceLinkDataHolder.LinkType.ANVIZ
            ) {
                SpnxTimezone timezone = (SpnxTimezone) timezoneCombo.getSelectedItem();
                int selectedTimezoneId;
                if(timezone != null) {
                    selectedTimezoneId = timezone.getID();
                } else {
                    selectedTimezoneId = 0;
                    timezone = SpnxTimezoneProvider.get().getByID(0);
                }

                queryList.add("TIMEZONE_ID=%d".formatted(selectedTimezoneId));
                if(!Objects.equals(timezone, oldTimezone)) {
                    commonNewValues.add(AuditField.AP_TIMEZONE, timezone == null ? null : timezone.toString());
                }
            }

            // Access settings are written only when the access tab reports a modification. A
            // missing policy defaults to schedule-based access, and a missing profile is stored as
            // id 0 labelled "none".
            if(paramPanelAccessTab.isModified()) {
                DeviceLinkDataHolder.AccessPolicy accessPolicy = Optional
                        .ofNullable(paramPanelAccessTab.getAccessPolicySelection())
                        .orElse(DeviceLinkDataHolder.AccessPolicy.ALLOW_ACCESS_ACCORDING_TO_EMP_SCHEDULE);
                AccessPointProfile accessPointProfile = paramPanelAccessTab.getAccessProfileSelection();
                if(accessPointProfile == null) {
                    accessPointProfile = new AccessPointProfile();
                    accessPointProfile.setId(0);
                    accessPointProfile.setName(Common.getStr("common.noInBrackets"));
                }
                queryList.add("ACCESS_POLICY='%s'".formatted(accessPolicy.name()));
                queryList.add("ACCESS_PROFILE=%d".formatted(accessPointProfile.getId()));

                if(!accessPolicy.name().equals(oldAccessPolicy)) {
                    AuditDescription description = AuditDescription.of(AuditAction.AP_ACCESS_DEFAULT_UPDATE, item.getName(), accessPolicy.toString());
                    AuditValuesMap newValues = new AuditValuesMap();
                    newValues.add(AuditField.AP_ACCESS_DEFAULT, accessPolicy.toString());
                    AuditLog auditLog = AuditLog.builder(PanelAccessTab.auditPoint, description)
                            .newValues(newValues)
                            .firstObject(auditObject)
                            .apLink(item.getId())
                            .build();
                    transaction.audit(auditLog);
                }

                // oldAccessProfile is unboxed for this comparison.
                if(accessPointProfile.getId() != oldAccessProfile) {
                    AuditDescription description = AuditDescription.of(AuditAction.AP_SPEC_RULES_UPDATE, item.getName(), accessPointProfile.toString());
                    AuditObject secondObject = AuditObject.of(accessPointProfile);
                    AuditValuesMap newValues = new AuditValuesMap();
                    newValues.add(AuditField.AP_SPEC_RULES, accessPointProfile.toString());
                    AuditLog auditLog = AuditLog.builder(PanelAccessTab.auditPoint, description)
                            .newValues(newValues)
                            .firstObject(auditObject)
                            .secondObject(secondObject)
                            .apLink(item.getId())
                            .build();
                    transaction.audit(auditLog);
                }
            }

            // All column changes go into one UPDATE, so one device row is changed in a single
            // statement. The placeholders bind positionally from queryParams.
            if(!queryList.isEmpty()) {
                final String query = "UPDATE DEVICES SET %s WHERE ID=%d".formatted(String.join(",", queryList), devId);

                transaction.update(query, queryParams.toArray());
            }

            // The audit logs are written in the same transaction as the UPDATE, so they are
            // committed together with it.
            if(!commonNewValues.isEmpty()) {
                AuditDescription description = AuditDescription.of(AuditAction.AP_UPDATE, item.getName());
                AuditLog auditLog = AuditLog.builder(commonAuditPoint, description)
                        .newValues(commonNewValues)
                        .firstObject(auditObject)
                        .apLink(item.getId())
                        .build();
                transaction.audit(auditLog);
            }
            if(!linkNewValues.isEmpty()) {
                AuditDescription description = AuditDescription.of(AuditAction.AP_LINK_UPDATE, item.getName());
                AuditLog auditLog = AuditLog.builder(commonAuditPoint, description)
                        .newValues(linkNewValues)
                        .firstObject(auditObject)
                        .apLink(item.getId())
                        .build();
                transaction.audit(auditLog);
            }
            if(zoneAAuditLog != null) {
                transaction.audit(zoneAAuditLog);
            }
            if(zoneBAuditLog != null) {
                transaction.audit(zoneBAuditLog);
            }
            if(disabledAuditLog != null) {
                transaction.audit(disabledAuditLog);
            }
            if(cctvAAuditLog != null) {
                transaction.audit(cctvAAuditLog);
            }
            if(cctvBAuditLog != null) {
                transaction.audit(cctvBAuditLog);
            }
            if(biometricsAAuditLog != null) {
                transaction.audit(biometricsAAuditLog);
            }
            if(biometricsBAuditLog != null) {
                transaction.audit(biometricsBAuditLog);
            }

            transaction.commit();
        }

        // Side parameters are saved after the commit, so they are not part of the transaction
        // above.
        sideParamEditor.save(devId, false);

        // The in-memory name and the live state views are updated only after the commit succeeds,
        // since an exception from the transaction skips these lines.
        if(!multiSelect) {
            String name = nameValField.getText();
            item.setName(name);
            TurnStateData.get().updateNameOnTheFly(devId, name);
        }
        if(!multiSelect || !perimCheck.isThirdState()) {
            boolean controlsPerimeter = perimCheck.isSelected();
            TurnStateData.get().updateApControlsPerimeterOnTheFly(devId, controlsPerimeter);
        }
        // The lock manager is told about the old link only when the device row was read, so it can
        // react to the previous link type and first parameter.
        if(oldLinkTypeForLockUpdate != null && oldLinkParam1ForLockUpdate != null) {
            LockKeyEvent event = new LockKeyEvent("devices_change_event");
            event.setParameter("devices_change_event_dev_id", devId);
            event.setParameter("devices_change_event_old_link_type", oldLinkTypeForLockUpdate);
            event.setParameter("devices_change_event_old_link_param_1", oldLinkParam1ForLockUpdate);
            LockKeyManager.get().onLockKeyEvent(event);
        }
        // Listeners receive the name held before this save, so they can find entries stored under
        // it.
        Database.getHwDataHolder().fireItemChange(item, oldNameForCacheUpdate);
        // For the bus link, the chosen timezone is applied to every FT device on the same channel,
        // not only to this device.
        if(linkTypeSelector.getSelectedItem() == DeviceLinkDataHolder.LinkType.FT) {
            SqlConnection.staticUpdate(
                    "UPDATE DEVICES SET TIMEZONE_ID='" + ((SpnxTimezone)timezoneCombo.getSelectedItem()).getID() + "' " +
                            "WHERE LINKTYPE='FT' AND LINKPARAM1='" + channelSelector.getSelectedItem() + "'"
            );
        }
        // Each notification is built and sent in its own try block, so a failure to build one is
        // logged and does not stop the others.
        try {
            Message message = new Message();
            message.putAsyncHeader(186);
            Server.get().sendAsync(message);
        } catch(Message.EndOfBufferException xEOBE) {
            Common.logException(xEOBE);
        }
        try {
            Message message = new Message();
            message.putAsyncHeader(243);
            Server.get().sendAsync(message);
        } catch(Message.EndOfBufferException xEOBE) {
            Common.logException(xEOBE);
        }

        try {
            Message message = new Message();
            message.putAsyncHeader(222);
            message.putInt(1);
            Server.get().sendAsync(message);
        } catch(Message.EndOfBufferException e) {
            Common.logException(e);
        }

        try {
            Message message = new Message();
            message.putAsyncHeader(408);
            message.putInt(0);
            Server.get().sendAsync(message);
        } catch(Message.EndOfBufferException e) {
            Common.logException(e);
        }

        // This notification is only sent once the special settings tab has been created.
        if(paramPanelSpecTab != null) {
            try {
                Message message = new Message();
                message.putAsyncHeader(191);
                Server.get().sendAsync(message);
            } catch(Message.EndOfBufferException e) {
                Common.logException(e);
            }
        }
    }
}
