/*
 * Builds a settings tab for several biometric device families and moves their values between the
 * form and two stores: the Globals integer and string settings, plus Configuration for two MQTT
 * topics. cfgToPanel loads the stored values into the controls and then calls updateControlsState.
 * panelToCfg writes everything back only when the shared m_isModified flag is set, then sends four
 * asynchronous notices to the server. Every checkbox, radio button, text field and editor listener
 * sets that flag and calls notifyChangeListener. Checkbox and radio listeners also re-run
 * updateControlsState, which shows or hides sections and restacks them vertically on the tab's
 * absolute layout. The three rewrite buttons each ask for confirmation and then send their own
 * server request.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.Anviz.AnvizAttModeEditor;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.GuiHelper;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The tab has four sections: the FP/PV identity panel, a Windows-only section, an att-mode
 * section, and a database and MQTT section. Their vertical positions are not fixed; only
 * updateControlsState assigns them.
 */
public class BiometricsEditTab extends ParamEditTab
{   
    /**
     * The title is resolved from the localized string resources when the class loads. The field is
     * static, so callers can read it without an instance.
     */
    public static String NAME = Common.getStr("BiometricsEditTab.Title");
    /**
     * cfgToPanel substitutes this value when the stored reload topic is an empty string, and then
     * marks the tab modified so that a later save stores it.
     */
    public static String VZOR_TEMPLATE_RELOAD_TOPIC_DEFAULT = "vzor/backend/0/events/reload";
    /**
     * cfgToPanel uses this when the enroll topic read from Configuration is empty.
     */
    public static String VZOR_ENROLL_TOPIC_DEFAULT = "vzor/enroll/0/mode";
    /**
     * cfgToPanel uses this when the enroll response topic read from Configuration is empty.
     */
    public static String VZOR_ENROLL_RESULT_TOPIC_DEFAULT = "vzor/enroll/0/template";


    /**
     * This is the dirty flag that gates panelToCfg. It is private, and nothing in this class sets
     * it back to false, so once any listener sets it, every later panelToCfg call rewrites all
     * values and resends the server notices.
     */
    private boolean m_isModified = false;
    private JCheckBox m_xBSFPEnabledCheck;
    private JCheckBox m_xBSPVEnabledCheck;
    private JPanel m_xIdentityParamPanel;
    private JRadioButton m_xTemplateOrCardIdentityTypeRadio;
    private JRadioButton m_xCardPlusTemplateIdentityTypeRadio;
    private JRadioButton m_xLocalIdentityRadio;
    private JCheckBox m_xEmpWithoutTemplates;
    private JRadioButton m_xServerIdentityRadio;
    /**
     * One listener is shared by all checkboxes and radio buttons. It marks the tab dirty and
     * re-runs updateControlsState before notifying, so visibility and positions already match the
     * new selection when the change listener runs.
     */
    private ActionListener m_xActionListener = new ActionListener()
        {@Override public void actionPerformed(ActionEvent e)
            {
                m_isModified = true;
                updateControlsState();
                notifyChangeListener();
            }
        };
    private JLabel m_xServerIdentityIpLabel;
    private JTextField m_xServerIdentityIpField;
    private IPValueTextFieldValidator m_xIpValidator;
    private JLabel m_xServerIdentityPortLabel;
    private JTextField m_xServerIdentityPortField;
    private PortValueTextFieldValidator m_xPortValidator;
    private JButton m_xBSUpdateDevicesDataButton; 

    private JCheckBox m_xAnvizEnabledCheck;
    private JLabel m_xAnvizAttModeLabel;
    private AnvizAttModeEditor m_xAnvizAttModeEditor;
    private JButton m_xAnvizUpdateDevicesDataButton;

    private JCheckBox m_xVzorEnabledCheck;
    private JPanel m_xVzorMainSettingsPanel;
    private JPanel m_xVzorPgSettingsPanel; 
    private JPanel m_xVzorMqttSettingsPanel;
    private JLabel m_xVzorPgHostLabel;
    private JTextField m_xVzorPgHostField;
    private JLabel m_xVzorPgPortLabel;
    private JTextField m_xVzorPgPortField;
    private PortValueTextFieldValidator m_xVzorPgPortValidator;
    private JLabel m_xVzorPgDbLabel;
    private JTextField m_xVzorPgDbField;
    private JLabel m_xVzorPgLoginLabel;
    private JTextField m_xVzorPgLoginField;
    private JLabel m_xVzorPgPasswordLabel;
    private JPasswordField m_xVzorPgPasswordField;
    private JLabel m_xVzorMqttHostLabel;
    private JTextField m_xVzorMqttHostField;
    private JLabel m_xVzorMqttPortLabel;
    private JTextField m_xVzorMqttPortField;
    private PortValueTextFieldValidator m_xVzorMqttPortValidator;
    private JLabel m_xVzorMqttLoginLabel;
    private JTextField m_xVzorMqttLoginField;
    private JLabel m_xVzorMqttPasswordLabel;
    private JPasswordField m_xVzorMqttPasswordField;
    private JLabel m_xVzorReloadTemplatesTopicLabel;
    private JTextField m_xVzorReloadTemplatesTopicField;
    private JLabel m_xVzorEnrollTopicLabel;
    private JTextField m_xVzorEnrollTopicField;
    private JLabel m_xVzorEnrollResponseTopicLabel;
    private JTextField m_xVzorEnrollResponseTopicField;
    private JLabel m_xVzorLocalParamDescriptionLabel;

