/*
 * Provides a developer test dialog for several hand-driven network experiments. The first panel
 * fetches a camera list over HTTP with digest authentication, and its Play button streams
 * multipart JPEG frames onto a canvas from a background thread. The Stop button ends that stream
 * through the shared isStopped flag. A server socket on port 55555 accepts one TCP client in a
 * background thread, and the send buttons push fixed byte sequences to that client through
 * itvClientSock. The second panel lists channels, obtains a token, and saves single live or
 * archive responses to files. The token is stored in piToken and enables the frame buttons, so
 * authentication must succeed before any frame can be requested.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A single dialog is shown through execute(), and every child is placed by absolute pixel bounds.
 * All HTTP work except playback runs on the event thread, so the window does not respond while a
 * request waits.
 */
public class DevlineDialog extends TCDialog {

    /**
     * Created on the first execute() call and reused after that, so field contents and socket
     * state persist between openings.
     */
    private static DevlineDialog instance = null;

    private JTextField loginField;
    private JTextField passwordField;
    private JTextArea textArea;
    /**
     * Written by the Stop handler on the event thread and read by the playback thread after each
     * header line it reads; playbackLive's finally block resets it.
     */
    private boolean isStopped = false;
    /**
     * Fetched again from the canvas for every frame rather than kept from one frame to the next.
     */
    private Graphics2D g2DPlaying;
    private Canvas canvas;
    private JButton playLiveButton, stopLiveButton;
    /**
     * Null means no listener is open; the "serv. sock" handler opens one only while this is null,
     * and execute() closes it and sets it back to null.
     */
    private ServerSocket itvServSock = null;
    /**
     * Assigned from the accept thread, not the event thread; each send handler writes only when
     * this is non-null, so it does nothing before a client has connected.
     */
    private Socket itvClientSock = null;
    private JTextField itvDataField = null;

    JTextArea piTA;
    JTextField piChannel, piURL;
    /**
     * Holds the whole authentication response body, quote characters included; it stays null until
     * sendPiAuthRequest gets HTTP 200.
     */
    String piToken;
    JButton piLiveButton, piArchiveButton;

