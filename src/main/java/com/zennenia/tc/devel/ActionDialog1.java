/*
 * Developer dialog that sends external-memory read and write requests for one device number to the
 * server. Six buttons each call extMemRead or extMemWrite with a fixed address and length. Each
 * request is sent asynchronously, and its reply or timeout is only printed to standard output.
 * While the dialog is open, two async listeners print the server's unsolicited read-data and
 * write-progress messages. onDialogClosing unregisters both listeners before disposing, which is
 * why their instances are kept in fields.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingConstants;

public class ActionDialog1 extends TCDialog {
    /**
     * Device number, written as the first int of every request and fixed for the dialog's
     * lifetime.
     */
    int dev;
    /**
     * Kept so onDialogClosing can pass this same instance to delAsyncListener.
     */
    ServerAsyncListener extMemReadDataListener;
    ServerAsyncListener extMemWriteProgressListener;

    protected ActionDialog1(JDialog owner, int dev) {
        super(owner, "Custom action 1");
        setSize(800, 600);
        center();

        // Absolute layout: each button below is placed with setBounds, stacked 20 pixels apart
        // from y=80 to y=180.
        setLayout(null);

        this.dev = dev;

        JButton readSector0Button = new JButton("read sector0");
        {
            readSector0Button.setHorizontalAlignment(SwingConstants.LEFT);
            readSector0Button.setBounds(20, 80, 700, 20);
            readSector0Button.setFocusPainted(false);
            add(readSector0Button);
            readSector0Button.addActionListener(xEvent -> onReadSector0());
        }

        JButton readFramsButton = new JButton("read both FRAMs");
        {
            readFramsButton.setHorizontalAlignment(SwingConstants.LEFT);
            readFramsButton.setBounds(20, 100, 700, 20);
            readFramsButton.setFocusPainted(false);
            add(readFramsButton);
            readFramsButton.addActionListener(xEvent -> onReadFrams());
        }

        JButton readFlashButton = new JButton("read flash");
        {
            readFlashButton.setHorizontalAlignment(SwingConstants.LEFT);
            readFlashButton.setBounds(20, 120, 700, 20);
            readFlashButton.setFocusPainted(false);
            add(readFlashButton);
            readFlashButton.addActionListener(xEvent -> onReadFlash());
        }

        JButton writeSector0Button = new JButton("write sector0");
        {
            writeSector0Button.setHorizontalAlignment(SwingConstants.LEFT);
            writeSector0Button.setBounds(20, 140, 700, 20);
            writeSector0Button.setFocusPainted(false);
            add(writeSector0Button);
            writeSector0Button.addActionListener(xEvent -> onWriteSector0());
        }

        JButton writeFramsButton = new JButton("write both FRAMs");
        {
            writeFramsButton.setHorizontalAlignment(SwingConstants.LEFT);
            writeFramsButton.setBounds(20, 160, 700, 20);
            writeFramsButton.setFocusPainted(false);
            add(writeFramsButton);
            writeFramsButton.addActionListener(xEvent -> onWriteFrams());
        }

        JButton writeFlashButton = new JButton("write flash");
        {
            writeFlashButton.setHorizontalAlignment(SwingConstants.LEFT);
            writeFlashButton.setBounds(20, 180, 700, 20);
            writeFlashButton.setFocusPainted(false);
            add(writeFlashButton);
            writeFlashButton.addActionListener(xEvent -> onWriteFlash());
        }

        // Closing the window goes through onDialogClosing so the async listeners are removed;
        // dispose is called there.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onDialogClosing();
            }
        });

        // Registered in the constructor, so this listener is active from creation until the window
        // closes, whether or not a request was sent. The payload is read as five ints in a fixed
        // order, so reordering the reads changes which value lands in which variable.
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_EXTMEMREADDATA, extMemReadDataListener = new ServerAsyncListener() {
            @Override
            public void onAsyncReceived(Message message) {
                try {
                    System.out.println("Async id=48 (ExtMemReadData)");

                    int iDev = message.extractInt();
                    int iAddr = message.extractInt();
                    int iLen = message.extractInt();
                    int iRegionAddr = message.extractInt();
                    int iRegionLen = message.extractInt();

                    // getTime gives milliseconds since the epoch, so consecutive messages can be
                    // compared in time.
                    System.out.println("    iDev="+iDev+", iAddr="+iAddr+", iLen="+iLen+", iRegionAddr="+iRegionAddr+", iRegionLen="+iRegionLen+", current time="+(new Date()).getTime());
                }
                catch (Exception xE) {
                    // Any failure while extracting the fields is reported as fatal against this
                    // dialog.
                    Common.fatalError(ActionDialog1.this, xE.toString());
                }
            }
        });

        // Same pattern as the listener above, with four ints read in order.
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_EXTMEMWRITEPROGRESS, extMemWriteProgressListener = new ServerAsyncListener() {
            @Override
            public void onAsyncReceived(Message message) {
                try {
                    System.out.println("Async id=51 (ExtMemWriteProgress)");

                    int iDev = message.extractInt();
                    int iAddr = message.extractInt();
                    int iLen = message.extractInt();
                    int iLenWritten = message.extractInt();

                    System.out.println("    iDev="+iDev+", iAddr="+iAddr+", iLen="+iLen+", iLenWritten="+iLenWritten+", current time="+(new Date()).getTime());
                }
                catch (Exception xE) {
                    Common.fatalError(ActionDialog1.this, xE.toString());
                }
            }
        });
    }

    /**
     * Creates a new dialog on each call with no single-instance check, so two open dialogs each
     * register their own pair of listeners.
     */
    public static void execute(JDialog owner, int dev) {
        ActionDialog1 xInstance = new ActionDialog1(owner, dev);
        xInstance.setVisible(true);
    }

    void onDialogClosing() {
        Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_EXTMEMREADDATA, extMemReadDataListener);
        Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_EXTMEMWRITEPROGRESS, extMemWriteProgressListener);
        dispose();
    }

    /**
     * Builds a read request of four ints (device, address, length and a trailing 0) and sends it
     * with a timeout value of 30 * 1000 = 30000. The reply callback reads back device, address,
     * length and a result code, and only prints them.
     */
    protected void extMemRead(int iAddr, int iLen) {
        try {
            Message xMessage = new Message();
            xMessage.putRequestHeader(ServerProtocol.GATE_EXTMEMREAD_REQUEST);
            xMessage.putInt(dev);
            xMessage.putInt(iAddr);
            xMessage.putInt(iLen);
            xMessage.putInt(0);

            Server.get().sendRequest(xMessage, 30 * 1000, new ServerReplyListener() {
                @Override
                public void onReplyReceived(Message xMessage) {
                    System.out.println("onReplyReceived()");
                    try {
                        int iDev = xMessage.extractInt();
                        int iAddr = xMessage.extractInt();
                        int iLen = xMessage.extractInt();
                        int iResultCode = xMessage.extractInt();

                        System.out.println("    iDev=" + iDev + ", iAddr=" + iAddr + ", iLen=" + iLen + ", iResultCode=" + iResultCode);
                    }
                    catch (Exception xE) {
                        Common.fatalError(ActionDialog1.this, xE.toString());
                    }
                }

                @Override
                public void onReplyTimedout() {
                    System.out.println("onReplyTimedout()");
                }
            });
        }
        catch (Exception xE) {
            // A failure while building or sending the message is reported as fatal, the same path
            // the callbacks use.
            Common.fatalError(this, xE.toString());
        }
    }

    /**
     * Uses the same four-int header as extMemRead, followed by iLen payload bytes. Unlike
     * extMemRead, the message is created with an explicit constructor argument.
     */
    protected void extMemWrite(int iAddr, int iLen) {
        System.out.println("extMemWrite, iAddr="+iAddr+", iLen="+iLen);
        try {
            Message xMessage = new Message(0x00400080);
            xMessage.putRequestHeader(ServerProtocol.GATE_EXTMEMWRITE_REQUEST);
            xMessage.putInt(dev);
            xMessage.putInt(iAddr);
            xMessage.putInt(iLen);
            xMessage.putInt(0);
            // Each payload byte is the low 8 bits of its own address, so the written pattern
            // follows from the address alone. Address 0 with length 512 gives 0..255 twice, and
            // the base 0x01000000 also starts at 0 because its low byte is 0.
            for (int p = iAddr; p < iAddr + iLen; p++) xMessage.putByte((byte) (p & 0xFF));

            Server.get().sendRequest(xMessage, 30 * 1000, new ServerReplyListener() {
                @Override
                public void onReplyReceived(Message xMessage) {
                    System.out.println("onReplyReceived()");
                    try {
                        int iDev = xMessage.extractInt();
                        int iAddr = xMessage.extractInt();
                        int iLen = xMessage.extractInt();
                        int iResultCode = xMessage.extractInt();

                        System.out.println("    iDev=" + iDev + ", iAddr=" + iAddr + ", iLen=" + iLen + ", iResultCode=" + iResultCode);
                    }
                    catch (Exception xE) {
                        Common.fatalError(ActionDialog1.this, xE.toString());
                    }
                }

                @Override
                public void onReplyTimedout() {
                    System.out.println("onReplyTimedout()");
                }
            });
        }
        catch (Exception xE) {
            Common.fatalError(this, xE.toString());
        }
    }

    protected void onReadSector0() {
        extMemRead(0, 512);
    }

    protected void onReadFrams() {
        extMemRead(0, 65536);
    }

    /**
     * Covers 4 * 1024 * 1024 = 4194304 bytes from 0x01000000, ending just before 0x01400000, well
     * within int range.
     */
    protected void onReadFlash() {
        extMemRead(0x01000000, 4 * 1024 * 1024);
    }

    protected void onWriteSector0() {
        extMemWrite(0, 512);
    }

    protected void onWriteFrams() {
        extMemWrite(0, 65536);
    }

    /**
     * Builds a single message holding all 4194304 payload bytes before anything is sent.
     */
    protected void onWriteFlash() {
        extMemWrite(0x01000000, 4 * 1024 * 1024);
    }
}
