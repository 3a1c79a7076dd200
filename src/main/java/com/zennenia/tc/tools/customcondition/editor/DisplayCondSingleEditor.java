/*
 * Edits a single DisplayCond as one row: a where field with a variable button, a comparison combo,
 * a for field with its own variable button, and a delete button. The combo selection drives
 * updateControlsState, which shows the for pair only for types that compare against a second
 * value. setData copies a DisplayCond into the controls, and getData builds a new one from their
 * contents. The delete button's handler, and its disabled state for a lone row, come from
 * DisplayCondGroupEditor.
 */
package com.zennenia.tc.tools.customcondition.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.DisplayCond.DisplayCondType;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;

public class DisplayCondSingleEditor extends SwingPanelDataEditor<DisplayCond> {

    /**
     * The ten selectable types; ALWAYS and NEVER are absent, so they can be loaded but cannot be
     * picked here.
     */
    public static final Object[] howComboModel = {
        DisplayCondType.IF_EQUALS,
        DisplayCondType.IF_NOT_EQUAL,
        DisplayCondType.IF_CONTAINS,
        DisplayCondType.IF_NOT_CONTAIN,
        DisplayCondType.IF_EMPTY,
        DisplayCondType.IF_NOT_EMPTY,
        DisplayCondType.IF_LT,
        DisplayCondType.IF_LE,
        DisplayCondType.IF_GT,
        DisplayCondType.IF_GE
    };

    private final List<CondVar> condVars;

    final RestrictedField whereField;
    final JButton whereVarButton;

    final FilterableComboBox howCombo;

    final RestrictedField forField;
    final JButton forVarButton;
    
    final JButton deleteButton;
    
    public DisplayCondSingleEditor(List<CondVar> condVars) {
        
        this.condVars = condVars == null ? Collections.emptyList() : condVars;
        
        // layout
        setLayout(new GridBagLayout());
        
        // custom components
        whereField = new RestrictedField(1000);
        whereField.setPreferredSize(new Dimension(200, 20));

        whereVarButton = new JButton("...");
        whereVarButton.setPreferredSize(new Dimension(20, 20));
        // Each variable button writes into its own field, passed through the lambda.
        whereVarButton.addActionListener(xEvent -> onVarButtonClick(whereField));

        howCombo = new FilterableComboBox(howComboModel);
        howCombo.setPreferredSize( new Dimension(100, 20) );
        // Re-checks the for pair's visibility on every selection change.
        howCombo.addActionListener(xEvent -> updateControlsState());

        forField = new RestrictedField(1000);
        forField.setPreferredSize(new Dimension(200, 20));

        
        forVarButton = new JButton("...");
        forVarButton.setPreferredSize(new Dimension(20, 20));
        forVarButton.addActionListener(xEvent -> onVarButtonClick(forField));
        
        deleteButton = new JButton(Common.getStr("Common.remove"));
 
        layoutComponents();
        updateControlsState();

    }
    
    /**
     * Spare width is split by weight: whereField 1, howCombo 0.5, forField 1 and the buttons 0, so
     * 100 extra px give 40, 20 and 40.
     */
    private void layoutComponents() {

        // Where: [field], []
        this.add(whereField, new GridBagConstraints(
                0, 0,
                1, 1,
                1d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0
        ));
        this.add(whereVarButton, new GridBagConstraints(
                1, 0,
                1, 1,
                0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0),
                0, 0
        ));

        // How: [combo]
        this.add(howCombo, new GridBagConstraints(
                2, 0,
                1, 1,
                0.5d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0),
                0, 0
        ));

        // For: [field], []
        this.add(forField, new GridBagConstraints(
                3, 0,
                1, 1,
                1d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0),
                0, 0
        ));
        this.add(forVarButton, new GridBagConstraints(
                4, 0,
                1, 1,
                0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0),
                0, 0
        ));
        
        // remove: [delete button]
        this.add(deleteButton, new GridBagConstraints(
                5, 0,
                1, 1,
                0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0),
                5, 0
        ));
        
    }
    /**
     * Opens the variable dialog over the main window with a Vector copy of condVars; a null result
     * means the dialog was cancelled and leaves the field unchanged. Otherwise the name is wrapped
     * in percent signs and inserted at the caret: caret 4 in "abc def" with variable x gives "abc
     * %x%def".
     */
    private void onVarButtonClick(RestrictedField out){
        String sVar = CondVarDialog.execute(MainWindow.get(), new Vector<>(condVars));
        if(sVar==null) return;
        int offset = out.getCaretPosition();
        try{ out.getDocument().insertString(offset, "%"+sVar+"%", null); }
        catch (Exception xE){ out.setText( out.getText()+"%"+sVar+"%" ); }
    }
    /**
     * True for the eight comparison types and false for IF_EMPTY, IF_NOT_EMPTY and a null
     * selection; hiding the for pair does not clear its text.
     */
    private void updateControlsState(){
        DisplayCondType type = (DisplayCondType) howCombo.getSelectedItem();
        boolean b = type==DisplayCondType.IF_CONTAINS
                || type==DisplayCondType.IF_NOT_CONTAIN
                || type==DisplayCondType.IF_EQUALS
                || type==DisplayCondType.IF_NOT_EQUAL
                || type==DisplayCondType.IF_LT
                || type==DisplayCondType.IF_LE
                || type==DisplayCondType.IF_GT
                || type==DisplayCondType.IF_GE;
        forField.setVisible(b);
        forVarButton.setVisible(b);
    }
    @Override
    protected void setDataImplementation(DisplayCond data) {
        DisplayCondType condType = data.getDisplayCondType();
        // ALWAYS and NEVER are not in howComboModel, so they are not selected and the combo keeps
        // its previous choice.
        if(condType!=DisplayCondType.ALWAYS
                && condType!=DisplayCondType.NEVER ){
            howCombo.setSelectedItem(condType);
        }
        whereField.setText( data.getCondSearchWhere() );
        forField.setText( data.getCondSearchFor() );
        // Called explicitly so visibility matches the loaded data even when the selection did not
        // change.
        updateControlsState();
    }
    
    
    @Override
    public DisplayCond getData() throws IncompleteEntityException {
        
        DisplayCond cond = new DisplayCond();
        cond.setDisplayCondType( (DisplayCondType) howCombo.getSelectedItem() );
        cond.setCondSearchWhere( whereField.getText() );
        // Read even when the field is hidden, so an IF_EMPTY condition can still carry an earlier
        // search value.
        cond.setCondSearchFor( forField.getText() );
        return cond;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEditable(enabled);
        whereField.setEnabled(enabled);
        whereVarButton.setEnabled(enabled);
        howCombo.setEnabled(enabled);
        forField.setEnabled(enabled);
        forVarButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        // Restores the for pair's visibility; the group editor's updateControlsState then decides
        // this delete button's state for a lone row.
        updateControlsState();
    }
    
    /**
     * Recolours only the buttons and the combo; the two text fields keep their own background.
     */
    public void setColor(Color color) {
        super.setBackground(color);
        whereVarButton.setBackground(color);
        howCombo.setBackground(color);
        forVarButton.setBackground(color);
        deleteButton.setBackground(color);
    }
    
}
