/*
 * Shows a dialog with a wrapping text area, a length counter and apply and discard buttons, titled
 * by the chosen Type. execute builds the dialog, calls setVisible(true) and then returns the
 * result field, which the button handlers set before disposing. Two document listeners on the text
 * area keep the counter text current and, above 255 characters, turn the counter to the error
 * color and disable apply.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentListener;

public final class PersonalLockDialog extends TCDialog {
	/**
	 * Each constant holds the key of the localized dialog title passed to the superclass.
	 */
	public enum Type {
		LOCK("PersonalTab.PersonalLockDialog.LockTitle"),
		UNLOCK("PersonalTab.PersonalLockDialog.UnlockTitle");

		private final String title;

		Type(final String title) {this.title = title;}
	}

	private static final int GAP               = 5;
	private static final int WIDTH             = 320;
	private static final int HEIGHT            = 240;
	/**
	 * Restored on the counter once the text is back within the limit.
	 */
	private static final Color DEFAULT_FOREGROUND = UIManager.getColor("Label.foreground");
	private static final Color ERROR_FOREGROUND = ColorHandler.ForegroundColor.ERROR.getColor();
	private              JTextArea textArea    = new JTextArea();
	private              JScrollPane scrollPane = new JScrollPane(textArea);
	private              JLabel counterLabel        = new JLabel();
	private              JButton applyButton   = new JButton(Common.getStr("Common.apply"));
	private              JButton discardButton = new JButton(Common.getStr("Common.discard"));
	/**
	 * Stays empty unless apply is pressed, so a dialog closed without either button also yields
	 * empty.
	 */
	private              Optional<String> result = Optional.empty();

	/**
	 * Apply yields the typed text even when it is blank, so callers get Optional.of("") rather
	 * than empty in that case.
	 */
	public static Optional<String> execute(final Type type) {
		final PersonalLockDialog dialog = new PersonalLockDialog(type);
		dialog.setVisible(true);
		return dialog.result;
	}

	private PersonalLockDialog(final Type type) {
		super(Common.getStr(type.title));

		setLayout(new GridBagLayout());
		setMinimumSize(new Dimension(WIDTH, HEIGHT));

		final DocumentListener counterListener = new Common
			.DocumentListenerAdapter(e -> updateCounterLabel());

		final DocumentListener validator = new Common
			.DocumentListenerAdapter(e -> this.validateText());

		// Both listeners run on every insert or removal: the first rewrites the counter text, the
		// second sets its color and the apply button's state.
		textArea.getDocument().addDocumentListener(counterListener);
		textArea.getDocument().addDocumentListener(validator);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Sets the counter to "0/255" before any edit; validation is not run here, so apply starts
		// in its default enabled state.
		this.updateCounterLabel();

		applyButton.addActionListener(e -> onApplyButtonClicked());
		final Dimension applyButtonSize = applyButton.getPreferredSize();
		getRootPane().setDefaultButton(applyButton);

		discardButton.addActionListener(e -> onDiscardButtonClicked());
		final Dimension discardButtonSize = discardButton.getPreferredSize();

		// Both buttons get the larger width and height, e.g. sizes 80x25 and 95x23 give 95x25 for
		// each.
		final Dimension commonButtonSize = new Dimension(
			Math.max(applyButtonSize.width, discardButtonSize.width),
			Math.max(applyButtonSize.height, discardButtonSize.height)
		);
		applyButton.setPreferredSize(commonButtonSize);
		discardButton.setPreferredSize(commonButtonSize);

		// Only this cell has vertical weight, so the text area takes all extra height and spans
		// both button columns.
		add(scrollPane, new GridBagConstraints(0, 0, 2, 1,
			0.0, 1.0, GridBagConstraints.FIRST_LINE_START,
			GridBagConstraints.BOTH,
			new Insets(GAP, GAP, GAP, GAP), 0, 0));

		add(counterLabel, new GridBagConstraints(0, 1, 2, 1,
			0.0, 0.0, GridBagConstraints.FIRST_LINE_END,
			GridBagConstraints.NONE,
			new Insets(0, GAP, GAP, GAP), 0, 0));

		// Horizontal weight 1.0 on the apply cell absorbs spare width, and its end anchor keeps
		// both buttons at the right edge.
		add(applyButton, new GridBagConstraints(0, 2, 1, 1,
			1.0, 0.0, GridBagConstraints.FIRST_LINE_END,
			GridBagConstraints.NONE,
			new Insets(0, GAP, GAP, GAP), 10, 2));

		add(discardButton, new GridBagConstraints(1, 2, 1, 1,
			0.0, 0.0, GridBagConstraints.FIRST_LINE_END,
			GridBagConstraints.NONE,
			new Insets(0, 0, GAP, GAP), 10, 2));

		this.center();
	}

	private void onApplyButtonClicked() {
		this.result = Optional.of(this.textArea.getText());
		this.dispose();
	}

	private void onDiscardButtonClicked() {
		this.result = Optional.empty();
		this.dispose();
	}

	private void updateCounterLabel() {
		// Counts characters including line breaks, e.g. 300 characters show "300/255".
		final String text = this.textArea.getText().length() + "/255";
		this.counterLabel.setText(text);
	}

	private void validateText() {
		// The limit is inclusive: 255 characters keep apply enabled, 256 disable it.
		if (this.textArea.getText().length() > 255) {
			this.counterLabel.setForeground(ERROR_FOREGROUND);
			this.applyButton.setEnabled(false);
		} else {
			this.counterLabel.setForeground(DEFAULT_FOREGROUND);
			this.applyButton.setEnabled(true);
		}
	}
}
