/*
 * Developer test dialog for the server's external-event messages: each of the three buttons sends
 * one message over the shared Server connection, and every outcome is appended as a line to the
 * scrolling log. Enumeration is a blocking request/reply with a timeout, while subscribe and
 * unsubscribe are one-way async messages that get no reply. The constructor registers the dialog
 * as a listener for ext-event notifications, so onAsyncReceived logs each event pushed by the
 * server. Each button handler first checks DevelFrame.checkDcConnection and does nothing when it
 * fails.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Implements ServerAsyncListener so the Server can hand it the notifications registered for at the
 * end of the constructor.
 */
public class Dialog1 extends TCDialog implements ServerAsyncListener
{
    JButton enumExtEventsButton, subscribeButton, unsubscribeButton;
    JScrollPane textScroll;
    JTextArea textField;

    public Dialog1(JDialog owner)
    {
        super(owner, "ExtEvent test");

        setSize(800, 600);
        center();
        // With a null layout every component is placed by setBounds: the three 20-pixel buttons
        // sit at y=10, 30 and 50, so the log area starts at y=70 right below them.
        setLayout(null);

        enumExtEventsButton = new JButton("send enum-ext-events request");
        add(enumExtEventsButton);
        enumExtEventsButton.setBounds(10, 10, 400, 20);
        enumExtEventsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onEnumExtEvents();
            }
        });
        subscribeButton = new JButton("send subscribe-to-ext-events request");
        add(subscribeButton);
        subscribeButton.setBounds(10, 30, 400, 20);
        subscribeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onSubscribe();
            }
        });

        unsubscribeButton = new JButton("send unsubscribe-from-ext-events request");
        add(unsubscribeButton);
        unsubscribeButton.setBounds(10, 50, 400, 20);
        unsubscribeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onUnsubscribe();
            }
        });

        textField = new TextAreaWithContextMenu();
        textScroll = new JScrollPane(textField);
        add(textScroll);
        textScroll.setBounds(10, 70, 600, 400);

        // 128 - ext-event notifications from the server
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_EXTEVENT, this);
    }

    /**
     * Each call builds a new dialog, and each new dialog registers itself as a further listener in
     * its constructor.
     */
    public static void execute(JDialog owner)
    {
        Dialog1 x = new Dialog1(owner);
        x.setVisible(true);
    }

    private void addLog(String s)
    {
        // Rebuilds the whole text on every call, adding s plus a newline, so each call gives one
        // log line.
        textField.setText(textField.getText() + s + "\n");
    }

    /**
     * Treats null, any length other than 16, and sixteen zero bytes alike as empty; a short array
     * read from a reply therefore also ends the enumeration loop.
     */
    private boolean isEmptyUUID(byte[] b)
    {
        if (b == null)
            return true;
        if (b.length != 16)
            return true;
        for (int i = 0; i < b.length; i++)
            if (b[i] != 0)
                return false;
        return true;
    }

    private String formatUUID(byte[] b)
    {
        if (isEmptyUUID(b))
            return "(empty)";
        // Writes the 16 bytes as 32 uppercase hex digits with a dash after bytes 3, 5, 9 and 13,
        // giving the 8-4-4-4-12 grouping and 36 characters in all.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 16; i++)
        {
            // Masking turns the signed byte into 0..255, so the byte 0xAB (-85 as a Java byte)
            // prints as "AB" instead of a sign-extended value.
            int x = b[i] & 0xFF;
            sb.append(String.format("%02X", x));
            if (i == 3 || i == 5 || i == 9 || i == 13)
                sb.append("-");
        }
        return sb.toString();
    }

    private void onEnumExtEvents()
    {
        if (!DevelFrame.checkDcConnection())
            return;

        Message xMessage = null;
        try
        {
            xMessage = new Message();
            xMessage.putRequestHeader(ServerProtocol.GATE_ENUMEXTEVENTS_REQUEST);
            // The request body is one int written after the header.
            xMessage.putInt(1);
        }
        catch (Exception xE)
        {
            Common.fatalError(this, xE.toString());
        }

        // Blocks until a reply arrives or the 2000 timeout passes; a null result is logged as no
        // reply.
        Message replyMessage = ServerRequestor.request(xMessage, 2000);
        if (replyMessage == null)
        {
            addLog("enum-ext-events request: no reply");
            return;
        }

        try
        {
            // The reply begins with a status code; only 0 goes on to the event list, and any other
            // code is logged and ends the handler.
            int code = replyMessage.extractInt();
            addLog("enum-ext-events: got reply, code: " + code);
            if (code != 0)
                return;

            // the list of events ends with an empty uuid
            while (true)
            {
                // Each entry is a 16-byte uuid followed by a string name; the terminating uuid has
                // no name after it, so the loop stops before reading one.
                byte[] uuid = replyMessage.extractBin(16);
                if (isEmptyUUID(uuid))
                    break;
                String name = replyMessage.extractStr();
                addLog("enum-ext-events: event uuid=" + formatUUID(uuid) + ", name=\"" + name + "\"");
            }
        }
        catch (Exception xE)
        {
            Common.fatalError(this, xE.toString());
        }
    }

    private void onSubscribe()
    {
        if (!DevelFrame.checkDcConnection())
            return;

        Message xMessage = null;
        try
        {
            xMessage = new Message();
            // The message is a header only, with no body, and sendAsync does not wait for any
            // answer.
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SUBEXTEVENTS);
            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE)
        {
            Common.fatalError(this, xE.toString());
        }

        addLog("subscribe-to-ext-events async sent");
    }

    private void onUnsubscribe()
    {
        if (!DevelFrame.checkDcConnection())
            return;

        Message xMessage = null;
        try
        {
            xMessage = new Message();
            // Mirrors onSubscribe, differing only in the async message code.
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_UNSUBEXTEVENTS);
            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE)
        {
            Common.fatalError(this, xE.toString());
        }

        addLog("unsubscribe-from-ext-events async sent");
    }

    // Получаем асинхронные сообщения от сервера о внешних событиях.

    @Override
    public void onAsyncReceived(Message message)
    {
        try
        {
            // Each notification is read as one 16-byte event uuid; any bytes after it are not
            // read.
            byte[] uuid = message.extractBin(16);
            addLog("ext-event received: event uuid=" + formatUUID(uuid));
        }
        catch (Exception xE)
        {
            Common.fatalError(this, xE.toString());
        }
    }

}
