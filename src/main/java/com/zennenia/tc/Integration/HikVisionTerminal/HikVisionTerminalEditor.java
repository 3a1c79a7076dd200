/*
 * Provides one shared settings panel with a single checkbox enabling the HikVision terminal
 * integration, stored as HIKVISION_TERMINAL_ENABLED with value 1 or 0. setDataImplementation sets
 * the checkbox from a holder, getData builds a new holder from it, and each click notifies
 * listeners. The rewrite action flags every HikVision terminal device row for rewriting and then
 * tells the server that devices changed.
 */
package com.zennenia.tc.Integration.HikVisionTerminal;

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
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class HikVisionTerminalEditor extends BiometricIntegrationDataEditor {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final HikVisionTerminalEditor INSTANCE = new HikVisionTerminalEditor();

    public static final String HIKVISION_TERMINAL_ENABLED = "HIKVISION_TERMINAL_ENABLED";

    private final JCheckBox hikvisionTerminalEnabledCheck;

    public static HikVisionTerminalEditor getInstance() {
        return INSTANCE;
    }

    private HikVisionTerminalEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ActionListener actionListener = e -> notifyNotifierListeners();

        hikvisionTerminalEnabledCheck = new JCheckBox(Common.getStr("BiometricsEditTab.HikvisionTerminal.Enable"));
        add(hikvisionTerminalEnabledCheck);
        add(Box.createVerticalStrut(20));

        hikvisionTerminalEnabledCheck.addActionListener(actionListener);
    }

    @Override
    public void setDataImplementation(BiometricIntegrationDataHolder data) {
        // Any stored value other than 1 leaves the box unchecked.
        hikvisionTerminalEnabledCheck.setSelected(data.getParamByName(HIKVISION_TERMINAL_ENABLED).getIntValue() == 1);
    }

    @Override
    public BiometricIntegrationDataHolder getData() {
        BiometricIntegrationDataHolder data = new BiometricIntegrationDataHolder(getName());
        data.addParam(new BioParam<>(HIKVISION_TERMINAL_ENABLED, hikvisionTerminalEnabledCheck.isSelected() ? 1 : 0));
        return data;
    }

    @Override
    public String getName() {
        return "HikVision Terminal";
    }

    @Override
    public void onDeviceRewriteButtonClicked() {
        if (!Common.askConfirm(this, Common.getStr("BiometricsEditTab.HikvisionTerminal.Rewrite") + '?')) return;

        SqlConnection xC = null;
        try {
            xC = SqlPool.alloc();
            // The A and B column sets are updated separately, so a device with a HikVision
            // terminal in either gets its matching PARAM4 flag set to '1'.
            xC.update("UPDATE DEVICES SET BIOA_PARAM4 = '1' WHERE TYPE = 'DEVICE' AND BIOA_TYPE = 'HIKVISION_TERMINAL'");
            xC.update("UPDATE DEVICES SET BIOB_PARAM4 = '1' WHERE TYPE = 'DEVICE' AND BIOB_TYPE = 'HIKVISION_TERMINAL'");
            // The notification is sent only after both updates succeed, since an SQLException
            // jumps straight to the catch.
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHADEVNOTIFY);
            Server.get().sendAsync(xMessage);
        } catch (SQLException | Message.EndOfBufferException e) {
            Common.logException(e);
        } finally {
            // Runs on every path, so the pooled connection is returned after success or failure.
            SqlPool.release(xC);
        }
    }

}
