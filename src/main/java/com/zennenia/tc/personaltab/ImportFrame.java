/*
 * Lets the user pick an .xls workbook, map its header columns to employee fields and to extra side
 * parameters, and then creates or updates one employee in the PERSONAL table for each data row of
 * the first sheet. The public execute asks for the file, init loads the sheet through loadFile and
 * builds one checkbox and one column combo per field, and the Go button starts
 * ImportProgressDialog, which runs doImport. doImport loads ImportCache and calls processRow for
 * each row. processRow inserts a new employee or updates the one found by department and name,
 * using normalizeKey for keys, strToDate for expiry dates, setEmpPhoto for photos, sideParamImport
 * for side parameters and rulesImport for access rules. The m_xDataChecks and m_xDataCols arrays
 * share one index scheme: COL_* slots first, then side parameters from PARAMS_COUNT on. Row
 * problems are written to the progress dialog log, and close-after-completion is turned off so the
 * log stays open.
 */
package com.zennenia.tc.personaltab;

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
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.rules.RuleOverview;
import com.zennenia.tc.server.ReloadDbDialog;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.LocaleHacks;
import com.zennenia.tc.tools.PhotoTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.MaskFormatter;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Загрузка данных о сотрудниках из .xls файла.
 */
public class ImportFrame  extends TCDialog
{
	/**
	 * Text formats a user can choose for DATE side-parameter cells that are stored as text; each
	 * constant gives a label, a SimpleDateFormat pattern for validate, and a conversion to
	 * year-month-day with hyphens, e.g. DDMMYYYY_DOTS turns "05.03.2021" into "2021-03-05".
	 */
	public enum DateFormatEnum {

		DDMMYYYY_DOTS {
			@Override
			public String toString() {
				return   Common.getStr("PersonalTab.Import.Param.DateFormat.dd.mm.yyyy");
			}

			@Override
			public String getDateFormatPattern() {
				return "dd.MM.yyyy";
			}

			@Override
			public String getFormatedString(String str) {
				// The split is capped at three parts and assumes the value already passed validate
				// with this pattern, which is what sideParamImport checks first, so all three
				// pieces exist.
				String[] dmy = str.split("\\.", 3);
				return dmy[2] + "-" + dmy[1] +"-" + dmy[0];
			}
		},

		YYYYMMDD_DOTS {
			@Override
			public String toString() {
				return   Common.getStr("PersonalTab.Import.Param.DateFormat.yyyy.mm.dd");
			}

			@Override
			public String getDateFormatPattern() {
				return "yyyy.MM.dd";
			}

			@Override
			public String getFormatedString(String str) {
				// Already in year order, so only the separator changes: "2021.03.05" becomes
				// "2021-03-05".
				String[] ymd = str.split("\\.", 3);
				return ymd[0] + "-" + ymd[1] +"-" + ymd[2];
			}
		},

		DDMMYYYY_HYPHEN {
			@Override
			public String toString() {
				return   Common.getStr("PersonalTab.Import.Param.DateFormat.dd-mm-yyyy");
			}

			@Override
			public String getDateFormatPattern() {
				return "dd-MM-yyyy";
			}

			@Override
			public String getFormatedString(String str){
				// The hyphen is escaped for the regex; "05-03-2021" becomes "2021-03-05".
				String[] dmy = str.split("\\-", 3);
				return dmy[2] + "-" + dmy[1] +"-" + dmy[0];
			}
		},

		YYYYMMDD_HYPHEN {
			@Override
			public String toString() {
				return   Common.getStr("PersonalTab.Import.Param.DateFormat.yyyy-mm-dd");
			}

			@Override
			public String getDateFormatPattern() {
				return "yyyy-MM-dd";
			}

			@Override
			public String getFormatedString(String str){
				// This pattern already matches the target order, so the text is returned as it is.
				return str;
			}
		};

		public abstract String getFormatedString(String str);
		public abstract String getDateFormatPattern();

		/**
		 * Non-lenient parsing rejects field values out of range, such as day 32 or month 13; a
		 * null value, a null pattern or an empty pattern gives false without parsing.
		 */
		static boolean validate(String value, String datePattern) {
			if(value==null || datePattern==null || datePattern.length() <= 0) return false;

			SimpleDateFormat formatter = new SimpleDateFormat(datePattern);

			formatter.setLenient(false);

			try {
				formatter.parse(value);
			}
			catch (ParseException e) {
				return false;
			}

			return true;
		}
	}

	//-----------------------------------------------------------------------------
	
	static final int COL_FIO        = 0;
	/**
	 * Each COL_* value is an index into m_xDataChecks and m_xDataCols and also the suffix of the
	 * label key PersonalTab.Import.ColSel.<n>, so the numbering here, the label resources and the
	 * array slots must stay in step.
	 */
	static final int COL_NUM        = 1;
	static final int COL_POS        = 2;
	static final int COL_DEP        = 3;
	static final int COL_KEY        = 4;
	static final int COL_COMMENT    = 5;
	static final int COL_BADGE      = 6;
	static final int COL_PHOTO      = 7;
	static final int COL_EXPDATE    = 8;	
	static final int COL_PHONENUMBER= 9;
	static final int COL_USERDN		= 10;	
	static final int COL_RULES = 11;

	// Количетво параметров доступных при импорте. + количество доп. параметров сотрудников  
	static final int PARAMS_COUNT = COL_RULES+1;	
	/**
	 * Result of normalizeKey: the 16-hex-digit key string handed to Common.strToKey and the
	 * display format whose name() goes into CODEKEY_DISP_FORMAT.
	 */
	private class KeyAndDispFormat
	{
		public String sKey;
		public CodeKeyDispFormat eDispFormat;
	}
	
	//-----------------------------------------------------------------------------
	class TableColumn
	{
		/**
		 * One header cell of the sheet; the same instances are the items of every column combo,
		 * and getIndex gives the sheet column read for each row.
		 */
		public TableColumn(int iIndex, String sTitle)
		{
			m_iIndex = iIndex;
			m_sTitle = sTitle;
		}
		
		@Override
		public String toString()
		{
			// Shows a 1-based position before the header text, so index 0 with title "Name" is
			// listed as "(1) Name".
			return "("+(m_iIndex+1)+") "+m_sTitle;
		}
		
		public int getIndex()
		{
			return m_iIndex;
		}
		
		public String getTitle()
		{
			return m_sTitle;
		}
		
		protected int    m_iIndex; // Sequential, 0-based index of the column 
		protected String m_sTitle; // Table column title as written in the Excel file
	}
	
	//-----------------------------------------------------------------------------
	class ImportProgressDialog extends ProgressDialog
	{
		/**
		 * The dialog can be cancelled, shows a log text area and closes itself when done unless
		 * some step has called setCloseAfterCompletion(false) after logging a problem.
		 */
		public ImportProgressDialog(JDialog xOwner)
		{
			super(xOwner, Common.getStr("PersonalTab.Import.Dialog.Title"));
			setCancelable(true/*bCancelable*/, null/*sCancelProcessButtonText*/);
			setCancelButtonText(Common.getStr("PersonalTab.Import.Dialog.Cancel"));
			setTextFieldVisible(true/*bVisible*/);
			setTextFieldTitle(Common.getStr("PersonalTab.Import.Dialog.LogTitle"));
			setCloseAfterCompletion(true/*bCloseAfterCompletion*/);
		}
		
		/**
		 * Runs the whole import; an exception that leaves doImport is only logged, so the dialog
		 * ends normally and rows already written stay in the database.
		 */
		protected void progressProcess()
		{
			try
			{
				doImport();
			}
			catch(Exception xE)
			{
				Common.logException(xE);
			}
		}
	}
	
	//-----------------------------------------------------------------------------
	private boolean m_bFastMode = false;
	/**
	 * Accepts a key already in the stored form: "18", six hex digits, eight zeros; normalizeKey
	 * checks it before any other format.
	 */
	protected Pattern m_xOldFormatKeyPattern;
	/**
	 * Stored form with "20", eight hex digits and six zeros; normalizeKey maps it to the W34
	 * display format.
	 */
	protected Pattern m_xW34FormatKeyPattern;
	protected SimpleDateFormat m_xDateFormatDDMMYY;				// для идентификации дат вида DD.MM.YY
	/**
	 * One-character delimiter field; rulesImport splits rule cells with its text, and
	 * onImportClick saves it under Personal.Import.DepsDelimiter as the default for the next
	 * dialog.
	 */
	protected FlexibleTextField split = null;
	/**
	 * Chosen text date format, read by sideParamImport only for DATE side parameters whose cell is
	 * not a spreadsheet date.
	 */
	protected JComboBox<DateFormatEnum> dateFormatCombo = null;

