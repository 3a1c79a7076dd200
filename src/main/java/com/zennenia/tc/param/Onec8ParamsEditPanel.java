/*
 * Swing panel with absolute layout that edits the settings of a 1C 8 connection: a display name,
 * the platform, the ZUP version, a connection method with its own fields, and the component type.
 * The file method and the server method are radio buttons in one group, and updateEnableStates
 * turns on only the fields of the chosen method. setConnectionString splits a string with
 * ConnectionStringTools.parse and fills one of the two field groups. getConnectionString builds a
 * map from the group that is selected and formats it back. Typing in any text field, picking a
 * combo item or clicking a method radio button calls every registered ChangeListener with a null
 * event.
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Панель для редактирования параметров 1С 8
 */
public class Onec8ParamsEditPanel extends JPanel {
    
    /**enum-тип для отображения версии ЗУП*/
    public enum ZupVer {
        /**
         * Constants appear in the combo in declaration order, and the first one added becomes the
         * selection, so SECOND is shown until setZupVer changes it.
         */
        SECOND,
        THIRD;
        
        /**название элемента для отображения*/
        @Override
        public String toString() {return(Common.getStr("OnecParams.ZupVer.Name."+name()));}
    }
    
    /**enum-тип для отображения возможного варианта 1с компонента*/
    public enum OnecComponentType {
        /**
         * APPLICATION, as the first constant, is the selected component type right after
         * construction.
         */
        APPLICATION,
        COMCONNECTOR;
        
        /**название элемента для отображения*/
        @Override
        public String toString() {return(Common.getStr("OnecParams.Component."+name()));}
    }
    
    private JLabel m_x81ConnMethod;
    
    private JLabel m_x81NameLabel;
    private JTextField m_x81NameField;
    
    private JLabel m_xPlatformLabel;
    private JComboBox<OnecPlatform> m_xPlatformCombo;
    
    private JLabel m_x81ZupVerLabel;
    private JComboBox<ZupVer> m_x81ZupVerCombo;
    
    /**
     * Shares a ButtonGroup with m_x81NetVer, so at most one method is selected; after construction
     * neither is.
     */
    private JRadioButton m_x81FileVer;
    private JLabel m_x81FileDbPathLabel;
    private JTextField m_x81FileDbPathField;
    private JButton m_x81FileDbPathButton;
    private JLabel m_x81FileUserLabel;
    private JTextField m_x81FileUserField;
    private JLabel m_x81FilePasswordLabel;
    private JPasswordField m_x81FilePasswordField;
    
    private JRadioButton m_x81NetVer;
    private JLabel m_x81NetServerLabel;
    private JTextField m_x81NetServerField;
    private JLabel m_x81NetDbRefLabel;
    private JTextField m_x81NetDbRefField;
    private JLabel m_x81NetUserLabel;
    private JTextField m_x81NetUserField;
    private JLabel m_x81NetPasswordLabel;
    private JPasswordField m_x81NetPasswordField;
    
    private JComboBox<OnecComponentType> m_xOnecComponentTypeCombo;
    
    /**
     * A notification loop iterates this Vector, so a listener that adds or removes listeners while
     * being notified makes the iterator throw ConcurrentModificationException.
     */
    private Vector<ChangeListener> listeners;
    
    public Onec8ParamsEditPanel() {
        super();
        listeners = new Vector<ChangeListener>();
        
        // Shared by both method radio buttons: the field groups are enabled before listeners hear
        // of the change, so a listener that reads the panel sees the new enable states.
        final ActionListener on81connOptionChange = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                updateEnableStates();
                notifyChangeListener();
            }
        };
        
        // Any text edit counts as a change; setText on a non-empty field fires a remove and then
        // an insert, so listeners are called twice.
        final DocumentListener xDocumentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {notifyChangeListener();}

            @Override
            public void removeUpdate(DocumentEvent e) {notifyChangeListener();}

            // Attribute changes leave the text unchanged, so they are not reported.
            @Override
            public void changedUpdate(DocumentEvent e) {}
        };
        
