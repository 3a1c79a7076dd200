package com.zennenia.tc.tools.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * String editor over an IpV4TextField.
 */
public class SwingPanelIpV4Field extends SwingPanelDataEditor<String> {
    private final IpV4TextField textField = new IpV4TextField();

    public SwingPanelIpV4Field() {
        setLayout(new GridBagLayout());

        this.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fillListeners();
    }

    @Override
    protected void setDataImplementation(String data) {
        // Sets the text as given; any format check belongs to IpV4TextField.
        textField.setText(data);
    }

    @Override
    public String getData() {
        return textField.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Unlike setEditable, this does not call the superclass, so only the inner field changes
        // state.
        textField.setEnabled(enabled);
    }

    @Override
    public void setEditable(boolean editable) {
        textField.setEditable(editable);
        super.setEditable(editable);
    }
}
