/*
 * A Swing filter bar built around one text field, with optional parts added by separate init and
 * add methods: a history button with popup, a search icon, a trailing toolbar holding match-case
 * and whole-words toggles, a clear button, a count label and an additional-filter panel with an
 * icon and a counter. The constructor places only the text field, and many decorations are FlatLaf
 * client properties set on that field. Accessors that need an optional component call
 * requireNonNull, so its init or add method must run first. Callers learn of text edits through
 * document listeners and of button presses through action listeners, and every method asserts it
 * runs on the AWT event thread.
 */
package com.zennenia.tc.filter;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.ui.ToolButton;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.icons.FlatSearchIcon;
import com.formdev.flatlaf.icons.FlatSearchWithHistoryIcon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.DocumentListener;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.jspecify.annotations.Nullable;

public class FilterPanel extends JPanel {

	/**
	 * Null until initLayoutSearchHistory runs, and setSearchControlsEnabled skips it while it is
	 * null.
	 */
	private @Nullable JButton searchHistoryButton;
	private @Nullable JPopupMenu searchHistoryPopupMenu;
	/**
	 * Created by initCountShowCount but only placed in the panel by addCountLabel.
	 */
	private @Nullable JLabel countFilteredLabel;

	private final JTextField filterField;

	private final JToolBar searchToolbar;
	/**
	 * The toggles, filter button, count label and reset button stay null unless their init or add
	 * method runs; the enable methods skip nulls, while the other accessors throw
	 * NullPointerException.
	 */
	private @Nullable JToggleButton matchCaseButton;
	private @Nullable JToggleButton wholeWordsButton;
	private @Nullable JButton additionalFilterButton;
	private @Nullable JLabel activeFilterCountLabel;
	private @Nullable ToolButton resetAdditionalFilterButton;

	/**
	 * Filled icons mark a positive active filter count and outlined icons mark zero; they are
	 * built once here so setActiveFilterCount only swaps references.
	 */
	private final FlatSVGIcon additionalFilterFilledIconNormal = Common
			.createFlatSVGIcon("filter-filled.svg", Common.IconType.NORMAL);

	private final FlatSVGIcon additionalFilterFilledIconArmed = Common
			.createFlatSVGIcon("filter-filled.svg", Common.IconType.ARMED);

	private final FlatSVGIcon additionalFilterFilledIconHover = Common
			.createFlatSVGIcon("filter-filled.svg", Common.IconType.HOVER);

	private final FlatSVGIcon additionalFilterOutlinedIconNormal = Common
			.createFlatSVGIcon("filter-default.svg", Common.IconType.NORMAL);

	private final FlatSVGIcon additionalFilterOutlinedIconArmed = Common
			.createFlatSVGIcon("filter-default.svg", Common.IconType.ARMED);

	private final FlatSVGIcon additionalFilterOutlinedIconHover = Common
			.createFlatSVGIcon("filter-default.svg", Common.IconType.HOVER);

	/**
	 * Null until initLayoutSearchHistory runs, and addHistoryText requires it.
	 */
	private @Nullable CircularFifoQueue<JMenuItem> historyItemsQueue;

