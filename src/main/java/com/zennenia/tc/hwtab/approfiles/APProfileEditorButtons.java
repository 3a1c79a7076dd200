/*
 * Provides the add and delete buttons for a Swing list of access point profiles, keeping the
 * database, the audit trail and the list model in step. Adding opens a creation dialog until the
 * name validates, then inserts the profile and its audit entry in one SyncTransaction before
 * adding and selecting it in the model. Deleting warns first when devices still reference the
 * profile, asks for confirmation, deletes and audits in one transaction, and removes the model
 * entry only on success. Each action records a BUTTON audit point nested under the point given to
 * the constructor.
 */
package com.zennenia.tc.hwtab.approfiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessPointProfile;
import com.zennenia.tc.db.orm.repository.AccessPointProfileRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.tools.CreateEntityDialog;
import com.zennenia.tc.tools.editor.SwingAddDeleteListButtons;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.JList;

import org.jspecify.annotations.NonNull;

public class APProfileEditorButtons extends SwingAddDeleteListButtons<AccessPointProfile> {

    /**
     * Parent for the BUTTON audit points created on each add or delete.
     */
    private final @NonNull AuditPoint auditPoint;

    public APProfileEditorButtons(@NonNull AuditPoint auditPoint, JList<AccessPointProfile> list) {
        super(list);
        // Rejects a null parent at construction, so later audit point creation never receives
        // null.
        Objects.requireNonNull(auditPoint);
        this.auditPoint = auditPoint;
    }

    /**
     * A null result means the dialog was cancelled. The loop reopens the dialog, prefilled with
     * the rejected profile, until validateName accepts the name against the current model or the
     * user cancels.
     */
    @Override
    protected void onAddButtonClicked() {
        // Create new access profile.
        AccessPointProfile newProfile = CreateEntityDialog
                .getEntity(Common.getStr("Hw.AccessProfile.Editor.CreateProfile"),
                        new APProfileEditor());

        // Confirm name.
        while (newProfile != null && !newProfile.validateName(this.model)) newProfile = CreateEntityDialog
                .getEntity(Common.getStr("Hw.AccessProfile.Editor.CreateProfile"),
                        new APProfileEditor(), newProfile);
        // Cancelling leaves the database, the audit trail and the list untouched.
        if (newProfile == null) return;
        // Effectively final copy for the lambda below, since newProfile is reassigned in the loop.
        AccessPointProfile finalNewProfile = newProfile;

        AuditPoint createAuditPoint = AuditPoint
                .createNonNull(AuditPointType.BUTTON,
                        "Hw.AccessProfile.Editor.CreateProfile.Button", this.auditPoint);
        // Create profile.
        try (SyncTransaction transaction = new SyncTransaction()) {
            // The insert and its audit share this transaction, and commit is reached only when
            // both succeed.
            transaction.execute((c) -> RepositoryProvider.getInstance()
                    .getRepository(AccessPointProfileRepo.class).create(c, finalNewProfile));
            this.saveCreateAudit(transaction, createAuditPoint, finalNewProfile);
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }

        // Add profile and select it.
        this.model.addElement(newProfile);
        // Passing true also scrolls the list to the new entry.
        this.list.setSelectedValue(newProfile, true);
    }

    /**
     * Expects a selected profile. A profile referenced by devices needs two confirmations, the
     * assignment warning and then the general one; declining either returns with nothing changed.
     */
    @Override
    protected void onDelButtonClicked() {
        // Check if profile assigned to any devices.
        if(isProfileAssigned(this.list.getSelectedValue().getId())) {
            if (!Common.askConfirm(MainWindow.get(),
                    Common.getStr("Hw.AccessProfile.Editor.DeleteAssignedProfile"))) return;
        }
        // Confirm profile delete.
        if (!Common.askConfirm(MainWindow.get(),
                Common.getStr("Hw.AccessProfile.Editor.DeleteProfile"))) return;
        // Get profile.
        AccessPointProfile profileToDelete = this.list.getSelectedValue();

        AuditPoint deleteAuditPoint = AuditPoint
                .createNonNull(AuditPointType.BUTTON,
                        "Hw.AccessProfile.Editor.DeleteProfile.Button", this.auditPoint);
        // Delete profile.
        try (SyncTransaction transaction = new SyncTransaction()) {
            transaction.execute((c) -> RepositoryProvider.getInstance()
                    .getRepository(AccessPointProfileRepo.class).delete(c, profileToDelete.getId()));
            // Audited in the same transaction as the delete, before commit.
            this.saveDeleteAudit(transaction, deleteAuditPoint, profileToDelete);
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            // Returning here leaves the profile in the list when the delete failed.
            return;
        }
        // Remove from list.
        this.model.removeElement(profileToDelete);
    }

    /**
     * Counts DEVICES rows whose ACCESS_PROFILE equals id; for example, two such devices give R =
     * 2, so the result is true. A query error is reported and yields false, so deletion then goes
     * ahead with only the general confirmation.
     */
    boolean isProfileAssigned(int id) {
        try(ResultSet rs = SqlConnection.staticQuery("SELECT COUNT(*) AS R FROM DEVICES WHERE ACCESS_PROFILE = " + id)) {
            if (rs.next()) {
                return rs.getInt("R") > 0;
            } else {
                // No result row counts as not assigned.
                return false;
            }
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return false;
        }
    }

