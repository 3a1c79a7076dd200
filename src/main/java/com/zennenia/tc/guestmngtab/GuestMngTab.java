/*
 * Issues and manages guest passes: physical guest cards or QR codes, each holding visits stored as
 * GUESTBINDINGS rows. updateCachedData fills cardsHolder, which backs the cards table. Selecting a
 * card loads its visits for the date1–date2 period into the records table. Selecting a visit makes
 * updateInfoPanel and loadGuestRecordData fill the info fields from the database. Edits mark the
 * tab modified until onApplyClick writes them or onCancelClick reloads them. The add, scan and QR
 * handlers insert a binding, set the card's start and expiry, request a sync and select the new
 * visit. guestCard, guestRecord, isModified and the two suppress flags are shared by all of these,
 * and askToSaveModification runs before any selection change.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.Integration.Suprema.codekeygenerationtool.SupremaCodekeyGenerationTool;
import com.zennenia.tc.Integration.Suprema.codekeygenerationtool.SupremaCodekeyGenerationToolSettingsHolder;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.badges.ui.BadgePreviewDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplate;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.guests.GuestCard;
import com.zennenia.tc.guests.GuestCardsHolder;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeySet;
import com.zennenia.tc.rules.GuestRulesSelDialog;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.PhotoEditPanel;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guests.GuestRuleBindings;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamValuesEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.FlexDateChooser;
import com.zennenia.tc.tools.SigurComboBoxTooltips;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.validation.GuestNameTextFieldValidator;
import com.zennenia.tc.ui_tools.AutoResizingTextGridArea;
import java.util.ArrayList;
import java.util.Objects;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personaltab.AttachedImgPanel;
import com.zennenia.tc.ui.ToolButton;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.guestappl.GuestApplLogger;
import com.zennenia.tc.guestappltab.GuestApplPerson;
import com.zennenia.tc.tools.DbCommonRequests;
import java.util.Vector;
import com.zennenia.tc.docrecog.DocumentAbbyy;
import com.zennenia.tc.docrecog.DocumentContentAI;
import com.zennenia.tc.docrecog.DocumentRegula;
import com.zennenia.tc.docrecog.DocumentSmartId;
import com.zennenia.tc.docrecog.PreScanDialogCommon;
import com.zennenia.tc.docrecog.RecognitionComponents;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;
import java.awt.Image;
import java.util.Map;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.guestappltab.GuestApplGuest;
import com.zennenia.tc.guestappltab.GuestApplSearchDialog;
import com.zennenia.tc.guestmngtab.qrcode.QrCodeGenerator;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.unit1.ui.WriteDbOperationDialog;
import java.awt.image.BufferedImage;
import java.util.function.Function;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import com.zennenia.tc.guestmngtab.qrcode.EmailTextGenerator;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.email.EMailSender;
import java.io.ByteArrayOutputStream;
import java.util.function.BiConsumer;
import javax.imageio.ImageIO;
import com.zennenia.tc.OsType;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.AutoScrollablePanel;
import com.zennenia.tc.tools.GuiHelper;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.Consts;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.text.ParseException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

/**
 * The panel is its own tab component, and nearly all event handlers synchronize on it, so a
 * handler and the one-minute expiry timer never run their bodies together.
 */
public class GuestMngTab extends MainWindowTab {
  /**
   * Set by onFocusGet and cleared by onFocusLost. The expiry timer skips its work while this is
   * false, and onFocusLost saves and drops the cache only on the first loss after a gain.
   */
  protected boolean hasFocus = false;
  protected JRadioButton  onlyActiveCardsButton;
  protected JCheckBox     onlyGuestCardsBox;
  protected JCheckBox     onlyQrCodesBox;
  protected JTextField    guestCardsFilterField;
  protected JTable        guestCardsTable;
  protected PhotoEditPanel    photoEditPanel;
  protected FlexibleTextField birthDate;
  protected FlexibleTextField whenIssued;
  protected JTextField  comeToLabel;
  protected JButton  empResetButton;
  /**
   * Id of the employee the guest comes to, written to COMETO on commit; 0 means none is set.
   * loadGuestRecordData loads it from guestData, empChoose sets it and empReset clears it.
   */
  protected int comeToId;
  protected JTextField rulesLabel;
  
  /**
   * Ids of the guest access rules chosen for the open visit. storeRulesSetToDb compares it with
   * RULEBINDINGS, and the change log compares it with the set loaded into guestData.
   */
  protected HashSet<Integer>  rulesSet = new HashSet<Integer>();
  
  protected JCheckBox  birthDateCheck;
  protected JCheckBox  whenIssuedCheck;
  protected JTable        recordsTable;
  protected SpnxDatePicker     fromDate;
  protected SpnxDatePicker     toDate;
  protected SpnxTimePicker    fromTime;
  protected SpnxTimePicker    toTime;
  /**
   * Null while the tab has no focus, because disposeCachedData drops it; updateCachedData creates
   * it again when needed. Both table models return zero rows while it is null.
   */
  protected GuestCardsHolder      cardsHolder;
  /**
   * The card selected in the cards table. selectGuestCard sets it to null when the card is no
   * longer among the loaded cards.
   */
  protected GuestCard                 guestCard = null;
  /**
   * The visit shown in the info panel. When it is null the panel is hidden, and setModified,
   * commit and the print button all read it without a null check.
   */
  protected GuestRecord               guestRecord = null;
  /**
   * Starts as ONLY_ACTIVE, in step with the radio button that is selected at start. filterChanged
   * derives each later value from the two check boxes.
   */
  protected GuestCardsHolder.Filter    cardsFilter = GuestCardsHolder.Filter.ONLY_ACTIVE;
  protected String                guestCardsFilterString = "";
  
  /**
   * The default period is today from midnight to the next midnight.
   */
  protected Date                  date1 = Common.truncDate(new Date());
  protected Date                  date2 = new Date(date1.getTime() + Common.DAY);
  protected JPanel           qrCodePanel;
  JPanel     xLeftBottomPanel;

  /**
   * Re-entry guards. Selecting rows from code fires the selection listeners again; while a flag is
   * set, the matching handler returns at once, so it neither recurses nor asks twice to save.
   */
  protected boolean       suppressCardSelectionChange = false;
  protected boolean       suppressRecordSelectionChange = false;
  /**
   * Read once from the user's rights. updateInfoPanel makes fields editable only when this is true
   * and the visit has no DateFin.
   */
  protected boolean         isEditable = false;

  public static String ICON_NAME    = "icon-tab-guest.png";
  public static String ICON_TEXT    = Common.getStr("GuestMngTab.IconText");
  public static String TOOLTIP_TEXT = Common.getStr("GuestMngTab.Title");

  /** Fields of a visitor (NORMAL) and of an employee guest (EMP); the guest type shows one of the two. */
  protected JPanel guestPanel;
  protected JPanel guestEmpPanel;

