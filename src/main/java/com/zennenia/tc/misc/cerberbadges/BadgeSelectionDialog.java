/*
 * Lets the user pick one badge from the personnel records that sit under a department named by a
 * localized string, and returns that record's ID. The constructor builds the search form and
 * result table, then calls updateBadgesData once. That method fills aBadges from the PERSONAL
 * table and from side parameters, using one pooled connection. Each edit in any search field runs
 * searchBadges, which rebuilds aFilteredBadges from aBadges; SearchTableDataModel reads its rows
 * straight from that list. OK, by button or double-click, stores the selected row's empId in
 * badgeId, Cancel stores -1, and both dispose the dialog before execute reads badgeId.
 */
package com.zennenia.tc.misc.cerberbadges;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Modal-style picker whose result lives in badgeId; a new instance is created for each use through
 * execute.
 */
public class BadgeSelectionDialog extends TCDialog
{
	/**
	 * Result of the dialog: the chosen record's empId, or -1 when nothing was chosen or the dialog
	 * was cancelled.
	 */
	int badgeId = -1;
	/**
	 * Set by onOkClick and cleared by onCancelClick; nothing in this class reads it back.
	 */
	boolean isOkPressed = false;

	/**
	 * Localized name of the department whose child records are listed as badges; updateBadgesData
	 * looks it up by exact NAME match.
	 */
	private static String BADGE_DEP_NAME = Common.getStr("Misc.CerberBadges.Tab.BadgesDepName");

	/**
	 * Localized side-parameter names; the same strings serve as form labels and as lookup keys in
	 * SideParamTypesHolder, so changing a translation changes which parameter is read.
	 */
	private static String SP_LAST_NAME=Common.getStr("Misc.CerberBadges.SideParams.LastName");
	private static String SP_FIRST_NAME=Common.getStr("Misc.CerberBadges.SideParams.FirstName");
	private static String SP_PATRONYMIC=Common.getStr("Misc.CerberBadges.SideParams.Patronymic");
	private static String SP_DEP=Common.getStr("Misc.CerberBadges.SideParams.Department");
	private static String SP_DOC_TYPE=Common.getStr("Misc.CerberBadges.SideParams.DocType");
	private static String SP_SERIES=Common.getStr("Misc.CerberBadges.SideParams.Series");
	private static String SP_NUMBER=Common.getStr("Misc.CerberBadges.SideParams.Number");
	private static String SP_BLACKLIST=Common.getStr("Misc.CerberBadges.SideParams.Blacklist");
	private static String SP_END_DATE = Common.getStr("Misc.CerberBadges.SideParams.Validity");
	private static String SP_CARD = Common.getStr("Misc.CerberBadges.SideParams.Card");
	private static String SP_BARCODE = Common.getStr("Misc.CerberBadges.SideParams.Barcode");
	private static String SP_QR = Common.getStr("Misc.CerberBadges.SideParams.QR");

	/**
	 * Point size applied to the table, its header, the titled border, the labels and the fields.
	 */
	private static float FONT_SIZE = 20.0f;


	JTextField lastNameSearchField;
	JTextField firstNameSearchField;
	JTextField patrSearchField;
	JTextField seriesSearchField;
	JTextField numberSearchField;
	JTextField cardSearchField;
	JTextField barcodeSearchField;
	JTextField qrSearchField;
	JTable searchResTable;

	JButton okButton;
	JButton cancelButton;

	SearchTableDataModel tableModel;