    /**
     * Records every setting of the new profile as new values, with no old values because nothing
     * existed before. The escort group, pay items and parking tariff are resolved through
     * APProfilesEditor inside this transaction. Settings recorded via toString() and temperatures
     * recorded via doubleValue() need non-null getter results.
     */
    private void saveCreateAudit(SyncTransaction transaction,
                                 @NonNull AuditPoint point,
                                 AccessPointProfile profile) throws SQLException {
        AuditObject firstObject = AuditObject.of(profile);
        AuditDescription description = AuditDescription
                .of(AuditAction.SPEC_RULES_CREATE, profile.getName());
        AuditValuesMap newValues = new AuditValuesMap();
        // Save everything.
        newValues.add(AuditField.SPEC_RULES_NAME, profile.getName());
        // For each IN/OUT field pair, the B-side getter feeds the IN field and the A-side getter
        // feeds the OUT field.
        newValues.add(AuditField.SPEC_RULES_OP_IN, profile.isSpecOpReqB());
        newValues.add(AuditField.SPEC_RULES_OP_OUT, profile.isSpecOpReqA());
        newValues.add(AuditField.SPEC_RULES_TWO_PASS_IN, profile.isSpecTwoPassB());
        newValues.add(AuditField.SPEC_RULES_TWO_PASS_OUT, profile.isSpecTwoPassA());
        newValues.add(AuditField.SPEC_RULES_REQ_PIN_IN, profile.isSpecReqPinB());
        newValues.add(AuditField.SPEC_RULES_REQ_PIN_OUT, profile.isSpecReqPinA());
        newValues.add(AuditField.SPEC_RULES_EXTRA_READERS_IN, profile.getSpecExtReaderB().toString());
        newValues.add(AuditField.SPEC_RULES_EXTRA_READERS_OUT, profile.getSpecExtReaderA().toString());
        newValues.add(AuditField.SPEC_RULES_D_READ_ACTION, profile.getSpecDReadAction().toString());
        newValues.add(AuditField.SPEC_RULES_EXP_TIME_COLLECT, profile.isSpecExpTimeCollect());
        newValues.add(AuditField.SPEC_RULES_ESCORT_IN, profile.isSpecEscortB());
        newValues.add(AuditField.SPEC_RULES_ESCORT_OUT, profile.isSpecEscortA());
        newValues.add(AuditField.SPEC_RULES_ESCORT_GROUP,
                APProfilesEditor.getEscortGroup(transaction, profile.getSpecEscortGroupId()));
        newValues.add(AuditField.SPEC_RULES_ESCORT_PROB, profile.getSpecEscortProb());
        newValues.add(AuditField.SPEC_RULES_PAY_ITEM_B,
                APProfilesEditor.getPayItem(transaction, profile.getSpecPayItemB()));
        newValues.add(AuditField.SPEC_RULES_PAY_ITEM_A,
                APProfilesEditor.getPayItem(transaction, profile.getSpecPayItemA()));
        newValues.add(AuditField.SPEC_RULES_LPR_POLICY_B, profile.getLprPolicyB().toString());
        newValues.add(AuditField.SPEC_RULES_LPR_POLICY_A, profile.getLprPolicyA().toString());
        newValues.add(AuditField.SPEC_RULES_FACE_I_B, profile.getFaceIB().toString());
        newValues.add(AuditField.SPEC_RULES_FACE_I_A, profile.getFaceIA().toString());
        newValues.add(AuditField.SPEC_RULES_FACE_V_B, profile.getFaceVB().toString());
        newValues.add(AuditField.SPEC_RULES_FACE_V_A, profile.getFaceVA().toString());
        newValues.add(AuditField.SPEC_RULES_TEMP_B_WARN, profile.getWarnTempB().doubleValue());
        newValues.add(AuditField.SPEC_RULES_TEMP_B_ALERT, profile.getAlertTempB().doubleValue());
        newValues.add(AuditField.SPEC_RULES_TEMP_A_WARN, profile.getWarnTempA().doubleValue());
        newValues.add(AuditField.SPEC_RULES_TEMP_A_ALERT, profile.getAlertTempA().doubleValue());
        newValues.add(AuditField.SPEC_RULES_MASK_V_POLICY_B, profile.getMaskVB().toString());
        newValues.add(AuditField.SPEC_RULES_MASK_V_POLICY_A, profile.getMaskVA().toString());
        newValues.add(AuditField.SPEC_RULES_ALKO_PASS_B, profile.isSpecAlkoAllowDrunkB());
        newValues.add(AuditField.SPEC_RULES_ALKO_TEST_B, profile.getSpecAlkoProbB());
        newValues.add(AuditField.SPEC_RULES_ALKO_PASS_A, profile.isSpecAlkoAllowDrunkA());
        newValues.add(AuditField.SPEC_RULES_ALKO_TEST_A, profile.getSpecAlkoProbA());
        // Dividing by 100.0 scales the stored maximum, so a stored 35 is recorded as 0.35.
        newValues.add(AuditField.SPEC_RULES_ALKO_MAX_CONC, profile.getSpecAlkoMax() / 100.0);
        newValues.add(AuditField.SPEC_RULES_PARKING_TARIFF,
                APProfilesEditor.getParkingTariff(transaction, profile.getParkingTariffId()));

        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .build();
        transaction.audit(auditLog);
    }

    /**
     * Logs only the description and the profile as subject; a delete records no field values.
     */
    private void saveDeleteAudit(SyncTransaction transaction,
                                 @NonNull AuditPoint point,
                                 AccessPointProfile profile) throws SQLException {
        AuditObject firstObject = AuditObject.of(profile);
        AuditDescription description = AuditDescription
                .of(AuditAction.SPEC_RULES_DELETE, profile.getName());

        AuditLog auditLog = AuditLog.builder(point, description)
                .firstObject(firstObject)
                .build();
        transaction.audit(auditLog);
    }

}
