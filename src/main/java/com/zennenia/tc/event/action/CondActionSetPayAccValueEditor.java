/*
 * Swing panel for editing a CondActionSetPayAccValue. It has an account type combo, two radio
 * buttons choosing the event employee or a custom selection, a button that opens a personnel
 * filter tree dialog, and two radio buttons each paired with a value field for setting or
 * adjusting the value. setData pushes the action's state into the controls with restrictEditor
 * raised, so the events fired by doClick and setText while loading do not write half-loaded values
 * back. After that, each combo or radio action and each value-field edit runs onDataChanged.
 * onDataChanged rebuilds accType, targetType, actionType and value from the controls and notifies
 * listeners. updateControlsState then enables only the value field of the selected action.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.pay.AccType;
import com.zennenia.tc.pay.AccTypesDataHolder;
import com.zennenia.tc.personal.filtertree.PersonalChooserFilterTreeDialog;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * GUI for {@link CondActionSetPayAccValue}.
 */
public class CondActionSetPayAccValueEditor extends CondActionEditor<CondActionSetPayAccValue> {

    //--------------------------------------------------------------------------------------------
    // Fields.
    
    /** Account type selector. */
    private FilterableComboBox payAccTypeCombo;

    /** Target type selector - event employee. */
    private JRadioButton setTargetEventEmpButton;
    /** Target type selector - custom employee. */
    private JRadioButton setTargetCustomEmpButton;
    /** Button - choose custom employee */
    private JButton chooseCustomEmpButton;
    /** Choose custom employee dialog. */
    private PersonalChooserFilterTreeDialog personalChooser;
    
    /** Select - set action type. */
    private JRadioButton setRadioButton;
    /** Text field for direct value to set.  */
    private JTextField setValue;
    
    /** Select - apply diff action type.*/
    private JRadioButton applyDiffRadioButton;
    /** Text field for diff value to apply.  */
    private JTextField applyDiffValue;

    //--------------------------------------------------------------------------------------------
    // Lifecycle.

    /** Set up GUI layout. */
    public CondActionSetPayAccValueEditor() {
        // Each row moves y down by 25.
        int y = 0;

        JLabel payAccTypeLabel = new JLabel(Common.getStr("ActionEditor.SetPayAccValue.PayAcc"));
        payAccTypeLabel.setBounds(0, y, 100, 20);
        add(payAccTypeLabel);
        payAccTypeCombo = new FilterableComboBox();
        // The combo is filled before any listener is attached, so filling it fires nothing into
        // onDataChanged.
        fillPayAccTypeCombo();
        payAccTypeCombo.setBounds(100, y, 300, 20);
        add(payAccTypeCombo);
        y += 25;
        
        JLabel targetLabel = new JLabel(Common.getStr("ActionEditor.SetPayAccValue.Target"));
        targetLabel.setBounds(0, y, 400, 20);
        add(targetLabel);
        y += 25;
        setTargetEventEmpButton = new JRadioButton(Common.getStr("ActionEditor.SetPayAccValue.Target.EventEmp"));
        setTargetEventEmpButton.setBounds(10, y, 250, 20);
        add(setTargetEventEmpButton);
        y += 25;
        setTargetCustomEmpButton = new JRadioButton(Common.getStr("ActionEditor.SetPayAccValue.Target.CustomEmp"));
        setTargetCustomEmpButton.setBounds(10, y, 250, 20);
        add(setTargetCustomEmpButton);
        // Custom employee selector.
        personalChooser =  new PersonalChooserFilterTreeDialog(MainWindow.get(), true);

        chooseCustomEmpButton = new JButton(Common.getStr("ActionEditor.SetPayAccValue.Target.CustomEmp.Button"));
        chooseCustomEmpButton.setBounds(365, y, 100, 20);
        // The button stays disabled until the custom-employee target is selected; the two lambdas
        // attached to the target radios toggle it.
        chooseCustomEmpButton.setEnabled(false);
        chooseCustomEmpButton.addActionListener((evt)-> {
            // Update dialog data.
            personalChooser.setSelectionData(data.getSelectionData());
            if (personalChooser.execute()) {
                // Copy data to action.
                data.setSelectionData(personalChooser.getSelectionData());
                onDataChanged();
                updateControlsState();
            }
        });
        add(chooseCustomEmpButton);
        y += 25;
                
        JLabel actionLabel = new JLabel(Common.getStr("ActionEditor.SetPayAccValue.Action"));
        actionLabel.setBounds(0, y, 400, 20);
        add(actionLabel);
        y += 25;
        // Direct value row.
        setRadioButton = new JRadioButton(Common.getStr("ActionEditor.SetPayAccValue.Action.Set"));
        setRadioButton.setBounds(10, y, 350, 20);
        add(setRadioButton);
        y += 25;
        setValue = new TextFieldWithContextMenu();
        setValue.setBounds(40, y, 60, 20);
        add(setValue);
        y += 25;
        // Diff row.
        applyDiffRadioButton = new JRadioButton(Common.getStr("ActionEditor.SetPayAccValue.Action.ApplyDiff"));
        applyDiffRadioButton.setBounds(10, y, 350, 20);
        add(applyDiffRadioButton);
        y += 25;
        applyDiffValue = new TextFieldWithContextMenu();
        applyDiffValue.setBounds(40, y, 60, 20);
        add(applyDiffValue);
        // Bottom.
        y += 25;
        // Rows end with y=225, so the panel is 530 by 245.
        setSize(530, y + 20);

        // Set default action - set.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(setRadioButton);
        buttonGroup.add(applyDiffRadioButton);
        setRadioButton.setSelected(true);
        
        // Target buttons group action.
        setTargetEventEmpButton.addActionListener((evt)-> chooseCustomEmpButton.setEnabled(false));
        setTargetCustomEmpButton.addActionListener((evt)-> chooseCustomEmpButton.setEnabled(true));
        
        ButtonGroup buttonGroup2 = new ButtonGroup();
        buttonGroup2.add(setTargetEventEmpButton);
        buttonGroup2.add(setTargetCustomEmpButton);
        setTargetEventEmpButton.setSelected(true);
        
        // Install listeners.
        payAccTypeCombo.addActionListener(actionListener);
        setRadioButton.addActionListener(actionListener);
        setValue.getDocument().addDocumentListener(documentListener);
        applyDiffRadioButton.addActionListener(actionListener);
        applyDiffValue.getDocument().addDocumentListener(documentListener);
        setTargetEventEmpButton.addActionListener(actionListener);
        setTargetCustomEmpButton.addActionListener(actionListener);
    }

