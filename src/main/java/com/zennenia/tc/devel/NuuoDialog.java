/*
 * Shows a Swing dialog, one shared instance opened through execute, where a user enters a host and
 * port, a login and a password. The channels button sends a digest-authenticated HTTP GET that
 * asks for an XML camera list and prints the status and body to standard output. The play-live
 * button builds a VideoChannel from the host field, and the Stop button calls stopLive.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.HttpURLConnectionEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class NuuoDialog extends TCDialog {
    
    /**
     * Created lazily by execute and then reused, so later calls reshow the same window with its
     * fields as the user left them.
     */
    private static NuuoDialog m_xInstance = null;
    private JTextField m_xIpField;
    private JTextField m_xLoginField;
    private JTextField m_xPasswordField;
    private boolean m_isStopped = false;
    private JTextArea m_xTextArea;
    private Graphics2D m_xG2DPlaying;
    private JButton m_xPlayLiveButton;
    private JButton m_xStopLiveButton;

    public NuuoDialog(){
        super(MainWindow.get(), "Communication with Nuuo");
        setSize(600, 700);
        setResizable(true);
        // With a null layout, each child gets its size and position only from setBounds in pixels,
        // so a component added without bounds would have zero size and not appear.
        setLayout(null);

        JLabel xIpLabel = new JLabel("IP:");
        xIpLabel.setBounds(10, 10, 70, 20);
        add(xIpLabel);

        m_xIpField = new JTextField();
        m_xIpField.setBounds(80, 10, 130, 20);
        add(m_xIpField);
        // The prefilled value joins host and port with a colon, the form playLiveStart passes on
        // unchanged.
        m_xIpField.setText("192.168.0.9:5150");

        JLabel xLoginLabel = new JLabel("login:");
        xLoginLabel.setBounds(10, 55, 70, 20);
        add(xLoginLabel);

        m_xLoginField = new JTextField();
        m_xLoginField.setBounds(80, 55, 130, 20);
        add(m_xLoginField);
        m_xLoginField.setText("admin");

        JLabel xPasswordLabel = new JLabel("password:");
        xPasswordLabel.setBounds(10, 80, 70, 20);
        add(xPasswordLabel);

        m_xPasswordField = new JTextField();
        m_xPasswordField.setBounds(80, 80, 130, 20);
        add(m_xPasswordField);
        m_xPasswordField.setText("");

        JPanel xTextAreaPanel = new JPanel();
        xTextAreaPanel.setBounds(10, 70, 450, 100);
        add(xTextAreaPanel);
        xTextAreaPanel.setLayout(new BorderLayout());

        m_xTextArea = new JTextArea();
        m_xTextArea.setLineWrap(true);
        JScrollPane xSP = new JScrollPane(m_xTextArea);
        // Sixteen pixels per arrow click or wheel step, so scrolling moves by about a line of
        // text.
        xSP.getVerticalScrollBar().setUnitIncrement(16);
        xSP.getHorizontalScrollBar().setUnitIncrement(16);
        xTextAreaPanel.add(xSP, BorderLayout.CENTER);

        JButton xHttpRequestChannelsButton = new JButton("channels");
        xHttpRequestChannelsButton.setBounds(465, 5, 120, 30);
        add(xHttpRequestChannelsButton);
        xHttpRequestChannelsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sendChannelsRequest();
            }
        });


        // Black-bordered 320 by 240 pixel area set to the left of the play and stop buttons.
        JPanel xPlayPanel = new JPanel();
        xPlayPanel.setLayout(new BorderLayout());
        xPlayPanel.setBounds(10, 350, 320, 240);
        add(xPlayPanel);
        xPlayPanel.setBorder(new LineBorder(Color.BLACK));


//play live button
        m_xPlayLiveButton = new JButton("Play live");
        m_xPlayLiveButton.setBounds(340, 350, 80, 30);
        add(m_xPlayLiveButton);
        m_xPlayLiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                playLiveStart();
            }
        });

//stop live button
        m_xStopLiveButton = new JButton("Stop");
        m_xStopLiveButton.setBounds(340, 390, 80, 30);
        add(m_xStopLiveButton);
        m_xStopLiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopLive();
            }
        });
    }

    /**
     * Builds the dialog only on the first call, then shows it and asks for focus, which also
     * brings an already open window forward.
     */
    public static void execute(){
        if(m_xInstance == null){
            m_xInstance = new NuuoDialog();
        }
        if(m_xInstance != null){
            m_xInstance.setVisible(true);
            m_xInstance.requestFocus();
        }
    }

    /**
     * Runs on the Swing event thread because a button listener calls it, so the dialog stays
     * unresponsive until the request finishes or fails. Any exception is caught and printed, so an
     * error never reaches the Swing event thread.
     */
    private void sendChannelsRequest(){
        try {
            URL xUrl = null;
            HttpURLConnectionEx xHttpUrlConn = null;
            xUrl = new URL("http://192.168.0.108:9786/cameras");
            System.out.println("===URL: " + xUrl + " ===");
            xHttpUrlConn = new HttpURLConnectionEx(xUrl);
            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.addRequestProperty("Accept", "application/xml");
            // Twenty seconds, 20000 ms, to establish the connection.
            xHttpUrlConn.setConnectTimeout(20000);
            xHttpUrlConn.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.DIGEST);
            // The third argument repeats the URL path; digest authentication hashes the request
            // URI into its response, so this value and the URL path go together.
            xHttpUrlConn.setCredentials("admin", "", "/cameras");

            System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
            System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());

            if (xHttpUrlConn.getResponseCode() == 200) {
                // readLine strips each line terminator, and the loop appends CRLF after every
                // line, so a body of "a\nb" is collected as "a\r\nb\r\n".
                BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
                StringBuffer sResponseBuffer = new StringBuffer();
                String sLine;
                while ((sLine = xBR.readLine()) != null) {
                  sResponseBuffer.append(sLine);
                  sResponseBuffer.append("\r\n");
                }
                xBR.close();

                System.out.println("\ncameras: " + sResponseBuffer.toString());
            }else if(xHttpUrlConn.getResponseCode() == 401){

            }
        }catch (Exception xE){
            xE.printStackTrace();
        }
    }

    /**
     * Passes the host field text exactly as typed, port included, as the channel's first
     * parameter, without any check of its form.
     */
    private void playLiveStart(){
        VideoChannel xVChannel = new VideoChannel();
        xVChannel.setParam1(m_xIpField.getText());
        
        
    }

    private void stopLive(){

    }
    
}
