/*
 * Edits an LDAP sync source: the server URL, an LDAPv3 flag, and the login and password, shown
 * above a table of LDAP queries. Buttons send a connection test and a query test to the server.
 * Text, checkbox and password edits call notifyNotifierListeners so owners can react. cfgToPanel
 * loads an ExtDbSyncSource, regrouping its stored queries into LDAP queries that carry parameters
 * per sync direction. panelToCfg splits them back into one stored query per direction. Both test
 * buttons build a Message from the current field values and share showTestDialog, which waits for
 * the reply and reports success, failure or a timeout.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.dialogs.RequestWaitDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.SecurePasswordField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LdapPanel extends ExtDbSyncTypePanel {

    protected static final ExtDbType type = ExtDbType.LDAP;
    /**
     * Placeholder text for the login field. The focus listener in constructTopPanel clears it on
     * first focus.
     */
    protected static final String defaultLogin = "Login DN";
    /**
     * Initial URL text. cfgToPanel also uses it when the stored URL is empty.
     */
    protected static final String defaultUrl = "ldaps://";
    protected static final String LabelLdapUrl = "LDAP URL:";
    protected static final String LabelLdapV3 = Common.getStr("DBSyncParamEditTab.LDAP.LdapV3");
    protected static final String LabelLdapLogin = Common.getStr("DBSyncParamEditTab.LDAP.Login");
    protected static final String LabelLdapPassword = Common.getStr("DBSyncParamEditTab.LDAP.Password");
    protected static final String HelpURL = Common.getStr("DBSyncParamEditTab.LDAP.Help.URL");
    protected static final String HelpLogin = Common.getStr("DBSyncParamEditTab.LDAP.Help.Login");

    protected JTextField LoginTextArea;
    protected JTextField UrlTextArea;
    protected JCheckBox LDAPv3;
    protected SecurePasswordField password;
    /**
     * Holds the query rows. Its callback notifies listeners and refreshes the UI when queries are
     * added or removed.
     */
    protected LdapQueryTableModel queryTableModel;
    protected HelpButton helpButtonUrl;
    protected HelpButton helpButtonLogin;
    protected LdapSyncQueriesPanel queriesPanel;
    protected JButton testConnectionButton;
    protected JButton testQueryButton;

    public LdapPanel() {
        setLayout(new BorderLayout(5, 15));

        // Shared by the URL and login fields. changedUpdate stays empty because in plain text
        // documents it reports attribute changes, not text edits.
        DocumentListener listener = new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent documentEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent documentEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
            }
        };

        LoginTextArea = new TextFieldWithContextMenu(defaultLogin);
        LoginTextArea.getDocument().addDocumentListener(listener);

        UrlTextArea = new TextFieldWithContextMenu(defaultUrl);
        UrlTextArea.getDocument().addDocumentListener(listener);

        LDAPv3 = new JCheckBox(LabelLdapV3);
        // The checkbox has no document, so it notifies through its action listener instead.
        LDAPv3.addActionListener(e -> notifyNotifierListeners());

        password = new SecurePasswordField(MainWindow.get());
        password.addNotifierListener(() -> {
            notifyNotifierListeners();
            updateUI();
        });

        this.queryTableModel = new LdapQueryTableModel(() -> {
            notifyNotifierListeners();
            updateUI();
        });

        helpButtonUrl = new HelpButton(HelpURL);
        helpButtonLogin = new HelpButton(HelpLogin);

        testConnectionButton = new JButton(Common.getStr("DBSyncParamEditTab.LDAP.TestConnectionButton"));
        testConnectionButton.addActionListener((a) -> onTestConnectionClick());
        testQueryButton = new JButton(Common.getStr("DBSyncParamEditTab.LDAP.TestQueryButton"));
        // Starts disabled. The selection listener set up in init turns it on only while a table
        // row is selected.
        testQueryButton.setEnabled(false);
        testQueryButton.addActionListener((a) -> onTestQueryClick());
        testQueryButton.setToolTipText(Common.getStr("DBSyncParamEditTab.LDAP.TestQueryButton.ToolTipText"));

        init();
        // All components are created and laid out even for a disabled type, and are then disabled
        // together.
        if (!getType().isEnabled()) {
            Common.enableComponents(this, false);
        }
    }

    public void Notify() {
        updateUI();
    }

    @Override
    protected void init() {
        // Replaces the BorderLayout set in the constructor with a grid bag of three rows:
        // connection fields, the queries table, then the query test button.
        setLayout(new GridBagLayout());

        add(constructTopPanel(),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        queriesPanel = constructQueriesPanel();
        // getSelectedRow returns -1 with no selection, which keeps the button off, so
        // onTestQueryClick always reads a selected row.
        queriesPanel.getQueriesTable().getSelectionModel().addListSelectionListener(e -> {
            int selectedQuery = queriesPanel.getQueriesTable().getSelectedRow();
            testQueryButton.setEnabled(selectedQuery != -1);
        });
        add(queriesPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        add(testQueryButton,
                new GridBagConstraints(0, 2, 1, 1, 0, 0,
                        GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 5), 0, 0));

        Notify();
    }

    protected JPanel constructTopPanel() {
        JPanel result = new JPanel(new BorderLayout(5, 5));
        result.setBorder(new EmptyBorder(5, 5, 5, 5));

        JPanel UrlPanel = new JPanel(new BorderLayout(5, 0));
        UrlTextArea.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        // Pressing Enter in the URL field notifies as well, on top of the document listener.
        UrlTextArea.addActionListener((e) -> notifyNotifierListeners());
        UrlPanel.add(new JLabel(LabelLdapUrl), BorderLayout.WEST);
        UrlPanel.add(UrlTextArea, BorderLayout.CENTER);

        JPanel UrlMiscPanel = new JPanel(new BorderLayout(2, 2));
        helpButtonUrl.setPreferredSize(helpButtonUrl.getSize());
        UrlMiscPanel.add(helpButtonUrl, BorderLayout.WEST);
        UrlMiscPanel.add(LDAPv3);
        UrlPanel.add(UrlMiscPanel, BorderLayout.EAST);

        result.add(UrlPanel, BorderLayout.NORTH);

        JPanel authPanel = new JPanel(new GridLayout(1, 2, 4, 4));

        JPanel LoginPanel = new JPanel(new BorderLayout(5, 0));
        LoginTextArea.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        // Clears the text only while it still equals the placeholder, so a real login DN is kept.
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
        LoginTextArea.addActionListener((e) -> {
            notifyNotifierListeners();
            updateUI();
        });

        helpButtonLogin.setPreferredSize(helpButtonLogin.getSize());
        LoginPanel.add(new JLabel(LabelLdapLogin), BorderLayout.WEST);
        LoginPanel.add(LoginTextArea, BorderLayout.CENTER);
        LoginPanel.add(helpButtonLogin, BorderLayout.EAST);

        JPanel PwdPanel = new JPanel(new BorderLayout(10, 10));
        PwdPanel.add(new JLabel(LabelLdapPassword), BorderLayout.WEST);
        password.addNotifierListener(() -> {
            notifyNotifierListeners();
            updateUI();
        });
        PwdPanel.add(password);

        authPanel.add(LoginPanel, BorderLayout.WEST);
        authPanel.add(PwdPanel, BorderLayout.EAST);
        result.add(authPanel, BorderLayout.CENTER);
        result.add(testConnectionButton, BorderLayout.EAST);
        return result;
    }

    /**
     * cfgToPanel and panelToCfg read and write queryTableModel directly, so any panel returned
     * here has to show that same model for edits to be saved.
     */
    public LdapSyncQueriesPanel constructQueriesPanel() {
        return new LdapSyncQueriesPanel(queryTableModel);
    }

    @Override
    public void removeHints() {

    }

    @Override
    public ExtDbType getType() {
        return type;
    }

    @Override
    public boolean validateContent() {
        // No check is made, so content is always accepted.
        return true;
    }

    @Override
    public void cfgToPanel(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source) {
        UrlTextArea.setText(!source.LDAP_url.isEmpty() ? source.LDAP_url : defaultUrl);
        LDAPv3.setSelected(source.LDAPv3 == 1);
        LoginTextArea.setText(source.LDAP_user);
        password.setPassword(PassTools.dc(source.LDAP_pass));
        // setDepDelimiter ignores null or empty values, so a delimiter from a previously loaded
        // source can stay in the field.
        queriesPanel.getSingleQueryPanel().setDepDelimiter(source.depts_Delimiter);

        // Clearing first keeps queries of an earlier source from mixing with the loaded ones.
        queryTableModel.clear();

        // stored queries with the same text and filter make up one LDAP query
        Map<String, List<ExtDbSyncSourcesSnapshot.ExtQuery>> extQueryGroups = source.sqlQueries.stream()
                .collect(Collectors.groupingBy(extQuery -> extQuery.text + ":@:" + extQuery.filter));

        // The grouping key is the text and the filter joined with ":@:", so text "ou=people" with
        // filter "(uid=*)" gives "ou=people:@:(uid=*)". Each group becomes one LdapSyncQuery.
        // groupingBy builds a HashMap, so row order is not fixed.
        extQueryGroups.forEach((key, extQueryList) -> {
            // The group's GET_PERSONAL_DATA entry supplies the id, text and filter of the rebuilt
            // query. A group without such an entry aborts loading with IllegalStateException,
            // leaving the table partly filled.
            ExtDbSyncSourcesSnapshot.ExtQuery mainQuery = extQueryList.stream().filter(q -> q.type.equals(LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA.name())).findFirst().orElse(null);
            if (mainQuery == null) {
                throw new IllegalStateException("Unable to find a query with GET_PERSONAL_DATA type.");
            }
            LdapSyncQuery ldapSyncQuery = new LdapSyncQuery(mainQuery.id, mainQuery.text, mainQuery.filter);
            // Results are matched to their stored query by queryId, and results with an empty type
            // are skipped. Each kept result becomes a parameter tagged with its query's direction.
            // valueOf throws IllegalArgumentException on an unknown type or direction name.
            for (ExtDbSyncSourcesSnapshot.ExtQuery extQuery : extQueryList) {
                for (ExtDbSyncSourcesSnapshot.ExtQueryResult extQueryResult : source.sqlResults) {
                    if (extQuery.id == extQueryResult.queryId && !extQueryResult.type.isEmpty()) {
                        ColumnParam type = new ColumnParam(ColumnParamType.valueOf(extQueryResult.type), extQueryResult.typeParam);
                        LdapSyncParam ldapSyncParam = new LdapSyncParam(type, extQueryResult.colname);
                        ldapSyncParam.setSyncDirection(LdapSyncParam.LdapSyncDirection.valueOf(extQuery.type));
                        ldapSyncQuery.addParam(ldapSyncParam);
                    }
                }
            }
            // addQuery fires the table change and the callback once per group.
            queryTableModel.addQuery(ldapSyncQuery);
        });
    }

    @Override
    public void panelToCfg(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source) {
        source.LDAP_url = UrlTextArea.getText();
        source.LDAPv3 = LDAPv3.isSelected() ? 1 : 0;
        source.LDAP_user = LoginTextArea.getText();
        source.LDAP_pass = PassTools.ec(password.getPassword());
        source.depts_Delimiter = queriesPanel.getSingleQueryPanel().getDepDelimiter();

        // tmpID is never changed, so every stored query written without an existing id gets -1,
        // and its results carry queryId -1. For example, query 7 with parameters in
        // GET_PERSONAL_DATA and in one other direction is written as stored queries 7 and -1.
        int tmpID = -1;
        // Both lists are rebuilt from scratch, so the source ends up holding only what
        // getAllQueries returns.
        source.sqlResults.clear();
        source.sqlQueries.clear();

        // each sync direction of an LDAP query is stored as a separate query
        for (LdapSyncQuery ldapQuery : queryTableModel.getAllQueries()) {
            // getAllQueries has already left out queries with empty text, with no params, or with
            // no GET_PERSONAL_DATA param. It has also dropped params with empty attribute names.
            Map<LdapSyncParam.LdapSyncDirection, List<LdapSyncParam>> directionGroup = ldapQuery.getParams().stream().collect(Collectors.groupingBy(LdapSyncParam::getSyncDirection));
            for (Map.Entry<LdapSyncParam.LdapSyncDirection, List<LdapSyncParam>> entry : directionGroup.entrySet()) {
                LdapSyncParam.LdapSyncDirection syncDirection = entry.getKey();
                List<LdapSyncParam> syncParamList = entry.getValue();
                ExtDbSyncSourcesSnapshot.ExtQuery extQuery = new ExtDbSyncSourcesSnapshot.ExtQuery();
                // Only the GET_PERSONAL_DATA entry keeps the query's id, which matches cfgToPanel
                // taking id, text and filter from that entry on load.
                extQuery.id = (ldapQuery.id != -1 && syncDirection == LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA) ? ldapQuery.id : tmpID;
                extQuery.filter = ldapQuery.getFilter();
                extQuery.text = ldapQuery.getQueryText();
                extQuery.type = syncDirection.name();
                source.sqlQueries.add(extQuery);
                for (LdapSyncParam ldapParam : syncParamList) {
                    ExtDbSyncSourcesSnapshot.ExtQueryResult res = new ExtDbSyncSourcesSnapshot.ExtQueryResult();
                    res.colname = ldapParam.getAttributeName();
                    // A param without an attribute type is stored with type "" and typeParam -1.
                    // cfgToPanel skips such results when loading.
                    res.type = ldapParam.getAttributeType() != null ? ldapParam.getAttributeType().type.name() : "";
                    res.typeParam = ldapParam.getAttributeType() != null ? ldapParam.getAttributeType().sideParamIdx : -1;
                    res.queryType = syncDirection.name();
                    res.queryId = extQuery.id;
                    source.sqlResults.add(res);
                }
            }
        }
    }

    private void onTestConnectionClick() {
        Message request = new Message();
        try {
            // Both tests send header 418. This one sends 1 next and onTestQueryClick sends 2, and
            // both then send the URL, LDAPv3 as 0 or 1, the login and the PassTools.ec password in
            // the same order.
            request.putRequestHeader(418);
            request.putInt(1);
            request.putStr(UrlTextArea.getText());
            request.putInt(LDAPv3.isSelected() ? 1 : 0);
            request.putStr(LoginTextArea.getText());
            request.putStr(PassTools.ec(password.getPassword()));
        } catch (Exception ex) {
            Common.logException(ex);
            return;
        }
        showTestDialog(request);
    }

    private void onTestQueryClick() {
        int selectedQuery = queriesPanel.getQueriesTable().getSelectedRow();
        LdapSyncQuery ldapSyncQuery = queriesPanel.getModel().getAt(selectedQuery);
        Vector<LdapSyncParam> params = ldapSyncQuery.getParams();
        Message request = new Message();
        try {
            request.putRequestHeader(418);
            request.putInt(2);
            request.putStr(UrlTextArea.getText());
            request.putInt(LDAPv3.isSelected() ? 1 : 0);
            request.putStr(LoginTextArea.getText());
            request.putStr(PassTools.ec(password.getPassword()));
            request.putStr(ldapSyncQuery.getQueryText());
            // The attribute count comes before the names, so the reader knows how many strings
            // follow. The filter comes after them.
            request.putInt(params.size());
            for (LdapSyncParam param : params) {
                request.putStr(param.getAttributeName());
            }
            request.putStr(ldapSyncQuery.getFilter());
        } catch (Exception ex) {
            Common.logException(ex);
            return;
        }
        showTestDialog(request);
    }

    private void showTestDialog(Message request) {
        // The wait dialog is parented to the enclosing JDialog, or to null when the panel sits in
        // no dialog.
        RequestWaitDialog requestWaitDialog = new RequestWaitDialog((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), "LDAP");
        requestWaitDialog.setRequestMessage(request);
        requestWaitDialog.start();
        Message reply = requestWaitDialog.getReplyMessage();
        // A null reply is reported with the TimedOut text.
        if (reply == null) {
            Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.TimedOut"));
            return;
        }
        try {
            // Reply layout: a status int, where anything but 0 is followed by an error string. On
            // 0 a type int follows. Type 1 shows the connection message, and any other type is
            // followed by a row count for the query message.
            int result = reply.extractInt();
            if (result != 0) {
                String response = Common.getStr("DBSyncParamEditTab.LDAP.TestFailed") + "\n" + reply.extractStr();
                Common.error(this, response);
                return;
            }
            int replyType = reply.extractInt();
            if (replyType == 1) {
                Common.info(this, Common.getStr("DBSyncParamEditTab.LDAP.TestConnectionSuccessful"));
            } else {
                int lineCount = reply.extractInt();
                Common.info(this, String.format(Common.getStr("DBSyncParamEditTab.LDAP.TestQuerySuccessful"), lineCount));
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(SwingUtilities.getAncestorOfClass(JDialog.class, this), Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
        }
    }
}
