/*
 * Edits one IndicationAction: its name, its LED settings through LedActionPanel, and its discrete
 * sound through DiscreteSoundActionPanel, with Apply and Discard buttons. setContent selects an
 * action, and loadContentFromStorage fills the controls from the latest stored row. Every edit,
 * whether in the name field or notified by a sub-panel through call(), ends in notifyChange.
 * notifyChange rebuilds an action from the controls and compares it with the stored row to enable
 * the buttons. Apply builds the same action and writes it through IndContext.updateAction, asking
 * for confirmation when the action becomes continuous. Repository sound-data changes reload the
 * shown action. isInSelectionChange silences change handling while loading.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.param.ind.utils.Utils;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Панель редактирования действия индикации
 */
public class SigurActionEditPanel extends JPanel implements Notifier.Callback, Repository.OnDataChangeListener, Notifier {
    /**
     * Текущий редактируемый объект
     */
    private IndicationAction currentAction;

    private final JLabel actionNameLabel;
    private final JTextField actionNameTextField;
    private final JPanel headPanel;
    private final LedActionPanel ledPanel;
    private final DiscreteSoundActionPanel sndPanel;
    private final JButton applyButton;
    private final JButton discardButton;

    /**
     * True while loadContentFromStorage fills the controls, so the resulting document and
     * sub-panel events do not trigger notifyChange.
     */
    private boolean isInSelectionChange;

