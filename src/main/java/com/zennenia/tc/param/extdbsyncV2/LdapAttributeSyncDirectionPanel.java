/*
 * Abstract base for panels that edit one LDAP sync direction. It keeps the direction and the model
 * shared with the panel, both fixed at construction, and subclasses fill their controls from a
 * sync parameter in setData.
 */
package com.zennenia.tc.param.extdbsyncV2;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class LdapAttributeSyncDirectionPanel extends JPanel {
    private final LdapSyncParam.LdapSyncDirection syncDirection;
    private final LdapSyncDirectionModel queryTypeModel;

    public LdapAttributeSyncDirectionPanel(LdapSyncParam.LdapSyncDirection queryType, LdapSyncDirectionModel queryTypeModel, LayoutManager layoutManager) {
        super(layoutManager);
        syncDirection = queryType;
        this.queryTypeModel = queryTypeModel;
    }
    
    
    /**
     * Uses JPanel's default layout manager, unlike the three-argument constructor.
     */
    public LdapAttributeSyncDirectionPanel(LdapSyncParam.LdapSyncDirection queryType, LdapSyncDirectionModel queryTypeModel) {
        this.syncDirection = queryType;
        this.queryTypeModel = queryTypeModel;
    }
    
    public LdapSyncParam.LdapSyncDirection getSyncDirection() {
        return syncDirection;
    }

    public LdapSyncDirectionModel getQueryTypeModel() {
        return queryTypeModel;
    }
    
    
    public abstract void setData(LdapSyncParam syncParam);
}