  /**
   * Builds the toolbar, the left cards and visits area and the info area, in that order.
   * updateControlsState and updateInfoPanel run last because they touch controls created above.
   * With nothing selected, they disable the card buttons and hide the info panel.
   */
  public GuestMngTab() {
    setLayout(new BorderLayout());
    isEditable = ActiveUser.getFlag("USER_T_GUESTS_EDIT");

    // === Toolbar ===
    JPanel topPanel = new JPanel(null);
    topPanel.setPreferredSize(new Dimension(1000, 50));
    topPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Consts.LINE_COLOR));
    add(topPanel, BorderLayout.NORTH);
    // Running x offset of the next toolbar button. Each addToolButton returns x + 50, so 40 px
    // buttons sit 10 px apart, and refresh is placed a further 40 px to the right.
    int x = 10;
    if (ActiveUser.getFlag("USER_T_GUESTS_ADD_RECORD"))
      x = addToolButton(topPanel, new ToolButton("add-guest-app"), x, "GuestMngTab.Buttons.addRecord", e -> onAddRecordClick());
    if (ActiveUser.getFlag("USER_T_GUESTS_ADD_RECORD_EMP"))
      x = addToolButton(topPanel, new ToolButton("add-emp-app"), x, "GuestMngTab.Buttons.addRecordEmp", e -> onAddRecordEmpClick());
    if (ActiveUser.getFlag("USER_T_GUESTS_ADD_RECORD_QRCODE"))
      x = addToolButton(topPanel, new ToolButton("qr-hover-small"), x, "GuestMngTab.Buttons.QRcode", e -> onGiveVisitorQrCodeClick());
    // Document recognition as on the personnel tab: Windows only, with its licence module.
    if (Common.getOsType() == OsType.WINDOWS && ModuleManager.get().getBool(LicenceField.MODULE_DOCREC)
        && (ActiveUser.getFlag("USER_T_GUESTS_ADD_RECORD") || ActiveUser.getFlag("USER_T_GUESTS_ADD_RECORD_QRCODE")))
      x = addToolButton(topPanel, new ToolButton("docrec"), x, "GuestMngTab.Buttons.scanFromFile", e -> onAddByScanClick());
    // Created even when the user lacks the close right, because updateControlsState enables or
    // disables it in every case; without that right it is simply never added to the toolbar.
    closeRecordButton = new ToolButton("del-card");
    if (ActiveUser.getFlag("USER_T_GUESTS_CLOSE_RECORD"))
      x = addToolButton(topPanel, closeRecordButton, x, "GuestMngTab.Buttons.closeRecord", e -> onCloseRecordClick());
    if (ActiveUser.getFlag("USER_T_GUESTS_DELETEPD"))
      x = addToolButton(topPanel, new ToolButton("delete"), x, "GuestMngTab.Buttons.deletePersonalData", e -> onDeletePersonalDataClick());
    // The write-DB button appears only when this configuration value is non-empty.
    // onWriteDbToApSubsetClick reads and checks the value again and parses it as the access-point
    // mask.
    String sApToWriteDbFromGuestTab = Configuration.get().getValue("Misc_ApToWriteDbFromGuestTab");
    if (sApToWriteDbFromGuestTab != null && sApToWriteDbFromGuestTab.length() > 0)
      x = addToolButton(topPanel, new ToolButton("action"), x, "GuestMngTab.Buttons.writeDbToApSubset", e -> onWriteDbToApSubsetClick());
    addToolButton(topPanel, new ToolButton("refresh"), x + 40, "GuestMngTab.Buttons.refresh", e -> onRefreshClick());

    // === Left panel: the cards, their sorting, and the visits of the selected card (or its QR code) ===
    JPanel leftPanel = new JPanel(new BorderLayout());
    leftPanel.setPreferredSize(new Dimension(560, 620));
    leftPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    add(leftPanel, BorderLayout.WEST);

    JPanel cardsFilterPanel = new JPanel(null);
    cardsFilterPanel.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 5, 0),
        new TitledBorder(new EtchedBorder(), Common.getStr("GuestMngTab.CardsPanel.Title"))));
    cardsFilterPanel.setPreferredSize(new Dimension(550, 80));
    leftPanel.add(cardsFilterPanel, BorderLayout.NORTH);
    // The radio button captions come from the Filter enum's toString. Both buttons are put in one
    // ButtonGroup below, so exactly one of them is selected.
    onlyActiveCardsButton = new JRadioButton(GuestCardsHolder.Filter.ONLY_ACTIVE.toString(), true);
    onlyActiveCardsButton.setBounds(10, 20, 130, 20);
    cardsFilterPanel.add(onlyActiveCardsButton);
    allCardsButton = new JRadioButton(GuestCardsHolder.Filter.ALL.toString());
    allCardsButton.setBounds(140, 20, 130, 20);
    cardsFilterPanel.add(allCardsButton);
    ButtonGroup cardsButtonGroup = new ButtonGroup();
    cardsButtonGroup.add(onlyActiveCardsButton);
    cardsButtonGroup.add(allCardsButton);
    onlyGuestCardsBox = new JCheckBox(Common.getStr("GuestMngTab.CardsPanel.GuestCards"), true);
    onlyGuestCardsBox.setBounds(290, 20, 120, 20);
    cardsFilterPanel.add(onlyGuestCardsBox);
    onlyQrCodesBox = new JCheckBox(Common.getStr("GuestMngTab.CardsPanel.QrCodes"), true);
    onlyQrCodesBox.setBounds(410, 20, 120, 20);
    cardsFilterPanel.add(onlyQrCodesBox);
    JLabel guestCardsFilterLabel = new JLabel(Common.getStr("GuestMngTab.CardsPanel.Search"));
    guestCardsFilterLabel.setBounds(10, 47, 150, 20);
    cardsFilterPanel.add(guestCardsFilterLabel);
    guestCardsFilterField = new TextFieldWithContextMenu();
    guestCardsFilterField.setBounds(165, 47, 370, 20);
    guestCardsFilterField.setToolTipText(Common.getStr("GuestMngTab.CardsPanel.Search.ToolTip"));
    cardsFilterPanel.add(guestCardsFilterField);
    // Every filter control leads to filterChanged. A JTextField fires its action only on Enter, so
    // typing in the search field has no effect until Enter is pressed.
    onlyActiveCardsButton.addActionListener(e -> filterChanged());
    allCardsButton.addActionListener(e -> filterChanged());
    onlyGuestCardsBox.addActionListener(e -> filterChanged());
    onlyQrCodesBox.addActionListener(e -> filterChanged());
    guestCardsFilterField.addActionListener(e -> filterChanged());

    // The table model reads cardsHolder live on each call instead of keeping a copy. After the
    // holder changes, refreshCardsTable has to fire a data change for the table to redraw.
    guestCardsTableModel = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return cardsHolder == null ? 0 : cardsHolder.getCardsCount();
      }
      @Override
      public int getColumnCount() {
        return 6;
      }
      @Override
      public String getColumnName(int iColumn) {
        // Header keys are numbered from 1, so column 0 uses the key ending col.1 and column 5 the
        // key ending col.6.
        return Common.getStr("GuestMngTab.CardsTable.col." + (iColumn + 1));
      }
      @Override
      public Object getValueAt(int iRow, int iColumn) {
        // Returns null for a row beyond the current card count, which can happen when the holder
        // has shrunk before the table repaints.
        if (cardsHolder == null || iRow >= cardsHolder.getCardsCount()) return null;
        GuestCard xCard = cardsHolder.getCard(iRow);
        switch (iColumn) {
          case 0: return xCard.getName();
          case 1: return xCard.getStatus();
          case 2: return xCard.getGuestName();
          case 3: return Common.dateToStrNoSec(xCard.getDateCre());
          case 4: return Common.dateToStrNoSec(xCard.getDateExp());
          // Application number 0 means the card was issued without an application, so the cell is
          // left empty.
          case 5: return xCard.getApplNumber() == 0 ? "" : String.valueOf(xCard.getApplNumber());
        }
        return null;
      }
    };
    guestCardsTable = new JTable(guestCardsTableModel);
    guestCardsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Preferred widths, one per column, in the same order as the cases of getValueAt.
    int[] cardsColumnWidths = {130, 60, 130, 110, 110, 70};
    for (int i = 0; i < cardsColumnWidths.length; i++)
      guestCardsTable.getColumnModel().getColumn(i).setPreferredWidth(cardsColumnWidths[i]);
    // Ignores the intermediate events fired while a selection is being dragged or adjusted, so
    // onCardsSelectionChanged runs once, after the selection settles.
    guestCardsTable.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) onCardsSelectionChanged();
    });
    leftPanel.add(new JScrollPane(guestCardsTable), BorderLayout.CENTER);

    JPanel leftBottomContainer = new JPanel();
    leftBottomContainer.setLayout(new BoxLayout(leftBottomContainer, BoxLayout.Y_AXIS));
    leftPanel.add(leftBottomContainer, BorderLayout.SOUTH);

    JPanel sortPanel = new JPanel(null);
    sortPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("GuestMngTab.SortPanel.Title")));
    GuiHelper.setComponentSize(sortPanel, 550, 55, true, true);
    leftBottomContainer.add(sortPanel);
    JLabel sortModeLabel = new JLabel(Common.getStr("GuestMngTab.SortPanel.SortMode"));
    sortModeLabel.setBounds(10, 22, 80, 20);
    sortModeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    sortPanel.add(sortModeLabel);
    // Starts sorted by remaining time, ascending. setCardsSortMode and setCardsSortDir pass the
    // combo values to cardsHolder.
    cardsSortMode = new FilterableComboBox(GuestCardsHolder.SortMode.values());
    cardsSortMode.setBounds(95, 22, 190, 20);
    cardsSortMode.setSelectedItem(GuestCardsHolder.SortMode.BY_REMAINING_TIME);
    sortPanel.add(cardsSortMode);
    JLabel sortDirLabel = new JLabel(Common.getStr("GuestMngTab.SortPanel.SortDirection"));
    sortDirLabel.setBounds(290, 22, 80, 20);
    sortDirLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    sortPanel.add(sortDirLabel);
    cardsSortDir = new FilterableComboBox(GuestCardsHolder.SortDirection.values());
    cardsSortDir.setBounds(375, 22, 160, 20);
    cardsSortDir.setSelectedItem(GuestCardsHolder.SortDirection.ASCENDING);
    sortPanel.add(cardsSortDir);
    cardsSortMode.addActionListener(e -> onCardsSortModeChanged());
    cardsSortDir.addActionListener(e -> onCardsSortDirChanged());

    // --- the visits (guest records) of the selected card in a period ---
    xLeftBottomPanel = new JPanel(new BorderLayout());
    xLeftBottomPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("GuestMngTab.RecordsPanel.Title")));
    GuiHelper.setComponentSize(xLeftBottomPanel, 550, 360, true, true);
    leftBottomContainer.add(xLeftBottomPanel);
    JPanel periodPanel = new JPanel(null);
    periodPanel.setPreferredSize(new Dimension(540, 35));
    xLeftBottomPanel.add(periodPanel, BorderLayout.NORTH);
    JLabel fromDateLabel = new JLabel(Common.getStr("GuestMngTab.RecordsPanel.From"));
    fromDateLabel.setBounds(0, 5, 40, 25);
    fromDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    periodPanel.add(fromDateLabel);
    // The pickers start at date1 and date2 with the time set to 00:00. onRefreshRecordsClick reads
    // all four pickers back, while the card handlers only move them when they widen the period.
    fromDate = new SpnxDatePicker(true, false);
    fromDate.setBounds(45, 5, 120, 25);
    fromDate.setSelectedDate(date1);
    periodPanel.add(fromDate);
    fromTime = new SpnxTimePicker(true, false);
    fromTime.setBounds(170, 5, 80, 25);
    fromTime.setSelectedTime(0, 0);
    periodPanel.add(fromTime);
    JLabel toDateLabel = new JLabel(Common.getStr("GuestMngTab.RecordsPanel.To"));
    toDateLabel.setBounds(250, 5, 40, 25);
    toDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    periodPanel.add(toDateLabel);
    toDate = new SpnxDatePicker(true, false);
    toDate.setBounds(295, 5, 120, 25);
    toDate.setSelectedDate(date2);
    periodPanel.add(toDate);
    toTime = new SpnxTimePicker(true, false);
    toTime.setBounds(420, 5, 80, 25);
    toTime.setSelectedTime(0, 0);
    periodPanel.add(toTime);
    // Kept as a field so that updateControlsState can disable it while no card is selected;
    // onRefreshRecordsClick reads guestCard without a null check.
    refreshRecordsButton = new ToolButton("refresh");
    refreshRecordsButton.setBounds(505, 3, 30, 30);
    refreshRecordsButton.setToolTipText(Common.getStr("GuestMngTab.Buttons.refreshRecords"));
    refreshRecordsButton.setFocusPainted(false);
    refreshRecordsButton.addActionListener(e -> onRefreshRecordsClick());
    periodPanel.add(refreshRecordsButton);

    // Reads the records holder of the selected card live and shows no rows while no card is
    // selected. Its columns are guest name, start, expiry and close time.
    recordsTableModel = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return guestCard == null ? 0 : guestCard.getRecordsHolder().getRecordsCount();
      }
      @Override
      public int getColumnCount() {
        return 4;
      }
      @Override
      public String getColumnName(int iColumn) {
        return Common.getStr("GuestMngTab.RecordsTable.col." + (iColumn + 1));
      }
      @Override
      public Object getValueAt(int iRow, int iColumn) {
        if (guestCard == null || iRow >= guestCard.getRecordsHolder().getRecordsCount()) return null;
        GuestRecord xRec = guestCard.getRecordsHolder().getRecord(iRow);
        switch (iColumn) {
          case 0: return xRec.getGuestName();
          case 1: return Common.dateToStrNoSec(xRec.getDateCre());
          case 2: return Common.dateToStrNoSec(xRec.getDateExp());
          case 3: return Common.dateToStrNoSec(xRec.getDateFin());
        }
        return null;
      }
    };
    recordsTable = new JTable(recordsTableModel);
    recordsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    recordsTable.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) onRecordsSelectionChanged();
    });
    xLeftBottomPanel.add(new JScrollPane(recordsTable), BorderLayout.CENTER);

    // --- the QR code of a selected QR-code card, in place of the visits ---
    qrCodePanel = new JPanel(new BorderLayout());
    qrCodePanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("GuestMngTab.QrPanel.Title")));
    GuiHelper.setComponentSize(qrCodePanel, 550, 360, true, true);
    leftBottomContainer.add(qrCodePanel);
    qrCodeLabel = new JLabel();
    qrCodeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    qrCodePanel.add(qrCodeLabel, BorderLayout.CENTER);
    JPanel qrButtonsPanel = new JPanel();
    qrCodePanel.add(qrButtonsPanel, BorderLayout.SOUTH);
    JButton newQrCodeButton = new JButton(Common.getStr("GuestMngTab.Buttons.QRcode.regenerate"));
    // The lambda reads guestCard at click time. The panel is only visible while a QR card is
    // selected, so the id belongs to the card the user sees.
    newQrCodeButton.addActionListener(e -> askToGenerateNewQrCode(guestCard.getId()));
    qrButtonsPanel.add(newQrCodeButton);
    JButton sendQrCodeButton = new JButton(Common.getStr("GuestMngTab.Buttons.QRcode.send"));
    sendQrCodeButton.addActionListener(e -> sendEmailWithQr());
    qrButtonsPanel.add(sendQrCodeButton);
    // Hidden at start. updateInfoPanel and cardWithQrSelected show it again, and only for QR cards
    // and users with the QR right.
    qrCodePanel.setVisible(false);

    // === Info area: the selected visit ===
    infoPanel = new AutoScrollablePanel(new GridBagLayout());
    infoPanel.setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("GuestMngTab.GuestPanel.Title")));
    infoPanelScroll = new JScrollPane(infoPanel);
    infoPanelScroll.setBorder(new EmptyBorder(5, 0, 5, 5));
    add(infoPanelScroll, BorderLayout.CENTER);
    // One listener shared by the text fields. Each document change calls setModified(), which
    // ignores changes made while loading and any change to a closed visit.
    DocumentListener modificationListener = new Common.DocumentListenerAdapter(e -> setModified());

    JPanel typePanel = new JPanel(new GridBagLayout());
    guestTypeCombo = new FilterableComboBox(GuestType.values());
    guestTypeCombo.setSelectedItem(GuestType.NORMAL);
    // Switches between the visitor panel and the employee-guest panel. Both keep their contents,
    // and commit takes the comment from the panel that matches the selected type.
    guestTypeCombo.addActionListener(e -> {
      guestPanel.setVisible(guestTypeCombo.getSelectedItem() != GuestType.EMP);
      guestEmpPanel.setVisible(guestTypeCombo.getSelectedItem() == GuestType.EMP);
      setModified();
    });
    addInfoRow(typePanel, 0, "GuestMngTab.GuestPanel.Type", guestTypeCombo);
    infoPanel.add(typePanel, new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Photo changes also mark the tab modified. Commit saves the photo and then reloads it, so the
    // panel shows what was stored.
    photoEditPanel = new PhotoEditPanel();
    GuiHelper.setComponentSize(photoEditPanel, 130, 155, true, true);
    photoEditPanel.addActionListener(e -> setModified());
    infoPanel.add(photoEditPanel, new GridBagConstraints(1, 0, 1, 3, 0.0d, 0.0d, GridBagConstraints.NORTH,
        GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));

    // --- a visitor ---
    guestPanel = new JPanel(new GridBagLayout());
    guestName = new RestrictedField(255);
    // The validator is bound to the field for live checking. commitGuestRecordChanges calls
    // validate once more and refuses to write when the name fails.
    guestNameTextFieldValidator = new GuestNameTextFieldValidator();
    guestNameTextFieldValidator.bindTo(guestName);
    guestName.getDocument().addDocumentListener(modificationListener);
    guestSearchButton = new JButton("...");
    guestSearchButton.setToolTipText(Common.getStr("GuestMngTab.GuestPanel.Search"));
    guestSearchButton.addActionListener(e -> onGuestDataFillFromBind());
    addInfoRow(guestPanel, 0, "GuestMngTab.GuestPanel.Name", fieldWithButtons(guestName, guestSearchButton));
    // Ticking or clearing the box goes through onBirthDateCheck, which enables the date or resets
    // it. When the box is clear, commit writes NULL whatever the field holds.
    birthDateCheck = new JCheckBox();
    birthDateCheck.addActionListener(e -> onBirthDateCheck());
    birthDate = createDateField();
    birthDate.getDocument().addDocumentListener(modificationListener);
    addInfoRow(guestPanel, 1, "GuestMngTab.GuestPanel.BirthDate", checkedField(birthDateCheck, birthDate));
    // Starts with no items. loadGuestRecordData refills the list for each visit it loads, and the
    // DocTypeListener attached here reacts to selection changes.
    docType = new SigurComboBoxTooltips<>(null);
    docTypeListener = new DocTypeListener(this);
    docType.addActionListener(docTypeListener);
    addInfoRow(guestPanel, 2, "GuestMngTab.GuestPanel.DocType", docType);
    docSeries = new RestrictedField(64);
    docSeries.getDocument().addDocumentListener(modificationListener);
    addInfoRow(guestPanel, 3, "GuestMngTab.GuestPanel.DocSeries", docSeries);
    docNumber = new RestrictedField(255);
    docNumber.getDocument().addDocumentListener(modificationListener);
    addInfoRow(guestPanel, 4, "GuestMngTab.GuestPanel.DocNumber", docNumber);
    whoIssued = new RestrictedField(1024);
    whoIssued.getDocument().addDocumentListener(modificationListener);
    addInfoRow(guestPanel, 5, "GuestMngTab.GuestPanel.WhoIssued", whoIssued);
    whenIssuedCheck = new JCheckBox();
    whenIssuedCheck.addActionListener(e -> onWhenIssuedCheck());
    whenIssued = createDateField();
    whenIssued.getDocument().addDocumentListener(modificationListener);
    addInfoRow(guestPanel, 6, "GuestMngTab.GuestPanel.WhenIssued", checkedField(whenIssuedCheck, whenIssued));
    address = new RestrictedField(1024);
    address.getDocument().addDocumentListener(modificationListener);
    addInfoRow(guestPanel, 7, "GuestMngTab.GuestPanel.Address", address);
    // The comment area reports edits through its own notifier instead of a document listener, so
    // it is hooked up to setModified separately.
    guestComment = new AutoResizingTextGridArea(2048, true);
    guestComment.addNotifierListener(() -> setModified());
    addInfoRow(guestPanel, 8, "GuestMngTab.GuestPanel.Comment", guestComment);
    infoPanel.add(guestPanel, new GridBagConstraints(0, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // --- an employee as a guest ---
    guestEmpPanel = new JPanel(new GridBagLayout());
    // Read-only. The employee is chosen with the "..." button through onGuestEmpButton, which also
    // sets guestEmpSelectedId.
    guestEmpLabel = new TextFieldWithContextMenu();
    guestEmpLabel.setEditable(false);
    chaGuestEmpButton = new JButton("...");
    chaGuestEmpButton.addActionListener(e -> onGuestEmpButton());
    addInfoRow(guestEmpPanel, 0, "GuestMngTab.GuestPanel.Emp", fieldWithButtons(guestEmpLabel, chaGuestEmpButton));
    guestEmpComment = new AutoResizingTextGridArea(2048, true);
    guestEmpComment.addNotifierListener(() -> setModified());
    addInfoRow(guestEmpPanel, 1, "GuestMngTab.GuestPanel.Comment", guestEmpComment);
    guestEmpPanel.setVisible(false);
    infoPanel.add(guestEmpPanel, new GridBagConstraints(0, 2, 1, 1, 1.0d, 0.0d, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // --- the visit ---
    JPanel visitPanel = new JPanel(new GridBagLayout());
    // The licence plate field, stored in the LPRNUMBER column.
    lPField = new RestrictedField(255);
    lPField.getDocument().addDocumentListener(modificationListener);
    addInfoRow(visitPanel, 0, "GuestMngTab.GuestPanel.LprNumber", lPField);
    emailField = new RestrictedField(255);
    emailField.getDocument().addDocumentListener(modificationListener);
    addInfoRow(visitPanel, 1, "GuestMngTab.GuestPanel.Email", emailField);
    // Read-only. It shows the come-to employee's name, or a "not specified" text when comeToId is
    // 0.
    comeToLabel = new TextFieldWithContextMenu();
    comeToLabel.setEditable(false);
    empChooseButton = new JButton("...");
    empChooseButton.addActionListener(e -> empChoose());
    empResetButton = new JButton("X");
    empResetButton.addActionListener(e -> empReset());
    addInfoRow(visitPanel, 2, "GuestMngTab.GuestPanel.ComeTo", fieldWithButtons(comeToLabel, empChooseButton, empResetButton));
    // Start date and time. While the visit is open and editable the pickers are shown, otherwise
    // startDateLabel is shown in their place; updateInfoPanel switches which ones are visible.
    startDateChooser = new FlexDateChooser();
    startDateChooser.setPreferredSize(new Dimension(120, 25));
    startDateChooser.addChangeListener(e -> setModified());
    startTimeFlexTextField = new SpnxTimePicker(true, false);
    startTimeFlexTextField.setPreferredSize(new Dimension(80, 25));
    startTimeFlexTextField.addPropertyChangeListener("value", e -> setModified());
    startDateLabel = new TextFieldWithContextMenu();
    startDateLabel.setEditable(false);
    addInfoRow(visitPanel, 3, "GuestMngTab.GuestPanel.DateStart", dateTimeRow(startDateChooser, startTimeFlexTextField, startDateLabel));
    dateExp = new FlexDateChooser();
    dateExp.setPreferredSize(new Dimension(120, 25));
    dateExp.addChangeListener(e -> setModified());
    timeExp = new SpnxTimePicker(true, false);
    timeExp.setPreferredSize(new Dimension(80, 25));
    timeExp.addPropertyChangeListener("value", e -> setModified());
    dateExpClosed = new TextFieldWithContextMenu();
    dateExpClosed.setEditable(false);
    addInfoRow(visitPanel, 4, "GuestMngTab.GuestPanel.DateExp", dateTimeRow(dateExp, timeExp, dateExpClosed));
    // Images attached to the visit's binding row. loadGuestRecordData points it at the visit's id
    // with setObjID.
    attachedImgPanel = new AttachedImgPanel(AttachedImgPanel.AttachObjType.GUEST_BINDING);
    GuiHelper.setComponentSize(attachedImgPanel, 280, 20, true, true);
    addInfoRow(visitPanel, 5, "GuestMngTab.GuestPanel.AttachedImg", attachedImgPanel);
    infoPanel.add(visitPanel, new GridBagConstraints(0, 3, 2, 1, 1.0d, 0.0d, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

    // Kept as a field because loadGuestRecordData hides the rules row for closed visits.
    rulesPanel = new JPanel(new GridBagLayout());
    rulesLabel = new TextFieldWithContextMenu();
    rulesLabel.setEditable(false);
    JButton rulesChooseButton = new JButton("...");
    rulesChooseButton.addActionListener(e -> rulesChoose());
    addInfoRow(rulesPanel, 0, "GuestMngTab.GuestPanel.Rules", fieldWithButtons(rulesLabel, rulesChooseButton));
    infoPanel.add(rulesPanel, new GridBagConstraints(0, 4, 2, 1, 1.0d, 0.0d, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

    // Extra fields defined for guest bindings. The editor is shown, loaded and saved only when at
    // least one such field type exists.
    sideParamValuesEditor = new SideParamValuesEditor(SideParamType.TableId.GUEST_BINDING);
    sideParamValuesEditor.setLabelsAlignment(SideParamValuesEditor.LabelsAlignment.RIGHT);
    sideParamValuesEditor.setScrollableByOwn(false);
    sideParamValuesEditor.setIsVerticalAlignment(true);
    sideParamValuesEditor.addChangeListener(e -> setModified());
    infoPanel.add(sideParamValuesEditor, new GridBagConstraints(0, 5, 2, 1, 1.0d, 0.0d, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    // The badge print button exists only when the badge module is licensed.
    if (ModuleManager.get().getBool(LicenceField.MODULE_BADGE)) {
      JButton printBadgeButton = new JButton(Common.getStr("GuestMngTab.Buttons.printBadge"));
      printBadgeButton.addActionListener(e -> onPrintBadgesClick());
      buttonsPanel.add(printBadgeButton);
    }
    // Apply and Cancel stay disabled until setModified(true) enables them, and go back to disabled
    // on commit or rollback.
    applyButton = new JButton(Common.getStr("Common.apply"));
    applyButton.setEnabled(false);
    applyButton.addActionListener(e -> onApplyClick());
    buttonsPanel.add(applyButton);
    cancelButton = new JButton(Common.getStr("Common.cancel"));
    cancelButton.setEnabled(false);
    cancelButton.addActionListener(e -> onCancelClick());
    buttonsPanel.add(cancelButton);
    infoPanel.add(buttonsPanel, new GridBagConstraints(0, 6, 2, 1, 1.0d, 0.0d, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    // An empty row with weighty 1 that takes all spare height, so the sections above stay at the
    // top.
    infoPanel.add(new JPanel(), new GridBagConstraints(0, 7, 2, 1, 1.0d, 1.0d, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Active cards whose time is up turn to expired while the tab is shown.
    new Timer(60000, e -> {
      // Swing Timer events run on the event thread every 60000 ms, that is, once a minute. While
      // the tab has no focus nothing is checked.
      if (hasFocus) checkGuestCardsExpiration();
    }).start();

    // With guestCard and guestRecord still null, the card buttons are disabled and the info panel
    // is hidden until something is selected.
    updateControlsState();
    updateInfoPanel();
  }

  /**
   * Places the button at x on the toolbar row and returns where the next button starts. For
   * example, starting at 10, three buttons land at 10, 60 and 110, and 160 is returned.
   */
  private int addToolButton(JPanel panel, ToolButton button, int x, String sToolTipId, ActionListener listener) {
    button.setBounds(x, 5, 40, 40);
    button.setToolTipText(Common.getStr(sToolTipId));
    button.setFocusPainted(false);
    button.addActionListener(listener);
    panel.add(button);
    return x + 50;
  }

  /** A labelled row of an info panel section; the labels share one width so the sections line up. */
  private static void addInfoRow(JPanel panel, int iRow, String sLabelId, JComponent field) {
    // The label column is fixed at 130 px wide with weightx 0, so the field column (weightx 1)
    // takes all the extra width.
    JLabel label = new JLabel(Common.getStr(sLabelId));
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    GuiHelper.setComponentSize(label, 130, 20, true, true);
    panel.add(label, new GridBagConstraints(0, iRow, 1, 1, 0.0d, 0.0d, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    panel.add(field, new GridBagConstraints(1, iRow, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
  }

  /**
   * The buttons sit east of the field in a one-row grid, which gives them equal widths; the field
   * fills the rest.
   */
  private static JPanel fieldWithButtons(JComponent field, JComponent... buttons) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(field, BorderLayout.CENTER);
    JPanel buttonsPanel = new JPanel(new GridLayout(1, buttons.length));
    for (JComponent button : buttons) {
      buttonsPanel.add(button);
    }
    panel.add(buttonsPanel, BorderLayout.EAST);
    return panel;
  }

  private static JPanel checkedField(JCheckBox check, JComponent field) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(check, BorderLayout.WEST);
    panel.add(field, BorderLayout.CENTER);
    return panel;
  }

  /** Date and time pickers of an open visit, or the read-only text shown in their place. */
  private static JPanel dateTimeRow(JComponent date, JComponent time, JComponent closedText) {
    // All three components are added. Callers show either the date and time pickers or the
    // read-only text, never both.
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(date);
    panel.add(time);
    closedText.setPreferredSize(new Dimension(200, 20));
    panel.add(closedText);
    return panel;
  }

  private static FlexibleTextField createDateField() {
    MaskFormatter xDateFormatter = null;
    try {
      // In a MaskFormatter, # accepts one digit, so the field takes dates in the dd.mm.yyyy shape,
      // such as 05.03.1990. The ParseException is declared by the constructor.
      xDateFormatter = new MaskFormatter("##.##.####");
    } catch (ParseException xE) {
      Common.logException(xE);
    }
    // When the formatter could not be built, it stays null and is passed on as it is.
    return new FlexibleTextField(xDateFormatter);
  }
  
  
  /**
   * Opens the badge preview for the card of the visit that is shown. The button exists only with
   * the badge module, and the info panel is visible only while guestRecord is set.
   */
  private void onPrintBadgesClick() {
    HashSet<Integer>  xSet = new HashSet<Integer>();
    xSet.add(guestRecord.getCardId());
    BadgePreviewDialog.execute(MainWindow.get(), xSet, false);
  }
  
  /**
   * Lets the user pick a single employee, with departments, vehicles, guests and QR codes
   * excluded. The choice counts as a change only when the employee's name differs from the text
   * already shown, so picking the same person again does nothing.
   */
  private void empChoose() {
    PersonalSelectionFrame3  personalFrame = new PersonalSelectionFrame3(MainWindow.get());

    personalFrame.setSelectMult(false);
    personalFrame.setShowEmptyDeps(false);
    personalFrame.setAllowEmps(true);
    personalFrame.setAllowDeps(false);
    personalFrame.setAllowAuto(false);
    personalFrame.setAllowGuest(false);
    personalFrame.setAllowQr(false);

    if(personalFrame.execute()) { //сюда попадем только если все ок
       int        iSelectedEmpId = personalFrame.getSingleResult();
       PersonalDataItem     xSelectedEmp = Database.getPersonalDataHolder().getById(iSelectedEmpId);
    
      if(xSelectedEmp == null) return;
      if(!xSelectedEmp.isEmp())  return;
      // The comparison uses the displayed name, not the id.
      if(xSelectedEmp.name != null && !xSelectedEmp.name.equals(comeToLabel.getText())) {
        comeToId = xSelectedEmp.id;
        setModified();
        comeToLabel.setText(xSelectedEmp.name);
        empResetButton.setEnabled(true);
      }
    }
  }

  /**
   * Does nothing when no employee is set. Otherwise, after confirmation, it clears comeToId, shows
   * the "not specified" text and disables the reset button until another employee is chosen.
   */
  private void empReset() {
    if(comeToId != 0)
    if(Common.askConfirm(MainWindow.get(), Common.getStr("GuestMngTab.GuestPanel.ComeTo.Confirm"))) {
      comeToId = 0;
      setModified();
      comeToLabel.setText(Common.getStr("GuestMngTab.GuestPanel.ComeTo.NotSpecified"));
      empResetButton.setEnabled(false);
    }
  }
  
  /**
   * Works only while a visit is shown. The dialog starts with the current rulesSet ticked; on OK
   * the new set replaces it, and the label and the modified state are updated.
   */
  private void rulesChoose() {
    if(guestRecord != null) {
      GuestRulesSelDialog frame = new GuestRulesSelDialog(MainWindow.get(), Common.getStr("Rules.RulesChooserFrame.Title"));
      // When the dialog is cancelled, rulesSet and the label keep their values.
      if(frame.execute(rulesSet)) {
        rulesSet = frame.getSelectedRulesIdSet(); //Set<Integer>
        updateRulesField();
        setModified();
      }
    }
  }
  
  /**
   * Shows the names of the chosen rules. For an empty or null set it shows the "not specified"
   * text without touching the database. A database error here is reported through
   * Common.fatalError.
   */
  private void updateRulesField() {
    if(rulesSet == null || rulesSet.size() < 1) {
      rulesLabel.setText(Common.getStr("GuestMngTab.GuestPanel.Rules.NotSpecified"));
      rulesLabel.setToolTipText(null);
      
      return;
    }

    SqlConnection xSqlConnection = null;

    try {
      ResultSet xSqlres;
      
      xSqlConnection = SqlPool.alloc();

      // Joins the ids with commas; for example, {3, 7} gives "3,7" and the clause IN (3,7). The
      // empty string means nothing has been appended yet.
      StringBuilder sb = new StringBuilder();
      for(int ruleId : rulesSet) {  
        if (!sb.toString().equals("")) sb.append(",");        
        sb.append(ruleId);
      }
      
      // The names come back in the order of the result set, not of rulesSet, and are joined with
      // ", " for both the label and its tooltip.
      xSqlres = xSqlConnection.query("SELECT NAME FROM ACCESSRULES WHERE ID IN (" + sb.toString() + ")");
      sb = new StringBuilder();
      while(xSqlres.next()) {
        if (!sb.toString().equals("")) sb.append(", ");
        sb.append(xSqlres.getString("NAME"));
      }
      rulesLabel.setText(sb.toString());
      rulesLabel.setToolTipText(sb.toString());
    } catch(Exception xE) {
      Common.logException(xE);
      Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
    } finally {
      SqlPool.release(xSqlConnection); xSqlConnection= null;
    }
  }

  @Override
  public final JPanel  getTabPanel()  { 
    return this; 
  }  

  @Override
  public void        onFocusGet() {
    synchronized(this) {
      hasFocus = true;
      updateCachedData(true);
      refreshCardsTable(true, true, true);
    }
  }

  @Override
  public void        onFocusLost() {
    synchronized(this) {
      if(hasFocus) {
        hasFocus = false;
        askToSaveModification(true);
        disposeCachedData();
      }
    }
  }
 
  /**
   * Moves the card's expiry to the given time in PERSONAL and in PERSONAL_KEYS, so the card and
   * its keys expire together. It does nothing when Misc_ManualGuestCardExpTime is on. It then
   * refreshes that person in the cache and tells the main window that a database write is needed.
   */
  private void updateEmpExpTime(int empId, Date expTime) {

    if (Configuration.get().getValueBoolean("Misc_ManualGuestCardExpTime")) {
      return;
    }

    SqlConnection xSqlConnection = null;
    
    try {
      String  sQuery;
      // Seconds are truncated first, so an expiry of 17:00:42 is stored as 17:00:00, the same
      // precision the time pickers show.
      String exptimeStr = Common.formatDatetime(Common.truncDateSecs(expTime));
      
      xSqlConnection = SqlPool.alloc();


      sQuery = String.format("UPDATE PERSONAL SET EXPTIME='%s' WHERE ID=%d", exptimeStr, empId);      
      xSqlConnection.update(sQuery);
      
      sQuery = String.format("UPDATE PERSONAL_KEYS SET EXPTIME='%s' WHERE EMP_ID=%d", exptimeStr, empId);      
      xSqlConnection.update(sQuery);

     Database.getPersonalDataHolder().updateFromDb(empId);
     MainWindow.get().notifyNeedWriteDb();    
    } catch(Exception xE) {
      Common.logException(xE);
      Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
     } finally {
      SqlPool.release(xSqlConnection); xSqlConnection= null;
    } 
  }

  /**
   * Counterpart of updateEmpExpTime for START_TIME, with the same PERSONAL and PERSONAL_KEYS
   * updates and cache refresh. It has no configuration switch, so it always writes.
   */
  private void updateEmpStartTime(int empId, Date startTime) {

    SqlConnection xSqlConnection = null;

    try {
      String  sQuery;
      String startTimeStr = Common.formatDatetime(Common.truncDateSecs(startTime));

      xSqlConnection = SqlPool.alloc();


      sQuery = String.format("UPDATE PERSONAL SET START_TIME='%s' WHERE ID=%d", startTimeStr, empId);
      xSqlConnection.update(sQuery);

      sQuery = String.format("UPDATE PERSONAL_KEYS SET START_TIME='%s' WHERE EMP_ID=%d", startTimeStr,  empId);
      xSqlConnection.update(sQuery);

      Database.getPersonalDataHolder().updateFromDb(empId);
      MainWindow.get().notifyNeedWriteDb();
    } catch(Exception xE) {
      Common.logException(xE);
      Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
     } finally {
      SqlPool.release(xSqlConnection); xSqlConnection= null;
    }
  }

  /**
   * Catches only the IllegalStateException that the Suprema step throws after it has already shown
   * its error, so that commit carries on. SQLException still reaches the caller.
   */
  private void generateCodeKeysForCard() throws SQLException {
    try {
      generateCodeKeyIfGuestPhotoOrGuestCardBioTemplateIsPresent_Suprema();

    } catch (IllegalStateException e) {
      Common.logException(e);
    }
  }
  /**
   * Adds a generated Suprema code key to a guest card when the tool is enabled, the item is a
   * guest, it has a photo or a Suprema template, and no key of the required format exists yet.
   * Each of these checks returns early when it fails.
   */
  private void generateCodeKeyIfGuestPhotoOrGuestCardBioTemplateIsPresent_Suprema() throws SQLException {
    if (!SupremaCodekeyGenerationTool.isEnabled()) {
      return;
    }

    if (! guestCard.getDataItem().isGuest()) {
      return;
    }

    // The photo is read from the panel as it is now, so a photo added in this edit counts even
    // before it is saved.
    boolean noPhoto = !photoEditPanel.isPhotoAvailable();
    boolean noBioTemplate = !isSupremaBioTemplateAvailableForItem(guestCard.getDataItem());

    if (noPhoto && noBioTemplate) {
      return;
    }

    SupremaCodekeyGenerationToolSettingsHolder settings = SupremaCodekeyGenerationTool.getSettings();

    CodeKeyDispFormat dispFormat = settings.dispFormatToGenerate();

    KeySet keySet = new KeySet();
    keySet.load(guestCard.getDataItem().id);
    // Returns without adding a key when a key of that format is already in the set, so saving the
    // same card again does not create a second key.
    if (SupremaCodekeyGenerationTool.isKeyWithRequiredTypeExist(keySet, dispFormat)) {
      return;
    }

    SupremaCodekeyGenerationTool.updateKeySetWithGeneratedItem(keySet, dispFormat);

    // Keys whose code is zero are dropped before counting, so they do not count toward the limit.
    keySet.items.removeIf(item -> Common.isKeyZero(item.codekey));

    // More than 5 keys in total is refused. For example, 5 stored keys plus the generated one make
    // 6: the user sees an error, the exception is thrown and saveDiff is never reached.
    if (keySet.items.size() > 5) {
      Common.error(MainWindow.get(), Common.getStr("PersonalTab.KeyGeneration.MoreThanMaxKeysAdded", 5));
      throw new IllegalStateException();
    }

    keySet.saveDiff();
  }
  /**
   * True when the item has at least one template of type Readers_Suprema. Any error is logged and
   * counted as no template.
   */
  private boolean isSupremaBioTemplateAvailableForItem(PersonalDataItem item) {
    try {
      List<BioTemplate> supremaBioTemplates =
          BioTemplatesProvider.getInstance().findByEmpIdAndType(item.id, "Readers_Suprema");
      return !supremaBioTemplates.isEmpty();
    } catch (Exception e) {
      Common.logException(e);
    }
    return false;
  }
  /**
   * QR cards keep their start, expiry and access time range through PersonalRepo instead of the
   * direct PERSONAL updates used for physical cards.
   */
  private void updateQrStartExpAndAccObjStartEndTime(int iCardId, Date startTime, Date xDateFin) {
    PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
    personalRepo.updateQrStartExpAndAccObjStartEndTime(iCardId, startTime, xDateFin);
  }

  /**
   * Closes the open visit of the selected card. It sets DATEFIN, moves the card expiry to now and
   * removes the card's guest rules and bio templates; a QR card is also marked fired and its
   * device bindings deleted. It then syncs, logs and updates the tables.
   */
  protected void  closeSelectedRecord() {
    SqlConnection xSqlConnection = null;
             
    if (guestCard.getRecordsHolder().getActiveRecord() == null) onCardsSelectionChanged();

    int iBindingId = guestCard.getRecordsHolder().getActiveRecord().getId();
    int iCardId = guestCard.getRecordsHolder().getActiveRecord().getCardId();
         
    // The close time is checked in the database and not in memory, so a visit already closed
    // elsewhere is reported instead of being closed twice.
    String sQuery = "SELECT NAME,DATEFIN FROM GUESTBINDINGS WHERE ID = " + iBindingId;
    Timestamp   xDateFin = null;
    String name="";
    
    try {
      xSqlConnection = SqlPool.alloc();
      

      ResultSet       xResult = xSqlConnection.query(sQuery);
      // On the already-closed path the method returns inside try, and finally still releases the
      // connection.
      if(xResult.next()) {
        if(xResult.getTimestamp("DATEFIN") != null) {
            Common.error(MainWindow.get(), Common.getStr("GuestMngTab.closeRecord.alreadyClosed"));
            return;   
        }
        name = Common.bytesToStr(xResult.getBytes("NAME"));
      }  
      
      // One timestamp is used for both DATEFIN and the card expiry, so the two stay equal.
      xDateFin = new Timestamp(new Date().getTime());

      sQuery = "UPDATE GUESTBINDINGS SET DATEFIN = '" + xDateFin + "' WHERE ID = " + iBindingId;
      xSqlConnection.update(sQuery);
      
      updateEmpExpTime(iCardId, xDateFin);

      // A QR code cannot be given to anyone else, so besides the binding the person row is marked
      // FIRED and all of its device bindings are deleted.
      if (guestCard.getDataItem().getEmpType().equals(PersonalDataItem.EmpType.QR_CODE)) {
        sQuery = "UPDATE PERSONAL SET STATUS='FIRED', FIREDTIME='" + Common.formatDatetime(new Date()) + "' WHERE ID=" + iCardId;
        xSqlConnection.update(sQuery);

        RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class)
                    .deleteAllDevbindingsForEmployee(xSqlConnection, iCardId);

        // A full cache reload, since the status of a person row has changed.
        Database.getPersonalDataHolder().updateFromDb(); // refresh cached data
      }

      // Only rules that match the guest-rule filter are removed; any other rule bindings of the
      // card stay.
      sQuery = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+ iCardId + " AND RULE_ID IN (" +
              "SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')";
      xSqlConnection.update(sQuery);

      xSqlConnection.update("DELETE FROM BIO_TEMPLATES WHERE EMP_ID = " + iCardId);

    } catch(SQLException xE) {
      fireDbAccessError("onCloseRecordClick", xE);
    } finally {   
       SqlPool.release(xSqlConnection); xSqlConnection= null;
    }

    // These run after the connection has been released, including on the already-closed and error
    // paths.
    SyncDb.get().requestSync(); // notify server about DB changes

    PhotoTools.checkFaceDataOnServer();
 
    // QR withdrawals go to the general log with the operator's login; card closes go to the
    // per-card log.
    if(guestCard.getDataItem().getEmpType().equals(PersonalDataItem.EmpType.QR_CODE)) {
      UserLog.log(Common.getStr("UserLog.GuestApplTab.QR.Withdraw.User", name, UsersList.getUserLogin(ActiveUser.getId())));
    } else {
      UserLog.logEmp(iCardId, Common.getStr("UserLog.guests.del", name));
    }
    
    // The in-memory visit gets the same close time, so the info panel turns read-only without a
    // reload.
    guestCard.getRecordsHolder().getActiveRecord().setDateFin(xDateFin);
    // The holder is told which card changed through its row in the table.
    cardsHolder.guestCardTaken(guestCardsTable.getSelectedRow());
    // The period is left as it is, and the visits table and info panel are redrawn.
    refreshCardsTable(false, true, true);
   
  }

  /**
   * Confirms the close, then offers to save pending edits. If the user saves and the checks fail,
   * the close stops there. The server connection is checked before and after the dialogs, since it
   * can drop while they are open.
   */
  protected synchronized void  onCloseRecordClick() {
    if(Server.get().showErrorIfNotConnected()) return;
    if(!Common.askConfirm(MainWindow.get(), Common.getStr("GuestMngTab.closeRecord.Text"), Common.getStr("GuestMngTab.closeRecord.Title"))) return;
    if(!askToSaveModification(false)) return;
    if(Server.get().showErrorIfNotConnected()) return;
    
    closeSelectedRecord();
       
  }

  /**
   * A refused save leaves everything as it is; otherwise cards and personal names are reloaded
   * from the database.
   */
  protected synchronized void  onRefreshClick() {
    if(!askToSaveModification(false)) return;
    updateCachedData(true);
    refreshCardsTable(true, true, true);
  }
  
  /**
   * Handles a new card row. It settles pending edits, selects the card and widens the period so
   * that the card's issue time falls inside it. It then loads the card's visits for that period,
   * takes the open one, and shows either the visits or the QR code.
   */
  protected synchronized void onCardsSelectionChanged() {
    // Selecting rows from code fires this handler again; the flag makes that inner call return at
    // once.
    if(suppressCardSelectionChange) return;
    suppressCardSelectionChange = true;
    GuestCard   xGuestCard = null;
    int        iRow = guestCardsTable.getSelectedRow();
    
    if(iRow != -1) xGuestCard = cardsHolder.getCard(iRow);
    // The new row is read before the save prompt. With a forced rollback, the user cannot keep the
    // old selection.
    askToSaveModification(true); //был выбор и он изменился
    selectGuestCard(xGuestCard);
    if(guestCard != null) { //выбрали карту
      Date  xDateCre = guestCard.getDateCre();
      
      // The period only grows. For example, if the period is today 00:00 to tomorrow 00:00 and the
      // card was issued two days ago at 10:15, date1 moves there and the from-time shows 10:15.
      if(xDateCre != null) { //передвинем границы выбранного периода если нужно
        if(date1.after(xDateCre)) { date1 = xDateCre; fromDate.setSelectedDate(date1);  Calendar cal = Common.createCalendar(); cal.setTime(date1); fromTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)); }
        if(date2.before(xDateCre)) { date2 = xDateCre; toDate.setSelectedDate(date2);      Calendar cal = Common.createCalendar(); cal.setTime(date2); toTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)); }
      }
      guestCard.getRecordsHolder().loadRecords(date1, date2);
      
      for(int i=0; i<guestCard.getRecordsHolder().getRecordsCount(); i++) {
        guestCard.getRecordsHolder().getRecord(i);
      }
      // The open visit becomes guestRecord. For a card with only closed visits this is null and
      // the info panel stays hidden.
      guestRecord = guestCard.getRecordsHolder().getActiveRecord();
      // The first key of a QR card is the QR content that gets drawn. The QR panel then replaces
      // the visits panel.
      if (guestCard.getDataItem().isQrCode()) {
        cardWithQrSelected(guestCard.getDataItem().keys.get(0).key);
      } else {
        xLeftBottomPanel.setVisible(true);
        qrCodePanel.setVisible(false);
      }


    } else {
      guestRecord = null;
    }
    // Runs with suppressRecordSelectionChange clear, so it selects guestRecord in the table and
    // redraws the info panel.
    refreshRecordsTable(true);
    suppressCardSelectionChange = false;
  }
  
  /**
   * Handles a new visit row: it settles pending edits with a forced rollback, selects that visit
   * and redraws the buttons and the info panel.
   */
  protected synchronized void onRecordsSelectionChanged() {
    if(suppressRecordSelectionChange) return;
    suppressRecordSelectionChange = true;
    GuestRecord   xRec = null;
    int             iRow = recordsTable.getSelectedRow();
    
    if(iRow != -1) xRec = guestCard.getRecordsHolder().getRecord(iRow);
    // As with cards, the new row is read first; the save prompt cannot keep the old visit
    // selected.
    askToSaveModification(true); //был выбор и он изменился
    selectGuestRecord(xRec);
    updateControlsState();
    updateInfoPanel();
    suppressRecordSelectionChange = false;
  }

  protected synchronized void onCardsSortModeChanged() {
    setCardsSortMode(true);
  }

  protected synchronized void onCardsSortDirChanged() {
    setCardsSortDir(true);
  }

  /**
   * Settles pending edits, stores the new filter and search text and reloads the cards. Personal
   * names are not refreshed here, only on focus gain and refresh.
   */
  protected synchronized void onCardsFilterChanged(GuestCardsHolder.Filter  xFilter, String  guestNameCardNumber) {
    askToSaveModification(true); //был выбор и он изменился
    cardsFilter = xFilter;
    guestCardsFilterString = guestNameCardNumber;
    updateCachedData(false);
    refreshCardsTable(true, true, true);
  }

  /**
   * Maps the radio button and the two check boxes to a holder filter. For example, active only
   * with just guest cards ticked gives ONLY_ACTIVE_GUEST_CARD. When both boxes are clear no branch
   * matches and null is passed on.
   */
  protected synchronized void filterChanged() {
    GuestCardsHolder.Filter newFilter = null;

    if (onlyActiveCardsButton.isSelected()) {
      if (onlyGuestCardsBox.isSelected() && onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ONLY_ACTIVE;
      } else if (onlyGuestCardsBox.isSelected() && !onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ONLY_ACTIVE_GUEST_CARD;
      } else if (!onlyGuestCardsBox.isSelected() && onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ONLY_ACTIVE_QR_CODE;
      }
    } else {
      if (onlyGuestCardsBox.isSelected() && onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ALL;
      } else if (onlyGuestCardsBox.isSelected() && !onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ALL_CARDS;
      } else if (!onlyGuestCardsBox.isSelected() && onlyQrCodesBox.isSelected()) {
        newFilter = GuestCardsHolder.Filter.ONLY_ACTIVE_QR_CODE;
      }
    }
    // The search text is trimmed, so surrounding spaces do not take part in matching.
    onCardsFilterChanged(newFilter, guestCardsFilterField.getText().trim());

  }
  
  /**
   * Reloads the visits for the period in the four pickers. A bad start, a bad end, or an end not
   * strictly after the start shows an error and keeps the old period.
   */
  protected synchronized void  onRefreshRecordsClick() { //обработчик нажатия на кнопку обновления записей
    if(!askToSaveModification(false)) return;
    Date  xDateBeg = null;
    Date  xDateEnd = null;
    boolean bOk = true;

    // Only the end is built with the flag set to true; both dates are checked for null before use.
    xDateBeg = Common.createDate(fromDate.getSelectedDate(), fromTime.getSelectedTimeAsString(), false);
    if(xDateBeg == null) { Common.error(MainWindow.get(), Common.getStr("GuestMngTab.refreshRecords.WrongFromTime")); bOk = false; }
    if(bOk) {
      xDateEnd = Common.createDate(toDate.getSelectedDate(), toTime.getSelectedTimeAsString(), true);
      if(xDateEnd == null) { Common.error(MainWindow.get(), Common.getStr("GuestMngTab.refreshRecords.WrongToTime")); bOk = false; }
    }
      
    if(bOk) { //дата введены нормально, проверим интервал
      // The end must be strictly later than the start, so equal times are rejected as well.
      if(!xDateEnd.after(xDateBeg)) {
        Common.error(MainWindow.get(), Common.getStr("GuestMngTab.refreshRecords.WrongPeriod"));
      } else { //все нормально, обновляем
        date1 = xDateBeg;
        date2 = xDateEnd;
        guestCard.getRecordsHolder().loadRecords(date1, date2);
        refreshRecordsTable(true);
      }
    }
  }
 
  /**
   * Ticking the box enables the date for users who may edit. Clearing it resets the text to
   * 01.01.1970 and disables it. setModified ignores the call while a visit is loading.
   */
  protected synchronized void onBirthDateCheck() {
    setModified();
    if(birthDateCheck.isSelected()) {
        birthDate.setEnabled(isEditable);
    } else {
        // Only a placeholder value: commit writes NULL for the birth date while the box is clear.
        birthDate.setValue("01.01.1970");
        birthDate.setEnabled(false);
    }
  }

  /**
   * The box must also be enabled to count as ticked. onDocTypeChanged disables it for the "not
   * selected" document, so that case always resets and locks the date.
   */
  protected synchronized void onWhenIssuedCheck() {
      setModified();
      if(whenIssuedCheck.isEnabled() && whenIssuedCheck.isSelected()) {
          whenIssued.setEnabled(isEditable);
      } else {
          whenIssued.setValue("01.01.1970");
          whenIssued.setEnabled(false);
      }
  }

	/* Tables and tablemodels */
	

	protected AbstractTableModel guestCardsTableModel;
	/** Scroll panel content on what placed info panels */
	protected JScrollPane infoPanelScroll;

	protected FlexDateChooser ///InfoField
	startDateChooser;
	protected SpnxTimePicker ///InfoField
	startTimeFlexTextField;
	protected FlexDateChooser ///InfoField
	dateExp;
	protected SpnxTimePicker ///InfoField
	timeExp;

	protected FilterableComboBox guestTypeCombo;

	/**
	 * The employee coming as a guest, stored in EMP_ID; 0 means none. It is loaded from guestData
	 * and changed by onGuestEmpButton.
	 */
	protected int guestEmpSelectedId;
	protected JTextField ///InfoField
	guestEmpLabel;
	protected AutoResizingTextGridArea ///InfoField
	guestEmpComment;

	protected RestrictedField ///InfoField
	guestName;
	/**
	 * Bound to guestName in the constructor and asked again in commitGuestRecordChanges.
	 */
	protected GuestNameTextFieldValidator guestNameTextFieldValidator;
	protected SigurComboBoxTooltips<Document> ///InfoField
	docType;
	protected RestrictedField ///InfoField
	docSeries;
	protected RestrictedField ///InfoField
	docNumber;
	protected RestrictedField ///InfoField
	lPField;
	protected RestrictedField ///InfoField
	emailField;
	protected RestrictedField ///InfoField
	whoIssued;
	protected RestrictedField ///InfoField
	address;
	protected AutoResizingTextGridArea ///InfoField
	guestComment;
	protected SideParamValuesEditor sideParamValuesEditor;

	protected JButton ///InfoField
	applyButton;
	protected JButton ///InfoField
	cancelButton;

	/**
	 * Snapshot of the visit's binding row as last loaded. getGuestRecordChangeLog compares every
	 * field with it to list what the user changed.
	 */
	protected GuestInfoData guestData;
	

	protected FilterableComboBox cardsSortMode;
	protected FilterableComboBox cardsSortDir;
	protected AbstractTableModel recordsTableModel;

	/**
	 * True between the first edit and a commit or rollback. isTabDataModified reports it, and
	 * onTabCardRead refuses to switch cards while it is set.
	 */
	protected boolean isModified = false;
	/**
	 * True while loadGuestRecordData fills the fields, so the change events it causes do not mark
	 * the tab modified.
	 */
	protected boolean suppressModificationEvents = false;

	/**
	 * Locks and clears the document fields while the default "not selected" entry is chosen. Any
	 * other entry makes series, number, issue date and issuer editable exactly when the combo
	 * itself is editable.
	 */
	protected synchronized void onDocTypeChanged() {
		setModified();
		Document doc = (Document) docType.getSelectedItem();
		// Only the default entry with the NOT_SELECTED name locks the fields; another entry that
		// shares the name but is not default does not.
		if (doc != null && doc.name.equals(DocType.NOT_SELECTED.name()) && doc.isDefault) {
			docSeries.setEditable(false);
			docSeries.setText("");
			docNumber.setEditable(false);
			docNumber.setText("");
			whenIssuedCheck.setEnabled(false);
			whenIssuedCheck.setSelected(false);
			whenIssued.setEnabled(false);
			whenIssued.setValue("01.01.1970");
			whoIssued.setEditable(false);
			whoIssued.setText("");
		} else {
			docSeries.setEditable(docType.isEditable());
			docNumber.setEditable(docType.isEditable());
			whenIssued.setEditable(docType.isEditable());
			whenIssuedCheck.setEnabled(docType.isEditable());
			whoIssued.setEditable(docType.isEditable());
		}
	}

	/**
	 * Writes only after preCommitChecks passes, and restores the scroll position afterwards, since
	 * reloading the fields can move the scroll bar.
	 */
	protected synchronized void onApplyClick() {
		int scrollState = infoPanelScroll.getVerticalScrollBar().getValue();
		if (!preCommitChecks()) {
			return;
		}
		commitGuestRecordChanges();
		infoPanelScroll.getVerticalScrollBar().setValue(scrollState);
	}

	/**
	 * Reloads the stored values and keeps the scroll position, in the same way as apply.
	 */
	protected synchronized void onCancelClick() {
		int scrollState = infoPanelScroll.getVerticalScrollBar().getValue();
		rollbackGuestRecordChanges();
		infoPanelScroll.getVerticalScrollBar().setValue(scrollState);
	}

	/**
	 * Saves the shown visit. The name is validated first, then the visit's open state is checked
	 * in the database. The binding row is updated, QR or card times are written, and photo, rules
	 * and side parameters are saved. The in-memory card and visit are updated, the tables
	 * refreshed, and a sync and log entry follow.
	 */
	protected void commitGuestRecordChanges() {
		if (Server.get().showErrorIfNotConnected()) {
			return;
		}

		// When the name fails validation, nothing is written and the tab stays modified, so the
		// user can correct it.
		if (!guestNameTextFieldValidator.validate(guestName.getText())) {
			Common.error(MainWindow.get(),
					Common.getStr("GuestMngTab.GuestPanel.Error.InvalidName") + " " + guestName.getText().trim());
			return;
		}

		// The modified flag is cleared before writing; further change events during the save do
		// not turn Apply back on.
		setModified(false);

		if (guestRecord.getDateFin() != null) {
			Common.log("Unexpected changes in closed guest record!");
			Common.fatalError(MainWindow.get(), Common.getStr("Common.fatalErrorMessage"));
		}

		SqlConnection xSqlConnection = null;
		// The close time is read again from the database, since another workstation may have
		// closed the visit while it was being edited.
		String sQuery = "SELECT DATEFIN FROM GUESTBINDINGS WHERE ID = " + guestRecord.getId();
		boolean bOk = false;
		String logChanges = "";
		String oldName = guestData.getName();
		try {

			// Checking if the guest record is still open
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			// The binding row is updated only when the row exists and its DATEFIN is still NULL.
			if (xResult.next() && (xResult.getTimestamp("DATEFIN") == null)) {
				// The guest record is not closed yet
				bOk = true;
			}

			// Built from the pickers in the same way as in preCommitChecks, so apply has already
			// checked that the expiry is not before the start.
			Timestamp xDateExp = new Timestamp(
					Common.createDate(dateExp.getDate(), timeExp.getSelectedTimeAsString(), false).getTime());
			Timestamp xStartDate = new Timestamp(Common
					.createDate(startDateChooser.getDate(), startTimeFlexTextField.getSelectedTimeAsString(), false)
					.getTime());
			GuestType eType = (GuestType) guestTypeCombo.getSelectedItem();

			if (bOk) {
				// The change list is built before the update, while guestData still holds the old
				// values.
				logChanges = getGuestRecordChangeLog();
				Document selectedDocument = (Document) docType.getSelectedItem();
				// Any entry other than the default "not selected" one counts as a document. With
				// the placeholder, DOCTYPE is written as NULL and DOCNAME as empty.
				boolean isSelected = selectedDocument != null && (!Objects.equals(selectedDocument.name, DocType.NOT_SELECTED.name()) || !selectedDocument.isDefault);
				String sDocType = isSelected ? selectedDocument.name : null;
				String sDocName = isSelected ? selectedDocument.localName : "";
				String sName = guestName.getText();
				// The dd.mm.yyyy text becomes a quoted SQL date, or NULL when the box is clear.
				// java.sql.Date prints as yyyy-mm-dd, so 05.03.1990 becomes '1990-03-05'.
				String sBirth = birthDateCheck.isSelected()
						? "'" + new java.sql.Date(Common.strToDateNoTime((String) birthDate.getValue()).getTime()) + "'"
						: "null";
				String sSeries = docSeries.getText();
				String sNumber = docNumber.getText();
				String sWhoIssd = whoIssued.getText();				
				String sWhnIssd = whenIssuedCheck.isSelected() ? "'" + new java.sql.Date(Common
						.strToDateNoTime((String) whenIssued.getValue()).getTime()) + "'" : "null";
				String sAddress = address.getText();
				String sComment = "";
				try {
					// The comment is taken from the panel of the selected guest type, so an EMP
					// visit stores the employee-guest comment.
					sComment = GuestType.NORMAL.equals(eType) ? guestComment.getData() : guestEmpComment.getData();
				} catch (IncompleteEntityException incompleteEntityException) {
					Common.logException("GuestMngTab: comment incompleteEntityException.", incompleteEntityException);
				}
				String sLicensePlate = lPField.getText();
				String sEmail = emailField.getText();
				// Dates, birth date, issue date, COMETO, TYPE and EMP_ID are built into the text.
				// The ten ? placeholders, in order, are DOCTYPE, DOCNAME, NAME, SERIES, NUMBER,
				// LPRNUMBER, WHOISSUED, ADDRESS, COMMENT and EMAIL.
				sQuery = "UPDATE GUESTBINDINGS SET " + " DATEEXP = '" + xDateExp + "'," + "  DATECRE = '" + xStartDate
						+ "', DOCTYPE = ?, DOCNAME = ?, NAME = ?, BIRTHDATE = " + sBirth
						+ ", SERIES = ?, NUMBER = ?, LPRNUMBER  = ?," + 
						" WHOISSUED = ?, WHENISSUED = " + sWhnIssd + ", ADDRESS = ?, COMMENT = ?, " + "COMETO = "
						+ comeToId + ", EMAIL = ?, " + "TYPE = '" + eType.name() + "', " + "EMP_ID = "
						+ guestEmpSelectedId + " " + "WHERE ID = " + guestRecord.getId();
				// The arguments follow exactly the order of the ? placeholders above; any change
				// to the column list must keep the two in step.
				xSqlConnection.update(sQuery, sDocType, sDocName, sName, sSeries, sNumber, sLicensePlate, sWhoIssd, sAddress,
						sComment, sEmail);
				// A QR code's PERSONAL row also carries the guest's name, so a rename is copied
				// there; its times go through the repository.
				if (guestCard.getDataItem().isQrCode()) {
					// Update qrcode expire time and time range for time control of guest
					updateQrStartExpAndAccObjStartEndTime(guestCard.getId(), xStartDate, xDateExp);
					
					// update NAME in PERSONAL table
					if (!sName.equals(guestRecord.getGuestName()))
						xSqlConnection.update("UPDATE PERSONAL SET NAME = ? WHERE ID = ?", sName, guestRecord.getCardId());
				} else { // Not a QR code: regenerate code keys and update the card's validity period
					// Physical cards may first get a generated Suprema key, then their PERSONAL
					// and key times follow the visit's start and expiry.
					generateCodeKeysForCard();
					updateEmpExpTime(guestRecord.getCardId(), xDateExp);
					updateEmpStartTime(guestRecord.getCardId(), xStartDate);
				}
			}
			// Saves the photo, then reloads it for this card and visit, so the panel shows the
			// stored version.
			photoEditPanel.savePhotoToDb();
			photoEditPanel.updatePhotoFromDb(guestCard.getDataItem(), guestRecord, PhotoEditPanel.PhotoTarget.GUEST);
			// Rules are stored against the card, not the visit, since RULEBINDINGS is keyed by
			// PERSONAL_ID.
			storeRulesSetToDb(guestRecord.getCardId());
			if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
				sideParamValuesEditor.save(guestRecord.getId());
			}
			// The card and the visit in memory are updated with the new times and name, so the
			// tables show them without reloading from the database.
			guestCard.setDateCre(xStartDate);
			guestCard.setDateExp(xDateExp);
			guestCard.setGuestName(eType == GuestType.NORMAL ? guestName.getText() : guestEmpLabel.getText());
			// Tells the holder this card changed, then redraws the cards, visits and info panel.
			cardsHolder.guestCardChanged(guestCard);
			guestRecord.setDateExp(xDateExp);
			guestRecord.setGuestName(eType == GuestType.NORMAL ? guestName.getText() : guestEmpLabel.getText());
			refreshCardsTable(true, true, true);

		} catch (SQLException xE) {
			fireDbAccessError("commitGuestRecordChanges", xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		// These run after the connection has been released. The log entry carries the old name and
		// the change list built before the update.
		SyncDb.get().requestSync();
		PhotoTools.checkFaceDataOnServer();
		UserLog.logEmp(guestRecord.getCardId(), Common.getStr("UserLog.guests.cha", oldName, logChanges));
	}

	/**
	 * Builds the comma-separated list of changed fields for the user log by comparing the form
	 * with guestData. Each change appends its text and ", ", and the last separator is removed;
	 * for example, a changed name and email give "name…, email…".
	 */
	private String getGuestRecordChangeLog() {
		StringBuilder changes = new StringBuilder();
		String notDefined = Common.getStr("UserLog.NotDefined");
		Timestamp xDateExp = new Timestamp(
				Common.createDate(dateExp.getDate(), timeExp.getSelectedTimeAsString(), false).getTime());
		Timestamp xStartDate = new Timestamp(Common
				.createDate(startDateChooser.getDate(), startTimeFlexTextField.getSelectedTimeAsString(), false)
				.getTime());
		GuestType eType = (GuestType) guestTypeCombo.getSelectedItem();
		String sComment = "";
		try {
			sComment = GuestType.NORMAL.equals(eType) ? guestComment.getData() : guestEmpComment.getData();
		} catch (IncompleteEntityException incompleteEntityException) {
			Common.logException("GuestMngTab: comment incompleteEntityException.", incompleteEntityException);
		}
		// When no document is selected the log shows the "not defined" text.
		String sDocName = docType.getSelectedItem() != null ? docType.getSelectedItem().toString() : notDefined;
		String comeToName = "";
		// The come-to employee's name is read from PERSONAL, not from the cache, so a removed
		// employee still gets a name, or the "not defined" text when the row is gone.
		SqlConnection sqlConnection = SqlPool.alloc();
		try {
			String query = "SELECT NAME FROM PERSONAL WHERE ID = ?";
			ResultSet sqlResult = sqlConnection.query(query, comeToId);
			// A missing row gives the "not defined" text.
			comeToName = !sqlResult.next() ? notDefined : sqlResult.getString("NAME");
		} catch (SQLException e) {
			fireDbAccessError("commitGuestRecordChanges", e);
		} finally {
			SqlPool.release(sqlConnection);
			sqlConnection = null;
		}

		// Photo changes are reported without details, only as a changed photo.
		if (photoEditPanel.isPhotoModified())
			changes.append(Common.getStr("UserLog.guests.cha.photo")+", ");
		if (!guestData.getDateStart().equals(xStartDate))
			changes.append(Common.getStr("UserLog.guests.cha.startTime", Common.dateToStr(xStartDate))+", ");
		if (!guestData.getDateExp().equals(xDateExp))
			changes.append(Common.getStr("UserLog.guests.cha.expTime", Common.dateToStr(xDateExp))+", ");
		if (!guestData.getGuestType().equals(eType))
			changes.append(Common.getStr("UserLog.guests.cha.guestType", eType.name())+", ");
		if (!guestData.getName().equals(guestName.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.name", guestName.getText())+", ");
		// Birth dates are compared as parsed times, so a different spelling of the same day is not
		// reported. A cleared box counts as a change only when a date was stored before.
		if (birthDateCheck.isSelected()) {
			if (guestData.getBirthdate() == null
					|| guestData.getBirthdate().getTime() != Common.strToDateNoTime((String) birthDate.getValue()).getTime())
				changes.append(Common.getStr("UserLog.guests.cha.birthDate", birthDate.getText())+", ");
		} else {
			if (guestData.getBirthdate() != null)
				changes.append(Common.getStr("UserLog.guests.cha.birthDate", notDefined)+", ");
		}
		if (!guestData.getDocName().equals(sDocName))
			changes.append(Common.getStr("UserLog.guests.cha.docType", sDocName)+", ");
		if (!guestData.getSeries().equals(docSeries.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.docSeries", docSeries.getText())+", ");
		if (!guestData.getNumber().equals(docNumber.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.docNumber", docNumber.getText())+", ");
		if (whenIssuedCheck.isSelected()) {
			if (guestData.getWhenIssued() == null || guestData.getWhenIssued().getTime() != Common.strToDateNoTime((String) whenIssued.getValue()).getTime())
				changes.append(Common.getStr("UserLog.guests.cha.whenIssued", whenIssued.getText())
						+", ");
		} else {
			if (guestData.getWhenIssued() != null)
				changes.append(Common.getStr("UserLog.guests.cha.whenIssued", notDefined)+", ");
		}
		if (guestData.getComeToId() != comeToId)
			changes.append(Common.getStr("UserLog.guests.cha.comeTo", comeToName)+", ");
		// HashSet.equals compares contents, so only the fact that the rules changed is logged, not
		// which rules.
		if (!guestData.getRulesSet().equals(rulesSet))
			changes.append(Common.getStr("UserLog.guests.cha.rules")+", ");
		if (!guestData.getLprNumber().equals(lPField.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.lprNumber", lPField.getText())+", ");
		if (!guestData.getEmail().equals(emailField.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.email", emailField.getText())+", ");
		if (!guestData.getWhoIssued().equals(whoIssued.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.whoIssued", whoIssued.getText())+", ");
		if (!guestData.getAddress().equals(address.getText()))
			changes.append(Common.getStr("UserLog.guests.cha.address", address.getText())+", ");
		if (!guestData.getComment().equals(sComment))
			changes.append(Common.getStr("UserLog.guests.cha.comment", sComment)+", ");

		// Removes the final ", ". An empty list stays empty.
		if (changes.length() > 1)
			changes.delete(changes.length()-2, changes.length());

		return changes.toString();
	}

	/**
	 * Makes the card's guest rules in RULEBINDINGS match rulesSet. Ids below 1 are ignored. It
	 * reads the current guest rules, returns when nothing differs, and otherwise deletes all of
	 * them and inserts the whole set before syncing the card's rule bindings.
	 */
	private void storeRulesSetToDb(int cardId) {
		if (cardId < 1)
			return;
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();

			//Список текуших правил в базе
			ArrayList<Integer> oldRules = new ArrayList<Integer>();
			// Only rules passing the same guest filter that the DELETE below uses are read, so
			// other rule bindings of the card never take part in the comparison.
			ResultSet xSqlRes = xSqlConnection
					.query("SELECT RULE_ID"+
						" FROM RULEBINDINGS"+
						" INNER JOIN ACCESSRULES ON RULE_ID=ID"+
						" WHERE GUEST=1 AND PERSONAL_ID="+cardId+
						" AND STATUS='AVAILABLE' AND (POWERIDX BETWEEN 12 AND 14) AND RULETYPE='NORMAL'");
			while(xSqlRes.next()) {
				oldRules.add(xSqlRes.getInt("RULE_ID"));
			}
			
			//Вычисляем разницу для удаления и добавления правил 
			ArrayList<Integer> rulesToAdd = new ArrayList<Integer>();
			ArrayList<Integer> rulesToDelete = new ArrayList<Integer>();
			// A null rulesSet means every stored guest rule is deleted and none added. For
			// example, stored {2, 5} and chosen {5, 9} give add [9] and delete [2].
			if(rulesSet != null) //Правила на добавление
				for(Integer ruleId : rulesSet)
					if(!oldRules.contains(ruleId))
						rulesToAdd.add(ruleId);
			//Правила на удаление
			for(Integer ruleId : oldRules)
				if(rulesSet == null || !rulesSet.contains(ruleId))
					rulesToDelete.add(ruleId);

			//Если нет изменений, то выходим
			if(rulesToAdd.size() < 1 && rulesToDelete.size() < 1)
				return;
			//Убираем старые правила
			xSqlConnection
					.update( "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+cardId+" AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')" );
			// After deleting, the whole chosen set is inserted again, unchanged rules included;
			// with the example above, rules 5 and 9 are inserted.
			if(rulesSet != null) //Добавляем новые правила
				for(Integer x : rulesSet)
					xSqlConnection
						.update("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES ("+cardId+","+x+")"); 
			//Синхронизация
			GuestRuleBindings.get().syncEmp(cardId);
		} catch (SQLException xE) {
			fireDbAccessError("storeRulesSetToDb", xE);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	/**
	 * Clears the modified state and reloads the visit from the database, which drops every pending
	 * edit.
	 */
	protected void rollbackGuestRecordChanges() {
		setModified(false);
		loadGuestRecordData();
	}

	/**
	 * Sorting only reorders the cards already loaded, so the visits and info panel are not
	 * reloaded.
	 */
	protected void setCardsSortMode(boolean bDoRefresh) {
		cardsHolder.setSortMode((GuestCardsHolder.SortMode)cardsSortMode.getSelectedItem(), bDoRefresh);
		if (bDoRefresh)
			refreshCardsTable(false, false, false);
	}

	protected void setCardsSortDir(boolean bDoRefresh) {
		cardsHolder.setSortDirection((GuestCardsHolder.SortDirection)cardsSortDir.getSelectedItem(), bDoRefresh);
		if (bDoRefresh) {
			refreshCardsTable(false, false, false);
		}
	}

	/**
	 * Ignores change events while a visit is loading and for closed visits. guestRecord must be
	 * set, since it is read directly; the info fields can only be edited while it is.
	 */
	protected synchronized void setModified() {
		if (!suppressModificationEvents && (guestRecord.getDateFin() == null))
			setModified(true);
	}

	/**
	 * Enables or disables Apply and Cancel together with the flag. Setting the flag to the value
	 * it already has does nothing.
	 */
	protected synchronized void setModified(boolean bValue) {
		if (bValue) {
			if (!isModified) {
				isModified = true;
				applyButton.setEnabled(true);
				cancelButton.setEnabled(true);
			}
		} else {
			if (isModified) {
				isModified = false;
				applyButton.setEnabled(false);
				cancelButton.setEnabled(false);
			}
		}
	}

	/**
	 * Update table data (cache)
	 * 
	 * @param bUpdatePersonal Update personal names from PERSONAL
	 **/
	protected void updateCachedData(boolean bUpdatePersonal) {
		// The holder is created lazily, since disposeCachedData sets it to null when focus is
		// lost.
		if (cardsHolder == null)
			cardsHolder = new GuestCardsHolder();
		cardsHolder.updateFromDb(cardsFilter, bUpdatePersonal, guestCardsFilterString);
	}

	/**
	 * Releases the cards. Both table models then report zero rows.
	 */
	protected void disposeCachedData() {
		cardsHolder = null;
	}

	/**
	 * Redraws the visits table. fireTableDataChanged clears the selection, so guestRecord is
	 * selected again under the guard flag. When called from the visits handler, which already
	 * holds the flag, only the data is redrawn.
	 */
	protected void refreshRecordsTable(boolean bUpdateInfoPanel) {
		if (suppressRecordSelectionChange) {
			recordsTableModel.fireTableDataChanged();
		} else {
			suppressRecordSelectionChange = true;
			recordsTableModel.fireTableDataChanged();
			// Restores the selection of the current visit; when that visit is no longer among the
			// loaded ones, guestRecord becomes null.
			selectGuestRecord(guestRecord);
			if (bUpdateInfoPanel) {
				updateControlsState();
				updateInfoPanel();
			}
			suppressRecordSelectionChange = false;
		}
	}

	/**
	 * Selects the row of the given visit among the selected card's visits and stores that holder's
	 * instance in guestRecord; a visit not found there, or no card, gives null.
	 */
	protected void selectGuestRecord(GuestRecord xRec) {
		if (guestCard != null) {
			// Selecting the row fires the selection listener, so callers hold
			// suppressRecordSelectionChange while calling this.
			int iIndex = guestCard.getRecordsHolder().indexOf(xRec);
			if (iIndex == -1) {
				xRec = null;
			} else {
				recordsTable.setRowSelectionInterval(iIndex, iIndex);
				xRec = guestCard.getRecordsHolder().getRecord(iIndex);
			}
		} else {
			xRec = null;
		}
		guestRecord = xRec;
	}

	/**
	 * Redraws the cards table and selects guestCard again. bLoadRecords widens the period and
	 * reloads the card's visits. bRefreshRecords redraws the visits table, and bUpdateInfoPanel
	 * passes on whether the info panel is redrawn too.
	 */
	protected void refreshCardsTable(boolean bLoadRecords, boolean bRefreshRecords, boolean bUpdateInfoPanel) {
		if (suppressCardSelectionChange) {
			guestCardsTableModel.fireTableDataChanged();
		} else {
			// While the flag is held, the selection changes made here do not run
			// onCardsSelectionChanged.
			suppressCardSelectionChange = true;
			guestCardsTableModel.fireTableDataChanged();
			selectGuestCard(guestCard);
			// Widens the period in the same way as onCardsSelectionChanged, so that the visit that
			// started the card is inside it.
			if ((guestCard != null) && bLoadRecords) {
				Date xDateCre = guestCard.getDateCre();
				if ((xDateCre != null) && date1.after(xDateCre)) {
					date1 = xDateCre;
					fromDate.setSelectedDate(date1);
					Calendar cal = Common.createCalendar();
					cal.setTime(date1);
					fromTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				}
				if ((xDateCre != null) && date2.before(xDateCre)) {
					date2 = xDateCre;
					toDate.setSelectedDate(date2);
					Calendar cal = Common.createCalendar();
					cal.setTime(date2);
					toTime.setSelectedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				}

				guestCard.getRecordsHolder().loadRecords(date1, date2);
			}
			if (bRefreshRecords) {
				refreshRecordsTable(bUpdateInfoPanel);
			}
			suppressCardSelectionChange = false;
		}
	}


	/**
	 * Names are stored in the TYPE column, as the 'NORMAL' and 'EMP' literals in the inserts show;
	 * toString gives the translated caption for the combo.
	 */
	public enum GuestType {
		NORMAL,
		EMP;
		
		@Override
		public String toString() {
			return Common.getStr("GuestMngTab.GuestType."+this.name());
		}
	};

	/**
	 * Fetched once, when the tab is created; the documents list itself is reloaded for each visit.
	 */
	private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);
	/**
	 * Rebuilt by loadGuestRecordData, with the "not selected" placeholder at index 0. It is null
	 * until the first visit is loaded.
	 */
	private List<Document> documents;
	/**
	 * The OTHER document, used by getDocumentFromDocumentsByName when a name is not in the list.
	 */
	private Document defaultOtherDocument;
	protected ToolButton closeRecordButton;
	protected JPanel infoPanel;
	protected JTextField startDateLabel;
	protected JTextField dateExpClosed;
	protected JButton chaGuestEmpButton;
	protected JButton guestSearchButton;
	protected JButton empChooseButton;
	protected JPanel rulesPanel;
	protected DocTypeListener docTypeListener;
	protected AttachedImgPanel attachedImgPanel;
	protected ToolButton refreshRecordsButton;

	/**
	 * Selects the given card's row when the card is among the loaded cards. Otherwise the card's
	 * loaded visits are cleared and guestCard becomes null, for example when a refresh has
	 * filtered it out.
	 */
	protected void selectGuestCard(GuestCard xGuestCard) {
		int iIndex = cardsHolder.indexOf(xGuestCard);
		if (iIndex == -1) {
			// Clearing here means an old card object left behind keeps no stale visits.
			if (xGuestCard != null) {
				xGuestCard.getRecordsHolder().clear();
			}
			xGuestCard = null;
		} else {
			guestCardsTable.setRowSelectionInterval(iIndex, iIndex);
			xGuestCard = cardsHolder.getCard(iIndex);
		}
		guestCard = xGuestCard;
	}

	/**
	 * A card can be closed only when one is selected and its status is not CLOSED; refreshing
	 * visits only needs a selected card.
	 */
	protected void updateControlsState() {
		boolean bCardSelected = guestCard != null;

		closeRecordButton
				.setEnabled(bCardSelected && guestCard.getStatus() != GuestCard.Status.CLOSED);

		refreshRecordsButton.setEnabled(bCardSelected);
	}

	/**
	 * Hides the info panel when no visit is selected. Otherwise it sets every control's editable
	 * state from the visit's open state and the user's right, picks the pickers or the read-only
	 * texts, and then loads the visit's data.
	 */
	protected void updateInfoPanel() {
		if (guestRecord == null) {
			infoPanel.setVisible(false);
			return;
		}

		infoPanel.setVisible(true);
		// A visit is editable only while it is open and the user may edit. For example, a closed
		// visit stays read-only even for an editor.
		boolean bEditable = guestRecord.getDateFin() == null && isEditable;
		boolean isQrCode = guestCard != null && guestCard.getDataItem() != null && guestCard.getDataItem().isQrCode();

		// A QR code's type cannot be changed, since it is issued only as a normal guest.
		guestTypeCombo.setEnabled(bEditable && !isQrCode);
		chaGuestEmpButton.setEnabled(bEditable);
		docType.setEnabled(bEditable);
		docTypeListener.setSelectable(bEditable);
		guestName.setEditable(bEditable);
		guestSearchButton.setEnabled(bEditable);
		docSeries.setEditable(bEditable);
		docNumber.setEditable(bEditable);
		whoIssued.setEditable(bEditable);
		address.setEditable(bEditable);
		guestComment.setEditable(bEditable);
		birthDateCheck.setEnabled(bEditable);
		whenIssuedCheck.setEnabled(bEditable);
		birthDate.setEnabled(bEditable);
		whenIssued.setEnabled(bEditable);
		empChooseButton.setEnabled(bEditable);
		photoEditPanel.setEditable(bEditable);
		attachedImgPanel.setImgDialogEditable(bEditable);

		lPField.setEditable(bEditable);
		emailField.setEditable(bEditable);

		// The QR panel needs both the QR right and a QR card.
		qrCodePanel.setVisible(ActiveUser.getUser().getFlag("USER_T_GUESTS_QR") && isQrCode);

		// Open and editable visits show the pickers; the others show the read-only texts filled by
		// loadGuestRecordData.
		dateExp.setVisible(bEditable);
		timeExp.setVisible(bEditable);
		dateExpClosed.setVisible(!bEditable);
		startDateChooser.setVisible(bEditable);
		startTimeFlexTextField.setVisible(bEditable);
		startDateLabel.setVisible(!bEditable);

		// The side-parameter editor is shown only when guest bindings have at least one side
		// parameter type.
		sideParamValuesEditor.setVisible(SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_BINDING) > 0);
		sideParamValuesEditor.setEditable(bEditable);

		guestEmpComment.setEditable(bEditable);

		// Runs last so the fields are filled after their editable states are set; loading also
		// calls onBirthDateCheck and onWhenIssuedCheck, which read those states.
		loadGuestRecordData();
	}

	/**
	 * Fills every info field from the visit's GUESTBINDINGS row and rebuilds the document list. It
	 * first checks that the card has a PERSONAL row. Change events are suppressed while it runs,
	 * so loading never marks the tab modified.
	 */
	protected void loadGuestRecordData() {
		SqlConnection xSqlConnection = null;
		String sQuery;
		// This query only confirms that the card's row exists; a missing row is reported as a
		// database error and its name is not used.
		sQuery = "SELECT NAME FROM PERSONAL WHERE ID = " + guestCard.getId();
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			if (!xResult.next()) {
				fireDbAccessError("loadGuestRecordData",
						"Failed to query name from personal table where id = " + guestCard.getId());
			}
		} catch (SQLException xE) {
			fireDbAccessError("loadGuestRecordData", xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// Set after the first query and cleared at the very end; any setModified call in between
		// is ignored.
		suppressModificationEvents = true;

		try {
			xSqlConnection = SqlPool.alloc();
			sQuery = "SELECT * FROM GUESTBINDINGS WHERE ID = " + guestRecord.getId();
			ResultSet xResult = xSqlConnection.query(sQuery);
			if (xResult.next()) {
				// guestData keeps the stored values for the change log and for the fields filled
				// below.
				guestData = new GuestInfoData(xResult);
				comeToId = guestData.getComeToId();
				guestTypeCombo.setSelectedItem(guestData.getGuestType());
				guestEmpSelectedId = guestData.getEmpID();
				// Only an open visit takes its rules into rulesSet and the label; for a closed
				// visit both keep their previous values while the rules row is hidden.
				if (guestData.getDateFin() == null) // if active - prefill with already selected rules
				{

					rulesSet = new HashSet<>(guestData.getRulesSet());
					updateRulesField();
				}
			} else {
				fireDbAccessError("loadGuestRecordData",
						"Failed to query details from guestbindings table where id = " + guestRecord.getId());
			}
		} catch (SQLException xE) {
			fireDbAccessError("loadGuestRecordData", xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		// The list is fetched again for each visit, so document types added or hidden elsewhere
		// show up.
		documents = documentRepo.getDocuments();
		// The placeholder is put first in the list, and so also first in the combo, since
		// documents are added in list order.
		documents.add(0, getNotSelectedDocument());
		// An OTHER document is expected in the list; without one, get() throws.
		defaultOtherDocument = documents.stream()
				.filter(doc -> doc.name.equals(DocType.OTHER.name()))
				.findFirst()
				.get();

		docType.removeAllItems();

		documents.stream()
				.filter(doc -> doc.isVisibleInComboBoxes)
				.forEach(doc -> docType.addItem(doc));

		// Resolves the stored DOCTYPE: first among the listed documents, leaving out the default
		// placeholder, then among the combo items. When neither has it, a temporary entry with
		// that name and id -1 is added, so a type no longer listed still shows.
		String finalSDocName = guestData.getDocType();
		if (finalSDocName != null && !finalSDocName.isEmpty()) {
			// Matching is by name, the value stored in DOCTYPE.
			Optional<Document> optionalDocument = documents.stream().
					filter(doc -> !doc.name.equals(DocType.NOT_SELECTED.name()) || !doc.isDefault).
					filter(doc -> finalSDocName.equals(doc.name)).findFirst();
			if (optionalDocument.isPresent()) {
				docType.setSelectedItem(optionalDocument.get());
			} else {
				// The whole combo is scanned; when two items share the name, the last one stays
				// selected.
				boolean found = false;
				for (int i = 0; i < docType.getItemCount(); i++) {
					if (((Document) docType.getItemAt(i)).name.equals(finalSDocName)) {
						found = true;
						docType.setSelectedItem(docType.getItemAt(i));
					}
				}
				if (!found) {
					try {
						Document deletedType = new Document(
								-1,
								finalSDocName,
								false,
								finalSDocName,
								true
						);
						docType.addItem(deletedType);
						docType.setSelectedItem(deletedType);
					} catch (IncompleteEntityException e) {
						Common.logException(e);
					}
				}
			}
		} else {
			// An empty or null DOCTYPE selects the "not selected" entry.
			Document notSelected = documents.stream()
					.filter(doc -> doc.name.equals(DocType.NOT_SELECTED.name()))
					.findFirst().get();
			docType.setSelectedItem(notSelected);
		}

		// Plain text fields are copied as stored.
		guestName.setText(guestData.getName());
		docSeries.setText(guestData.getSeries());
		docNumber.setText(guestData.getNumber());
		whoIssued.setText(guestData.getWhoIssued());
		address.setText(guestData.getAddress());

		if (guestData.getEmail() != null) {
			emailField.setText(guestData.getEmail());
			if (emailField.getText() == null || "".equals(emailField.getText())) {
				emailField.setText(" ");
				emailField.setText("");
			}
		}
		// Only a NORMAL visit fills the visitor comment; an EMP visit's comment goes to the
		// employee-guest panel below.
		if (GuestType.NORMAL.equals(guestTypeCombo.getSelectedItem())) {
			guestComment.setData(guestData.getComment());
		}

		attachedImgPanel.setObjID(guestRecord.getId());
		lPField.setText(guestData.getLprNumber());

		photoEditPanel.updatePhotoFromDb(guestCard.getDataItem(), guestRecord,
				PhotoEditPanel.PhotoTarget.GUEST);

		// 0 shows the "not specified" text and disables reset. A set id not found in the cache
		// goes to getComeToLabelWhenEmpDeleted.
		if (comeToId == 0) {
			comeToLabel.setText(Common.getStr("GuestMngTab.GuestPanel.ComeTo.NotSpecified"));
			empResetButton.setEnabled(false);
		} else {
			PersonalDataItem comeToItem = Database.getPersonalDataHolder().getById(comeToId);
			if (comeToItem == null) {
				comeToLabel.setText(getComeToLabelWhenEmpDeleted());
			} else {
				comeToLabel.setText(comeToItem.name);
			}
			empResetButton.setEnabled(true);
		}
		// The employee-guest fields are cleared first, so a visit without an employee shows them
		// empty instead of the previous visit's values.
		guestEmpLabel.setText("");
		guestEmpComment.setData("");
		// The EMP comment is shown only when the employee is found in the cache and the visit is
		// of EMP type.
		if (guestEmpSelectedId > 0) {
			PersonalDataItem xTargetItem = Database.getPersonalDataHolder()
					.getById(guestEmpSelectedId);
			if (xTargetItem != null) {
				guestEmpLabel.setText(xTargetItem.name);
				if (GuestType.EMP.equals(guestTypeCombo.getSelectedItem())) {
					guestEmpComment.setData(guestData.getComment());
				}
			}
		}
		// The same condition that controls the pickers' visibility decides whether they or the
		// read-only text get the expiry.
		if (guestData.getDateFin() == null && isEditable) {
			dateExp.setDate(guestData.getDateExp());
			timeExp.setValue(Common.timeToStrShort(guestData.getDateExp()));
		} else {
			dateExpClosed.setText(Common.dateToStrNoSec(guestData.getDateExp()));
		}
		startDateChooser.setDate(guestData.getDateStart());
		startTimeFlexTextField.setValue(Common.timeToStrShort(guestData.getDateStart()));
		startDateLabel.setText(Common.dateToStrNoSec(guestData.getDateStart()));
		// The rules row is shown only for open visits.
		rulesPanel.setVisible(guestData.getDateFin() == null);

		// The check boxes are set from the stored dates, then their handlers apply enabling or the
		// reset to 01.01.1970; the setModified inside them is ignored here.
		if (guestData.getBirthdate() == null) {
			birthDateCheck.setSelected(false);
		} else {
			birthDateCheck.setSelected(true);
			birthDate.setValue(Common.dateToStr(guestData.getBirthdate()));
		}

		onBirthDateCheck();

		if (guestData.getWhenIssued() == null) {
			whenIssuedCheck.setSelected(false);
		} else {
			whenIssuedCheck.setSelected(true);
			whenIssued.setValue(Common.dateToStr(guestData.getWhenIssued()));
		}

		onWhenIssuedCheck();
		if (SideParamTypesHolder.get()
				.getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
			sideParamValuesEditor.load(guestRecord.getId());
		}

		// Events count as edits again from here on.
		suppressModificationEvents = false;
	}

	/**
	 * Label for a come-to employee missing from the cache. If PERSONAL still has the row, the name
	 * gets the fired prefix; if not, the "deleted" text is used. A query error is reported and an
	 * empty label returned.
	 */
	private String getComeToLabelWhenEmpDeleted() {
		String comeToLabel = "";
		// try-with-resources closes the result set when the block ends.
		try (ResultSet result = SqlConnection.staticQuery("SELECT NAME FROM PERSONAL WHERE ID = ?", comeToId)) {
			if (result.next()) {
				comeToLabel = PersonalDataItem.FIRED_PREFIX + Common.bytesToStr(result.getBytes("NAME"));
			} else {
				comeToLabel = Common.getStr("GuestMngTab.GuestPanel.ComeTo.Deleted");
			}
		} catch (SQLException e) {
			fireDbAccessError("loadGuestRecordData", e);
		}

		return comeToLabel;
	}

	/**
	 * Settles pending edits before an action. It returns false only when the user chose to save,
	 * the checks failed and bForceRollback is false; in every other case it saves or discards, and
	 * returns true.
	 */
	protected boolean askToSaveModification(boolean bForceRollback) {
		if (isModified) {
			// Declining, or having no visit, discards the edits by reloading them from the
			// database.
			if (guestRecord != null && Common.askConfirm(MainWindow.get(),
					Common.getStr("GuestMngTab.saveChanges.Text"),
					Common.getStr("GuestMngTab.saveChanges.Title"))) {
				// With bForceRollback set, edits that fail the checks are dropped instead of
				// blocking the caller; focus loss and selection changes use this.
				if (!preCommitChecks()) {
					if (!bForceRollback) {
						return false;
					} else {
						rollbackGuestRecordChanges();
					}
				} else {
					commitGuestRecordChanges();
				}
			} else {
				rollbackGuestRecordChanges();
			}
		}
		return true;
	}

	/**
	 * Checks that apply before saving: the expiry must not be before the start (equal is allowed),
	 * a visitor must pass the blacklist check, side parameters must validate, and an EMP visit
	 * needs an employee. The first failure shows its message, if it has one, and returns false.
	 */
	protected boolean preCommitChecks() {
		Date xDateExp = Common.createDate(dateExp.getDate(), timeExp.getSelectedTimeAsString(), false);
		Date xStartDate = Common.createDate(startDateChooser.getDate(), startTimeFlexTextField.getSelectedTimeAsString(), false);
		// For example, a start of 10:00 with an expiry of 09:30 on the same day is refused.
		if (xDateExp.before(xStartDate)) {
			Common.error(MainWindow.get(), Common.getStr("GuestMngTab.saveChanges.DateExpBeforeDateCre"));
			return false;
		}

		if ((GuestType) guestTypeCombo.getSelectedItem() == GuestType.NORMAL) {
			String guestName = this.guestName.getText();
			// Series and number are joined with a space, so series 45 and number 67 are checked as
			// "45 67".
			String guestDocNumber = docSeries.getText() + " " + docNumber.getText();
			if (!GuestMatchListDialog.checkBlackList(guestName, guestDocNumber)) {
				return false;
			}
		}

		// Side parameters are validated only when guest bindings have at least one.
		if (SideParamTypesHolder.get()
				.getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
			if (!sideParamValuesEditor.validateEditor()) {
				Common.error(MainWindow.get(),
						Common.getStr("GuestMngTab.saveChanges.SideParamValues"));
				return false;
			}
		}

		// An EMP visit must have an employee chosen; an empty label means none.
		if ((GuestType) guestTypeCombo.getSelectedItem() == GuestType.EMP) {
			if (guestEmpLabel.getText().isEmpty()) {
				Common.error(MainWindow.get(),
						Common.getStr("GuestMngTab.saveChanges.NoEmp"));
				return false;
			}
		}

		return true;

	}

	/**
	 * Runs from the one-minute timer. Active cards whose expiry has passed have their status
	 * updated in memory, and the tables are redrawn if any changed. Nothing is written to the
	 * database here.
	 */
	protected synchronized void checkGuestCardsExpiration() {
		boolean bRefresh = false;
		Date xNow = new Date();
		for (int i = 0; i < cardsHolder.getCardsCount(); i++) {
			GuestCard xCard = cardsHolder.getCard(i);
			// Only ACTIVE cards are checked, so a card that has been updated is not counted again
			// on later ticks.
			if (xCard.getStatus() == GuestCard.Status.ACTIVE && xCard.getDateExp().before(xNow)) {
				bRefresh = true;
				xCard.updateStatusExp();
			}
		}

		// Redraws cards and visits without reloading visits or the info panel, so edits in
		// progress are kept.
		if (bRefresh) {
			refreshCardsTable(false, true, false);
		}
	}

	/**
	 * Logs where the error happened and then shows the fatal database error dialog.
	 */
	protected final void fireDbAccessError(String sLocation, SQLException xE) {
		Common.log("[" + sLocation + "] DB access error: " + xE);
		Common.fatalError(MainWindow.get(),
				Common.getStr("Common.errorAccessingDb"));
	}

	protected final void fireDbAccessError(String sLocation, String sMessage) {
		Common.log("[" + sLocation + "] DB access error: " + sMessage);
		Common.fatalError(MainWindow.get(),
				Common.getStr("Common.errorAccessingDb"));
	}

	/**
	 * Reports unsaved edits through isModified.
	 */
	@Override
	public boolean isTabDataModified() {
		return isModified;
	}

	/**
	 * Discards edits in the same way as the Cancel button, keeping the scroll position.
	 */
	@Override
	public void discardChanges() {
		onCancelClick();
	}

	/**
	 * A card is free when it has no open binding, that is, no GUESTBINDINGS row with a NULL
	 * DATEFIN.
	 */
	private boolean isCardFree(int iCardId) {
		SqlConnection xSqlConnection = null;
		String sQuery;
		sQuery = "SELECT COUNT(*) AS CNT FROM GUESTBINDINGS WHERE CARD_ID = " + iCardId + " AND DATEFIN IS NULL";

		int iCount = 0;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			if (xResult.next()) {
				iCount = xResult.getInt("CNT");
			} else {
				fireDbAccessError("onAddRecordClick",
						"Failed to query count(*) from guestbindings table");
			}
		} catch (SQLException xE) {
			fireDbAccessError("onAddRecordClick", xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// When the count cannot be read it stays 0, after the error has been reported.
		return iCount == 0;
	}

	/**
	 * Queries the database and returns a HashSet of id's of guest cards currently
	 * used by some record.
	 */
	private HashSet<Integer> getUsedCardsSet() {
		// Ids of cards that have an open binding; selectFreeCard hides them from the card chooser.
		HashSet<Integer> r = new HashSet<>();
		SqlConnection xSqlConnection = null;
		String sQuery;
		sQuery = "SELECT CARD_ID FROM GUESTBINDINGS WHERE DATEFIN IS NULL";

		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query(sQuery);
			while (xResult.next()) {
				int iCardId = xResult.getInt("CARD_ID");
				r.add(iCardId);
			}
		} catch (SQLException xE) {
			fireDbAccessError("onAddRecordClick", xE);
			return r;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		return r;
	}

	/**
	 * Returns the id of a card to issue, or -1 when cancelled. A selected closed card is used as
	 * it is. For a selected open physical card the user may first close its visit; otherwise a
	 * chooser lists only cards without an open binding.
	 */
	private int selectFreeCard() {
		GuestCard xSelectedCard = null;

		int iSelectedRow = guestCardsTable.getSelectedRow();
		if (iSelectedRow != -1) {
			xSelectedCard = cardsHolder.getCard(iSelectedRow);
		}

		if (xSelectedCard != null && xSelectedCard.getStatus() == GuestCard.Status.CLOSED) {
			// take selected card id if it's closed, no need to select

			return xSelectedCard.getId();
		} else if (xSelectedCard != null && xSelectedCard.getStatus() != GuestCard.Status.CLOSED && !(xSelectedCard.getDataItem().isQrCode())) {
			// if selected card is not closed, ask to close selected record
			// if not confirmed - show selection dialog
			int selectedAnswer = Common.askConfimTwoVariant(MainWindow.get(), Common.getStr("GuestMngTab.closeRecord.TextOnIssue"), Common.getStr("common.yes"), Common.getStr("common.no"));
			// The answer 2 means the dialog was cancelled or dismissed, and 0 means the user
			// confirmed closing the record.
			if (selectedAnswer == 2) {
				return -1;
			} else if (selectedAnswer == 0) {
				if (!askToSaveModification(false)) {
					return -1;
				}
				// The card's visit is closed first, and the card is then taken if its status has
				// become CLOSED.
				closeSelectedRecord();
				// The status is checked after closing, since closeSelectedRecord can stop early.
				if (xSelectedCard.getStatus() == GuestCard.Status.CLOSED) {
					return xSelectedCard.getId();
				}
			}
		}

		// we are here if
		// 1. no selected card on table
		// 2. there is selected card that is not closed
		// 3. closing of selected card was not confirmed or did not succeed


		final Set<Integer> usedCards = getUsedCardsSet();
		// The chooser appears when nothing was selected, the answer was "no", or the close did not
		// leave the card closed.
		PersonalSelectionFrame3 d = new PersonalSelectionFrame3(MainWindow.get());
		d.setTitle(Common.getStr("GuestMngTab.addRecord.GuestCard"));
		d.setShowEmptyDeps(false);
		d.setSelectMult(false);
		d.setAllowDeps(false);
		// Returns false for staff who are not guests and for cards with an open binding, and true
		// for everything else.
		d.setCustomFilter(new PersonalDataFilter() {
			@Override
			public boolean isFiltered(PersonalDataItem xItem) {
				if (xItem.isEmp() && !xItem.isGuest()) // personal, can't be guest card
				{
					return false;
				}

				if (usedCards.contains(xItem.id)) // card already in use
				{
					return false;
				}

				return true;
			}
		});
		// A cancelled chooser gives -1.
		if (!d.execute()) {
			return -1;
		}

		// The chooser allows a single selection, so the first element of the result is the chosen
		// card.
		final Set<Integer> guestSel = d.getResult();


		if (Server.get().showErrorIfNotConnected()) {
			return -1;
		}
		Iterator<Integer> xIter = guestSel.iterator();
		int iCardId = xIter.next();

		// Checked again in the database, since another workstation may have issued the card while
		// the chooser was open.
		if (!isCardFree(iCardId)) {
			Common.error(MainWindow.get(), Common.getStr(
					"GuestMngTab.addRecord.Error.GuestCardAlreadyInUse"));
			return -1;
		}

		return iCardId;
	}

  /**
   * Issues a guest card. It settles edits, picks a free card and asks for a new name, an
   * application or an earlier visit. After the blacklist check it inserts the binding, sets the
   * card times, syncs and selects the new visit.
   */
  private void onAddRecordClick() {
    if (!askToSaveModification(false))
      return;
    if(Server.get().showErrorIfNotConnected())
      return;
    int iCardId = selectFreeCard();
    if (iCardId == -1)
      return;
    GuestSearchDialog xGuestSearchDialog = new GuestSearchDialog(GuestApplPerson.PersonType.NORMAL);
    // With GUEST_REQUIREAPPL at 0, a new name or an earlier visit may be used; otherwise only
    // applications are offered.
    xGuestSearchDialog.setNewEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
    xGuestSearchDialog.setBindEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
    xGuestSearchDialog.execute();
    String resultNewName = xGuestSearchDialog.getResultNewName();
    GuestApplData resultApplData = xGuestSearchDialog.getResultAppl();
    GuestData resultBindData = xGuestSearchDialog.getResultBind();
    String resultComment = xGuestSearchDialog.getResultComment();
    // When the dialog returns none of the three, it was cancelled and nothing is issued.
    if ((resultNewName == null) && (resultApplData == null) && (resultBindData == null))
      return;
    int applNumber = 0;
    String resultEmail = "";

    String resultName = "";
    String resultDocNumber = "";
    // The blacklist gets the application's document number, or series followed by number for an
    // earlier visit; a null series counts as empty. For example, 45 and 67 give "4567".
    if (resultApplData != null) {
      resultName = resultApplData.getName();
      resultDocNumber = resultApplData.getDocNumber();
      resultEmail = resultApplData.getEmail();
    }
    else if (resultBindData != null) {
      resultName = resultBindData.getName();
      resultDocNumber = resultBindData.getSeries();
      resultEmail = resultBindData.getEmail();
      if (resultDocNumber == null) {
        resultDocNumber = "";
      }
      if (resultBindData.getNumber() != null) {
        resultDocNumber += resultBindData.getNumber();
      }
    }
    else if(resultNewName != null) {
      resultName = resultNewName;
    }

    // A blocked guest stops the flow before anything is written.
    if (!GuestMatchListDialog.checkBlackList(resultName, resultDocNumber))
      return;

    if(Server.get().showErrorIfNotConnected())
      return;
    String name = "";
    // The default stay in minutes; 0 means 480 minutes. For example, issued at 09:00, the card
    // expires at 17:00.
    int iExpTime = Globals.get().getInt("DEF_GUEST_EXPTIME");
    if (iExpTime == 0)
      iExpTime = 480;
    Date xNow = new Date();
    Timestamp xDateCre = new Timestamp(xNow.getTime());
    // The long cast keeps the product in long arithmetic.
    Timestamp xDateExp = new Timestamp(xNow.getTime() + (long) iExpTime * (60L * 1000L));
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      // One more database check just before writing, in case the card was issued elsewhere
      // meanwhile.
      ResultSet resultSet = xSqlConnection.query("SELECT ID FROM GUESTBINDINGS WHERE CARD_ID="+iCardId+" AND DATEFIN IS NULL");
      if(resultSet.next()) {
        Common.error(this, Common.getStr("GuestSearchDialog.CardIsUsed"));
        return;
      }
      if (resultNewName != null) {
        name = resultNewName;
        // A new name gets the PASSPORT_RU document preset only when that type is visible in the
        // combo boxes; otherwise DOCTYPE is NULL and DOCNAME empty.
        boolean visiblePassportRU = documentRepo.isVisibleDocumentInComboBoxes(DocType.PASSPORT_RU);
        final String docType = visiblePassportRU ? DocType.PASSPORT_RU.name() : null;
        final String docName = visiblePassportRU ? DocType.PASSPORT_RU.toString() : "";
        String sQuery = "INSERT INTO GUESTBINDINGS (CARD_ID, DATECRE, DATEEXP, DOCTYPE, DOCNAME, NAME, EMAIL) VALUES (" + iCardId + ", '" + xDateCre + "', '" + xDateExp + "', ?, ?, ?,?)";
        xSqlConnection.update(sQuery, docType, docName, name, resultEmail);
      }
      else if (resultApplData != null) {
        // The application number shown in the cards table; it must be a numeric string.
        applNumber = Integer.parseInt(resultApplData.getNumber());
        name = resultApplData.getName();
        if (name == null) {
          name = "";
        }
        // An application visit takes its start and end from the application period instead of now
        // plus the default stay.
        xDateCre = new Timestamp(resultApplData.getPeriodBegin().getTime());
        xDateExp = new Timestamp(resultApplData.getPeriodEnd().getTime());
        // APPL_ID, CARD_ID, COMETO, the two dates and the birth date are built into the text; the
        // remaining ? values are bound in the update below.
        String query = String.format("INSERT INTO GUESTBINDINGS (APPL_ID, CARD_ID, COMETO, DATECRE, DATEEXP, DOCTYPE, NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, WHENISSUED, ADDRESS, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) VALUES (%d,%d,%d,'%s','%s',?,?,?,%s,'',?,'',NULL,'',?,?,'NORMAL',0,?)",
            resultApplData.getApplId(), iCardId, resultApplData.getComeToId(), Common.formatDatetime(xDateCre),
            Common.formatDatetime(xDateExp),
            resultApplData.getBirthDate()!=null?"'"+resultApplData.getBirthDate()+"'":"NULL");
        // DOCTYPE is the application's type if it has one; otherwise NULL when both doc name and
        // number are empty, or OTHER. DOCNAME is empty when a type other than OTHER is set, so the
        // type's own name is used.
        xSqlConnection.update(query,
            resultApplData.getDocType()!=null?resultApplData.getDocType():(resultApplData.getDocName().isEmpty()&&resultApplData.getDocNumber().isEmpty()?null:DocType.OTHER.name()),
            resultApplData.getName()!=null?resultApplData.getName():"",
            resultApplData.getDocType()!=null&&!resultApplData.getDocType().equals(DocType.OTHER.name())?"":resultApplData.getDocName(),
            resultApplData.getDocNumber()!=null?resultApplData.getDocNumber():"",
            resultComment,
            resultApplData.loadCarLprNumbersAsGbLprNumber(),
            resultEmail
        );
        // The new binding id is needed to copy the side parameters.
        int bindingId = xSqlConnection.queryLastAutoId("GUESTBINDINGS");
        int guestId = 0;
        // The guest's row in the application's people list is found by name, so its own side
        // parameters can be copied.
        if (name != null && !name.isEmpty()) {
          SqlConnection sqlConnection = SqlPool.alloc();
          try {
            ResultSet result = sqlConnection.query("SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = " + resultApplData.getApplId() +
                " AND NAME = '" + name.replace("'", "''") + "'");
            // The first matching row is used.
            if (result.next()) {
              guestId = result.getInt("ID");
            }
            // A second match is only logged.
            if (result.next()) {
              Common.log("Warning: Found duplicate in sql request 'SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = " +
                  resultApplData.getApplId() + " AND NAME = '" + name + "'");
            }
          } catch (SQLException e) {
            Common.logException(e);
          } finally {
            SqlPool.release(sqlConnection);
          }
        }
        // Person-level values take precedence over application-level values.
        copySideParamValues(resultApplData.getApplId(), bindingId, guestId);
        // Replace the card's normal guest rules with the rules of the application.
        xSqlConnection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID="+iCardId+" AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')");
        // The card gets exactly the application's rules in place of its previous guest rules.
        HashSet<Integer> xApplRules = DbCommonRequests.readSetFromDb("GSTAPPL_RULEBINDINGS", "APP_ID", resultApplData.getApplId(), "RULE_ID");
        if (xApplRules != null) {
          for (Integer xRule : xApplRules) {
            xSqlConnection.update("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (" + iCardId + "," + xRule + ")");
          }
        }
        // The rule bindings are synced for the card after the inserts.
        GuestRuleBindings.get().syncEmp(iCardId);
        // Logged as a badge issue against the application.
        GuestApplLogger.insertLogLineToSql(
            new GuestApplLogger.LogLine(new Date(),
                resultApplData.getApplId(),
                iCardId,
                0,
                resultApplData.getName(),
                GuestApplLogger.Action.GUEST_BADGE_ISSUE));

      }
      else if (resultBindData != null) {
        name = resultBindData.getName();
        if (name == null) {
          name = "";
        }
        // Each nullable column gets either a literal null or a ? whose value is added to
        // queryParams at the same moment, so the values stay in the order of the placeholders.
        Vector<Object> queryParams=new Vector<>();
        String sQuery = "INSERT INTO GUESTBINDINGS (CARD_ID, DATECRE, DATEEXP, DOCTYPE, NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, WHENISSUED, ADDRESS, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) VALUES (";
        sQuery += iCardId + ", '";
        sQuery += xDateCre + "', '";
        sQuery += xDateExp + "', ";
        // The document type is written into the text, not bound.
        sQuery += (resultBindData.getDocType() == null ? "null" : ("'" + resultBindData.getDocType() + "'"));
        sQuery+= ",? ,";
        queryParams.add(name);
        // NAME is always bound as a placeholder; DOCNAME is bound only when not null.
        if (resultBindData.getDocName() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getDocName());
        }
        sQuery += ", ";
        if (resultBindData.getBirthdate() == null) {
          sQuery += "null, ";
        }
        else {
          sQuery +=  ("'" + Common.formatDatetime(resultBindData.getBirthdate()) + "', ");
        }
        if (resultBindData.getSeries() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getSeries());
        }
        sQuery += ", ";
        if (resultBindData.getNumber() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getNumber());
        }
        sQuery += ", ";
        if (resultBindData.getWhoIssued() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getWhoIssued());
        }
        sQuery += ", ";
        if (resultBindData.getWhenIssued() == null) {
          sQuery += "null, ";
        } else {
          sQuery +=  ("'" + Common.formatDatetime(resultBindData.getWhenIssued()) + "', ");
        }
        if (resultBindData.getAddress() == null) {
          sQuery += "null";
        } else {
          sQuery+="?";
          queryParams.add(resultBindData.getAddress());
        }
        sQuery += ", ";
        if(resultBindData.getComment() == null) {
          sQuery+="null";
        }else{
          sQuery+="?";
          queryParams.add(resultComment);
        }
        sQuery+=", ";
        if(resultBindData.getLprNumber()==null){
          sQuery+="null";
        }else{
          sQuery+="?";
          queryParams.add(resultBindData.getLprNumber());
        }
        sQuery+=", ";
        sQuery+= "'NORMAL'";
        sQuery+=", ";
        sQuery+=Integer.toString(0);
        sQuery+=", ";
        sQuery+="?";
        queryParams.add(resultEmail);
        sQuery += ")";
        xSqlConnection.update(sQuery,queryParams.toArray());
        // When the earlier visit has an id, its photo and attached images are copied onto the new
        // binding.
        if (!resultBindData.getId().equals("")) {
          int newId = xSqlConnection.queryLastAutoId("GUESTBINDINGS");
          // The new photo row gets the new binding's id and a fresh timestamp, and reuses the
          // source rasters.
          String query = "INSERT INTO GUESTPHOTO (ID, TS, PREVIEW_RASTER, HIRES_RASTER) SELECT " + newId
              + ", " + Cache.genTs() + ", PREVIEW_RASTER, HIRES_RASTER FROM GUESTPHOTO WHERE ID = " + resultBindData.getId();
          xSqlConnection.update(query);

          // Attached images are copied by reference to the same image data, under the new binding
          // id with no employee id.
          query = "INSERT INTO PERSONALIMG (EMP_ID,GB_ID,ORDER_IDX,NAME,IMGDATA_ID) SELECT NULL,"+newId+",ORDER_IDX,NAME,IMGDATA_ID FROM PERSONALIMG WHERE GB_ID="+resultBindData.getId();
          xSqlConnection.update(query);

          // Side parameters are copied by loading the old binding into the editor and saving them
          // under the new id.
          if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
            int iBindID = resultBindData.getIdInt();
            if(iBindID != -1 && iBindID > 0){
              sideParamValuesEditor.load(iBindID);
              sideParamValuesEditor.save(newId);
            }
          }
        }
      }
    }
    catch (SQLException xE) {
      Common.logException(xE);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      return;
    }
    finally {
      SqlPool.release(xSqlConnection);
    }
    // These run only after the binding was written, so the card times change together with a
    // binding row.
    updateEmpExpTime(iCardId, xDateExp);
    updateEmpStartTime(iCardId, xDateCre);
    // A sync request so the change reaches the server.
    SyncDb.get().requestSync();
    PhotoTools.checkFaceDataOnServer();
    // The previously selected card's loaded visits are cleared before another card is selected.
    if (guestCard != null){
      guestCard.getRecordsHolder().clear();
    }
    // The holder adds or updates the card for this issue and returns the card to select.
    guestCard = cardsHolder.guestCardIssued(iCardId, xDateCre, xDateExp, name, applNumber);
    refreshCardsTable(true, false, false);
    // The open visit of the new card becomes the one shown.
    guestRecord = guestCard.getRecordsHolder().getActiveRecord();
    refreshRecordsTable(true);
    // Reloading the cache afterwards picks up the database changes and personal names.
    updateCachedData(true);
    xLeftBottomPanel.setVisible(true);
    UserLog.logEmp(iCardId, Common.getStr("UserLog.guests.add", resultName));
  }

  /**
   * Issues a QR code instead of a card, so no card is chosen. The same guest dialog is used, and
   * qrAddingProcess stops by itself when the dialog was cancelled.
   */
  private void onGiveVisitorQrCodeClick() {
    if (!askToSaveModification(false))
      return;
    if(Server.get().showErrorIfNotConnected())
      return;
    GuestSearchDialog xGuestSearchDialog = new GuestSearchDialog(GuestApplPerson.PersonType.NORMAL);
    xGuestSearchDialog.setNewEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
    xGuestSearchDialog.setBindEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
    xGuestSearchDialog.execute();
    String resultNewName = xGuestSearchDialog.getResultNewName();
    GuestApplData resultApplData = xGuestSearchDialog.getResultAppl();
    GuestData resultBindData = xGuestSearchDialog.getResultBind();
    String resultComment = xGuestSearchDialog.getResultComment();
    qrAddingProcess(resultApplData,resultBindData,resultNewName,resultComment,null);
  }

  /**
   * Issues a card to an employee as a guest. When applications are required, the person must come
   * from an application or an earlier visit; otherwise any employee may be picked, and their
   * description becomes the visit comment.
   */
  private void onAddRecordEmpClick(){
    int applNumber = 0;
    if(!askToSaveModification(false))
      return;
    if(Server.get().showErrorIfNotConnected())
      return;
    int iCardId=selectFreeCard();
    if(iCardId==-1)
      return;
    String name=null;
    int empId=0,applId=0;
    String empComment=null;

    // Not 0 means applications are required, so creating a new entry is turned off in the dialog.
    if(Globals.get().getInt("GUEST_REQUIREAPPL")!=0){
      GuestSearchDialog xGuestSearchDialog=new GuestSearchDialog(GuestApplPerson.PersonType.EMP);
      xGuestSearchDialog.setNewEnabled(false);
      xGuestSearchDialog.execute();
      GuestApplData resultApplData =xGuestSearchDialog.getResultAppl();
      GuestData resultBindData =xGuestSearchDialog.getResultBind();
      if((resultApplData==null)&&(resultBindData==null))
        return;
      if(resultApplData!=null){
        name= resultApplData.getName();
        empId= resultApplData.getEmpID();
        applId= resultApplData.getApplId();
        // The application number must be a numeric string.
        applNumber = Integer.parseInt(resultApplData.getNumber());
        GuestApplLogger.insertLogLineToSql(
            new GuestApplLogger.LogLine(new Date(),
                resultApplData.getApplId(),
                iCardId,
                0,
                resultApplData.getName(),
                GuestApplLogger.Action.GUEST_BADGE_ISSUE));
      }
      else if(resultBindData!=null){
        name= resultBindData.getName();
        empId= resultBindData.getEmpID();
        applId= resultBindData.getApplId();
      }
    }
    else {
      // The chooser allows single employees only, the same filter as empChoose.
      final PersonalSelectionFrame3 targetChooser=new PersonalSelectionFrame3(MainWindow.get());
      targetChooser.setTitle(Common.getStr("UserTab.chaEmp"));
      targetChooser.setShowEmptyDeps(false);
      targetChooser.setSelectMult(false);
      targetChooser.setAllowEmps(true);
      targetChooser.setAllowDeps(false);
      targetChooser.setAllowAuto(false);
      targetChooser.setAllowGuest(false);
      targetChooser.setAllowQr(false);
      if(!targetChooser.execute())
        return;
      empId=targetChooser.getSingleResult();
      if(empId<=0)
        return;
      final PersonalDataItem xTargetItem=Database.getPersonalDataHolder().getById(empId);
      if(xTargetItem==null)
        return;
      name=xTargetItem.name;
      SqlConnection xSqlConnection=null;
      try{
        xSqlConnection=SqlPool.alloc();
        // A failed read of the description is only logged, and the visit is created with an empty
        // comment.
        ResultSet xResult=xSqlConnection.query("SELECT DESCRIPTION FROM PERSONAL WHERE ID="+empId);
        if(xResult.next())
          empComment=xResult.getString("DESCRIPTION");
      }
      catch(SQLException xE){
        Common.logException(xE);
      }
      finally{
        SqlPool.release(xSqlConnection);
        xSqlConnection=null;
      }
    }
    // The connection is checked again after the dialogs.
    if(Server.get().showErrorIfNotConnected())
      return;
    int iExpTime = Globals.get().getInt("DEF_GUEST_EXPTIME");
    if(iExpTime == 0)
      iExpTime = 480;
    Date xNow = new Date();
    Timestamp xDateCre = new Timestamp(xNow.getTime());
    Timestamp xDateExp = new Timestamp(xNow.getTime() + (long)iExpTime * (60L * 1000L));
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      ResultSet resultSet = xSqlConnection.query("SELECT ID FROM GUESTBINDINGS WHERE CARD_ID="+iCardId+" AND DATEFIN IS NULL");
      if(resultSet.next()) {
        Common.error(this, Common.getStr("GuestSearchDialog.CardIsUsed"));
        return;
      }
      // EMP visits store only name, comment, type and employee id besides card and times; APPL_ID
      // stays 0 when there is no application.
      String sQuery = "INSERT INTO GUESTBINDINGS (APPL_ID,CARD_ID,DATECRE,DATEEXP,NAME,COMMENT,TYPE,EMP_ID) VALUES ("+applId+","+iCardId+",'"
                      +xDateCre+"','"+xDateExp+"',?,?,'EMP',"+empId+")";
      empComment = empComment == null ? "" : empComment;
      xSqlConnection.update(sQuery, name, empComment);
    }
    catch(SQLException xE){
      Common.logException(xE);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      return;
    }
    finally{
      SqlPool.release(xSqlConnection);
    }
    // As for guest cards, the card times are updated only after the binding row has been written.
    updateEmpExpTime(iCardId, xDateExp);
    updateEmpStartTime(iCardId, xDateCre);
    SyncDb.get().requestSync();
    PhotoTools.checkFaceDataOnServer();
    if (guestCard != null){
      guestCard.getRecordsHolder().clear();
    }
    guestCard = cardsHolder.guestCardIssued(iCardId, xDateCre, xDateExp, name, applNumber);
    refreshCardsTable(true, false, false);
    guestRecord = guestCard.getRecordsHolder().getActiveRecord();
    refreshRecordsTable(true);
    xLeftBottomPanel.setVisible(true);
    StringBuilder xSB=new StringBuilder();
    // The log text carries the employee's id after the name.
    xSB.append(name).append(" (employee ID: ").append(empId).append(")");
    UserLog.logEmp(iCardId,Common.getStr("UserLog.guests.add",xSB.toString()));
  }

    /**
     * Read-only carrier of the values taken from a scanned document to qrAddingProcess and
     * handleGuestInformation when the scanned guest gets a QR code.
     */
    class RecognizedGuestInformationRecord {
        public final String guestFio;
        public final String docType;
        public final String docSeries;
        public final String docNum;
        public final java.sql.Date birthDate;
        public final String issueBy;
        public final java.sql.Date issueDate;
        public final Image photo;
        public final String lp;
        public final String description;

        public RecognizedGuestInformationRecord(String guestFio, String docType, String docSeries, String docNum,
                                                java.sql.Date birthDate, String issueBy, java.sql.Date issueDate,
                                                Image photo, String lp, String description) {
            this.guestFio = guestFio;
            this.docType = docType;
            this.docSeries = docSeries;
            this.docNum = docNum;
            this.birthDate = birthDate;
            this.issueBy = issueBy;
            this.issueDate = issueDate;
            this.photo = photo;
            this.lp = lp;
            this.description = description;
        }
    }

    /**
     * Issues a card or QR code from a scanned document. After the emission type is chosen, the
     * configured recognition engine reads the fields. The full name is built, and a matching
     * application may be found. QR codes go to qrAddingProcess; for cards, a binding is inserted
     * and the photo and document image are stored.
     */
    private void onAddByScanClick() {
        if (!askToSaveModification(false))
            return;

        if (Server.get().showErrorIfNotConnected())
            return;

        // -2 means a QR code is issued instead of a physical card, -1 means cancelled
        EmissionTypeChooser.EmissionType emissionType = getEmissionType();
        int iCardId;
        // The chooser's null, meaning cancelled, becomes -1.
        if (emissionType != null)
            iCardId = (emissionType == EmissionTypeChooser.EmissionType.QR_CODE) ? -2 : selectFreeCard();
        else
            iCardId = -1;

        if (iCardId == -1)
            return;

        String sFio, sDocSer, sDocNum;
        String sDocType, sDesc, sLP, docImageName;
        String sName, sSecName, sSurName;
        String sIssuedBy;
        java.sql.Date birthDate;
        java.sql.Date issueDate;
        Image photo;
        Image docImage;
        sDocType = sFio = sDocSer = sDocNum = sIssuedBy = "";
        sName = sSurName = sSecName = "";
        birthDate = null;
        issueDate = null;
        sDesc = "";
        docImage = photo = null;
        sLP = "";
        docImageName = "";
        // The engine name comes from the configuration and defaults to ABBYY; valueOf throws for a
        // name not in the enum.
        RecognitionComponents eRecogComponent = RecognitionComponents
                .valueOf(Configuration.get().getValue("RecognitionEngine") == null
                        ? RecognitionComponents.ABBYY.name()
                        : Configuration.get().getValue("RecognitionEngine"));

        // Every field starts empty or null, so each engine only sets what it reads.
        if (eRecogComponent == RecognitionComponents.ABBYY) {
            DocumentAbbyy doc = PreScanDialogCommon.executeForAbbyy(MainWindow.get());

            if (doc == null)
                return;

            sDocType = doc.getDocumentType().name();

            // This document type, together with that ABBYY version, is read through vehicle
            // fields: series and number come from the passport-series and passport-number fields,
            // colour goes into the first name, make and model into the surname, the manufacture
            // year into the birth date, and the registration number into the plate.
            if ((doc.getDocumentType() == DocType.VEHICLEREGISTRATION_RU)
                    && (AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_0)) {
                sIssuedBy = "";
                sDocSer = doc.getFieldByType(DocumentAbbyy.FieldType.PASSPORTSERIES) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.PASSPORTSERIES).getValue()
                        : "";
                sDocNum = doc.getFieldByType(DocumentAbbyy.FieldType.PASSPORTNUMBER) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.PASSPORTNUMBER).getValue()
                        : "";
                sName = doc.getFieldByType(DocumentAbbyy.FieldType.COLOR) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.COLOR).getValue()
                        : "";
                sSurName = doc.getFieldByType(DocumentAbbyy.FieldType.MARKMODEL) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.MARKMODEL).getValue()
                        : "";
                String sBirthDate = doc.getFieldByType(DocumentAbbyy.FieldType.VEHICLEMANUFACTUREYEAR) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.VEHICLEMANUFACTUREYEAR).getValue()
                        : "";
                // A year such as 2010 becomes the text 2010-00-00 before parsing; an empty field
                // leaves the birth date null.
                sBirthDate = ((sBirthDate == null) || sBirthDate.isEmpty()) ? null : sBirthDate + "-00-00";
                birthDate = sBirthDate == null ? null
                        : new java.sql.Date(Common.parseRusDate(sBirthDate).getTime());
                sLP = doc.getFieldByType(DocumentAbbyy.FieldType.REGISTRATIONNUMBER) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.REGISTRATIONNUMBER).getValue()
                        : "";

            } else {
                sLP = "";
                sDocSer = doc.getFieldByType(DocumentAbbyy.FieldType.SERIES) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.SERIES).getValue()
                        : "";
                sDocNum = doc.getFieldByType(DocumentAbbyy.FieldType.NUMBER) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.NUMBER).getValue()
                        : "";
                sName = doc.getFirstName();
                sSurName = doc.getLastName();
                sSecName = doc.getMiddleName();
                // A missing date field is parsed as 01.01.1970, and an unparsable one gives null.
                Date birthDateOld = Common.parseRusDate(
                        doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFBIRTH) != null
                                ? doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFBIRTH).getValue()
                                : "01.01.1970");
                birthDate = birthDateOld == null ? null : new java.sql.Date(birthDateOld.getTime());
                sIssuedBy = doc.getFieldByType(DocumentAbbyy.FieldType.ISSUEDBY) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.ISSUEDBY).getValue()
                        : "";
                Date issueDateOld = Common.parseRusDate(
                        doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFISSUE) != null
                                ? doc.getFieldByType(DocumentAbbyy.FieldType.DATEOFISSUE).getValue()
                                : "01.01.1970");
                issueDate = issueDateOld == null ? null : new java.sql.Date(issueDateOld.getTime());
                photo = doc.getFieldByType(DocumentAbbyy.FieldType.PHOTO) != null
                        ? doc.getFieldByType(DocumentAbbyy.FieldType.PHOTO).getImageValue()
                        : null;
            }
            sDesc = doc.getFieldByType(DocumentAbbyy.FieldType.SPEC_DESCRIPTION) != null
                    ? doc.getFieldByType(DocumentAbbyy.FieldType.SPEC_DESCRIPTION).getValue()
                    : "";
            docImage = doc.getFieldByType(DocumentAbbyy.FieldType.FULLIMAGE) != null
                    ? doc.getFieldByType(DocumentAbbyy.FieldType.FULLIMAGE).getImageValue()
                    : null;
            docImageName = doc.getDocumentType().toString();

        } else if (eRecogComponent == RecognitionComponents.CONTENT_AI) {
            DocumentContentAI doc = PreScanDialogCommon.executeForContentAI(MainWindow.get());

            if (doc == null)
                return;

            sDocType = doc.getDocumentType().name();
            sLP = "";
            sDocSer = doc.getFieldByType(DocumentContentAI.FieldType.SERIES) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.SERIES).getValue()
                    : "";
            sDocNum = doc.getFieldByType(DocumentContentAI.FieldType.NUMBER) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.NUMBER).getValue()
                    : "";
            sName = doc.getFirstName();
            sSurName = doc.getLastName();
            sSecName = doc.getMiddleName();
            Date birthDateOld = Common.parseRusDate(
                    doc.getFieldByType(DocumentContentAI.FieldType.DATEOFBIRTH) != null
                            ? doc.getFieldByType(DocumentContentAI.FieldType.DATEOFBIRTH).getValue()
                            : "01.01.1970");
            birthDate = birthDateOld == null ? null : new java.sql.Date(birthDateOld.getTime());
            sIssuedBy = doc.getFieldByType(DocumentContentAI.FieldType.ISSUEDBY) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.ISSUEDBY).getValue()
                    : "";
            Date issueDateOld = Common.parseRusDate(
                    doc.getFieldByType(DocumentContentAI.FieldType.DATEOFISSUE) != null
                            ? doc.getFieldByType(DocumentContentAI.FieldType.DATEOFISSUE).getValue()
                            : "01.01.1970");
            issueDate = issueDateOld == null ? null : new java.sql.Date(issueDateOld.getTime());
            photo = doc.getFieldByType(DocumentContentAI.FieldType.PHOTO) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.PHOTO).getImageValue()
                    : null;
            sDesc = doc.getFieldByType(DocumentContentAI.FieldType.SPEC_DESCRIPTION) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.SPEC_DESCRIPTION).getValue()
                    : "";
            docImage = doc.getFieldByType(DocumentContentAI.FieldType.FULLIMAGE) != null
                    ? doc.getFieldByType(DocumentContentAI.FieldType.FULLIMAGE).getImageValue()
                    : null;
            docImageName = doc.getDocumentType().toString();

        } else if (eRecogComponent == RecognitionComponents.COGNITIVE) {
            com.zennenia.tc.docrecog.Document doc = PreScanDialogCommon.executeForCognitive(MainWindow.get());

            if (doc == null)
                return;

            // This engine's fields are read by index: 1 series, 2 number, 3 first name, 4 surname,
            // 5 middle name, 6 birth date, 7 issue date and 8 issuer, as the assignments show.
            sDocType = doc.getType().name();
            sDocSer = doc.getField(1) != null ? doc.getField(1).getValue() : "";
            sDocNum = doc.getField(2) != null ? doc.getField(2).getValue() : "";
            sName = doc.getField(3).getValue();
            sSecName = doc.getField(5).getValue();
            sSurName = doc.getField(4).getValue();
            Date birthDateOld = Common.parseRusDate(doc.getField(6).getValue());
            birthDate = birthDateOld == null ? null : new java.sql.Date(birthDateOld.getTime());
            sIssuedBy = doc.getField(8).getValue();
            Date issueDateOld = Common.parseRusDate(doc.getField(7).getValue());
            issueDate = issueDateOld == null ? null : new java.sql.Date(issueDateOld.getTime());
            photo = doc.getPersonPhoto();
            try {
                // Any error while reading the page image leaves docImage null.
                docImage = doc.getImage() != null ? doc.getImage().getImage() : null;
            } catch (Exception ex) {
            }
            docImageName = doc.getType().toString();

        } else if (eRecogComponent == RecognitionComponents.REGULA) {
            DocumentRegula doc = PreScanDialogCommon.executeForRegula(MainWindow.get());

            if (doc == null)
                return;

            // Name parts keep their empty defaults when the engine returns null for them.
            sDocType = doc.getDocType().name();
            sDocNum = doc.getFieldByType(DocumentRegula.FieldType.NUMBER);
            docImage = doc.getImage();
            docImageName = doc.getDocType().toString();
            photo = doc.getGraphicFieldImage(DocumentRegula.FieldType.GF_PORTRAIT);
            String str;
            str = doc.getFieldByType(DocumentRegula.FieldType.FIRSTNAME);
            if (str != null)
                sName = str;
            str = doc.getFieldByType(DocumentRegula.FieldType.LASTNAME);
            if (str != null)
                sSurName = str;
            str = doc.getFieldByType(DocumentRegula.FieldType.MIDDLENAME);
            if (str != null)
                sSecName = str;
            sDesc = doc.getFieldByType(DocumentRegula.FieldType.DESCRIPTION);
            String birthDateStr = doc.getFieldByType(DocumentRegula.FieldType.DATEOFBIRTH);
            birthDate = birthDateStr == null ? null
                    : new java.sql.Date(Common.parseRusDate(birthDateStr).getTime());
            sIssuedBy = doc.getFieldByType(DocumentRegula.FieldType.AUTHORITY_NAME);
            String issueDateStr = doc.getFieldByType(DocumentRegula.FieldType.ISSUE_DATE);
            issueDate = issueDateStr == null ? null
                    : new java.sql.Date(Common.parseRusDate(issueDateStr).getTime());

        } else if (eRecogComponent == RecognitionComponents.SMART_IDREADER) {
            DocumentSmartId doc = PreScanDialogCommon.executeForSmartId(MainWindow.get());

            if (doc == null)
                return;

            sDocType = doc.getDocType().name();
            Map<DocumentSmartId.TextFieldType, String> fields = doc.getFields();
            sDocNum = fields.get(DocumentSmartId.TextFieldType.NUMBER);
            docImage = doc.getImage();
            docImageName = doc.getDocType().toString();
            photo = doc.getGraphicFieldImage(DocumentSmartId.GraphicFieldType.PHOTO);
            String str;
            str = fields.get(DocumentSmartId.TextFieldType.NAME);
            if (str != null)
                sName = str;
            str = fields.get(DocumentSmartId.TextFieldType.SURNAME);
            if (str != null)
                sSurName = str;
            str = fields.get(DocumentSmartId.TextFieldType.PATRONYMIC);
            if (str != null)
                sSecName = str;
            sDesc = fields.get(DocumentSmartId.TextFieldType.DESCRIPTION);
            String birthDateStr = fields.get(DocumentSmartId.TextFieldType.BIRTHDATE);
            birthDate = birthDateStr == null ? null
                    : new java.sql.Date(Common.parseRusDate(birthDateStr).getTime());
            sIssuedBy = fields.get(DocumentSmartId.TextFieldType.AUTHORITY);
            String issueDateStr = fields.get(DocumentSmartId.TextFieldType.ISSUE_DATE);
            issueDate = issueDateStr == null ? null
                    : new java.sql.Date(Common.parseRusDate(issueDateStr).getTime());
        }

        // Builds "surname first middle" with single spaces, skipping empty parts. For example,
        // surname A, empty first name and middle name C give "A C".
        StringBuilder sb = new StringBuilder();
        sb.append(sSurName);
        if ((sb.length() > 0) && (sName.length() > 0))
            sb.append(" ");
        sb.append(sName);
        if ((sb.length() > 0) && (sSecName.length() > 0))
            sb.append(" ");
        sb.append(sSecName);
        sFio = sb.toString();

        // An empty name from ABBYY or CONTENT_AI is replaced with a stock text: one for vehicle
        // registrations and another for other documents.
        if ((sFio == null || sFio.isEmpty())
                && (eRecogComponent == RecognitionComponents.ABBYY
                        || eRecogComponent == RecognitionComponents.CONTENT_AI)) {
            if (DocType.VEHICLEREGISTRATION_RU.name().equals(sDocType))
                sFio = Common.getStr("Common.Auto");
            else
                sFio = Common.getStr("Common.Emp");
        }

        // From here the built name is used for matching and for the binding.
        sName = sFio;
        int comeTo = 0;
        GuestApplData foundAppl = null;
        GuestData guestData = null;
        String resultComment = null;

        // When applications are required, the user must choose one in the search dialog, which
        // starts from the name, or else the document number; cancelling stops the issue. Otherwise
        // checkAppl looks for a match and may return null.
        if (sFio != null)
            if (Globals.get().getInt("GUEST_REQUIREAPPL") != 0) {
                String searchFor;
                if (!sFio.trim().isEmpty())
                    searchFor = sFio.trim();
                else if ((sDocNum != null) && !sDocNum.trim().isEmpty())
                    searchFor = sDocNum.trim();
                else
                    searchFor = "";
                GuestSearchDialog xGuestSearchDialog = new GuestSearchDialog(GuestApplPerson.PersonType.NORMAL);
                xGuestSearchDialog.setNewEnabled(false);
                xGuestSearchDialog.setBindEnabled(false);
                xGuestSearchDialog.setInitialInputFieldText(searchFor);
                xGuestSearchDialog.execute();
                foundAppl = xGuestSearchDialog.getResultAppl();
                guestData = xGuestSearchDialog.getResultBind();
                resultComment = xGuestSearchDialog.getResultComment();
                if (foundAppl == null)
                    return;
            } else {
                foundAppl = GuestMatchListDialog.checkAppl(sFio, sDocNum, null);
            }

        int applId = 0;
        String email = null;

        // A matched application supplies its come-to employee, the description (application
        // comment, a line break, person comment), the email, and the name when the scan had none.
        if (foundAppl != null) {
            applId = foundAppl.getApplId();
            comeTo = foundAppl.getComeToId();
            // Negative come-to ids are stored as 0, meaning none.
            if (comeTo < 0)
                comeTo = 0;
            sDesc = foundAppl.getApplComment() + "\n" + foundAppl.getPersonComment();
            if (sFio == null)
                sFio = "";
            if (sFio.trim().length() < 1)
                sFio = foundAppl.getName();
            email = foundAppl.getEmail();
        }

        if (iCardId != -2 && !isCardFree(iCardId)) {
            Common.error(MainWindow.get(), Common.getStr("GuestMngTab.addRecord.Error.GuestCardBecomeInUse"));
            // The card picked earlier can be taken by another workstation while the scan and
            // search dialogs are open, so the emission choice is asked again; choosing QR here
            // hands the flow to qrAddingProcess through the QR branch below.
            emissionType = getEmissionType();
            if (emissionType != null)
                iCardId = (emissionType == EmissionTypeChooser.EmissionType.QR_CODE) ? -2 : selectFreeCard();
            else
                iCardId = -1;
            if (iCardId == -1)
                return;
        }

        // The QR route passes everything read from the scan to qrAddingProcess and ends here.
        if (iCardId == -2) {
            qrAddingProcess(foundAppl, guestData, sFio, resultComment,
                    new RecognizedGuestInformationRecord(sFio, sDocType, sDocSer, sDocNum, birthDate, sIssuedBy,
                            issueDate, photo, sLP, sDesc));
            return;
        }

        // ADD RECORD TO DATABASE
        if (Server.get().showErrorIfNotConnected())
            return;

        // The default stay in minutes, as in onAddRecordClick. An application replaces only the
        // expiry; the start stays at now.
        int iExpTime = Globals.get().getInt("DEF_GUEST_EXPTIME");
        if (iExpTime == 0)
            iExpTime = 480;
        Date xNow = new Date();
        Timestamp xDateCre = new Timestamp(xNow.getTime());
        Timestamp xDateExp = new Timestamp(xNow.getTime() + iExpTime * 60000L);
        if (foundAppl != null)
            xDateExp = new Timestamp(foundAppl.getPeriodEnd().getTime());

        // Fully bound insert with 15 placeholders, filled in the column order; null strings are
        // written as empty text.
        String sQuery = "INSERT INTO GUESTBINDINGS(APPL_ID,CARD_ID,DATECRE,DATEEXP,DOCTYPE,NAME,BIRTHDATE,SERIES,NUMBER,WHOISSUED,LPRNUMBER,WHENISSUED,COMETO,COMMENT,EMAIL) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        SqlConnection xSqlConnection = null;
        int bindingId = -1;

        try {
            // Card times are set on the same connection, after the binding row is written.
            xSqlConnection = SqlPool.alloc();
            xSqlConnection.update(sQuery, applId, iCardId, xDateCre, xDateExp, sDocType, sFio, birthDate,
                    sDocSer == null ? "" : sDocSer, sDocNum == null ? "" : sDocNum,
                    sIssuedBy == null ? "" : sIssuedBy, sLP == null ? "" : sLP, issueDate, comeTo,
                    sDesc == null ? "" : sDesc, email == null ? "" : email);
            // If the insert fails, the method stops below, so nothing is stored against -1.
            bindingId = xSqlConnection.queryLastAutoId("GUESTBINDINGS");
            updateEmpExpTime(iCardId, xDateExp);
            updateEmpStartTime(iCardId, xDateCre);
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
        }

        int guestId = 0;

        // As in onAddRecordClick, the person's row in the application's people list is found by
        // name so its side parameters can be copied.
        if ((sFio != null) && !sFio.isEmpty() && (foundAppl != null)) {
            SqlConnection sqlConnection = SqlPool.alloc();
            try {
                ResultSet result = sqlConnection.query(
                        "SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = " + foundAppl.getApplId() + " AND NAME = '"
                                + sFio.replace("'", "''") + "'");
                if (result.next()) {
                    guestId = result.getInt("ID");
                }
                if (result.next()) {
                    Common.log("Warning: Found duplicate in sql request 'SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = "
                            + foundAppl.getApplId() + " AND NAME = '" + sFio + "'");
                }
            } catch (SQLException e) {
                Common.logException(e);
            } finally {
                SqlPool.release(sqlConnection);
            }
        }

        // Side parameters are copied only for visits with an application.
        if (foundAppl != null)
            copySideParamValues(foundAppl.getApplId(), bindingId, guestId);

        SyncDb.get().requestSync();
        if (guestCard != null)
            guestCard.getRecordsHolder().clear();
        // The scanned photo is stored against the new binding and card.
        if (photo != null)
            PhotoTools.storePhoto(PhotoTools.PhotoTarget.GUEST, bindingId, photo, iCardId);
        // The document page is attached only when DOCREC_SAVEDOCIMG is above 0.
        if ((docImage != null) && (Globals.get().getInt("DOCREC_SAVEDOCIMG") > 0))
            AttachedImgPanel.addImage(AttachedImgPanel.AttachObjType.GUEST_BINDING, bindingId, docImage,
                    docImageName);
        PhotoTools.checkFaceDataOnServer();

        // SELECT RECORD
        int applNumber = foundAppl == null ? 0 : Integer.parseInt(foundAppl.getNumber());
        guestCard = cardsHolder.guestCardIssued(iCardId, xDateCre, xDateExp, sFio, applNumber);
        refreshCardsTable(true, false, false);
        guestRecord = guestCard.getRecordsHolder().getActiveRecord();
        refreshRecordsTable(true);
        xLeftBottomPanel.setVisible(true);

        UserLog.logEmp(iCardId, Common.getStr("UserLog.guests.add", sFio));
    }
    protected JRadioButton allCardsButton;
    protected JLabel qrCodeLabel;

    /**
     * Selects the guest card that was read at a reader. Reads are ignored while edits are pending.
     * Unknown keys and non-guest cards only show a message. A guest card hidden by the filter is
     * found by switching to all cards.
     */
    @Override
    public void onTabCardRead(String sKey, String sUid) {
        byte[] bKey = Common.strToKey(sKey);

        // Refusing here means a read never replaces the visit being edited.
        if (isModified) {
            Common.info(MainWindow.get(), Common.getStr("GuestMngTab.onCardRead.DataModified"));
            return;
        }

        int empId = -1;
        // The key is looked up to find the person it belongs to; no match leaves empId at -1 and
        // leads to the unknown-card message.
        EmpTools.EmpKeyInfo xKeyInfo = EmpTools.getEmpKeyInfo(bKey);
        if (xKeyInfo != null)
            empId = xKeyInfo.empId;

        if (empId != -1) {
            PersonalDataItem xPersonalDataItem;

            xPersonalDataItem = Database.getPersonalDataHolder().getById(empId);

            if (xPersonalDataItem != null) {
                // A staff card gets its own message and the method returns without the
                // unknown-card message.
                if (!xPersonalDataItem.isGuest()) {
                    Common.info(MainWindow.get(), Common.getStr("GuestMngTab.onCardRead.NotAGuestCard"));
                }
                else {
                    // Only the ONLY_ACTIVE filter is widened; under other filters a hidden card is
                    // reported as not found.
                    GuestCard xGuestCard = cardsHolder.getById(empId);

                    // The card may be hidden by the "only active" filter: switch to all cards and retry
                    if (xGuestCard == null && cardsFilter == GuestCardsHolder.Filter.ONLY_ACTIVE) {
                        allCardsButton.setSelected(true);
                        cardsFilter = GuestCardsHolder.Filter.ALL;
                        updateCachedData(false);
                        refreshCardsTable(true, true, true);
                        xGuestCard = cardsHolder.getById(empId);
                    }

                    if (xGuestCard == null) {
                        Common.info(MainWindow.get(), Common.getStr("GuestMngTab.onCardRead.FailedToFindCard"));
                        return;
                    }

                    int idx = cardsHolder.indexOf(xGuestCard);

                    // Selecting through the selection model fires the listener, so
                    // onCardsSelectionChanged loads the card as if the user had clicked it.
                    guestCardsTable.getSelectionModel().setSelectionInterval(idx, idx);
                    guestCardsTable.scrollRectToVisible(guestCardsTable.getCellRect(idx, 0, true));
                }

                return;
            }
        }

        // Reached when the key belongs to no one, or to an id missing from the cache.
        Common.info(MainWindow.get(), Common.getStr("GuestMngTab.onCardRead.UnknownCard"));
    }

    /**
     * Writes the database to a configured subset of access points. The mask of all available
     * points is intersected with the mask parsed from the configuration, and nothing happens when
     * the intersection is empty.
     */
    private void onWriteDbToApSubsetClick() {
        String sApToWriteDbFromGuestTab = Configuration.get().getValue("Misc_ApToWriteDbFromGuestTab");
        if (sApToWriteDbFromGuestTab == null || sApToWriteDbFromGuestTab.length() == 0)
            return;

        // Marks all available access points, which needs the database; a failure stops here.
        ApMask apMask = new ApMask();
        try {
            apMask.setAllAvailable(false);
        } catch (Exception e) {
            Common.logException(e);
            Common.error(this, Common.getStr("Common.errorAccessingDb"));
            return;
        }

        ApMask guestMask = new ApMask();
        guestMask.parseString(sApToWriteDbFromGuestTab);

        // Only points that are both available and configured remain.
        apMask.andWith(guestMask);
        if (apMask.getCount() == 0)
            return;

        WriteDbOperationDialog.executeWriteSubset(MainWindow.get(), apMask);
    }

    /**
     * Picks the employee for an EMP visit. Cancelling, a non-positive id or an id missing from the
     * cache all keep the current choice.
     */
    private void onGuestEmpButton() {
        PersonalSelectionFrame3 targetChooser = new PersonalSelectionFrame3(MainWindow.get());

        targetChooser.setTitle(Common.getStr("UserTab.chaEmp"));
        targetChooser.setShowEmptyDeps(false);
        targetChooser.setSelectMult(false);
        targetChooser.setAllowEmps(true);
        targetChooser.setAllowDeps(false);
        targetChooser.setAllowAuto(false);
        targetChooser.setAllowGuest(false);
        targetChooser.setAllowQr(false);

        if (!targetChooser.execute())
            return;

        int targetEmpId = targetChooser.getSingleResult();
        if (targetEmpId <= 0)
            return;

        PersonalDataItem xTargetItem = Database.getPersonalDataHolder().getById(targetEmpId);
        if (xTargetItem == null)
            return;

        // The id is stored with the shown name, and the tab is marked modified.
        guestEmpSelectedId = targetEmpId;
        guestEmpLabel.setText(xTargetItem.name);

        setModified();
    }

    /**
     * Fills the visitor fields from an application or an earlier visit found by searching for the
     * current name and document number. An application only fills empty fields, while an earlier
     * visit overwrites all of them and brings its photo.
     */
    private void onGuestDataFillFromBind() {
        // The search text is the name, a comma, and the number; for example, name B and number 67
        // give "B,67". Either part can be missing, and then there is no comma.
        String searchText = guestName.getText().trim();
        if (docNumber.getText().trim().length() > 0) {
            if (searchText.length() > 0)
                searchText = searchText + ",";
            searchText = searchText + docNumber.getText().trim();
        }

        GuestSearchDialog xGuestSearchDialog;
        xGuestSearchDialog = new GuestSearchDialog(GuestApplPerson.PersonType.NORMAL);

        xGuestSearchDialog.setNewEnabled(false);
        xGuestSearchDialog.setBindEnabled(Globals.get().getInt("GUEST_REQUIREAPPL") == 0);
        xGuestSearchDialog.setInitialInputFieldText(searchText);

        xGuestSearchDialog.execute();

        GuestApplData resultApplData = xGuestSearchDialog.getResultAppl();
        GuestData resultBindData = xGuestSearchDialog.getResultBind();
        String resultComment = xGuestSearchDialog.getResultComment();

        if (resultApplData == null && resultBindData == null)
            return;

        // The email comes from whichever result was returned.
        String resultEmail = resultApplData != null ? resultApplData.getEmail() : resultBindData.getEmail();

        // Application data is added without overwriting what the user has typed, except for the
        // plate, which is always replaced.
        if (resultApplData != null) {
            if (guestName.getText().trim().length() < 1 && resultApplData.getName() != null)
                guestName.setText(resultApplData.getName());

            if (birthDateCheck.isSelected() == false && resultApplData.getBirthDate() != null) {
                birthDate.setValue(Common.dateToStrNoTime(resultApplData.getBirthDate()));
                birthDate.setEnabled(true);
                birthDateCheck.setSelected(true);
            }

            // Document data is taken only when series and number are both empty and the selected
            // document is not OTHER.
            if (docSeries.getText().trim().length() < 1 && docNumber.getText().trim().length() < 1
                    && !docType.getSelectedItem().toString().equals(DocType.OTHER.toString())
                    && (resultApplData.getDocNumber() != null
                    || resultApplData.getDocName() != null)) {
                // An OTHER type from the application does not change the selection.
                if (resultApplData.getDocType() != null && !resultApplData.getDocType().equals(DocType.OTHER.name()))
                    docType.setSelectedItem(getDocumentFromDocumentsByName(resultApplData.getDocType()));

                if (resultApplData.getDocNumber() != null) {
                    docNumber.setText(resultApplData.getDocNumber());
                }
            }

            String guestCommentString = "";
            try {
                guestCommentString = guestComment.getData();
            } catch (IncompleteEntityException incompleteEntityException) {
                Common.logException("GuestMngTab: comment incompleteEntityException.", incompleteEntityException);
            }

            // The comment is filled only while the visitor comment is empty.
            if (guestCommentString.length() < 1 && resultApplData.getPersonComment() != null)
                guestComment.setData(resultComment);

            if (emailField.getText().trim().length() < 1 && resultApplData.getEmail() != null) {
                emailField.setText(resultEmail);
            }
            lPField.setText(resultApplData.loadCarLprNumbersAsGbLprNumber());
        }
        else if (resultBindData != null) {
            // Null values become empty strings, so the fields are cleared instead of keeping old
            // text.
            Function<String, String> replaceNull = str -> str != null ? str : "";
            guestName.setText(replaceNull.apply(resultBindData.getName()));

            if (resultBindData.getBirthdate() != null) {
                birthDate.setValue(Common.dateToStrNoTime(resultBindData.getBirthdate()));
                birthDate.setEnabled(true);
                birthDateCheck.setSelected(true);
            }
            else {
                birthDate.setValue("01.01.1970");
                birthDate.setEnabled(false);
                birthDateCheck.setSelected(false);
            }

            // A stored type is looked up by name, falling back to OTHER; no type selects PASSPORT,
            // also through the lookup.
            if (resultBindData.getDocType() != null)
                docType.setSelectedItem(getDocumentFromDocumentsByName(resultBindData.getDocType()));
            else
                docType.setSelectedItem(getDocumentFromDocumentsByName(DocType.PASSPORT.name()));

            docSeries.setText(replaceNull.apply(resultBindData.getSeries()));
            docNumber.setText(replaceNull.apply(resultBindData.getNumber()));

            if (resultBindData.getWhenIssued() != null) {
                whenIssued.setValue(Common.dateToStrNoTime(resultBindData.getWhenIssued()));
                whenIssued.setEnabled(true);
                whenIssuedCheck.setSelected(true);
            }
            else {
                whenIssued.setValue("01.01.1970");
                whenIssued.setEnabled(false);
                whenIssuedCheck.setSelected(false);
            }

            lPField.setText(replaceNull.apply(resultBindData.getLprNumber()));
            whoIssued.setText(replaceNull.apply(resultBindData.getWhoIssued()));
            address.setText(replaceNull.apply(resultBindData.getAddress()));
            guestComment.setData(replaceNull.apply(resultComment));
            emailField.setText(replaceNull.apply(resultEmail));

            boolean isPhoto = false;

            // Binding ids are positive, so 0 or less means no photo to copy.
            int id = resultBindData.getIdInt();
            if (id > 0) {
                SqlConnection xSqlConnection = null;

                try {
                    xSqlConnection = SqlPool.alloc();

                    ResultSet sqlRes;
                    // The high-resolution photo of the earlier visit is shown in the panel and
                    // saved on apply.
                    sqlRes = xSqlConnection.query("SELECT HIRES_RASTER FROM GUESTPHOTO WHERE ID=" + id);
                    if (sqlRes.next()) {
                        SQLImage xSQLImage = new SQLImage(sqlRes.getBytes("HIRES_RASTER"));
                        photoEditPanel.changePhoto(xSQLImage.getImage());
                        isPhoto = true;
                    }
                } catch (Exception xE) {
                    Common.logException(xE);
                    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                    return;
                } finally {
                    SqlPool.release(xSqlConnection);
                    xSqlConnection = null;
                }
            }

            // Without a stored photo, the default photo is shown instead of the previous one.
            if (!isPhoto) {
                photoEditPanel.setDefaultPhoto();
            }
        }
        // The filled data counts as an edit and waits for Apply.
        setModified();
    }

    /**
     * Erases personal data of guests chosen in a search. For each guest it finds every visit with
     * the same name and document, deletes photos and attached images, and overwrites the identity
     * fields with placeholders. Matching people rows of linked applications are blanked as well,
     * and the tables are then reloaded.
     */
    private void onDeletePersonalDataClick() {
        Set<GuestApplGuest> guests = new HashSet<GuestApplGuest>();
        GuestApplSearchDialog dialog = GuestApplSearchDialog.createEditPersonSearchDialog(guests);
        dialog.setTitle(Common.getStr("GuestApplSearchDialog.Title.DelPersonalData"));
        dialog.setBindingsOnlyMode(true);

        // When MISC_NO_PA_SEARCH_EXC_REPORT is above 0, the dialog is told to suppress its report
        // dialog.
        if (Globals.get().getInt("MISC_NO_PA_SEARCH_EXC_REPORT") > 0) {
            dialog.setSupressDialog(true);
        }

        if (dialog.execute() == false)
            return;

        guests = dialog.getGuests();

        if (guests.isEmpty())
            return;

        // The final true is passed to the confirmation dialog along with the texts.
        if (Common.askConfirm(MainWindow.get(),
                Common.getStr("GuestMngTab.PersonalDataDeleteContent"),
                Common.getStr("GuestMngTab.PersonalDataDeleteTitle"),
                true) == false)
            return;

        // Two connections are used: one reads the visits while the other runs the deletes and
        // updates, so the result set being read stays on its own connection.
        SqlConnection xSqlConnection1 = null;
        SqlConnection xSqlConnection2 = null;
        String sWhere = "";
        try {
            xSqlConnection1 = SqlPool.alloc();
            xSqlConnection2 = SqlPool.alloc();

            // Each chosen entry is a GuestApplPerson; the cast relies on that.
            for (GuestApplGuest g : guests) {
                GuestApplPerson p = (GuestApplPerson) g;

                Vector<Object> xQueryParams = new Vector<Object>();
                // With a document number, the visit must match the name and the series joined with
                // the number; without one, both series and number must be empty.
                if (p.getDocNumber() != null && !p.getDocNumber().isEmpty()) {
                    sWhere = "NAME=? AND "
                            + xSqlConnection1.getConcatStr("SERIES", "NUMBER") + "=?";
                    xQueryParams.add(p.getName());
                    xQueryParams.add(p.getDocNumber());
                }
                else {
                    sWhere = "NAME=? AND (SERIES IS NULL OR SERIES='') AND (NUMBER IS NULL OR NUMBER='')";
                    xQueryParams.add(p.getName());
                }

                // Every match is a visit of this person, open or closed.
                ResultSet xResult = xSqlConnection1.query("SELECT ID,APPL_ID FROM GUESTBINDINGS WHERE " + sWhere,
                        xQueryParams.toArray());
                while (xResult.next()) {
                    int id = xResult.getInt("ID");
                    int applId = xResult.getInt("APPL_ID");

                    // Photo and attached images are deleted; only images tied to the visit, with
                    // no employee id, are removed.
                    xSqlConnection2.update("DELETE FROM GUESTPHOTO WHERE ID=" + id);
                    xSqlConnection2.update("DELETE FROM PERSONALIMG WHERE EMP_ID IS NULL AND GB_ID=" + id);

                    // The identity fields are overwritten with placeholders and the row is kept,
                    // so the visit history remains.
                    xSqlConnection2.update(
                            "UPDATE GUESTBINDINGS SET DOCTYPE='DT_PASSPORT',DOCNAME='',NAME='(?)',BIRTHDATE=NULL,SERIES='',NUMBER='',WHOISSUED='',WHENISSUED=NULL,EMAIL='',ADDRESS=''"
                                    + " WHERE ID="
                                    + id);

                    // A visit without an application has no people rows to blank.
                    if (applId == 0) {
                        continue;
                    }

                    // Quotes are doubled so that names and numbers cannot break out of the SQL literals
                    String sName = String.valueOf(p.getName()).replace("'", "''");
                    if (p.getDocNumber() != null && !p.getDocNumber().isEmpty()) {
                        sWhere = "NAME='" + sName + "' AND DOCNUMBER='" + p.getDocNumber().replace("'", "''") + "'";
                    }
                    else {
                        sWhere = "NAME='" + sName + "' AND (DOCNUMBER IS NULL OR DOCNUMBER='')";
                    }
                    // The people rows of the application that match the name and document number
                    // are blanked in the same way.
                    xSqlConnection2.update(
                            "UPDATE GSTAPPL_PEOPLE SET DOCTYPE='DT_PASSPORT',DOCNAME='',DOCNUMBER='',NAME='(?)',BIRTHDATE=NULL,COMMENT='',EMAIL=''"
                                    + " WHERE APPL_ID="
                                    + applId
                                    + " AND "
                                    + sWhere);
                }
            }

            // The cards, visits and info panel are redrawn, since names shown there may have been
            // erased.
            updateCachedData(false);

            refreshCardsTable(true, true, true);

            refreshRecordsTable(true);

            UserLog.log(Common.getStr("UserLog.guests.SomeGuestsPersonalDataDeleted"));

        } catch (SQLException xE) {
            // A database error is only logged.
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection1);
            xSqlConnection1 = null;

            SqlPool.release(xSqlConnection2);
            xSqlConnection2 = null;
        }

        // Runs even after an error, so face data on the server is checked against the deleted
        // photos.
        PhotoTools.checkFaceDataOnServer();
    }

    /**
     * Copies side-parameter values from an application into a new binding. For each typed binding
     * parameter, a parameter with the same type and name is sought, first among the person's
     * parameters and then among the application's. Enum parameters must also have identical option
     * sets. A non-empty person value wins; otherwise the application value is stored when not
     * null.
     */
    private void copySideParamValues(int applId, int bindingId, int guestId) {

        ArrayList<SideParamType> applParams = SideParamTypesHolder.get()
                .getParamsInOrder(SideParamType.TableId.GUEST_APPL);
        ArrayList<SideParamType> bindingParams = SideParamTypesHolder.get()
                .getParamsInOrder(SideParamType.TableId.GUEST_BINDING);
        ArrayList<SideParamType> appPeopleParams = SideParamTypesHolder.get()
                .getParamsInOrder(SideParamType.TableId.GUEST_APPLPEOPLE);

        // Parameters without a type are skipped, on both sides.
        for (SideParamType bindingParam : bindingParams) {
            if (bindingParam.getType() == null) {
                continue;
            }

            String value = null;

            // guestId 0 means the person was not found, so only the application values are tried.
            if (guestId > 0) {
                for (SideParamType appPeopleParam : appPeopleParams) {
                    if (appPeopleParam.getType() == null) {
                        continue;
                    }

                    if (appPeopleParam.getType().equals(bindingParam.getType())
                            && appPeopleParam.getName().equals(bindingParam.getName())) {
                        HashSet<String> appTempSet = new HashSet<String>();
                        HashSet<String> bindingTempSet = new HashSet<String>();
                        // Option lists are compared as sets, so the order of the options does not
                        // matter.
                        if (appPeopleParam.getType() == SideParamType.Type.ENUM
                                && bindingParam.getType() == SideParamType.Type.ENUM) {
                            appTempSet.addAll(appPeopleParam.getParams());
                            bindingTempSet.addAll(bindingParam.getParams());
                        }

                        // For example, an enum with options {A, B} does not match one with {A, C},
                        // even when names and types agree.
                        if (SideParamType.Type.ENUM == appPeopleParam.getType() && !appTempSet.equals(bindingTempSet)) {
                            continue;
                        }

                        value = SideParamTypesHolder.get()
                                .getSideparamValue(SideParamType.TableId.GUEST_APPLPEOPLE, guestId,
                                        appPeopleParam.getParamIdx());
                        break;
                    }
                }
                // Empty person values fall through to the application lookup.
                if (value != null && !value.isEmpty()) {
                    SideParamTypesHolder.get().storeSideparamValue(SideParamType.TableId.GUEST_BINDING, bindingId,
                            bindingParam.getParamIdx(), value);
                    continue;
                }
            }

            // The first matching application parameter is used.
            for (SideParamType xApplParam : applParams) {
                if (xApplParam.getType() == null) {
                    continue;
                }

                if (xApplParam.getType().equals(bindingParam.getType())
                        && xApplParam.getName().equals(bindingParam.getName())) {
                    HashSet<String> xApplTempSet = new HashSet<String>();
                    HashSet<String> xBindingTempSet = new HashSet<String>();
                    if (xApplParam.getType() == SideParamType.Type.ENUM && bindingParam.getType() == SideParamType.Type.ENUM) {
                        xApplTempSet.addAll(xApplParam.getParams());
                        xBindingTempSet.addAll(bindingParam.getParams());
                    }

                    if (SideParamType.Type.ENUM == xApplParam.getType() && !xApplTempSet.equals(xBindingTempSet)) {
                        continue;
                    }

                    value = SideParamTypesHolder.get()
                            .getSideparamValue(SideParamType.TableId.GUEST_APPL, applId, xApplParam.getParamIdx());
                    break;
                }
            }

            // Here an empty application value is stored as well; only null is skipped.
            if (value != null) {
                SideParamTypesHolder.get()
                        .storeSideparamValue(SideParamType.TableId.GUEST_BINDING, bindingId, bindingParam.getParamIdx(), value);
            }
        }
    }

    /**
     * Draws the QR code of the selected card and shows it in place of the visits. If the image
     * cannot be made, an error is shown and the panels stay as they are.
     */
    private void cardWithQrSelected(byte[] code) {
        BufferedImage img = QrCodeGenerator.generateQrCodeImage(code);
        if (img == null) {
            Common.errorNoOwner(Common.getStr("GuestMngTab.addRecord.Error.QR"));
            return;
        }
        ImageIcon icon = new ImageIcon(img);
        qrCodeLabel.setIcon(icon);
        // The panel is shown only with the QR right, but the visits are hidden in any case.
        qrCodePanel.setVisible(ActiveUser.getFlag("USER_T_GUESTS_QR"));
        xLeftBottomPanel.setVisible(false);
    }

    /**
     * After confirmation, gives the QR card a new code. The stored keys, image and cache are
     * updated, the new code is emailed when GUEST_QR_CODES_SEND_EMAIL is 1, and the action is
     * logged. Returns true only when everything succeeded.
     */
    protected boolean askToGenerateNewQrCode(int id) {
        if (Common.askConfirm(MainWindow.get(), Common.getStr("GuestMngTab.saveChanges.Text.QR"),
                Common.getStr("GuestMngTab.saveChanges.Title"))) {

            int scrollState = infoPanelScroll.getVerticalScrollBar().getValue();
            // null means the new code could not be written.
            byte[] code = QrCodeGenerator.regenerateCodeForQr(id);
            if (code == null) {
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                return false;
            }
            // The in-memory keys are replaced with the single new code, so later drawing and email
            // use it.
            guestCard.getDataItem().keys.clear();
            guestCard.getDataItem().keys.add(new PersonalDataItem.CodeKey(code, ""));
            BufferedImage img = QrCodeGenerator.generateQrCodeImage(code);
            if (img == null) {
                Common.errorNoOwner(Common.getStr("GuestMngTab.addRecord.Error.QR"));
                return false;
            }
            ImageIcon icon = new ImageIcon(img);
            qrCodeLabel.setIcon(icon);
            // A full personal cache reload and a cards reload pick up the change.
            Database.getPersonalDataHolder().updateFromDb();
            refreshRecordsTable(true);
            updateCachedData(true);
            // Only the exact value 1 sends the email.
            if (Globals.get().getInt("GUEST_QR_CODES_SEND_EMAIL") == 1) {
                sendEmailWithQr();
            }

            UserLog.log(Common.getStr("UserLog.GuestApplTab.QR.Regenerate.User",
                                      guestCard.getGuestName(),
                                      UsersList.getUserLogin(ActiveUser.getId())));

            // The scroll position taken before the reloads is restored.
            infoPanelScroll.getVerticalScrollBar().setValue(scrollState);
            return true;
        }
        return false;
    }

    /**
     * Emails the card's QR code as a JPEG attachment to the address in the email field. An empty
     * field shows an error and sends nothing. Any failure, including invalid mail settings, is
     * shown and logged.
     */
    private void sendEmailWithQr() {
        if (emailField.getText().isEmpty()) {
            String errorString = Common.getStr("GuestMngTab.Buttons.QRcode.send.notSuccessful") + " " +
                    Common.getStr("GuestMngTab.Buttons.QRcode.send.notSuccessful.EmailIsEmpty");
            Common.errorNoOwner(errorString);
            return;
        }

        // The first key is the QR content, as in cardWithQrSelected.
        byte[] code = guestCard.getDataItem().keys.get(0).key;
        BufferedImage image = QrCodeGenerator.generateQrCodeImage(code);
        if (image == null) {
            Common.errorNoOwner(Common.getStr("GuestMngTab.addRecord.Error.QR"));
            return;
        }
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // Checks the email settings before the image is encoded; when they are invalid it
            // throws, and the catch below handles it.
            EmpNotifications.checkValidSettings(EmpNotifications.Type.EMAIL);
            // Encoded as JPEG in memory, with no file written.
            ImageIO.write(image, "jpg", outputStream);
            outputStream.flush();
            byte[] bytes = outputStream.toByteArray();
            String subject = Common.getStr("EMailSender.QrCode.Subject");
            // тело письма
            String text = EmailTextGenerator.generateEmailText(guestCard.getId());
            // отправка email
            EMailSender.sendEMail(subject, text, emailField.getText(), bytes);
            Common.infoWithIcon(Common.getStr("GuestMngTab.Buttons.QRcode.send.successful"));

            UserLog.log(Common.getStr("UserLog.GuestApplTab.QR.SendEmail.User", guestCard.getGuestName(),
                    emailField.getText(), UsersList.getUserLogin(ActiveUser.getId())));
        } catch (Exception e) {
            String text = Common.getStr("GuestMngTab.Buttons.QRcode.send.notSuccessful");
            // For a SendException its message is added to the error text.
            if (e instanceof EmpNotifications.SendException)
                text += e.getMessage();
            Common.errorNoOwner(text);
            Common.logException(e);
        }
    }

    /**
     * Asks whether to issue a card or a QR code; null means the dialog was cancelled.
     */
    private EmissionTypeChooser.EmissionType getEmissionType() {
        EmissionTypeChooser emissionTypeChooser = new EmissionTypeChooser(MainWindow.get(),
                Common.getStr("EmissionTypeChooser.Title"));
        return emissionTypeChooser.execute();
    }

    /**
     * Pairs a new QR code with the card id it was stored under; -1 as the id means the code could
     * not be stored.
     */
    private class QrCodeResult {
        private final byte[] qrCode;
        private final int cardId;

        public QrCodeResult(byte[] qrCode, int cardId) {
            this.qrCode = qrCode;
            this.cardId = cardId;
        }

        public byte[] getQrCode() {
            return qrCode;
        }

        public int getCardId() {
            return cardId;
        }
    }

    /**
     * Issues a QR code to a guest from an application, an earlier visit, a scan or a new name,
     * taken in that order. It checks the blacklist and the connection, stores a new code and
     * inserts the binding. It then sets the QR times, syncs, selects the card, shows the code,
     * stores a scanned photo, binds the code to the devices and logs the issue.
     */
    private void qrAddingProcess(GuestApplData guestApplData,
                                 GuestData bindData,
                                 String guestName,
                                 String comment,
                                 RecognizedGuestInformationRecord guestInformation) {
        if (isAllDataNull(guestApplData, bindData, guestName, guestInformation)) {
            return;
        }

        String resultEmail = "";
        // The name used for the checks and the log follows the same precedence as the inserts.
        String resultName = determineResultName(guestApplData, bindData, guestInformation, guestName);
        String resultDocNumber = determineResultDocNumber(guestApplData, bindData);

        if (guestApplData != null) {
            resultEmail = guestApplData.getEmail();
        } else if (bindData != null) {
            resultEmail = bindData.getEmail();
        }

        // A blocked guest or a lost connection stops the flow before any code is made.
        if (!isValidGuestAndServerConnected(resultName, resultDocNumber)) {
            return;
        }

        // The code's person row is created first, since every insert needs its id as CARD_ID.
        QrCodeResult qrCodeResult = generateQrCodeAndAddToDb(resultName);
        if (qrCodeResult.getCardId() == -1) {
            return;
        }

        byte[] code = qrCodeResult.getQrCode();
        int cardId = qrCodeResult.getCardId();
        // Default stay in minutes. An application replaces both dates after its insert; for
        // example, a period from 09:00 to 18:00 gives exactly those times.
        int iExpTime = getDefaultGuestExpirationTime();
        Date now = new Date();
        Timestamp dateCreated = new Timestamp(now.getTime());
        Timestamp dateExpired = new Timestamp(now.getTime() + iExpTime * 60000L);
        String name = "";

        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            // Only the first source present is inserted.
            if (guestApplData != null) {
                handleResultApplData(sqlConnection, guestApplData, comment, resultEmail, cardId);
                dateCreated = new Timestamp(guestApplData.getPeriodBegin().getTime());
                dateExpired = new Timestamp(guestApplData.getPeriodEnd().getTime());
            } else if (bindData != null) {
                handleResultBindData(sqlConnection, bindData, cardId, dateCreated, dateExpired, resultEmail, comment);
            } else if (guestInformation != null) {
                handleGuestInformation(sqlConnection, guestInformation, guestName, cardId, dateCreated, dateExpired, resultEmail);
            } else if (guestName != null) {
                handleResultNewName(sqlConnection, cardId, dateCreated, dateExpired, guestName, resultEmail);
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(sqlConnection);
        }

        // Writes the QR card's times, requests a sync and reloads the cache.
        syncAndUpdateDatabase(cardId, dateCreated, dateExpired, name);
        // The application number must be a numeric string.
        handleGuestCard(cardId, dateCreated, dateExpired, name, guestApplData != null ? Integer.parseInt(guestApplData.getNumber()) : 0);
        updateUIComponents(code);
        handleGuestPhoto(guestInformation);
        // The new code is bound to every device listed as a DEVICE.
        qrcodeAddAP(cardId);
        logGuestAddition(cardId, resultName);
    }

    /**
     * True only when the search was cancelled and no scan was passed.
     */
    private boolean isAllDataNull(GuestApplData guestApplData, GuestData bindData, String name, RecognizedGuestInformationRecord guestInformation) {
        return guestApplData == null && bindData == null && name == null && guestInformation == null;
    }

    /**
     * Application name first, then the earlier visit, then the scan, then the new name, which may
     * be null.
     */
    private String determineResultName(GuestApplData guestApplData, GuestData bindData, RecognizedGuestInformationRecord guestInformation, String name) {
        if (guestApplData != null) {
            return guestApplData.getName();
        } else if (bindData != null) {
            return bindData.getName();
        } else if (guestInformation != null) {
            return guestInformation.guestFio;
        }
        return name;
    }

    /**
     * An application's own document number, or series followed by number for an earlier visit;
     * otherwise an empty string.
     */
    private String determineResultDocNumber(GuestApplData guestApplData, GuestData bindData) {
        if (guestApplData != null) {
            return guestApplData.getDocNumber();
        } else if (bindData != null) {
            // A null series counts as empty; for example, series 45 and number 67 give "4567".
            String docNumber = bindData.getSeries() != null ? bindData.getSeries() : "";
            if (bindData.getNumber() != null) {
                docNumber += bindData.getNumber();
            }
            return docNumber;
        }
        return "";
    }

    /**
     * The blacklist is checked first, so a blocked guest gets no connection message.
     */
    private boolean isValidGuestAndServerConnected(String name, String docNumber) {
        if (!isGuestInBlackList(name, docNumber)) {
            return false;
        }
        return isServerConnected();
    }

    /**
     * Returns checkBlackList's result unchanged; callers go on when it is true.
     */
    private boolean isGuestInBlackList(String name, String docNumber) {
        return GuestMatchListDialog.checkBlackList(name, docNumber);
    }

    /**
     * True when connected; otherwise showErrorIfNotConnected has already shown its message.
     */
    private boolean isServerConnected() {
        return !Server.get().showErrorIfNotConnected();
    }

    /**
     * The error is shown here; callers only test for -1.
     */
    private QrCodeResult generateQrCodeAndAddToDb(String name) {
        byte[] code = QrCodeGenerator.generateCodeForQr();
        int iCardId = QrCodeGenerator.addCodeToDB(code, name);
        if (iCardId == -1) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        }
        return new QrCodeResult(code, iCardId);
    }

    /**
     * The default stay in minutes, with 480 used when the setting is 0.
     */
    private int getDefaultGuestExpirationTime() {
        int expirationTime = Globals.get().getInt("DEF_GUEST_EXPTIME");
        return expirationTime != 0 ? expirationTime : 480;
    }

    /**
     * Returns the fallback only for null, so an empty string is kept.
     */
    private <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Inserts an application visit for the new QR code. It copies side parameters, replaces the
     * card's guest rules with the application's, syncs them and logs a QR issue against the
     * application.
     */
    private void handleResultApplData(SqlConnection connection, GuestApplData guestApplData,
                                      String comment, String email, int cardId) throws SQLException {
        String name = defaultIfNull(guestApplData.getName(), "");
        Timestamp dateCreated = new Timestamp(guestApplData.getPeriodBegin().getTime());
        Timestamp dateExpired = new Timestamp(guestApplData.getPeriodEnd().getTime());
        // A quoted date, or the literal NULL.
        String birthDate = guestApplData.getBirthDate() != null ?
                "'" + guestApplData.getBirthDate().toString() + "'" : "NULL";

        // Only the two dates and the birth date are built into the text; the rest are placeholders
        // or fixed values.
        String query = String.format("INSERT INTO GUESTBINDINGS " +
                        "(APPL_ID, CARD_ID, COMETO, DATECRE, DATEEXP, DOCTYPE, " +
                        "NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, " +
                        "WHENISSUED, ADDRESS, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) " +
                        "VALUES (?, ?, ?, '%s', '%s', ?, " +
                        "?, ?, %s, '', ?, '', " +
                        "NULL, '', ?, ?, 'NORMAL', 0, ?)",
                Common.formatDatetime(dateCreated),
                Common.formatDatetime(dateExpired),
                birthDate);

        // The ten values in placeholder order: APPL_ID, CARD_ID, COMETO, DOCTYPE, NAME, DOCNAME,
        // NUMBER, COMMENT, LPRNUMBER and EMAIL.
        Object[] params = {
                guestApplData.getApplId(),
                cardId,
                guestApplData.getComeToId(),
                guestApplData.getDocType(),
                name,
                guestApplData.getDocName(),
                defaultIfNull(guestApplData.getDocNumber(), ""),
                comment,
                guestApplData.loadCarLprNumbersAsGbLprNumber(),
                email
        };

        connection.update(query, params);
        int bindingId = connection.queryLastAutoId("GUESTBINDINGS");
        int guestId = 0;
        // As in the card flow, the person is found by name, and the first match is used.
        if (!name.isEmpty()) {
            ResultSet result = connection.query("SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = ? AND NAME = ?",
                    guestApplData.getApplId(), name);
            if (result.next()) {
                guestId = result.getInt("ID");
            }
            if (result.next()) {
                Common.log("Warning: Found duplicate in sql request 'SELECT ID FROM GSTAPPL_PEOPLE WHERE APPL_ID = "
                        + guestApplData.getApplId() + " AND NAME = '" + name + "'");
            }
        }

        // Side parameters are copied before the rules are replaced.
        copySideParamValues(guestApplData.getApplId(), bindingId, guestId);
        // Only the card's guest rules are removed before the application's rules are inserted.
        connection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=" + cardId
                + " AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE GUEST=1 AND (POWERIDX BETWEEN 12 AND 14) AND STATUS='AVAILABLE' AND RULETYPE='NORMAL')");
        HashSet<Integer> applRules = DbCommonRequests.readSetFromDb(
                "GSTAPPL_RULEBINDINGS", "APP_ID", guestApplData.getApplId(), "RULE_ID");
        if (applRules != null)
            for (Integer r : applRules)
                connection.update("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (" + cardId + "," + r + ")");
        GuestRuleBindings.get().syncEmp(cardId);

        // Logged as a QR issue, not a badge issue.
        GuestApplLogger.insertLogLineToSql(
                new GuestApplLogger.LogLine(new Date(), guestApplData.getApplId(), cardId, 0,
                        guestApplData.getName(), GuestApplLogger.Action.QR_CODE_ISSUED));
    }

    /**
     * Inserts a visit built from an earlier visit. Nullable columns become literal null or a bound
     * ?, and the photo, attached images and side parameters are copied when the source has an id.
     */
    private void handleResultBindData(SqlConnection sqlConnection, GuestData bindData, int cardId, Timestamp dateCreated, Timestamp dateExpired, String email, String comment) throws SQLException {
        List<Object> queryParams = new ArrayList<>();
        StringBuilder sQuery = new StringBuilder("INSERT INTO GUESTBINDINGS " +
                "(APPL_ID, CARD_ID, DATECRE, DATEEXP, DOCTYPE, NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, " +
                "WHENISSUED, ADDRESS, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) VALUES (?, ?, ?, ?, ");

        // The application id of the earlier visit is carried over.
        queryParams.add(Integer.valueOf(bindData.getApplId()));
        queryParams.add(cardId);
        queryParams.add(dateCreated);
        queryParams.add(dateExpired);

        // Appends null for a missing value, or a ? and records the value, keeping queryParams in
        // the same order as the placeholders.
        BiConsumer<StringBuilder, Object> appendToQuery = (sb, obj) -> {
            if (obj == null) {
                sb.append("null, ");
            } else {
                sb.append("?, ");
                queryParams.add(obj);
            }
        };

        // Dates are passed as formatted text.
        appendToQuery.accept(sQuery, bindData.getDocType() != null ? bindData.getDocType() : null);
        appendToQuery.accept(sQuery, bindData.getName());
        appendToQuery.accept(sQuery, bindData.getDocName());
        appendToQuery.accept(sQuery, bindData.getBirthdate() != null ? Common.formatDatetime(bindData.getBirthdate()) : null);
        appendToQuery.accept(sQuery, bindData.getSeries());
        appendToQuery.accept(sQuery, bindData.getNumber());
        appendToQuery.accept(sQuery, bindData.getWhoIssued());
        appendToQuery.accept(sQuery, bindData.getWhenIssued() != null ? Common.formatDatetime(bindData.getWhenIssued()) : null);
        appendToQuery.accept(sQuery, bindData.getAddress());
        appendToQuery.accept(sQuery, comment);
        appendToQuery.accept(sQuery, bindData.getLprNumber());

        // TYPE is fixed to NORMAL and EMP_ID to 0, followed by the bound EMAIL.
        sQuery.append("'NORMAL', 0, ?)");
        queryParams.add(email);

        sqlConnection.update(sQuery.toString(), queryParams.toArray());
        // An empty id means there is nothing to copy.
        if (!bindData.getId().equals("")) {
            int newId = sqlConnection.queryLastAutoId("GUESTBINDINGS");
            String query = "INSERT INTO GUESTPHOTO (ID, TS, PREVIEW_RASTER, HIRES_RASTER) SELECT "
                    + newId  + ", " + Cache.genTs()
                    + ", PREVIEW_RASTER, HIRES_RASTER FROM GUESTPHOTO WHERE ID = " + bindData.getId();
            sqlConnection.update(query);
            query = "INSERT INTO PERSONALIMG (EMP_ID,GB_ID,ORDER_IDX,NAME,IMGDATA_ID)" +
                    " SELECT NULL," + newId + ", ORDER_IDX, NAME, IMGDATA_ID FROM PERSONALIMG WHERE GB_ID="
                    + bindData.getId();
            sqlConnection.update(query);
            if (SideParamTypesHolder.get().getParamCount(SideParamType.TableId.GUEST_BINDING) > 0) {
                int bindID = bindData.getIdInt();
                if (bindID != -1 && bindID > 0) {
                    sideParamValuesEditor.load(bindID);
                    sideParamValuesEditor.save(newId);
                }
            }
        }
    }

    /**
     * Inserts a visit from a scanned document, using the same null-or-placeholder appender as
     * handleResultBindData. COMETO is not set here.
     */
    private void handleGuestInformation(SqlConnection xSqlConnection, RecognizedGuestInformationRecord guestInformation, String name, int cardId, Timestamp dateCreated, Timestamp dateExpired, String email) throws SQLException {
        List<Object> queryParams = new ArrayList<>();
        StringBuilder sQuery = new StringBuilder("INSERT INTO GUESTBINDINGS " +
                "(CARD_ID, DATECRE, DATEEXP, NAME, DOCTYPE, DOCNAME, BIRTHDATE, SERIES, NUMBER, WHOISSUED, " +
                "WHENISSUED, COMMENT, LPRNUMBER, TYPE, EMP_ID, EMAIL) VALUES (?, ?, ?, ?, ");

        queryParams.add(cardId);
        queryParams.add(dateCreated);
        queryParams.add(dateExpired);
        queryParams.add(name);

        BiConsumer<StringBuilder, Object> appendToQuery = (sb, obj) -> {
            if (obj == null) {
                sb.append("null, ");
            } else {
                sb.append("?, ");
                queryParams.add(obj);
            }
        };

        appendToQuery.accept(sQuery, guestInformation.docType);
        // DOCNAME is the display name of the DocType with the stored name. Enum valueOf throws for
        // a name not in the enum.
        appendToQuery.accept(sQuery, guestInformation.docType != null ? DocType.valueOf(guestInformation.docType).toString() : null);
        appendToQuery.accept(sQuery, guestInformation.birthDate);
        appendToQuery.accept(sQuery, guestInformation.docSeries);
        appendToQuery.accept(sQuery, guestInformation.docNum);
        appendToQuery.accept(sQuery, guestInformation.issueBy);
        appendToQuery.accept(sQuery, guestInformation.issueDate );
        appendToQuery.accept(sQuery, guestInformation.description);
        appendToQuery.accept(sQuery, guestInformation.lp);

        sQuery.append("'NORMAL', 0, ?)");
        queryParams.add(email);

        xSqlConnection.update(sQuery.toString(), queryParams.toArray());
    }

    /**
     * Inserts a visit with only a name and email, presetting PASSPORT_RU when that type is visible
     * in the combo boxes.
     */
    private void handleResultNewName(SqlConnection sqlConnection, int cardId, Timestamp dateCreated, Timestamp dateExpired, String guestName, String email) throws SQLException {
        // The same document preset as in onAddRecordClick.
        boolean visiblePassportRU = documentRepo.isVisibleDocumentInComboBoxes(DocType.PASSPORT_RU);
        String docType = visiblePassportRU ? DocType.PASSPORT_RU.name() : null;
        String docName = visiblePassportRU ? DocType.PASSPORT_RU.toString() : "";

        String sQuery = "INSERT INTO GUESTBINDINGS (CARD_ID, DATECRE, DATEEXP, DOCTYPE, DOCNAME, NAME, EMAIL) VALUES (?, ?, ?, ?, ?, ?, ?)";
        sqlConnection.update(sQuery, cardId, dateCreated, dateExpired, docType, docName, guestName, email);
    }

    /**
     * QR cards get their times through the repository; the name argument is not used here.
     */
    private void syncAndUpdateDatabase(int cardId, Timestamp dateCreated, Timestamp dateExpired, String name) {
        updateQrStartExpAndAccObjStartEndTime(cardId, dateCreated, dateExpired);
        SyncDb.get().requestSync();
        updateCachedData(true);
    }

    /**
     * The previously selected card's visits are cleared, and the issued card becomes guestCard.
     */
    private void handleGuestCard(int cardId, Timestamp dateCreated, Timestamp dateExpired, String name, int applNumber) {
        if (guestCard != null) {
            guestCard.getRecordsHolder().clear();
        }
        guestCard = cardsHolder.guestCardIssued(cardId, dateCreated, dateExpired, name, applNumber);
    }

    /**
     * In order: redraw the cards and reselect guestCard, take its open visit, redraw the visits,
     * reload the cache, then show the code.
     */
    private void updateUIComponents(byte[] code) {
        refreshCardsTable(true, false, false);
        guestRecord = guestCard.getRecordsHolder().getActiveRecord();
        refreshRecordsTable(true);
        updateCachedData(false);
        cardWithQrSelected(code);
    }

    /**
     * Stores the scanned photo of the new QR card through the photo panel and reloads it. Without
     * a scan or a photo nothing is stored, but the face data check still runs.
     */
    private void handleGuestPhoto(RecognizedGuestInformationRecord guestInformation) {
        if (guestInformation != null && guestInformation.photo != null) {
            photoEditPanel.setPhotoTarget(PhotoEditPanel.PhotoTarget.GUEST);
            photoEditPanel.setPhoto(guestInformation.photo);
            photoEditPanel.setPersonalItem(guestCard.getDataItem());
            photoEditPanel.savePhotoToDb();
            photoEditPanel.updatePhotoFromDb(guestCard.getDataItem(), guestRecord, PhotoEditPanel.PhotoTarget.GUEST);
        }
        PhotoTools.checkFaceDataOnServer();
    }

    private void logGuestAddition(int cardId, String resultName) {
        UserLog.logEmp(cardId, Common.getStr("UserLog.guests.add", resultName));
    }

    /**
     * Binds the new QR code to every row of DEVICES with TYPE DEVICE. Errors are only logged, so
     * the code may stay unbound.
     */
    private void qrcodeAddAP(int cardId) {
        SqlConnection connection = SqlPool.alloc();
        String sQuery = "SELECT ID FROM DEVICES WHERE TYPE='DEVICE'";
        try {
            Set<Integer> devIds = new HashSet<>();
            ResultSet resultSet = connection.query(sQuery);
            while (resultSet.next()) {
                devIds.add(resultSet.getInt("ID"));
            }
            // All device ids are passed in one call.
            RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class)
                    .createDevbindingsForEmployee(cardId, devIds);
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Looks up a document by its stored name in the current list, falling back to OTHER. It uses
     * the list from the last loadGuestRecordData call.
     */
    private Document getDocumentFromDocumentsByName(final String docName) {
        Optional<Document> optionalDocument = documents.stream().filter(doc -> docName.equals(doc.name)).findFirst();
        return optionalDocument.orElseGet(() -> defaultOtherDocument);
    }

    /**
     * The "not selected" placeholder, with id 0. onDocTypeChanged and commit recognise it by the
     * NOT_SELECTED name and its default flag, which lock the document fields and store a NULL
     * type.
     */
    private Document getNotSelectedDocument() {
        try {
            return new Document(0, DocType.NOT_SELECTED.name(), true, DocType.NOT_SELECTED.toString(), true);
        } catch (IncompleteEntityException e) {
            throw new RuntimeException(e);
        }
    }
}
