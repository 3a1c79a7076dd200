/*
 * Abstract panel that lays out the controls a subclass returns from getControls. Each control gets
 * its own row in a GridBagLayout and stretches to the full width. An empty panel in the last row
 * takes all spare vertical space, so the controls stay packed at the top. Subclasses supply
 * validation and the load and store steps.
 */
package com.zennenia.tc.param.mifare;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;

public abstract class MifareEditor extends MifareModifiableParamPanel {

    private List<MifareEditorControl> controls;
    private JPanel dummy;

    public MifareEditor() {
        super();

        setLayout(new GridBagLayout());

        // getControls runs inside this superclass constructor, before the subclass's own field
        // initializers and constructor body have run.
        controls = getControls();
        dummy = new JPanel();
        int y = 0;
        for (MifareEditorControl control : controls) {
            add(control, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        }
        // Weight 1.0 on both axes lets this filler absorb leftover height.
        add(dummy, new GridBagConstraints(0, y, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    }

    public abstract boolean validateEditor();

    public abstract void cfgToEditor();

    public abstract void editorToCfg();

    protected abstract List<MifareEditorControl> getControls();
}
