/*
 * Swing form with one free-text URL field and a help button, for a camera entered by hand rather
 * than from a preset. Edits to the field only notify listeners through fireParamsChanged, and
 * validatePanel defers to the bound UrlValidator. panelToCfg stores the URL, clears the IP and
 * puts the $OTHER tag in Param1, while cfgToPanel restores only the URL.
 */
package com.zennenia.tc.param.cctv.ipcameras;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.validation.UrlValidator;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UserCameraParamsPanel extends CameraParamsPanel
{
    private JLabel urlLabel;
    private JTextField urlField;
    private UrlValidator urlValidator;

    public UserCameraParamsPanel()
    {
        // Absolute layout with a single row: label, help button at x 90, and the field at x 120.
        setLayout(null);

        int y = 5;

        urlLabel = new JLabel(Common.getStr("IpCamera.Params.Editor.Url"));
        urlLabel.setBounds(0, y, 90, 20);
        add(urlLabel);

        HelpButton urlHelpButton = new HelpButton(Common.getStr("IpCamera.Params.Editor.Url.Help"));
        urlHelpButton.setBounds(90, y, 20, 20);
        add(urlHelpButton);

        urlField = new JTextField();
        urlField.setBounds(120, y, 240, 20);
        urlField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                // No recomputation is needed here, since getUrl reads the field directly.
                UserCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                UserCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e){}
        });
        urlValidator = new UrlValidator();
        urlValidator.bindTo(urlField);

        add(urlField);

        y += 25;


        // Height is 30: the single 20 px row starting at y 5, plus the 5 px gap.
        setSize(365, y);
    }

    @Override
    public String getUrl()
    {
        // Returns the raw field text, with no placeholder substitution.
        return urlField.getText();
    }

    @Override
    public boolean validatePanel()
    {
        return urlValidator.validate();
    }

    @Override
    public void panelToCfg(CCTVServer server)
    {
//у пользовательской камеры нам здесь нечего сохранять, кроме url.
        server.setIP("");
        // $OTHER takes the place where a preset panel writes its preset name; Param2, login,
        // password and port on the server are left unchanged.
        server.setParam1("$OTHER");
        server.setUrl(urlField.getText());
    }

    @Override
    public void cfgToPanel(CCTVServer server)
    {
        urlField.setText(server.getUrl()); //единственное, что указывает пользователь
    }
}
