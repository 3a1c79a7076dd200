/*
 * Swing tab that edits the hardware tree: a tree of groups and devices on the left, and on the
 * right a tabbed parameter panel with control and read-only status panels. Selecting in the tree
 * runs onSelectionChange, which offers to save pending edits, classifies the selection into
 * selectionKind and loads the DEVICES row or group defaults through dbToPanel. Every edit listener
 * ends in onItemParamModified, which sets isModified and modificationAffectsServer and re-runs
 * updateControlsState. Apply goes through panelToDb to panelToDbImpl, which writes one UPDATE and
 * audit logs per device inside a SyncTransaction and then posts asynchronous notifications to the
 * server. Add, delete, move and change-parent write DEVICES directly, and the Server and
 * TurnStateData listeners refresh status only while this tab is selected.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.validation.PalmJetReaderValidator;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RangeValueEditor;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.db.orm.repository.ControllerInfoRepository;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwItemType;
import com.zennenia.tc.hw.HwTree;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabModel;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabPanel;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabPresenter;
import com.zennenia.tc.hwtab.biometric.BiometricsHwPanelContainer;
import com.zennenia.tc.hwtab.controllerInfo.ControllerInfoTabModel;
import com.zennenia.tc.hwtab.controllerInfo.ControllerInfoTabPanel;
import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;
import com.zennenia.tc.hwtab.systemlog.SystemLogDialog;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.TemperatureFormattedField;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.time.SpnxTimezoneCombo;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;
import com.zennenia.tc.ui.ToolButton;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jspecify.annotations.NonNull;
import com.formdev.flatlaf.ui.FlatBorder;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.Integration.BiosmartPalmJet.BiosmartPalmJetEditor;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.server.PalmJetServerSender;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.Matrix.Matrix;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model.VideoChannelsManagerHikCentral;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RangeAssertions;
import com.zennenia.tc.Session;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessPointProfile;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.AlarmLineRepository;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.DeviceRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SystemLogRepo;
import com.zennenia.tc.db.orm.service.EntityInheritanceService;
import com.zennenia.tc.db.orm.service.HwEntityInheritanceService;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.hw.DeviceLinkDataHolder.LinkType;
import com.zennenia.tc.hw.HwDataItemAction;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.hw.HwSetTools;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnQualChangeAdapter;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hw.TurnStateDataChangeListener;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.hwtab.biometric.DeviceMode;
import com.zennenia.tc.hwtab.confedit.ConfEdit;
import com.zennenia.tc.hwtab.controllerInfo.ControllerInfoTabPresenter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerResult;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.AllowSinglePass;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.time.SpnxTimezone;
import com.zennenia.tc.tools.time.SpnxTimezoneProvider;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.ui.MainOperationDialog;
import com.zennenia.tc.users.ActiveUser;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/*
 * Hardware tab of the main window: the device tree, the device parameter panel with its sub-tabs,
 * the control buttons and the read-only parameter panel.
 */
public class HwTabV2 extends MainWindowTab {


    /**
     * Result of updateSelectionKind. SINGLE_GROUP or SINGLE_DEV means exactly one non-root group
     * or one device. MULT_GROUPS and MULT_DEVS mean several items, all of one kind. OTHER covers
     * mixed selections and any selection containing the root, because the root is counted in the
     * total but as neither a group nor a device. For example, the root selected alone gives total
     * 1, groups 0 and devices 0, so it falls to OTHER.
     */
    public enum SelectionKind {NOTHING, SINGLE_GROUP, SINGLE_DEV, MULT_GROUPS, MULT_DEVS, OTHER}

    /** Turnstile models that have their own controller configuration template. */
    public enum TurnstileModel {DS_ES3_FH, DS_GATE, DS_FASTLANE}

    // Локализованные строки
    public static final String LOCALE_TITLE = "HwTab.IconText";
    /**
     * The add-group and add-device keys are also passed as the AuditPoint name by onAddGroupClick
     * and onAddDeviceClick. Changing one of these strings therefore changes both the button label
     * lookup and the key recorded in audit entries.
     */
    public static final String LOCALE_ADD_GROUP = "DevTab.addGroup";
    public static final String LOCALE_ADD_DEVICE = "DevTab.addDevice";
    public static final String LOCALE_DELETE = "DevTab.delDevice";
    public static final String LOCALE_MOVE_UP = "HwTab.Tree.Move.Up";
    public static final String LOCALE_MOVE_DOWN = "HwTab.Tree.Move.Down";
    public static final String LOCALE_MODE_NORMAL = "HwTab.SetMode.Normal";
    public static final String LOCALE_MODE_LOCKED = "HwTab.SetMode.Locked";
    public static final String LOCALE_MODE_UNLOCKED = "HwTab.SetMode.Unlocked";
    public static final String LOCALE_COMMON = "HwTab.ParamPanel.Acs";
    public static final String LOCALE_CHANGE_PARENT = "HwTab.ParamPanel.Acs.ChaParent";
    /**
     * Shown by the NFC operator response time editor at its 60000 maximum. panelToDbImpl also
     * writes it as the audit value when the stored response time is 0.
     */
    public static final String LOCALE_UNLIMITED_VALUE = "DeviceConfEditor.Param.52.value60000";
    public static final String LOCALE_SIDE_PARAM = "HwTab.ParamPanel.SideParam";
    public static final String LOCALE_CCTV = "HwTab.ParamPanel.Cctv";
    public static final String LOCALE_CCTV_A = "HwTab.ParamPanel.Cctv.Cam.A";
    public static final String LOCALE_CCTV_B = "HwTab.ParamPanel.Cctv.Cam.B";
    public static final String LOCALE_ACCESS = "HwTab.ParamPanel.Access";
    public static final String LOCALE_SECURITY_PROFILE = "HwTab.ParamPanel.SecurityProfile";
    public static final String LOCALE_BIOMETRICS = "HwTab.ParamPanel.Biometrics";
    public static final String LOCALE_ALARM_LINE_TAB = "AlarmLineTabPanel.Name";

    // Файл иконки, заголовок таба
    public static String ICON_NAME = "icon-tab-hw.png";
    /**
     * Resolved once by the static initializer when the class is loaded, so the tab title and
     * tooltip keep the language active at that moment.
     */
    public static String ICON_TEXT = Common.getStr(LOCALE_TITLE);
    public static String TOOLTIP_TEXT = Common.getStr("DevTab.Title");

    // AuditPoint данного таба и его подпанелей
    public static final @NonNull AuditPoint auditPoint = AuditPoint.createRoot(AuditPointType.TAB, LOCALE_TITLE);
    /**
     * Child audit points under the tab's root point, all assigned once in the constructor.
     * commonAuditPoint covers access-control edits such as name, zone, disabled and link changes.
     * cctvAAuditPoint and cctvBAuditPoint hang under a CCTV sub-tab point, and
     * biometricsAuditPoint is used for the reader A and B update entries.
     */
    private final @NonNull AuditPoint commonAuditPoint;
    private final @NonNull AuditPoint cctvAAuditPoint;
    private final @NonNull AuditPoint cctvBAuditPoint;
    private final @NonNull AuditPoint biometricsAuditPoint;

    // Types of NFC terminal
    private static enum NfcTerminalType{
        /**
         * The constant names are what panelToDbImpl stores in LINKPARAM1 of an NFC_TERMINAL
         * device, and fromName maps them back when loading.
         */
        ONLINE, OFFLINE, PAYDESK_ONLINE;

        /**
         * Unlike valueOf, an unknown or null name returns null instead of throwing, because
         * name().equals(null) is false for every constant. dbToPanel then falls back to ONLINE.
         */
        private static NfcTerminalType fromName(String name) {
            NfcTerminalType[] types = NfcTerminalType.values();
            for (NfcTerminalType type : types) {
                if (type.name().equals(name))
                    return type;
            }
            return null;
        }


        /**
         * The localized text is used only for display in the combo. name() is what gets persisted,
         * so translations can change without affecting stored rows.
         */
        @Override
        public String toString() {

            return Common.getStr("NfcTerminalType." + this.name());
        }
    }

    /**
     * Link-type combo that never lists ETHACTIVE_SERIAL itself. That type is represented as
     * ETHACTIVE plus a model chosen in the companion modelSelector. E300X_E500X_E900X stands for
     * plain ETHACTIVE, while E510_E2_E4 and E210_E310 stand for ETHACTIVE_SERIAL. All callers that
     * read or write the selection see the real link type through the overrides below.
     */
    private class LinkTypeSelector extends FilterableComboBox {

        /**
         * Shared with the panel's model row. This class fills it, clears it and forwards its
         * action events, so the two combos must always be used as a pair.
         */
        FilterableComboBox modelSelector;

        LinkTypeSelector(FilterableComboBox modelSelector) {
            this.modelSelector = modelSelector;
        }

        @Override

        public DeviceLinkDataHolder.LinkType getSelectedItem() {
            // The super call returns the entry visible in the combo, which is ETHACTIVE for both
            // Ethernet variants.
            DeviceLinkDataHolder.LinkType selectedType = (DeviceLinkDataHolder.LinkType)super.getSelectedItem();

            // Example: the user picks ETHACTIVE and model E210_E310, so this returns
            // ETHACTIVE_SERIAL. updateLinkFieldsVisibility then shows the serial-number field, and
            // panelToDbImpl saves the serial link with DTLS_AVAILABLE set to 0.
            if (selectedType != null && selectedType.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE) && modelSelector.getSelectedItem() != null &&
                    (modelSelector.getSelectedItem().equals(DeviceLinkDataHolder.ModelType.E510_E2_E4) || modelSelector.getSelectedItem().equals(DeviceLinkDataHolder.ModelType.E210_E310))) {
                selectedType = DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL;
            }

            return selectedType;
        }

        @Override
        public void setSelectedItem(Object anObject) {
            // A null selection is ignored, so the previous entry stays selected.
            if (   anObject == null) {
                return;
            }

            // A stored ETHACTIVE_SERIAL is shown as the ETHACTIVE entry. The model is not chosen
            // here; dbToPanel sets it afterwards from DTLS_AVAILABLE.
            if (anObject.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)) {
                super.setSelectedItem(DeviceLinkDataHolder.LinkType.ETHACTIVE);
            } else {
                // Plain ETHACTIVE forces the non-serial model, so getSelectedItem keeps returning
                // ETHACTIVE and does not turn it into the serial variant.
                if (anObject.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE))
                    modelSelector.setSelectedItem(DeviceLinkDataHolder.ModelType.E300X_E500X_E900X);

