package com.zennenia.tc.sound;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.param.ind.utils.MutableToolButton;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 *  This element is a combo box for sound effects selection.
 * 
 */
public class SoundEffectEditor extends SwingPanelDataEditor<String> {

    /**
     * Dummy object for "Not Set" item in the ComboBox.
     */
    private static class NotSetEffect {
        /**
         * Only the label differs; getURL and getData both treat this item as "no sound".
         */
        @Override
        public String toString() {
            return Common.getStr("SoundEffect.NotSet");
        }
    }
    /**
     * FilterableComboBox for sound elements presenting.
     */
    private FilterableComboBox comboBox;

    /**
     * Panel for location of MutableToolButton and JButton.
     */
    private JPanel rightPanel;
    /**
     * MutableToolButton: "play-small" for the demonstration of the selected sound effect.
     */
    private MutableToolButton playButton;
    /**
     * JButton: "..." for opening a file-chooser dialog in order to select a new file
     * with sound effect.
     */
    private JButton selectFileButton;

    /**
     * Default constructor for SoundEffectEditor.
     * 
     */
    public SoundEffectEditor() {
        super();

        setLayout(new BorderLayout());

        comboBox = new FilterableComboBox();
        add(comboBox, BorderLayout.CENTER);
        fillComboBox();
        // The listener is added after the first fill, so those initial items fire no
        // notifications.
        comboBox.addActionListener(xEvent -> onComboSelectionChanged());

        rightPanel = new JPanel();
        rightPanel.setPreferredSize(new Dimension(60, 20));
        add(rightPanel, BorderLayout.EAST);
        rightPanel.setLayout(new BorderLayout());
        playButton = new MutableToolButton("play-small");
        playButton.setPreferredSize(new Dimension(30, 20));
        rightPanel.add(playButton, BorderLayout.WEST);
        playButton.addActionListener((ActionEvent xEvent) -> onPlayClick());
        selectFileButton = new JButton("...");
        rightPanel.add(selectFileButton, BorderLayout.CENTER);
        selectFileButton.addActionListener((ActionEvent xEvent) -> onSelectFileClick());
        // Run once by hand so the play button state matches the initial selection before any
        // event.
        onComboSelectionChanged();
    }

    /**
     * Fill the list of sound effects.
     */
    private void fillComboBox() {
        // Rebuilding drops any file path added earlier, so at most one custom path is ever in the
        // list.
        comboBox.removeAllItems();
        comboBox.addItem(new NotSetEffect());

        StandartSound[] stdSounds = StandartSound.getAll();
        for (StandartSound ss : stdSounds) {
            comboBox.addItem(ss);
        }
    }

    /**
     * Obtain the URL for selected item of sound effects list.
     * 
     * @return URL for selected sound
     */
    public URL getURL() {
        Object o = comboBox.getSelectedItem();
        if (o == null) {
            return null;
        }

        if (o instanceof NotSetEffect) {
            return null;
        }

        if (o instanceof StandartSound) {
            StandartSound oImpl = (StandartSound) o;
            return oImpl.getURL();
        }

        // A String item is a file path added by setDataImplementation; a path that cannot become a
        // URL returns null, so playback is skipped.
        if (o instanceof String) {
            String fn = (String) o;
            File f = new File(fn);
            URL url = null;
            try {
                url = f.toURI().toURL();
            } catch (Exception e) {
                System.out.println("f=" + f);
                System.out.println(e);
            }
            return url;
        }

        return null;

    }

    /**
     * Move the target item of the combo-box list into the selected position.
     * @param cfgName Sound effect configuration.
     */
    @Override
    protected void setDataImplementation(String cfgName) {
        fillComboBox();
        // Index 0 is always the NotSetEffect item, so an unknown resource name falls back to "Not
        // Set".
        comboBox.setSelectedIndex(0); // for case if something other will not be found

        if (cfgName == null || cfgName.isEmpty()) {
            return;
        }

        // A leading "!" marks a built-in resource name, the same form getData writes; anything
        // else is taken as a file path.
        if (cfgName.startsWith("!")) {
            String resourceName = cfgName.substring(1);
            StandartSound[] stdSounds = StandartSound.getAll();
            // No break, so if several sounds share a resource name, the last match stays selected.
            for (StandartSound ss : stdSounds) {
                if (ss.getResourceName().equals(resourceName)) {
                    comboBox.setSelectedItem(ss);
                }
            }
        } else {
            File f = new File(cfgName);
            // Stored as an absolute path, so a relative value reads back as absolute from getData.
            String fn = f.getAbsolutePath();
            comboBox.addItem(fn);
            comboBox.setSelectedItem(fn);
        }
    }

    /**
     * Extract a value for a parameter from current state of dialog elements.
     * @return Sound effect configuration.
     */
    @Override
    public String getData() {
        Object o = comboBox.getSelectedItem();
        if (o == null) {
            return "";
        }
        if (o instanceof NotSetEffect) {
            return "";
        }

        if (o instanceof StandartSound) {
            StandartSound oImpl = (StandartSound) o;
            return "!" + oImpl.getResourceName();
        }

        // Returns the path unchanged, so loading it with setData gives the same path back.
        if (o instanceof String) {
            return (String) o;
        }
        return "";
    }

    /**
     * Action event handler for clicking on the play button.
     */
    private void onPlayClick() {
        URL url = getURL();
        if (url == null) {
            return;
        }

        try {
            Player.play(url);
        } catch (UnsupportedAudioFileException e) {
            Common.error(this, Common.getStr("SoundError.UnsupportedAudioFile"));
        } catch (IOException e) {
            Common.error(this, Common.getStr("SoundError.IO"));
        } catch (LineUnavailableException e) {
            Common.error(this, Common.getStr("SoundError.LineUnavailable"));
        }
    }

    /**
     * Action event handler for clicking on the select file button.
     */
    private void onSelectFileClick() {
        ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("Common.WavFilterDesc"));
        xFilter.addExtension("wav");

        KeepPathFileChooser xFileChooser = new KeepPathFileChooser("SoundEffectEditor.LastDir");
        xFileChooser.setFileFilter(xFilter);

        int result = xFileChooser.showOpenDialog(this);

        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = xFileChooser.getSelectedFile();

        if (file == null) {
            return;
        }

        // Goes through setData rather than adding the item directly, so the list is rebuilt and
        // listeners are notified.
        setData(file.getAbsolutePath());
    }

    /**
     * Handle a change event from combo-box selection.
     */
    private void onComboSelectionChanged() {
        Object o = comboBox.getSelectedItem();
        // Play is enabled only for a real sound or file item, never for "Not Set".
        playButton.setEnabled((o != null) && (!(o instanceof NotSetEffect)));
        notifyNotifierListeners();
    }

}