	public FilterPanel() {
		super();
		ThreadAssertions.requireAWTThread();

		setLayout(new GridBagLayout());

		filterField = new RestrictedField(200);
		searchToolbar = new JToolBar();

		// Cell (0,0) has weight 1 in both directions and fills BOTH, so the field takes the spare
		// space; the additional-filter panel uses column 1, and the count label spans both columns
		// in row 1.
		add(filterField, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
	}

	void initPlaceHolder(String placeholderText) {
		ThreadAssertions.requireAWTThread();

		// FlatLaf shows this hint while the field is empty, and the tooltip carries the same text.
		filterField.putClientProperty("JTextField.placeholderText", placeholderText);
		filterField.setToolTipText(placeholderText);
	}

	void initLayoutSearchHistory() {
		ThreadAssertions.requireAWTThread();

		// keeps only the most recent entries, oldest are dropped
		historyItemsQueue = new CircularFifoQueue<>(5);

		searchHistoryButton = new JButton(new FlatSearchWithHistoryIcon(true));
		searchHistoryPopupMenu = new JPopupMenu();
		searchHistoryButton.setToolTipText(Common.getStr("Filter.SearchHistory.Tooltip"));
		// Using the button height as the y offset opens the popup just below the button's bottom
		// edge.
		searchHistoryButton.addActionListener(e -> searchHistoryPopupMenu.show(searchHistoryButton, 0,
				searchHistoryButton.getHeight()));
		// As the leading component, the button sits inside the left edge of the text field.
		filterField.putClientProperty("JTextField.leadingComponent", searchHistoryButton);
	}

	void initLayoutSearchIcon() {
		ThreadAssertions.requireAWTThread();

		filterField.putClientProperty("JTextField.leadingIcon", new FlatSearchIcon());
	}

	void initToolBar() {
		ThreadAssertions.requireAWTThread();

		// The same toolbar instance is used throughout, so toggles added before or after this call
		// still appear at the field's right edge.
		filterField.putClientProperty("JTextField.trailingComponent", searchToolbar);
	}

	void initMatchCase() {
		ThreadAssertions.requireAWTThread();

		matchCaseButton = new JToggleButton(Common.createFlatSVGIcon("matchCase.svg", Common.IconType.NORMAL));
		matchCaseButton.setToolTipText(Common.getStr("Filter.MatchCase.Tooltip"));
		searchToolbar.add(matchCaseButton);
	}

	void initWholeWords() {
		ThreadAssertions.requireAWTThread();

		wholeWordsButton = new JToggleButton(Common.createFlatSVGIcon("words.svg", Common.IconType.NORMAL));
		wholeWordsButton.setToolTipText(Common.getStr("Filter.WholeWords.Tooltip"));
		searchToolbar.add(wholeWordsButton);
	}

	void initClearButton() {
		ThreadAssertions.requireAWTThread();

		filterField.putClientProperty("JTextField.showClearButton", true);
	}

	void initCountShowCount() {
		ThreadAssertions.requireAWTThread();

		countFilteredLabel = new JLabel();
	}

	void addAdditionalFilter(boolean addReset) {
		ThreadAssertions.requireAWTThread();

		JPanel additionalFilterPanel = new JPanel(new GridBagLayout());

		// The button starts with outlined icons, matching the label's initial "0".
		additionalFilterButton = new JButton(Common.createFlatSVGIcon("filter-default.svg", Common.IconType.NORMAL));
		additionalFilterButton.setPressedIcon(Common.createFlatSVGIcon("filter-default.svg", Common.IconType.ARMED));
		additionalFilterButton.setRolloverIcon(Common.createFlatSVGIcon("filter-default.svg", Common.IconType.HOVER));
		additionalFilterButton.setContentAreaFilled(false);
		additionalFilterButton.setToolTipText(Common.getStr("Filter.AdditionalFilter.Tooltip"));
		additionalFilterPanel.add(additionalFilterButton, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		activeFilterCountLabel = new JLabel("0");
		// Only the label column has weightx 1, so the label takes any extra width in this small
		// panel.
		additionalFilterPanel.add(activeFilterCountLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 2), 0, 0));

		JSeparator separator = new JSeparator(JSeparator.VERTICAL);
		separator.putClientProperty("FlatLaf.style", "stripeWidth: 2");
		additionalFilterPanel.add(separator, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));

		if (addReset) {
			resetAdditionalFilterButton = new ToolButton("reset");
			resetAdditionalFilterButton.setToolTipText(Common.getStr("Filter.AdditionalFilterReset.Tooltip"));
			// The internal padding of 20 adds 20 pixels to the reset button's preferred width and
			// height.
			additionalFilterPanel.add(resetAdditionalFilterButton, new GridBagConstraints(3, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 20, 20));
		}

		// Weight 0 keeps this panel at its preferred width while the text field in column 0
		// stretches.
		add(additionalFilterPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
	}

	void addDocumentListenerToFilterField(DocumentListener documentListener) {
		ThreadAssertions.requireAWTThread();

		filterField.getDocument().addDocumentListener(documentListener);
	}

	@Nullable String getFilterText() {
		ThreadAssertions.requireAWTThread();

		return filterField.getText();
	}

	void clearFilterText() {
		ThreadAssertions.requireAWTThread();

		// Clearing text that was there fires a remove event to the registered document listeners.
		filterField.setText("");
	}

	/**
	 * Row 1 spans both columns; re-adding a component already in this container moves it, so
	 * repeated calls change the text without adding a second label.
	 */
	void addCountLabel(String filterMessage) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(countFilteredLabel);

		countFilteredLabel.setText(filterMessage);
		add(countFilteredLabel, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

		// The label is added after layout has run, so revalidate and repaint make the new row
		// appear.
		revalidate();
		repaint();
	}

