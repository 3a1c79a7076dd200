package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.validation.PalmJetReaderValidator;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RangeValueEditor;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.repository.AlarmLineRepository;
import com.zennenia.tc.db.orm.repository.ControllerInfoRepository;
import com.zennenia.tc.db.orm.repository.DeviceRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SystemLogRepo;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwTree;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnQualChangeAdapter;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hw.TurnStateDataChangeListener;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabModel;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabPanel;
import com.zennenia.tc.hwtab.alarmline.AlarmLineTabPresenter;
import com.zennenia.tc.hwtab.controllerInfo.ControllerInfoTabModel;
import com.zennenia.tc.hwtab.controllerInfo.ControllerInfoTabPanel;
import com.zennenia.tc.hwtab.controllerInfo.ControllerInfoTabPresenter;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.TemperatureFormattedField;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.time.SpnxTimezoneCombo;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import com.formdev.flatlaf.ui.FlatBorder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jspecify.annotations.NonNull;

/*
 * Hardware tab of the main window: the device tree, the device parameter panel with its sub-tabs,
 * the control buttons and the read-only parameter panel.
 */
public class HwTabV2 extends MainWindowTab {

   public static final @NonNull AuditPoint auditPoint = AuditPoint.createRoot(AuditPointType.TAB, "HwTab.IconText");
   private final @NonNull AuditPoint commonAuditPoint;
   private final @NonNull AuditPoint cctvAAuditPoint;
   private final @NonNull AuditPoint cctvBAuditPoint;
   private final @NonNull AuditPoint biometricsAuditPoint;


   private ToolButton addGroupButton;
   private ToolButton addButton;
   private ToolButton delButton;
   private ToolButton upButton;
   private ToolButton downButton;
   private ToolButton collisionButton;
   private ToolButton systemLogButton;
   private ToolButton refreshButton;
   private ToolButton modeNormalButton;
   private ToolButton modeLockButton;
   private ToolButton modeUnlockButton;
   private ToolButton allowSinglePassButton;
   private ToolButton allowSinglePassAButton;
   private ToolButton allowSinglePassBButton;
   private ToolButton rebootControllerButton;


   private HwTree hwTree;
   /**
    * This is null until the first selection. Its meaning depends on selectionKind.
    */
   private HwDataItem[] currentItems = null;
   private SelectionKind selectionKind = SelectionKind.NOTHING;
   private boolean suppressMod = false;


   private JPanel connectionPanel;
   private JLabel qualLabel;
   private ConnQualBar qualBar;
   private JLabel statusLabel;
   private JTextField statusBar;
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
    * semaphore which indicates that all receivers of APSelector Item Change events should
    * silently ignore all their upcoming change events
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

   private JLabel trueIpPasswordLabel;
   private JPasswordField trueIpPasswordField;
   private HelpButton trueIpPasswordHelpButton;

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
   private Notifier.Callback videoChannelEditChangeListener;      // listener to notify on video channel edits
   private boolean isVideoChannelModified;                   // true if there are unsaved modifications of one of the video channel editors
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
   boolean isTimeZoneModified = false;
   
   private JTabbedPane paramPanelTabs;
   private PanelProfileTab paramPanelProfileTab;
   private final AlarmLineTabModel alarmLineTabModel;
   private final AlarmLineTabPanel alarmLineTabPanel;
   private final AlarmLineTabPresenter alarmLineTabPresenter;

   private JTabbedPane paramPanelCctvTabs;   // container for camera A and camera B sub-tabs
   private JPanel paramPanelCctvTabA;                 // ... for line A
   private JPanel paramPanelCctvTabB;                 // ... for line B
   private boolean isFrParamModified;                // true if any FR parameter was modified
   
