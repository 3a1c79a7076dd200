/*
 * Swing panel with a header line and two side-by-side groups, one for the start and one for the
 * end of a range, each holding a label, a date picker and a seconds-precision time picker. The
 * controller fills labels and values through package-private setters and reads them back through
 * getters. Each of those setters and getters, and the border and clear methods, asserts it runs on
 * the AWT event thread. All four pickers share one property-change listener on their value
 * property, which forwards to the single Runnable given to setChangeListener. No validation
 * happens here; the caller decides the outcome and picks setErrorBorder or setNormalBorder.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxSecondsTimePicker;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.FlatClientProperties;

import java.beans.PropertyChangeListener;
import java.time.LocalTime;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

final class DateTimeFilterView extends JPanel {

    private final JLabel header;

    /**
     * The help button's SVG icon is derived to 600 pixels wide by 419 tall from these two sizes.
     */
    private static final int HELP_IMAGE_HEIGHT = 419;
    private static final int HELP_IMAGE_WIDTH = 600;
    private final HelpButton helpButton;

    private final JLabel startLabel;
    private final SpnxDatePicker startDatePicker;
    private final SpnxSecondsTimePicker startTimePicker;

    private final JLabel endLabel;
    private final SpnxDatePicker endDatePicker;
    private final SpnxSecondsTimePicker endTimePicker;

    /**
     * The single receiver for picker edits. It stays null until setChangeListener is called, and
     * picker events before then are dropped.
     */
    private @Nullable Runnable changeListener;

    DateTimeFilterView() {
        ThreadAssertions.requireAWTThread();
        this.header = new JLabel();
        this.helpButton = new HelpButton("", Common.createFlatSVGIcon("date-time-info.svg", Common.IconType.NORMAL)
                .derive(HELP_IMAGE_WIDTH, HELP_IMAGE_HEIGHT)
        );
        this.startLabel = new JLabel();
        this.startDatePicker = new SpnxDatePicker();
        this.startTimePicker = new SpnxSecondsTimePicker();

        this.endLabel = new JLabel();
        this.endDatePicker = new SpnxDatePicker();
        this.endTimePicker = new SpnxSecondsTimePicker();

        // fillx lets the docked header and the centre panel stretch to the panel's full width.
        setLayout(new MigLayout("fillx"));

        // createView runs only after every component field is assigned, because it adds those
        // fields to sub-panels.
        createView();

        // Any picker edit produces this same callback, with no hint of which picker changed.
        PropertyChangeListener propertyChangeListener = evt -> notifyChangeListener();

        // Attach the same listener to all picker widgets
        startDatePicker.addPropertyChangeListener("value", propertyChangeListener);
        startTimePicker.addPropertyChangeListener("value", propertyChangeListener);
        endDatePicker.addPropertyChangeListener("value", propertyChangeListener);
        endTimePicker.addPropertyChangeListener("value", propertyChangeListener);
    }

    private void createView() {
        ThreadAssertions.requireAWTThread();
        header.setFont(header.getFont().deriveFont(14f));

        JPanel headerPanel = new JPanel(new MigLayout("fillx, insets 0"));
        headerPanel.add(header, "growx, pushx");
        headerPanel.add(helpButton);

        // The header is docked north with 8px gaps on the left, right and bottom and none on top;
        // wmin 0 lets it shrink below its preferred width.
        add(headerPanel, "dock north, gap 8 8 0 8, wmin 0");

        var separator = new JSeparator(SwingConstants.VERTICAL);
        separator.putClientProperty(FlatClientProperties.STYLE, "stripeWidth: 2");

        // nogrid flows the start panel, separator and end panel in one row. The two panels grow
        // horizontally, while the separator stretches to their height.
        var innerPanel = new JPanel(new MigLayout("fillx, nogrid"));

        innerPanel.add(createStartDateTimePanel(), "growx");
        innerPanel.add(separator, "growy");
        innerPanel.add(createEndDateTimePanel(), "growx");
        add(innerPanel, "dock center");
    }

    private JPanel createStartDateTimePanel() {
        ThreadAssertions.requireAWTThread();
        // Two columns: the date picker's column grows while the time picker keeps its preferred
        // width, and the label wraps onto its own row above them.
        JPanel startDateTimePanel = new JPanel(new MigLayout("fillx", "[grow][]"));
        startDateTimePanel.add(startLabel, "wrap");
        startDateTimePanel.add(startDatePicker, "growx");
        startDateTimePanel.add(startTimePicker);
        return startDateTimePanel;
    }

    private JPanel createEndDateTimePanel() {
        ThreadAssertions.requireAWTThread();
        // Same layout as the start group, applied to the end label and pickers.
        JPanel endDateTimePanel = new JPanel(new MigLayout("fillx", "[grow][]"));
        endDateTimePanel.add(endLabel, "wrap");
        endDateTimePanel.add(endDatePicker, "growx");
        endDateTimePanel.add(endTimePicker);
        return endDateTimePanel;
    }

    void setHeaderText(String text) {
        ThreadAssertions.requireAWTThread();
        header.setText(text);
    }

    void setStartText(String text) {
        ThreadAssertions.requireAWTThread();
        startLabel.setText(text);
    }

    void setStartDate(@Nullable Date dateFrom) {
        ThreadAssertions.requireAWTThread();
        startDatePicker.setSelectedDate(dateFrom);
    }

    @Nullable Date getStartDate() {
        ThreadAssertions.requireAWTThread();
        return startDatePicker.getSelectedDate();
    }

    void setStartTime(@Nullable LocalTime timeFrom) {
        ThreadAssertions.requireAWTThread();
        startTimePicker.setSelectedTime(timeFrom);
    }

    @Nullable LocalTime getStartTime() {
        ThreadAssertions.requireAWTThread();
        return startTimePicker.getSelectedTime();
    }

    void setEndText(String text) {
        ThreadAssertions.requireAWTThread();
        endLabel.setText(text);
    }

    void setEndDate(@Nullable Date dateTo) {
        ThreadAssertions.requireAWTThread();
        endDatePicker.setSelectedDate(dateTo);
    }

    @Nullable Date getEndDate() {
        ThreadAssertions.requireAWTThread();
        return endDatePicker.getSelectedDate();
    }

    void setEndTime(@Nullable LocalTime timeTo) {
        ThreadAssertions.requireAWTThread();
        endTimePicker.setSelectedTime(timeTo);
    }

    void setChangeListener(Runnable listener) {
        ThreadAssertions.requireAWTThread();
        this.changeListener = listener;
    }

    @Nullable LocalTime getEndTime() {
        ThreadAssertions.requireAWTThread();
        return endTimePicker.getSelectedTime();
    }

    void clear() {
        ThreadAssertions.requireAWTThread();
        // Sets all four pickers to null. Whether that fires value events into the change listener
        // depends on the picker components.
        startDatePicker.setSelectedDate(null);
        startTimePicker.setSelectedTime(null);
        endDatePicker.setSelectedDate(null);
        endTimePicker.setSelectedTime(null);
    }

    /**
     * Has no thread assertion, since it is reached from the pickers' property-change callbacks. It
     * does nothing until a listener has been set.
     */
    private void notifyChangeListener() {
        if (changeListener != null) {
            changeListener.run();
        }
    }

    void setErrorBorder() {
        ThreadAssertions.requireAWTThread();
        // A new LineBorder in the error color goes on all four pickers together, so the whole
        // range is marked rather than one field.
        startTimePicker.setBorder(new LineBorder(ColorHandler.BorderColor.ERROR.getColor()));
        endTimePicker.setBorder(new LineBorder(ColorHandler.BorderColor.ERROR.getColor()));
        startDatePicker.setBorder(new LineBorder(ColorHandler.BorderColor.ERROR.getColor()));
        endDatePicker.setBorder(new LineBorder(ColorHandler.BorderColor.ERROR.getColor()));
    }

    void setNormalBorder() {
        ThreadAssertions.requireAWTThread();
        // Restores all four pickers to a LineBorder in the theme's default border color.
        startTimePicker.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        endTimePicker.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        startDatePicker.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        endDatePicker.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
    }
}
