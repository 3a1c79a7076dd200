/*
 * Swing panel that edits a single integer setting, BS_QUASAR_ENABLED, through one checkbox and
 * offers a confirmed device-rewrite command. setDataImplementation loads the checkbox from a
 * holder, and each click notifies the base editor's listeners. getData builds a fresh holder from
 * the checkbox state, so edits reach callers only through getData.
 */
package com.zennenia.tc.Integration.BiosmartQuasar.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class BiosmartQuasarEditor extends BiometricIntegrationDataEditor {
    /**
     * Created eagerly; the constructor is private, so every caller shares this one panel.
     */
    private static final BiosmartQuasarEditor INSTANCE = new BiosmartQuasarEditor();
    public static final String BS_QUASAR_ENABLED = "BS_QUASAR_ENABLED";
    private final JCheckBox bSQuasarEnabledCheck;

    public static BiosmartQuasarEditor getInstance(){
        return INSTANCE;
    }

    private BiosmartQuasarEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        bSQuasarEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.BioSmartQuasar.Enable"));
        add(bSQuasarEnabledCheck);

        bSQuasarEnabledCheck.addActionListener(e -> this.notifyNotifierListeners());
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data) {
        this.data = data;
        // Only a stored value of 1 checks the box; 0 or any other number leaves it cleared.
        bSQuasarEnabledCheck.setSelected(data.getParamByName(BS_QUASAR_ENABLED).getIntValue() == 1);
    }

    @Override
    public BiometricIntegrationDataHolder getData() {
        BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());
        // Writes 1 or 0, the same encoding setDataImplementation reads back.
        data.addParam(new BioParam<>(BS_QUASAR_ENABLED,  bSQuasarEnabledCheck.isSelected() ? 1 : 0));
        return data;
    }

    @Override
    public String getName() {
        return "Biosmart Quasar";
    }

    @Override
    public void onDeviceRewriteButtonClicked() {
        if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.BioSmartQuasar.RewriteConfirm"))) {
            return;
        }
        try {
            Message message = new Message();
            message.putAsyncHeader(347);
            message.putInt(2);
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }
}
