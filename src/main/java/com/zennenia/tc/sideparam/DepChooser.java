/*
 * Swing panel that shows one department as a read-only path, with a "..." button that opens
 * PersonalSelectionFrame3 to pick a department and an "X" button that resets the choice to -1.
 * Both buttons store the id through setDep and then call notifyNotifierListeners, so listeners are
 * told only about user actions, never about direct setDep or setMult calls. setMult puts the panel
 * into a blank state with a null id, and setEditable switches both buttons at once.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DepChooser extends JPanel implements Notifier {
    
    JTextField field;
    JButton chooseButton;
    JButton clearButton;

    /**
     * Stays null until setDep is first called and again after setMult; -1 means no department, set
     * by the clear button.
     */
    Integer depId;
    
    public DepChooser() {
        init();
    }
    
    private void init() {
        setLayout( new BorderLayout() );
        field = new TextFieldWithContextMenu();
        field.setEditable(false);
        add(field, BorderLayout.CENTER );

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout( new BorderLayout() );
        add(buttonsPanel, BorderLayout.EAST);
        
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
        
        // Must run after both buttons are created, because setEditable dereferences them.
        setEditable(true);

    }
    
    private void onClearClick() {
        // Passing -1 makes setDep disable the clear button until a real department is picked.
        setDep( -1 );
        notifyNotifierListeners();
    }
    
    private void onChooseClick() {
        PersonalSelectionFrame3 targetChooser = new PersonalSelectionFrame3(MainWindow.get());
        targetChooser.setTitle(chooseButton.getToolTipText());
        // Employees are disallowed in the dialog, so the single result is meant to be a department
        // id.
        targetChooser.setAllowEmps(false);
        // If execute returns false, the method ends without changing the value or notifying
        // anyone.
        if (!targetChooser.execute())
            return;
        int targetDepId = targetChooser.getSingleResult();
        // A negative result is ignored and the current department stays as it was.
        if ( targetDepId<0 )
            return;
        setDep( targetDepId );
        notifyNotifierListeners();
    }
    
    public void setEditable(boolean bEditable)
    {
        chooseButton.setEnabled(bEditable);
        clearButton.setVisible(bEditable);
    }
    
    public void setDep(int id) {
        depId = id;
        String path = Database.getPersonalDataHolder().getPathForDep(id);
        field.setText(path);
        // The tooltip is reset first, so the placeholder text from common.noInBrackets leaves no
        // tooltip and only a real path gets one.
        field.setToolTipText(null);
        if (!Common.getStr("common.noInBrackets").equals(path))
            field.setToolTipText(path);
        // The clear button is enabled only for a real id; for example, setDep(-1) disables it.
        clearButton.setEnabled(id != -1);
    }
    
    public Integer getDep() {
        return depId;
    }
    
    /**
     * Stands for no single department: the id becomes null and the text blank, while clear stays
     * enabled so the user can reset the value to -1.
     */
    public void setMult() {
        depId = null;
        field.setText("");
        clearButton.setEnabled(true);
    }
}
