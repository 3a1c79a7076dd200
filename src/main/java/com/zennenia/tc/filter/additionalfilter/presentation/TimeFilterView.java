/*
 * Swing panel for choosing a time range. It has a 14-point header with a help button that shows an
 * SVG illustration, followed by start and end time pickers, each under its own label, side by side
 * with a vertical separator between them. A single listener on both pickers' "value" property
 * forwards changes to one optional callback. Setters for the labels, times and callback, plus
 * clear and two border toggles for validity feedback, require the AWT event thread.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import static com.zennenia.tc.Common.IconType.NORMAL;
import static com.zennenia.tc.ThreadAssertions.requireAWTThread;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.beans.PropertyChangeListener;
import java.time.LocalTime;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

final class TimeFilterView extends JPanel {
    /**
     * The pixel size the help icon is scaled to through derive: width 600 and height 397.
     */
    private static final int HELP_IMAGE_HEIGHT = 397;
    private static final int HELP_IMAGE_WIDTH = 600;
    private final JLabel header;
    private final HelpButton helpButton;
    private final JLabel startLabel;
    private final SpnxTimePicker startTimePicker;
    private final JLabel endLabel;
    private final SpnxTimePicker endTimePicker;
    /**
     * Optional callback, null until setChangeListener is called. While it is null, picker value
     * changes are dropped silently.
     */
    private @Nullable Runnable changeListener;

    TimeFilterView() {
        requireAWTThread();
        header = new JLabel();
        helpButton = new HelpButton("",
                Common.createFlatSVGIcon("time-info.svg", NORMAL).derive(HELP_IMAGE_WIDTH, HELP_IMAGE_HEIGHT));
        startLabel = new JLabel();
        startTimePicker = new SpnxTimePicker();
        endLabel = new JLabel();
        endTimePicker = new SpnxTimePicker();

        setLayout(new MigLayout("fill"));

        // All child components are assigned above before createView adds them to the panels.
        createView();

        // One listener is shared by both pickers. It is registered only for the "value" property,
        // so other property changes on the pickers, such as the border swaps in setErrorBorder and
        // setNormalBorder, do not reach the callback.
        var propertyChangeListener = (PropertyChangeListener) (evt) -> notifyChangeListener();
        startTimePicker.addPropertyChangeListener("value", propertyChangeListener);
        endTimePicker.addPropertyChangeListener("value", propertyChangeListener);
    }

    private void createView() {
        header.setFont(header.getFont().deriveFont(14f));
        var headerPanel = new JPanel(new MigLayout("fillx, insets 0"));
        headerPanel.add(header, "growx, pushx");
        headerPanel.add(helpButton);
        add(headerPanel, "dock north, gap 8 8 0 8, wmin 0");

        var separator = new JSeparator(SwingConstants.VERTICAL);
        // FlatLaf client style that draws the separator line with a stripe width of 2.
        separator.putClientProperty("FlatLaf.style", "stripeWidth: 2");
        // "nogrid" lays out the start panel, the separator and the end panel as one flowing row
        // instead of grid cells.
        var innerPanel = new JPanel(new MigLayout("fillx, nogrid"));
        innerPanel.add(createStartTimePanel(), "growx");
        innerPanel.add(separator, "growy");
        innerPanel.add(createEndTimePanel(), "growx");
        add(innerPanel, "dock center");
    }

    private JPanel createStartTimePanel() {
        var startTimePanel = new JPanel(new MigLayout("fillx, flowy, nogrid"));
        startTimePanel.add(startLabel);
        startTimePanel.add(startTimePicker, "growx");
        return startTimePanel;
    }

    private JPanel createEndTimePanel() {
        var endTimePanel = new JPanel(new MigLayout("fillx, flowy, nogrid"));
        endTimePanel.add(endLabel);
        endTimePanel.add(endTimePicker, "growx");
        return endTimePanel;
    }

    void setHeaderText(String text) {
        requireAWTThread();
        header.setText(text);
    }

    void setStartText(String text) {
        requireAWTThread();
        startLabel.setText(text);
    }

    void setStartTime(@Nullable LocalTime timeFrom) {
        requireAWTThread();
        startTimePicker.setSelectedTime(timeFrom);
    }

    @Nullable LocalTime getStartTime() {
        requireAWTThread();
        return startTimePicker.getSelectedTime();
    }

    void setEndText(String text) {
        requireAWTThread();
        endLabel.setText(text);
    }

    void setEndTime(@Nullable LocalTime timeTo) {
        requireAWTThread();
        endTimePicker.setSelectedTime(timeTo);
    }

    void setChangeListener(Runnable listener) {
        requireAWTThread();
        changeListener = listener;
    }

    @Nullable LocalTime getEndTime() {
        requireAWTThread();
        return endTimePicker.getSelectedTime();
    }

    /**
     * Leaves the borders unchanged, so a caller coming from an error state must restore them with
     * setNormalBorder.
     */
    void clear() {
        requireAWTThread();
        startTimePicker.setSelectedTime(null);
        endTimePicker.setSelectedTime(null);
    }

    private void notifyChangeListener() {
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /**
     * Each call installs new LineBorder objects on both pickers. setNormalBorder also uses a
     * LineBorder, in the theme-default color, rather than the pickers' initial border.
     */
    void setErrorBorder() {
        requireAWTThread();
        startTimePicker.setBorder(new LineBorder(ColorHandler.BorderColor.ERROR.getColor()));
        endTimePicker.setBorder(new LineBorder(ColorHandler.BorderColor.ERROR.getColor()));
    }

    void setNormalBorder() {
        requireAWTThread();
        startTimePicker.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        endTimePicker.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
    }
}
