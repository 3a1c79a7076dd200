/*
 * Imports employees, their keys and related fields from the first sheet of a spreadsheet into the
 * personnel tables. execute picks a file, and init reads the header row and builds one checkbox
 * and column selector per field and per personal side parameter, preselected where a header
 * matches. The import button starts a progress dialog that runs doImport, which sends each row
 * after the header to processRow. A row with a name creates or updates that employee in
 * processEmpRow and makes it current through empId, fio and depId. A row with an empty name adds a
 * key to the current employee through processKeyRow.
 */
package com.zennenia.tc.personaltab.xlsimport;

import com.zennenia.tc.AD.DomainDataHolder;
import com.zennenia.tc.AD.DomainDataItem;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.badges.base.BadgesOverviewData;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeyType;
import com.zennenia.tc.personaltab.pincode.PinCodeGenerator;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.DateUtils;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.LocaleHacks;
import com.zennenia.tc.tools.PhotoTools;
import com.zennenia.tc.tools.PositionsListHelper;
import com.zennenia.tc.tools.validation.UserDNFieldValidator;
import com.zennenia.tc.tools.validation.ValidationTools;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.MaskFormatter;

import lombok.Getter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookFactory;

/**
 * The dialog holds the open workbook from init until closeWorkbook. The Swing controls built in
 * init are read again, row by row, while the import runs, so the selections in force at the import
 * click drive every row.
 */
public class ImportFrame extends TCDialog
{
  /**
   * Fields a spreadsheet column can feed. nameIndex picks the localized label key
   * PersonalTab.Import.ColSel.<nameIndex>, which is both the checkbox text and the header text
   * that init matches for preselection. For example, EMAIL uses the label key ending in 16.
   */
  private enum Column {
    TYPE(0),
    DEP(1),
    FIO(2),
    POS(3),
    NUM(4),
    COMMENT(5),
    PHOTO(6),
    KEY_TYPE(7),
    KEY(8),
    START_TIME(9),
    EXPDATE(10),
    BADGE(11),
    ACCESS_OBJECT_START_TIME(12),
    ACCESS_OBJECT_END_TIME(13),
    RULES(14),
    PHONENUMBER(15),
    /**
     * EMAIL is the only constant whose isEnabled can be false. Without any of the three modules it
     * is left out of columns, so columns.indexOf(Column.EMAIL) is -1, and each use of it first
     * checks isEnabled.
     */
    EMAIL(16) {
      @Override
      boolean isEnabled() {
        return ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
               ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
               ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);};
      },
    AD_DOMAIN(17),
    AD_USER_DN(18),
    AD_ENABLED(19);

    public final int nameIndex;

    boolean isEnabled() {
      return true;
    }