    public DevlineDialog() {
        super(MainWindow.get(), "Communication with Devline");
        setSize(610, 700);
        setResizable(true);
        // With a null layout, components keep their setBounds positions when the dialog is
        // resized.
        setLayout(null);

        JLabel xLoginLabel = new JLabel("login:");
        xLoginLabel.setBounds(10, 10, 40, 20);
        add(xLoginLabel);
        loginField = new TextFieldWithContextMenu();
        loginField.setBounds(50, 10, 130, 20);
        add(loginField);
        // The HTTP requests below pass fixed credentials of their own and never read the login or
        // password field.
        loginField.setText("admin");
        JLabel xPasswordLabel = new JLabel("password:");
        xPasswordLabel.setBounds(190, 10, 70, 20);
        add(xPasswordLabel);
        passwordField = new TextFieldWithContextMenu();
        passwordField.setBounds(260, 10, 130, 20);
        add(passwordField);
        passwordField.setText("");

        JPanel xTextAreaPanel = new JPanel();
        xTextAreaPanel.setBounds(10, 70, 450, 100);
        add(xTextAreaPanel);
        xTextAreaPanel.setLayout(new BorderLayout());
        textArea = new TextAreaWithContextMenu();
        textArea.setLineWrap(true);
        JScrollPane xSP = new JScrollPane(textArea);
        xSP.getVerticalScrollBar().setUnitIncrement(16);
        xSP.getHorizontalScrollBar().setUnitIncrement(16);
        xTextAreaPanel.add(xSP, BorderLayout.CENTER);

        JButton xHttpRequestChannelsButton = new JButton("channels");
        xHttpRequestChannelsButton.setBounds(465, 5, 120, 30);
        add(xHttpRequestChannelsButton);
        xHttpRequestChannelsButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                sendChannelsRequest();
            }
        });

        JPanel xPlayPanel = new JPanel();
        xPlayPanel.setLayout(new BorderLayout());
        xPlayPanel.setBounds(10, 350, 320, 240);
        add(xPlayPanel);
        xPlayPanel.setBorder(new LineBorder(Color.BLACK));

        // An AWT canvas that playbackLive draws on directly from its thread, rather than through a
        // paint override.
        canvas = new Canvas();

        xPlayPanel.add(canvas, BorderLayout.CENTER);
        xPlayPanel.validate();

        playLiveButton = new JButton("Play live");
        playLiveButton.setBounds(340, 350, 80, 30);
        add(playLiveButton);
        playLiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                playLiveStart();
            }
        });
        stopLiveButton = new JButton("Stop");
        stopLiveButton.setBounds(340, 390, 80, 30);
        add(stopLiveButton);
        stopLiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                stopLive();
            }
        });
        // Stop starts disabled; playLiveStart enables it, and playbackLive's finally block
        // disables it again.
        stopLiveButton.setEnabled(false);


        JLabel xItvDataLabel = new JLabel("data: ");
        xItvDataLabel.setBounds(450, 400, 30, 20);
        add(xItvDataLabel);
        itvDataField = new TextFieldWithContextMenu();
        itvDataField.setBounds(480, 400, 100, 20);
        add(itvDataField);
        JButton xItvConnButton = new JButton("serv. sock");
        xItvConnButton.setBounds(450, 430, 130, 30);
        add(xItvConnButton);
        xItvConnButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // At most one listener at a time; pressing the button again while one is open does
                // nothing.
                if (itvServSock == null) {
                    try {
                        // If the port cannot be bound, the IOException is printed and the field
                        // stays null, so the next press tries again.
                        itvServSock = new ServerSocket(55555);
                        // The thread keeps this local copy, so it still refers to the socket it
                        // accepts on after execute() sets the field back to null.
                        final ServerSocket xServSock = itvServSock;
                        // accept() blocks, so it runs off the event thread; it is called once, so
                        // only the first client is ever taken.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // When execute() closes the listener while it is still
                                    // waiting, accept() throws and the exception is printed here.
                                    itvClientSock = xServSock.accept();
                                    System.out.println("accepted");
                                } catch (IOException xIOE) {
                                    xIOE.printStackTrace();
                                }
                            }
                        }).start();
                    } catch (IOException xIOE) {
                        xIOE.printStackTrace();
                    }
                }
            }
        });
        JButton xItvSend1Button = new JButton("(send");
        xItvSend1Button.setBounds(450, 470, 60, 30);
        add(xItvSend1Button);
        xItvSend1Button.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (itvClientSock != null) {
                    try {
                        // A fixed 14-byte sequence sent in a single write; no reply is read.
                        byte[] message = new byte[14];
                        message[0] = 2;
                        message[1] = 114;
                        message[2] = 116;
                        message[3] = 114;
                        message[4] = 116;
                        message[5] = 114;
                        message[6] = 116;
                        message[7] = 114;
                        message[8] = 116;
                        message[9] = 114;
                        message[10] = 116;
                        message[11] = 114;
                        message[12] = 116;
                        message[13] = 114;
                        itvClientSock.getOutputStream().write(message);
                    } catch (IOException xIOE) {
                        xIOE.printStackTrace();
                    }
                }
            }
        });
        JButton xItvSend2Button = new JButton("send)");
        xItvSend2Button.setBounds(510, 470, 60, 30);
        add(xItvSend2Button);
        xItvSend2Button.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (itvClientSock != null) {
                    try {
                        // A fixed 5-byte sequence in one write; pressing "(send" and then "send)"
                        // puts 14 + 5 = 19 bytes on the wire in two writes.
                        byte[] message = new byte[5];
                        message[0] = 116;
                        message[1] = 114;
                        message[2] = 116;
                        message[3] = 114;
                        message[4] = 3;
                        itvClientSock.getOutputStream().write(message);
                    } catch (IOException xIOE) {
                        xIOE.printStackTrace();
                    }
                }
            }
        });
        JButton xItvSendButton = new JButton("(send)");
        xItvSendButton.setBounds(450, 500, 60, 30);
        add(xItvSendButton);
        xItvSendButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (itvClientSock != null) {
                    try {
                        // A fixed 19-byte sequence sent in one write, unlike the two-button path,
                        // which splits its bytes across two writes.
                        byte[] message = new byte[19];
                        message[0] = 2;
                        message[1] = 114;
                        message[2] = 116;
                        message[3] = 114;
                        message[4] = 116;
                        message[5] = 114;
                        message[6] = 116;
                        message[7] = 114;
                        message[8] = 116;
                        message[9] = 114;
                        message[10] = 116;
                        message[11] = 114;
                        message[12] = 3;
                        message[13] = 2;
                        message[14] = 116;
                        message[15] = 114;
                        message[16] = 116;
                        message[17] = 114;
                        message[18] = 3;
                        itvClientSock.getOutputStream().write(message);
                    } catch (IOException xIOE) {
                        xIOE.printStackTrace();
                    }
                }
            }
        });
        // Scales the label font to 70 percent; for example, a 12-point font becomes 8.4 points.
        xItvSendButton.setFont(xItvSendButton.getFont().deriveFont((float) (xItvSendButton.getFont().getSize() * 0.7)));
        JButton xItvSendPartButton = new JButton("send");
        xItvSendPartButton.setBounds(510, 500, 60, 30);
        add(xItvSendPartButton);
        xItvSendPartButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (itvClientSock != null) {
                    try {
                        // Sends only two bytes, which lets a message be extended piece by piece
                        // between the other buttons.
                        byte[] message = new byte[2];
                        message[0] = 114;
                        message[1] = 116;
                        itvClientSock.getOutputStream().write(message);
                    } catch (IOException xIOE) {
                        xIOE.printStackTrace();
                    }
                }
            }
        });


        // Panasonic Insight panel /////////////////////////////////////////////////////
        JPanel xPiPanel = new JPanel(null);
        // The panel has a null layout too, so child bounds are measured from the panel's corner.
        xPiPanel.setBounds(10, 170, 510, 170);
        add(xPiPanel);
        xPiPanel.setBorder(new TitledBorder("Panasonic Insight"));

        piURL = new TextFieldWithContextMenu();
        piChannel = new TextFieldWithContextMenu();
        piChannel.setBounds(380, 40, 120, 20);
        xPiPanel.add(piChannel);
        piChannel.setText("796971574");
        // Rebuilds the URL field from the base video path, the channel text and a trailing slash
        // on every insert or removal; for example, channel 42 gives ".../video/42/". Any manual
        // edit to the URL field is overwritten by the next channel edit.
        piChannel.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                piURL.setText("http://192.168.0.9:9000/api/v1/video/" +
                              piChannel.getText() + "/");
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                piURL.setText("http://192.168.0.9:9000/api/v1/video/" +
                              piChannel.getText() + "/");
            }

            // Plain text fields report no attribute changes, so nothing is needed here.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        JLabel xPiURLLabel = new JLabel("URL:");
        xPiURLLabel.setBounds(10, 15, 40, 20);
        xPiPanel.add(xPiURLLabel);

        xPiPanel.add(piURL);
        piURL.setBounds(50, 15, 350, 20);
        // The channel default was set before the listener was added, so the URL is built once here
        // to match it.
        piURL.setText("http://192.168.0.9:9000/api/v1/video/" +
                      piChannel.getText() + "/");
        xPiPanel.add(piURL);

        // The label only reminds the user that the token is appended to this URL when a frame is
        // requested.
        JLabel xPiTokenLabel = new JLabel("+ token=XXX");
        xPiTokenLabel.setBounds(400, 15, 100, 20);
        xPiPanel.add(xPiTokenLabel);

        JPanel xPiChannelsPanel = new JPanel(new BorderLayout());
        xPiChannelsPanel.setBounds(120, 40, 250, 125);
        xPiPanel.add(xPiChannelsPanel);
        piTA = new TextAreaWithContextMenu();
        JScrollPane xPiSP = new JScrollPane(piTA);
        xPiChannelsPanel.add(xPiSP, BorderLayout.CENTER);
        xPiSP.getVerticalScrollBar().setUnitIncrement(16);
        JButton xPiChannelsButton = new JButton("PI channels");
        xPiChannelsButton.setBounds(10, 40, 100, 20);
        xPiPanel.add(xPiChannelsButton);
        xPiChannelsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendPiChannelsRequest();
            }
        });
        JButton xPiAuthButton = new JButton("PI authentication");
        xPiAuthButton.setBounds(10, 65, 100, 20);
        xPiPanel.add(xPiAuthButton);
        xPiAuthButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendPiAuthRequest();
            }
        });
        piLiveButton = new JButton("Live jpg");
        piLiveButton.setBounds(10, 90, 100, 20);
        xPiPanel.add(piLiveButton);
        piLiveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendPiLiveRequest();
            }
        });
        // Both frame buttons stay disabled until sendPiAuthRequest stores a token.
        piLiveButton.setEnabled(false);
        piArchiveButton = new JButton("Archive jpg");
        piArchiveButton.setBounds(10, 115, 100, 20);
        xPiPanel.add(piArchiveButton);
        piArchiveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendPiArchiveRequest();
            }
        });
        piArchiveButton.setEnabled(false);
    }

    /**
     * Shows the shared dialog, creating it on the first call. Both sockets are closed only after
     * setVisible returns.
     */
    static public void execute() {
        if (instance == null)
            instance = new DevlineDialog();
        if (instance != null) {
            instance.setVisible(true);
            try {
                if (instance.itvClientSock != null)
                    instance.itvClientSock.close();
                if (instance.itvServSock != null) {
                    instance.itvServSock.close();
                    // Clearing the listener reference lets the next "serv. sock" press bind the
                    // port again.
                    instance.itvServSock = null;
                }
            } catch (IOException xIOE) {
                xIOE.printStackTrace();
            }
            instance.requestFocus();
        }
    }

    /**
     * Runs on the event thread and blocks until the response arrives or the connect timeout
     * expires. The body is printed to standard output and no component is updated.
     */
    private void sendChannelsRequest() {
        try {
            URL xUrl = new URL("http://192.168.0.108:9786/cameras");
            System.out.println("===URL: " + xUrl + " ===");

            HttpURLConnectionEx xHttpUrlConn = new HttpURLConnectionEx(xUrl);

            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.addRequestProperty("Accept", "application/xml");
            xHttpUrlConn.setConnectTimeout(20000);

            // Digest authentication is handled by the helper connection class, and the third
            // argument repeats the request path.
            xHttpUrlConn.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.DIGEST);
            xHttpUrlConn.setCredentials("admin", "", "/cameras");

            System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
            System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
                StringBuffer sResponseBuffer = new StringBuffer();
                String sLine;
                while ((sLine = xBR.readLine()) != null) {
                    // Line terminators are replaced with CRLF, so the printed text does not keep
                    // the server's original line breaks.
                    sResponseBuffer.append(sLine).append("\r\n");
                }
                xBR.close();

                System.out.println("\ncameras: " + sResponseBuffer.toString());
            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            }
        } catch (Exception xE) {
            xE.printStackTrace();
        }
    }

    /**
     * Both buttons are toggled before the thread starts, so Play cannot start a second playback
     * while one is running.
     */
    private void playLiveStart() {
        Thread xThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playbackLive();
            }
        });
        playLiveButton.setEnabled(false);
        stopLiveButton.setEnabled(true);
        xThread.start();
    }

    /**
     * Reads a multipart stream line by line, and each line holding a Content-Length header
     * triggers one frame. The loop ends when the stream ends, when Stop is seen, or when any
     * exception occurs; every one of these paths goes through the finally block.
     */
    private void playbackLive() {
        try {
            int iContentLength = 0;
            URL xUrl = new URL("http://192.168.0.108:9786/cameras/0/video");
            System.out.println("===URL: " + xUrl + " ===");

            HttpURLConnectionEx xHttpUrlConn = new HttpURLConnectionEx(xUrl);

            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.addRequestProperty("Accept", "multipart/x-mixed-replace");
            xHttpUrlConn.setConnectTimeout(20000);

            xHttpUrlConn.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.DIGEST);
            xHttpUrlConn.setCredentials("admin", "", "/cameras/0/video");

            System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
            System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String sLine;
                // An ImageInputStream offers readLine and byte reads on one buffered source, so
                // header text and JPEG bytes can be interleaved without losing any data between
                // them.
                ImageInputStream xIIS = ImageIO.createImageInputStream(xHttpUrlConn.getInputStream());
                while ((sLine = xIIS.readLine()) != null) {

                    if (sLine.contains("Content-Length: ")) {
                        // Takes everything after the header name as the number; for example,
                        // "Content-Length: 15342" gives 15342. Trailing characters make parseInt
                        // throw, which ends playback through the outer catch.
                        iContentLength = Integer.parseInt(sLine.substring(sLine.indexOf("Content-Length: ") + "Content-Length: ".length()));
                        System.out.println("Content Length: " + iContentLength);
                        if (iContentLength < 0)
                            throw new IOException("Invalid Content-Length: " + iContentLength);
                        // skip the rest of the part header up to the JPEG data
                        xIIS.readLine();
                        xIIS.readLine();
                        // Reads up to iContentLength bytes of JPEG data straight after the skipped
                        // header lines.
                        byte[] xJpgData = readPart(xIIS, iContentLength);
                        BufferedImage xBI = ImageIO.read(new ByteArrayInputStream(xJpgData));

                        g2DPlaying = (Graphics2D) canvas.getGraphics();
                        // Stretches each frame to the current canvas size; a 640x480 frame drawn
                        // on a 320x240 canvas is halved in both directions.
                        g2DPlaying.drawImage(xBI, 0, 0, canvas.getWidth(), canvas.getHeight(), null);
                        System.out.println("image: width-" + xBI.getWidth() + "; height-" + xBI.getHeight());
                    }
                    // The stop flag is checked only after a line has been read. A stream that
                    // sends no more lines therefore keeps this thread blocked even after Stop is
                    // pressed. The finally block clears the flag, so the next Play starts with it
                    // false.
                    if (isStopped) {
                        break;
                    }
                }

                // Reached when the stream ends or Stop breaks the loop; an exception skips this
                // line and goes straight to the catch.
                xIIS.close();
            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            }
        } catch (Exception xE) {
            xE.printStackTrace();
        } finally {
            // Runs on the playback thread after a normal end, a Stop, or a failure, so the buttons
            // always return to their idle state.
            isStopped = false;
            playLiveButton.setEnabled(true);
            stopLiveButton.setEnabled(false);
        }
    }

    /**
     * Only sets the flag, so the thread stops after it reads its next line; Play is enabled again
     * by playbackLive, not here.
     */
    private void stopLive() {
        isStopped = true;
        stopLiveButton.setEnabled(false);
    }

    /**
     * Loops because a single read may return fewer bytes than asked for, reading at most 8192
     * bytes per call. For 20000 bytes with full reads, that is 8192 + 8192 + 3616. At end of
     * stream it returns what it has so far, and a length of zero gives an empty array.
     */
    private static byte[] readPart(ImageInputStream xIIS, int iLength) throws IOException {
        ByteArrayOutputStream xBAOS = new ByteArrayOutputStream();
        byte[] xBuf = new byte[8192];
        int iRemaining = iLength;
        while (iRemaining > 0) {
            int iRead = xIIS.read(xBuf, 0, Math.min(xBuf.length, iRemaining));
            if (iRead < 0)
                break;
            xBAOS.write(xBuf, 0, iRead);
            iRemaining -= iRead;
        }
        return xBAOS.toByteArray();
    }

    /**
     * Plain unauthenticated GET. Lines are joined with no separators, and the body is shown in the
     * panel's text area.
     */
    private void sendPiChannelsRequest() {
        try {
            URL xUrl = new URL("http://192.168.0.9:9000/api/v1/cameras");
            System.out.println("PI - URL: " + xUrl);

            // openConnection does not connect; the first getResponseCode call sends the request,
            // and later calls return the cached code.
            HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();

            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.setConnectTimeout(20000);

            System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
            System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader xBR = new BufferedReader(new InputStreamReader(
                        xHttpUrlConn.getInputStream()));

                StringBuilder sResponseBu = new StringBuilder();
                String sLine;
                while ((sLine = xBR.readLine()) != null) {
                    sResponseBu.append(sLine);
                }
                xBR.close();

                piTA.setText(sResponseBu.toString());
            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            }

        } catch (Exception xE) {
            xE.printStackTrace();
        }
    }

    /**
     * Posts a form body, with the user name and token lifetime carried in the query string. A 200
     * response is stored as the token and unlocks both frame buttons.
     */
    private void sendPiAuthRequest() {
        try {
            URL xUrl = new URL("http://192.168.0.9:9000/api/v1/authenticate?name=administrator&expiresInSeconds=10000");
            System.out.println("PI - URL: " + xUrl);

            HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();

            xHttpUrlConn.setDoInput(true);
            // Output must be enabled before getOutputStream, and the body must be written before
            // getResponseCode sends the request.
            xHttpUrlConn.setDoOutput(true);
            xHttpUrlConn.setRequestMethod("POST");
            xHttpUrlConn.addRequestProperty("Cache-Control", "no-cache");
            xHttpUrlConn.addRequestProperty("Postman-Token", "c609368e-d2b1-d1e2-dde0-78cb8f128fc5");
            xHttpUrlConn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            xHttpUrlConn.setConnectTimeout(20000);
            BufferedWriter xBW = new BufferedWriter(new OutputStreamWriter(xHttpUrlConn.getOutputStream()));
            xBW.write("password=");
            // Closing the writer flushes the form body; the response is read only after that.
            xBW.close();

            System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
            System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader xBR = new BufferedReader(new InputStreamReader(
                        xHttpUrlConn.getInputStream()));

                StringBuilder sResponseBu = new StringBuilder();
                String sLine;
                while ((sLine = xBR.readLine()) != null) {
                    sResponseBu.append(sLine);
                }
                xBR.close();

                piTA.setText(sResponseBu.toString());
                // The whole body is kept as is; both frame requests drop its first and last
                // characters when they build the URL.
                piToken = sResponseBu.toString();

                piLiveButton.setEnabled(true);
                piArchiveButton.setEnabled(true);
            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            }
        } catch (Exception xE) {
            xE.printStackTrace();
        }
    }

    /**
     * Requires a channel and a stored token; otherwise it prints a message and sends nothing.
     */
    private void sendPiLiveRequest() {
        if (piChannel.getText().isEmpty() || piToken == null
                || piToken.isEmpty()) {
            System.out.println("channel field or token is empty");
            return;
        }
        try {
            // the token comes back quoted; strip the first and last character
            URL xUrl = new URL(piURL.getText() +
                    "token=" + piToken.substring(1, piToken.length() - 1));
            System.out.println("PI - URL: " + xUrl);

            HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();

            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.setConnectTimeout(20000);

            System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
            System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Written in the working directory, and each successful request overwrites the
                // file.
                File xFile = new File("PiFrame.txt");
                FileOutputStream xFOS = new FileOutputStream(xFile);
                MemoryCacheImageInputStream xIIS =
                        new MemoryCacheImageInputStream(xHttpUrlConn.getInputStream());
                // Reads one byte at a time and boxes each one, so the only normal exit from the
                // loop is the EOFException at the end of the body.
                ArrayList<Byte> xAL = new ArrayList<>();
                try {
                    while (true) {
                        Byte xB = xIIS.readByte();
                        xAL.add(xB);
                    }
                } catch (EOFException xEOFE) {
                    // End of stream is the normal finish: the collected bytes are unboxed into an
                    // array and written to the file in one call.
                    xIIS.flush();
                    xIIS.close();
                    byte[] xBA = new byte[xAL.size()];
                    for (int i = 0; i < xAL.size(); i++)
                        xBA[i] = xAL.get(i);
                    xFOS.write(xBA);
                    xFOS.close();
                }
            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            }
        } catch (Exception xE) {
            xE.printStackTrace();
        }
    }

    /**
     * Sends the same request as sendPiLiveRequest, using the same URL field and token; only the
     * output file name differs.
     */
    private void sendPiArchiveRequest() {
        if (piChannel.getText().isEmpty() || piToken == null
                || piToken.isEmpty()) {
            System.out.println("channel field or token is empty");
            return;
        }
        try {
            // the token comes back quoted; strip the first and last character
            URL xUrl = new URL(piURL.getText() +
                    "token=" + piToken.substring(1, piToken.length() - 1));
            System.out.println("PI - URL: " + xUrl);

            HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();

            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.setConnectTimeout(20000);

            System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
            System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
            if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Kept apart from the live request's file, so the two results do not overwrite
                // each other.
                File xFile = new File("PiArchFrame.txt");
                FileOutputStream xFOS = new FileOutputStream(xFile);
                MemoryCacheImageInputStream xIIS =
                        new MemoryCacheImageInputStream(xHttpUrlConn.getInputStream());
                ArrayList<Byte> xAL = new ArrayList<>();
                try {
                    while (true) {
                        Byte xB = xIIS.readByte();
                        xAL.add(xB);
                    }
                } catch (EOFException xEOFE) {
                    xIIS.flush();
                    xIIS.close();
                    byte[] xBA = new byte[xAL.size()];
                    for (int i = 0; i < xAL.size(); i++)
                        xBA[i] = xAL.get(i);
                    xFOS.write(xBA);
                    xFOS.close();
                }
            } else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            }
        } catch (Exception xE) {
            xE.printStackTrace();
        }
    }
}
