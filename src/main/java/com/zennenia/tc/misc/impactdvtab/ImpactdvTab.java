/*
 * Shows the employee whose card was read and logs a pass for that employee. onTabCardRead looks up
 * an available EMP row in PERSONAL by the card key. On a match, displayCard fills the text area
 * with department, name and description, shows the photo and both register buttons, and records
 * the id in currentEmp. A miss or an error calls displayNoCard instead, which hides those parts
 * and resets currentEmp to -1. A button click or a 1/2 key press calls onRegPass, which inserts a
 * row into the separate log database and then clears the display. The split divider position is
 * saved to and restored from the session.
 */
package com.zennenia.tc.misc.impactdvtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class ImpactdvTab extends MainWindowTab {
	
	public static String ICON_NAME = "icon-people.png";
	public static String ICON_TEXT = "";
	public static String TOOLTIP_TEXT = Common.getStr("ImpactDvTab.Title");
    
    /**
     * The field indentation mirrors how the components nest.
     */
    JSplitPane leftRightSplitPane;
    JPanel leftPanel;
        JPanel leftTopPanel;
            JButton regButtonA;
            JButton regButtonB;
        JPanel empInfoPanel;
        	JScrollPane descScroll;
                JTextArea descField;
    PhotoPanel photoPanel;
    Font fontPlain;
    /**
     * Id of the displayed employee, or -1 when none is shown; onRegPass writes it into the log
     * row.
     */
    int currentEmp;
    
    public ImpactdvTab() {
    	initComponents();
    }
    
    private void initComponents() {
        setLayout(new BorderLayout());
        
        fontPlain = getFont().deriveFont(28f);
        
        //left-right split
        leftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,false);
        add(leftRightSplitPane,BorderLayout.CENTER);
        leftRightSplitPane.addPropertyChangeListener(
        		new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// Every divider move is saved, so the position is restored the next time
						// the tab is built.
						if (evt.getPropertyName().equals("dividerLocation")) onLeftRightSplitMove();						
					}
        		});        

        //left panel
        leftPanel = new JPanel();
        leftRightSplitPane.setLeftComponent(leftPanel);
        leftPanel.setLayout(new BorderLayout());
        	leftTopPanel = new JPanel();
            leftPanel.add(leftTopPanel,BorderLayout.NORTH);
            leftTopPanel.setPreferredSize(new Dimension(100,50));
            leftTopPanel.setLayout(new GridLayout(1,2,20,20));
        		// B is added first, so it takes the left cell of the 1x2 grid; B logs direction 2
        		// and A logs direction 1.
        		regButtonB = new JButton(Common.getStr("ImpactDvTab.RegB"));
        		leftTopPanel.add(regButtonB);
                regButtonB.setFont(fontPlain);
        		regButtonB.setFocusable(false);
        		regButtonB.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onRegPass(2);						
					}
                });
            	regButtonA = new JButton(Common.getStr("ImpactDvTab.RegA"));
            	leftTopPanel.add(regButtonA);
                regButtonA.setFont(fontPlain);
            	regButtonA.setFocusable(false);
            	regButtonA.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onRegPass(1);						
					}
                });
            empInfoPanel = new JPanel();
            leftPanel.add(empInfoPanel,BorderLayout.CENTER);
            empInfoPanel.setLayout(new BorderLayout());
                descField = new TextAreaWithContextMenu();
                descField.setFont(descField.getFont().deriveFont(18f));
            	descField.setEditable(false);
                descField.setLineWrap(true);
                descField.setWrapStyleWord(true);
            	descField.setBackground(empInfoPanel.getBackground());
            	descScroll = new JScrollPane(descField);
            	empInfoPanel.add(descScroll,BorderLayout.CENTER);

        //right panel
        photoPanel = new PhotoPanel();
        leftRightSplitPane.setRightComponent(photoPanel);
        
        //set dividers position
        int iValue = Session.getParamI("ImpactDvTab.dividerLocation");
        // A stored divider location is applied only when it is non-negative.
        if (iValue >= 0) {
        	leftRightSplitPane.setDividerLocation(iValue);
        }
        currentEmp = -1;
        // Called only after the buttons, scroll pane and photo panel exist, since displayNoCard
        // uses all of them.
        displayNoCard();
        
        //key listener
        leftTopPanel.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {
				// Key 1 logs like button B and key 2 like button A, following the buttons'
				// left-to-right order. Keys arrive only while leftTopPanel has focus, which
				// onFocusGet requests, and the buttons are non-focusable, so they do not take that
				// focus.
				if (e.getKeyCode() == KeyEvent.VK_1) onRegPass(2);
				else if (e.getKeyCode() == KeyEvent.VK_2) onRegPass(1);
			}
        });
    }

	@Override
	public JPanel getTabPanel() {return this;}
	
	@Override
	public void onFocusGet() {
		// The previous employee is cleared each time the tab gains focus.
		displayNoCard();
		leftTopPanel.requestFocusInWindow();
	}

	@Override
	public void onFocusLost() {}
	
	@Override
	public boolean isTabDataModified() {return false;}
	
	@Override
	public void discardChanges() {}
	
    private void onLeftRightSplitMove() {
		int iValue = leftRightSplitPane.getDividerLocation();
		Session.setParam("ImpactDvTab.dividerLocation",iValue);        
    }

    private void displayCard(ResultSet row) {
    	// The catch below is empty, so if a read fails the card still shows whatever values were
    	// read before the failure, with these defaults for the rest.
    	int id = -1;
    	String dep = "";
    	String name = "";
    	String desc = "";
    	SqlConnection xSqlConnection = null;
    	
    	try {
        	id = row.getInt("ID");
        	name = Common.bytesToStr(row.getBytes("NAME"));
        	desc = Common.bytesToStr(row.getBytes("DESCRIPTION"));
        	
        	//get parent (department)
        	int parentId = row.getInt("PARENT_ID");
        	// The department is the NAME of the PERSONAL row whose ID equals PARENT_ID; when
        	// parentId is 0 or less, dep stays empty.
        	if (parentId>0) {
        		xSqlConnection = SqlPool.alloc();
        		ResultSet xSqlRes = xSqlConnection.query("SELECT NAME FROM PERSONAL WHERE ID="+parentId);
        		if (xSqlRes.next()) {
        			dep = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        		} 
        	}
    	} catch (Exception e) {        	
    	} finally {
    		SqlPool.release(xSqlConnection); xSqlConnection = null;
        }

    	regButtonA.setVisible(true);
    	regButtonB.setVisible(true);
    	descScroll.setVisible(true);
    	StringBuffer sb = new StringBuffer();
    	sb.append("\n");
    	sb.append(Common.getStr("ImpactDvTab.EmpInfo.dep")).append(dep).append("\n");
    	sb.append(Common.getStr("ImpactDvTab.EmpInfo.name")).append(name).append("\n");
    	sb.append(Common.getStr("ImpactDvTab.EmpInfo.desc")).append(desc).append("\n");
    	descField.setText(sb.toString());
    	// The photo panel receives the employee id together with the current date.
    	photoPanel.setEmp(id, new Date());
    	currentEmp = id;
    }
    
    private void displayNoCard() {
    	regButtonA.setVisible(false);
    	regButtonB.setVisible(false);
    	descScroll.setVisible(false);
    	photoPanel.setEmp(-1, null);
    	currentEmp = -1;        	
    }
    
	@Override
	public void onTabCardRead(String sKey, String sUid) {
		// The key string is converted to bytes and bound as the CODEKEY query parameter.
		byte[] bKey = Common.strToKey(sKey);
    	SqlConnection xSqlConnection = null;
    	try {
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND CODEKEY=?",
					new Object[] {bKey});
			if (xSqlRes.next()) {
				displayCard(xSqlRes);
			} else {
				//no appropriate employee!
				displayNoCard();
	        }
		} catch (Exception xE) {
			// A query failure is handled the same way as no matching employee.
			displayNoCard();
			return;
	    } finally {
	    	SqlPool.release(xSqlConnection); xSqlConnection = null;
	    }
    }
    
    //add record to log
    private void onRegPass(int dir) {
    	SqlConnection xSqlConnection = null;
    	try {
    		// Uses its own connection to "TC-DB-LOG" from the factory, closed in finally, rather
    		// than one from SqlPool.
    		xSqlConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
			// currentEmp is formatted into EMPHINT, and it is -1 when no employee is displayed.
			String query = String.format("INSERT INTO LOGS (LOGTIME,AREA,LOGDATA,EMPHINT,DEVHINT) VALUES (NOW(),0,?,%d,1)",currentEmp);
			byte[] b = new byte[18];
			b[0] = (byte)0xfe;
			b[1] = 0x06;
			b[2] = 0;
			b[3] = 1;
			b[4] = (byte)dir;
			b[5] = 3;
			// Bytes 6 to 9 hold currentEmp in big-endian order, so an id of 258 is stored as 0, 0,
			// 1, 2.
			b[6] = (byte)((currentEmp >> 24) & 0xff);
			b[7] = (byte)((currentEmp >> 16) & 0xff);
			b[8] = (byte)((currentEmp >> 8) & 0xff);
			b[9] = (byte)((currentEmp) & 0xff);
			b[10] = 0;
			b[11] = 0;
			b[12] = 0;
			b[13] = 0;
			b[14] = 0;
			b[15] = 0;
			b[16] = 0;
			b[17] = 0;
			xSqlConnection.update(query,new Object[] {b});    		
		} catch (Exception e) {
			// On failure the method returns before displayNoCard, so the employee stays on screen;
			// on success the display is cleared.
			Common.error(this, e.toString());
			return;
		} finally {
			if (xSqlConnection != null) {
				xSqlConnection.close();
				xSqlConnection = null;
			}
		}
		displayNoCard();        
    }

}
