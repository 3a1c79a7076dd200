/*
 * Developer dialog, shown as one reused instance, that sends an employee-info request for the code
 * key in a KeyEditor and displays the reply. The emp info button builds and sends the request. The
 * reply callback appends the employee fields to the text area and, if a photo is included, decodes
 * it into bi and repaints imagePanel. imagePanel's paint override draws bi scaled down to fit, so
 * bi is the state shared between the reply callback and painting.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeyEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

public class AndroidDialog extends TCDialog {
    /**
     * Created on the first execute call and kept afterwards, so later calls show the same dialog
     * with its earlier text and image.
     */
    private static AndroidDialog instance = null;

    private JTextArea  textArea;
    private JPanel     imagePanel;
    private KeyEditor  keyEditor;

    /**
     * Last decoded photo. It stays set until a later reply carries a new one; null means nothing
     * is drawn.
     */
    private BufferedImage bi = null;

    public AndroidDialog() {
        super(MainWindow.get(), "Requests to Server");

        setSize(600, 700);
        setResizable(true);

        setLayout(null);

        JLabel xKeyLabel = new JLabel("codekey:");
        xKeyLabel.setBounds(10, 5, 100, 20);
        add(xKeyLabel);

        keyEditor = new KeyEditor();
        keyEditor.setLocation(110, 5);
        add(keyEditor);

        // Preloads the editor with a fixed eight-byte key, shown in the W26 format.
        byte[] codekey = new byte[8];
        codekey[0] = 24;
        codekey[1] = 17;
        codekey[2] = 34;
        codekey[3] = 51;
        codekey[4] = 0;
        codekey[5] = 0;
        codekey[6] = 0;
        codekey[7] = 0;
        keyEditor.set(codekey, CodeKeyDispFormat.W26);

        JPanel xTextAreaPanel = new JPanel();
        xTextAreaPanel.setBounds(10, 30, 450, 100);
        add(xTextAreaPanel);
        xTextAreaPanel.setLayout(new BorderLayout());

        // Replies are appended rather than replacing the text, so the area keeps a running log of
        // every lookup.
        textArea = new TextAreaWithContextMenu();
        textArea.setLineWrap(true);

        JScrollPane xSP = new JScrollPane(textArea);
        xSP.getVerticalScrollBar().setUnitIncrement(16);
        xSP.getHorizontalScrollBar().setUnitIncrement(16);
        xTextAreaPanel.add(xSP, BorderLayout.CENTER);

        JButton xEmpInfoButton = new JButton("emp info");
        xEmpInfoButton.setBounds(465, 30, 120, 30);
        add(xEmpInfoButton);
        xEmpInfoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendNfcTerminalEmpInfoRequest();
            }
        });

        // Paints the border and children first, then draws bi from the top-left corner. A ratio
        // drops below 1.0 only when the image exceeds that side, and the smaller ratio is applied
        // to both sides to keep proportions; images that fit are drawn at natural size and never
        // enlarged. For example, a 900x600 image in the 450x450 panel gives ratios 0.5 and 0.75,
        // so it is drawn at 450x300.
        imagePanel = new JPanel(null) {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                if (bi != null) {
                    double dWidthDownRatio = 1.0;
                    double dHeightDownRatio = 1.0;
                    double dStrongestDownRatio = 1.0;

                    if (getWidth() < bi.getWidth()) {
                        dWidthDownRatio = (double) getWidth() / (double) bi.getWidth();
                    }
                    if (getHeight() < bi.getHeight()) {
                        dHeightDownRatio = (double) getHeight() / (double) bi.getHeight();
                    }

                    if ((dWidthDownRatio != 1.0) || (dHeightDownRatio != 1.0)) {
                        dStrongestDownRatio = Math.min(dWidthDownRatio, dHeightDownRatio);
                    }

                    g.drawImage(bi, 0, 0, (int)(bi.getWidth() * dStrongestDownRatio), (int)(bi.getHeight() * dStrongestDownRatio),  null);
                }
            }
        };
        imagePanel.setBounds(10, 135, 450, 450);
        add(imagePanel);

        imagePanel.setBorder(new LineBorder(Color.BLACK));
    }

    /**
     * Shows and focuses the shared instance, creating it on first use.
     */
    public static void execute() {
        if (instance == null) {
            instance = new AndroidDialog();
        }
        if (instance != null) {
            instance.setVisible(true);
            instance.requestFocus();
        }
    }

    /**
     * The request payload is int 1 followed by the key bytes from keyEditor. If building fails
     * with EndOfBufferException or IncompleteEntityException, the error is logged and nothing is
     * sent.
     */
    private void sendNfcTerminalEmpInfoRequest() {
        Message mess = new Message();
        try {
            mess.putRequestHeader(ServerProtocol.GATE_NFCTERMINAL_REQUEST);
            mess.putInt(1);
            mess.putBin(keyEditor.getAsBytes());
        }
        catch (Message.EndOfBufferException | IncompleteEntityException exception) {
            Common.logException(exception);
            return;
        }

        ServerReplyListener xServerReplyListener = new ServerReplyListener() {
            @Override
            public void onReplyReceived(Message xMessage) {
                // The reply is read strictly in order: employee id, five strings, photo size, then
                // that many photo bytes. An EndOfBufferException stops parsing partway and leaves
                // the lines already appended in the text area.
                try {
                    int iEmpId = xMessage.extractInt();
                    textArea.setText(textArea.getText() + "//////\n");
                    textArea.setText(textArea.getText() + "Emp ID: " + iEmpId + "\n");
                    textArea.setText(textArea.getText() + "Name: " + xMessage.extractStr() + "\n");
                    textArea.setText(textArea.getText() + "Tab ID: " + xMessage.extractStr() + "\n");
                    textArea.setText(textArea.getText() + "Position: " + xMessage.extractStr() + "\n");
                    textArea.setText(textArea.getText() + "Description: " + xMessage.extractStr() + "\n");
                    textArea.setText(textArea.getText() + "Department: " + xMessage.extractStr() + "\n");
                    textArea.setText(textArea.getText() + "//////\n");

                    int iPhotoSize = xMessage.extractInt();
                    // A size of 0 or less means no photo, and bi keeps the previous image.
                    if (iPhotoSize > 0) {
                        byte[] photo = xMessage.extractBin(iPhotoSize);
                        ByteArrayInputStream input = new ByteArrayInputStream(photo);
                        // ImageIO.read returns null when no installed reader recognizes the data;
                        // in that case paint draws nothing.
                        bi = ImageIO.read(input);
                        // Paints directly into the panel's current Graphics instead of waiting for
                        // a scheduled repaint.
                        imagePanel.paint(imagePanel.getGraphics());
                    }

                    // Moves the caret to the end so the scroll pane follows the newest text.
                    textArea.setCaretPosition(textArea.getDocument().getLength());
                } catch (IOException xIOE) {
                    Common.logException(xIOE);
                    xIOE.printStackTrace();
                } catch (Message.EndOfBufferException xEOBE) {
                    Common.logException(xEOBE);
                    xEOBE.printStackTrace();
                }
            }

            // A timeout is ignored: nothing is appended and no error is shown.
            @Override
            public void onReplyTimedout() {
            }
        };
        // Timeout value 60 * 1000 = 60000, twice the value ActionDialog1 uses.
        Server.get().sendRequest(mess, 60 * 1000, xServerReplyListener);
    }
}
