/*
 * Provides a developer dialog for the server's MQTT gateway. It sends subscribe and unsubscribe
 * commands as async messages and publishes a payload on a topic through a request that waits for a
 * reply. Incoming topic data is appended to a text area. Payloads come either from the hex field,
 * decoded in onPubHex, or from the text field, converted by Common.strToBytes. Both go through
 * publish, which encodes topic, length and bytes in that order. The async listener registered in
 * the constructor reads the same topic, length and bytes layout back in onIncomingDataAsync.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class VzorMqttDialog extends TCDialog {
    JTextField patternField;
    JTextField topicField;
    JTextField dataHexField;
    JTextField dataTxtField;
    JTextArea incomingField;

    private VzorMqttDialog(JDialog parent) {
        super(parent, "Vzor MQTT");
        setResizable(false);
        // With a null layout every component below is positioned by explicit setBounds inside the
        // 580x440 window.
        setLayout(null);
        // The dialog is disposed when closed; each call to execute builds a new one.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        JLabel subLabel = new JLabel("Subscription");
        add(subLabel);
        subLabel.setBounds(20, 20, 500, 20);

        JLabel patternLabel = new JLabel("Pattern:");
        add(patternLabel);
        patternLabel.setBounds(20, 40, 200, 20);

        // The pattern field starts filled with "#", so pressing subscribe without editing sends
        // that pattern.
        patternField = new TextFieldWithContextMenu("#");
        add(patternField);
        patternField.setBounds(220, 40, 200, 20);

        JButton subButton = new JButton("subscribe");
        add(subButton);
        subButton.setBounds(420, 40, 150, 20);
        subButton.addActionListener(e -> onSubscribe());

        JButton unsubButton = new JButton("unsubscribe all");
        add(unsubButton);
        unsubButton.setBounds(420, 60, 150, 20);
        unsubButton.addActionListener(e -> onUnsubscribe());

        JLabel pubLabel = new JLabel("Publish");
        add(pubLabel);
        pubLabel.setBounds(20, 90, 500, 20);

        JLabel topicLabel = new JLabel("Topic:");
        add(topicLabel);
        topicLabel.setBounds(20, 110, 200, 20);

        topicField = new TextFieldWithContextMenu("");
        add(topicField);
        topicField.setBounds(220, 110, 200, 20);

        JLabel dataHexLabel = new JLabel("Data HEX:");
        add(dataHexLabel);
        dataHexLabel.setBounds(20, 130, 200, 20);

        dataHexField = new TextFieldWithContextMenu("");
        add(dataHexField);
        dataHexField.setBounds(220, 130, 200, 20);

        JButton pubHexButton = new JButton("publish");
        add(pubHexButton);
        pubHexButton.setBounds(420, 130, 150, 20);
        pubHexButton.addActionListener(e -> onPubHex());

        JLabel dataTxtLabel = new JLabel("Data Text:");
        add(dataTxtLabel);
        dataTxtLabel.setBounds(20, 150, 200, 20);

        dataTxtField = new TextFieldWithContextMenu("");
        add(dataTxtField);
        dataTxtField.setBounds(220, 150, 200, 20);

        JButton pubTxtButton = new JButton("publish");
        add(pubTxtButton);
        pubTxtButton.setBounds(420, 150, 150, 20);
        pubTxtButton.addActionListener(e -> onPubTxt());

        JLabel incomingLabel = new JLabel("Incoming data");
        add(incomingLabel);
        incomingLabel.setBounds(20, 180, 500, 20);

        incomingField = new TextAreaWithContextMenu();
        JScrollPane incomingScroll = new JScrollPane(incomingField);
        add(incomingScroll);
        incomingScroll.setBounds(20, 200, 550, 200);

        setSize(580, 440);
        center();

        // Each incoming-data async message from the server is passed to onIncomingDataAsync on
        // this dialog instance.
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_VZORMQTT_INCOMINGDATA, m -> onIncomingDataAsync(m));
    }

    public static void execute(JDialog parent) {
        VzorMqttDialog x = new VzorMqttDialog(parent);
        x.setVisible(true);
    }

    /**
     * Sends action 1 followed by the pattern. No reply is expected, so success is not confirmed
     * here. An encoding EndOfBufferException is logged and shown to the user.
     */
    private void onSubscribe() {
        try {
            Message m = new Message();
            m.putAsyncHeader(ServerProtocol.GATE_ASYNC_VZORMQTT_SUBSCRIPTION);
            m.putInt(1); // action: subscribe
            m.putStr(patternField.getText());
            Server.get().sendAsync(m);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
            Common.error(this, "Failed to encode/decode message");
        }
    }

    /**
     * Sends action 0 with no pattern string, unlike subscribe.
     */
    private void onUnsubscribe() {
        try {
            Message m = new Message();
            m.putAsyncHeader(ServerProtocol.GATE_ASYNC_VZORMQTT_SUBSCRIPTION);
            m.putInt(0); // action: unsubscribe
            Server.get().sendAsync(m);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
            Common.error(this, "Failed to encode/decode message");
        }
    }

    /**
     * Encodes the topic, the payload length and the raw bytes, then waits for a reply with a
     * timeout argument of 1000. A null reply is reported as a timeout. Otherwise the reply's first
     * int is a result code: 0 is shown as OK, and any other value, such as 3, is shown as "Error:
     * 3". A reply too short to hold an int ends up in the EndOfBufferException handler.
     */
    private void publish(byte[] data) {
        try {
            Message m = new Message();
            m.putRequestHeader(ServerProtocol.GATE_VZORMQTT_PUB_REQUEST);
            m.putStr(topicField.getText());
            // The length goes before the bytes so the reader can pass it to extractBin, as
            // onIncomingDataAsync does for incoming data.
            m.putInt(data.length);
            m.putBin(data);
            Message reply = ServerRequestor.request(m, 1000);
            if (reply == null) {
                Common.error(this, "Reply has timed out ");
            } else {
                int result = reply.extractInt();
                if (result == 0) {
                    Common.info(this, "OK");
                } else {
                    Common.info(this, "Error: " + result);
                }
            }
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
            Common.error(this, "Failed to encode/decode message");
        }
    }

    private void onPubHex() {
        // Spaces are removed first, so "0a 1F" becomes "0a1F" and decodes to the two bytes 0x0A
        // and 0x1F.
        String s = dataHexField.getText().replace(" ", "");
        byte[] b = null;
        try {
            // An odd number of digits leaves b null and the input is rejected. An empty field has
            // even length, so it gives a zero-length payload that is still published.
            if ((s.length() % 2) == 0) {
                b = new byte[s.length() / 2];
                for (int i = 0; i < s.length() / 2; i++) {
                    // Each pair of digits is parsed in base 16 and narrowed to a byte, so "ff"
                    // gives 255 stored as -1.
                    b[i] = (byte) Integer.parseInt(s.substring( 2 * i, 2 * i + 2 ), 16);
                }                
            }
        } catch (Exception e) {
            // invalid hex digits: reject the whole input
            b = null;
        }
        if (b == null) {
            Common.error(this, "Data HEX field should contain valid hex string");
        } else {
            publish(b);
        }
    }

    private void onPubTxt() {
        // The text is converted with Common.strToBytes and published as it is, with none of the
        // checks the hex path makes.
        publish(Common.strToBytes(dataTxtField.getText()));
    }

    /**
     * Reads the topic, the length and that many bytes, then appends a new line of the form "topic:
     * hex" to the incoming area. For example, topic a/b with bytes 0x01 0x02 adds a line with a/b
     * and the hex of those two bytes. Because each entry starts with a newline, the text begins
     * with an empty line. Any decode failure shows an error and appends nothing.
     */
    public void onIncomingDataAsync(Message m) {
        try {
            String topic = m.extractStr();
            int len = m.extractInt();
            byte[] data = m.extractBin(len);
            incomingField.setText(incomingField.getText() + "\n" + topic + ": " + Common.binToHexRaw(data));
        } catch (Exception e) {
            Common.error(this, "Failed to encode/decode message");
        }
    }
}
