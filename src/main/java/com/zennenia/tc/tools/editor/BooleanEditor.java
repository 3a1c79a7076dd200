/*
 * Wraps a single, optionally labelled JCheckBox as a Boolean editor whose value is read straight
 * from the checkbox state. Both enabling and editability map onto the checkbox's enabled flag, and
 * setEditable also passes the flag on to the parent editor.
 */
package com.zennenia.tc.tools.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

public class BooleanEditor extends SwingPanelDataEditor<Boolean> {
    private final JCheckBox checkBox;

    public BooleanEditor() {
        this("");
    }

    public BooleanEditor(String text) {


        setLayout(new GridBagLayout());
        checkBox = new JCheckBox(text);

        add(checkBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        fillListeners();
    }

    @Override
    protected void setDataImplementation(Boolean data) {
        // The argument is unboxed, so passing a null Boolean throws NullPointerException.
        checkBox.setSelected(data);
    }

    @Override
    public Boolean getData() {
        return checkBox.isSelected();
    }

    @Override
    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }

    @Override
    public void setEditable(boolean editable) {
        checkBox.setEnabled(editable);
        super.setEditable(editable);
    }
}
