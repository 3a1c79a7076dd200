/*
 * A Swing panel that edits one person's or a group's login account and application-access rights
 * in the PERSONAL table. setParamsToPanel(int) loads a single record, shows the login and password
 * fields and limits the check boxes to two states. setParamsToPanel() prepares group editing
 * instead, with third states and hidden credentials. apply then validates the input and writes one
 * UPDATE holding only the values that were not left undecided. Edits in every control except the
 * show-password box reach registered ChangeListeners through the shared listeners declared below.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.JTristateCheckBox.State;
import com.zennenia.tc.JTristateCheckBoxStateListener;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UserEditor extends JPanel {
	private JTristateCheckBox m_xEnabledCheck;
	JLabel m_xLoginLabel;
	private JTextField m_xLoginField;
	JLabel m_xPasswordLabel;
	private JPasswordField m_xPasswordField;
	/**
	 * Captured in initComponents from the field's default, so that unchecking show-password can
	 * restore masking after it has been set to 0.
	 */
	private char m_cPasswordEchoChar;
	JCheckBox m_xShowPasswordCheck;
	
	
	/**
	 * toString builds a localized label key from the constant name, so the combo shows translated
	 * text. The declaration order matters: apply converts the combo's selected index back through
	 * Range.values(), so index 0 is OWN, 1 is ALL and 2 is DONTCARE.
	 */
	public enum Range {OWN, ALL, DONTCARE;
		public String toString() {
	     	return Common.getStr("UserEditor.Applications.AccessType." + name());
		}}
	private JComboBox<Range> m_xApplicationsAccessCombo;
	private JTristateCheckBox m_xApplicationsCreateCheck;
	private JTristateCheckBox m_xApplicationsEditAndDeleteCheck;
	/**
	 * Fixed by the constructor; it enables or disables every input, and when false apply returns
	 * without writing anything.
	 */
	private boolean m_isEditable;
	/**
	 * Set by setParamsToPanel(int) and used to auto-fill the login; it stays 0 until a record is
	 * loaded.
	 */
	private int m_iPersonalItemId = 0;
	
	ActionListener m_xActionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			notifyChangeListeners();
		}
	};
	
	/**
	 * changedUpdate is ignored because it reports attribute changes, not text; programmatic
	 * setText also reaches insert/remove and so notifies listeners.
	 */
	DocumentListener m_xDocumentListener = new DocumentListener() {
		public void changedUpdate(DocumentEvent xEvent) {}
		public void insertUpdate(DocumentEvent xEvent) {notifyChangeListeners();}
		public void removeUpdate(DocumentEvent xEvent) {notifyChangeListeners();}
	};


	/**
	 * Shared by all three tristate boxes, so any state change counts as an edit.
	 */
	JTristateCheckBoxStateListener m_xTriListener = new JTristateCheckBoxStateListener() {
		public void onStateChanged(State eNewState) {
			notifyChangeListeners();
		}};
	
	
	//список listeners'ов
	private Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

	public UserEditor(boolean isEditable) {
		m_isEditable = isEditable;
	    initComponents();
	    
	}

	/**This method is called from within the constructor to initialize the form.*/
    private void initComponents(){
    	// Children use absolute bounds (null layouts); the 500x185 preferred size lets the scroll
    	// pane show scrollbars when the panel is smaller.
    	setLayout(new BorderLayout());
    	
		JPanel xPanel = new JPanel();
		xPanel.setLayout(null);
		xPanel.setPreferredSize(new Dimension(500, 185));
		//Get a parent panel ready for scrollbar
		JScrollPane xScrollPane = new JScrollPane(xPanel);
		add(xScrollPane,BorderLayout.CENTER);
		// 16 pixels per arrow click or wheel step, instead of the much slower default.
		xScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		//Get a panel for User options
		JPanel userPanel = new JPanel();
		//Now make the following panel
		userPanel.setPreferredSize(new Dimension(560, 110));
		userPanel.setLayout(null);
		userPanel.setBounds(0, 0, 500, 80);
		//And add it to the parent
		xPanel.add(userPanel);
		
		//Adding checkbox for disabling and enabling
		m_xEnabledCheck = new JTristateCheckBox(Common.getStr("UserEditor.Enabled"));
		m_xEnabledCheck.setBounds(0, 5, 300, 20);
		userPanel.add(m_xEnabledCheck);
		
		// Registered before the auto-fill listener below, so change listeners hear the state
		// change before any generated credentials are set.
		m_xEnabledCheck.addStateListener(m_xTriListener);
		
		// автоматическая генерация пары логин/пароль
		m_xEnabledCheck.addStateListener(new JTristateCheckBoxStateListener() {
			public void onStateChanged(JTristateCheckBox.State eNewState) {
				// A hidden login label marks group mode, which setParamsToPanel() sets up;
				// credentials are only generated for a single record.
				if(m_xLoginLabel.isVisible() == false) return; //в случае работы с группой - не генерируем
				if (m_xEnabledCheck.isSelected() && m_xLoginField.isVisible() && m_xPasswordField.isVisible() &&
						m_xLoginField.getText().equals("") && new String(m_xPasswordField.getPassword()).equals("")) {
					// The login is the record id zero-padded to eight digits, e.g. id 1234 gives
					// "00001234"; this matches the format apply uses for groups.
					m_xLoginField.setText(String.format("%08d", m_iPersonalItemId));
					m_xPasswordField.setText(generatePassword());
				}
			}
		});
		m_xEnabledCheck.setEnabled(m_isEditable);
		//Now let´s do a login textfield
		m_xLoginLabel = new JLabel(Common.getStr("UserTab.login"));
		m_xLoginLabel.setBounds(10, 30, 80, 20);
		userPanel.add(m_xLoginLabel);
		m_xLoginField = new JTextField();
		m_xLoginField.setBounds(90, 30, 150, 20);
		userPanel.add(m_xLoginField);
		m_xLoginField.getDocument().addDocumentListener(m_xDocumentListener);
		m_xLoginField.setEnabled(m_isEditable);
		
		//Now let´s do a password textfield
		m_xPasswordLabel = new JLabel(Common.getStr("UserTab.pass"));
		m_xPasswordLabel.setBounds(10, 55, 80, 20);
		userPanel.add(m_xPasswordLabel);
		m_xPasswordField = new JPasswordField();
		m_xPasswordField.setBounds(90, 55, 150, 20);
		userPanel.add(m_xPasswordField);
		m_xPasswordField.getDocument().addDocumentListener(m_xDocumentListener);
		m_xPasswordField.setEnabled(m_isEditable);
		m_cPasswordEchoChar = m_xPasswordField.getEchoChar();
		m_xShowPasswordCheck = new JCheckBox(Common.getStr("UserEditor.ShowPassword"));
		m_xShowPasswordCheck.setBounds(245, 55, 150, 20);
		userPanel.add(m_xShowPasswordCheck);
		m_xShowPasswordCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An echo char of 0 makes JPasswordField show the text plainly; the saved default
				// masks it again.
				m_xPasswordField.setEchoChar(m_xShowPasswordCheck.isSelected() ? (char)0 : m_cPasswordEchoChar);
			}
		});
		m_xShowPasswordCheck.setEnabled(m_isEditable);
		
		//***************Now let´s make access to applications panel
		JPanel xApplicationPanel = new JPanel();
		// Sits at y=90, just below the 80-pixel-high user panel.
		xApplicationPanel.setBounds(0, 90, 572, 95);
		xPanel.add(xApplicationPanel);
		
		xApplicationPanel.setLayout(null);
		xApplicationPanel.setBorder(new  TitledBorder(Common.getStr("UserEditor.Applications.Title")));
		
		//Add a combobox for access to applications
		JLabel xAccessLabel = new JLabel(Common.getStr("UserEditor.Applications.AccessType"));
		xAccessLabel.setBounds(10, 20, 100, 20);
		xApplicationPanel.add(xAccessLabel);
		m_xApplicationsAccessCombo = new JComboBox<Range>();
		m_xApplicationsAccessCombo.setBounds(110, 20, 150, 20);
		xApplicationPanel.add(m_xApplicationsAccessCombo);
		// Initial items only; both setParamsToPanel variants rebuild this list for their mode.
		m_xApplicationsAccessCombo.addItem(Range.OWN);
		m_xApplicationsAccessCombo.addItem(Range.ALL);
		m_xApplicationsAccessCombo.addItem(Range.DONTCARE);
		m_xApplicationsAccessCombo.addActionListener(m_xActionListener);
		m_xApplicationsAccessCombo.setEnabled(m_isEditable);
		
		m_xApplicationsCreateCheck = new JTristateCheckBox(Common.getStr("UserEditor.Applications.Create"));
		m_xApplicationsCreateCheck.setBounds(10, 45, 200, 20);
		xApplicationPanel.add(m_xApplicationsCreateCheck);
		m_xApplicationsCreateCheck.addStateListener(m_xTriListener);
		
		m_xApplicationsCreateCheck.setEnabled(m_isEditable);
	
		m_xApplicationsEditAndDeleteCheck = new JTristateCheckBox(Common.getStr("UserEditor.Applications.EditAndDelete"));
		m_xApplicationsEditAndDeleteCheck.setBounds(10, 70, 200, 20);
		xApplicationPanel.add(m_xApplicationsEditAndDeleteCheck);
		m_xApplicationsEditAndDeleteCheck.addStateListener(m_xTriListener);
		
		m_xApplicationsEditAndDeleteCheck.setEnabled(m_isEditable);

	}

    public void addChangeListener(ChangeListener l) {
    	changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l) {
    	changeListeners.remove(l);
    }
        
    // вызывает по событию все слушатели
    void notifyChangeListeners() {
    	ChangeEvent e = new ChangeEvent(this);
    	for (ChangeListener l : changeListeners) {
			l.stateChanged(e);
    	}
    }
    
    /**
     * Draws 8 characters with SecureRandom from a 63-symbol alphabet that matches the [a-zA-Z0-9_]
     * pattern apply checks, so generated passwords always pass that check.
     */
    private String generatePassword() {
    	String sCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";
    	StringBuilder xRandomPassword = new StringBuilder();
    	Random xRand = new SecureRandom();
    	for(int i = 0; i < 8; i++) {
    		xRandomPassword.append(sCharacters.charAt(xRand.nextInt(sCharacters.length())));
    	}
    	return xRandomPassword.toString();
    }
    
    // существует ли сейчас уже такой логин в БД
    private boolean isLoginUnique(int personalItemId, String sVerifyingLogin) {
		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();
			ResultSet xSqlRes=xSqlConnection.query("SELECT USER_LOGIN FROM PERSONAL " +
					"WHERE USER_LOGIN=? AND STATUS='AVAILABLE' AND ID!=" + personalItemId, new Object[]{Common.strToBytes(sVerifyingLogin)});
			// No matching row means no conflict; a found row falls through to return false.
			if(xSqlRes.next() == false) return true;
		} catch (SQLException xSQLE) {
			Common.logException(xSQLE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return true;
		}finally{
			// Runs on every path, including the early returns, so the pooled connection is always
			// given back.
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		return false;
    }

	//Writes the editor's values to the PERSONAL record(s).
	public void apply(int personalItemId, MainPersonalTree.SelectionKind eSelectionKind) throws SQLException {
		if(m_isEditable == false) return;
		
		// проверка логина на уникальность
		if(m_xLoginField.getText().equals("") == false && eSelectionKind.isSingleEmpObj() &&
				isLoginUnique(personalItemId, m_xLoginField.getText()) == false) {
			Common.info(this, Common.getStr("UserEditor.NonUniqueLogin"));
			return;
		}
		
		// проверка на правильный пароль
		if(eSelectionKind.isSingleEmpObj() &&
				(new String(m_xPasswordField.getPassword()).length() > 32 ||
					Pattern.matches("[a-zA-Z0-9_]*", new String(m_xPasswordField.getPassword())) == false)) {
			Common.info(this, String.format(Common.getStr("ChangePass.badPass"), 32));
			return;
		}
		

		SqlConnection xSqlConnection=null;
		try  {
			xSqlConnection=SqlPool.alloc();
			StringBuffer sb = new StringBuffer();
			Vector<Object> xQueryParams = new Vector<Object>();
			sb.append("UPDATE PERSONAL SET");
			
			// Records whether an assignment has already been appended, so that later ones are
			// prefixed with a comma.
			boolean isSomethingSet = false;
			// A single record always writes the enabled flag, login and password; the two strings
			// become bound parameters in that order.
			if(eSelectionKind.isSingleEmpObj()) {
				sb.append(" USER_ENABLED=" + (m_xEnabledCheck.isSelected() ? 1 : 0));
				sb.append(",USER_LOGIN=?");
				xQueryParams.add(Common.strToBytes(m_xLoginField.getText()));
				sb.append(",USER_PASSWORD=?");
				xQueryParams.add(Common.strToBytes(new String (m_xPasswordField.getPassword())));
				isSomethingSet = true;
			} else {
				// In group mode the enabled column is written only when the box is not undecided.
				if(m_xEnabledCheck.getState() != State.DONT_CARE) {
					sb.append(" USER_ENABLED=" + (m_xEnabledCheck.isSelected() ? 1 : 0));
					isSomethingSet = true;
				}
				
				// генерация пары логин/пароль, в случае когда их нет
				if(m_xEnabledCheck.getState() == State.SELECTED) {
					// сначала проверяем нет ли уже логина/пароля какого-нить
					ResultSet xSqlRes = xSqlConnection.query("SELECT USER_LOGIN,USER_PASSWORD FROM PERSONAL WHERE " +
							"ID=" + personalItemId);
					// Generation happens only when the row exists and both login and password are
					// null or empty; partial credentials are left alone.
					if(xSqlRes.next() &&
							(xSqlRes.getString("USER_LOGIN") == null || xSqlRes.getString("USER_LOGIN").equals("")) &&
							(xSqlRes.getString("USER_PASSWORD") == null || xSqlRes.getString("USER_PASSWORD").equals(""))) {
						if(isSomethingSet == true) sb.append(",");
						
						String sLogin = String.format("%08d", personalItemId);
						// A clash aborts the entire update, including the enabled flag; the
						// finally block still releases the connection.
						if(isLoginUnique(personalItemId, sLogin) == false) {
							Common.info(this, Common.getStr("UserEditor.NonUniqueLogin"));
							return;
						}
						sb.append(" USER_LOGIN=\"" + sLogin + "\"");
						sb.append(",USER_PASSWORD=\"" + generatePassword() + "\"");
						isSomethingSet = true;
					}
				}
			}
			
			// Index 2 (DONTCARE) exists only in group mode and skips the column; in single mode
			// the combo holds only OWN and ALL, so the range is always written.
			if(m_xApplicationsAccessCombo.getSelectedIndex() != 2) {
				if(isSomethingSet == true) sb.append(",");
				sb.append(" USER_GSTAPPL_RANGE='" + Range.values()[m_xApplicationsAccessCombo.getSelectedIndex()].name() + "'");
				isSomethingSet = true;
			}
			if(m_xApplicationsCreateCheck.getState() != State.DONT_CARE) {
				if(isSomethingSet == true) sb.append(",");
				sb.append(" USER_GSTAPPL_CREATE=" + (m_xApplicationsCreateCheck.isSelected() ? 1 : 0));
				isSomethingSet = true;
			}
			if(m_xApplicationsEditAndDeleteCheck.getState() != State.DONT_CARE) {
				if(isSomethingSet == true) sb.append(",");
				sb.append(" USER_GSTAPPL_MODIFY=" + (m_xApplicationsEditAndDeleteCheck.isSelected() ? 1 : 0));
				isSomethingSet = true;
			}
			// Returning inside the try still runs finally, so the connection is released even when
			// no UPDATE is issued.
			if(isSomethingSet == false) return; // если ничего не сказали - ничего и не изменилось
			
			sb.append(" WHERE ID=" + personalItemId);
			// In group mode the parameter array is empty because every value is already in the SQL
			// text.
			xSqlConnection.update(sb.toString(), xQueryParams.toArray());		    
		}catch(SQLException xSQLE){
			Common.logException(xSQLE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}finally{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
	}

	public void setParamsToPanel(int personalItemId) throws SQLException {
		m_iPersonalItemId = personalItemId;
		// A single record has definite values, so the boxes are limited to two states.
		m_xEnabledCheck.setThirdStateEnabled(false);
		m_xApplicationsCreateCheck.setThirdStateEnabled(false);
		m_xApplicationsEditAndDeleteCheck.setThirdStateEnabled(false);
		// Показываем поле логина и пароля
		m_xLoginLabel.setVisible(true);
		m_xLoginField.setVisible(true);
		m_xPasswordField.setVisible(true);
		m_xPasswordLabel.setVisible(true);
		m_xShowPasswordCheck.setVisible(true);
		// Загружаем требуемые данные
		SqlConnection xSqlConnection=null;
		try  {
		    xSqlConnection=SqlPool.alloc();
			String sQuery = 
				"SELECT USER_ENABLED,USER_LOGIN,USER_PASSWORD,USER_GSTAPPL_RANGE,USER_GSTAPPL_CREATE,USER_GSTAPPL_MODIFY " +
				"FROM PERSONAL WHERE ID=" + personalItemId;
		    ResultSet xSqlRes = xSqlConnection.query(sQuery);
		    // If no row matches, the controls keep whatever the previous selection left in them.
		    if(xSqlRes.next() == true) {
		    	m_xEnabledCheck.setSelected(xSqlRes.getBoolean("USER_ENABLED"));
		    	// setText fires the document listener, so loading notifies change listeners too.
		    	m_xLoginField.setText(xSqlRes.getString("USER_LOGIN"));
		    	m_xPasswordField.setText(xSqlRes.getString("USER_PASSWORD"));
	    		//НЕ вызываем setSelectedItem для combo пока items не приведены к соответствию с данными в БД
	    		m_xApplicationsAccessCombo.removeAllItems();
	    		// Only OWN and ALL are offered for a single record; a null range in the database
	    		// selects ALL.
	    		m_xApplicationsAccessCombo.addItem(Range.OWN);
	    		m_xApplicationsAccessCombo.addItem(Range.ALL);
	    		m_xApplicationsAccessCombo.setSelectedItem(xSqlRes.getString("USER_GSTAPPL_RANGE") != null ?
	    				Range.valueOf(xSqlRes.getString("USER_GSTAPPL_RANGE")) : Range.ALL);
		    	m_xApplicationsCreateCheck.setSelected(xSqlRes.getBoolean("USER_GSTAPPL_CREATE"));
		    	m_xApplicationsEditAndDeleteCheck.setSelected(xSqlRes.getBoolean("USER_GSTAPPL_MODIFY"));
		    }
		} catch (SQLException xSQLE) {
			Common.logException(xSQLE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			return;
		}finally{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
	}
	
	/**
	 * Group mode reads nothing from the database; each tristate box starts in its third state
	 * rather than showing a loaded value.
	 */
	public void setParamsToPanel() {
		m_xEnabledCheck.setThirdStateEnabled(true);
		m_xApplicationsCreateCheck.setThirdStateEnabled(true);
		m_xApplicationsEditAndDeleteCheck.setThirdStateEnabled(true);
		m_xEnabledCheck.setThirdState();
		m_xApplicationsCreateCheck.setThirdState();
		m_xApplicationsEditAndDeleteCheck.setThirdState();
		// Скрываем поле логина и пароля
		m_xLoginLabel.setVisible(false);
		m_xLoginField.setVisible(false);
		m_xPasswordField.setVisible(false);
		m_xPasswordLabel.setVisible(false);
		m_xShowPasswordCheck.setVisible(false);
		
		//Загружать ничего не надо
    	m_xApplicationsAccessCombo.removeAllItems();
    	for(Range xRange: Range.values()) m_xApplicationsAccessCombo.addItem(xRange);
    	// DONTCARE (index 2) is the default, so apply leaves the range column unchanged unless the
    	// user picks OWN or ALL.
    	m_xApplicationsAccessCombo.setSelectedItem(Range.DONTCARE);
	}
	
}
