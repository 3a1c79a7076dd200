/*
 * Form for one Role, made of a name field, a role-type combo, an employee chooser and three
 * permission checkboxes. Every edit ends in notifyNotifierListeners, through shared action and
 * document listeners or the chooser's own notifier. setDataImplementation copies a Role into the
 * widgets. getData builds a new Role from them and treats the inherited data as the original: it
 * carries over id and isNewlyCreated and sets isModified by equality. Choosing the department-head
 * type hides and disables the employee chooser.
 */
package com.zennenia.tc.param.appl.roles;

import com.zennenia.tc.Common;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.guestappl.GuestApplDataHolder.Role;
import com.zennenia.tc.guestappl.GuestApplDataHolder.RoleType;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class RoleEditor extends SwingPanelDataEditor<Role> {
    private final JTextField roleNameField;
    private final FilterableComboBox roleTypeCombo;
    private final EmpsChoosePanel roleEmployeesChoosePanel;
    private final JCheckBox roleCanEditRulesCheck;
    private final JCheckBox roleCanMoveBackCheck;
    private final JCheckBox roleCanEditApplPeriod;


    public RoleEditor() {
        setLayout(new GridBagLayout());
        // Shared listeners: any checkbox click or name-text change is forwarded to this editor's
        // own notifier listeners.
        ActionListener panelAL = e -> notifyNotifierListeners();
        DocumentListener panelDL = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());

        JLabel roleNameLabel = new JLabel(Common.getStr("HwTab.ParamPanel.Acs.Name"));
        roleNameField = new TextFieldWithContextMenu();
        roleNameField.getDocument().addDocumentListener(panelDL);
        add(roleNameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(roleNameField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        JLabel roleTypeLabel = new JLabel(Common.getStr("ApplEditTab.Roles.Type"));
        // The anonymous subclass shows a tooltip only while DEP_HEAD is selected and returns null
        // otherwise; the null check on roleTypeCombo covers calls made before the field is
        // assigned.
        roleTypeCombo = new FilterableComboBox() {
            @Override
            public String getToolTipText() {
                if (roleTypeCombo != null && roleTypeCombo.getSelectedItem() != null &&
                        roleTypeCombo.getSelectedItem().equals(GuestApplDataHolder.RoleType.DEP_HEAD)) {
                    return Common.getStr("ApplEditTab.Roles.Type.DEP_HEAD.tooltext");
                }
                return null;
            }
        };
        roleTypeCombo.addItem(GuestApplDataHolder.RoleType.ID_SET);
        roleTypeCombo.addItem(GuestApplDataHolder.RoleType.DEP_HEAD);
        roleTypeCombo.setToolTipText(""); // Необходимо добавить что бы работал getToolTipText()
        // This listener uses roleEmployeesChoosePanel, which is assigned further down, so it must
        // not fire before that assignment.
        roleTypeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RoleType roleTypeSelected = (RoleType) roleTypeCombo.getSelectedItem();
                // Matches the selected type's text against the localized DEP_HEAD label; when
                // nothing is selected, it counts as not department head.
                boolean isDepHead =  (roleTypeSelected != null && (roleTypeSelected.toString().equals(
                        Common.getStr("ApplEditTab.Roles.Type.DEP_HEAD"))));
                roleEmployeesChoosePanel.setVisible(!isDepHead); // при выборе ролевого типа начальники скрываем панель выбора сотрудников
                roleEmployeesChoosePanel.setEnabled(!isDepHead);
                notifyNotifierListeners();
            }
        });
        add(roleTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(roleTypeCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        roleEmployeesChoosePanel = new EmpsChoosePanel();
        // The chooser is limited to operators and starts with a null set, which getData treats as
        // no employees.
        roleEmployeesChoosePanel.keepOnlyOperators(true);
        roleEmployeesChoosePanel.setSet(null);
        roleEmployeesChoosePanel.addNotifierListener(this::notifyNotifierListeners);
        add(roleEmployeesChoosePanel, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        roleCanEditRulesCheck = new JCheckBox(Common.getStr("ApplEditTab.Role.CanEditRules"));
        roleCanEditRulesCheck.addActionListener(panelAL);
        add(roleCanEditRulesCheck, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        roleCanMoveBackCheck = new JCheckBox(Common.getStr("ApplEditTab.Role.CanMoveBack"));
        roleCanMoveBackCheck.addActionListener(panelAL);
        add(roleCanMoveBackCheck, new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        roleCanEditApplPeriod = new JCheckBox(Common.getStr("ApplEditTab.Role.CanEditApplPeriod"));
        roleCanEditApplPeriod.addActionListener(panelAL);
        add(roleCanEditApplPeriod, new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    }

    @Override
    public void setDataImplementation(Role role) {
        this.roleNameField.setText(role.name);
        this.roleTypeCombo.setSelectedItem(role.roleType);
        // Copying into a new HashSet means chooser edits to that set cannot reach role.empsList;
        // duplicate entries collapse into one.
        this.roleEmployeesChoosePanel.setSet(new HashSet<>(role.empsList));
        this.roleCanEditRulesCheck.setSelected(role.isCanEditRules);
        this.roleCanMoveBackCheck.setSelected(role.isCanMoveBack);
        this.roleCanEditApplPeriod.setSelected(role.isCanEditApplPeriod);
    }

    @Override
    public Role getData() {
        Role role = new Role();
        role.name = this.roleNameField.getText();
        role.roleType = (RoleType) this.roleTypeCombo.getSelectedItem();
        // A null set leaves empsList exactly as new Role() created it.
        if (this.roleEmployeesChoosePanel.getSet() != null) {
            role.empsList.addAll(this.roleEmployeesChoosePanel.getSet());
        }
        role.isCanEditRules = this.roleCanEditRulesCheck.isSelected();
        role.isCanMoveBack = this.roleCanMoveBackCheck.isSelected();
        role.isCanEditApplPeriod = this.roleCanEditApplPeriod.isSelected();
        // With no original (data is null), the role counts as new and modified. Otherwise it
        // inherits the original's id and isNewlyCreated, and it is marked modified only when
        // equals finds a difference.
        if (data == null) {
            role.isNewlyCreated = true;
            role.isModified = true;
        } else {
            // The id is copied before the equals check, so the comparison sees the original's id.
            role.id = data.id;
            role.isNewlyCreated = data.isNewlyCreated;
            role.isModified = !role.equals(data);
        }
        return role;
    }
}
