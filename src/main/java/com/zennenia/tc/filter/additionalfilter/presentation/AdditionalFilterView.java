package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.ui.FlatLineBorder;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Additional Filter panel container.
 * <p>
 * Owns the dialog chrome, tab container, and footer buttons.
 * <p>
 * Must be used on the AWT Event Dispatch Thread.
 */
final class AdditionalFilterView extends JPanel {
    private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
    private static final Cursor LOADING_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    private final JLabel header;
    private final JTabbedPane tabbedPane;
    private final JButton resetButton;
    private final JButton applyButton;
    private final JButton cancelButton;
    /**
     * Creates the view and builds all static Swing components.
     * <p>
     * No texts are applied here; callers set them after construction.
     */
    AdditionalFilterView() {
        ThreadAssertions.requireAWTThread();
        setLayout(new MigLayout("fill"));

        // Tabs sit on the left and scroll instead of wrapping when they do not fit.
        tabbedPane = new JTabbedPane(SwingConstants.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.setFont(Common.getDefaultFont().deriveFont(14.0f));
        // These client properties are FlatLaf tab-pane styling keys; other look-and-feels ignore
        // them.
        tabbedPane.putClientProperty("JTabbedPane.showTabSeparators", false);
        tabbedPane.putClientProperty("JTabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));
        tabbedPane.putClientProperty("JTabbedPane.tabInsets", new Insets(8, 16, 8, 16));
        tabbedPane.putClientProperty("JTabbedPane.maximumTabWidth", 300);
        tabbedPane.putClientProperty("JTabbedPane.tabClosable", false);
        tabbedPane.putClientProperty("JTabbedPane.tabAlignment", 10);
        tabbedPane.setBorder(new FlatLineBorder(new Insets(4, 4, 4, 4),
                ColorHandler.BorderColor.THEME_DEFAULT.getColor(),
                1f,
                20));
        header = new JLabel();
        header.setFont(Common.getDefaultFont().deriveFont(14.0f));
        add(header, "dock north, gap 8 8 8 8");
        add(tabbedPane, "dock center, gap 8 8 0 8");

        resetButton = new JButton();
        applyButton = new JButton();
        cancelButton = new JButton();
        JPanel buttonPanel = new JPanel(new MigLayout("fill, nogrid"));
        // "gapafter push" pushes reset to the left edge, leaving apply and cancel grouped on the
        // right.
        buttonPanel.add(resetButton, "gapafter push");
        buttonPanel.add(applyButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, "dock south");
    }

    void setHeaderText(String text) {
        ThreadAssertions.requireAWTThread();
        header.setText(text);
    }

    void setResetButtonText(String text) {
        ThreadAssertions.requireAWTThread();
        resetButton.setText(text);
    }

    void addActionListenerToResetButton(ActionListener listener) {
        ThreadAssertions.requireAWTThread();
        resetButton.addActionListener(listener);
    }

    void setApplyButtonText(String text) {
        ThreadAssertions.requireAWTThread();
        applyButton.setText(text);
    }

    void setEnabledApplyButton(boolean enabled) {
        ThreadAssertions.requireAWTThread();
        applyButton.setEnabled(enabled);
    }

    void addActionListenerToApplyButton(ActionListener listener) {
        ThreadAssertions.requireAWTThread();
        applyButton.addActionListener(listener);
    }

    void setCancelButtonText(String text) {
        ThreadAssertions.requireAWTThread();
        cancelButton.setText(text);
    }

    void addActionListenerToCancelButton(ActionListener listener) {
        ThreadAssertions.requireAWTThread();
        cancelButton.addActionListener(listener);
    }

    /**
     * Adds a tab to the Additional Filter panel.
     * <p>
     * Must be called on the AWT Event Dispatch Thread.
     *
     * @param key            Tab header title.
     * @param additionalTabPanel Tab content component.
     * @return Index of the added tab.
     */
    int addTabToAdditionalFilterPanel(String key, JComponent additionalTabPanel) {
        ThreadAssertions.requireAWTThread();
        tabbedPane.add(key, additionalTabPanel);
        // JTabbedPane.add appends, so the new tab is always the last index.
        return tabbedPane.getTabCount() - 1;
    }

    /**
     * Sets a custom tab header component for a tab.
     * <p>
     * Must be called on the AWT Event Dispatch Thread.
     *
     * @param index Tab index.
     * @param component Header component.
     */
    void setTabComponent(int index, JComponent component) {
        ThreadAssertions.requireAWTThread();
        tabbedPane.setTabComponentAt(index, component);
    }

    /**
     * Replaces the content of a tab.
     * <p>
     * Must be called on the AWT Event Dispatch Thread.
     *
     * @param index Tab index.
     * @param component Content component.
     */
    void setTabContent(int index, JComponent component) {
        ThreadAssertions.requireAWTThread();
        tabbedPane.setComponentAt(index, component);
        // Revalidate and repaint are needed because swapping the component of an existing tab does
        // not relayout the pane by itself.
        tabbedPane.revalidate();
        tabbedPane.repaint();
    }

    /**
     * Registers a listener for tab selection changes.
     * <p>
     * Must be called on the AWT Event Dispatch Thread.
     *
     * @param listener Change listener.
     */
    void addTabSelectionListener(ChangeListener listener) {
        ThreadAssertions.requireAWTThread();
        tabbedPane.addChangeListener(listener);
    }

    /**
     * Returns the currently selected tab index.
     * <p>
     * Must be called on the AWT Event Dispatch Thread.
     *
     * @return Selected tab index or -1 when none.
     */
    int getSelectedTabIndex() {
        ThreadAssertions.requireAWTThread();
        return tabbedPane.getSelectedIndex();
    }

    /**
     * Updates UI state while data is loading.
     * <p>
     * Disables user interaction and shows a wait cursor.
     * <p>
     * Must be called on the AWT Event Dispatch Thread.
     *
     * @param loading True to enter loading state.
     */
    void setLoading(boolean loading) {
        // Every button and the tab pane are disabled together, so no input can change state while
        // loading; passing false re-enables all of them, including apply, whatever its previous
        // enabled state.
        ThreadAssertions.requireAWTThread();
        resetButton.setEnabled(!loading);
        applyButton.setEnabled(!loading);
        cancelButton.setEnabled(!loading);
        tabbedPane.setEnabled(!loading);
        setCursor(loading ? LOADING_CURSOR : DEFAULT_CURSOR);
    }
}
