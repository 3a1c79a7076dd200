/*
 * Builds the form for the VZOR connection settings: a PG block with host, port, database, login
 * and password, and an MQTT block with host, port, login, password and three topics. Every field
 * shares one document listener, so edits call notifyNotifierListeners. setDataImplementation
 * copies the named parameters into the fields and replaces null or empty topics with the defaults
 * declared here. getData reads the fields back into a fresh holder, turning an empty port into 0
 * and marking the three topics as LOCAL parameters.
 */
package com.zennenia.tc.Integration.Vzor.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Класс - редактор настроек биометрии ВЗОР.
 */
public class VzorSettingsEditor extends SwingPanelDataEditor<BiometricIntegrationDataHolder>
{
    /**
     * Значение топика по умолчанию для запуска обновления шаблонов.
     */
    public static final String VZOR_TEMPLATE_RELOAD_TOPIC_DEFAULT = "vzor/backend/0/events/reload";
    /**
     * Значение топика по умолчанию для режима снятия шаблона.
     */
    public static final String VZOR_ENROLL_TOPIC_DEFAULT = "vzor/enroll/0/mode";
    /**
     * Значение топика, для получения шаблона, после снятия его биометрическим считывателем.
     */
    public static final String VZOR_ENROLL_RESULT_TOPIC_DEFAULT = "vzor/enroll/0/template";

    /**
     * Константы для параметров ВЗОР.
     */
    public static final String VZOR_PG_HOST = "VZOR_PG_HOST";
    /**
     * These are the keys under which each setting is stored by getData and looked up by
     * setDataImplementation; the three topic keys are the only ones written as LOCAL.
     */
    public static final String VZOR_PG_PORT = "VZOR_PG_PORT";
    public static final String VZOR_PG_DB = "VZOR_PG_DB";
    public static final String VZOR_PG_LOGIN = "VZOR_PG_LOGIN";
    public static final String VZOR_PG_PASSWORD = "VZOR_PG_PASSWORD";
    public static final String VZOR_MQTT_HOST = "VZOR_MQTT_HOST";
    public static final String VZOR_MQTT_PORT = "VZOR_MQTT_PORT";
    public static final String VZOR_MQTT_LOGIN = "VZOR_MQTT_LOGIN";
    public static final String VZOR_MQTT_PASSWORD = "VZOR_MQTT_PASSWORD";
    public static final String VZOR_MQTT_TOPIC_RELOAD = "VZOR_MQTT_TOPIC_RELOAD";
    public static final String VZOR_MQTT_TOPIC_MODE = "VZOR_MQTT_TOPIC_MODE";
    public static final String VZOR_MQTT_TOPIC_TEMPLATE = "VZOR_MQTT_TOPIC_TEMPLATE";

    /**
     * Контролы для PG бд.
     */
    private final IpV4TextField vzorPgHostField;
    private final NumberTextField vzorPgPortField;
    private final JTextField vzorPgDbField;
    private final JTextField vzorPgLoginField;
    /**
     * Passwords are read back through getPassword and turned into a String in getData.
     */
    private final JPasswordField vzorPgPasswordField;

    /**
     * Контролы для MQTT.
     */
    private final IpV4TextField vzorMqttHostField;
    private final NumberTextField vzorMqttPortField;
    private final JTextField vzorMqttLoginField;
    private final JPasswordField vzorMqttPasswordField;
    /**
     * Контролы для топиков MQTT.
     */
    private final JTextField vzorReloadTemplatesTopicField;
    /**
     * Shown with the enroll topic label and stored under VZOR_MQTT_TOPIC_MODE.
     */
    private final JTextField vzorEnrollTopicField;
    /**
     * Shown with the enroll response label and stored under VZOR_MQTT_TOPIC_TEMPLATE.
     */
    private final JTextField vzorEnrollResponseTopicField;