    public SigurActionEditPanel() {
        setLayout(new BorderLayout());

        // Registers for sound-data changes, which arrive in onDataChanged and reload the current
        // action.
        IndContext.addSoundsDataListener(this);

        this.currentAction = null;
        isInSelectionChange = false;

        actionNameLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.ActionNameLabel"));
        actionNameTextField = new TextFieldWithContextMenu();
        actionNameTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });

        headPanel = new JPanel(new GridBagLayout());
        // GridBagLayout copies the constraints, including insets, on each add. Mutating gbc and
        // insets afterwards therefore only affects the text field, giving it weight 1 and a
        // 5-pixel left gap, while the label keeps zero insets.
        Insets insets = new Insets(0, 0, 0, 0);
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);
        headPanel.add(actionNameLabel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        insets.left = 5;
        headPanel.add(actionNameTextField, gbc);

        ledPanel = new LedActionPanel();
        // Both sub-panels report their edits back to this panel through call(), which runs
        // notifyChange.
        ledPanel.addNotifierListener(this);

        sndPanel = new DiscreteSoundActionPanel();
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

        // Hidden until setContent supplies a non-null action.
        setVisible(currentAction != null);
    }

    public void addOnEditSoundsListener(DiscreteSoundActionPanel.OnEditSoundsListener listener) {
        sndPanel.addOnEditSoundsListener(listener);
    }

    /**
     * Установить новый текущий объект
     *
     * @param action Текущий объект
     */
    public void setContent(IndicationAction action) {
        // Reselecting the action with the same memoryId returns early, so unapplied edits in the
        // controls are kept. A null action hides the panel, and loadContentFromStorage then does
        // nothing.
        if (currentAction != null && action != null && currentAction.memoryId() == action.memoryId()) {
            return;
        }

        this.currentAction = action;
        setVisible(currentAction != null);
        if (currentAction != null) {
            // This also enables both buttons for an editable action. The notifyChange at the end
            // of loadContentFromStorage then sets them from isModified.
            setControlsEnabled(!currentAction.isReadOnly());
        }

        loadContentFromStorage();
    }

    public boolean isModified() {
        // With no action, or no stored row for it, nothing counts as modified and the buttons end
        // up disabled.
        if (currentAction == null || IndContext.getUpdatedRow(currentAction) == null) {
            return false;
        }

        // Refreshes currentAction to the stored row as a side effect, so the comparison below runs
        // against the latest data.
        currentAction = IndContext.getUpdatedRow(currentAction);

        int id = currentAction.getId();
        String name = actionNameTextField.getText();

        IndicationActionLed.LedType ledType = ledPanel.getLedType();
        // For a continuous LED, the times are forced to 0, so edits to the hidden times do not
        // count as a modification.
        int ledTime1 = ledType == IndicationActionLed.LedType.CONTINUOUS ? 0 : ledPanel.getLedTime1();
        int ledTime2 = ledType == IndicationActionLed.LedType.CONTINUOUS ? 0 : ledPanel.getLedTime2();
        int ledColor1 = ledPanel.getLedColor1().getRGB();
        int ledColor2 = ledPanel.getLedColor2().getRGB();
        int ledRepCount = ledPanel.getLedRepCount();

        DiscreteSoundAction soundAction = sndPanel.getData();
        IndicationSound soundWav = soundAction.indicationSound;
        // The sound type follows from whether a sound is chosen: none gives NONE and a sound id of
        // -1, otherwise DISCRETE with the sound's memoryId.
        IndicationActionSound.SndType sndType = soundWav == null ? IndicationActionSound.SndType.NONE : IndicationActionSound.SndType.DISCRETE;
        int soundWavRepCount = soundAction.repeatCount;
        int soundWavDelta = soundAction.deltaMilliseconds;
        // Built field for field like newAction in applyChanges, so the equals check matches what
        // Apply would store. Both builders must be changed together.
        IndicationAction action = new IndicationAction(currentAction.memoryId(), id, name,
                List.of(new IndicationActionLed(1, ledType, Arrays.asList(
                        new IndicationActionLed.LedColor(ledColor1, ledTime1),
                        new IndicationActionLed.LedColor(ledColor2, ledTime2)), ledRepCount)),
                new IndicationActionSound(sndType, 500, soundWavDelta, soundWavRepCount, soundWav == null ? -1 : (int) soundWav.memoryId()),
                false, currentAction.getType());
        return !action.equals(currentAction);
    }

    /**
     * Rebuilds the action from the controls and stores it. If the user declines the continuous
     * warning, nothing is stored and the buttons stay as they were.
     */
    private void applyChanges() {
        if (currentAction == null) {
            return;
        }

        currentAction = IndContext.getUpdatedRow(currentAction);

        int id = currentAction.getId();
        String name = actionNameTextField.getText();

        IndicationActionLed.LedType ledType = ledPanel.getLedType();
        int ledTime1 = ledType == IndicationActionLed.LedType.CONTINUOUS ? 0 : ledPanel.getLedTime1();
        int ledTime2 = ledType == IndicationActionLed.LedType.CONTINUOUS ? 0 : ledPanel.getLedTime2();
        int ledColor1 = ledPanel.getLedColor1().getRGB();
        int ledColor2 = ledPanel.getLedColor2().getRGB();
        int ledRepCount = ledPanel.getLedRepCount();

        DiscreteSoundAction soundAction = sndPanel.getData();
        IndicationSound soundWav = soundAction.indicationSound;
        IndicationActionSound.SndType sndType = soundWav == null ? IndicationActionSound.SndType.NONE : IndicationActionSound.SndType.DISCRETE;
        int soundWavRepCount = soundAction.repeatCount;
        int soundWavDelta = soundAction.deltaMilliseconds;
        IndicationAction newAction = new IndicationAction(currentAction.memoryId(), id, name,
                List.of(new IndicationActionLed(1, ledType, Arrays.asList(
                        new IndicationActionLed.LedColor(ledColor1, ledTime1),
                        new IndicationActionLed.LedColor(ledColor2, ledTime2)), ledRepCount)),
                new IndicationActionSound(sndType, 500, soundWavDelta, soundWavRepCount, soundWav == null ? -1 : (int) soundWav.memoryId()),
                false, currentAction.getType());

        // The warning appears only when the action switches from non-continuous to continuous, and
        // not when it was already continuous.
        if (newAction.isContinuous() != currentAction.isContinuous() && newAction.isContinuous()) {
            if (!Common.askConfirm(this, Common.getStr("IndEditTab.ActionsTab.ContinueWarning"))) {
                return;
            }

            // Bindings that do not fit a continuous action are removed before the update is
            // stored.
            IndContext.removeAllNotContinueBindings(newAction);
        }

        IndContext.updateAction(currentAction, newAction);

        // After storing, the new action becomes the comparison base, so the panel is no longer
        // modified and both buttons are disabled.
        currentAction = newAction;
        setButtonsEnabled(false);
    }

    /**
     * Загрузить настройки из хранилища и отразить их на панели
     */
    private void loadContentFromStorage() {
        if (currentAction == null) {
            return;
        }

        isInSelectionChange = true;

        currentAction = IndContext.getUpdatedRow(currentAction);

        // Everything is re-enabled first, because the previously shown action may have been
        // read-only and left the controls disabled.
        Utils.setEnabledRecursive(true, headPanel);
        ledPanel.setControlsEnabled(true);
        sndPanel.setControlsEnabled(true);

        actionNameTextField.setText(currentAction.getName());

        ledPanel.setContent(currentAction);

        // The sound panel's continuous flag is derived from the stored repetition count: 0 or less
        // means continuous.
        sndPanel.setData(new DiscreteSoundAction(IndContext.getSoundForAction(currentAction), currentAction.getSndWavRepCount() <= 0, currentAction.getSndWavRepCount(), currentAction.getSndWavDelta()));

        if (currentAction.isReadOnly()) {
            Utils.setEnabledRecursive(false, headPanel);
            ledPanel.setControlsEnabled(false);
            sndPanel.setControlsEnabled(false);
        }

        isInSelectionChange = false;

        // Runs once after the flag is cleared, recomputing the buttons and informing listeners
        // about the freshly loaded state.
        notifyChange();
    }

    /**
     * Обработчик нажатия кнопки "Применить"
     */
    public void onApplyClicked() {
        applyChanges();
    }

    /**
     * Обработчик нажатия кнопки "Сброс"
     */
    public void onDiscardClicked() {
        if (currentAction == null) {
            return;
        }

        // Discarding reloads the stored row, overwriting every unapplied edit in the controls.
        loadContentFromStorage();
    }

    private void notifyChange() {
        if (isInSelectionChange) {
            return;
        }

        // Both buttons follow isModified. Apply additionally needs a valid name.
        setButtonsEnabled(isModified());

        applyButton.setEnabled(applyButton.isEnabled() && checkValid());

        notifyNotifierListeners();
    }

    /**
     * Установить доступность кнопок сброса и применения изменений
     */
    private void setButtonsEnabled(boolean enabled) {
        applyButton.setEnabled(enabled);
        discardButton.setEnabled(enabled);
    }

    private void setControlsEnabled(boolean enabled) {
        actionNameLabel.setEnabled(enabled);
        actionNameTextField.setEditable(enabled);

        ledPanel.setControlsEnabled(enabled);
        sndPanel.setControlsEnabled(enabled);

        applyButton.setEnabled(enabled);
        discardButton.setEnabled(enabled);
    }

    @Override
    public void call() {
        notifyChange();
    }

    @Override
    public void onDataChanged() {
        // A repository change reloads the shown action from storage, which replaces any unapplied
        // edits in the controls.
        if (currentAction == null) {
            return;
        }

        loadContentFromStorage();
    }

    public boolean checkValid() {
        // A name that is empty or only whitespace is invalid and keeps Apply disabled.
        return !actionNameTextField.getText().trim().isEmpty();
    }
}