	/**
	 * Read-only view over aFilteredBadges with three fixed columns: full name, document, and
	 * access status.
	 */
	protected class SearchTableDataModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			// Row count follows aFilteredBadges, so fireTableDataChanged must be called after
			// every change to that list.
			return aFilteredBadges.size();
		}

		@Override
		public int getColumnCount()
		{
			return 3;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			// Joins last, first and patronymic with spaces; empty parts still add a space, so
			// "Smith John" with no patronymic shows as "Smith John ".
			if(column==0)
				return aFilteredBadges.get(row).nameLast+" "+aFilteredBadges.get(row).nameFirst+" "+aFilteredBadges.get(row).namePatr;
			else if(column==1)
				return aFilteredBadges.get(row).docType+" "+aFilteredBadges.get(row).series+" "+aFilteredBadges.get(row).number;
			else if(column==2)
			{
				// A blacklisted badge shows the blacklist text whatever its expiry; otherwise a
				// null expiry shows the unlimited text, and a set expiry shows the "till" text
				// plus the date.
				if(!aFilteredBadges.get(row).blacklist && aFilteredBadges.get(row).expDate == null)
					return Common.getStr("Misc.CerberBadges.Action.NotLimited");
				else if(!aFilteredBadges.get(row).blacklist && aFilteredBadges.get(row).expDate != null)
				{
					// A new formatter is built on each call, which keeps this method free of
					// shared formatter state.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String dateStr = df.format(aFilteredBadges.get(row).expDate);
					return Common.getStr("Misc.CerberBadges.Action.Till")+" "+dateStr;
				}
				else if(aFilteredBadges.get(row).blacklist)
					return Common.getStr("Misc.CerberBadges.Action.Blacklist");
			}
			// Reached only for a column index outside 0 to 2.
			return "???";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {}
		/**
		 * Header texts for the three columns; any other index gets the placeholder text.
		 */
		public String getColumnName(int index)
		{
			if(index==0)
				return Common.getStr("Misc.CerberBadges.SearchTable.NameColumn.Title");
			else if(index==1)
				return Common.getStr("Misc.CerberBadges.SearchTable.DocColumn.Title");
			else if(index==2)
				return Common.getStr("Misc.CerberBadges.SearchTable.ActionColumn.Title");
			return "???";
		}
	}

	/**
	 * One record from the badge department, with its text fields taken from NAME, CODEKEY and side
	 * parameters.
	 */
	private class BadgeData
	{
		/**
		 * Filled from the PERSONAL ID column; onOkClick copies it into badgeId.
		 */
		public int empId = -1;
		public String nameFirst;
		public String nameLast;
		public String namePatr;
		public String docType;
		public String series;
		public String number;
		public boolean blacklist;
		public String card;
		public String qr;
		public String barcode;
		public Date expDate;

		public BadgeData()
		{}
	}
	/**
	 * Full list loaded once by updateBadgesData; searchBadges never changes it.
	 */
	ArrayList<BadgeData> aBadges = new ArrayList<BadgeData>();
	/**
	 * Rows currently shown, always a subset of aBadges in load order; table row i maps to index i
	 * here.
	 */
	ArrayList<BadgeData> aFilteredBadges = new ArrayList<BadgeData>();

	/**
	 * The table model must exist before the table, and the OK button is created after the
	 * selection listener that uses it, which is fine because that listener only runs on later
	 * selection changes.
	 */
	protected BadgeSelectionDialog(JFrame xOwner, String sTitle)
	{
		super(xOwner,sTitle);
		setSize(900,620);
		center();

		setLayout(new BorderLayout());

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());

		JLabel lastNameSearchLabel = new JLabel(SP_LAST_NAME+":");
		lastNameSearchField = new TextFieldWithContextMenu();

		JLabel firstNameSearchLabel = new JLabel(SP_FIRST_NAME+":");
		firstNameSearchField = new TextFieldWithContextMenu();

		JLabel patrNameSearchLabel = new JLabel(SP_PATRONYMIC+":");
		patrSearchField = new TextFieldWithContextMenu();

		JLabel seriesSearchLabel = new JLabel(SP_SERIES+":");
		seriesSearchField = new TextFieldWithContextMenu();

		JLabel numberSearchLabel = new JLabel(SP_NUMBER+":");
		numberSearchField = new TextFieldWithContextMenu();

		JLabel cardSearchLabel = new JLabel(SP_CARD+":");
		cardSearchField = new TextFieldWithContextMenu();

		JLabel barcodeSearchLabel = new JLabel(SP_BARCODE+":");
		barcodeSearchField = new TextFieldWithContextMenu();

		JLabel qrSearchLabel = new JLabel(SP_QR+":");
		qrSearchField = new TextFieldWithContextMenu();

		tableModel = new SearchTableDataModel();
		searchResTable = new JTable(tableModel);
		searchResTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionModel cellSelectionModel = searchResTable.getSelectionModel();
		// Enables OK only while a row is selected, so a programmatic selection made by
		// searchBadges also enables it.
		cellSelectionModel.addListSelectionListener(new ListSelectionListener()
		{
		    public void valueChanged(ListSelectionEvent lse)
		    {
		        int[] selectedRow = searchResTable.getSelectedRows();
		        if(selectedRow.length > 0)
		        	okButton.setEnabled(true);
		        else
		        	okButton.setEnabled(false);
		    }

		});
		// A double-click acts like OK; the first click of the pair has already selected the row
		// under the cursor.
		searchResTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					onOkClick();
				}
			}
		});
		// The row height of 28 fits the larger font.
		searchResTable.setFont(searchResTable.getFont().deriveFont(FONT_SIZE));
		searchResTable.setRowHeight(28);
		searchResTable.getTableHeader().setFont(searchResTable.getFont().deriveFont(FONT_SIZE));

		// This list and the label list below must keep the same order, because the layout loop
		// pairs them by index.
		ArrayList<JTextField> searchFields = new ArrayList<JTextField>();
		searchFields.add(lastNameSearchField);
		searchFields.add(firstNameSearchField);
		searchFields.add(patrSearchField);
		searchFields.add(seriesSearchField);
		searchFields.add(numberSearchField);
		searchFields.add(cardSearchField);
		searchFields.add(barcodeSearchField);
		searchFields.add(qrSearchField);
		for(JTextField sf : searchFields)
		{
			// All three document events run the full filter, so each keystroke in any field
			// rebuilds the result list.
			sf.getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(DocumentEvent de)
				{
					searchBadges();
			}

			public void removeUpdate(DocumentEvent de)
			{
				searchBadges();
			}

			public void changedUpdate(DocumentEvent de)
			{
				searchBadges();
			}
			});
		}


		ArrayList<JLabel> searchFieldLabels=new ArrayList<JLabel>();
		searchFieldLabels.add(lastNameSearchLabel);
		searchFieldLabels.add(firstNameSearchLabel);
		searchFieldLabels.add(patrNameSearchLabel);
		searchFieldLabels.add(seriesSearchLabel);
		searchFieldLabels.add(numberSearchLabel);
		searchFieldLabels.add(cardSearchLabel);
		searchFieldLabels.add(barcodeSearchLabel);
		searchFieldLabels.add(qrSearchLabel);

		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("Misc.CerberBadges.SearchPanel.Title")));
		((TitledBorder)tablePanel.getBorder()).setTitleFont(tablePanel.getFont().deriveFont(FONT_SIZE));

		JPanel searchFieldsPanel=new JPanel();
		searchFieldsPanel.setLayout(new BoxLayout(searchFieldsPanel, BoxLayout.PAGE_AXIS));
		tablePanel.add(searchFieldsPanel, BorderLayout.PAGE_START);
		// Puts each label and field pair on one left-aligned row with fixed preferred sizes,
		// stacking the rows vertically; the bound on both sizes stops at the shorter list.
		for(int i=0; i<searchFieldLabels.size() && i<searchFields.size(); i++)
		{
			searchFieldLabels.get(i).setFont(searchFieldLabels.get(i).getFont().deriveFont(FONT_SIZE));
			searchFields.get(i).setFont(searchFields.get(i).getFont().deriveFont(FONT_SIZE));
			searchFieldLabels.get(i).setPreferredSize(new Dimension(120, 30));
			searchFields.get(i).setPreferredSize(new Dimension(450,30));
			JPanel panel=new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(searchFieldLabels.get(i));
			panel.add(searchFields.get(i));
			searchFieldsPanel.add(panel);
		}

		// The preferred size here is a hint; the BorderLayout centre gives the scroll pane
		// whatever space is left.
		JScrollPane scroll = new JScrollPane(searchResTable);
		scroll.setPreferredSize(new Dimension(300, 265));
		tablePanel.add(scroll, BorderLayout.CENTER);
		centerPanel.add(tablePanel, BorderLayout.CENTER);
		centerPanel.add(tablePanel, BorderLayout.PAGE_END);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		okButton = new JButton(Common.getStr("personal.Selector.Ok"));
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onOkClick();
			}
		});

		cancelButton = new JButton(Common.getStr("personal.Selector.Cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onCancelClick();
			}
		});

		okButton.setPreferredSize(new Dimension(150, 30));
		cancelButton.setPreferredSize(new Dimension(150, 30));
        // Disabled until the selection listener sees a selected row.
        okButton.setEnabled(false);
		bottomPanel.add(okButton);
		bottomPanel.add(cancelButton);

		add(bottomPanel, BorderLayout.PAGE_END);
		add(centerPanel,BorderLayout.CENTER);

		// Loads data synchronously in the constructor, so the database queries run before the
		// dialog is shown; the table stays empty until a search field is typed in.
		updateBadgesData();
	}

	public int getBadgeId()
	{
		return badgeId;
	}

	/**
	 * Builds the dialog, shows it and returns getBadgeId right after setVisible returns.
	 */
	public static int execute(JFrame xOwner, String sTitle)
	{
		BadgeSelectionDialog xInstance=new BadgeSelectionDialog(xOwner, sTitle);
		xInstance.setVisible(true);
		return xInstance.getBadgeId();
	}

	protected void onOkClick()
	{
		isOkPressed=true;
		// The selected view row indexes aFilteredBadges directly; there is no sorter to convert
		// view rows to model rows.
		if(searchResTable.getSelectedRow()>-1)
			badgeId = aFilteredBadges.get(searchResTable.getSelectedRow()).empId;
		else
			badgeId = -1;
		dispose();
	}

	/**
	 * Resets the result so execute returns -1 even if OK state was set earlier.
	 */
	protected void onCancelClick()
	{
		isOkPressed=false;
		badgeId = -1;
		dispose();
	}

	/**
	 * Loads every available child record of the badge department and attaches its side-parameter
	 * values; on an error it reports it and leaves the lists partly filled or empty.
	 */
	private void updateBadgesData()
	{
		// Both lists are cleared first, so any early return below leaves an empty table.
		aBadges.clear();
		aFilteredBadges.clear();
		int badgesDepId = -1;
		// The connection is returned to the pool in the finally block on every exit path,
		// including the early returns.
		SqlConnection xSqlConnection = SqlPool.alloc();
		try
		{
			// Находим в персонале папку бейджей
			{
				// The department name is bound as a parameter, and only rows with AVAILABLE status
				// and type DEP match.
				String sQuery = "SELECT ID FROM PERSONAL WHERE NAME=? AND STATUS='AVAILABLE' AND TYPE='DEP'";
				final ResultSet xRes = xSqlConnection.query(sQuery, BADGE_DEP_NAME);
				// If no such department exists, an error is shown and loading stops; if several
				// match, the first row wins.
				if(!xRes.next())
				{
					Common.error(MainWindow.get(),
					Common.getStr("Misc.CerberBadges.Error.BadgeDepNotFound")+ " \""+BADGE_DEP_NAME+"\"");
					return;
				}
				badgesDepId = xRes.getInt("ID");
			}
			// Проверяем наличии необходимых сайдпарамов
			int ownerDepIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,SP_DEP);
			int docTypeIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,SP_DOC_TYPE);
			int seriesIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,SP_SERIES);
			int numberIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,SP_NUMBER);
			int blacklistIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,SP_BLACKLIST);
			int barcodeIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,SP_BARCODE);
			int qrIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,SP_QR);

			// Each missing parameter gets its own error message, so several dialogs can appear in
			// one load.
			if(ownerDepIdx == -1)
				Common.error(MainWindow.get(), Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+SP_DEP);
			if(docTypeIdx == -1)
				Common.error(MainWindow.get(), Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+SP_DOC_TYPE);
			if(seriesIdx == -1)
				Common.error(MainWindow.get(), Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+SP_SERIES);
			if(numberIdx == -1)
				Common.error(MainWindow.get(), Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+SP_NUMBER);
			if(blacklistIdx == -1)
				Common.error(MainWindow.get(), Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+SP_BLACKLIST);
			if(barcodeIdx == -1)
				Common.error(MainWindow.get(), Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+SP_BARCODE);
			if(qrIdx == -1)
				Common.error(MainWindow.get(), Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+SP_QR);

			// Loading stops if any of these six indices is negative; qrIdx is not part of this
			// test.
			if( (ownerDepIdx<0)||(docTypeIdx<0)||(seriesIdx<0)||(numberIdx<0)||(blacklistIdx<0)||(barcodeIdx<0) )
				return;

			// Загрузка данных бейджей
			{
				// Базовые данные
				String sQuery = "SELECT ID,NAME,EXPTIME,CODEKEY FROM PERSONAL WHERE PARENT_ID="+badgesDepId+" AND STATUS='AVAILABLE'";
				// The parent ID is a number read from the database and concatenated into the query
				// text.
				final ResultSet xRes = xSqlConnection.query(sQuery);
				while(xRes.next())
				{
					// Записываем данные в массив
					aBadges.add(new BadgeData());
					aBadges.get(aBadges.size()-1).empId = xRes.getInt("ID");

					String fullName=Common.bytesToStr(xRes.getBytes("NAME"));
					// Splits on single spaces: "Smith John" gives nameLast "Smith" and nameFirst
					// "John", with namePatr filled as an empty string; words after the third are
					// ignored.
					String[] names=fullName.split(" ");
					// Runs at most three times and never past the array length; the null checks
					// inside turn unset name parts into empty strings on the first pass.
					for(int i=0; i<3 && i+1<=names.length; i++)
					{
						if(i==0)
							aBadges.get(aBadges.size()-1).nameLast = names[0];
						else if(i==1)
							aBadges.get(aBadges.size()-1).nameFirst = names[1];
						else if(i==2)
							aBadges.get(aBadges.size()-1).namePatr = names[2];
						if(aBadges.get(aBadges.size()-1).nameLast==null)
							aBadges.get(aBadges.size()-1).nameLast=new String();
						if(aBadges.get(aBadges.size()-1).nameFirst==null)
							aBadges.get(aBadges.size()-1).nameFirst=new String();
						if(aBadges.get(aBadges.size()-1).namePatr==null)
							aBadges.get(aBadges.size()-1).namePatr=new String();
					}

					// A null EXPTIME becomes a null expDate, which the table shows as not limited.
					aBadges.get(aBadges.size()-1).expDate = xRes.getTimestamp("EXPTIME");

					// The card text stays empty when the key is null or every byte is zero;
					// otherwise the detected display format turns the bytes into text.
					byte[] codekey = xRes.getBytes("CODEKEY");
					boolean isZeroCodekey = true;
					if(codekey!=null)
						for(int i=0; i<codekey.length; i++)
							if(codekey[i]!=0)
							{
								isZeroCodekey=false;
								break;
							}

					if(codekey!=null && !isZeroCodekey)
					{
						aBadges.get(aBadges.size()-1).card = CodeKeyDispFormat.detect(codekey).keyToString(codekey);
					}
					else
					{
						aBadges.get(aBadges.size()-1).card = new String();
					}
				}
				// Сайдпарамы
				for(BadgeData badge : aBadges)
				{
					// One side-parameter lookup per badge and per parameter, all on the same open
					// connection, so load time grows with the number of badges.
					badge.docType = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, docTypeIdx);
					badge.series = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, seriesIdx);
					badge.number = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, numberIdx);
					// Only the exact text "1" marks a badge as blacklisted.
					badge.blacklist = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, blacklistIdx).equals("1");
					badge.barcode = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, barcodeIdx);
					badge.qr = SideParamTypesHolder.get().getSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL, badge.empId, qrIdx);
				}
			}
		}
		catch(SQLException xE)
		{
			// SQL errors are logged and printed; the user sees no message and gets whatever rows
			// were loaded before the failure.
			Common.logException(xE);
			xE.printStackTrace();
			return;
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}

	}

	/**
	 * Rebuilds aFilteredBadges from the search fields and tries to keep the previously selected
	 * badge selected.
	 */
	private void searchBadges()
	{
		int selectedRow = searchResTable.getSelectedRow();
		// The previous selection is kept by object reference before the list is cleared, because
		// its row index may change.
		BadgeData prevSelectedBadge = selectedRow > -1 && aFilteredBadges.size() > selectedRow ? aFilteredBadges.get(selectedRow) : null;

		aFilteredBadges.clear();
		for(BadgeData badge : aBadges)
		{
			// Each non-empty field must appear as a case-insensitive substring of its badge field,
			// or the badge is skipped; for example "sm" keeps "Smith" but drops "Jones". A null
			// badge field passes that field's test.
			if(	(lastNameSearchField.getText().length()>0 && badge.nameLast!=null && badge.nameLast.toLowerCase().indexOf(lastNameSearchField.getText().toLowerCase())==-1) ||
				(firstNameSearchField.getText().length()>0 && badge.nameFirst!=null && badge.nameFirst.toLowerCase().indexOf(firstNameSearchField.getText().toLowerCase())==-1) ||
				(patrSearchField.getText().length()>0 && badge.namePatr!=null && badge.namePatr.toLowerCase().indexOf(patrSearchField.getText().toLowerCase())==-1) ||
				(seriesSearchField.getText().length()>0 && badge.series!=null && badge.series.toLowerCase().indexOf(seriesSearchField.getText().toLowerCase())==-1) ||
				(numberSearchField.getText().length()>0 && badge.number!=null && badge.number.toLowerCase().indexOf(numberSearchField.getText().toLowerCase())==-1) ||
				(cardSearchField.getText().length()>0 && badge.card!=null && badge.card.toLowerCase().indexOf(cardSearchField.getText().toLowerCase())==-1) ||
				(barcodeSearchField.getText().length()>0 && badge.barcode!=null && badge.barcode.toLowerCase().indexOf(barcodeSearchField.getText().toLowerCase())==-1) ||
				(qrSearchField.getText().length()>0 && badge.qr!=null && badge.qr.toLowerCase().indexOf(qrSearchField.getText().toLowerCase())==-1) )
				continue;
			// When every field is empty, no badge is added, so clearing all fields empties the
			// table.
			if(
				lastNameSearchField.getText().length() > 0 ||
				firstNameSearchField.getText().length() > 0 ||
				patrSearchField.getText().length() > 0 ||
				seriesSearchField.getText().length() > 0 ||
				numberSearchField.getText().length() > 0 ||
				cardSearchField.getText().length() > 0 ||
				barcodeSearchField.getText().length() > 0 ||
				qrSearchField.getText().length() > 0 )
			{
				aFilteredBadges.add(badge);
			}
		}
		// Notifying the table clears its selection, which is why the selection is restored after
		// this call.
		tableModel.fireTableDataChanged();
		// Reselects the same badge if it is still listed; otherwise the first row is selected,
		// which also enables OK.
		if(selectedRow > -1 && aFilteredBadges.size() > 0)
		{
			boolean badgeFounded = false;
			for(int i=0; i<aFilteredBadges.size(); i++)
			{
				// Identity comparison works because aFilteredBadges holds the same BadgeData
				// objects as aBadges.
				if(aFilteredBadges.get(i) == prevSelectedBadge)
				{
					badgeFounded = true;
					searchResTable.setRowSelectionInterval(i, i);
					break;
				}
			}
			if(!badgeFounded)
			{
				// Whenever the filtered list is not empty, some row ends up selected, either here
				// or in the branch below.
				searchResTable.setRowSelectionInterval(0, 0);
			}
		}
		else if(aFilteredBadges.size() > 0)
			searchResTable.setRowSelectionInterval(0, 0);
	}

}
