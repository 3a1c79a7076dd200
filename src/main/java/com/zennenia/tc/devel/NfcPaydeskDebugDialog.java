/*
 * A developer dialog with two buttons, each of which builds a GATE_NFCTERMINAL_REQUEST message
 * with a fixed payload and sends it through ServerRequestor. The header is written first, then an
 * int selector and an int count, then the data. If encoding throws, the request is not sent: the
 * exception is logged and an error is shown over the dialog.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerRequestor;

import javax.swing.JButton;
import javax.swing.JDialog;

public class NfcPaydeskDebugDialog extends TCDialog {

    public NfcPaydeskDebugDialog(JDialog owner) {
        super(owner, "NfcPaydeskDebugDialog");
        this.setSize(800, 600);
        this.center();
        // With a null layout a button appears only where setBounds places it, so every added
        // button needs explicit bounds.
        this.setLayout(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JButton empButton = new JButton("Send emp request");
        this.add(empButton);
        empButton.setBounds(20, 20, 200, 20);
        empButton.addActionListener(e -> onEmpButtonClicked());

        JButton sellButton = new JButton("Send sell request");
        this.add(sellButton);
        sellButton.setBounds(20, 50, 200, 20);
        sellButton.addActionListener(e -> onSellButtonClicked());
    }

    /**
     * Each call creates a new dialog and shows it.
     */
    public static void execute(JDialog owner) {
        NfcPaydeskDebugDialog x = new NfcPaydeskDebugDialog(owner);
        x.setVisible(true);
    }

    private void onEmpButtonClicked() {
        try {
            Message request = new Message();
            request.putRequestHeader(ServerProtocol.GATE_NFCTERMINAL_REQUEST);
            // The int 4 equals the number of single bytes written after it.
            request.putInt(7);
            request.putInt(4);
            request.putByte((byte) 0x44);
            request.putByte((byte) 0x33);
            request.putByte((byte) 0x22);
            request.putByte((byte) 0x11);
            ServerRequestor.request(request);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
            Common.error(this, "Failed to encode/decode message");
        }
    }

    private void onSellButtonClicked() {
        String s = "{\"empId\":6,\"items\":[{\"id\":2,\"count\":1},{\"id\":3,\"count\":1},{\"id\":4,\"count\":1}]}";
        try {
            Message request = new Message();
            request.putRequestHeader(ServerProtocol.GATE_NFCTERMINAL_REQUEST);
            request.putInt(8);
            // Writes the string's character count ahead of its bytes, following the same
            // count-then-data layout as the emp request.
            request.putInt(s.length());
            request.putBin(Common.strToBytes(s));
            ServerRequestor.request(request);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
            Common.error(this, "Failed to encode/decode message");
        }
    }
}