    private JCheckBox m_xELEnabledCheck;
    private JButton m_xELUpdateDevicesDataButton;

    public BiometricsEditTab()
    {
        // With no layout manager, each component needs explicit bounds. Components that only get
        // setSize here keep the default (0,0) location until updateControlsState places them.
        setLayout(null);

        m_xBSFPEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.BioSmartFP.Enable"));
        m_xBSFPEnabledCheck.setBounds(10, 10, 350, 20);
        add(m_xBSFPEnabledCheck);
        m_xBSFPEnabledCheck.addActionListener(m_xActionListener);

        m_xBSPVEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.BioSmartPV.Enable"));
        m_xBSPVEnabledCheck.setBounds(360, 10, 350, 20);
        add(m_xBSPVEnabledCheck);
        m_xBSPVEnabledCheck.addActionListener(m_xActionListener);

        // This panel uses its own null layout, so child coordinates are relative to the panel. Its
        // 170-pixel height feeds the y offset that updateControlsState computes for the sections
        // below it.
        m_xIdentityParamPanel = new JPanel();
        m_xIdentityParamPanel.setLayout(null);
        m_xIdentityParamPanel.setBounds(20, 30, 550, 170);
        m_xIdentityParamPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(3, 3, 3, 3),
            Common.getStr("BiometricsEditTab.BioSmart.Parameters")));
        add(m_xIdentityParamPanel);

        m_xTemplateOrCardIdentityTypeRadio = new JRadioButton(Common.getStr("BiometricsEditTab.BioSmart.IdentityType.TemplateOrCard"));
        m_xTemplateOrCardIdentityTypeRadio.setBounds(10, 20, 280, 20);
        m_xIdentityParamPanel.add(m_xTemplateOrCardIdentityTypeRadio);
        m_xTemplateOrCardIdentityTypeRadio.addActionListener(m_xActionListener);

        m_xCardPlusTemplateIdentityTypeRadio = new JRadioButton(Common.getStr("BiometricsEditTab.BioSmart.IdentityType.CardPlusTemplate"));
        m_xCardPlusTemplateIdentityTypeRadio.setBounds(10, 40, 280, 20);
        m_xIdentityParamPanel.add(m_xCardPlusTemplateIdentityTypeRadio);
        m_xCardPlusTemplateIdentityTypeRadio.addActionListener(m_xActionListener);

        // The group makes the two identity-type radios mutually exclusive. Neither is selected
        // until cfgToPanel picks one. If the stored type is neither 0 nor 1, both stay unselected
        // and panelToCfg leaves the stored type untouched.
        ButtonGroup xIdentityTypeButtonGroup = new ButtonGroup();
        xIdentityTypeButtonGroup.add(m_xTemplateOrCardIdentityTypeRadio);
        xIdentityTypeButtonGroup.add(m_xCardPlusTemplateIdentityTypeRadio);

        m_xLocalIdentityRadio = new JRadioButton(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Local"));
        m_xLocalIdentityRadio.setBounds(10, 70, 100, 20);
        m_xIdentityParamPanel.add(m_xLocalIdentityRadio);

        m_xServerIdentityRadio = new JRadioButton(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Server"));
        m_xServerIdentityRadio.setBounds(10, 90, 100, 20);
        m_xIdentityParamPanel.add(m_xServerIdentityRadio);

        // This group makes local and server mode mutually exclusive. cfgToPanel always selects one
        // of them, because every stored value except 1 means server mode.
        ButtonGroup xLocalOrServerButtonGroup = new ButtonGroup();
        xLocalOrServerButtonGroup.add(m_xLocalIdentityRadio);
        xLocalOrServerButtonGroup.add(m_xServerIdentityRadio);

        m_xLocalIdentityRadio.addActionListener(m_xActionListener);
        m_xServerIdentityRadio.addActionListener(m_xActionListener);

        // This checkbox is only shown while local mode is selected and the FP or PV section is
        // enabled; see updateControlsState.
        m_xEmpWithoutTemplates = new JCheckBox(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Local.WriteEmployeesWithoutTemplates"));
        m_xEmpWithoutTemplates.setBounds(145, 70, 390, 20);
        m_xIdentityParamPanel.add(m_xEmpWithoutTemplates);
        m_xEmpWithoutTemplates.addActionListener(m_xActionListener);
        
        m_xServerIdentityIpLabel = new JLabel(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Server.IP"));
        m_xServerIdentityIpLabel.setBounds(150, 90, 55, 20);
        m_xIdentityParamPanel.add(m_xServerIdentityIpLabel);

        m_xServerIdentityIpField = new JTextField();
        m_xServerIdentityIpField.setBounds(205, 90, 90, 20);
        m_xIdentityParamPanel.add(m_xServerIdentityIpField);
        // The validator's validate() result decides what panelToCfg stores for the IP: the field
        // text when it passes, an empty string when it fails.
        m_xIpValidator = new IPValueTextFieldValidator();
        m_xIpValidator.bindTo(m_xServerIdentityIpField);
        // Text edits mark the tab dirty but do not re-run updateControlsState, because text does
        // not affect the layout. setText in cfgToPanel also fires these insert and remove events,
        // so loading values sets the dirty flag too. changedUpdate only reports attribute changes,
        // which plain text fields do not produce.
        m_xServerIdentityIpField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e) { m_isModified = true; notifyChangeListener(); }
            public void removeUpdate(DocumentEvent e) { m_isModified = true; notifyChangeListener(); }
            public void changedUpdate(DocumentEvent e) {}
        });

        m_xServerIdentityPortLabel = new JLabel(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Server.Port"));
        m_xServerIdentityPortLabel.setBounds(315, 90, 35, 20);
        m_xIdentityParamPanel.add(m_xServerIdentityPortLabel);

        m_xServerIdentityPortField = new JTextField();
        m_xServerIdentityPortField.setBounds(350, 90, 50, 20);
        m_xIdentityParamPanel.add(m_xServerIdentityPortField);
        // If this validator fails, panelToCfg stores the constant 20005 instead of the field text.
        // validateTab only rejects a failing port when FP and server mode are both selected.
        m_xPortValidator = new PortValueTextFieldValidator();
        m_xPortValidator.bindTo(m_xServerIdentityPortField);
        m_xServerIdentityPortField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e) { m_isModified = true; notifyChangeListener(); }
            public void removeUpdate(DocumentEvent e) { m_isModified = true; notifyChangeListener(); }
            public void changedUpdate(DocumentEvent e) {}
        });

        // Sends a rewrite request for the FP/PV devices after the user confirms. Whether the
        // button is enabled follows the stored IS_LOCAL flag (see updateControlsState).
        m_xBSUpdateDevicesDataButton = new JButton(Common.getStr("BiometricsEditTab.BioSmart.Rewrite"));
        m_xBSUpdateDevicesDataButton.setBounds(10, 140, 300, 20);
        m_xIdentityParamPanel.add(m_xBSUpdateDevicesDataButton);
        m_xBSUpdateDevicesDataButton.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                sendBiosmartRewriteRequestToServer();
            }
        });
        
        // Both controls are created on every OS but are only added and wired on Windows. Every
        // other use of them in this class is behind the same OS check, so on other systems they
        // stay detached and unread.
        m_xELEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.EyeLock.Enable"));
        m_xELUpdateDevicesDataButton = new JButton(Common.getStr("BiometricsEditTab.EyeLock.Rewrite"));
        if (Common.getOsType() == OsType.WINDOWS)
        {
            m_xELEnabledCheck.setSize(200, 20);
            add(m_xELEnabledCheck);
            m_xELEnabledCheck.addActionListener(m_xActionListener);

            m_xELUpdateDevicesDataButton.setSize(300, 20);
            add(m_xELUpdateDevicesDataButton);
            m_xELUpdateDevicesDataButton.addActionListener(new ActionListener()
            {
                @Override public void actionPerformed(ActionEvent e)
                {
                    sendBiometricsEyelockRewriteRequestToServer();
                }
            });
        }

        // This checkbox gets only a size here; updateControlsState gives it a location below the
        // sections above it.
        m_xAnvizEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.Anviz.Enable"));
        m_xAnvizEnabledCheck.setSize(250, 20);
        add(m_xAnvizEnabledCheck);
        m_xAnvizEnabledCheck.addActionListener(m_xActionListener);

        m_xAnvizAttModeLabel = new JLabel(Common.getStr("BiometricsEditTab.Anviz.AttMode"));
        m_xAnvizAttModeLabel.setSize(200, 20);
        add(m_xAnvizAttModeLabel);
        // The editor reports changes through its own listener. The lambda marks the tab dirty but
        // does not call updateControlsState, because the editor's value does not change the
        // layout.
        m_xAnvizAttModeEditor = new AnvizAttModeEditor();
        m_xAnvizAttModeEditor.setSize(300, 20);
        add(m_xAnvizAttModeEditor);
        m_xAnvizAttModeEditor.addListener((e) -> {
            m_isModified = true;
            notifyChangeListener();
        });

        // This button reuses the rewrite label key from the FP/PV section. Its confirmation text
        // comes from a separate key in sendAnvizRewriteRequestToServer.
        m_xAnvizUpdateDevicesDataButton = new JButton(Common.getStr("BiometricsEditTab.BioSmart.Rewrite"));
        m_xAnvizUpdateDevicesDataButton.setSize(300, 20);
        add(m_xAnvizUpdateDevicesDataButton);
        m_xAnvizUpdateDevicesDataButton.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                sendAnvizRewriteRequestToServer();
            }
        });

        // A single document listener instance is shared by every database and MQTT text field,
        // including the password and topic fields.
        DocumentListener dl = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                m_isModified = true;
                notifyChangeListener();
            }

            public void removeUpdate(DocumentEvent e)
            {
                m_isModified = true;
                notifyChangeListener();
            }

            public void changedUpdate(DocumentEvent e) {}
        };

        m_xVzorEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.Vzor.Enable"));
        m_xVzorEnabledCheck.setSize(250, 20);
        add(m_xVzorEnabledCheck);
        m_xVzorEnabledCheck.addActionListener(m_xActionListener);
        // The main settings panel stacks the two settings boxes above the description label. Its
        // initial bounds are replaced when updateControlsState moves it to x 20 below the section
        // checkbox; it is hidden while that checkbox is clear.
        m_xVzorMainSettingsPanel= new JPanel();
        m_xVzorMainSettingsPanel.setLayout(new BoxLayout(m_xVzorMainSettingsPanel, BoxLayout.Y_AXIS));
        m_xVzorMainSettingsPanel.setBounds(100, 200, 820, 200);
        add(m_xVzorMainSettingsPanel);


        // The row places the database box and the MQTT box side by side. A 10-pixel strut
        // separates them, and trailing glue keeps both at the left edge.
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

        m_xVzorPgSettingsPanel = new JPanel(); 
        // Setting the minimum, preferred and maximum sizes all to 350x125 stops BoxLayout from
        // stretching the panel. The 5x2 grid holds exactly the five label and field pairs added
        // below, in reading order.
        m_xVzorPgSettingsPanel.setMinimumSize(new Dimension(350, 125));
        m_xVzorPgSettingsPanel.setPreferredSize(new Dimension(350, 125));
        m_xVzorPgSettingsPanel.setMaximumSize(new Dimension(350, 125));
        m_xVzorPgSettingsPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(3, 3, 3, 3),
            Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgSettingsPanel.Title")));
        m_xVzorPgSettingsPanel.setLayout(new GridLayout(5, 2, 5, 3));
        // Vertical glue under the panel keeps it pinned to the top of its box when the MQTT box
        // beside it is taller.
        Box pgSettingsBox = new Box(BoxLayout.Y_AXIS);
        pgSettingsBox.add(m_xVzorPgSettingsPanel);
        pgSettingsBox.add(Box.createVerticalGlue());
        topPanel.add(pgSettingsBox);

        m_xVzorPgHostLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgHostLabel.Text"));
        m_xVzorPgSettingsPanel.add(m_xVzorPgHostLabel);

        m_xVzorPgHostField = new JTextField();
        // The host, database, login and password fields get a black line border. The two port
        // fields keep the default text-field border.
        m_xVzorPgHostField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorPgHostField.getDocument().addDocumentListener(dl);
        m_xVzorPgSettingsPanel.add(m_xVzorPgHostField);

        m_xVzorPgPortLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgPortLabel.Text"));
        m_xVzorPgSettingsPanel.add(m_xVzorPgPortLabel);

        m_xVzorPgPortField = new JTextField();
        m_xVzorPgPortField.getDocument().addDocumentListener(dl);
        m_xVzorPgSettingsPanel.add(m_xVzorPgPortField);
        // When this validator fails, panelToCfg keeps the stored database port. validateTab
        // rejects the tab while the section checkbox is set.
        m_xVzorPgPortValidator = new PortValueTextFieldValidator();
        m_xVzorPgPortValidator.bindTo(m_xVzorPgPortField);

        m_xVzorPgDbLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgDbLabel.Text"));
        m_xVzorPgSettingsPanel.add(m_xVzorPgDbLabel);

        m_xVzorPgDbField = new JTextField();
        m_xVzorPgDbField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorPgDbField.getDocument().addDocumentListener(dl);
        m_xVzorPgSettingsPanel.add(m_xVzorPgDbField);

        m_xVzorPgLoginLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgLoginLabel.Text"));
        m_xVzorPgSettingsPanel.add(m_xVzorPgLoginLabel);

        m_xVzorPgLoginField = new JTextField();
        m_xVzorPgLoginField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorPgLoginField.getDocument().addDocumentListener(dl);
        m_xVzorPgSettingsPanel.add(m_xVzorPgLoginField);

        m_xVzorPgPasswordLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgPasswordLabel.Text"));
        m_xVzorPgSettingsPanel.add(m_xVzorPgPasswordLabel);

        m_xVzorPgPasswordField = new JPasswordField();
        m_xVzorPgPasswordField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorPgPasswordField.getDocument().addDocumentListener(dl);
        m_xVzorPgSettingsPanel.add(m_xVzorPgPasswordField);

        topPanel.add(Box.createHorizontalStrut(10));
        m_xVzorMqttSettingsPanel = new JPanel();
        // The 7x2 grid below holds seven label and field pairs: host, port, login, password, and
        // three topic fields. That is 14 components, added in this order.
        GuiHelper.setComponentSize(m_xVzorMqttSettingsPanel, 350, 170, true, true);
        m_xVzorMqttSettingsPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(3, 3, 3, 3),
            Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttSettingsPanel.Title")));
        m_xVzorMqttSettingsPanel.setLayout(new GridLayout(7, 2, 5, 3));
        Box mqttSettingsBox = new Box(BoxLayout.Y_AXIS);
        mqttSettingsBox.add(m_xVzorMqttSettingsPanel);
        mqttSettingsBox.add(Box.createVerticalGlue());
        topPanel.add(mqttSettingsBox);
        topPanel.add(Box.createHorizontalGlue());

        m_xVzorMqttHostLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttHostLabel.Text"));
        m_xVzorMqttSettingsPanel.add(m_xVzorMqttHostLabel);

        m_xVzorMqttHostField = new JTextField();
        m_xVzorMqttHostField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorMqttHostField.getDocument().addDocumentListener(dl);
        m_xVzorMqttSettingsPanel.add(m_xVzorMqttHostField);

        m_xVzorMqttPortLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttPortLabel.Text"));
        m_xVzorMqttSettingsPanel.add(m_xVzorMqttPortLabel);

        m_xVzorMqttPortField = new JTextField();
        m_xVzorMqttPortField.getDocument().addDocumentListener(dl);
        m_xVzorMqttSettingsPanel.add(m_xVzorMqttPortField);
        // Same rule as the database port: a failing value is not stored, and validateTab blocks it
        // only while the section is enabled.
        m_xVzorMqttPortValidator = new PortValueTextFieldValidator();
        m_xVzorMqttPortValidator.bindTo(m_xVzorMqttPortField);

        m_xVzorMqttLoginLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttLoginLabel.Text"));
        m_xVzorMqttSettingsPanel.add(m_xVzorMqttLoginLabel);

        m_xVzorMqttLoginField = new JTextField();
        m_xVzorMqttLoginField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorMqttLoginField.getDocument().addDocumentListener(dl);
        m_xVzorMqttSettingsPanel.add(m_xVzorMqttLoginField);

        m_xVzorMqttPasswordLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttPasswordLabel.Text"));
        m_xVzorMqttSettingsPanel.add(m_xVzorMqttPasswordLabel);

        m_xVzorMqttPasswordField = new JPasswordField();
        m_xVzorMqttPasswordField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorMqttPasswordField.getDocument().addDocumentListener(dl);
        m_xVzorMqttSettingsPanel.add(m_xVzorMqttPasswordField);

        // The three topic labels read their text from a different resource key prefix than the
        // rest of this tab.
        m_xVzorReloadTemplatesTopicLabel = new JLabel(Common.getStr("BiometricsVzorDialog.m_xVzorReloadTemplatesTopicLabel.Text"));
        m_xVzorMqttSettingsPanel.add(m_xVzorReloadTemplatesTopicLabel);

        m_xVzorReloadTemplatesTopicField = new JTextField();
        m_xVzorReloadTemplatesTopicField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorReloadTemplatesTopicField.getDocument().addDocumentListener(dl);
        m_xVzorMqttSettingsPanel.add(m_xVzorReloadTemplatesTopicField);

        m_xVzorEnrollTopicLabel = new JLabel(Common.getStr("BiometricsVzorDialog.m_xVzorEnrollTopicLabel.Text"));
        m_xVzorMqttSettingsPanel.add(m_xVzorEnrollTopicLabel);

        m_xVzorEnrollTopicField = new JTextField();
        m_xVzorEnrollTopicField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorEnrollTopicField.getDocument().addDocumentListener(dl);
        m_xVzorMqttSettingsPanel.add(m_xVzorEnrollTopicField);

        m_xVzorEnrollResponseTopicLabel = new JLabel(Common.getStr("BiometricsVzorDialog.m_xVzorEnrollResponseTopicLabel.Text"));
        m_xVzorMqttSettingsPanel.add(m_xVzorEnrollResponseTopicLabel);

        m_xVzorEnrollResponseTopicField = new JTextField();
        m_xVzorEnrollResponseTopicField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        m_xVzorEnrollResponseTopicField.getDocument().addDocumentListener(dl);
        m_xVzorMqttSettingsPanel.add(m_xVzorEnrollResponseTopicField);

        m_xVzorMainSettingsPanel.add(topPanel);
        m_xVzorMainSettingsPanel.add(Box.createVerticalStrut(5));

        // A horizontal box with trailing glue keeps the description label left-aligned under the
        // two settings boxes.
        m_xVzorLocalParamDescriptionLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.LocalParamDescription.Text"));
        Box b = Box.createHorizontalBox();
        b.add(m_xVzorLocalParamDescriptionLabel);
        b.add(Box.createHorizontalGlue());
        m_xVzorMainSettingsPanel.add(b);
    }

    /**
     * Nothing happens unless the dirty flag is set. Values go to Globals, except the enroll and
     * enroll response topics, which go to Configuration. The four server notices are sent
     * afterwards, whichever device families are enabled.
     */
    public void panelToCfg()
    {
        if (m_isModified)
        {
            Globals.get().setInt("BIOSMART_PV_ENABLED", (m_xBSPVEnabledCheck.isSelected() ? 1 : 0));
            // The identity type is only written when one of the two radios is selected. If neither
            // is selected, the stored value stays as it was.
            if (m_xTemplateOrCardIdentityTypeRadio.isSelected())
                Globals.get().setInt("BIOSMART_IDENTITY_TYPE", 0);
            else if (m_xCardPlusTemplateIdentityTypeRadio.isSelected())    
                Globals.get().setInt("BIOSMART_IDENTITY_TYPE", 1);
            Globals.get().setInt("BIOSMART_IS_LOCAL", (m_xLocalIdentityRadio.isSelected() ? 1 : 0));
            Globals.get().setInt("BIOSMART_LOCAL_WO_TEMPLATE", (m_xEmpWithoutTemplates.isSelected() ? 1 : 0));
            // The FP/PV server port falls back to 20005 and the IP to an empty string when their
            // validators fail. This happens even in local mode, where validateTab does not check
            // these fields.
            if (m_xPortValidator.validate())
                Globals.get().setInt("BIOSMART_SERVER_PORT", Integer.parseInt(m_xServerIdentityPortField.getText()));
            else
                Globals.get().setInt("BIOSMART_SERVER_PORT", 20005);
            if (m_xIpValidator.validate())
                Globals.get().setString("BIOSMART_SERVER_IP", m_xServerIdentityIpField.getText());
            else
                Globals.get().setString("BIOSMART_SERVER_IP", "");

            // The Windows guard matches the constructor, where the checkbox is only added and
            // wired on Windows.
            if (Common.getOsType() == OsType.WINDOWS)
                Globals.get().setInt("EYELOCK_ENABLED", (m_xELEnabledCheck.isSelected() ? 1 : 0));

            Globals.get().setInt("ANVIZ_ENABLED", (m_xAnvizEnabledCheck.isSelected() ? 1 : 0));
            Globals.get().setInt("ANVIZ_ATTMODE", m_xAnvizAttModeEditor.getValue());

            Globals.get().setInt("VZOR_ENABLED", (m_xVzorEnabledCheck.isSelected() ? 1 : 0));
            Globals.get().setString("VZOR_PG_HOST", m_xVzorPgHostField.getText().trim());
            // Each Vzor port is stored only when its validator accepts it; otherwise the stored
            // value is kept. validateTab checks them only while Vzor is enabled.
            if (m_xVzorPgPortValidator.validate())
                Globals.get().setInt("VZOR_PG_PORT", Integer.parseInt(m_xVzorPgPortField.getText().trim()));
            Globals.get().setString("VZOR_PG_DB", m_xVzorPgDbField.getText().trim());
            Globals.get().setString("VZOR_PG_LOGIN", m_xVzorPgLoginField.getText().trim());
            // getPassword returns a char array, and String.valueOf turns it into the string that
            // is stored. The MQTT password below is handled the same way.
            Globals.get().setString("VZOR_PG_PASSWORD", String.valueOf(m_xVzorPgPasswordField.getPassword()));
            Globals.get().setString("VZOR_MQTT_HOST", m_xVzorMqttHostField.getText().trim());
            if (m_xVzorMqttPortValidator.validate())
                Globals.get().setInt("VZOR_MQTT_PORT", Integer.parseInt(m_xVzorMqttPortField.getText().trim()));
            Globals.get().setString("VZOR_MQTT_LOGIN", m_xVzorMqttLoginField.getText().trim());
            Globals.get().setString("VZOR_MQTT_PASSWORD", String.valueOf(m_xVzorMqttPasswordField.getPassword()));
            Globals.get().setString("VZOR_MQTT_TOPIC_RELOAD", m_xVzorReloadTemplatesTopicField.getText().trim());
            // These two topics are written with Configuration.setValue and not Globals, which
            // mirrors cfgToPanel reading them with Configuration.getValue.
            Configuration.get().setValue("VZOR_MQTT_TOPIC_MODE", m_xVzorEnrollTopicField.getText().trim());
            Configuration.get().setValue("VZOR_MQTT_TOPIC_TEMPLATE", m_xVzorEnrollResponseTopicField.getText().trim());

            Globals.get().setInt("BIOSMART_FP_ENABLED", (m_xBSFPEnabledCheck.isSelected() ? 1 : 0));

            // The four notices go out in a fixed order, starting with the globals check. They
            // share one try block, so an exception from any of them skips the rest. The exception
            // is logged and not rethrown, so the values written above stay stored and the caller
            // sees no failure.
            try
            {
                Message message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
                Server.get().sendAsync(message);

                message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_BSUPDATE);
                Server.get().sendAsync(message);

                message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ELUPDATEDEVICES);
                Server.get().sendAsync(message);
                
                message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ANVIZUPDATE);
                Server.get().sendAsync(message);
            }
            catch (Exception x)
            {
                Common.logException(x);
            }

        }

    }

    /**
     * For each enabled flag, a stored value of 1 checks the box and any other value clears it.
     * Text fields are filled with setText, which fires their document listeners and so sets the
     * dirty flag during the load.
     */
    public void cfgToPanel()
    {
        m_xBSFPEnabledCheck.setSelected(Globals.get().getInt("BIOSMART_FP_ENABLED") == 1);
        m_xBSPVEnabledCheck.setSelected(Globals.get().getInt("BIOSMART_PV_ENABLED") == 1);
        // A stored identity type other than 0 or 1 changes neither radio, so a previous selection,
        // or none, remains.
        if (Globals.get().getInt("BIOSMART_IDENTITY_TYPE") == 0)
            m_xTemplateOrCardIdentityTypeRadio.setSelected(true);
        else if (Globals.get().getInt("BIOSMART_IDENTITY_TYPE") == 1)    
            m_xCardPlusTemplateIdentityTypeRadio.setSelected(true);
        if (Globals.get().getInt("BIOSMART_IS_LOCAL") == 1)
            m_xLocalIdentityRadio.setSelected(true);
        else
            m_xServerIdentityRadio.setSelected(true);
        m_xEmpWithoutTemplates.setSelected(Globals.get().getInt("BIOSMART_LOCAL_WO_TEMPLATE") == 1);
        m_xServerIdentityIpField.setText(Globals.get().getString("BIOSMART_SERVER_IP"));
        // The port is stored as an integer, so it is formatted back to text here. The database and
        // MQTT ports below are formatted the same way.
        m_xServerIdentityPortField.setText(Integer.toString(Globals.get().getInt("BIOSMART_SERVER_PORT")));

        if (Common.getOsType() == OsType.WINDOWS)
            m_xELEnabledCheck.setSelected(Globals.get().getInt("EYELOCK_ENABLED") == 1);

        m_xAnvizEnabledCheck.setSelected(Globals.get().getInt("ANVIZ_ENABLED") == 1);
        m_xAnvizAttModeEditor.setValue(Globals.get().getInt("ANVIZ_ATTMODE"));

        m_xVzorEnabledCheck.setSelected(Globals.get().getInt("VZOR_ENABLED") == 1);
        m_xVzorPgHostField.setText(Globals.get().getString("VZOR_PG_HOST"));
        m_xVzorPgPortField.setText(String.valueOf(Globals.get().getInt("VZOR_PG_PORT")));
        m_xVzorPgDbField.setText(Globals.get().getString("VZOR_PG_DB"));
        m_xVzorPgLoginField.setText(Globals.get().getString("VZOR_PG_LOGIN"));
        m_xVzorPgPasswordField.setText(Globals.get().getString("VZOR_PG_PASSWORD"));
        m_xVzorMqttHostField.setText(Globals.get().getString("VZOR_MQTT_HOST"));
        m_xVzorMqttPortField.setText(String.valueOf(Globals.get().getInt("VZOR_MQTT_PORT")));
        m_xVzorMqttLoginField.setText(Globals.get().getString("VZOR_MQTT_LOGIN"));
        m_xVzorMqttPasswordField.setText(Globals.get().getString("VZOR_MQTT_PASSWORD"));
        m_xVzorReloadTemplatesTopicField.setText(Globals.get().getString("VZOR_MQTT_TOPIC_RELOAD"));
        // An empty stored topic is replaced by the default. Marking the tab dirty makes the next
        // panelToCfg save that default. invokeLater defers the flag and the notification until
        // after the current event, so they run once cfgToPanel has returned.
        if (m_xVzorReloadTemplatesTopicField.getText().isEmpty())
        {
            m_xVzorReloadTemplatesTopicField.setText(VZOR_TEMPLATE_RELOAD_TOPIC_DEFAULT);
            SwingUtilities.invokeLater(() -> {
                m_isModified = true;
                notifyChangeListener();
            });
        }
        m_xVzorEnrollTopicField.setText(Configuration.get().getValue("VZOR_MQTT_TOPIC_MODE"));
        // The same substitute-and-mark step as for the reload topic, but the value comes from
        // Configuration.
        if (m_xVzorEnrollTopicField.getText().isEmpty())
        {
            m_xVzorEnrollTopicField.setText(VZOR_ENROLL_TOPIC_DEFAULT);
            SwingUtilities.invokeLater(() -> {
                m_isModified = true;
                notifyChangeListener();
            });
        }

        m_xVzorEnrollResponseTopicField.setText(Configuration.get().getValue("VZOR_MQTT_TOPIC_TEMPLATE"));
        // The same substitute-and-mark step for the enroll response topic.
        if (m_xVzorEnrollResponseTopicField.getText().isEmpty())
        {
            m_xVzorEnrollResponseTopicField.setText(VZOR_ENROLL_RESULT_TOPIC_DEFAULT);
            SwingUtilities.invokeLater(() -> {
                m_isModified = true;
                notifyChangeListener();
            });
        }

        // This runs last so that visibility and the vertical layout match the values just loaded,
        // including the radio selections.
        updateControlsState();
    }

    /**
     * Checks run in order and stop at the first failure, which shows a message and returns false.
     * The FP/PV port message reuses a key from another tab's resources. The IP field is not
     * checked here.
     */
    public boolean validateTab()
    {
        // The FP/PV port only matters when FP is enabled and server mode is chosen, so a failing
        // port is accepted in every other combination.
        if (m_xBSFPEnabledCheck.isSelected() && m_xServerIdentityRadio.isSelected())
        {
            if (!m_xPortValidator.validate())
            {
                Common.info(this, Common.getStr("EmailParamEditTab.SmtpServer.WrongPort"));
                return false;
            }
        }
        // Both ports in the database and MQTT section are checked only while that section is
        // enabled, the database port first.
        if (m_xVzorEnabledCheck.isSelected())
        {
            if (!m_xVzorPgPortValidator.validate())
            {
                Common.info(this, Common.getStr("BiometricsEditTab.Vzor.WrongDbPort"));
                return false;
            }

            if (!m_xVzorMqttPortValidator.validate())
            {
                Common.info(this, Common.getStr("BiometricsEditTab.Vzor.WrongMqttPort"));
                return false;
            }
        }
        return true;
    }

    /**
     * First sets visibility from the current selections. Then it stacks the later sections top to
     * bottom, using y as the running offset.
     */
    private void updateControlsState()
    {
        m_xIdentityParamPanel.setVisible(m_xBSFPEnabledCheck.isSelected() || m_xBSPVEnabledCheck.isSelected());
        m_xServerIdentityRadio.setVisible(m_xBSFPEnabledCheck.isSelected());
        // The server radio is hidden unless FP is checked. When only PV is checked, local mode is
        // forced. setSelected does not fire action listeners, so this does not recurse into the
        // shared listener or set the dirty flag.
        if (!m_xBSFPEnabledCheck.isSelected() && m_xBSPVEnabledCheck.isSelected() && !m_xLocalIdentityRadio.isSelected())
            m_xLocalIdentityRadio.setSelected(true);
        // The IP and port controls appear only for FP in server mode, the one case validateTab
        // checks.
        m_xServerIdentityIpLabel.setVisible(m_xBSFPEnabledCheck.isSelected() && m_xServerIdentityRadio.isSelected());
        m_xServerIdentityIpField.setVisible(m_xBSFPEnabledCheck.isSelected() && m_xServerIdentityRadio.isSelected());
        m_xServerIdentityPortLabel.setVisible(m_xBSFPEnabledCheck.isSelected() && m_xServerIdentityRadio.isSelected());
        m_xServerIdentityPortField.setVisible(m_xBSFPEnabledCheck.isSelected() && m_xServerIdentityRadio.isSelected());
        m_xEmpWithoutTemplates.setVisible((m_xBSFPEnabledCheck.isSelected() || m_xBSPVEnabledCheck.isSelected()) && m_xLocalIdentityRadio.isSelected());
        // y starts as a 20-pixel gap below whichever control is lowest. With FP and PV both clear,
        // that is the FP checkbox: 20 + 10 + 20 = 50. With either checked, it is the identity
        // panel: 20 + 30 + 170 = 220.
        int y = 20;
        if (m_xBSFPEnabledCheck.isSelected() || m_xBSPVEnabledCheck.isSelected())
            y += m_xIdentityParamPanel.getLocation().y + m_xIdentityParamPanel.getSize().height;
        else
            y += m_xBSFPEnabledCheck.getLocation().y + m_xBSFPEnabledCheck.getSize().height;
        // The enabled state follows the stored IS_LOCAL flag, not the radio currently selected, so
        // it changes only after panelToCfg has stored the new mode.
        m_xBSUpdateDevicesDataButton.setEnabled(Globals.get().getInt("BIOSMART_IS_LOCAL") == 1);

        // On Windows, the checkbox takes y and y grows by its 20-pixel height. When the checkbox
        // is checked, y also grows by 10 plus the button's 20 pixels.
        if (Common.getOsType() == OsType.WINDOWS)
        {
            m_xELEnabledCheck.setLocation(10, y);
            y += m_xELEnabledCheck.getSize().height;
            m_xELUpdateDevicesDataButton.setVisible(m_xELEnabledCheck.isSelected());
            if (m_xELEnabledCheck.isSelected())
            {
                y += 10;
                m_xELUpdateDevicesDataButton.setLocation(10, y);
                y += m_xELUpdateDevicesDataButton.getSize().height;
            }
        }

        // Worked example off Windows with nothing checked: y goes from 50 to 70 for this checkbox,
        // then 110. The next section's checkbox sits at 110, and its settings panel would start at
        // 140.
        y += 20;
        m_xAnvizEnabledCheck.setLocation(10, y);
        y += 40;
        m_xAnvizAttModeLabel.setVisible(m_xAnvizEnabledCheck.isSelected());
        m_xAnvizAttModeEditor.setVisible(m_xAnvizEnabledCheck.isSelected());
        m_xAnvizUpdateDevicesDataButton.setVisible(m_xAnvizEnabledCheck.isSelected());
        // When the att-mode section is checked, the label and editor share one row, and the
        // rewrite button sits 30 pixels below. The whole block adds 60 pixels to y.
        if (m_xAnvizEnabledCheck.isSelected())
        {
            m_xAnvizAttModeLabel.setLocation(20, y);
            m_xAnvizAttModeEditor.setLocation(220, y);
            y += 30;
            m_xAnvizUpdateDevicesDataButton.setLocation(20, y);
            y += 30;
        }

        m_xVzorEnabledCheck.setLocation(10, y);
        y += 30;
        m_xVzorMainSettingsPanel.setVisible(m_xVzorEnabledCheck.isSelected());
        if (m_xVzorEnabledCheck.isSelected())
        {
            // The settings panel starts 30 pixels below its checkbox, indented to x 20.
            m_xVzorMainSettingsPanel.setLocation(20, y);
            y += 500;
        }
    }

    /**
     * The checkbox is first reset to the stored value, which drops any unsaved change to it, even
     * if the user then cancels. setSelected does not mark the tab dirty.
     */
    private void sendBiosmartRewriteRequestToServer()
    {
        m_xEmpWithoutTemplates.setSelected(Globals.get().getInt("BIOSMART_LOCAL_WO_TEMPLATE") == 1);

        if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.BioSmart.RewriteConfirm")))
            return;

        try
        {                    
            // Only EndOfBufferException is caught and logged. No result comes back to the tab.
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_BSREWRITE);
            Server.get().sendAsync(message);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            Common.logException(xEOBE);
        }
    }

    /**
     * The confirmation text is the button label with a question mark added.
     */
    private void sendBiometricsEyelockRewriteRequestToServer()
    {
        if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.EyeLock.Rewrite") + "?"))
            return;

        // All rows of the device data table are deleted through a pooled connection. The
        // connection is released in finally, whether or not the delete succeeds.
        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            xSqlConnection.update("DELETE FROM EL_DEVICESDATA");
        }
        catch (Exception xE)
        {
            Common.logException(xE);
        }
        finally
        {
            SqlPool.release(xSqlConnection); xSqlConnection = null;
        }

        // The update request is sent even when the delete above failed and was only logged.
        try
        {                    
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ELUPDATEDEVICES);
            Server.get().sendAsync(message);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            Common.logException(xEOBE);
        }
    }

    /**
     * The confirmation uses a resource key of its own, unlike the button label.
     */
    private void sendAnvizRewriteRequestToServer()
    {
        if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.Anviz.Rewrite")))
            return;

        try
        {                    
            // Same pattern as the other rewrite requests: build a message with one async header,
            // send it, and log only EndOfBufferException.
            Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ANVIZREWRITE);
            Server.get().sendAsync(message);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            Common.logException(xEOBE);
        }
    }
}
