/*
 * Tests cancelling an outstanding server request. Send request issues a GATE_TESTLONG_REQUEST with
 * this dialog as reply listener and puts its transaction id into the text field. Cancel request
 * parses that field and asks Server to cancel the request with that id. Each step, exception and
 * listener callback is appended to the log area, and each execute call opens a new, independent
 * dialog.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class RequestCancelDialog extends TCDialog implements ServerReplyListener
{
    private JTextField tridField;
    private JTextArea logArea;

    protected RequestCancelDialog(JDialog xOwner)
    {
        super(xOwner, "Request cancel test");
        setSize(800, 600);
        setResizable(true);
        center();
        setLayout(null);

        JButton xSendRequestButton = new JButton("Send request");
        add(xSendRequestButton);
        xSendRequestButton.setBounds(10, 20, 200, 20);
        xSendRequestButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent xEvent)
            {
                onSendRequestClick();
            }
        });

        JButton xCancelRequestButton = new JButton("Cancel request");
        add(xCancelRequestButton);
        xCancelRequestButton.setBounds(10, 50, 200, 20);
        xCancelRequestButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent xEvent)
            {
                onCancelRequestClick();
            }
        });

        JLabel xTridLabel = new JLabel("with trid:");
        add(xTridLabel);
        xTridLabel.setBounds(220, 50, 100, 20);

        tridField = new TextFieldWithContextMenu();
        add(tridField);
        tridField.setBounds(320, 50, 100, 20);

        logArea = new TextAreaWithContextMenu();
        add(logArea);
        logArea.setBounds(10, 80, 400, 100);
        // Read-only for the user; only log writes to it.
        logArea.setEditable(false);
        logArea.setBorder(new LineBorder(Color.BLACK));
    }

    public static void execute(JDialog xOwner)
    {
        RequestCancelDialog xInstance = new RequestCancelDialog(xOwner);
        xInstance.setVisible(true);
    }

    private void log(String s)
    {
        // Appends by rebuilding the whole text, so each call copies the full log so far.
        logArea.setText(logArea.getText() + s + "\n");
    }

    private void onSendRequestClick()
    {
        try
        {
            Message xMessage = new Message();
            xMessage.putRequestHeader(ServerProtocol.GATE_TESTLONG_REQUEST);
            // NO_TIMEOUT is passed. The transaction id is read only after sendRequest, once
            // the request has gone out.
            Server.get().sendRequest(xMessage, Server.NO_TIMEOUT, this);
            int trid = xMessage.getTrId();
            log("Request has been sent, trid=" + trid);
            // Pre-fills the cancel field with the latest trid; the user may edit it to cancel a
            // different request.
            tridField.setText(Integer.toString(trid));
        }
        catch(Exception e)
        {
            log("Exception in onSendRequestClick(): " + e);
        }
    }

    private void onCancelRequestClick()
    {
        try
        {
            // Trims before parsing. An empty or non-numeric field throws, the exception is logged,
            // and no cancel is sent.
            int trid = Integer.parseInt(tridField.getText().trim());
            Server.get().cancelRequest(trid);
            // Logged as soon as cancelRequest returns without throwing; whether the server acted
            // on it is not checked here.
            log("Request has been canceled, trid=" + trid);
        }
        catch(Exception e)
        {
            log("Exception in onCancelRequestClick(): " + e);
        }
    }

    @Override public void onReplyReceived(Message xMessage)
    {
        // Logging the trid lets the user see whether a request still answered after it was
        // cancelled.
        log("ServerReplyListener: Got reply, trid=" + xMessage.getTrId());
    }

    @Override public void onReplyTimedout()
    {
        log("ServerReplyListener: Reply timed out");
    }
}
