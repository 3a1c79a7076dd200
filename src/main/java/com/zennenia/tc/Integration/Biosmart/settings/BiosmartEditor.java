/*
 * Provides a singleton Swing panel for the Biosmart integration settings. It covers enabling
 * fingerprint and palm vein devices, the identity type, local or server identification with their
 * options, and the server IP and port. setDataImplementation copies named parameters from a data
 * holder into the controls, and getData builds a new holder from them; both use the same parameter
 * name constants. Every control change runs updateControlsState, which shows or hides parts based
 * on the enabled devices and the chosen mode, and then notifies the editor's listeners. The
 * rewrite button handler sends an asynchronous rewrite message after the user confirms.
 */
package com.zennenia.tc.Integration.Biosmart.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentListener;

public class BiosmartEditor extends BiometricIntegrationDataEditor
{
    /**
     * Created once when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static final BiosmartEditor INSTANCE = new BiosmartEditor();
    /**
     * Parameter names shared by setDataImplementation and getData; renaming one changes both what
     * is stored and what is looked up.
     */
    public static final String BS_FP_ENABLED = "BS_FP_ENABLED";
    public static final String BS_PV_ENABLED = "BS_PV_ENABLED";
    public static final String BIOSMART_IDENTITY_TYPE = "BIOSMART_IDENTITY_TYPE";
    public static final String BIOSMART_IS_LOCAL = "BIOSMART_IS_LOCAL";
    public static final String BIOSMART_LOCAL_WO_TEMPLATE = "BIOSMART_LOCAL_WO_TEMPLATE";
    public static final String BIOSMART_SERVER_IP = "BIOSMART_SERVER_IP";
    public static final String BIOSMART_SERVER_PORT = "BIOSMART_SERVER_PORT";
    private final JCheckBox bSFPEnabledCheck;
    private final JCheckBox bSPVEnabledCheck;
    private final JPanel identityParamPanel;
    private final JRadioButton templateOrCardIdentityTypeRadio;
    private final JRadioButton cardPlusTemplateIdentityTypeRadio;
    private final JRadioButton localIdentityRadio;
    private final JRadioButton serverIdentityRadio;
    private final JCheckBox empWithoutTemplates;
    private final JPanel serverIdentityPanel;
    private final IpV4TextField serverIdentityIpField;
    private final NumberTextField serverIdentityPortField;

    public static BiosmartEditor getInstance()
    {
        return INSTANCE;
    }

    private BiosmartEditor()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // One listener serves every control: it refreshes visibility first, then tells listeners
        // that the data changed.
        ActionListener actionListener = e ->
        {
            updateControlsState();
            notifyNotifierListeners();
        };

