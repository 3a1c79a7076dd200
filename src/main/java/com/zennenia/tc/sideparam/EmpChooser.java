/*
 * Swing panel that holds one employee: a read-only text field, a "..." button that opens
 * PersonalSelectionFrame3 limited to employees, and an "X" button that sets the id to -1. setEmp
 * resolves the id through the personal data holder and shows the parent department path joined to
 * the employee name. User actions call notifyNotifierListeners after updating the value, while
 * setEmp and setMult called directly do not notify. setMult clears the id to null and blanks the
 * text.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EmpChooser extends JPanel implements Notifier {
    JTextField field;
    JButton chooseButton;
    JButton clearButton;

    /**
     * Null until setEmp or after setMult; -1 after clearing, otherwise the last id passed to
     * setEmp.
     */
    Integer empId;
    
    /**
     * Unlike DepChooser, the constructor never calls setEditable, so both buttons start in their
     * default enabled and visible state. The tooltip texts reuse the DepChooser resource keys.
     */
    public EmpChooser() {
        this.setLayout(new BorderLayout());
        
        field = new TextFieldWithContextMenu();
        field.setEditable(false);
        this.add(field, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout( new BorderLayout() );
        this.add(buttonsPanel, BorderLayout.EAST);
        
        chooseButton = new JButton( "..." );
        chooseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onChooseClick();
            }
        });
        
        buttonsPanel.add(chooseButton,BorderLayout.WEST);
        
        chooseButton.setFocusPainted(false);
        chooseButton.setToolTipText( Common.getStr("DepChooser.ChooseRef" ));
        
        clearButton = new JButton( "X" );
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onClearClick();
            }
        });
        
        buttonsPanel.add(clearButton,BorderLayout.EAST);
        
        clearButton.setFocusPainted(false);
        clearButton.setToolTipText( Common.getStr("DepChooser.ClearRef" ));
        
    }
    
    private void onClearClick() {
        setEmp( -1 );
        notifyNotifierListeners();
    }
    
    private void onChooseClick() {
        PersonalSelectionFrame3 targetChooser = new PersonalSelectionFrame3(MainWindow.get());
        targetChooser.setTitle(chooseButton.getToolTipText());
        // Employees are allowed, departments are not selectable, and setShowEmptyDeps(false) is
        // passed so departments with no employees are not meant to be listed.
        targetChooser.setAllowEmps(true);
        targetChooser.setAllowDeps(false);
        targetChooser.setShowEmptyDeps(false);
        
        if (!targetChooser.execute())
            return;
        int targetEmpId = targetChooser.getSingleResult();
        // A negative result from getSingleResult is ignored and the current employee is kept.
        if ( targetEmpId<0 )
            return;
        setEmp( targetEmpId );
        notifyNotifierListeners();
    }
    
    public void setEditable(boolean bEditable)
    {
        chooseButton.setEnabled(bEditable);
        clearButton.setVisible(bEditable);
    }
    
    public void setEmp(int id) {
        // The id is stored before it is checked, so an unknown or non-employee id is still kept in
        // empId even though the field shows the placeholder.
        empId = id;
        String path;
        
        // Placeholder, no tooltip and a disabled clear button are set first, so each early return
        // below leaves the panel in that state.
        field.setText(Common.getStr("common.noInBrackets"));
        field.setToolTipText(null);
        clearButton.setEnabled(false);
        
        if ( id==-1 )
            return;

        PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(id);
        // A missing item or one that is not an employee stops here with the placeholder still
        // shown.
        if ( xPDI==null || !xPDI.isEmp() ) {
            return;
        }
        
        // A parentId of 0 means no department prefix. For example, if the parent path is "A / B"
        // and the name is "N", the text is "A / B / N"; with parentId 0 it is just "N".
        path = xPDI.parentId!=0 
                ? Database.getPersonalDataHolder().getPathForDep(xPDI.parentId) + " / "
                : ""
                ;
        field.setText(path + xPDI.name);
        field.setToolTipText(path + xPDI.name);
        clearButton.setEnabled(true);
    }
    
    public Integer getEmp() {
        return empId;
    }
    
    /**
     * Blank text with a null id; clear stays enabled so the user can still reset the value to -1.
     */
    public void setMult() {
        empId = null;
        field.setText("");
        clearButton.setEnabled(true);
    }
    
    /**
     * deriveFont keeps each component's font family and style and changes only its size.
     */
    public void setFontSize(float fontSize) {
        field.setFont(field.getFont().deriveFont(fontSize));
        chooseButton.setFont(chooseButton.getFont().deriveFont(fontSize));
        clearButton.setFont(clearButton.getFont().deriveFont(fontSize));
    }
}
