package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.TurnStateData;
import javax.swing.JTabbedPane;

import org.jspecify.annotations.NonNull;

public class HwTabV2 extends MainWindowTab {
    private final @NonNull AuditPoint commonAuditPoint;
    private RestrictedField nameValField;
    private JTabbedPane paramPanelTabs;
    private JTabbedPane paramPanelCctvTabs;
    private boolean cctvTabAttached = false;
    protected HwDataHolder hwDataHolder = null;

    /**
     * Shows the CCTV sub-tabs only while at least one listed server type is active, and removes
     * them otherwise. The cctvTabAttached flag keeps repeated calls from adding the same panel
     * twice or removing one that is absent.
     */
    private boolean attachCCTVTabs()
    {
        CCTVServersManager serversManager = CCTVServersManager.get();
        if(serversManager.isServerTypeActivated(CCTVServerType.TRASSIR, CCTVServerType.EWCLID,
                CCTVServerType.DOMINATION_OLD, CCTVServerType.DOMINATION,
                CCTVServerType.DOMINATION_AUTO,
                CCTVServerType.INTELLECT,
                CCTVServerType.MACROSCOP,
                CCTVServerType.NTECH,
                CCTVServerType.VIDEONET,
                CCTVServerType.MILESTONE,
                CCTVServerType.DEVLINE,
                CCTVServerType.ONVIF,
                CCTVServerType.IPCAMERA,
                CCTVServerType.EXTERNAL,
                CCTVServerType.AXXON_NEXT,
                CCTVServerType.NOMEROK,
                CCTVServerType.EXACQ,
                CCTVServerType.PANASONIC,
                CCTVServerType.ISS,
                CCTVServerType.PANASONIC_INSIGHT,
                CCTVServerType.REVISOR,
                CCTVServerType.ASF950,
                CCTVServerType.HIK_THERMAL,
                CCTVServerType.HIK_CENTRAL,
                CCTVServerType.BEWARD)) {
            if(!cctvTabAttached) {
                paramPanelTabs.add(Common.getStr("HwTab.ParamPanel.Cctv"), paramPanelCctvTabs);
                cctvTabAttached = true;
            }
            // Returns true whenever a listed type is active, even if the tab was already attached.
            return true;
        } else if(cctvTabAttached) {
            paramPanelTabs.remove(paramPanelCctvTabs);
            cctvTabAttached = false;
        }
        return false;
    }

    private void onItemParamModified(boolean bModificationAffectsServer)
    {
        setModified(true, bModificationAffectsServer);
    }

    /**
     * Saves the name field as the new name of device id. The id must be present in hwDataHolder,
     * since its old name is read without a null check.
     */
    private void groupToDbImpl(int id)
    {
        final String updateQuery = "UPDATE DEVICES SET NAME=? WHERE ID=" + id;

        HwDataItem hwDataItem = hwDataHolder.getById(id);
        final String oldName = hwDataItem.getName();
        final String newName = nameValField.getText();
        // Audit entry is written only when the name actually changed.
        AuditLog auditLog = null;
        if(!oldName.equals(newName)) {
            AuditDescription description = AuditDescription.of(AuditAction.AP_FOLDER_NAME_UPDATE, oldName, newName);
            AuditObject object = AuditObject.of(hwDataItem);
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(AuditField.AP_FOLDER_NAME, newName);
            auditLog = AuditLog.builder(commonAuditPoint, description)
                               .firstObject(object)
                               .newValues(newValues)
                               .apLink(hwDataItem.getId())
                               .build();
        }
        hwDataItem.setName(newName);
        TurnStateData.get().updateNameOnTheFly(id, newName);
        // The in-memory item and the live turn-state name are updated before the write; if the
        // transaction fails, the error is only logged and shown, and these copies keep the new
        // name.
        try(SyncTransaction transaction = new SyncTransaction()) {
            // Only the name is bound as a parameter; the id is an int concatenated into the query
            // text.
            transaction.update(updateQuery, newName);
            // The audit entry shares the transaction with the update, so both commit or neither
            // does.
            if(auditLog != null) {
                transaction.audit(auditLog);
            }
            transaction.commit();
        } catch (Exception e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        // Listeners are notified even when the database write failed, so views reflect the
        // in-memory name.
        Database.getHwDataHolder().firePartialUpdate(new int[]{id});
    }
}
