/*
 * A modal progress dialog that starts a lock key update process for one employee, writes the
 * process's messages into a read-only styled text log, and switches its single button from
 * interrupt to OK once the process reports that it is done or interrupted. execute builds the
 * dialog, starts the process with the dialog as its listener, and then blocks in setVisible until
 * the dialog is disposed. Only after that does it send a key status change event for that employee
 * through the manager. The process field is shared by the button handler and the window-closing
 * handler, and each of them interrupts it at most once before setting it to null.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyEventListener;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.personal.lockkey.LockKeyUpdateProcess;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class LockKeyUpdateProcessDialog extends TCDialog implements LockKeyEventListener {

    /**
     * The button's current text doubles as its state, so the action handler compares it against
     * INTERRUPT and OK to decide what a click means.
     */
    private static final String INTERRUPT = Common.getStr("PersonalTab.LockKeyUpdateProcessDialog.interrupt");
    private static final String OK = Common.getStr("PersonalTab.LockKeyUpdateProcessDialog.ok");
    private static final String PROCESS_DONE = Common.getStr("PersonalTab.LockKeyUpdateProcessDialog.ProcessDone");
    private static final String PROCESS_INTERRUPTED = Common.getStr("PersonalTab.LockKeyUpdateProcessDialog.ProcessInterrupted");

    /**
     * Keys of the two styles registered on the pane in the constructor and looked up again in
     * onLockKeyEvent.
     */
    private static final String REGULAR_MESSAGE_STYLE = "regular_message_style";
    private static final String ERROR_MESSAGE_STYLE = "error_message_style";

    private JButton button;
    private JTextPane pane;
    private JScrollPane scroll;

    /**
     * Set once before the process starts, and set back to null after the first interrupt so that a
     * later click or window close does nothing.
     */
    private LockKeyUpdateProcess process;


    /**
     * Instances are created only through execute. The size is set before center() so that
     * centering uses the 600x400 bounds.
     */
    private LockKeyUpdateProcessDialog() {
        super(MainWindow.get(), "");
        setResizable(false);
        setSize(600, 400);
        center();
        // Because the dialog is application modal, setVisible(true) in execute blocks until
        // dispose is called.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setLayout(new GridBagLayout());

        pane = new JTextPane();
        pane.setEditable(false);

        // Both styles have no parent style and differ only in foreground color.
        Style style = null;
        style = pane.addStyle(REGULAR_MESSAGE_STYLE, null);
        StyleConstants.setForeground(style, ColorHandler.ForegroundColor.THEME_FONT.getColor());
        style = pane.addStyle(ERROR_MESSAGE_STYLE, null);
        StyleConstants.setForeground(style, ColorHandler.ForegroundColor.ERROR.getColor());

        scroll = new JScrollPane(pane);

        button = new JButton(INTERRUPT);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // While the label is INTERRUPT, a click interrupts the process; after an end event
                // has changed the label to OK, a click closes the dialog.
                if (INTERRUPT.equals(button.getText())) {
                    if (process == null) return;
                    process.interrupt();
                    // The label stays INTERRUPT here and changes only when the process reports the
                    // interrupted event back to onLockKeyEvent.
                    process = null;
                } else if (OK.equals(button.getText())) {
                    dispose();
                }
            }
        });

        // The log area takes all spare space, and the button keeps its preferred size in the row
        // below it.
        add(scroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(button, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

        // Closing through the window frame also interrupts a process that is still running, in the
        // same way as the button does.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (process == null) return;
                process.interrupt();
                process = null;
            }
        });

    }


    /**
     * Returns only after the user has dismissed the dialog, and then announces a key status change
     * for emp whether the process finished or was interrupted.
     */
    public static void execute(int emp) {
        LockKeyUpdateProcessDialog dialog = new LockKeyUpdateProcessDialog();
        LockKeyUpdateProcess process = LockKeyManager.get().getEmpKeyUpdateProcess(emp);
        dialog.setAndStartActualizationProcess(process);
        dialog.setVisible(true);
        List<Integer> empIds = new ArrayList<>();
        empIds.add(emp);
        // The single-element id list is carried as an event parameter, so the manager's listeners
        // learn which employee's key status changed.
        LockKeyEvent event = new LockKeyEvent("personal_key_status_change_event");
        event.setParameter("personal_key_status_change_event_emp_ids", empIds);
        LockKeyManager.get().onLockKeyEvent(event);
    }

    /**
     * The field is assigned before start so that the interrupt handlers can already see the
     * process if events arrive while it is starting.
     */
    private void setAndStartActualizationProcess(LockKeyUpdateProcess process) {
        this.process = process;
        this.process.start(this);
    }

    /**
     * Each message is appended as its own line; a newline prefix is added only when the log
     * already has text, so an empty log given "A" holds "A", and a following "B" makes it "A\nB".
     */
    @Override
    public void onLockKeyEvent(LockKeyEvent event) {
        DebugTrace.trace("called. event=[" + event.toString() + "]");
        String code = event.getCode();
        try {
            // Only the done and interrupted events change the button to OK, which ends the
            // interrupt phase of the dialog.
            if ("update_process_done_event".equals(code)) {
                DebugTrace.trace("got UPDATE_PROCESS_DONE_EVENT. going to add PROCESS_DONE line lo log and set button text to OK");
                StyledDocument doc = pane.getStyledDocument();
                Style style = pane.getStyle(REGULAR_MESSAGE_STYLE);
                String s = (doc.getLength() == 0) ? "" : "\n";
                s += PROCESS_DONE;
                doc.insertString(doc.getLength(), s, style);
                button.setText(OK);
            } else if ("update_process_interrupted_event".equals(code)) {
                DebugTrace.trace("got UPDATE_PROCESS_INTERRUPTED_EVENT. going to add PROCESS_INTERRUPTED line lo log and set button text to OK");
                StyledDocument doc = pane.getStyledDocument();
                Style style = pane.getStyle(ERROR_MESSAGE_STYLE);
                String s = (doc.getLength() == 0) ? "" : "\n";
                s += PROCESS_INTERRUPTED;
                doc.insertString(doc.getLength(), s, style);
                button.setText(OK);
            } else if ("update_task_regular_message_event".equals(code)) {
                DebugTrace.trace("got UPDATE_TASK_REGULAR_MESSAGE_EVENT. going to add regular message lo log");
                String message = (String)event.getParameter("update_task_regular_message_event_message");
                // An event without a message string is dropped after a trace, and nothing is
                // appended to the log.
                if (message == null) { DebugTrace.trace("going to exit due to corrupted event payload"); return; }
                DebugTrace.trace("message=[" + message + "]");
                StyledDocument doc = pane.getStyledDocument();
                Style style = pane.getStyle(REGULAR_MESSAGE_STYLE);
                String s = (doc.getLength() == 0) ? "" : "\n";
                s += message;
                doc.insertString(doc.getLength(), s, style);
            } else if ("update_task_error_message_event".equals(code)) {
                DebugTrace.trace("got UPDATE_TASK_ERROR_MESSAGE_EVENT. going to add error message lo log");
                String message = (String)event.getParameter("update_task_error_message_event_message");
                if (message == null) { DebugTrace.trace("going to exit due to corrupted event payload"); return; }
                DebugTrace.trace("message=[" + message + "]");
                StyledDocument doc = pane.getStyledDocument();
                Style style = pane.getStyle(ERROR_MESSAGE_STYLE);
                String s = (doc.getLength() == 0) ? "" : "\n";
                s += message;
                doc.insertString(doc.getLength(), s, style);
            } else {
                DebugTrace.trace("going to ignore event due to unexpected code");
            }
        } catch (BadLocationException e) {
            DebugTrace.trace(e);
            Common.logException(e);
        }
    }

}
