/*
 * Shows a Swing dialog that asks a remote iris device, through the server's MQTT bridge, to
 * capture a template and then shows the outcome. The constructor registers for asynchronous server
 * data, subscribes to the template topic and publishes a request to the mode topic. The publish
 * reply starts a one-shot timeout. onAsyncReceived parses the template, sets currentStatus and
 * currentCard, and calls updateControlsState, which applies them to the Swing controls on the
 * event dispatch thread. Closing the window stops the timer, removes the listener and
 * unsubscribes. Callers read getStatus and getTemplate afterwards.
 */
package com.zennenia.tc.Integration.Vzor.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.ImagePanel;
import com.zennenia.tc.tools.image.ImageHelper;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class VzorPersonalDialog extends TCDialog implements ServerAsyncListener
{
    private static final float FONT_SIZE                   = 14.0f;
    /**
     * Byte length of the iris code that ends each eye block of a template.
     */
    private static final int   APIv1_IrisCode_Size         = 1024;
    /**
     * Byte length of the raw eye image in each eye block; 640 * 480 = 307200 bytes, so one byte
     * per pixel.
     */
    private static final int   APIv1_EyeImage_Size         = 640 * 480;
    /**
     * Delay of the one-shot timer started after a successful publish reply. The timer only
     * replaces the status if no final result has arrived by then.
     */
    private static final int   AWAITING_TEMPLATE_TIMEOUT_MS = 40000;
    /**
     * Keys under which the two cards are added to topPanel's CardLayout. currentCard holds one of
     * them.
     */
    private static final String STATUS_PANEL      = "Card with currentStatus text";
    private static final String EYE_IMAGES_PANEL  = "Card with eye images";

    /**
     * Dialog outcome. Values after TEMPLATE_OK down to TEMPLATE_LARGE_SHIFTING are per-eye result
     * codes from the template, mapped by fromTemplateCode.
     */
    public enum STATUS
    {
        INIT,
        SERVER_INVALID_REPLY,
        PUBLISH_ERROR,
        AWAITING_TEMPLATE,
        AWAITING_TEMPLATE_TIMEOUT,
        INVALID_TEMPLATE,
        TEMPLATE_OK,
        TEMPLATE_NOT_ENOUGH_EYE,
        TEMPLATE_HIGH_DISTANCE,
        TEMPLATE_NOT_UNIQUE,
        TEMPLATE_TIMEOUT,
        TEMPLATE_RECORD_IN_PROGRESS,
        TEMPLATE_LARGE_SHIFTING,
        CANCELLED;

        @Override
        public String toString()
        {
            // CANCELLED has no display text, so this returns null for it.
            if (this == CANCELLED)
            {
                return null;
            }

            // Each other value is looked up as a localized string keyed by its constant name.
            return Common.getStr("BiometricsVzorDialog.STATUS." + name());
        }

        /**
         * Maps a per-eye result code 0..6 from the template header to a status. Any other code
         * gives null, which onAsyncReceived turns into INVALID_TEMPLATE.
         */
        public static STATUS fromTemplateCode(int code)
        {
            switch (code)
            {
                case   0: return TEMPLATE_OK;
                case   1: return TEMPLATE_NOT_ENOUGH_EYE;
                case   2: return TEMPLATE_HIGH_DISTANCE;
                case   3: return TEMPLATE_NOT_UNIQUE;
                case   4: return TEMPLATE_TIMEOUT;
                case   5: return TEMPLATE_RECORD_IN_PROGRESS;
                case   6: return TEMPLATE_LARGE_SHIFTING;
            }

            return null;
        }

        /**
         * Only INIT, AWAITING_TEMPLATE and TEMPLATE_OK are non-errors, so CANCELLED and every
         * failure code count as errors. This decides whether the status text is painted in the
         * error color.
         */
        public boolean isError()
        {
            return ((this != INIT) && (this != AWAITING_TEMPLATE) && (this != TEMPLATE_OK));
        }
    }

    /**
     * Per-eye geometry read from a template, in image pixel coordinates.
     */
    private static class EyeAreasInfo
    {
        public EyeAreasInfo(long centerX, long centerY, long pupilRadius, long irisRadius)
        {
            this.centerX     = centerX;
            this.centerY     = centerY;
            this.pupilRadius = pupilRadius;
            this.irisRadius  = irisRadius;
        }

        public EyeAreasInfo()
        {
            this.centerX     = 0;
            this.centerY     = 0;
            this.pupilRadius = 0;
            this.irisRadius  = 0;
        }

        public long centerX;
        public long centerY;
        /**
         * As filled in by onAsyncReceived, these two hold twice the value read from the template.
         * drawOval then uses them directly as width and height.
         */
        public long pupilRadius;
        public long irisRadius;
    }

    private final JPanel mainPanel;

    private final JPanel      topPanel;
    private final CardLayout  topPanelLayout;

    private final JPanel   statusPanel;

    private final JTextPane lStatus;

    private final JPanel          eyeImagesPanel;

    private final JPanel lLeftEyeImage;
    private final ImagePanel leftEyeImagePanel;
    private final JPanel lRightEyeImage;
    private final ImagePanel  rightEyeImagePanel;

    private final JPanel     bottomPanel;

    private final JButton    bOk;
    private final JButton    bCancel;

    /**
     * Card shown by updateControlsState. It only becomes EYE_IMAGES_PANEL after a template with
     * both eyes OK has been decoded.
     */
    private String     currentCard;
    private STATUS     currentStatus;

    /**
     * Last decoded eye images with the pupil and iris circles already drawn on them.
     */
    private BufferedImage leftEyeImage  = null;
    private BufferedImage rightEyeImage = null;
    /**
     * One-shot timeout from the latest successful publish reply. A newer reply replaces it, and
     * closing the window stops it.
     */
    private Timer         timeoutTimer  = null;
    /**
     * Set only while a template is being parsed. It is kept only when the final status is
     * TEMPLATE_OK, otherwise it is reset to null.
     */
    private ByteBuffer    template      = null;

    /**
     * Builds the layout, then subscribes and publishes. The status card is shown first, and OK
     * stays disabled until a valid template arrives.
     */
    public VzorPersonalDialog(JFrame ownerFrame)
    {
        super(ownerFrame, Common.getStr("BiometricsVzorDialog.Title"));

        setLayout(new BorderLayout());

        setResizable(true);

        // The async listener is registered before the subscription is sent, so data delivered for
        // the new subscription reaches onAsyncReceived.
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_VZORMQTT_INCOMINGDATA, this);

        mainPanel  = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        add(mainPanel, BorderLayout.CENTER);

        addWindowListener(new WindowAdapter()
        {
            // Runs after dispose(), which both buttons call. It undoes the constructor's setup in
            // reverse.
            @Override
            public void windowClosed(WindowEvent e)
            {
                // Stopping the timer keeps a pending timeout from changing currentStatus after the
                // dialog has closed.
                if (timeoutTimer != null)
                {
                    timeoutTimer.stop();
                }

                Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_VZORMQTT_INCOMINGDATA, VzorPersonalDialog.this);

                Message topicUnsubscribeAsync = new Message();

                try
                {
                    topicUnsubscribeAsync.putAsyncHeader(ServerProtocol.GATE_ASYNC_VZORMQTT_SUBSCRIPTION);
                    // Flag 0 unsubscribes. The constructor sends 1 together with the topic name.
                    topicUnsubscribeAsync.putInt      (0);

                    Server.get().sendAsync(topicUnsubscribeAsync);
                }
                catch (Message.EndOfBufferException ex)
                {
                    Common.logException(ex);
                }
            }
        });

        statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));

        lStatus = new JTextPane();
        lStatus.setEditable(false);
        // The large width with a 60-pixel height cap keeps the BoxLayout from stretching the text
        // pane vertically. The glue above and below centers it.
        lStatus.setMaximumSize(new Dimension(9999, 60));
        StyledDocument doc = lStatus.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);
        lStatus.setFont(lStatus.getFont().deriveFont(FONT_SIZE));
        statusPanel.add(Box.createVerticalGlue());
        statusPanel.add(lStatus);
        statusPanel.add(Box.createVerticalGlue());

        eyeImagesPanel = new JPanel();
        // Zero rows means as many rows as needed, so the two eye panels sit side by side in two
        // columns.
        eyeImagesPanel.setLayout(new GridLayout(0, 2));
        lLeftEyeImage = new JPanel();
        lLeftEyeImage.setLayout(new BorderLayout());
        lLeftEyeImage.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()), Common.getStr("BiometricsVzorDialog.lLeftEyeImage.Text")));
        leftEyeImagePanel = new ImagePanel();
        lLeftEyeImage.add(leftEyeImagePanel, BorderLayout.CENTER);
        lRightEyeImage = new JPanel();
        lRightEyeImage.setLayout(new BorderLayout());
        lRightEyeImage.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()), Common.getStr("BiometricsVzorDialog.lRightEyeImage.Text")));
        rightEyeImagePanel = new ImagePanel();
        lRightEyeImage.add(rightEyeImagePanel, BorderLayout.CENTER);
        eyeImagesPanel.add(lLeftEyeImage);
        eyeImagesPanel.add(lRightEyeImage);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));

        bottomPanel.add(Box.createHorizontalGlue());
        bOk = new JButton(Common.getStr("Common.ok"));
        bOk.setPreferredSize(new Dimension(100, 30));
        // OK leaves currentStatus untouched. Because it is enabled only on the eye images card, a
        // caller that sees OK normally finds TEMPLATE_OK.
        bOk.addActionListener(event -> dispose());
        bCancel = new JButton(Common.getStr("Common.cancel"));
        bCancel.addActionListener(event ->
        {
            // The status is set before dispose() so that getStatus reports CANCELLED once the
            // dialog has closed.
            currentStatus = STATUS.CANCELLED;
            dispose();
        });
        bCancel.setPreferredSize(new Dimension(100, 30));
        bottomPanel.add(bOk);
        bottomPanel.add(Box.createHorizontalStrut(5));
        bottomPanel.add(bCancel);
        bottomPanel.add(Box.createHorizontalStrut(5));

        topPanel       = new JPanel();
        topPanelLayout = new CardLayout();
        topPanel.setLayout(topPanelLayout);
        topPanel.add(statusPanel,    STATUS_PANEL);
        topPanel.add(eyeImagesPanel, EYE_IMAGES_PANEL);

        mainPanel.add(topPanel);
        mainPanel.add(bottomPanel);

        // Initial state shown until the publish reply or a template arrives.
        currentStatus  = STATUS.INIT;
        currentCard    = STATUS_PANEL;

        try
        {
            Message topicSubscribeAsync = new Message();
            topicSubscribeAsync.putAsyncHeader(ServerProtocol.GATE_ASYNC_VZORMQTT_SUBSCRIPTION);
            // Flag 1 subscribes. The topic name comes from configuration and is the same one
            // onAsyncReceived compares incoming topics against.
            topicSubscribeAsync.putInt      (1);
            topicSubscribeAsync.putStr      (Configuration.get().getValue("VZOR_MQTT_TOPIC_TEMPLATE"));

            Server.get().sendAsync(topicSubscribeAsync);

            // Passing true lets the reply move the status to AWAITING_TEMPLATE, or to
            // AWAITING_TEMPLATE_TIMEOUT if the reply never comes.
            sendPublishRequestToServer(true);
        }
        catch (Message.EndOfBufferException e)
        {
            Common.logException(e);
        }

        // Shows the INIT text before any reply arrives. If building either message throws, the
        // dialog stays in INIT.
        updateControlsState();

        setSize(1000, 600);
        center();
    }

    /**
     * The outcome after the dialog closes: CANCELLED after Cancel, otherwise the last status set
     * by a reply, the timer or a template.
     */
    public STATUS getStatus()
    {
        return currentStatus;
    }

    /**
     * Non-null only after a TEMPLATE_OK result. The returned buffer is little-endian, and its
     * position is left where parsing stopped, past the header and both eye blocks.
     */
    public ByteBuffer getTemplate()
    {
        return template;
    }

    /**
     * Applies currentCard, currentStatus and the eye images to the controls. It can be called from
     * reply, timer and async callbacks, so the work is wrapped in a Runnable.
     */
    private void updateControlsState()
    {
        Runnable r = () ->
        {
            topPanelLayout.show(topPanel, currentCard);

            if (currentCard.equals(STATUS_PANEL))
            {
                // The status card never allows OK, so a waiting or failed state can only be left
                // by Cancel or by closing the window.
                bOk.setEnabled(false);

                lStatus.setText(currentStatus.toString());

                if (currentStatus.isError())
                {
                    lStatus.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                }
                else
                {
                    lStatus.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
                }
            }
            else
            {   // currentCard.equals(EYE_IMAGES_PANEL)
                bOk.setEnabled(true);
                // Both images are shown only as a pair. If either is missing, both panels are
                // cleared.
                if ((leftEyeImage != null) && (rightEyeImage != null))
                {
                    leftEyeImagePanel.setImage(leftEyeImage);
                    rightEyeImagePanel.setImage(rightEyeImage);
                }
                else
                {
                    leftEyeImagePanel.setImage(null);
                    rightEyeImagePanel.setImage(null);
                }
            }

            mainPanel.updateUI();
        };

        // Swing components must be changed on the event dispatch thread. Calls from elsewhere are
        // queued with invokeLater, so the change appears a little later.
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Publishes the request payload to the configured mode topic and waits up to 5000 ms for the
     * server's reply. A reply with code 0 starts the template timeout, whatever the flag. The flag
     * only controls whether the status moves to AWAITING_TEMPLATE or, on timeout, to
     * AWAITING_TEMPLATE_TIMEOUT.
     */
    private void sendPublishRequestToServer(boolean updateCurrentStatus)
    {
        try
        {
            // Three little-endian longs, 24 bytes. The first long holds the total length, 24, the
            // same way the template header starts with its size.
            ByteBuffer publishData = ByteBuffer.allocate(24);
            publishData.order(ByteOrder.LITTLE_ENDIAN);
            publishData.putLong(24);
            publishData.putLong(0x01000000013417E1L);
            publishData.putLong(1);

            Message topicPublishRequest = new Message();

            topicPublishRequest.putRequestHeader(ServerProtocol.GATE_VZORMQTT_PUB_REQUEST);
            topicPublishRequest.putStr      (Configuration.get().getValue("VZOR_MQTT_TOPIC_MODE"));
            // The byte count is sent before the binary block.
            topicPublishRequest.putInt      (24);
            topicPublishRequest.putBin      (publishData.array());

            Server.get().sendRequest(topicPublishRequest, 5000 /* milliseconds */, new ServerReplyListener()
            {
                @Override
                public void onReplyReceived(Message reply)
                {
                    try
                    {
                        int responseCode = reply.extractInt();
                        // A non-zero code ends here with PUBLISH_ERROR, and no timeout timer is
                        // started.
                        if (responseCode != 0)
                        {
                            currentStatus = STATUS.PUBLISH_ERROR;
                            updateControlsState();
                            return;
                        }
                    }
                    catch (Message.EndOfBufferException e)
                    {
                        Common.logException(e);
                        currentStatus = STATUS.SERVER_INVALID_REPLY;
                        updateControlsState();
                        return;
                    }

                    // Set before the timer starts, so the timer condition below can see
                    // AWAITING_TEMPLATE.
                    if (updateCurrentStatus)
                    {
                        currentStatus = STATUS.AWAITING_TEMPLATE;
                        updateControlsState();
                    }

                    // A later successful reply cancels the earlier timer, so only one timeout is
                    // ever pending.
                    if (timeoutTimer != null)
                    {
                        timeoutTimer.stop();
                    }

                    // Swing Timer actions run on the event dispatch thread. Only the waiting state
                    // and the two codes NOT_ENOUGH_EYE and HIGH_DISTANCE become
                    // AWAITING_TEMPLATE_TIMEOUT. A final OK or any other error is kept.
                    timeoutTimer = new Timer(AWAITING_TEMPLATE_TIMEOUT_MS, event ->
                    {
                        if ((currentStatus == STATUS.AWAITING_TEMPLATE)             ||
                            (currentStatus == STATUS.TEMPLATE_NOT_ENOUGH_EYE)       ||
                            (currentStatus == STATUS.TEMPLATE_HIGH_DISTANCE)         )
                        {
                            currentStatus = STATUS.AWAITING_TEMPLATE_TIMEOUT;
                            updateControlsState();
                        }
                    });
                    // Without this the timer would fire every 40 seconds.
                    timeoutTimer.setRepeats(false);

                    timeoutTimer.start();
                }

                @Override
                public void onReplyTimedout()
                {
                    // If the server never replies, no timer is started, and the status is set to
                    // the timeout state at once.
                    if (updateCurrentStatus)
                    {
                        currentStatus = STATUS.AWAITING_TEMPLATE_TIMEOUT;
                        updateControlsState();
                    }
                }
            });
        }
        catch (Message.EndOfBufferException e)
        {
            Common.logException(e);
        }
    }

    /**
     * Decodes one MQTT message. A template whose two result codes are both 0 is split into two
     * equal eye blocks, and each block is drawn as an annotated image. Every other outcome ends on
     * the status card. A message on another topic, or one shorter than the header, sets
     * INVALID_TEMPLATE.
     */
    @Override
    public void onAsyncReceived(Message message)
    {
        String      expectedTopic;
        String      topic;
        int         dataLen;
        byte[]      data;

        try
        {
            // Reset first, so that every path except full success shows the status card.
            currentCard   = STATUS_PANEL;
            expectedTopic = Configuration.get().getValue("VZOR_MQTT_TOPIC_TEMPLATE");
            // Fields must be read in the order topic, length, then bytes of that length. A message
            // that ends early throws EndOfBufferException, which gives INVALID_TEMPLATE.
            topic         = message.extractStr();
            dataLen       = message.extractInt();
            data          = message.extractBin(dataLen);

            Common.log("Got MQTT async. [topic=" + topic + ", dataLen=" + dataLen + "]");

            // At least 48 bytes are needed for the six header longs read next. The template buffer
            // is cleared again when the result is an error.
            if (topic.equals(expectedTopic) && (dataLen >= 1) && (data.length >= 48))
            {
                // Wraps the received array rather than copying it. The getLong and get calls below
                // advance the buffer's position through the header and then the eye blocks.
                template = ByteBuffer.wrap(data);
                template.order(ByteOrder.LITTLE_ENDIAN);

                long size        = template.getLong();
                long version     = template.getLong();
                long lEyeResult  = template.getLong();
                long rEyeResult  = template.getLong();
                long lEyeData    = template.getLong();
                long rEyeData    = template.getLong();
                Common.log("size=" + size + ", version=" + version + ", lEyeResult=" + lEyeResult + ", rEyeResult=" + rEyeResult + ", lEyeData=" + lEyeData + ", rEyeData=" + rEyeData);

                // The longs are narrowed to int before the code lookup.
                STATUS lEyeStatus = STATUS.fromTemplateCode((int) lEyeResult);
                STATUS rEyeStatus = STATUS.fromTemplateCode((int) rEyeResult);

                if ((lEyeStatus == null) || (rEyeStatus == null))
                {
                    currentStatus = STATUS.INVALID_TEMPLATE;
                }
                else
                {
                    // Only when both eyes report code 0 is the rest of the template decoded. The
                    // eye image card is shown only in this case.
                    if ((lEyeStatus == STATUS.TEMPLATE_OK) && (rEyeStatus == STATUS.TEMPLATE_OK))
                    {
                        // The bytes after the 48-byte header are split into two equal eye blocks,
                        // and an odd leftover byte is dropped. For example, a size of 616768 gives
                        // eyeInfoSize 308360 and timespecSize 308360 - 1024 - 307200 - 120 = 16.
                        long eyeInfoSize = (size - 48) / 2;
                        // Each eye block: timespec, 120 bytes of eye data, eye image, iris code
                        long timespecSize = eyeInfoSize - APIv1_IrisCode_Size - APIv1_EyeImage_Size - 120;
                        // Rejects a size smaller than the header or larger than the received
                        // bytes, and blocks too small to hold the fixed parts. This is checked
                        // before allocating or reading, so the get calls below stay in range.
                        if ((size < 48) || (size > data.length) || (timespecSize < 0))
                        {
                            currentStatus = STATUS.INVALID_TEMPLATE;
                            currentCard   = STATUS_PANEL;
                            template      = null;
                            updateControlsState();
                            return;
                        }
                        ByteBuffer    lEyeInfo      = ByteBuffer.allocate((int) eyeInfoSize);
                        lEyeInfo.order(ByteOrder.LITTLE_ENDIAN);
                        ByteBuffer    rEyeInfo      = ByteBuffer.allocate((int) eyeInfoSize);
                        rEyeInfo.order(ByteOrder.LITTLE_ENDIAN);

                        // The left block is read first and the right block right after it,
                        // matching the order in the header.
                        template.get(lEyeInfo.array(), 0, (int) eyeInfoSize);
                        template.get(rEyeInfo.array(), 0, (int) eyeInfoSize);

                        // Center x, center y, pupil and iris values are four longs starting 72
                        // bytes past the leading part. With timespecSize 16, they sit at offsets
                        // 88, 96, 104 and 112. Both radii are doubled here.
                        EyeAreasInfo leftEyeAreas  = new EyeAreasInfo(lEyeInfo.getLong((int) timespecSize + 72), lEyeInfo.getLong((int) timespecSize + 80), lEyeInfo.getLong((int) timespecSize + 88) * 2, lEyeInfo.getLong((int) timespecSize + 96) * 2);
                        EyeAreasInfo rightEyeAreas = new EyeAreasInfo(rEyeInfo.getLong((int) timespecSize + 72), rEyeInfo.getLong((int) timespecSize + 80), rEyeInfo.getLong((int) timespecSize + 88) * 2, rEyeInfo.getLong((int) timespecSize + 96) * 2);

                        // The image lies between the 120 bytes after the leading part and the
                        // trailing iris code. With the example sizes, that is bytes 136 to 307336,
                        // exactly 307200 bytes.
                        byte[] lEyeImageBytes = Arrays.copyOfRange(lEyeInfo.array(), (int) timespecSize + 120, (int) eyeInfoSize - APIv1_IrisCode_Size);
                        byte[] rEyeImageBytes = Arrays.copyOfRange(rEyeInfo.array(), (int) timespecSize + 120, (int) eyeInfoSize - APIv1_IrisCode_Size);

                        // The pupil circle is drawn in the error color and the iris circle in
                        // theme blue, with a 2-pixel stroke, directly onto the decoded image.
                        leftEyeImage  = ImageHelper.convertRawToBufferedImage(640, 480, lEyeImageBytes);
                        Graphics2D g = (Graphics2D) leftEyeImage.getGraphics();
                        g.setStroke(new BasicStroke(2));
                        g.setColor(ColorHandler.ForegroundColor.ERROR.getColor());
                        // drawOval takes the top-left corner and the size. With centerX 320 and a
                        // stored pupil value of 80 (40 read), the oval spans x 280 to 360.
                        g.drawOval((int) leftEyeAreas.centerX - (int) leftEyeAreas.pupilRadius / 2, (int) leftEyeAreas.centerY - (int) leftEyeAreas.pupilRadius / 2, (int) leftEyeAreas.pupilRadius, (int) leftEyeAreas.pupilRadius);
                        g.setColor(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                        g.drawOval((int) leftEyeAreas.centerX - (int) leftEyeAreas.irisRadius / 2, (int) leftEyeAreas.centerY - (int) leftEyeAreas.irisRadius / 2, (int) leftEyeAreas.irisRadius, (int) leftEyeAreas.irisRadius);

                        rightEyeImage = ImageHelper.convertRawToBufferedImage(640, 480, rEyeImageBytes);
                        g = (Graphics2D) rightEyeImage.getGraphics();
                        g.setStroke(new BasicStroke(2));
                        g.setColor(ColorHandler.ForegroundColor.ERROR.getColor());
                        g.drawOval((int) rightEyeAreas.centerX - (int) rightEyeAreas.pupilRadius / 2, (int) rightEyeAreas.centerY - (int) rightEyeAreas.pupilRadius / 2, (int) rightEyeAreas.pupilRadius, (int) rightEyeAreas.pupilRadius);
                        g.setColor(ColorHandler.ForegroundColor.THEME_BLUE.getColor());
                        g.drawOval((int) rightEyeAreas.centerX - (int) rightEyeAreas.irisRadius / 2, (int) rightEyeAreas.centerY - (int) rightEyeAreas.irisRadius / 2, (int) rightEyeAreas.irisRadius, (int) rightEyeAreas.irisRadius);

                        // Both images are drawn on above, so they are already non-null here. This
                        // branch therefore ends in TEMPLATE_OK with the eye image card.
                        if ((leftEyeImage != null) && (rightEyeImage != null))
                        {
                            currentStatus  = STATUS.TEMPLATE_OK;
                            currentCard    = EYE_IMAGES_PANEL;
                        }
                        else
                        {
                            currentStatus = STATUS.INVALID_TEMPLATE;
                            currentCard    = STATUS_PANEL;
                        }
                    }
                    else
                    {
                        // When the results differ, the left eye's code is reported if it is not
                        // OK, otherwise the right eye's.
                        currentStatus = (lEyeStatus != STATUS.TEMPLATE_OK) ? lEyeStatus : rEyeStatus;
                    }
                }
            }
            else
            {
                // Reached for another topic, an empty payload, or fewer than 48 bytes of data.
                currentStatus = STATUS.INVALID_TEMPLATE;
            }
        }
        catch (Message.EndOfBufferException e)
        {
            Common.logException(e);
            currentStatus = STATUS.INVALID_TEMPLATE;
        }

        // Any result other than TEMPLATE_OK drops the buffer, so getTemplate never returns a
        // failed template.
        if (currentStatus != STATUS.TEMPLATE_OK)
        {
            template = null;
        }
        // A single refresh at the end covers every path except the early return above, which
        // refreshes by itself.
        updateControlsState();
    }
}