        // Typing in the IP or port field goes through the same listener, with a null event.
        DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> actionListener.actionPerformed(null));

        bSFPEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.BioSmartFP.Enable"));
        add(bSFPEnabledCheck);
        bSFPEnabledCheck.addActionListener(actionListener);

        bSPVEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.BioSmartPV.Enable"));
        add(bSPVEnabledCheck);
        bSPVEnabledCheck.addActionListener(actionListener);

        add(Box.createVerticalStrut(20));

        identityParamPanel = new JPanel();
        identityParamPanel.setLayout(new BoxLayout(identityParamPanel, BoxLayout.Y_AXIS));
        identityParamPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), Common.getStr("BiometricsEditTab.BioSmart.Parameters")));
        add(identityParamPanel);

        templateOrCardIdentityTypeRadio = new JRadioButton(Common.getStr("BiometricsEditTab.BioSmart.IdentityType.TemplateOrCard"));
        templateOrCardIdentityTypeRadio.addActionListener(actionListener);
        identityParamPanel.add(templateOrCardIdentityTypeRadio);

        cardPlusTemplateIdentityTypeRadio = new JRadioButton(Common.getStr("BiometricsEditTab.BioSmart.IdentityType.CardPlusTemplate"));
        cardPlusTemplateIdentityTypeRadio.addActionListener(actionListener);
        identityParamPanel.add(cardPlusTemplateIdentityTypeRadio);

        // Each group makes its pair of radios exclusive; the groups are not kept as fields.
        ButtonGroup xIdentityTypeButtonGroup = new ButtonGroup();
        xIdentityTypeButtonGroup.add(templateOrCardIdentityTypeRadio);
        xIdentityTypeButtonGroup.add(cardPlusTemplateIdentityTypeRadio);

        identityParamPanel.add(Box.createVerticalStrut(20));

        // The local and server radios are not added directly; each sits at the start of a row
        // panel built below, next to its own options.
        localIdentityRadio = new JRadioButton(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Local"));
        localIdentityRadio.addActionListener(actionListener);

        serverIdentityRadio = new JRadioButton(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Server"));
        serverIdentityRadio.addActionListener(actionListener);

        ButtonGroup xLocalOrServerButtonGroup = new ButtonGroup();
        xLocalOrServerButtonGroup.add(localIdentityRadio);
        xLocalOrServerButtonGroup.add(serverIdentityRadio);

        empWithoutTemplates = new JCheckBox(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Local.WriteEmployeesWithoutTemplates"));
        empWithoutTemplates.addActionListener(actionListener);

        JLabel serverIdentityIpLabel = new JLabel(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Server.IP"));
        serverIdentityIpField = new IpV4TextField();
        serverIdentityIpField.getDocument().addDocumentListener(documentListener);

        JLabel serverIdentityPortLabel = new JLabel(Common.getStr("BiometricsEditTab.BioSmart.IdentityWorkMode.Server.Port"));
        serverIdentityPortField = NumberTextField.getPortTextField();
        serverIdentityPortField.getDocument().addDocumentListener(documentListener);

        serverIdentityPanel = new JPanel();
        // Two rows: the IP label and field, then the port label and field.
        serverIdentityPanel.setLayout(new GridLayout(2, 2));
        serverIdentityPanel.add(serverIdentityIpLabel);
        serverIdentityPanel.add(serverIdentityIpField);
        serverIdentityPanel.add(serverIdentityPortLabel);
        serverIdentityPanel.add(serverIdentityPortField);

        JPanel localIdentityBoxPanel = new JPanel();
        localIdentityBoxPanel.setLayout(new BoxLayout(localIdentityBoxPanel, BoxLayout.X_AXIS));
        // Left alignment lines both row panels up at the left edge of the vertical box layout.
        localIdentityBoxPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        localIdentityBoxPanel.add(localIdentityRadio);
        localIdentityBoxPanel.add(Box.createHorizontalStrut(10));
        localIdentityBoxPanel.add(empWithoutTemplates);

        JPanel serverIdentityBoxPanel = new JPanel();
        serverIdentityBoxPanel.setLayout(new BoxLayout(serverIdentityBoxPanel, BoxLayout.X_AXIS));
        serverIdentityBoxPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        serverIdentityBoxPanel.add(serverIdentityRadio);
        serverIdentityBoxPanel.add(Box.createHorizontalStrut(10));
        serverIdentityBoxPanel.add(serverIdentityPanel);

        identityParamPanel.add(localIdentityBoxPanel);
        identityParamPanel.add(serverIdentityBoxPanel);
        identityParamPanel.add(Box.createVerticalStrut(20));
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data)
    {
        // Flags are stored as 1 or 0; any other value leaves the box unchecked.
        bSFPEnabledCheck.setSelected(data.getParamByName(BS_FP_ENABLED).getIntValue() == 1);
        bSPVEnabledCheck.setSelected(data.getParamByName(BS_PV_ENABLED).getIntValue() == 1);
        // Identity type 0 selects template-or-card and 1 selects card-plus-template. A stored 2
        // selects neither, and getData then writes 0.
        templateOrCardIdentityTypeRadio.setSelected(data.getParamByName(BIOSMART_IDENTITY_TYPE).getIntValue() == 0);
        cardPlusTemplateIdentityTypeRadio.setSelected(data.getParamByName(BIOSMART_IDENTITY_TYPE).getIntValue() == 1);
        // IS_LOCAL 1 means local identification and 0 means server identification; any other value
        // selects neither radio.
        localIdentityRadio.setSelected(data.getParamByName(BIOSMART_IS_LOCAL).getIntValue() == 1);
        serverIdentityRadio.setSelected(data.getParamByName(BIOSMART_IS_LOCAL).getIntValue() == 0);
        empWithoutTemplates.setSelected(data.getParamByName(BIOSMART_LOCAL_WO_TEMPLATE).getIntValue() == 1);
        serverIdentityIpField.setText(data.getParamByName(BIOSMART_SERVER_IP).getStringValue());
        serverIdentityPortField.setValue(data.getParamByName(BIOSMART_SERVER_PORT).getIntValue());
        // Selecting buttons in code fires no action events, so visibility is refreshed here
        // explicitly.
        updateControlsState();
    }

    @Override
    public BiometricIntegrationDataHolder getData()
    {
        // A new holder is built on each call, named after getName.
        BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(this.getName());
        data.addParam(new BioParam<>(BS_FP_ENABLED, bSFPEnabledCheck.isSelected() ? 1 : 0));
        data.addParam(new BioParam<>(BS_PV_ENABLED, bSPVEnabledCheck.isSelected() ? 1 : 0));
        // Only the card-plus radio is read, so with neither radio selected the type is saved as 0.
        data.addParam(new BioParam<>(BIOSMART_IDENTITY_TYPE, cardPlusTemplateIdentityTypeRadio.isSelected() ? 1 : 0));
        // IS_LOCAL is 1 only when the local radio is selected; otherwise server mode, 0, is saved.
        data.addParam(new BioParam<>(BIOSMART_IS_LOCAL, localIdentityRadio.isSelected() ? 1 : 0));
        data.addParam(new BioParam<>(BIOSMART_LOCAL_WO_TEMPLATE, empWithoutTemplates.isSelected() ? 1 : 0));
        data.addParam(new BioParam<>(BIOSMART_SERVER_IP, serverIdentityIpField.getText()));
        // An empty port field is saved as 0 instead of being read as a number.
        data.addParam(new BioParam<>(BIOSMART_SERVER_PORT, serverIdentityPortField.getText().isEmpty() ? 0 : serverIdentityPortField.getValue()));
        return data;
    }

    @Override
    public String getName()
    {
        // Display name, also used as the name of the holder that getData builds.
        return "Biosmart (4, 5, WTC-2, PV-WTC)";
    }

    private void updateControlsState()
    {
        // Identity settings appear only when at least one device type is enabled.
        identityParamPanel.setVisible(bSFPEnabledCheck.isSelected() || bSPVEnabledCheck.isSelected());

        // Server identification is offered only when fingerprint devices are enabled.
        serverIdentityRadio.setVisible(bSFPEnabledCheck.isSelected());

        // With only palm vein enabled, local mode is forced. For example, FP off, PV on and server
        // selected switches to local. setSelected fires no action event, so this does not call
        // back into this method.
        if (!bSFPEnabledCheck.isSelected() && bSPVEnabledCheck.isSelected() && !localIdentityRadio.isSelected())
            localIdentityRadio.setSelected(true);

        // The IP and port fields show only for fingerprint devices in server mode.
        serverIdentityPanel.setVisible(bSFPEnabledCheck.isSelected() && serverIdentityRadio.isSelected());

        // The without-templates option belongs to local mode and shows only while at least one
        // device is enabled.
        empWithoutTemplates.setVisible((bSFPEnabledCheck.isSelected() || bSPVEnabledCheck.isSelected()) && localIdentityRadio.isSelected());
    }

    @Override
    public void onDeviceRewriteButtonClicked()
    {
        // Declining the confirmation returns without sending anything.
        if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.BioSmart.RewriteConfirm")))
            return;
        try
        {
            Message message = new Message();
            // The message holds only the async header and is sent with no reply listener, so no
            // result is reported here.
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_BSREWRITE);
            Server.get().sendAsync(message);
        }
        catch (Message.EndOfBufferException e)
        {
            // A failure to build the message is logged, and nothing is sent.
            Common.logException(e);
        }
    }
}
