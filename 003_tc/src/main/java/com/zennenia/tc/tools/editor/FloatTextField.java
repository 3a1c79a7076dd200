package com.zennenia.tc.tools.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextField;

public class FloatTextField
    extends SwingPanelDataEditor<Double>
{
    JTextField textField = new TextFieldWithContextMenu();
    
    public FloatTextField() {
        setLayout(new GridBagLayout());

        add(textField,
            new GridBagConstraints(
                0,0,1,1, 1.0,0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0,0));

        fillListeners();
    }

    @Override
    protected void setDataImplementation(Double data) {
        // A null value shows as the text "null", which getData later reads back as 0.0.
        textField.setText(String.valueOf(data));
    }

    @Override
    public Double getData()
        throws IncompleteEntityException
    {
        // Text that is not a number, including an empty field, reads as 0.0 rather than raising
        // IncompleteEntityException.
        Double value;
        try {
            value = Double.parseDouble(textField.getText().trim());
        } catch (NumberFormatException numberFormatException) {
            value = 0.0;
        }
        return value;
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        textField.setEnabled(enabled);
    }
    
    @Override
    public void setEditable(boolean editable) {
        textField.setEditable(editable);
        super.setEditable(editable);
    }
}
