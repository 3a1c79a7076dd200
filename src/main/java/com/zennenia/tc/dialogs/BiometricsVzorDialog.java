package com.zennenia.tc.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.image.ImageHelper;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Biometrics dialog
 * 
 * This dialog is used to get biometrics data:
 * a) initially it subscribes to MQTT topic of biometrics scanner
 * b) upon appearance it send request to service to "turn on" scanner
 * c) when the scanner captures and processes the biometrics template the service publishes it to MQTT broker
 * d) upon receiving template from scanner (triggered by any data given in MQTT topic) it is processed: 
 *     extract IR eye images from it and overlay them with positions of pupil/iris
 * e) two diplay panels: one with just "status" text and the other with eye images, represented as a card panel, from
 *    which one is shown at a time
 */
public class BiometricsVzorDialog extends TCDialog implements ServerAsyncListener
{
    /**
     * Dialog states. isError() treats every value except INIT, AWAITING_TEMPLATE and TEMPLATE_OK
     * as an error, so new values show in red unless they are added there.
     */
    public static enum STATUS
    {
        INIT,                   // initial state
        SERVER_INVALID_REPLY,   // server reply is not valid
        PUBLISH_ERROR,          // "Start publish" error
        AWAITING_TEMPLATE,      // "Start publish" ok, awaiting for template from service
        AWAITING_TEMPLATE_TIMEOUT, // awaiting template timeout
        INVALID_TEMPLATE,       // template received, but invalid
        TEMPLATE_OK,            // service reported no errors, template is recived, eye images are extracted and are ready for display
        TEMPLATE_NOT_ENOUGH_EYE,  // service code
        TEMPLATE_HIGH_DISTANCE,   // service code
        TEMPLATE_NOT_UNIQUE,      // service code
        TEMPLATE_TIMEOUT,         // service code
        TEMPLATE_RECORD_IN_PROGRESS,  // service code
        CANCELLED;
        
        /**
         * Return localized status
         * @return status, null for CANCELLED
         */
        public String toString()
        {
            // CANCELLED has no localized text. Every other value looks up the key
            // "BiometricsVzorDialog.STATUS." followed by the enum name, so renaming a constant
            // needs a matching resource key.
            if (this == CANCELLED)
                return null;
            else
                return Common.getStr("BiometricsVzorDialog.STATUS."+name());
        }

        /**
         * Convert template error code, received from template, from the scanner to status
         * @param code template error code
         * @return BiometricsVzorDialog.STATUS, either valid status or null if template code is not known/invalid
         */
        public static STATUS fromTemplateCode(int code)
        {
            // Result codes 0 to 5 map to statuses. Any other code, including a negative one or a
            // long cut down by the int cast, returns null, and the caller treats null as
            // INVALID_TEMPLATE.
            switch(code)
            {
                case 0:
                    return TEMPLATE_OK;
                
                case 1:
                    return TEMPLATE_NOT_ENOUGH_EYE;
                
                case 2:
                    return TEMPLATE_HIGH_DISTANCE;
                
                case 3:
                    return TEMPLATE_NOT_UNIQUE;
                
                case 4:
                    return TEMPLATE_TIMEOUT;
                
                case 5:
                    return TEMPLATE_RECORD_IN_PROGRESS;
            }
            
            return null;
        }
        
        /**
         * Check whether current stats is an error status
         * @return true if it is error status, false otherwise
         */
        public boolean isError()
        {
            // CANCELLED counts as an error here as well.
            return (this != INIT && this != AWAITING_TEMPLATE && this != TEMPLATE_OK);
        }
    };

    /// JTextPane text font size
    private static final float FONT_SIZE = 14.0f;
    
    /// iris code size
    private static final int APIv1_IrisCode_Size  = 1024;
    /// eye image size
    private static final int APIv1_EyeImage_Size  = 307200;    // 640 * 480 bytes per image
    
