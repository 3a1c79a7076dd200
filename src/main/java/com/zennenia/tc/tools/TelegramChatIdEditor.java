/*
 * A panel for editing the Telegram chat id of one entity, made of a text field, a help button, and
 * a button that asks the server for a URL and copies it to the system clipboard. Every insert into
 * or removal from the field's text fires the Notifier listeners. While the panel sits in a
 * component hierarchy it also listens for server chat-id updates and writes the received id into
 * the field when the update concerns the current entity. The URL button works only after setEntity
 * has given a non-null type and a positive id, and only while the field is editable.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TelegramChatIdEditor extends JPanel implements AncestorListener, ServerAsyncListener, Notifier {
    private RestrictedField textField;
    private HelpButton helpButton;
    private JButton urlButton;
    /**
     * A null type and an id below 1 mean no entity. The URL button then stays disabled, and no
     * incoming update can match, because String.equals with a null argument is false.
     */
    private String entityType = null;
    private int entityId = -1;

    public TelegramChatIdEditor() {
        setLayout(null);

        textField = new RestrictedField(1000);
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(final DocumentEvent xEvent) {
            }

            @Override
            public void insertUpdate(final DocumentEvent xEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(final DocumentEvent xEvent) {
                notifyNotifierListeners();
            }
        });
        textField.addBackgroundStateRenderer();
        add(textField);

        helpButton = new HelpButton(Common.getStr("HelpButton.TelegramChatId"));
        add(helpButton);

        urlButton = new JButton(Common.createImageIcon("icon-open-img.gif"));
        urlButton.setToolTipText(Common.getStr("HelpButton.TelegramChatIdUrlTooltip"));
        urlButton.setFocusPainted(false);
        urlButton.setContentAreaFilled(false);
        urlButton.setBorderPainted(false);
        add(urlButton);

        urlButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent xEvent) {
                onUrlButtonClick();
            }
        });

        // Starts with no entity, so setEnabled(true) below leaves the URL button disabled until
        // setEntity supplies one.
        setEntity(null, -1);
        setFieldWidth(100);
        setEnabled(true);
        setText("");

        addAncestorListener(this);
    }

    /**
     * Set entity type and id.
     */
    public void setEntity(final String eType, final int eId) {
        entityType = eType;
        entityId = eId;
        // setEnabled and setEditable reapply this entity check, so the button follows whichever of
        // the three was called last.
        urlButton.setEnabled(textField.isEditable() && entityType != null && entityId > 0);
    }

    public void setFieldWidth(final int w) {
        // Lays the parts out in one 20-pixel row: the field takes width w and the two buttons
        // follow it. With w = 100 the help button sits at x 100 and the URL button at x 120, 140
        // pixels in all.
        textField.setBounds(0, 0, w, 20);
        helpButton.setBounds(w, 0, 20, 20);
        urlButton.setBounds(w + 20, 0, 20, 20);
    }

    @Override
    public void setEnabled(final boolean xEnabled) {
        textField.setEditable(xEnabled);
        textField.setEnabled(xEnabled);
        urlButton.setEnabled(xEnabled && entityType != null && entityId > 0);
    }

    public void setEditable(final boolean xEditable) {
        textField.setEditable(xEditable);
        urlButton.setEnabled(xEditable && entityType != null && entityId > 0);
    }

    public void setText(final String xText) {
        textField.setText(xText);
    }

    public String getText() {
        return textField.getText();
    }

    private void onUrlButtonClick() {
        // Same entity check as the enable rule, so a click with no entity sends nothing.
        if (entityType == null || entityId < 1) {
            return;
        }

        // do not send any request if bot is not configured and/or we are not connected
        final String botName = Globals.get().getString("TELEGRAM_BOTNAME");
        final String botToken = Globals.get().getString("TELEGRAM_BOTTOKEN");
        // An empty bot name or token only shows an info message, and no request goes out.
        if (botName.length() < 1 || botToken.length() < 1) {
            Common.info(this, Common.getStr("HelpButton.TelegramChatIdUrlTooltip.firstSetupBot"));
            return;
        }
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }

        // send request
        final Message req = new Message();
        // The request body is the entity type string followed by its int id.
        try {
            req.putRequestHeader(ServerProtocol.GATE_TELEGRAM_GCID_REQUEST);
            req.putStr(entityType);
            req.putInt(entityId);
        } catch (final Exception x) {
            Common.fatalError(this, x.toString());
        }

        // process reply: copy the received url to the clipboard
        Server.get().sendRequest(req, 1000, new ServerReplyListener() {
            @Override
            public void onReplyReceived(final Message xMessage) {
                String url;
                try {
                    url = xMessage.extractStr();

                    final Clipboard xCb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    final StringSelection xSel = new StringSelection(url);
                    xCb.setContents(xSel, null);
                } catch (final Exception x) {
                    return;
                }
                Common.info(TelegramChatIdEditor.this, Common.getStr("HelpButton.TelegramChatIdUrlTooltip.done"));
            }

            @Override
            public void onReplyTimedout() {
            }
        });
    }

    @Override
    public void ancestorAdded(final AncestorEvent event) {
        // Subscribes when the panel or an ancestor is added, and ancestorRemoved unsubscribes, so
        // a panel taken out of the hierarchy stops receiving chat-id updates.
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_TELEGRAM_GCID_UPD, this);
    }

    @Override
    public void ancestorRemoved(final AncestorEvent event) {
        Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_TELEGRAM_GCID_UPD, this);
    }

    @Override
    public void ancestorMoved(final AncestorEvent event) {
    }

    @Override
    public void onAsyncReceived(final Message msg) {
        String rcvEntityType;
        int rcvEntityId;
        String rcvChatId;

        // The update layout is entity type string, entity id int, then chat id string. A message
        // that cannot be read that way is dropped.
        try {
            rcvEntityType = msg.extractStr();
            rcvEntityId = msg.extractInt();
            rcvChatId = msg.extractStr();
        } catch (final Exception x) {
            return;
        }

        // The update applies only to this panel's entity and only while the field is editable.
        // setText goes through the document, so the Notifier listeners hear the server's change as
        // well.
        if (rcvEntityType.equals(entityType) && rcvEntityId == entityId && textField.isEditable()) {
            textField.setText(rcvChatId);
        }
    }
}
