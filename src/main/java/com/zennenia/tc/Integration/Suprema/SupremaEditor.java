/*
 * Singleton Swing panel that edits one biometric integration's settings as two checkbox-wrapped
 * sub-editors stacked vertically: device gateway connection settings (IP, port, certificate path)
 * and a code key generation tool (key display format). setDataImplementation copies named params
 * from a BiometricIntegrationDataHolder into both panels, and getData builds a fresh holder with
 * the same param names, storing each enable flag as 1 or 0. The tool panel is shown only while the
 * gateway panel is enabled, and edits in either panel notify listeners. The rewrite button asks
 * for confirmation and then sends an asynchronous message to the server.
 */
package com.zennenia.tc.Integration.Suprema;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.Integration.Suprema.codekeygenerationtool.SupremaCodekeyGenerationToolSettingsEditor;
import com.zennenia.tc.Integration.Suprema.codekeygenerationtool.SupremaCodekeyGenerationToolSettingsHolder;
import com.zennenia.tc.Integration.Suprema.devicegateway.SupremaDeviceGatewaySettingsEditor;
import com.zennenia.tc.Integration.Suprema.devicegateway.SupremaDeviceGatewaySettingsHolder;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.CheckboxPanel;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.OptionalData;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class SupremaEditor extends BiometricIntegrationDataEditor {

    /**
     * Names of the two enable params; they are read as enabled only when the int value equals 1
     * and written back as 1 or 0.
     */
    public static final String READERS_SUPREMA_ENABLED = "READERS_SUPREMA_ENABLED";
    public static final String READERS_SUPREMA_CODEKEY_GENERATION_TOOL_ENABLED = "READERS_SUPREMA_CODEKEY_GENERATION_TOOL_ENABLED";

    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to obtain the
     * panel.
     */
    private static final SupremaEditor INSTANCE = new SupremaEditor();

    private final CheckboxPanel<SupremaDeviceGatewaySettingsHolder> supremaDeviceGatewaySettingsPanel;
    private final CheckboxPanel<SupremaCodekeyGenerationToolSettingsHolder> supremaCodekeyGenerationToolPanel;

    public static SupremaEditor getInstance() {
        return INSTANCE;
    }

    private SupremaEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Each CheckboxPanel pairs an enable checkbox with a sub-editor, and its data is an
        // OptionalData whose isPresent flag carries the checkbox state.
        this.supremaDeviceGatewaySettingsPanel = new CheckboxPanel<>(
                Common.getStr("BiometricsEditTab.Suprema.Enable"),
                new SupremaDeviceGatewaySettingsEditor()
        );
        this.supremaCodekeyGenerationToolPanel = new CheckboxPanel<>(
                Common.getStr("BiometricsEditTab.Suprema.CodekeyGenerationTool.Settings.Enable"),
                new SupremaCodekeyGenerationToolSettingsEditor()
        );

        supremaDeviceGatewaySettingsPanel.addEntityListener(e -> notifyNotifierListeners());
        // Only the gateway panel drives visibility, so toggling the tool panel itself never hides
        // or shows anything.
        supremaDeviceGatewaySettingsPanel.addEntityListener(e -> updateControlsState());
        supremaCodekeyGenerationToolPanel.addEntityListener(e -> notifyNotifierListeners());

        add(supremaDeviceGatewaySettingsPanel);
        add(Box.createVerticalStrut(10));
        add(supremaCodekeyGenerationToolPanel);
    }

    /**
     * false is the default handed to getOrDefaultSafe, which leaves the tool panel hidden in that
     * case.
     */
    private void updateControlsState() {
        supremaCodekeyGenerationToolPanel.setVisible(Common.getOrDefaultSafe(
                () -> supremaDeviceGatewaySettingsPanel.getData().isPresent,
                false
        ));
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data) {
        // Any flag value other than 1, such as 0 or 2, loads as disabled; the gateway settings are
        // still loaded so the sub-editor shows them.
        supremaDeviceGatewaySettingsPanel.setData(new OptionalData<>(
                data.getParamByName(READERS_SUPREMA_ENABLED).getIntValue() == 1,
                new SupremaDeviceGatewaySettingsHolder(
                        data.getParamByName("READERS_SUPREMA_DEVICE_GATEWAY_IP").getStringValue(),
                        data.getParamByName("READERS_SUPREMA_DEVICE_GATEWAY_PORT").getIntValue(),
                        data.getParamByName("READERS_SUPREMA_DEVICE_GATEWAY_CERT_PATH").getStringValue()
                )
        ));

        // The KEY_TYPE string must exactly match a CodeKeyDispFormat constant name, otherwise
        // valueOf throws IllegalArgumentException; getData writes name(), so values saved here
        // round-trip.
        supremaCodekeyGenerationToolPanel.setData(new OptionalData<>(
                data.getParamByName(READERS_SUPREMA_CODEKEY_GENERATION_TOOL_ENABLED).getIntValue() == 1,
                new SupremaCodekeyGenerationToolSettingsHolder(
                        CodeKeyDispFormat.valueOf(
                                data.getParamByName("READERS_SUPREMA_CODEKEY_GENERATION_TOOL_KEY_TYPE").getStringValue()
                        )
                )
        ));
    }

    @Override
    public BiometricIntegrationDataHolder getData() throws IncompleteEntityException {
        // The holder is keyed by getName() and receives the same param names that
        // setDataImplementation reads.
        BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());

        // Gateway fields are written even when the checkbox is off, so disabling keeps the stored
        // IP, port and path.
        OptionalData<SupremaDeviceGatewaySettingsHolder> deviceGatewaySettings = supremaDeviceGatewaySettingsPanel.getData();

        data.addParam(new BioParam<>(
                READERS_SUPREMA_ENABLED,
                supremaDeviceGatewaySettingsPanel.getData().isPresent ? 1 : 0
        ));
        data.addParam(new BioParam<>(
                "READERS_SUPREMA_DEVICE_GATEWAY_IP",
                deviceGatewaySettings.actualData.ipAddress()
        ));
        data.addParam(new BioParam<>(
                "READERS_SUPREMA_DEVICE_GATEWAY_PORT",
                deviceGatewaySettings.actualData.port()
        ));
        data.addParam(new BioParam<>(
                "READERS_SUPREMA_DEVICE_GATEWAY_CERT_PATH",
                deviceGatewaySettings.actualData.certPath()
        ));

        OptionalData<SupremaCodekeyGenerationToolSettingsHolder> codekeyGenerationToolSettings = supremaCodekeyGenerationToolPanel.getData();

        data.addParam(new BioParam<>(
                READERS_SUPREMA_CODEKEY_GENERATION_TOOL_ENABLED,
                supremaCodekeyGenerationToolPanel.getData().isPresent ? 1 : 0
        ));
        // name() is the inverse of the valueOf call in setDataImplementation.
        data.addParam(new BioParam<>(
                "READERS_SUPREMA_CODEKEY_GENERATION_TOOL_KEY_TYPE",
                codekeyGenerationToolSettings.actualData.dispFormatToGenerate().name()
        ));

        return data;
    }

    @Override
    public String getName() {
        // Used both as the holder's name and as the string sent in the rewrite message.
        return "Suprema";
    }

    @Override
    public void onDeviceRewriteButtonClicked() {
        try {
            // Cancelling the confirmation returns before any message is built.
            if (!Common.askImportantConfirm(
                    this,
                    Common.getStr("BiometricsEditTab.Device.RewriteConfirm"),
                    Common.getStr("BiometricsEditTab.Device.Rewrite") + " Suprema"
            )) {
                return;
            }

            Message m = new Message();
            m.putAsyncHeader(408);
            m.putInt(1);
            // Uses the same literal name that getName returns.
            m.putStr("Suprema");

            Server.get().sendAsync(m);
        } catch (Message.EndOfBufferException ex) {
            // A buffer error is only logged, and the user gets no dialog.
            Common.logException(ex);
        }
    }
}
