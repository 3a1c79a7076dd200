/*
 * Runs fingerprint enrolment for a USB BioSmart reader. The run loop registers template, state and
 * image listeners on the reader. The image listener streams live frames into the right-hand panel,
 * and each captured template is unpacked into its quality, its 384-byte template and a preview
 * image shown in the left-hand panel. The user may rescan any number of times, and each new
 * capture replaces the previous one. Pressing OK sets isAssign, which ends the loop; execute then
 * returns the last captured template, or null if OK was never pressed.
 */
package com.zennenia.tc.Integration.Biosmart.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.biometrics.BiometricsImageListener;
import com.zennenia.tc.reader.biometrics.BiometricsStateListener;
import com.zennenia.tc.reader.biometrics.FingerprintReaderTemplateListener;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BiosmartFPUSBPersonalDialog extends BiometricPersonalDialog<ByteBuffer>
{
    /**
     * Maps reader progress codes to localized finger-placement hints; UNKNOWN covers any code not
     * listed.
     */
    public enum ScanningState
    {
        UNKNOWN (-1),
        BioSmartFP_MOVE_LEFT (0x8F),
        BioSmartFP_MOVE_DOWN (0x90),
        BioSmartFP_MOVE_RIGHT(0x92),
        BioSmartFP_MOVE_UP   (0x9F);

        private final long code;

        ScanningState(long code)
        {
            this.code = code;
        }

        @Override
        public String toString()
        {
            // Looks up the localized text under the key ScanningState. plus the constant name,
            // e.g. ScanningState.BioSmartFP_MOVE_UP.
            return Common.getStr("ScanningState." + name());
        }

        /**
         * Linear scan over the constants; an unmatched code returns UNKNOWN rather than null, so
         * the result can always be shown with toString.
         */
        public static ScanningState fromCode(long code) {
            for (ScanningState scanningState : values()) {
                if (scanningState.code == code) {
                    return scanningState;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Set only by the OK button; it stops the run loop and decides whether execute returns the
     * captured template.
     */
    private boolean            isAssign             = false;
    private final BiometricsImageListener imageListener;
    private BiometricsStateListener stateListener        = null;
    private BufferedImage      bufferedImage        = null;
    private final JPanel imagePanel;
    /**
     * Last accepted template, kept together with its preview image and quality percentage in the
     * fields below; all three are replaced on every new capture.
     */
    private byte[]             templateApply        = null;
    private BufferedImage      bufferedImageApply   = null;
    private JPanel             imageApplyPanel;
    private int qualityApply = 0;
    private JLabel stateLabel = null;
    private final static Font fontBold = Common.getDefaultFont().deriveFont(Font.BOLD, 40f);
    
    /**
     * Length of the template block inside a captured record, which starts at offset 4 right after
     * the quality word.
     */
    private final static int bioSmartFpTemplateSize = 384;
    /**
     * Width of both image panels in pixels; their height is fixed at 296.
     */
    private final static int bioSmartImageWidth     = 197;

    public BiosmartFPUSBPersonalDialog(JFrame ownerFrame)
    {
        super(ownerFrame, Common.getStr("BiometricsDialog.TitleFP"));

        // Shows the live frames delivered by imageListener; until the first frame arrives it draws
        // only a gray border.
        imagePanel = new JPanel(null)
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                if (g == null)
                {
                    return;
                }
                final Graphics2D g2D = (Graphics2D) g;
                synchronized (this)
                {
                    if (bufferedImage == null)
                    {
                        g2D.setColor(Color.LIGHT_GRAY);
                        g2D.setStroke(new BasicStroke(4));
                        g2D.drawRect(0, 0, imagePanel.getWidth(), imagePanel.getHeight());
                    }
                    if (bufferedImage != null)
                    {
                        // Scales to a height of 296 while keeping the aspect ratio: width = 296 /
                        // (height / width), so a 200 x 400 frame is drawn 148 pixels wide.
                        g2D.drawImage(bufferedImage, 0, 0, (int) (296 / ((double) bufferedImage.getHeight() / (double) bufferedImage.getWidth())), 296, null);
                    }
                }
            }
        };
        add(imagePanel);

        // Drops the base class's OK handlers so that OK only flags the choice; the run loop then
        // sees isAssign, exits and hides the dialog.
        final ActionListener[] okActions = okButton.getActionListeners();
        Arrays.stream(okActions).forEach(okButton::removeActionListener);
        okButton.addActionListener(e -> isAssign = true);
        okButton.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Escape closes the dialog only after a capture has enabled OK; before that the
                // key is ignored here.
                if (!okButton.isEnabled()) {
                    return;
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    BiosmartFPUSBPersonalDialog.this.setVisible(false);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {

            }
        });

        // Each frame holds a 4-byte width and a 4-byte height, both little-endian, followed by
        // width*height grayscale bytes.
        imageListener = imageData ->
        {
            if (imageData != null)
            {
                final byte[] imgWidth  = new byte[4];
                final byte[] imgHeight = new byte[4];
                // image width
                System.arraycopy(imageData, 0, imgWidth, 0, 4);
                // image height
                System.arraycopy(imageData, 4, imgHeight, 0, 4);
                int iImgWidth  = imgWidth[3]  & 0xFF;
                int iImgHeight = imgHeight[3] & 0xFF;
                // Starts with the most significant byte (index 3) and shifts in bytes 2, 1 and 0;
                // e.g. width bytes C5 00 00 00 give 0xC5 = 197.
                for (int i = 2; i >= 0; i--)
                {
                    iImgWidth  = (iImgWidth  << 8) | (imgWidth[i]  & 0xFF);
                    iImgHeight = (iImgHeight << 8) | (imgHeight[i] & 0xFF);
                }

                final byte[] img = new byte[iImgWidth * iImgHeight];
                // The buffer must hold at least 8 + width*height bytes, or arraycopy throws.
                System.arraycopy(imageData, 8, img, 0, iImgWidth * iImgHeight);
                synchronized (this)
                {
                    bufferedImage = getGrayscale(iImgWidth, iImgHeight, img);
                }
                imagePanel.repaint();
            }
        };

        stateLabel = new JLabel();
        add(stateLabel);
        stateLabel.setFont(content.getFont().deriveFont(14f));
        // Shows the reader's finger-position hint; any code not in ScanningState shows the UNKNOWN
        // text.
        stateListener = state -> {
            if (stateLabel != null) {
                final ScanningState scanningState = ScanningState.fromCode(state);
                stateLabel.setText(scanningState.toString());
            }
        };

        // Shows the preview of the last accepted template with its quality overlaid in green;
        // until the first capture it draws only a border.
        imageApplyPanel = new JPanel(null)
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                if (g == null)
                {
                    return;
                }
                final Graphics2D g2D = (Graphics2D) g;
                synchronized (this)
                {
                    if (bufferedImageApply == null)
                    {
                        g2D.setColor(Color.LIGHT_GRAY);
                        g2D.setStroke(new BasicStroke(4));
                        g2D.drawRect(0, 0, imageApplyPanel.getWidth(), imageApplyPanel.getHeight());
                        return;
                    }
                    final int iWidth  = (int) (296 / ((double) bufferedImageApply.getHeight() / (double) bufferedImageApply.getWidth()));
                    final int iHeight = 296;
                    g2D.drawImage(bufferedImageApply, 0, 0, iWidth, iHeight, null);
                    g2D.setFont(fontBold);
                    g2D.setColor(Color.GREEN);
                    // Places the percentage near the bottom-left corner: for a 148 x 296 image the
                    // text starts at x = 2 with its baseline at y = 290.
                    g2D.drawString(String.format("%d%%", qualityApply), (int) (iWidth * 0.02), (int) (iHeight * 0.98));
                }
            }
        };
        // The accepted image sits on the left at x=5 and the live image beside it at x=207, with
        // the status labels and buttons in the column from x=414.
        imageApplyPanel.setBounds(5, 5, bioSmartImageWidth, 296);
        add(imageApplyPanel);

        // resize UI
        setSize(774, 341);
        center();

        imagePanel.setBounds(207, 5, bioSmartImageWidth, 296);
        int line = 180;
        int offset = 20;
        content.setBounds(414, line, 350, 20);
        content2.setBounds(414, line + offset, 350, 20);
        stateLabel.setBounds(414, line + offset + offset + 10, 350, 20);

        cancelButton.setBounds(672, 270, 80, 30);
        okButton.setBounds(582, 270, 80, 30);
    }

    @Override
    public void run()
    {
        // A null template from the reader is treated as a cancel; otherwise the bytes are wrapped
        // and picked up by the polling loop below.
        final FingerprintReaderTemplateListener fingerprintReaderTemplateListener = template ->
        {
            if (template == null)
            {
                isCancelled = true;
            }
            this.template = Optional.ofNullable(template).map(ByteBuffer::wrap).orElse(null);
        };
        //switch to start-state
        BiometricEnroller.EnrollingState enrollingState = BiometricEnroller.EnrollingState.BRING_FINGER;
        // The colour is stored on the shared enum constant, so it is set right before each update
        // that uses it.
        enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
        onEnrollingStateChangedUiUpdate(enrollingState);

        // The listeners stay attached for the whole session and are removed after the loop,
        // whichever way it ends.
        DesktopReadersManager.get().getBioSmartReader().addTemplateListener(fingerprintReaderTemplateListener);
        DesktopReadersManager.get().getBioSmartReader().addStateListener(stateListener);
        DesktopReadersManager.get().getBioSmartReader().addImageListener(imageListener);

        // Each pass waits for one capture, shows it and loops again, so the user can rescan until
        // OK or cancel.
        while (!isAssign && !isCancelled)
        {

            // Polls every 100 ms because the template arrives through the reader's callback.
            while (template == null && !isCancelled && !isAssign)
            {
                Common.sleep(100);
            }

            // A captured record holds a little-endian quality at offset 0, the template at 4..387,
            // the width at 388, the height at 392 and the pixels from 396.
            if (template != null && !isCancelled && !isAssign)
            {
                final byte[] imageQuality = new byte[4];
                final byte[] imgWidth  = new byte[4];
                final byte[] imgHeight = new byte[4];

                // image quality
                System.arraycopy(template.array(), 0, imageQuality, 0, 4);
                // image width
                System.arraycopy(template.array(), 388, imgWidth, 0, 4);
                // image height
                System.arraycopy(template.array(), 392, imgHeight, 0, 4);

                int iQuality   = imageQuality[3];
                int iImgWidth  = imgWidth[3];
                int iImgHeight = imgHeight[3];
                for (int i = 2; i >= 0; i--)
                {
                    iQuality   = (iQuality   << 8) | (imageQuality[i] & 0xFF);
                    iImgWidth  = (iImgWidth  << 8) | (imgWidth[i]     & 0xFF);
                    iImgHeight = (iImgHeight << 8) | (imgHeight[i]    & 0xFF);
                }

                final byte[] xImg = new byte[iImgWidth * iImgHeight];
                System.arraycopy(template.array(), 396, xImg, 0, iImgWidth * iImgHeight);

                synchronized (this)
                {
                    bufferedImageApply = getGrayscale(iImgWidth, iImgHeight, xImg);
                    qualityApply = iQuality;
                }
                imageApplyPanel.repaint();


                // Copying the template and then clearing the template field lets the wait loop
                // detect the next capture while this one is kept.
                templateApply = new byte[bioSmartFpTemplateSize];
                System.arraycopy(template.array(), 4, templateApply, 0, bioSmartFpTemplateSize);
                template = null;
                enrollingState = BiometricEnroller.EnrollingState.ASSIGN;
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                // Enabling OK also arms the Escape handler, and focus moves to OK so that its key
                // events arrive.
                okButton.setEnabled(true);
                okButton.requestFocus();
                onEnrollingStateChangedUiUpdate(enrollingState);
                continue;
            }
            else if (templateApply == null || !isAssign)
            {
                // Reached when the loop ends without OK having been pressed after a capture, which
                // includes a user cancel.
                enrollingState = BiometricEnroller.EnrollingState.USB_DEVICE_ERROR;
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                onEnrollingStateChangedUiUpdate(enrollingState);
            }
            // Every exit path other than a fresh capture leaves the loop.
            break;
        }
        DesktopReadersManager.get().getBioSmartReader().removeFingerprintReaderTemplateListener(fingerprintReaderTemplateListener);
        DesktopReadersManager.get().getBioSmartReader().removeStateListener(stateListener);
        DesktopReadersManager.get().getBioSmartReader().removeImageListener(imageListener);

        if (isCancelled)
        {
            // Keeps the final message on screen for a second before the dialog closes.
            Common.sleep(1000);
        }
        setVisible(false);
    }

    @Override
    protected void enrollingFinishing()
    {
        // Flags the run loop to stop, then waits for the thread held in thread to finish, so the
        // listeners are detached before this returns.
        isCancelled = true;
        if (thread != null)
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Common.logException(e);
            }
        }

    }

    private void onEnrollingStateChangedUiUpdate(BiometricEnroller.EnrollingState enrollingState)
    {
        // Posts the label changes to the Swing event thread, because this is called from the run
        // loop.
        SwingUtilities.invokeLater(() ->
        {
            content.setText(enrollingState.toString());
            content.setForeground(enrollingState.enrollingStateColor);
            content2.setText(enrollingState.getSecondLine());
            content2.setForeground(enrollingState.enrollingStateColor);
        });
    }

    @Override
    public ByteBuffer execute()
    {
        enroll();
        setVisible(true);
        // A capture that was not confirmed with OK is discarded, so the dialog then returns null.
        if (!isAssign)
        {
            templateApply = null;
        }
        return Optional.ofNullable(templateApply).map(ByteBuffer::wrap).orElse(null);
    }
}
