package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.LimitedTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentListener;

public class OAuthSettingsEditor extends SwingPanelDataEditor<OAuthSettings>
{
    public static String NAME = Common.getStr("OAuthParamEditTab.Title");

    /**
     * This value is passed as the limit to each LimitedTextField.
     */
    private static final int MAX_DATA_SIZE = 4096;

    private final JCheckBox oauthEnabledCheckBox;
    private final JCheckBox oauthCertsEnabledCheckBox;
    private final JLabel oauthOidcIdLabel;
    private final LimitedTextField oauthOidcIdField;
    private final JLabel oauthOidcUriLabel;
    private final LimitedTextField oauthOidcUriField;
    private final JLabel oauthOidcOpenIdScopeLabel;
    private final LimitedTextField oauthOidcOpenIdScopeField;
    private final JLabel oauthOidcTokenLabel;
    private final LimitedTextField oauthOidcTokenField;
    private final JLabel oauthClientSecretLabel;
    private final LimitedTextField oauthClientSecretField;

    public OAuthSettingsEditor()
    {
        setLayout(null);
        int y;
        // One listener instance is shared by all five text fields, so an edit in any of them
        // raises the same notifier event.
        DocumentListener docListener = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
        y = 0;
        {
            oauthEnabledCheckBox = new JCheckBox(Common.getStr("OAuthParamEditTab.Enabled"));
            oauthEnabledCheckBox.setBounds(5, y, 250, 20);
            oauthEnabledCheckBox.addActionListener(e -> notifyNotifierListeners());
            // Each checkbox has two listeners: one signals the change, and one re-applies the
            // visibility rules to the rows beneath it.
            oauthEnabledCheckBox.addActionListener(e -> updateFieldsVisibility());
            add(oauthEnabledCheckBox);
        }
        y += 25;
        {
            oauthOidcIdLabel = new JLabel(Common.getStr("OAuthParamEditTab.OAUTH_OIDC_ID"));
            add(oauthOidcIdLabel);
            oauthOidcIdLabel.setBounds(10, y, 380, 20);
            // Labels are 380 pixels wide starting at x=10, so each field starts at x=405 to the
            // right of its label.
            oauthOidcIdField = new LimitedTextField(MAX_DATA_SIZE);
            add(oauthOidcIdField);
            oauthOidcIdField.setBounds(405, y, 195, 20);
            oauthOidcIdField.getDocument().addDocumentListener(docListener);
        }
        y += 25;
        {
            oauthOidcUriLabel = new JLabel(Common.getStr("OAuthParamEditTab.OAUTH_OIDC_URI"));
            add(oauthOidcUriLabel);
            oauthOidcUriLabel.setBounds(10, y, 380, 20);
            oauthOidcUriField = new LimitedTextField(MAX_DATA_SIZE);
            add(oauthOidcUriField);
            oauthOidcUriField.setBounds(405, y, 195, 20);
            oauthOidcUriField.getDocument().addDocumentListener(docListener);
        }
        y += 25;
        {
            oauthOidcTokenLabel = new JLabel(Common.getStr("OAuthParamEditTab.OAUTH_OIDC_TOKEN"));
            add(oauthOidcTokenLabel);
            oauthOidcTokenLabel.setBounds(10, y, 380, 20);
            oauthOidcTokenField = new LimitedTextField(MAX_DATA_SIZE);
            add(oauthOidcTokenField);
            oauthOidcTokenField.setBounds(405, y, 195, 20);
            oauthOidcTokenField.getDocument().addDocumentListener(docListener);
        }
        y += 25;
        {
            oauthOidcOpenIdScopeLabel = new JLabel(Common.getStr("OAuthParamEditTab.OAUTH_OPEN_ID_SCOPE"));
            add(oauthOidcOpenIdScopeLabel);
            oauthOidcOpenIdScopeLabel.setBounds(10, y, 380, 20);
            oauthOidcOpenIdScopeField = new LimitedTextField(MAX_DATA_SIZE);
            add(oauthOidcOpenIdScopeField);
            oauthOidcOpenIdScopeField.setBounds(405, y, 195, 20);
            oauthOidcOpenIdScopeField.getDocument().addDocumentListener(docListener);
        }
        y += 25;
        {
            oauthCertsEnabledCheckBox = new JCheckBox(Common.getStr("OAuthParamEditTab.CertsEnabled"));
            oauthCertsEnabledCheckBox.setBounds(5, y, 400, 20);
            oauthCertsEnabledCheckBox.addActionListener(e -> notifyNotifierListeners());
            oauthCertsEnabledCheckBox.addActionListener(e -> updateFieldsVisibility());
            add(oauthCertsEnabledCheckBox);
        }
        y += 25;
        {
            oauthClientSecretLabel = new JLabel(Common.getStr("OAuthParamEditTab.OAUTH_CLIENT_SECRET"));
            add(oauthClientSecretLabel);
            oauthClientSecretLabel.setBounds(10, y, 380, 20);
            oauthClientSecretField = new LimitedTextField(MAX_DATA_SIZE);
            add(oauthClientSecretField);
            oauthClientSecretField.setBounds(405, y, 195, 20);
            oauthClientSecretField.getDocument().addDocumentListener(docListener);
        }
        // A new JCheckBox starts unselected, so on first display only the "enabled" checkbox is
        // visible until data is set.
        updateFieldsVisibility();
    }

