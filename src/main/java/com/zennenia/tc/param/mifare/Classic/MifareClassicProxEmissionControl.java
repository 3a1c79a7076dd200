/*
 * Shows three buttons that turn clicks into typed emission requests, and runs the matching
 * card-reader task when such a request is handed back to it. Clicks do not start tasks themselves:
 * they go to the registered listener, which decides whether to call
 * performEmissionAccordingToRequest. That method builds the task, subscribes this control to its
 * outcome, gives it to the shared Mifare reader and then opens a wait dialog. The four outcome
 * callbacks clear the task and defer closing the dialog and any message to the event dispatch
 * thread. The configuration methods do nothing, since the panel holds no settings.
 */
package com.zennenia.tc.param.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareCardReaderTaskWaitDialog;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.Classic.ProxClearTask;
import com.zennenia.tc.reader.mifare.Classic.ProxEmissionTask;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

class MifareClassicProxEmissionControl extends MifareEditorControl implements PcscCardReaderTaskListener
{
    /**
     * Task in progress: set when a request is performed and reset to null by every outcome
     * callback.
     */
    private PcscCardReaderTask          task;
    private MifareCardReaderTaskWaitDialog dialog;

    /**
     * Receives every button request; while it is null, clicks have no effect.
     */
    private MifareClassicEmissionRequestListener listener;

    void setEmissionRequestListener(MifareClassicEmissionRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the request silently when no listener has been set.
     */
    private void fireEmissionIntent(MifareClassicEmissionRequest intent) {
        if (listener == null) {
            return;
        }

        listener.onClassicEmissionRequest(intent);
    }

    public MifareClassicProxEmissionControl()
    {
        super();

        setLayout(new GridBagLayout());
        setBorder( BorderFactory.createTitledBorder(Common.getStr("MifareEditTab.Classic.ProxEmission")) );

        JButton initializationCardEmissionButton = new JButton(Common.getStr("MifareEditTab.Classic.ProxEmission.InitializationCard"));
        JButton programmingCardEmissionButton = new JButton(Common.getStr("MifareEditTab.Classic.ProxEmission.ProgrammingCard"));
        JButton cardClearButton = new JButton(Common.getStr("MifareEditTab.Classic.ProxEmission.ClearCard"));

        initializationCardEmissionButton.setFocusPainted(false);
        programmingCardEmissionButton.setFocusPainted(false);
        cardClearButton.setFocusPainted(false);

        // These type strings must match those tested in performEmissionAccordingToRequest exactly,
        // or the request is ignored there.
        initializationCardEmissionButton.addActionListener(e -> {
            fireEmissionIntent(new MifareClassicEmissionRequest("prox_initialization_card_emission_request"));
        });

        programmingCardEmissionButton.addActionListener(e -> {
            fireEmissionIntent(new MifareClassicEmissionRequest("prox_programming_card_emission_request"));
        });

        cardClearButton.addActionListener(e -> {
            fireEmissionIntent(new MifareClassicEmissionRequest("prox_card_clear_request"));
        });

        // Buttons fill rows 1 to 3 across two columns and stretch horizontally; only the last
        // button gets a bottom inset.
        add(initializationCardEmissionButton, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(programmingCardEmissionButton, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(cardClearButton, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Maps the request type to a new task; an unknown type returns before any task, listener or
     * dialog is touched.
     */
    void performEmissionAccordingToRequest(MifareClassicEmissionRequest request) {
        String type = request.getType();

        if ("prox_initialization_card_emission_request".equals(type)) {
            task = new ProxEmissionTask.ProxInitializationCardEmissionTask();
        } else if ("prox_programming_card_emission_request".equals(type)) {
            task = new ProxEmissionTask.ProxProgrammingCardEmissionTask();
        } else if ("prox_card_clear_request".equals(type)) {
            task = new ProxClearTask();
        } else {
            return;
        }

        // Subscribes before handing the task to the reader, so an outcome reported as soon as the
        // reader takes the task still reaches this control.
        task.addListener(this);

        try {
            DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
        } catch (PcscException ex) {
            // The cast requires the thrown exception to be a DescribedPcscException, whose
            // identifier is looked up as a message key; no dialog is opened in this case.
            Common.error( SwingUtilities.getAncestorOfClass(JDialog.class,this),
                    Common.getStr(((DescribedPcscException) ex).getErrorIdentifier()) );
            return;
        }

        // The wait dialog's owner is the nearest enclosing JDialog, and the dialog is only created
        // once the reader has accepted the task.
        dialog = new MifareCardReaderTaskWaitDialog( (JDialog)SwingUtilities.getAncestorOfClass(JDialog.class,this),task );
        dialog.setVisible(true);
    }

    /**
     * Closes the wait dialog, then reports the timeout; both steps are queued, so they run in that
     * order on the event dispatch thread.
     */
    public void onMifareCardReaderTaskTimeout() {
        SwingUtilities.invokeLater( this::disposeDialog );
        task = null;

        SwingUtilities.invokeLater( () ->
                Common.error( SwingUtilities.getAncestorOfClass(JDialog.class,MifareClassicProxEmissionControl.this),
                        Common.getStr("MifareEditTab.TaskTimeout") ) );
    }

    /**
     * The same cast rule as in performEmissionAccordingToRequest applies to the reported
     * exception.
     */
    public void onMifareCardReaderTaskException(final PcscException ex) {
        SwingUtilities.invokeLater( this::disposeDialog );
        task = null;

        SwingUtilities.invokeLater( () ->
                Common.error( SwingUtilities.getAncestorOfClass(JDialog.class,MifareClassicProxEmissionControl.this),
                        Common.getStr(((DescribedPcscException) ex).getErrorIdentifier()) ) );
    }

    public void onMifareCardReaderTaskSucceed() {
        SwingUtilities.invokeLater( this::disposeDialog );
        task = null;

        SwingUtilities.invokeLater( () ->
                Common.info( SwingUtilities.getAncestorOfClass(JDialog.class,MifareClassicProxEmissionControl.this),
                        Common.getStr("MifareEditTab.TaskSuccess") ) );
    }

    /**
     * A cancelled task only closes the wait dialog and shows no message.
     */
    public void onMifareCardReaderTaskCanceled() {
        SwingUtilities.invokeLater( this::disposeDialog );
        task = null;
    }

    /**
     * Runs on the event dispatch thread, so it sees the dialog assigned before it is shown.
     */
    private void disposeDialog() {
        if ( dialog != null ) { dialog.dispose(); dialog = null; }
    }

    /**
     * Always valid, as there is no input to check.
     */
    public boolean validateControl ()
    {
        return true;
    }

    public void cfgToControl()
    {
        // Do nothing.
    }

    public void controlToCfg()
    {
        // Do nothing.
    }
}
