/*
 * Swing panel for the set-data direction that shows the model's key slot and representation combo
 * boxes and keeps the edited LdapSyncParam in step with them. One ListDataListener on both combo
 * box models forwards every change to the model, which writes the current selection pair into
 * syncParam. setData loads a param into the combo boxes and then fires the callback. The panel
 * starts fully disabled.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class LdapSetDataDirectionPanel extends LdapAttributeSyncDirectionPanel {

    private final LdapSetDataDirectionModel model;

    private JComboBox<LdapSetDataDirectionModel.SyncAttributeData> attributeTypeCB;
    private JComboBox<LdapSetDataDirectionModel.KeyRepresentation> keyPresentationCB;

    /**
     * Read by the listener on every combo box change, so setData assigns it before touching any
     * selection.
     */
    private LdapSyncParam syncParam;

    public LdapSetDataDirectionPanel(LdapSetDataDirectionModel model) {
        super(LdapSyncParam.LdapSyncDirection.SET_DATA, model, new BorderLayout(5, 5));
        this.model = model;
        initPanel();

        LdapPanelUtil.setEnabledToAllComponents(this, false);
    }

    private void initPanel() {
        JPanel paramDetailsPanel = new JPanel(new BorderLayout(5, 5));

        ListDataListener comboBoxListener;
        comboBoxListener = new ListDataListener() {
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
                onChanges();
            }

            private void onChanges() {
                // Goes to the model, not to the panel's onChanges, so the selections are written
                // into syncParam before the model fires the callback.
                model.updateSelectedParamType(syncParam);
            }
        };

        JPanel paramTypePanel = new JPanel(new GridLayout(2, 1, 4, 4));
        JLabel attributeTypeLbl = new JLabel(Common.getStr("DBSyncParamEditTab.SqlQuery.Params.Type"));
        paramTypePanel.add(attributeTypeLbl);
        attributeTypeCB = new JComboBox<>(model.getDataCBModel());
        paramTypePanel.add(attributeTypeCB);
        attributeTypeCB.getModel().addListDataListener(comboBoxListener);
        paramDetailsPanel.add(paramTypePanel, BorderLayout.CENTER);

        JPanel keyPresentationPanel = new JPanel(new GridLayout(2, 1, 4, 4));
        JLabel keyPresentationLbl = new JLabel(Common.getStr("DBSyncParamEditTab.LDAP.Representation"));
        keyPresentationPanel.add(keyPresentationLbl);
        keyPresentationCB = new JComboBox<>(model.getKeyRepresentationCBModel());
        keyPresentationPanel.add(keyPresentationCB);
        keyPresentationCB.getModel().addListDataListener(comboBoxListener);
        paramDetailsPanel.add(keyPresentationPanel, BorderLayout.SOUTH);

        add(paramDetailsPanel, BorderLayout.NORTH);
    }

    @Override
    public void setData(LdapSyncParam syncParam) {
        this.syncParam = syncParam;

        // Clearing both selections reaches the model with nothing selected, so it writes nothing
        // and only the callback below fires.
        if (syncParam == null || syncParam.getAttributeType() == null || syncParam.getAttributeType().sideParamIdx < 0) {
            attributeTypeCB.setSelectedItem(null);
            keyPresentationCB.setSelectedItem(null);
            onChanges();
            return;
        }
        // Only a param that passed the checks above is tested for direction; a mismatch throws.
        if (syncParam.getSyncDirection() != getSyncDirection()) {
            throw new IllegalStateException();
        }
        ColumnParam columnParam = syncParam.getAttributeType();
        // setSelectedIndex throws IllegalArgumentException at or past the five slots, e.g.
        // sideParamIdx 7, which is handled like an empty param.
        try {
            attributeTypeCB.setSelectedIndex(columnParam.sideParamIdx);
        } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
            attributeTypeCB.setSelectedItem(null);
            keyPresentationCB.setSelectedItem(null);
            onChanges();
            return;
        }
        ColumnParamType columnParamType = columnParam.type;
        LdapSetDataDirectionModel.KeyRepresentation keyRepresentation =
            LdapSetDataDirectionModel.KeyRepresentation.fromColumnParamType(columnParamType);
        // Changing the slot above already wrote the old representation through the listener; this
        // selection rewrites the type. A type no representation wraps gives null here.
        keyPresentationCB.setSelectedItem(keyRepresentation);
        onChanges();
    }

    @Override
    public void setEnabled(boolean enabled) {
        LdapPanelUtil.setEnabledToAllComponents(this, enabled);
        super.setEnabled(enabled);
    }

    private void onChanges() {
        // Calls the callback directly, without writing to syncParam.
        if (model.callback != null) {
            model.callback.onAction();
        }
    }

}