    /**
     * Конструктор по умолчанию.
     */
    public VzorSettingsEditor()
    {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // One listener serves all fields; it ignores its event, which is why the document adapter
        // can pass null.
        ActionListener actionListener = event -> notifyNotifierListeners();
        // The adapter routes each field's document events to the action listener above, so typing
        // in a field notifies this editor's listeners.
        DocumentListener dl = new Common.DocumentListenerAdapter(e -> actionListener.actionPerformed(null));

        //
        // Настройки для PG.
        //
        JPanel vzorPgSettingsPanel = new JPanel();
        // Inside the vertical BoxLayout the maximum size stops this panel from stretching beyond
        // 350 by 125 pixels.
        vzorPgSettingsPanel.setMaximumSize(new Dimension(350, 125));
        vzorPgSettingsPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(0, 0, 0, 0),
            Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgSettingsPanel.Title")));
        // Five rows of label and field pairs; GridLayout fills row by row, so the add calls below
        // must alternate label and field in this order.
        vzorPgSettingsPanel.setLayout(new GridLayout(5, 2, 5, 3));
        Box pgSettingsBox = new Box(BoxLayout.Y_AXIS);
        // Alignment 0 keeps the box at the left edge of the vertical BoxLayout, and the glue below
        // the panel takes the spare vertical space.
        pgSettingsBox.setAlignmentX(0.0f);
        pgSettingsBox.add(vzorPgSettingsPanel);
        pgSettingsBox.add(Box.createVerticalGlue());
        add(pgSettingsBox);

        JLabel vzorPgHostLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgHostLabel.Text"));
        vzorPgSettingsPanel.add(vzorPgHostLabel);

        vzorPgHostField = new IpV4TextField();
        vzorPgHostField.getDocument().addDocumentListener(dl);
        vzorPgSettingsPanel.add(vzorPgHostField);

        JLabel vzorPgPortLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgPortLabel.Text"));
        vzorPgSettingsPanel.add(vzorPgPortLabel);

        // Created by the NumberTextField factory rather than a constructor; getData reads it back
        // with getValue unless its text is empty.
        vzorPgPortField = NumberTextField.getPortTextField();
        vzorPgPortField.getDocument().addDocumentListener(dl);
        vzorPgSettingsPanel.add(vzorPgPortField);

        JLabel vzorPgDbLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgDbLabel.Text"));
        vzorPgSettingsPanel.add(vzorPgDbLabel);

        // The plain text fields for the DB name and the logins are TextFieldWithContextMenu
        // instances held as JTextField, and getData reads them with getText.
        vzorPgDbField = new TextFieldWithContextMenu();
        vzorPgDbField.getDocument().addDocumentListener(dl);
        vzorPgSettingsPanel.add(vzorPgDbField);

        JLabel vzorPgLoginLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgLoginLabel.Text"));
        vzorPgSettingsPanel.add(vzorPgLoginLabel);

        vzorPgLoginField = new TextFieldWithContextMenu();
        vzorPgLoginField.getDocument().addDocumentListener(dl);
        vzorPgSettingsPanel.add(vzorPgLoginField);

        JLabel vzorPgPasswordLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorPgPasswordLabel.Text"));
        vzorPgSettingsPanel.add(vzorPgPasswordLabel);

        vzorPgPasswordField = new JPasswordField();
        vzorPgPasswordField.getDocument().addDocumentListener(dl);
        vzorPgSettingsPanel.add(vzorPgPasswordField);

        // A 20 pixel gap between the PG block and the MQTT block.
        add(Box.createVerticalStrut(20));

        //
        // Настройки для MQTT
        //
        JPanel vzorMqttSettingsPanel = new JPanel();
        // Taller than the PG panel because it holds seven rows instead of five.
        vzorMqttSettingsPanel.setMaximumSize(new Dimension(350, 170));
        vzorMqttSettingsPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(0, 0, 0, 0),
            Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttSettingsPanel.Title")));
        // Seven rows: four connection pairs followed by three topic pairs.
        vzorMqttSettingsPanel.setLayout(new GridLayout(7, 2, 5, 3));
        add(vzorMqttSettingsPanel);
        Box mqttSettingsBox = new Box(BoxLayout.Y_AXIS);
        mqttSettingsBox.setAlignmentX(0.0f);
        mqttSettingsBox.add(vzorMqttSettingsPanel);
        mqttSettingsBox.add(Box.createVerticalGlue());
        add(mqttSettingsBox);

        JLabel vzorMqttHostLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttHostLabel.Text"));
        vzorMqttSettingsPanel.add(vzorMqttHostLabel);

        vzorMqttHostField = new IpV4TextField();
        vzorMqttHostField.getDocument().addDocumentListener(dl);
        vzorMqttSettingsPanel.add(vzorMqttHostField);

        JLabel vzorMqttPortLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttPortLabel.Text"));
        vzorMqttSettingsPanel.add(vzorMqttPortLabel);

        vzorMqttPortField = NumberTextField.getPortTextField();
        vzorMqttPortField.getDocument().addDocumentListener(dl);
        vzorMqttSettingsPanel.add(vzorMqttPortField);

        JLabel vzorMqttLoginLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttLoginLabel.Text"));
        vzorMqttSettingsPanel.add(vzorMqttLoginLabel);

        vzorMqttLoginField = new TextFieldWithContextMenu();
        vzorMqttLoginField.getDocument().addDocumentListener(dl);
        vzorMqttSettingsPanel.add(vzorMqttLoginField);

        JLabel vzorMqttPasswordLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.m_xVzorMqttPasswordLabel.Text"));
        vzorMqttSettingsPanel.add(vzorMqttPasswordLabel);

        vzorMqttPasswordField = new JPasswordField();
        vzorMqttPasswordField.getDocument().addDocumentListener(dl);
        vzorMqttSettingsPanel.add(vzorMqttPasswordField);

        // The topic labels use the BiometricsVzorDialog resource keys rather than the
        // BiometricsEditTab ones.
        JLabel vzorReloadTemplatesTopicLabel = new JLabel(Common.getStr("BiometricsVzorDialog.m_xVzorReloadTemplatesTopicLabel.Text"));
        vzorMqttSettingsPanel.add(vzorReloadTemplatesTopicLabel);
        vzorReloadTemplatesTopicField = new TextFieldWithContextMenu();
        vzorReloadTemplatesTopicField.getDocument().addDocumentListener(dl);
        vzorMqttSettingsPanel.add(vzorReloadTemplatesTopicField);

        JLabel vzorEnrollTopicLabel = new JLabel(Common.getStr("BiometricsVzorDialog.m_xVzorEnrollTopicLabel.Text"));
        vzorMqttSettingsPanel.add(vzorEnrollTopicLabel);
        vzorEnrollTopicField = new TextFieldWithContextMenu();
        vzorEnrollTopicField.getDocument().addDocumentListener(dl);
        vzorMqttSettingsPanel.add(vzorEnrollTopicField);

        JLabel vzorEnrollResponseTopicLabel = new JLabel(Common.getStr("BiometricsVzorDialog.m_xVzorEnrollResponseTopicLabel.Text"));
        vzorMqttSettingsPanel.add(vzorEnrollResponseTopicLabel);
        vzorEnrollResponseTopicField = new TextFieldWithContextMenu();
        vzorEnrollResponseTopicField.getDocument().addDocumentListener(dl);
        vzorMqttSettingsPanel.add(vzorEnrollResponseTopicField);

        JLabel vzorLocalParamDescriptionLabel = new JLabel(Common.getStr("BiometricsEditTab.Vzor.LocalParamDescription.Text"));
        Box b = new Box(BoxLayout.Y_AXIS);
        b.add(vzorLocalParamDescriptionLabel);
        b.add(Box.createVerticalGlue());
        add(b);
        // A 5 pixel gap comes before the description label added on the next line.
        add(Box.createVerticalStrut(5));
        add(vzorLocalParamDescriptionLabel);
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data)
    {
        // Loading goes through the same fields that carry the shared document listener, so the
        // setText calls here can reach notifyNotifierListeners just as typing does.
        vzorPgHostField.setText(data.getParamByName(VZOR_PG_HOST).getStringValue());
        // Ports are set as integers with setValue, while getData reads them back with getValue, or
        // as 0 when the text is empty.
        vzorPgPortField.setValue(data.getParamByName(VZOR_PG_PORT).getIntValue());
        vzorPgDbField.setText(data.getParamByName(VZOR_PG_DB).getStringValue());
        vzorPgLoginField.setText(data.getParamByName(VZOR_PG_LOGIN).getStringValue());
        vzorPgPasswordField.setText(data.getParamByName(VZOR_PG_PASSWORD).getStringValue());
        vzorMqttHostField.setText(data.getParamByName(VZOR_MQTT_HOST).getStringValue());
        vzorMqttPortField.setValue(data.getParamByName(VZOR_MQTT_PORT).getIntValue());
        vzorMqttLoginField.setText(data.getParamByName(VZOR_MQTT_LOGIN).getStringValue());
        vzorMqttPasswordField.setText(data.getParamByName(VZOR_MQTT_PASSWORD).getStringValue());

        String mqttTopicReload = data.getParamByName(VZOR_MQTT_TOPIC_RELOAD).getStringValue();
        String mqttTopicMode = data.getParamByName(VZOR_MQTT_TOPIC_MODE).getStringValue();
        String mqttTopicTemplate = data.getParamByName(VZOR_MQTT_TOPIC_TEMPLATE).getStringValue();

        // Only the topics get defaults: a null or empty stored value, such as a reload topic
        // stored empty, is shown as VZOR_TEMPLATE_RELOAD_TOPIC_DEFAULT, while a non-empty value is
        // kept as is; the host, login and password fields get no such substitution.
        if (mqttTopicReload == null || mqttTopicReload.isEmpty())
        {
            mqttTopicReload = VZOR_TEMPLATE_RELOAD_TOPIC_DEFAULT;
        }

        if (mqttTopicMode == null || mqttTopicMode.isEmpty())
        {
            mqttTopicMode = VZOR_ENROLL_TOPIC_DEFAULT;
        }
        if (mqttTopicTemplate == null || mqttTopicTemplate.isEmpty())
        {
            mqttTopicTemplate = VZOR_ENROLL_RESULT_TOPIC_DEFAULT;
        }

        // The three fields are set after defaulting, so a topic cleared and saved as empty comes
        // back as its default on the next load.
        vzorReloadTemplatesTopicField.setText(mqttTopicReload);
        vzorEnrollTopicField.setText(mqttTopicMode);
        vzorEnrollResponseTopicField.setText(mqttTopicTemplate);
    }

