/*
 * Builds a Swing panel that edits the sound part of an indication action. A type combo box picks
 * one of the NONE, DIGITAL or DISCRETE cards in a CardLayout. setContent loads an action into the
 * widgets while mIsInContentChange holds back per-widget reactions, then runs onStateChanged once.
 * onStateChanged recomputes which widgets are enabled and notifies content listeners. The public
 * getters read the widgets back, turning seconds into milliseconds, a ticked "continuously" box
 * into a repeat count of 0, and the SOUND_NONE entry into null. The play button previews the
 * selected sound through one shared Clip.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.models.SoundTypesComboBoxModel;
import com.zennenia.tc.param.ind.models.SoundsComboBoxModel;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.ui.ContentChangeListener;
import com.zennenia.tc.param.ind.utils.Utils;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

public class SndActPanel extends JPanel {
    private IndContext mContext;

    private SoundTypesComboBoxModel mSoundTypesComboBoxModel;
    private JComboBox<IndicationAction.SndType> mSoundTypeComboBox;

    private JPanel mSoundTypePanel;
    private CardLayout mSoundTypeLayout;

    private JSpinner mSoundDigTime1Spinner;
    private JSpinner mSoundDigTime2Spinner;
    private JCheckBox mSoundDigContinuousCheckBox;
    private JLabel mSoundDigRepCountLabel;
    private JSpinner mSoundDigRepCountSpinner;

    private JComboBox<IndicationSound> mSoundWavComboBox;
    private JCheckBox mSoundWavContinuouslyCheckBox;
    private JLabel mSoundWavRepCountLabel;
    private JSpinner mSoundWavRepCountSpinner;
    private JLabel mSoundWavDeltaLabel;
    private JSpinner mSoundWavDeltaSpinner;
    private JLabel mSoundWavDeltaMsLabel;

    /**
     * True only while setContent is copying an action into the widgets; onStateChanged returns at
     * once while it is set, so loading fires no content-change notifications midway.
     */
    private boolean mIsInContentChange = false;
    /**
     * Sets, so adding the same listener twice still gives one notification per change.
     */
    private Set<ContentChangeListener> mListeners;
    private Set<OnEditSoundsListener> mEditSoundsListeners;

    /**
     * Shared preview clip; null when no clip could be obtained or after a playback failure, and
     * then onPlayButtonClick tries to get a new one.
     */
    private Clip mClip;

    private JButton mPlayButton;

    /**
     * Reacts only to SELECTED events, so a selection change runs once and not again for the item
     * being deselected.
     */
    private final ItemListener mSoundItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                final IndicationSound selectedSound = (IndicationSound)((JComboBox<?>)e.getItemSelectable()).getSelectedItem();
                if (selectedSound == null)
                    return;
                // SOUND_ADD is a model entry rather than a real sound: picking it asks the
                // edit-sounds listeners to act, then moves the selection back to index 0. That
                // reset fires this listener again for the new item.
                if (selectedSound == SoundsComboBoxModel.SOUND_ADD) {
                    for (final OnEditSoundsListener listener : mEditSoundsListeners)
                        listener.onEditSoundsClick();
                    final JComboBox<?> comboBox = (JComboBox<?>)e.getItemSelectable();
                    comboBox.setSelectedIndex(0);
                }
                onStateChanged();
            }
        }
    };

    private final javax.swing.event.ChangeListener mChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(final javax.swing.event.ChangeEvent e) {
            onStateChanged();
        }
    };

    public SndActPanel(final IndContext context) {
        //Create UI.

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Common.getStr("IndEditTab.ActionsTab.Snd.Border")),
                new EmptyBorder(5, 5, 5, 5)));

        mListeners = new HashSet<>();
        mEditSoundsListeners = new HashSet<>();

        //Sound type.
        mContext = Objects.requireNonNull(context);

        mSoundTypesComboBoxModel = new SoundTypesComboBoxModel(mContext);
        final JLabel soundTypeLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.TypeLabel"));
        mSoundTypeComboBox = new JComboBox<>(mSoundTypesComboBoxModel);
        // Only type changes go through onTypeChanged, which switches the visible card; the
        // listener skips DESELECTED events.
        mSoundTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    onTypeChanged();
            }
        });

        //Sound dig #1.
        final JLabel soundDigTime1Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.Dig1Label"));
        // Durations are edited in seconds in steps of 0.1, from 0.1 to 25.5 with a default of 0.5;
        // the getters turn them into milliseconds.
        mSoundDigTime1Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.1, 25.5, 0.1));
        mSoundDigTime1Spinner.addChangeListener(mChangeListener);
        final JLabel soundDigTime1MsLabel = new JLabel(Common.getStr("Common.time.sec"));
        //Sound Dig #2.
        final JLabel soundDigTime2Label = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.Dig2Label"));
        // Unlike the first time, this one may be 0 seconds.
        mSoundDigTime2Spinner = new JSpinner(new SpinnerNumberModel(0.5, 0, 25.5, 0.1));
        mSoundDigTime2Spinner.addChangeListener(mChangeListener);
        final JLabel soundDigTime2MsLabel = new JLabel(Common.getStr("Common.time.sec"));

        //Sound Dig repetitions.
        mSoundDigContinuousCheckBox = new JCheckBox(Common.getStr("IndEditTab.ActionsTab.Snd.DigContinuously"));
        // A ChangeListener on a check box hears every button-model change, such as press or
        // rollover, not only ticking it, so onStateChanged can run several times for one click.
        mSoundDigContinuousCheckBox.addChangeListener((e) -> onStateChanged());
        mSoundDigRepCountLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.DigRepetitionsLabel"));
        // Starts disabled; onStateChanged later sets the real state from the continuous check box.
        mSoundDigRepCountLabel.setEnabled(false);
        // Repeat counts run from 1 to 25; "continuously" is the check box, stored as 0 by
        // getSoundDigRepCount.
        mSoundDigRepCountSpinner = new JSpinner(
                new SpinnerNumberModel(
                        Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(25), Integer.valueOf(1)));
        mSoundDigRepCountSpinner.addChangeListener((e) -> onStateChanged());
        mSoundDigRepCountSpinner.setEnabled(false);

        //Sound File.
        final JLabel soundsLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.WavLabel"));
        mSoundWavComboBox = new JComboBox<>(new SoundsComboBoxModel(mContext));
        mSoundWavComboBox.addItemListener(mSoundItemListener);

        mPlayButton = new JButton(Common.createImageIcon("button-play-16x16.gif"));
        mPlayButton.addActionListener((e) -> onPlayButtonClick());

        //Wav repetitions.
        mSoundWavContinuouslyCheckBox = new JCheckBox(Common.getStr("IndEditTab.ActionsTab.Snd.WavContinuously"));
        // Disabled until onStateChanged finds a real sound selected.
        mSoundWavContinuouslyCheckBox.setEnabled(false);
        mSoundWavContinuouslyCheckBox.addChangeListener((e) -> onStateChanged());
        mSoundWavRepCountLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.WavRepetitionsLabel"));
        mSoundWavRepCountLabel.setEnabled(false);
        mSoundWavRepCountSpinner = new JSpinner(
                new SpinnerNumberModel(
                        Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(25), Integer.valueOf(1)));
        mSoundWavRepCountSpinner.addChangeListener((e) -> onStateChanged());
        mSoundWavRepCountSpinner.setEnabled(false);
        //Wav delta.
        mSoundWavDeltaLabel = new JLabel(Common.getStr("IndEditTab.ActionsTab.Snd.WavDeltaLabel"));
        mSoundWavDeltaLabel.setEnabled(false);
        // Gap between repetitions, 0 to 15 seconds in 0.1 steps.
        mSoundWavDeltaSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0, 15, 0.1));
        mSoundWavDeltaSpinner.addChangeListener(mChangeListener);
        mSoundWavDeltaSpinner.setEnabled(false);
        mSoundWavDeltaMsLabel = new JLabel(Common.getStr("Common.time.sec"));
        mSoundWavDeltaMsLabel.setEnabled(false);

        //Set layout.
        final Insets insets = new Insets(2, 2, 2, 2);
        // One constraints object is reused for every panel below, so each block resets gridx,
        // gridy, weightx and gridwidth before adding its own widgets.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);

        final JPanel headPanel = new JPanel(new GridBagLayout());

        headPanel.add(soundTypeLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        headPanel.add(mSoundTypeComboBox, gbc);

        //None.
        mSoundTypeLayout = new CardLayout(5, 5);
        mSoundTypePanel = new JPanel(mSoundTypeLayout);
        final JPanel sndNonePanel = new JPanel();
        //Digital.
        final JPanel sndDigitalPanel = new JPanel(new GridBagLayout());
        //Discrete.
        final JPanel sndDiscretePanel = new JPanel(new GridBagLayout());

        gbc.gridx = 0;
        gbc.weightx = 0;
        sndDigitalPanel.add(soundDigTime1Label, gbc);
        gbc.gridy++;
        sndDigitalPanel.add(soundDigTime2Label, gbc);
        // Skips row 2, which holds the continuous check box in column 1, so the repeat label lines
        // up with the repeat spinner on row 3.
        gbc.gridy += 2;
        sndDigitalPanel.add(mSoundDigRepCountLabel, gbc);
        gbc.gridy = 0;
        gbc.gridx++;
        gbc.weightx = 1;
        sndDigitalPanel.add(mSoundDigTime1Spinner, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        sndDigitalPanel.add(soundDigTime1MsLabel, gbc);
        gbc.gridy++;
        gbc.gridx = 1;
        gbc.weightx = 1;
        sndDigitalPanel.add(mSoundDigTime2Spinner, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        sndDigitalPanel.add(soundDigTime2MsLabel, gbc);
        gbc.gridy++;
        gbc.gridx = 1;
        sndDigitalPanel.add(mSoundDigContinuousCheckBox,gbc);
        gbc.gridy++;
        gbc.gridx = 1;
        gbc.weightx = 1;
        // The repeat spinner spans both the value column and the unit column.
        gbc.gridwidth = 2;
        sndDigitalPanel.add(mSoundDigRepCountSpinner, gbc);


        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        sndDiscretePanel.add(soundsLabel, gbc);
        gbc.gridy++;
        // Row 1 is left empty in column 0 for the continuous check box, so the repeat label lands
        // on row 2 and the delta label on row 3.
        gbc.gridy++;
        sndDiscretePanel.add(mSoundWavRepCountLabel, gbc);
        gbc.gridy++;
        sndDiscretePanel.add(mSoundWavDeltaLabel, gbc);
        gbc.gridy = 0;
        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        sndDiscretePanel.add(mSoundWavComboBox, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        sndDiscretePanel.add(mPlayButton, gbc);
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        sndDiscretePanel.add(mSoundWavContinuouslyCheckBox, gbc);
        gbc.gridy++;
        sndDiscretePanel.add(mSoundWavRepCountSpinner, gbc);
        gbc.gridy++;
        gbc.gridx = 1;
        gbc.gridwidth = 1;
        sndDiscretePanel.add(mSoundWavDeltaSpinner, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        sndDiscretePanel.add(mSoundWavDeltaMsLabel, gbc);

        // Cards are keyed by the enum constant names; onTypeChanged shows a card by type.name(),
        // so these keys must match.
        mSoundTypePanel.add(IndicationAction.SndType.NONE.name(), sndNonePanel);
        mSoundTypePanel.add(IndicationAction.SndType.DIGITAL.name(), sndDigitalPanel);
        mSoundTypePanel.add(IndicationAction.SndType.DISCRETE.name(), sndDiscretePanel);

        add(headPanel);
        add(mSoundTypePanel);

        // The clip is requested once up front; if that fails, the play button stays off until
        // onStateChanged enables it again for a selected sound.
        try {
            mClip = AudioSystem.getClip();
        } catch (final LineUnavailableException | SecurityException | IllegalArgumentException ex) {
            Common.logException(ex);
            mClip = null;
            mPlayButton.setEnabled(false);
        }
    }

    public void addContentChangeListener(final ContentChangeListener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    public void removeContentChangeListener(final ContentChangeListener listener) {
        mListeners.remove(Objects.requireNonNull(listener));
    }

    public void addOnEditSoundsListener(final OnEditSoundsListener listener) {
        mEditSoundsListeners.add(Objects.requireNonNull(listener));
    }

    public void removeOnEditSoundsListener(final OnEditSoundsListener listener) {
        mEditSoundsListeners.remove(Objects.requireNonNull(listener));
    }

    /**
     * Always returns true.
     */
    public boolean checkValid() {
        return true;
    }

    /**
     * action must not be null, since its getters are called directly. The flag only silences
     * onStateChanged; a type change from setAction still runs onTypeChanged and notifies
     * listeners. onStateChanged runs once at the end to bring enabled states into line with the
     * loaded values.
     */
    public void setContent(final IndicationAction action) {
        mIsInContentChange = true;
        mSoundTypesComboBoxModel.setAction(action);
        setSoundDigTime1(action.getSndDigTime1());
        setSoundDigTime2(action.getSndDigTime2());
        setSoundDigRepCount(action.getSndDigRepCount());
        setSoundWav(mContext.getSoundForAction(action));
        setSoundWavRepCount(action.getSndWavRepCount());
        setSoundWavDelta(action.getSndWavDelta());
        mIsInContentChange = false;
        onStateChanged();
    }

    private void setSoundDigTime1(final int durationMs) {
        // Milliseconds to seconds for the spinner, e.g. 1500 ms becomes 1.5.
        final double value = (double)durationMs / TimeUnit.SECONDS.toMillis(1);
        mSoundDigTime1Spinner.setValue(Double.valueOf(value));
    }

    private void setSoundDigTime2(final int durationMs) {
        final double value = (double)durationMs / TimeUnit.SECONDS.toMillis(1);
        mSoundDigTime2Spinner.setValue(Double.valueOf(value));
    }

    /**
     * A count of 0 or less means continuous: the box is ticked and the spinner reset to 1. For
     * example, 0 gives ticked and 1, and 3 gives unticked and 3. On read back a ticked box gives
     * 0, so a negative count returns as 0.
     */
    private void setSoundDigRepCount(final int repCount) {
        if (repCount <= 0) {
            mSoundDigContinuousCheckBox.setSelected(true);
            mSoundDigRepCountSpinner.setValue(Integer.valueOf(1));
        } else {
            mSoundDigContinuousCheckBox.setSelected(false);
            mSoundDigRepCountSpinner.setValue(Integer.valueOf(repCount));
        }
    }

    private void setSoundWav(final IndicationSound sound) {
        mSoundWavComboBox.setSelectedItem(sound);
    }

    /**
     * Same mapping as the digital repeat count: 0 or less ticks the continuous box and resets the
     * spinner to 1.
     */
    private void setSoundWavRepCount(final int repCount) {
        if (repCount <= 0) {
            mSoundWavContinuouslyCheckBox.setSelected(true);
            mSoundWavRepCountSpinner.setValue(Integer.valueOf(1));
        } else {
            mSoundWavContinuouslyCheckBox.setSelected(false);
            mSoundWavRepCountSpinner.setValue(Integer.valueOf(repCount));
        }
    }


    /**
     * Same millisecond-to-second conversion as the digital times, e.g. 250 ms shows as 0.25.
     */
    private void setSoundWavDelta(final int deltaMs) {
        final double value = (double)deltaMs / TimeUnit.SECONDS.toMillis(1);
        mSoundWavDeltaSpinner.setValue(Double.valueOf(value));
    }

    /**
     * Returns whatever the type combo box holds, which may be null when nothing is selected.
     */
    public IndicationAction.SndType getSoundType() {
        return (IndicationAction.SndType)mSoundTypeComboBox.getSelectedItem();
    }

    /**
     * The spinner value is converted from seconds to milliseconds and rounded, e.g. 0.5 s
     * becomes 500. A negative value is reported as -1.
     */
    public int getSoundDigTime1() {
        final double value = (Double)mSoundDigTime1Spinner.getValue();
        return Utils.secondsToMs(value);
    }

    /**
     * Same conversion through Utils.secondsToMs as the first digital time.
     */
    public int getSoundDigTime2() {
        final double value = (Double)mSoundDigTime2Spinner.getValue();
        return Utils.secondsToMs(value);
    }

    /**
     * 0 encodes continuous repetition; otherwise the spinner's count, 1 to 25.
     */
    public int getSoundDigRepCount() {
        return mSoundDigContinuousCheckBox.isSelected() ? 0 : (Integer)mSoundDigRepCountSpinner.getValue();
    }

    public IndicationSound getSoundWav() {
        final IndicationSound sound = (IndicationSound)mSoundWavComboBox.getSelectedItem();
        // Both an empty selection and the SOUND_NONE entry come back as null, so callers see only
        // real sounds.
        return (sound == null || sound == SoundsComboBoxModel.SOUND_NONE) ? null : sound;
    }

    public int getSoundWavRepCount() {
        return mSoundWavContinuouslyCheckBox.isSelected() ? 0 : (Integer)mSoundWavRepCountSpinner.getValue();
    }

    public int getSoundWavDelta() {
        final double value = (Double)mSoundWavDeltaSpinner.getValue();
        // Rounds to the nearest millisecond so values from 0.1 steps give whole numbers, e.g. 1.2
        // s gives 1200.
        return (int)Math.round(value * TimeUnit.SECONDS.toMillis(1));
    }

    private void onTypeChanged() {
        final IndicationAction.SndType type = (IndicationAction.SndType)mSoundTypeComboBox.getSelectedItem();
        // Nothing is shown or notified while the combo box has no selection.
        if (type == null)
            return;

        mSoundTypeLayout.show(mSoundTypePanel, type.name());

        notifyChange();
    }

    /**
     * Each click closes any open clip, reopens it from the selected sound's stream at frame 0,
     * then starts it if it is not running or stops it if it is. Nothing happens for no selection
     * or SOUND_NONE.
     */
    private void onPlayButtonClick() {
        final IndicationSound sound = (IndicationSound)mSoundWavComboBox.getSelectedItem();
        if (sound == null || sound == SoundsComboBoxModel.SOUND_NONE)
            return;

        try {
            if (mClip == null)
                mClip = AudioSystem.getClip();

            // Clip.open reads the audio data into the clip, so the stream can be closed when this
            // block ends.
            try(AudioInputStream stream = mContext.getAudioInputStream(sound.openStream())) {

                // The context may return no stream for a sound; then nothing is played and the
                // clip is left as it was.
                if (stream == null)
                    return;

                if (mClip.isOpen())
                    mClip.close();

                mClip.open(stream);
                mClip.setFramePosition(0);
            }
            if (!mClip.isRunning()) {
                // A clip that played to the end is rewound so start plays it from the beginning.
                if (mClip.getFramePosition() == mClip.getFrameLength())
                    mClip.setFramePosition(0);
                mClip.start();
            } else
                mClip.stop();
            return;
        } catch (final LineUnavailableException | SecurityException | IllegalArgumentException | IOException ex) {
            Common.logException(ex);
            mClip = null;
            mPlayButton.setEnabled(false);
        }
    }

    /**
     * All enabled states depend on the panel's own isEnabled() and on the current widget values.
     */
    private void onStateChanged() {
        if (mIsInContentChange)
            return;

        //Enable repetition content for digital, if not continuously.
        boolean itemChunkEnabled = isEnabled() && !mSoundDigContinuousCheckBox.isSelected();
        mSoundDigRepCountLabel.setEnabled(itemChunkEnabled);
        mSoundDigRepCountSpinner.setEnabled(itemChunkEnabled);

        //Enable repetition content for discrete, if not continuously.
        final IndicationSound sound = (IndicationSound)mSoundWavComboBox.getSelectedItem();
        // A null selection is not SOUND_NONE, so it still enables the play button and the
        // continuous box; onPlayButtonClick then ignores the click.
        itemChunkEnabled = isEnabled() && sound != SoundsComboBoxModel.SOUND_NONE;
        mPlayButton.setEnabled(itemChunkEnabled);
        mSoundWavContinuouslyCheckBox.setEnabled(itemChunkEnabled);
        mSoundWavRepCountLabel.setEnabled(itemChunkEnabled && !mSoundWavContinuouslyCheckBox.isSelected());
        mSoundWavRepCountSpinner.setEnabled(itemChunkEnabled && !mSoundWavContinuouslyCheckBox.isSelected());

        //Enable wav delta for repetitions.
        final int repeats = (int)mSoundWavRepCountSpinner.getValue();
        // A gap only matters between plays: with 1 repeat and no continuous tick the delta is
        // disabled, while 3 repeats or continuous play enable it.
        itemChunkEnabled = isEnabled() && sound != SoundsComboBoxModel.SOUND_NONE &&
                (repeats > 1 || mSoundWavContinuouslyCheckBox.isSelected());
        mSoundWavDeltaLabel.setEnabled(itemChunkEnabled);
        mSoundWavDeltaSpinner.setEnabled(itemChunkEnabled);
        mSoundWavDeltaMsLabel.setEnabled(itemChunkEnabled);

        notifyChange();
    }

    /**
     * HashSet iteration, so listeners are called in no set order.
     */
    private void notifyChange() {
        for (final ContentChangeListener listener : mListeners)
            listener.onContentChanged();
    }

    /**
     * Called when the user picks the add-sound entry in the sounds combo box.
     */
    public interface OnEditSoundsListener {
        void onEditSoundsClick();
    }
}
