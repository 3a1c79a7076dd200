/*
 * Shows a QR code image built from a key for one employee in a standalone window, and lets the
 * user copy that image to the system clipboard. The constructor chains an audit point under the
 * button that opened the window, renders the image once in initUI, and sizes the window from the
 * laid-out content. The copy button writes an audit record linked to empId in a database
 * transaction. If image generation yields null, the constructor shows an error and throws, so no
 * frame is returned.
 */
package com.zennenia.tc.qr;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.guestmngtab.qrcode.ImageSelection;
import com.zennenia.tc.guestmngtab.qrcode.QrCodeGenerator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jspecify.annotations.NonNull;

public class QrCodeFrame extends JFrame {
    public static final String LOCALE_TITLE = "QrCodeFrame.Title";
    public static final String LOCALE_COPY = "GuestMngTab.Buttons.QRcode.copy";
    /**
     * Employee id used both to look up the personal data record named in the audit and as the
     * audit object link.
     */
    private final int empId;
    private JLabel qrCodeLabel;
    private final byte[] qrCodeData;
    /**
     * Parent of the copy button's audit point, so copy records nest under this window and, through
     * it, under the opening button.
     */
    private final @NonNull AuditPoint auditPoint;

    public QrCodeFrame(@NonNull AuditPoint dialogButtonAuditPoint, int empId, byte[] key) {
        // requireNonNull makes a null parent point fail here with NullPointerException, before any
        // window state is set.
        this.auditPoint = AuditPoint.createNonNull(AuditPointType.MODAL, LOCALE_TITLE, Objects.requireNonNull(dialogButtonAuditPoint));
        this.empId = empId;
        qrCodeData = key;
        setTitle(Common.getStr(LOCALE_TITLE));
        setIconImage(Common.createImageIcon("icon-main.gif").getImage());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        initUI();
        // Must run after initUI because the preferred size comes from the components it adds. The
        // fixed 300 by 300 label plus the 50 pixel gap set the smallest window.
        setMinimumSize(getPreferredSize());
        setSize(getPreferredSize());
        setLocationRelativeTo(MainWindow.get());
    }

    private void initUI() {
        JPanel qrCodePanel = new JPanel(new GridBagLayout());
        qrCodeLabel = new JLabel();
        Dimension qrIconSize = new Dimension(300, 300);
        qrCodeLabel.setMaximumSize(qrIconSize);
        qrCodeLabel.setPreferredSize(qrIconSize);
        qrCodeLabel.setMinimumSize(qrIconSize);
        qrCodeLabel.setHorizontalAlignment(JLabel.CENTER);
        BufferedImage qrImage = generateQrCodeImage(qrCodeData);
        if (qrImage != null) {
            qrCodeLabel.setIcon(new ImageIcon(qrImage));
            qrCodePanel.add(qrCodeLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 50, 0), 0, 0));
            add(qrCodePanel, BorderLayout.CENTER);

            JPanel qrButtonPanel = new JPanel(new GridBagLayout());
            JButton copyQrInBufferButton = new JButton(Common.getStr(LOCALE_COPY));

            copyQrInBufferButton.addActionListener(this::copyQrToClipboard);
            qrButtonPanel.add(copyQrInBufferButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            add(qrButtonPanel, BorderLayout.SOUTH);
        } else {
            Common.errorNoOwner(Common.getStr("GuestMngTab.addRecord.Error.QR"));
            // Throwing from initUI aborts the constructor, so the caller gets an exception after
            // the error message rather than an empty window.
            throw new RuntimeException("Generation Failed!");
        }
    }

    private BufferedImage generateQrCodeImage(byte[] code) {
        return QrCodeGenerator.generateQrCodeImage(code);
    }

    private void copyQrToClipboard(ActionEvent action) {
        AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_COPY, auditPoint);
        Icon icon = qrCodeLabel.getIcon();
        // The icon is set only when generation succeeds, and otherwise the constructor throws, so
        // this check passes for every constructed frame.
        if (icon instanceof ImageIcon) {
            Image image = ((ImageIcon) icon).getImage();
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable transferable = new ImageSelection(image);
            // A null owner means no callback fires when another application later takes the
            // clipboard.
            clipboard.setContents(transferable, null);

            // The audit runs after the clipboard is set, so a database failure below leaves the
            // copy in place and is only logged.
            PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
            var description = AuditDescription.of(AuditAction.EMP_QR_KEY_COPY, item.name);
            var object = AuditObject.of(item);
            var auditLog = AuditLog.builder(ap, description).firstObject(object).objLink(empId).build();
            // try-with-resources closes the transaction on every path. commit is reached only if
            // audit succeeded, and an SQLException from either call skips the commit and is
            // logged.
            try (var transaction = new SyncTransaction()) {
                transaction.audit(auditLog);
                transaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
            }
        }
    }
}
