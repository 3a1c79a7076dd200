/*
 * Builds the Swing panel for palm enrolment and exposes package-level setters that a controller
 * calls to push progress into it. A fixed-size layered pane stacks the captured image, a template
 * counter, a quality number and a thin quality bar. Beside it a read-only text area shows status
 * text, with OK and Cancel below. setState switches the panel between lifecycle stages, mostly by
 * choosing a message and whether OK is enabled. Quality colours read minEnrollingQuality and the
 * counter reads maxTemplatesCount, so those values must be set before the readings they affect
 * arrive.
 */
package com.zennenia.tc.Integration.BiosmartPalmJet.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.ImagePanel;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.ui.FlatBorder;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

import net.miginfocom.swing.MigLayout;

@FieldDefaults(level = AccessLevel.PRIVATE)
class BiosmartPalmJetUSBPersonalView extends JPanel {
    /**
     * Inset in pixels that both overlay labels keep from the image edges; each label is therefore
     * 292 - 8 = 284 wide by 323 - 8 = 315 high.
     */
    private static final int LABEL_OFFSET = 8;
    private static final float LABEL_FONT_SIZE = 32.0f;
    private static final float STATE_FONT_SIZE = 14.0f;
    private static final int QUALITY_BAR_OFFSET = 2;
    private static final Dimension IMAGE_PANEL_SIZE = new Dimension(292, 323);
    private static final Dimension COUNTER_LABEL_SIZE = new Dimension(IMAGE_PANEL_SIZE.width - LABEL_OFFSET, IMAGE_PANEL_SIZE.height - LABEL_OFFSET);
    private static final Dimension QUALITY_LABEL_SIZE = new Dimension(IMAGE_PANEL_SIZE.width - LABEL_OFFSET, IMAGE_PANEL_SIZE.height - LABEL_OFFSET);
    /**
     * The bar is 4 pixels narrower than the image (288) and 2 pixels tall, so it reads as a thin
     * line along the image's lower edge.
     */
    private static final Dimension QUALITY_BAR_SIZE = new Dimension(IMAGE_PANEL_SIZE.width - 4, 2);

    final JPanel contentPanel = new JPanel(new MigLayout("fill, nogrid"));
    final JLayeredPane imageLayeredPane = new JLayeredPane();
    final ImagePanel imagePanel = new ImagePanel();
    final JLabel counterLabel = new JLabel();
    final JLabel qualityLabel = new JLabel();
    final JProgressBar qualityBar = new JProgressBar();

    final JPanel statePanel = new JPanel(new MigLayout("fill"));
    final JTextArea stateArea = new JTextArea();

    final JPanel buttonPanel = new JPanel(new MigLayout("fillx, nogrid"));
    final JButton applyButton = new JButton(Common.getStr("Common.ok"));
    final JButton cancelButton = new JButton(Common.getStr("Common.cancel"));

    /**
     * Threshold for the quality colours; at the default 0, every non-negative quality counts as
     * success.
     */
    @Setter(AccessLevel.PACKAGE)
    int minEnrollingQuality = 0;

    @Setter(AccessLevel.PACKAGE)
    int maxTemplatesCount = 0;

