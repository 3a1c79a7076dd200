package com.zennenia.tc.tools.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextField;

import com.zennenia.tc.Common;

public class FloatTextField
    extends SwingPanelDataEditor<Double>
{
    // Starts at 0.0, the value a new condition gets, so an untouched field reads as complete.
    JTextField textField = new TextFieldWithContextMenu("0.0");
    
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
        // A null value shows as the text "null", which getData later rejects as incomplete.
        textField.setText(String.valueOf(data));
    }

    @Override
    public Double getData()
        throws IncompleteEntityException
    {
        // Text that is not a number, including an empty field, raises IncompleteEntityException.
        Double value;
        try {
            value = Double.parseDouble(textField.getText().trim());
        } catch (NumberFormatException numberFormatException) {
            throw new IncompleteEntityException(Common.getStr("FloatTextField.WrongValue"));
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
