/*
 * Edits the Suprema device gateway connection: IP address, port and certificate file path, laid
 * out as a three-row grid. One document listener is shared by all three text fields, so every edit
 * notifies the editor's listeners. setDataImplementation copies a holder into the fields, and
 * getData reads them back into a new holder. The "..." button fills the certificate path from a
 * file chooser.
 */
package com.zennenia.tc.Integration.Suprema.devicegateway;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class SupremaDeviceGatewaySettingsEditor extends SwingPanelDataEditor<SupremaDeviceGatewaySettingsHolder> {
    public static final String READERS_SUPREMA_DEVICE_GATEWAY_IP = "READERS_SUPREMA_DEVICE_GATEWAY_IP";
    public static final String READERS_SUPREMA_DEVICE_GATEWAY_PORT = "READERS_SUPREMA_DEVICE_GATEWAY_PORT";
    public static final String READERS_SUPREMA_DEVICE_GATEWAY_CERT_PATH = "READERS_SUPREMA_DEVICE_GATEWAY_CERT_PATH";
    private static final Dimension FIELD_SIZE = new Dimension(200, 20);
    private static final Dimension BUTTON_SIZE = new Dimension(20, 20);
    private final IpV4TextField ipField;
    private final NumberTextField portField;
    private final JTextField certPathField;

    public SupremaDeviceGatewaySettingsEditor() {
        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(0, 0, 0, 0),
                Common.getStr("BiometricsEditTab.Suprema.DeviceGateway.Title")));

        // Created once and attached to each field's document, so typing, pasting and setText all
        // trigger notifyNotifierListeners.
        DocumentListener dl = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());

        JLabel ipLabel = new JLabel(Common.getStr("BiometricsEditTab.Suprema.DeviceGateway.IP") + ":");
        ipField = new IpV4TextField();
        ipField.setPreferredSize(FIELD_SIZE);
        ipField.setText("127.0.0.1");
        ipField.getDocument().addDocumentListener(dl);

        JLabel portLabel = new JLabel((Common.getStr("BiometricsEditTab.Suprema.DeviceGateway.Port") + ":"));
        portField = NumberTextField.getPortTextField();
        portField.setPreferredSize(FIELD_SIZE);
        portField.setValue(4000);
        portField.getDocument().addDocumentListener(dl);

        JLabel certPathLabel = new JLabel(Common.getStr("BiometricsEditTab.Suprema.DeviceGateway.CertPath") + ":");
        certPathField = new JTextField();
        // The path field is 180 wide (FIELD_SIZE width 200 minus the 20-wide button), so the path
        // row lines up with the 200-wide fields above.
        certPathField.setPreferredSize(new Dimension(FIELD_SIZE.width - BUTTON_SIZE.width, FIELD_SIZE.height));
        certPathField.getDocument().addDocumentListener(dl);

        JButton openFileChooserButton = new JButton("...");
        openFileChooserButton.setPreferredSize(BUTTON_SIZE);
        openFileChooserButton.addActionListener(e -> openFileChooserAndSetCertPath());

        add(ipLabel, new GridBagConstraints(
                0, 0,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5),
                0, 0));

        // The IP and port fields span columns 1 and 2, the same width as the path field and button
        // together on the third row.
        add(ipField, new GridBagConstraints(
                1, 0,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0),
                0, 0));

        add(portLabel, new GridBagConstraints(
                0, 1,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5),
                0, 0));

        add(portField, new GridBagConstraints(
                1, 1,
                2, 1,
                1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0),
                0, 0));

        add(certPathLabel, new GridBagConstraints(
                0, 2,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5),
                0, 0));

        add(certPathField, new GridBagConstraints(
                1, 2,
                1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        // With fill NONE, weightx only widens cells; every component keeps its preferred size,
        // anchored west.
        add(openFileChooserButton, new GridBagConstraints(
                2, 2,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));
    }

    private void openFileChooserAndSetCertPath() {
        // The filter shows only files with the crt extension.
        ExtFileFilter filter = new ExtFileFilter(Common.getStr("BiometricsEditTab.Suprema.DeviceGateway.CertPath.ExtensionFilterDescription"));
        filter.addExtension("crt");

        KeepPathFileChooser certFileChooser = new KeepPathFileChooser(
                "BiometricEditTab.Suprema.DeviceGateway.CertPath.LastDir"
        );
        certFileChooser.setFileFilter(filter);
        certFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // showSaveDialog is used, so a typed file name that does not exist is also accepted;
        // cancelling or closing the chooser leaves the path unchanged.
        if (certFileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        // Setting the text fires the shared document listener, so listeners learn of the new path.
        certPathField.setText(certFileChooser.getSelectedFile().getAbsolutePath());
    }

    @Override
    protected void setDataImplementation(SupremaDeviceGatewaySettingsHolder data) {
        ipField.setText(data.ipAddress());
        portField.setValue(data.port());
        certPathField.setText(data.certPath());
    }

    @Override
    public SupremaDeviceGatewaySettingsHolder getData() throws IncompleteEntityException {
        // The IP and path text go into the holder unchanged, with no check here.
        return new SupremaDeviceGatewaySettingsHolder(
                ipField.getText(),
                portField.getText().isEmpty() ? 0 : portField.getValue(),
                certPathField.getText()
        );
    }
}
