/*
 * Builds a device configuration tab whose single titled panel holds one full-width button, which
 * opens the Ethernet configuration dialog for the owner frame.
 */
package com.zennenia.tc.adminui.tab;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.eth.EthConfigDialog;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class DeviceConfTab extends AdminUITab {
    public DeviceConfTab(JFrame owner) {
        super(owner, null);

        // ethernet
        JPanel ethPanel = new JPanel();
        ethPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.EthAdmin.Title")));
        ethPanel.setBounds(5, 5, 490, 55);
        ethPanel.setLayout(null);
        this.add(ethPanel);
        {
            JButton ethConfButton = new JButton(Common.getStr("AdminUI.EthAdmin.RunIt"));
            ethConfButton.setBounds(10, 20, 470, 20);
            ethConfButton.setFocusPainted(false);
            ethPanel.add(ethConfButton);

            ethConfButton.addActionListener(e -> onEthConfClick());
        }
    }

    private void onEthConfClick() {
        // owner is not declared in this class, so it resolves to a member inherited from
        // AdminUITab, which the constructor fills through super(owner, null).
        EthConfigDialog.execute(owner);
    }
}
