package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.tools.EmpNotifications;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks for a message and sends it as a notification to every employee of the given set (the
 * departments in the set are skipped); each sent message is written to the audit log.
 */
public class SendNotificationDialog extends TCDialog {

    private final AuditPoint auditPoint;
    private final List<PersonalDataItem> emps = new ArrayList<>();
    private final JTextArea textArea = new JTextArea(6, 40);
    private final JButton sendButton = new JButton(Common.getStr("PersonalTab.SendNotification.Send"));

    /**
     * Ids that are not found or that are not employees are skipped. The recipient label shows the
     * count that remains.
     */
    private SendNotificationDialog(AuditPoint auditPoint, JFrame owner, Set<Integer> ids) {
        super(owner, Common.getStr("PersonalTab.sendSms"));
        this.auditPoint = auditPoint;
        for (int id : ids) {
            PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
            if (item != null && item.isEmp()) {
                emps.add(item);
            }
        }

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JLabel(Common.getStr("PersonalTab.SendNotification.Recipients", String.valueOf(emps.size()))),
                BorderLayout.NORTH);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        content.add(new JScrollPane(textArea), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        buttons.add(sendButton);
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);

        // With no employee among the ids, Send stays disabled.
        sendButton.setEnabled(!emps.isEmpty());
        sendButton.addActionListener(e -> onSendClick());
        cancelButton.addActionListener(e -> dispose());
        pack();
        center();
    }

    private void onSendClick() {
        // The text is trimmed, so text made only of whitespace gets the warning and nothing is
        // sent.
        String text = textArea.getText().trim();
        if (text.isEmpty()) {
            Common.warning(this, Common.getStr("PersonalTab.SendNotification.EmptyText"));
            return;
        }
        List<PersonalDataItem> sent = new ArrayList<>();
        try {
            // Sends go in order, and the first SendException stops the loop. Later employees are
            // not tried.
            for (PersonalDataItem emp : emps) {
                EmpNotifications.send(emp.id, text);
                sent.add(emp);
            }
        } catch (EmpNotifications.SendException ex) {
            Common.logException(ex);
            Common.error(this, ex.getMessage());
        }
        // The audit records exactly those who received the message, even when a send failed.
        saveAudit(sent, text);
        if (sent.size() == emps.size()) {
            Common.info(this, Common.getStr("PersonalTab.SendNotification.Sent", String.valueOf(sent.size())));
            dispose();
        } else {
            // After a partial failure the dialog stays open with only the unsent employees left.
            // For example, if 5 recipients are chosen and the third fails, 2 are audited and 3
            // remain for the next Send.
            emps.removeAll(sent);
        }
    }

    private void saveAudit(List<PersonalDataItem> sent, String text) {
        if (sent.isEmpty()) {
            return;
        }
        // All entries are written in one transaction, and each sent employee gets its own entry.
        try (SyncTransaction transaction = new SyncTransaction()) {
            for (PersonalDataItem emp : sent) {
                AuditDescription description = AuditDescription.of(AuditAction.EMP_NOTIFICATION_SEND, emp.name, text);
                transaction.audit(AuditLog.builder(auditPoint, description)
                        .firstObject(AuditObject.of(emp))
                        .objLink(emp.id)
                        .build());
            }
            transaction.commit();
        } catch (SQLException ex) {
            // An audit failure is only logged. The user still sees the success message.
            Common.logException(ex);
        }
    }

    public static void execute(AuditPoint auditPoint, JFrame owner, Set<Integer> emps) {
        new SendNotificationDialog(auditPoint, owner, emps).setVisible(true);
    }
}
