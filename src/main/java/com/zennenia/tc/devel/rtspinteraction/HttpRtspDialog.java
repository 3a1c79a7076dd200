/*
 * Swing dialog for probing an HTTP video server by hand: it fetches a channel list and parses its
 * XML-like text into VideoChannel objects, reads a raw response body into a text buffer that can
 * be saved to a file, and plays a multipart JPEG stream by drawing each frame on a panel. Button
 * handlers start worker threads, so the network reads run off the event thread. The channel
 * request, the raw read and the save button share a single-permit semaphore, so only one of them
 * runs at a time, and the worker that took the permit releases it in a finally block. The
 * isStopped flag, set by the stop button, ends both the raw read and the stream playback.
 */
package com.zennenia.tc.devel.rtspinteraction;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoPanel.MacroscopImpl;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class HttpRtspDialog extends TCDialog {

    /**
     * Single shared dialog, created lazily by execute and reused on every later call.
     */
    private static HttpRtspDialog instance = null;
    private JTextArea textArea;
    private JTextField urlChannelsField;
    private JTextField urlField;
    /**
     * Worker for the most recent raw read; the channel request and playback use their own local
     * threads instead.
     */
    private Thread thread;

    /**
     * One permit shared by save, the raw read and the channel request. Whoever holds it blocks the
     * other two, which return at once instead of waiting.
     */
    private Semaphore semaphore = new Semaphore(1);
    private JPanel displayPanel;
    private JTextField rtspRequestField;
    private JTextField rtspClientPortField;

    /**
     * Text of the raw response body. Each read appends to it and the save button writes it out.
     */
    private String line = "";
    /**
     * Set by the stop button. It is cleared only by init, which runs on each execute, and by
     * mjpegPlay.
     */
    private boolean isStopped = false;

    /**
     * Channels parsed from the channel list. Each successful request appends to this list without
     * clearing it first.
     */
    private Vector<VideoChannel> macroscopChannels = new Vector<>();

    /**
     * Released on window close, but only when some code has set it.
     */
    MacroscopImpl macroscopImpl = null;

    private HttpRtspDialog() {
        super(MainWindow.get(), "Communication with rtsp/Macroscop");

        setSize(600, 700);
        setResizable(true);

        // With a null layout, every component below needs explicit setBounds or it is not shown.
        setLayout(null);

        JPanel textAreaPanel = new JPanel();
        textAreaPanel.setBounds(10, 10, 450, 100);
        add(textAreaPanel);
        textAreaPanel.setLayout(new BorderLayout());

        textArea = new TextAreaWithContextMenu();
        textArea.setLineWrap(true);
        JScrollPane sP = new JScrollPane(textArea);
        sP.getVerticalScrollBar().setUnitIncrement(16);
        sP.getHorizontalScrollBar().setUnitIncrement(16);
        textAreaPanel.add(sP, BorderLayout.CENTER);

        urlChannelsField = new TextFieldWithContextMenu();
        urlChannelsField.setBounds(10, 120, 370, 20);
        add(urlChannelsField);
        urlChannelsField.setText("http://127.0.0.1:8080/config?login=root&password=");

        JButton httpRequestChannelsButton = new JButton();
        httpRequestChannelsButton.setBounds(385, 115, 130, 30);
        add(httpRequestChannelsButton);
        httpRequestChannelsButton.setText("channels");
        // The handler returns at once and the worker updates the text area when the response ends.
        httpRequestChannelsButton.addActionListener(e -> sendHttpRequestChannelsAsync());

        urlField = new TextFieldWithContextMenu();
        urlField.setBounds(10, 160, 370, 20);
        add(urlField);
        urlField.setText("http://127.0.0.1:8080/mjpeg?channel=Дорога&login=root&password=");

        JButton httpRequestButton = new JButton();
        httpRequestButton.setBounds(385, 155, 130, 30);
        add(httpRequestButton);
        httpRequestButton.setText("send request");
        httpRequestButton.addActionListener(e -> sendHttpRequestMjpegAsync());

        JButton stopButton = new JButton();
        stopButton.setBounds(520, 155, 65, 30);
        add(stopButton);
        stopButton.setText("stop");
        // Setting the flag is all this does. Each read loop checks it between reads, so a blocked
        // read ends only when more data arrives or the stream closes.
        stopButton.addActionListener(e -> isStopped = true);

        JButton saveButton = new JButton("save");
        saveButton.setBounds(465, 10, 70, 30);
        add(saveButton);
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Save is skipped while a request holds the permit, so the text is not written
                // while a worker is still appending to it.
                if(!semaphore.tryAcquire()){
                    return;
                }
                try {

                    File file = new File("TempFile01.txt");
                    FileOutputStream fileOS = new FileOutputStream(file);
                    // Writes the whole accumulated text in the platform default charset to a file
                    // in the working directory.
                    fileOS.write(line.getBytes());
                    fileOS.close();
                } catch (Exception xE) {
                    xE.printStackTrace();
                } finally{
                    semaphore.release();
                }
            }
        });


        displayPanel = new JPanel();
        displayPanel.setBounds(10, 190, 400, 300);
        displayPanel.setLayout(new BorderLayout());
        displayPanel.setBorder(new LineBorder(Color.BLUE));
        add(displayPanel);

        JPanel rtspClientPanel = new JPanel();
        rtspClientPanel.setLayout(null);
        rtspClientPanel.setBounds(10,495,550, 80);
        rtspClientPanel.setBorder(new TitledBorder("rtsp client"));
        add(rtspClientPanel);

        int y = 15;
        JLabel rtspRequestLabel = new JLabel("rtsp request: ");
        rtspRequestLabel.setBounds(10, y, 100, 20);
        rtspClientPanel.add(rtspRequestLabel);

        rtspRequestField = new TextFieldWithContextMenu();
        rtspRequestField.setBounds(110, y, 300, 20);
        rtspClientPanel.add(rtspRequestField);
        rtspRequestField.setText("rtsp://127.0.0.1:5050/hello");

        JLabel xRtspPortLabel = new JLabel("rtsp client port: ");
        xRtspPortLabel.setBounds(415, y, 90, 20);
        rtspClientPanel.add(xRtspPortLabel);

        rtspClientPortField = new TextFieldWithContextMenu();
        rtspClientPortField.setBounds(505, y, 40, 20);
        rtspClientPanel.add(rtspClientPortField);
        rtspClientPortField.setText("5051");

        y += 25;
        JButton rtspClientSend = new JButton("RtspClientSend");
        rtspClientSend.setBounds(10, y, 140, 30);
        rtspClientPanel.add(rtspClientSend);
        rtspClientSend.setEnabled(false);

        y = 580;
        JButton nettyDiscardServerStartButton = new JButton("NettyDiscardServerStart");
        nettyDiscardServerStartButton.setBounds(10, y, 180, 30);
        add(nettyDiscardServerStartButton);
        nettyDiscardServerStartButton.setEnabled(false);

        y += 35;
        JButton rtspServerStartButton = new JButton("RtspServerStart");
        rtspServerStartButton.setBounds(10, y, 140, 30);
        add(rtspServerStartButton);
        rtspServerStartButton.setEnabled(false);

        JButton mjpegButton = new JButton("mjpeg");
        mjpegButton.setBounds(415, 340, 150, 30);
        add(mjpegButton);
        // Playback does not take the semaphore, so it can run alongside the other requests.
        mjpegButton.addActionListener(e -> mjpegPlay());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if(macroscopImpl != null){
                    try{
                        macroscopImpl.release();
                    }
                    catch (Exception xE){
                        xE.printStackTrace();
                    }
                }
            }
        });

    }

    public static void execute(){
        // Creates the dialog only once; closing it just hides it, so its fields keep their state
        // between openings.
        if(instance == null){
            instance = new HttpRtspDialog();
        }

        if(instance != null){
            instance.setVisible(true);
            instance.requestFocus();

            // Runs after the dialog is shown and clears any stop left over from an earlier
            // session.
            instance.init();
        }
    }

    private void init(){
        isStopped = false;
    }

    private void sendHttpRequestMjpeg(){
        try{
            String urlStr = urlField.getText();
            URLConnection urlConn = new URL(urlStr).openConnection();
            // The body is decoded as characters with the default charset, so binary JPEG bytes do
            // not come through unchanged in the text.
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

            // The body is read until the end of the stream or until stop is pressed.
            int iNumberCharacters = -1;
            char[] buf = new char[1000];
            while((iNumberCharacters = buffReader.read(buf)) != -1){
                System.out.println("read " + iNumberCharacters + " characters");
                // Trims the buffer to the count actually read, so stale characters from an
                // earlier, longer read are not appended. For example, a read of 734 characters
                // appends exactly 734 characters.
                buf = Arrays.copyOfRange(buf, 0, iNumberCharacters);
                line += new String(buf);
                buf = new char[1000];
                // The check comes after the append, so the chunk read just before stop is pressed
                // is still kept.
                if(isStopped){
                    break;
                }
            }
            System.out.println("end of stream");
            System.out.println(buffReader.ready());
            buffReader.close();
        }
        catch (IOException xIOE){
            // A connection cut mid-body is treated as a normal end and not printed.
            if(!xIOE.getMessage().equals("Premature EOF")){
                xIOE.printStackTrace();
            }
        }
        catch (Exception xE){
            xE.printStackTrace();
        }
        finally {
            // Returns the permit taken in sendHttpRequestMjpegAsync on every exit path, including
            // errors.
            semaphore.release();
        }
    }

    /**
     * Takes the single permit before starting the worker; the worker's finally in
     * sendHttpRequestMjpeg returns it. A second click is therefore ignored until the previous read
     * ends, and the save button is ignored the same way.
     */
    private void sendHttpRequestMjpegAsync(){
        try{
            if(!semaphore.tryAcquire()){
                return;
            }

            // Interrupting only sets the old thread's flag; its loop still ends only on end of
            // stream or isStopped.
            if(thread != null && !thread.isInterrupted()){
                thread.interrupt();
            }

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendHttpRequestMjpeg();
                }
            });
            thread.start();
        }
        catch (Exception xE){
            xE.printStackTrace();
        }
    }

    private void sendHttpRequestChannels(){
        BufferedReader buffReader = null;
        // This local shadows the field of the same name, so the channel list never reaches the
        // save button's buffer.
        String line = "";
        try{
            String urlStr = urlChannelsField.getText();
            URLConnection urlConn = new URL(urlStr).openConnection();
            buffReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            int iChar = -1;
            while((iChar = buffReader.read()) != -1){
                line += (char) iChar;
            }
        }
        catch (IOException xIOE){
            if(!xIOE.getMessage().equals("Premature EOF")){
                xIOE.printStackTrace();
            }
        }
        catch (Exception xE){
            xE.printStackTrace();
        }
        finally {
            try {
                // If the connection failed before the reader was created, this call throws and the
                // catch just prints the error.
                buffReader.close();
            } catch (Exception xE) {
                xE.printStackTrace();
            }

            // Shows whatever was read, even a partial response after an error.
            textArea.setText(Common.bytesToStr(line.getBytes()));

            // The inner finally releases the permit even if parsing throws. An exception from
            // parsing still ends the worker thread afterwards.
            try {
                parseMacroscopChannels(line);
                for(VideoChannel xVC: macroscopChannels){
                    System.out.println("Channel Id: " + xVC.getParam1());
                    System.out.println("Channel Name: " + xVC.getParam2() + "\n");
                }
            } finally {
                semaphore.release();
            }
        }
    }

    private void sendHttpRequestChannelsAsync(){
        try{
            if(!semaphore.tryAcquire()){
                return;
            }
            Thread thread = new Thread(() -> {
                sendHttpRequestChannels();
            });
            thread.start();
        }
        catch(Exception xE){
            xE.printStackTrace();
        }
    }

    /**
     * Cuts the text just past each opening ChannelInfo tag, so the next search finds the following
     * block and the loop ends when none are left. For example, the text
     * <ChannelInfo><Id>7</Id><Name>Gate</Name></ChannelInfo> gives Param1 "7" and Param2 "Gate". A
     * block without a closing tag makes substring throw StringIndexOutOfBoundsException.
     */
    private void parseMacroscopChannels(String channelsXml){
        int iStartPos = -1;
        while((iStartPos = channelsXml.indexOf("<ChannelInfo>")) != -1){
            channelsXml = channelsXml.substring(iStartPos + "<ChannelInfo>".length());
            String channelInfo = channelsXml.substring(0, channelsXml.indexOf("</ChannelInfo>"));
            VideoChannel vC = new VideoChannel();
            vC.setParam1(channelInfo.substring(channelInfo.indexOf("<Id>") + "<Id>".length(), channelInfo.indexOf("</Id>")));
            vC.setParam2(channelInfo.substring(channelInfo.indexOf("<Name>") + "<Name>".length(), channelInfo.indexOf("</Name>")));
            macroscopChannels.add(vC);
        }
    }

    private void mjpegPlay(){
        // Clears a previous stop so that a new playback is not ended at once.
        isStopped = false;

        Thread thread = new Thread(this::mjpegPlayback);
        thread.start();
    }

    private void mjpegPlayback(){
        int contentLength = 0;
        try {
            // The channel id is taken from the rtsp request field and appended to a fixed local
            // URL.
            URL url = new URL("http://127.0.0.1:8080/web?login=root&password=PASSWORD_PLACEHOLDER&mode=realtime&channelid=" + rtspRequestField.getText());
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");//Метод запроса

            // Only connecting is bounded; reads on the open stream have no timeout, so a stalled
            // server keeps the loop waiting.
            httpURLConnection.setConnectTimeout(20000);//Таймаут установки соединения

            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){//Код ответа на запрос если 200, тогда все хорошо
                ImageInputStream imageInputStream = ImageIO.createImageInputStream(httpURLConnection.getInputStream());
                String line = null;
                String sCheck1 = "";
                String sCheck2 = "";
                MessageDigest.getInstance("MD5");
                // Header lines are read as raw bytes, one per call. The stop flag is tested only
                // after each line arrives.
                while((line = imageInputStream.readLine()) != null && !isStopped){
                    if (line.contains("Content-Length: ")) {
                        // Parses the number after the header name. For example, "Content-Length:
                        // 20000" gives 20000, and a value that is not a number throws
                        // NumberFormatException, which ends playback.
                        contentLength = Integer.parseInt(line.substring(line.indexOf("Content-Length: ") + "Content-Length: ".length()));
                        System.out.println("ContentLength: " + contentLength);
                        // Skips the line after the header, so the byte count starts at the frame
                        // data.
                        line = imageInputStream.readLine();
                        if (contentLength < 0) {
                            continue;
                        }
                        ByteArrayOutputStream jpgStream = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int remaining = contentLength;
                        int count;
                        // Reads exactly contentLength bytes, at most 8192 at a time. For example,
                        // 20000 bytes arrive as 8192, 8192 and 3616, and an early end of stream
                        // leaves a short array.
                        while (remaining > 0 && (count = imageInputStream.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                            jpgStream.write(chunk, 0, count);
                            remaining -= count;
                        }
                        byte[] xJpgData = jpgStream.toByteArray();
                        // ImageIO.read returns null if the bytes are not a readable image.
                        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(xJpgData));

                        // Draws straight onto the panel's current graphics from this worker
                        // thread, so the frame is not kept and a repaint of the panel clears it.
                        displayPanel.getGraphics().drawImage(bi, 0, 0, null);
                    }
                }
                System.out.println("Exit");
                imageInputStream.close();
            } else if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){//Пользователь не авторизовался

            }
        }
        catch (SocketTimeoutException xSTE){
            // Caught before IOException because it is a subclass of it.
            Common.logException(xSTE);
        }
        catch (java.io.IOException xIOE){
            Common.logException(xIOE);
        }
        catch(Exception xE){
            xE.printStackTrace();
        }
    }
}