    /// timeout if template not received in this time
    private static final int AWAITING_TEMPLATE_TIMEOUT_MS = 40000;

    /// JPanel panel with currentStatus in center
    private static final String STATUS_PANEL = "Card with currentStatus text";
    /// JPanel panel with eye images
    private static final String EYE_IMAGES_PANEL = "Card with eye images";
    
    /// main panel
    private JPanel mainPanel;
    /// top panel that contains either status JPanel or eye images JPanel
    private JPanel topPanel;
    /// layout for that panel
    private CardLayout topPanelLayout;
    /// status text panel
    private JPanel statusPanel;
    /// scanner currentStatus
    private JTextPane lStatus;
    /// eye images display
    private JPanel eyeImagesPanel;
    /// left eye image
    private JLabel lLeftEyeImage;
    /// right eye image
    private JLabel lRightEyeImage;
    // bottom panel with "ok" to close dialog or "Cancel" to give up template capturing
    private JPanel bottomPanel;
    /// OK button
    private JButton bOk;
    /// Cancel button
    private JButton bCancel;
    /// currently active card
    private String currentCard;
    /// current scanner currentStatus
    private STATUS currentStatus;
    
    /// class holding eye AREA information
    private class EyeAreasInfo
    {
        /**
         * The radii stored here are already doubled by the parser. They are used directly as the
         * oval width and height when drawing.
         */
        public EyeAreasInfo(long centerX, long centerY, long pupilRadius, long irisRadius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.pupilRadius = pupilRadius;
            this.irisRadius = irisRadius;
        }

        public EyeAreasInfo() {
        }
        
        /// x
        public long centerX = 0;
        /// y
        public long centerY = 0;
        /// pupilReadius
        public long pupilRadius = 0;
        /// irisRadius
        public long irisRadius = 0;
    }

    /// left eye image
    private Image leftEyeImage      = null;
    /// right eye image
    private Image rightEyeImage     = null;
    /// left eye areas info
    private EyeAreasInfo leftEyeAreas = null;
    /// right eye areas info
    private EyeAreasInfo rightEyeAreas = null;
    
    /// timeout timer
    private Timer timeoutTimer = null;
    
    /// fully formatted template, received from server
    private ByteBuffer template = null;
    
    /**
     * Ctor.
     */
    public BiometricsVzorDialog(JFrame ownerFrame) 
    {
        // The listener id 315 registered below must match the one removed in windowClosed.
        // Otherwise this dialog keeps receiving async messages after it is closed.
        super(ownerFrame, Common.getStr("BiometricsVzorDialog.Title"));
        setLayout(new BorderLayout());

        // subscribe to mqtt notifications async callback - it will receive data from scanner
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_VZORMQTT_INCOMINGDATA, this);
        
