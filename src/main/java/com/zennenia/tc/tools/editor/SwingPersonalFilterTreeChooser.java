/*
 * Editor for a PersonalFilterTreeSelectionData value, shown only as a Select button. The button
 * opens PersonalChooserFilterTreeDialog, seeded with the current selection object, and notifies
 * listeners when execute returns true. newData is never swapped after the dialog closes, so
 * getData returns the same object passed to setSelectionData.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.personal.filtertree.PersonalChooserFilterTreeDialog;
import com.zennenia.tc.personal.filtertree.PersonalFilterTreeSelectionData;

import java.awt.BorderLayout;

import javax.swing.JButton;

public class SwingPersonalFilterTreeChooser extends SwingPanelDataEditor<PersonalFilterTreeSelectionData> {
    private final JButton selectButton = new JButton(Common.getStr("Common.Select"));
    /**
     * Starts as an empty selection object, so getData never returns null unless null is set.
     */
    private PersonalFilterTreeSelectionData newData = new PersonalFilterTreeSelectionData();
 
    public SwingPersonalFilterTreeChooser() {        
        setLayout(new BorderLayout());
        selectButton.addActionListener(e -> {
            onSelect();
        });
        
        add(selectButton, BorderLayout.EAST);
    }
    
    public void onSelect() {
        PersonalChooserFilterTreeDialog chooser = new PersonalChooserFilterTreeDialog(MainWindow.get(), true);
        chooser.setTitle(Common.getStr("CondEditor.SelectEmpSet.Title"));
        chooser.setSelectionData(newData);
        if(chooser.execute()) {
            notifyNotifierListeners();
        }
    }
    
    @Override
    public void setDataImplementation(PersonalFilterTreeSelectionData data) {
        // Stores the reference itself; later dialog runs are seeded with this same object.
        this.newData = data;
    }

    @Override
    public PersonalFilterTreeSelectionData getData() {
        return newData;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        selectButton.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return selectButton.isEnabled();
    }
}
