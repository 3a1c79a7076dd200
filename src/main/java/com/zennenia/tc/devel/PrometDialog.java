/*
 * Builds a test dialog with fixed positions in which each button sends one GATE_ASYNC_DEBUGPROMET
 * async message to the server, distinguished by a leading sub-command byte. Connect sends 1 with
 * the address and port fields, Send message sends 2, the unlock buttons send 3 with a cell byte
 * from 0 to 5, and Msg 3 - LED sends 4. Every send goes through sendToServer, which skips it
 * silently when the server is disconnected, and no reply is read back. execute keeps a single
 * instance and reuses it on later calls.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PrometDialog extends TCDialog
{
    /**
     * Created lazily by execute and never cleared in this class, so later calls show the same
     * dialog with whatever text was last typed.
     */
    private static PrometDialog instance = null;

    private JTextField ipField;
    private JTextField portField;
    private JTextArea textArea;

    private JButton connectButton;
    private JButton sendMsgButton;

    public PrometDialog()
    {
        super(MainWindow.get(), "Communication with Promet");
        setSize(610, 700);
        setResizable(true);
        setLayout(null);

        JLabel xLoginLabel = new JLabel("IP:");
        xLoginLabel.setBounds(10, 10, 40, 20);
        add(xLoginLabel);

        ipField = new TextFieldWithContextMenu();
        ipField.setBounds(50, 10, 130, 20);
        add(ipField);
        // Pre-filled host that the user can edit; it is read only when Connect is pressed.
        ipField.setText("192.168.0.46");

        JLabel xPortLabel = new JLabel("port:");
        xPortLabel.setBounds(190, 10, 70, 20);
        add(xPortLabel);

        portField = new TextFieldWithContextMenu();
        portField.setBounds(260, 10, 130, 20);
        add(portField);
        // Kept as text and parsed only on Connect, so it must hold a plain integer.
        portField.setText("501");

        JPanel xTextAreaPanel = new JPanel();
        xTextAreaPanel.setBounds(10, 70, 450, 100);
        add(xTextAreaPanel);
        xTextAreaPanel.setLayout(new BorderLayout());

        textArea = new TextAreaWithContextMenu();
        textArea.setLineWrap(true);
        JScrollPane xSP = new JScrollPane(textArea);

        // Sets each scroll step to 16 pixels in both directions.
        xSP.getVerticalScrollBar().setUnitIncrement(16);
        xSP.getHorizontalScrollBar().setUnitIncrement(16);

        xTextAreaPanel.add(xSP, BorderLayout.CENTER);

        connectButton = new JButton("Connect");
        connectButton.setBounds(40, 200, 150, 30);
        add(connectButton);
        connectButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                connect();
            }
        });

        sendMsgButton = new JButton("Send message");
        sendMsgButton.setBounds(40, 280, 150, 30);
        add(sendMsgButton);
        sendMsgButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendMsg1();
            }
        });

        JButton xSendMsg2Button = new JButton("Send msg 2");
        xSendMsg2Button.setBounds(200, 280, 150, 30);
        add(xSendMsg2Button);
        xSendMsg2Button.setEnabled(false);

        JButton xSendMsg3Button = new JButton("Msg 3 - LED");
        xSendMsg3Button.setBounds(360, 280, 150, 30);
        add(xSendMsg3Button);
        xSendMsg3Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendMsg3Led();
            }
        });

        JButton xUnlockDoorButton = new JButton("unlock common door");
        xUnlockDoorButton.setBounds(40, 360, 300, 30);
        add(xUnlockDoorButton);
        xUnlockDoorButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cell byte 0 goes with the common-door label; the cell buttons below send 1 to 5.
                sendMsg2((byte)0);
            }
        });

        JButton xUnlock1Button = new JButton("unlock cell 1");
        xUnlock1Button.setBounds(40, 400, 100, 30);
        add(xUnlock1Button);
        xUnlock1Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendMsg2((byte)1);
            }
        });

        JButton xUnlock2Button = new JButton("unlock cell 2");
        xUnlock2Button.setBounds(150, 400, 100, 30);
        add(xUnlock2Button);
        xUnlock2Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendMsg2((byte)2);
            }
        });

        JButton xUnlock3Button = new JButton("unlock cell 3");
        xUnlock3Button.setBounds(40, 440, 100, 30);
        add(xUnlock3Button);
        xUnlock3Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendMsg2((byte)3);
            }
        });

        JButton xUnlock4Button = new JButton("unlock cell 4");
        xUnlock4Button.setBounds(150, 440, 100, 30);
        add(xUnlock4Button);
        xUnlock4Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendMsg2((byte)4);
            }
        });

        JButton xUnlock5Button = new JButton("unlock cell 5");
        xUnlock5Button.setBounds(260, 440, 100, 30);
        add(xUnlock5Button);
        xUnlock5Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendMsg2((byte)5);
            }
        });
    }

    /**
     * On the first call this creates the dialog; afterwards it only shows and focuses the existing
     * one.
     */
    public static void execute()
    {
        if (instance == null)
            instance = new PrometDialog();

        if (instance != null)
        {
            instance.setVisible(true);
            instance.requestFocus();
        }
    }

    /**
     * Shared sender: it returns without sending or logging while disconnected, and a failure
     * during sending is only logged through Common.logException.
     */
    private void sendToServer(Message xMessage)
    {
        if(Server.get().isConnected() == false) return;

        try
        {
            Server.get().sendAsync(xMessage);
        }
        catch(Exception xE)
        {
            Common.logException("Couldn't send message to server exception: ", xE);
        }
    }

    /**
     * Sub-command 1 carries the host as a string, followed by the port as an int.
     */
    private void connect()
    {
        try
        {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_DEBUGPROMET);
            xMessage.putByte((byte) 1);
            xMessage.putStr(ipField.getText());
            // Integer.parseInt does not trim, so an empty field or a stray space throws
            // NumberFormatException. The trace is printed and nothing is sent.
            xMessage.putInt(Integer.parseInt(portField.getText()));

            sendToServer(xMessage);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            // Errors while building the message are only printed to the error stream; the user
            // sees nothing in the dialog.
            xEOBE.printStackTrace();
        }
        catch (NumberFormatException xNFE)
        {
            xNFE.printStackTrace();
        }
    }

    private void receiveMsg()
    {

    }

    /**
     * Sub-command 2, with no payload after it.
     */
    private void sendMsg1()
    {
        try
        {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_DEBUGPROMET);
            xMessage.putByte((byte) 2);

            sendToServer(xMessage);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            xEOBE.printStackTrace();
        }
        catch (NumberFormatException xNFE)
        {
            xNFE.printStackTrace();
        }
    }

    /**
     * Sub-command 3, followed by the cell byte bound to the pressed button.
     */
    private void sendMsg2(byte iCell)
    {
        try
        {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_DEBUGPROMET);
            xMessage.putByte((byte) 3);
            xMessage.putByte(iCell);

            sendToServer(xMessage);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            xEOBE.printStackTrace();
        }
        catch (NumberFormatException xNFE)
        {
            xNFE.printStackTrace();
        }
    }

    /**
     * Sub-command 4, with no payload after it.
     */
    private void sendMsg3Led()
    {
        try
        {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_DEBUGPROMET);
            xMessage.putByte((byte) 4);

            sendToServer(xMessage);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            xEOBE.printStackTrace();
        }
        catch (NumberFormatException xNFE)
        {
            xNFE.printStackTrace();
        }
    }
}
