/*
 * Provides one shared settings panel with a single checkbox that turns the EyeLock integration on
 * or off, stored as the integer parameter EL_ENABLED with value 1 or 0. setDataImplementation
 * loads the checkbox from a data holder, getData builds a fresh holder from the checkbox state,
 * and each click notifies the editor's listeners. The rewrite action clears the EL_DEVICESDATA
 * table and then sends an asynchronous update-devices message to the server.
 */
package com.zennenia.tc.Integration.EyeLock.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BioParam;
import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.biometrics.BiometricIntegrationDataEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class EyeLockEditor extends BiometricIntegrationDataEditor {
    /**
     * Created eagerly when the class loads; with the constructor private, this is the only
     * instance.
     */
    private static final EyeLockEditor INSTANCE = new EyeLockEditor();

    public static final String EL_ENABLED         = "EL_ENABLED";

    private final JCheckBox eLEnabledCheck;

    public static EyeLockEditor getInstance() {
        return INSTANCE;
    }

    private EyeLockEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ActionListener actionListener = e -> notifyNotifierListeners();

        eLEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.EyeLock.Enable"));
        add(eLEnabledCheck);
        add(Box.createVerticalStrut(20));

        eLEnabledCheck.addActionListener(actionListener);
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data) {
        // Any stored value other than 1 leaves the box unchecked, and the holder is expected to
        // carry EL_ENABLED because the lookup result is used directly.
        eLEnabledCheck.setSelected(data.getParamByName(EL_ENABLED).getIntValue() == 1);
    }

    @Override
    public BiometricIntegrationDataHolder getData() {
        BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());
        data.addParam(new BioParam<>(EL_ENABLED, eLEnabledCheck.isSelected() ? 1 : 0));
        return data;
    }

    @Override
    public String getName() {
        return "EyeLock";
    }

    @Override
    public void onDeviceRewriteButtonClicked() {
        // Nothing is deleted or sent unless the user confirms the prompt.
        if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.EyeLock.Rewrite") + '?')) return;

        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            sqlConnection.update("DELETE FROM EL_DEVICESDATA");
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            // Runs on every path, so the pooled connection is handed back after the delete or its
            // failure.
            SqlPool.release(sqlConnection);
        }

        // The server message is sent even when the delete failed, because the first block only
        // logs its exception.
        try {
            com.zennenia.tc.server.Message message = new com.zennenia.tc.server.Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ELUPDATEDEVICES);
            Server.get().sendAsync(message);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }
}