        // main panel with all components in it
        mainPanel = new JPanel();
        // A vertical stack: the card panel on top, the button row below.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        add(mainPanel, BorderLayout.CENTER);
        
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosed(WindowEvent e) {
                // Stop the timer first, so a pending timeout cannot change the status after the
                // dialog is gone.
                if (timeoutTimer != null)
                    timeoutTimer.stop();
                
                // unsubscribe from mqtt notification async callback
                Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_VZORMQTT_INCOMINGDATA, BiometricsVzorDialog.this);
                // unsubscribe from mqtt topic
                Message topicUnsubscribeAsync = new Message();
                try {
                    // Async 314 with int 0 unsubscribes. The constructor sends the same header
                    // with 1 and the topic to subscribe.
                    topicUnsubscribeAsync.putAsyncHeader(ServerProtocol.GATE_ASYNC_VZORMQTT_SUBSCRIPTION);
                    topicUnsubscribeAsync.putInt(0);
                    Server.get().sendAsync(topicUnsubscribeAsync);
                }
                catch(Message.EndOfBufferException ex) {
                    Common.logException(ex);
                }
            }
        });
        
        // status panel, centered text
        statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));

        lStatus = new JTextPane();
        lStatus.setEditable(false);
        lStatus.setMaximumSize(new Dimension(9999, 60));
        StyledDocument doc = lStatus.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        // Centering is set on the paragraph before any text is added. Later setText calls keep
        // this alignment.
        doc.setParagraphAttributes(0, doc.getLength(), center, false);
        lStatus.setFont(lStatus.getFont().deriveFont(FONT_SIZE ));
        statusPanel.add(Box.createVerticalGlue());
        statusPanel.add(lStatus);
        statusPanel.add(Box.createVerticalGlue());
        
        // eye images panel
        eyeImagesPanel = new JPanel();
        eyeImagesPanel.setLayout(new BoxLayout(eyeImagesPanel, BoxLayout.X_AXIS));
        
        lLeftEyeImage = new JLabel( );
        lLeftEyeImage.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), Common.getStr("BiometricsVzorDialog.lLeftEyeImage.Text") ));
        // All three size limits are fixed at 300x225, so BoxLayout cannot stretch the label.
        // updateControlsState scales both images from the left label's size, which is only correct
        // because both labels share it.
        lLeftEyeImage.setMinimumSize(new Dimension(300, 225));
        lLeftEyeImage.setPreferredSize(new Dimension(300, 225));
        lLeftEyeImage.setMaximumSize(new Dimension(300, 225));
        lLeftEyeImage.setHorizontalAlignment(SwingConstants.CENTER);
        lLeftEyeImage.setVerticalAlignment(SwingConstants.CENTER);

        lRightEyeImage = new JLabel( );
        lRightEyeImage.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), Common.getStr("BiometricsVzorDialog.lRightEyeImage.Text") ));
        lRightEyeImage.setMinimumSize(new Dimension(300, 225));
        lRightEyeImage.setPreferredSize(new Dimension(300, 225));
        lRightEyeImage.setMaximumSize(new Dimension(300, 225));
        lRightEyeImage.setHorizontalAlignment(SwingConstants.CENTER);
        lRightEyeImage.setVerticalAlignment(SwingConstants.CENTER);
        
        eyeImagesPanel.add(Box.createHorizontalGlue());
        eyeImagesPanel.add(lLeftEyeImage);
        eyeImagesPanel.add(Box.createHorizontalStrut(20));
        eyeImagesPanel.add(lRightEyeImage);
        eyeImagesPanel.add(Box.createHorizontalGlue());
        
        // bottom panel with ok button
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        
        bottomPanel.add(Box.createHorizontalGlue());

        bOk = new JButton(Common.getStr("Common.ok"));
        bOk.setPreferredSize(new Dimension(100, 30));
        bOk.addActionListener((ActionEvent e) -> {
            dispose();
        });
        
        bCancel = new JButton(Common.getStr("Common.cancel"));
        bCancel.addActionListener((ActionEvent e) -> {
            // The status is set before dispose(), so a caller reading getStatus() after the dialog
            // closes can tell a cancel from an OK.
            currentStatus = STATUS.CANCELLED;
            dispose();
        });
        bCancel.setPreferredSize(new Dimension(100, 30));
        
        bottomPanel.add(bOk);
        bottomPanel.add(Box.createHorizontalStrut(5));
        bottomPanel.add(bCancel);
        bottomPanel.add(Box.createHorizontalStrut(5));
        
        // top panel which will contain CardLayout
        topPanel = new JPanel();
        topPanelLayout = new CardLayout();
        topPanel.setLayout(topPanelLayout);
        
        // The card names double as the CardLayout keys. currentCard must always hold one of these
        // two strings.
        topPanel.add(statusPanel,     STATUS_PANEL);
        topPanel.add(eyeImagesPanel,  EYE_IMAGES_PANEL);
        
        mainPanel.add(topPanel);
        mainPanel.add(bottomPanel);

        // initial template status
        currentStatus = STATUS.INIT;
        // Start on the status card. The image card is only chosen after a template with both eyes
        // OK is decoded.
        currentCard = STATUS_PANEL;
        
        // subscribe async notification (mqtt topic notification from service)
        try {
            Message topicSubscribeAsync = new Message();
            // Subscribe before the publish request goes out, so a template published right after
            // the scanner turns on is not missed.
            topicSubscribeAsync.putAsyncHeader(ServerProtocol.GATE_ASYNC_VZORMQTT_SUBSCRIPTION);
            topicSubscribeAsync.putInt(1);
            topicSubscribeAsync.putStr(Configuration.get().getValue("VZOR_MQTT_TOPIC_TEMPLATE"));
            Server.get().sendAsync(topicSubscribeAsync);
            
            // send request about scanner "turn on"
            sendPublishRequestToServer(true);
        }
        catch(Message.EndOfBufferException e) {
            Common.logException(e);
        }
        
        // setup controls accordingly
        updateControlsState();
        
        // 650 wide fits two 300-pixel labels plus the 20-pixel strut. 350 high fits the 225-pixel
        // labels above the button row.
        setSize(650,350); 
        center();
    }
    
    public STATUS getStatus() {
        return currentStatus;
    }
    
    /**
     * This returns the array behind the ByteBuffer, which is the whole received payload including
     * the 48-byte header. It may be set even when the status is not TEMPLATE_OK, so check
     * getStatus() first.
     */
    public byte[] getTemplate()
    {
        if (template != null)
            return template.array();
        else
            return null;
    }
    
    /**
     * Control state is based on dialog currentStatus:
     * 1. OK is enabled only when we got template
     * 2. Status card shows the status text, in red for error statuses
     * 3. Depending on control state updates currently selected card
     */
    private void updateControlsState()
    {
        // All Swing updates go through this Runnable. Server callbacks and the timer may come from
        // any thread, so it runs directly on the EDT and is posted to it otherwise.
        Runnable r = () -> {
            topPanelLayout.show(topPanel, currentCard);
            
            if (currentCard.equals(STATUS_PANEL))
            {
                bOk.setEnabled(false);
                // For CANCELLED, toString() gives null.
                lStatus.setText(currentStatus.toString());
                
                if (currentStatus.isError())
                    lStatus.setForeground(Color.RED);
                else
                    lStatus.setForeground(Color.BLACK);
            }
            else
            {
                bOk.setEnabled(true);
                
                if (leftEyeImage != null && rightEyeImage != null) {
                    // With the fixed 300x225 label size the icons become 290x210. The insets leave
                    // room for the titled border.
                    lLeftEyeImage.setIcon(new ImageIcon(leftEyeImage.getScaledInstance(lLeftEyeImage.getWidth()-10, lLeftEyeImage.getHeight()-15, Image.SCALE_SMOOTH)));
                    lRightEyeImage.setIcon(new ImageIcon(rightEyeImage.getScaledInstance(lLeftEyeImage.getWidth()-10, lLeftEyeImage.getHeight()-15, Image.SCALE_SMOOTH)));
                } 
                else {
                    lLeftEyeImage.setIcon(null);
                    lRightEyeImage.setIcon(null);
                }
            }

            // This forces a relayout after the card or icons change.
            mainPanel.updateUI();
        };
        
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Send request to server to "turn on" scanner.
     * The reply is processed this way:
     * a) update dialog currentStatus DEPENDING ON FLAG
     * b) start timer for timeout callback - if it is triggered update dialog currentStatus
     * @param updateCurrentStatus update status after sending request depending on callback result of sending this request
     */
    private void sendPublishRequestToServer(final boolean updateCurrentStatus)
    {
        try
        {                        
            // publish data: size, mode word, action id (little endian)
            ByteBuffer publishData = ByteBuffer.allocate(24);
            // All three longs go out little-endian, so the buffer is 3 × 8 = 24 bytes. That
            // matches the 24 written as the first long and the 24 sent as the length below.
            publishData.order(ByteOrder.LITTLE_ENDIAN);

            publishData.putLong(24L);                           // size
            publishData.putLong(0x0100000007E20C05L);
            publishData.putLong(1L);                            // action id

            Message topicPublishRequest = new Message();
            topicPublishRequest.putRequestHeader(ServerProtocol.GATE_VZORMQTT_PUB_REQUEST);
            topicPublishRequest.putStr(Configuration.get().getValue("VZOR_MQTT_TOPIC_MODE"));
            // This length must equal publishData's capacity, because the receiver reads this many
            // bytes of binary data.
            topicPublishRequest.putInt(24);
            topicPublishRequest.putBin(publishData.array());

            // send request: expect return code == ok
            Server.get().sendRequest(topicPublishRequest, 5000, new ServerReplyListener()
            {
                @Override
                public void onReplyReceived(Message xMessage)
                {
                    try
                    {
                        // Only response code 0 goes on to wait for a template. Any other code ends
                        // with PUBLISH_ERROR and no timer is started.
                        int responseCode = xMessage.extractInt();
                        switch(responseCode)
                        {
                            case 0:
                                break;

                            default:
                                currentStatus = STATUS.PUBLISH_ERROR;
                                updateControlsState();
                                
                                return;
                        }
                    } 
                    catch (Message.EndOfBufferException e) {
                        Common.logException(e);
                        currentStatus = STATUS.SERVER_INVALID_REPLY;
                        updateControlsState();
                        return;
                    }

                    // The timer below starts even when updateCurrentStatus is false, so every
                    // successful publish gets a fresh 40-second deadline.
                    if (updateCurrentStatus) {
                        currentStatus = STATUS.AWAITING_TEMPLATE;
                        updateControlsState();
                    }

                    // time out if template is not received
                    if (timeoutTimer != null)
                        timeoutTimer.stop();
                    
                    // The timeout only replaces a status that means the scan is still going on:
                    // waiting, not enough eye, or distance too high. A final result that already
                    // arrived, such as TEMPLATE_OK or an invalid template, is left as it is.
                    timeoutTimer = new Timer(AWAITING_TEMPLATE_TIMEOUT_MS, (ActionEvent e) -> {
                        if (currentStatus == STATUS.AWAITING_TEMPLATE ||
                            currentStatus == STATUS.TEMPLATE_NOT_ENOUGH_EYE ||
                            currentStatus == STATUS.TEMPLATE_HIGH_DISTANCE)
                        {
                            currentStatus = STATUS.AWAITING_TEMPLATE_TIMEOUT;
                            updateControlsState();
                        }
                    });

                    // This is a one-shot timer. A new publish stops the old timer and starts its
                    // own.
                    timeoutTimer.setRepeats(false);
                    timeoutTimer.start();
                }

                @Override
                public void onReplyTimedout()
                {
                    // If the 5-second reply timeout fires, no template timer is started, so
                    // without the flag the dialog stays in its current status.
                    if (updateCurrentStatus) {
                        currentStatus = STATUS.AWAITING_TEMPLATE_TIMEOUT;
                        updateControlsState();
                    }
                }
            });
        }
        catch(Message.EndOfBufferException e) {
            Common.logException(e);
        }
    }
    
    /**
     * Function is called from Server listener when template is captured.
     * Async message format:
     * [dynamic topic][raw data (4 bytes size + data)]
     */
    @Override
    public void onAsyncReceived(Message xMessage)
    {
        // Each async message replaces the result of the previous one. Repeated templates, for
        // example "not enough eye" followed by OK, update the dialog in place.
        try
        {
            // data from scanner
            final String ASYNC_TOPIC = Configuration.get().getValue("VZOR_MQTT_TOPIC_TEMPLATE");
            String topic   = xMessage.extractStr();
            int dataLen    = xMessage.extractInt();
            byte[] data    = xMessage.extractBin(dataLen);
            
            Common.log("Got MQTT async. [topic=" + topic + ", dataLen=" + dataLen + "]");

            // 48 bytes is the six 8-byte header longs read below. Shorter data, or data from
            // another topic, is marked invalid without parsing.
            if (!topic.equals(ASYNC_TOPIC) || dataLen < 1 || data.length < 48) {
                currentStatus = STATUS.INVALID_TEMPLATE;
                updateControlsState(); 
                return;
            }
           
            // header: size, version, left eye result code, right eye result code, left eye data, right eye data
            template = ByteBuffer.wrap(data);
            template.order(ByteOrder.LITTLE_ENDIAN);
            
            long size           = template.getLong();
            long version        = template.getLong();
            long lEyeResult     = template.getLong();
            long rEyeResult     = template.getLong();
            long lEyeData       = template.getLong();
            long rEyeData       = template.getLong();
            
            Common.log("size=" + size + ", version=" + version + ", lEyeResult=" + lEyeResult + ", rEyeResult=" + rEyeResult + ", lEyeData=" + lEyeData + ", rEyeData=" + rEyeData);            

            // The int cast keeps only the low 32 bits of each result long before the code is
            // looked up.
            STATUS lEyeStatus = STATUS.fromTemplateCode((int) lEyeResult);
            STATUS rEyeStatus = STATUS.fromTemplateCode((int) rEyeResult);
            
            if (lEyeStatus == null || rEyeStatus == null) {
                currentStatus = STATUS.INVALID_TEMPLATE;
            }
            else if (lEyeStatus == STATUS.TEMPLATE_OK && rEyeStatus == STATUS.TEMPLATE_OK)
            {
                //// Image data must follow - extract
                
                // extract eye info blocks
                long eyeInfoSize = (size - 48) / 2;
                // Each eye block ends with a fixed 308344-byte tail: 120 bytes of fields, a
                // 307200-byte image and a 1024-byte iris code. The variable-length part before the
                // tail is timespecSize. For example, size = 48 + 2·308344 = 616736 gives
                // eyeInfoSize = 308344 and timespecSize = 0.
                long timespecSize = eyeInfoSize - 308344;
                
                // declared size must fit into received data and hold both eye info blocks
                if (size > data.length || timespecSize < 0) {
                    // Failed size checks return here after updating the controls directly. This
                    // skips the shared update at the end, which would only repeat it.
                    currentStatus = STATUS.INVALID_TEMPLATE;
                    updateControlsState();
                    return;
                }
                
                // The two eye blocks follow the header back to back, left then right. Each is read
                // in full from the template's current position, which is 48 after the six header
                // longs.
                ByteBuffer lEyeInfo = ByteBuffer.allocate((int) eyeInfoSize);
                lEyeInfo.order(ByteOrder.LITTLE_ENDIAN);
                
                ByteBuffer rEyeInfo = ByteBuffer.allocate((int) eyeInfoSize);
                rEyeInfo.order(ByteOrder.LITTLE_ENDIAN);
                
                template.get(lEyeInfo.array(), 0, (int) eyeInfoSize);
                template.get(rEyeInfo.array(), 0, (int) eyeInfoSize);
                                
                // extract X, Y, pupil radius, iris radius
                leftEyeAreas = new EyeAreasInfo(
                    lEyeInfo.getLong((int) timespecSize + 72)  + 160,
                    lEyeInfo.getLong((int) timespecSize + 80)  + 120,
                    lEyeInfo.getLong((int) timespecSize + 88)  * 2,
                    lEyeInfo.getLong((int) timespecSize + 96)  * 2);
                
                rightEyeAreas = new EyeAreasInfo(
                    rEyeInfo.getLong((int) timespecSize + 72)  + 160,
                    rEyeInfo.getLong((int) timespecSize + 80)  + 120,
                    rEyeInfo.getLong((int) timespecSize + 88)  * 2,
                    rEyeInfo.getLong((int) timespecSize + 96)  * 2);
                
                // extract eye images
                byte[] lEyeImageBytes = Arrays.copyOfRange(lEyeInfo.array(), (int) timespecSize + 120, (int) eyeInfoSize - APIv1_IrisCode_Size);
                // The image runs from timespecSize+120 to 1024 bytes before the block end, which
                // is exactly 307200 bytes, one byte per pixel of a 640x480 image.
                byte[] rEyeImageBytes = Arrays.copyOfRange(rEyeInfo.array(), (int) timespecSize + 120, (int) eyeInfoSize - APIv1_IrisCode_Size);
                
                leftEyeImage    = ImageHelper.convertRawToBufferedImage(640, 480, lEyeImageBytes);
                Graphics2D g    = (Graphics2D) leftEyeImage.getGraphics();
                
                g.setStroke(new BasicStroke(2));
                g.setColor(Color.RED);
                // The oval's width is the doubled radius, and its top-left corner is the center
                // minus half of that. For example, a stored pupil radius of 30 at a drawing center
                // of (320, 240) gives a 60x60 oval at (290, 210).
                g.drawOval((int) leftEyeAreas.centerX - (int) leftEyeAreas.pupilRadius / 2, (int) leftEyeAreas.centerY - (int) leftEyeAreas.pupilRadius / 2, (int) leftEyeAreas.pupilRadius, (int) leftEyeAreas.pupilRadius);
                g.setColor(Color.BLUE);
                g.drawOval((int) leftEyeAreas.centerX - (int) leftEyeAreas.irisRadius / 2, (int) leftEyeAreas.centerY - (int) leftEyeAreas.irisRadius / 2, (int) leftEyeAreas.irisRadius, (int) leftEyeAreas.irisRadius);
                
                rightEyeImage   = ImageHelper.convertRawToBufferedImage(640, 480, rEyeImageBytes);
                g = (Graphics2D) rightEyeImage.getGraphics();

                g.setStroke(new BasicStroke(2));
                g.setColor(Color.RED);
                g.drawOval((int) rightEyeAreas.centerX - (int) rightEyeAreas.pupilRadius / 2, (int) rightEyeAreas.centerY - (int) rightEyeAreas.pupilRadius / 2, (int) rightEyeAreas.pupilRadius, (int) rightEyeAreas.pupilRadius);
                g.setColor(Color.BLUE);
                g.drawOval((int) rightEyeAreas.centerX - (int) rightEyeAreas.irisRadius / 2, (int) rightEyeAreas.centerY - (int) rightEyeAreas.irisRadius / 2, (int) rightEyeAreas.irisRadius, (int) rightEyeAreas.irisRadius);

                // The eye card is shown only when both images were built. Otherwise the dialog
                // falls back to the status card with INVALID_TEMPLATE.
                if (leftEyeImage != null && rightEyeImage != null) {
                    currentStatus = STATUS.TEMPLATE_OK;
                    currentCard = EYE_IMAGES_PANEL;
                }
                else {
                    currentStatus = STATUS.INVALID_TEMPLATE;
                    currentCard = STATUS_PANEL;
                }
            }
            else
            {
                // When the eyes disagree, the left eye's non-OK status is reported first. The
                // right eye's status is used only when the left one is OK.
                currentStatus = (lEyeStatus != STATUS.TEMPLATE_OK) ? lEyeStatus : rEyeStatus;
            }
        }
        catch(Message.EndOfBufferException e) {
            Common.logException(e);
            
            // A message cut short anywhere in the topic, length, data or header ends here as
            // INVALID_TEMPLATE.
            currentStatus = STATUS.INVALID_TEMPLATE;
        }
        
        updateControlsState();
    }
}