   public HwTabV2() {
      palmJetReaderValidator = new PalmJetReaderValidator(
         RepositoryProvider
            .getInstance()
            .getRepository(DeviceRepository.class)
      );
      setLayout(new BorderLayout());
      // Users with an access point restriction get a derived data holder with a filter attached,
      // so the tree and every tab built on it see only the devices the user may access. Other
      // users share the global holder directly.
      if (ActiveUser.getUser().isApRestriction()) {
         this.hwDataHolder = Database.getHwDataHolder().derive();
         this.hwDataHolder.setFilter(new UserRestrictionApPrefilter());
      } else {
         this.hwDataHolder = Database.getHwDataHolder();
      }
      // TOOLBAR ==========================================================================
      JPanel xTopPanel = new JPanel();     // North panel
      xTopPanel.setPreferredSize(new Dimension(1000, 50));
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
      rebootControllerButton.setVisible(ActiveUser.getFlag("USER_T_HW_MODE"));
      rebootControllerButton.addActionListener(e ->onRebootControllerClick());
      // The single-pass button exists only when SALTO_SHIP_ENABLED or APERIO_LOCKS_ENABLED equals
      // 1. Otherwise allowSinglePassButton stays null.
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
      // The entry and exit buttons exist only when MISC_HWTAB_ALLOWPASS_BUTTONS is positive, and
      // they pass sides 2 and 1. Otherwise both fields stay null.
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
      // The system log button is visible only if logs already exist when the tab is built.
      systemLogButton.setVisible(RepositoryProvider.getInstance().getRepository(SystemLogRepo.class).haveLogs());

      updateToolbar();
      // ... CENTER PANEL =================================================================
      JPanel xPanel1 = new JPanel();      // Center panel
      xPanel1.setBorder(new EmptyBorder(0, 5, 0, 0));
      xPanel1.setLayout(new BorderLayout());
      hwTree = new HwTree(hwDataHolder, true);
      hwTree.setBorder(new EmptyBorder(10, 5, 5, 5));
      hwTree.setMultiplySelectionAllowed(true);
      xPanel1.add(hwTree, BorderLayout.CENTER);
      // Selection events are ignored while suppressMod is set. This lets code change the tree
      // selection itself without reloading the parameter panel.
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
      Border compoundBouder = BorderFactory.createCompoundBorder(outerBorder, innerBorder);
      paramPanel.setBorder(compoundBouder);
      paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.Y_AXIS));
      xPanel2.add(paramPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
      paramPanelTabs = new JTabbedPane();
      paramPanelTabs.setSize(497, 360);
      paramPanelTabs.setMinimumSize(new Dimension(497, 360));
      paramPanel.add(paramPanelTabs);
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
      // Any change in the alarm line form marks the tab modified.
      Runnable formChangeCallback = () -> setModified(true);
      alarmLineTabPresenter = AlarmLineTabPresenter.init(
           alarmLineTabModel, 
           alarmLineTabPanel, 
           formChangeCallback
      );
      paramPanelAccessTab = new PanelAccessTab(hwDataHolder);
      paramPanelAccessTab.addActionListener(actionListenerAffectsServer);
      paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Access"), paramPanelAccessTab);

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
      zoneSelectorA.setEditable(true);
      zoneSelectorA.addActionListener(actionListenerAffectsServer);
      xZoneAPanel.add(zoneSelectorA, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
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
      modelSelector = new FilterableComboBox();
      linkTypeSelector = new LinkTypeSelector(modelSelector);
      linkTypeSelector.setPreferredSize(new Dimension(0, 20));
      paramPanelAccsTab.add(linkTypeSelector, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      // Switching the link type changes which rows are visible. The tab pane is then resized to
      // its minimum width and its new preferred height so it fits the fields that remain.
      linkTypeSelector.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent xEvent) {
            updateLinkFielsVisibility();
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
      // Several link-specific fields share grid rows 5 to 8. For example, model, channel, SOAA
      // lock id and NFC terminal type all sit in row 5. Only the fields for the selected link type
      // are made visible, so they must never be shown together.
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
      // A serial number must be exactly 8 hexadecimal digits, in either case.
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
      // The SOAA lock id must be an integer from 1 to 65535.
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
      nfcTerminalTypeCombo.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            // A selection change fires both DESELECTED and SELECTED. Reacting only to SELECTED
            // counts one user change once.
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
      // The timezone combo is enabled only when access point 1 is selected. The selected item is
      // cast to int, so the AP combo must hold Integer values. The guard flag lets code fill the
      // combo without changing whether the timezone combo is enabled.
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
      // This listener reacts to both the DESELECTED and SELECTED events of one change, so the
      // modified handler may run twice per change.
      trueIpSideComboBox.addItemListener(e -> onItemParamModified(true));
      xTrueIpSidePanel.add(trueIpSideComboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      trueIpSideHelpButton = new HelpButton(
         Common.getStr("HwTab.ParamPanel.Acs.LinkType.TrueIp.Side.Hint"), null);
      xTrueIpSidePanel.add(trueIpSideHelpButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
      paramPanelAccsTab.add(xTrueIpSidePanel, new GridBagConstraints(1, 8, 2, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

      // Only SELECTED events enable Apply. Deselect events and null events are ignored.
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
      // The CCTV server list is reloaded first so the Beward terminal combo is filled from current
      // data.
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
      timezoneCombo.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // A timezone change marks isTimeZoneModified only for FT links. Any other link type
            // still counts as an ordinary parameter edit. Programmatic changes made while the
            // guard flag is set are ignored entirely.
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
      // An NFC terminal id is accepted after trimming and upper-casing only if it is exactly 16
      // characters and converts to exactly 8 bytes. A conversion failure or exception means the id
      // is invalid.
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
      disabledCheck.addEntityListener(e -> onItemParamModified(true));
      disabledHelp = new HelpButton(Common.getStr("HwTab.ParamPanel.Acs.DisabledCheckHelp"));
      disabledHelp.setPreferredSize(new Dimension(20, 20));      
      paramPanelAccsTab.add(xDisabledPanel, new GridBagConstraints(0, 12, 3, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      paramPanelAccsTab.add(new JPanel(), new GridBagConstraints(0, 13, 3, 1, 1.0, 1.0,
              GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      // The special rules tab is attached only when HWTAB_SHOW_PINS is positive. The pin check
      // boxes are created in every case, so the rest of the class can use them without null
      // checks.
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
      // The suppression flag is cleared for this call and then restored. A biometrics edit must
      // always update the modified state, even while a load has suppressed control updates. "Not
      // changed" clears the modified state instead.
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
      // This does the same as the reader A listener. It saves suppressUpdateControlsState, clears
      // it for this call, and restores it afterwards.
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

      // The barcode tab is attached only when MISC_MOXA_ENABLED is positive. The reader panels are
      // built and wired in every case.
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
      // The field accepts values from 0 to 0x00091a2b.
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
      nfcTerminalParamPanel.add(nfcTerminalParamPanelOperatorResponseTimeEditor, new GridBagConstraints(0, 1, 0, 1, 0.0, 0.1,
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
      sideParamEditor = new SideParamValuesEditor(sideParamAuditPoint, SideParamType.TableId.DEVICE) {
         @Override
         public Dimension getPreferredSize() {
            Container parent = getParent();
            if (parent == null) {
               return super.getPreferredSize();
            }
            Dimension s1 = super.getPreferredSize();
            Dimension s2 = parent.getSize();
            // The editor takes the parent's width minus 20 px and at most the parent's height
            // minus 20 px. For example, a parent of 500x300 with a natural size of 480x600 gives
            // 480x280, so scrolling happens inside the editor. Without a parent, the natural size
            // is used.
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
      sideParamEditor.setResizeCallback(cursorPosition -> {
            // relayout the enclosing panel after the editor has been resized
            sideParamEditorPanel.revalidate();
            sideParamEditorPanel.repaint();
            // scroll down to the focused element if it went below the visible area
            if (cursorPosition.isPresent()) {
               JScrollPane scroll = sideParamEditor.getScroll();
               if (scroll != null) {
                  int currentValue = scroll.getVerticalScrollBar().getValue();
                  // The list only scrolls down, never up, and only when the focused position is
                  // more than 247 px below the current scroll value. For example, with the cursor
                  // at 600 and the scroll value at 200, the new value is 353 and the view scrolls.
                  // With the cursor at 400, nothing happens.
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
      // When the side parameter types change, the editor is reloaded. With a single device
      // selected it loads that device's id; otherwise it loads -1, which means no single device.
      // currentItems[0] is only read when selectionKind is SINGLE_DEV.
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
      // NOT_SELECTED comes first, so a video channel can be left without a system. The same list
      // of types is shared by editors A and B.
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
      // Locale.ROOT keeps the decimal point independent of the user's locale. Exactly two integer
      // digits and one fraction digit are produced. For example, 5 formats as "05.0" and 36.6 as
      // "36.6". Because at most two integer digits are kept, 123.4 formats as "23.4".
      temperatureFormat = NumberFormat.getInstance(Locale.ROOT);
      temperatureFormat.setMinimumFractionDigits(1);
      temperatureFormat.setMaximumFractionDigits(1);
      temperatureFormat.setMinimumIntegerDigits(2);
      temperatureFormat.setMaximumIntegerDigits(2);

      frVerificationACheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.FR.VerificationEnabledCheck"));
      frIdentificationACheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.FR.IdentificationEnabledCheck"));

      thermalMonACheck = new JCheckBox(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.MonEnabled"));
      thermalMonACheck.setToolTipText(String.format(
              "<html><p width=\"350\">%s</p><html>",
              Common.getStr("HwTab.ParamPanel.Cctv.Thermal.MonEnabled.Hint")));

      thermalMonAWarnLbl = new JLabel(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.WarnThreshold"));
      thermalMonAAlertLbl = new JLabel(Common.getStr("HwTab.ParamPanel.Cctv.Thermal.AlertThreshold"));

      thermalMonAWarnThresholdTF = new TemperatureFormattedField();
      thermalMonAAlertThresholdTF = new TemperatureFormattedField();

      // Only SELECTED and DESELECTED are handled. The warning and alert threshold fields and their
      // labels are visible only while monitoring is enabled.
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
      // This behaves like the camera A listener: the camera B threshold fields and labels are
      // visible only while monitoring is checked.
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

      // A video channel edit also counts as an FR parameter change, so both flags are set along
      // with the modified state.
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

      thermalChecksListener = event -> {
         onItemParamModified(true);
      };
      thermalMonACheck.addItemListener(thermalChecksListener);
      thermalMonBCheck.addItemListener(thermalChecksListener);



      // FACE_TVA_ON is the only global parameter that refreshes the controls through this
      // listener.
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
      // After applying, the profile, alarm line and access tabs are reloaded for the current
      // selection, so they show the stored state. A database error while reloading the alarm tab
      // shows an error message. The access tab is still updated afterwards.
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

      // The initial enabled and visible state is set only after every control exists, because
      // updateControlsState touches them.
      updateControlsState();

      // state listeners ..........................................................................
      Server xServer = Server.get();
      // The server may report connection changes from a thread other than the Swing event thread,
      // so the handling is re-posted with invokeLater before it touches any components.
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
      TurnStateData.get().addDataChangeListener(new TurnStateDataChangeListener() {
         @Override
         public void onApStateChanged(ApMask apMask) {
            onTurnDataChange_UndefFocus(apMask);
         }

         @Override
         public void onApHwConfChanged(ApMask apMask) {
            onTurnDataChange_UndefFocus(apMask);
         }

         // Alarm state changes are deliberately not handled here.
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
      // CCTV tabs are re-attached whenever the CCTV server list changes.
      CCTVServersManager.get().addNotifierListener(this::attachCCTVTabs);
      ModuleManager.get().addListener(this::onLicenceUpdated);

      // Any global parameter change refreshes the controls on the event thread, except
      // AMQP_LAST_SYSTEMLOG_ID. That key is skipped so system log updates do not trigger a refresh
      // of the whole panel.
      Globals.get().addEntityListener(e -> {
         if (!e.equalsIgnoreCase("AMQP_LAST_SYSTEMLOG_ID")) {
            SwingUtilities.invokeLater(this::updateControlsState);
         }
      });
   } 
}
