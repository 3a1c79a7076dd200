/*
 * Shows a small help icon button that, when clicked, opens an information dialog with its help
 * message, optionally drawn with a custom icon.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

public class HelpButton extends JButton {

    private String m_sHelpMessage = "";
    private ImageIcon m_xImageIcon = null;

    public HelpButton(String sHelpMessage, ImageIcon xImageIcon) {
        // The button face always uses the help GIF; the icon argument only changes the dialog.
        super(Common.createImageIcon("monitoringV3-help.gif"));

        initComponents(sHelpMessage, xImageIcon);
    }

    public HelpButton(String sHelpMessage) {
        super(Common.createImageIcon("monitoringV3-help.gif"));

        initComponents(sHelpMessage, null);
    }

    private void initComponents(String sHelpMessage, ImageIcon xImageIcon) {
        m_sHelpMessage = sHelpMessage;
        m_xImageIcon = xImageIcon;

        setSize(20, 20);
        setFocusPainted(false);

        addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onHelpClicked();
            }
        });
    }

    private void onHelpClicked() {
        // Without a custom icon the dialog shows the standard information icon.
        if (m_xImageIcon == null) {
            JOptionPane.showMessageDialog(this, m_sHelpMessage, Common.getStr("Common.info"), JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this, m_sHelpMessage, Common.getStr("Common.info"), JOptionPane.INFORMATION_MESSAGE, m_xImageIcon);
        }
    }

    /**
     * Takes effect on the next click, since the message is read each time the dialog opens.
     */
    public void setHelpMessage(String helpMessage) {
        m_sHelpMessage = helpMessage;
    }
}
