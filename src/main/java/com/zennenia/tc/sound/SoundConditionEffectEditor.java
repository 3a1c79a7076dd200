package com.zennenia.tc.sound;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  This element is used for SoundCondition settings
 *  presentation and editing.
 * 
 */

public class SoundConditionEffectEditor extends JPanel implements Notifier {

    /** Object of SoundCondition for columns of SoundEffectEditor */
    private SoundCondition condition;
    /** Description label for SoundEffectEditor */
    private JLabel label;
    /** Editor for sound effect */
    private SoundEffectEditor editor;

    /**
     * Constructor for SoundConditionEffectEditor.
     * 
     * @param condition SoundCondition
     */
    public SoundConditionEffectEditor(SoundCondition condition) {
        super();
        this.condition = condition;
        initComponents();
    }

    /**
     * Initialize the elements of panel.
     */
    private void initComponents() {
        this.setLayout(new BorderLayout());
        // The key is built from the enum constant name, so renaming a SoundCondition constant
        // changes both its label key and its configuration key.
        label = new JLabel(Common.getStr("SoundCondition." + condition.name()));
        label.setPreferredSize(new Dimension(1000, 20));
        this.add(label, BorderLayout.NORTH);
        editor = new SoundEffectEditor();
        // Forwards every combo selection change from the inner editor to this panel's own
        // listeners.
        editor.addNotifierListener(this::notifyNotifierListeners);
        this.add(editor, BorderLayout.CENTER);
    }

    /**
     * Transfers sound effect setting from Configuration to GUI editable elements.
     */
    public void cfgToPanel() {
        // A missing or empty value leaves the editor on the "Not Set" item.
        String s = Configuration.get().getValue("SoundEffect." + condition.name());
        editor.setData(s);
    }

    /**
     * Transfers sound effect setting from GUI editable elements to Configuration.
     */
    public void panelToCfg() {
        String s;
        s = editor.getData();
        Configuration.get().setValue("SoundEffect." + condition.name(), s);
        // Flushes after every single write, so each condition is persisted on its own.
        Configuration.get().flush();
    }

    /**
     * The listener hears every change of the chosen sound that notifier listeners hear.
     */
    public void addChangeListener(ChangeListener listener) {
        addNotifierListener(() -> listener.stateChanged(new ChangeEvent(this)));
    }
}