    BiosmartPalmJetUSBPersonalView(){
        setLayout(new MigLayout("fill"));

        // JLayeredPane has no layout manager, so its size is pinned here and every child below is
        // given explicit size and location.
        imageLayeredPane.setBackground(null);
        imageLayeredPane.setMinimumSize(IMAGE_PANEL_SIZE);
        imageLayeredPane.setPreferredSize(IMAGE_PANEL_SIZE);
        imageLayeredPane.setMaximumSize(IMAGE_PANEL_SIZE);

        imagePanel.setBackground(null);
        imagePanel.setSize(IMAGE_PANEL_SIZE);
        imagePanel.setBorder(new FlatBorder());

        counterLabel.setSize(COUNTER_LABEL_SIZE);
        // Placed 8 pixels in from the left and 284 by 315 in size, so the left- and bottom-aligned
        // text sits in the lower-left corner above the bar, which starts at y 319.
        counterLabel.setLocation(LABEL_OFFSET, 0);
        counterLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        counterLabel.setHorizontalAlignment(SwingConstants.LEFT);
        counterLabel.setFont(qualityLabel.getFont().deriveFont(LABEL_FONT_SIZE));
        counterLabel.setForeground(ColorHandler.ForegroundColor.WHITE.getColor());

        // No location is set, so the label stays at 0,0 and its right-aligned text ends at x 284,
        // leaving the same 8-pixel margin on the right that the counter leaves on the left.
        qualityLabel.setSize(QUALITY_LABEL_SIZE);
        qualityLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        qualityLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        qualityLabel.setFont(qualityLabel.getFont().deriveFont(LABEL_FONT_SIZE));

        qualityBar.setSize(QUALITY_BAR_SIZE);
        // Centres the bar and lifts it off the bottom: x = (292 - 288) / 2 = 2, y = 323 - 2 - 2 =
        // 319.
        qualityBar.setLocation(
                (IMAGE_PANEL_SIZE.width - QUALITY_BAR_SIZE.width) / 2,
                IMAGE_PANEL_SIZE.height - QUALITY_BAR_SIZE.height - QUALITY_BAR_OFFSET);
        // A zero-alpha background means only the filled part of the bar is drawn over the image.
        qualityBar.putClientProperty(FlatClientProperties.STYLE, "background: #00000000");

        stateArea.setLineWrap(true);
        stateArea.setWrapStyleWord(true);
        stateArea.setEditable(false);
        stateArea.setBackground(null);
        stateArea.setFont(stateArea.getFont().deriveFont(STATE_FONT_SIZE));
        statePanel.setBackground(null);
        statePanel.add(stateArea, "center, grow");

        // Layer numbers set the stacking order: the image is at the bottom (0) and the bar on top
        // (3), so both labels and the bar draw over the picture.
        imageLayeredPane.add(imagePanel, Integer.valueOf(0));
        imageLayeredPane.add(counterLabel, Integer.valueOf(1));
        imageLayeredPane.add(qualityLabel, Integer.valueOf(2));
        imageLayeredPane.add(qualityBar, Integer.valueOf(3));

        contentPanel.setBackground(null);
        contentPanel.add(imageLayeredPane);
        // The status column is fixed at exactly 333 pixels, so long messages wrap instead of
        // widening the panel.
        contentPanel.add(statePanel, "w 333!");

        applyButton.setEnabled(false);

        buttonPanel.setBackground(null);
        buttonPanel.add(applyButton, "tag ok, spanx 1, ax right");
        buttonPanel.add(cancelButton, "tag cancel");

        add(contentPanel, "center");
        add(buttonPanel, "south");
    }

    /**
     * Builds the resource key by appending the numeric state, so state 3 reads the key ending in
     * EnrollingState.3. A missing key falls back to the Unknown text, which is looked up on every
     * call. The colour is reset because the error states leave the text in the error colour.
     */
    void setEnrollingState(int enrollingState){
        ThreadAssertions.requireAWTThread();

        String stateString = Common.getStrOrDefault(
                "BiosmartPalmJetUSBPersonalView.EnrollingState." + enrollingState,
                Common.getStr("BiosmartPalmJetUSBPersonalView.EnrollingState.Unknown"));

        stateArea.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        stateArea.setText(stateString);
    }

    /**
     * Chooses one of three colours using integer halving of the minimum. With a minimum of 60, a
     * quality of 25 is error (below 30), 45 is warning (30 to 59) and 60 or more is success. With
     * an odd minimum such as 7, the error limit is 3.
     */
    void setEnrollingQuality(int enrollingQuality){
        ThreadAssertions.requireAWTThread();

        if(enrollingQuality < minEnrollingQuality / 2){
            qualityLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            qualityLabel.setText(String.valueOf(enrollingQuality));
            qualityBar.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
            qualityBar.setValue(enrollingQuality);
        } else if(enrollingQuality < minEnrollingQuality){
            qualityLabel.setForeground(ColorHandler.ForegroundColor.WARNING.getColor());
            qualityLabel.setText(String.valueOf(enrollingQuality));
            qualityBar.setForeground(ColorHandler.ForegroundColor.WARNING.getColor());
            qualityBar.setValue(enrollingQuality);
        } else{
            qualityLabel.setForeground(ColorHandler.ForegroundColor.SUCCESS.getColor());
            qualityLabel.setText(String.valueOf(enrollingQuality));
            qualityBar.setForeground(ColorHandler.ForegroundColor.SUCCESS.getColor());
            qualityBar.setValue(enrollingQuality);
        }
    }

