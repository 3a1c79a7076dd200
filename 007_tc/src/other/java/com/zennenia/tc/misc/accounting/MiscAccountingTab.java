/*
 * Builds a Swing tab where an operator types a value, finds the matching person, sees their name,
 * position, photo and last pass, and records an entry or exit. A search finds the person through
 * SIDEPARAMVALUES. It then either flips their zone between the two zones of device 1, or on a
 * first pass shows Entry and Exit buttons so the operator chooses. Each recorded pass updates
 * PERSONAL and writes a binary record to LOGS. The handlers share m_iEmpId, which carries the
 * found person to the buttons, and m_xTimer, which clears the display ten seconds later.
 */
package com.zennenia.tc.misc.accounting;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.personal.PersonalDataItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MiscAccountingTab extends MainWindowTab {

	public static String ICON_NAME = "icon-people.png";
    public static String ICON_TEXT = Common.getStr("Misc.AccountingTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("Misc.AccountingTab.ToolTipText");
    
	@Override
	public JPanel getTabPanel() {return this;}
	
	/**
	 * The tab never holds unsaved edits, so there is nothing to report or discard.
	 */
	@Override
	public boolean isTabDataModified() {return false;}
	@Override
	public void discardChanges() {}
	@Override
	public void onFocusGet() {}
	@Override
	public void onFocusLost() {}
	
	public void updateDataRepresentation() {}
	
	private JTextField m_xSearchField;
	private JButton m_xSearchButton;
	
	private JPanel m_xEmpPanel;
	private JTextArea m_xTextArea;
	private PhotoPanel m_xPhotoPanel;
	
	private JButton m_xEntryButton;
	private JButton m_xExitButton;
	private JLabel m_xPassLabel;
	
	/**
	 * At most one pending delayed hide; both hide methods cancel it before doing anything else.
	 */
	Timer m_xTimer = null;
	
	/**
	 * Zero means no person is selected; the Entry and Exit handlers do nothing while it is zero.
	 */
	int m_iEmpId = 0; 
	
	/**
	 * Size 20 version of the default label font, used for every control on the tab.
	 */
	private Font m_xBigFont = new JLabel().getFont().deriveFont(Font.PLAIN,20);
	
	public MiscAccountingTab() {

		setLayout(new BorderLayout());
		
		// Top and bottom panels use absolute bounds; the left panel is 600 wide and the photo
		// takes the remaining center.
		JPanel xTopPanel = new JPanel(null);
		xTopPanel.setPreferredSize(new Dimension(10, 50));
		
		JPanel xLeftPanel = new JPanel(new BorderLayout());
		xLeftPanel.setPreferredSize(new Dimension(600, 10));
		
		JPanel xRightPanel = new JPanel(new BorderLayout());
		
		JPanel xBottomPanel = new JPanel(null);
		xBottomPanel.setPreferredSize(new Dimension(10, 50));
		
		add(xTopPanel,BorderLayout.NORTH);
		add(xLeftPanel,BorderLayout.WEST);
		add(xRightPanel,BorderLayout.CENTER);
		add(xBottomPanel,BorderLayout.SOUTH);
		
		m_xSearchField = new JTextField();
		m_xSearchField.setBounds(10, 5, 450, 40);
		xTopPanel.add(m_xSearchField);
		m_xSearchField.setFont(m_xBigFont);
		
		// Enter starts a search only when the field holds non-blank text, matching the rule that
		// enables the search button.
		m_xSearchField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {}

			@Override
			public void keyPressed(KeyEvent e) {
				
				int iKeyCode = e.getKeyCode();
				
				if(iKeyCode==KeyEvent.VK_ENTER) {
					
					if(!m_xSearchField.getText().trim().isEmpty())
						onSearch();
					
				}
				
			}

			@Override
			public void keyReleased(KeyEvent e) {}});
		
		// Keeps the search button enabled exactly while the field has non-blank text; attribute
		// changes do not alter the text, so changedUpdate is ignored.
		m_xSearchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {m_xSearchButton.setEnabled(!m_xSearchField.getText().trim().isEmpty());}
			@Override
			public void removeUpdate(DocumentEvent e) {m_xSearchButton.setEnabled(!m_xSearchField.getText().trim().isEmpty());}
			@Override
			public void changedUpdate(DocumentEvent e) {}});
		
		m_xSearchButton = new JButton(Common.getStr("Misc.AccountingTab.Search"),
				Common.createImageIcon("check.gif"));
		m_xSearchButton.setBounds(470, 5, 250, 40);
		xTopPanel.add(m_xSearchButton);
		m_xSearchButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onSearch();
			}});
		m_xSearchButton.setFont(m_xBigFont);
		// Starts disabled because the field starts empty.
		m_xSearchButton.setEnabled(false);
		
		JButton xCancelButton = new JButton(Common.getStr("Misc.AccountingTab.Cancel"));
		xCancelButton.setBounds(730, 5, 250, 40);
		xTopPanel.add(xCancelButton);
		xCancelButton.addActionListener(new ActionListener() {

			// Clears the display and the field, and returns focus so the next value can be typed
			// at once.
			@Override
			public void actionPerformed(ActionEvent e) {
				hideData();
				m_xSearchField.setText("");
				m_xSearchField.requestFocusInWindow();
			}});
		xCancelButton.setFont(m_xBigFont);
		
		m_xEmpPanel = new JPanel(new BorderLayout());
		xLeftPanel.add(m_xEmpPanel,BorderLayout.CENTER);
		m_xTextArea = new JTextArea();
		m_xTextArea.setBackground(m_xEmpPanel.getBackground());
		m_xEmpPanel.add(m_xTextArea,BorderLayout.CENTER);
		m_xTextArea.setFont(m_xBigFont);
		m_xTextArea.setEditable(false);
		
		m_xPhotoPanel = new PhotoPanel();
		xRightPanel.add(m_xPhotoPanel,BorderLayout.CENTER);
		
		m_xEntryButton = new JButton(Common.getStr("Misc.AccountingTab.Entry"),
					Common.createImageIcon("toolicon-allowentry-normal.png"));
		m_xEntryButton.setBounds(10, 5, 500, 40);
		xBottomPanel.add(m_xEntryButton);
		m_xEntryButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Ignores clicks before any person has been found.
				if(m_iEmpId==0)
					return;
				
				// Direction code 2 stands for entry here and in logging; 1 stands for exit.
				onManualDirSelection(2);
				hideDataWithDelay();
				logging(m_iEmpId,2);
			}});
		m_xEntryButton.setFont(m_xBigFont);
		
		m_xExitButton = new JButton(Common.getStr("Misc.AccountingTab.Exit"),
				Common.createImageIcon("toolicon-allowexit-normal.png"));
		m_xExitButton.setBounds(520, 5, 500, 40);
		xBottomPanel.add(m_xExitButton);
		m_xExitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if(m_iEmpId==0)
					return;
				
				onManualDirSelection(1); 
				hideDataWithDelay();
				logging(m_iEmpId,1);
			}});
		m_xExitButton.setFont(m_xBigFont);
		
		m_xPassLabel = new JLabel();
		// Shares the Entry button's bounds; the code shows either the label or the two buttons,
		// never both.
		m_xPassLabel.setBounds(10, 5, 500, 40);
		xBottomPanel.add(m_xPassLabel);
		m_xPassLabel.setFont(m_xBigFont);
		
		addComponentListener(new ComponentListener() {

			@Override
			public void componentResized(ComponentEvent e) {}

			@Override
			public void componentMoved(ComponentEvent e) {}

			@Override
			public void componentShown(ComponentEvent e) {m_xSearchField.requestFocusInWindow();}

			@Override
			public void componentHidden(ComponentEvent e) {}});
		
		// Loads personal data up front so setEmpInfo can resolve ids through getById.
		Database.getPersonalDataHolder().updateFromDb();
		
		hideData();
		
	}
	
	/**
	 * Shows a person's details, with iDir describing the previous pass: 0 for none, 1 for an exit,
	 * anything else for an entry, the last two shown with xDate.
	 */
	private void setEmpInfo(int iEmpId,int iDir,Date xDate) {
		
		// Id 0 means the search found no match: only the not-found text is shown, and it is
		// cleared ten seconds later.
		if(iEmpId==0) {
			hideData();
			m_xEmpPanel.setVisible(true);
			m_xTextArea.setText(Common.getStr("Misc.AccountingTab.NotFound"));
			m_xSearchField.setText("");
			m_xSearchField.requestFocusInWindow();
			hideDataWithDelay();
			return;
		}
		
		// A previous pass needs its time; without one nothing is shown.
		if(iDir!=0&&xDate==null) return;
		
		PersonalDataItem xPers = Database.getPersonalDataHolder().getById(iEmpId);
		
		m_xTextArea.setText(Common.getStr("Misc.AccountingTab.Name") + " " + xPers.getName() + "\n" +
				Common.getStr("Misc.AccountingTab.Position") + " " + xPers.getPosition() +
				 "\n" + Common.getStr("Misc.AccountingTab.LastPass") + " " +
				(iDir==0 ? Common.getStr("Misc.AccountingTab.LastPassNone"):
					iDir==1 ? (Common.getStr("Misc.AccountingTab.Exit") + " " + Common.formatDatetime(xDate)) :
					(Common.getStr("Misc.AccountingTab.Entry") + " " + Common.formatDatetime(xDate))));
		
		m_xPhotoPanel.setEmp(iEmpId, null);
		
		m_xEmpPanel.setVisible(true);
		m_xPhotoPanel.setVisible(true);
		m_xPassLabel.setVisible(true);
		
		m_xSearchField.setText("");
		m_xSearchField.requestFocusInWindow();
	}
	
	/**
	 * Looks up the typed value and records the next pass; a first pass stops early and leaves the
	 * choice to the Entry and Exit buttons.
	 */
	private void onSearch() {
		
		if(m_xSearchField.getText().trim().isEmpty()) return;
		
		int iDir = 0;
		Date xLocationAct = null;
		
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			// escape the typed value before placing it into the SQL literal
			String sSearchValue = m_xSearchField.getText().replace("\\", "\\\\").replace("'", "''");
			ResultSet xSqlRes = xSqlConnection
					.query("SELECT PERSONAL.ID,PERSONAL.NAME,PERSONAL.POS,PERSONAL.LOCATIONZONE,"
							+ "PERSONAL.LOCATIONACT FROM PERSONAL INNER JOIN SIDEPARAMVALUES ON PERSONAL.ID=SIDEPARAMVALUES.OBJ_ID "
							+ "WHERE SIDEPARAMVALUES.VALUE='"+sSearchValue+"'");
			
			// Only the first matching row is used.
			if(!xSqlRes.next()) {
				setEmpInfo(0,0,null);
				return;
			}
			
			m_iEmpId = xSqlRes.getInt("ID");
			
			xLocationAct = xSqlRes.getTimestamp("LOCATIONACT"); //FIRST PASS
			
			// A null time means the person has never passed, so no zone can be toggled yet.
			if(xLocationAct==null) { //FIRST PASS
				m_xEntryButton.setVisible(true);
				m_xExitButton.setVisible(true);
				m_xPassLabel.setVisible(false);
				// Returning here skips the update and the log record; the finally block still
				// releases the connection.
				setEmpInfo(m_iEmpId , 0, null);
				return;
			}
			
			int iCurrentZone = xSqlRes.getInt("LOCATIONZONE");
			
			xSqlRes = xSqlConnection.query("SELECT ZONEA,ZONEB FROM DEVICES WHERE ID=1");
			if(xSqlRes.next()) {
				
				m_xEntryButton.setVisible(false);
				m_xExitButton.setVisible(false);
				m_xPassLabel.setVisible(true);
				
				// Toggles between the two zones. With ZONEA 5, ZONEB 7 and current zone 5, the
				// person moves to 7 and it counts as an exit (iDir 1); any other current zone
				// moves them to 5 as an entry (iDir 2).
				if(iCurrentZone==xSqlRes.getInt("ZONEA")) {
					iCurrentZone = xSqlRes.getInt("ZONEB");
					m_xPassLabel.setText(Common.getStr("Misc.AccountingTab.ExitPass"));
					iDir = 1;
				} else {
					iCurrentZone = xSqlRes.getInt("ZONEA");
					m_xPassLabel.setText(Common.getStr("Misc.AccountingTab.EntryPass"));
					iDir = 2;
				}
			}
			
			// If device 1 has no row, the zone read from PERSONAL is written back unchanged and
			// iDir stays 0.
			xSqlConnection.update("UPDATE PERSONAL SET LOCATIONACT=NOW(),LOCATIONZONE="+iCurrentZone+" WHERE ID="+m_iEmpId);
			
		} catch (SQLException xE) {
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		
		// The previous pass is the opposite of this one, so an exit now means the last shown pass
		// was an entry at the old time.
		setEmpInfo(m_iEmpId, iDir==1 ? 2 : 1, xLocationAct);
		hideDataWithDelay();
		logging(m_iEmpId,iDir);
	}
	
	/**
	 * Records the direction the operator picked for a first pass: entry puts the person in ZONEA,
	 * exit in ZONEB.
	 */
	private void onManualDirSelection(int iDir) {
		SqlConnection xSqlConnection = SqlPool.alloc();
		int iCurrentZone = 0;
		try {
			ResultSet xSqlRes = xSqlConnection.query("SELECT ZONEA,ZONEB FROM DEVICES WHERE ID=1");
			if(xSqlRes.next()) {
				
				m_xEntryButton.setVisible(false);
				m_xExitButton.setVisible(false);
				m_xPassLabel.setVisible(true);
				
				if(iDir==2) {
					iCurrentZone = xSqlRes.getInt("ZONEA");
					m_xPassLabel.setText(Common.getStr("Misc.AccountingTab.EntryPass"));
				} else {
					iCurrentZone = xSqlRes.getInt("ZONEB");
					m_xPassLabel.setText(Common.getStr("Misc.AccountingTab.ExitPass"));
				}
			}
			
			// If device 1 has no row, the zone stays 0 and 0 is written.
			xSqlConnection.update("UPDATE PERSONAL SET LOCATIONACT=NOW(),LOCATIONZONE="+iCurrentZone+" WHERE ID="+m_iEmpId);
			
		} catch (SQLException xE) {
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	/**
	 * Writes one LOGS row on its own connection from the factory, which is closed afterwards
	 * instead of being returned to the pool. Any exception ends the method silently.
	 */
	private void logging(int iEmpId,int iDir) {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
            // The employee id is formatted into the text; the byte array is bound to the single
            // placeholder.
            String query = String.format("INSERT INTO LOGS (LOGTIME,AREA,LOGDATA,EMPHINT,DEVHINT) VALUES (NOW(),0,?,%d,1)", iEmpId);
            byte[] data = new byte[18];
            data[0] = (byte)0xFE;
            data[1] = 6;
            data[2] = 0;
            data[3] = 1;
            // The direction code goes in byte 4, and bytes 6 to 9 hold the id most significant
            // byte first, so id 258 gives 0, 0, 1, 2.
            data[4] = (byte)iDir;
            data[5] = 3;
            data[6] = (byte)((iEmpId>>24)&0xFF);
            data[7] = (byte)((iEmpId>>16)&0xFF);
            data[8] = (byte)((iEmpId>>8)&0xFF);
            data[9] = (byte)((iEmpId)&0xFF);
            data[10] = 0;
            data[11] = 0;
            data[12] = 0;
            data[13] = 0;
            data[14] = 0;
            data[15] = 0;
            data[16] = 0;
            data[17] = 0;
            xSqlConnection.update(query, new Object[]{data});
        }
        catch(Exception xE) {
            return;
        }
        finally {
            if(xSqlConnection != null) {
                xSqlConnection.close();
                xSqlConnection = null;
            }
        }
    }
	
	/**
	 * Restarts the ten second countdown, replacing any earlier one so repeated searches never
	 * stack hides.
	 */
	private void hideDataWithDelay() {
		
		if(m_xTimer!=null) {
			m_xTimer.cancel();
			m_xTimer.purge();
			m_xTimer = null;
		}
		
		// A fresh Timer each time, because a cancelled Timer cannot schedule new tasks.
		m_xTimer = new Timer();
		m_xTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				hideData();
			}}, 10000);
	}
	
	/**
	 * Cancels any pending hide and blanks every detail and pass control.
	 */
	private void hideData() {
		
		if(m_xTimer!=null) {
			m_xTimer.cancel();
			m_xTimer.purge();
			m_xTimer = null;
		}
		
		m_xEmpPanel.setVisible(false);
		m_xPhotoPanel.setVisible(false);
		m_xPassLabel.setVisible(false);
		m_xEntryButton.setVisible(false);
		m_xExitButton.setVisible(false);
	}


}
