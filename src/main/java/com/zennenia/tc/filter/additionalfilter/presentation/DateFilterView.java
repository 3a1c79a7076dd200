/*
 * Lays out a date range editor: a header row with a title and help button, then start and end
 * panels, each a label above a date picker, split by a vertical separator. Texts and dates are
 * pushed in by setters after construction. Any "value" property change from either picker runs the
 * single registered change listener. The two border setters mark both pickers together as normal
 * or error.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

final class DateFilterView extends JPanel {
    /**
     * Pixel size the help icon is derived to.
     */
    private static final int HELP_IMAGE_HEIGHT = 407;
    private static final int HELP_IMAGE_WIDTH = 600;

    private final JLabel header;
    private final HelpButton helpButton;
    private final JLabel startLabel;
    private final SpnxDatePicker startDatePicker;
    private final JLabel endLabel;
    private final SpnxDatePicker endDatePicker;

    private @Nullable Runnable changeListener;

    DateFilterView() {
        ThreadAssertions.requireAWTThread();

        header = new JLabel();
        helpButton = new HelpButton("", Common.createFlatSVGIcon("date-info.svg",
                Common.IconType.NORMAL).derive(HELP_IMAGE_WIDTH, HELP_IMAGE_HEIGHT));
        startLabel = new JLabel();
        startDatePicker = new SpnxDatePicker();
        endLabel = new JLabel();
        endDatePicker = new SpnxDatePicker();

        setLayout(new MigLayout("fill"));
        createView();

        // One listener serves both pickers, so the callback gets no hint which date changed and
        // must re-read both.
        PropertyChangeListener propertyChangeListener = (PropertyChangeEvent evt) -> notifyChangeListener();
        startDatePicker.addPropertyChangeListener("value", propertyChangeListener);
        // Registered after the layout is built; until setChangeListener is called, these events
        // are dropped by the null check in notifyChangeListener.
        endDatePicker.addPropertyChangeListener("value", propertyChangeListener);
    }

    private void createView() {
        ThreadAssertions.requireAWTThread();
        header.setFont(header.getFont().deriveFont(14.0f));
        JPanel headerPanel = new JPanel(new MigLayout("fillx, insets 0"));
        headerPanel.add(header, "growx, pushx");
        headerPanel.add(helpButton);
        // wmin 0 lets the header row shrink below its preferred width instead of forcing the panel
        // wider.
        add(headerPanel, "dock north, gap 8 8 0 8, wmin 0");

        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        // FlatLaf style key that draws the separator stripe two pixels wide.
        separator.putClientProperty("FlatLaf.style", "stripeWidth: 2");

        // With nogrid the parts flow in one row: start panel, separator stretched to row height,
        // end panel.
        JPanel innerPanel = new JPanel(new MigLayout("fillx, nogrid"));
        innerPanel.add(createStartDateTimePanel(), "growx");
        innerPanel.add(separator, "growy");
        innerPanel.add(createEndDateTimePanel(), "growx");
        add(innerPanel, "dock center");
    }

    private JPanel createStartDateTimePanel() {
        ThreadAssertions.requireAWTThread();
        // flowy stacks the label above the picker, and growx lets the picker take the panel width.
        JPanel startDateTimePanel = new JPanel(new MigLayout("fillx, flowy, nogrid"));
        startDateTimePanel.add(startLabel);
        startDateTimePanel.add(startDatePicker, "growx");

        return startDateTimePanel;
    }

    private JPanel createEndDateTimePanel() {
        ThreadAssertions.requireAWTThread();
        JPanel endDateTimePanel = new JPanel(new MigLayout("fillx, flowy, nogrid"));
        endDateTimePanel.add(endLabel);
        endDateTimePanel.add(endDatePicker, "growx");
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

    /**
     * Null clears the picker; if the picker reports this as a "value" change, the change listener
     * runs.
     */
    void setDateFrom(@Nullable Date dateFrom) {
        ThreadAssertions.requireAWTThread();
        startDatePicker.setSelectedDate(dateFrom);
    }

    @Nullable
    Date getDateFrom() {
        ThreadAssertions.requireAWTThread();
        return startDatePicker.getSelectedDate();
    }

    void setEndText(String text) {
        ThreadAssertions.requireAWTThread();
        endLabel.setText(text);
    }

    void setDateTo(@Nullable Date dateTo) {
        ThreadAssertions.requireAWTThread();
        endDatePicker.setSelectedDate(dateTo);
    }

    @Nullable
    Date getDateTo() {
        ThreadAssertions.requireAWTThread();
        return endDatePicker.getSelectedDate();
    }

    /**
     * These are two separate calls, so the change listener may run once per picker, seeing in
     * between a state where only the start has been cleared.
     */
    void clear() {
        ThreadAssertions.requireAWTThread();
        startDatePicker.setSelectedDate(null);
        endDatePicker.setSelectedDate(null);
    }

    /**
     * Single slot: a later call replaces the earlier listener.
     */
    void setChangeListener(Runnable listener) {
        ThreadAssertions.requireAWTThread();
        this.changeListener = listener;
    }

    private void notifyChangeListener() {
        ThreadAssertions.requireAWTThread();
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /**
     * The range is marked as a whole: both pickers get the error color together, each with a new
     * LineBorder on every call.
     */
    void setErrorBorder() {
        ThreadAssertions.requireAWTThread();
        startDatePicker.setBorder(new LineBorder(ColorHandler.BorderColor.ERROR.getColor()));
        endDatePicker.setBorder(new LineBorder(ColorHandler.BorderColor.ERROR.getColor()));
    }

    void setNormalBorder() {
        ThreadAssertions.requireAWTThread();
        startDatePicker.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        endDatePicker.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
    }
}