    /**
     * Shows the count against the maximum, so 3 and 10 give "3/10"; a count of zero or less blanks
     * the label.
     */
    void setTemplatesCount(int count){
        ThreadAssertions.requireAWTThread();

        if(count > 0){
            counterLabel.setText(count + "/" + maxTemplatesCount);
        }else{
            counterLabel.setText("");
        }
    }

    void setEnrollingImage(BufferedImage image){
        ThreadAssertions.requireAWTThread();

        imagePanel.setImage(image);
    }

    /**
     * Each call registers one more listener. Listeners also run on the programmatic Cancel click
     * made after an initialization error.
     */
    void addCancellationListener(final Runnable listener) {
        cancelButton.addActionListener(e -> listener.run());
    }

    void addApplicationListener(final Runnable listener) {
        applyButton.addActionListener(e -> listener.run());
    }

    /**
     * Maps each lifecycle state to one private method; note that ENROLLING shows the connected
     * message. A constant not listed leaves the view unchanged, and a null state makes the enum
     * switch throw NullPointerException.
     */
    void setState(final BiosmartPalmJetUSBPersonalState state) {
        ThreadAssertions.requireAWTThread();

        switch(state) {
            case CREATED:
                setCreatedState();
                break;

            case INITIALIZED:
                setInitializedState();
                break;

            case INITIALIZATION_ERROR:
                setInitializationErrorState();
                break;

            case ENROLLING:
                setConnectedState();
                break;

            case CONNECTION_ERROR:
                setConnectionErrorState();
                break;

            case ENROLLING_ERROR:
                setEnrollingErrorState();
                break;

            case APPLYING:
                setApplyingState();
                break;

            case COMPLETED:
                setCompletedState();
                break;
        }
    }

    private void setCreatedState() {
        applyButton.setEnabled(false);
        stateArea.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        stateArea.setText(Common.getStr("BiosmartPalmJetUSBPersonalView.CreatedState"));
    }

    private void setInitializedState() {
        applyButton.setEnabled(false);
        stateArea.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        stateArea.setText(Common.getStr("BiosmartPalmJetUSBPersonalView.InitializedState"));
    }

    /**
     * Reports the failure against the enclosing window first, then clicks Cancel so the
     * cancellation listeners run without user input.
     */
    private void setInitializationErrorState() {
        Common.error(SwingUtilities.getWindowAncestor(this), Common.getStr("BiosmartPalmJetUSBPersonalView.InitializationErrorState"));
        applyButton.setEnabled(false);
        cancelButton.doClick();
    }

    private void setConnectedState() {
        stateArea.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        stateArea.setText(Common.getStr("BiosmartPalmJetUSBPersonalView.ConnectedState"));
        applyButton.setEnabled(false);
    }

    private void setConnectionErrorState() {
        stateArea.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
        stateArea.setText(Common.getStr("BiosmartPalmJetUSBPersonalView.ConnectionErrorState"));
        applyButton.setEnabled(false);
    }

    private void setEnrollingErrorState() {
        stateArea.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
        stateArea.setText(Common.getStr("BiosmartPalmJetUSBPersonalView.EnrollingErrorState"));
        applyButton.setEnabled(true);
    }

    private void setApplyingState() {
        stateArea.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        stateArea.setText(Common.getStr("BiosmartPalmJetUSBPersonalView.ApplyingState"));
        applyButton.setEnabled(true);
    }

    private void setCompletedState() { // Nothing changes in the view on completion.
    }

    /**
     * Standalone preview. Global setup runs before the view is built, and SneakyThrows lets the
     * checked exceptions from invokeAndWait escape without a throws clause.
     */
    @SneakyThrows
    public static void main(String[] args) {
        Common.globalInit();

        BiosmartPalmJetUSBPersonalView view = new BiosmartPalmJetUSBPersonalView();

        JFrame frame = new JFrame();
        frame.add(view);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);

        // The frame is shown on the event dispatch thread, and EXIT_ON_CLOSE ends the JVM when the
        // preview is closed.
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
    }
}
