/*
 * Swing panel that edits the stored settings for the 77 and 81 connections in Globals: two enable
 * flags and one 81 connection string built from key/value pairs. dbToPanel parses the stored
 * string into the fields, and panelToDb writes the checkboxes back along with only the fields of
 * the selected radio method. Two radio buttons in a ButtonGroup choose the file or the network
 * method, and updateEnableStates enables only that method's inputs. Every text edit, checkbox
 * click or radio click calls notifyChangeListener, which passes a null event to the registered
 * ChangeListeners. The static areDbParamsConfigured checks the stored values without needing a
 * panel.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.reports.onec.ConnectionStringTools;
import com.zennenia.tc.tools.KeepPathFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OnecParamsEditPanel extends JPanel {

    JCheckBox m_xEnable77;
    JLabel m_x77ConnMethodHint;

    JCheckBox m_xEnable81;
    JLabel m_x81ConnMethod;
    JRadioButton m_x81FileVer;
    JLabel m_x81FileDbPathLabel;
    JTextField m_x81FileDbPathField;
    JButton m_x81FileDbPathButton;
    JLabel m_x81FileUserLabel;
    JTextField m_x81FileUserField;
    JLabel m_x81FilePasswordLabel;
    JTextField m_x81FilePasswordField;
    JRadioButton m_x81NetVer;
    JLabel m_x81NetServerLabel;
    JTextField m_x81NetServerField;
    JLabel m_x81NetDbRefLabel;
    JTextField m_x81NetDbRefField;
    JLabel m_x81NetUserLabel;
    JTextField m_x81NetUserField;
    JLabel m_x81NetPasswordLabel;
    JTextField m_x81NetPasswordField;

    /**
     * Neither radio button is selected and all fields are empty until dbToPanel runs.
     */
    public OnecParamsEditPanel() {
        initComponents();
    }
    
    private void initComponents() {
        // With a null layout nothing is arranged automatically, so every component below must get
        // explicit bounds from setBounds.
        setLayout(null);
        // Enable states are refreshed before listeners are notified, so a listener sees the new
        // state of the fields.
        ActionListener on81connOptionChange = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateEnableStates();
                notifyChangeListener();
            }
        };        
        ActionListener checkBoxActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListener();
            }
        };        
        // Insert and remove cover typing, pasting and setText, including the setText calls in
        // dbToPanel and the browse button. changedUpdate only reports attribute changes, so it
        // does nothing.
        DocumentListener xDocumentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListener();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListener();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };
        
        // y is a running row cursor advanced by 20 per row: the 77 checkbox is at 10, its hint at
        // 30, and the 81 checkbox at 70.
        int y = 10;
        m_xEnable77 = new JCheckBox(Common.getStr("OnecParams.Enable77"));
        this.add(m_xEnable77);
        m_xEnable77.setBounds(10, y, 400, 20);
        m_xEnable77.addActionListener(checkBoxActionListener);
        y+=20;
        m_x77ConnMethodHint = new JLabel(Common.getStr("OnecParams.NativeMethodHint"));
        this.add(m_x77ConnMethodHint);
        m_x77ConnMethodHint.setBounds(30, y, 400, 20);
        y+=20;
        
        // This extra step leaves one blank row between the 77 and 81 sections.
        y+=20;
        m_xEnable81 = new JCheckBox(Common.getStr("OnecParams.Enable81"));
        this.add(m_xEnable81);
        m_xEnable81.setBounds(10, y, 400, 20);
        m_xEnable81.addActionListener(checkBoxActionListener);
        y+=20;
        m_x81ConnMethod = new JLabel(Common.getStr("OnecParams.Method"));
        this.add(m_x81ConnMethod);
        m_x81ConnMethod.setBounds(30, y, 400, 20);
        y+=20;
        m_x81FileVer = new JRadioButton(Common.getStr("OnecParams.FileMethod"));
        this.add(m_x81FileVer);
        m_x81FileVer.setBounds(30, y, 400, 20);
        m_x81FileVer.addActionListener(on81connOptionChange);
        y+=20;
        m_x81FileDbPathLabel = new JLabel(Common.getStr("OnecParams.FileDbPath"));
        this.add(m_x81FileDbPathLabel);
        // Labels sit at x 50 with width 220 and inputs start at 270. The path field is 290 wide,
        // so it ends at 560, where the 30-wide browse button starts.
        m_x81FileDbPathLabel.setBounds(50, y, 220, 20);
        m_x81FileDbPathField = new JTextField();
        m_x81FileDbPathField.setComponentPopupMenu(StdTextPopupMenu.get());
        this.add(m_x81FileDbPathField);
        m_x81FileDbPathField.getDocument().addDocumentListener(xDocumentListener);
        m_x81FileDbPathField.setBounds(270, y, 290, 20);
        m_x81FileDbPathButton = new JButton("...");
        this.add(m_x81FileDbPathButton);
        m_x81FileDbPathButton.setBounds(560, y, 30, 20);
        m_x81FileDbPathButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onFileDbPathButtonClick();
                }
            }   
        );
        y+=20;
        m_x81FileUserLabel = new JLabel(Common.getStr("OnecParams.User"));
        this.add(m_x81FileUserLabel);
        m_x81FileUserLabel.setBounds(50, y, 220, 20);
        m_x81FileUserField = new JTextField();
        m_x81FileUserField.setComponentPopupMenu(StdTextPopupMenu.get());
        this.add(m_x81FileUserField);
        m_x81FileUserField.getDocument().addDocumentListener(xDocumentListener);
        m_x81FileUserField.setBounds(270, y, 150, 20);
        y+=20;
        m_x81FilePasswordLabel = new JLabel(Common.getStr("OnecParams.Password"));
        this.add(m_x81FilePasswordLabel);
        m_x81FilePasswordLabel.setBounds(50, y, 220, 20);
        m_x81FilePasswordField = new JTextField();
        m_x81FilePasswordField.setComponentPopupMenu(StdTextPopupMenu.get());
        this.add(m_x81FilePasswordField);
        m_x81FilePasswordField.getDocument().addDocumentListener(xDocumentListener);
        m_x81FilePasswordField.setBounds(270, y, 150, 20);
        y+=20;
        m_x81NetVer = new JRadioButton(Common.getStr("OnecParams.NetMethod"));
        this.add(m_x81NetVer);
        m_x81NetVer.setBounds(30, y, 400, 20);
        m_x81NetVer.addActionListener(on81connOptionChange);
        y+=20;
        m_x81NetServerLabel = new JLabel(Common.getStr("OnecParams.Server"));
        this.add(m_x81NetServerLabel);
        m_x81NetServerLabel.setBounds(50, y, 220, 20);
        m_x81NetServerField = new JTextField();
        m_x81NetServerField.setComponentPopupMenu(StdTextPopupMenu.get());
        this.add(m_x81NetServerField);
        m_x81NetServerField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NetServerField.setBounds(270, y, 150, 20);
        y+=20;
        m_x81NetDbRefLabel = new JLabel(Common.getStr("OnecParams.DbRef"));
        this.add(m_x81NetDbRefLabel);
        m_x81NetDbRefLabel.setBounds(50, y, 220, 20);
        m_x81NetDbRefField = new JTextField();
        m_x81NetDbRefField.setComponentPopupMenu(StdTextPopupMenu.get());
        this.add(m_x81NetDbRefField);
        m_x81NetDbRefField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NetDbRefField.setBounds(270, y, 150, 20);
        y+=20;
        m_x81NetUserLabel = new JLabel(Common.getStr("OnecParams.User"));
        this.add(m_x81NetUserLabel);
        m_x81NetUserLabel.setBounds(50, y, 220, 20);
        m_x81NetUserField = new JTextField();
        m_x81NetUserField.setComponentPopupMenu(StdTextPopupMenu.get());
        this.add(m_x81NetUserField);
        m_x81NetUserField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NetUserField.setBounds(270, y, 150, 20);
        y+=20;
        m_x81NetPasswordLabel = new JLabel(Common.getStr("OnecParams.Password"));
        this.add(m_x81NetPasswordLabel);
        m_x81NetPasswordLabel.setBounds(50, y, 220, 20);
        m_x81NetPasswordField = new JTextField();
        m_x81NetPasswordField.setComponentPopupMenu(StdTextPopupMenu.get());
        this.add(m_x81NetPasswordField);
        m_x81NetPasswordField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NetPasswordField.setBounds(270, y, 150, 20);
        y+=20;
        
        // The group makes the two methods exclusive: selecting one deselects the other, whether by
        // click or by setSelected(true).
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_x81FileVer);
        bg.add(m_x81NetVer);
        
        // After fourteen rows y is 290, so the panel is 300 high. The width of 610 leaves 20 past
        // the browse button's right edge at 590.
        setSize(610, y+10);
        
        // With no radio selected yet, this disables every text input and the browse button.
        updateEnableStates();
    }

    /**
     * Only inputs and the browse button are toggled; labels stay enabled. If neither radio button
     * is selected, both groups are disabled.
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

    /**
     * A stored flag counts as enabled when it is nonzero. The connection string is parsed into
     * keys: file selects the file method and srvr selects the network method. usr and pwd are
     * shared by both groups and copied into each one that is present.
     */
    public void dbToPanel() {
        m_xEnable77.setSelected(Globals.get().getInt("ONECV77_ENABLED") != 0);
        m_xEnable81.setSelected(Globals.get().getInt("ONECV81_ENABLED") != 0);
        
        String connStr = Globals.get().getString("ONECV81_CONNECTION_STRING");
        HashMap<String, String> connData = ConnectionStringTools.parse(connStr);
        String fileParam = connData.get("file");
        String usrParam = connData.get("usr");
        String pwdParam = connData.get("pwd");
        String srvrParam = connData.get("srvr");
        String refParam = connData.get("ref");
        // If both file and srvr are present, both groups are filled, but the ButtonGroup leaves
        // the network button selected because it is set last.
        if (fileParam != null) {
            m_x81FileVer.setSelected(true);
            m_x81FileDbPathField.setText(fileParam==null?"":fileParam);
            m_x81FileUserField.setText(usrParam==null?"":usrParam);
            m_x81FilePasswordField.setText(pwdParam==null?"":pwdParam);
        } else {
            m_x81FileVer.setSelected(false);
            m_x81FileDbPathField.setText("");
            m_x81FileUserField.setText("");
            m_x81FilePasswordField.setText("");
        }
        if (srvrParam != null) {
            m_x81NetVer.setSelected(true);
            m_x81NetServerField.setText(srvrParam==null?"":srvrParam);
            m_x81NetDbRefField.setText(refParam==null?"":refParam);
            m_x81NetUserField.setText(usrParam==null?"":usrParam);
            m_x81NetPasswordField.setText(pwdParam==null?"":pwdParam);
        } else {
            m_x81NetVer.setSelected(false);
            m_x81NetServerField.setText("");
            m_x81NetDbRefField.setText("");
            m_x81NetUserField.setText("");
            m_x81NetPasswordField.setText("");
        }
        
        // Calling setSelected in code does not fire the radios' ActionListener, so enable states
        // must be refreshed here. The setText calls above have already notified listeners through
        // the document listener.
        updateEnableStates();
    }
    
    /**
     * Flags are stored as 1 or 0. Only the selected method's fields are formatted, so text typed
     * in the other group is not saved. If neither method is selected, an empty connection string
     * is stored.
     */
    public void panelToDb() {
        Globals.get().setInt("ONECV77_ENABLED", m_xEnable77.isSelected()?1:0);
        Globals.get().setInt("ONECV81_ENABLED", m_xEnable81.isSelected()?1:0);
        
        String connStr = "";
        if (m_x81FileVer.isSelected()) {
            HashMap<String, String> connData = new HashMap<>();
            // Empty fields are still put into the map as empty strings, not left out.
            connData.put("file", m_x81FileDbPathField.getText());
            connData.put("usr", m_x81FileUserField.getText());
            connData.put("pwd", m_x81FilePasswordField.getText());
            connStr = ConnectionStringTools.format(connData);
        } else if (m_x81NetVer.isSelected()) {
            HashMap<String, String> connData = new HashMap<>();
            connData.put("srvr", m_x81NetServerField.getText());
            connData.put("ref", m_x81NetDbRefField.getText());
            connData.put("usr", m_x81NetUserField.getText());
            connData.put("pwd", m_x81NetPasswordField.getText());
            connStr = ConnectionStringTools.format(connData);
        }
        Globals.get().setString("ONECV81_CONNECTION_STRING", connStr);
    }
    
    /**
     * Returns true as soon as the 77 flag is nonzero, whatever the 81 settings are. For 81, the
     * flag must be set and the parsed string must contain either file and usr, or srvr, ref and
     * usr; pwd is never required. Only the presence of a key in the parsed map is checked, not
     * whether its value is empty.
     */
    public static boolean areDbParamsConfigured() {
        if (Globals.get().getInt("ONECV77_ENABLED") != 0) {
            return true;
        }
        if (Globals.get().getInt("ONECV81_ENABLED") != 0) {
            String connStr = Globals.get().getString("ONECV81_CONNECTION_STRING");
            HashMap<String, String> connData = ConnectionStringTools.parse(connStr);
            String fileParam = connData.get("file");
            String usrParam = connData.get("usr");
            String srvrParam = connData.get("srvr");
            String refParam = connData.get("ref");
            if (fileParam!=null && usrParam!=null) {
                return true;
            }
            if (srvrParam!=null && refParam!=null && usrParam!=null) {
                return true;
            }
        }
        return false;
    }
        
    /**
     * Opens a directory-only chooser and writes the chosen absolute path into the path field.
     * Cancelling or closing the dialog leaves the field unchanged.
     */
    private void onFileDbPathButtonClick() {
        KeepPathFileChooser chooser = new KeepPathFileChooser("OnecParamsEditPanel.FileDbPath.LastDir");
        String s = m_x81FileDbPathField.getText();
        // A non-empty typed path overrides whatever start directory the chooser would otherwise
        // use; an empty field leaves that choice to KeepPathFileChooser.
        if (s.length() > 0) {
            chooser.setCurrentDirectory(new File(s));
        }
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(Common.getStr("OnecParams.FileDbPath.SelectDialogTitle"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        s = chooser.getSelectedFile().getAbsolutePath();
        // setText goes through the document listener, so this notifies change listeners just like
        // typing does.
        m_x81FileDbPathField.setText(s);
    }

    // change listener support
    private Vector<ChangeListener> listeners = new Vector<>();
    /**
     * Duplicates are not checked, so a listener added twice is notified twice per change; remove
     * drops one occurrence.
     */
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }
    /**
     * The event passed is always null, so listeners cannot read a source from it and must query
     * the panel directly. Notification happens on every keystroke, checkbox click or radio click,
     * and once for each text change during dbToPanel.
     */
    public void notifyChangeListener() {
        for (ChangeListener l : listeners) {
            l.stateChanged(null);
        }
    }
}
