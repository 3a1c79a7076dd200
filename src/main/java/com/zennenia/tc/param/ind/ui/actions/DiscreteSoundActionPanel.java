/*
 * Edits one DiscreteSoundAction through a sound combo box, a continuous-play check box, a
 * repetition spinner and a delay spinner shown in seconds, and tells Notifier listeners when the
 * user changes any of them. setData loads a value with notifications held back, and getData builds
 * a new one from the controls, converting between seconds on screen and milliseconds in the data.
 * Each control event goes through onStateChanged, which first enables or disables controls
 * according to whether the panel is enabled, a sound is chosen and play is continuous. Picking the
 * combo's SOUND_ADD entry calls each registered OnEditSoundsListener and moves the selection back
 * to the first entry.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.models.SoundsComboBoxModel;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.utils.MutableToolButton;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class DiscreteSoundActionPanel extends JPanel implements Notifier {

    public interface OnEditSoundsListener {
        void onDiscreteEditSoundsClick();
    }

    /**
     * Panel-wide enabled flag set by setControlsEnabled; it starts false and is applied to the
     * controls whenever updateControlsState runs.
     */
    private boolean isEnabled = false;
    private final JLabel soundLabel;
    private final JComboBox<IndicationSound> soundComboBox;
    private final JCheckBox continuouslyCheckBox;
    private final JLabel wavRepLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.WavRepetitionsLabel"));
    private final JSpinner repCountSpinner;
    private final JLabel timesLabel = new JLabel(Common.getStr("Common.times"));
    private final JLabel deltaLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.WavDeltaLabel"));
    private final JSpinner deltaSpinner;
    private final JLabel secLabel = new JLabel(Common.getStr("Common.time.sec"));
    /**
     * True while setData fills the controls, so their listeners update enabled states without
     * sending change notifications.
     */
    private boolean isInContentChange = false;
    /**
     * A HashSet, so a listener added twice is called once; the order of calls is unspecified.
     */
    private final Set<DiscreteSoundActionPanel.OnEditSoundsListener> editSoundsListeners;
    private final MutableToolButton playButton;

    public DiscreteSoundActionPanel() {
        super(new GridBagLayout());

        this.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Common.getStr("IndEditTab.ActionsTab.Snd.Buzzer1")),
                new EmptyBorder(5, 5, 5, 5)
        ));

        editSoundsListeners = new HashSet<>();

        // Первый ряд
        soundLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.WavLabel"));
        this.add(soundLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        @SuppressWarnings({"unchecked", "RedundantSuppression"}) final var comboBoxModelSound = new SoundsComboBoxModel();
        soundComboBox = new JComboBox<>(comboBoxModelSound);
        // Two item listeners: soundItemListener handles the SOUND_ADD entry, and the lambda
        // refreshes state on every item event, including deselection.
        soundComboBox.addItemListener(soundItemListener);
        soundComboBox.addItemListener(e -> onStateChanged());
        this.add(soundComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        playButton = new MutableToolButton("play-small");
        playButton.addActionListener(e -> onPlayButtonClick());
        this.add(
                playButton,
                new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0)
        );
        // Второй ряд
        continuouslyCheckBox = new JCheckBox(Common.getStr("IndEditTab.ActionsTab.Snd.WavContinuously"));
        continuouslyCheckBox.addActionListener(e -> onStateChanged());
        this.add(continuouslyCheckBox, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // Третий ряд
        this.add(wavRepLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // Repetitions from 1 to 25, starting at 1.
        var intSpinnerModel1 = new SpinnerNumberModel(1, 1, 25, 1);
        repCountSpinner = new JSpinner(intSpinnerModel1);
        repCountSpinner.addChangeListener(e -> onStateChanged());
        continuouslyCheckBox.addActionListener(e -> {
            repCountSpinner.setValue(continuouslyCheckBox.isSelected() ? 0 : 1);
        });
        this.add(repCountSpinner, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        this.add(timesLabel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // Четвёртый ряд
        this.add(deltaLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // Delay in seconds, 0 to 15 in steps of 0.1, starting at 0.5; DiscreteSoundAction stores
        // it as milliseconds.
        final var dSpinnerModel = new SpinnerNumberModel(0.5, 0.0, 15.0, 0.1);
        deltaSpinner = new JSpinner(dSpinnerModel);
        deltaSpinner.addChangeListener(e -> onStateChanged());
        this.add(deltaSpinner, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        this.add(secLabel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
    }

    public void addOnEditSoundsListener(OnEditSoundsListener l) {
        editSoundsListeners.add(Objects.requireNonNull(l));
    }

    public void removeOnEditSoundsListener(OnEditSoundsListener l) {
        editSoundsListeners.remove(Objects.requireNonNull(l));
    }

    public void setData(DiscreteSoundAction discreteSoundAction) {
        isInContentChange = true;
        // A null sound is shown as SOUND_NONE, which getData turns back into null.
        soundComboBox.setSelectedItem(discreteSoundAction.indicationSound != null ? discreteSoundAction.indicationSound : SoundsComboBoxModel.SOUND_NONE);
        continuouslyCheckBox.setSelected(discreteSoundAction.continuously);
        repCountSpinner.setValue(discreteSoundAction.repeatCount);
        // Milliseconds to seconds: 1500 ms divided by 1000 gives 1.5 in the spinner.
        deltaSpinner.setValue((double) discreteSoundAction.deltaMilliseconds / TimeUnit.SECONDS.toMillis(1));
        isInContentChange = false;
        // Runs once after loading, with the flag cleared, so enabled states match the loaded data
        // and listeners get a single change notice.
        onStateChanged();
    }

    public DiscreteSoundAction getData() {
        // Returns a new object on each call. repeatCount is forced to 0 while the check box is
        // selected, and the delay goes from seconds back to milliseconds; for example, 1.5 times
        // 1000 gives 1500. The value is rounded so that a product landing just below a whole
        // number is not cut down by the int cast.
        return new DiscreteSoundAction(
                (soundComboBox.getSelectedItem() != null && soundComboBox.getSelectedItem() != SoundsComboBoxModel.SOUND_NONE) ? (IndicationSound) soundComboBox.getSelectedItem() : null,
                continuouslyCheckBox.isSelected(),
                !continuouslyCheckBox.isSelected() ? (int) repCountSpinner.getValue() : 0,
                (int) Math.round((double) deltaSpinner.getValue() * TimeUnit.SECONDS.toMillis(1))
        );
    }

    private final ItemListener soundItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Only the SELECTED half of a change is handled; the DESELECTED event for the old item
            // is ignored here.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                IndicationSound selectedSound = (IndicationSound) ((JComboBox) e.getItemSelectable()).getSelectedItem();
                if (selectedSound == null) {
                    return;
                }
                // SOUND_ADD is an action entry, not a sound. Listeners are told to open sound
                // editing, and the combo is reset to index 0, which fires this listener again for
                // that entry.
                if (selectedSound == SoundsComboBoxModel.SOUND_ADD) {
                    for (DiscreteSoundActionPanel.OnEditSoundsListener l : editSoundsListeners) {
                        l.onDiscreteEditSoundsClick();
                    }
                    //noinspection unchecked
                    JComboBox<IndicationSound> cb = (JComboBox<IndicationSound>) e.getItemSelectable();
                    cb.setSelectedIndex(0);
                }
                onStateChanged();
            }
        }
    };

    private void onPlayButtonClick() {
        IndContext.playSound((IndicationSound) soundComboBox.getSelectedItem());
    }

    private void onStateChanged() {
        updateControlsState();
        if (isInContentChange) {
            return;
        }
        notifyChange();
    }

    private void updateControlsState() {
        // Only SOUND_NONE counts as having no sound.
        boolean isHaveSound = (soundComboBox.getSelectedItem() != SoundsComboBoxModel.SOUND_NONE);
        boolean continuously = continuouslyCheckBox.isSelected();

        setEnabled(isEnabled);
        soundLabel.setEnabled(isEnabled);
        soundComboBox.setEnabled(isEnabled);
        // Sound-dependent controls need both the panel enabled and a sound chosen; repetition
        // controls also need continuous play off, matching getData, which stores a count of 0 for
        // continuous play.
        continuouslyCheckBox.setEnabled(isEnabled && isHaveSound);

        wavRepLabel.setEnabled(isEnabled && !continuously && isHaveSound);
        repCountSpinner.setEnabled(isEnabled && !continuously && isHaveSound);
        timesLabel.setEnabled(isEnabled && !continuously && isHaveSound);

        deltaLabel.setEnabled(isEnabled && isHaveSound);
        deltaSpinner.setEnabled(isEnabled && isHaveSound);
        secLabel.setEnabled(isEnabled && isHaveSound);
    }

    private void notifyChange() {
        notifyNotifierListeners();
    }

    /**
     * Updates enabled states only and sends no change notification.
     */
    public void setControlsEnabled(boolean enabled) {
        isEnabled = enabled;
        updateControlsState();
    }
}
