/*
 * Edits one indication action through a name field, LED and sound sub-panels, and Apply and
 * Discard buttons. setContent picks the action, and loadContentFromStorage fills the controls from
 * the latest row in IndContext. An edit in any control reaches notifyChange, which rebuilds an
 * action from the controls and compares it with the stored row to enable or disable the buttons.
 * Apply saves the rebuilt action through IndContext.updateAction, asking for confirmation first if
 * the action becomes continuous; Discard reloads the stored row. Repository data changes also
 * trigger a reload. Each change notice is passed on to this panel's own notifier listeners.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Содержит интерфейс редактирования действия.
 */
public class ActionEditPanel extends JPanel
		implements Notifier.Callback, Repository.OnDataChangeListener, Notifier {

	private IndicationAction currentAction;
	private final JLabel actionNameLabel;
	private final JTextField actionNameTextField;

	private final JButton applyButton;
	private final JButton discardButton;

	private final LedActionPanel ledPanel;
	private final OSDPSoundActionPanel sndPanel;

	/**
	 * True while loadContentFromStorage fills the controls, so the document and sub-panel
	 * callbacks it fires don't compare half-loaded values.
	 */
	private boolean isInSelectionChange;

	public ActionEditPanel() {
		setLayout(new BorderLayout());
		// Listens for sound data changes; onDataChanged then reloads the shown action.
		IndContext.addSoundsDataListener(this);
		currentAction = null;
		isInSelectionChange = false;

		actionNameLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.ActionNameLabel"));
		actionNameTextField = new TextFieldWithContextMenu();
		actionNameTextField.getDocument().addDocumentListener(
				new Common.DocumentListenerAdapter(e -> notifyChange()));

		JPanel headPanel = new JPanel(new GridBagLayout());

		Insets insets = new Insets(0, 0, 0, 0);
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);
		headPanel.add(actionNameLabel, gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		insets.left = 5;
		headPanel.add(actionNameTextField, gbc);

		ledPanel = new LedActionPanel();
		// LED colors are picked through OSDPColorChooser.chooseColorOrDefault.
		ledPanel.configureColorChooser(OSDPColorChooser::chooseColorOrDefault);
		ledPanel.addNotifierListener(this);
		sndPanel = new OSDPSoundActionPanel();
		sndPanel.addNotifierListener(this);

		applyButton = new JButton(Common.getStr("Common.apply"));
		applyButton.setEnabled(false);
		applyButton.addActionListener(e -> onApplyClicked());
		discardButton = new JButton(Common.getStr("Common.discard"));
		discardButton.setEnabled(false);
		discardButton.addActionListener(e -> onDiscardClicked());

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
		centerPanel.add(headPanel);
		centerPanel.add(ledPanel);
		centerPanel.add(sndPanel);

		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonsPanel.add(applyButton);
		buttonsPanel.add(discardButton);

		add(centerPanel, BorderLayout.NORTH);
		add(buttonsPanel, BorderLayout.SOUTH);

		// Hidden until setContent supplies an action.
		setVisible(currentAction != null);
	}

	public void setContent(IndicationAction action) {
		// Selecting an action with the same memoryId again is ignored, so unapplied edits aren't
		// overwritten by a reload.
		if (currentAction != null && action != null
				&& currentAction.memoryId() == action.memoryId()) {
			return;
		}
		currentAction = action;
		setVisible(currentAction != null);
		if (currentAction == null) {
			return;
		}
		loadContentFromStorage();
	}

	//формируется новый объект и сравнивается с предыдущим
	public boolean isModified() {
		if (currentAction == null) {
			return false;
		}
		// An action no longer found in IndContext counts as unmodified.
		if (IndContext.getUpdatedRow(currentAction) == null) {
			return false;
		}

		// Compares against the latest stored row, not the row that was originally selected.
		currentAction = IndContext.getUpdatedRow(currentAction);

		int id = currentAction.getId();
		String name = actionNameTextField.getText();
		IndicationActionLed.LedType ledType = ledPanel.getLedType();
		// In CONTINUOUS mode both times are stored as 0, so time values left in the LED panel
		// don't count as a change there.
		int ledTime1 = (ledType == IndicationActionLed.LedType.CONTINUOUS) ? 0
				: ledPanel.getLedTime1();
		int ledTime2 = (ledType == IndicationActionLed.LedType.CONTINUOUS) ? 0
				: ledPanel.getLedTime2();
		int ledColor1 = ledPanel.getLedColor1().getRGB();
		int ledColor2 = ledPanel.getLedColor2().getRGB();
		int ledRepCount = ledPanel.getLedRepCount();
		IndicationActionSound.SndType sndType = sndPanel.getSoundType();
		int soundDigTime1 = sndPanel.getSoundDigTime1();
		int soundDigTime2 = sndPanel.getSoundDigTime2();
		int soundDigRepCount = sndPanel.getSoundDigRepCount();
		int soundWavRepCount = 0;
		int soundWavDelta = 0;
		// Built the same way as in applyChanges. Both copies must stay in step, or Apply would
		// save something other than what the button state was based on.
		IndicationAction action = new IndicationAction(currentAction.memoryId(), id, name,
				List.of(new IndicationActionLed(1, ledType,
						Arrays.asList(new IndicationActionLed.LedColor(ledColor1, ledTime1),
								new IndicationActionLed.LedColor(ledColor2, ledTime2)),
						ledRepCount)),
				new IndicationActionSound(sndType, soundDigTime1,
						sndType == IndicationActionSound.SndType.DIGITAL ? soundDigTime2
								: soundWavDelta,
						sndType == IndicationActionSound.SndType.DIGITAL ? soundDigRepCount
								: soundWavRepCount,
						-1), false, currentAction.getType());
		// The result depends on IndicationAction.equals covering every field set above.
		return !action.equals(currentAction);
	}

	// Формирование нового экземпляра действия и диалоговое окно замены действия
	private void applyChanges() {
		if (currentAction == null) {
			return;
		}

		currentAction = IndContext.getUpdatedRow(currentAction);

		int id = currentAction.getId();
		String name = actionNameTextField.getText();
		IndicationActionLed.LedType ledType = ledPanel.getLedType();
		int ledTime1 = (ledType == IndicationActionLed.LedType.CONTINUOUS) ? 0
				: ledPanel.getLedTime1();
		int ledTime2 = (ledType == IndicationActionLed.LedType.CONTINUOUS) ? 0
				: ledPanel.getLedTime2();
		int ledColor1 = ledPanel.getLedColor1().getRGB();
		int ledColor2 = ledPanel.getLedColor2().getRGB();
		int ledRepCount = ledPanel.getLedRepCount();
		IndicationActionSound.SndType sndType = sndPanel.getSoundType();
		int soundDigTime1 = sndPanel.getSoundDigTime1();
		int soundDigTime2 = sndPanel.getSoundDigTime2();
		int soundDigRepCount = sndPanel.getSoundDigRepCount();
		int soundWavRepCount = 0;
		int soundWavDelta = 0;

		IndicationAction newAction = new IndicationAction(currentAction.memoryId(), id, name,
				List.of(new IndicationActionLed(1, ledType,
						Arrays.asList(new IndicationActionLed.LedColor(ledColor1, ledTime1),
								new IndicationActionLed.LedColor(ledColor2, ledTime2)),
						ledRepCount)),
				new IndicationActionSound(sndType, soundDigTime1,
						sndType == IndicationActionSound.SndType.DIGITAL ? soundDigTime2
								: soundWavDelta,
						sndType == IndicationActionSound.SndType.DIGITAL ? soundDigRepCount
								: soundWavRepCount,
						-1), false, currentAction.getType());

		// Диалоговое окно о связанности сигналов
		if (!(newAction.isContinuous() == currentAction.isContinuous()) && newAction.isContinuous()) {
			boolean r = Common.askConfirm(this,
					Common.getStr("IndEditTab.ActionsTab.ContinueWarning"));
			if (!r) {
				return;
			}
			IndContext.removeAllNotContinueBindings(newAction);
		}

		// Replaces the old row in IndContext, then tracks the new one. The buttons are disabled
		// because the controls now match storage.
		IndContext.updateAction(currentAction, newAction);
		currentAction = newAction;
		setButtonsEnabled(false);
	}

	private void loadContentFromStorage() {
		if (currentAction == null) {
			return;
		}

		isInSelectionChange = true;
		currentAction = IndContext.getUpdatedRow(currentAction);
		// Controls are enabled first, and a read-only action disables them again below.
		setControlsEnabled(true);

		if (currentAction == null) {
			// Был изменен документ на столько, что в репозитории уже не оказалось такого действия
			return;
		}

		actionNameTextField.setText(currentAction.getName());
		ledPanel.setContent(currentAction);
		sndPanel.setContent(currentAction);

		if (currentAction.isReadOnly()) {
			setControlsEnabled(false);
		}

		isInSelectionChange = false;
		// Runs once with the flag cleared, so the buttons reflect the freshly loaded state;
		// normally that means both are disabled.
		notifyChange();
	}

	public void onApplyClicked() {
		applyChanges();
	}

	public void onDiscardClicked() {
		if (currentAction == null) {
			return;
		}
		loadContentFromStorage();
	}

	private void notifyChange() {
		if (isInSelectionChange) {
			return;
		}

		setButtonsEnabled(isModified());
		// Apply also needs a non-blank name, while Discard only needs a difference from storage.
		applyButton.setEnabled(
				applyButton.isEnabled() && !actionNameTextField.getText().trim().isEmpty());
		notifyNotifierListeners();
	}

	private void setButtonsEnabled(boolean enabled) {
		applyButton.setEnabled(enabled);
		discardButton.setEnabled(enabled);
	}

	@Override
	public void call() {
		notifyChange();
	}

	@Override
	public void onDataChanged() {
		if (currentAction == null) {
			return;
		}
		loadContentFromStorage();
	}

	public void setControlsEnabled(boolean isEnabled) {
		actionNameLabel.setEnabled(isEnabled);
		// The name field is made non-editable rather than disabled.
		actionNameTextField.setEditable(isEnabled);
		ledPanel.setControlsEnabled(isEnabled);
		sndPanel.setControlsEnabled(isEnabled);
	}

	// Проверка имени действия на пустую строку
	public boolean checkValid() {
		return !actionNameTextField.getText().trim().isEmpty();
	}
}
