/*
 * A titled panel with two buttons that start prox initialization-card or programming-card
 * emission. A click does not run a task itself; it sends a MifarePlusEmissionRequest to the
 * registered listener. MifarePlusEditor.performProxEmissionAccordingToRequest routes such requests
 * back into performEmissionAccordingToRequest. That method builds the matching ProxEmissionTask,
 * registers this control as its listener, hands it to the Mifare card reader and shows a wait
 * dialog. The task callbacks clear the task, close the dialog and report the outcome on the Swing
 * event thread.
 */
package com.zennenia.tc.param.mifare.Plus;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareCardReaderTaskWaitDialog;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.Plus.ProxEmissionTask;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

class MifarePlusProxEmissionControl extends MifareEditorControl implements PcscCardReaderTaskListener {
    private JButton initializationCardEmissionButton;
    private JButton programmingCardEmissionButton;

    /**
     * task and dialog are set only for a running emission; each task callback clears task, and
     * disposeDialog clears dialog.
     */
    private ProxEmissionTask task;
    private MifareCardReaderTaskWaitDialog dialog;

    /**
     * While no listener is set, button clicks have no effect.
     */
    private MifarePlusEmissionRequestListener listener;

    void setEmissionRequestListener(final MifarePlusEmissionRequestListener listener) {
        this.listener = listener;
    }

    private void fireEmissionIntent(MifarePlusEmissionRequest intent) {
        if (listener == null)
            return;

        listener.onPlusEmissionRequest(intent);
    }

    public MifarePlusProxEmissionControl() {
        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createTitledBorder(Common.getStr("MifareEditTab.Plus.ProxEmission")));

        initializationCardEmissionButton = new JButton(Common.getStr("MifareEditTab.Plus.ProxEmission.InitializationCard"));
        initializationCardEmissionButton.setFocusPainted(false);
        initializationCardEmissionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireEmissionIntent(new MifarePlusEmissionRequest("prox_initialization_card_emission_request"));
            }
        });

        programmingCardEmissionButton = new JButton(Common.getStr("MifareEditTab.Plus.ProxEmission.ProgrammingCard"));
        programmingCardEmissionButton.setFocusPainted(false);
        programmingCardEmissionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireEmissionIntent(new MifarePlusEmissionRequest("prox_programming_card_emission_request"));
            }
        });

        // Both buttons sit in column 0, span two columns and stretch horizontally on rows 1 and 2.
        // Only the second button gets a bottom inset, which pads it from the border.
        add(
            initializationCardEmissionButton,
            new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0)
        );

        add(
            programmingCardEmissionButton,
            new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0)
        );
    }

    /**
     * An unknown request type returns before any task or dialog is created.
     */
    void performEmissionAccordingToRequest(MifarePlusEmissionRequest request) {
        String type = request.getType();

        if ("prox_initialization_card_emission_request".equals(type)) {
            task = new ProxEmissionTask.ProxInitializationCardEmissionTask();
        } else if ("prox_programming_card_emission_request".equals(type)) {
            task = new ProxEmissionTask.ProxProgrammingCardEmissionTask();
        } else {
            return;
        }

        // The listener is registered before the reader receives the task, so no callback can fire
        // without this control hearing it.
        task.addListener(this);

        try {
            // If the reader rejects the task, the error is shown and no wait dialog opens.
            DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
        } catch (PcscException ex) {
            Common.error(
                (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this),
                Common.getStr(((DescribedPcscException) ex).getErrorIdentifier())
            );

            return;
        }

        // The wait dialog is owned by the nearest enclosing JDialog; getAncestorOfClass returns
        // null when there is none.
        dialog = new MifareCardReaderTaskWaitDialog(
            (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this),
            task
        );

        dialog.setVisible(true);
    }

    /**
     * Callbacks may arrive off the event thread, so the UI work is posted with invokeLater.
     * invokeLater runs its runnables in order, so the wait dialog closes before the timeout
     * message appears.
     */
    public void onMifareCardReaderTaskTimeout() {
        SwingUtilities.invokeLater(this::disposeDialog);

        task = null;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Common.error(
                    (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, MifarePlusProxEmissionControl.this),
                    Common.getStr("MifareEditTab.TaskTimeout")
                );
            }
        });
    }

    public void onMifareCardReaderTaskException(final PcscException ex) {
        SwingUtilities.invokeLater(this::disposeDialog);

        task = null;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Common.error(
                    SwingUtilities.getAncestorOfClass(JDialog.class, MifarePlusProxEmissionControl.this),
                    Common.getStr(((DescribedPcscException) ex).getErrorIdentifier())
                );
            }
        });
    }

    public void onMifareCardReaderTaskSucceed() {
        SwingUtilities.invokeLater(this::disposeDialog);

        task = null;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Common.info(
                    (JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, MifarePlusProxEmissionControl.this),
                    Common.getStr("MifareEditTab.TaskSuccess")
                );
            }
        });
    }

    /**
     * A cancelled task only closes the dialog and shows no message.
     */
    public void onMifareCardReaderTaskCanceled() {
        SwingUtilities.invokeLater(this::disposeDialog);

        task = null;
    }

    /**
     * The null check means a second disposal, or one with no dialog open, does nothing.
     */
    private void disposeDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Nothing here is edited or stored, so validation always passes and the cfg methods do
     * nothing.
     */
    @Override
    public boolean validateControl() {
        return true;
    }

    @Override
    public void cfgToControl() { }

    @Override
    public void controlToCfg() { }
}
