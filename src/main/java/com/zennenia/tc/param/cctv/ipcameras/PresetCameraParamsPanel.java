/*
 * Swing form for a camera built from a preset, with fixed-position rows for host, port, channel,
 * login and password and a label showing the resulting stream URL. The channel list comes from the
 * preset's channels. Every text edit or channel selection reruns optionsChanged, which rebuilds
 * the URL from the selected channel's template, and only then calls fireParamsChanged.
 * validatePanel checks only the IP and port validators. panelToCfg writes the fields, the preset
 * name, the channel and the computed URL into a CCTVServer, and cfgToPanel loads them back, which
 * recomputes the URL through the same listeners.
 */
package com.zennenia.tc.param.cctv.ipcameras;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PresetCameraParamsPanel extends CameraParamsPanel
{
    private JLabel ipLabel;
    private JTextField ipField;
    private IPValueTextFieldValidator ipValidator;
    private JLabel portLabel;
    private JTextField portField;
    private PortValueTextFieldValidator portValidator;
    private JLabel channelLabel;
    private JComboBox<String> channelField;
    private JLabel loginLabel;
    private JTextField loginField;
    private JLabel passwordLabel;
    private JTextField passwordField;
    private JLabel urlTextLabel;
    private JLabel urlLabel;

    /**
     * Source of the channel list and of the name stored in Param1; optionsChanged reads it on
     * every change, so it must be set before the combo is filled and before the first
     * optionsChanged call.
     */
    private Preset preset;


    public PresetCameraParamsPanel(Preset preset)
    {
        // Absolute layout: every row is placed by setBounds, with labels at x 0 and width 120, and
        // inputs at x 120.
        setLayout(null);

        // Top of the current row; each row adds 25 (20 px high plus a 5 px gap), so the six rows
        // end at y 155, which becomes the panel height.
        int y = 5;

        this.preset = preset;

        ipLabel = new JLabel(Common.getStr("IpCamera.Params.Editor.Ip"));
        ipLabel.setBounds(0, y, 120, 20);
        add(ipLabel);

        ipField = new JTextField("127.0.0.1");
        // Insertions and removals both recompute the URL before notifying listeners, so getUrl is
        // already current when they react; changedUpdate reports attribute changes only and is
        // ignored.
        ipField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e){}
        });
        ipField.setBounds(120, y, 240, 20);
        // The bound validator is what validatePanel queries later.
        ipValidator = new IPValueTextFieldValidator();
        ipValidator.bindTo(ipField);
        add(ipField);
        y += 25;

        portLabel = new JLabel(Common.getStr("IpCamera.Params.Editor.port"));
        portLabel.setBounds(0, y, 120, 20);
        add(portLabel);
        portField = new JTextField("127.0.0.1");
        portField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e){}
        });
        portField.setBounds(120, y, 240, 20);
        portValidator = new PortValueTextFieldValidator();
        portValidator.bindTo(portField);
        add(portField);
        y += 25;

        channelLabel = new JLabel(Common.getStr("IpCamera.Params.Editor.Channel"));
        channelLabel.setBounds(0, y, 120, 20);
        add(channelLabel);

        channelField = new JComboBox<>();
        channelField.setBounds(120, y, 240, 20);
        // Items are the channels' info strings, and both optionsChanged and cfgToPanel match by
        // that string, so channels with equal info resolve to the first one.
        for(Channel c:  this.preset.getChannels())
            channelField.addItem(c.getInfo());
        channelField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }
        });
        add(channelField);
        y += 25;

        loginLabel = new JLabel(Common.getStr("IpCamera.Params.Editor.Login"));
        loginLabel.setBounds(0, y, 120, 20);
        add(loginLabel);
        loginField = new JTextField();
        loginField.setBounds(120, y, 240, 20);
        loginField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e){}
        });
        add(loginField);
        y += 25;

        passwordLabel = new JLabel(Common.getStr("IpCamera.Params.Editor.Password"));
        passwordLabel.setBounds(0, y, 120, 20);
        add(passwordLabel);
        passwordField = new JTextField();
        passwordField.setBounds(120, y, 240, 20);
        passwordField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                optionsChanged();
                PresetCameraParamsPanel.this.fireParamsChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e){}
        });
        add(passwordField);
        y += 25;

        urlLabel = new JLabel(Common.getStr("IpCamera.Params.Editor.Url"));
        urlLabel.setBounds(0, y, 120, 20);
        add(urlLabel);
        urlTextLabel = new JLabel();
        urlTextLabel.setBounds(120, y, 245, 20);
        add(urlTextLabel);
        y += 25;

        // Fills the URL label once for the initial field values, since no listener has fired yet;
        // with no channels in the preset the label stays empty.
        optionsChanged();

        // Width covers the 120 px label column plus the 245 px URL label; height is the final y of
        // 155.
        setSize(365, y);
    }

    @Override
    public String getUrl()
    {
        // Returns the last computed URL from the label, not one rebuilt from the fields now.
        return urlTextLabel.getText();
    }

    /**
     * Finds the first channel whose info equals the selection and fills its template; each
     * placeholder is replaced at every occurrence, so host cam, login u, password p and port 554
     * turn $LOGIN:$PASSWORD@$HOST:$PORT into u:p@cam:554. If nothing matches, for example with no
     * selection, the label keeps its previous text.
     */
    private void optionsChanged()
    {
        for (Channel c: preset.getChannels())
          if (c.getInfo().equals(channelField.getSelectedItem()))
          {
              String url = new String(c.getUrl());
              url = url.replace("$HOST", ipField.getText());
              url = url.replace("$LOGIN", loginField.getText());
              url = url.replace("$PASSWORD", passwordField.getText());
              url = url.replace("$PORT", portField.getText());
              urlTextLabel.setText(url);
              break;
          }
    }

    @Override
    public boolean validatePanel()
    {
        // Short-circuits: when the IP fails, the port validator is not run; login, password and
        // channel are never checked.
        return ipValidator.validate() && portValidator.validate();
    }

    @Override
    public void panelToCfg(CCTVServer server)
    {
//У пресетов имя хранится в Параметре1, а канал(его тип) в параметре2
        server.setIP(ipField.getText());
        server.setParam1(preset.getName());
        server.setParam2((String)channelField.getSelectedItem());
        // The URL saved is the label text, so it reflects the latest optionsChanged run rather
        // than the server's old URL.
        server.setUrl(urlTextLabel.getText());
        server.setLogin(loginField.getText());
        server.setPasswd(passwordField.getText());
        // parseInt throws NumberFormatException when the port text is not an integer, for example
        // when it is empty.
        server.setPort(Integer.parseInt(portField.getText()));
    }

    @Override
    public void cfgToPanel(CCTVServer server)
    {
        // Each setText fires the document listeners, so the URL label is rebuilt as fields load.
        // Param1 and the stored URL are not read back: the preset is fixed at construction, and
        // the URL is recomputed.
        ipField.setText(server.getIP());
        // For a non-editable combo, a Param2 value that is not among the items leaves the previous
        // selection in place.
        channelField.setSelectedItem(server.getParam2());
        loginField.setText(server.getLogin());
        passwordField.setText(server.getPasswd());
        portField.setText(Integer.toString(server.getPort()));
    }
}
