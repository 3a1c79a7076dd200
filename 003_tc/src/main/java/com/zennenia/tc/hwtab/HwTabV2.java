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
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jspecify.annotations.NonNull;

public class HwTabV2 extends MainWindowTab {


    /**
     * This describes the current tree selection, which the toolbar and parameter panels use to
     * decide what to enable.
     */
    public enum SelectionKind {NOTHING, SINGLE_GROUP, SINGLE_DEV, MULT_GROUPS, MULT_DEVS, OTHER}

    // Локализованные строки
    public static final String LOCALE_TITLE = "HwTab.IconText";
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
     * This is evaluated once at class load, so the text uses the locale active at that time.
     */
    public static String ICON_TEXT = Common.getStr(LOCALE_TITLE);
    public static String TOOLTIP_TEXT = Common.getStr("DevTab.Title");

    // AuditPoint данного таба и его подпанелей
    public static final @NonNull AuditPoint auditPoint = AuditPoint.createRoot(AuditPointType.TAB, LOCALE_TITLE);
    private final @NonNull AuditPoint commonAuditPoint;
    private final @NonNull AuditPoint cctvAAuditPoint;
    private final @NonNull AuditPoint cctvBAuditPoint;
    private final @NonNull AuditPoint biometricsAuditPoint;

    // Types of NFC terminal
    private static enum NfcTerminalType{
        ONLINE, OFFLINE, PAYDESK_ONLINE;

        /**
         * Returns null for a name that matches no constant, including null. Unlike valueOf, it
         * never throws.
         */
        private static NfcTerminalType fromName(String name) {
            NfcTerminalType[] types = NfcTerminalType.values();
            for (NfcTerminalType type : types) {
                if (type.name().equals(name))
                    return type;
            }
            return null;
        }


        @Override
        public String toString() {

            // The display text is looked up by key "NfcTerminalType." plus the constant name, so
            // renaming a constant needs a matching resource key.
            return Common.getStr("NfcTerminalType." + this.name());
        }
    }

    private class LinkTypeSelector extends FilterableComboBox {

        FilterableComboBox modelSelector;

        LinkTypeSelector(FilterableComboBox modelSelector) {
            this.modelSelector = modelSelector;
        }

        @Override

        public DeviceLinkDataHolder.LinkType getSelectedItem() {
            DeviceLinkDataHolder.LinkType selectedType = (DeviceLinkDataHolder.LinkType)super.getSelectedItem();

            // Reports ETHACTIVE_SERIAL when ETHACTIVE is shown and the model selector holds
            // E510_E2_E4 or E210_E310. The list itself only ever contains ETHACTIVE, so the serial
            // variant exists only through this pairing with the model selector.
            if (selectedType != null && selectedType.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE) && modelSelector.getSelectedItem() != null &&
                    (modelSelector.getSelectedItem().equals(DeviceLinkDataHolder.ModelType.E510_E2_E4) || modelSelector.getSelectedItem().equals(DeviceLinkDataHolder.ModelType.E210_E310))) {
                selectedType = DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL;
            }

            return selectedType;
        }

