/*
 * Edits the name of the sound at a selected index in IndContext's sound list, with apply and
 * discard buttons and play and stop controls. setContent picks the index and loads the stored
 * name. Typing runs notifyChange, which enables the buttons only when the text differs from the
 * stored name and then fires the Notifier listeners. Apply writes a renamed copy back through
 * IndContext.updateSound. Playback goes through IndContext, while a Clip obtained at construction
 * carries a listener that swaps the play button's icon, and is stopped and closed on each change
 * of sound.
 */
package com.zennenia.tc.param.ind.ui.sounds;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.utils.MutableToolButton;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SoundEditPanel extends JPanel implements Notifier {
    public SoundEditPanel()
    {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // No sound is selected until setContent is called with an index.
        currentSoundIndex = SELECTION_NONE;
        soundSelectionChange = false;

        soundNameLabel = new JLabel(Common.getStr("IndEditTab.SoundsTab.SoundNameLabel"));
        soundNameTextField = new TextFieldWithContextMenu();
        // Every text change, typed or set by code, reaches notifyChange, which ignores loads from
        // storage.
        soundNameTextField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(docEvent -> {
            notifyChange();
        }));

        playButton = new MutableToolButton("play");
        playButton.setPreferredSize(new Dimension(40, 30));
        playButton.addActionListener(actionEvent -> onPlayButtonClick());

        MutableToolButton stopButton = new MutableToolButton("stop");
        stopButton.setPreferredSize(new Dimension(40, 30));
        stopButton.addActionListener(actionEvent -> onStopButtonClick());

        JPanel midPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
        midPanel.add(soundNameLabel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1d;
        midPanel.add(soundNameTextField, gbc);
        gbc.gridx = 2;
        gbc.weightx = 0d;
        midPanel.add(playButton, gbc);
        gbc.gridx = 3;
        midPanel.add(stopButton, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0d;
        applyButton = new JButton(Common.getStr("Common.apply"));
        applyButton.addActionListener(actionEvent -> onApplyClicked());
        // Both buttons start disabled; setButtonsEnabled toggles everything in buttonsPanel
        // together.
        applyButton.setEnabled(false);
        JButton cancelButton = new JButton(Common.getStr("Common.discard"));
        cancelButton.addActionListener(actionEvent -> onDiscardClicked());
        cancelButton.setEnabled(false);
        buttonsPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonsPanel.add(applyButton);
        buttonsPanel.add(cancelButton);


        add(midPanel);
        add(buttonsPanel);

        // Shows the pause icon while the clip runs and the play icon again once it stops.
        LineListener lineListener = lineEvent -> {
            if (lineEvent.getType().equals(LineEvent.Type.START))
                playButton.setIcon("pause");
            else if (lineEvent.getType().equals(LineEvent.Type.STOP))
                playButton.setIcon("play");
        };
        try {
            clip = AudioSystem.getClip();
            clip.addLineListener(lineListener);
        } catch (LineUnavailableException | SecurityException | IllegalArgumentException e) {
            // Without an audio line the panel still works for renaming; the clip is dropped and
            // both playback buttons are disabled.
            Common.logException(e);
            if (clip != null)
                clip.removeLineListener(lineListener);
            clip = null;
            playButton.setEnabled(false);
            stopButton.setEnabled(false);
        }
    }

    public void setContent(int index)
    {
        // Reselecting the current index does nothing, so an unapplied edit stays in the field.
        if (currentSoundIndex == index)
            return;
        // Playback of the previous sound is stopped and its line closed before switching.
        if (clip != null)
        {
            if (clip.isRunning())
                clip.stop();
            if (clip.isOpen())
                clip.close();
        }
        currentSoundIndex = index;
        // SELECTION_NONE hides the whole panel.
        setVisible(currentSoundIndex != SELECTION_NONE);
        loadContentFromStorage();
    }

    public boolean isModified() {
        if (currentSoundIndex == SELECTION_NONE)
            return false;
        IndicationSound sound = IndContext.getSounds().get(currentSoundIndex);

        // Exact comparison with no trimming, so adding only a trailing space counts as a change.
        return !sound.getName().equals(soundNameTextField.getText());
    }

    private void applyChanges()
    {
        if (currentSoundIndex == SELECTION_NONE)
            return;
        IndicationSound sound = IndContext.getSounds().get(currentSoundIndex);
        // Sounds are replaced rather than changed in place: the new object copies memory id, id,
        // factory value and read-only flag and takes only the name from the field.
        IndContext.updateSound(sound, new IndicationSound(sound.memoryId(), sound.getId(),
                soundNameTextField.getText(), sound.getFactory(), sound.isIsReadonly()));
        setButtonsEnabled(false);
    }

    public void onApplyClicked()
    {
        applyChanges();
    }

    public void onDiscardClicked()
    {
        loadContentFromStorage();
    }

    private void onPlayButtonClick()
    {
        // Plays the stored sound at the current index, not the edited name; the panel is hidden
        // when nothing is selected.
        IndContext.playSound(IndContext.getSounds().get(currentSoundIndex));
    }

    private void onStopButtonClick()
    {
        IndContext.stopSound();
    }

    private void loadContentFromStorage()
    {
        if (currentSoundIndex == SELECTION_NONE)
            return;
        // Raised around setText so the document events it fires are not counted as user edits in
        // notifyChange.
        soundSelectionChange = true;
        IndicationSound sound = IndContext.getSounds().get(currentSoundIndex);
        soundNameTextField.setText(sound.getName());

        // Read-only sounds show their name but can't be edited.
        soundNameTextField.setEditable(!sound.isIsReadonly());
        soundNameLabel.setEnabled(!sound.isIsReadonly());

        soundSelectionChange = false;
    }

    private void notifyChange() {
        if (soundSelectionChange)
            return;

        setButtonsEnabled(isModified());
        // Example: stored name "Door" and text "   " make isModified true, so discard is enabled,
        // but the trimmed text is empty, so apply is turned back off.
        applyButton.setEnabled(applyButton.isEnabled() &&
                !soundNameTextField.getText().trim().isEmpty());

        notifyNotifierListeners();
    }

    private void setButtonsEnabled(boolean enabled)
    {
        for (Component component : buttonsPanel.getComponents())
            component.setEnabled(enabled);
    }

    public boolean checkValues() {
        // Same blank-name rule as the apply button: names of only whitespace fail.
        return !soundNameTextField.getText().trim().isEmpty();
    }

    /**
     * Marks that no sound is selected; the same value hides the panel.
     */
    private static final int SELECTION_NONE = -1;
    private int currentSoundIndex;
    private Clip clip;
    JButton applyButton;
    private final JLabel soundNameLabel;
    private final JTextField soundNameTextField;
    private final MutableToolButton playButton;
    private final JPanel buttonsPanel;
    private boolean soundSelectionChange;
}