	/**
	 * Relative photo paths from the sheet are resolved against this file's parent directory.
	 */
	protected File      m_xSourceFile   = null;
	/**
	 * Only sheet 0 is read; its row 0 holds the headers and rows from 1 on hold data.
	 */
	protected Workbook  m_xWorkbook     = null;
	protected Sheet     m_xSheet        = null;
	/**
	 * Header cells of row 0 in column order, filled by loadFile; init needs them to fill the
	 * combos.
	 */
	protected TableColumn[] m_xColumns      = null;
	/**
	 * One checkbox per COL_* field followed by one per PERSONAL side parameter; a selected box
	 * means the field is imported from the column chosen in m_xDataCols at the same index.
	 */
	protected JCheckBox[]          m_xDataChecks = null;
	protected JComboBox<TableColumn>[] m_xDataCols   = null;
	protected JButton   m_xGoButton;
	protected JButton   m_xCancelButton;
	
	/**
	 * Created in onImportClick before start(); every row-level method writes its log lines here,
	 * so the row-processing methods are only run once it is set.
	 */
	protected ImportProgressDialog m_ProgressDialog;
	
	/**
	 * Department and employee lookups and key-uniqueness checks for the import; loaded at the
	 * start of doImport and updated as rows add employees or change keys, so later rows see
	 * earlier ones.
	 */
	ImportCache cache = new ImportCache();
	/**
	 * Looked up by badge name in both the insert and the update path of processRow.
	 */
	BadgesOverviewData m_xBadgesOverviewData = new BadgesOverviewData();

	/**
	 * Static, so it keeps the format most recently used by any instance; sideParamImport sets it
	 * from the combo for each text DATE cell.
	 */
	protected static DateFormatEnum dateFormat = null;

	/**
	 * Rule lookups by trimmed name for the whole import; a name not found is stored with a null
	 * value so it is not queried again for later rows.
	 */
	private HashMap<String, RuleOverview> rulesMap = new HashMap<String, RuleOverview>();
	
	//-----------------------------------------------------------------------------
	protected ImportFrame(JFrame xOwner)
	{
		// The constructor only prepares the key patterns and the dd.MM.yy parser; the window
		// itself is built by init.
		super(xOwner, Common.getStr("PersonalTab.Import.Title"));
		
		try
		{
			// Compiled once here so normalizeKey can reuse the matchers on each row; a failure
			// ends in Common.fatalError.
			m_xOldFormatKeyPattern = Pattern.compile("^18[0-9A-F]{6}00000000$");
		}
		catch(Exception e)
		{
			Common.fatalError(xOwner, e.toString());
		}

		try
		{
			m_xW34FormatKeyPattern = Pattern.compile("^20[0-9A-F]{8}000000$");
		}
		catch(Exception e)
		{
			Common.fatalError(xOwner, e.toString());
		}
		
		// The pattern from getDateTimeInstance is replaced entirely by applyPattern, and
		// non-lenient parsing rejects impossible dates such as "31.02.21".
		m_xDateFormatDDMMYY = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		m_xDateFormatDDMMYY.applyPattern("dd.MM.yy");
		m_xDateFormatDDMMYY.setLenient(false);
	}
	
	//-----------------------------------------------------------------------------	
	protected boolean loadFile(File xlsFile)
	{
		try
		{
			// Any failure opening the workbook shows an error, closes whatever was opened and
			// returns false, so init stops and the dialog is never shown.
			m_xWorkbook = Workbook.getWorkbook(xlsFile);
			m_xSheet    = m_xWorkbook.getSheet(0);
		}
		catch(Exception xE)
		{
			Common.error(this, Common.getStr("PersonalTab.Import.ErrorOpeningXls")+" "+xE);
			closeWorkbook();
			return false;
		}
		
		// Needs at least one column and two rows, the header row plus one data row; a sheet with
		// only headers is reported as having no data.
		int c = m_xSheet.getColumns();
		int r = m_xSheet.getRows();
		if(c<1 || r<2)
		{
			Common.error(this, Common.getStr("PersonalTab.Import.NoDataInXlsSheet"));
			closeWorkbook();
			return false;
		}
		
		// Содержимое ячеек первой строки это заголовок таблицы. Собираем список.
		m_xColumns = new TableColumn[c];
		for(int i=0; i<c; i++)
		{	
			// jxl addresses cells as (column, row), so this reads the header row across all
			// columns.
			Cell   cell = m_xSheet.getCell(i, 0);
			String s    = cell.getContents();
			m_xColumns[i] = new TableColumn(i, s);
		}		
		
		return true;
	}
	
	//-----------------------------------------------------------------------------
	protected void closeWorkbook()
	{
		// The null check makes repeated calls harmless, and clearing both fields keeps code from
		// reaching a closed sheet.
		if(m_xWorkbook!=null)
		{
			m_xWorkbook.close();
			m_xWorkbook = null;
			m_xSheet    = null;
		}
	}

	//-----------------------------------------------------------------------------	
	protected boolean init(File xlsFile)
	{
		// Builds the mapping window and returns false only when loadFile fails, in which case
		// execute shows nothing.
		setLayout(new BorderLayout());
		
		// y accumulates an estimated pixel height of the whole dialog; it is only used at the end
		// to size the window.
		int y      = 3;
		int border = 3;
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());

		JPanel checkPanel = new JPanel();

		checkPanel.setLayout(new GridLayout(0,1,0,border));

		JPanel comboPanel = new JPanel();
		comboPanel.setLayout(new GridLayout(0,1,0,border));
		comboPanel.setBorder(new EmptyBorder(0,0,0,3));

		listPanel.add(checkPanel, BorderLayout.WEST);
		listPanel.add(comboPanel, BorderLayout.EAST);

		JScrollPane scrollPane = new JScrollPane(listPanel);