    @Override public void setDataImplementation(OAuthSettings data)
    {
        // setSelected does not fire ActionEvents, so the checkbox listeners do not run here, which
        // is why visibility is refreshed explicitly at the end. The setText calls, however, do
        // fire document events and therefore notifier events.
        oauthEnabledCheckBox.setSelected(data.isEnabled);
        oauthOidcIdField.setText(data.id);
        oauthOidcUriField.setText(data.uri);
        oauthOidcTokenField.setText(data.token);
        oauthOidcOpenIdScopeField.setText(data.scope);
        oauthCertsEnabledCheckBox.setSelected(data.isCertsEnabled);
        oauthClientSecretField.setText(data.clientSecret);
        updateFieldsVisibility();
    }

    @Override public OAuthSettings getData() throws IncompleteEntityException
    {
        if(oauthEnabledCheckBox.isSelected() && !oauthOidcUriField.getText().startsWith("http://") && !oauthOidcUriField.getText().startsWith("https://"))
        {
            throw new IncompleteEntityException(Common.getStr("OAuthParamEditTab.OAUTH_OIDC_URI.IncorrectUriStart"));
        }
        // Arguments follow the constructor's order, with the certificate flag placed after the
        // scope.
        return new OAuthSettings(oauthEnabledCheckBox.isSelected(), oauthOidcIdField.getText(), oauthOidcUriField.getText(), oauthOidcTokenField.getText(), oauthOidcOpenIdScopeField.getText(), oauthCertsEnabledCheckBox.isSelected(), oauthClientSecretField.getText());
    }

    private void updateFieldsVisibility()
    {
        boolean isVisible = oauthEnabledCheckBox.isSelected();
        oauthOidcIdField.setVisible(isVisible);
        oauthOidcIdLabel.setVisible(isVisible);
        oauthOidcUriField.setVisible(isVisible);
        oauthOidcUriLabel.setVisible(isVisible);
        oauthOidcTokenField.setVisible(isVisible);
        oauthOidcTokenLabel.setVisible(isVisible);
        oauthOidcOpenIdScopeField.setVisible(isVisible);
        oauthOidcOpenIdScopeLabel.setVisible(isVisible);
        // The certificate checkbox itself is shown only while OAuth is enabled.
        oauthCertsEnabledCheckBox.setVisible(isVisible);
        // The client secret is only needed when certificate-based authentication is off
        oauthClientSecretLabel.setVisible(isVisible && !oauthCertsEnabledCheckBox.isSelected());
        oauthClientSecretField.setVisible(isVisible && !oauthCertsEnabledCheckBox.isSelected());
    }
}