    Column(int nameIndex) {
      this.nameIndex = nameIndex;
    }
  }
  /**
   * Enabled fields in declaration order. Position i here is also position i in dataChecks and
   * dataCols. Personal side parameters follow from offset columns.size(). Every lookup therefore
   * goes through columns.indexOf rather than the ordinal, because a disabled EMAIL shifts the
   * later fields down by one.
   */
  private final List<Column> columns;
  /**
   * Result of normalizeKey: the key as the sixteen-hex-digit text handed to Common.strToKey, and
   * the display format stored with it in CODEKEY_DISP_FORMAT.
   */
  private static class KeyAndDispFormat {
    public String key;
    public CodeKeyDispFormat dispFormat;
  }

  /**
   * One header cell of the sheet. index is the zero-based cell number used to read data cells.
   * toString shows it one-based in the selectors, so index 0 with title Name reads as (1) Name.
   */
  @Getter
  private static class TableColumn
  {
    protected int index;
    protected String  title;

    public TableColumn(int index, String title)
    {
      this.index = index;
      this.title = title;
    }

    @Override
    public String toString()
    {
      return "(" + (index+1) + ") " + title;
    }
  }

  /**
   * Read from Misc_ImportFastMode in init. When true, progress is refreshed only every 256 rows,
   * and new employees get neither default permissions nor default access entries.
   */
  private boolean fastMode = false;
  /**
   * Single-character delimiter field. Its text is saved back to configuration on import, and
   * rulesImport uses it as the set of separator characters for the rules cell.
   */
  protected FlexibleTextField split = null;
  protected File sourceFile = null;
  /**
   * The workbook, formatter, evaluator and sheet are set together by loadFile and cleared together
   * by closeWorkbook. Every cell read goes through dataFormatter with formulaEvaluator, so formula
   * cells yield their computed, formatted text.
   */
  protected Workbook workbook = null;
  protected DataFormatter dataFormatter = null;
  protected FormulaEvaluator formulaEvaluator = null;
  protected Sheet sheet = null;
  /**
   * Header cells of row 0, one per cell up to the row's last cell number. Every selector lists all
   * of them.
   */
  private TableColumn[] tableColumns = null;
  /**
   * Parallel arrays: entry i is the checkbox that enables a field and the selector that names its
   * source column. The row methods read a selector only after testing its checkbox.
   */
  protected JCheckBox[] dataChecks = null;
  protected FilterableComboBox[] dataCols = null;
  /**
   * Enabled only while the key field is selected. When ticked, an existing employee's extra keys
   * are deleted, and the imported key or expiry becomes the single, primary key data.
   */
  protected JCheckBox overwriteKeysCheckbox = null;
  protected JButton goButton, cancelButton;
  /**
   * Created on each import click. All row methods log into it and call
   * setCloseAfterCompletion(false) on any problem, so the log stays visible after the run.
   */
  private ImportProgressDialog progressDialog;
  /**
   * In-memory view of departments, employees and keys. It is loaded at the start of doImport and
   * updated after each write, so later rows see what earlier rows added.
   */
  private final ImportCache cache = new ImportCache();
  private final BadgesOverviewData badgesOverviewData = Database.getBadgeDataHolder();
  /**
   * Access rules looked up by trimmed name and kept across rows. A name found in neither spelling
   * is stored with a null value, so it is queried once and then reported on every row that uses
   * it.
   */
  private final Map<String, AccessRuleOverview> rulesMap = new HashMap<>();

  /**
   * The current employee, carried from a row with a name to the following rows with an empty name.
   * An empId below 1 means there is no current employee, and continuation rows are then ignored.
   * fio names the employee in the messages for those rows.
   */
  private int    empId = -1;
  private String fio   = "";
  private int    depId = -1;

  private static final UserDNFieldValidator userDNValidator = new UserDNFieldValidator();

  /**
   * Runs the import inside the progress dialog's processing hook. Any exception that escapes
   * doImport is logged and shown as an error instead of propagating, which also ends the row loop.
   */
  private class ImportProgressDialog extends ProgressDialog
  {
    public ImportProgressDialog(final JDialog owner)
    {
      super(owner, Common.getStr("PersonalTab.Import.Dialog.Title"));
      setCancelable(true, null);
      setCancelButtonText(Common.getStr("PersonalTab.Import.Dialog.Cancel"));
      setTextFieldVisible(true);
      setTextFieldTitle(Common.getStr("PersonalTab.Import.Dialog.LogTitle"));
      setCloseAfterCompletion(true);
    }
    @Override
    protected void progressProcess()
    {
      try {
        doImport();
      } catch (final Exception e) {
        Common.logException(e);
        Common.error(this, e.getMessage());
      }
    }
  }

  /**
   * Only builds the list of enabled fields. The controls and the workbook come from init, which
   * must run before the dialog is shown.
   */
  protected ImportFrame(JFrame owner)
  {
    super(owner, Common.getStr("PersonalTab.Import.Title"));
    columns = new ArrayList<>();
    columns.addAll(Arrays.stream(Column.values()).filter(Column::isEnabled).toList());
  }

  /**
   * Opens the workbook read-only with no password and takes its first sheet. It reports an error,
   * releases the workbook and returns false on a failed open, when the header row has no cells, or
   * when the sheet has fewer than two physical rows. On success it fills tableColumns from the
   * header row.
   */
  protected boolean loadFile(File xlsFile)
  {
    try {
      workbook = XSSFWorkbookFactory.create(xlsFile, null, true);
      dataFormatter = new DataFormatter();
      formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
      sheet = workbook.getSheetAt(0);
    }
    catch (final Exception e) {
      Common.error(this, Common.getStr("PersonalTab.Import.ErrorOpeningXls") + " " + e);
      Common.logException(e);
      closeWorkbook();
      return false;
    }
    // Row 0 must exist and is taken as the header row. Header cells are read as formatted text, so
    // a missing cell gives an empty title.
    int columnCount = sheet.getRow(0).getLastCellNum();
    // Physical rows count only rows present in the file, so one header plus at least one data row
    // is required. Rows absent in between are not counted.
    final int rowCount = sheet.getPhysicalNumberOfRows();
    if (columnCount < 1 || rowCount < 2) {
      Common.error(this, Common.getStr("PersonalTab.Import.NoDataInXlsSheet"));
      closeWorkbook();
      return false;
    }
    tableColumns = new TableColumn[columnCount];
    for (int i = 0; i < columnCount; i++) {
      final Cell cell = sheet.getRow(0).getCell(i);
      final String headerValue = getStringCellValue(cell);
      tableColumns[i] = new TableColumn(i, headerValue);
    }

    return true;
  }

  /**
   * Does nothing when no workbook is open. The references are dropped even if close fails, so
   * further cell reads need a new loadFile.
   */
  protected void closeWorkbook()
  {
    if (workbook != null) {
      try {
        workbook.close();
      }
      catch (final Exception e) {
        Common.error(this, e.getMessage());
      }
      workbook = null;
      dataFormatter = null;
      formulaEvaluator = null;
      sheet = null;
    }
  }

  /**
   * Builds the dialog: the file name on top, one checkbox and selector per field and side
   * parameter in a scroll pane, and the delimiter, overwrite option and buttons at the bottom. It
   * returns false only when the workbook cannot be loaded. y sums an estimated height in pixels
   * for the final window size.
   */
  protected boolean init(File xlsFile)
  {
    setLayout(new BorderLayout());

    int y = 3;
    final int border = 3;
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout());
    JPanel listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    JPanel bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    JPanel checkPanel = new JPanel();
    checkPanel.setLayout(new GridLayout(0,1, 0, border));
    JPanel comboPanel = new JPanel();
    comboPanel.setLayout(new GridLayout(0,1, 0, border));
    comboPanel.setBorder(new EmptyBorder(0, 0, 0, border));
    listPanel.add(checkPanel, BorderLayout.WEST);
    listPanel.add(comboPanel, BorderLayout.EAST);

    final JScrollPane scrollPane = new JScrollPane(listPanel);
    scrollPane.setBorder(new EmptyBorder(border,border,border,border));
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.getVerticalScrollBar().setUnitIncrement(20);
    y += 2*border;
    add(scrollPane, BorderLayout.CENTER);

    fastMode = Configuration.get().getValueBoolean("Misc_ImportFastMode");

    sourceFile = xlsFile;
    if (!loadFile(sourceFile)) {
      return false;
    }

    // Phone and directory fields stay in columns, but their controls are hidden unless one of
    // these modules is licensed or the AD_ENABLED global is 1.
    final boolean bPhoneIsAvailable = ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
            ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
            ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
    final boolean bADIsAvailable = Globals.get().getInt("AD_ENABLED") == 1;

    JPanel curFilePanel = new JPanel();
    curFilePanel.setLayout(new FlowLayout(FlowLayout.LEFT, border, border));
    y += border;
    JLabel xFileLabel = new JLabel(Common.getStr("PersonalTab.Import.File"));
    xFileLabel.setPreferredSize(new Dimension(110, 20));
    curFilePanel.add(xFileLabel);
    final JTextField xFileValLabel = new JTextField(xlsFile.toString());
    xFileValLabel.setEditable(false);
    curFilePanel.add(xFileValLabel);
    topPanel.add(curFilePanel, BorderLayout.NORTH);
    
    y += 20+border;
    // up (titles for tables)
    JPanel chooseColPanel = new JPanel();
    chooseColPanel.setLayout(new FlowLayout(FlowLayout.LEFT, border, border));
    y += border;
    JLabel xItemColLabel = new JLabel(Common.getStr("PersonalTab.Import.ColSel.ItemCol"));
    xItemColLabel.setPreferredSize(new Dimension(250, 20));
    chooseColPanel.add(xItemColLabel);
    JLabel xSelectorColLabel = new JLabel(Common.getStr("PersonalTab.Import.ColSel.SelectorCol"));
    xSelectorColLabel.setPreferredSize(new Dimension(250, 20));
    chooseColPanel.add(xSelectorColLabel);
    topPanel.add(chooseColPanel, BorderLayout.SOUTH);
    add(topPanel, BorderLayout.NORTH);
    y += 20+border;
    final Font f = xItemColLabel.getFont().deriveFont(Font.BOLD);
    xItemColLabel.setFont(f);
    xSelectorColLabel.setFont(f);

    // Shared by every checkbox. It re-enables each selector to match its checkbox, and enables the
    // overwrite option only while the key field is ticked.
    ActionListener xDataColActionListener = (event) -> {
      for (int i = 0; i < columns.size() + SideParamTypesHolder.get()
              .getParamCount(SideParamType.TableId.PERSONAL); i++) {
        dataCols[i].setEnabled(dataChecks[i].isSelected());
      }
      overwriteKeysCheckbox.setEnabled(dataChecks[columns.indexOf(Column.KEY)].isSelected());
    };

    // middle (tables)
    dataChecks = new JCheckBox[columns.size() + SideParamTypesHolder.get()
            .getParamCount(SideParamType.TableId.PERSONAL)];
    dataCols = new FilterableComboBox[columns.size() + SideParamTypesHolder.get()
            .getParamCount(SideParamType.TableId.PERSONAL)];
    for (int i = 0; i < columns.size(); i++) {
      final Column column = columns.get(i);
      // Hidden fields keep their checkbox and selector in the arrays, so the indexes line up, but
      // they are not added to the panels. A hidden checkbox can still be preselected below when a
      // header matches its label. This is why processEmpRow checks the module and AD_ENABLED flags
      // again before reading those fields.
      boolean enabled = (
              (column != Column.AD_USER_DN && column != Column.PHONENUMBER &&
                      column != Column.AD_DOMAIN && column != Column.AD_ENABLED) ||
              (bADIsAvailable && (column == Column.AD_USER_DN || column == Column.AD_DOMAIN || column == Column.AD_ENABLED)) ||
              (bPhoneIsAvailable && column == Column.PHONENUMBER)
      );
      final String colName = Common.getStr("PersonalTab.Import.ColSel." + column.nameIndex);
      JCheckBox checkBox = new JCheckBox(colName);
      dataChecks[i] = checkBox;
      checkBox.setPreferredSize(new Dimension(240, 20));
      if (enabled) {
        checkPanel.add(checkBox);
      }
      checkBox.addActionListener(xDataColActionListener);

      FilterableComboBox comboBox = new FilterableComboBox();
      dataCols[i] = comboBox;
      comboBox.setPreferredSize(new Dimension(300, 20));
      if (enabled) {
        comboPanel.add(comboBox);
      }

      // Preselection: the field is ticked and its selector set when a header equals the localized
      // label exactly. If several headers match, the last one wins. With no match, the selector
      // stays disabled until its checkbox is ticked.
      int defaultSelectedIdx = -1;
      for (int j = 0; j < tableColumns.length; j++) {
        comboBox.addItem(tableColumns[j]);
        if (colName.equals(tableColumns[j].getTitle())) {
          defaultSelectedIdx = j;
        }
      }
      if (defaultSelectedIdx != -1) {
        checkBox.setSelected(true);
        comboBox.setSelectedIndex(defaultSelectedIdx);
      }
      comboBox.setEnabled(defaultSelectedIdx != -1);
    }
    y += border;
    // Side parameters get the same treatment, matched by their own names. They are stored from
    // offset columns.size() and are never hidden.
    List<SideParamType> sideparams = SideParamTypesHolder
            .get().getParamsInOrder(SideParamType.TableId.PERSONAL);
    for (int i = 0; i < sideparams.size(); i++) {
      final String colName = sideparams.get(i).getName();
      JCheckBox checkBox = new JCheckBox(colName);
      dataChecks[i + columns.size()] = checkBox;
      checkBox.setPreferredSize(new Dimension(240, 20));
      checkPanel.add(checkBox);
      checkBox.addActionListener(xDataColActionListener);

      FilterableComboBox comboBox = new FilterableComboBox();
      dataCols[i + columns.size()] = comboBox;
      comboBox.setPreferredSize(new Dimension(300, 20));
      comboPanel.add(comboBox);

      int defaultSelectedIdx = -1;
      for (int j = 0; j < tableColumns.length; j++) {
        comboBox.addItem(tableColumns[j]);
        if (colName.equals(tableColumns[j].getTitle())) {
          defaultSelectedIdx = j;
        }
      }
      if (defaultSelectedIdx != -1) {
        checkBox.setSelected(true);
        comboBox.setSelectedIndex(defaultSelectedIdx);
      }
      comboBox.setEnabled(defaultSelectedIdx != -1);
    }

    // Each row of controls is estimated at 20 pixels plus the gap. The list panel gets exactly
    // that height, so the scroll pane scrolls when the list is taller than the space left in the
    // dialog.
    y += (20+border)*(columns.size() + SideParamTypesHolder
            .get().getParamCount(SideParamType.TableId.PERSONAL)) + border;
    listPanel.setPreferredSize(new Dimension(550, (20+border)*(columns.size() + SideParamTypesHolder
            .get().getParamCount(SideParamType.TableId.PERSONAL))));

    // down (import param)
    JPanel paramPanel = new JPanel();
    paramPanel.setLayout(new FlowLayout(FlowLayout.LEFT, border, border));
    y += border;
    final JLabel delimiter = new JLabel(Common.getStr("PersonalTab.Import.Param.Delimiter"));
    paramPanel.add(delimiter);

    // A one-position mask keeps the delimiter to a single character. Its placeholder is the first
    // character of Personal.Import.DepsDelimiter, or a comma when that setting is absent, so the
    // field shows the delimiter before the user types.
    MaskFormatter splitFormatter = null;
    char depSplitter = ',';
    final String configStr = Configuration.get().getValue("Personal.Import.DepsDelimiter");
    if (configStr != null) {
      depSplitter = configStr.charAt(0);
    }
    try {
      splitFormatter = new MaskFormatter("*");
      splitFormatter.setPlaceholderCharacter(depSplitter);
    }
    catch (final Exception e) {
      Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + e);
    }
    split = new FlexibleTextField(splitFormatter);
    split.setFont(f);
    split.setCycleSelectionMode(true);
    split.setGainedFocusSelectionMode(true);
    split.setPreferredSize(new Dimension(20, 20));
    paramPanel.add(split);
    bottomPanel.add(paramPanel, BorderLayout.NORTH);
    y += 20+border;

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, border, border));
    y += border;
    JPanel preferencesPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    final String text = Common.getStr("PersonalTab.Import.Param.OverwriteKeys");
    overwriteKeysCheckbox = new JCheckBox(text);
    overwriteKeysCheckbox.setToolTipText(text);
    overwriteKeysCheckbox.setVerticalAlignment(SwingConstants.CENTER);
    HelpButton hb = new HelpButton(Common.getStr("PersonalTab.Import.Param.OverwriteKeysHint"));
    hb.setToolTipText(Common.getStr("PersonalTab.Import.Param.OverwriteKeysHint"));
    preferencesPanel.add(overwriteKeysCheckbox);
    preferencesPanel.add(hb);
    bottomPanel.add(preferencesPanel, BorderLayout.CENTER);

    goButton = new JButton(Common.getStr("PersonalTab.Import.Go"));
    buttonPanel.add(goButton);
    goButton.addActionListener(event -> onImportClick());
    cancelButton = new JButton(Common.getStr("PersonalTab.Import.Cancel"));
    buttonPanel.add(cancelButton);
    // Both buttons get the larger of the two minimum widths and heights, so they are the same
    // size.
    int preferredButtonWidth = Math.max(goButton.getMinimumSize().width, cancelButton.getMinimumSize().width);
    int preferredButtonHeight = Math.max(goButton.getMinimumSize().height, cancelButton.getMinimumSize().height);
    goButton.setPreferredSize(new Dimension(preferredButtonWidth, preferredButtonHeight));
    cancelButton.setPreferredSize(new Dimension(preferredButtonWidth, preferredButtonHeight));
    cancelButton.addActionListener(event -> onCancelClick());
    bottomPanel.add(buttonPanel, BorderLayout.EAST);

    add(bottomPanel, BorderLayout.SOUTH);
    
    y += 30+border;
    y += 30;
    // If the estimate is taller than the main window, the dialog takes the main window's height
    // and the list scrolls. The selector title then gets a left inset of 11 pixels instead of 25.
    if (y > Objects.requireNonNull(MainWindow.get()).getHeight()) {
      setSize(new Dimension(600, Objects.requireNonNull(MainWindow.get()).getHeight()));
      xSelectorColLabel.setBorder(new EmptyBorder(0, 11, 0, 0));
    }
    else {
      setSize(new Dimension(600, y));
      xSelectorColLabel.setBorder(new EmptyBorder(0, 25, 0, 0));
    }
    setResizable(false);
    // Centres the dialog on the main window, using half of its fixed 600-pixel width and half of
    // its final height.
    setLocation(
      Objects.requireNonNull(MainWindow.get()).getX() + Objects.requireNonNull(MainWindow.get()).getWidth()/2 - 300, Objects.requireNonNull(MainWindow.get()).getY() + Objects.requireNonNull(MainWindow.get()).getHeight()/2 - getHeight()/2);

    return true;
  }

  /**
   * Shows a prepared dialog for one file and releases the workbook once setVisible returns. When
   * init fails, the dialog is never shown. The result says whether the dialog was shown, not
   * whether anything was imported.
   */
  private static boolean execute(final JFrame owner, final File file)
  {
    final ImportFrame instance = new ImportFrame(owner);
    if (instance.init(file)) {
      instance.setVisible(true);
      instance.closeWorkbook();
      return true;
    }
    else {
      instance.closeWorkbook();
      return false;
    }
  }

  /**
   * Entry point. It asks for an xls or xlsx file, remembers the last folder under the key
   * ImportFrame.execute.LastDir, and returns false if the chooser is not approved.
   */
  public static boolean execute(final JFrame owner)
  {
    final ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("PersonalTab.Import.ExcelFilesDesc"));
    xFilter.addExtension("xls");
    xFilter.addExtension("xlsx");
    final KeepPathFileChooser xFileChooser = new KeepPathFileChooser("ImportFrame.execute.LastDir");
    xFileChooser.setFileFilter(xFilter);
    final int result = xFileChooser.showOpenDialog(owner);
    if (result != JFileChooser.APPROVE_OPTION) return false;
    final File file = xFileChooser.getSelectedFile();
    return execute(owner, file);
  }

  /**
   * Checks the settings before starting. A name column is required, and a start-time column needs
   * an expiry column. A delimiter that is a letter, digit or whitespace needs confirmation. It
   * then stores the delimiter, starts the progress dialog and disposes of this dialog.
   */
  protected void onImportClick()
  {
    if (!dataChecks[columns.indexOf(Column.FIO)].isSelected()) {
      Common.error(MainWindow.get(), Common.getStr("PersonalTab.Import.FIOMustBeSelected"));
      return;
    }
    if (dataChecks[columns.indexOf(Column.START_TIME)].isSelected() && !dataChecks[columns.indexOf(Column.EXPDATE)].isSelected()) {
      Common.error(MainWindow.get(), Common.getStr("PersonalTab.Import.EXPDATEMustBeSelected"));
      return;
    }
    // The mask keeps the text at one character, so charAt(0) reads the delimiter. The Character
    // checks decide whether it could clash with ordinary text in a cell.
    final char splitter = split.getText().charAt(0);
    if ((Character.isLetterOrDigit(splitter) || Character.isWhitespace(splitter)) &&
      !Common.askConfirm(MainWindow.get(), Common.getStr("PersonalTab.Import.Param.Warning.Text"), Common.getStr("PersonalTab.Import.Param.Warning.Title")))
    {
      return;
    }
    Configuration.get().setValue("Personal.Import.DepsDelimiter", split.getText());
    progressDialog = new ImportProgressDialog(this);
    progressDialog.start();
    dispose();
  }

  protected void onCancelClick()
  {
    dispose();
  }

  /**
   * Formats any cell as the user sees it in the spreadsheet, evaluating formulas first. A missing
   * cell gives an empty string, so callers test isEmpty rather than null.
   */
  private String getStringCellValue(Cell cell)
  {
    return dataFormatter.formatCellValue(cell, formulaEvaluator);
  }

  /**
   * Drops the current employee, so following rows with an empty name are skipped until the next
   * named row.
   */
  private void clearCurrentEmpId()
  {
    empId = -1;
  }

  /**
   * Handles one data row and returns false only to stop the whole import. A missing row is
   * skipped. A non-empty name starts a new current employee through processEmpRow. An empty name
   * makes the row a continuation that adds a key to the current employee; it is ignored when there
   * is no current employee or no key column.
   */
  protected boolean processRow(int rowIndex)
  {
    // Empty Row
    if (sheet.getRow(rowIndex) == null) {
      return true;
    }
    // Any exception while reading the name cell counts as an empty name, so the row is treated as
    // a continuation row.
    String FIO;
    TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.FIO)].getSelectedItem();
    try {
      Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
      FIO = getStringCellValue(cell);
    }
    catch (final Exception ignored) { FIO = ""; }
    if (!FIO.isEmpty()) {
      fio = FIO;
      PersonalDataItem.EmpType empType = PersonalDataItem.EmpType.EMP;
      // Without a type column, every named row is a regular employee.
      if (!dataChecks[columns.indexOf(Column.TYPE)].isSelected()) {
        return processEmpRow(rowIndex, FIO, empType);
      }
      // The type cell must equal a localized type name. The QR test does not depend on val, so any
      // of the three QR spellings is caught on the first pass and mapped to QR_CODE. That type,
      // like an unknown text, is logged and clears the current employee, so its continuation rows
      // are skipped too.
      empType = null;
      column = (TableColumn) dataCols[columns.indexOf(Column.TYPE)].getSelectedItem();
      Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
      String empTypeStr = getStringCellValue(cell);
      for (PersonalDataItem.EmpType val : PersonalDataItem.EmpType.values()) {
        if (empTypeStr.equals(Common.getStr("PersonalTab.PersonalEmpTypes.Object." + val)) &&
                !empTypeStr.equals(Common.getStr("PersonalTab.PersonalEmpTypes.Object.QR_CODE"))) {
          empType = val;
          break;
        }
        if (empTypeStr.equals(Common.getStr("PersonalTab.Title.QrRoot")) ||
                empTypeStr.equals(Common.getStr("PersonalTab.PersonalEmpTypes.Object.QR_CODE")) ||
                empTypeStr.equals(Common.getStr("PersonalTab.PersonalEmpTypes.Object.QR_CODE.WithDash"))) {
          empType = PersonalDataItem.EmpType.QR_CODE;
          break;
        }
      }
      if (empType == null) {
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongEmpType", FIO, empTypeStr));
        progressDialog.setCloseAfterCompletion(false);
        clearCurrentEmpId();
        return true;
      }
      if (empType == PersonalDataItem.EmpType.QR_CODE) {
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongEmpType.QRCode", FIO, empType));
        progressDialog.setCloseAfterCompletion(false);
        clearCurrentEmpId();
        return true;
      }
      return processEmpRow(rowIndex, FIO, empType);
    }

    // Continuation row: a key needs a current employee and a selected key column. An empty key
    // cell is skipped.
    if (empId < 1) return true;
    if (!dataChecks[columns.indexOf(Column.KEY)].isSelected()) {
      return true;
    }
    column = (TableColumn)dataCols[columns.indexOf(Column.KEY)].getSelectedItem();
    Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
    final String keyAndDispFormatStr = getStringCellValue(cell);
    if (keyAndDispFormatStr.isEmpty()) {
      return true;
    }
    // The key type defaults to CARD. With a type column, an empty type cell skips the row and an
    // unknown type is logged. Neither clears the current employee.
    KeyType keyType = KeyType.CARD;
    if (dataChecks[columns.indexOf(Column.KEY_TYPE)].isSelected()) {
      column = (TableColumn) dataCols[columns.indexOf(Column.KEY_TYPE)].getSelectedItem();
      cell = sheet.getRow(rowIndex).getCell(column.getIndex());
      String keyTypeStr = getStringCellValue(cell);
      if (keyTypeStr.isEmpty()) {
        return true;
      }
      try {
        keyType = KeyType.parseFromLocalizedString(keyTypeStr);
      } catch (IllegalArgumentException e) {
        Common.logException(e);
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongKeyType", fio, keyTypeStr));
        progressDialog.setCloseAfterCompletion(false);
        return true;
      }
    }
    // normalizeKey returns null when the text fits no form accepted for the type. The row is then
    // logged and nothing is written.
    final KeyAndDispFormat keyAndDispFormat = normalizeKey(keyAndDispFormatStr, keyType);
    if (keyAndDispFormat == null) {
      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongKeyFormat",
              fio, keyType.toString(), keyAndDispFormatStr));
      progressDialog.setCloseAfterCompletion(false);
      keyType = replacePinWithCard(keyType);
      return true;
    }
    final String keyStr = keyAndDispFormat.key;
    final CodeKeyDispFormat keyFormat = keyAndDispFormat.dispFormat;
    return processKeyRow(rowIndex, keyStr, keyFormat, keyType);
  }

  /**
   * Creates the employee named on this row, or updates it when the department already holds an
   * employee of that name and type. The department must resolve and be editable by the current
   * user; otherwise the current employee is cleared. It returns false only when adding would
   * exceed the licensed employee count. Every other problem is logged and the row counts as
   * handled.
   */
  protected boolean processEmpRow(int rowIndex, String FIO, PersonalDataItem.EmpType empType) {
    String dep = "";
    if (dataChecks[columns.indexOf(Column.DEP)].isSelected()) {
      TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.DEP)].getSelectedItem();
      Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
      dep = getStringCellValue(cell);
    }
    // An empty department text is passed as is, and the permission message then names the root of
    // the personal tree. A result of -1 means the department could not be resolved.
    depId = cache.getDep(dep, false, progressDialog);
    if (depId == -1) {
      clearCurrentEmpId();
      return true;
    }

    // Permission is checked per department, before any lookup or write. empId is cleared here, so
    // later continuation rows are ignored.
    if (!ActiveUser.getUser().canEditPersonalDataItem(depId)) {
      String logDep = dep.isEmpty() ? Database.getPersonalDataHolder().getObjectRoot().name : dep;
      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToUpdateEmpDueToDepRest", FIO, logDep));
      progressDialog.setCloseAfterCompletion(false);
      clearCurrentEmpId();
      return true;
    }

    // The lookup uses the in-memory cache by department, exact name and type, not the database. A
    // result below 1 means there is no such employee, so a new one is created.
    empId = cache.findEmp(depId, FIO, empType);
    if (empId < 1) {
      // The timestamp is quoted here because it is pasted straight into the INSERT as CREATEDTIME,
      // and as CODEKEYTIME when a key is kept.
      final String now = "'" + Common.formatDatetime(new Date()) + "'";
      String num = "";
      if (dataChecks[columns.indexOf(Column.NUM)].isSelected()) {
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.NUM)].getSelectedItem();
        Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
        num = getStringCellValue(cell);
      }
      String pos = "";
      if (dataChecks[columns.indexOf(Column.POS)].isSelected()) {
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.POS)].getSelectedItem();
        Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
        pos = getStringCellValue(cell);
      }
      // Defaults for an employee without a key: CARD type, no key bytes, W26 format and a NULL key
      // time. They are replaced only when the key text parses and the key is not already held by
      // an employee in the cache. Otherwise the employee is still created, without a key, and the
      // problem is logged.
      KeyType keyType = KeyType.CARD;
      byte[] keyBytes = null;
      CodeKeyDispFormat keyFormat = CodeKeyDispFormat.W26;
      String codekeyTime = "NULL";
      if (dataChecks[columns.indexOf(Column.KEY)].isSelected()) {
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.KEY)].getSelectedItem();
        Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
        String keyAndDispFormatStr = getStringCellValue(cell);
        if (dataChecks[columns.indexOf(Column.KEY_TYPE)].isSelected()) {
          column = (TableColumn) dataCols[columns.indexOf(Column.KEY_TYPE)].getSelectedItem();
          cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String keyTypeStr = getStringCellValue(cell);
          try {
            keyType = KeyType.parseFromLocalizedString(keyTypeStr);
          } catch (IllegalArgumentException e) {
            Common.logException(e);
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongKeyType", FIO, keyTypeStr));
            progressDialog.setCloseAfterCompletion(false);
            keyType = null;
          }
        }
        if (keyType != null) {
          final KeyAndDispFormat keyAndDispFormat = normalizeKey(keyAndDispFormatStr, keyType);
          if (keyAndDispFormat == null) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongKeyFormat",
                    FIO, keyType.toString(), keyAndDispFormatStr));
            progressDialog.setCloseAfterCompletion(false);
            keyType = replacePinWithCard(keyType);
          } else {
            final byte[] keyBytesTmp = Common.strToKey(keyAndDispFormat.key);
            if (Common.isKeyCorrect(keyBytesTmp) && cache.findEmp(keyBytesTmp) > 0) {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyAlreadyAvail") + " " + FIO);
              progressDialog.setCloseAfterCompletion(false);
              keyType = replacePinWithCard(keyType);
            } else {
              keyBytes = keyBytesTmp;
              keyFormat = keyAndDispFormat.dispFormat;
              codekeyTime = now;
            }
          }
        }
      }
      // Key dates are read only when a key is kept. Without a start-time column, the start is
      // derived from the expiry as the earlier of the expiry and now. An unreadable expiry is only
      // logged, and the key is kept without one. A start-time or range problem sets keySaveError,
      // which drops the key and its dates but still creates the employee.
      Date expDate = null;
      Date startTime = null;
      boolean keySaveError = false;
      boolean replaceStartTime = dataChecks[columns.indexOf(Column.START_TIME)].isSelected();
      if (dataChecks[columns.indexOf(Column.EXPDATE)].isSelected() && keyBytes != null) {
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.EXPDATE)].getSelectedItem();
        Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
        String expDateStr = getStringCellValue(cell);

        if (!expDateStr.isEmpty()) {
          expDate = cellToDate(cell);
          startTime = setStartTimeByExpTime(expDate);
          if (expDate == null) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongExpDateFormat", FIO, expDateStr));
            progressDialog.setCloseAfterCompletion(false);
          } else if (expDate.before(startTime) && !replaceStartTime) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForExp", fio));
            keySaveError = true;
          }
        }
        // A selected start-time column replaces the derived start. An empty or unreadable cell, or
        // an expiry before the start, drops the key.
        if (dataChecks[columns.indexOf(Column.START_TIME)].isSelected()){
          column = (TableColumn) dataCols[columns.indexOf(Column.START_TIME)].getSelectedItem();
          cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String startTimeStr = getStringCellValue(cell);
          startTime = cellToDate(cell);
          if (startTime == null) {
            if (startTimeStr.isEmpty()) {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyStartTime", FIO));
            } else{
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongStartTimeFormat",FIO,startTimeStr));
            }
            keySaveError = true;
          } else if (expDate != null && expDate.before(startTime)) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForStart", FIO));
            keySaveError = true;
          }
        }
        if (keySaveError) {
          keyBytes = null;
          startTime = null;
          expDate = null;
          codekeyTime = "NULL";
          keyFormat = CodeKeyDispFormat.W26;
          keyType = KeyType.CARD;
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported"));
          progressDialog.setCloseAfterCompletion(false);
        }
      }
      // A literal backslash followed by n in the comment cell becomes a line break.
      String desc = "";
      if (dataChecks[columns.indexOf(Column.COMMENT)].isSelected()) {
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.COMMENT)].getSelectedItem();
        Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
        desc = getStringCellValue(cell).replace("\\n", "\n");
      }
      // Badge 1 is the default. An empty cell, the default badge's localized name or an unknown
      // name keeps it; only the unknown name is logged. A known badge is used only when its ID is
      // above 1.
      int badgeId = 1;
      if (dataChecks[columns.indexOf(Column.BADGE)].isSelected()){
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.BADGE)].getSelectedItem();
        Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
        String badgeName = getStringCellValue(cell);
        if (!badgeName.isEmpty() && !Common.getStr("Badges.base.DefaultBadgeName").equals(badgeName)){
          final BadgesOverviewData.BadgeOverviewData badge = badgesOverviewData.getByName(badgeName);
          if (badge == null) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.UnknownBadge") + " " + badgeName);
            progressDialog.setCloseAfterCompletion(false);
          } else if (badge.getId() > 1) {
            badgeId = badge.getId();
          }
        }
      }

      // Phone and directory fields are read only when their module or the AD_ENABLED flag is on,
      // because their hidden checkboxes may still be ticked by header matching.
      String targetNumber = "";
      if (dataChecks[columns.indexOf(Column.PHONENUMBER)].isSelected() && (
              ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
                      ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
                      ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL))) {
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.PHONENUMBER)].getSelectedItem();
        Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
        targetNumber = getStringCellValue(cell);
      }

      // Directory defaults are an empty DN, domain ID 0 and disabled. An invalid DN or an unknown
      // domain name is logged and left at its default, and the employee is still created.
      String adUserDN = "";
      int adDomainId = 0;
      boolean adEnabled = false;

      if (Globals.get().getInt("AD_ENABLED") == 1) {
        if (dataChecks[columns.indexOf(Column.AD_USER_DN)].isSelected()) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.AD_USER_DN)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          adUserDN = getStringCellValue(cell);
          if (!userDNValidator.validate(adUserDN)) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongUserDN", FIO, adUserDN));
            progressDialog.setCloseAfterCompletion(false);
            adUserDN = "";
          }
        }

        if (dataChecks[columns.indexOf(Column.AD_DOMAIN)].isSelected()) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.AD_DOMAIN)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String domainName = getStringCellValue(cell);
          if (!domainName.isEmpty()) {
            DomainDataItem domain = DomainDataHolder.get().getDomainByName(domainName);
            if (domain != null) {
              adDomainId = domain.getId();
            } else {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongAdDomain", domainName, FIO));
              progressDialog.setCloseAfterCompletion(false);
            }
          }
        }

        if (dataChecks[columns.indexOf(Column.AD_ENABLED)].isSelected()) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.AD_ENABLED)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          // The text is lower-cased before comparing, so 1, 0 and the localized yes or no words
          // match in any case. Any other text is logged and leaves the flag false.
          String adEnabledStr = getStringCellValue(cell).toLowerCase();
          if (!adEnabledStr.isEmpty()) {
            if ("1".equals(adEnabledStr) || Common.getStr("common.yes").toLowerCase().equals(adEnabledStr)) {
              adEnabled = true;
            } else if ("0".equals(adEnabledStr) || Common.getStr("common.no").toLowerCase().equals(adEnabledStr)) {
              adEnabled = false;
            } else {
              String colName = Common.getStr("PersonalTab.Import.ColSel." + Column.AD_ENABLED.nameIndex);
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidValueInColumn", adEnabledStr, colName));
              progressDialog.setCloseAfterCompletion(false);
            }
          }
        }
      }

      String email = "";
      // EMAIL's index is -1 when the field is disabled, so isEnabled is tested before the arrays
      // are indexed.
      if (Column.EMAIL.isEnabled() && dataChecks[columns.indexOf(Column.EMAIL)].isSelected()) {
        TableColumn column = (TableColumn)dataCols[columns.indexOf(Column.EMAIL)].getSelectedItem();
        Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
        email = getStringCellValue(cell);
      }

      // By default the access period starts now and has no end. A selected start column replaces
      // the start, and an empty or unreadable start cell means the employee is not imported at
      // all. A bad end cell is only logged, leaving no end. An end before the start rejects the
      // employee, and the message names whichever bound came from the sheet.
      Date accessObjectStartTime = new java.sql.Date((new Date()).getTime());
      Date accessObjectEndTime = null;

      boolean replaceAccessStartTime = dataChecks[columns.indexOf(Column.ACCESS_OBJECT_START_TIME)].isSelected();
      boolean empSaveError = false;

      if (replaceAccessStartTime) {
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.ACCESS_OBJECT_START_TIME)].getSelectedItem();
        Cell xLCell = sheet.getRow(rowIndex).getCell(column.getIndex());
        String accessObjectStartTimeStr = getStringCellValue(xLCell);
        accessObjectStartTime = cellToDate(xLCell);
        if (accessObjectStartTime == null) {
          if (accessObjectStartTimeStr.isEmpty()) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyAccessObjectStartTime", fio));
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongAccessObjectStartTimeFormat", fio, accessObjectStartTimeStr));
          }
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmpNotImported"));
          empSaveError = true;
          progressDialog.setCloseAfterCompletion(false);
        }
      }
      if (dataChecks[columns.indexOf(Column.ACCESS_OBJECT_END_TIME)].isSelected()) {
        TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.ACCESS_OBJECT_END_TIME)].getSelectedItem();
        Cell xLCell = sheet.getRow(rowIndex).getCell(column.getIndex());
        String accessObjectEndTimeStr = getStringCellValue(xLCell);
        accessObjectEndTime = cellToDate(xLCell);
        if (accessObjectEndTime == null) {
          if (accessObjectEndTimeStr.isEmpty()) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyAccessObjectEndTime", fio));
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongAccessObjectEndTimeFormat", fio, accessObjectEndTimeStr));
          }
          progressDialog.setCloseAfterCompletion(false);
        }
        else if (accessObjectStartTime != null && accessObjectStartTime.after(accessObjectEndTime)) {
          if (replaceAccessStartTime) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForAccessObjectStartTime", fio));
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForAccessObjectEndTime", fio) + " " + Common.getStr("PersonalTab.Import.Dialog.CurrentDateWasTaken"));
          }
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmpNotImported"));
          empSaveError = true;
          progressDialog.setCloseAfterCompletion(false);
        }
      }

      // Licence check before each insert: the count from the cache plus the new employee must not
      // exceed EMP_COUNT. With a limit of 100 and 100 counted, 101 > 100 stops the whole import by
      // returning false. Rows already processed stay imported.
      long dbObjectsCount = cache.getEmpsWithKeysCount();
      if (dbObjectsCount + 1 > ModuleManager.get().getInt(LicenceField.EMP_COUNT)) {
        progressDialog.addLogLine(FIO + ": " + Common.getStr("PersonalTab.EmpLimitationExceeded.Server"));
        progressDialog.setCloseAfterCompletion(false);
        return false;
      } else if (!empSaveError) {
        SqlConnection sqlConnection = null;
        String expTimeStr = formatTimeString(expDate);
        String startTimeStr = formatTimeString(startTime);
        String accessObjectStartTimeStr = formatTimeString(accessObjectStartTime);
        String accessObjectEndTimeStr = formatTimeString(accessObjectEndTime);
        try {
          // Values go into the query in three ways. Numbers, enum names and the quoted timestamp
          // are concatenated. The four dates are inserted through String.format as quoted literals
          // or NULL. Seven texts and the key bytes are bound to the question marks in the order
          // name, number, position, key, comment, phone, DN and email.
          String query = "INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,STATUS," +
                  "CREATEDTIME,TABID,POS,EXPTIME,CODEKEY,CODEKEYTIME,CODEKEY_DISP_FORMAT,KEY_TYPE," +
                  "DESCRIPTION,BADGE,SMS_TARGETNUMBER,AD_USER_DN,AD_DOMAIN_ID,AD_ENABLED,EMAIL,START_TIME," +
                  "ACCESS_OBJECT_START_TIME, ACCESS_OBJECT_END_TIME) VALUES (" + depId + ",'EMP','" +
                  empType.toString() + "',?,'AVAILABLE'," + now + ",?,?,%s,?," + codekeyTime + ",'" + keyFormat.name() +
                  "','" + keyType.name() + "',?," + badgeId + ",?,?," + adDomainId + "," + (adEnabled ? 1 : 0) +
                  ",?,%s,%s,%s)";
          sqlConnection = SqlPool.alloc();
          sqlConnection.update(String.format(query, expTimeStr, startTimeStr, accessObjectStartTimeStr, accessObjectEndTimeStr),
                  FIO, num, pos, keyBytes, desc, targetNumber, adUserDN, email);
          // The new row's ID becomes the current employee, so continuation rows attach their keys
          // to it. It is mirrored into the cache with its key and a creation date of now.
          empId = sqlConnection.queryLastAutoId("PERSONAL");

          cache.addEmp(empId, depId, FIO, empType, keyType, keyBytes, startTime, new java.sql.Date(new Date().getTime()));

          // Any exception from these follow-up writes is reported as a failed add and clears the
          // current employee, while the PERSONAL row inserted above stays.
          if (!pos.isEmpty()) PositionsListHelper.addPositions(sqlConnection, Collections.singletonList(pos));
          sideParamImport(sqlConnection, rowIndex, empId, FIO);
          // Default permissions and default access entries are skipped in fast mode.
          if (!fastMode) {
            EmpTools.setDefaultPermissions(empId, depId);
          }
          if (dataChecks[columns.indexOf(Column.RULES)].isSelected()) {
            rulesImport(sqlConnection, rowIndex, empId, FIO);
          }
          if (!fastMode) cache.createDefaultAccsForNewEmp(empId);
        }
        catch (final Exception e) {
          Common.logException(e);
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToAddEmp") + " " + FIO);
          progressDialog.setCloseAfterCompletion(false);
          clearCurrentEmpId();
          return true;
        } finally {
          SqlPool.release(sqlConnection);
        }
        // The photo is stored after the pooled connection is released, because setEmpPhoto
        // allocates its own connections. A photo problem is logged without undoing the employee.
        if (dataChecks[columns.indexOf(Column.PHOTO)].isSelected()) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.PHOTO)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String photoRelFile = getStringCellValue(cell);
          if (!photoRelFile.isEmpty()) {
            setEmpPhoto(empId, photoRelFile);
          }
        }
        UserLog.logEmp(empId, Common.getStr("UserLog.personaltab.xlsimport.empCreated"));
        return true;
      }
    } else {
      // Update path for an existing employee. Number, position, comment, badge, phone, directory
      // fields, email and the access period are written WHERE TYPE='EMP' with the department and
      // name, not the ID. Key dates, keys, side parameters, rules and the photo use empId. Any
      // exception is logged as an update error for this employee, and the import continues.
      SqlConnection sqlConnection = null;
      try {
        sqlConnection = SqlPool.alloc();
        if (dataChecks[columns.indexOf(Column.NUM)].isSelected()) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.NUM)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String value = getStringCellValue(cell);
          sqlConnection.update("UPDATE PERSONAL SET TABID=? " +
                          "WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?",
                  value, FIO);
        }
        if (dataChecks[columns.indexOf(Column.POS)].isSelected()) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.POS)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String value = getStringCellValue(cell);
          sqlConnection.update("UPDATE PERSONAL SET POS=? " +
                          "WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?",
                  value, FIO);
          // Non-empty positions are also added to the shared positions list, as on the create
          // path.
          if (value != null && !value.isEmpty())
            PositionsListHelper.addPositions(sqlConnection, Collections.singletonList(value));
        }
        // An expiry without a key column updates the dates of the keys the employee already has.
        if (dataChecks[columns.indexOf(Column.EXPDATE)].isSelected() && !dataChecks[columns.indexOf(Column.KEY)].isSelected()) {
          boolean replaceStartTime = dataChecks[columns.indexOf(Column.START_TIME)].isSelected();
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.EXPDATE)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String expDateStr = getStringCellValue(cell);
          Date expDate = cellToDate(cell);
          // The start is derived from the expiry: an expiry already past becomes its own start,
          // and a future one starts now. A start-time column overrides this.
          Date startTime = setStartTimeByExpTime(expDate);
          if (expDate == null) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongExpDateFormat", FIO, expDateStr));
            progressDialog.setCloseAfterCompletion(false);
          }
          if (replaceStartTime){
            column =(TableColumn) dataCols[columns.indexOf(Column.START_TIME)].getSelectedItem();
            cell = sheet.getRow(rowIndex).getCell(column.getIndex());
            var startTimeStr = getStringCellValue(cell);
            startTime = cellToDate(cell);
            if (startTime == null) {
              if (startTimeStr.isEmpty()) {
                progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyStartTime", FIO));
              } else {
                progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongStartTimeFormat", FIO, startTimeStr));
              }
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported", FIO));
              progressDialog.setCloseAfterCompletion(false);
            } else if (expDate != null && expDate.before(startTime)) {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForStart", FIO));
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported", FIO));
              progressDialog.setCloseAfterCompletion(false);
            }
          }
          // Both dates are formatted before the check, and a null value becomes NULL.
          var expTimeStr = formatTimeString(expDate);
          var startTimeStr = formatTimeString(startTime);

          // Writes nothing when a selected start time failed, or when the expiry is missing or not
          // after the start. A null startTime when the expiry is set cannot happen here, because it
          // is derived from the expiry.
          if ((!replaceStartTime || startTime != null) &&
                  (expDate != null && expDate.after(startTime))) {
            // With overwrite, all extra keys are deleted and the primary key is reset to what
            // Common.strToKey returns for empty text, with CARD type, W26 format and the new
            // dates. The cache is rebuilt to match. Without overwrite, the new dates are written
            // to the primary key and to every extra key of the employee.
            if (overwriteKeysCheckbox.isSelected()) {
              KeyType keyType = KeyType.CARD;
              CodeKeyDispFormat keyFormat = CodeKeyDispFormat.W26;
              byte[] keyBytes = Common.strToKey("");
              java.sql.Date date = new java.sql.Date(new Date().getTime());
              sqlConnection.update("DELETE FROM PERSONAL_KEYS WHERE EMP_ID=?", empId);
              sqlConnection.update(String.format("UPDATE PERSONAL SET CODEKEY=?,CODEKEY_DISP_FORMAT=?,KEY_TYPE='%s',CODEKEYTIME=?,EXPTIME=%s," +
                      "START_TIME=%s WHERE ID=?", keyType.name(), expTimeStr, startTimeStr),
                      keyBytes, keyFormat.name(), date, empId);
              cache.deleteAllKeys(empId);
              cache.addKey(empId, keyType, keyBytes, true, startTime, date);
            } else {
              sqlConnection.update(String.format("UPDATE PERSONAL SET EXPTIME=%s,START_TIME=%s WHERE ID=?", expTimeStr, startTimeStr), empId);
              sqlConnection.update(String.format("UPDATE PERSONAL_KEYS SET EXPTIME=%s,START_TIME=%s WHERE EMP_ID=?", expTimeStr, startTimeStr), empId);
            }
          }
        }
        else if (dataChecks[columns.indexOf(Column.KEY)].isSelected()) {
          // Key column on an existing employee. The key type and text are parsed as on the create
          // path. A parse failure is logged and nothing is written for the key, but the fields
          // after this block are still updated.
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.KEY)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          final String keyAndDispFormatStr = getStringCellValue(cell);
          KeyType keyType = KeyType.CARD;
          if (dataChecks[columns.indexOf(Column.KEY_TYPE)].isSelected()) {
            column = (TableColumn) dataCols[columns.indexOf(Column.KEY_TYPE)].getSelectedItem();
            cell = sheet.getRow(rowIndex).getCell(column.getIndex());
            String keyTypeStr = getStringCellValue(cell);
            try {
              keyType = KeyType.parseFromLocalizedString(keyTypeStr);
            } catch (IllegalArgumentException e) {
              Common.logException(e);
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongKeyType", FIO, keyTypeStr));
              progressDialog.setCloseAfterCompletion(false);
              keyType = null;
            }
          }
          if (keyType != null) {
            final KeyAndDispFormat keyAndDispFormat = normalizeKey(keyAndDispFormatStr, keyType);
            if (keyAndDispFormat == null) {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongKeyFormat",
                      FIO, keyType.toString(), keyAndDispFormatStr));
              progressDialog.setCloseAfterCompletion(false);
              keyType = replacePinWithCard(keyType);
            } else {
              final String keyStr = keyAndDispFormat.key;
              final CodeKeyDispFormat keyFormat = keyAndDispFormat.dispFormat;
              byte[] keyBytes = Common.strToKey(keyStr);
              if (Common.isKeyCorrect(keyBytes)) {
                int empWithSameKey = cache.findEmp(keyBytes);
                // A key already held by another employee is logged. The flag then blocks every
                // write for it further down.
                final boolean keyHeldByOther = empWithSameKey > 0 && empWithSameKey != empId;
                if (keyHeldByOther) {
                  progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyAlreadyAvail") + " " + FIO);
                  progressDialog.setCloseAfterCompletion(false);
                  keyType = replacePinWithCard(keyType);
                  // A key held by another employee is replaced by eight zero bytes, and nothing is
                  // written for it.
                  keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                }

                final java.sql.Date codeKeyTime = new java.sql.Date(new Date().getTime());
                final String now = Common.formatDatetime(codeKeyTime);

                boolean replaceExpDate = dataChecks[columns.indexOf(Column.EXPDATE)].isSelected();
                boolean replaceStartTime = dataChecks[columns.indexOf(Column.START_TIME)].isSelected();
                Date expDate = null;
                // The start begins as this employee's stored start time for the key, falling back
                // to its key time. It is null for a key the employee does not hold, and only then
                // is it derived from the expiry.
                Date startTime = setStartTimeFromDb(empId, keyBytes);
                if (replaceExpDate) {
                  column = (TableColumn) dataCols[columns.indexOf(Column.EXPDATE)].getSelectedItem();
                  cell = sheet.getRow(rowIndex).getCell(column.getIndex());
                  String expDateStr = getStringCellValue(cell);
                  if (!expDateStr.isEmpty()) {
                    expDate = cellToDate(cell);
                    if (startTime == null) {
                      startTime = setStartTimeByExpTime(expDate);
                    }
                    // The messages separate a key this employee already holds, where only the
                    // dates are refused, from a new key, which is refused as a whole.
                    if (expDate == null) {
                      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongExpDateFormat", fio, expDateStr));
                      if (cache.findEmp(keyBytes) == empId) {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
                      }
                      progressDialog.setCloseAfterCompletion(false);
                    } else if (expDate.before(startTime) && !replaceStartTime) {
                      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForExp", fio));
                      if (cache.findEmp(keyBytes) == empId) {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
                      } else {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported"));
                      }
                      progressDialog.setCloseAfterCompletion(false);
                    }
                  } else {
                    progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyExpDate", fio));
                    progressDialog.setCloseAfterCompletion(false);
                  }
                  if (replaceStartTime) {
                    column = (TableColumn) dataCols[columns.indexOf(Column.START_TIME)].getSelectedItem();
                    cell = sheet.getRow(rowIndex).getCell(column.getIndex());
                    String startTimeStr = getStringCellValue(cell);
                    startTime = cellToDate(cell);
                    if (startTime == null) {
                      if (startTimeStr.isEmpty()) {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyStartTime", fio));
                      } else {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongStartTimeFormat", fio, startTimeStr));
                      }
                      if (cache.findEmp(keyBytes) == empId) {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
                      } else {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported"));
                      }
                      progressDialog.setCloseAfterCompletion(false);
                    } else if (expDate != null && expDate.before(startTime)) {
                      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForStart", fio));
                      if (cache.findEmp(keyBytes) == empId) {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
                      } else {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported"));
                      }
                      progressDialog.setCloseAfterCompletion(false);
                    }
                  }
                }
                final String expTimeStr = formatTimeString(expDate);
                final String startTimeStr = formatTimeString(startTime);
                // An inverted date range, a key held by another employee, or a failed start time
                // when overwriting was already reported above, and nothing is written for the key.
                if (keyHeldByOther || (overwriteKeysCheckbox.isSelected() && replaceStartTime && startTime == null) ||
                        (expDate != null && startTime != null && expDate.before(startTime))) {
                  /* Do nothing. It means that user has been already warned above */
                } else if (overwriteKeysCheckbox.isSelected()) {
                  // Overwrite: every extra key is dropped, and this key becomes the primary key
                  // with its dates, in both the database and the cache.
                  sqlConnection.update("DELETE FROM PERSONAL_KEYS WHERE EMP_ID=?", empId);
                  sqlConnection.update(String.format("UPDATE PERSONAL SET CODEKEY=?,CODEKEYTIME='%s', CODEKEY_DISP_FORMAT=?, KEY_TYPE='%s', EXPTIME=%s," +
                          "START_TIME=%s WHERE ID=?", now, keyType.name(), expTimeStr, startTimeStr), keyBytes, keyFormat.name(), empId);
                  cache.deleteAllKeys(empId);
                  cache.addKey(empId, keyType, keyBytes, true, startTime, codeKeyTime);
                } else {
                  // Key new to this employee: the employee may hold at most five keys, and PIN, QR
                  // and MOBILE_ID types at most once each. A selected start-time column that
                  // failed blocks the write. The key goes into PERSONAL_KEYS as an extra key when
                  // a primary key already exists; otherwise it becomes the primary key in
                  // PERSONAL.
                  if (cache.findEmp(keyBytes) != empId) {
                    if (cache.getKeysCount(empId) < 5) {
                      if (singletonKeyTypes.contains(keyType) && cache.isKeyExistByType(empId, keyType)) {
                        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.SingletonKeyTypeViolation", FIO, keyType.toString()));
                        progressDialog.setCloseAfterCompletion(false);
                      }
                      else if (!replaceStartTime || startTime != null) {
                        if (cache.isPrimaryKeyExist(depId, FIO, empType)) {
                          sqlConnection.update(String.format("INSERT INTO PERSONAL_KEYS (EMP_ID,CODEKEY,CODEKEYTIME,CODEKEY_DISP_FORMAT,KEY_TYPE,EXPTIME,START_TIME) " +
                                          "VALUES (?,?,'%s',?,'%s',%s,%s)", now, keyType.name(), expTimeStr, startTimeStr),
                                  empId, keyBytes, keyFormat.name());
                          cache.addKey(empId, keyType, keyBytes, false, startTime, codeKeyTime);
                        } else {
                          sqlConnection.update(String.format("UPDATE PERSONAL SET CODEKEY=?,CODEKEYTIME='%s',CODEKEY_DISP_FORMAT=?,KEY_TYPE='%s',EXPTIME=%s," +
                                  "START_TIME=%s WHERE ID=?", now, keyType.name(), expTimeStr, startTimeStr), keyBytes, keyFormat.name(), empId);
                          cache.addKey(empId, keyType, keyBytes, true, startTime, codeKeyTime);
                        }
                      }
                    } else {
                      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.MaxKeysCountExceeded") + " " + FIO);
                      progressDialog.setCloseAfterCompletion(false);
                    }
                  } else if (expDate != null) {
                    // Key the employee already holds, with an expiry given. The stored type must
                    // match; otherwise the row is logged and ends here, skipping every later
                    // update for this employee. The dates go to PERSONAL when the key is the
                    // primary one, or else to its PERSONAL_KEYS row. The start is written only
                    // when a start-time column supplied one.
                    if (cache.findKeyType(empId, keyBytes) != keyType) {
                      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyAlreadyAvail") + " " + fio);
                      progressDialog.setCloseAfterCompletion(false);
                      keyType = replacePinWithCard(keyType);
                      return true;
                    } else {
                      if (cache.isKeyPrimary(empId, keyType, keyBytes, startTime, codeKeyTime)) {
                        if (replaceStartTime && startTime != null) {
                          sqlConnection.update(String.format("UPDATE PERSONAL SET EXPTIME=%s,START_TIME=%s WHERE ID=?", expTimeStr, startTimeStr), empId);
                        } else {
                          sqlConnection.update(String.format("UPDATE PERSONAL SET EXPTIME=%s WHERE ID=?", expTimeStr), empId);
                        }
                      } else {
                        if (replaceStartTime && startTime != null) {
                          sqlConnection.update(String.format("UPDATE PERSONAL_KEYS SET EXPTIME=%s,START_TIME=%s WHERE EMP_ID=? AND CODEKEY=?", expTimeStr, startTimeStr), empId, keyBytes);
                        } else {
                          sqlConnection.update(String.format("UPDATE PERSONAL_KEYS SET EXPTIME=%s WHERE EMP_ID=? AND CODEKEY=?", expTimeStr), empId, keyBytes);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // The comment, badge, photo, phone and directory updates below run for every existing
        // employee, whether or not the key part wrote anything.
        if (dataChecks[columns.indexOf(Column.COMMENT)].isSelected()) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.COMMENT)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String value = getStringCellValue(cell).replace("\\n", "\n");
          sqlConnection.update("UPDATE PERSONAL SET DESCRIPTION=? " +
                          "WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?",
                  value, FIO);
        }
        if (dataChecks[columns.indexOf(Column.BADGE)].isSelected()){
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.BADGE)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          final String badgeName = getStringCellValue(cell);
          if (!badgeName.isEmpty()){
            // Here an empty badge cell leaves the badge untouched. The default badge's name or an
            // unknown name writes badge 1.
            int iBadgeId = 1;
            if (!Common.getStr("Badges.base.DefaultBadgeName").equals(badgeName)) {
              final BadgesOverviewData.BadgeOverviewData badge = badgesOverviewData.getByName(badgeName);
              if (badge == null) {
                progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.UnknownBadge") +
                        " " + badgeName);
                progressDialog.setCloseAfterCompletion(false);
              } else if (badge.getId() > 1) {
                iBadgeId = badge.getId();
              }
            }
            sqlConnection.update("UPDATE PERSONAL SET BADGE=" + iBadgeId +
                            " WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?",
                    FIO);
          }
        }
        if (dataChecks[columns.indexOf(Column.PHOTO)].isSelected()) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.PHOTO)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String photoRelFile = getStringCellValue(cell);
          if (!photoRelFile.isEmpty()) {
            setEmpPhoto(empId, photoRelFile);
          }
        }
        if (dataChecks[columns.indexOf(Column.PHONENUMBER)].isSelected() && (
                ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
                        ModuleManager.get().getBool(LicenceField.MODULE_EVENT) ||
                        ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL))) {
          TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.PHONENUMBER)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String targetNumber = getStringCellValue(cell);
          sqlConnection.update("UPDATE PERSONAL SET SMS_TARGETNUMBER=? " +
                          "WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?",
                  targetNumber, FIO);
        }
        if (Globals.get().getInt("AD_ENABLED") == 1){
          if (dataChecks[columns.indexOf(Column.AD_USER_DN)].isSelected()) {
            TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.AD_USER_DN)].getSelectedItem();
            Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
            String userDN = getStringCellValue(cell);
            if (userDNValidator.validate(userDN)) {
              sqlConnection.update("UPDATE PERSONAL SET AD_USER_DN=? WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?", userDN, FIO);
            } else {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongUserDN", FIO, userDN));
              progressDialog.setCloseAfterCompletion(false);
            }
          }
          if (dataChecks[columns.indexOf(Column.AD_DOMAIN)].isSelected()) {
            TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.AD_DOMAIN)].getSelectedItem();
            Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
            String domainName = getStringCellValue(cell);
            if (!domainName.isEmpty()) {
              DomainDataItem domain = DomainDataHolder.get().getDomainByName(domainName);
              if (domain != null) {
                sqlConnection.update("UPDATE PERSONAL SET AD_DOMAIN_ID=" + domain.getId() + " WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?", FIO);
              } else {
                progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongAdDomain", domainName, FIO));
                progressDialog.setCloseAfterCompletion(false);
              }
            }
          }
          if (dataChecks[columns.indexOf(Column.AD_ENABLED)].isSelected()) {
            TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.AD_ENABLED)].getSelectedItem();
            Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
            String adEnabled = getStringCellValue(cell).toLowerCase();
            if (!adEnabled.isEmpty()) {
              if ("1".equals(adEnabled) || Common.getStr("common.yes").toLowerCase().equals(adEnabled)) {
                sqlConnection.update("UPDATE PERSONAL SET AD_ENABLED=1 WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?", FIO);
              } else if ("0".equals(adEnabled) || Common.getStr("common.no").toLowerCase().equals(adEnabled)) {
                sqlConnection.update("UPDATE PERSONAL SET AD_ENABLED=0 WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?", FIO);
              } else {
                String colName = Common.getStr("PersonalTab.Import.ColSel." + Column.AD_ENABLED.nameIndex);
                progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidValueInColumn", adEnabled, colName));
                progressDialog.setCloseAfterCompletion(false);
              }
            }
          }
        }

        // The update is logged for the employee before side parameters and rules, so it is
        // recorded even if those throw.
        UserLog.logEmp(empId, Common.getStr("UserLog.personaltab.xlsimport.empUpdated"));
        sideParamImport(sqlConnection, rowIndex, empId, FIO);
        if (dataChecks[columns.indexOf(Column.RULES)].isSelected()) {
          rulesImport(sqlConnection, rowIndex, empId, FIO);
        }
        if (Column.EMAIL.isEnabled() && dataChecks[columns.indexOf(Column.EMAIL)].isSelected()) {
          TableColumn column = (TableColumn)dataCols[columns.indexOf(Column.EMAIL)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
          String email = getStringCellValue(cell);
          sqlConnection.update("UPDATE PERSONAL SET EMAIL = ? WHERE TYPE='EMP' AND PARENT_ID=" + depId + " AND NAME=?", email, FIO);
        }

        // Access period update: each bound starts from the cached value and is replaced by its
        // cell when selected. A bad cell is logged, falls back to the cached value and is left out
        // of the UPDATE. An inverted range writes nothing. Otherwise only the bounds without
        // errors are written; for example, a failed start with a good end sets only
        // ACCESS_OBJECT_END_TIME.
        Date accessObjectStartTime = cache.findAccessObjectStartTime(empId);
        Date accessObjectEndTime = cache.findAccessObjectEndTime(empId);
        boolean replaceAccessObjectEndTime = dataChecks[columns.indexOf(Column.ACCESS_OBJECT_END_TIME)].isSelected();
        boolean replaceAccessObjectStartTime = dataChecks[columns.indexOf(Column.ACCESS_OBJECT_START_TIME)].isSelected();
        boolean accessObjectEndTimeSaveError = false;
        boolean accessObjectStartTimeSaveError = false;

        if (replaceAccessObjectEndTime) {
          TableColumn accessObjectEndTimeColumn = (TableColumn)dataCols[columns.indexOf(Column.ACCESS_OBJECT_END_TIME)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(accessObjectEndTimeColumn.getIndex());
          String accessObjectEndTimeStr = getStringCellValue(cell);
          accessObjectEndTime = cellToDate(cell);

          if (accessObjectEndTime == null) {
            if (accessObjectEndTimeStr.isEmpty()) {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyAccessObjectEndTime", fio));
            } else {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongAccessObjectEndTimeFormat", fio, accessObjectEndTimeStr));
            }
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
            progressDialog.setCloseAfterCompletion(false);
            accessObjectEndTimeSaveError = true;
            accessObjectEndTime = cache.findAccessObjectEndTime(empId);
          }
        }
        if (replaceAccessObjectStartTime) {
          TableColumn accessObjectStartTimeColumn = (TableColumn)dataCols[columns.indexOf(Column.ACCESS_OBJECT_START_TIME)].getSelectedItem();
          Cell cell = sheet.getRow(rowIndex).getCell(accessObjectStartTimeColumn.getIndex());
          String accessObjectStartTimeStr = getStringCellValue(cell);
          accessObjectStartTime = cellToDate(cell);

          if (accessObjectStartTime == null) {
            if (accessObjectStartTimeStr.isEmpty()) {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyAccessObjectStartTime", fio));
            } else {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongAccessObjectStartTimeFormat", fio, accessObjectStartTimeStr));
            }
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
            progressDialog.setCloseAfterCompletion(false);
            accessObjectStartTimeSaveError = true;
            accessObjectStartTime = cache.findAccessObjectStartTime(empId);
          }
        }

        if (accessObjectStartTime != null && accessObjectEndTime != null && accessObjectStartTime.after(accessObjectEndTime)) {
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForAccessObjectStartTime", fio));
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
          progressDialog.setCloseAfterCompletion(false);
        } else if ((accessObjectEndTime != null && !accessObjectEndTimeSaveError)
                || (accessObjectStartTime != null && !accessObjectStartTimeSaveError)) {
          String accessObjectEndTimeStrForDb = formatTimeString(accessObjectEndTime);
          String accessObjectStartTimeStrForDb = formatTimeString(accessObjectStartTime);
          // When neither column is selected, cached non-null values pass the test and are written
          // back as they are.
          StringBuilder queryBuilder = new StringBuilder("UPDATE PERSONAL SET ");

          // If both bounds fail, the statement is skipped by the test above, so the SET list is
          // never empty and never starts with a comma.
          if (!accessObjectStartTimeSaveError) {
            queryBuilder.append("ACCESS_OBJECT_START_TIME = ").append(accessObjectStartTimeStrForDb);
          }

          if (!accessObjectEndTimeSaveError) {
            if (!accessObjectStartTimeSaveError) {
              queryBuilder.append(", ");
            }
            queryBuilder.append("ACCESS_OBJECT_END_TIME = ").append(accessObjectEndTimeStrForDb);
          }

          queryBuilder.append(" WHERE TYPE='EMP' AND PARENT_ID=").append(depId).append(" AND NAME=?");

          sqlConnection.update(queryBuilder.toString(), FIO);
        }

      }
      catch (final Exception e) {
        Common.logException(e);
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.ErrorDuringUpdate") + " " + FIO);
        progressDialog.setCloseAfterCompletion(false);
      } finally {
        SqlPool.release(sqlConnection);
      }
      return true;
    }
    return true;
  }

  /**
   * PIN falls back to CARD; other types are returned unchanged.
   */
  private KeyType replacePinWithCard(KeyType keyType) {
    return keyType == KeyType.PIN ? KeyType.CARD : keyType;
  }

  /**
   * Adds or updates one key of the current employee from a continuation row. A key held by another
   * employee ends the row. The expiry and start-time columns are read as in processEmpRow, with
   * the start first taken from the stored key. Unless the range is inverted, a new key is added
   * within the five-key and single-type limits, or a held key of the same type gets new dates.
   * Always returns true.
   */
  protected boolean processKeyRow(int rowIndex, String keyStr, CodeKeyDispFormat keyFormat, KeyType keyType) {
    byte[] keyBytes = Common.strToKey(keyStr);
    Date expDate = null;
    Date startTime = setStartTimeFromDb(empId, keyBytes);
    // Only a key that passes Common.isKeyCorrect is checked against other employees.
    if (Common.isKeyCorrect(keyBytes)) {
      int empWithSameKey = cache.findEmp(keyBytes);
      if (empWithSameKey > 0 && empWithSameKey != empId) {
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyAlreadyAvail") + " " + fio);
        progressDialog.setCloseAfterCompletion(false);
        keyType = replacePinWithCard(keyType);
        return true;
      }
    }
    boolean replaceExpDate = dataChecks[columns.indexOf(Column.EXPDATE)].isSelected();
    boolean replaceStartTime = dataChecks[columns.indexOf(Column.START_TIME)].isSelected();
    if (replaceExpDate){
      TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.EXPDATE)].getSelectedItem();
      Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
      String expDateStr = getStringCellValue(cell);
      if (!expDateStr.isEmpty()) {
        expDate = cellToDate(cell);
        if (startTime == null) {
          startTime = setStartTimeByExpTime(expDate);
        }
        if (expDate == null) {
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongExpDateFormat", fio, expDateStr));
          if (cache.findEmp(keyBytes) == empId) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
          }
          progressDialog.setCloseAfterCompletion(false);
        } else if (expDate.before(startTime) && !replaceStartTime) {
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForExp", fio));
          if (cache.findEmp(keyBytes) == empId) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported"));
          }
          progressDialog.setCloseAfterCompletion(false);
        }
      } else {
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyExpDate", fio));
        progressDialog.setCloseAfterCompletion(false);
      }
      if (replaceStartTime) {
        TableColumn StartTimeColumn = (TableColumn) dataCols[columns.indexOf(Column.START_TIME)].getSelectedItem();
        Cell StartTimecell = sheet.getRow(rowIndex).getCell(StartTimeColumn.getIndex());
        String startTimeStr = getStringCellValue(StartTimecell);
        startTime = cellToDate(StartTimecell);
        if (startTime == null) {
          if (startTimeStr.isEmpty()) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyStartTime", fio));
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongStartTimeFormat", fio, startTimeStr));
          }
          if (cache.findEmp(keyBytes) == empId) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported"));
          }
          progressDialog.setCloseAfterCompletion(false);
        } else if (expDate != null && expDate.before(startTime)) {
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.InvalidDateRangeForStart", fio));
          if (cache.findEmp(keyBytes) == empId) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.DateNotImported"));
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyNotImported"));
          }
          progressDialog.setCloseAfterCompletion(false);
        }
      }
    }
    final java.sql.Date codeKeyTime = new java.sql.Date(new Date().getTime());
    final String now = Common.formatDatetime(codeKeyTime);
    // The connection is allocated outside the try, and only SQLException is caught. Any other
    // exception leaves this method and ends the import through progressProcess.
    final SqlConnection sqlConnection = SqlPool.alloc();

    try {
      // An inverted range writes nothing, because it was already reported above.
      if (!(expDate != null && startTime != null && expDate.before(startTime))) {
        if (cache.findEmp(keyBytes) != empId) {
          // Up to five keys: with four stored, a fifth is added; with five, the key is reported as
          // over the limit.
          if (cache.getKeysCount(empId) < 5) {
            if (singletonKeyTypes.contains(keyType) && cache.isKeyExistByType(empId, keyType)) {
              progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.SingletonKeyTypeViolation", fio, keyType.toString()));
              progressDialog.setCloseAfterCompletion(false);
              return true;
            }
            final String expTimeStr = formatTimeString(expDate);
            final String startTimeStr = formatTimeString(startTime);
            // A failed start-time cell writes nothing. Otherwise the key becomes an extra
            // PERSONAL_KEYS row when the cache counts any key for the employee, or the primary key
            // in PERSONAL when it counts none. This test differs from processEmpRow, which asks
            // isPrimaryKeyExist instead.
            if (replaceStartTime && startTime == null) {
              /* Do nothing. It means that user has been already warned above */
            } else if (cache.getKeysCount(empId) > 0) {
              sqlConnection.update(String.format(
                      "INSERT INTO PERSONAL_KEYS (EMP_ID,CODEKEY,CODEKEYTIME,CODEKEY_DISP_FORMAT,KEY_TYPE,EXPTIME,START_TIME) " +
                              "VALUES (?,?,'%s',?,'%s',%s,%s)", now, keyType.name(), expTimeStr, startTimeStr),
                      empId, keyBytes, keyFormat.name());
              cache.addKey(empId, keyType, keyBytes, false, startTime, codeKeyTime);
            } else {
              sqlConnection.update(String.format("UPDATE PERSONAL SET CODEKEY=?,CODEKEYTIME='%s',CODEKEY_DISP_FORMAT=?,KEY_TYPE='%s',EXPTIME=%s," +
                      "START_TIME=%s WHERE ID=?", now, keyType.name(), expTimeStr, startTimeStr), keyBytes, keyFormat.name(), empId);
              cache.addKey(empId, keyType, keyBytes, true, startTime, codeKeyTime);
            }
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.MaxKeysCountExceeded") + " " + fio);
            progressDialog.setCloseAfterCompletion(false);
          }
        } else if (expDate != null) {
          // A held key only gets new dates when the expiry is given and its stored type matches. A
          // different type is reported as an existing key.
          if (cache.findKeyType(empId, keyBytes) == keyType) {
            String expTimeStr = formatTimeString(expDate);
            String startTimeStr = formatTimeString(startTime);
            if (cache.isKeyPrimary(empId, keyType, keyBytes, startTime, codeKeyTime)) {
              if (replaceStartTime && startTime != null) {
                sqlConnection.update(String.format("UPDATE PERSONAL SET EXPTIME=%s,START_TIME=%s WHERE ID=?", expTimeStr, startTimeStr), empId);
              } else {
                sqlConnection.update(String.format("UPDATE PERSONAL SET EXPTIME=%s WHERE ID=?", expTimeStr), empId);
              }
            } else {
              if (replaceStartTime && startTime != null) {
                sqlConnection.update(String.format("UPDATE PERSONAL_KEYS SET EXPTIME=%s,START_TIME=%s WHERE EMP_ID=? AND CODEKEY=?", expTimeStr, startTimeStr), empId, keyBytes);
              } else {
                sqlConnection.update(String.format("UPDATE PERSONAL_KEYS SET EXPTIME=%s WHERE EMP_ID=? AND CODEKEY=?", expTimeStr), empId, keyBytes);
              }
            }
          } else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyAlreadyAvail") + " " + fio);
            progressDialog.setCloseAfterCompletion(false);
            keyType = replacePinWithCard(keyType);
          }
        }
      }
    } catch (final SQLException e) {
      Common.logException(e);
      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.ErrorDuringUpdate") +
              " " + fio);
      progressDialog.setCloseAfterCompletion(false);
    } finally {
      SqlPool.release(sqlConnection);
    }
    return true;
  }

  /**
   * Numeric cells formatted as dates give POI's date directly. Anything else is parsed from its
   * displayed text by DateUtils.strToDate, and callers treat null as a missing or unreadable date.
   */
  private Date cellToDate(Cell cell) {
    if (cell == null) {
      return null;
    }
    if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
      return cell.getDateCellValue();
    }
    return DateUtils.strToDate(getStringCellValue(cell));
  }

  /**
   * Worker body. It resets the current employee, requires a server connection, and loads the cache
   * and the directory domains. It then processes the rows, checking cancellation and the
   * connection before each one. Only a full pass triggers the face-data check, the database write
   * notice and 100 percent progress. Cancellation, a lost connection or the licence stop return
   * early without them.
   */
  protected void doImport()
  {
    empId = -1;
    fio = null;
    depId = -1;
    if (!Server.get().isConnected()) {
      progressDialog.addLogLine(Common.getStr("Common.noSphinxd"));
      progressDialog.setCloseAfterCompletion(false);
      return;
    }
    try {
      // A cache load failure stops the import before any row is touched.
      cache.load();
    }
    catch (final Exception e) {
      progressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
      progressDialog.setCloseAfterCompletion(false);
      Common.logException(e);
      return;
    }
    DomainDataHolder.get().updateFromDb();
    // getLastRowNum is the zero-based index of the last row. With rows 0 to 50, rowIndex runs from
    // 0 to 49 and iRow processes rows 1 to 50. Progress is rowIndex over 50, so it reaches 98
    // percent before the final 100.
    final int rowsInTotal = sheet.getLastRowNum();
    for (int rowIndex = 0; rowIndex < rowsInTotal; rowIndex++) {
      // Cancellation is checked once per row, so the row in progress always finishes.
      if (progressDialog.toBeTerminated()) return;
      if (!Server.get().isConnected()) {
        progressDialog.addLogLine(Common.getStr("Common.noSphinxd"));
        progressDialog.setCloseAfterCompletion(false);
        return;
      }
      int iRow = rowIndex+1;
      boolean updateProgress = true;
      // In fast mode, progress is refreshed only when the low eight bits of rowIndex are zero,
      // that is at rows 0, 256, 512 and so on.
      if (fastMode) updateProgress = ((rowIndex & 0x00FF) == 0);
      if (updateProgress) {
        progressDialog.setProgressValue(((double) rowIndex / (double) rowsInTotal) * 100.0);
      }

      if (!processRow(iRow)) return;
    }
    PhotoTools.checkFaceDataOnServer();
    Objects.requireNonNull(MainWindow.get()).notifyNeedWriteDb();
    progressDialog.setProgressValue(100.0);
  }

  /**
   * Replaces an employee's photo. A relative path is resolved against the spreadsheet's folder.
   * The old PHOTO row is deleted first, so a file that cannot be read or has no size leaves the
   * employee without a photo. The image is scaled to fit 1920 by 1080 for the full raster and 128
   * by 128 for the preview, and both are stored in PHOTO and in the local cache.
   */
  protected void setEmpPhoto(int empID, String relativePathStr)
  {
    final File relativePath = new File(relativePathStr);
    final File photoFile;
    if (relativePath.isAbsolute()) {
      photoFile = relativePath;
    } else {
      photoFile = new File(sourceFile.getParentFile(), relativePathStr);
    }
    SqlConnection sqlConnection = null;
    try {
      sqlConnection = SqlPool.alloc();
      sqlConnection.update("DELETE FROM PHOTO WHERE ID=" + empID);
    }
    catch (final Exception e) {
      Common.logException(e);
    } finally {
      SqlPool.release(sqlConnection);
    }
    final ImageIcon sourceImageIcon;
    try {
      final BufferedImage image = ImageIO.read(photoFile);
      sourceImageIcon = new ImageIcon(image);
    }
    catch (final Exception e) {
      Common.logException(e);
      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.CannotReadPhoto") + " " + photoFile);
      progressDialog.setCloseAfterCompletion(false);
      return;
    }
    final Image sourceImage = sourceImageIcon.getImage();
    final double fxl = sourceImageIcon.getIconWidth();
    final double fyl = sourceImageIcon.getIconHeight();
    if (fxl < 1 || fyl < 1){
      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.BadPhotoSize") + " " + photoFile);
      progressDialog.setCloseAfterCompletion(false);
      return;
    }
    final Dimension srcDim = new Dimension((int)fxl, (int)fyl);
    final Dimension hiresDim = SQLImage.getSizeToFit(srcDim, new Dimension(1920, 1080), false);
    final Dimension previewDim = SQLImage.getSizeToFit(srcDim, new Dimension(128,128), false);
    if (hiresDim == null || previewDim == null) {
      Common.error(this, "getRecommendedRasterSize() failed");
      return;
    }
    // Sizes from getSizeToFit are rounded to whole pixels by adding 0.5 before truncating; for
    // example, 127.6 becomes 128.
    BufferedImage hiresBuff = new BufferedImage((int)(hiresDim.getWidth() + 0.5), (int)(hiresDim.getHeight() + 0.5), BufferedImage.TYPE_3BYTE_BGR);
    Graphics graphics = hiresBuff.getGraphics();
    graphics.drawImage(sourceImage, 0, 0,hiresBuff.getWidth(),hiresBuff.getHeight(),null);
    final int previewWidth = (int)(previewDim.getWidth() + 0.5);
    final int previewHeight = (int)(previewDim.getHeight() + 0.5);
    // The preview is scaled smoothly before drawing, while the full-size image is scaled by
    // drawImage alone.
    final Image scaledImage = sourceImage.getScaledInstance(previewWidth, previewHeight, Image.SCALE_SMOOTH);
    BufferedImage previewBuff = new BufferedImage(previewWidth, previewHeight, BufferedImage.TYPE_3BYTE_BGR);
    graphics = previewBuff.getGraphics();
    graphics.drawImage(scaledImage, 0, 0,previewBuff.getWidth(),previewBuff.getHeight(),null);
    SQLImage hiresImage = new SQLImage(hiresBuff);
    byte[] raster = hiresImage.getRaster();
    // The row is inserted with TS 0 and gets the real timestamp only together with the preview. A
    // row left at TS 0 therefore has no preview. The same timestamp tags both cache entries.
    final int photoTs = Cache.genTs();
    sqlConnection = null;
    try {
      sqlConnection = SqlPool.alloc();
      String sQuery = "INSERT INTO PHOTO (ID,TS,HIRES_RASTER) VALUES (" + empID + ",0,?)";
      sqlConnection.update(sQuery, raster);
      Cache.get().store(Cache.DataType.OBJPHOTO_HR, empID, photoTs, raster);
      SQLImage xPreviewImage = new SQLImage(previewBuff);
      raster = xPreviewImage.getRaster();
      sQuery = "UPDATE PHOTO SET PREVIEW_RASTER=?,TS=" + photoTs + " WHERE ID=" + empID;
      sqlConnection.update(sQuery, raster);
      Cache.get().store(Cache.DataType.OBJPHOTO_TH, empID, photoTs, raster);
    }
    catch (final Exception e) {
      Common.logException(e);
      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.errorStoringPhoto") + " " + photoFile);
      progressDialog.setCloseAfterCompletion(false);
    } finally {
      SqlPool.release(sqlConnection);
    }
  }

  /**
   * Patterns for key texts already in stored form: 18, six hex digits and eight zeros for W26; and
   * 20, eight hex digits and six zeros for W34. Input is upper-cased before matching, so
   * lower-case hex is accepted.
   */
  private static final Pattern oldFormatKeyPattern = Pattern.compile("^18[0-9A-F]{6}00000000$");
  private static final Pattern w34FormatKeyPattern = Pattern.compile("^20[0-9A-F]{8}000000$");

  /**
   * Key types an employee may hold at most once.
   */
  private static final Set<KeyType> singletonKeyTypes = Set.of(KeyType.PIN, KeyType.QR, KeyType.MOBILE_ID);

  /**
   * Turns a key cell into the stored sixteen-hex-digit form and its display format, or returns
   * null when the text fits no form accepted for the type. CARD tries these forms in order: the
   * stored W26 form, facility and number as n,m, the stored W34 form, eight hex digits, empty
   * text, ten hex digits and fourteen hex digits.
   */
  private static KeyAndDispFormat normalizeKey(String s, KeyType keyType)
  {
    KeyAndDispFormat keyAndDispFormat = new KeyAndDispFormat();
    s = s.trim().toUpperCase();
    if (keyType == KeyType.CARD) {
      // 18 0B E3 29 00 00 00 00
      if (oldFormatKeyPattern.matcher(s).matches()) {
        keyAndDispFormat.key = "18" + s.substring(2, 8) + "00000000";
        keyAndDispFormat.dispFormat = CodeKeyDispFormat.W26;
        return keyAndDispFormat;
      }

      // D1,SSSSSS
      final String[] parts = s.split(",");
      // Facility and number form, in decimal: facility 0 to 255 and number 0 to 65535. For
      // example, 3,1234 gives 18, 03, 04D2 and eight zeros, that is 180304D200000000. Text that
      // does not parse falls through to the other forms.
      if (parts.length == 2) {
        int n, m;
        try {
          n = Integer.parseInt(parts[0].trim());
          m = Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
          n = -1;
          m = -1;
        }
        if (n >= 0 && n <= 255 && m >= 0 && m <= 65535) {
          keyAndDispFormat.key = String.format("18%02X%04X00000000", n, m);
          keyAndDispFormat.dispFormat = CodeKeyDispFormat.W26;
          return keyAndDispFormat;
        }
      }

      if (w34FormatKeyPattern.matcher(s).matches()) {
        keyAndDispFormat.key = "20" + s.substring(2, 10) + "000000";
        keyAndDispFormat.dispFormat = CodeKeyDispFormat.W34;
        return keyAndDispFormat;
      }
      else
      if (s.length() == 8 && s.matches("[0-9A-F]{8}")) {
        // Eight hex digits become W34; for example, 1A2B3C4D gives 201A2B3C4D000000.
        keyAndDispFormat.key = "20" + s + "000000";
        keyAndDispFormat.dispFormat = CodeKeyDispFormat.W34;
        return keyAndDispFormat;
      }
      else
      if (s.trim().isEmpty()) {
        // Empty text is accepted and yields sixteen zero digits in W26 format.
        keyAndDispFormat.key = "0000000000000000";
        keyAndDispFormat.dispFormat = CodeKeyDispFormat.W26;
        return keyAndDispFormat;
      }
      else
      if (s.length() == 10 && s.matches("[0-9A-F]{10}")) {
        // Ten hex digits get prefix 28 and four trailing zeros as W42, and fourteen get prefix 38
        // as W58. Both end at sixteen digits.
        keyAndDispFormat.key = "28" + s + "0000";
        keyAndDispFormat.dispFormat = CodeKeyDispFormat.W42;
        return keyAndDispFormat;
      }

      if (s.length() == 14 && s.matches("[0-9A-F]{14}"))
      {
        keyAndDispFormat.key = "38" + s;
        keyAndDispFormat.dispFormat = CodeKeyDispFormat.W58;
        return keyAndDispFormat;
      }

    } else if (keyType == KeyType.PIN_LEGACY) {
      // Accepts up to six decimal digits, left-padded with zeros to six, with each 0 digit of the
      // entered code written as A. The padding zeros stay 0. For example, 705 gives 18, 000, 7A5
      // and eight zeros, that is 180007A500000000.
      if (s.trim().length() < 7 && s.trim().matches("[0-9]*")) {
        final StringBuilder sb = new StringBuilder();
        sb.append("18");
        for (int i = 0; i < 6 - s.trim().length(); i++) {
          sb.append("0");
        }
        sb.append(s.trim().replaceAll("0", "A"));
        sb.append("00000000");
        keyAndDispFormat.key = sb.toString();
        keyAndDispFormat.dispFormat = CodeKeyDispFormat.PIN_LEGACY;
        return keyAndDispFormat;
      }
    } else if (keyType == KeyType.PIN)
    {
      // PIN text must pass the identification PIN validation and be at most seven decimal digits.
      // PinCodeGenerator converts it to bytes, which are stored as prefix 38 plus W58 text and
      // displayed as PIN.
      if (!ValidationTools.validateIdentificationPin(s.trim()).isValid()) {
        return null;
      }
      if (s.trim().length() < 8 && s.trim().matches("[0-9]*")) {
        int pinCode = Integer.parseInt(s);
        var pin = PinCodeGenerator.pinToBytes(pinCode);
        keyAndDispFormat.key = "38" + CodeKeyDispFormat.W58.keyToString(pin);
        keyAndDispFormat.dispFormat = CodeKeyDispFormat.PIN;
        return keyAndDispFormat;
      }
    } else if(keyType == KeyType.QR){
      // QR and mobile IDs reuse the CARD forms. QR keeps any of W26, W34, W42 and W58, while a
      // mobile ID rejects the ten-digit W42 form.
      keyAndDispFormat = normalizeKey(s, KeyType.CARD);
      Set<CodeKeyDispFormat> availableFormats = Set.of(CodeKeyDispFormat.W26, CodeKeyDispFormat.W34,
              CodeKeyDispFormat.W42, CodeKeyDispFormat.W58);
      if (keyAndDispFormat != null && availableFormats.contains(keyAndDispFormat.dispFormat)) {
        return keyAndDispFormat;
      }
    } else if(keyType == KeyType.MOBILE_ID){
      keyAndDispFormat = normalizeKey(s, KeyType.CARD);
      Set<CodeKeyDispFormat> availableFormats = Set.of(CodeKeyDispFormat.W26, CodeKeyDispFormat.W34,
              CodeKeyDispFormat.W58);
      if (keyAndDispFormat != null && availableFormats.contains(keyAndDispFormat.dispFormat)) {
        return keyAndDispFormat;
      }
    }

    return null;
  }

  /**
   * Stores the selected personal side parameters for one employee, reading the arrays at offset
   * columns.size() plus the parameter's position. Empty cells are logged with the header title and
   * skipped. Each value is checked by type. A rejected value is logged and not stored, except a
   * bad time, which stores 00:00.
   */
  public void sideParamImport(SqlConnection sqlConnection, int rowIndex, int empID, String FIO) throws SQLException {
    List<SideParamType> sideparams = SideParamTypesHolder
            .get().getParamsInOrder(SideParamType.TableId.PERSONAL);
    for (int i = 0; i < sideparams.size(); i++) {
      if (!dataChecks[columns.size() + i].isSelected()) {
        continue;
      }
      TableColumn column = (TableColumn)dataCols[columns.size() + i].getSelectedItem();
      Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
      String paramValue = getStringCellValue(cell);
      if (paramValue.isEmpty()) {
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparam",
                FIO, getStringCellValue(sheet.getRow(0).getCell(column.getIndex()))));
        progressDialog.setCloseAfterCompletion(false);
        continue;
      }
      final SideParamType sideparam = sideparams.get(i);
      switch (sideparam.getType()) {
        case DATE: {
          Date date = cellToDate(cell);
          if (date == null) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamDate", FIO));
            progressDialog.setCloseAfterCompletion(false);
          } else {
            paramValue = Common.formatDate(date);
            SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                    SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), paramValue);
          }
          break;
        }
        case STRING: {
          SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                  SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), paramValue);
          break;
        }
        case ENUM: {
          // Enum text must match one of the listed values exactly, including case. The text itself
          // is stored, not its position.
          final int id = sideparam.getParams().indexOf(paramValue);
          if (id == -1) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamEnum",
                    FIO, paramValue, getStringCellValue(sheet.getRow(0).getCell(column.getIndex()))));
            progressDialog.setCloseAfterCompletion(false);
          } else {
            SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                    SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), paramValue);
          }
          break;
        }
        // Strict HH:mm parsing. Texts shorter than four characters are rejected as well, and a
        // four-character value such as 9:30 is padded to 09:30.
        case TIME_HHMM: {
          SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
          formatter.setLenient(false);
          try {
            formatter.parse(paramValue);
            if (paramValue.length() < 4) {
              throw new ParseException(paramValue, paramValue.length());
            }
          } catch (ParseException e) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamTime", paramValue, FIO));
            progressDialog.setCloseAfterCompletion(false);
            SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                    SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), "00:00");
            break;
          }
          if (paramValue.length() == 4) {
            paramValue = "0" + paramValue;
          }
          SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                  SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), paramValue);
          break;
        }
        case BOOL: {
          // After lower-casing, yes, да, 1 and true store 1. Any other non-empty text stores 0.
          paramValue = paramValue.toLowerCase();
          if (paramValue.equals("yes") || paramValue.equals("да") || paramValue.equals("1") || paramValue.equals("true")) {
            SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                    SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), "1");
          } else {
            SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                    SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), "0");
          }
          break;
        }
        case REF_TO_DEP: {
          // A department reference is resolved through the cache with true as the second argument,
          // unlike the department lookup in processEmpRow, and its ID is stored as text.
          int dep = cache.getDep(paramValue, true, progressDialog);
          if (dep != -1) {
            SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                    SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), "" + dep);
          }
          else {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamRefToDep", paramValue, FIO));
            progressDialog.setCloseAfterCompletion(false);
          }
          break;
        }
        case DATETIME: {
          Date date = cellToDate(cell);
          if (date == null) {
            progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamDateTime", FIO));
            progressDialog.setCloseAfterCompletion(false);
          } else {
            paramValue = Common.formatDatetime(date);
            SideParamTypesHolder.get().storeSideparamValue(sqlConnection,
                    SideParamType.TableId.PERSONAL, empID, sideparam.getParamIdx(), paramValue);
          }
          break;
        }
      }
    }
  }

  /**
   * Replaces the employee's rule bindings with the rules named in the rules cell. Names are looked
   * up among available rules, first as written and then through LocaleHacks.unHackDbString. They
   * are filtered by visibility to the current user, and at most one rule of power index 15 is
   * kept. If no rule survives, the existing bindings stay. Otherwise every binding except
   * escort-group rules is deleted and the kept rules are inserted.
   */
  private void rulesImport(SqlConnection sqlConnection, int rowIndex, int empID, String FIO) throws SQLException {

    TableColumn column = (TableColumn) dataCols[columns.indexOf(Column.RULES)].getSelectedItem();
    Cell cell = sheet.getRow(rowIndex).getCell(column.getIndex());
    String content = getStringCellValue(cell);

    if (content.isEmpty()){
      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyCell", FIO, getStringCellValue(sheet.getRow(0).getCell(column.getIndex())).trim()));
      progressDialog.setCloseAfterCompletion(false);
      return;
    }

    List<String> rules = new ArrayList<>();
    // StringTokenizer treats the field text as a set of single-character delimiters and skips
    // empty tokens, so a,,b gives a and b.
    StringTokenizer tokenizer = new StringTokenizer(content, split.getText());
    while (tokenizer.hasMoreTokens()){
      rules.add(tokenizer.nextToken());
    }
    if (rules.isEmpty()) {
      progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.ParseRules", FIO, content));
      progressDialog.setCloseAfterCompletion(false);
      return;
    }

    for (String rule : rules) {
      rule = rule.trim();
      if (rulesMap.containsKey(rule)) {
        continue;
      }
      String query = "SELECT ID, NAME, POWERIDX, STARTDATE, ENDDATE, GUEST FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND NAME=?";

      ResultSet res = sqlConnection.query(query, rule);
      if (res.next()) {
        rulesMap.put(rule, new AccessRuleOverview(res));
        continue;
      }
      res = sqlConnection.query(query, LocaleHacks.unHackDbString(rule));
      if (res.next()) {
        rulesMap.put(rule, new AccessRuleOverview(res));
        continue;
      }
      rulesMap.put(rule, null);
    }

    // A set, so a rule named twice is bound only once.
    Set<Integer> rulesIdx = new HashSet<>();
    boolean isPower15RuleExist = false;

    for (String rule : rules) {

      rule = rule.trim();
      AccessRuleOverview ruleOverview = rulesMap.get(rule);

      if (ruleOverview == null) {
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.NoSuchRule", FIO, rule));
        progressDialog.setCloseAfterCompletion(false);
        continue;
      }

      if (!ActiveUser.getUser().canSeeRule(ruleOverview.getId())) {
        progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.RuleUnavailable", FIO, rule));
        progressDialog.setCloseAfterCompletion(false);
        continue;
      }

      // The first power-15 rule in cell order is kept, and later ones are logged and skipped.
      if (ruleOverview.getPowerIdx() == 15) {
        if (isPower15RuleExist) {
          progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.StrongRuleExist", FIO, rule));
          progressDialog.setCloseAfterCompletion(false);
          continue;
        }
        isPower15RuleExist = true;
      }

      rulesIdx.add(ruleOverview.getId());
    }

    if (rulesIdx.isEmpty()) return;

    String query = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=? AND RULE_ID NOT IN (SELECT ID FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND RULETYPE='ESCORT_GROUP')";

    sqlConnection.update(query, empID);

    for (Integer i : rulesIdx) {
      query = "INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (?,?)";
      sqlConnection.update(query, empID, i);
    }
  }

  /**
   * Returns the earlier of the expiry and now: an expiry in the past is its own start, and a
   * future one starts now. A null expiry stays null.
   */
  private Date setStartTimeByExpTime(Date expTime){
    if (expTime == null) {
      return null;
    }
    Date currentDate = new Date();
    return expTime.before(currentDate) ? expTime : currentDate;
  }

  /**
   * Returns the stored start time of this employee's key, falling back to its CODEKEYTIME. It is
   * null when the cache has neither, for example for a key the employee does not hold.
   */
  private Date setStartTimeFromDb(int empId, byte[] keyBytes){
    Date startTime = cache.findStartTime(empId, keyBytes);
    if (startTime == null){
      startTime = cache.findCodeKeyTime(empId, keyBytes);
    }
    return startTime;
  }

  /**
   * Produces a SQL literal for pasting into queries with %s: a quoted, formatted date-time, or the
   * bare word NULL.
   */
  private static String formatTimeString(Date time){
    return time != null ? String.format("'%s'", Common.formatDatetime(time)) : "NULL";
  }

}
