/*
 * Backs the set-data sync direction editor with two combo box models, five key slots and four key
 * representations, both starting with nothing selected. updateSelectedParamType combines the
 * chosen slot index with the representation's ColumnParamType into a ColumnParam, stores it on the
 * given LdapSyncParam and notifies the callback. Nothing is written until both combo boxes have a
 * selection.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class LdapSetDataDirectionModel extends LdapSyncDirectionModel {
    protected final ActionCallback callback;
    private final DefaultComboBoxModel<SyncAttributeData> dataCBModel;
    private final DefaultComboBoxModel<KeyRepresentation> keyRepresentationCBModel;

    /**
     * Each constant wraps one ColumnParamType, so a representation selection maps directly to the
     * stored column type.
     */
    public enum KeyRepresentation {
        W26(ColumnParamType.KEY_W26), W34(ColumnParamType.KEY_W34), HEX(ColumnParamType.KEY_HEX),
        DEC(ColumnParamType.KEY_DEC);

        private final ColumnParamType mColumnParamType;

        KeyRepresentation(ColumnParamType type) {
            this.mColumnParamType = type;
        }

        public ColumnParamType getColumnParamType() {
            return mColumnParamType;
        }

        /**
         * Linear search over the constants; a type that none of them wraps yields null.
         */
        public static KeyRepresentation fromColumnParamType(ColumnParamType type) {
            for (KeyRepresentation k : KeyRepresentation.values()) {
                if (k.mColumnParamType == type) {
                    return k;
                }
            }
            return null;
        }
    }

    public enum SyncAttributeType {
        KEY
    }

    public static class SyncAttributeData {
        private static final String keyPrefix = Common.getStr("DBSyncParamEditTab.LDAP.Key");

        private final SyncAttributeType type;
        private final int idx;

        public SyncAttributeData(SyncAttributeType type, int idx) {
            this.type = type;
            this.idx = idx;
        }

        public int getIdx() {
            return idx;
        }

        public SyncAttributeType getType() {
            return type;
        }

        /**
         * Shows a KEY entry one-based, so idx 0 is displayed as the localized key prefix followed
         * by " 1".
         */
        @Override
        public String toString() {
            if (type == SyncAttributeType.KEY) {
                return keyPrefix + " " + (idx + 1);
            }
            return super.toString();
        }
    }

    public LdapSetDataDirectionModel(ActionCallback callback) {
        super(LdapSyncParam.LdapSyncDirection.SET_DATA);
        this.callback = callback;
        this.dataCBModel = new DefaultComboBoxModel<>(getAttributeTypeCBContent());
        // A DefaultComboBoxModel built from a non-empty Vector selects its first item, so the
        // selection is cleared here to force an explicit choice.
        this.dataCBModel.setSelectedItem(null);
        this.keyRepresentationCBModel = new DefaultComboBoxModel<>(KeyRepresentation.values());
        this.keyRepresentationCBModel.setSelectedItem(null);
    }

    public DefaultComboBoxModel<SyncAttributeData> getDataCBModel() {
        return dataCBModel;
    }

    public DefaultComboBoxModel<KeyRepresentation> getKeyRepresentationCBModel() {
        return keyRepresentationCBModel;
    }

    /**
     * A null syncParam or either selection missing returns without writing or notifying.
     */
    public void updateSelectedParamType(LdapSyncParam syncParam) {
        if (syncParam == null) {
            return;
        }
        SyncAttributeData syncAttributeData = (SyncAttributeData) dataCBModel.getSelectedItem();
        KeyRepresentation keyRepresentation = (KeyRepresentation) keyRepresentationCBModel.getSelectedItem();

        if (syncAttributeData == null || keyRepresentation == null) {
            return;
        }

        ColumnParam columnParam;
        try {
            if (syncAttributeData.getType() != SyncAttributeType.KEY) {
                return;
            }

            ColumnParamType columnParamType = keyRepresentation.getColumnParamType();
            columnParam = new ColumnParam(columnParamType, syncAttributeData.getIdx());
            syncParam.setAttributeType(columnParam);
        } catch (IndexOutOfBoundsException ex) {
            return;
        }

        if (callback != null) {
            callback.onAction();
        }
    }

    /**
     * Slots carry idx 0 to 4, displayed as keys 1 to 5.
     */
    private Vector<SyncAttributeData> getAttributeTypeCBContent() {
        Vector<SyncAttributeData> result = new Vector<>();
        for (int i = 0; i < 5; i++) {
            result.add(new SyncAttributeData(SyncAttributeType.KEY, i));
        }
        return result;
    }
}
