/*
 * Edits the settings of one LDAP-type external sync source: URL, an LDAPv3 flag, login, password,
 * and a table of queries held in a QueryTableModel. Text edits, checkbox toggles, password changes
 * and query-model actions all lead to notifyChangeListener, and several of them also call
 * updateUI. cfgToPanel fills the widgets and the model from an ExtDbSyncSource, and panelToCfg
 * writes them back, rebuilding the source's query and result lists from the model. The constructor
 * must create every widget and model before it calls init, because constructTopPanel and
 * constructQueriesPanel only lay out and wire fields that already exist.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.PassChangeListener;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.SecurePasswordField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LdapPanel extends ExtDbSyncTypePanel 
{
    /**
     * Fixed kind that getType reports for this panel.
     */
    protected static final ExtDbSyncParamPanel.ExtDbType type = ExtDbSyncParamPanel.ExtDbType.LDAP;
    
    /**
     * Placeholder text for the login field; the focus listener clears the field only while its
     * text still equals this value.
     */
    protected static final String defaultLogin = "Login DN";
    /**
     * Fallback shown by cfgToPanel when the stored URL is empty, so the user starts with the
     * scheme already typed.
     */
    protected static final String defaultUrl   = "ldaps://";

    protected static final String LabelLdapUrl         = "LDAP URL:";
    protected static final String LabelLdapV3          = Common.getStr("DBSyncParamEditTab.LDAP.LdapV3");
    protected static final String LabelLdapLogin       = Common.getStr("DBSyncParamEditTab.LDAP.Login");
    protected static final String LabelLdapPassword    = Common.getStr("DBSyncParamEditTab.LDAP.Password");
    
    protected static final String HelpURL= Common.getStr("DBSyncParamEditTab.LDAP.Help.URL");
    protected static final String HelpLogin = Common.getStr("DBSyncParamEditTab.LDAP.Help.Login");
    
    protected JTextField LoginTextArea;
    protected JTextField UrlTextArea;
    protected JCheckBox LDAPv3;
    protected SecurePasswordField m_Password;
    
    /**
     * Query and result model shared with the SyncQueriesPanel; its callback sends table edits to
     * the change listener.
     */
    protected QueryTableModel m_Model;
    protected HelpButton m_HelpButtonUrl;
    protected HelpButton m_HelpButtonLogin;
    
    public LdapPanel()
    {
        super();
        
        setLayout(new BorderLayout(5, 15));
        
        // The URL and login documents share this listener, so any typed insertion or deletion in
        // either counts as a change, while attribute-only changes are ignored.
        DocumentListener listener = new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                notifyChangeListener();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                notifyChangeListener();
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
               
            } 
        };
        
        // Starts with the same text as defaultLogin so the focus listener can recognise it as a
        // placeholder.
        LoginTextArea = new JTextField("Login DN");
        LoginTextArea.getDocument().addDocumentListener(listener);
        
        UrlTextArea = new JTextField("ldaps://");
        UrlTextArea.getDocument().addDocumentListener(listener);
        
        LDAPv3 = new JCheckBox(LabelLdapV3);
        LDAPv3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                notifyChangeListener();
            } 
        });
        
        m_Password = new SecurePasswordField(MainWindow.get());
        m_Password.addChangeListener(new PassChangeListener() {
            @Override
            public void onChanged() {
                notifyChangeListener();
                updateUI();                
            }
        });
        
        // Edits made through the query table report back here, so they mark the panel as changed
        // and refresh it just like field edits do.
        m_Model = new QueryTableModel(new ActionCallback() {
            @Override
            public void onAction() {
                notifyChangeListener();
                updateUI();
            }
        });
        m_HelpButtonUrl = new HelpButton(HelpURL);
        m_HelpButtonLogin = new HelpButton(HelpLogin);
        
        // Placed last because init adds the widgets created above to the layout.
        init();
    }
    
    /**
     * Public hook that only re-applies the look and feel through updateUI.
     */
    public void Notify()
    {
        updateUI();
    }
    
    @Override
    protected void init()
    {
        // Swaps the BorderLayout(5, 15) set in the constructor for one without gaps before adding
        // the two sections.
        setLayout(new BorderLayout());
        
        add(this.constructTopPanel(), BorderLayout.NORTH);
        add(this.constructQueriesPanel(), BorderLayout.CENTER);

        Notify();
    }

    /**
     * Builds the URL row (label, field, help button, LDAPv3 checkbox) on top and a two-column
     * login and password row below, attaching the Enter and focus listeners as it goes.
     */
    protected JPanel constructTopPanel()
    {
        JPanel result = new JPanel(new BorderLayout(5, 5));
        result.setBorder(new EmptyBorder(5, 5, 5, 5));
        
        JPanel UrlPanel = new JPanel(new BorderLayout(5, 0));
        UrlTextArea.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Pressing Enter notifies as well, on top of the per-keystroke document listener.
        UrlTextArea.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                notifyChangeListener();
            } 
        });

        UrlPanel.add(new JLabel(LdapPanel.LabelLdapUrl), BorderLayout.WEST);
        UrlPanel.add(UrlTextArea, BorderLayout.CENTER);

        JPanel UrlMiscPanel = new JPanel(new BorderLayout(2, 2));
        // Sets the preferred size to the button's current size so the layout keeps that size.
        m_HelpButtonUrl.setPreferredSize(m_HelpButtonUrl.getSize());
        UrlMiscPanel.add(m_HelpButtonUrl, BorderLayout.WEST);
        UrlMiscPanel.add(LDAPv3);
        UrlPanel.add(UrlMiscPanel, BorderLayout.EAST);
        result.add(UrlPanel, BorderLayout.NORTH);

        JPanel authPanel = new JPanel(new GridLayout(1, 2, 4, 4));
        JPanel LoginPanel = new JPanel(new BorderLayout(5, 0));
        LoginTextArea.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Clears the placeholder the first time the field gains focus. For example, "Login DN"
        // becomes empty, while a loaded value such as "cn=admin" is left as it is.
        LoginTextArea.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (LoginTextArea.getText().equals(defaultLogin))
                    LoginTextArea.setText("");
            }

            @Override
            public void focusLost(FocusEvent e) {

            }
        });
        // Enter in the login field both notifies and refreshes the panel.
        LoginTextArea.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                notifyChangeListener();
                updateUI();
            } 
        });

        m_HelpButtonLogin.setPreferredSize(m_HelpButtonLogin.getSize());
        
        LoginPanel.add(new JLabel(LabelLdapLogin), BorderLayout.WEST);
        LoginPanel.add(LoginTextArea, BorderLayout.CENTER);
        LoginPanel.add(m_HelpButtonLogin, BorderLayout.EAST);
       
        JPanel PwdPanel = new JPanel(new BorderLayout(10, 10));
        PwdPanel.add(new JLabel(LabelLdapPassword), BorderLayout.WEST);
        m_Password.addChangeListener(new PassChangeListener() {
            @Override
            public void onChanged() {
                notifyChangeListener();
                updateUI();                
            }
        });
        
        PwdPanel.add(m_Password);
        
        // GridLayout ignores these BorderLayout constraints and fills cells in the order they are
        // added, so login ends up in the left column and password in the right.
        authPanel.add(LoginPanel, BorderLayout.WEST);
        authPanel.add(PwdPanel, BorderLayout.EAST);
        
        result.add(authPanel, BorderLayout.CENTER);
        
        return result;
    }

    public JPanel constructQueriesPanel()
    {
        JPanel result = new SyncQueriesPanel(this.m_Model);
        
        return result;
    }

    @Override
    public void removeHints() 
    {
    }

    @Override
    public ExtDbSyncParamPanel.ExtDbType getType() 
    {
        return LdapPanel.type;
    }

    /**
     * Accepts any content; nothing is checked before saving.
     */
    @Override
    public boolean validateContent() 
    {       
        return true;
    }

    /**
     * Replaces everything shown with the given source, rebuilding each query together with its own
     * result columns.
     */
    @Override
    public void cfgToPanel(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source)
    {
        // An empty stored URL displays defaultUrl instead of a blank field.
        UrlTextArea.setText(!source.LDAP_url.isEmpty() ? source.LDAP_url : LdapPanel.defaultUrl);
        // The flag is stored as an int; only 1 ticks the box, and any other value clears it.
        LDAPv3.setSelected(source.LDAPv3 == 1 ? true : false);
        LoginTextArea.setText(source.LDAP_user);
        // The stored password is passed through PassTools.dc for display, and panelToCfg applies
        // PassTools.ec on the way back.
        m_Password.setPassword(PassTools.dc(source.LDAP_pass));
        
        // Clearing first stops queries from a previously loaded source from piling up in the
        // table.
        m_Model.clear();
        //load existing queries
        for (ExtDbSyncSourcesSnapshot.SqlQuery q : source.sqlQueries)
        {
            SyncQuery tmpQ = new SyncQuery(q.id, q.text, q.filter);
            
            //load existing results
            for (ExtDbSyncSourcesSnapshot.SqlQueryResult qr : source.sqlResults)
            {
                // Every result is scanned for each query and kept when its queryId matches, so
                // params keep the order they have in sqlResults.
                if (qr.queryId == q.id)
                {
                    ColumnParamType type = null;
                    // An empty type string leaves the param untyped (null). A non-empty one must
                    // be the name of a ColumnParamType constant, or valueOf throws
                    // IllegalArgumentException.
                    if (!qr.type.isEmpty())
                    {
                        type = ColumnParamType.valueOf(qr.type);
                        // For SIDEPARAM the stored typeParam is written into the constant's
                        // m_iSideParamIdx.
                        if (type.name().equals(ColumnParamType.SIDEPARAM.name()))
                            type.m_iSideParamIdx = qr.typeParam;
                    }
                    
                    tmpQ.addParam(new SyncParam(type, qr.colname));
                }
            }
            
            m_Model.addQuery(tmpQ);
        }
    }

    /**
     * Writes the widget values into the source, then rebuilds its query and result lists so they
     * match the model exactly.
     */
    @Override
    public void panelToCfg(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source) 
    {
        source.LDAP_url = UrlTextArea.getText();
        source.LDAPv3 = LDAPv3.isSelected() ? 1 : 0;
        source.LDAP_user = LoginTextArea.getText();
        source.LDAP_pass = PassTools.ec(m_Password.getPassword());
        
        // Queries not yet saved (id -1) receive distinct negative ids from a counter that
        // decrements once per query. For example, ids 7, -1, -1 are saved as 7, -2, -3.
        int tmpID = -1;
        // Both lists are cleared first, so queries deleted in the table disappear from the source.
        source.sqlResults.clear();
        source.sqlQueries.clear();
        for (SyncQuery q : m_Model.getQueries()) //save all
        {
            System.out.println("query");
            ExtDbSyncSourcesSnapshot.SqlQuery tmpQ = new ExtDbSyncSourcesSnapshot.SqlQuery();
            tmpQ.id = q.id != -1 ? q.id : tmpID;
            tmpQ.filter = q.getFilter();
            tmpQ.text = q.getQueryText();
            tmpQ.type = q.type.name();

            source.sqlQueries.add(tmpQ);
            
            for (SyncParam param : q.getParams())
            {
                System.out.println("param");
                ExtDbSyncSourcesSnapshot.SqlQueryResult res = new ExtDbSyncSourcesSnapshot.SqlQueryResult();
                res.colname = param.getName();
                // An untyped param is saved as an empty type with typeParam -1, which cfgToPanel
                // reads back as null.
                res.type = param.getType() != null ? param.getType().name() : "";
                res.typeParam = param.getType() != null ? param.getType().m_iSideParamIdx : -1;
                res.queryType = q.type;
                // Uses the id assigned above, so results of new queries stay linked through the
                // temporary negative id.
                res.queryId = tmpQ.id;
                
                source.sqlResults.add(res);
            }
            
            tmpID--;
        }
    }
}
