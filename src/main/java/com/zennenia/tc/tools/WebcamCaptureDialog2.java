/*
 * Shows a modal dialog that picks a webcam, streams its live video beside a crop panel, grabs a
 * still frame into that panel and returns the cropped image. The constructor selects the capture
 * driver and camera, fixes the capture resolution and builds the layout, returning early without
 * any UI when no camera is chosen. execute() reuses one static dialog: it resets state, blocks on
 * the modal setVisible(true), then arms a one-shot timer that stops the live preview and returns
 * whatever onOkClick stored. Capture enables OK, OK copies the crop into result, and Cancel or
 * closing leaves result null.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.github.sarxos.webcam.ds.ffmpegcli.FFmpegCliDriver;
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

public class WebcamCaptureDialog2 extends TCDialog {

    /**
     * Shared dialog built lazily by execute() and cleared again when construction ended without a
     * webcam, so the next call asks for a camera afresh.
     */
    private static WebcamCaptureDialog2 instance = null;

    private JPanel viewPanel;
    private JPanel titledVideoPanel;
    private WebcamPanel webcamPanel;
    private JPanel titledCropPanel;
    private ImageCropPanel imageCropPanel;

    private JPanel controlPanel;
    private JPanel infoPanel;
    private JPanel captureOkCancelPanel;
    private JButton captureButton;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Set only by onOkClick and reset to null before every showing, so execute() returns null
     * after Cancel or closing the window.
     */
    private Image result = null;
    /**
     * Stays null when the constructor returned early; execute() uses that as its signal to discard
     * the dialog.
     */
    private Webcam webcam = null;

    private Dimension webCamDim = null;
    /**
     * One-shot timer that stops the live panel a configured number of seconds after the dialog
     * closes; resetBeforeShow stops it so a pending stop cannot hit the preview of a reopened
     * dialog.
     */
    private Timer stopWebcamTimer = null;
    public WebcamCaptureDialog2(JFrame xOwner) {

        super(xOwner, Common.getStr("WebcamCaptureDialog.Title"));

        this.setMinimumSize(new Dimension(900, 500));
        this.setPreferredSize(new Dimension(900, 500));
        this.setSize(new Dimension(900, 500));

        // Modal, so setVisible(true) in execute() blocks until a button handler hides the dialog.
        this.setModal(true);
        this.center();
        this.setResizable(true);

        String ffmpegPath = Common.getRootPath() + "/ffmpeg-4/";

        // Webcam.setDriver is static in the library, so this switch applies to every later Webcam
        // lookup; without ffmpeg.exe the default driver stays in place.
        if (new File(ffmpegPath + "ffmpeg.exe").exists()) {
            Webcam.setDriver(new FFmpegCliDriver().withPath(ffmpegPath));
        }

        /////// WEBCAM INIT BEGIN ///////////////////////////////////////////////////////
        List<Webcam> webcams = Webcam.getWebcams();
        // With several cameras the user chooses one; a cancelled choice leaves webcam null and
        // returns before any panel is built.
        if (webcams.size() > 1) {
            webcam = (Webcam) JOptionPane.showInputDialog(this,
                    Common.getStr("WebcamCaptureDialog2.VideoSource.Select"),
                    Common.getStr("WebcamCaptureDialog2.VideoSource"),
                    JOptionPane.PLAIN_MESSAGE,
                    Common.createImageIcon("icon-tab-archive-cam1.gif"),
                    webcams.toArray(),
                    webcams.get(0)
            );

            if (webcam == null) {
                return;
            }
        } else if (webcams.size() == 1) {
            webcam = webcams.get(0);
        } else {
            // No camera found: tell the user and leave webcam null.
            Common.info(this, Common.getStr("WebcamCaptureDialog2.WebcamNotFound"));
            return;
        }

        int stopWebcamDelay = Configuration.get().getValueInt("WebcamCaptureDialog2.StopWebcamDelay");

        // Zero or negative settings become 0, making the timer fire on the next event cycle after
        // restart; for example 5 gives a 5000 ms delay.
        if (stopWebcamDelay < 1) {
            stopWebcamDelay = 0;
        }

        // The lambda reads webcamPanel only when the timer fires, which happens only after
        // execute() restarts it, by which point the panel exists.
        this.stopWebcamTimer = new Timer(stopWebcamDelay * 1000, e ->this.webcamPanel.stop());
        this.stopWebcamTimer.setRepeats(false);

        ///// WEBCAM DIMENSION //////////////////////////////////////////////////////////
        if (!webcam.isOpen()) {
            try {
                int w = Configuration.get().getValueInt("WebcamCaptureDialog2.ViewSize.Width");
                int h= Configuration.get().getValueInt("WebcamCaptureDialog2.ViewSize.Height");

                // If either configured side is not positive, 1920x1080 is used, or with the FFmpeg
                // driver the tallest size the camera reports, e.g. 640x480 and 1280x720 yield
                // 1280x720; an empty list makes get() throw, which falls to the catch below.
                if (w < 1 || h <1) {
                    w = 1920;
                    h = 1080;

                    if (Webcam.getDriver() instanceof FFmpegCliDriver) {
                        Dimension[] viewSizes = webcam.getViewSizes();
                        Dimension max = Arrays.stream(viewSizes).max(Comparator.comparingInt(d -> d.height)).get();
                        w = max.width;
                        h = max.height;
                    }
                }

                this.webCamDim = new Dimension(w, h);
                // Registering the size as a custom view size lets setViewSize accept a size the
                // device does not list itself.
                webcam.setCustomViewSizes(new Dimension[]{this.webCamDim});
                webcam.setViewSize(this.webCamDim);
            }
            catch (Exception e) {

                // Any failure above falls back to the tallest reported size, or 640x480 when the
                // device reports none.
                Dimension[] viewSizes = webcam.getViewSizes();
                Optional<Dimension> max = Arrays.stream(viewSizes).max(Comparator.comparingInt(d -> d.height));

                this.webCamDim = max.orElse(new Dimension(640, 480));

                webcam.setViewSize(this.webCamDim);
            }
        }
        /////// CONTROLS CENTERS INIT BEGIN ///////////////////////////////////////////////////

        this.viewPanel = new JPanel();
        this.viewPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        this.viewPanel.setMinimumSize(new Dimension(760, 390));
        this.viewPanel.setPreferredSize(new Dimension(1100, 390));
        this.viewPanel.setLayout(new BoxLayout(this.viewPanel, BoxLayout.LINE_AXIS));
        this.add(this.viewPanel, BorderLayout.CENTER);

        this.titledVideoPanel = new JPanel();
        this.titledVideoPanel.setLayout(new BorderLayout());
        this.titledVideoPanel.setMinimumSize(new Dimension(350, 350));
        this.titledVideoPanel.setPreferredSize(new Dimension(450, 450));
        this.titledVideoPanel.setBorder(new TitledBorder(Common.getStr("WebcamCaptureDialog.Control.LiveVideoPanel.Title")));

        // Created without starting the stream; resetBeforeShow starts it each time the dialog is
        // shown.
        this.webcamPanel = new WebcamPanel(this.webcam, this.webCamDim, false);
        this.webcamPanel.setMinimumSize(new Dimension(350, 350));
        this.webcamPanel.setPreferredSize(new Dimension(450, 450));

        /////// WEBCAM CAMERAVIDEOPANEL INIT END ///////////////////////////////////////////////////
        this.titledVideoPanel.add(this.webcamPanel);

        this.titledCropPanel = new JPanel();
        this.titledCropPanel.setLayout(new BorderLayout());
        this.titledCropPanel.setMinimumSize(new Dimension(350, 350));
        this.titledCropPanel.setPreferredSize(new Dimension(450, 450));
        this.titledCropPanel.setBorder(new TitledBorder(Common.getStr("WebcamCaptureDialog.Control.ImageCropPanel.Title")));


        this.imageCropPanel = new ImageCropPanel();

        this.imageCropPanel.setFillColor(Color.GRAY);
        this.imageCropPanel.repaint();
        this.imageCropPanel.setLayout(new BorderLayout());

        this.imageCropPanel.setMinimumSize(new Dimension(350, 350));
        this.imageCropPanel.setPreferredSize(new Dimension(450, 450));

        this.titledCropPanel.add(this.imageCropPanel);

        this.viewPanel.add(Box.createHorizontalStrut(10));
        this.viewPanel.add(this.titledVideoPanel);

        this.viewPanel.add(Box.createHorizontalStrut(10));
        this.viewPanel.add(this.titledCropPanel);
        this.viewPanel.add(Box.createHorizontalStrut(10));
        /////// CONTROLS CENTERS INIT END ///////////////////////////////////////////////////

        this.controlPanel = new JPanel();
        this.controlPanel.setLayout(new BoxLayout(this.controlPanel, BoxLayout.LINE_AXIS));
        this.controlPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 130));
        this.controlPanel.setMinimumSize(new Dimension(760, 130));
        this.controlPanel.setPreferredSize(new Dimension(1100, 130));

        this.add(this.controlPanel, BorderLayout.SOUTH);


        /////// OK CANCEL INIT BEGIN ////////////////////////////////////////////////////////
        this.captureOkCancelPanel = new JPanel();
        // Absolute layout: the three 150x30 buttons sit at y 10, 50 and 90, which fits the fixed
        // 150x130 panel.
        this.captureOkCancelPanel.setLayout(null);
        this.captureOkCancelPanel.setMinimumSize(new Dimension(150, 130));
        this.captureOkCancelPanel.setPreferredSize(new Dimension(150, 130));
        this.captureOkCancelPanel.setMaximumSize(new Dimension(150, 130));

        this.captureButton = new JButton(Common.getStr("WebcamCaptureDialog.Control.Capture"));
        this.captureButton.setBounds(0, 10, 150, 30);
        this.captureButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            onCaptureClick();
            }
        });
        this.captureOkCancelPanel.add(this.captureButton);

        this.okButton = new JButton(Common.getStr("WebcamCaptureDialog.Control.Ok"));
        this.okButton.setBounds(0, 50, 150, 30);
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOkClick();
            }
        });
        this.captureOkCancelPanel.add(this.okButton);

        this.cancelButton = new JButton(Common.getStr("WebcamCaptureDialog.Control.Cancel"));
        this.cancelButton.setBounds(0, 90, 150, 30);
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancelClick();
            }
        });
        this.captureOkCancelPanel.add(this.cancelButton);


        /////// CAPTURE OK CANCEL INIT END //////////////////////////////////////////////////
        this.infoPanel = new JPanel();
        // Absolute layout with four 20-pixel label rows from y 10 to 90.
        this.infoPanel.setLayout(null);
        this.infoPanel.setMinimumSize(new Dimension(0, 130));
        this.infoPanel.setPreferredSize(new Dimension(500, 130));
        this.infoPanel.setMaximumSize(new Dimension(500, 130));

        JLabel xLabel0 = new JLabel(Common.getStr("WebcamCaptureDialog.Text.0"));
        this.infoPanel.add(xLabel0);

        xLabel0.setBounds(10, 10, 450, 20);

        JLabel xLabel1 = new JLabel(Common.getStr("WebcamCaptureDialog.Text.1"));
        this.infoPanel.add(xLabel1);

        xLabel1.setBounds(10, 30, 450, 20);

        JLabel xLabel2 = new JLabel(Common.getStr("ImageCropDialog.Text.2"));
        this.infoPanel.add(xLabel2);
        xLabel2.setBounds(10, 50, 450, 20);

        JLabel xLabel3 = new JLabel(Common.getStr("ImageCropDialog.Text.3"));
        this.infoPanel.add(xLabel3);
        xLabel3.setBounds(10, 70, 450, 20);

        this.controlPanel.add(Box.createHorizontalStrut(10));
        this.controlPanel.add(this.infoPanel);
        // Glue takes the spare width, pushing the button column to the right edge.
        this.controlPanel.add(Box.createHorizontalGlue());
        this.controlPanel.add(this.captureOkCancelPanel);
        this.controlPanel.add(Box.createHorizontalStrut(10));
    }

    /**
     * Must run before setVisible(true), since that call blocks; it disables OK until a frame is
     * captured, clears the crop and result, cancels a pending stop and queues the panel start on
     * the event thread.
     */
    private void resetBeforeShow() {

        this.okButton.setEnabled(false);

        this.imageCropPanel.setImage(null);

        this.result = null;

        this.stopWebcamTimer.stop();

        SwingUtilities.invokeLater(this.webcamPanel::start);
    }

    private void onCancelClick() {
        this.setVisible(false);
    }

    private void onOkClick() {
       // execute() reads this field once setVisible(true) returns after the hide below.
       this.result = this.imageCropPanel.getCropImage();
       this.setVisible(false);
    }

    /**
     * Copies the current frame into the crop panel, applies the aspect ratio from ImageCropPanel's
     * static getter and enables OK; on an exception only the stack trace is printed and OK keeps
     * its previous state.
     */
    private void onCaptureClick() {
        try {

            Image image = this.webcam.getImage();
            this.imageCropPanel.setImage(image);
            this.imageCropPanel.setCropImageAspectRatio(ImageCropPanel.getCropImageAspectRatio());
            this.okButton.setEnabled(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the dialog closes and returns the cropped image, or null on Cancel, on no
     * camera or on any exception.
     */
    public static Image execute() {

        Image result = null;
        try {

            if (instance == null) {
                instance = new WebcamCaptureDialog2(MainWindow.get());
            }

            // A null webcam means the constructor bailed out, so the dialog is dropped and nothing
            // is shown.
            if (instance.webcam == null) {
                instance = null;
                return null;
            }

            instance.resetBeforeShow();

            instance.setVisible(true);
            // Runs only after the modal dialog has closed, starting the countdown that stops the
            // preview.
            instance.stopWebcamTimer.restart();
            result = instance.result;

        } catch (Exception e) {
            e.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("WebcamCaptureDialog.Error.CannotRealizeException"));
            return null;
        }

        return result;
    }
}
