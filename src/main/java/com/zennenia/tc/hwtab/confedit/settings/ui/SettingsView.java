/*
 * Swing panel that switches between a progress spinner, an error message and the mode form using a
 * CardLayout. The presenter wires listeners through the add methods, reads the selections, and
 * toggles the OK button and the combo outlines. onProgress, onResult and onError may be called
 * from any thread, because each posts its change to the event thread. The combos use the models
 * from the view state that the presenter builds.
 */
package com.zennenia.tc.hwtab.confedit.settings.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui_tools.CircularProgressBar;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

final class SettingsView extends JPanel {

    private static final String PROGRESS_CARD = "PROGRESS";
    private static final String RESULT_CARD = "RESULT";
    private static final String ERROR_CARD = "ERROR";

    /**
     * Cards of the CardLayout, keyed by the name constants above.
     */
    private final JPanel resultPanel = new JPanel();
    private final JPanel progressPanel = new JPanel();
    private final JPanel errorPanel = new JPanel();

    private final JLabel primaryModeLabel = new JLabel(Common.getStr("MK100.SettingsView.PrimaryModeLabel"));

    private final JComboBox<Feature> primaryModeCombo;
    private final JLabel secondaryModeLabel;
    private final JComboBox<Feature> secondaryModeCombo;
    private final JButton okButton;
    private final JButton cancelButton;
    private final JLabel errorLabel;
    /**
     * Looked up once for the class from the shared foreground palette.
     */
    private static final Color ERROR_COLOR = ColorHandler.ForegroundColor.ERROR.getColor();

    /**
     * The layout steps call requireAWTThread, so construct this on the AWT thread.
     */
    SettingsView(final SettingsViewState viewState) {

        primaryModeCombo = new JComboBox<>(viewState.primaryModeComboModel());
        secondaryModeLabel = new JLabel(Common.getStr("MK100.SettingsView.SecondaryModeLabel"));
        secondaryModeCombo = new JComboBox<>(viewState.secondaryModeComboModel());
        okButton = new JButton(Common.getStr("Common.apply"));
        cancelButton = new JButton(Common.getStr("Common.cancel"));
        errorLabel = new JLabel();

        layoutComponents();
    }

    private void layoutComponents() {

        setLayout(new CardLayout());

        layoutResultPanel();
        layoutProgressPanel();
        layoutErrorPanel();

        // CardLayout first shows the earliest added card, so the form stays visible until
        // onProgress switches to the spinner.
        add(resultPanel, RESULT_CARD);
        add(errorPanel, ERROR_CARD);
        add(progressPanel, PROGRESS_CARD);
    }

    private void layoutResultPanel() {
        ThreadAssertions.requireAWTThread();

        // Two columns, labels and then growing combos; the third row holds both buttons in one
        // spanning cell, and the ok and cancel tags let MigLayout order them as a platform button
        // bar.
        resultPanel.setLayout(new MigLayout("fill, wrap 2",
                "[][fill, grow]",
                "[fill, grow][fill, grow][]"
        ));

        resultPanel.add(primaryModeLabel);
        resultPanel.add(primaryModeCombo);
        resultPanel.add(secondaryModeLabel);
        resultPanel.add(secondaryModeCombo);
        resultPanel.add(okButton, "cell 0 2 2, tag ok");
        resultPanel.add(cancelButton, "cell 0 2 2, tag cancel");
    }

    private void layoutProgressPanel() {
        ThreadAssertions.requireAWTThread();

        progressPanel.setLayout(new MigLayout("fill"));

        final CircularProgressBar circularProgressBar = CircularProgressBar.builder()
                .size(50)
                .strokeWidth(5)
                .build();

        progressPanel.add(circularProgressBar, "center");
    }

    private void layoutErrorPanel() {
        ThreadAssertions.requireAWTThread();

        // Same grid as the form, although only the label is placed, anchored top left.
        errorPanel.setLayout(new MigLayout("fill, wrap 2",
                "[][fill, grow]",
                "[fill, grow][fill, grow][]"
        ));

        errorLabel.setForeground(ERROR_COLOR);

        errorPanel.add(errorLabel, "top left");
    }

    void enableOkButton() {
        okButton.setEnabled(true);
    }

    void disableOkButton() {
        okButton.setEnabled(false);
    }

    void validateComboBoxes() {
        // Clearing the outline client property returns the combos to normal drawing; the value
        // "error" set below asks the look and feel for an error outline.
        primaryModeCombo.putClientProperty("JComponent.outline", null);
        secondaryModeCombo.putClientProperty("JComponent.outline", null);
    }

    void invalidateComboBoxes() {
        primaryModeCombo.putClientProperty("JComponent.outline", "error");
        secondaryModeCombo.putClientProperty("JComponent.outline", "error");
    }

    void addOkButtonListener(final ActionListener listener) {
        okButton.addActionListener(listener);
    }

    void addCancelButtonListener(final ActionListener listener) {
        cancelButton.addActionListener(listener);
    }

    void addPrimaryModeComboListener(final ActionListener listener) {
        primaryModeCombo.addActionListener(listener);
    }

    void addSecondaryModeComboListener(final ActionListener listener) {
        secondaryModeCombo.addActionListener(listener);
    }

    /**
     * Nullable because a combo box can report no selection; the presenter checks for null before
     * use.
     */
    @Nullable Feature getSelectedPrimaryModeFeature() {
        return (Feature) primaryModeCombo.getSelectedItem();
    }

    @Nullable Feature getSelectedSecondaryModeFeature() {
        return (Feature) secondaryModeCombo.getSelectedItem();
    }

    void onResult(final SelectionState selectionState) {
        // Setting each combo fires its action listeners, so the presenter revalidates after the
        // primary is set and again after the secondary, ending on the loaded pair.
        SwingUtilities.invokeLater(() -> {
            primaryModeCombo.setSelectedItem(selectionState.mainMode());
            secondaryModeCombo.setSelectedItem(selectionState.additionalMode());

            final CardLayout cardLayout = (CardLayout) getLayout();
            cardLayout.show(this, RESULT_CARD);
        });
    }

    void onProgress() {
        SwingUtilities.invokeLater(() -> {
            final CardLayout cardLayout = (CardLayout) getLayout();
            cardLayout.show(this, PROGRESS_CARD);
        });
    }

    void onError(final Throwable throwable) {
        SwingUtilities.invokeLater(() -> {
            // A throwable without a message leaves the label empty.
            errorLabel.setText(throwable.getMessage());

            final CardLayout cardLayout = (CardLayout) getLayout();
            cardLayout.show(this, ERROR_CARD);
        });
    }
}