	void removeCountLabel() {
		ThreadAssertions.requireAWTThread();

		remove(countFilteredLabel);
		// Revalidating lets row 1 collapse once the label is gone.
		revalidate();
		repaint();
	}

	boolean matchCaseButtonSelected() {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(matchCaseButton);

		return matchCaseButton.isSelected();
	}

	void setMatchCaseSelected(boolean selected) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(matchCaseButton);

		matchCaseButton.setSelected(selected);
	}

	void addActionListenerToMatchCaseButton(ActionListener actionListener) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(matchCaseButton);

		matchCaseButton.addActionListener(actionListener);
	}

	void addActionListenerToWholeWordsButton(ActionListener actionListener) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(wholeWordsButton);

		wholeWordsButton.addActionListener(actionListener);
	}

	boolean wholeWordsButtonSelected() {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(wholeWordsButton);

		return wholeWordsButton.isSelected();
	}

	void setWholeWordsButtonSelected(boolean selected) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(wholeWordsButton);

		wholeWordsButton.setSelected(selected);
	}

	void addActionListenerToAdditionalFilterButton(ActionListener actionListener) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(actionListener);
		Objects.requireNonNull(additionalFilterButton);

		additionalFilterButton.addActionListener(actionListener);
	}

	void addActionListenerToResetAdditionalFilterButton(ActionListener actionListener) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(resetAdditionalFilterButton);

		resetAdditionalFilterButton.addActionListener(actionListener);
	}

	/**
	 * Only components that exist are changed; the additional-filter controls are left alone and
	 * handled by setAdditionalFilterControlsEnabled.
	 */
	void setSearchControlsEnabled(boolean enabled) {
		ThreadAssertions.requireAWTThread();

		filterField.setEnabled(enabled);

		if (searchHistoryButton != null) {
			searchHistoryButton.setEnabled(enabled);
		}

		if (matchCaseButton != null) {
			matchCaseButton.setEnabled(enabled);
		}

		if (wholeWordsButton != null) {
			wholeWordsButton.setEnabled(enabled);
		}
	}

	void setAdditionalFilterControlsEnabled(boolean enabled) {
		ThreadAssertions.requireAWTThread();

		if (additionalFilterButton != null) {
			additionalFilterButton.setEnabled(enabled);
		}

		if (resetAdditionalFilterButton != null) {
			resetAdditionalFilterButton.setEnabled(enabled);
		}
	}

	/**
	 * Any count of zero or less means no active filter: 3 sets filled icons and label "3", while 0
	 * or -1 sets outlined icons and label "0".
	 */
	void setActiveFilterCount(int count) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(additionalFilterButton);
		Objects.requireNonNull(activeFilterCountLabel);

		if (count > 0) {
			additionalFilterButton.setIcon(additionalFilterFilledIconNormal);
			additionalFilterButton.setPressedIcon(additionalFilterFilledIconArmed);
			additionalFilterButton.setRolloverIcon(additionalFilterFilledIconHover);
			activeFilterCountLabel.setText(String.valueOf(count));
		} else {
			additionalFilterButton.setIcon(additionalFilterOutlinedIconNormal);
			additionalFilterButton.setPressedIcon(additionalFilterOutlinedIconArmed);
			additionalFilterButton.setRolloverIcon(additionalFilterOutlinedIconHover);
			activeFilterCountLabel.setText("0");
		}
	}

	int getActiveFilterCount() {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(activeFilterCountLabel);

		// The count is kept only as label text; this works because the label only ever receives
		// integer strings, so "3" parses back to 3.
		return Integer.parseInt(activeFilterCountLabel.getText());
	}

	void addHistoryText(String text) {
		ThreadAssertions.requireAWTThread();
		Objects.requireNonNull(text);
		Objects.requireNonNull(searchHistoryPopupMenu);
		Objects.requireNonNull(historyItemsQueue);

		// Each call makes a new item even for repeated text, so duplicates take separate slots;
		// choosing an item writes its text into the field, which notifies the document listeners.
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> filterField.setText(text));
		// At capacity five the queue evicts its oldest item, so after a sixth add the first entry
		// is gone.
		historyItemsQueue.add(item);

		// The popup is rebuilt from the queue in FIFO order, with the oldest entry at the top and
		// the newest at the bottom.
		searchHistoryPopupMenu.removeAll();
		historyItemsQueue.forEach(i -> searchHistoryPopupMenu.add(i));
	}

}