		scrollPane.setBorder(new EmptyBorder(border, border, border, border));

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);

		y+=2*border;
		add(scrollPane, BorderLayout.CENTER);
		
		// Fast mode skips default permissions and default accesses for new employees and updates
		// the progress bar only every 256 rows.
		m_bFastMode = com.zennenia.tc.Configuration.get().getValueBoolean("Misc_ImportFastMode");
		
		m_xSourceFile = xlsFile;

		// The file has to be loaded before the combos are built, because every combo is filled
		// from m_xColumns.
		if( !loadFile(m_xSourceFile) )
			return false;
		
		// The phone column is offered only when module 15 or 19 is activated, and the user DN
		// column only when global AD_ENABLED is 1; processRow checks the same conditions again
		// before reading those columns.
		boolean bPhoneIsAvailable = ModuleManager.get().isModuleActivated(15) || ModuleManager.get().isModuleActivated(19);
		boolean bADIsAvailable = Globals.get().getInt("AD_ENABLED") == 1;		
		
		//----------------------------------------
		JPanel curFilePanel = new JPanel();
		curFilePanel.setLayout(new FlowLayout(FlowLayout.LEFT, border, border)); // установка флоу-лейаут
		
		y+=  border;
		JLabel xFileLabel = new JLabel(Common.getStr("PersonalTab.Import.File"));
		xFileLabel.setPreferredSize(new Dimension(110,20));
		curFilePanel.add(xFileLabel);
		
		JLabel xFileValLabel = new JLabel(xlsFile.toString());
		xFileValLabel.setBorder(new LineBorder(Color.BLACK));
		xFileValLabel.setPreferredSize(new Dimension(470,21));
		curFilePanel.add(xFileValLabel);
		
		topPanel.add(curFilePanel, BorderLayout.NORTH );

		//----------------------------------------
		y+=  20 + border; // горизонтальное задание с заголовками полей
		JPanel chooseColPanel = new JPanel();

		chooseColPanel.setLayout(new FlowLayout(FlowLayout.LEFT, border, border));
		
		y+=  border;
		JLabel xItemColLabel = new JLabel(Common.getStr("PersonalTab.Import.ColSel.ItemCol"));
		xItemColLabel.setPreferredSize(new Dimension(250,20));
		chooseColPanel.add(xItemColLabel);

		JLabel xSelectorColLabel = new JLabel(Common.getStr("PersonalTab.Import.ColSel.SelectorCol"));
		xSelectorColLabel.setPreferredSize(new Dimension(250,20));
		chooseColPanel.add(xSelectorColLabel);
		
		topPanel.add(chooseColPanel, BorderLayout.SOUTH );

		add(topPanel, BorderLayout.NORTH);

		y+=20 + border; // Управляющее поле выбора для параметра
		Font f = xItemColLabel.getFont().deriveFont(Font.BOLD);
		xItemColLabel.setFont(f);
		xSelectorColLabel.setFont(f);

		//----------------------------------------
		// Создаем чекбоксы и лисбоксы для выбора столбцов с определенными параметрами из файла exel
		ActionListener xDataColActionListener = new ActionListener()
		{
			// Shared by every checkbox; on any click it re-enables each combo according to its own
			// checkbox, and its loop bound is computed the same way as the array sizes below.
			public void actionPerformed(ActionEvent xEvent)
			{
				for(int i=0;i<PARAMS_COUNT+SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL);i++)
					m_xDataCols[i].setEnabled(m_xDataChecks[i].isSelected());
			}
		};

		// Array length is PARAMS_COUNT plus the number of PERSONAL side parameters, e.g. 12 + 3 =
		// 15 slots, with slots 12 to 14 in the getParamsInOrder order that sideParamImport also
		// walks.
		m_xDataChecks = new JCheckBox [PARAMS_COUNT+SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL)];
		m_xDataCols   = (JComboBox<TableColumn>[])new JComboBox[PARAMS_COUNT+SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL)];

		// Поля телефона и AD показываются только если они доступны
		for(int i=0;i<PARAMS_COUNT;i++)
		{
			// b is false only for slot 9 without the phone modules or slot 10 without AD; the
			// hidden controls are still created and stored so that every index stays filled.
			boolean b = (i!=10 && i!=9)||
					(i==10 && bADIsAvailable)||
					(i==9 && bPhoneIsAvailable) ;
			// The localized label doubles as the header text to auto-match against.
			String colName = Common.getStr("PersonalTab.Import.ColSel."+i);
			JCheckBox checkBox = new JCheckBox(colName);
			m_xDataChecks[i] = checkBox;
			checkBox.setPreferredSize(new Dimension(240,20));
			if(b)
				checkPanel.add(checkBox);

			checkBox.addActionListener(xDataColActionListener);

			JComboBox<TableColumn> comboBox = new JComboBox<TableColumn>();
			m_xDataCols[i] = comboBox;
			comboBox.setPreferredSize(new Dimension(300,20));
			if(b)
				comboPanel.add(comboBox);


			int defaultSelectedIdx = -1;

			// Every header goes into the combo; when a header equals the label exactly, the
			// checkbox is ticked and that column preselected, and with several equal headers the
			// last one wins.
			for(int j=0; j<m_xColumns.length; j++)
			{
				comboBox.addItem(m_xColumns[j]);
				if( colName.equals(m_xColumns[j].getTitle()) )
					defaultSelectedIdx = j;
			}

			if(defaultSelectedIdx!=-1)
			{
				checkBox.setSelected(true);
				comboBox.setSelectedIndex(defaultSelectedIdx);
			}

			// With no matching header the combo stays disabled until the user ticks the checkbox.
			comboBox.setEnabled(defaultSelectedIdx!=-1);
		}

		y += border; 
		
		// Side parameters use the same auto-matching, with the parameter name as both label and
		// header to match.
		ArrayList<SideParamType> sideparams = SideParamTypesHolder.get().getParamsInOrder(SideParamType.TableId.PERSONAL);

		for(int i = 0; i < sideparams.size(); i++)
		{
			String colName = sideparams.get(i).getName();

			JCheckBox checkBox = new JCheckBox(colName);
			m_xDataChecks[i+PARAMS_COUNT] = checkBox;
			checkBox.setPreferredSize(new Dimension(240,20));
			checkPanel.add(checkBox);

			checkBox.addActionListener(xDataColActionListener);

			JComboBox<TableColumn> comboBox = new JComboBox<TableColumn>();
			m_xDataCols[i+PARAMS_COUNT] = comboBox;
			comboBox.setPreferredSize(new Dimension(300,20));
			comboPanel.add(comboBox);

			int defaultSelectedIdx = -1;

			for(int j=0; j<m_xColumns.length; j++)
			{
				comboBox.addItem(m_xColumns[j]);
				if( colName.equals(m_xColumns[j].getTitle()) )
					defaultSelectedIdx = j;
			}

			if(defaultSelectedIdx!=-1)
			{
				checkBox.setSelected(true);
				comboBox.setSelectedIndex(defaultSelectedIdx);
			}

			comboBox.setEnabled(defaultSelectedIdx!=-1);
		}

		// Each row of controls adds 20 pixels plus the 3-pixel gap, so 15 fields add 15 * 23 + 3 =
		// 348 pixels to the estimate.
		y += (20+border) * (PARAMS_COUNT+SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL)) + border; // Управляющее поле выбора для параметра
		// Gives the list panel its full height so the scroll pane can scroll it when the dialog is
		// capped.
		listPanel.setPreferredSize(new Dimension(550, (20+border) * (PARAMS_COUNT+SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL))));

		//--- третья строка -
		JPanel paramPanel = new JPanel();
		paramPanel.setLayout(new FlowLayout(FlowLayout.LEFT, border, border));

		y+=  border;
		JLabel delimiter = new JLabel(Common.getStr("PersonalTab.Import.Param.Delimiter"));
		paramPanel.add(delimiter);

		MaskFormatter splitFormatter = null;
		// The delimiter defaults to ',' unless a saved value exists, in which case its first
		// character is used.
		char depSplitter = ',';
		String configStr = com.zennenia.tc.Configuration.get().getValue("Personal.Import.DepsDelimiter");
		if(configStr != null)
			depSplitter = configStr.charAt(0);
		// Mask "*" allows exactly one character of any kind, and the saved delimiter is set as the
		// placeholder character.
		try { splitFormatter = new MaskFormatter("*"); splitFormatter.setPlaceholderCharacter(depSplitter);}
			catch(Exception xE){Common.fatalError(MainWindow.get(),"During MaskFormatter creation: "+xE); }

		split = new FlexibleTextField(splitFormatter);
		split.setFont(f);
		split.setCycleSelectionMode(true);
		split.setGainedFocusSelectionMode(true);
		split.setPreferredSize(new Dimension(20,20));
		paramPanel.add(split);

		JLabel dateFormatLabel = new JLabel(Common.getStr("PersonalTab.Import.Param.DateFormat"));
		dateFormatLabel.setBorder(new EmptyBorder(0, 15, 0, 0));
		paramPanel.add(dateFormatLabel);

		// Items are added in this order, so DDMMYYYY_DOTS is selected by default.
		dateFormatCombo = new JComboBox<DateFormatEnum>();
		dateFormatCombo.addItem(DateFormatEnum.DDMMYYYY_DOTS);
		dateFormatCombo.addItem(DateFormatEnum.YYYYMMDD_DOTS);
		dateFormatCombo.addItem(DateFormatEnum.DDMMYYYY_HYPHEN);
		dateFormatCombo.addItem(DateFormatEnum.YYYYMMDD_HYPHEN);

		paramPanel.add(dateFormatCombo);

		bottomPanel.add(paramPanel, BorderLayout.NORTH);
		//----------------------------------------
		y+= 20 + border; // Четвертая строка - кнопка импорта
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT, border, border) );
		
		y+=  border;
		m_xGoButton = new JButton(Common.getStr("PersonalTab.Import.Go"));
		m_xGoButton.setPreferredSize( new Dimension(180,30) );
		buttonPanel.add(m_xGoButton);
		m_xGoButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onImportClick();
			}
		});
		
		m_xCancelButton = new JButton(Common.getStr("PersonalTab.Import.Cancel"));
		m_xCancelButton.setPreferredSize( new Dimension(180,30) );
		buttonPanel.add(m_xCancelButton);
		m_xCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onCancelClick();
			}
		});
		
		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

		add(bottomPanel, BorderLayout.SOUTH);

		y+=30 + border;
		
		//----------------------------------------
		y+=30; // плюс немного под рамку
		
		// When the estimate is taller than the main window, the dialog takes the main window's
		// height and the scroll pane carries the rest of the list.
		if(y>MainWindow.get().getHeight())
		{
			// Ряд слишком большой. Придется отрезать низ.
			setSize(new Dimension(600, MainWindow.get().getHeight()));
			xSelectorColLabel.setBorder(new EmptyBorder(0,11,0,0));
		}
		else 
		{
			setSize(new Dimension(600, y));
			xSelectorColLabel.setBorder(new EmptyBorder(0,25,0,0));
		}
		setResizable(false);
		// Centers the dialog on the main window; 300 is half the fixed width of 600.
		setLocation(MainWindow.get().getX() + MainWindow.get().getWidth() /2 - 300,
		            MainWindow.get().getY() + MainWindow.get().getHeight()/2 - getHeight()/2);
		
		return true;
	}
	
	//-----------------------------------------------------------------------------
	private static boolean execute(JFrame xOwner, File xFile)
	{
		// If init fails the instance is never shown and false is returned to the caller.
		ImportFrame instance = new ImportFrame(xOwner);
		if(instance.init(xFile))
		{
			instance.setVisible(true);
			return true;
		}
		return false;
	}
	
	//-----------------------------------------------------------------------------
	public static boolean execute(JFrame xOwner)
	{
		// The chooser keeps its last directory under the key "ImportFrame.execute.LastDir" and
		// shows only .xls files.
		ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("PersonalTab.Import.ExcelFilesDesc"));
  	    xFilter.addExtension("xls");
  	   
  	    KeepPathFileChooser xFileChooser = new KeepPathFileChooser("ImportFrame.execute.LastDir");
  	    xFileChooser.setFileFilter(xFilter);
  	    
  	    int r = xFileChooser.showOpenDialog(xOwner);
		if(r!=JFileChooser.APPROVE_OPTION)
			return false;
		
		File xFile = xFileChooser.getSelectedFile();
		// A name without the xls extension gets ".xls" appended, so "staff" becomes "staff.xls"
		// and "staff.txt" becomes "staff.txt.xls".
		if(!"xls".equals(ExtFileFilter.getExtension(xFile)))
			xFile = new File(xFile.toString()+".xls");
		
		return execute(xOwner, xFile);
	}
	
	//-----------------------------------------------------------------------------
	protected void onImportClick()
	{
		// The FIO column is required, since processRow reads it for every row and uses it with the
		// department to find existing employees.
		if(!m_xDataChecks[0/*COL_FIO*/].isSelected() )
		{
			Common.info(MainWindow.get(), Common.getStr("PersonalTab.Import.FIOMustBeSelected"));
			return;
		}

		//------
		char splitter = split.getText().charAt(0);
		if(Character.isLetterOrDigit(splitter) || Character.isWhitespace(splitter))
		{
			if( !Common.askConfirm(MainWindow.get(),Common.getStr("PersonalTab.Import.Param.Warning.Text"), Common.getStr("PersonalTab.Import.Param.Warning.Title")))
			{
				return;
			}
		}

		// Saved before the import starts, so the next import dialog offers the same delimiter.
		com.zennenia.tc.Configuration.get().setValue("Personal.Import.DepsDelimiter",split.getText());

		m_ProgressDialog = new ImportProgressDialog(this);
		// The progress dialog is owned by this dialog and runs doImport through progressProcess;
		// this dialog is disposed right after start().
		m_ProgressDialog.start(); // Выполнение импорта
		
		dispose(); // Закрываем диалог
	}
	
	//-----------------------------------------------------------------------------
	protected void onCancelClick()
	{
		dispose(); // Закрываем диалог
	}
	
	//-----------------------------------------------------------------------------	
	/**
	 * Imports one row from the Excel sheet.
	 * @param iRow index of the sheet row (1 is the first row below the header of the table)
	 * @return false if the import has to stop (objects limit exceeded). In this case doImport() should return immediatelly.
	 */
	protected boolean processRow(int iRow)
	{
		Cell            cell;
		TableColumn     column;
			
		// Строка без ФИО пропускается
		String sFIO = "";
		String sDep = "";

		// The FIO column is always read here, because onImportClick refuses to start without it.
		column = (TableColumn)m_xDataCols[COL_FIO].getSelectedItem();
		cell   = m_xSheet.getCell(column.getIndex(), iRow);
		sFIO   = cell.getContents().trim();
		// A blank FIO skips the row and returns true, so the import goes on with the next row.
		if(sFIO.length()==0)
			return true; // no FIO - skip the row
		
		// When the department column is not selected, sDep stays empty and that empty name is what
		// cache.getDep resolves.
		if(m_xDataChecks[COL_DEP].isSelected())
		{
			column = (TableColumn)m_xDataCols[COL_DEP].getSelectedItem();
			cell   = m_xSheet.getCell(column.getIndex(), iRow);
			sDep   = cell.getContents();
		}

		// Called with false here, while REF_TO_DEP side parameters call getDep with true; -1 skips
		// the row without a log line from this method.
		int iDepId = cache.getDep(sDep, false, m_ProgressDialog);
		if(iDepId==-1) // ошибка в создании отдела
			return true;
		// An employee matches only on department id and the exact trimmed FIO; a result below 1
		// takes the insert path.
		int iEmpId = cache.findEmp(iDepId, sFIO);
		if(iEmpId<1) // если 0 или -1
		{
			//--- Numb ---
			String sNum = "";
			if(m_xDataChecks[COL_NUM].isSelected())
			{
				column = (TableColumn)m_xDataCols[COL_NUM].getSelectedItem();
				cell   = m_xSheet.getCell(column.getIndex(), iRow);
				sNum   = cell.getContents();
			}
			
			//--- Pos ---
			String sPos = "";
			if(m_xDataChecks[COL_POS].isSelected())
			{
				column = (TableColumn)m_xDataCols[COL_POS].getSelectedItem();
				cell   = m_xSheet.getCell(column.getIndex(), iRow);
				sPos   = cell.getContents();
			}

			//--- Exp date ---
			Date xExpDate = null;
			// An expiry date that cannot be parsed is logged but the employee is still inserted,
			// with EXPTIME NULL.
			if(m_xDataChecks[COL_EXPDATE].isSelected())
			{
				column = (TableColumn)m_xDataCols[COL_EXPDATE].getSelectedItem();
				cell = m_xSheet.getCell(column.getIndex(), iRow);
				if (!cell.getContents().trim().equals("")) {
					xExpDate = strToDate(cell.getContents().trim());
					if (xExpDate == null) {
						m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongExpDateFormat", sFIO, cell.getContents().trim()));
						m_ProgressDialog.setCloseAfterCompletion(false);
					}
				}
			}
			
			//--- Key ---
			String sKey = "";
			// Without a key column the display format stays W26 and sKey stays empty.
			String sKeyType = CodeKeyDispFormat.W26.name();
			if(m_xDataChecks[COL_KEY].isSelected())
			{
				column = (TableColumn)m_xDataCols[COL_KEY].getSelectedItem();
				cell   = m_xSheet.getCell(column.getIndex(), iRow);
				
				KeyAndDispFormat xKeyAndDispFormat = normalizeKey(sFIO, cell.getContents());
				sKey = xKeyAndDispFormat.sKey;
				sKeyType = xKeyAndDispFormat.eDispFormat.name();
			}			
			
			//--- Description ---
			String sDesc = "";
			if(m_xDataChecks[COL_COMMENT].isSelected())
			{
				column = (TableColumn)m_xDataCols[COL_COMMENT].getSelectedItem();
				cell   = m_xSheet.getCell(column.getIndex(), iRow);
				// A literal backslash followed by n in the cell becomes a real line break, so
				// "a\nb" is stored on two lines.
				sDesc  = cell.getContents().replace("\\n", "\n");
			}
			
			//--- Badge ---
			int iBadgeId = 1;
			if(m_xDataChecks[COL_BADGE].isSelected())
			{
				column = (TableColumn)m_xDataCols[COL_BADGE].getSelectedItem();
				cell   = m_xSheet.getCell(column.getIndex(), iRow);
				String sBadgeName = cell.getContents().trim();
				if(sBadgeName.length()!=0 && !Common.getStr("Badges.base.DefaultBadgeName").equals(sBadgeName))
				{
					BadgesOverviewData.BadgeOverviewData badge = m_xBadgesOverviewData.getByName(sBadgeName);
					if(badge==null)
					{
						m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.UnknownBadge")+" "+sBadgeName);
						m_ProgressDialog.setCloseAfterCompletion(false);
					}
					else
					{
						if(badge.getId()>1)
							iBadgeId = badge.getId();
					}
				}
			}

			//--- Target number ---
			String sTargetNumber = "";
			// The column is read only while the phone modules are active, even if the hidden
			// checkbox was auto-selected.
			if(m_xDataChecks[COL_PHONENUMBER].isSelected() && ( ModuleManager.get().isModuleActivated(15) || ModuleManager.get().isModuleActivated(19)) )
			{
				column = (TableColumn)m_xDataCols[COL_PHONENUMBER].getSelectedItem();
				cell   = m_xSheet.getCell(column.getIndex(), iRow);
				sTargetNumber = cell.getContents().trim();
			}

			//--- User dn ---
			String sUserDN = "";
			// The same guard as in init: AD_ENABLED must be 1 for the user DN to be read.
			if(m_xDataChecks[COL_USERDN].isSelected() && Globals.get().getInt("AD_ENABLED") == 1)
			{
				column = (TableColumn)m_xDataCols[COL_USERDN].getSelectedItem();
				cell   = m_xSheet.getCell(column.getIndex(), iRow);
				sUserDN = cell.getContents().trim();
			}

			// --- Adding emp to database ---
			byte[] bKey = Common.strToKey(sKey);
			// A valid key already held by another employee in the cache is logged and replaced by
			// the same sixteen-zero string normalizeKey returns for empty or unrecognised input,
			// and the employee is still added.
			if(Common.isKeyCorrect(bKey))
			{
				if( cache.findEmp(bKey) > 0 )
				{
					m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyAlreadyAvail")+" "+sFIO);
					m_ProgressDialog.setCloseAfterCompletion(false);
					sKey = "0000000000000000";
					bKey = Common.strToKey(sKey);
				}
			}
			
			// Ограничение на количество добавляемых объектов:
			int iDbObjectsCount = cache.getEmpsWithKeysCount();
			if(iDbObjectsCount+1 > ModuleManager.get().getAccessObjectsLimitation())
			{
				m_ProgressDialog.addLogLine(sFIO + ": " + Common.getStr("PersonalTab.EmpLimitationExceeded.Server"));
				m_ProgressDialog.setCloseAfterCompletion(false);
				return false;
			}

			boolean bEmpAdded = false;
			SqlConnection xConnection = null;
			String sQuery = "";
			// Times are put into the SQL text already quoted; EXPTIME is NULL without a parsed
			// date, and CODEKEYTIME is set to now only when a key column was selected.
			String sNow = "'"+Common.formatDatetime(new Date())+"'";
			String expTime = "NULL";
			if (xExpDate != null) expTime = "'" + Common.formatDatetime(xExpDate) + "'";
			String codekeyTime = "NULL";
			if (m_xDataChecks[COL_KEY].isSelected()) codekeyTime = sNow;
			// The seven ? placeholders are bound in this order: FIO, number, position, key,
			// description, target number, user DN; department id, badge id and key type are
			// written into the text.
			sQuery = "INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS,CREATEDTIME,TABID,POS,"
				+ "EXPTIME,CODEKEY,CODEKEYTIME,CODEKEY_DISP_FORMAT,DESCRIPTION,BADGE,SMS_TARGETNUMBER,AD_USER_DN) VALUES ("+iDepId+",'EMP',?,'AVAILABLE',"
				+sNow+",?,?,"+expTime+",?,"+codekeyTime+",'" + sKeyType +"',?,"+iBadgeId+",?,?)";
			try
			{
				xConnection = SqlPool.alloc();
				xConnection.update( sQuery, Common.strToBytes(sFIO), Common.strToBytes(sNum), Common.strToBytes(sPos), bKey, Common.strToBytes(sDesc), Common.strToBytes(sTargetNumber), Common.strToBytes(sUserDN) );
				// The new id is cached with its department, name and key before side parameters
				// run, so later rows can find this employee and its key.
				iEmpId = xConnection.queryLastAutoId("PERSONAL");
				cache.addEmp( iEmpId, iDepId, sFIO, bKey );
				bEmpAdded = true;
				// Order is side parameters, default permissions, rules, then default accesses; an
				// exception after cache.addEmp still leaves bEmpAdded true, so the photo and the
				// user log still follow.
				sideParamImport(xConnection, iRow, iEmpId, sFIO);
				if(!m_bFastMode)
					EmpTools.setDefaultPermissions(iEmpId, iDepId);

				//set rules
				if( m_xDataChecks[COL_RULES].isSelected() )
					rulesImport(xConnection, iRow, iEmpId, sFIO);

				if(!m_bFastMode)
					cache.createDefaultAccsForNewEmp(iEmpId);
			}
			catch(Exception xE)
			{
				Common.logException(xE);
				m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToAddEmp")+" "+sFIO);
				m_ProgressDialog.setCloseAfterCompletion(false);
			}
			finally
			{
				// The pooled connection is released whether the insert succeeded or not.
				SqlPool.release(xConnection);
				xConnection=null;
			}
				
			//--- Photo ---
			if(bEmpAdded && m_xDataChecks[COL_PHOTO].isSelected())
			{
				column = (TableColumn)m_xDataCols[COL_PHOTO].getSelectedItem();
				cell   = m_xSheet.getCell(column.getIndex(), iRow);
				String sPhotoRelFile = cell.getContents().trim();
				if(sPhotoRelFile.length()!=0)
					setEmpPhoto( iEmpId, sPhotoRelFile );
			}
			
			if(bEmpAdded)
				UserLog.logEmp(iEmpId, Common.getStr("UserLog.personaltab.xlsimport.empCreated"));
		}
		else // сотрудник уже существует
		{
			// Обновляем данные существующего сотрудника
			SqlConnection xConnection = null;
			
			try
			{
				xConnection = SqlPool.alloc();
				
				//--- Numb ---
				if(m_xDataChecks[COL_NUM].isSelected())
				{
					column = (TableColumn)m_xDataCols[COL_NUM].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					String value = cell.getContents();
					xConnection.update("UPDATE PERSONAL SET TABID=? WHERE TYPE='EMP' AND PARENT_ID="+iDepId+" AND NAME=?", Common.strToBytes(value), Common.strToBytes(sFIO) );
				}
				
				//--- Pos ---
				if(m_xDataChecks[COL_POS].isSelected())
				{
					column = (TableColumn)m_xDataCols[COL_POS].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					String value = cell.getContents();
					xConnection.update("UPDATE PERSONAL SET POS=? WHERE TYPE='EMP' AND PARENT_ID="+iDepId+" AND NAME=?", Common.strToBytes(value), Common.strToBytes(sFIO) );
				}

				//--- Exp date ---
				if(m_xDataChecks[COL_EXPDATE].isSelected())
				{
					column = (TableColumn)m_xDataCols[COL_EXPDATE].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					// A date that cannot be parsed is logged and the stored EXPTIME is left as it
					// was; an empty cell changes nothing.
					if (!cell.getContents().trim().equals("")) {
						Date xExpDate = strToDate(cell.getContents().trim());
						if (xExpDate != null) {
							xConnection.update("UPDATE PERSONAL SET EXPTIME='" + Common.formatDatetime(xExpDate) + "' " +
								"WHERE TYPE='EMP' AND PARENT_ID=" + iDepId + " AND NAME=?", new Object[] {Common.strToBytes(sFIO)});
						} else {
							m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongExpDateFormat", sFIO, cell.getContents().trim()));
							m_ProgressDialog.setCloseAfterCompletion(false);
						}
					}
				}
				
				//--- Key ---
				if(m_xDataChecks[COL_KEY].isSelected())
				{
					column = (TableColumn)m_xDataCols[COL_KEY].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					
					KeyAndDispFormat xKeyAndDispFormat = normalizeKey(sFIO, cell.getContents());
					String value = xKeyAndDispFormat.sKey;
					byte[] key = Common.strToKey(value);
					String sKeyType = xKeyAndDispFormat.eDispFormat.name();
					
					// The conflict check skips the employee's own id, so re-importing the key it
					// already has is accepted; a key held by someone else is logged and replaced
					// by eight zero bytes.
					if(Common.isKeyCorrect(key))
					{
						int empWithSameKey = cache.findEmp(key);
						if(empWithSameKey > 0 && empWithSameKey != iEmpId)
						{
							m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.KeyAlreadyAvail")+" "+sFIO);
							m_ProgressDialog.setCloseAfterCompletion(false);
							key = new byte[] {0,0,0,0,0,0,0,0};
						}
					}
					
					String sNow = Common.formatDatetime(new Date());
					// An empty key cell still runs this UPDATE, with the sixteen-zero value
					// normalizeKey returns for empty text, and CODEKEYTIME is set to now either
					// way.
					xConnection.update("UPDATE PERSONAL SET CODEKEY=?,CODEKEYTIME='"+sNow+"',CODEKEY_DISP_FORMAT='" + sKeyType + "' WHERE TYPE='EMP' AND PARENT_ID="+iDepId+" AND NAME=?", key, Common.strToBytes(sFIO) );
					// Keeps the cache in step so later rows' conflict checks see the new key.
					cache.updateEmp(iEmpId, key);
				}
				
				//--- Description ---
				if(m_xDataChecks[COL_COMMENT].isSelected())
				{
					column = (TableColumn)m_xDataCols[COL_COMMENT].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					String value = cell.getContents().replace("\\n", "\n");
					xConnection.update("UPDATE PERSONAL SET DESCRIPTION=? WHERE TYPE='EMP' AND PARENT_ID="+iDepId+" AND NAME=?", Common.strToBytes(value), Common.strToBytes(sFIO) );
				}
				
				//--- Badge ---
				if(m_xDataChecks[COL_BADGE].isSelected())
				{
					column = (TableColumn)m_xDataCols[COL_BADGE].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					String sBadgeName = cell.getContents().trim();
					// An empty badge cell leaves the badge unchanged, while an unknown name is
					// logged and badge 1 is written.
					if(sBadgeName.length()!=0)
					{
						int iBadgeId = 1;
						if(!Common.getStr("Badges.base.DefaultBadgeName").equals(sBadgeName))
						{
							BadgesOverviewData.BadgeOverviewData badge = m_xBadgesOverviewData.getByName(sBadgeName);
							if(badge==null)
							{
								m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.UnknownBadge")+" "+sBadgeName);
								m_ProgressDialog.setCloseAfterCompletion(false);
							}
							else
							{
								if(badge.getId()>1)
									iBadgeId = badge.getId();
							}
						}
						xConnection.update("UPDATE PERSONAL SET BADGE="+iBadgeId+" WHERE TYPE='EMP' AND PARENT_ID="+iDepId+" AND NAME=?", Common.strToBytes(sFIO));
					}
				}
				
				//--- Photo ---
				if(m_xDataChecks[COL_PHOTO].isSelected())
				{
					column = (TableColumn)m_xDataCols[COL_PHOTO].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					String sPhotoRelFile = cell.getContents().trim();
					if(sPhotoRelFile.length()!=0)
						setEmpPhoto( iEmpId, sPhotoRelFile );
				}

				//--- Target number ---
				if(m_xDataChecks[COL_PHONENUMBER].isSelected() && ( ModuleManager.get().isModuleActivated(15) || ModuleManager.get().isModuleActivated(19)) )
				{
					column = (TableColumn)m_xDataCols[COL_PHONENUMBER].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					String sTargetNumber = cell.getContents().trim();
					xConnection.update("UPDATE PERSONAL SET SMS_TARGETNUMBER=? WHERE TYPE='EMP' AND PARENT_ID="+iDepId+" AND NAME=?", Common.strToBytes(sTargetNumber), Common.strToBytes(sFIO) );
				}

				//--- User dn ---
				if(m_xDataChecks[COL_USERDN].isSelected() && Globals.get().getInt("AD_ENABLED") == 1)
				{
					column = (TableColumn)m_xDataCols[COL_USERDN].getSelectedItem();
					cell   = m_xSheet.getCell(column.getIndex(), iRow);
					String sUserDN = cell.getContents().trim();
					xConnection.update("UPDATE PERSONAL SET AD_USER_DN=? WHERE TYPE='EMP' AND PARENT_ID="+iDepId+" AND NAME=?", Common.strToBytes(sUserDN), Common.strToBytes(sFIO) );
				}
				// The update entry goes to the user log before side parameters and rules run, so
				// it is written even if one of them throws.
				UserLog.logEmp(iEmpId, Common.getStr("UserLog.personaltab.xlsimport.empUpdated"));
				sideParamImport(xConnection, iRow, iEmpId, sFIO);

				//set rules
				if( m_xDataChecks[COL_RULES].isSelected() )
					rulesImport(xConnection, iRow, iEmpId, sFIO);
			}
			catch(Exception xE)
			{
				// A failure ends the remaining updates for this row only; fields already written
				// stay, and the next row is processed.
				xE.printStackTrace();
				Common.logException(xE);
				m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.ErrorDuringUpdate")+" "+sFIO);
				m_ProgressDialog.setCloseAfterCompletion(false);
			}
			finally
			{
				SqlPool.release(xConnection);
				xConnection=null;
			}
		}
		
		return true;
	}
	
	//-----------------------------------------------------------------------------
	private Date strToDate(String sDate) {
		// Picks a parser by length and separator position and returns the first that succeeds, or
		// null: 19 chars with '.' at index 2 go to Common.strToDate, 19 with '-' at index 4 to
		// Common.parseDateTime, 10 chars likewise to the two NoTime variants, and 8 chars like
		// "05.03.21" to the local dd.MM.yy parser.
		Date xExpDate = null;

		if (sDate == null) return null;

		sDate = sDate.trim();
		if (xExpDate == null && sDate.length() == 19 && sDate.charAt(2) == '.') {
			// Exceptions are swallowed so the remaining checks still run; since each check
			// requires a different length or separator position, at most one parser is tried for a
			// given string.
			try { xExpDate = Common.strToDate(sDate); } catch(Exception e) { }
		}
		if (xExpDate == null && sDate.length() == 19 && sDate.charAt(4) == '-') {
			try { xExpDate = Common.parseDateTime(sDate); } catch(Exception e) { }
		}
		if (xExpDate == null && sDate.length() == 10 && sDate.charAt(2) == '.') {
			try { xExpDate = Common.strToDateNoTime(sDate); } catch(Exception e) { }
		}
		if (xExpDate == null && sDate.length() == 10 && sDate.charAt(4) == '-') {
			try { xExpDate = Common.strToDateNoTime2(sDate); } catch(Exception e) { }
		}
		if (xExpDate == null && sDate.length() == 8 && sDate.charAt(2) == '.') {
			try { xExpDate = m_xDateFormatDDMMYY.parse(sDate); } catch(Exception e) { }
		}
		return xExpDate;
	}
	
	//-----------------------------------------------------------------------------
	protected void doImport() 
	{
		SqlConnection xSqlConnection = null;
		// Checked once before the cache load and again before every row, so losing the server
		// connection stops the import at the next row.
		if(!Server.get().isConnected())
		{
			m_ProgressDialog.addLogLine(Common.getStr("Common.noSphinxd"));
			m_ProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		
		try
		{
			// If the cache cannot be loaded, no row is processed.
			cache.load();
		}
		catch(Exception e)
		{
			m_ProgressDialog.addLogLine(Common.getStr("Common.errorAccessingDb"));
			m_ProgressDialog.setCloseAfterCompletion(false);
			Common.logException(e);
			return;
		}
		
		// Data rows exclude the header: a sheet of 101 rows gives 100 data rows, read as sheet
		// rows 1 to 100.
		int iRowsInTotal = m_xSheet.getRows()-1; // Количество строк с данными. У нас же еще есть первая строка с заголовками таба.
		for(int iDataRow=0; iDataRow<iRowsInTotal; iDataRow++)
		{
			// Cancelling returns at once, so the reload, face-data check and write notification at
			// the end are skipped.
			if(m_ProgressDialog.toBeTerminated())
			{
				//Отмена импорта.
				return;
			}
			
			if(!Server.get().isConnected())
			{
				m_ProgressDialog.addLogLine(Common.getStr("Common.noSphinxd"));
				m_ProgressDialog.setCloseAfterCompletion(false);
				return;
			}
		
			int iRow = iDataRow + 1; // +1 потому что в самой первой строке xls файла - это параметр заголовка таба.
			boolean updateProgress = true;
			if(m_bFastMode)
				updateProgress = (iDataRow&255)==0;
			if(updateProgress)
				m_ProgressDialog.setProgressValue( (double)iDataRow / (double)iRowsInTotal * 100.0);
		
			// False comes only from the object limit in processRow; it ends the import without the
			// final reload steps.
			if(!processRow(iRow))
			{
				// Отмена импорта
				return;
			}
		}
		
		// After the last row the data is reloaded, face data on the server is checked and the main
		// window is told the database needs writing.
		ReloadDbDialog.execute(this);
		
		PhotoTools.checkFaceDataOnServer();
		
		MainWindow.get().notifyNeedWriteDb();
		
		m_ProgressDialog.setProgressValue( 100.0 );
	}
	
	//-----------------------------------------------------------------------------
	protected void setEmpPhoto(int iEmpId, String sRelPath)
	{
		// A relative path is taken from the folder of the .xls file, so "photos/a.jpg" means a
		// photos subfolder next to the workbook.
		File xRelPath = new File(sRelPath);
		File photoFile;
		if(xRelPath.isAbsolute())
			photoFile = xRelPath;
		else
			photoFile = new File(m_xSourceFile.getParentFile(), sRelPath); // Используем относительный путь от пути файла .xls
		
		SqlConnection xConnection = null;
		try
		{
			xConnection = SqlPool.alloc();
			// The existing photo row is deleted before the new file is read, so a file that cannot
			// be read or stored leaves the employee with no photo.
			xConnection.update( "DELETE FROM PHOTO WHERE ID="+iEmpId );
		}
		catch(Exception xE)
		{
			Common.logException(xE);
		}
		finally
		{
			SqlPool.release(xConnection);
			xConnection=null;
		}
		
		// Get photo from the source file.
		
		ImageIcon xSourceImageIcon = null;
		try
		{
			BufferedImage image = ImageIO.read(photoFile);
			xSourceImageIcon = new ImageIcon(image);
		}
		catch(Exception xE)
		{
			Common.logException(xE);
			m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.CannotReadPhoto")+" "+photoFile);
			m_ProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		
		Image  xSourceImage = xSourceImageIcon.getImage();
		double fxl     = xSourceImageIcon.getIconWidth();
		double fyl     = xSourceImageIcon.getIconHeight();
		// A photo whose width or height is below 1 pixel is logged and skipped.
		if(fxl<1 || fyl<1)
		{
			m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.BadPhotoSize")+" "+photoFile);
			m_ProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		
		Dimension srcDim = new Dimension((int)fxl, (int)fyl);
		
		// Converting to a database photo format
		Dimension dstDim  = SQLImage.getSizeToFit(srcDim, new Dimension(1920, 1080), false);
		Dimension previewDim = SQLImage.getSizeToFit(srcDim, new Dimension(128, 128), false);
		if(dstDim == null || previewDim == null)
		{
			Common.error(this, "getRecommendedRasterSize() failed");
			return;
		}
		
		// The sizes are rounded by adding 0.5 before truncating, and the buffer has no alpha
		// channel, so transparent areas are drawn onto an opaque raster.
		BufferedImage xHiresBuff = new BufferedImage((int)(dstDim.getWidth()+0.5), (int)(dstDim.getHeight()+0.5), BufferedImage.TYPE_3BYTE_BGR);
		Graphics xGraphics = xHiresBuff.getGraphics();
		xGraphics.drawImage(xSourceImage, 0,0,xHiresBuff.getWidth(),xHiresBuff.getHeight(), null);
		
		int previewWidth = (int)(previewDim.getWidth()+0.5);
		int previewHeight= (int)(previewDim.getHeight()+0.5);
		// The preview is scaled with SCALE_SMOOTH before drawing, while the large image is drawn
		// straight into its buffer.
		Image scaledImage = xSourceImage.getScaledInstance(previewWidth, previewHeight, Image.SCALE_SMOOTH );
		
		BufferedImage xPreviewBuff = new BufferedImage(previewWidth, previewHeight, BufferedImage.TYPE_3BYTE_BGR);
		xGraphics = xPreviewBuff.getGraphics();
		xGraphics.drawImage(scaledImage, 0,0,xPreviewBuff.getWidth(),xPreviewBuff.getHeight(), null);
		
		// Write photo into the database.
		
		SQLImage xHiresImage = new SQLImage(xHiresBuff);
		byte[] raster = xHiresImage.getRaster();
		// One timestamp is used for both cache entries, and the row first gets TS 0, which is
		// replaced by this value only when the preview update succeeds.
		int iPhotoTs = Cache.genTs();
		
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			
			String sQuery = "INSERT INTO PHOTO (ID,TS,HIRES_RASTER) VALUES ("+iEmpId+",0,?)";
				
			xSqlConnection.update(sQuery, raster);
			Cache.get().store(Cache.DataType.OBJPHOTO_HR, iEmpId, iPhotoTs, raster);
			
			SQLImage xPreviewImage = new SQLImage(xPreviewBuff);
			raster = xPreviewImage.getRaster();

			sQuery = "UPDATE PHOTO SET PREVIEW_RASTER=?,TS="+iPhotoTs+" WHERE ID="+iEmpId;
			xSqlConnection.update(sQuery, raster);
			Cache.get().store(Cache.DataType.OBJPHOTO_TH, iEmpId, iPhotoTs, raster);
		}
		catch(Exception xE)
		{
			Common.logException(xE);
			m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.errorStoringPhoto")+" "+photoFile);
			m_ProgressDialog.setCloseAfterCompletion(false);
			return;
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
	}


	/**
	 * Trims and upper-cases the cell and tries the formats in a fixed order, returning the first
	 * match; for example "12,345" has n = 12 and m = 345 and becomes "180C015900000000" with W26.
	 */
	public KeyAndDispFormat normalizeKey(String sFIO, String s)
	{
		KeyAndDispFormat xKeyAndDispFormat = new KeyAndDispFormat();
		s = s.trim().toUpperCase();
		if(m_xOldFormatKeyPattern.matcher(s).matches())
		{
			// Rebuilding from the six hex digits gives back the same string, since the pattern
			// already fixes both the prefix and the trailing zeros.
			xKeyAndDispFormat.sKey = "18"+s.substring(2,8)+"00000000";
			xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.W26;
			return xKeyAndDispFormat;
		}

		// Парсим по формату FC(255), Card(0... 65535)
		String []sa = s.split(",");
		if(sa.length == 2)
		{
			int n = -1;
			int m = -1;
			try
			{
				n = Integer.parseInt(sa[0].trim());
				m = Integer.parseInt(sa[1].trim());
			}
			catch(Exception xE)
			{
				n = -1;
				m = -1;
			}
			if(n>=0 && n<=255)
			{
				if(m>=0 && m<=65535)
				{
					xKeyAndDispFormat.sKey = String.format("18%02X%04X00000000", n, m);
					xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.W26;
					return xKeyAndDispFormat;
				}
			}
		}
		if(m_xW34FormatKeyPattern.matcher(s).matches())
		{
			xKeyAndDispFormat.sKey = "20"+s.substring(2,10)+"000000";
			xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.W34;
			return xKeyAndDispFormat;
		}
		// Checked before the decimal PIN rule, so an eight-digit number like "12345678" is taken
		// as hex and becomes "2012345678000000" with W34.
		if(s.length()==8)
		{
			if(s.matches("[0-9A-F]{8}"))
			{
				xKeyAndDispFormat.sKey = "20"+s+"000000";
				xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.W34;
				return xKeyAndDispFormat;
			}
		}
		// An empty cell is not an error; it gives the sixteen-zero value with W26 and no log line.
		if(s.trim().length()==0) {
			xKeyAndDispFormat.sKey = "0000000000000000";
			xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.W26;
			return xKeyAndDispFormat;
		}

		// Up to six decimal digits form a PIN: left-padded with zeros to six, then each 0 replaced
		// by A, so "1203" becomes "180012A300000000".
		if( s.trim().length()<7 && s.trim().matches("[0-9]*")) {
			StringBuffer sb = new StringBuffer();
			sb.append("18");
			for(int i = 0; i<6-s.trim().length(); i++) {
				sb.append("0");
			}
			sb.append(s.trim().replaceAll("0","A"));
			sb.append("00000000");
			xKeyAndDispFormat.sKey = sb.toString();
			xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.PIN;
			return xKeyAndDispFormat;
		}

		// Ten hex digits get "28" in front and "0000" after, e.g. "0123456789" becomes
		// "2801234567890000" with W42.
		if(s.length()==10)
		{
			if(s.matches("[0-9A-F]{10}"))
			{
				xKeyAndDispFormat.sKey = "28" + s +"0000";
				xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.W42;
				return xKeyAndDispFormat;
			}
		}

		// Fourteen hex digits only get "38" in front; any other text is logged as a wrong key
		// format and gives the sixteen-zero value with W26.
		if(s.length()==14)
		{
			if(s.matches("[0-9A-F]{14}"))
			{
				xKeyAndDispFormat.sKey = "38" + s;
				xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.W58;
				return xKeyAndDispFormat;
			}
		}

		m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongKeyFormat", sFIO, s));
		m_ProgressDialog.setCloseAfterCompletion(false);
		xKeyAndDispFormat.sKey = "0000000000000000";
		xKeyAndDispFormat.eDispFormat = CodeKeyDispFormat.W26;
		return xKeyAndDispFormat;
	}

	/**
	 * Walks the PERSONAL side parameters in the same order init used, so slot i + PARAMS_COUNT is
	 * the control pair for parameter i; an empty cell is logged with the column header and nothing
	 * is stored for it.
	 */
	public void sideParamImport(SqlConnection xConnection, int iRow, int iEmpId, String sFIO) throws SQLException
	{
		ArrayList<SideParamType> sideparams = SideParamTypesHolder.get().getParamsInOrder(SideParamType.TableId.PERSONAL);
		for(int i = 0; i < sideparams.size(); i++)
		{
			if (m_xDataChecks[i+PARAMS_COUNT].isSelected())
			{
				TableColumn column = (TableColumn)m_xDataCols[i+PARAMS_COUNT].getSelectedItem();
				Cell cell = m_xSheet.getCell(column.getIndex(), iRow);
				if (cell.getContents().trim().equals(""))
				{
					m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparam", sFIO,  m_xSheet.getCell(column.getIndex(),0).getContents().trim()));
					m_ProgressDialog.setCloseAfterCompletion(false);
				}
				else
				{
					String str = cell.getContents().trim();
					SideParamType sideparam = sideparams.get(i);

					switch (sideparam.getType())
					{
						case DATE:
							// A real spreadsheet date is stored as year-month-day without zero
							// padding, so 5 March 2021 becomes "2021-3-5"; only text cells depend
							// on the chosen format.
							if (cell.getType() == CellType.DATE)
							{
								DateCell dc = (DateCell)cell;
								Calendar cal = new GregorianCalendar();
								cal.setTime(dc.getDate());
								str = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DATE);
								SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), str);
							} else {
								dateFormat = (DateFormatEnum)dateFormatCombo.getSelectedItem();
								// Text that does not parse in the chosen format is logged and not
								// stored.
								if (DateFormatEnum.validate(str, dateFormat.getDateFormatPattern()))
								{
									str = dateFormat.getFormatedString(str);
									SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), str);
								} else {
									m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamDate", sFIO));
									m_ProgressDialog.setCloseAfterCompletion(false);
								}
							}
							break;

						case STRING:
							SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), str);
							break;

						case ENUM:
							// The trimmed text must equal one of the parameter's listed values
							// exactly, including case, otherwise it is logged and not stored.
							int id = sideparam.getParams().indexOf(str);
							if(id != -1)
							{
								SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), str);
							}
							else
							{
								m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamEnum", sFIO,  str, m_xSheet.getCell(column.getIndex(),0).getContents().trim()));
								m_ProgressDialog.setCloseAfterCompletion(false);
							}
							break;

						case TIME_HHMM:
							// Non-lenient HH:mm parsing plus a minimum length of 4 rejects text
							// like "9:5"; a rejected value is logged and "00:00" is stored in its
							// place.
							SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
							formatter.setLenient(false);

							try
							{
								formatter.parse(str);
								if (str.length() < 4)
									throw new ParseException(str, str.length());
							}
							catch (ParseException e)
							{
								m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamTime", str, sFIO));
								m_ProgressDialog.setCloseAfterCompletion(false);
								SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), "00:00");
								break;
							}
							// A single-digit hour is padded, so "9:05" is stored as "09:05".
							if (str.length() == 4) {
								str = "0" + str;
							}
							SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), str);
							break;

						case BOOL:
							// Compared in lower case: "yes", "да", "1" and "true" give "1", and
							// any other non-empty text gives "0" without a log line.
							str = str.toLowerCase();
							if (str.equals("yes") || str.equals("да") || str.equals("1") || str.equals("true"))
								SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), "1");
							else
								SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), "0");
							break;

						case REF_TO_DEP:
							// Resolved with getDep(str, true) and stored as the department id in
							// text form; -1 is logged and nothing is stored.
							int dep = cache.getDep(str, true, m_ProgressDialog);
							if(dep != -1)
							{
								SideParamTypesHolder.get().storeSideparamValue(xConnection, SideParamType.TableId.PERSONAL, iEmpId, sideparam.getParamIdx(), dep + "");
							}
							else
							{
								m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongSideparamRefToDep",str, sFIO));
								m_ProgressDialog.setCloseAfterCompletion(false);
							}
							break;
					}
				}
			}
		}
	}

	private void rulesImport(SqlConnection xConnection, int iRow, int iEmpId, String sFIO) throws SQLException
	{
		TableColumn column = (TableColumn)m_xDataCols[COL_RULES].getSelectedItem();
		Cell cell = m_xSheet.getCell(column.getIndex(), iRow);
		String content = cell.getContents().trim();

		// An empty rule cell is logged and the employee's current rule bindings are left
		// untouched.
		if(content.equals(""))
		{
			m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.EmptyCell", sFIO, m_xSheet.getCell(column.getIndex(),0).getContents().trim()));
			m_ProgressDialog.setCloseAfterCompletion(false);
			return;
		}

		// Разделитель задается пользователем как обычный символ, а не регулярное выражение
		String rules[] = content.split(Pattern.quote(split.getText()));

		if(rules == null)
		{
			m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.ParseRules", sFIO , content));
			m_ProgressDialog.setCloseAfterCompletion(false);
			return;
		}

		for(String r : rules)
		{
			r = r.trim();
			// Each new name is looked up as written and, if not found, as converted by
			// LocaleHacks.unHackDbString; the result is cached under the trimmed text in either
			// case.
			if (!rulesMap.containsKey(r))
			{
				String query = "SELECT ID, NAME, POWERIDX, STARTDATE, ENDDATE FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND NAME=?";

				ResultSet res = xConnection.query(query, new Object[]{Common.strToBytes(r)});
				if (res.next())
				{
					rulesMap.put(r, new RuleOverview(res));
				}
				else
				{
					res = xConnection.query(query, new Object[]{Common.strToBytes(LocaleHacks.unHackDbString(r))});

					if (res.next())
						rulesMap.put(r, new RuleOverview(res));
					else
						rulesMap.put(r, null);
				}
			}
		}

		HashSet<Integer> rulesIdx = new HashSet<Integer>();

		// Only one rule with power index 15 is bound per employee; later ones in cell order are
		// logged and skipped, and the HashSet drops repeated ids.
		boolean isPower15RuleExist = false;

		for (int i = 0; i < rules.length; i++)
		{
			String s = rules[i];
			s = s.trim();
			if (rulesMap.get(s) == null)
			{
				m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.NoSuchRule",sFIO,s));
				m_ProgressDialog.setCloseAfterCompletion(false);
			}
			else
			{
				if (rulesMap.get(s).getPowerIdx() == 15)
				{
					if (isPower15RuleExist) {
						m_ProgressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.StrongRuleExist",sFIO,s));
						m_ProgressDialog.setCloseAfterCompletion(false);
						continue;
					}
					else
						isPower15RuleExist = true;
				}
				rulesIdx.add(rulesMap.get(s).getId());
			}
		}

		// When no listed rule resolved, existing bindings stay; otherwise all bindings are deleted
		// and replaced, so rules not named in the cell are removed.
		if (rulesIdx.size() == 0)
			return;

		String query = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=?";
		xConnection.update(query, iEmpId);

		for (Integer i : rulesIdx)
		{
			query = "INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (?,?)";
			xConnection.update(query,iEmpId, i);
		}
	}
}
