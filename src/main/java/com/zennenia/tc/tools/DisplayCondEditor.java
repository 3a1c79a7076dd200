/*
 * Edits a DisplayCond in a dialog. execute builds the dialog for a frame or dialog owner, creates
 * the controls in init, copies the rule into them with itemToControls, and shows it. OK writes the
 * controls back into the same DisplayCond object with controlsToItem; Cancel leaves that object
 * untouched. Two radio buttons choose between always showing and a condition, and the condition
 * controls are disabled in the first case. The combo box picks the comparison and hides the
 * search-for field for types that ignore it. Each "..." button picks a variable through
 * CondVarDialog and inserts it into its field.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.event.vars.CondVarDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class DisplayCondEditor extends TCDialog {

    /**
     * This is the rule being edited. It is changed in place, and only when OK is pressed.
     */
    private DisplayCond displayCond = null;
    /**
     * The variables offered by both "..." buttons are passed through to CondVarDialog as given.
     */
    private Vector<CondVar> condVars = null;
    
    private JRadioButton displayAlwaysButton;
    private JRadioButton displayCondButton;
    private RestrictedField whereField;
    private JButton whereVarButton;
    private FilterableComboBox howCombo;
    private RestrictedField forField;
    private JButton forVarButton;
    private JButton okButton;
    private JButton cancelButton;
    
    /**
     * Set only by onOkButtonClick; execute returns it.
     */
    private boolean ok = false;
    
    private DisplayCondEditor(JDialog owner) {
        super(owner, Common.getStr("DisplayCondEditor.title"));
    }

    private DisplayCondEditor(JFrame owner) {
        super(owner, Common.getStr("DisplayCondEditor.title"));
    }
    
    /**
     * Places every control with absolute bounds on a null layout. One row holds the condition
     * (where field, combo, for field) and one holds the buttons, while y moves down row by row.
     */
    private void init() {

        setSize(690, 170);
        center();
        setLayout(null);

        int y = 5;
        
        JLabel titleLabel = new JLabel(Common.getStr("DisplayCondEditor.showWhen"));
        add(titleLabel);
        titleLabel.setBounds(10, y, 400, 20);
        y+=20;
        
        displayAlwaysButton = new JRadioButton(Common.getStr("DisplayCondEditor.always"));
        add(displayAlwaysButton);
        displayAlwaysButton.setBounds(10, y, 400, 20);
        y+=20;

        displayCondButton = new JRadioButton(Common.getStr("DisplayCondEditor.cond"));
        add(displayCondButton);
        displayCondButton.setBounds(10, y, 400, 20);
        y+=20;

        // Holds the left-hand value of the comparison.
        whereField = new RestrictedField(1000);
        add(whereField);
        whereField.setBounds(30, y, 200, 20);
        
        whereVarButton = new JButton("...");
        add(whereVarButton);
        whereVarButton.setBounds(230, y, 30, 20);
        whereVarButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onWhereVarButtonClick();
            }
        });
                
        // Lists every type except NEVER and ALWAYS. ALWAYS is chosen with a radio button, and
        // NEVER has no control in this dialog.
        howCombo = new FilterableComboBox();
        howCombo.addItem(DisplayCond.DisplayCondType.IF_EQUALS);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_NOT_EQUAL);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_CONTAINS);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_NOT_CONTAIN);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_EMPTY);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_NOT_EMPTY);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_LT);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_LE);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_GT);
        howCombo.addItem(DisplayCond.DisplayCondType.IF_GE);
        add(howCombo);
        howCombo.setBounds(270, y, 160, 20);
        // Changing the comparison shows or hides the search-for field.
        howCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                updateForFieldVisibility();
            }
        });
        
        forField = new RestrictedField(1000);
        add(forField);
        forField.setBounds(440, y, 200, 20);

        forVarButton = new JButton("...");
        add(forVarButton);
        forVarButton.setBounds(640, y, 30, 20);
        forVarButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onForVarButtonClick();
            }
        });

        y+=30;
        
        okButton = new JButton(Common.getStr("Common.ok"));
        add(okButton);
        okButton.setBounds(350, y, 150, 30);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onOkButtonClick();
            }
        });
        
        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton);
        cancelButton.setBounds(520, y, 150, 30);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onCancelButtonClick();
            }
        });

        // The group makes the two radio buttons mutually exclusive, and both share one listener
        // that refreshes which controls can be edited.
        ButtonGroup bg = new ButtonGroup();
        bg.add(displayAlwaysButton);
        bg.add(displayCondButton);
        
        ActionListener xRadioButtonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onRadioButtonChanged();
            }
        };
        
        displayAlwaysButton.addActionListener(xRadioButtonListener);
        displayCondButton.addActionListener(xRadioButtonListener);
    }
    
    /**
     * Returns false without showing anything when owner is neither a JFrame nor a JDialog. init
     * has to run before itemToControls, because itemToControls writes into the controls init
     * creates. The result is read after setVisible returns, and it is true only if OK was pressed.
     */
    public static boolean execute(Window owner, DisplayCond displayCond, Vector<CondVar> condVars) {

        DisplayCondEditor instance;

        if (owner instanceof JFrame) {
            instance = new DisplayCondEditor((JFrame)owner);
        } else if (owner instanceof JDialog) {
            instance = new DisplayCondEditor((JDialog)owner);
        } else {
            return false;
        }

        instance.init();
        instance.displayCond = displayCond;
        instance.condVars = condVars;
        instance.itemToControls();
        instance.setVisible(true);

        return instance.ok;
    }
    
    /**
     * For an ALWAYS rule the combo keeps its current selection, and both texts are still loaded so
     * they are not lost. The last two calls bring editability and field visibility in line with
     * the loaded state.
     */
    private void itemToControls() {
        
        DisplayCond.DisplayCondType condType = displayCond.getDisplayCondType();
        if (condType == DisplayCond.DisplayCondType.ALWAYS) {
            displayAlwaysButton.setSelected(true);
        } else {
            displayCondButton.setSelected(true);
            howCombo.setSelectedItem(condType);
        }

        whereField.setText(displayCond.getCondSearchWhere());
        forField.setText(displayCond.getCondSearchFor());
        
        onRadioButtonChanged();
        updateForFieldVisibility();
    }

    private void controlsToItem() {

        // With Always selected the type is stored as ALWAYS, but the texts are still saved, so
        // switching back to a condition later finds them again.
        if (displayAlwaysButton.isSelected()) {
            displayCond.setDisplayCondType(DisplayCond.DisplayCondType.ALWAYS);
        } else {
            displayCond.setDisplayCondType((DisplayCond.DisplayCondType)howCombo.getSelectedItem());
        }
        
        displayCond.setCondSearchWhere(whereField.getText());
        displayCond.setCondSearchFor(forField.getText());
    }

    private void onRadioButtonChanged() {
        boolean enabled = displayCondButton.isSelected();
        whereField.setEditable(enabled);
        whereVarButton.setEnabled(enabled);
        howCombo.setEnabled(enabled);
        forField.setEditable(enabled);
        forVarButton.setEnabled(enabled);
    }
    
    /**
     * Inserts the chosen variable name, wrapped in percent signs, at the caret. A null from the
     * dialog means nothing was picked, and the field is left alone.
     */
    private void onWhereVarButtonClick() {
        
        String sVar = CondVarDialog.execute(DisplayCondEditor.this, condVars);
        if (sVar == null) {
            return;
        }
        
        int offset = whereField.getCaretPosition();
        
        try {
            whereField.getDocument().insertString(offset, "%" + sVar + "%", null);
        } catch (Exception xE) {
            // If inserting at the caret fails, the variable is appended to the end of the text
            // instead.
            whereField.setText(whereField.getText() + "%" + sVar + "%");
        }
    }

    /**
     * Works like onWhereVarButtonClick, but for the search-for field.
     */
    private void onForVarButtonClick() {
        
        String sVar = CondVarDialog.execute(DisplayCondEditor.this, condVars);
        if (sVar == null) {
            return;
        }
        
        int offset = forField.getCaretPosition();
        
        try {
            forField.getDocument().insertString(offset, "%" + sVar + "%", null);
        } catch (Exception xE) {
            forField.setText(forField.getText() + "%" + sVar + "%");
        }
    }

    /**
     * IF_EMPTY and IF_NOT_EMPTY test only the where value, so the search-for field and its button
     * are hidden for those two.
     */
    private void updateForFieldVisibility() {
        DisplayCond.DisplayCondType type = (DisplayCond.DisplayCondType)howCombo.getSelectedItem();
        boolean visible = type == DisplayCond.DisplayCondType.IF_CONTAINS || type == DisplayCond.DisplayCondType.IF_NOT_CONTAIN || type == DisplayCond.DisplayCondType.IF_EQUALS || type == DisplayCond.DisplayCondType.IF_NOT_EQUAL ||
            type == DisplayCond.DisplayCondType.IF_LT || type == DisplayCond.DisplayCondType.IF_LE ||
            type == DisplayCond.DisplayCondType.IF_GT || type == DisplayCond.DisplayCondType.IF_GE;
        forField.setVisible(visible);
        forVarButton.setVisible(visible);
    }

    /**
     * Copies the control values into the rule before closing so the caller sees the edits.
     */
    private void onOkButtonClick() {
        controlsToItem();
        ok = true;
        dispose();
    }

    private void onCancelButtonClick() {
        dispose();
    }
}
