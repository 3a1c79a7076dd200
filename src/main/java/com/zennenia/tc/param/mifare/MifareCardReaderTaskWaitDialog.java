/*
 * Dialog shown while a card reader task runs, with a message label and one button. The button
 * calls cancel on the task it was given. The window's close box is ignored, so the button is the
 * only control the user has here. Nothing in this class hides the dialog.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.dralevel.reader.pcsc.PcscCardReaderTask;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class MifareCardReaderTaskWaitDialog extends TCDialog {
    private PcscCardReaderTask task;

    public MifareCardReaderTaskWaitDialog(JFrame owner, PcscCardReaderTask task) {
        super(owner, "");
        init(task);
    }

    public MifareCardReaderTaskWaitDialog(JDialog owner, PcscCardReaderTask task) {
        super(owner, "");
        init(task);
    }

    private void init(PcscCardReaderTask task) {
        // Kept so the button handler can cancel this same task.
        this.task = task;

        // Ignoring the close box stops the user from dismissing the dialog while the task keeps
        // running.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Application modality blocks input to every other window of the application while this
        // dialog is shown.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);
        setLayout(new GridBagLayout());

        JLabel label = new JLabel(Common.getStr("MifareEditTab.MifareCardReaderTaskWaitDialog.Label"));
        JButton button = new JButton(Common.getStr("MifareEditTab.MifareCardReaderTaskWaitDialog.Button"));
        button.setFocusPainted(false);
        button.addActionListener(e -> onButtonClicked());

        add(label,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(button, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // Packing first gives the dialog its final size, so centering uses the right dimensions.
        pack();
        center();
    }

    private void onButtonClicked() {
        task.cancel();
    }
}
