/*
 * Shows a department path in a read-only text field. A "..." button opens a selection dialog, and
 * an "X" button clears the choice. Both buttons store the id through setDep and then notify
 * registered ChangeListeners. Calling setDep or setMult from outside changes the value without any
 * event. depId holds the chosen id, -1 after clearing, or null after setMult to mark a mixed
 * value.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.personal.PersonalSelectionFrame3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Строка выбора и очистки подразделения.
 */
public class DepChooser
    extends JPanel {
    
    // Визуальные компоненты
    JTextField                     field;
    JButton                        chooseButton;
    JButton                        clearButton;

    /**
     * The field's original border, kept so setEditable can switch between it and the black line
     * border.
     */
    private Border                 defauleBorder;
    private Border                 editableBorder;

    // Данные
    Vector<ChangeListener>         listeners;
    /**
     * Null before the first setDep and after setMult; getDep hands it back as is, so callers must
     * allow for null.
     */
    Integer                        depId;
    
    /**
     * Конструктор.
     */
    public DepChooser() {
        init();
    }

    private void init() {
        setLayout(new BorderLayout());
        
        listeners = new Vector<ChangeListener>();

        field = new JTextField();
        field.setEditable(false);
        add(field, BorderLayout.CENTER);
        defauleBorder = field.getBorder();
        editableBorder = new LineBorder(Color.BLACK);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());
        add(buttonsPanel, BorderLayout.EAST);

        chooseButton = new JButton("...");
        chooseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onChooseClick();
            }
        });
        buttonsPanel.add(chooseButton, BorderLayout.WEST);
        chooseButton.setFocusPainted(false);
        chooseButton.setToolTipText(Common.getStr("DepChooser.ChooseRef"));

        clearButton = new JButton("X");
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onClearClick();
            }
        });
        buttonsPanel.add(clearButton, BorderLayout.EAST);
        clearButton.setFocusPainted(false);
        clearButton.setToolTipText(Common.getStr("DepChooser.ClearRef"));
    }

    private void onClearClick() {
        // -1 stands for no department; setDep disables the clear button for it, so it cannot be
        // pressed twice in a row.
        setDep(-1);
        fireChanged();
    }

    private void onChooseClick() {
        PersonalSelectionFrame3 targetChooser = new PersonalSelectionFrame3(MainWindow.get());
        targetChooser.setTitle(chooseButton.getToolTipText());
        // The dialog is limited to departments: employees and pre-created entries are not offered.
        targetChooser.setAllowEmps(false);
        targetChooser.setAllowPreCreated(false);

        // A cancelled dialog or a negative result keeps the current value and fires no event.
        if(!targetChooser.execute())
            return;
        
        // Only a single selection is read from the dialog.
        int targetDepId = targetChooser.getSingleResult();
        if(targetDepId < 0)
            return;

        setDep(targetDepId);
        fireChanged();
    }

    public void setEditable(boolean editable) {
        field.setBorder(editable ? editableBorder : defauleBorder);
        chooseButton.setEnabled(editable);
        // In read-only mode the clear button disappears, while the choose button stays visible but
        // disabled.
        clearButton.setVisible(editable);
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    public void setDep(int departmentId) {
        depId = departmentId;
        // The field text always comes from the data holder's path for the id, including for -1
        // after clearing.
        String path = Database.getPersonalDataHolder().getPathForDep(departmentId);
        field.setText(path);
        // Example: setDep(-1) disables clearing, and setDep(12) enables it.
        clearButton.setEnabled(departmentId != -1);
    }

    public Integer getDep() {
        return depId;
    }

    public void setMult() {
        depId = null;
        field.setText("");
        // Clearing stays possible in mixed mode, so the user can replace the mixed value with -1
        // in one click.
        clearButton.setEnabled(true);
    }

    /**
     * Called only after the user acts in onClearClick or onChooseClick, never from setDep or
     * setMult.
     */
    private void fireChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for(ChangeListener l : listeners)
            l.stateChanged(event);
    }

}
