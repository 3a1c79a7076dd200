package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.misc.mes.debug.MiscMesFrame;
import com.zennenia.tc.misc.mes.debug.MiscMesServer;

import java.awt.GridLayout;

import javax.swing.JButton;

/**
 * Developer dialog that opens the MES telegram debug windows: the client window (telegrams through
 * the server) or the MES server emulator (asks for its host and ports first).
 */
public class MiscMesDialog extends TCDialog {
    private MiscMesDialog() {
        super("MES");
        setSize(300, 120);
        setLayout(new GridLayout(2, 1, 5, 5));
        JButton clientButton = new JButton("MES client window");
        clientButton.addActionListener(e -> {
            // Both buttons dispose this chooser first, so it is gone before the chosen window
            // opens.
            dispose();
            MiscMesFrame.createMesClientWindow();
        });
        add(clientButton);
        JButton serverButton = new JButton("MES server emulator");
        serverButton.addActionListener(e -> {
            dispose();
            MiscMesServer.MiscMesServerParamsDialog.execute();
        });
        add(serverButton);
        setLocationRelativeTo(getOwner());
    }

    public static void execute() {
        new MiscMesDialog().setVisible(true);
    }
}
