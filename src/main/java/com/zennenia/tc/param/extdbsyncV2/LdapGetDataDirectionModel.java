/*
 * Model for the GET_PERSONAL_DATA LDAP direction. It builds the list of person fields an LDAP
 * attribute can map to and exposes it as a combo box model. It copies the user's choice into an
 * LdapSyncParam and then notifies the optional callback.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.db.Globals;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class LdapGetDataDirectionModel extends LdapSyncDirectionModel {
    protected final ActionCallback callback;
    protected DefaultComboBoxModel<ColumnParam> attributeTypeCBModel;

    public LdapGetDataDirectionModel(ActionCallback callback) {
        super(LdapSyncParam.LdapSyncDirection.GET_PERSONAL_DATA);
        this.callback = callback;
        
        // The choice list is built once here, so later changes to the global flag or to side
        // parameters are not picked up by this model. No item is selected at first, so the box
        // starts blank.
        attributeTypeCBModel = new DefaultComboBoxModel<>(getParamTypes());
        attributeTypeCBModel.setSelectedItem(null);
    }

    public DefaultComboBoxModel<ColumnParam> getAttributeTypeCBModel() {
        return attributeTypeCBModel;
    }
    
    /**
     * A null selection leaves syncParam unchanged but still fires the callback; only an
     * IndexOutOfBoundsException returns without calling it.
     */
    public void updateSelectedParamType(LdapSyncParam syncParam) {
        // Save the selected type to the config object
        try {
            ColumnParam type = (ColumnParam) attributeTypeCBModel.getSelectedItem();
            
            if (type != null) {
                syncParam.setAttributeType(type);
            }
        } catch (IndexOutOfBoundsException ex) {
            return;
        }
        
        if (callback != null) callback.onAction();
    }
    
    
    /**
     * Builds 18 fixed entries, plus CODEKEY_DESC after KEY_HEX when the USE_CODEKEY_DESC global is
     * 1. It then adds one entry per personal side parameter, created by index. For example, with
     * the flag on and 3 side parameters, the list has 22 entries.
     */
    protected static Vector<ColumnParam> getParamTypes() {
        Vector<ColumnParam> types = new Vector<>();
        
        types.add(new ColumnParam(ColumnParamType.ID));
        types.add(new ColumnParam(ColumnParamType.NAME));
        types.add(new ColumnParam(ColumnParamType.DEPARTMENT));
        types.add(new ColumnParam(ColumnParamType.DESCRIPTION));
        types.add(new ColumnParam(ColumnParamType.POSITION));
        types.add(new ColumnParam(ColumnParamType.TABID));
        types.add(new ColumnParam(ColumnParamType.KEY_W26));
        types.add(new ColumnParam(ColumnParamType.KEY_DEC));
        types.add(new ColumnParam(ColumnParamType.KEY_HEX));
        
        if (Globals.get().getInt("USE_CODEKEY_DESC") == 1)
            types.add(new ColumnParam(ColumnParamType.CODEKEY_DESC));
        
        types.add(new ColumnParam(ColumnParamType.EXPTIME));
        types.add(new ColumnParam(ColumnParamType.PHOTO));
        types.add(new ColumnParam(ColumnParamType.PHOTO_BASE64));
        types.add(new ColumnParam(ColumnParamType.PHOTO_VERSION));
        types.add(new ColumnParam(ColumnParamType.MAINRULE));
        types.add(new ColumnParam(ColumnParamType.RULES));
        types.add(new ColumnParam(ColumnParamType.BADGEA));
        types.add(new ColumnParam(ColumnParamType.BADGEB));
        types.add(new ColumnParam(ColumnParamType.SALTO_AUTOKEY));
        
        // Make column param for each side parameter
        for (int i = 0; i < SideParamTypesHolder.get().getParamCount(SideParamType.TableId.PERSONAL); i++) {
            // Passes the side parameter index i, from 0 to the count minus 1, instead of a
            // ColumnParamType.
            types.add(new ColumnParam(i));
        }
        
        return types;
    }
}
