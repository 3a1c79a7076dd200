/*
 * Swing panel for editing one set of connection settings: a display name, a platform version, a
 * ZUP version and a connection string that targets either a file database or a server. Components
 * sit at fixed pixel positions with no layout manager. Every text edit, combo selection and radio
 * click calls notifyChangeListener, which passes a null event to each registered ChangeListener.
 * setConnectionString splits a parsed string into the file or server fields, and
 * getConnectionString rebuilds it from whichever radio button is selected. updateEnableStates
 * keeps each mode's fields enabled only while its radio button is selected.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.reports.onec.ConnectionStringTools;
import com.zennenia.tc.reports.onec.OnecPlatform;
import com.zennenia.tc.tools.KeepPathFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class Onec8ParamsEditPanel extends JPanel {
	/**
	 * toString looks up a localized name under the key "OnecParams.ZupVer.Name." plus the constant
	 * name, so the ZUP combo shows resource text rather than SECOND or THIRD.
	 */
	public enum ZupVer {
		SECOND,
		THIRD
		;

		@Override
		public String toString() { return Common.getStr("OnecParams.ZupVer.Name." + this.name()); }
	};

	JLabel m_x81ConnMethod;

	JLabel m_x81NameLabel;
	JTextField m_x81NameField;

	JLabel m_xPlatformLabel;
	JComboBox<OnecPlatform> m_xPlatformCombo;

	JLabel m_x81ZupVerLabel;
	JComboBox<ZupVer> m_x81ZupVerCombo;
	
	JRadioButton m_x81FileVer;
	
	JLabel m_x81FileDbPathLabel;
	JTextField m_x81FileDbPathField;
	JButton m_x81FileDbPathButton;
	
	JLabel m_x81FileUserLabel;
	JTextField m_x81FileUserField;
	
	JLabel m_x81FilePasswordLabel;
	JPasswordField m_x81FilePasswordField;
	
	JRadioButton m_x81NetVer;
	
	JLabel m_x81NetServerLabel;
	JTextField m_x81NetServerField;
	
	JLabel m_x81NetDbRefLabel;
	JTextField m_x81NetDbRefField;
	
	JLabel m_x81NetUserLabel;
	JTextField m_x81NetUserField;
	
	JLabel m_x81NetPasswordLabel;
	JPasswordField m_x81NetPasswordField;

	/**
	 * Listeners are called in the order they were added; the Vector accepts duplicates, so a
	 * listener added twice is notified twice per change.
	 */
	private Vector<ChangeListener> listeners = new Vector<ChangeListener>();
	
	public Onec8ParamsEditPanel() {
		// event listeners
		ActionListener on81connOptionChange = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnableStates();
				notifyChangeListener();
			}
		};
		
		// Shared by every text and password field, so each inserted or removed character produces
		// one notification.
		DocumentListener xDocumentListener = new DocumentListener () {
			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyChangeListener();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyChangeListener();
			}

			// Attribute-only changes carry no text edit, so they are not reported.
			@Override
			public void changedUpdate(DocumentEvent e) {				
			}		
		};
		
		
		// components creation
		setLayout(null);

		int y = 20;
		int x = 10;

		m_x81NameLabel = new JLabel(Common.getStr("OnecParams.Name"));
		add(m_x81NameLabel);
		m_x81NameLabel.setBounds(x, y, 220, 20);
		
		m_x81NameField = new JTextField();
		m_x81NameField.setComponentPopupMenu(StdTextPopupMenu.get());
		add(m_x81NameField);
		m_x81NameField.getDocument().addDocumentListener(xDocumentListener);
		m_x81NameField.setBounds(x + 240, y, 150, 20);
		y+= 20;
		
		m_xPlatformLabel = new JLabel(Common.getStr("OnecParams.PlatformVer"));
		add(m_xPlatformLabel);
		m_xPlatformLabel.setBounds(x, y, 220, 20);
		m_xPlatformCombo = new JComboBox<OnecPlatform>();
		add(m_xPlatformCombo);
		// JComboBox fires this for programmatic changes too, including setPlatformVer and the
		// first addItem; the constructor runs before anyone can register, so that first event
		// reaches no listeners.
		m_xPlatformCombo.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				notifyChangeListener();
			}
		});
		m_xPlatformCombo.setBounds(x + 240, y, 150, 20);
		y+= 20;
		
		m_x81ZupVerLabel = new JLabel(Common.getStr("OnecParams.ZupVer"));
		add(m_x81ZupVerLabel);
		m_x81ZupVerLabel.setBounds(x, y, 220, 20);
		m_x81ZupVerCombo = new JComboBox<ZupVer>();
		add(m_x81ZupVerCombo);
		m_x81ZupVerCombo.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				notifyChangeListener();
			}
		});
		m_x81ZupVerCombo.setBounds(x + 240, y, 150, 20);
		y+= 20;
		
		m_x81ConnMethod = new JLabel(Common.getStr("OnecParams.Method"));
		add(m_x81ConnMethod);
		m_x81ConnMethod.setBounds(x, y, 400, 20);
		y+= 20;
		
		m_x81FileVer = new JRadioButton(Common.getStr("OnecParams.FileMethod"));
		add(m_x81FileVer);
		m_x81FileVer.setBounds(x, y, 400, 20);
		m_x81FileVer.addActionListener(on81connOptionChange);
		y+= 20;
		
		m_x81FileDbPathLabel = new JLabel(Common.getStr("OnecParams.FileDbPath"));
		add(m_x81FileDbPathLabel);
		m_x81FileDbPathLabel.setBounds(x + 20, y, 220, 20);
		m_x81FileDbPathField = new JTextField();
		m_x81FileDbPathField.setComponentPopupMenu(StdTextPopupMenu.get());
		add(m_x81FileDbPathField);
		m_x81FileDbPathField.getDocument().addDocumentListener(xDocumentListener);
		// The path field is wider than the others, and the browse button follows it at 10 + 20 +
		// 220 + 275 = 525, ending at 555 inside the 560 px panel.
		m_x81FileDbPathField.setBounds(x + 20 + 220, y, 275, 20);
		m_x81FileDbPathButton = new JButton("...");
		add(m_x81FileDbPathButton);
		m_x81FileDbPathButton.setBounds(x + 20 + 220 + 275, y, 30, 20);
		m_x81FileDbPathButton.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				onFileDbPathButtonClick();
			}
		});
		y+= 20;
		
		m_x81FileUserLabel = new JLabel(Common.getStr("OnecParams.User"));
		add(m_x81FileUserLabel);
		m_x81FileUserLabel.setBounds(x + 20, y, 220, 20);
		m_x81FileUserField = new JTextField();
		m_x81FileUserField.setComponentPopupMenu(StdTextPopupMenu.get());
		add(m_x81FileUserField);
		m_x81FileUserField.getDocument().addDocumentListener(xDocumentListener);
		m_x81FileUserField.setBounds(x + 20 + 220, y, 150, 20);
		y+= 20;
		
		m_x81FilePasswordLabel = new JLabel(Common.getStr("OnecParams.Password"));
		add(m_x81FilePasswordLabel);
		m_x81FilePasswordLabel.setBounds(x + 20, y, 220, 20);
		m_x81FilePasswordField = new JPasswordField(32);
		add(m_x81FilePasswordField);
		m_x81FilePasswordField.getDocument().addDocumentListener(xDocumentListener);
		m_x81FilePasswordField.setBounds(x + 20 + 220, y, 150, 20);
		y+= 20;
		
		m_x81NetVer = new JRadioButton(Common.getStr("OnecParams.NetMethod"));
		add(m_x81NetVer);
		m_x81NetVer.setBounds(x, y, 400, 20);
		m_x81NetVer.addActionListener(on81connOptionChange);
		y+= 20;
		
		m_x81NetServerLabel = new JLabel(Common.getStr("OnecParams.Server"));
		add(m_x81NetServerLabel);
		m_x81NetServerLabel.setBounds(x + 20, y, 220, 20);
		m_x81NetServerField = new JTextField();
		m_x81NetServerField.setComponentPopupMenu(StdTextPopupMenu.get());
		add(m_x81NetServerField);
		m_x81NetServerField.getDocument().addDocumentListener(xDocumentListener);
		m_x81NetServerField.setBounds(x + 20 + 220, y, 150, 20);
		y+= 20;
		
		m_x81NetDbRefLabel = new JLabel(Common.getStr("OnecParams.DbRef"));
		add(m_x81NetDbRefLabel);
		m_x81NetDbRefLabel.setBounds(x + 20, y, 220, 20);
		m_x81NetDbRefField = new JTextField();
		m_x81NetDbRefField.setComponentPopupMenu(StdTextPopupMenu.get());
		add(m_x81NetDbRefField);
		m_x81NetDbRefField.getDocument().addDocumentListener(xDocumentListener);
		m_x81NetDbRefField.setBounds(x + 20 + 220, y, 150, 20);
		y+= 20;
		
		m_x81NetUserLabel = new JLabel(Common.getStr("OnecParams.User"));
		add(m_x81NetUserLabel);
		m_x81NetUserLabel.setBounds(x + 20, y, 220, 20);
		m_x81NetUserField = new JTextField();
		m_x81NetUserField.setComponentPopupMenu(StdTextPopupMenu.get());
		add(m_x81NetUserField);
		m_x81NetUserField.getDocument().addDocumentListener(xDocumentListener);
		m_x81NetUserField.setBounds(x + 20 + 220, y, 150, 20);
		y+= 20;
		
		m_x81NetPasswordLabel = new JLabel(Common.getStr("OnecParams.Password"));
		add(m_x81NetPasswordLabel);
		m_x81NetPasswordLabel.setBounds(x + 20, y, 220, 20);
		m_x81NetPasswordField = new JPasswordField(32);
		add(m_x81NetPasswordField);
		m_x81NetPasswordField.getDocument().addDocumentListener(xDocumentListener);
		m_x81NetPasswordField.setBounds(x + 20 + 220, y, 150, 20);
		y+= 20;
		
		// Thirteen rows move y from 20 to 280, giving a 560 x 300 panel; min, preferred and max
		// are pinned to it so a parent layout cannot resize the absolutely placed contents.
		setSize(560, y + 20);
		setMinimumSize(this.getSize());
		setPreferredSize(this.getSize());
		setMaximumSize(this.getSize());
		
		// complete init
		{
			// The group is not kept in a field; setConnectionString reaches it again through the
			// file radio button's model to clear the selection.
			final ButtonGroup bg = new ButtonGroup();
			bg.add(m_x81FileVer);
			bg.add(m_x81NetVer);
		}
		
		// The combo model selects the first item added, so a new panel reports the first
		// OnecPlatform and SECOND until a setter runs.
		for (OnecPlatform v : OnecPlatform.values())
			m_xPlatformCombo.addItem(v);
		
		for (ZupVer v : ZupVer.values())
			m_x81ZupVerCombo.addItem(v);
	}
	
	/**
	 * Labels stay enabled; only inputs follow the radios. When neither radio is selected both
	 * groups are disabled, but the constructor never calls this, so all inputs start enabled.
	 */
	private void updateEnableStates() {
		boolean fileVer = m_x81FileVer.isSelected();
		boolean netVer = m_x81NetVer.isSelected();
		
		m_x81FileDbPathField.setEnabled(fileVer);
		m_x81FileDbPathButton.setEnabled(fileVer);
		m_x81FileUserField.setEnabled(fileVer);
		m_x81FilePasswordField.setEnabled(fileVer);
		
		m_x81NetServerField.setEnabled(netVer);
		m_x81NetDbRefField.setEnabled(netVer);
		m_x81NetUserField.setEnabled(netVer);
		m_x81NetPasswordField.setEnabled(netVer);
	}
	
	@Override
	public void setName(String name) {
		m_x81NameField.setText(name);
	}
	
	@Override
	public String getName() {
		return m_x81NameField.getText();
	}
	
	public void setPlatformVer(OnecPlatform x) {
		m_xPlatformCombo.setSelectedItem(x);
	}
	
	public OnecPlatform getPlatformVer() {
		return (OnecPlatform)m_xPlatformCombo.getSelectedItem();
	}
	
	public void setZupVer(ZupVer eZupVer) {
		m_x81ZupVerCombo.setSelectedItem(eZupVer);
	}
	
	public ZupVer getZupVer() {
		return (ZupVer)m_x81ZupVerCombo.getSelectedItem();
	}
	
	/**
	 * Programmatic setSelected fires no ActionListener on the radios, so updateEnableStates is
	 * called explicitly at the end; each setText still notifies listeners through the document
	 * listener. usr and pwd go to whichever mode is present; for a parsed map {srvr=host,
	 * ref=base, usr=u}, the server radio is selected, the server fields get host, base, u and an
	 * empty password, and the file fields are cleared.
	 */
	public void setConnectionString(String connStr) {
		HashMap<String, String> connData = ConnectionStringTools.parse(connStr);
		
		String fileParam = connData.get("file");
		String usrParam = connData.get("usr");
		String pwdParam = connData.get("pwd");
		
		String srvrParam = connData.get("srvr");
		String refParam = connData.get("ref");

		// If both file and srvr are present, both sets of fields are filled, but the later server
		// setSelected deselects the file radio within the group, so the server mode ends up
		// active.
		if (fileParam != null) {
			m_x81FileVer.setSelected(true);
			m_x81FileDbPathField.setText(fileParam == null ? "" : fileParam);
			m_x81FileUserField.setText(usrParam == null ? "" : usrParam);
			m_x81FilePasswordField.setText(pwdParam == null ? "" : pwdParam);
		} else {
			((DefaultButtonModel) m_x81FileVer.getModel()).getGroup().clearSelection();
			m_x81FileDbPathField.setText("");
			m_x81FileUserField.setText("");
			m_x81FilePasswordField.setText("");			
		}
		
		if (srvrParam != null) {
			m_x81NetVer.setSelected(true);
			m_x81NetServerField.setText(srvrParam == null ? "" : srvrParam);
			m_x81NetDbRefField.setText(refParam == null ? "" : refParam);
			m_x81NetUserField.setText(usrParam == null ? "" : usrParam);
			m_x81NetPasswordField.setText(pwdParam == null ? "" : pwdParam);			
		} else {
			m_x81NetVer.setSelected(false);
			m_x81NetServerField.setText("");
			m_x81NetDbRefField.setText("");
			m_x81NetUserField.setText("");
			m_x81NetPasswordField.setText("");		
		}
		
		updateEnableStates();
	}
	
	/**
	 * Returns an empty string when neither radio is selected. Only the active mode's fields are
	 * written, and blank fields are still put into the map as empty values, e.g. file mode with
	 * path D:\base and blank credentials passes {file=D:\base, usr=, pwd=} to format.
	 */
	public String getConnectionString() {
		String connStr = "";
		
		if (m_x81FileVer.isSelected()) {
			HashMap<String, String> connData = new HashMap<String, String>();
			connData.put("file", m_x81FileDbPathField.getText());
			connData.put("usr", m_x81FileUserField.getText());
			// getPassword returns a char array, which is turned into a String so it can go in the
			// map.
			connData.put("pwd", new String(m_x81FilePasswordField.getPassword()));
			connStr = ConnectionStringTools.format(connData);
		} else if (m_x81NetVer.isSelected()) {
			HashMap<String, String> connData = new HashMap<String, String>();
			connData.put("srvr", m_x81NetServerField.getText());
			connData.put("ref", m_x81NetDbRefField.getText());
			connData.put("usr", m_x81NetUserField.getText());
			connData.put("pwd", new String(m_x81NetPasswordField.getPassword()));
			connStr = ConnectionStringTools.format(connData);
		}
		
		return connStr;
	}
	
	/**
	 * The chooser opens at the path already typed, if any, and allows only directories. Cancelling
	 * leaves the field unchanged; accepting writes the absolute path, and that edit notifies
	 * listeners through the document listener.
	 */
	private void onFileDbPathButtonClick() {
		// The string passed to the chooser is the key it is given for this dialog's last
		// directory.
		KeepPathFileChooser chooser = new KeepPathFileChooser("OnecParamsEditPanel.FileDbPath.LastDir");

		String s = m_x81FileDbPathField.getText();
		if (s.length() > 0) {
			File file = new File(s);
			chooser.setCurrentDirectory(file);
		}
		
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(Common.getStr("OnecParams.FileDbPath.SelectDialogTitle"));

		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		s = chooser.getSelectedFile().getAbsolutePath();
		m_x81FileDbPathField.setText(s);
	}
	
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
	
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
	
	/**
	 * The event argument is always null, so listeners must read the panel's getters rather than
	 * the event's source.
	 */
	public void notifyChangeListener() {
		for (ChangeListener l : listeners)
				l.stateChanged(null);		
	}
}
