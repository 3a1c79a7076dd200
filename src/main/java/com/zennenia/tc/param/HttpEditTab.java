/*
 * Builds the HTTP proxy settings page: a proxy checkbox, address and port fields, a
 * proxy-authentication checkbox, and login and password fields, all laid out in a two-column
 * GridBagLayout. cfgToPanel fills the controls from global settings, validateData checks the
 * login, and panelToCfg writes everything back through Globals.get(). updateVisibility shows only
 * the fields that apply to the current state of the two checkboxes. It runs after each load and
 * whenever either checkbox is clicked. Every checkbox click and every text edit calls
 * notifyChangeListeners.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HttpEditTab extends ParamEditTab
{
    public static String NAME = Common.getStr("HttpEditTab.Name");


    private JPanel mainPanel = new JPanel();
    private JCheckBox useProxyCheckBox = new JCheckBox(Common.getStr("HttpEditTab.useProxyCheckBox.Text"));
    private JLabel lAddress;
    private IpV4TextField tfAddress;
    private JLabel lPort;
    private NumberTextField tfPort;
    private JCheckBox useProxyAuthCheckBox;
    private JLabel lLogin ;
    private JTextField tfLogin;
    private JLabel lPassword;
    private JPasswordField pfPassword;

    private RegexTextFieldValidator proxyLoginValidator;

    public HttpEditTab()
    {
        // Visibility is refreshed before listeners are notified, both here and for the
        // authentication checkbox.
        useProxyCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateVisibility();
                notifyChangeListeners();
            }
        });

        lAddress = new JLabel(Common.getStr("HttpEditTab.lAddress.Text"));
        tfAddress = new IpV4TextField();
        // Insert and remove events also fire for setText, so loading values in cfgToPanel notifies
        // listeners too. changedUpdate covers only attribute changes and is ignored; the same
        // holds for the port, login and password listeners.
        tfAddress.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                notifyChangeListeners();
            }

            public void removeUpdate(DocumentEvent e)
            {
                notifyChangeListeners();
            }

            public void changedUpdate(DocumentEvent e) {}
        });

        lPort = new JLabel(Common.getStr("HttpEditTab.lPort.Text"));
        tfPort = NumberTextField.getPortTextField();
        tfPort.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                notifyChangeListeners();
            }

            public void removeUpdate(DocumentEvent e)
            {
                notifyChangeListeners();
            }

            public void changedUpdate(DocumentEvent e) {}
        });

        useProxyAuthCheckBox = new JCheckBox(Common.getStr("HttpEditTab.useProxyAuthCheckBox.Text"));
        useProxyAuthCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateVisibility();
                notifyChangeListeners();
            }
        });

        lLogin = new JLabel(Common.getStr("HttpEditTab.lLogin.Text"));
        tfLogin = new TextFieldWithContextMenu();
        tfLogin.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                notifyChangeListeners();
            }

            public void removeUpdate(DocumentEvent e)
            {
                notifyChangeListeners();
            }

            public void changedUpdate(DocumentEvent e) {}
        });
        // The pattern .*\S.* needs at least one non-whitespace character. For example, "  " fails
        // and " a " passes, so empty or blank logins are rejected. It is checked only when both
        // checkboxes are selected.
        proxyLoginValidator = new RegexTextFieldValidator(".*\\S.*");
        proxyLoginValidator.bindTo(tfLogin);

        lPassword = new JLabel(Common.getStr("HttpEditTab.lPassword.Text"));
        pfPassword = new JPasswordField();
        pfPassword.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                notifyChangeListeners();
            }

            public void removeUpdate(DocumentEvent e)
            {
                notifyChangeListeners();
            }

            public void changedUpdate(DocumentEvent e) {}
        });

        // Column 0 holds right-anchored labels and column 1 left-anchored fields, while the two
        // checkboxes span both columns. The same constraints object is reused for every add, so
        // each value carries over until it is set again. This is why fill stays BOTH for every
        // cell, and why the larger insets used for the authentication checkbox must be reset at
        // gridy 4.
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 5, 0, 5);
        mainPanel.add(useProxyCheckBox, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        mainPanel.add(lAddress, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        mainPanel.add(tfAddress, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        mainPanel.add(lPort, gbc);
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        mainPanel.add(tfPort, gbc);

        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        // The larger top inset separates the authentication group from the address and port rows.
        gbc.insets = new Insets(20, 5, 0, 5);
        mainPanel.add(useProxyAuthCheckBox, gbc);

        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(5, 5, 0, 5);
        mainPanel.add(lLogin, gbc);
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        mainPanel.add(tfLogin, gbc);

        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        mainPanel.add(lPassword, gbc);
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        mainPanel.add(pfPassword, gbc);

        // Placing the grid in the WEST of a BorderLayout keeps it at its preferred width against
        // the left edge instead of stretching across the tab.
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(mainPanel, BorderLayout.WEST);
        mainPanel.setAlignmentX(LEFT_ALIGNMENT);
        mainPanel.setAlignmentY(TOP_ALIGNMENT);

        this.setLayout(new GridBagLayout());
        // The north panel gets horizontal weight 1 and vertical weight 0. The empty label at gridy
        // 10, with both weights 1, absorbs all remaining space, so the form stays at the top.
        this.add(northPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 5), 0, 0));
        this.add(new JLabel(), new GridBagConstraints(0, 10, 2, 1, 1.0D, 1.0D
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    public boolean validateData()
    {
        // With the proxy off nothing is checked, and the page is accepted as it is.
        if (!useProxyCheckBox.isSelected())
        {
            return true;
        }

        // Because of the short-circuit ||, the login validator runs, and can fail, only when
        // authentication is selected.
        boolean authDataValidated = !useProxyAuthCheckBox.isSelected() || proxyLoginValidator.validate();
        if (!authDataValidated)
        {
            Common.info(this, Common.getStr("HttpEditTab.tfLogin.Empty"));
        }

        return authDataValidated;
    }


    public void cfgToPanel()
    {
        // The stored flag is compared with 1, so any other value counts as disabled.
        boolean proxyEnabled = (Globals.get().getInt("HTTP_PROXY_ENABLED") == 1);

        if (proxyEnabled)
        {
            useProxyCheckBox.setSelected(true);

            String addr = Globals.get().getString("HTTP_PROXY_ADDR");
            tfAddress.setText(addr);

            String port = String.valueOf(Globals.get().getInt("HTTP_PROXY_PORT"));
            tfPort.setText(port);

            boolean proxyAuthEnabled = (Globals.get().getInt("HTTP_PROXY_AUTH_ENABLED") == 1);
            // Login and password are loaded only when authentication is enabled; otherwise those
            // fields keep their current text.
            if (proxyAuthEnabled)
            {
                useProxyAuthCheckBox.setSelected(true);

                tfLogin.setText(Globals.get().getString("HTTP_PROXY_AUTH_LOGIN"));

                pfPassword.setText(Globals.get().getString("HTTP_PROXY_AUTH_PASS"));
            }
        }
        else
        {
            tfAddress.setText("127.0.0.1");
            tfPort.setText("80");
        }
        // Called last so the shown fields match the checkbox states set above. setSelected does
        // not fire the action listeners that would otherwise call it.
        updateVisibility();
    }

    public void panelToCfg()
    {
        // All values are saved whatever the checkbox states are, so address, port, login and
        // password are kept even while the proxy or authentication is off.
        Globals.get().setInt("HTTP_PROXY_ENABLED", useProxyCheckBox.isSelected() ? 1 : 0);
        try
        {
            // Surrounding spaces are trimmed before parsing. Empty or non-numeric text throws
            // NumberFormatException, which is caught, so the stored port keeps its previous value
            // while the other settings are still written.
            Globals.get().setInt("HTTP_PROXY_PORT", Integer.valueOf(tfPort.getText().trim()));
        }
        catch (NumberFormatException ex)
        {
        }

        Globals.get().setInt("HTTP_PROXY_AUTH_ENABLED", useProxyAuthCheckBox.isSelected() ? 1 : 0);

        Globals.get().setString("HTTP_PROXY_ADDR", tfAddress.getText().trim());
        Globals.get().setString("HTTP_PROXY_AUTH_LOGIN", tfLogin.getText().trim());
        // getPassword returns a char array, which is turned into a String for the settings store.
        Globals.get().setString("HTTP_PROXY_AUTH_PASS", new String(pfPassword.getPassword()));
    }

    private void updateVisibility()
    {
        // Address, port and the authentication checkbox are shown only while the proxy is on.
        // Login and password need both checkboxes on. GridBagLayout skips invisible components, so
        // hidden rows take no space.
        boolean useProxy = useProxyCheckBox.isSelected();

        if (useProxy)
        {
            lAddress.setVisible(true);
            tfAddress.setVisible(true);
            lPort.setVisible(true);
            tfPort.setVisible(true);

            useProxyAuthCheckBox.setVisible(true);

            if (useProxyAuthCheckBox.isSelected())
            {
                lLogin.setVisible(true);
                tfLogin.setVisible(true);
                lPassword.setVisible(true);
                pfPassword.setVisible(true);
            }
            else
            {
                lLogin.setVisible(false);
                tfLogin.setVisible(false);
                lPassword.setVisible(false);
                pfPassword.setVisible(false);
            }
        }
        else
        {
            lAddress.setVisible(false);
            tfAddress.setVisible(false);
            lPort.setVisible(false);
            tfPort.setVisible(false);

            useProxyAuthCheckBox.setVisible(false);

            lLogin.setVisible(false);
            tfLogin.setVisible(false);
            lPassword.setVisible(false);
            pfPassword.setVisible(false);
        }
    }

}