    @Override
    public BiometricIntegrationDataHolder getData() throws IncompleteEntityException
    {
        // A new holder is built on every call and named by getName, so nothing is shared with the
        // holder passed to setDataImplementation.
        BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());

        data.addParam(new BioParam<String>(VZOR_PG_HOST, vzorPgHostField.getText()));
        // An empty port field is saved as 0 instead of calling getValue; for example, a cleared PG
        // port yields VZOR_PG_PORT = 0, and loading that sets the field value to 0.
        data.addParam(new BioParam<Integer>(VZOR_PG_PORT, vzorPgPortField.getText().isEmpty() ? 0 : vzorPgPortField.getValue()));
        data.addParam(new BioParam<String>(VZOR_PG_DB, vzorPgDbField.getText()));
        data.addParam(new BioParam<String>(VZOR_PG_LOGIN, vzorPgLoginField.getText()));
        // getPassword returns the characters as an array and String.valueOf turns them into a
        // String; an empty field gives a string of length 0.
        data.addParam(new BioParam<String>(VZOR_PG_PASSWORD, String.valueOf(vzorPgPasswordField.getPassword())));

        data.addParam(new BioParam<String>(VZOR_MQTT_HOST, vzorMqttHostField.getText()));
        data.addParam(new BioParam<Integer>(VZOR_MQTT_PORT, vzorMqttPortField.getText().isEmpty() ? 0 : vzorMqttPortField.getValue()));
        data.addParam(new BioParam<String>(VZOR_MQTT_LOGIN, vzorMqttLoginField.getText()));
        data.addParam(new BioParam<String>(VZOR_MQTT_PASSWORD, String.valueOf(vzorMqttPasswordField.getPassword())));

        // The topics use the three-argument BioParam constructor with ParamType.LOCAL, while every
        // other setting uses the two-argument form; the text is stored as typed, with no default
        // substituted here.
        data.addParam(new BioParam<String>(VZOR_MQTT_TOPIC_RELOAD, BioParam.ParamType.LOCAL, vzorReloadTemplatesTopicField.getText()));
        data.addParam(new BioParam<String>(VZOR_MQTT_TOPIC_MODE, BioParam.ParamType.LOCAL, vzorEnrollTopicField.getText()));
        data.addParam(new BioParam<String>(VZOR_MQTT_TOPIC_TEMPLATE, BioParam.ParamType.LOCAL, vzorEnrollResponseTopicField.getText()));

        // Parameters are added in a fixed order: PG settings, then MQTT connection, then topics.
        return data;
    }
}
