/*
 * Edits the attribute type of one LDAP sync parameter in the GET_PERSONAL_DATA direction, plus a
 * departments delimiter text field. The combo box runs on a list model supplied by
 * LdapGetDataDirectionModel. Any event from that list model writes the selected type into the
 * bound syncParam through the model, then fires the model's callback. setData binds a parameter
 * and selects its type. The delimiter row is visible only while the selected item equals
 * ColumnParamType.DEPARTMENT. The panel starts disabled, so the owner must call setEnabled(true)
 * before it can be edited.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class LdapGetDataDirectionPanel extends LdapAttributeSyncDirectionPanel {

    private static final String LABEL_PARAMETER_TYPE = Common.getStr("DBSyncParamEditTab.SqlQuery.Params.Type");
    private static final String LABEL_DEPTS_DELIMITER = Common.getStr("DBSyncParamEditTab.SqlQuery.Params.DepartmentsDelimiter");
    //Models
    private final LdapGetDataDirectionModel model;
    //UI
    private JPanel attributeMiscPanel;
    //UI - items
    private JComboBox<ColumnParam> attributeTypeCB;
    protected JTextField depDelimiterField;
    //Data
    private LdapSyncParam syncParam;

    public LdapGetDataDirectionPanel(LdapGetDataDirectionModel model) {
        super(LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA, model, new BorderLayout(5, 5));
        this.model = model;
        initPanel();
        // Every child component starts disabled and stays so until the owner calls
        // setEnabled(true).
        LdapPanelUtil.setEnabledToAllComponents(this, false);
    }

    private void initPanel() {
        JPanel paramDetailsPanel = new JPanel(new BorderLayout(5, 5));

        JPanel paramTypePanel = new JPanel(new GridLayout(2, 1, 4, 4));
        paramTypePanel.add(new JLabel(LABEL_PARAMETER_TYPE));
        attributeTypeCB = new JComboBox<>(model.getAttributeTypeCBModel());
        paramTypePanel.add(attributeTypeCB);
        // The listener sits on the combo's model rather than on the combo. Selections made in
        // code, such as the one in setData, therefore also reach updateSelectedParamType and the
        // callback.
        attributeTypeCB.getModel().addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent listDataEvent) {
                onChanges();
            }

            @Override
            public void intervalRemoved(ListDataEvent listDataEvent) {
                onChanges();
            }

            @Override
            public void contentsChanged(ListDataEvent listDataEvent) {
                // contentsChanged is the event a combo box model sends on a selection change, so
                // the delimiter row is re-checked here. A null selection hides it.
                onChanges();
                Object type = attributeTypeCB.getSelectedItem();
                if (type != null) {
                    attributeMiscPanel.setVisible(type.equals(ColumnParamType.DEPARTMENT));
                } else {
                    attributeMiscPanel.setVisible(false);
                }
            }

            private void onChanges() {
                // Copies the combo's current type into the bound parameter through the model.
                // syncParam can be null here when nothing is bound.
                model.updateSelectedParamType(syncParam);
            }
        });
        paramDetailsPanel.add(paramTypePanel, BorderLayout.CENTER);

        //additional params
        attributeMiscPanel = new JPanel(new BorderLayout(15, 15));

        {
            depDelimiterField = new TextFieldWithContextMenu();

            attributeMiscPanel.add(new JLabel(LABEL_DEPTS_DELIMITER), BorderLayout.WEST);
            attributeMiscPanel.add(depDelimiterField, BorderLayout.CENTER);
        }

        // The row stays hidden until contentsChanged reports a DEPARTMENT selection.
        attributeMiscPanel.setVisible(false);
        paramDetailsPanel.add(attributeMiscPanel, BorderLayout.SOUTH);

        JPanel paramsPanel2 = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(3, 3, 3, 3);

        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.gridy = 0;
        gbc.gridx = 0;
        paramsPanel2.add(paramDetailsPanel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridx = 1;
        // A Swing component has one parent, so this add moves attributeMiscPanel out of
        // paramDetailsPanel and into the second grid column.
        paramsPanel2.add(attributeMiscPanel, gbc);

        add(paramsPanel2, BorderLayout.NORTH);
    }

    @Override
    public void setData(LdapSyncParam syncParam) {
        this.syncParam = syncParam;
        if (syncParam == null) {
            // With no bound parameter, the selection is cleared and the callback still fires, so
            // the owner sees the empty state.
            attributeTypeCB.setSelectedItem(null);
            onChanges();
            return;
        }
        // syncParam has already been stored when a parameter of another direction is rejected
        // here.
        if (syncParam.getSyncDirection() != getSyncDirection()) {
            throw new IllegalStateException();
        }
        attributeTypeCB.setSelectedItem(this.syncParam.getAttributeType());
        onChanges();
    }

    @Override
    public void setEnabled(boolean b) {
        LdapPanelUtil.setEnabledToAllComponents(this, b);
        super.setEnabled(b);
    }

    public String getDepDelimiter() {
        return depDelimiterField.getText();
    }

    public void setDepDelimiter(String delimiter) {
        // A null or empty value leaves the field's current text as it is. For example,
        // setDepDelimiter("") keeps ";" if that was shown.
        if (delimiter != null && !delimiter.isEmpty()) {
            depDelimiterField.setText(delimiter);
        }
    }
    
    private void onChanges() {
        // The callback is optional, so a null callback just skips the notification.
        if (this.model.callback != null) {
            this.model.callback.onAction();
        }
    }
}