    //--------------------------------------------------------------------------------------------
    // Overrides.
    
    @Override
    public void setData(Object data) {
        super.setData(data);
        // While the flag is set, onDataChanged returns at once. Without it, doClick below would
        // store the still-empty value field as 0 before the real value is loaded.
        restrictEditor = true;
        // Account type.
        AccType accType = Database.getAccTypesDataHolder().getItemById(this.data.getAccType());
        if (accType != null) {
            // An unknown id, such as 0, leaves the combo on its current item; on a fresh editor
            // that is the blank entry.
            payAccTypeCombo.setSelectedItem(accType);
        }
        // ---------------------<  TARGET_TYPE  >---------------------
        if (this.data.getTargetType() == CondActionSetPayAccValue.TargetType.EVENT_EMP) {
            // doClick is used rather than setSelected because it fires the target lambdas, which
            // set chooseCustomEmpButton to match the stored target.
            setTargetEventEmpButton.doClick();
        } else if (this.data.getTargetType() == CondActionSetPayAccValue.TargetType.CUSTOM_EMP) {
            setTargetCustomEmpButton.doClick();
            // Set employee selection data into dialog.
            personalChooser.setSelectionData(this.data.getSelectionData());
        }
        // Action.
        if (this.data.getActionType() == CondActionSetPayAccValue.ActionType.SET_FIXED) {
            setRadioButton.setSelected(true);
            // Only the chosen action's field gets the value, in Double.toString form: 10 shows as
            // "10.0". The other field keeps its text.
            setValue.setText(Double.toString(this.data.getValue()));
        } else if (this.data.getActionType() == CondActionSetPayAccValue.ActionType.APPLY_DELTA) {
            applyDiffRadioButton.setSelected(true);
            applyDiffValue.setText(Double.toString(this.data.getValue()));
        }
        // setSelected fires no action events, so the fields' enabled state is set explicitly here.
        updateControlsState();
        restrictEditor = false;
    }
    
    private void onDataChanged() {
        if (restrictEditor) return;

        // Account type.
        Object accTypeItem = payAccTypeCombo.getSelectedItem();
        // The blank first combo entry is not an AccType, so it is stored as account id 0.
        int accType = (accTypeItem instanceof AccType ? ((AccType) accTypeItem).getId() : 0);
        data.setAccType(accType);
        // ---------------------<  TARGET_TYPE  >---------------------
        // Target type.
        if (setTargetEventEmpButton.isSelected()) {
            data.setTargetType(CondActionSetPayAccValue.TargetType.EVENT_EMP);
        } else if (setTargetCustomEmpButton.isSelected()) {
            data.setTargetType(CondActionSetPayAccValue.TargetType.CUSTOM_EMP);
        }
        // Action.
        if (setRadioButton.isSelected()) {
            double value = 0;
            // Empty or unparsable text, such as "" or "1,5" or a lone "-" while typing, is logged
            // and stored as 0.
            try {value = Double.parseDouble(setValue.getText());} catch (Exception e) { Common.logException(e); }
            data.setActionType(CondActionSetPayAccValue.ActionType.SET_FIXED);
            data.setValue(value);
        } else if (applyDiffRadioButton.isSelected()) {
            double value = 0;
            try {value = Double.parseDouble(applyDiffValue.getText());} catch (Exception e) { Common.logException(e); }
            data.setActionType(CondActionSetPayAccValue.ActionType.APPLY_DELTA);
            data.setValue(value);
        }
        
        notifyListeners();
    }

    //--------------------------------------------------------------------------------------------
    // Implementation.
    
    /** Invokes {@link #onDataChanged()}. */
    private ActionListener actionListener = (evt)-> {
        onDataChanged();
        updateControlsState();
    };

    /** Invokes {@link #onDataChanged()}. */
    private DocumentListener documentListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) { onDataChanged(); }
        @Override
        public void removeUpdate(DocumentEvent e) { onDataChanged(); }
        @Override
        public void changedUpdate(DocumentEvent e) { }
    };
    
    /** Sets enable state of child controls depends from selected action. */
    private void updateControlsState() {
        // Select action - set or diff.
        if (setRadioButton.isSelected()) {
            setValue.setEnabled(true);
            applyDiffValue.setEnabled(false);
        } else if (applyDiffRadioButton.isSelected()) {
            setValue.setEnabled(false);
            applyDiffValue.setEnabled(true);
        }
    }

    /** Fill pay account types into FilterableComboBox. */
    private void fillPayAccTypeCombo() {
        payAccTypeCombo.removeAllItems();
        // The blank entry lets the user choose no account, which onDataChanged stores as 0.
        payAccTypeCombo.addItem("");
        AccTypesDataHolder dh = Database.getAccTypesDataHolder();
        // Account types are added in the holder's index order.
        for(int i = 0; i < dh.getCount(); i++) {
            payAccTypeCombo.addItem(dh.getItem(i));
        }
    }

}