                super.setSelectedItem(anObject);
            }
        }

        @Override
        public void setSelectedIndex(int anIndex) {
            // dbToPanel uses index selection for groups and multi-selections. The model row is
            // hidden here, and updateLinkFieldsVisibility recomputes its visibility from the
            // resulting link type.
            modelSelector.setVisible(false);
            super.setSelectedIndex(anIndex);
        }

        /**
         * Adding ETHACTIVE contributes the E300X_E500X_E900X model and the combo entry. Adding
         * ETHACTIVE_SERIAL contributes only its two models. fillLinkTypeSelector adds both in
         * turn, which yields one Ethernet entry and three models in the order E300X_E500X_E900X,
         * E510_E2_E4, E210_E310.
         */
        public void addItem(DeviceLinkDataHolder.LinkType item) {
            if (item.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)){

                modelSelector.addItem(DeviceLinkDataHolder.ModelType.E510_E2_E4);
                modelSelector.addItem(DeviceLinkDataHolder.ModelType.E210_E310);
            } else {

                if (item.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE))
                    modelSelector.addItem(DeviceLinkDataHolder.ModelType.E300X_E500X_E900X);
                super.addItem(item);
            }
        }

        /**
         * Clearing both combos keeps the model list from growing on every refill by
         * fillLinkTypeSelector.
         */
        @Override
        public void removeAllItems() {
            super.removeAllItems();
            modelSelector.removeAllItems();
        }

        /**
         * The listener is also registered on the model combo. Switching the model therefore runs
         * the same handler as switching the link type: field visibility is recomputed and the
         * panel is marked modified.
         */
        @Override
        public void addActionListener(ActionListener l) {
            super.addActionListener(l);
            modelSelector.addActionListener(l);
        }
    }

    /**
     * Source of zones for both zone combos and for getOrCreateZone when a typed zone name is
     * saved.
     */
    private final ZonesProvider zonesProvider = ZonesProvider.getInstance();

    // Toolbar
    private ToolButton addGroupButton;
    private ToolButton addButton;
    private ToolButton delButton;
    private ToolButton upButton;
    private ToolButton downButton;
    private ToolButton collisionButton;
    private ToolButton systemLogButton;
    /**
     * Created once with the tab. The system log button only makes it visible.
     */
    SystemLogDialog logDialog = new SystemLogDialog();
    private ToolButton refreshButton;

    private ToolButton modeNormalButton;
    private ToolButton modeLockButton;
    private ToolButton modeUnlockButton;

    private ToolButton allowSinglePassButton;

    private ToolButton allowSinglePassAButton;
    private ToolButton allowSinglePassBButton;
    private ToolButton rebootControllerButton;

    // Tree
    private HwTree hwTree;
    /**
     * Snapshot of the tree selection, taken in onSelectionChange. A null or empty array means
     * nothing is selected. Many handlers treat element 0 as the reference item, for its link type,
     * rights and parent.
     */
    private HwDataItem[] currentItems = null;
    private SelectionKind selectionKind = SelectionKind.NOTHING;

    /**
     * Set while onSelectionChange runs. The tree selection listener skips its callback while this
     * is set, so selection restores done by askToSaveModification or by a nested refresh do not
     * re-enter onSelectionChange.
     */
    private boolean suppressMod = false;


    // Controls
    private JPanel connectionPanel;
    private JPanel connectionSubPanel;
    private JLabel qualLabel;
    private ConnQualBar qualBar;
    private JLabel statusLabel;
    private JTextField statusBar;

    // Параметры избранной вершины
    private JPanel paramPanel;

    /**
     * Created in the constructor. updateControlsState always makes these visible, and dbToPanel
     * fills in the path text.
     */
    private final JLabel parentLabel;
    private final JTextField parentField;
    private final JButton chaParentButton;

    private JLabel nameValLabel;
    private RestrictedField nameValField;
    private JTristateCheckBox perimCheck;
    private JTristateCheckBox disabledCheck;
    private HelpButton disabledHelp;

    /**
     * Editable combos: typed text that matches no zone becomes a new zone through getOrCreateZone
     * when the panel is saved.
     */
    private JComboBox<Zone> zoneSelectorA;
    private JComboBox<Zone> zoneSelectorB;

    private JLabel linkTypeLabel;
    /**
     * See LinkTypeSelector for how the ETHACTIVE_SERIAL entry is folded into ETHACTIVE plus
     * modelSelector.
     */
    private LinkTypeSelector linkTypeSelector;

    private JLabel modelLabel;
    private FilterableComboBox modelSelector;

    private JLabel channelLabel;
    private FilterableComboBox channelSelector;

    private JLabel ipLabel;
    private IpV4TextField ipField;
    private JLabel portLabel;
    private NumberTextField portField;

    private JLabel snLabel;
    private JTextField snField;
    /**
     * Accepts exactly eight hexadecimal digits. It is checked before saving an ETHACTIVE_SERIAL
     * device, both in askToSaveModification and in onApplyClick.
     */
    private RegexTextFieldValidator snValidator;

    private JLabel apLabel;
    private FilterableComboBox apSelector;
    private JLabel doorIDLabel;
    private JTextField doorIDField;


    private JLabel busAddrLabel;
    private FilterableComboBox busAddrSelector;
    private JLabel timeZoneLabel;

    /**
     * True while dbToPanel fills the controls. In that window the timezone and AP-selector
     * listeners neither mark the panel modified nor change whether the timezone combo is enabled.
     */
    private Boolean isIgnoreTimezoneSelectionChange = false;
    private SpnxTimezoneCombo timezoneCombo;

    private JLabel soaaLockIdLabel;
    private JTextField soaaLockIdField;
    /**
     * Accepts integers from 1 to 65535. dbToPanel replaces a stored lock id that fails this check
     * with "1".
     */
    private IntValueTextFieldValidator soaaLockIdFieldValidator;

    private JLabel nfcTerminalTypeLabel;
    /**
     * Items are NfcTerminalType constants, so their localized toString is what the user sees.
     */
    private FilterableComboBox nfcTerminalTypeCombo;

    private JLabel nfcTerminalIdLabel;
    private JTextField nfcTerminalIdField;
    /**
     * Built in the constructor as an anonymous validator that requires 16 hexadecimal characters
     * forming 8 bytes.
     */
    private AbstractTextFieldValidator nfcTerminalIdFieldValidator;

    private JLabel basIpLoginLabel;
    private JTextField basIpLoginField;
    private JLabel basIpPasswordLabel;
    private JPasswordField basIpPasswordField;
    /**
     * When true, panelToDbImpl writes "1" into LINKPARAM4 and LINKPARAM5 of a BASIP device.
     * dbToPanel sets it to true by default and, for a stored BASIP row, replaces it with whether
     * LINKPARAM4 equals "1".
     */
    private boolean isBasIpNewDevice = false;

    private JLabel trueIpPasswordLabel;

    private JPasswordField trueIpPasswordField;

    private HelpButton trueIpPasswordHelpButton;

    /**
     * When true, panelToDbImpl stores LINKPARAM5 as "1" and resets TRUEIP_LASTEVENT_ID to 0.
     * Otherwise LINKPARAM5 is "0". It is loaded from LINKPARAM5 of a stored TRUEIP row and
     * defaults to true.
     */
    private boolean isTrueIpNewDevice = false;

    private JLabel trueIpSideLabel;

    private FilterableComboBox trueIpSideComboBox;

    private HelpButton trueIpSideHelpButton;

    private final JLabel bewardServerLabel;
    private final FilterableComboBox bewardServersComboBox;
    private final JLabel bewardPassSideLabel;
    private final FilterableComboBox bewardPassSideComboBox;
    /**
     * Shared by the BEWARD server and pass-side combos. refreshBewardChannels removes it while the
     * server list is refilled, so the refill itself does not enable Apply.
     */
    private final ItemListener bewardItemListener;

    private JTristateCheckBox pinMagicA;
    private JTristateCheckBox pinMagicB;

    private VChannelSelector videoChannelEditorA;
    private VChannelSelector videoChannelEditorB;
    /**
     * Removed around every programmatic setSelectedChannel or setEnabledTypes call, so loading or
     * repopulating the editors does not count as a user edit.
     */
    private Notifier.Callback videoChannelEditChangeListener;
    /**
     * When set at save time, panelToDb posts GATE_ASYNC_FRAMESGRABBERSYNC. updateControlsState
     * clears it whenever isModified is false.
     */
    private boolean isVideoChannelModified;



    private JButton applyButton;
    private JButton discardButton;

    private JPanel controlPanel;
    private JButton cntlMemoryButton;
    private JButton cntlSettingsButton;

    private JPanel readonlyParamPanel;
    private JTextField hwConfValLabel;
    private JTextField fireValLabel;
    private JTextField opdValLabel;
    private JTextField logValLabel;
    private JTextField vccValLabel;

    /**
     * Stored by position rather than by name. LINKPARAM3 holds the combo index filled from
     * values(), so ENTRY is 0 and EXIT is 1. Reordering these constants would change the meaning
     * of rows already saved.
     */
    private static enum TrueIpSide {
        ENTRY, EXIT;

        @Override
        public String toString() {
            return Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Side." + this.name());
        }
    }

    /**
     * Stored through explicit codes: LINKPARAM2 of a BEWARD_TERMINAL device holds 1 for EXIT or 2
     * for ENTRY. The combo is built from values() and therefore lists EXIT first.
     */
    private static enum PassSide {
        EXIT(1), ENTRY(2);

        /**
         * Persisted value, independent of declaration order.
         */
        final int code;

        PassSide(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code other than 1 or 2. Both dbToPanel and panelToDbImpl fall back
         * to ENTRY in that case.
         */
        static PassSide fromCode(int value) {
            for (PassSide passSide : values()) {
                if (passSide.code == value) return passSide;
            }
            return null;
        }

        @Override
        public String toString() {
            return Common.getStr("HwTab.ParamPanel.PassSide." + this.name());
        }
    }


    // Флаг, отражающий наличие несохраненных ДАННЫХ на вкладке
    boolean isModified = false;

    /**
     * Set only when the timezone combo changes while the link type is FT. askToSaveModification
     * and onApplyClick then ask for a confirmation with the FT timezone warning before saving.
     * setModified(false) clears it.
     */
    boolean isTimeZoneModified = false;

    // Флаг, отражающий наличие несохраненных данных на вкладке,
    // которые следует отсылать на сервер
    boolean modificationAffectsServer = false;

    /**
     * Seventeen entries indexed by channel number, so channels[n].id equals n. Index 0 exists only
     * as a placeholder; channelSelector lists channels 1 to 16, and dbToPanel can select
     * channels[iChannel] directly.
     */
    private Channel[] channels = null;

    // Левая панель вкладки - панель хранит параметры избранной
    // вершины в дереве устройств либо групп
    private JTabbedPane paramPanelTabs;

    // Таб общих настроек всех видов устройств и папок
    private PanelProfileTab paramPanelProfileTab;

    /**
     * The alarm-line sub-tab follows a model/panel/presenter split. The model receives the
     * selected devices, and the presenter saves the data and reports form changes back through
     * setModified(true).
     */
    private final AlarmLineTabModel alarmLineTabModel;
    private final AlarmLineTabPanel alarmLineTabPanel;
    private final AlarmLineTabPresenter alarmLineTabPresenter;

    // CCTV
    private JTabbedPane paramPanelCctvTabs;
    private JPanel paramPanelCctvTabA;
    private JPanel paramPanelCctvTabB;

    /**
     * Mirrors whether paramPanelCctvTabs is currently a tab. The constructor adds it
     * unconditionally, and attachCCTVTabs later adds or removes it according to the activated
     * server types.
     */
    private boolean cctvTabAttached = false;

    // Таб Access Control для контроллеров
    private final PanelAccessTab paramPanelAccessTab;

    //таб информации о железок
    private final ControllerInfoTabModel controllerInfoTabModel;
    /**
     * Created in the constructor but not added as a tab. updateInfoTabVisibility adds the scroll
     * pane only for a single device that has controller records, and only for users with
     * USER_T_HW_PARAMS.
     */
    private final ControllerInfoTabPanel controllerInfoTabPanel;
    private final JScrollPane controllerInfoTabScrollPane;
    private final ControllerInfoRepository controllerInfoRepository;
    /**
     * Refreshed only for a SINGLE_DEV selection. For other kinds it keeps its previous value, but
     * shouldShowControllerTab also requires SINGLE_DEV, so a stale list is never displayed.
     */
    private Collection<Controller> selectedControllers = Collections.emptyList();

    /**
     * Root-locale format with exactly two integer digits and one fraction digit. Thresholds are
     * stored in tenths of a degree, so a stored 375 is shown as "37.5" and parsed back to 375 on
     * save.
     */
    private final NumberFormat temperatureFormat;

    /**
     * Face-recognition flags for camera A. updateControlsState adds them to the camera A panel
     * only when the selected video server type supports them and FACE_TVA_ON is set.
     */
    private JCheckBox frVerificationACheck;
    private JCheckBox frIdentificationACheck;

    /* Termal */
    private final JCheckBox thermalMonACheck;
    private final JLabel thermalMonAWarnLbl;
    private final TemperatureFormattedField thermalMonAWarnThresholdTF;
    private final JLabel thermalMonAAlertLbl;
    private final TemperatureFormattedField thermalMonAAlertThresholdTF;

    private JCheckBox frVerificationBCheck;
    private JCheckBox frIdentificationBCheck;

    /* Termal */
    private final JCheckBox thermalMonBCheck;
    private final JLabel thermalMonBWarnLbl;
    private final TemperatureFormattedField thermalMonBWarnThresholdTF;
    private final JLabel thermalMonBAlertLbl;

    private final TemperatureFormattedField thermalMonBAlertThresholdTF;

    /**
     * When set at save time, panelToDb calls PhotoTools.checkFaceDataOnServer. It is raised by the
     * video channel editors and the face-recognition check boxes.
     */
    private boolean isFrParamModified;
    private ItemListener frChecksListener;
    private ItemListener thermalChecksListener;
    /**
     * Calls updateApplyButtonOnModification rather than setModified. Editing a threshold therefore
     * enables Apply and Discard without re-running updateControlsState, which would lay the CCTV
     * panels out again.
     */
    private final Notifier.Callback thermalFieldListener;

    // Таб Спец
    private JPanel paramPanelSpecTab = null;
    // Таб biometrics
    private boolean isBiometricsPaneAttached;
    /**
     * Sub-tabs for readers A and B. updateControlsState attaches or detaches this pane according
     * to the link type and the readers' integrations.
     */
    private JTabbedPane paramPanelBiometricsTabs = new JTabbedPane();
    private BiometricsHwPanelContainer biometricsHwTabA = new BiometricsHwPanelContainer();
    private BiometricsHwPanelContainer biometricsHwTabB = new BiometricsHwPanelContainer();

    // Таб контроллера параметров платежных и идентификационных терминалов
    private JPanel nfcTerminalParamPanel;

    /**
     * Field for the expiry-time check, shown in hours. dbToPanel converts the stored seconds to
     * hours, and panelToDbImpl converts hours back to seconds.
     */
    private JLabel nfcTerminalParamPanelExptimeCheckLabel;
    private NumberTextField nfcTerminalParamPanelExptimeCheckField;
    private RangeValueEditor nfcTerminalParamPanelOperatorResponseTimeEditor;
    /**
     * Matches the maximum of the operator response time editor. A value of 60000 is saved as 0,
     * and 0 read from the database is shown as 60000.
     */
    private final int UNLIMITED_TIME_VALUE = 60000;

    // Таб контроллера side param
    private SideParamValuesEditor sideParamEditor;
    /**
     * Tab wrapper for sideParamEditor. updateControlsState keeps it attached only while at least
     * one device side parameter type exists.
     */
    private JPanel sideParamEditorPanel;

    // Таб контроллера barcode
    private boolean isBarcodePaneAttached;
    /**
     * Barcode reader sub-tabs. updateControlsState attaches them for a single FT or
     * Ethernet-family device when MISC_MOXA_ENABLED is positive.
     */
    private final JTabbedPane paramPanelBarcode = new JTabbedPane();
    private final BarcodeHwPanel barcodeHwPanelA = new BarcodeHwPanel(BarcodeHwPanel.Direction.EXIT);
    private final BarcodeHwPanel barcodeHwPanelB = new BarcodeHwPanel(BarcodeHwPanel.Direction.ENTRY);

    /**
     * Set by dbToPanel for the whole load. The many programmatic control changes then call
     * setModified and updateControlsState, but the latter returns immediately instead of laying
     * out the panel once per change.
     */
    private boolean suppressUpdateControlsState = false;

    /**
     * Either the global holder or, for users with an AP restriction, a derived copy filtered by
     * UserRestrictionApPrefilter. The tree and all lookups use it, while writes reload
     * Database.getHwDataHolder() and fire its change events.
     */
    protected HwDataHolder hwDataHolder = null;
    /**
     * Checks PalmJet reader assignments through the device repository before any save; see
     * checkBeforeSave.
     */
    private PalmJetReaderValidator palmJetReaderValidator;

    /**
     * Shared listener for combos whose change must reach the server, such as the zones, channel,
     * AP and bus address. It marks the panel modified with the server flag set.
     */
    ActionListener actionListenerAffectsServer = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent xEvent) {
            onItemParamModified(true);
        }
    };

    /**
     * Notifier callback with the same effect, used by the two barcode panels.
     */
    Notifier.Callback callback = () -> onItemParamModified(true);

    /**
     * Document listener that marks the panel modified with a fixed server flag. changedUpdate is
     * left empty because it reports attribute changes, not text changes.
     */
    class DocumentModificationListener implements DocumentListener {
        private boolean modificationAffectsServer;
        DocumentModificationListener(boolean bModificationAffectsServer) {
            modificationAffectsServer = bModificationAffectsServer;
        }
        @Override
        public void insertUpdate(DocumentEvent e) {
            onItemParamModified(modificationAffectsServer);
        }
        @Override
        public void removeUpdate(DocumentEvent e) {
            onItemParamModified(modificationAffectsServer);
        }
        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    }

    /**
     * Two shared instances. dbToPanel swaps them on the name field, so only NFC_TERMINAL names set
     * the server flag when edited.
     */
    DocumentModificationListener documentModificationListener_affectsServer = new DocumentModificationListener(true);
    DocumentModificationListener documentModificationListener_notAffectsServer = new DocumentModificationListener(false);

    /**
     * Wraps a channel number so the combo shows it as text. An id of -1 would render as an empty
     * entry.
     */
    private class Channel {
        public int id;
        public Channel(int id) { this.id = id; }
        @Override
        public String toString() {
            if (id == -1) {
                return "";
            }

            return Integer.toString(id);
        }
    }

    /**
     * Creates a button-level audit point under the tab root and delegates to addItemImpl with the
     * GROUP type.
     */
    private void onAddGroupClick() {
        AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_ADD_GROUP, auditPoint);
        addItemImpl(ap, HwItemType.GROUP);
    }

    /**
     * Same as onAddGroupClick, but for a new device.
     */
    private void onAddDeviceClick() {
        AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_ADD_DEVICE, auditPoint);
        addItemImpl(ap, HwItemType.DEVICE);
    }


    /**
     * Adds one group or device under the group of the first selected item. It requires a
     * connection and a selection, offers to save pending edits, checks the DEVICES row limit,
     * allocates the lowest free id and a name, and inserts the row together with its audit entry
     * and bindings in one transaction. It then reloads the tree and selects the new item, which
     * loads it into the panel through onSelectionChange.
     */
    private void addItemImpl(@NonNull AuditPoint addAuditPoint, HwItemType eType) {
        DebugTrace.trace("Call addItemImpl");
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        // Without a selection there is no parent group to insert into, so the click does nothing.
        if ((currentItems == null || currentItems.length < 1) || selectionKind == SelectionKind.NOTHING) {
            return;
        }

        HwDataItem xCurrentItem = currentItems[0];

        try {
            // Pending edits of the current selection are saved or dropped first, because selecting
            // the new item later reloads the panel.
            askToSaveModification();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        // Reloaded so that getMinFreeId and getMinFreeBusAddr below also see rows written
        // elsewhere since the last refresh.
        Database.getDeviceLinkDataHolder().updateFromDb();

        // check item count
        SqlConnection xSqlConnection = null;
        // Stays -1 when the query returns no row, and in that case it passes the limit check
        // below.
        int count = -1;
        try {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "SELECT COUNT(*) AS R FROM DEVICES";
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes.next()) {
                count = xSqlRes.getInt("R");
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        DebugTrace.trace(String.format("item count: %d", count));
        // Adding stops once DEVICES holds 65535 (0xFFFF) rows or more. For example, a count of
        // 65534 still allows one more item.
        if (count >= 0xFFFF) {
            Common.info(MainWindow.get(), Common.getStr("HwTab.Edit.ItemsCountLimit"));
            return;
        }

        // A result below 1 means the link data holder found no free id.
        int iDev = Database.getDeviceLinkDataHolder().getMinFreeId();
        if (iDev < 1) {
            Common.info(MainWindow.get(), Common.getStr("DevTab.addDevice.noFreeId"));
            return;
        }

        // The new item becomes a child of the group id reported by the first selected item.
        int iParentId = xCurrentItem.getGroupId();
        String sName;
        if (eType == HwItemType.GROUP) {
            sName = Common.askForString(MainWindow.get(), Common.getStr("DevTab.newGroupName"));
        } else {
            // Devices get a generated name without a prompt: the localized default name, a space
            // and the lowest free index, for example "<default> 3" when index 3 is free.
            sName = Common.getStr("DevTab.addDevice.defaultName") + " " +
                Database.getHwDataHolder().getMinFreeDeviceNameIdx();
        }
        // Null means the name dialog was cancelled.
        if (sName == null) {
            return;
        }

        // Names must have 1 to 50 characters, matching the 50-character limit of nameValField. An
        // invalid name shows a message and restarts the whole method, which repeats every check
        // and asks again.
        if (sName.isEmpty() || sName.length() > 50) {
            Common.info(MainWindow.get(), Common.getStr("DevTab.badName"));
            addItemImpl(addAuditPoint, eType);
            return;
        }

        // New devices start on bus 1 with its lowest free address. Results outside 1 to 255 fall
        // back to address 1.
        int iBus = 1;
        int iBusAddr = Database.getDeviceLinkDataHolder().getMinFreeBusAddr(iBus);
        if (iBusAddr < 1 || iBusAddr > 255) {
            iBusAddr = 1;
        }

        // Groups carry no link, so both link parameters are stored as 0.
        if (eType == HwItemType.GROUP) {
            iBus = 0;
            iBusAddr = 0;
        }

        // The parent is resolved through the possibly filtered holder. If the current user cannot
        // see it, the method returns without inserting anything.
        HwDataItem xParent = hwDataHolder.getById(iParentId);
        if (xParent == null) {
            return;
        }
        // The new item is appended after its siblings, at the lowest free order index at the end
        // of the parent.
        int iOrderIdx = Database.getHwDataHolder().getMinFreeLastOrderIdx(xParent);
        HwDataItem xItem = new HwDataItem(
                iDev,
                iParentId,
                iOrderIdx,
                sName,
                eType
        );

        DevbindingsRepo devbindingsRepo = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);
        HwEntityInheritanceService inheritanceService = new HwEntityInheritanceService();

        PersonalDataHolder personalDataHolder = PersonalDataHolder.getInstance();

        // Devices and folders are audited with separate actions and fields, so the log
        // distinguishes an access point from a group.
        AuditAction createAuditAction;
        AuditField nameAuditField;
        AuditField parentAuditField;
        if (xItem.isDevice()) {
            createAuditAction = AuditAction.AP_CREATE;
            nameAuditField = AuditField.AP_NAME;
            parentAuditField = AuditField.AP_PARENT;
        } else {
            createAuditAction = AuditAction.AP_FOLDER_CREATE;
            nameAuditField = AuditField.AP_FOLDER_NAME;
            parentAuditField = AuditField.AP_FOLDER_PARENT;
        }

        AuditDescription description = AuditDescription.of(
                createAuditAction,
                xItem.getName(),
                xParent.getName()
        );

        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(nameAuditField, xItem.getName());
        newValues.add(parentAuditField, xParent.getName());

        AuditObject object = AuditObject.of(xItem);

        AuditLog auditLog = AuditLog.builder(addAuditPoint, description)
                .newValues(newValues)
                .firstObject(object)
                .apLink(xItem.getId())
                .build();

        // The insert, its audit entry and both binding steps share one SyncTransaction that is
        // committed at the end. Any exception in between lands in the catch below.
        try (SyncTransaction transaction = new SyncTransaction()) {
            String sQuery = "INSERT INTO DEVICES (ID, AREA, NAME, LINKTYPE, LINKPARAM1, LINKPARAM2, PARENT_ID, TYPE, ORDER_IDX)\n" +
                    "VALUES (?, 0, ?, 'FT', ?, ?, ?, ?, ?)\n";

            //Update db, audit then de/binding
            transaction.update(
                    sQuery,
                    iDev, sName, iBus, iBusAddr, iParentId, eType.getTypeName(), iOrderIdx
            );
            transaction.audit(auditLog);
            // Registered in TurnStateData before the commit. The catch removes it again, so status
            // tracking does not keep an item that was never stored.
            TurnStateData.get().addApOnTheFly(iDev, eType, sName, true);

            // Personal data is reloaded so QR codes created elsewhere get bindings too. Only
            // QR_CODE records that are not fired are bound to the new device.
            personalDataHolder.updateFromDb();
            Set<Integer> xQrCodes = personalDataHolder.getAllByType(PersonalDataItem.EmpType.QR_CODE)
                    .stream()
                    .filter(e -> !e.isFired())
                    .map(e -> e.id)
                    .collect(Collectors.toSet());

            transaction.execute(xConn -> devbindingsRepo.createDevbindingsForDevice(xConn, iDev, xQrCodes));
            transaction.execute(xConn -> inheritanceService.addBindings(xConn, xItem));

            transaction.commit();
        } catch (Exception xE) {
            // Reverts the registration made above before reporting the error.
            TurnStateData.get().delApOnTheFly(iDev);
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        // A new device starts with the schedule-based access policy and profile 0 in the access
        // tab.
        if (eType == HwItemType.DEVICE) {
            paramPanelAccessTab.setAccessPolicySelection("ALLOW_ACCESS_ACCORDING_TO_EMP_SCHEDULE");
            paramPanelAccessTab.setAccessProfileSelection(0);
        }
        Database.getDeviceLinkDataHolder().updateFromDb();
        setModified(false);
        // fireGlobalChange rebuilds the tree, so the expanded rows are saved before it and
        // restored after it.
        HashSet<Integer> xExpanded = hwTree.getExpandedRows();
        Database.getHwDataHolder().updateFromDb();
        Database.getHwDataHolder().fireGlobalChange();
        hwTree.setExpandRows(xExpanded);
        // Selecting the new item fires the tree listener, and onSelectionChange then loads the new
        // row into the panel.
        hwTree.setSelection(xItem);
        updateControlsState();

        try {
            // Posts GATE_ASYNC_CHADEVNOTIFY only while connected. A message buffer error is logged
            // and does not undo the insert.
            if (Server.get().isConnected()) {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHADEVNOTIFY);
                Server.get().sendAsync(xMessage);
            }
        } catch (Message.EndOfBufferException xE) {
            Common.logException(xE);
        }
    }

    /**
     * Deletes the selected devices, or the selected groups with everything beneath them, after
     * confirmation and rights checks. It then reloads the tree, selects the row below the first
     * deleted item and posts two notification messages to the server.
     */
    private void onDelClick() {
        AuditPoint delAuditPoint = AuditPoint.createNonNull(
                AuditPointType.BUTTON,
                "DevTab.delDevice",
                auditPoint
        );

        boolean doneSomething = false;
        // Nothing selected means nothing to delete.
        if ((currentItems == null || currentItems.length < 1) || selectionKind == SelectionKind.NOTHING) {
            return;
        }

        if (Server.get().showErrorIfNotConnected()) {
            return;
        }

        Set<HwDataItem> hwSetToRemove = new LinkedHashSet<>();

        // Device selections delete exactly the selected items. Group and mixed selections expand
        // every selected item through doActionForItem into hwSetToRemove, after refusing if the
        // root is among them.
        if (selectionKind == SelectionKind.SINGLE_DEV || selectionKind == SelectionKind.MULT_DEVS) {
            if (!Common.askConfirm(
                    MainWindow.get(),
                    Common.getStr(selectionKind == SelectionKind.SINGLE_DEV ? "DevTab.deleteSelected.Dev" : "DevTab.deleteSelected.Devs"),
                    Common.getStr("DevTab.confirmReq")
            )) {
                return;
            }

            // A LinkedHashSet keeps selection order, which is the order deleteImpl processes and
            // audits the items in.
            hwSetToRemove.addAll(Arrays.asList(currentItems));
        } else if (selectionKind == SelectionKind.SINGLE_GROUP ||
                selectionKind == SelectionKind.MULT_GROUPS ||
                selectionKind == SelectionKind.OTHER) {
            if (!Common.askConfirm(MainWindow.get(), Common.getStr("HwTab.Edit.Del.Items"), Common.getStr("DevTab.confirmReq"))) {
                return;
            }
            for (HwDataItem hwDataItem : currentItems) {
                if (hwDataItem.isRoot()) {
                    Common.info(MainWindow.get(), Common.getStr("HwTab.Edit.Del.cantDelRoot"));
                    return;
                }

                Database.getHwDataHolder().doActionForItem(hwDataItem, hwSetToRemove::add);
            }
        }

        // For users with an AP restriction, any item in the set that is hidden, read-only or a
        // SALTO_DOOR aborts the whole deletion, so partial deletes never happen.
        if (ActiveUser.getUser().isApRestriction()) {
            for (HwDataItem ap : hwSetToRemove) {
                if (!ActiveUser.getUser().canSeeAp(ap.getId())) {
                    Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.Del.cantModifyItem")));
                    return;
                }
                if (!ActiveUser.getUser().canEditAp(ap.getId())) {
                    HwDataItem hwDataItem = Database.getHwDataHolder().getById(ap.getId());
                    Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.Del.cantModifyItemReadonly"), hwDataItem.getName()));
                    return;
                }
                if (Database.getDeviceLinkDataHolder().getLinkType(ap.getId()) == DeviceLinkDataHolder.LinkType.SALTO_DOOR) {
                    HwDataItem hwDataItem = Database.getHwDataHolder().getById(ap.getId());
                    Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.Del.cantDeleteSaltoDoor"), hwDataItem.getName()));
                    return;
                }
            }
        }

        // With SALTO_SHIP_ENABLED set to 1, SALTO_DOOR items cannot be deleted by any user.
        if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) {
            for (HwDataItem ap : hwSetToRemove) {
                if (Database.getDeviceLinkDataHolder().getLinkType(ap.getId()) == DeviceLinkDataHolder.LinkType.SALTO_DOOR) {
                    HwDataItem hwDataItem = Database.getHwDataHolder().getById(ap.getId());
                    Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.Del.cantDeleteSaltoDoor"), hwDataItem.getName()));
                    return;
                }
            }
        }

        // The result only decides whether the tree is reloaded. The follow-up selection and the
        // messages below run either way.
        doneSomething = deleteImpl(delAuditPoint, hwSetToRemove);

        // Row numbers still describe the tree as it was before the reload, so row plus one is the
        // item shown just below the first selected one. For example, a first item at row 4 leads
        // to selecting the item at row 5.
        int selectedRow = hwTree.getRowByItem(currentItems[0]);
        HwDataItem itemNextAfterDeleted = null;
        if (selectedRow >= 0) {
            itemNextAfterDeleted = hwTree.getItemByRow(selectedRow + 1);
        }

        if (doneSomething) {
            Database.getDeviceLinkDataHolder().updateFromDb();
            HashSet<Integer> expanded = hwTree.getExpandedRows();
            Database.getHwDataHolder().updateFromDb();
            Database.getHwDataHolder().fireGlobalChange();
            hwTree.setExpandRows(expanded);
            // Face data on the server is rechecked after the deletion succeeded.
            PhotoTools.checkFaceDataOnServer();
        }

        if (itemNextAfterDeleted != null) {
            hwTree.setSelection(itemNextAfterDeleted);
        }

        // GATE_ASYNC_SV_CHECKPARAMS with the value 1. It is sent whether or not the deletion
        // succeeded.
        try {
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_SV_CHECKPARAMS);
            message.putInt(1);
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }

        // Numeric header 408 with the value 0, also sent unconditionally. panelToDbImpl sends the
        // same pair after each save.
        try {
            Message message = new Message();
            message.putAsyncHeader(408);
            message.putInt(0);
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }

    /**
     * Removes each item's DEVICES row and its rows in the related tables, plus one audit entry per
     * item, then deletes inheritance bindings for the whole set, all in one transaction. Returns
     * false if anything throws, with nothing after the failure applied. After commit it drops the
     * items from TurnStateData, posts GATE_ASYNC_CHADEVNOTIFY and informs SecurityDataHolder.
     */
    private boolean deleteImpl(
            AuditPoint delAuditPoint,
            Set<HwDataItem> xSet
    ) {
        DevbindingsRepo devbindingsRepo = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);
        EntityInheritanceService<HwDataItem> inheritanceService = new HwEntityInheritanceService();

        try (SyncTransaction transaction = new SyncTransaction()) {
            for (HwDataItem xDev : xSet) {
                // First the DEVICES row, then every table keyed by this id, either as AP_ID or as
                // DEV_ID.
                transaction.update("DELETE FROM DEVICES WHERE ID=" + xDev.getId());
                transaction.execute((var conn) -> devbindingsRepo.deleteAllDevbindingsForDevice(conn, xDev.getId()));
                transaction.update("DELETE FROM MONITEMAPS WHERE AP_ID=?", xDev.getId());
                transaction.update("DELETE FROM MONAPSELECTION WHERE AP_ID=?", xDev.getId());
                transaction.update("DELETE FROM DEVRULEBINDINGS WHERE DEV_ID=?", xDev.getId());
                transaction.update("DELETE FROM PATROL_DEVBINDINGS WHERE DEV_ID=?", xDev.getId());
                transaction.update("DELETE FROM TRUEIP_CARDS WHERE DEV_ID=?", xDev.getId());
                transaction.update("DELETE FROM BASIP_CARDS WHERE DEV_ID=?", xDev.getId());
                transaction.update("DELETE FROM BARCODE_READERS WHERE AP_ID=?", xDev.getId());

                // Devices and folders get different delete actions, as in addItemImpl.
                AuditAction deleteAuditAction = xDev.isDevice()
                        ? AuditAction.AP_DELETE
                        : AuditAction.AP_FOLDER_DELETE;
                AuditDescription description = AuditDescription.of(deleteAuditAction, xDev.getName());
                AuditObject object = AuditObject.of(xDev);

                AuditLog auditLog = AuditLog.builder(delAuditPoint, description)
                        .firstObject(object)
                        .apLink(xDev.getId())
                        .build();
                transaction.audit(auditLog);
            }
            // Inheritance bindings are removed once for the full set after the per-item loop.
            transaction.execute((var conn) -> inheritanceService.deleteBindings(conn, xSet));

            transaction.commit();
        } catch (Exception xE) {
            Common.logException(xE);
            return false;
        }

        // Runs only after a successful commit, so TurnStateData never loses an item that is still
        // stored.
        for (HwDataItem xDev : xSet) {
            TurnStateData.get().delApOnTheFly(xDev.getId());
        }

        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHADEVNOTIFY);
            Server.get().sendAsync(xMessage);
        } catch (Exception e) {
            // Unlike the other notifications in this class, a failure here is reported with
            // Common.fatalError.
            Common.fatalError(MainWindow.get(), e.toString());
        }

        SecurityDataHolder.get().onApDeleted();
        return true;
    }

    /**
     * Tells the server which access point the tab is monitoring, with numeric header 140 and the
     * id. Callers pass 0 when no single device is selected or the tab loses focus. Nothing is sent
     * while disconnected.
     */
    private void sendSetMonAp(int ap) {
        if (!Server.get().isConnected()) {
            return;
        }

        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(140);
            xMessage.putInt(ap);
            Server.get().sendAsync(xMessage);
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Central handler for tree selection changes. The order matters: pending edits are saved
     * first, while currentItems still holds the previous selection that panelToDb writes to. Then
     * the new selection is stored, classified and pushed to the sub-tab models, the controls are
     * rebuilt, the row is loaded and the modified state is cleared. suppressMod is reset on both
     * the normal and the error path.
     */
    private void onSelectionChange() {
        try {
            suppressMod = true;

            askToSaveModification();

            // save selection
            currentItems = hwTree.getSelectionMultiply();
            // selectionKind must be recomputed before the sub-tabs and dbToPanel use it.
            updateSelectionKind();

            paramPanelProfileTab.setSelectedItems(currentItems, selectionKind, paramPanelTabs);
            alarmLineTabModel.setSelectedItems(getSelectedItemsRecursive(), selectionKind);
            paramPanelAccessTab.setSelectedItems(currentItems, selectionKind);

            // Only a single device refreshes selectedControllers; see updateSelectedControllers.
            updateSelectedControllers();
            controllerInfoTabModel.setSelectedControllers(selectedControllers);

            // For a single device that TurnStateData reports as offline, its cached variables are
            // cleared before the read-only panel is updated.
            if (currentItems != null &&
                    currentItems.length > 0 &&
                    selectionKind == SelectionKind.SINGLE_DEV &&
                    !TurnStateData.get().isApOnline(currentItems[0].getId())) {
                TurnStateData.get().clearVars(currentItems[0].getId());
            }

            if (currentItems != null &&
                    currentItems.length > 0 &&
                    (selectionKind != SelectionKind.NOTHING || selectionKind != SelectionKind.SINGLE_DEV)) {
                timezoneCombo.setEnabled(true);
            }

            updateControlsState();
            updateReadonlyParamPanel();
            // Loading fires edit listeners, so the modified state is reset right after dbToPanel
            // to leave a freshly selected item unmodified.
            dbToPanel();
            setModified(false);

            // Only a single device is monitored on the server; anything else sends 0.
            if (currentItems != null &&
                    currentItems.length >= 1 &&
                    selectionKind == SelectionKind.SINGLE_DEV) {
                sendSetMonAp(currentItems[0].getId());
            } else {
                sendSetMonAp(0);
            }

            suppressMod = false;
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            suppressMod = false;
        }
    }

    /**
     * Enables Add only when the caller allows it and the licence still has room. For example, with
     * AP_COUNT set to 100 and 100 devices stored, Add is disabled.
     */
    private void updateAddButtonEnable(boolean bCanAdd) {
        int curCount = Database.getHwDataHolder().getDeviceCount();
        int maxCount = ModuleManager.get().getInt(LicenceField.AP_COUNT);
        addButton.setEnabled(bCanAdd && (curCount < maxCount));
    }

    /**
     * Recomputes all toolbar, tab and panel states from selectionKind, the first selected item's
     * link type, the user's rights and the connection. It attaches or detaches the optional
     * sub-tabs and lays out the CCTV panels. It returns immediately while dbToPanel is loading,
     * and with nothing selected it disables everything in the else branch.
     */
    private void updateControlsState() {

        if (suppressUpdateControlsState) return;

        if ( (currentItems != null) && (selectionKind != SelectionKind.NOTHING) ) {

            // Tabs are added and removed below, so the current tab is remembered and restored at
            // the end if it still exists.
            Component xSelectedComponent = paramPanelTabs.getSelectedComponent();
            boolean bSingleSelection = (currentItems.length == 1);

            // Rights on the first item and on its parent decide whether Add is possible, depending
            // on whether that item is a device or a group.
            boolean bCanEditItem = ActiveUser.getUser().canEditAp(currentItems[0].getId());
            boolean bCanEditItemGroup = ActiveUser.getUser().canEditAp(currentItems[0].getParentId());

            boolean bCanAdd = ActiveUser.getFlag("USER_T_HW_ADD");
            boolean bCanRemove = ActiveUser.getFlag("USER_T_HW_DEL");
            boolean bCanEdit = ActiveUser.getFlag("USER_T_HW_EDIT");
            boolean bCanControl = ActiveUser.getFlag("USER_T_HW_MODE");
            boolean bConnected = Server.get().isConnected();
            boolean bSelectedOneDev = (selectionKind == SelectionKind.SINGLE_DEV);
            boolean bSelectedOneOnline = false;
            boolean bSelectedVisible = true;
            boolean bSelectedEditable = bCanEdit;
            boolean bSelectedRemovable = bCanRemove;
            boolean bSelectedControllable = bCanControl;

            boolean bOneLevelSelection = false;
            // Up and Down need all selected items to be children of the first item's parent, and
            // the user must be able to edit that parent.
            HwDataItem xParent = hwDataHolder.getById(currentItems[0].getParentId());
            if (xParent != null) {
                bOneLevelSelection = hwDataHolder.areChildren(xParent,currentItems);
            }
            boolean bUpDownEnabled = bCanEdit && (xParent != null) && ActiveUser.getUser().canEditAp(xParent.getId());

            // The read-only panel is shown only for one device that is online.
            if (bSelectedOneDev) {
                int iDev = currentItems[0].getId();
                if ((iDev != -1) && TurnStateData.get().isApOnline(iDev)) {
                    bSelectedOneOnline = true;
                }
            }

            // Devices are added to their group, groups receive children themselves
            bCanAdd &= bSingleSelection && (currentItems[0].isDevice() ? bCanEditItemGroup : bCanEditItem);
            updateAddButtonEnable(bCanAdd);

            // The whole subtree of every selected item is checked, so one restricted or
            // MATRIX_DOOR descendant of a selected group restricts the actions for the entire
            // selection.
            HashSet<HwDataItem> xDevList = new HashSet<>();
            for(HwDataItem xItem : currentItems) {
                hwDataHolder.doActionForItem(xItem,xDevList::add);
            }
            for(HwDataItem xItem : xDevList) {
                int i = xItem.getId();
                DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(i);
                // A MATRIX_DOOR hides the parameter panels and blocks editing and control. It can
                // be removed only while Matrix integration is disabled.
                if (eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR) {
                    bSelectedVisible = false;
                    bSelectedEditable = false;
                    bSelectedRemovable &= !Matrix.isMatrixEnabled();
                    bSelectedControllable = false;
                }

                boolean userCanEditAp = ActiveUser.getUser().canEditAp(i);
                boolean userCanSeeAp = ActiveUser.getUser().canSeeAp(i);
                // The root can never be deleted.
                if (xItem.isRoot()) {
                	bSelectedRemovable = false;
                }
                if (!userCanSeeAp) {
                    bSelectedVisible = false;
                }
                // One item that is not editable disables removal, editing and mode control for the
                // whole selection.
                if (!userCanEditAp) {
                    bSelectedRemovable = false;
                    bSelectedEditable = false;
                    bSelectedControllable = false;
                }
            }

            addGroupButton.setEnabled(bCanAdd);
            delButton.setEnabled(selectionKind != SelectionKind.NOTHING && bSelectedRemovable);

            bUpDownEnabled &= ((xParent != null) && ActiveUser.getUser().canEditAp(xParent.getId()));
            upButton.setEnabled(bOneLevelSelection && bUpDownEnabled);
            downButton.setEnabled(bOneLevelSelection && bUpDownEnabled);
            // The collision button depends only on the link data, not on the selection.
            collisionButton.setEnabled(Database.getDeviceLinkDataHolder().isAnyCollisionAvail());

            modeNormalButton.setEnabled(bConnected && bSelectedControllable);
            modeLockButton.setEnabled(bConnected && bSelectedControllable);
            modeUnlockButton.setEnabled(bConnected && bSelectedControllable);

            // The reboot check queries the controller repository, so it runs only while the button
            // is on screen.
            if (rebootControllerButton.isShowing()) updateRebootControllerButton();

            DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId());

            // These link types have no mode control, whatever the rights and the connection.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB) || (eLinkType == DeviceLinkDataHolder.LinkType.SV) ) {
                modeNormalButton.setEnabled(false);
                modeLockButton.setEnabled(false);
                modeUnlockButton.setEnabled(false);
            }

            // The per-direction pass buttons exist only when MISC_HWTAB_ALLOWPASS_BUTTONS is
            // positive, hence the null checks.
            if (allowSinglePassAButton != null) {
                allowSinglePassAButton.setEnabled(bSelectedOneDev && bConnected && bSelectedControllable);
            }
            if (allowSinglePassBButton != null) {
                allowSinglePassBButton.setEnabled(bSelectedOneDev && bConnected && bSelectedControllable);
            }

            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB) || (eLinkType == DeviceLinkDataHolder.LinkType.SV) ) {
                if (allowSinglePassAButton != null) {
                    allowSinglePassAButton.setEnabled(false);
                }
                if (allowSinglePassBButton != null) {
                    allowSinglePassBButton.setEnabled(false);
                }
            }

            // The single-pass button is enabled only for the three link types that
            // onSinglePassClick handles.
            if ( (allowSinglePassButton != null) &&
                 ((Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) ||
                  (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.APERIOHUB) ||
                  (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SV)) ) {
                allowSinglePassButton.setEnabled(bSelectedControllable);
            } else if (allowSinglePassButton != null) {
                allowSinglePassButton.setEnabled(false);
            }

            // The connection panel is for one device. The parameter and control panels need a
            // connection and visibility of every selected item.
            connectionPanel.setVisible(bSelectedOneDev && bConnected);
            paramPanel.setVisible(bConnected && bSelectedVisible);
            controlPanel.setVisible(bConnected && bSelectedVisible);
            readonlyParamPanel.setVisible(bSelectedOneOnline && bConnected && bSelectedVisible);

            if (selectionKind == SelectionKind.SINGLE_DEV) {
                qualLabel.setText(Common.getStr("DevTab.QualityPanel.Title") + " " + Common.getStr("DevTab.QualityPanel.QualWithSingle"));
            } else if (selectionKind != SelectionKind.NOTHING) {
                qualLabel.setText(Common.getStr("DevTab.QualityPanel.Title") + " " + Common.getStr("DevTab.QualityPanel.QualWithMultiply"));
            }
            updateQualityValue();
            updateStatusBar();

            // A name can only be edited for one item at a time.
            nameValLabel.setVisible((selectionKind == SelectionKind.SINGLE_DEV) || (selectionKind == SelectionKind.SINGLE_GROUP));
            nameValField.setVisible((selectionKind == SelectionKind.SINGLE_DEV) || (selectionKind == SelectionKind.SINGLE_GROUP));

            biometricsHwTabA.updateControlsState(selectionKind,eLinkType);
            biometricsHwTabB.updateControlsState(selectionKind,eLinkType);

            // Biometrics is detached for link types without reader integration, and also when
            // either reader reports no integration for the link type. It is attached only when
            // neither condition holds.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) ||
                 (eLinkType == DeviceLinkDataHolder.LinkType.SOAA ) || (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB ) || (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) ||
                 (eLinkType == DeviceLinkDataHolder.LinkType.SV) || (eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.BASIP) || (eLinkType == DeviceLinkDataHolder.LinkType.TRUEIP)
                 || (eLinkType == DeviceLinkDataHolder.LinkType.ANVIZ) || (eLinkType == DeviceLinkDataHolder.LinkType.BEWARD_TERMINAL)
                    || (!biometricsHwTabA.isAnyIntegrationEnabled(eLinkType) ||
                    !biometricsHwTabB.isAnyIntegrationEnabled(eLinkType)) ) {
                if (isBiometricsPaneAttached) {
                    paramPanelTabs.remove(paramPanelBiometricsTabs);
                    isBiometricsPaneAttached = false;
                }
            } else if (!isBiometricsPaneAttached) {
                paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Biometrics"),paramPanelBiometricsTabs);
                isBiometricsPaneAttached = true;
            }

            DebugTrace.trace("LinkType: "+eLinkType);

	        // BASIP and TRUEIP devices have no memory or settings dialogs.
	        if ((eLinkType == DeviceLinkDataHolder.LinkType.BASIP) || (eLinkType == DeviceLinkDataHolder.LinkType.TRUEIP)) {
	            cntlMemoryButton.setEnabled(false);
	            cntlSettingsButton.setEnabled(false);
	        } else {
	            cntlMemoryButton.setEnabled(bSelectedEditable);
	            cntlSettingsButton.setEnabled(bSelectedEditable);
	        }

            // Adding a component that is already a tab moves it in Swing, so repeated calls keep
            // one Spec tab at index 1 and set its title again. The listed types remove that tab
            // and hide the connection and control panels.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) ||
                 (eLinkType == DeviceLinkDataHolder.LinkType.SOAA ) || (eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB ) || (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) ||
                 (eLinkType == DeviceLinkDataHolder.LinkType.SV) || (eLinkType == DeviceLinkDataHolder.LinkType.MATRIX_DOOR) ) {
                if (paramPanelSpecTab != null) {
                    paramPanelTabs.remove(paramPanelSpecTab);
                }
                connectionPanel.setVisible(false);
                controlPanel.setVisible(false);
            } else {
                linkTypeLabel.setVisible(true);
                linkTypeSelector.setVisible(true);
                if (paramPanelSpecTab != null) {
                    paramPanelTabs.add(paramPanelSpecTab,1);
                    paramPanelTabs.setTitleAt(1,Common.getStr("HwTab.ParamPanel.SpecRules"));
                }
            }

            // The connection quality bar applies only to FT links.
            if (eLinkType == DeviceLinkDataHolder.LinkType.FT) {
                qualLabel.setVisible(true);
                qualBar.setVisible(true);
            } else {
                qualLabel.setVisible(false);
                qualBar.setVisible(false);
            }

            // SALTO doors are managed outside this panel, so their name is read-only and all link
            // fields are hidden.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_DOOR) || (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) ) {
                nameValField.setEditable(false);
                linkTypeLabel.setVisible(false);
                linkTypeSelector.setVisible(false);
                channelLabel.setVisible(false);
                channelSelector.setVisible(false);
                ipLabel.setVisible(false);
                ipField.setVisible(false);
                portLabel.setVisible(false);
                portField.setVisible(false);
                apLabel.setVisible(false);
                apSelector.setVisible(false);
                busAddrLabel.setVisible(false);
                busAddrSelector.setVisible(false);
                doorIDField.setVisible(false);
                doorIDLabel.setVisible(false);
            }

            // These link types have no mode control and no read-only status panel.
            if ( (eLinkType == DeviceLinkDataHolder.LinkType.SOAA ) || (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) || (eLinkType == DeviceLinkDataHolder.LinkType.BASIP) || (eLinkType == DeviceLinkDataHolder.LinkType.TRUEIP)
                    || (eLinkType == DeviceLinkDataHolder.LinkType.BEWARD_TERMINAL) ) {
                modeNormalButton.setEnabled(false);
                modeLockButton.setEnabled(false);
                modeUnlockButton.setEnabled(false);
                readonlyParamPanel.setVisible(false);
            }

            // The NFC terminal tab exists only while an NFC_TERMINAL device is shown.
            if (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) {
                if (!paramPanelTabs.isAncestorOf(nfcTerminalParamPanel)) {
                    paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.NfcTerminal"),nfcTerminalParamPanel);
                }
            } else if (paramPanelTabs.isAncestorOf(nfcTerminalParamPanel)) {
                paramPanelTabs.remove(nfcTerminalParamPanel);
            }

            // The barcode tab is shown for a single FT, ETH, ETHACTIVE or ETHACTIVE_SERIAL device
            // when MISC_MOXA_ENABLED is positive.
            if ((selectionKind == SelectionKind.SINGLE_DEV) && (Globals.get().getInt("MISC_MOXA_ENABLED") > 0) &&
                    ( (eLinkType == DeviceLinkDataHolder.LinkType.FT) ||
                      (eLinkType == DeviceLinkDataHolder.LinkType.ETH) ||
                      (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE) |
                      (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL) )) {
                if (!isBarcodePaneAttached) {
                    paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Barcode"),paramPanelBarcode);
                    isBarcodePaneAttached = true;
                }
            } else {
                if (isBarcodePaneAttached) {
                    paramPanelTabs.remove(paramPanelBarcode);
                    isBarcodePaneAttached = false;
                }
            }

            // The side parameter tab appears only once at least one device side parameter type is
            // defined.
            if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.DEVICE) > 0) {
                if (!paramPanelTabs.isAncestorOf(sideParamEditorPanel)) {
                    paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.SideParam"),sideParamEditorPanel);
                }
            } else {
                if (paramPanelTabs.isAncestorOf(sideParamEditorPanel)) {
                    paramPanelTabs.remove(sideParamEditorPanel);
                }
            }

            parentLabel.setVisible(true);
            parentField.setVisible(true);
            chaParentButton.setVisible(true);

            // Apply and Discard simply mirror isModified.
            applyButton.setEnabled(isModified);
            discardButton.setEnabled(isModified);

            // With nothing pending, the save-time flags that trigger extra server calls are
            // cleared too.
            if (!isModified) {
                isVideoChannelModified = false;
                isFrParamModified = false;
            }

            // Restore the previously selected tab if it is still present
            for (Component tab : paramPanelTabs.getComponents()) {
                if (tab == xSelectedComponent) {
                    paramPanelTabs.setSelectedComponent(xSelectedComponent);
                    break;
                }
            }

            // Face-recognition check boxes per camera. They are hidden unless FACE_TVA_ON is
            // positive. Most supported server types always show them, while MACROSCOP and TRASSIR
            // show them only if the CCTVSERVERS table has at least one server of that type with
            // the required parameter value. These queries run on every call.
            boolean showFrChecksA, showThermalCheckA, showFrChecksB, showThermalCheckB;
            showFrChecksA = showThermalCheckA = showFrChecksB = showThermalCheckB = false;

            if (Globals.get().getInt("FACE_TVA_ON") > 0) {

                if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet r  = connection.query(
                            "SELECT COUNT(*) AS HAVE_MACROSCOP_FR FROM CCTVSERVERS WHERE " +
                                "TYPE='MACROSCOP' AND PARAM1='1'");
                        if(r.next()) {
                            showFrChecksA = r.getInt("HAVE_MACROSCOP_FR") > 0;
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                    }
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.NTECH) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.TRASSIR) {

                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet r  = connection.query(
                            "SELECT COUNT(*) AS HAVE_TRASSIR_FR FROM CCTVSERVERS WHERE " +
                                    "TYPE='TRASSIR' AND PARAM2='3.x'");
                        if(r.next()) {
                            showFrChecksA = r.getInt("HAVE_TRASSIR_FR") > 0;
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                    }
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ASF950) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ISS) {
                    showFrChecksA = true;
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.BEWARD) {
                    showFrChecksA = true;
                }

                if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet r  = connection.query(
                            "SELECT COUNT(*) AS HAVE_MACROSCOP_FR FROM CCTVSERVERS WHERE " +
                                "TYPE='MACROSCOP' AND PARAM1='1'");
                        if(r.next()) {
                            showFrChecksB = r.getInt("HAVE_MACROSCOP_FR") > 0;
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                    }
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.NTECH) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
                    SqlConnection connection = SqlPool.alloc();
                    try {
                        ResultSet r  = connection.query(
                                "SELECT COUNT(*) AS HAVE_TRASSIR_FR FROM CCTVSERVERS WHERE " +
                                        "TYPE='TRASSIR' AND PARAM2='3.x'");
                        if(r.next()) {
                            showFrChecksB = r.getInt("HAVE_TRASSIR_FR") > 0;
                        }
                    } catch (SQLException e) {
                        Common.logException(e);
                    } finally {
                        SqlPool.release(connection);
                    }
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ASF950) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ISS) {
                    showFrChecksB = true;
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.BEWARD) {
                    showFrChecksB = true;
                }
            }

            // The thermal monitoring controls exist only for HIK_THERMAL servers.
            if (videoChannelEditorA.getSelectedCctvServer() != null &&
                    videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                showThermalCheckA = true;
            }

            if (videoChannelEditorB.getSelectedCctvServer() != null &&
                    videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                showThermalCheckB = true;
            }

            // The camera panels use absolute layout, so the video editor is shrunk and the check
            // boxes are placed below it. Each server type that sets showFrChecksA must have a
            // branch here, because any other type throws IllegalStateException. This chain and the
            // one above must be changed together. Example: HIK_CENTRAL uses a 125-pixel editor and
            // check boxes at y 135 and 155.
            if (showFrChecksA) {
                if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(10, 75, 465, 20);
                    frIdentificationACheck.setBounds(10, 95, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(10, 75, 465, 20);
                    frIdentificationACheck.setBounds(10, 95, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
                    videoChannelEditorA.setSize(465, 125);
                    frVerificationACheck.setBounds(15, 135, 465, 20);
                    frIdentificationACheck.setBounds(15, 155, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.NTECH) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(15, 70, 465, 20);
                    frIdentificationACheck.setBounds(15, 90, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ASF950) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(15, 70, 465, 20);
                    frIdentificationACheck.setBounds(15, 90, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ISS) {
                    videoChannelEditorA.setSize(465, 100);
                    frVerificationACheck.setBounds(15, 110, 465, 20);
                    frIdentificationACheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorA.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.BEWARD) {
                    videoChannelEditorA.setSize(465, 60);
                    frVerificationACheck.setBounds(10, 75, 465, 20);
                    frIdentificationACheck.setBounds(10, 95, 465, 20);
                } else {
                    throw new IllegalStateException();
                }
                paramPanelCctvTabA.add(frVerificationACheck);
                paramPanelCctvTabA.add(frIdentificationACheck);
            } else {
                paramPanelCctvTabA.remove(frVerificationACheck);
                paramPanelCctvTabA.remove(frIdentificationACheck);
                videoChannelEditorA.setSize(465, 400);
            }

            // Worked layout: the check sits at y 115 below the face-recognition boxes, or at 75
            // without them. The labels start at x 30 and y 115+20+10 = 145, the warning field at x
            // 30+200+10 = 240, and the alert row at y 145+15+10 = 170.
            if (showThermalCheckA) {
                paramPanelCctvTabA.add(thermalMonACheck);
                paramPanelCctvTabA.add(thermalMonAWarnLbl);
                paramPanelCctvTabA.add(thermalMonAAlertLbl);
                paramPanelCctvTabA.add(thermalMonAWarnThresholdTF);
                paramPanelCctvTabA.add(thermalMonAAlertThresholdTF);
                thermalMonACheck.setBounds(10, showFrChecksA ? 115 : 75, 465, 20);
                int x = thermalMonACheck.getLocation().x+20;
                int y = thermalMonACheck.getLocation().y + thermalMonACheck.getHeight() + 10;
                thermalMonAWarnLbl.setBounds(x, y, 200, 15);
                thermalMonAWarnThresholdTF.setBounds(x+thermalMonAWarnLbl.getWidth() + 10, y, 70, 15);
                y += thermalMonAWarnThresholdTF.getHeight() + 10;
                thermalMonAAlertLbl.setBounds(x, y, 200, 15);
                thermalMonAAlertThresholdTF.setBounds(x+thermalMonAAlertLbl.getWidth() + 10, y, 70, 15);

                // The editor shrinks to 60 pixels so the thermal controls fit beneath it.
                videoChannelEditorA.setSize(465, 60);

                // The threshold rows follow the check box state when they are placed; afterwards
                // the item listener keeps them in step.
                boolean isSelected = thermalMonACheck.isSelected();
                thermalMonAWarnLbl.setVisible(isSelected);
                thermalMonAAlertLbl.setVisible(isSelected);
                thermalMonAWarnThresholdTF.setVisible(isSelected);
                thermalMonAAlertThresholdTF.setVisible(isSelected);
            } else {
                paramPanelCctvTabA.remove(thermalMonACheck);
                paramPanelCctvTabA.remove(thermalMonAWarnLbl);
                paramPanelCctvTabA.remove(thermalMonAAlertLbl);
                paramPanelCctvTabA.remove(thermalMonAWarnThresholdTF);
                paramPanelCctvTabA.remove(thermalMonAAlertThresholdTF);
            }

            // Same layout rules for camera B, with the same requirement that this chain cover
            // every type that sets showFrChecksB.
            if (showFrChecksB) {
                if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.IPCAMERA) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(10, 75, 465, 20);
                    frIdentificationBCheck.setBounds(10, 95, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(10, 75, 465, 20);
                    frIdentificationBCheck.setBounds(10, 95, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.HIK_CENTRAL) {
                    videoChannelEditorB.setSize(465, 125);
                    frVerificationBCheck.setBounds(15, 135, 465, 20);
                    frIdentificationBCheck.setBounds(15, 155, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.MACROSCOP) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.EXTERNAL) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.NTECH) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(15, 70, 465, 20);
                    frIdentificationBCheck.setBounds(15, 90, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.TRASSIR) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.INTELLECT) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ASF950) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(15, 70, 465, 20);
                    frIdentificationBCheck.setBounds(15, 90, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.ISS) {
                    videoChannelEditorB.setSize(465, 100);
                    frVerificationBCheck.setBounds(15, 110, 465, 20);
                    frIdentificationBCheck.setBounds(15, 130, 465, 20);
                } else if (videoChannelEditorB.getSelectedCctvServer().getServerType() == CCTVServer.CCTVServerType.BEWARD) {
                    videoChannelEditorB.setSize(465, 60);
                    frVerificationBCheck.setBounds(10, 75, 465, 20);
                    frIdentificationBCheck.setBounds(10, 95, 465, 20);
                } else {
                    throw new IllegalStateException();
                }
                paramPanelCctvTabB.add(frVerificationBCheck);
                paramPanelCctvTabB.add(frIdentificationBCheck);
            } else {
                paramPanelCctvTabB.remove(frVerificationBCheck);
                paramPanelCctvTabB.remove(frIdentificationBCheck);
                videoChannelEditorB.setSize(465, 400);
            }

            // Thermal controls for camera B, laid out with the same offsets as for camera A.
            if (showThermalCheckB) {
                paramPanelCctvTabB.add(thermalMonBCheck);
                paramPanelCctvTabB.add(thermalMonBWarnLbl);
                paramPanelCctvTabB.add(thermalMonBAlertLbl);
                paramPanelCctvTabB.add(thermalMonBWarnThresholdTF);
                paramPanelCctvTabB.add(thermalMonBAlertThresholdTF);
                thermalMonBCheck.setBounds(10, showFrChecksB ? 115 : 75, 465, 20);
                int x = thermalMonBCheck.getLocation().x+20;
                int y = thermalMonBCheck.getLocation().y + thermalMonBCheck.getHeight() + 10;
                thermalMonBWarnLbl.setBounds(x, y, 200, 15);
                thermalMonBWarnThresholdTF.setBounds(x+thermalMonBWarnLbl.getWidth() + 10, y, 70, 15);
                y += thermalMonBWarnThresholdTF.getHeight() + 10;
                thermalMonBAlertLbl.setBounds(x, y, 200, 15);
                thermalMonBAlertThresholdTF.setBounds(x+thermalMonBAlertLbl.getWidth() + 10, y, 70, 15);

                videoChannelEditorB.setSize(465, 60);

                boolean isSelected = thermalMonBCheck.isSelected();
                thermalMonBWarnLbl.setVisible(isSelected);
                thermalMonBAlertLbl.setVisible(isSelected);
                thermalMonBWarnThresholdTF.setVisible(isSelected);
                thermalMonBAlertThresholdTF.setVisible(isSelected);
            } else {
                paramPanelCctvTabB.remove(thermalMonBCheck);
                paramPanelCctvTabB.remove(thermalMonBWarnLbl);
                paramPanelCctvTabB.remove(thermalMonBAlertLbl);
                paramPanelCctvTabB.remove(thermalMonBWarnThresholdTF);
                paramPanelCctvTabB.remove(thermalMonBAlertThresholdTF);
            }

            // The access policy control is shown for any selection.
            paramPanelAccessTab.setAccessPolicyVisible(selectionKind != SelectionKind.NOTHING);
            updateAlarmTabVisiblity();
            updateInfoTabVisibility();
            // Effectively final copy for the lambda. Tabbed panes stay enabled so a read-only user
            // can still switch tabs, while every other component follows the edit right.
            final boolean bSelectedEditableFinal = bSelectedEditable;
            Common.traverseComponents(paramPanelTabs,component -> component.setEnabled((component instanceof JTabbedPane) || bSelectedEditableFinal));
            paramPanelAccessTab.updateAccessButtonState();
        } else {
            addButton.setEnabled(false);
            addGroupButton.setEnabled(false);
            delButton.setEnabled(false);
            upButton.setEnabled(false);
            downButton.setEnabled(false);
            collisionButton.setEnabled(Database.getDeviceLinkDataHolder().isAnyCollisionAvail());
            modeNormalButton.setEnabled(false);
            modeLockButton.setEnabled(false);
            modeUnlockButton.setEnabled(false);
            rebootControllerButton.setEnabled(false);
            if (allowSinglePassAButton != null) {
                allowSinglePassAButton.setEnabled(false);
            }
            if (allowSinglePassBButton != null) {
                allowSinglePassBButton.setEnabled(false);
            }
            connectionPanel.setVisible(false);
            paramPanel.setVisible(false);
            controlPanel.setVisible(false);
            readonlyParamPanel.setVisible(false);
        }
    }
    
    /**
     * Enables reboot for device selections only when the first device is online, every selected
     * device has the same LINKPARAM1, used here as the controller serial number, and the
     * controller repository knows that serial. For example, two access points with the same serial
     * pass, while one on another controller disables the button. A database error leaves it
     * disabled and shows a message.
     */
    private void updateRebootControllerButton() {
        boolean rebootControllerEnabled = false;

        if (selectionKind == SelectionKind.SINGLE_DEV || selectionKind == SelectionKind.MULT_DEVS) {
            int id = currentItems[0].getId();
            String serialNumber = Database.getDeviceLinkDataHolder().getLinkParam1(id);
            rebootControllerEnabled = TurnStateData.get().isApOnline(id);

            for (HwDataItem item : currentItems) {
                rebootControllerEnabled = rebootControllerEnabled && Database.getDeviceLinkDataHolder().getLinkParam1(item.getId()).equals(serialNumber);
            }

            try {
                rebootControllerEnabled = rebootControllerEnabled && controllerInfoRepository.getBySerialNumber(serialNumber).isPresent();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
        rebootControllerButton.setEnabled(Server.get().isConnected() && rebootControllerEnabled);
    }
    
    /**
     * Adds or removes the alarm-line tab according to alarmLineTabModel.shouldShowTab, so it must
     * run after the model has received the selection.
     */
    private void updateAlarmTabVisiblity() {
        if (alarmLineTabModel.shouldShowTab()) {
            if (!paramPanelTabs.isAncestorOf(alarmLineTabPanel)) {
                paramPanelTabs.add(Common.getStr("AlarmLineTabPanel.Name"), alarmLineTabPanel);
            }
        } else {
            if (paramPanelTabs.isAncestorOf(alarmLineTabPanel)) {
                paramPanelTabs.remove(alarmLineTabPanel);
            }
        }
    }

    /**
     * Loads the controller records for the selected device's subtree; other selection kinds keep
     * the previous list.
     */
    private void updateSelectedControllers() throws SQLException {
        if (selectionKind == SelectionKind.SINGLE_DEV) {
            selectedControllers = controllerInfoRepository.getByItems(getSelectedItemsRecursive());
        }
    }

    /**
     * The condition checks the inner panel, while the scroll pane wrapping that panel is what gets
     * added and removed as the tab.
     */
    private void updateInfoTabVisibility() {
        if (shouldShowControllerTab()) {
            if (!paramPanelTabs.isAncestorOf(controllerInfoTabPanel)) {
                paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.ControllerInfo"), controllerInfoTabScrollPane);
            }
        } else {
            if (paramPanelTabs.isAncestorOf(controllerInfoTabScrollPane)) {
                paramPanelTabs.remove(controllerInfoTabScrollPane);
            }
        }
    }

    /**
     * The controller tab needs one device, at least one controller record and the USER_T_HW_PARAMS
     * flag.
     */
    private boolean shouldShowControllerTab() {
        return selectionKind == SelectionKind.SINGLE_DEV && !selectedControllers.isEmpty() && ActiveUser.getFlag("USER_T_HW_PARAMS");
    }

    /**
     * Shows the connection quality of a single device. The value from TurnStateData is multiplied
     * by 100 before it reaches the bar, so 0.87 becomes 87. It returns when the connection panel
     * is hidden or the selection is not exactly one device.
     */
    private void updateQualityValue() {
        if (!connectionPanel.isVisible())
            return;
    
        if (currentItems == null || currentItems.length != 1 || selectionKind != SelectionKind.SINGLE_DEV)
            return;
    
        double val = 100.0 * TurnStateData.get().getApConnectionQuality(currentItems);      
        new Formatter().format("%3.2f", val).toString();
        
        qualBar.setValue(val);
    }
    
    /**
     * Writes the state text and colour for a single selected device. The colour is reset to the
     * theme font first, so locked, unlocked and offline colours do not carry over to the next
     * state. A manage state other than the three handled leaves the previous text.
     */
    private void updateStatusBar() {
        if (!connectionPanel.isVisible())
            return;

        if (currentItems  == null || currentItems.length != 1 || selectionKind != SelectionKind.SINGLE_DEV)
            return;
                
        int iDev = currentItems[0].getId();

        statusBar.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        
        TurnStateData xData = TurnStateData.get();
        
        if (xData.isDataAvailable(iDev)) {
            if (xData.isApOnline(iDev)) {
                MngState eMngState = xData.getApMngState(iDev);
                if (eMngState == MngState.NORMAL)
                    statusBar.setText(Common.getStr("DevTab.DevState.OnlineNormal"));
                else if (eMngState == MngState.LOCKED) {
                    statusBar.setText(Common.getStr("DevTab.DevState.OnlineLocked"));
                    statusBar.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                }
                else if (eMngState == MngState.UNLOCKED) {
                    statusBar.setText(Common.getStr("DevTab.DevState.OnlineUnlocked"));
                    statusBar.setForeground(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                }
            }
            else {
                statusBar.setText(Common.getStr("DevTab.DevState.Offline"));
                statusBar.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            }
        }
        else {
            statusBar.setText(Common.getStr("DevTab.DevState.NoData"));
        }
    }

    /**
     * Server connection changes, posted to the event thread. While the tab is selected, it
     * rebuilds the tree keeping expansion and selection, recomputes all controls and re-sends the
     * monitored AP. When the tab is not selected nothing happens; onFocusGet refreshes later.
     */
    private void onDevcontrolConStateChange_UndefFocus() {
        if (MainWindow.get().isTabSelected(this)) {
            HwDataItem[] selected = currentItems;
            HashSet<Integer> expanded = hwTree.getExpandedRows();
            
            Database.getHwDataHolder().fireGlobalChange();

            hwTree.setExpandRows(expanded);
            hwTree.setSelectionMultiply(selected);

            updateControlsState();
            updateReadonlyParamPanel();

            int selectedAp = -1;
            if (selectionKind == SelectionKind.SINGLE_DEV)
                selectedAp = currentItems[0].getId();

            sendSetMonAp(selectedAp > 0 ? selectedAp : 0);
        }
    }
    
    /**
     * Device state or hardware configuration changed for the access points in the mask. While the
     * tab is selected, only those tree rows are updated, followed by the read-only panel and the
     * status bar.
     */
    private void onTurnDataChange_UndefFocus(ApMask apMask) {
        if (MainWindow.get().isTabSelected(this)) {
            int[] iDevs = apMask.toIntArray();

            Database.getHwDataHolder().firePartialUpdate(iDevs);
            updateReadonlyParamPanel();
            updateStatusBar();

            // Refresh the reboot button only when a selected device is among the changed ones
            if (rebootControllerButton.isShowing() && (selectionKind == SelectionKind.SINGLE_DEV || selectionKind == SelectionKind.MULT_DEVS))
            {
                // The reboot button is re-evaluated only if a selected device is in the changed
                // mask, which avoids a repository query on unrelated updates.
                Set<Integer> maskIds = Arrays.stream(iDevs).boxed().collect(Collectors.toSet());

                boolean hasMatch = Arrays.stream(currentItems)
                .map(HwDataItem::getId)
                .anyMatch(maskIds::contains);

                if (hasMatch) {
                    updateRebootControllerButton();
                }
            }
            
        }
    }

    /**
     * Single-AP variant used for variable updates, without the reboot refresh.
     */
    private void onTurnDataChange_UndefFocus(int ap) {
        if (MainWindow.get().isTabSelected(this)) {
            Database.getHwDataHolder().firePartialUpdate(new int[] {ap});
            updateReadonlyParamPanel();
            updateStatusBar();
        }
    }

    /**
     * Quality changes update the bar only while the tab is selected.
     */
    private void onTurnQualChange_UndefFocus() {
        if (MainWindow.get().isTabSelected(this)) {
            updateQualityValue();
        }
    }
   
   /**
    * Builds the whole tab: the toolbar, the tree, the parameter tabs with their editors and
    * listeners, the button, control and read-only panels, and finally the server, TurnStateData,
    * CCTV, licence and Globals listeners. Some controls exist regardless of configuration flags,
    * which only decide whether they are added to a panel. Code elsewhere may therefore touch them
    * without null checks.
    */
   public HwTabV2() {
      palmJetReaderValidator = new PalmJetReaderValidator(
         RepositoryProvider
            .getInstance()
            .getRepository(DeviceRepository.class)
      );
      setLayout(new BorderLayout());
      // Users with an AP restriction work on a derived, filtered copy of the holder, so the tree
      // and the rights checks only see their permitted items.
      if (ActiveUser.getUser().isApRestriction()) {
         this.hwDataHolder = Database.getHwDataHolder().derive();
         this.hwDataHolder.setFilter(new UserRestrictionApPrefilter());
      } else {
         this.hwDataHolder = Database.getHwDataHolder();
      }
      // TOOLBAR ==========================================================================
      JPanel xTopPanel = new JPanel();     // North panel
      xTopPanel.setPreferredSize(new Dimension(1000, 50));
      // Null layout: updateToolbar places every button with explicit bounds after all of them
      // exist.
      xTopPanel.setLayout(null);
      xTopPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
      add(xTopPanel, BorderLayout.NORTH);
      addGroupButton = new ToolButton("add-dep");
      xTopPanel.add(addGroupButton);
      addGroupButton.setToolTipText(Common.getStr("DevTab.addGroup"));
      addGroupButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onAddGroupClick();
         }
      });
      addButton = new ToolButton("add-item");
      xTopPanel.add(addButton);
      addButton.setToolTipText(Common.getStr("DevTab.addDevice"));
      addButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onAddDeviceClick();
         }
      });
      delButton = new ToolButton("del-item");
      xTopPanel.add(delButton);
      delButton.setToolTipText(Common.getStr("DevTab.delDevice"));
      delButton.setEnabled(false);
      delButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onDelClick();
         }
      });
      upButton = new ToolButton("up");
      xTopPanel.add(upButton);
      upButton.setToolTipText(Common.getStr("HwTab.Tree.Move.Up"));
      upButton.setEnabled(false);
      upButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onMoveUpClick();
         }
      });
      downButton = new ToolButton("down");
      xTopPanel.add(downButton);
      downButton.setToolTipText(Common.getStr("HwTab.Tree.Move.Down"));
      downButton.setEnabled(false);
      downButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onMoveDownClick();
         }
      });
      refreshButton = new ToolButton("refresh");
      xTopPanel.add(refreshButton);
      refreshButton.setToolTipText(Common.getStr("DevTab.refresh"));
      refreshButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            refreshPanel();
         }
      });
      modeNormalButton = new ToolButton("mng-normal");
      xTopPanel.add(modeNormalButton);
      modeNormalButton.setToolTipText(Common.getStr("HwTab.SetMode.Normal"));
      modeNormalButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onSetDevModeClick(MngState.NORMAL);
         }
      });
      modeLockButton = new ToolButton("mng-lock");
      xTopPanel.add(modeLockButton);
      modeLockButton.setToolTipText(Common.getStr("HwTab.SetMode.Locked"));
      modeLockButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onSetDevModeClick(MngState.LOCKED);
         }
      });
      modeUnlockButton = new ToolButton("mng-unlock");
      xTopPanel.add(modeUnlockButton);
      modeUnlockButton.setToolTipText(Common.getStr("HwTab.SetMode.Unlocked"));
      modeUnlockButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onSetDevModeClick(MngState.UNLOCKED);
         }
      });
      rebootControllerButton = new ToolButton("reboot-controller");
      xTopPanel.add(rebootControllerButton);
      rebootControllerButton.setToolTipText(Common.getStr("HwTab.Button.ReloadController"));
      // The reboot button is hidden without the USER_T_HW_MODE flag.
      rebootControllerButton.setVisible(ActiveUser.getFlag("USER_T_HW_MODE"));
      rebootControllerButton.addActionListener(e ->onRebootControllerClick());
      // The single-pass button exists only when SALTO_SHIP_ENABLED or APERIO_LOCKS_ENABLED is 1;
      // otherwise the field stays null.
      if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1 || Globals.get().getInt("APERIO_LOCKS_ENABLED") == 1) {
         allowSinglePassButton = new ToolButton("allowpass");
         xTopPanel.add(allowSinglePassButton);
         allowSinglePassButton.setToolTipText(Common.getStr("HwTab.AllowSinglePass"));
         allowSinglePassButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
               onSinglePassClick();
            }
         });
      }
      // The direction buttons pass code 2 for B and code 1 for A to onAllowSinglePassClick.
      if (Globals.get().getInt("MISC_HWTAB_ALLOWPASS_BUTTONS") > 0) {
         allowSinglePassBButton = new ToolButton("allowentry");
         xTopPanel.add(allowSinglePassBButton);
         allowSinglePassBButton.setToolTipText(Common.getStr("HwTab.AllowSinglePass.B"));
         allowSinglePassBButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
               onAllowSinglePassClick(2);
            }
         });
         allowSinglePassAButton = new ToolButton("allowexit");
         xTopPanel.add(allowSinglePassAButton);
         allowSinglePassAButton.setToolTipText(Common.getStr("HwTab.AllowSinglePass.A"));
         allowSinglePassAButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
               onAllowSinglePassClick(1);
            }
         });
      }
      collisionButton = new ToolButton("showerr");
      xTopPanel.add(collisionButton);
      collisionButton.setToolTipText(Common.getStr("DevTab.showCollisions"));
      collisionButton.setEnabled(false);
      collisionButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onCollisionClick();
         }
      });
      systemLogButton = new ToolButton("send-ntfy");
      xTopPanel.add(systemLogButton);
      systemLogButton.setToolTipText(Common.getStr("SystemLog.ToolTipButton"));
      systemLogButton.addActionListener(e -> onSystemLogClick());
      // Shown only when the system log repository has entries; refreshPanel repeats this check.
      systemLogButton.setVisible(RepositoryProvider.getInstance().getRepository(SystemLogRepo.class).haveLogs());

      // Must run after every toolbar button has been created, since it positions all of them.
      updateToolbar();
      // ... CENTER PANEL =================================================================
      JPanel xPanel1 = new JPanel();      // Center panel
      xPanel1.setBorder(new EmptyBorder(0, 5, 0, 0));
      xPanel1.setLayout(new BorderLayout());
      hwTree = new HwTree(hwDataHolder, true);
      hwTree.setBorder(new EmptyBorder(10, 5, 5, 5));
      hwTree.setMultiplySelectionAllowed(true);
      xPanel1.add(hwTree, BorderLayout.CENTER);
      // The callback is ignored while suppressMod is set; see that field.
      hwTree.addSelectionListener(xSelection -> {
         if (!suppressMod) onSelectionChange();
      });
      // ... RIGHT PANEL ==================================================================
      JPanel xPanel2 = new JPanel();      // East control panel
      xPanel2.setLayout(new GridBagLayout());
      xPanel2.setPreferredSize(new Dimension(530, 1000));
      connectionPanel = new JPanel();
      connectionPanel.setBorder(new EmptyBorder(3, 5, 3, 5));
      connectionPanel.setLayout(new GridBagLayout());
      connectionPanel.setSize(510, 75);
      xPanel2.add(connectionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      qualLabel = new JLabel();
      connectionPanel.add(qualLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      qualBar = new ConnQualBar();
      connectionPanel.add(qualBar, new GridBagConstraints(1, 0, 1, 1, 2.0, 0.0,
              GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 40, 0, 5), 0, 0));
      statusLabel = new JLabel(Common.getStr("HwTab.State"));
      connectionPanel.add(statusLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      statusBar = new JTextField();
      statusBar.setEditable(false);
      connectionPanel.add(statusBar, new GridBagConstraints(1, 1, 1, 1, 2.0, 0.0,
              GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 40, 0, 5), 0, 0));
      // device parameters panel ................................
      EntityNotifier.Callback<JTristateCheckBox.State> xTristateListenerDoesNotAffectServer = (e->onItemParamModified(false));
      paramPanel = new JPanel();
      Border innerBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
      Border outerBorder = BorderFactory.createTitledBorder(new FlatBorder(), Common.getStr("HwTab.ParamPanel.Title"));
      Border compoundBorder = BorderFactory.createCompoundBorder(outerBorder, innerBorder);
      paramPanel.setBorder(compoundBorder);
      paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.Y_AXIS));
      xPanel2.add(paramPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      paramPanelTabs = new JTabbedPane();
      // The minimum size keeps the tab area from collapsing when tabs are added or removed.
      paramPanelTabs.setSize(497, 360);
      paramPanelTabs.setMinimumSize(new Dimension(497, 360));
      paramPanel.add(paramPanelTabs);
      // Created before the change-parent listener below, which passes it on as the parent audit
      // point.
      commonAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, "HwTab.ParamPanel.Acs", auditPoint);
      JPanel paramPanelAccsTab = new JPanel();
      paramPanelAccsTab.setLayout(new GridBagLayout());
      paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Acs"), paramPanelAccsTab);
      // security profile tab
      paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.SecurityProfile"),
           paramPanelProfileTab = new PanelProfileTab(auditPoint));
      //alarm line tab
      AuditPoint alarmAuditPoint = AuditPoint.createNonNull(
         AuditPointType.SUB_TAB,
         "AlarmLineTabPanel.Name",
         auditPoint
      );
      alarmLineTabPanel = new AlarmLineTabPanel();
      alarmLineTabModel = new AlarmLineTabModel(
         alarmAuditPoint,
         RepositoryProvider.getInstance().getRepository(AlarmLineRepository.class)
      );
      // Alarm-line form edits enable Apply without setting the server flag.
      Runnable formChangeCallback = () -> setModified(true);
      alarmLineTabPresenter = AlarmLineTabPresenter.init(
           alarmLineTabModel, 
           alarmLineTabPanel, 
           formChangeCallback
      );
      // Its changes use the shared server-affecting listener.
      paramPanelAccessTab = new PanelAccessTab(hwDataHolder);
      paramPanelAccessTab.addActionListener(actionListenerAffectsServer);
      paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Access"), paramPanelAccessTab);

      // Built here but attached only by updateInfoTabVisibility.
      controllerInfoTabPanel = new ControllerInfoTabPanel();
      controllerInfoTabScrollPane = new JScrollPane(controllerInfoTabPanel);
      controllerInfoTabScrollPane.getVerticalScrollBar().setUnitIncrement(16);
      controllerInfoRepository = RepositoryProvider.getInstance().getRepository(ControllerInfoRepository.class);
      controllerInfoTabModel = new ControllerInfoTabModel();
      ControllerInfoTabPresenter.init(controllerInfoTabModel, controllerInfoTabPanel);
      
      // ACS TAB ITEMS ............................................................................
      parentLabel = new JLabel();
      paramPanelAccsTab.add(parentLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      parentField = new JTextField();
      parentField.setEditable(false);
      parentField.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(parentField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      chaParentButton = new JButton("...");
      chaParentButton.setPreferredSize(new Dimension(40, 20));
      paramPanelAccsTab.add(chaParentButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
      chaParentButton.setToolTipText(Common.getStr("HwTab.ParamPanel.Acs.ChaParent"));
      chaParentButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onChangeParentClick(commonAuditPoint);
         }
      });
      // device name
      nameValLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.Name.Dev"));
      paramPanelAccsTab.add(nameValLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      // Limited to 50 characters, the same limit addItemImpl enforces for new names.
      nameValField = new RestrictedField(50);
      nameValField.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(nameValField, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // zone A selector
      JLabel xLabelA = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.ZoneA"));
      paramPanelAccsTab.add(xLabelA, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      JPanel xZoneAPanel = new JPanel();
      xZoneAPanel.setLayout(new GridBagLayout());
      zoneSelectorA = new JComboBox<>();
      zoneSelectorA.setPreferredSize(new Dimension(0, 20));
      // Editable so a new zone can be typed; processZoneChanges creates it on save.
      zoneSelectorA.setEditable(true);
      zoneSelectorA.addActionListener(actionListenerAffectsServer);
      xZoneAPanel.add(zoneSelectorA, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      // Zone help buttons exist only in the Russian interface.
      if ("ru".equals(Common.getLanguage())) {
         HelpButton zoneAHelp = new HelpButton("", Common.createImageIcon("icon-tab-hwtab-help-zonea.gif"));
         zoneAHelp.setPreferredSize(new Dimension(20, 20));
         xZoneAPanel.add(zoneAHelp, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                 GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
      }
      paramPanelAccsTab.add(xZoneAPanel, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // zone B selector
      JLabel xLabelB = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.ZoneB"));
      paramPanelAccsTab.add(xLabelB, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      JPanel xZoneBPanel = new JPanel();
      xZoneBPanel.setLayout(new GridBagLayout());
      zoneSelectorB = new JComboBox<>();
      zoneSelectorB.setPreferredSize(new Dimension(0, 20));
      zoneSelectorB.setEditable(true);
      zoneSelectorB.addActionListener(actionListenerAffectsServer);
      xZoneBPanel.add(zoneSelectorB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      if ("ru".equals(Common.getLanguage())) {
         HelpButton zoneBHelp = new HelpButton("", Common.createImageIcon("icon-tab-hwtab-help-zoneb.gif"));
         zoneBHelp.setPreferredSize(new Dimension(20, 20));
         xZoneBPanel.add(zoneBHelp, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                 GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
      }
      paramPanelAccsTab.add(xZoneBPanel, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // link type selector
      linkTypeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType"));
      paramPanelAccsTab.add(linkTypeLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      // Created before the link-type combo, because LinkTypeSelector forwards items and listeners
      // to it.
      modelSelector = new FilterableComboBox();
      linkTypeSelector = new LinkTypeSelector(modelSelector);
      linkTypeSelector.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(linkTypeSelector, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // Also runs when only the model changes, because LinkTypeSelector registers the listener on
      // both combos. The tab area is resized to its preferred height because the set of visible
      // rows changes.
      linkTypeSelector.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            updateLinkFieldsVisibility();
            HwTabV2.this.onItemParamModified(true);
            paramPanelTabs.setSize(
               paramPanelTabs.getMinimumSize().width,
               paramPanelTabs.getPreferredSize().height
            );
         }
      });
      // LINK FIELDS ......................................................................
      // eth A line model selector
      modelLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.EthActive.Model"));
      // Rows 5 to 8 of this grid are shared by fields of different link types. Correct layout
      // relies on updateLinkFieldsVisibility keeping just one field per row visible.
      paramPanelAccsTab.add(modelLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      modelSelector.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(modelSelector, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // eth FT channel - COM port
      channelLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.Ft.Channel"));
      paramPanelAccsTab.add(channelLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      channelSelector = new FilterableComboBox();
      channelSelector.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(channelSelector, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // Filled before the listener is attached, so the initial items do not mark the panel
      // modified.
      fillChannelSelector();
      channelSelector.addActionListener(actionListenerAffectsServer);
      // eth ip address
      ipLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.Eth.Ip"));
      paramPanelAccsTab.add(ipLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      JPanel xIpAndPortPanel = new JPanel();
      xIpAndPortPanel.setLayout(new GridBagLayout());
      ipField = new IpV4TextField();
      ipField.setPreferredSize(new Dimension(150, 20));
      StdTextPopupMenu.addPopupMenuTo(ipField);
      xIpAndPortPanel.add(ipField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      // Each text change updates the error outline and marks a server-affecting edit.
      ipField.getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
           updateIpFieldBorder();
           HwTabV2.this.onItemParamModified(true);
         }
         @Override
         public void removeUpdate(DocumentEvent e) {
           updateIpFieldBorder();
           HwTabV2.this.onItemParamModified(true);
         }
         @Override
         public void changedUpdate(DocumentEvent e) {
         }
      });
      // eth port
      portLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.EthActive.Port"));
      xIpAndPortPanel.add(portLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
      portField = NumberTextField.getPortTextField();
      portField.setPreferredSize(new Dimension(50, 20));
      portField.setMinimumSize(new Dimension(50, 20));
      xIpAndPortPanel.add(portField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
      portField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      paramPanelAccsTab.add(xIpAndPortPanel, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // eth serial number
      snLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.EthActive.Serial"));
      paramPanelAccsTab.add(snLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      snField = new TextFieldWithContextMenu();
      snField.setPreferredSize(new Dimension(100, 20));
      paramPanelAccsTab.add(snField, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      snField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      // Example: "00A1B2C3" passes, while seven digits or a non-hex character fail. panelToDbImpl
      // stores the text upper-cased.
      snValidator = new RegexTextFieldValidator(Pattern.compile("[0-9a-fA-F]{8}"));
      snValidator.bindTo(snField);
      //SOAA lock ID field
      soaaLockIdLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.SOAA.LockId"));
      paramPanelAccsTab.add(soaaLockIdLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      soaaLockIdField = new TextFieldWithContextMenu();
      soaaLockIdField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      paramPanelAccsTab.add(soaaLockIdField, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // Lock ids are accepted from 1 to 65535.
      soaaLockIdFieldValidator = new IntValueTextFieldValidator();
      soaaLockIdFieldValidator.setMin(1L);
      soaaLockIdFieldValidator.setMax(65535L);
      soaaLockIdFieldValidator.bindTo(soaaLockIdField);
      //NfcTerminal type combo
      nfcTerminalTypeLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.NfcTerminal.Type"));
      paramPanelAccsTab.add(nfcTerminalTypeLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      nfcTerminalTypeCombo = new FilterableComboBox();
      nfcTerminalTypeCombo.setEditable(false);
      nfcTerminalTypeCombo.addItem(NfcTerminalType.ONLINE);
      nfcTerminalTypeCombo.addItem(NfcTerminalType.OFFLINE);
      nfcTerminalTypeCombo.addItem(NfcTerminalType.PAYDESK_ONLINE);
      // A combo change fires a DESELECTED and a SELECTED event. Ignoring the first makes each
      // change count once.
      nfcTerminalTypeCombo.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.DESELECTED) {
               return;
            }
            onItemParamModified(true);
         }
      });
      paramPanelAccsTab.add(nfcTerminalTypeCombo, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // eth A line AP selector
      apLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.EthActive.Ap"));
      paramPanelAccsTab.add(apLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      apSelector = new FilterableComboBox();
      apSelector.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(apSelector, new GridBagConstraints(1, 7, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      fillApSelector();
      apSelector.addActionListener(actionListenerAffectsServer);
      // The timezone is editable only when the first access point is chosen. The items are 1 to 4,
      // so item 1 corresponds to LINKPARAM2 "0", the same rule dbToPanel applies when it loads an
      // Ethernet device.
      apSelector.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            if (!isIgnoreTimezoneSelectionChange) {
               timezoneCombo.setEnabled((((int) apSelector.getSelectedItem()) == 1));
            }
         }
      });
      // ft bus address selector
      busAddrLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.BusAddr"));
      paramPanelAccsTab.add(busAddrLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      busAddrSelector = new FilterableComboBox();
      busAddrSelector.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(busAddrSelector, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // Filled with bus addresses 1 to 255 before the listener is attached.
      fillBusAddrSelector();
      busAddrSelector.addActionListener(actionListenerAffectsServer);
      // basic IP login
      basIpLoginLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.BasIp.Login"));
      paramPanelAccsTab.add(basIpLoginLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      basIpLoginField = new TextFieldWithContextMenu();
      basIpLoginField.setPreferredSize(new Dimension(0, 20));
      basIpLoginField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      paramPanelAccsTab.add(basIpLoginField, new GridBagConstraints(1, 7, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // basic IP password
      basIpPasswordLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.BasIp.Password"));
      paramPanelAccsTab.add(basIpPasswordLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      basIpPasswordField = new JPasswordField();
      basIpPasswordField.setPreferredSize(new Dimension(0, 20));
      basIpPasswordField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      paramPanelAccsTab.add(basIpPasswordField, new GridBagConstraints(1, 8, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // TrueIP password
      trueIpPasswordLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Password"));
      paramPanelAccsTab.add(trueIpPasswordLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      JPanel xTrueIpPasswordPanel = new JPanel();
      xTrueIpPasswordPanel.setLayout(new GridBagLayout());
      trueIpPasswordField = new JPasswordField();
      trueIpPasswordField.setPreferredSize(new Dimension(0, 20));
      trueIpPasswordField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      xTrueIpPasswordPanel.add(trueIpPasswordField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      trueIpPasswordHelpButton = new HelpButton(
         Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Password.Hint"), null);
      xTrueIpPasswordPanel.add(trueIpPasswordHelpButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
      paramPanelAccsTab.add(xTrueIpPasswordPanel, new GridBagConstraints(1, 7, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // TrueIP command side
      JPanel xTrueIpSidePanel = new JPanel();
      xTrueIpSidePanel.setLayout(new GridBagLayout());
      trueIpSideLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Side"));
      paramPanelAccsTab.add(trueIpSideLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      trueIpSideComboBox = new FilterableComboBox();
      trueIpSideComboBox.setPreferredSize(new Dimension(0, 20));
      for (TrueIpSide side: TrueIpSide.values()) {
         trueIpSideComboBox.addItem(side);
      }
      trueIpSideComboBox.addItemListener(e -> onItemParamModified(true));
      xTrueIpSidePanel.add(trueIpSideComboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      trueIpSideHelpButton = new HelpButton(
         Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Side.Hint"), null);
      xTrueIpSidePanel.add(trueIpSideHelpButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
      paramPanelAccsTab.add(xTrueIpSidePanel, new GridBagConstraints(1, 8, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

      // Reacts only to SELECTED events and uses updateApplyButtonOnModification, so BEWARD combo
      // changes enable Apply without rebuilding the panel.
      bewardItemListener = new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent itemEvent) {
            if (itemEvent != null) {
               if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                  updateApplyButtonOnModification(true);
               } else {
                  return;
               }
            }
         }
      };

      // beward terminal
      bewardServerLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.Beward.Terminal"));
      bewardServersComboBox = new FilterableComboBox();
      bewardServersComboBox.setPreferredSize(new Dimension(0, 20));
      // The CCTV server list is reloaded before the BEWARD combo is filled from it.
      CCTVServersManager.get().reload();
      fillBewardChannelsSelector();
      bewardServersComboBox.addItemListener(bewardItemListener);

      // beward passing side
      bewardPassSideLabel = new JLabel(Common.getStr("HwTab.ParamPanel.PassSide"));
      bewardPassSideComboBox = new FilterableComboBox(PassSide.values());
      bewardPassSideComboBox.setPreferredSize(new Dimension(0, 20));
      bewardPassSideComboBox.addItemListener(bewardItemListener);

      // add beward elements to panel
      paramPanelAccsTab.add(bewardServerLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      paramPanelAccsTab.add(bewardServersComboBox, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      paramPanelAccsTab.add(bewardPassSideLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      paramPanelAccsTab.add(bewardPassSideComboBox, new GridBagConstraints(1, 7, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

      // timezone selector
      timeZoneLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.TimeZone"));
      paramPanelAccsTab.add(timeZoneLabel, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      timezoneCombo = new SpnxTimezoneCombo();
      timezoneCombo.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(timezoneCombo, new GridBagConstraints(1, 10, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // Outside dbToPanel loading, any timezone change is a server-affecting edit. For FT links it
      // also sets isTimeZoneModified, because saving an FT timezone rewrites every FT device on
      // the same channel in panelToDbImpl and needs confirmation.
      timezoneCombo.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            if (!isIgnoreTimezoneSelectionChange) {
               if (linkTypeSelector.getSelectedItem() == DeviceLinkDataHolder.LinkType.FT) {
                  isTimeZoneModified = true;
                  setModified(true);
               }
               onItemParamModified(true);
            }
         }
      });
      // disabled until the AP selection enables it
      timezoneCombo.setEnabled(false);
      // AperioHub - Lock ID field
      doorIDLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.AperioHub.LockID"));
      paramPanelAccsTab.add(doorIDLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      doorIDField = new TextFieldWithContextMenu();
      doorIDField.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(doorIDField, new GridBagConstraints(1, 7, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      doorIDField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      // NfcTerminal ID field
      nfcTerminalIdLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.LinkType.NfcTerminal.Id"));
      paramPanelAccsTab.add(nfcTerminalIdLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      nfcTerminalIdField = new TextFieldWithContextMenu();
      nfcTerminalIdField.setPreferredSize(new Dimension(0, 20));
      nfcTerminalIdField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      paramPanelAccsTab.add(nfcTerminalIdField, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // Trims and upper-cases the text, requires exactly 16 characters and accepts it only if
      // hexStringToBytes yields 8 bytes. For example, "0123456789abcdef" passes and "0123" fails.
      // Conversion errors count as invalid.
      nfcTerminalIdFieldValidator = new AbstractTextFieldValidator() {
         @Override
         public boolean validate(String value) {
            value = value.trim();
            value = value.toUpperCase();
            if (value == null) {
               return false;
            }
            if (value.length() != 16) {
               return false;
            }
            try {
               byte[] id = Common.hexStringToBytes(value);
               if (id == null) {
                  return false;
               } else {
                  if (id.length == 8) {
                     return true;
                  } else {
                     return false;
                  }
               }
            } catch (Exception ex) {
               return false;
            }
         }
      };
      nfcTerminalIdFieldValidator.bindTo(nfcTerminalIdField);
      // perim check
      perimCheck = new JTristateCheckBox(Common.getStr("HwTab.ParamPanel.Acs.PerimCheck"));
      // Added to the panel only with the worktime or school module licensed. The check box exists
      // regardless, and panelToDbImpl saves its state either way.
      if (ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME)      // shown only if the worktime or school module is licensed
              || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL)) {
         paramPanelAccsTab.add(perimCheck, new GridBagConstraints(0, 11, 3, 1, 1.0, 0.0,
                 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      }
      perimCheck.addEntityListener(xTristateListenerDoesNotAffectServer);
      // disabled check
      JPanel xDisabledPanel = new JPanel();
      xDisabledPanel.setLayout(new GridBagLayout());
      disabledCheck = new JTristateCheckBox(Common.getStr("HwTab.ParamPanel.Acs.DisabledCheck"));
      xDisabledPanel.add(disabledCheck, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      // Disabling a device is a server-affecting edit, unlike the perimeter flag.
      disabledCheck.addEntityListener(e -> onItemParamModified(true));
      disabledHelp = new HelpButton(Common.getStr("HwTab.ParamPanel.Acs.DisabledCheckHelp"));
      disabledHelp.setPreferredSize(new Dimension(20, 20));      
      paramPanelAccsTab.add(xDisabledPanel, new GridBagConstraints(0, 12, 3, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      // Filler cell with full weight that pushes the rows to the top.
      paramPanelAccsTab.add(new JPanel(), new GridBagConstraints(0, 13, 3, 1, 1.0, 1.0,
              GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      // The Spec tab exists only when HWTAB_SHOW_PINS is positive. The pin check boxes are created
      // anyway and always saved.
      if (Globals.get().getInt("HWTAB_SHOW_PINS") > 0) {
         paramPanelSpecTab = new JPanel();
         paramPanelSpecTab.setLayout(null);
         paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.SpecRules"), paramPanelSpecTab);
      }
      int yInPanel = 10;
      pinMagicA = new JTristateCheckBox(Common.getStr("HwTab.ParamPanel.SpecRules.PinMagicA"));
      if (paramPanelSpecTab != null) {
        paramPanelSpecTab.add(pinMagicA);
      }
      pinMagicA.setBounds(8, yInPanel, 430, 20);
      pinMagicA.addEntityListener(xTristateListenerDoesNotAffectServer);
      yInPanel += 25;
      pinMagicB = new JTristateCheckBox(Common.getStr("HwTab.ParamPanel.SpecRules.PinMagicB"));
      if (paramPanelSpecTab != null) {
        paramPanelSpecTab.add(pinMagicB);
      }
      pinMagicB.setBounds(8, yInPanel, 430, 20);
      pinMagicB.addEntityListener(xTristateListenerDoesNotAffectServer);
      // CCTV TAB ITEMS ............................................................................
      yInPanel = 10;
      // create CCTV tab and CCTV sub-tabs
      paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Cctv"), paramPanelCctvTabs = new JTabbedPane());
      cctvTabAttached = true;
      AuditPoint cctvAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, "HwTab.ParamPanel.Cctv", auditPoint);
      paramPanelCctvTabs.add(Common.getStr("HwTab.ParamPanel.Cctv.Cam.A"), paramPanelCctvTabA = new JPanel());
        paramPanelCctvTabA.setLayout(null);
      cctvAAuditPoint = AuditPoint.createNonNull(
        AuditPointType.SUB_TAB,
        "HwTab.ParamPanel.Cctv.Cam.A",
        cctvAuditPoint
      );
      paramPanelCctvTabs.add(Common.getStr("HwTab.ParamPanel.Cctv.Cam.B"), paramPanelCctvTabB = new JPanel());
        paramPanelCctvTabB.setLayout(null);
      cctvBAuditPoint = AuditPoint.createNonNull(
         AuditPointType.SUB_TAB,
         "HwTab.ParamPanel.Cctv.Cam.B",
         cctvAuditPoint
      );
      // Biometrics tab is attached only if integrations are enabled for both readers
      if (biometricsHwTabA.isAnyIntegrationEnabled(linkTypeSelector.getSelectedItem())
            && biometricsHwTabB.isAnyIntegrationEnabled(linkTypeSelector.getSelectedItem()) ) {
         paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Biometrics"), paramPanelBiometricsTabs);
         isBiometricsPaneAttached = true;
      } else {
         isBiometricsPaneAttached = false;
      }
      biometricsAuditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, "HwTab.ParamPanel.Biometrics",auditPoint);
      // Reader edits can arrive while dbToPanel holds suppressUpdateControlsState. It is lifted
      // for the call so the modified state shows immediately, then restored. A report of no change
      // clears the modified state instead of setting it.
      biometricsHwTabA.addEntityListener(changed -> {
         boolean suppressed = suppressUpdateControlsState;
         suppressUpdateControlsState = false;
         if (changed) {
            onItemParamModified(true);
         } else {
            setModified(false);
         }
         suppressUpdateControlsState = suppressed;
      });
      biometricsHwTabB.addEntityListener(changed -> {
         boolean suppressed = suppressUpdateControlsState;
         suppressUpdateControlsState = false;
         if (changed) {
            onItemParamModified(true);
         } else {
            setModified(false);
         }
         suppressUpdateControlsState = suppressed;
      });
      paramPanelBiometricsTabs.add(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderA"), biometricsHwTabA);
      paramPanelBiometricsTabs.add(Common.getStr("HwTab.ParamPanel.Biometrics.ReaderB"), biometricsHwTabB);

      // Initial barcode tab state; updateControlsState revises it for each selection.
      if (Globals.get().getInt("MISC_MOXA_ENABLED") > 0) {
         paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Barcode"), paramPanelBarcode);
         isBarcodePaneAttached = true;
      } else isBarcodePaneAttached = false;

      barcodeHwPanelA.addNotifierListener(callback);
      barcodeHwPanelB.addNotifierListener(callback);
      paramPanelBarcode.add(Common.getStr("HwTab.ParamPanel.Barcode.ReaderA"), barcodeHwPanelA);
      paramPanelBarcode.add(Common.getStr("HwTab.ParamPanel.Barcode.ReaderB"), barcodeHwPanelB);


      // create NFC terminal tab panel
      nfcTerminalParamPanel = new JPanel(new GridBagLayout());
      // exptime check (add to top)
      nfcTerminalParamPanelExptimeCheckLabel = new JLabel(Common.getStr("HwTab.ParamPanel.NfcTerminal.ExptimeCheck"));
      // The value is hours, bounded by the literal limits given here. It is converted from and to
      // the stored seconds on load and save.
      nfcTerminalParamPanelExptimeCheckField = new NumberTextField(0, 0x00091a2b);
      nfcTerminalParamPanelExptimeCheckField.setPreferredSize(new Dimension(0, 20));
      nfcTerminalParamPanelExptimeCheckField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
      nfcTerminalParamPanel.add(nfcTerminalParamPanelExptimeCheckLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      nfcTerminalParamPanel.add(nfcTerminalParamPanelExptimeCheckField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // operator response time
      nfcTerminalParamPanelOperatorResponseTimeEditor = new RangeValueEditor(
              0x208,
              Common.getStr("HwTab.ParamPanel.NfcTerminal.OperatorResponseTime"),
              Common.getStr("Common.time.preferred.s"),
              3000,
              60000,
              3.0,
              60.0,
              null,
              Common.getStr("DeviceConfEditor.Param.52.value60000") 
      );
      nfcTerminalParamPanelOperatorResponseTimeEditor.setUnitIncrement(10);
      nfcTerminalParamPanelOperatorResponseTimeEditor.setValue(3000);
      nfcTerminalParamPanelOperatorResponseTimeEditor.setPreferredSize(new Dimension(25, 40));
      nfcTerminalParamPanelOperatorResponseTimeEditor.addEntityListener(
         iNewValue -> onItemParamModified(true)
      );
      nfcTerminalParamPanel.add(nfcTerminalParamPanelOperatorResponseTimeEditor, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1, 0.0, 0.1,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      // fill remaining space
      nfcTerminalParamPanel.add(new JPanel(), new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0,
              GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      // side parameters editor
      AuditPoint sideParamAuditPoint = AuditPoint.createNonNull(
         AuditPointType.SUB_TAB,
         "HwTab.ParamPanel.SideParam",
         auditPoint
      );
      // Fits the editor to its container: width is parent width minus 20, height is the smaller of
      // its own preferred height and parent height minus 20. Example: parent 480 by 300 and own
      // preference 400 by 500 give 460 by 280.
      sideParamEditor = new SideParamValuesEditor(sideParamAuditPoint, SideParamType.TableId.DEVICE) {
         @Override
         public Dimension getPreferredSize() {
            Container parent = getParent();
            if (parent == null) {
               return super.getPreferredSize();
            }
            Dimension s1 = super.getPreferredSize();
            Dimension s2 = parent.getSize();
            return new Dimension(s2.width - 20, Math.min(s1.height, s2.height - 20));
         }
      };
      sideParamEditor.setLabelsAlignment(SideParamValuesEditor.LabelsAlignment.RIGHT);
      sideParamEditor.setIsVerticalAlignment(true);
      sideParamEditor.addChangeListener(e -> setModified(true));
      sideParamEditor.setLabelsWidth(75);
      sideParamEditor.setEditorsWidth(340);
      sideParamEditor.getScroll().setBorder(null);
      // Disable horizontal scrollbar
      sideParamEditor.getScroll().setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      sideParamEditor.getScroll().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      // Add minor right margin to add place for vertical scrollbar
      sideParamEditor.getContent().setBorder(new EmptyBorder(0, 0, 0, 15));
      // After a resize, the enclosing panel is laid out again, and the view scrolls down to keep
      // the focused editor visible.
      sideParamEditor.setResizeCallback(cursorPosition -> {
            // relayout the enclosing panel after the editor has been resized
            sideParamEditorPanel.revalidate();
            sideParamEditorPanel.repaint();
            // scroll down to the focused element if it went below the visible area
            if (cursorPosition.isPresent()) {
               JScrollPane scroll = sideParamEditor.getScroll();
               if (scroll != null) {
                  int currentValue = scroll.getVerticalScrollBar().getValue();
                  // Only scrolls downwards. Example: cursor at 600 and scroll value 200 give
                  // 600-247 = 353, so the bar moves to 353. Cursor at 300 gives 53, below the
                  // current 200, so nothing moves.
                  int newValue = cursorPosition.get() - 247;
                  if (currentValue < newValue) {
                     scroll.getVerticalScrollBar().setValue(newValue);
                  }
               }
            }
      });
      sideParamEditorPanel = new JPanel(new GridBagLayout());
      sideParamEditorPanel.add(sideParamEditor, new GridBagConstraints(0, 0, 1, 1, 1, 1,
         GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      // When side parameter types change, the editor reloads for the single selected device, or
      // with -1 otherwise. updateControlsState then adds or removes the side parameter tab.
      SideParamTypesHolder.get().addChangeListener(e -> {
         if (selectionKind == SelectionKind.SINGLE_DEV) {
            sideParamEditor.load(currentItems[0].getId());
         } else {
            sideParamEditor.load(-1);
         }
         updateControlsState();
      });
      // VIDEO CHANNEL EDITOR TAB A ITEMS...................................................................................................
      Vector<CCTVServer.CCTVServerType> videoSystemTypes = new Vector<>();
      videoSystemTypes.add(CCTVServer.CCTVServerType.NOT_SELECTED);
      videoSystemTypes.addAll(CCTVServersManager.get().getAllTypes());
      videoChannelEditorA = new VChannelSelector();
      videoChannelEditorA.setLocation(10, 10);
      videoChannelEditorA.setSize(465, 400);
      videoChannelEditorA.setEnabledTypes(videoSystemTypes);
      videoChannelEditorA.setShowLpr(true);
      videoChannelEditorA.setShowDevlineArchiveChannelSelector(true);
      paramPanelCctvTabA.add(videoChannelEditorA);
      thermalFieldListener = () -> updateApplyButtonOnModification(true);
      // Fixed format for tenths of a degree; see the temperatureFormat field.
      temperatureFormat = NumberFormat.getInstance(Locale.ROOT);
      temperatureFormat.setMinimumFractionDigits(1);
      temperatureFormat.setMaximumFractionDigits(1);
      temperatureFormat.setMinimumIntegerDigits(2);
      temperatureFormat.setMaximumIntegerDigits(2);

      frVerificationACheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.FR.VerificationEnabledCheck"));
      frIdentificationACheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.FR.IdentificationEnabledCheck"));

      thermalMonACheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.MonEnabled"));
      // HTML paragraph with a fixed width so the long hint wraps in the tooltip.
      thermalMonACheck.setToolTipText(String.format(
              "<html><p width=\"350\">%s</p><html>",
              Common.getStr("HwTab.ParamPanel.Cctv.Thermal.MonEnabled.Hint")));

      thermalMonAWarnLbl = new JLabel(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.WarnThreshold"));
      thermalMonAAlertLbl = new JLabel(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.AlertThreshold"));

      thermalMonAWarnThresholdTF = new TemperatureFormattedField();
      thermalMonAAlertThresholdTF = new TemperatureFormattedField();

      // Keeps the threshold rows visible only while thermal monitoring is checked. The modified
      // state is handled by the separate thermalChecksListener.
      thermalMonACheck.addItemListener(item -> {
         int state = item.getStateChange();
         if (state == ItemEvent.SELECTED || state == ItemEvent.DESELECTED) {
            boolean isSelected = state == ItemEvent.SELECTED;
            thermalMonAWarnLbl.setVisible(isSelected);
            thermalMonAAlertLbl.setVisible(isSelected);
            thermalMonAWarnThresholdTF.setVisible(isSelected);
            thermalMonAAlertThresholdTF.setVisible(isSelected);
         }
      });

      thermalMonAWarnThresholdTF.addNotifierListener(thermalFieldListener);
      thermalMonAAlertThresholdTF.addNotifierListener(thermalFieldListener);

      // VIDEO CHANNEL EDITOR TAB B ITEMS...................................................................................................
      videoChannelEditorB = new VChannelSelector();
      videoChannelEditorB.setLocation(10, 10);
      videoChannelEditorB.setSize(465, 400);
      videoChannelEditorB.setEnabledTypes(videoSystemTypes);
      videoChannelEditorB.setShowLpr(true);
      videoChannelEditorB.setShowDevlineArchiveChannelSelector(true);
      paramPanelCctvTabB.add(videoChannelEditorB);
      frVerificationBCheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.FR.VerificationEnabledCheck"));
      frIdentificationBCheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.FR.IdentificationEnabledCheck"));

      thermalMonBCheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.MonEnabled"));
      thermalMonBCheck.setToolTipText(String.format(
              "<html><p width=\"350\">%s</p><html>",
              Common.getStr("HwTab.ParamPanel.Cctv.Thermal.MonEnabled.Hint")));
      thermalMonBWarnLbl = new JLabel(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.WarnThreshold"));
      thermalMonBAlertLbl = new JLabel(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.AlertThreshold"));
      thermalMonBWarnThresholdTF = new TemperatureFormattedField();
      thermalMonBAlertThresholdTF = new TemperatureFormattedField();
      thermalMonBCheck.addItemListener(item -> {
         int state = item.getStateChange();
         if (state == ItemEvent.SELECTED || state == ItemEvent.DESELECTED) {
            boolean isSelected = state == ItemEvent.SELECTED;
            thermalMonBWarnLbl.setVisible(isSelected);
            thermalMonBAlertLbl.setVisible(isSelected);
            thermalMonBWarnThresholdTF.setVisible(isSelected);
            thermalMonBAlertThresholdTF.setVisible(isSelected);
         }
      });
      thermalMonBWarnThresholdTF.addNotifierListener(thermalFieldListener);
      thermalMonBAlertThresholdTF.addNotifierListener(thermalFieldListener);

      // Editor changes raise both the video and the face flags, so the save posts a frames-grabber
      // sync and rechecks face data.
      videoChannelEditChangeListener = () -> {
         onItemParamModified(true);
         isVideoChannelModified = true;
         isFrParamModified = true;
      };
      videoChannelEditorA.addNotifierListener(videoChannelEditChangeListener);
      videoChannelEditorB.addNotifierListener(videoChannelEditChangeListener);
      // FR checkboxes
      frChecksListener = event -> {
         onItemParamModified(true);
         isFrParamModified = true;
      };
      frVerificationACheck.addItemListener(frChecksListener);
      frIdentificationACheck.addItemListener(frChecksListener);
      frVerificationBCheck.addItemListener(frChecksListener);
      frIdentificationBCheck.addItemListener(frChecksListener);

      // Toggling thermal monitoring is a server-affecting edit.
      thermalChecksListener = event -> {
         onItemParamModified(true);
      };
      thermalMonACheck.addItemListener(thermalChecksListener);
      thermalMonBCheck.addItemListener(thermalChecksListener);



      // Switching FACE_TVA_ON changes which face-recognition check boxes are shown, so the
      // controls are rebuilt.
      Globals.get().addEntityListener(param -> {
         if ("FACE_TVA_ON".equals(param)) {
            updateControlsState();
         }
      });

      // PARAMETER PANEL BUTTONS ..............................................................
      JPanel buttonPanel = new JPanel();
      buttonPanel.setSize(500, 30);
      paramPanel.add(buttonPanel);
      buttonPanel.setLayout(new GridBagLayout());

      applyButton = new JButton(Common.getStr("HwTab.ParamPanel.apply"));
      buttonPanel.add(applyButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 190, 5, 0), 0, 0));
      // After saving, the profile, alarm-line and access tabs are reloaded from the database for
      // the current selection. A database error while reloading the alarm line is shown relative
      // to this tab's window.
      applyButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
           onApplyClick();
           paramPanelProfileTab.setSelectedItems(currentItems, selectionKind, paramPanelTabs);
           try {
              alarmLineTabModel.setSelectedItems(getSelectedItemsRecursive(), selectionKind);
              alarmLineTabModel.dbToPanel();
              updateAlarmTabVisiblity();
           } catch (SQLException e) {
              Window window = SwingUtilities.getWindowAncestor(HwTabV2.this);
              Common.error(window, Common.getStr("Common.errorAccessingDb"));
           }
           paramPanelAccessTab.setSelectedItems(currentItems, selectionKind);
         }
      });

      discardButton = new JButton(Common.getStr("HwTab.ParamPanel.discard"));
      buttonPanel.add(discardButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 0), 0, 0));
      discardButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onDiscardClick();
         }
      });
      // CONTROL PANEL ......................................................................................................................
      controlPanel = new JPanel();
      controlPanel.setBorder(new EmptyBorder(3, 5, 3, 5));
      controlPanel.setLayout(new GridBagLayout());
      controlPanel.setSize(510, 60);
      xPanel2.add(controlPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.1,
              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      cntlMemoryButton = new JButton(Common.getStr("HwTab.CntlPanel.Memory"));
      controlPanel.add(cntlMemoryButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
      cntlMemoryButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onCntlMemClick();
         }
      });
      cntlSettingsButton = new JButton(Common.getStr("HwTab.CntlPanel.Settings"));
      controlPanel.add(cntlSettingsButton, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
      cntlSettingsButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            onCntlSettingsClick();
         }
      });
      // READ-ONLY PARAMETER PANEL ..........................................................................................................
      readonlyParamPanel = new JPanel();
      readonlyParamPanel.setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5), Common.getStr("HwTab.ReadOnlyParamPanel.Title")));
      readonlyParamPanel.setLayout(new GridBagLayout());
      readonlyParamPanel.setSize(510, 150);
      xPanel2.add(readonlyParamPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.9,
              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      xPanel2.add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      JLabel xHwConfLabel = new JLabel(Common.getStr("HwTab.ReadOnlyParamPanel.HwConf"));
      readonlyParamPanel.add(xHwConfLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      hwConfValLabel = new JTextField();
      hwConfValLabel.setEditable(false);
      readonlyParamPanel.add(hwConfValLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      JLabel xFireLabel = new JLabel(Common.getStr("HwTab.ReadOnlyParamPanel.Fire"));
      readonlyParamPanel.add(xFireLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      fireValLabel = new JTextField();
      fireValLabel.setEditable(false);
      readonlyParamPanel.add(fireValLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      JLabel xOpdLabel = new JLabel(Common.getStr("HwTab.ReadOnlyParamPanel.Opd"));
      readonlyParamPanel.add(xOpdLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      opdValLabel = new JTextField();
      opdValLabel.setEditable(false);
      readonlyParamPanel.add(opdValLabel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      JLabel xLogLabel = new JLabel(Common.getStr("HwTab.ReadOnlyParamPanel.Log"));
      readonlyParamPanel.add(xLogLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      logValLabel = new JTextField();
      logValLabel.setEditable(false);
      readonlyParamPanel.add(logValLabel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      JLabel xVccLabel = new JLabel(Common.getStr("HwTab.ReadOnlyParamPanel.Vcc"));
      readonlyParamPanel.add(xVccLabel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      vccValLabel = new JTextField();
      vccValLabel.setEditable(false);
      readonlyParamPanel.add(vccValLabel, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
      add(xPanel1, BorderLayout.CENTER);
      add(xPanel2, BorderLayout.EAST);

      // Nothing is selected yet, so this hides the panels and disables the item actions.
      updateControlsState();

      // state listeners ..........................................................................
      Server xServer = Server.get();
      // Connection changes are handled on the Swing event thread through invokeLater.
      xServer.addConnectionStateListener(new ServerConnectionStateListener() {
         @Override
         public void onConnectionStateChanged() {
            SwingUtilities.invokeLater(
                    new Runnable() {
                       @Override
                       public void run() {
                          onDevcontrolConStateChange_UndefFocus();
                       }
                    }
            );
         }
      });
      // These callbacks call the handlers directly, and the handlers act only while the tab is
      // selected. The alarm callback is left empty.
      TurnStateData.get().addDataChangeListener(new TurnStateDataChangeListener() {
         @Override
         public void onApStateChanged(ApMask apMask) {
            onTurnDataChange_UndefFocus(apMask);
         }

         @Override
         public void onApHwConfChanged(ApMask apMask) {
            onTurnDataChange_UndefFocus(apMask);
         }

         public void onApStateAlarmChanged() {
         }

         @Override
         public void onApVarsUpdated(int ap) {
            onTurnDataChange_UndefFocus(ap);
         }
      }, null);
      TurnStateData.get().addQualChangeListener(new TurnQualChangeAdapter() {
         @Override
         public void onTurnQualChange() {
            onTurnQualChange_UndefFocus();
         }
      });
      // CCTV server changes re-evaluate whether the CCTV tab should be present.
      CCTVServersManager.get().addNotifierListener(this::attachCCTVTabs);
      ModuleManager.get().addListener(this::onLicenceUpdated);

      // Any Globals change except AMQP_LAST_SYSTEMLOG_ID rebuilds the controls on the event
      // thread, since many states depend on global flags.
      Globals.get().addEntityListener(e -> {
         if (!e.equalsIgnoreCase("AMQP_LAST_SYSTEMLOG_ID")) {
            SwingUtilities.invokeLater(this::updateControlsState);
         }
      });
   } 

    /**
     * Visitor that splits the visited ids into devices and groups. Handlers use its devIds to turn
     * a selection of groups and devices into the set of device ids to act on.
     */
    public static class CollectIdAction implements HwDataItemAction
    {
        public Set<Integer> devIds = new HashSet<>();
        public Set<Integer> groupIds = new HashSet<>();

        @Override
        public void doAction(HwDataItem item)
        {
            if (item.isDevice()) {
                devIds.add(item.getId());
            } else {
                groupIds.add(item.getId());
            }
        }
    }

    /**
     * Shows the shared system log dialog created with the tab.
     */
    private void onSystemLogClick()
    {
        logDialog.setVisible(true);
    }

    /**
     * Метод используется для получения формы settings вкладки
     *
     * @return settings вкладки
     */
    @Override
    public ImageIcon getTabImageIcon()
    {
        return makeTabIcon(ICON_NAME, ICON_TEXT);
    }

    @Override
    public String getTabToolTipText()
    {
        return TOOLTIP_TEXT;
    }

    @Override
    public JPanel getTabPanel()
    {
        return this;
    }

    /**
     * Метод используется для обработки получения вкладкой фокуса
     */
    @Override
    public void onFocusGet()
    {
        // The session keeps comma-separated ids written by onFocusLost, for example "12,15,40".
        // The tree is refreshed first, so the restored ids refer to current items.
        String selection = Session.getParam("HwTab.Selection");
        String expanded = Session.getParam("HwTab.Expanded");

        refreshImpl();
        
        if (expanded != null && expanded.length() > 0)
        {
            // A malformed id aborts the whole expansion restore and is only logged.
            try {
            String[] expandedArr = expanded.split(",");
            HashSet<Integer> xExpanded = new HashSet<Integer>();

            for (int idx = 0; idx < expandedArr.length; idx++)
            {
                xExpanded.add(Integer.parseInt(expandedArr[idx]));
            }

            hwTree.setExpandRows(xExpanded);
            }
            catch (Exception e)
            {
                Common.logException(e);
            }                
        }
        
        if (selection != null && selection.length() > 0)
        {
            // The selection is restored the same way, and its failure is also only logged.
            try {
                String[] selectionArr = selection.split(",");
                int[] selectionIntArr = new int[selectionArr.length];

                for (int idx = 0; idx < selectionArr.length; idx++)
                {
                    selectionIntArr[idx] = Integer.parseInt(selectionArr[idx]);
                }

                selectObjects(selectionIntArr);
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
        
        // Controls are rebuilt even when no selection was restored.
        updateControlsState();

        // Если видимые объекты не обнаружены, показываем диалоговое сообщение
        if (!hasVisibleEntities()) {
            SwingUtilities.invokeLater(this::showNoEntitiesInfo);
        }
    }

    /**
     * Maps ids through the possibly filtered holder and selects the resulting items. Selecting
     * fires the tree listener, which loads the panel.
     */
    private void selectObjects(int[] aIdList)
    {
        HwDataItem[] items = new HwDataItem[aIdList.length];
        
        for (int idx=0; idx<aIdList.length; idx++)
        {
            items[idx] = hwDataHolder.getById(aIdList[idx]);
        }
        
        hwTree.setSelectionMultiply(items);
    }

    /**
     * Метод используется для обработки потери вкладкой фокуса
     */
    @Override
    public void onFocusLost()
    {
        // Stores the selection and the expanded rows as comma-separated id lists in the session,
        // as an empty string when there is nothing. The expanded list follows HashSet order.
        // Finally it stops monitoring on the server with id 0.
        String sSessionSelection = "";

        // Если выбранные объекты в списке, сохраняем выбранные объекты в сессию
        if (currentItems!=null && currentItems.length>0) {
            StringBuilder sb = new StringBuilder();
            
            sb.append(Integer.toString(currentItems[0].getId()));
            
            for (int i = 1; i < currentItems.length; i++)
            {
                sb.append(",");
                sb.append(Integer.toString(currentItems[i].getId()));
            }
            
            sSessionSelection = sb.toString();
        }
        
        Session.setParam("HwTab.Selection", sSessionSelection);
                
        String xSessionExpanded = "";
        
        StringBuilder sb = new StringBuilder();
        HashSet<Integer> xExpanded = hwTree.getExpandedRows();
        
        for (Integer id : xExpanded) {
            if (sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(Integer.toString(id));
        }
        
        xSessionExpanded = sb.toString();
        
        Session.setParam("HwTab.Expanded", xSessionExpanded);
        
        sendSetMonAp(0);
    }

    /**
     * Метод используется для обновления содержимого панели только для чтения
     */
    private void updateReadonlyParamPanel()
    {
        // Fills the read-only panel for a single online device. Flag bit 0 drives the fire field,
        // bit 1 the OPD field, any of bits 2 to 4 colours the voltage as an error, and bit 4 picks
        // the voltage source text. The low 16 bits of the voltage variable divided by 100 give
        // volts, and the upper bits divided by 6.5536E06 give the tolerance. Example:
        // (20<<16)|1210 shows "12.1 ± 0.2".
        if(selectionKind != SelectionKind.SINGLE_DEV || currentItems==null || currentItems.length<1)
            return;
        //Пытаемся получить Id выбранного объекта    
        int iDev = currentItems[0].getId();
        //Узнаём, подключены ли мы к серверу
        boolean bConnected = Server.get().isConnected();
        //Выбран ли один из контроллеров, а не группа
        boolean bSelectedOne = iDev != -1;
        //Доступен ли данный объект для редактирования
        boolean bSelectedEditable = true;
        if(ActiveUser.getUser().isApRestriction() && bSelectedOne) {
            // Restricted users see the panel only for access points set in their mask.
            bSelectedEditable = ActiveUser.getUser().getApMask().get(iDev);
        }
        //Проверяем все условия для отображения панели только для чтения (в ситуациях, когда оно не нужно, оно просто скрывается)
        if ( bConnected && bSelectedOne 
                && TurnStateData.get().isApOnline(iDev) 
                && bSelectedEditable 
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.SOAA 
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.NFC_TERMINAL 
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.BASIP
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.TRUEIP
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.MATRIX_DOOR
                && linkTypeSelector.getSelectedItem() != DeviceLinkDataHolder.LinkType.BEWARD_TERMINAL )
        {
            readonlyParamPanel.setVisible(true);
            int iFlags = TurnStateData.get().getApVar(iDev, DevVar.FE_VAR_FLAGS);
            if(iFlags == TurnStateData.NO_VALUE)
            {
                hwConfValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                fireValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                fireValLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                opdValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                opdValLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());                   
                vccValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                vccValLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                logValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.Log.Val.na"));
            }
            else
            {
                hwConfValLabel.setText(TurnStateData.get().getApHwConf(iDev).toString());
                boolean bFireState = (iFlags & 1) != 0;
                fireValLabel.setText(bFireState?Common.getStr("HwTab.ReadOnlyParamPanel.Fire.1"):Common.getStr("HwTab.ReadOnlyParamPanel.Fire.0"));
                fireValLabel.setForeground(bFireState?ColorHandler.ForegroundColor.ERROR.getColor():ColorHandler.ForegroundColor.THEME_FONT.getColor());  
                boolean bOpdState = (iFlags & 2) != 0;
                opdValLabel.setText(bOpdState?Common.getStr("HwTab.ReadOnlyParamPanel.Opd.1"):Common.getStr("HwTab.ReadOnlyParamPanel.Opd.0"));
                opdValLabel.setForeground(bOpdState?ColorHandler.ForegroundColor.ERROR.getColor():ColorHandler.ForegroundColor.THEME_FONT.getColor());            
                boolean bVccWrongState = (iFlags & 0b11100) != 0;
                vccValLabel.setForeground(bVccWrongState?ColorHandler.ForegroundColor.ERROR.getColor():ColorHandler.ForegroundColor.THEME_FONT.getColor());
                int iVccVar = TurnStateData.get().getApVar(iDev, DevVar.FE_VAR_VOLTAGE);
                if(iVccVar==TurnStateData.NO_VALUE || (iVccVar & 0xffff) == 0)
                {
                    vccValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.UnknownValue"));
                }
                else
                {
                    double dVcc = (iVccVar & 0xffff)/100.0;
                    double dVccd = (iVccVar & ~0xffff)/6.5536E06;
                    String sVccPostfix = (iFlags & 0b10000)!=0?
                                            Common.getStr("HwTab.ReadOnlyParamPanel.VoltageSource.1"):
                                            Common.getStr("HwTab.ReadOnlyParamPanel.VoltageSource.0");
                    vccValLabel.setText(String.format("%4.1f \u00B1 %4.1f %s (%s)", 
                            dVcc, 
                            dVccd, 
                            Common.getStr("HwTab.ReadOnlyParamPanel.Vcc.Volt"),
                            sVccPostfix));
                }
                int iLogLen = TurnStateData.get().getApVar(iDev, DevVar.FE_VAR_AUTOLOGS);
                // No value shows the n/a text, 0 shows the none text, and otherwise the count with
                // its suffix, for example "3 <suffix>".
                if(iLogLen==TurnStateData.NO_VALUE)
                    logValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.Log.Val.na"));
                else if (iLogLen==0)
                    logValLabel.setText(Common.getStr("HwTab.ReadOnlyParamPanel.Log.Val.none"));
                else
                    logValLabel.setText(String.format("%d %s", iLogLen, Common.getStr("HwTab.ReadOnlyParamPanel.Log.Val.Postfix")));
            }
        }
        else
        {
            readonlyParamPanel.setVisible(false);
        }
    }
    
    //----------------------------------ХЕНДЛЕРЫ
    /**
     * Метод используется для обработки нажатий на кнопки управления режимом устройства
     *
     * @param eMode - устанавливаемый режим
     */
    private synchronized void onSetDevModeClick(MngState eMode) {

        // Sets the management mode of every device under the selection. Devices the user cannot
        // edit are skipped. SALTO_ONLINE_DOOR devices go into their own mask, sent only when
        // SALTO_SHIP_ENABLED is 1, and all others go into one group message. Audit entries are
        // written afterwards for each collected id found in hwDataHolder.
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        if (ModuleManager.get().isDemo()) {
            Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
            return;
        }

        if (currentItems != null && currentItems.length >= 1 && selectionKind != SelectionKind.NOTHING)
        {
            HashSet<Integer> xDevList = new HashSet<>();

            for (HwDataItem xItem : currentItems)
            {
                CollectIdAction action = new CollectIdAction();
                hwDataHolder.doActionForItem(xItem, action);
                xDevList.addAll(action.devIds);
            }

            // The collected ids pass through HwSetTools.removeAllParents before the masks are
            // built.
            HwSetTools.removeAllParents(xDevList);

            ApMask xMask = new ApMask();
            ApMask xSaltoDoorsMask = new ApMask();
            boolean isDoorMaskNotEmpty = false;
            boolean isSaltoDoorMaskNotEmpty = false;

            for (Integer i : xDevList) {
                if (!ActiveUser.getUser().canEditAp(i))
                {
                    continue;
                }

                if (Database.getDeviceLinkDataHolder().getLinkType(i) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR)
                {
                    xSaltoDoorsMask.set(i);
                    isSaltoDoorMaskNotEmpty = true;
                    continue;
                }

                xMask.set(i);
                isDoorMaskNotEmpty = true;
            }
            
            try {
                if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1 && isSaltoDoorMaskNotEmpty) {
                    Message xMessage = new Message();
                    xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SALTO_SHIP_SET_DOOR_MODE);
                    xMessage.putInt(eMode.getCode());
                    xSaltoDoorsMask.write(xMessage);
                    Server.get().sendAsync(xMessage);
                }
        
                if (isDoorMaskNotEmpty) {
                    Message xMessage = new Message();
                    xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETDEVMODEGROUP);
                    xMessage.putInt(eMode.getCode());
                    xMask.write(xMessage);
                    Server.get().sendAsync(xMessage);
                }
            } catch (Exception xE) {
                Common.logException(xE);
                Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: "+xE.toString());
            }

            String s;

            // The mode decides which key names the audit point, the same keys as the toolbar
            // tooltips. Any other mode throws.
            switch (eMode) {
                case NORMAL: 
                    s = "HwTab.SetMode.Normal";
                    break;
                case UNLOCKED:
                    s = "HwTab.SetMode.Unlocked";
                    break;
                case LOCKED:
                    s = "HwTab.SetMode.Locked";
                    break;
                default: {
                    throw new IllegalStateException("setDevModeClick with UNKNOWN state");
                }
            }

            AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, s, auditPoint);
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(AuditField.AP_MODE, eMode.toString());
            try(SyncTransaction transaction = new SyncTransaction()) {
                for (int id:xDevList) {
                    HwDataItem item = hwDataHolder.getById(id);
                    if (item != null) {
                        writeAuditForAPModeUpdate(item, transaction, ap, newValues, eMode);
                    }
                }
                transaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            }
        }
    }

    /**
     * Writes one AP_MODE_UPDATE audit entry for a single access point into the caller's
     * transaction. The same newValues map is shared by every entry of one click.
     */
    private void writeAuditForAPModeUpdate(HwDataItem item,
                                           SyncTransaction transaction,
                                           AuditPoint ap,
                                           AuditValuesMap newValues,
                                           MngState eMode) throws SQLException {
        AuditDescription description = AuditDescription.of(AuditAction.AP_MODE_UPDATE,
                item.getName(),
                eMode.toString());
        AuditObject object = AuditObject.of(item);
        AuditLog auditLog = AuditLog.builder(ap, description)
                .newValues(newValues)
                .firstObject(object)
                .apLink(item.getId())
                .build();
        transaction.audit(auditLog);
    }
    
    /**
     * Метод используется для обработки нажатия на кнопку перезагрузки контроллера
     */
    private void onRebootControllerClick() {
        // Asks the server to reboot the controller of the first selected item, with numeric header
        // 440 and the item's id. It requires a connection and a confirmation that lists every id
        // sharing that serial. The id must be between 1 and Integer.MAX_VALUE. The success message
        // is shown only when sendAsync returns OK.
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }

        if (currentItems == null || selectionKind == SelectionKind.NOTHING) {
            return;
        }

        if (!askToRebootController()) {
            return;
        }

        int id = currentItems[0].getId();

        Common.log("Restart button of the controller with the id=" + id + " has been pressed");
        
        try {
            RangeAssertions.assertInRangeInclusive(id, 1, Integer.MAX_VALUE, "controller id reboot");
            
            Message xMessage = new Message();
            
            xMessage.putAsyncHeader(440);
            xMessage.putInt(id);
            
            ServerResult result = Server.get().sendAsync(xMessage);
            
            if (result == ServerResult.OK) {
                Common.info(MainWindow.get(), Common.getStr("HwTab.Button.ReloadController.Info"));
                Common.log("Request has been sent to restart the controller with the id=" + id);
            }
        }
        catch (Message.EndOfBufferException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), "exception in onRebootControllerClick: "+ e);
        }
    }

    /**
     * Builds the confirmation text from the first item's LINKPARAM1 and the sorted ids of all
     * devices with the same value. For example, serial "A1B2C3D4" shared by ids 7 and 3 lists "3,
     * 7".
     */
    private boolean askToRebootController() {

        String serialNumber = Database.getDeviceLinkDataHolder().getLinkParam1(currentItems[0].getId());
        String ids = Database.getHwDataHolder().getData()
                .stream()
                .map(HwDataItem::getId)
                .filter(id -> serialNumber != null && serialNumber.equals(Database.getDeviceLinkDataHolder().getLinkParam1(id)))
                .sorted()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
        return Common.askConfirm(MainWindow.get(), Common.getStr("HwTab.Button.ReloadController.askToReboot").formatted(serialNumber, ids));
    }

    /**
     *  Метод используется для включения кнопок Apply и Discard и выставления флагов isModified и modificationAffectsServer
     *
     * @param bModificationAffectsServer - влияет ли изменение на данные на сервере
     */
    private void updateApplyButtonOnModification(boolean bModificationAffectsServer)
    {
        // Lighter version of setModified(true): it only raises the flags and enables Apply and
        // Discard. It does not run updateControlsState, which would lay the tab out again.
        isModified = true;
        modificationAffectsServer |= bModificationAffectsServer;
                
        applyButton.setEnabled(true);
        discardButton.setEnabled(true);
    }
    
    /**
     * Setting true OR-accumulates the server flag, so one server-affecting edit is not cancelled
     * by later local edits. Setting false clears both flags and the timezone flag. Both paths
     * rebuild the controls, unless dbToPanel is loading.
     */
    private void setModified(boolean bValue, boolean bModificationAffectsServer)
    {
        isModified = bValue;
        
        if (bValue)
        {
            modificationAffectsServer |= bModificationAffectsServer;
        }
        else
        {
            modificationAffectsServer = false;
            isTimeZoneModified = false;    
        }                     
        
        updateControlsState();
    }

    /**
     * Shorthand used for changes that do not by themselves require a server notification.
     */
    private void setModified(boolean bValue) {
        setModified(bValue, false);
    }    
    
    /**
     * Called before the selection is replaced. Without pending edits it only clears the state.
     * Otherwise it asks to save: No drops the edits. Yes runs the timezone warning and the
     * link-specific validation and then panelToDb. A declined warning or a failed check returns
     * with isModified still true, leaving the panel as it is.
     */
    private void askToSaveModification() throws SQLException
    {
        if (!isModified || selectionKind==SelectionKind.NOTHING) {
            setModified(false);
            return;
        }
        
        // The new tree selection is read before saving and restored afterwards, because panelToDb
        // reloads data and may change the tree.
        HwDataItem[] items = hwTree.getSelectionMultiply();             
                    
        if (Common.askConfirm(this, Common.getStr("HwTab.saveChanges"), Common.getStr("HwTab.currentItemModified")))
        {
            if (isTimeZoneModified && !Common.askConfirm(MainWindow.get(), Common.getStr("HwTab.Timezone.FtWarning")))
            {
                dbToPanel();
                setModified(true);
                return;
            }

            // Validation depends on the link type currently in the combo, not on the stored one.
            DeviceLinkDataHolder.LinkType eLinkType = linkTypeSelector.getSelectedItem();
            
            if (eLinkType == DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)
            {
                if (!snValidator.validate())
                {
                    Common.info(MainWindow.get(), Common.getStr("HwTab.WrongSN"));
                    return;
                }
            }
            
            if (eLinkType == DeviceLinkDataHolder.LinkType.SOAA)
            {
                if (!soaaLockIdFieldValidator.validate())
                {
                    Common.info(MainWindow.get(), Common.getStr("HwTab.WrongSoaaLockId"));
                    return;
                }
            }
            
            if (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL)
            {
                if (!nfcTerminalIdFieldValidator.validate())
                {
                    Common.info(MainWindow.get(), Common.getStr("HwTab.WrongNfcTerminalId"));
                    return;
                }
            }
            
            // Saves to the items of the previous selection, since currentItems has not been
            // replaced yet.
            panelToDb(modificationAffectsServer);
        }

        setModified(false);
        hwTree.setSelectionMultiply(items);
    }

    /**
     * Validates and saves the panel. The steps run in order: the FT timezone warning, side
     * parameters, the PalmJet reader check, the connection, the IP for IP-based link types, the
     * serial number, SOAA and NFC ids, and the barcode panels. The first failure returns without
     * writing. After saving it reloads the panel, clears the modified state and restores the
     * selection.
     */
    private void onApplyClick() {
        if (isTimeZoneModified && !Common.askConfirm(MainWindow.get(), Common.getStr("HwTab.Timezone.FtWarning"))) {
            dbToPanel();
            setModified(true);
            return;
        }

        if (!sideParamEditor.validateEditor()) {
            Common.info(MainWindow.get(), Common.getStr("HwTab.IncorrectSideParams"));
            return;
        }

        // PalmJet readers are validated against the first selected item's id.
        if (!checkBeforeSave(currentItems[0].getId()))
            return;

        if (Server.get().showErrorIfNotConnected())
            return;
        LinkType eLinkType = linkTypeSelector.getSelectedItem();
        if ((eLinkType == LinkType.ETH || eLinkType == LinkType.ETHACTIVE
                || eLinkType == LinkType.BASIP || eLinkType == LinkType.TRUEIP)
                && EthTools.parseIp(ipField.getText()) == null) {
            Common.info(MainWindow.get(), Common.getStr("HwTab.FixIpBeforeApply"));
            return;
        }
        if (eLinkType == LinkType.ETHACTIVE_SERIAL && !snValidator.validate()) {
            Common.info(MainWindow.get(), Common.getStr("HwTab.FixSnBeforeApply"));
            return;
        }
        if (eLinkType == LinkType.SOAA && !soaaLockIdFieldValidator.validate()){
            Common.error(MainWindow.get(), Common.getStr("HwTab.FixSoaaIdBeforeApply"));
            return;
        }
        if (eLinkType == LinkType.NFC_TERMINAL && !nfcTerminalIdFieldValidator.validate()) {
            Common.error(MainWindow.get(), Common.getStr("HwTab.FixNfcTerminalIdBeforeApply"));
            return;
        }
        if (isBarcodePaneAttached && (!barcodeHwPanelA.validatePanel() || !barcodeHwPanelB.validatePanel())) {
            Common.error(MainWindow.get(), Common.getStr("HwTab.FixBarcodeScannersData"));
            return;
        }

        // Kept because the reload may change the tree selection.
        HwDataItem[] items = currentItems;
        try {
            panelToDb(modificationAffectsServer);
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }
        dbToPanel();
        setModified(false);
        hwTree.setSelectionMultiply(items);
    }

    /**
     * Drops edits by reloading the selected items from the database and selecting them again.
     */
    private void onDiscardClick() {
        HwDataItem[] items = currentItems;
        dbToPanel();
        setModified(false);
        hwTree.setSelectionMultiply(items);
    }

    /**
     * Builds channels 0 to 16, but the combo lists only 1 to 16, so combo index 0 is channel 1.
     */
    private void fillChannelSelector() {
        channels = new Channel[17];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new Channel(i);
        }
        channelSelector.removeAllItems();
        for (int i = 1; i < channels.length; i++) {
            channelSelector.addItem(channels[i]);
        }
    }

    /**
     * Items 1 to 4 shown to the user. The selected index, 0 to 3, is what LINKPARAM2 stores, and
     * audit entries add 1 back.
     */
    private void fillApSelector() {
        apSelector.removeAllItems();
        for (int i = 0; i < 4; i++)
            apSelector.addItem(i + 1);
    }

    /**
     * Items 1 to 255. The index is the bus address minus 1, which getSelectedBusAddressId and
     * dbToPanel rely on.
     */
    private void fillBusAddrSelector() {
        busAddrSelector.removeAllItems();
        for (int i = 1; i <= 255; i++)
            busAddrSelector.addItem(i);
    }

    /**
     * DO_NOT_CHANGE comes first for group and multi-selections, so index 0 means leave unchanged.
     * ETH is offered only with SPHINX_ETHERNET_ENABLED set to 1. SOAA, NFC_TERMINAL and
     * BEWARD_TERMINAL are offered only for a single device. ETHACTIVE_SERIAL appears as models,
     * not as an entry.
     */
    private void fillLinkTypeSelector(boolean bAddEmpty) {
        linkTypeSelector.removeAllItems();
        if (bAddEmpty)
            linkTypeSelector.addItem(LinkType.DO_NOT_CHANGE);
        linkTypeSelector.addItem(LinkType.FT);
        if (Globals.get().getInt("SPHINX_ETHERNET_ENABLED") == 1)
            linkTypeSelector.addItem(LinkType.ETH);
        linkTypeSelector.addItem(LinkType.ETHACTIVE);
        linkTypeSelector.addItem(LinkType.ETHACTIVE_SERIAL);
        linkTypeSelector.addItem(LinkType.APERIOHUB);
        linkTypeSelector.addItem(LinkType.SV);
        if (selectionKind == SelectionKind.SINGLE_DEV)
            linkTypeSelector.addItem(LinkType.SOAA);
        if (selectionKind == SelectionKind.SINGLE_DEV)
            linkTypeSelector.addItem(LinkType.NFC_TERMINAL);
        linkTypeSelector.addItem(LinkType.ANVIZ);
        linkTypeSelector.addItem(LinkType.BASIP);
        linkTypeSelector.addItem(LinkType.TRUEIP);
        if (selectionKind == SelectionKind.SINGLE_DEV)
            linkTypeSelector.addItem(LinkType.BEWARD_TERMINAL);
    }

    /**
     * With an empty entry first, index 0 leaves the zone unchanged for groups and
     * multi-selections.
     */
    private void fillZoneSelector(JComboBox<Zone> xSelector, boolean bAddEmpty) {
        xSelector.removeAllItems();
        if (bAddEmpty)
            xSelector.addItem(zonesProvider.getEmptyZone());
        List<Zone> zones = zonesProvider.getAll();
        for (Zone zone : zones) {
            xSelector.addItem(zone);
        }
    }

    /**
     * NOT_CHANGED is offered only for group and multi-selections. The change listener is detached
     * while the editors' type lists are replaced.
     */
    private void fillCamTypeSelector(boolean bAddEmpty) {
        Vector<CCTVServerType> videoSystemTypes = new Vector<>();
        if (bAddEmpty)
            videoSystemTypes.add(CCTVServerType.NOT_CHANGED);
        videoSystemTypes.add(CCTVServerType.NOT_SELECTED);
        videoSystemTypes.addAll(CCTVServersManager.get().getAllTypes());

        videoChannelEditorA.removeNotifierListener(videoChannelEditChangeListener);
        videoChannelEditorA.setEnabledTypes(videoSystemTypes);
        videoChannelEditorA.addNotifierListener(videoChannelEditChangeListener);

        videoChannelEditorB.removeNotifierListener(videoChannelEditChangeListener);
        videoChannelEditorB.setEnabledTypes(videoSystemTypes);
        videoChannelEditorB.addNotifierListener(videoChannelEditChangeListener);

    }

    /**
     * Offers the servers CCTVServersManager returns for the BEWARD and NOT_SELECTED types.
     */
    private void fillBewardChannelsSelector() {
        bewardServersComboBox.removeAllItems();
        Vector<CCTVServerType> serverTypes = new Vector<>();
        serverTypes.add(CCTVServerType.BEWARD);
        serverTypes.add(CCTVServerType.NOT_SELECTED);
        for (CCTVServer server : CCTVServersManager.get().getServers(serverTypes)) {
            bewardServersComboBox.addItem(server);
        }
    }

    /**
     * Selects the server with the given id. Without a match it selects the NOT_SELECTED entry, the
     * last one found during the scan, and with neither it leaves the selection as it is.
     */
    private void selectBewardChannel(int cctvId) {
        CCTVServer notUsed = null;

        for (int idx=0; idx < bewardServersComboBox.getItemCount(); idx++) {
            CCTVServer currentServer = (CCTVServer) bewardServersComboBox.getItemAt(idx);
            if (currentServer.getServerType() == CCTVServerType.NOT_SELECTED)
               notUsed = currentServer;
            if (currentServer.getId() == cctvId) {
                bewardServersComboBox.setSelectedItem(currentServer);
                return;
            }
        }
        if (notUsed != null)
            bewardServersComboBox.setSelectedItem(notUsed);
    }

    /**
     * Refills the BEWARD combo after reloading the servers and keeps the previously chosen server
     * by id. The item listener is detached during the refill and reattached in a later
     * event-thread task.
     */
    private void refreshBewardChannels() {
        CCTVServersManager.get().reload();
        CCTVServer oldServer = (CCTVServer)bewardServersComboBox.getItemAt(bewardServersComboBox.getSelectedIndex());
        bewardServersComboBox.removeItemListener(bewardItemListener);
        fillBewardChannelsSelector();
        selectBewardChannel(oldServer.getId());
        SwingUtilities.invokeLater(() -> {
            bewardServersComboBox.addItemListener(bewardItemListener);
        });
    }


    /**
     * Loads the current selection (one device, one group or several items) into the parameter panel's controls.
     */
    private void dbToPanel() {
        // Held for the whole load and cleared in the outer finally.
        suppressUpdateControlsState = true;
        try {
            // Nothing is loaded while disconnected, since updateControlsState hides the panels
            // then anyway.
            if (!Server.get().isConnected())
                return;
            if (currentItems == null)
                return;
            if (selectionKind == SelectionKind.NOTHING)
                return;

            isIgnoreTimezoneSelectionChange = true; //ignore timezone combobox item selection
            if (selectionKind == SelectionKind.SINGLE_DEV) {
                HwDataItem xCurrentItem = currentItems[0];
                // Single devices get selectors without the "no change" entries, and with the
                // single-only link types.
                fillLinkTypeSelector(false);
                fillZoneSelector(zoneSelectorA, false);
                fillZoneSelector(zoneSelectorB, false);
                fillCamTypeSelector(false);
                SqlConnection xConnection = null;
                String emptyRes = "EMPTY";
                try {
                    xConnection = SqlPool.alloc();
                    // One query loads every column the panel shows, including the camera,
                    // biometrics, NFC and access data.
                    ResultSet xSqlRes = xConnection
                            .query("SELECT LINKTYPE, TIMEZONE_ID, LINKPARAM1, LINKPARAM2, LINKPARAM3, LINKPARAM4, LINKPARAM5, ZONEA, ZONEB, CONTROLSPERIMETER, DISABLED, PINMAGICA, PINMAGICB, CAMA_SERVER_ID, CAMA_PARAM1, CAMA_PARAM2, CAMA_PARAM3, CAMA_PARAM4, CAMA_LPR, CAMA_FACEV_ENABLED, CAMA_FACEI_ENABLED, CAMA_THERM_ENABLED, CAMA_THERM_WARN, CAMA_THERM_ALERT, CAMB_SERVER_ID, CAMB_PARAM1, CAMB_PARAM2, CAMB_PARAM3, CAMB_PARAM4, CAMB_LPR, CAMB_FACEV_ENABLED, CAMB_FACEI_ENABLED, CAMB_THERM_ENABLED, CAMB_THERM_WARN, CAMB_THERM_ALERT,BIOA_TYPE,BIOA_IP,BIOA_PORT,BIOA_PARAM1,BIOA_PARAM2,BIOA_PARAM3,BIOA_PARAM4,BIOB_TYPE,BIOB_IP,BIOB_PORT,BIOB_PARAM1,BIOB_PARAM2,BIOB_PARAM3,BIOB_PARAM4,NFC_EXPTIME_CHECK,NFC_SANCTION_TIME,ACCESS_PROFILE,ACCESS_POLICY,DTLS_AVAILABLE FROM DEVICES WHERE ID = " + xCurrentItem.getId());
                    if (!xSqlRes.next()) {
                        // A missing row, meaning the item was deleted elsewhere, is signalled with
                        // the "EMPTY" message, handled at the end of this try.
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

                    // A stored ETH link with the global Ethernet flag off turns the flag on and
                    // refills the selector, so the ETH entry exists before it is selected.
                    if (eLinkType == DeviceLinkDataHolder.LinkType.ETH && Globals.get().getInt("SPHINX_ETHERNET_ENABLED") == 0) {
                        Globals.get().setInt("SPHINX_ETHERNET_ENABLED", 1);
                        fillLinkTypeSelector(false);
                    }
                    linkTypeSelector.setSelectedItem(eLinkType);
                    // Both listeners are removed before one is added, so the name field never
                    // keeps both. NFC_TERMINAL names count as server-affecting edits.
                    nameValField.getDocument().removeDocumentListener(documentModificationListener_notAffectsServer);
                    nameValField.getDocument().removeDocumentListener(documentModificationListener_affectsServer);
                    if (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) nameValField.getDocument().addDocumentListener(documentModificationListener_affectsServer);
                    else nameValField.getDocument().addDocumentListener(documentModificationListener_notAffectsServer);

                    // The model is not stored as such: DTLS_AVAILABLE chooses E510_E2_E4,
                    // otherwise E210_E310.
                    if (eLinkType.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)) {
                        if (xSqlRes.getBoolean("DTLS_AVAILABLE")) {
                            modelSelector.setSelectedItem(DeviceLinkDataHolder.ModelType.E510_E2_E4);
                        } else {
                            modelSelector.setSelectedItem(DeviceLinkDataHolder.ModelType.E210_E310);
                        }
                    }

                    // Every link field is reset to a default before the type-specific branch.
                    // Switching the link type in the combo later therefore shows defaults instead
                    // of another device's values.
                    updateLinkFieldsVisibility();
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
                    isBasIpNewDevice = true;
                    isTrueIpNewDevice = true;

                    if (eLinkType == DeviceLinkDataHolder.LinkType.FT) {
                        int iChannel = -1;
                        try {
                            iChannel = Integer.parseInt(xSqlRes.getString("LINKPARAM1"));
                        } catch (Exception xE) {
                            Common.logException(xE);
                        }
                        // Stored channels outside 1 to 16 fall back to 1, and bus addresses
                        // outside 1 to 255 fall back to 1. For example, LINKPARAM2 "300" selects
                        // address 1, index 0.
                        if (iChannel < 1 || iChannel > 16)
                            iChannel = 1;
                        channelSelector.setSelectedItem(channels[iChannel]);
                        int iBusAddr = -1;
                        try {
                            iBusAddr = Integer.parseInt(xSqlRes.getString("LINKPARAM2"));
                        } catch (Exception xE) {
                            Common.logException(xE);
                        }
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
                        // Access point indices outside 0 to 3 fall back to 0. An invalid port
                        // falls back to 3305.
                        if (iAp < 0 || iAp >= 4)
                            iAp = 0;
                        String sPort = xSqlRes.getString("LINKPARAM3");
                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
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
                        // SV devices default to port 2101.
                        portField.setText(Common.isInt(sPort) ? sPort : "2101");
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.SOAA) {
                        String id = xSqlRes.getString("LINKPARAM1");
                        // An invalid stored lock id is shown as "1".
                        if (!soaaLockIdFieldValidator.validate(id))
                            id = "1";
                        soaaLockIdField.setText(id);
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.NFC_TERMINAL) {
                        String typeName = xSqlRes.getString("LINKPARAM1");
                        String id = xSqlRes.getString("LINKPARAM2");
                        int exptimeCheck = xSqlRes.getInt("NFC_EXPTIME_CHECK");
                        int timeForResponse = xSqlRes.getInt("NFC_SANCTION_TIME");
                        // Unknown types show ONLINE, invalid ids show empty text, negative expiry
                        // becomes 0, and seconds are shown as whole hours, for example 7200 as
                        // "2". A stored response time of 0 is shown as the 60000 maximum.
                        NfcTerminalType type = NfcTerminalType.fromName(typeName);
                        if (type == null) {
                            type = NfcTerminalType.ONLINE;
                        }
                        if (!nfcTerminalIdFieldValidator.validate(id)) {
                            id = "";
                        }

                        if (exptimeCheck < 0) {
                            exptimeCheck = 0;
                        }

                        nfcTerminalTypeCombo.setSelectedItem(type);
                        nfcTerminalIdField.setText(id);
                        nfcTerminalParamPanelExptimeCheckField.setText(Long.toString(TimeUnit.SECONDS.toHours(exptimeCheck)));
                        if (timeForResponse == 0) {
                            nfcTerminalParamPanelOperatorResponseTimeEditor.setValue(60 * 1000);
                        } else {
                            nfcTerminalParamPanelOperatorResponseTimeEditor.setValue(timeForResponse);

                        }

                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.ANVIZ) {
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        String sPort = xSqlRes.getString("LINKPARAM2");
                        ipField.setText(ip == null ? "0.0.0.0" : EthTools.formatIp(ip));
                        // ANVIZ devices default to port 1000.
                        portField.setText(Common.isInt(sPort) ? sPort : "1000");
                    } else if (eLinkType == DeviceLinkDataHolder.LinkType.BASIP) {
                        byte[] ip = EthTools.parseIp(xSqlRes.getString("LINKPARAM1"));
                        String login = xSqlRes.getString("LINKPARAM2");
                        String password = xSqlRes.getString("LINKPARAM3");
                        // The BASIP new-device flag comes from LINKPARAM4.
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
                        // TRUEIP defaults to port 80. The side is stored as a combo index; a
                        // non-numeric value is only logged.
                        portField.setText(Common.isInt(sPort) ? sPort : "80");
                        trueIpPasswordField.setText(password == null ? "" : password);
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
                        // A bad server id becomes 0 and a bad or unknown pass side becomes ENTRY.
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

                    // A single device has definite values, so the third checkbox state is switched
                    // off.
                    perimCheck.setSelected(xSqlRes.getBoolean("CONTROLSPERIMETER"));
                    perimCheck.setThirdStateEnabled(false);
                    disabledCheck.setSelected(xSqlRes.getBoolean("DISABLED"));
                    disabledCheck.setThirdStateEnabled(false);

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
                    // Camera fields are loaded only while the CCTV tab is attached. Every change
                    // listener is removed first and re-added afterwards, so loading does not mark
                    // edits.
                    if (attachCCTVTabs()) {

                        frVerificationACheck.removeItemListener(frChecksListener);
                        frIdentificationACheck.removeItemListener(frChecksListener);
                        frVerificationBCheck.removeItemListener(frChecksListener);
                        frIdentificationBCheck.removeItemListener(frChecksListener);
                        thermalMonACheck.removeItemListener(thermalChecksListener);
                        thermalMonBCheck.removeItemListener(thermalChecksListener);


                        VideoChannel channel = new VideoChannel();
                        channel.setFromSqlRow(xSqlRes, "CAMA_", true, true);
                        videoChannelEditorA.removeNotifierListener(videoChannelEditChangeListener);
                        videoChannelEditorA.setSelectedChannel(channel);
                        videoChannelEditorA.addNotifierListener(videoChannelEditChangeListener);

                        frVerificationACheck.setSelected(xSqlRes.getInt("CAMA_FACEV_ENABLED") > 0);
                        frIdentificationACheck.setSelected(xSqlRes.getInt("CAMA_FACEI_ENABLED") > 0);
                        thermalMonACheck.setSelected(xSqlRes.getInt("CAMA_THERM_ENABLED") > 0);
                        // Thresholds are stored in tenths: 375 is shown as "37.5".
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

                    // FT and ANVIZ devices always have their own editable timezone. An unknown id
                    // selects the first entry.
                    if (eLinkType == DeviceLinkDataHolder.LinkType.FT || eLinkType == DeviceLinkDataHolder.LinkType.ANVIZ) {
                        timezoneCombo.setEnabled(true);
                        SpnxTimezone xSelectedTZ = SpnxTimezoneProvider.get().getByID(xSqlRes.getInt("TIMEZONE_ID"));
                        if (xSelectedTZ != null)
                            timezoneCombo.setSelectedItem(xSelectedTZ);
                        else
                            timezoneCombo.setSelectedIndex(0);
                    }

                    // For Ethernet access points, only the one with LINKPARAM2 "0" owns the
                    // timezone.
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

                    // Barcode data is loaded over the same connection before it is released.
                    if (isBarcodePaneAttached) {
                        barcodeHwPanelA.setDataByApId(xConnection, xCurrentItem.getId());
                        barcodeHwPanelB.setDataByApId(xConnection, xCurrentItem.getId());
                    }
                } catch (Exception xE) {
                    // The "EMPTY" marker means the row vanished: the user is told and the whole
                    // tab is refreshed.
                    if (xE instanceof SQLException && xE.getMessage().equals("EMPTY")) {
                        Common.logException(xE);
                        Common.info(MainWindow.get(), Common.getStr("HwTab.SuspectChanges"));
                        refreshPanel();
                        return;
                    } else {
                        // Other errors clear the name and path and put the check boxes in the
                        // third state, so no stale values remain visible.
                        Common.logException(xE);
                        Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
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
                    SqlPool.release(xConnection);
                    xConnection = null;
                }
            } else if (selectionKind == SelectionKind.SINGLE_GROUP) {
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
                updateLinkFieldsVisibility();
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
            } else if (selectionKind == SelectionKind.MULT_DEVS || selectionKind == SelectionKind.MULT_GROUPS || selectionKind == SelectionKind.OTHER) {
                fillLinkTypeSelector(true);
                fillZoneSelector(zoneSelectorA, true);
                fillZoneSelector(zoneSelectorB, true);
                fillCamTypeSelector(true);
                parentField.setText("");
                linkTypeSelector.setSelectedIndex(0);
                updateLinkFieldsVisibility();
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
            isIgnoreTimezoneSelectionChange = false; //do not ignore timezone combobox item selection
            // Side parameters are loaded only for a single device; -1 gives the editor no device.
            sideParamEditor.load(selectionKind == SelectionKind.SINGLE_DEV ? currentItems[0].getId() : -1);
            alarmLineTabModel.dbToPanel();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Always cleared, so the callers' following setModified or updateControlsState call
            // takes effect.
            suppressUpdateControlsState = false;
        }
    }

    /**
     * Keeps the CCTV tab attached exactly while at least one listed server type is activated. The
     * return value tells dbToPanel whether camera fields should be loaded.
     */
    private boolean attachCCTVTabs()
    {
        CCTVServersManager serversManager = CCTVServersManager.get();
        if(serversManager.isServerTypeActivated(CCTVServerType.TRASSIR, CCTVServerType.EWCLID,
                CCTVServerType.DOMINATION_OLD, CCTVServerType.DOMINATION,
                CCTVServerType.DOMINATION_AUTO,
                CCTVServerType.INTELLECT,
                CCTVServerType.MACROSCOP,
                CCTVServerType.NTECH,
                CCTVServerType.VIDEONET,
                CCTVServerType.MILESTONE,
                CCTVServerType.DEVLINE,
                CCTVServerType.ONVIF,
                CCTVServerType.IPCAMERA,
                CCTVServerType.EXTERNAL,
                CCTVServerType.AXXON_NEXT,
                CCTVServerType.NOMEROK,
                CCTVServerType.EXACQ,
                CCTVServerType.PANASONIC,
                CCTVServerType.ISS,
                CCTVServerType.PANASONIC_INSIGHT,
                CCTVServerType.REVISOR,
                CCTVServerType.ASF950,
                CCTVServerType.HIK_THERMAL,
                CCTVServerType.HIK_CENTRAL,
                CCTVServerType.BEWARD)) {
            if(!cctvTabAttached) {
                paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Cctv"), paramPanelCctvTabs);
                cctvTabAttached = true;
            }
            return true;
        } else if(cctvTabAttached) {
            paramPanelTabs.remove(paramPanelCctvTabs);
            cctvTabAttached = false;
        }
        return false;
    }

    /**
     * Single entry point for edits; the flag says whether the server must be notified after
     * saving.
     */
    private void onItemParamModified(boolean bModificationAffectsServer)
    {
        setModified(true, bModificationAffectsServer);
    }

    /**
     * Renames a group. The in-memory item and TurnStateData are updated before the transaction
     * writes the name and, when the name differs, its audit entry. The tree row is refreshed
     * afterwards even if the write failed.
     */
    private void groupToDbImpl(int id)
    {
        final String updateQuery = "UPDATE DEVICES SET NAME=? WHERE ID=" + id;

        HwDataItem hwDataItem = hwDataHolder.getById(id);
        final String oldName = hwDataItem.getName();
        final String newName = nameValField.getText();
        // Audit entry is written only when the name actually changed.
        AuditLog auditLog = null;
        if(!oldName.equals(newName)) {
            AuditDescription description = AuditDescription.of(AuditAction.AP_FOLDER_NAME_UPDATE, oldName, newName);
            AuditObject object = AuditObject.of(hwDataItem);
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(AuditField.AP_FOLDER_NAME, newName);
            auditLog = AuditLog.builder(commonAuditPoint, description)
                               .firstObject(object)
                               .newValues(newValues)
                               .apLink(hwDataItem.getId())
                               .build();
        }
        hwDataItem.setName(newName);
        TurnStateData.get().updateNameOnTheFly(id, newName);
        try(SyncTransaction transaction = new SyncTransaction()) {
            transaction.update(updateQuery, newName);
            if(auditLog != null) {
                transaction.audit(auditLog);
            }
            transaction.commit();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        Database.getHwDataHolder().firePartialUpdate(new int[]{id});
    }

    /**
     * Selects the camera A or B, zone A or B and reader A or B columns and controls in the shared
     * save helpers.
     */
    public enum Side {
        A, B
    }
    /**
     * Snapshot of a camera's columns before saving; processCctvChanges compares against it to
     * decide which audit fields to record.
     */
    private record CctvServerDto(int id, byte[] param1, byte[] param2, byte[] param3, byte[] param4, boolean lpr, boolean facevEnabled, boolean faceiEnabled, boolean thermEnabled, int thermWarn, int thermAlert) {
    }
    /**
     * Snapshot of a reader's columns, passed to the biometrics panels' saveToSql for the same
     * comparison.
     */
    public record BiometricsDto(String type, String ip, String port, String param1, String param2, String param3, String param4) {
    }
    // Writes the panel values of one device to the database, records the audit logs and notifies the server.
    private void panelToDbImpl(int devId, boolean multiSelect, Set<Integer> modifiedDevs) throws SQLException {
        // Items missing from the holder are skipped silently.
        HwDataItem item = hwDataHolder.getById(devId);
        if(item == null) {
            return;
        }
        String oldNameForCacheUpdate = item.getName();

        // Kept outside the transaction for the lock-key event sent after commit.
        String oldLinkParam1ForLockUpdate;
        DeviceLinkDataHolder.LinkType oldLinkTypeForLockUpdate;
        try(SyncTransaction transaction = new SyncTransaction()) {
            AuditObject auditObject = AuditObject.of(item);

            AuditValuesMap commonNewValues = new AuditValuesMap();
            AuditValuesMap linkNewValues = new AuditValuesMap();
            AuditValuesMap biometricNewValues = new AuditValuesMap();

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

            // The current row is read inside the transaction. If it is missing, every old value
            // stays null and each saved field is audited as changed.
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

                    oldLinkType = DeviceLinkDataHolder.LinkType.valueOf(res.getString("LINKTYPE"));
                    oldLinkParam1 = res.getString("LINKPARAM1");
                    oldLinkParam2 = res.getString("LINKPARAM2");
                    oldLinkParam3 = res.getString("LINKPARAM3");
                    oldLinkParam4 = res.getString("LINKPARAM4");

                    oldDtlsAvailable = res.getBoolean("DTLS_AVAILABLE");

                    oldAccessPolicy = res.getString("ACCESS_POLICY");
                    oldAccessProfile = res.getInt("ACCESS_PROFILE");
                }
            }
            oldLinkParam1ForLockUpdate = oldLinkParam1;
            oldLinkTypeForLockUpdate = oldLinkType;
            // Parallel lists. Each "?" fragment in queryList must add exactly one entry to
            // queryParams, in the same order, because the UPDATE binds them positionally.
            List<String> queryList = new ArrayList<>();
            List<Object> queryParams = new ArrayList<>();
            // The name is written only for a single device, never across a multi-selection.
            if(!multiSelect) {
                String name = nameValField.getText();
                queryList.add("NAME=?");
                queryParams.add(name);

                if(!Objects.equals(oldName, name)) {
                    commonNewValues.add(AuditField.AP_NAME, name);
                }
            }
            DeviceLinkDataHolder.LinkType lt = linkTypeSelector.getSelectedItem();
            // A single device always saves its link. In multi-selection, DO_NOT_CHANGE and
            // MATRIX_DOOR leave the link columns untouched.
            if(lt != null && (!multiSelect || (lt != DeviceLinkDataHolder.LinkType.DO_NOT_CHANGE && lt != DeviceLinkDataHolder.LinkType.MATRIX_DOOR))) {
                DeviceLinkDataHolder.LinkType linkType = lt;
                // SALTO link types are kept as stored, by looking at the stored link type of
                // currentItems[0], whatever the combo shows.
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

                // Each case sets only the link parameters its type uses. Parameters left null are
                // not written, so their database columns keep their old values.
                switch(linkType) {
                    case FT: {
                        int selectedChannelId = getSelectedChannelId();
                        linkParam1 = String.valueOf(selectedChannelId);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_FT, selectedChannelId);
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

                        int selectedAddressId = getSelectedBusAddressId();
                        linkParam2 = String.valueOf(selectedAddressId);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_ETH, selectedAddressId);
                        }

                        break;
                    }
                    // LINKPARAM2 holds the access point index, and audit entries add 1, so index 2
                    // is recorded as 3.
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
                            linkNewValues.add(AuditField.AP_LP2_ETHACTIVE, ap + 1);
                        }

                        linkParam3 = port;
                        if(linkTypeChanged || !Objects.equals(oldLinkParam3, linkParam3)) {
                            linkNewValues.add(AuditField.AP_LP3_ETHACTIVE, linkParam3);
                        }

                        // A non-first access point with a valid IP copies LINKPARAM4 and
                        // LINKPARAM5 from the first access point (LINKPARAM2 '0') with the same IP
                        // and port, so access points of one controller share those values.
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
                        // The model determines DTLS_AVAILABLE. The serial is stored upper-cased,
                        // and parameters 3 to 5 are cleared to empty strings.
                        if(modelSelector.getSelectedItem().equals(DeviceLinkDataHolder.ModelType.E210_E310)) {
                            dtlsAvailable = false;
                        } else if(modelSelector.getSelectedItem().equals(DeviceLinkDataHolder.ModelType.E510_E2_E4)) {
                            dtlsAvailable = true;
                        }
                        if(linkTypeChanged || !Objects.equals(oldDtlsAvailable, dtlsAvailable)) {
                            linkNewValues.add(AuditField.AP_MODEL, modelSelector.getSelectedItem().toString());
                        }

                        linkParam1 = snField.getText().toUpperCase();
                        if(linkTypeChanged || !Objects.equals(oldLinkParam1, linkParam1)) {
                            linkNewValues.add(AuditField.AP_LP1_ETHACTIVE_SERIAL, linkParam1);
                        }

                        linkParam2 = String.valueOf(ap);
                        if(linkTypeChanged || !Objects.equals(oldLinkParam2, linkParam2)) {
                            linkNewValues.add(AuditField.AP_LP2_ETHACTIVE_SERIAL, ap + 1);
                        }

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

                        // SOAA uses only the lock id; LINKPARAM2 is cleared.
                        linkParam2 = "";

                        break;
                    case NFC_TERMINAL: {
                        // A terminal id already used by another NFC_TERMINAL device shows an error
                        // and returns before commit. Nothing of this device is saved and its
                        // notifications are skipped.
                        int iAp = currentItems[0].getId();
                        String sNfcId = nfcTerminalIdField.getText().trim().toUpperCase();
                        final String query = "SELECT ID, LINKPARAM2 FROM DEVICES WHERE ID<>'%d' AND LINKTYPE='NFC_TERMINAL'".formatted(iAp);
                        try(ResultSet res = SqlConnection.staticQuery(query)) {
                            while(res.next()) {
                                if(sNfcId.equals(res.getString("LINKPARAM2"))) {
                                    Common.error(this, String.format(Common.getStr("hw.Collision.NFC.id"), sNfcId));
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

                        // The field holds hours: "2" is stored as 7200 seconds, and the audit
                        // entry records 2 hours.
                        long nfcTerminalExpTimeCheck = TimeUnit.HOURS.toSeconds(Long.parseLong(nfcTerminalParamPanelExptimeCheckField.getText().trim()));
                        queryList.add("NFC_EXPTIME_CHECK=%d".formatted(nfcTerminalExpTimeCheck));
                        if(!Objects.equals(oldNfcTerminalExpTimeCheck, nfcTerminalExpTimeCheck)) {
                            long hours = nfcTerminalExpTimeCheck / 3600;
                            commonNewValues.add(AuditField.AP_NFC_TERMINAL_EXP_TIME_CHECK, hours);
                        }

                        int nfcTerminalOperatorResponseTime;
                        // The 60000 maximum is stored as 0. Other values are audited in seconds,
                        // so 4500 becomes "4.50 s".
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

                        // Passwords are bound as parameters, and the audit entry records SECRET
                        // instead of the value.
                        linkParam3 = String.valueOf(basIpPasswordField.getPassword());
                        if(linkTypeChanged || !Objects.equals(oldLinkParam3, linkParam3)) {
                            linkNewValues.add(AuditField.AP_LP3_BASIP, SystemAuditValue.SECRET);
                        }

                        if(isBasIpNewDevice) {
                            linkParam4 = "1";
                            linkParam5 = "1";
                        }
                        // BASIP and TRUEIP devices also get HWCONF set to 'DOOR'.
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

                        // A new TRUEIP device also restarts its event position at 0.
                        linkParam5 = (isTrueIpNewDevice ? "1" : "0");
                        if(isTrueIpNewDevice) {
                            queryList.add("TRUEIP_LASTEVENT_ID=0");
                        }
                        queryList.add("HWCONF='DOOR'");
                        break;
                    case BEWARD_TERMINAL: {
                        // Without a selected server the id is 0. The pass side defaults to ENTRY
                        // and is stored as its code.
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

                // The link type is inlined as an enum name, not as user text.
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

                // Written for every saved link, so only an ETHACTIVE_SERIAL device with model
                // E510_E2_E4 keeps the value 1.
                queryList.add("DTLS_AVAILABLE=" + (dtlsAvailable ? "1" : "0"));

                modifiedDevs.add(devId);
                MainWindow.get().notifyNeedWriteDb();
            }

            // In multi-selection the third state means "leave unchanged", so the column is written
            // only when the check box is definite.
            if(!multiSelect || !perimCheck.isThirdState()) {
                boolean controlsPerimeter = perimCheck.isSelected();
                queryList.add("CONTROLSPERIMETER=%d".formatted(controlsPerimeter ? 1 : 0));

                if(!Objects.equals(controlsPerimeter, oldControlsPerimeter)) {
                    commonNewValues.add(AuditField.AP_CONTROLS_PERIMETER, controlsPerimeter);
                }

                modifiedDevs.add(devId);
            }

            AuditLog disabledAuditLog = null;
            // Enabling and disabling get their own audit action instead of a field in the common
            // entry.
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

            AuditLog zoneAAuditLog = processZoneChanges(Side.A, oldZoneA, item, auditObject, queryList, modifiedDevs);
            AuditLog zoneBAuditLog = processZoneChanges(Side.B, oldZoneB, item, auditObject, queryList, modifiedDevs);

            // Pin flags are stored as "ON" or "OFF".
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

            AuditLog cctvAAuditLog = processCctvChanges(transaction, Side.A, oldCctvServerDtoA, item, auditObject, multiSelect, queryList, queryParams, modifiedDevs);
            AuditLog cctvBAuditLog = processCctvChanges(transaction, Side.B, oldCctvServerDtoB, item, auditObject, multiSelect, queryList, queryParams, modifiedDevs);

            AuditLog biometricsAAuditLog = null;
            AuditLog biometricsBAuditLog = null;

            // Reader settings are saved only for device selections, not for devices reached
            // through a group.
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

            if(!multiSelect) {
                barcodeHwPanelA.saveToDB(devId, lt);
                barcodeHwPanelB.saveToDB(devId, lt);
            }

            // Only these link types carry a timezone. A null selection saves id 0.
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

            // Access policy and profile are written only if the access tab reports a change.
            // Missing choices default to the schedule-based policy and to a placeholder profile
            // with id 0.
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

            if(!queryList.isEmpty()) {
                // Example: "UPDATE DEVICES SET NAME=?,LINKTYPE='FT',LINKPARAM1=?,LINKPARAM2=?,...
                // WHERE ID=12", with parameters such as ["Door", "3", "7"] bound in list order.
                final String query = "UPDATE DEVICES SET %s WHERE ID=%d".formatted(String.join(",", queryList), devId);

                transaction.update(query, queryParams.toArray());
            }

            // Audit entries are written after the update, inside the same transaction.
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

        // Side parameters are saved after the commit, outside the transaction.
        sideParamEditor.save(devId, false);

        if(!multiSelect) {
            String name = nameValField.getText();
            item.setName(name);
            TurnStateData.get().updateNameOnTheFly(devId, name);
        }
        if(!multiSelect || !perimCheck.isThirdState()) {
            boolean controlsPerimeter = perimCheck.isSelected();
            TurnStateData.get().updateApControlsPerimeterOnTheFly(devId, controlsPerimeter);
        }
        // The lock-key event is sent only when the old row had a link type and a LINKPARAM1.
        if(oldLinkTypeForLockUpdate != null && oldLinkParam1ForLockUpdate != null) {
            LockKeyEvent event = new LockKeyEvent("devices_change_event");
            event.setParameter("devices_change_event_dev_id", devId);
            event.setParameter("devices_change_event_old_link_type", oldLinkTypeForLockUpdate);
            event.setParameter("devices_change_event_old_link_param_1", oldLinkParam1ForLockUpdate);
            LockKeyManager.get().onLockKeyEvent(event);
        }
        Database.getHwDataHolder().fireItemChange(item, oldNameForCacheUpdate);
        // An FT timezone belongs to the whole channel: every FT device with the same LINKPARAM1
        // gets this TIMEZONE_ID. For example, saving on channel 3 updates all FT devices with
        // LINKPARAM1 '3'.
        if(linkTypeSelector.getSelectedItem() == DeviceLinkDataHolder.LinkType.FT) {
            SqlConnection.staticUpdate(
                    "UPDATE DEVICES SET TIMEZONE_ID='" + ((SpnxTimezone)timezoneCombo.getSelectedItem()).getID() + "' " +
                            "WHERE LINKTYPE='FT' AND LINKPARAM1='" + channelSelector.getSelectedItem() + "'"
            );
        }
        // These notifications are posted after every saved device, so a multi-selection sends them
        // once per device.
        try {
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_BSUPDATE);
            Server.get().sendAsync(message);
        } catch(Message.EndOfBufferException xEOBE) {
            Common.logException(xEOBE);
        }
        try {
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ELUPDATEDEVICES);
            Server.get().sendAsync(message);
        } catch(Message.EndOfBufferException xEOBE) {
            Common.logException(xEOBE);
        }

        try {
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_SV_CHECKPARAMS);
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

        // Rule policies are rechecked only when the Spec tab exists.
        if(paramPanelSpecTab != null) {
            try {
                Message message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKRULEPOLICIES);
                Server.get().sendAsync(message);
            } catch(Message.EndOfBufferException e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Validates PalmJet readers before saving. With both readers of type BS_PJ they are checked
     * together. With only one, that reader is checked alone for its direction, "A" or "B". A
     * failed check shows the validator's text and blocks the save. IncompleteEntityException is
     * rethrown as an unchecked exception.
     */
    private boolean checkBeforeSave(int devId) {
        try {
            if (biometricsHwTabA.getType() == BiometricsType.BS_PJ && biometricsHwTabB.getType() == BiometricsType.BS_PJ) {
                String readerA = biometricsHwTabA.getDataHolder().getValue("PARAM2");
                String readerB = biometricsHwTabB.getDataHolder().getValue("PARAM2");
                if (!palmJetReaderValidator.validateTwoDirection(readerA, readerB, devId)) {
                    Common.warning(MainWindow.get(), palmJetReaderValidator.getTextInfo());
                    return false;
                }
                return true;
            } else if (biometricsHwTabA.getType() == BiometricsType.BS_PJ && biometricsHwTabB.getType() != BiometricsType.BS_PJ) {
                String reader = biometricsHwTabA.getDataHolder().getValue("PARAM2");
                if (!palmJetReaderValidator.validateOneDirection(reader, "A", devId)) {
                    Common.warning(MainWindow.get(), palmJetReaderValidator.getTextInfo());
                    return false;
                }
                return true;
            } else if (biometricsHwTabA.getType() == BiometricsType.BS_PJ) {
                return true;
            } else if (biometricsHwTabB.getType() == BiometricsType.BS_PJ) {
                String reader = biometricsHwTabB.getDataHolder().getValue("PARAM2");
                if (!palmJetReaderValidator.validateOneDirection(reader, "B", devId)) {
                    Common.warning(MainWindow.get(), palmJetReaderValidator.getTextInfo());
                    return false;
                }
                return true;
            }

            return true;
        } catch (IncompleteEntityException e) {
            Common.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the zone column for one side when the combo has non-blank text. getOrCreateZone turns
     * a typed name into a zone. The column is always written and the device counted as modified,
     * but an audit entry is built only when the zone differs from the stored one. Both sides use
     * the AP_ZONE_A field, and the side name in the description tells them apart.
     */
    private AuditLog processZoneChanges(Side side,
                                        Zone oldZoneA,
                                        HwDataItem item,
                                        AuditObject auditObject,
                                        List<String> queryList,
                                        Set<Integer> modifiedDevs) throws SQLException {
        AuditLog zoneAuditLog = null;
        var selectedZoneObject = switch (side) {
            case A -> zoneSelectorA.getSelectedItem();
            case B -> zoneSelectorB.getSelectedItem();
        };
        if (selectedZoneObject == null) {
            return null;
        }
        String zoneName = selectedZoneObject.toString().trim();
        if (zoneName.isEmpty()) {
            return null;
        }

        Zone zone = zonesProvider.getOrCreateZone(zoneName);
        int zoneId = zone.id;
        String zoneColumn = switch (side) {
            case A -> "ZONEA";
            case B -> "ZONEB";
        };
        queryList.add("%s=%d".formatted(zoneColumn, zoneId));

        if (!Objects.equals(zone, oldZoneA)) {
            AuditValuesMap zoneNewValues = new AuditValuesMap();
            zoneNewValues.add(AuditField.AP_ZONE_A, zone.name);

            AuditObject zoneAuditObject = AuditObject.of(zone);

            AuditDescription description = AuditDescription.of(side.name(), AuditAction.AP_ZONE_UPDATE, item.getName(), zone.name);
            zoneAuditLog = AuditLog.builder(commonAuditPoint, description)
                    .newValues(zoneNewValues)
                    .firstObject(auditObject)
                    .secondObject(zoneAuditObject)
                    .apLink((item.getId()))
                    .build();
        }

        modifiedDevs.add(item.getId());
        MainWindow.get().notifyNeedWriteDb();
        return zoneAuditLog;
    }

    /**
     * Writes all camera columns for one side. In multi-selection a NOT_CHANGED server skips the
     * side entirely. Face flags are kept only with FACE_TVA_ON and a server type that supports
     * them; MACROSCOP and TRASSIR also need a capable server in CCTVSERVERS. Audit fields are
     * recorded only where they apply to the server type and differ from the snapshot or the server
     * changed.
     */
    private AuditLog processCctvChanges(SyncTransaction transaction,
                                        Side side,
                                        CctvServerDto oldCctvServerDto,
                                        HwDataItem item,
                                        AuditObject auditObject,
                                        boolean multiSelect,
                                        List<String> queryList,
                                        List<Object> queryParams,
                                        Set<Integer> modifiedDevs) throws SQLException {
        AuditLog cctvAuditLog = null;
        VideoChannel channel = switch (side) {
            case A -> videoChannelEditorA.getSelectedChannel();
            case B -> videoChannelEditorB.getSelectedChannel();
        };

        CCTVServer cctvServer = channel.getServer();
        CCTVServer.CCTVServerType serverType = cctvServer.getServerType();

        if (!multiSelect || (serverType != CCTVServer.CCTVServerType.NOT_CHANGED)) {
            boolean facevEnabled = false;
            boolean faceiEnabled = false;

            if (Globals.get().getInt("FACE_TVA_ON") > 0) {
                boolean frVerificationCheckSelected = switch (side) {
                    case A -> frVerificationACheck.isSelected();
                    case B -> frVerificationBCheck.isSelected();
                };
                boolean frIdentificationCheckSelected = switch (side) {
                    case A -> frIdentificationACheck.isSelected();
                    case B -> frIdentificationBCheck.isSelected();
                };
                if (serverType == CCTVServer.CCTVServerType.IPCAMERA ||
                        serverType == CCTVServer.CCTVServerType.HIK_THERMAL ||
                        serverType == CCTVServer.CCTVServerType.HIK_CENTRAL ||
                        serverType == CCTVServer.CCTVServerType.EXTERNAL ||
                        serverType == CCTVServer.CCTVServerType.NTECH ||
                        serverType == CCTVServer.CCTVServerType.INTELLECT ||
                        serverType == CCTVServer.CCTVServerType.ASF950 ||
                        serverType == CCTVServer.CCTVServerType.ISS ||
                        serverType == CCTVServer.CCTVServerType.BEWARD) {
                    facevEnabled = frVerificationCheckSelected;
                    faceiEnabled = frIdentificationCheckSelected;
                } else if (serverType == CCTVServer.CCTVServerType.MACROSCOP) {
                    try (var resultSet = transaction.compute(connection ->
                            connection.query("""
                                    SELECT COUNT(*) AS HAVE_MACROSCOP_FR FROM CCTVSERVERS WHERE TYPE='MACROSCOP' AND PARAM1='1'"""))) {
                        if (resultSet.next()) {
                            boolean haveMacroscopFr = resultSet.getInt("HAVE_MACROSCOP_FR") > 0;
                            facevEnabled = haveMacroscopFr && frVerificationCheckSelected;
                            faceiEnabled = haveMacroscopFr && frIdentificationCheckSelected;
                        }
                    }
                } else if (serverType == CCTVServer.CCTVServerType.TRASSIR) {
                    try (var resultSet = transaction.compute(connection ->
                            connection.query("""
                                    SELECT COUNT(*) AS HAVE_TRASSIR_FR FROM CCTVSERVERS WHERE TYPE='TRASSIR' AND PARAM2='3.x'"""))) {
                        if (resultSet.next()) {
                            boolean haveTrassirFr = resultSet.getInt("HAVE_TRASSIR_FR") > 0;
                            facevEnabled = haveTrassirFr && frVerificationCheckSelected;
                            faceiEnabled = haveTrassirFr && frIdentificationCheckSelected;
                        }
                    }
                }
            }

            boolean thermEnabled = channel.getServer().getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL && thermalMonACheck.isSelected();

            String columnPrefix = switch (side) {
                case A -> "CAMA_";
                case B -> "CAMB_";
            };
            boolean cctvServerChanged = false;
            AuditValuesMap newValues = new AuditValuesMap();

            // The server id is inlined; the free-text parameters below are bound as bytes.
            queryList.add(columnPrefix + "SERVER_ID=%d".formatted(channel.getServerId()));
            if (oldCctvServerDto.id != channel.getServerId()) {
                newValues.add(AuditField.AP_CCTV_SYSTEM, cctvServer.toString());
                cctvServerChanged = true;
            }

            queryList.add(columnPrefix + "PARAM1=?");
            byte[] param1 = Common.strToBytes(channel.getParam1());
            queryParams.add(param1);
            if ((cctvServerChanged || !Arrays.equals(oldCctvServerDto.param1, param1))
                    && serverType == CCTVServer.CCTVServerType.NOMEROK) {
                newValues.add(AuditField.AP_CCTV_CAMERA, channel.getParam1());
            }

            queryList.add(columnPrefix + "PARAM2=?");
            byte[] param2 = Common.strToBytes(channel.getParam2());
            queryParams.add(param2);
            if (cctvServerChanged || !Arrays.equals(oldCctvServerDto.param2, param2)) {
                switch (serverType) {
                    case TRASSIR, DOMINATION, DOMINATION_AUTO, INTELLECT, EWCLID, MACROSCOP, NTECH,
                         MILESTONE, DEVLINE, ONVIF, EXTERNAL, AXXON_NEXT, EXACQ, ISS, PANASONIC_INSIGHT, ASF950,
                         REVISOR, HIK_THERMAL, HIK_CENTRAL, BEWARD -> newValues.add(AuditField.AP_CCTV_CAMERA, channel.getParam2());
                }
            }

            queryList.add(columnPrefix + "PARAM3=?");
            byte[] param3 = Common.strToBytes(channel.getParam3());
            queryParams.add(param3);
            if (cctvServerChanged || !Arrays.equals(oldCctvServerDto.param3, param3)) {
                switch (serverType) {
                    case DEVLINE -> {
                        String channelName = channel.getParam3().equals("0") ?
                                Common.getStr("VChannelEditor.Devline.ArchiveChannel.Main") :
                                Common.getStr("VChannelEditor.Devline.ArchiveChannel.Additional");
                        newValues.add(AuditField.AP_CCTV_CHANNEL, channelName);
                    }
                    case HIK_CENTRAL -> newValues.add(AuditField.AP_CCTV_TYPE, DeviceMode.valueOf(channel.getParam3()).toString());
                    // These types store a 0-based camera number, audited 1-based: "0" is recorded
                    // as "1".
                    case DOMINATION_OLD, VIDEONET, PANASONIC -> newValues.add(
                            AuditField.AP_CCTV_CAMERA,
                            String.valueOf(Integer.parseInt(channel.getParam3()) + 1));
                }
            }

            queryList.add(columnPrefix + "PARAM4=?");
            byte[] param4 = Common.strToBytes(channel.getParam4());
            queryParams.add(param4);
            if (cctvServerChanged || !Arrays.equals(oldCctvServerDto.param4, param4)) {
                switch (serverType) {
                    case TRASSIR, DOMINATION, INTELLECT, EWCLID, MACROSCOP, MILESTONE,
                         DEVLINE, ONVIF, EXTERNAL, AXXON_NEXT, EXACQ, ISS,
                         PANASONIC_INSIGHT, REVISOR, HIK_CENTRAL, DOMINATION_OLD, VIDEONET, PANASONIC ->
                            newValues.add(AuditField.AP_CCTV_DELTA_TIME, channel.getParam4());
                }
            }

            boolean lpr = channel.getLpr();
            queryList.add(columnPrefix + "LPR=%s".formatted(lpr ? "1" : "0"));
            if (cctvServerChanged || (oldCctvServerDto.lpr != lpr)) {
                switch (serverType) {
                    case TRASSIR, INTELLECT, EWCLID, MACROSCOP, EXTERNAL, ISS,
                         HIK_CENTRAL, DOMINATION_OLD ->
                            newValues.add(AuditField.AP_CCTV_LPR, lpr);
                }
            }

            queryList.add(columnPrefix + "FACEV_ENABLED=%s".formatted(facevEnabled ? "1" : "0"));
            if (cctvServerChanged || (oldCctvServerDto.facevEnabled != facevEnabled)) {
                switch (serverType) {
                    case TRASSIR, INTELLECT, NTECH, EXTERNAL, ISS, ASF950,
                         HIK_THERMAL, HIK_CENTRAL, BEWARD, IPCAMERA ->
                            newValues.add(AuditField.AP_CCTV_FACEV_ENABLED, facevEnabled);
                }
            }

            queryList.add(columnPrefix + "FACEI_ENABLED=%s".formatted(faceiEnabled ? "1" : "0"));
            if (cctvServerChanged || (oldCctvServerDto.faceiEnabled != faceiEnabled)) {
                switch (serverType) {
                    case TRASSIR, INTELLECT, NTECH, EXTERNAL, ISS, ASF950,
                         HIK_THERMAL, HIK_CENTRAL, BEWARD, IPCAMERA ->
                            newValues.add(AuditField.AP_CCTV_FACEI_ENABLED, faceiEnabled);
                }
            }

            queryList.add(columnPrefix + "THERM_ENABLED=%s".formatted(thermEnabled ? "1" : "0"));
            if ((cctvServerChanged || (oldCctvServerDto.thermEnabled != thermEnabled)) &&
                    (serverType == CCTVServer.CCTVServerType.HIK_THERMAL)) {
                newValues.add(AuditField.AP_CCTV_THERM_ENABLED, thermEnabled);
            }


            try {
                String thermalMonWarnThresholdText = switch (side) {
                    case A -> thermalMonAWarnThresholdTF.getText();
                    case B -> thermalMonBWarnThresholdTF.getText();
                };
                String thermalMonAlertThresholdText = switch (side) {
                    case A -> thermalMonAAlertThresholdTF.getText();
                    case B -> thermalMonBAlertThresholdTF.getText();
                };

                // Thresholds are stored in tenths of a degree
                int thermWarn = (int) (temperatureFormat.parse(thermalMonWarnThresholdText).floatValue() * 10.0f);
                int thermAlert = (int) (temperatureFormat.parse(thermalMonAlertThresholdText).floatValue() * 10.0f);

                queryList.add(columnPrefix + "THERM_WARN=%d".formatted(thermWarn));
                if ((cctvServerChanged || (oldCctvServerDto.thermWarn != thermWarn)) &&
                        (serverType == CCTVServer.CCTVServerType.HIK_THERMAL)) {
                    newValues.add(AuditField.AP_CCTV_THERM_WARN, thermWarn);
                }

                queryList.add(columnPrefix + "THERM_ALERT=%d".formatted(thermAlert));
                if ((cctvServerChanged || (oldCctvServerDto.thermAlert != thermAlert)) &&
                        (serverType == CCTVServer.CCTVServerType.HIK_THERMAL)) {
                    newValues.add(AuditField.AP_CCTV_THERM_ALERT, thermAlert);
                }
            } catch (ParseException ex) {
                Common.logException(ex);
                throw new IllegalStateException(ex);
            }

            if (!newValues.isEmpty()) {
                AuditPoint cctvAuditPoint = switch (side) {
                    case A -> cctvAAuditPoint;
                    case B -> cctvBAuditPoint;
                };
                AuditDescription description = AuditDescription.of(side.name(), AuditAction.AP_CCTV_UPDATE, item.getName());
                cctvAuditLog = AuditLog.builder(cctvAuditPoint, description)
                        .newValues(newValues)
                        .firstObject(auditObject)
                        .apLink((item.getId()))
                        .build();
            }

            modifiedDevs.add(item.getId());
        }
        return cctvAuditLog;
    }

    /**
     * Combo index plus one: index 0 is address 1.
     */
    private int getSelectedBusAddressId() {
        return busAddrSelector.getSelectedIndex() + 1;
    }

	/**
	 * Saves the panel for the current selection. A single device is saved as such. Multiple
	 * devices are saved with multi-selection rules. For groups and mixed selections, a single
	 * group is renamed, and then every device beneath the selection that the user may edit is
	 * saved with multi-selection rules. Afterwards the alarm line is saved if its tab is present,
	 * and the server is notified when something was modified and the change affects it.
	 */
	private void panelToDb(boolean bModificationAffectsServer) throws SQLException {
		if (currentItems == null || currentItems.length < 1) return;
		if (selectionKind == SelectionKind.NOTHING) return;
		if (!checkBeforeSave(currentItems[0].getId())) {
			return;
		}

		HashSet<Integer> xModDevs = new HashSet<>();

		if (selectionKind == SelectionKind.SINGLE_DEV) {
			int iDev = currentItems[0].getId();
			panelToDbImpl(iDev, false, xModDevs);
		} else if (selectionKind == SelectionKind.MULT_DEVS) {
			// Groups inside a MULT_DEVS selection cannot occur, but non-devices would be skipped
			// here.
			for (HwDataItem xItem : currentItems) if (xItem.isDevice()) panelToDbImpl(xItem.getId(), true, xModDevs);
		} else if (selectionKind == SelectionKind.SINGLE_GROUP || selectionKind == SelectionKind.MULT_GROUPS || selectionKind == SelectionKind.OTHER) {

			if (selectionKind == SelectionKind.SINGLE_GROUP)
				groupToDbImpl(currentItems[0].getId());

			// Modify devices params
			HashSet<Integer> xDevList = new HashSet<>();
			for (HwDataItem xItem : currentItems) {
				CollectIdAction action = new CollectIdAction();
				hwDataHolder.doActionForItem(xItem, action);
				xDevList.addAll(action.devIds);
			}
			HwSetTools.removeAllParents(xDevList);

			for (Integer iDev : xDevList) {
				if (!ActiveUser.getUser().canEditAp(iDev)) continue;
				panelToDbImpl(iDev, true, xModDevs);
			}
		}
		if (paramPanelTabs.isAncestorOf(alarmLineTabPanel)) {
			alarmLineTabPresenter.save();
			MainWindow.get().notifyNeedWriteDb();
		}
		if (Server.get().isConnected() && xModDevs.size() > 0 && bModificationAffectsServer) {
			try {
				Message xMessage = new Message();
				xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHADEVNOTIFY);
				Server.get().sendAsync(xMessage);
			} catch (Exception xE) {
				Common.logException(xE);
			}
		}

		// Separate triggers for video channel edits and face flag edits; see the corresponding
		// fields.
		if (isVideoChannelModified) {
			try {
				Message message = new Message();
				message.putAsyncHeader(ServerProtocol.GATE_ASYNC_FRAMESGRABBERSYNC);
				Server.get().sendAsync(message);
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
		if (isFrParamModified) {
			PhotoTools.checkFaceDataOnServer();
		}

		// Link data is reloaded so collision checks and link lookups see the saved values.
		Database.getDeviceLinkDataHolder().updateFromDb();
		updateControlsState();
	}

	@Override
	public boolean isTabDataModified() {
		return isModified;
	}

	@Override
	public void discardChanges() {
		onDiscardClick();
	}

	/**
	 * Channel ids below 1 are treated as channel 1.
	 */
	private int getSelectedChannelId() {
		Channel channel = (Channel) channelSelector.getSelectedItem();
		int channelId = channel.id;
		if (channelId < 1) channelId = 1;
		return channelId;
	}

	/**
	 * Shows exactly the fields the selected link type uses; rows shared in the grid rely on this.
	 * Labels are reset to their default text before the switch, so one type's wording does not
	 * stay with the next.
	 */
	private void updateLinkFieldsVisibility() {
		LinkType eLinkType = linkTypeSelector.getSelectedItem();

		channelLabel.setVisible(eLinkType == LinkType.FT);
		channelSelector.setVisible(eLinkType == LinkType.FT);

		ipLabel.setVisible(eLinkType == LinkType.ETH || eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.APERIOHUB || eLinkType == LinkType.SV || eLinkType == LinkType.ANVIZ || eLinkType == LinkType.BASIP || eLinkType == LinkType.TRUEIP);
		ipField.setVisible(eLinkType == LinkType.ETH || eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.APERIOHUB || eLinkType == LinkType.SV || eLinkType == LinkType.ANVIZ || eLinkType == LinkType.BASIP || eLinkType == LinkType.TRUEIP);

		portLabel.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.SV || eLinkType == LinkType.ANVIZ || eLinkType == LinkType.TRUEIP);
		portField.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.SV || eLinkType == LinkType.ANVIZ || eLinkType == LinkType.TRUEIP);

		modelLabel.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL);
		modelSelector.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL);

		snLabel.setVisible(eLinkType == LinkType.ETHACTIVE_SERIAL);
		snField.setVisible(eLinkType == LinkType.ETHACTIVE_SERIAL);

		apLabel.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL);
		apSelector.setVisible(eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL);

		busAddrLabel.setVisible(eLinkType == LinkType.FT || eLinkType == LinkType.ETH);
		busAddrSelector.setVisible(eLinkType == LinkType.FT || eLinkType == LinkType.ETH);

		timeZoneLabel.setVisible(eLinkType == LinkType.FT || eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL || eLinkType == LinkType.ANVIZ);
		timezoneCombo.setVisible(eLinkType == LinkType.FT || eLinkType == LinkType.ETHACTIVE || eLinkType == LinkType.ETHACTIVE_SERIAL || eLinkType == LinkType.ANVIZ);

		doorIDField.setVisible(eLinkType == LinkType.APERIOHUB || eLinkType == LinkType.SV);
		doorIDLabel.setVisible(eLinkType == LinkType.APERIOHUB || eLinkType == LinkType.SV);

		ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.Eth.Ip"));
		portLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.EthActive.Port"));

		if (eLinkType != null) {
			switch (eLinkType) {
				case ETHACTIVE:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.EthActive.Ip"));
					break;
				case APERIOHUB:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.AperioHub.Ip"));
					break;
				case SV:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.SV.Ip"));
					portLabel.setText(Common.getStr("Common.port") + ":");
					break;
				case ANVIZ:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.Anviz.Ip"));
					portLabel.setText(Common.getStr("Common.port") + ":");
					break;
				case BASIP:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.BasIp.Ip"));
					break;
				case TRUEIP:
					ipLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Ip"));
					portLabel.setText(Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.WebPort"));
					break;
				default:
					break;
			}
		}

		soaaLockIdLabel.setVisible(eLinkType == LinkType.SOAA);
		soaaLockIdField.setVisible(eLinkType == LinkType.SOAA);

		nfcTerminalTypeLabel.setVisible(eLinkType == LinkType.NFC_TERMINAL);
		nfcTerminalTypeCombo.setVisible(eLinkType == LinkType.NFC_TERMINAL);
		nfcTerminalIdLabel.setVisible(eLinkType == LinkType.NFC_TERMINAL);
		nfcTerminalIdField.setVisible(eLinkType == LinkType.NFC_TERMINAL);

		basIpLoginLabel.setVisible(eLinkType == LinkType.BASIP);
		basIpLoginField.setVisible(eLinkType == LinkType.BASIP);
		basIpPasswordLabel.setVisible(eLinkType == LinkType.BASIP);
		basIpPasswordField.setVisible(eLinkType == LinkType.BASIP);
		trueIpPasswordLabel.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpPasswordField.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpPasswordHelpButton.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpSideLabel.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpSideComboBox.setVisible(eLinkType == LinkType.TRUEIP);
		trueIpSideHelpButton.setVisible(eLinkType == LinkType.TRUEIP);

		var isBeward = eLinkType == LinkType.BEWARD_TERMINAL;
		bewardServerLabel.setVisible(isBeward);
		bewardServersComboBox.setVisible(isBeward);
		bewardPassSideLabel.setVisible(isBeward);
		bewardPassSideComboBox.setVisible(isBeward);
	}

	/**
	 * FlatLaf draws a red outline when the "JComponent.outline" client property is "error"; null
	 * removes it.
	 */
	private void updateIpFieldBorder() {
		boolean ipOk = EthTools.checkIp(ipField.getText(), false);
		ipField.putClientProperty("JComponent.outline", ipOk ? null : "error");
	}

	/**
	 * Opens the memory dialog for every device under the selection. Unlike most handlers, it
	 * returns silently when disconnected, and it is blocked in demo builds.
	 */
	private void onCntlMemClick() {

		if (selectionKind == SelectionKind.NOTHING) return;
		if (currentItems == null || currentItems.length < 1) return;

		HashSet<Integer> xDevList = new HashSet<>();
		for (HwDataItem xItem : currentItems) {
			CollectIdAction action = new CollectIdAction();
			hwDataHolder.doActionForItem(xItem, action);
			xDevList.addAll(action.devIds);
		}
		HwSetTools.removeAllParents(xDevList);

		int[] devices = new int[xDevList.size()];
		Iterator<Integer> it = xDevList.iterator();
		for (int i = 0; i < devices.length; i++)
			devices[i] = it.next();

		if (!Server.get().isConnected()) {
			return;
		}

		if (ModuleManager.get().isDemo()) {
			Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
			return;
		}

		MainOperationDialog.executeFormat(MainWindow.get(), devices);
	}

	/**
	 * Opens the settings editor for every device under the selection, then refreshes the tab so
	 * changes made there appear.
	 */
	private void onCntlSettingsClick() {
		if (Server.get().showErrorIfNotConnected()) return;

		if (ModuleManager.get().isDemo()) {
			Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
			return;
		}

		if (selectionKind == SelectionKind.NOTHING) return;
		if (currentItems == null || currentItems.length < 1) return;

		HashSet<Integer> xDevList = new HashSet<>();
		for (HwDataItem xItem : currentItems) {
			CollectIdAction action = new CollectIdAction();
			hwDataHolder.doActionForItem(xItem, action);
			xDevList.addAll(action.devIds);
		}
		HwSetTools.removeAllParents(xDevList);
		ConfEdit.execute(MainWindow.get(), xDevList);
		refreshPanel();
	}

	/**
	 * Shows the collision report after reloading link data. With no collisions left, it refreshes
	 * instead, which also updates the button state.
	 */
	private void onCollisionClick() {
		Database.getDeviceLinkDataHolder().updateFromDb();
		if (Database.getDeviceLinkDataHolder().isAnyCollisionAvail()) {
			String sText = Database.getDeviceLinkDataHolder().getCollisionsText();
			InfoTextDialog.execute(MainWindow.get(), Common.getStr("DevTab.showCollisions.Title"), sText);
		} else refreshPanel();
	}

	/**
	 * Full refresh that keeps the selection and the expansion. It also triggers a PalmJet device
	 * resync when licensed and enabled, a HikCentral channel request when that type is active, and
	 * a re-check of the system log button.
	 */
	private void refreshPanel() {
		if (BiosmartPalmJetEditor.isLicenceOk() && Globals.get().getInt("READERS_PALMJET_ENABLED") == 1) {
			PalmJetServerSender.getInstance().resetRequestStatus();
			PalmJetServerSender.getInstance().getDevicesFromServer();
		}

		HwDataItem[] selected = currentItems;
		HashSet<Integer> expanded = hwTree.getExpandedRows();
		refreshImpl();
		updateControlsState();
		hwTree.setExpandRows(expanded);
		// Restoring the selection fires the tree listener, so the panel is reloaded from the
		// refreshed data.
		hwTree.setSelectionMultiply(selected);

		systemLogButton.setVisible(RepositoryProvider.getInstance().getRepository(SystemLogRepo.class).haveLogs());

		biometricsHwTabA.refresh();
		biometricsHwTabB.refresh();

		if (CCTVServersManager.get().isServerTypeActivated(CCTVServer.CCTVServerType.HIK_CENTRAL)) {
			VideoChannelsManagerHikCentral.getInstance().resetRequestStatus();
			VideoChannelsManagerHikCentral.getInstance().requestUpdate();
		}
	}

  /**
   * Order matters: TurnStateData and link data are synced before the tree holder reloads and
   * fires, so rows render with current state. The BEWARD servers and the alarm lines are reloaded
   * last.
   */
  private void refreshImpl() {
    TurnStateData.get().sync();
    Database.getDeviceLinkDataHolder().updateFromDb();
    Database.getHwDataHolder().updateFromDb();
    Database.getHwDataHolder().fireGlobalChange();
    refreshBewardChannels();
    alarmLineTabPresenter.refresh();
  }

  /**
   * Example: one device plus one group gives OTHER, and three devices give MULT_DEVS.
   */
  private void updateSelectionKind() {
    if (currentItems == null) {
      selectionKind = SelectionKind.NOTHING;
      return;
    }

    int iGroupsCount = 0, iDevsCount = 0, iTotalCount = 0;
    for (HwDataItem xItem : currentItems) {
      if (xItem.isDevice()) {
        iDevsCount++;
      } else if (!xItem.isRoot()) {
        iGroupsCount++;
      }
      iTotalCount++;
    }
    if (iTotalCount == 0) {
      selectionKind = SelectionKind.NOTHING;
    } else if (iTotalCount == 1 && iGroupsCount == 1) {
      selectionKind = SelectionKind.SINGLE_GROUP;
    } else if (iTotalCount == 1 && iDevsCount == 1) {
      selectionKind = SelectionKind.SINGLE_DEV;
    } else if (iTotalCount > 1 && iGroupsCount == iTotalCount) {
      selectionKind = SelectionKind.MULT_GROUPS;
    } else if (iTotalCount > 1 && iDevsCount == iTotalCount) {
      selectionKind = SelectionKind.MULT_DEVS;
    } else {
      selectionKind = SelectionKind.OTHER;
    }
  }

  /**
   * Moves the selected items under a group chosen in a dialog. It refuses when the root is
   * selected, when an item is selected together with one of its ancestors, when the target is not
   * editable, and when the target is a selected item or lies beneath one. Pending edits are saved
   * first. The moved items are appended after the target's children and audited, then the tree is
   * reloaded and the same ids are selected again.
   */
  private void onChangeParentClick(AuditPoint parentAuditPoint) {
    AuditPoint changeParentAuditPoint = AuditPoint.createNonNull(AuditPointType.BUTTON,
        "HwTab.ParamPanel.Acs.ChaParent", parentAuditPoint);
    if (currentItems == null || currentItems.length < 1 || selectionKind == SelectionKind.NOTHING) {
      return;
    }

    for (HwDataItem dep1Item : currentItems) {
      // The root cannot be moved
      if (dep1Item == hwDataHolder.getRoot()) {
        Common.info(MainWindow.get(), Common.getStr("HwTab.Edit.ParentCha.cantMoveRoot"));
        return;
      }

      // An element cannot be moved together with one of its ancestors
      HwDataItem[] pathToItem = hwDataHolder.getPathToItem(hwDataHolder.getIdxById(dep1Item.getId()));
      // For all other elements in selection search them on the path to dep1Item
      for (HwDataItem dep2Item : currentItems) {
        if (dep2Item == dep1Item) {
          continue;
        }
        for (HwDataItem pathItem : pathToItem) {
          if (pathItem == dep2Item) {
            Common.info(MainWindow.get(),
                String.format(Common.getStr("HwTab.Edit.ParentCha.cantMoveSuccessors"), pathItem.getName(),
                    dep1Item.getName()));
            return;
          }
        }
      }
    }

    if (Server.get().showErrorIfNotConnected()) {
      return;
    }
    // choose of destination element
    HwSelectionFrame xDialog = new HwSelectionFrame(MainWindow.get());
    xDialog.setTitle(Common.getStr("HwTab.Edit.ParentCha.Title"));
    // Only groups can be chosen as the target.
    xDialog.setAllowDevs(false);
    if (!xDialog.execute()) {
      return;
    }
    int iId = xDialog.getSingleResult();
    if (iId < 0) {
      return;
    }
    HwDataItem xNewParent = hwDataHolder.getById(iId);

    if (xNewParent == null) {
      return;
    }
    // Verify of rights on new parent
    if (!ActiveUser.getUser().canEditAp(iId)) {
      Common.info(MainWindow.get(),
          String.format(Common.getStr("HwTab.Edit.ParentCha.noAccessToTargetDep"), xNewParent.getName()));
      return;
    }

    if (Server.get().showErrorIfNotConnected()) {
      return;
    }

    // Ensure that new parent is not a selected element or a descendant of one
    HwDataItem[] xPathToRoot = hwDataHolder.getPathToItem(hwDataHolder.getIdxById(iId));
    for (HwDataItem hwDataItem : xPathToRoot) {
      for (HwDataItem currentDataItem : currentItems) {
        if (currentDataItem == hwDataItem) {
          Common.info(MainWindow.get(), String.format(Common.getStr("HwTab.Edit.ParentCha.badTargetDep"),
              currentDataItem.getName(), xNewParent.getName()));
          return;
        }
      }
    }

    try {
      askToSaveModification();
    } catch (SQLException ex) {
      Common.logException(ex);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      return;
    }

    try (SyncTransaction transaction = new SyncTransaction()) {
      // Items receive consecutive order indices in selection order: starting at 5, three items get
      // 5, 6 and 7.
      int iNewIdx = Database.getHwDataHolder().getMinFreeLastOrderIdx(xNewParent);

      for (HwDataItem hwDataItem : currentItems) {
        String sUpdateQuery = "UPDATE DEVICES SET PARENT_ID=" + iId + ", ORDER_IDX=" + iNewIdx + " WHERE ID="
            + hwDataItem.getId();

        transaction.update(sUpdateQuery);

        // add to log
        AuditAction moveAuditAction;
        AuditField parentAuditField;
        if (hwDataItem.isDevice()) {
          moveAuditAction = AuditAction.AP_PARENT_UPDATE;
          parentAuditField = AuditField.AP_PARENT;
        } else {
          moveAuditAction = AuditAction.AP_FOLDER_PARENT_UPDATE;
          parentAuditField = AuditField.AP_FOLDER_PARENT;
        }

        String sNewParentName = Database.getHwDataHolder().getById(iId).getName();

        AuditDescription description = AuditDescription.of(moveAuditAction, hwDataItem.getName(), sNewParentName);
        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(parentAuditField, sNewParentName);
        AuditObject object = AuditObject.of(hwDataItem);

        AuditLog auditLog = AuditLog.builder(changeParentAuditPoint, description).newValues(newValues)
            .firstObject(object).apLink(hwDataItem.getId()).build();

        transaction.audit(auditLog);

        iNewIdx++;
      }
      transaction.commit();
    } catch (Exception ex) {
      Common.logException(ex);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
    }

    // save current expanded rows
    HashSet<Integer> iExpanded = hwTree.getExpandedRows();
    // save current selection
    int[] iSelection = new int[currentItems.length];
    for (int i = 0; i < currentItems.length; ++i) {
      iSelection[i] = currentItems[i].getId();
    }

    Database.getHwDataHolder().updateFromDb();
    Database.getHwDataHolder().fireGlobalChange();
    hwTree.setExpandRows(iExpanded);
    selectObjects(iSelection);
  }

  private void onMoveUpClick() {
    AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, "HwTab.Tree.Move.Up", auditPoint);
    moveImpl(ap, true);
  }

  private void onMoveDownClick() {
    AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, "HwTab.Tree.Move.Down", auditPoint);
    moveImpl(ap, false);
  }

  /**
   * Moves the selection one step up or down among the first item's siblings through the holder,
   * which receives the audit point. It then reloads the tree and reselects the items by id.
   */
  private void moveImpl(AuditPoint ap, boolean up) {
    int parentId = currentItems[0].getParentId();
    HwDataItem parent = hwDataHolder.getById(parentId);
    if (parent != null) {
      // save current expanded rows
      HashSet<Integer> iExpanded = hwTree.getExpandedRows();
      // save current selection
      int[] iSelection = new int[currentItems.length];
      for (int i = 0; i < currentItems.length; ++i) {
        iSelection[i] = currentItems[i].getId();
      }

      hwDataHolder.move(ap, parent, currentItems, up);
      Database.getHwDataHolder().updateFromDb();
      Database.getHwDataHolder().fireGlobalChange();
      hwTree.setExpandRows(iExpanded);
      selectObjects(iSelection);
    }
  }

  /**
   * Visitor that collects every visited id, devices and groups alike.
   */
  public static class SetIdAction implements HwDataItemAction {
    public Set<Integer> set = new HashSet<>();

    @Override
    public void doAction(HwDataItem xItem) {
      set.add(xItem.getId());
    }
  }

  /**
   * Lets one person pass in the given direction (1 from the A button, 2 from the B button) on
   * every device under the selection, through AllowSinglePass.
   */
  private void onAllowSinglePassClick(int dirCode) {
    if (Server.get().showErrorIfNotConnected()) {
      return;
    }
    if (ModuleManager.get().isDemo()) {
      Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
      return;
    }

    if (currentItems == null || currentItems.length < 1 || selectionKind == SelectionKind.NOTHING) {
      return;
    }

    HashSet<Integer> xDevList = new HashSet<>();
    for (HwDataItem xItem : currentItems) {
      CollectIdAction action = new CollectIdAction();
      hwDataHolder.doActionForItem(xItem, action);
      xDevList.addAll(action.devIds);
    }

    HwSetTools.removeAllParents(xDevList);

    AllowSinglePass.execute(MainWindow.get(), xDevList, 0, LogEventDispatcher.Direction2.getByCode(dirCode));
  }

  /**
   * Sends single-pass command 4 for the link type of the first selected item. The mask holds only
   * devices of that same type, and each of the three types uses its own message header.
   */
  private void onSinglePassClick() {
    if (Server.get().showErrorIfNotConnected()) {
      return;
    }
    if (ModuleManager.get().isDemo()) {
      Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
      return;
    }

    if (currentItems == null || currentItems.length < 1 || selectionKind == SelectionKind.NOTHING) {
      return;
    }

    if (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) {
      HashSet<Integer> xDevList = new HashSet<>();
      for (HwDataItem xItem : currentItems) {
        CollectIdAction action = new CollectIdAction();
        hwDataHolder.doActionForItem(xItem, action);
        xDevList.addAll(action.devIds);
      }

      HwSetTools.removeAllParents(xDevList);

      ApMask xSaltoDoorsMask = new ApMask();
      for (Integer i : xDevList) {
        if (Database.getDeviceLinkDataHolder().getLinkType(i) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) {
          xSaltoDoorsMask.set(i);
        }
      }

      try {
        Message xMessage = new Message();
        xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SALTO_SHIP_SET_DOOR_MODE);
        xMessage.putInt(4); // single pass
        xSaltoDoorsMask.write(xMessage);

        Server.get().sendAsync(xMessage);

      } catch (Exception xE) {
        Common.logException(xE);
        Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: " + xE.toString());
      }
    } else if (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.APERIOHUB) {
      HashSet<Integer> xDevList = new HashSet<>();
      for (HwDataItem xItem : currentItems) {
        CollectIdAction action = new CollectIdAction();
        hwDataHolder.doActionForItem(xItem, action);
        xDevList.addAll(action.devIds);
      }

      HwSetTools.removeAllParents(xDevList);

      ApMask xDoorsMask = new ApMask();
      for (Integer i : xDevList) {
        if (Database.getDeviceLinkDataHolder().getLinkType(i) == DeviceLinkDataHolder.LinkType.APERIOHUB) {
          xDoorsMask.set(i);
        }
      }

      try {
        Message xMessage = new Message();
        xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_APERIO_DOOR_COMMAND);
        xMessage.putInt(4); // single pass
        xDoorsMask.write(xMessage);

        Server.get().sendAsync(xMessage);
      } catch (Exception xE) {
        Common.logException(xE);
        Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: " + xE.toString());
      }
    } else if (Database.getDeviceLinkDataHolder().getLinkType(currentItems[0].getId()) == DeviceLinkDataHolder.LinkType.SV) {
      HashSet<Integer> xDevList = new HashSet<>();
      for (HwDataItem xItem : currentItems) {
        CollectIdAction action = new CollectIdAction();
        hwDataHolder.doActionForItem(xItem, action);
        xDevList.addAll(action.devIds);
      }

      HwSetTools.removeAllParents(xDevList);

      ApMask xDoorsMask = new ApMask();
      for (Integer i : xDevList) {
        if (Database.getDeviceLinkDataHolder().getLinkType(i) == DeviceLinkDataHolder.LinkType.SV) {
          xDoorsMask.set(i);
        }
      }

      try {
        Message xMessage = new Message();
        xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SV_DOOR_COMMAND);
        xMessage.putInt(4); // single pass
        xDoorsMask.write(xMessage);

        Server.get().sendAsync(xMessage);
      } catch (Exception xE) {
        Common.logException(xE);
        Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: " + xE.toString());
      }
    }
  }

  /**
   * Lays out the toolbar: 40-pixel buttons every 50 pixels with 25-pixel gaps between groups.
   * Worked positions: add group 10, add 60, delete 110, up 185, down 235, refresh 310, then the
   * mode buttons at 385, 435 and 485. The reboot button gets bounds only for the login
   * "Administrator".
   */
  private void updateToolbar() {
    boolean isOneAp = false;

    addGroupButton.setVisible(!isOneAp);
    addButton.setVisible(!isOneAp);
    delButton.setVisible(!isOneAp);
    upButton.setVisible(!isOneAp);
    downButton.setVisible(!isOneAp);
    collisionButton.setVisible(!isOneAp);

    int xb = 10;
    if (!isOneAp) {
      addGroupButton.setBounds(xb, 5, 40, 40);
      xb += 50;
      addButton.setBounds(xb, 5, 40, 40);
      xb += 50;
      delButton.setBounds(xb, 5, 40, 40);
      xb += 50;

      xb += 25;
      upButton.setBounds(xb, 5, 40, 40);
      xb += 50;
      downButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }

    if (xb > 10) {
      xb += 25;
    }
    refreshButton.setBounds(xb, 5, 40, 40);
    xb += 50;

    xb += 25;
    modeNormalButton.setBounds(xb, 5, 40, 40);
    xb += 50;
    modeLockButton.setBounds(xb, 5, 40, 40);
    xb += 50;
    modeUnlockButton.setBounds(xb, 5, 40, 40);
    xb += 50;

    if (ActiveUser.getUser().getLogin().equals("Administrator")) {
      rebootControllerButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }
    if (allowSinglePassButton != null) {
      allowSinglePassButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }
    if (allowSinglePassBButton != null && allowSinglePassAButton != null) {
      xb += 25;
      allowSinglePassBButton.setBounds(xb, 5, 40, 40);
      xb += 50;
      allowSinglePassAButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }

    if (!isOneAp) {
      xb += 25;
      collisionButton.setBounds(xb, 5, 40, 40);
      xb += 50;
    }
    systemLogButton.setBounds(xb, 5, 40, 40);
    xb += 50;

  }

  /**
   * Licence changes may alter AP_COUNT, so Add is re-evaluated on the event thread.
   */
  private void onLicenceUpdated() {
    SwingUtilities.invokeLater(() -> updateAddButtonEnable(ActiveUser.getFlag("USER_T_HW_ADD")));
  }

  /**
   * True when the current user can see at least one entity in the holder's tree; onFocusGet shows
   * an info message otherwise.
   */
  private boolean hasVisibleEntities() {
    TreeBuilder<HwDataItem> treeBuilder = hwDataHolder.getTreeBuilder();
    var available = TreeUtils.filterTree(treeBuilder.getRoot(), treeBuilder::getChildren,
        ActiveUser.getUser()::canSeeEntity);
    return !available.isEmpty();
  }

  private void showNoEntitiesInfo() {
    Common.info(this, Common.getStr("HwTab.Info.NoAvailableEntities"));
  }

  /**
   * Collects only the devices beneath the selection, through the global holder. Returns an empty
   * set when nothing is selected.
   */
  private Set<HwDataItem> getSelectedItemsRecursive() {
    Set<HwDataItem> result = new HashSet<>();
    if (currentItems == null) {
      return result;
    }

    HwDataItemAction collectItems = dataItem -> {
      if (dataItem.isDevice()) {
        result.add(dataItem);
      }
    };

    for (HwDataItem item : currentItems) {
      Database.getHwDataHolder().doActionForItem(item, collectItems);
    }

    return result;
  }
}
