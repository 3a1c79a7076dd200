/*
 * Searches guest application records in the database by guest name or document number and lists
 * the matches in a single-selection table, with the selected record's details shown beside it.
 * Each static entry point builds the dialog in one mode, calls fillTable, and shows the dialog
 * only if at least one row was found. Button handlers record the outcome in okResult or resultAppl
 * before dispose, and the entry point reads that field once setVisible returns. Black-list mode
 * offers OK and Cancel; application mode offers Cancel and a "use selected" button.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.guestappltab.GuestApplPerson;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GuestMatchListDialog extends TCDialog {
	/**
	 * Caps the rows loaded: it becomes LIMIT in the MySQL query and TOP in the MSSQL query.
	 */
	public static final int MAX_GUESTS_IN_TABLE=100;

	/**
	 * The mode picks the title and label texts, the record type and date filter in the query, and
	 * which buttons are added.
	 */
	enum Mode {
		BLACK_LIST,
		APPL,
	}

	Mode mode;

	JPanel topPanel;
	JLabel topLabel1;
	JLabel topLabel2;

	JPanel centerPanel;
	JScrollPane applScroll;
	GuestApplSelColumnModel applTableColumnModel;
	GuestApplSelDataModel applTableModel;
	JTable applTable;

	JPanel rightPanel;
	GuestSearchPersonInfoPanel personInfoPanel;
	JButton useButton;

	JPanel bottomPanel;
	JPanel buttonsPanel;
	JButton okButton;
	JButton cancelButton;

	/**
	 * Set only by the OK handler, so Cancel or closing the window leaves it false.
	 */
	boolean okResult=false;
	/**
	 * Set only by the "use selected" handler; stays null if the dialog closes any other way.
	 */
	GuestApplData resultAppl=null;

	public GuestMatchListDialog(Mode pMode) {
		super(MainWindow.get(), Common.getStr(pMode==Mode.BLACK_LIST?"GuestMatchListDialog.Title.BlackList":"GuestMatchListDialog.Title.Appl"));
		BorderLayout borderLayout=new BorderLayout();
		this.setLayout(borderLayout);
		this.setResizable(true);
		this.setSize(1000,600);
		this.setMinimumSize(new Dimension(800,600));
		center();

		mode=pMode;

		topPanel=new JPanel();
		topPanel.setPreferredSize(new Dimension(200,40));
		topPanel.setLayout(null);
		this.add(topPanel,BorderLayout.NORTH);
		topLabel1=new JLabel(Common.getStr(pMode==Mode.BLACK_LIST?"GuestMatchListDialog.Label1.BlackList":"GuestMatchListDialog.Label1.Appl"));
		topPanel.add(topLabel1);
		topLabel1.setBounds(0,0,700,20);

		topLabel2=new JLabel(Common.getStr(pMode==Mode.BLACK_LIST?"GuestMatchListDialog.Label2.BlackList":"GuestMatchListDialog.Label2.Appl"));
		topPanel.add(topLabel2);
		topLabel2.setBounds(0,20,700,20);

        centerPanel=new JPanel();
        centerPanel.setLayout(new BorderLayout());
        this.add(centerPanel,BorderLayout.CENTER);

        // Both models are built for NORMAL persons, and the table is backed by them.
        applTableColumnModel=new GuestApplSelColumnModel(GuestApplPerson.PersonType.NORMAL);
        applTableModel=new GuestApplSelDataModel(GuestApplPerson.PersonType.NORMAL);
        applTable=new JTable(applTableModel,applTableColumnModel);
        applScroll=new JScrollPane(applTable);
        centerPanel.add(applScroll,BorderLayout.CENTER);

        rightPanel=new JPanel();
        rightPanel.setBorder(new TitledBorder(Common.getStr("GuestMatchListDialog.PersonInfoTitle")));
        rightPanel.setPreferredSize(new Dimension(420,200));
        rightPanel.setLayout(null);
        this.add(rightPanel,BorderLayout.EAST);

        personInfoPanel=new GuestSearchPersonInfoPanel();
        personInfoPanel.setLocation(10, 20);
        rightPanel.add(personInfoPanel);

        useButton=new JButton(Common.getStr("GuestMatchListDialog.Button.UseSelected.Appl"));
        // Places the button 10px below the info panel, with its right edge 10px inside the panel's
        // right edge. For example, a panel 400 wide spans x 10–410, so x=10+400-300-10=100 and the
        // button spans 100–400.
        useButton.setBounds(10+personInfoPanel.getWidth()-300-10,20+personInfoPanel.getHeight()+10,300,20);
        // Stays hidden until a row is selected, and is only added to the panel in APPL mode.
        useButton.setVisible(false);
        if (pMode==Mode.APPL) {
        	rightPanel.add(useButton);
        }

        bottomPanel=new JPanel();
        bottomPanel.setPreferredSize(new Dimension(200,30));
        bottomPanel.setLayout(new BorderLayout());
        this.add(bottomPanel,BorderLayout.SOUTH);

        buttonsPanel=new JPanel();
        buttonsPanel.setPreferredSize(new Dimension(700,30));
        buttonsPanel.setLayout(null);
        bottomPanel.add(buttonsPanel,BorderLayout.EAST);

        okButton=new JButton(Common.getStr("GuestMatchListDialog.Button.Ok.BlackList"));
        okButton.setBounds(90,5,300,20);
        // OK exists only for the black list, where pressing it confirms going ahead despite a
        // match.
        if (pMode==Mode.BLACK_LIST) {
        	buttonsPanel.add(okButton);
        }

        cancelButton=new JButton(Common.getStr("GuestMatchListDialog.Button.Cancel"));
        cancelButton.setBounds(90+300+5,5,300,20);
        buttonsPanel.add(cancelButton);

        // Single selection lets getSelectedRow identify the one record that the info panel and the
        // use button act on.
        applTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        applTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				onApplTableSelectionChanged();
			}

        });

        useButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onUseClick();
			}
		});

        okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onOkClick();
			}

        });

        cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelClick();
			}

        });
	}

	private void fillTable(String pGuestName,String pGuestDocNumber,Date pBirthDate) {
		if (pGuestName==null) pGuestName="";
		if (pGuestDocNumber==null) pGuestDocNumber="";
		pGuestName=pGuestName.trim();
		// The document number loses every space, so " AB 123 " becomes "AB123"; the name is only
		// trimmed.
		pGuestDocNumber=pGuestDocNumber.trim().replaceAll(" ","");

		// With both criteria empty no query runs, the model is never filled, and the callers then
		// see zero rows.
		if (pGuestName.length()<1 && pGuestDocNumber.length()<1){
			return;
		}

		Vector<GuestApplData> applData=new Vector<GuestApplData>();

		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();

			SqlConnection.DbmsType dbType=SqlConnectionFactory.getDbmsType();
			// MySQL queries use LIKE with '@' as escape character, so escape its wildcards
			if (dbType==SqlConnection.DbmsType.INTERNAL_MYSQL || dbType==SqlConnection.DbmsType.EXTERNAL_MYSQL) {
				// Escaping runs before the placeholders below are set, so "A_B" becomes "A@_B" and
				// then matches only a literal underscore.
				pGuestName=pGuestName.replaceAll("_","@_");
				pGuestName=pGuestName.replaceAll("%","@%");
				pGuestDocNumber=pGuestDocNumber.replaceAll("_","@_");
				pGuestDocNumber=pGuestDocNumber.replaceAll("%","@%");
			}

			// An empty criterion is replaced by a placeholder so it does not match empty columns
			if (pGuestName.length()<1) {
				pGuestName="<not-used>";
			}

			if (pGuestDocNumber.length()<1){
				pGuestDocNumber="<not-used>";
			}

			ResultSet result=null;
			if (dbType==SqlConnection.DbmsType.INTERNAL_MYSQL || dbType==SqlConnection.DbmsType.EXTERNAL_MYSQL) {
				String typeAndDateFilterStr;
				// APPL mode keeps only applications whose period covers the current moment, and
				// that moment is written into the SQL as text.
				if (mode==Mode.BLACK_LIST) {
					typeAndDateFilterStr="GSTAPPL.TYPE='BLACK_LIST'";
				} else {
					java.util.Date now=new java.util.Date();
					typeAndDateFilterStr="GSTAPPL.TYPE='APPLICATION' AND PERIOD_BEGIN<='"+Common.formatDatetime(now)+"' AND PERIOD_END>='"+Common.formatDatetime(now)+"'";
				}
				// No wildcards are added around the parameters, so LIKE matches a whole value.
				// GROUP BY folds the same person listed on several applications into one row.
				String query=String.format("SELECT APPL_ID,OWNER_ID,COMETO_ID,CREATEDTIME,PERIOD_BEGIN,PERIOD_END,GSTAPPL.COMMENT AS APPL_COMMENT,GSTAPPL_PEOPLE.ID AS PERSON_ID,NAME,BIRTHDATE,DOCTYPE,DOCNAME,DOCNUMBER,GSTAPPL_PEOPLE.COMMENT AS PERSON_COMMENT FROM GSTAPPL_PEOPLE INNER JOIN GSTAPPL ON GSTAPPL_PEOPLE.APPL_ID=GSTAPPL.ID WHERE %s AND (NAME LIKE ? ESCAPE '@' OR DOCNUMBER LIKE ? ESCAPE '@') GROUP BY NAME,DOCTYPE,DOCNAME,DOCNUMBER LIMIT %d",typeAndDateFilterStr,MAX_GUESTS_IN_TABLE);
				result=xSqlConnection.query(query,Common.strToBytes(pGuestName),Common.strToBytes(pGuestDocNumber));
			} else if (dbType==SqlConnection.DbmsType.EXTERNAL_MSSQL) {
				String typeAndDateFilterStr;
				if (mode==Mode.BLACK_LIST) {
					typeAndDateFilterStr="GSTAPPL.TYPE='BLACK_LIST'";
				} else {
					java.util.Date now=new java.util.Date();
					typeAndDateFilterStr="GSTAPPL.TYPE='APPLICATION' AND PERIOD_BEGIN<=CONVERT(datetime,'"+Common.formatDatetime(now)+"',120) AND PERIOD_END>=CONVERT(datetime,'"+Common.formatDatetime(now)+"',120)";
				}
				// MSSQL compares with plain equality and needs every non-grouped column wrapped in
				// MIN. The values of one row can therefore come from different applications of the
				// same grouped person. Style 120 parses the datetime text as yyyy-mm-dd hh:mi:ss.
				String query=String.format("SELECT TOP %d MIN(APPL_ID) AS APPL_ID,MIN(OWNER_ID) AS OWNER_ID,MIN(COMETO_ID) AS COMETO_ID,MIN(CREATEDTIME) AS CREATEDTIME,MIN(PERIOD_BEGIN) AS PERIOD_BEGIN,MIN(PERIOD_END) AS PERIOD_END,MIN(GSTAPPL.COMMENT) AS APPL_COMMENT,MIN(GSTAPPL_PEOPLE.ID) AS PERSON_ID,NAME,MIN(BIRTHDATE) AS BIRTHDATE,DOCTYPE,DOCNAME,DOCNUMBER,MIN(GSTAPPL_PEOPLE.COMMENT) AS PERSON_COMMENT FROM GSTAPPL_PEOPLE INNER JOIN GSTAPPL ON GSTAPPL_PEOPLE.APPL_ID=GSTAPPL.ID WHERE %s AND (NAME=? OR DOCNUMBER=?) GROUP BY NAME,DOCTYPE,DOCNAME,DOCNUMBER",MAX_GUESTS_IN_TABLE,typeAndDateFilterStr);
				result=xSqlConnection.query(query,Common.strToBytes(pGuestName),Common.strToBytes(pGuestDocNumber));
			}
			while (result.next()) {
				applData.add(new GuestApplData(result));
			}
		} catch (Exception e) {
			// Any failure, including in the query or while reading rows, is logged and reported as
			// a database error. The rows read before the failure are still put into the table.
			Common.logException(e);
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
		} finally {
			// The connection goes back to the pool on both success and failure.
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}

		// Replaces the table contents even when the list is empty.
		applTableModel.setData(applData);
	}

	private GuestApplData getSelectedAppl() {
		int row=applTable.getSelectedRow();
		// getSelectedRow returns -1 when nothing is selected.
		if (row<0) return null;
		return applTableModel.getGuestAtRow(row);
	}

	/**
	 * Also fires when the selection is cleared, so the info panel is reset and the button is
	 * hidden again.
	 */
	private void onApplTableSelectionChanged() {
		GuestApplData data=getSelectedAppl();
		if (data==null) {
			personInfoPanel.displayNone();
			useButton.setVisible(false);
		} else {
			personInfoPanel.displayAppl(data);
			useButton.setVisible(true);
		}
	}

	private void onUseClick() {
		GuestApplData appl=getSelectedAppl();
		// Without a selection the click does nothing and the dialog stays open.
		if (appl!=null) {
			resultAppl=appl;
			this.dispose();
		}
	}

	private void onOkClick() {
		okResult=true;
		this.dispose();
	}

	private void onCancelClick() {
		this.dispose();
	}

	/**
	 * Returns true at once when the name or document number matches no black-list entry. Otherwise
	 * it returns true only if the user pressed OK.
	 */
	public static boolean checkBlackList(String pGuestName,String pGuestDocNumber) {
		GuestMatchListDialog d=new GuestMatchListDialog(Mode.BLACK_LIST);
		d.fillTable(pGuestName,pGuestDocNumber,null);
		if (d.applTableModel.getRowCount()<1) {
			return true;
		}
		d.setVisible(true);
		return d.okResult;
	}

	/**
	 * Returns null when no current application matches, or when the user closes the dialog without
	 * choosing one. Otherwise it returns the selected record.
	 */
	public static GuestApplData checkAppl(String pGuestName,String pGuestDocNumber,Date pBirthDate) {
		GuestMatchListDialog d=new GuestMatchListDialog(Mode.APPL);
		d.fillTable(pGuestName,pGuestDocNumber,pBirthDate);
		if (d.applTableModel.getRowCount()<1) {
			return null;
		}
		d.setVisible(true);
		return d.resultAppl;
	}

}
