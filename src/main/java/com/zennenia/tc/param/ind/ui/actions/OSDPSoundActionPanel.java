/*
 * Edits the digital buzzer settings of an indication action: whether digital sound is used, two
 * durations that the user sees in seconds but the model stores in milliseconds, and a repetition
 * count where 0 stands for continuous. setContent copies values from an IndicationAction into the
 * controls with change notifications suppressed. The getters convert the control values back to
 * model units. Every control listener goes through onStateChanged, which refreshes which controls
 * are enabled and then notifies Notifier listeners unless a load is in progress.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.param.ind.utils.Utils;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class OSDPSoundActionPanel extends JPanel implements Notifier {
    
    private final JCheckBox useCheckBox = new JCheckBox(Common.getStr("IndEditTab.ActionsTab.Snd.Use"));
    private final JLabel soundDigTime1Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.Dig1Label"));
    /**
     * The first duration ranges from 0.1 to 25.5 seconds in 0.1 steps, so it cannot be zero. The
     * second duration below starts at 0.0. Both models are built from doubles, so getValue yields
     * a Double and the getters can unbox it with a (double) cast.
     */
    private final JSpinner time1Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 25.5, 0.1));
    private final JLabel soundDigTime1MsLabel = new JLabel(Common.getStr("Common.time.sec"));
    private final JLabel soundDigTime2Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.Dig2Label"));
    private final JSpinner time2Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.0, 25.5, 0.1));
    private final JCheckBox continuousCheckBox = new JCheckBox(Common.getStr("IndEditTab.ActionsTab.Snd.DigContinuously"));
    private final JLabel repCountLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.DigRepetitionsLabel"));
    /**
     * Built from ints, so getValue yields an Integer, which the (int) cast in getSoundDigRepCount
     * relies on.
     */
    private final JSpinner repCountSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 25, 1));
    private final JLabel soundDigTime2MsLabel = new JLabel(Common.getStr("Common.time.sec"));
    private final JLabel timesLabel = new JLabel(Common.getStr("Common.times"));
    /**
     * Set while setContent fills the controls, so that spinner change events fired by the load are
     * not reported as user edits.
     */
    private boolean isInContentChange = false;

    public OSDPSoundActionPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Common.getStr("IndEditTab.ActionsTab.Snd.Buzzer1")),
                new EmptyBorder(5, 5, 5, 5)));

        // Checkbox action listeners fire only on user clicks, not on setSelected. Spinner change
        // listeners also fire on programmatic setValue, which is why isInContentChange exists.
        useCheckBox.addActionListener(e -> onStateChanged());
        continuousCheckBox.addActionListener(e -> onStateChanged());
        time1Spinner.addChangeListener(e -> onStateChanged());
        time2Spinner.addChangeListener(e -> onStateChanged());
        repCountSpinner.addChangeListener(e -> onStateChanged());
        
        JPanel sndDigitalPanel = new JPanel(new GridBagLayout());
        sndDigitalPanel.add(useCheckBox,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        sndDigitalPanel.add(continuousCheckBox,
                new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        sndDigitalPanel.add(soundDigTime1Label,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        sndDigitalPanel.add(time1Spinner,
                new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        sndDigitalPanel.add(soundDigTime1MsLabel,
                new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        sndDigitalPanel.add(soundDigTime2Label,
                new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        sndDigitalPanel.add(time2Spinner,
                new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        sndDigitalPanel.add(soundDigTime2MsLabel,
                new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        sndDigitalPanel.add(repCountLabel,
                new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        sndDigitalPanel.add(repCountSpinner,
                new GridBagConstraints(1, 3, 1, 2, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        sndDigitalPanel.add(timesLabel,
                new GridBagConstraints(2, 3, 1, 2, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        add(sndDigitalPanel);
    }

    public void setContent(IndicationAction action) {
        isInContentChange = true;

        // Only DIGITAL checks the box. Any other sound type leaves it unchecked, and getSoundType
        // then reports NONE.
        useCheckBox.setSelected(action.getSndType().equals(IndicationActionSound.SndType.DIGITAL));
        setSoundDigRepCount(action.getSndDigRepCount());
        setSoundDigTime1(action.getSndDigTime1());
        setSoundDigTime2(action.getSndDigTime2());

        // The flag is cleared before the explicit refresh. Programmatic setSelected on the
        // checkboxes fires no action event, so without this call the enabled state could still
        // reflect the previous action.
        isInContentChange = false;
        updateControlsState();
    }

    private void setSoundDigTime1(int durationMs) {
        // Milliseconds become seconds for the spinner. For example, 1500 / 1000 gives 1.5.
        double value = (double) durationMs / TimeUnit.SECONDS.toMillis(1);
        time1Spinner.setValue(value);
    }

    private void setSoundDigTime2(int durationMs) {
        double value = (double) durationMs / TimeUnit.SECONDS.toMillis(1);
        time2Spinner.setValue(value);
    }

    /**
     * A count of 0 or less means continuous. The spinner is then reset to 1 because its minimum is
     * 1. For example, 0 checks continuous and shows 1, while 3 unchecks it and shows 3.
     */
    private void setSoundDigRepCount(int repCount) {
        if (repCount <= 0) {
            continuousCheckBox.setSelected(true);
            repCountSpinner.setValue(1);
        } else {
            continuousCheckBox.setSelected(false);
            repCountSpinner.setValue(repCount);
        }
    }

    public IndicationActionSound.SndType getSoundType() {
        return useCheckBox.isSelected() ? IndicationActionSound.SndType.DIGITAL : IndicationActionSound.SndType.NONE;
    }

    /**
     * Converts seconds back to milliseconds, rounded, e.g. 0.3 gives 300.
     */
    public int getSoundDigTime1() {
        double value = (double) time1Spinner.getValue();
        return Utils.secondsToMs(value);
    }

    public int getSoundDigTime2() {
        double value = (double) time2Spinner.getValue();
        return Utils.secondsToMs(value);
    }

    public int getSoundDigRepCount() {
        // This is the inverse of setSoundDigRepCount: continuous gives 0, otherwise the spinner
        // count.
        return continuousCheckBox.isSelected() ? 0 : (int) repCountSpinner.getValue();
    }

    /**
     * When the use box is unchecked, every other control is disabled. The repetition controls are
     * additionally disabled when continuous is checked, because their value is then ignored.
     */
    private void updateControlsState() {
        boolean isUse = useCheckBox.isSelected();
        boolean isContinuous = continuousCheckBox.isSelected();

        continuousCheckBox.setEnabled(isUse);
        soundDigTime1Label.setEnabled(isUse);
        time1Spinner.setEnabled(isUse);
        soundDigTime1MsLabel.setEnabled(isUse);
        soundDigTime2Label.setEnabled(isUse);
        time2Spinner.setEnabled(isUse);
        soundDigTime2MsLabel.setEnabled(isUse);
        repCountLabel.setEnabled(isUse && !isContinuous);
        repCountSpinner.setEnabled(isUse && !isContinuous);
        timesLabel.setEnabled(isUse && !isContinuous);
    }

    private void onStateChanged() {
        // The enabled state is refreshed even during a load, and only the notification is skipped.
        updateControlsState();
        if (isInContentChange) {
            return;
        }
        notifyChange();
    }

    private void notifyChange() {
        notifyNotifierListeners();
    }

    /**
     * Unlike updateControlsState, this sets every control, including useCheckBox, to the same
     * flag. The use and continuous rules are re-applied on the next state change or setContent.
     */
    public void setControlsEnabled(boolean isEnabled) {
        useCheckBox.setEnabled(isEnabled);
        soundDigTime1Label.setEnabled(isEnabled);
        time1Spinner.setEnabled(isEnabled);
        soundDigTime1MsLabel.setEnabled(isEnabled);
        soundDigTime2Label.setEnabled(isEnabled);
        time2Spinner.setEnabled(isEnabled);
        continuousCheckBox.setEnabled(isEnabled);
        repCountLabel.setEnabled(isEnabled);
        repCountSpinner.setEnabled(isEnabled);
        soundDigTime2MsLabel.setEnabled(isEnabled);
        timesLabel.setEnabled(isEnabled);
    }
}