// Выполним построение для версии 8.1
        setLayout(null);
        
        // Rows are 20 px apart starting at y=20; labels take the left 220 px (indented 20 px
        // within a method) and inputs start at x+240.
        int y = 20;
        int x = 10;
        
        m_x81NameLabel = new JLabel(Common.getStr("OnecParams.Name"));
        add(m_x81NameLabel);
        m_x81NameLabel.setBounds(x,y, 220, 20);
        m_x81NameField = new JTextField();
        m_x81NameField.setComponentPopupMenu(StdTextPopupMenu.get());
        add(m_x81NameField);
        m_x81NameField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NameField.setBounds(x+240,y, 150, 20);
        
        y +=20;
        m_xPlatformLabel = new JLabel(Common.getStr("OnecParams.PlatformVer"));
        add(m_xPlatformLabel);
        m_xPlatformLabel.setBounds(x,y, 220, 20);
        m_xPlatformCombo = new JComboBox<OnecPlatform>();
        add(m_xPlatformCombo);
        m_xPlatformCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                notifyChangeListener();
            }
        });
        m_xPlatformCombo.setBounds(x+240,y, 150, 20);
        
        y += 20;
        m_x81ZupVerLabel = new JLabel(Common.getStr("OnecParams.ZupVer"));
        add(m_x81ZupVerLabel);
        m_x81ZupVerLabel.setBounds(x, y, 220,20);
        m_x81ZupVerCombo = new JComboBox<ZupVer>();
        add(m_x81ZupVerCombo);
        m_x81ZupVerCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                notifyChangeListener();
            }
        });
        m_x81ZupVerCombo.setBounds(x+240,y,150,20);

        y += 20;
        m_x81ConnMethod = new JLabel(Common.getStr("OnecParams.Method"));
        add(m_x81ConnMethod);
        m_x81ConnMethod.setBounds(x,y, 400, 20);
        
        y += 20;
        m_x81FileVer = new JRadioButton(Common.getStr("OnecParams.FileMethod"));
        add(m_x81FileVer);
        m_x81FileVer.setBounds(x,y, 400, 20);
        m_x81FileVer.addActionListener(on81connOptionChange);
        
        y += 20;
        m_x81FileDbPathLabel = new JLabel(Common.getStr("OnecParams.FileDbPath"));
        add(m_x81FileDbPathLabel);
        m_x81FileDbPathLabel.setBounds(x+20,y, 220, 20);
        m_x81FileDbPathField = new JTextField();
        m_x81FileDbPathField.setComponentPopupMenu(StdTextPopupMenu.get());
        add(m_x81FileDbPathField);
        m_x81FileDbPathField.getDocument().addDocumentListener(xDocumentListener);
        // The path field runs from x=250 to 525, and the browse button fills 525 to 555, inside
        // the 560 px panel width.
        m_x81FileDbPathField.setBounds(x+20+220,y, 275, 20);
        m_x81FileDbPathButton = new JButton("...");
        add(m_x81FileDbPathButton);
        m_x81FileDbPathButton.setBounds(x+20+220+275,y, 30, 20);
        m_x81FileDbPathButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onFileDbPathButtonClick();
            }
        });
        
        y += 20;
        m_x81FileUserLabel = new JLabel(Common.getStr("OnecParams.User"));
        add(m_x81FileUserLabel);
        m_x81FileUserLabel.setBounds(x+20,y, 220, 20);
        m_x81FileUserField = new JTextField();
        m_x81FileUserField.setComponentPopupMenu(StdTextPopupMenu.get());
        add(m_x81FileUserField);
        m_x81FileUserField.getDocument().addDocumentListener(xDocumentListener);
        m_x81FileUserField.setBounds(x+20+220,y, 150, 20);
        
        y += 20;
        m_x81FilePasswordLabel = new JLabel(Common.getStr("OnecParams.Password"));
        add(m_x81FilePasswordLabel);
        m_x81FilePasswordLabel.setBounds(x+20,y, 220, 20);
        m_x81FilePasswordField = new JPasswordField(32);
        add(m_x81FilePasswordField);
        m_x81FilePasswordField.getDocument().addDocumentListener(xDocumentListener);
        m_x81FilePasswordField.setBounds(x+20+220,y, 150, 20);
        
        y += 20;
        m_x81NetVer = new JRadioButton(Common.getStr("OnecParams.NetMethod"));
        add(m_x81NetVer);
        m_x81NetVer.setBounds(x,y, 400, 20);
        m_x81NetVer.addActionListener(on81connOptionChange);
        
        y += 20;
        m_x81NetServerLabel = new JLabel(Common.getStr("OnecParams.Server"));
        add(m_x81NetServerLabel);
        m_x81NetServerLabel.setBounds(x+20,y, 220, 20);
        m_x81NetServerField = new JTextField();
        m_x81NetServerField.setComponentPopupMenu(StdTextPopupMenu.get());
        add(m_x81NetServerField);
        m_x81NetServerField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NetServerField.setBounds(x+20+220,y, 150, 20);
        
        y += 20;
        m_x81NetDbRefLabel = new JLabel(Common.getStr("OnecParams.DbRef"));
        add(m_x81NetDbRefLabel);
        m_x81NetDbRefLabel.setBounds(x+20,y, 220, 20);
        m_x81NetDbRefField = new JTextField();
        m_x81NetDbRefField.setComponentPopupMenu(StdTextPopupMenu.get());
        add(m_x81NetDbRefField);
        m_x81NetDbRefField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NetDbRefField.setBounds(x+20+220,y, 150, 20);
        
        y += 20;
        m_x81NetUserLabel = new JLabel(Common.getStr("OnecParams.User"));
        add(m_x81NetUserLabel);
        m_x81NetUserLabel.setBounds(x+20,y, 220, 20);
        m_x81NetUserField = new JTextField();
        m_x81NetUserField.setComponentPopupMenu(StdTextPopupMenu.get());
        add(m_x81NetUserField);
        m_x81NetUserField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NetUserField.setBounds(x+20+220,y, 150, 20);
        
        y += 20;
        m_x81NetPasswordLabel = new JLabel(Common.getStr("OnecParams.Password"));
        add(m_x81NetPasswordLabel);
        m_x81NetPasswordLabel.setBounds(x+20,y, 220, 20);
        m_x81NetPasswordField = new JPasswordField(32);
        add(m_x81NetPasswordField);
        m_x81NetPasswordField.getDocument().addDocumentListener(xDocumentListener);
        m_x81NetPasswordField.setBounds(x+20+220,y, 150, 20);
        
        // A 5 px wider gap sets the component-type row apart from the server group.
        y +=25;
        final JLabel xOnecComponentLabel = new JLabel( Common.getStr( "OnecParams.Component" ) );
        xOnecComponentLabel.setBounds(x, y, 240, 20 );
        add( xOnecComponentLabel );
            
        m_xOnecComponentTypeCombo = new JComboBox<OnecComponentType>();
        m_xOnecComponentTypeCombo.setBounds(x+240, y, 150, 20);
        m_xOnecComponentTypeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                notifyChangeListener();
            }
        });
        add( m_xOnecComponentTypeCombo );
        y +=20;
        
        // With the rows traced, the last row sits at y=285, so y becomes 305 and the height is
        // 325. The size is pinned as min, preferred and max because a null layout cannot compute
        // one.
        setSize(560, y+20);
        setMinimumSize(getSize());
        setPreferredSize(getSize());
        setMaximumSize(getSize());
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_x81FileVer);
        bg.add(m_x81NetVer);

        // Items are added after the action listeners are attached: the first addItem on each combo
        // selects that item and fires an action event, but the listener vector is still empty
        // here, so no one is notified.
        for (final OnecPlatform v : OnecPlatform.values())
            m_xPlatformCombo.addItem(v);
        
        for (final ZupVer v : ZupVer.values())
            m_x81ZupVerCombo.addItem(v);
        
        for ( final OnecComponentType c : OnecComponentType.values() )
            m_xOnecComponentTypeCombo.addItem( c );
    }
    
    
    /**
     * Only inputs and the browse button are toggled; labels stay enabled. With neither radio
     * selected both groups are disabled. The constructor does not call this, so both groups start
     * enabled until a method is clicked or setConnectionString runs.
     */
    private void updateEnableStates() {
        final boolean fileVer = m_x81FileVer.isSelected();
        final boolean netVer = m_x81NetVer.isSelected();

        m_x81FileDbPathField.setEnabled(fileVer);
        m_x81FileDbPathButton.setEnabled(fileVer);
        m_x81FileUserField.setEnabled(fileVer);
        m_x81FilePasswordField.setEnabled(fileVer);

        m_x81NetServerField.setEnabled(netVer);
        m_x81NetDbRefField.setEnabled(netVer);
        m_x81NetUserField.setEnabled(netVer);
        m_x81NetPasswordField.setEnabled(netVer);
    }
    
    public void setOnecName(final String name) {
        m_x81NameField.setText(name);
    }
    
    public String getOnecName() {
        return(m_x81NameField.getText());
    }
    
    /**
     * A value that is not in the list leaves the selection as it is; null clears it, and
     * getPlatformVer then returns null.
     */
    public void setPlatformVer(final OnecPlatform x) {
        m_xPlatformCombo.setSelectedItem(x);
    }
    
    public OnecPlatform getPlatformVer() {
        return((OnecPlatform)m_xPlatformCombo.getSelectedItem());
    }
    
    public void setZupVer(ZupVer eZupVer) {
        m_x81ZupVerCombo.setSelectedItem(eZupVer);
    }
    
    public ZupVer getZupVer() {
        return((ZupVer)m_x81ZupVerCombo.getSelectedItem());
    }
    
    /**
     * Keys read from the parsed map are file, usr, pwd, srvr and ref; usr and pwd feed whichever
     * group is filled. Text changes reach the change listeners through the document listener, but
     * selecting a radio button here fires no action event.
     */
    public void setConnectionString(final String connStr) {
        final HashMap<String, String> connData = ConnectionStringTools.parse(connStr);
        final String fileParam = connData.get("file");
        final String usrParam = connData.get("usr");
        final String pwdParam = connData.get("pwd");
        final String srvrParam = connData.get("srvr");
        final String refParam = connData.get("ref");

        // A string without file clears the whole group first, so the server branch below decides
        // the final selection; if neither key is present, no method is selected and every field is
        // blank and disabled.
        if (fileParam != null) {
            m_x81FileVer.setSelected(true);
            m_x81FileDbPathField.setText((fileParam == null) ? "" : fileParam);
            m_x81FileUserField.setText((usrParam == null) ? "" : usrParam);
            m_x81FilePasswordField.setText((pwdParam == null) ? "" : pwdParam);
        } else {
            // Calling setSelected(false) on a grouped radio button does not clear the group's
            // selection, so the whole group is cleared here.
            ((DefaultButtonModel) m_x81FileVer.getModel()).getGroup().clearSelection();
            m_x81FileDbPathField.setText("");
            m_x81FileUserField.setText("");
            m_x81FilePasswordField.setText("");
        }

        // When both file and srvr are present, selecting the server radio deselects the file
        // radio, so the file fields keep their values but end up disabled, and getConnectionString
        // then uses only the server fields.
        if (srvrParam != null) {
            m_x81NetVer.setSelected(true);
            m_x81NetServerField.setText((srvrParam == null) ? "" : srvrParam);
            m_x81NetDbRefField.setText((refParam == null) ? "" : refParam);
            m_x81NetUserField.setText((usrParam == null) ? "" : usrParam);
            m_x81NetPasswordField.setText((pwdParam == null) ? "" : pwdParam);
        } else {
            m_x81NetVer.setSelected(false);
            m_x81NetServerField.setText("");
            m_x81NetDbRefField.setText("");
            m_x81NetUserField.setText("");
            m_x81NetPasswordField.setText("");
        }

        // Needed because setSelected does not trigger on81connOptionChange.
        updateEnableStates();
    }

    /**
     * Returns an empty string when no method is selected; otherwise the map holds only the keys of
     * the selected method, so values typed into the other, disabled group are not written out.
     */
    public String getConnectionString() {
        String connStr = "";

        if (m_x81FileVer.isSelected()) {
            final HashMap<String, String> connData = new HashMap<String, String>();

            connData.put("file", m_x81FileDbPathField.getText());
            connData.put("usr", m_x81FileUserField.getText());
            // getPassword returns a char array, which is turned into a String for the map.
            connData.put("pwd", new String(m_x81FilePasswordField.getPassword()));

            connStr = ConnectionStringTools.format(connData);
        } else if (m_x81NetVer.isSelected()) {
            final HashMap<String, String> connData = new HashMap<String, String>();

            connData.put("srvr", m_x81NetServerField.getText());
            connData.put("ref", m_x81NetDbRefField.getText());
            connData.put("usr", m_x81NetUserField.getText());
            connData.put("pwd", new String(m_x81NetPasswordField.getPassword()));

            connStr = ConnectionStringTools.format(connData);
        }
        
        return(connStr);
    }
    
    /**
     * Сохранить для дальнейшей редакции выбранный тип компонента
     * 
     * @param eOnecComponentType тип компонента из конфигурации
     */
    public void setOnecComponentType( final OnecComponentType eOnecComponentType ) {
        m_xOnecComponentTypeCombo.setSelectedItem( eOnecComponentType );
    }

    /**
     * Получить выбранный тип создаваемого компонента 1С
     * @return выбранный тип компонента
     */
    public OnecComponentType getOnecComponentType() {
        return( (OnecComponentType) m_xOnecComponentTypeCombo.getSelectedItem() );
    }
    
    /**
     * The chooser is built with a key string on each click; a non-empty path field sets its
     * starting directory, and it accepts directories only.
     */
    private void onFileDbPathButtonClick() {
        final KeepPathFileChooser chooser = new KeepPathFileChooser("OnecParamsEditPanel.FileDbPath.LastDir");
        
        String s = m_x81FileDbPathField.getText();
        if (s.length() > 0) chooser.setCurrentDirectory(new File(s));
        chooser.setFileSelectionMode(KeepPathFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(Common.getStr("OnecParams.FileDbPath.SelectDialogTitle"));
        
        // Cancelling or closing the dialog leaves the path field untouched.
        if (chooser.showOpenDialog(this) != KeepPathFileChooser.APPROVE_OPTION) return;
        
        s = chooser.getSelectedFile().getAbsolutePath();
        // Setting the text goes through the document listener, so choosing a directory notifies
        // change listeners like typing does.
        m_x81FileDbPathField.setText(s);
    }
    
    public void addChangeListener(final ChangeListener l) {
        listeners.add(l);
    }
    
    public void removeChangeListener(final ChangeListener l) {
        listeners.remove(l);
    }
    
    /**
     * The event argument is always null, so listeners must not read it.
     */
    private void notifyChangeListener() {
        for (final ChangeListener l : listeners) l.stateChanged(null);
    }
}
