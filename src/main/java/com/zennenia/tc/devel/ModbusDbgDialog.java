package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Developer dialog that sends a Modbus debug command for a device to the server (request
 * GATE_MODBUSDBGCOMMAND: device id, command text) and logs the reply (result code, answer text).
 */
public class ModbusDbgDialog extends TCDialog {
    /**
     * Starts at 0; the text has to parse as an int each time Send is pressed.
     */
    private final JTextField devIdField = new JTextField("0", 6);
    private final JTextField commandField = new JTextField(40);
    private final JTextArea logArea = new TextAreaWithContextMenu();

    private ModbusDbgDialog(Window owner) {
        super(owner, "ModbusDbg");
        setSize(700, 500);
        setResizable(true);
        setLayout(new BorderLayout());
        JPanel commandPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        commandPanel.add(new JLabel("Device id:"));
        commandPanel.add(devIdField);
        commandPanel.add(new JLabel("Command:"));
        commandPanel.add(commandField);
        JButton sendButton = new JButton("Send");
        sendButton.addActionListener(e -> sendCommand());
        commandPanel.add(sendButton);
        add(commandPanel, BorderLayout.NORTH);
        logArea.setEditable(false);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        center();
    }

    public static void execute(Window owner) {
        new ModbusDbgDialog(owner).setVisible(true);
    }

    private void sendCommand() {
        try {
            Message request = new Message();
            request.putRequestHeader(ServerProtocol.GATE_MODBUSDBGCOMMAND_REQUEST);
            // Non-numeric text throws here, before the command is logged or sent, and ends as the
            // error line below.
            request.putInt(Integer.parseInt(devIdField.getText().trim()));
            request.putStr(commandField.getText());
            logArea.append("> " + commandField.getText() + "\n");
            // Waits inside the button handler for up to 10000 ms; null means no reply came in that
            // time.
            Message reply = ServerRequestor.request(request, 10000);
            if (reply == null) {
                logArea.append("reply timed out\n");
                return;
            }
            // The reply is read in its layout order: result code first, then the answer text.
            int result = reply.extractInt();
            logArea.append("< result=" + result + " " + reply.extractStr() + "\n");
        } catch (Exception e) {
            Common.logException(e);
            logArea.append("error: " + e + "\n");
        }
    }
}