        @Override
        public void setSelectedItem(Object anObject) {
            // A null selection is ignored, so neither this list nor the model selector can be
            // cleared through this method.
            if (   anObject == null) {
                return;
            }

            // This mirrors getSelectedItem. ETHACTIVE_SERIAL is never an entry in the list, so it
            // is shown as ETHACTIVE. The model selector is left untouched, so a serial model
            // picked earlier stays selected.
            if (anObject.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE_SERIAL)) {
                super.setSelectedItem(DeviceLinkDataHolder.LinkType.ETHACTIVE);
            } else {
                // Plain ETHACTIVE forces the model selector to E300X_E500X_E900X. Without this, a
                // stale serial model could make getSelectedItem report ETHACTIVE_SERIAL.
                if (anObject.equals(DeviceLinkDataHolder.LinkType.ETHACTIVE))
                    modelSelector.setSelectedItem(DeviceLinkDataHolder.ModelType.E300X_E500X_E900X);

                super.setSelectedItem(anObject);
            }
        }

        @Override
        public void setSelectedIndex(int anIndex) {
            // Any selection by index hides the model selector. Showing it again is left to other
            // code.
            modelSelector.setVisible(false);
            super.setSelectedIndex(anIndex);
        }

        /**
         * ETHACTIVE_SERIAL only adds its two models to the model selector and is never added to
         * this list. ETHACTIVE adds its model as well as itself. With both added, the model
         * selector holds all three models.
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

        @Override
        public void removeAllItems() {
            // Clears both lists together. Without this, the models added by addItem would remain
            // after a reload.
            super.removeAllItems();
            modelSelector.removeAllItems();
        }

        @Override
        public void addActionListener(ActionListener l) {
            // The listener is also attached to the model selector, because changing the model
            // alone can change the link type that getSelectedItem reports.
            super.addActionListener(l);
            modelSelector.addActionListener(l);
        }
    }

    private final ZonesProvider zonesProvider = ZonesProvider.getInstance();

    // Toolbar
    private ToolButton addGroupButton;
    private ToolButton addButton;
    private ToolButton delButton;
    private ToolButton upButton;
    private ToolButton downButton;
    private ToolButton collisionButton;
    private ToolButton systemLogButton;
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
     * Null means no tree selection. It is kept together with selectionKind, which starts as
     * NOTHING.
     */
    private HwDataItem[] currentItems = null;
    private SelectionKind selectionKind = SelectionKind.NOTHING;

    /**
     * While true, this suppresses reacting to control changes as user edits, so filling the
     * controls does not set isModified.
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

    private final JLabel parentLabel;
    private final JTextField parentField;
    private final JButton chaParentButton;

    private JLabel nameValLabel;
    private RestrictedField nameValField;
    private JTristateCheckBox perimCheck;
    private JTristateCheckBox disabledCheck;
    private HelpButton disabledHelp;

    private JComboBox<Zone> zoneSelectorA;
    private JComboBox<Zone> zoneSelectorB;

    private JLabel linkTypeLabel;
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
    private RegexTextFieldValidator snValidator;

    private JLabel apLabel;
    private FilterableComboBox apSelector;
    private JLabel doorIDLabel;
    private JTextField doorIDField;


    private JLabel busAddrLabel;
    private FilterableComboBox busAddrSelector;
    private JLabel timeZoneLabel;

    /**
     * While true, timezone combo changes are not treated as user edits.
     */
    private Boolean isIgnoreTimezoneSelectionChange = false;
    private SpnxTimezoneCombo timezoneCombo;

    private JLabel soaaLockIdLabel;
    private JTextField soaaLockIdField;
    private IntValueTextFieldValidator soaaLockIdFieldValidator;

    private JLabel nfcTerminalTypeLabel;
    private FilterableComboBox nfcTerminalTypeCombo;

    private JLabel nfcTerminalIdLabel;
    private JTextField nfcTerminalIdField;
    private AbstractTextFieldValidator nfcTerminalIdFieldValidator;

    private JLabel basIpLoginLabel;
    private JTextField basIpLoginField;
    private JLabel basIpPasswordLabel;
    private JPasswordField basIpPasswordField;
    private boolean isBasIpNewDevice = false;

    private JLabel trueIpPasswordLabel;

    private JPasswordField trueIpPasswordField;

    private HelpButton trueIpPasswordHelpButton;

    private boolean isTrueIpNewDevice = false;

    private JLabel trueIpSideLabel;

    private FilterableComboBox trueIpSideComboBox;

    private HelpButton trueIpSideHelpButton;

    private final JLabel bewardServerLabel;
    private final FilterableComboBox bewardServersComboBox;
    private final JLabel bewardPassSideLabel;
    private final FilterableComboBox bewardPassSideComboBox;
    private final ItemListener bewardItemListener;

    private JTristateCheckBox pinMagicA;
    private JTristateCheckBox pinMagicB;

    private VChannelSelector videoChannelEditorA;
    private VChannelSelector videoChannelEditorB;
    private Notifier.Callback videoChannelEditChangeListener;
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

    private static enum TrueIpSide {
        ENTRY, EXIT;

        @Override
        public String toString() {
            // The display text is looked up by the constant name, so renaming ENTRY or EXIT needs
            // matching resource keys.
            return Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Side." + this.name());
        }
    }

    private static enum PassSide {
        /**
         * These are the wire or storage codes: EXIT is 1 and ENTRY is 2. They differ from the
         * ordinal order, so always use code and never ordinal().
         */
        EXIT(1), ENTRY(2);

        final int code;

        PassSide(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code other than 1 or 2. Callers must handle the unknown case.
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
     * This is tracked apart from isModified, so a timezone change can be handled on its own.
     */
    boolean isTimeZoneModified = false;

    // Флаг, отражающий наличие несохраненных данных на вкладке,
    // которые следует отсылать на сервер
    boolean modificationAffectsServer = false;

    /**
     * Stays null until channels are loaded.
     */
    private Channel[] channels = null;

    // Левая панель вкладки - панель хранит параметры избранной
    // вершины в дереве устройств либо групп
    private JTabbedPane paramPanelTabs;

    // Таб общих настроек всех видов устройств и папок
    private PanelProfileTab paramPanelProfileTab;

    private final AlarmLineTabModel alarmLineTabModel;
    private final AlarmLineTabPanel alarmLineTabPanel;
    private final AlarmLineTabPresenter alarmLineTabPresenter;

    // CCTV
    private JTabbedPane paramPanelCctvTabs;
    private JPanel paramPanelCctvTabA;
    private JPanel paramPanelCctvTabB;

    private boolean cctvTabAttached = false;

    // Таб Access Control для контроллеров
    private final PanelAccessTab paramPanelAccessTab;

    //таб информации о железок
    private final ControllerInfoTabModel controllerInfoTabModel;
    private final ControllerInfoTabPanel controllerInfoTabPanel;
    private final JScrollPane controllerInfoTabScrollPane;
    private final ControllerInfoRepository controllerInfoRepository;
    /**
     * Starts empty rather than null, so it can be iterated before any controllers are selected.
     */
    private Collection<Controller> selectedControllers = Collections.emptyList();

    private final NumberFormat temperatureFormat;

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

    private boolean isFrParamModified;
    private ItemListener frChecksListener;
    private ItemListener thermalChecksListener;
    private final Notifier.Callback thermalFieldListener;

    // Таб Спец
    private JPanel paramPanelSpecTab = null;
    // Таб biometrics
    private boolean isBiometricsPaneAttached;
    private JTabbedPane paramPanelBiometricsTabs = new JTabbedPane();
    private BiometricsHwPanelContainer biometricsHwTabA = new BiometricsHwPanelContainer();
    private BiometricsHwPanelContainer biometricsHwTabB = new BiometricsHwPanelContainer();

    // Таб контроллера параметров платежных и идентификационных терминалов
    private JPanel nfcTerminalParamPanel;

    private JLabel nfcTerminalParamPanelExptimeCheckLabel;
    private NumberTextField nfcTerminalParamPanelExptimeCheckField;
    private RangeValueEditor nfcTerminalParamPanelOperatorResponseTimeEditor;
    /**
     * This must match the 60000 in the LOCALE_UNLIMITED_VALUE key, which supplies the label shown
     * for the unlimited value.
     */
    private final int UNLIMITED_TIME_VALUE = 60000;

    // Таб контроллера side param
    private SideParamValuesEditor sideParamEditor;
    private JPanel sideParamEditorPanel;

    // Таб контроллера barcode
    private boolean isBarcodePaneAttached;
    private final JTabbedPane paramPanelBarcode = new JTabbedPane();
    /**
     * Panel A is built with Direction.EXIT and panel B with Direction.ENTRY, which matches the
     * PassSide codes EXIT 1 and ENTRY 2.
     */
    private final BarcodeHwPanel barcodeHwPanelA = new BarcodeHwPanel(BarcodeHwPanel.Direction.EXIT);
    private final BarcodeHwPanel barcodeHwPanelB = new BarcodeHwPanel(BarcodeHwPanel.Direction.ENTRY);

    private boolean suppressUpdateControlsState = false;

    protected HwDataHolder hwDataHolder = null;
    private PalmJetReaderValidator palmJetReaderValidator;

    /**
     * Any action on the controls this is attached to counts as a change that must be sent to the
     * server.
     */
    ActionListener actionListenerAffectsServer = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent xEvent) {
            onItemParamModified(true);
        }
    };

    /**
     * This is the Notifier counterpart of actionListenerAffectsServer and also marks a
     * server-affecting change.
     */
    Notifier.Callback callback = () -> onItemParamModified(true);

    /**
     * Marks the tab as modified on text insertion or removal. The flag passed in decides whether
     * the change must also be sent to the server.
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
        /**
         * Attribute-only changes do not alter the text, so they do not mark the tab as modified.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    }

    /**
     * There are two shared instances: one for fields whose edits go to the server and one for
     * fields whose edits are local only.
     */
    DocumentModificationListener documentModificationListener_affectsServer = new DocumentModificationListener(true);
    DocumentModificationListener documentModificationListener_notAffectsServer = new DocumentModificationListener(false);

    private class Channel {
        public int id;
        public Channel(int id) { this.id = id; }
        @Override
        public String toString() {
            // An id of -1 means no channel and is shown as empty text. Any other id is shown as
            // its decimal number, for example 5 becomes "5".
            if (id == -1) {
                return "";
            }

            return Integer.toString(id);
        }
    }

    private void onAddGroupClick() {
        // A fresh child audit point is created on each click, so each add action is recorded under
        // this tab.
        AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_ADD_GROUP, auditPoint);
        addItemImpl(ap, HwItemType.GROUP);
    }

    private void onAddDeviceClick() {
        AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_ADD_DEVICE, auditPoint);
        addItemImpl(ap, HwItemType.DEVICE);
    }

}
