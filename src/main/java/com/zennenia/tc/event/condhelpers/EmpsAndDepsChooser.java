/*
 * Lets the user pick employees and departments through two dialogs and keeps their IDs in two
 * separate sets, showing only each set's size in a read-only field. Each button opens its chooser
 * preloaded with the current set. The set is replaced only when the dialog returns true, and then
 * the count is updated and listeners are notified. setEmpsDepsIDs and getEmpsDepsIDs move both
 * sets in and out as one mixed list, relying on the personal data holder's isEmp to tell employees
 * from departments.
 */
package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalChooserDialogWithCheckboxes;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class EmpsAndDepsChooser extends JPanel implements Notifier
{
    private JTextField empsField;
    private JButton empsButton;

    private JTextField depsField;
    private JButton depsButton;

    /**
     * Used only to look up each selected employee's tree path when the employee dialog is
     * preloaded.
     */
    PersonalDataFiltered filtered=new PersonalDataFiltered();
    private Set<Integer> selectedEmpIdSet=new HashSet<Integer>();
    private Set<Integer> selectedDepIdSet=new HashSet<Integer>();

    public EmpsAndDepsChooser()
    {
        setLayout(new GridBagLayout());

        JLabel lbLabel1=new JLabel(Common.getStr("EmpsAndDepsChooser.Employees")+" ");
        // All six components share row 0: label, field and button for employees in columns 0 to 2,
        // then the same three for departments in columns 3 to 5.
        add(lbLabel1,new GridBagConstraints(0,0,1,1,1.0D,0.0D,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,0,0,0),0,0));

        empsField=new TextFieldWithContextMenu();
        empsField.setEditable(false);
        add(empsField,new GridBagConstraints(1,0,1,1,1.0D,0.0D,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
        empsField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        empsButton=new JButton("...");
        add(empsButton,new GridBagConstraints(2,0,1,1,1.0D,0.0D,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
        empsButton.setFocusPainted(false);
        empsButton.addActionListener(e->
        {
            PersonalChooserFrame2 xPersonalChooser=new PersonalChooserFrame2(MainWindow.get());
            // preselect the employees together with their parent departments
            HashSet<Integer> xTempEmpsIDsSetWithParents=new HashSet<>();
            // The dialog receives the employees plus every item on their tree paths; an employee
            // whose tree path comes back null is passed on its own.
            xTempEmpsIDsSetWithParents.addAll(selectedEmpIdSet);
            for(int id:selectedEmpIdSet)
            {
                PersonalDataItem pers[];
                if((pers=filtered.getTreePath(id))!=null)
                    for(PersonalDataItem xPer:pers)
                        xTempEmpsIDsSetWithParents.add(xPer.id);
            }
            xPersonalChooser.setSet(xTempEmpsIDsSetWithParents);
            if(xPersonalChooser.execute()==true)
            {
                // The dialog's result may include non-employees, and only IDs the holder reports
                // as employees are kept, so a result of 3 employees and 1 department shows 3.
                selectedEmpIdSet=new HashSet<Integer>();
                Set<Integer> xSelectedIdSet=xPersonalChooser.getSet();
                for(int id:xSelectedIdSet)
                    if(Database.getPersonalDataHolder().getById(id).isEmp()==true)
                        selectedEmpIdSet.add(id);
                empsField.setText(Integer.toString(selectedEmpIdSet.size()));
                notifyNotifierListeners();
            }
        });

        JLabel localDepsLabel=new JLabel(Common.getStr("EmpsAndDepsChooser.Departments")+" ");
        add(localDepsLabel,new GridBagConstraints(3,0,1,1,1.0D,0.0D,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
        localDepsLabel.setHorizontalAlignment(SwingConstants.TRAILING);

        depsField=new TextFieldWithContextMenu();
        depsField.setEditable(false);
        add(depsField,new GridBagConstraints(4,0,1,1,1.0D,0.0D,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
        depsField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        depsButton=new JButton("...");
        add(depsButton,new GridBagConstraints(5,0,1,1,1.0D,0.0D,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
        depsButton.setFocusPainted(false);
        depsButton.addActionListener(e->
        {
            PersonalChooserDialogWithCheckboxes xDepartmentsChooser=new PersonalChooserDialogWithCheckboxes(MainWindow.get(),true);
            xDepartmentsChooser.setSet(selectedDepIdSet);
            if(xDepartmentsChooser.execute()==true)
            {
                // Unlike the employee path, this result is taken as it is, without filtering by
                // type.
                selectedDepIdSet=xDepartmentsChooser.getResult();
                depsField.setText(Integer.toString(selectedDepIdSet.size()));
                notifyNotifierListeners();
            }
        });
    }

    /**
     * Adds to the current sets rather than replacing them, and notifies no listeners. IDs the
     * holder does not know are dropped, and repeats collapse in the sets, so [5, 5, 9] with
     * employee 5 and department 9 shows 1 and 1.
     */
    public void setEmpsDepsIDs(Vector<Integer> xEmpsDepsIDs)
    {
        for(int iID:xEmpsDepsIDs)
        {
            PersonalDataItem xPersItem=Database.getPersonalDataHolder().getById(iID);
            if(xPersItem!=null)
                if(xPersItem.isEmp()==true)
                    selectedEmpIdSet.add(iID);
                else
                    selectedDepIdSet.add(iID);
        }
        empsField.setText(Integer.toString(selectedEmpIdSet.size()));
        depsField.setText(Integer.toString(selectedDepIdSet.size()));
    }

    /**
     * Employees come first and then departments, each in its hash set's iteration order; an empty
     * selection gives an empty vector.
     */
    public Vector<Integer> getEmpsDepsIDs()
    {
        Vector<Integer> xEmpsDepsIDs=new Vector<Integer>();
        for(int iEmpID:selectedEmpIdSet)
            xEmpsDepsIDs.add(iEmpID);
        for(int iDepID:selectedDepIdSet)
            xEmpsDepsIDs.add(iDepID);
        return xEmpsDepsIDs;
    }

    public void setEmpsButtonToolTipText(String toolTipText)
    {
        empsButton.setToolTipText(toolTipText);
    }

    public void setDepsButtonToolTipText(String toolTipText)
    {
        depsButton.setToolTipText(toolTipText);
    }
}
