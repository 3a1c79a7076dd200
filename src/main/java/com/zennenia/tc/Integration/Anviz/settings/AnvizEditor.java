/*
 * Edits the Anviz integration settings through a checkbox panel that turns the integration on and
 * holds an attendance-mode editor for the mode code. Data arrives and leaves as a
 * BiometricIntegrationDataHolder named "Anviz". It carries two integer parameters: the enabled
 * flag as 1 or 0, and the mode code. A separate action asks for confirmation and then sends an
 * async rewrite request to the server.
 */
package com.zennenia.tc.Integration.Anviz.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.CheckboxPanel;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.OptionalData;

import java.awt.event.ActionListener;

import javax.swing.BoxLayout;

public class AnvizEditor extends BiometricIntegrationDataEditor {
    /**
     * Created eagerly and reachable only through getInstance, since the constructor is private.
     */
    private static final AnvizEditor INSTANCE = new AnvizEditor();

    /**
     * The personal editor's activation check reads a global setting with this same name.
     */
    public static final String ANVIZ_ENABLED = "ANVIZ_ENABLED";
    public static final String ANVIZ_ATTMODE = "ANVIZ_ATTMODE";

    public static AnvizEditor getInstance() {
        return INSTANCE;
    }

    private final CheckboxPanel<Integer> anvizAttModePanel;

    private AnvizEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Entity changes from the checkbox panel are passed through this listener with a null
        // event, since notifyNotifierListeners takes no argument.
        var actionListener = (ActionListener) e -> notifyNotifierListeners();
        anvizAttModePanel = new CheckboxPanel<>(
                Common.getStr("BiometricsEditTab.Anviz.Enable"),
                new AnvizAttModeEditor()
        );
        anvizAttModePanel.addEntityListener(e -> actionListener.actionPerformed(null));
        add(anvizAttModePanel);
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data) {
        // Only a stored value of exactly 1 ticks the checkbox; any other integer leaves it
        // unticked.
        var attModePanelData = new OptionalData<>(
                data.getParamByName(ANVIZ_ENABLED).getIntValue() == 1,
                data.getParamByName(ANVIZ_ATTMODE).getIntValue()
        );
        anvizAttModePanel.setData(attModePanelData);
    }

    @Override
    public BiometricIntegrationDataHolder getData() throws IncompleteEntityException {
        var data = new BiometricIntegrationDataHolder(getName());
        // Whether the optional data is present becomes 1 or 0, and the mode code below is saved
        // whether or not the checkbox is ticked.
        data.addParam(new BioParam<>(ANVIZ_ENABLED, anvizAttModePanel.getData().isPresent ? 1 : 0));
        data.addParam(new BioParam<>(ANVIZ_ATTMODE, anvizAttModePanel.getData().actualData));
        return data;
    }

    @Override
    public String getName() {
        return "Anviz";
    }

    @Override
    public void onDeviceRewriteButtonClicked() {
        // If the user cancels the confirmation, nothing is sent.
        if(!Common.askConfirm(this, Common.getStr("BiometricsEditTab.Anviz.Rewrite"))) return;
        try {
            var message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ANVIZREWRITE);
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            // A buffer error while building the message is logged, and the request is not sent.
            Common.logException(e);
        }
    }
}
