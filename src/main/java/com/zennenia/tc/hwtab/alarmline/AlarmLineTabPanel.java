/*
 * Swing view for editing alarm-line settings. It has a caption label, a mode combo box, a PIN
 * section (a "change PIN" checkbox, shared/individual radios, a PIN field and a generate button)
 * and a tri-state disarm checkbox. The panel holds no decisions of its own: a presenter registers
 * Runnables through the add...Listener methods, shows or hides sections with the set...Visible
 * methods, and moves values in and out through the getters and setters. Construction and nearly
 * every mutator assert the AWT event thread; the plain getters do not. All texts are loaded from
 * resource keys through Common.getStr once, in the constructor.
 */
package com.zennenia.tc.hwtab.alarmline;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineComboMode;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.formdev.flatlaf.extras.components.FlatTriStateCheckBox;

import java.awt.Dimension;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class AlarmLineTabPanel extends JPanel {
	
	/**
	 * Preferred width of the PIN field in columns only; the allowed length is enforced separately
	 * by whatever DocumentFilter is set on pinDocument.
	 */
	private static final int PIN_FIELD_COLUMNS = 6;

	/**
	 * Kept as a field so filters and document listeners can be attached to the PIN field's text
	 * model directly; pinField is built on this same instance.
	 */
	private final PlainDocument pinDocument = new PlainDocument();
	private final JLabel lineLabel = new JLabel();
	private final JPanel chooserContainer = new JPanel();
	private final JLabel chooserLabel = new JLabel();
	/**
	 * Typed as Object because items arrive through addChooserItem(Object); callers cast the
	 * selected item back to their own type.
	 */
	private final JComboBox<Object> chooser = new JComboBox<>();
	private final JPanel pinFormContainer = new JPanel();
	private final JPanel multipleContainer = new JPanel();
	/**
	 * Created with an empty message; the real help text is set in initLocale.
	 */
	private final HelpButton pinCheckHelp = new HelpButton("");
	private final JCheckBox pinCheck = new JCheckBox();
	private final JRadioButton sharedRadio = new JRadioButton();
	private final JRadioButton individualRadio = new JRadioButton();
	private final JPanel pinContainer = new JPanel();
	private final HelpButton pinHelp = new HelpButton("");
	private final JLabel pinLabel = new JLabel();
	private final JTextField pinField = new JTextField(pinDocument, null, PIN_FIELD_COLUMNS);
	private final JButton generatePinButton = new JButton();

	/**
	 * Tri-state so that a multiple selection can show "mixed / leave unchanged" as the
	 * indeterminate state; whether users may pick that state is switched by
	 * setDisarmCheckThirdStateEnabled.
	 */
	private final FlatTriStateCheckBox disarmCheck = new FlatTriStateCheckBox();
	
	/**
	 * Text of the confirmation asked in askSelectionContainWithoutPin; assigned in initLocale and
	 * verified non-null at the end of the constructor.
	 */
	String selectionContainWithoutPin;
	
	/**
	 * Layout must be built before initLocale, because initLocale only sets texts on components
	 * that already exist.
	 */
	public AlarmLineTabPanel() {
		ThreadAssertions.requireAWTThread();
		initLayout();
		initLocale();
		// Construction fails with NullPointerException if initLocale left the prompt unset, so
		// askSelectionContainWithoutPin never shows a null message.
		Objects.requireNonNull(selectionContainWithoutPin);
	}
	
	private void initLayout() {
		// flowy stacks children vertically, and hidemode 3 makes invisible children take no space,
		// so the set...Visible methods collapse whole sections instead of leaving gaps.
		setLayout(new MigLayout("flowy, fillx, hidemode 3"));
		
		// VIEW: lineLabel
		add(lineLabel);
		// VIEW: chooserLabel + chooser
		chooserContainer.setLayout(new MigLayout("insets 0", "[][fill, grow]", null));
		chooserContainer.add(chooserLabel);
		// A minimum of 0 and a preferred size of 20 let the combo box shrink with the panel
		// instead of forcing its width from the longest item.
		chooserContainer.add(chooser, "w 0:20:, h 0:20:");
		add(chooserContainer, "growx");
		// VIEW: pinCheck + pinContainer
		pinFormContainer.setLayout(new MigLayout("flowy, insets 0, hidemode 3, wrap 2"));
		// VIEW: pinCheck + pinContainer > multipleContainer
		multipleContainer.setLayout(new MigLayout("insets 0, hidemode 3"));
		// Grid: help icon at column 0 row 0, the checkbox spanning columns 1–2 of row 0, and the
		// two radios in row 1 under the checkbox text.
		multipleContainer.add(pinCheckHelp, "cell 0 0");
		multipleContainer.add(pinCheck, "cell 1 0 2 1");
		multipleContainer.add(sharedRadio, "cell 1 1");
		multipleContainer.add(individualRadio, "cell 2 1");
		// The group makes the radios mutually exclusive, so selecting individualRadio deselects
		// sharedRadio and fires its item listeners.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(sharedRadio);
		buttonGroup.add(individualRadio);
		pinFormContainer.add(multipleContainer);
		// VIEW: pinCheck + pinContainer > pinField
		pinContainer.setLayout(new MigLayout("insets 0"));
		pinContainer.add(pinHelp);
		pinContainer.add(pinLabel);
		pinContainer.add(pinField);
		pinContainer.add(generatePinButton);
		pinFormContainer.add(pinContainer);
		add(pinFormContainer);
		// VIEW: disarmCheck
		add(disarmCheck);
	}

	/**
	 * Each text comes from a resource key; changing a key here requires the matching entry in the
	 * string resources.
	 */
	private void initLocale() {
		chooserLabel.setText(Common.getStr("AlarmLineTabPanel.chooserLabel"));
		pinCheckHelp.setHelpMessage(Common.getStr("AlarmLineTabPanel.pinCheckHelp"));
		pinCheck.setText(Common.getStr("AlarmLineTabPanel.pinCheck"));
		sharedRadio.setText(Common.getStr("AlarmLineTabPanel.sharedRadio"));
		individualRadio.setText(Common.getStr("AlarmLineTabPanel.individualRadio"));
		pinLabel.setText(Common.getStr("AlarmLineTabPanel.pinLabel"));
		pinHelp.setHelpMessage(Common.getStr("AlarmLineTabPanel.pinHelp"));
		generatePinButton.setText(Common.getStr("AlarmLineTabPanel.generatePinButton"));
		disarmCheck.setText(Common.getStr("AlarmLineTabPanel.disarmCheck"));
		
		selectionContainWithoutPin = Common.getStr("AlarmLineTabPanel.selectionContainWithoutPin");
	}
	
	/**
	 * ItemListener fires for both the deselect and the select event, so r usually runs twice per
	 * change; it also fires when addItem puts the first item into an empty combo box and when
	 * removeAllItems clears the selection.
	 */
	void addChooserChangeListener(Runnable r) {
		ThreadAssertions.requireAWTThread();
		chooser.addItemListener(e -> r.run());
	}
	
	/**
	 * An ActionListener fires on user clicks but not on setSelected, so programmatic changes
	 * through setPinCheckSelected do not reach r; callers must run their handler themselves.
	 */
	void addPinCheckCLickListener(Runnable r) {
		ThreadAssertions.requireAWTThread();
		pinCheck.addActionListener(e -> r.run());
	}
	
	void addGeneratePinClickListener(Runnable r) {
		ThreadAssertions.requireAWTThread();
		generatePinButton.addActionListener(e -> r.run());
	}
	
	/**
	 * Routes every input into one callback. pinCheck and disarmCheck use ItemListeners, so
	 * programmatic setSelected calls also fire. The radios use ActionListeners and fire on user
	 * action only. The document listener fires on every edit, and setText fires it as a remove
	 * plus an insert.
	 */
	void addFormChangeListener(Runnable r) {
		ThreadAssertions.requireAWTThread();
		chooser.addItemListener(e -> r.run());
		pinCheck.addItemListener(e -> r.run());
		sharedRadio.addActionListener(e -> r.run());
		individualRadio.addActionListener(e -> r.run());
		pinDocument.addDocumentListener(new Common.DocumentListenerAdapter(e -> r.run()));
		disarmCheck.addItemListener(e -> r.run());
		generatePinButton.addActionListener(e -> r.run());
	}

	/**
	 * Fires on both selection and deselection of sharedRadio, so clicking individualRadio also
	 * runs r.
	 */
	void addSharedRadioChangeListener(Runnable r) {
		ThreadAssertions.requireAWTThread();
		sharedRadio.addItemListener(e -> r.run());
	}

	/**
	 * Adding to an empty combo box also selects that item, which fires the item listeners.
	 */
	void addChooserItem(Object item) {
		ThreadAssertions.requireAWTThread();
		chooser.addItem(item);
	}

	void removeChooserItems() {
		ThreadAssertions.requireAWTThread();
		chooser.removeAllItems();
	}
	
	/**
	 * Because of hidemode 3, hiding this container also removes its space from the layout.
	 */
	void setPinFormContainerVisible(boolean visible) {
		ThreadAssertions.requireAWTThread();
		pinFormContainer.setVisible(visible);
	}

	void setMultipleContainerVisible(boolean visible) {
		ThreadAssertions.requireAWTThread();
		multipleContainer.setVisible(visible);
	}

	void setPinContainerVisible(boolean visible) {
		ThreadAssertions.requireAWTThread();
		pinContainer.setVisible(visible);
	}

	void setLineLabelVisible(boolean visible) {
		ThreadAssertions.requireAWTThread();
		lineLabel.setVisible(visible);
	}
	
	void setPinHelpVisible(boolean visible) {
		ThreadAssertions.requireAWTThread();
		pinHelp.setVisible(visible);
	}

	void setSharedRadioVisible(boolean visible) {
		ThreadAssertions.requireAWTThread();
		sharedRadio.setVisible(visible);
	}

	void setIndividualRadioVisible(boolean visible) {
		ThreadAssertions.requireAWTThread();
		individualRadio.setVisible(visible);
	}
	
	/**
	 * When false, the checkbox cycles only between checked and unchecked.
	 */
	void setDisarmCheckThirdStateEnabled(boolean enabled) {
		ThreadAssertions.requireAWTThread();
		disarmCheck.setAllowIndeterminate(enabled);
	}

	/**
	 * The validator attaches itself to pinField; how it reacts to edits is defined by the
	 * validator.
	 */
	void setPinValidator(AbstractTextFieldValidator validator) {
		ThreadAssertions.requireAWTThread();
		validator.bindTo(pinField);
	}
	
	/**
	 * Passing null removes filtering, so setPin can then insert text the filter would otherwise
	 * cut or reject.
	 */
	void setPinFilter(@Nullable DocumentFilter filter) {
		ThreadAssertions.requireAWTThread();
		pinDocument.setDocumentFilter(filter);
	}

	@Nullable DocumentFilter getPinFilter() {
		ThreadAssertions.requireAWTThread();
		return pinDocument.getDocumentFilter();
	}

	/**
	 * FlatLaf client property: hint text shown while the field is empty.
	 */
	void setPinPlaceholder(String placeholder) {
		ThreadAssertions.requireAWTThread();
		pinField.putClientProperty("JTextField.placeholderText", placeholder);
	}

	/**
	 * Returns null when the combo box has no items or no selection.
	 */
	@Nullable Object getChooserItem() {
		return chooser.getSelectedItem();
	}

	void setChooserItem(Object item) {
		ThreadAssertions.requireAWTThread();
		chooser.setSelectedItem(item);
	}
	
	void setLineLabelText(String text) {
		ThreadAssertions.requireAWTThread();
		lineLabel.setText(text);
	}
	
	boolean isPinCheckSelected() {
		return pinCheck.isSelected();
	}
	
	void setPinCheckSelected(boolean selected) {
		ThreadAssertions.requireAWTThread();
		pinCheck.setSelected(selected);
	}

	boolean isSharedRadioSelected() {
		return sharedRadio.isSelected();
	}

	/**
	 * Only selects; shared is deselected by selecting individualRadio through the button group.
	 */
	void setSharedRadioSelected() {
		ThreadAssertions.requireAWTThread();
		sharedRadio.setSelected(true);
	}

	String getPin() {
		return pinField.getText();
	}

	void setPin(String pin) {
		ThreadAssertions.requireAWTThread();
		pinField.setText(pin);
	}
	
	/**
	 * Callers test isDisarmCheckThirdStateSelected first, because the indeterminate state is
	 * separate from checked/unchecked.
	 */
	boolean isDisarmCheckSelected() {
		return disarmCheck.isSelected();
	}
	
	void setDisarmCheckSelected(boolean selected) {
		ThreadAssertions.requireAWTThread();
		disarmCheck.setSelected(selected);
	}

	boolean isDisarmCheckThirdStateSelected() {
		return disarmCheck.isIndeterminate();
	}

	void setDisarmCheckThirdState() {
		ThreadAssertions.requireAWTThread();
		disarmCheck.setIndeterminate(true);
	}
	

	
	/**
	 * Modal confirmation parented to this panel's window; the result is whatever Common.askConfirm
	 * returns for the user's answer.
	 */
	boolean askSelectionContainWithoutPin() {
		return Common.askConfirm(SwingUtilities.getWindowAncestor(this), selectionContainWithoutPin);
	}
	/**
	 * Manual smoke test: shows a dialog with the alarm line tab view for a single selection.
	 */
	private static class SecurityTabPanelSingleTest {
		/**
		 * Builds the view inside ExecutorProvider.uiAsync() because the constructor and the
		 * setters assert the AWT thread; the calls mirror the presenter's single-selection setup,
		 * without any listeners attached.
		 */
		public static void main(String[] args) {
			// Must come before constructing the panel, since initLocale reads resource strings.
			Common.globalInit();
	
			ExecutorProvider.uiAsync().execute(() -> {
				JDialog dialog = new JDialog();
				AlarmLineTabPanel view = new AlarmLineTabPanel();

				view.setLineLabelVisible(true);
				view.setPinCheckSelected(true);
				
				view.setMultipleContainerVisible(false);
				view.setPinHelpVisible(true);
				view.setPinFormContainerVisible(true);
				
				view.removeChooserItems();
				view.addChooserItem(AlarmLineComboMode.OFF);
				view.addChooserItem(AlarmLineComboMode.CARD_HOLDING);
				view.addChooserItem(AlarmLineComboMode.PIN);
				view.addChooserItem(AlarmLineComboMode.PIN_AND_CARD);
				view.setDisarmCheckThirdStateEnabled(false);

				view.setLineLabelText("Sample alarm line");
				view.setChooserItem(AlarmLineComboMode.PIN_AND_CARD);
				view.setPin("1234");
				view.setDisarmCheckSelected(true);

				dialog.add(view);
				dialog.setMinimumSize(new Dimension(800, 500));
				dialog.setVisible(true);
			});
		}
	}

	/**
	 * Manual smoke test: shows a dialog with the alarm line tab view for a multiple selection.
	 */
	private static class SecurityTabPanelMultiTest {
		/**
		 * Same smoke test for the multiple-selection setup: DO_NOT_CHANGE in the combo box, shared
		 * PIN selected, an empty PIN and an indeterminate disarm state.
		 */
		public static void main(String[] args) {
			Common.globalInit();
	
			ExecutorProvider.uiAsync().execute(() -> {
				JDialog dialog = new JDialog();
				AlarmLineTabPanel view = new AlarmLineTabPanel();

				view.removeChooserItems();
				// Enabled before setDisarmCheckThirdState so the indeterminate state is a
				// permitted value.
				view.setDisarmCheckThirdStateEnabled(true);
				view.addChooserItem(AlarmLineComboMode.DO_NOT_CHANGE);
				view.addChooserItem(AlarmLineComboMode.OFF);
				view.addChooserItem(AlarmLineComboMode.CARD_HOLDING);
				view.addChooserItem(AlarmLineComboMode.PIN);
				view.addChooserItem(AlarmLineComboMode.PIN_AND_CARD);

				view.setLineLabelVisible(false);
				view.setPinCheckSelected(true);
				view.setMultipleContainerVisible(true);
				view.setPinHelpVisible(false);
				view.setPinFormContainerVisible(true);
				view.setPinContainerVisible(true);
				view.setSharedRadioVisible(true);
				view.setIndividualRadioVisible(true);
				view.setPinContainerVisible(true);
				
				view.setChooserItem(AlarmLineComboMode.DO_NOT_CHANGE);
				view.setSharedRadioSelected();
				view.setPin("");
				view.setDisarmCheckThirdState();

				dialog.add(view);
				dialog.setMinimumSize(new Dimension(800, 500));
				dialog.setVisible(true);
			});
		}
	}
}
