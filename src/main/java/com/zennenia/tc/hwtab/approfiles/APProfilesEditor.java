/*
 * Saves edits to access point profiles from a Swing list editor, and records each change in the
 * audit log. On apply, the edited profile from the editor panel is checked against the names
 * already in the list. It is then written with the profile repository, and an audit entry holding
 * only the changed fields is added, all inside one SyncTransaction that commits only after both
 * steps succeed. The static helpers turn ids stored on a profile into readable names for the audit
 * values. The panel and buttons handed to the base list editor are supplied by the two factory
 * overrides.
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
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.AccessPointProfile;
import com.zennenia.tc.db.orm.entities.ParkingTariff;
import com.zennenia.tc.db.orm.entities.Rulebinding;
import com.zennenia.tc.db.orm.repository.AccessPointProfileRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.tools.editor.SwingDataListEditorButtons;
import com.zennenia.tc.tools.editor.SwingListEntityEditor;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JList;

import org.jspecify.annotations.NonNull;

public class APProfilesEditor extends SwingListEntityEditor<AccessPointProfile> {

    @Override
    protected SwingPanelDataEditor<AccessPointProfile> getEditor() {
        return new APProfileEditor();
    }

    @Override
    protected SwingDataListEditorButtons<AccessPointProfile> getListButtons(JList<AccessPointProfile> list) {
        // The buttons get the same audit point that onApplyClicked uses, so list actions and edits
        // are logged under one point.
        return new APProfileEditorButtons(APProfilesEditDialog.auditPoint,list);
    }

    @Override
    public void onApplyClicked() {
        // With nothing selected there is nothing to compare or save, so even the base apply is
        // skipped.
        if (selectedItem == null)
            return;

        try (SyncTransaction transaction = new SyncTransaction()) {
            // The list's selected item is the baseline for the audit diff, and the editor's data
            // is the value being saved.
            AccessPointProfile oldProfile = selectedItem;
            AccessPointProfile newProfile = editor.getData();
            // A name rejected against the list model returns before anything is written or
            // committed. It also skips super.onApplyClicked, so the editor stays as it is.
            if (!newProfile.validateName(listModel))
                return;

            transaction.execute(connection -> RepositoryProvider.getInstance()
                    .getRepository(AccessPointProfileRepo.class).update(connection, newProfile));
            // The audit goes through the same transaction before commit, so the profile update and
            // its log entry are committed together.
            saveUpdateAudit(transaction, APProfilesEditDialog.auditPoint, oldProfile, newProfile);
            transaction.commit();
        }
        catch (Exception e) {
            // Any failure in update, audit or commit lands here, is logged and reported as a
            // database access error, and the transaction is not committed.
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }

        // This runs after a successful save and also after a caught failure. Only the two early
        // returns above skip it.
        super.onApplyClicked();
    }

    /**
     * Builds the set of new values by comparing old and new profiles one field at a time, adding a
     * field only when it differs. The description always carries the old name, so a rename is
     * logged under the name the profile had before.
     */
    private void saveUpdateAudit(SyncTransaction transaction, @NonNull AuditPoint point,
                AccessPointProfile oldProfile, AccessPointProfile newProfile) throws SQLException {
        AuditObject firstObject = AuditObject.of(oldProfile);
        AuditDescription description = AuditDescription.of(AuditAction.SPEC_RULES_UPDATE,
                oldProfile.getName());
        AuditValuesMap newValues = new AuditValuesMap();

        if (!oldProfile.getName().equals(newProfile.getName()))
            newValues.add(AuditField.SPEC_RULES_NAME, newProfile.getName());
        if (oldProfile.isSpecOpReqB() != newProfile.isSpecOpReqB())
            newValues.add(AuditField.SPEC_RULES_OP_IN, newProfile.isSpecOpReqB());
        if (oldProfile.isSpecOpReqA() != newProfile.isSpecOpReqA())
            newValues.add(AuditField.SPEC_RULES_OP_OUT, newProfile.isSpecOpReqA());
        if (oldProfile.isSpecTwoPassB() != newProfile.isSpecTwoPassB())
            newValues.add(AuditField.SPEC_RULES_TWO_PASS_IN, newProfile.isSpecTwoPassB());
        if (oldProfile.isSpecTwoPassA() != newProfile.isSpecTwoPassA())
            newValues.add(AuditField.SPEC_RULES_TWO_PASS_OUT, newProfile.isSpecTwoPassA());
        if (oldProfile.isSpecReqPinB() != newProfile.isSpecReqPinB())
            newValues.add(AuditField.SPEC_RULES_REQ_PIN_IN, newProfile.isSpecReqPinB());
        if (oldProfile.isSpecReqPinA() != newProfile.isSpecReqPinA())
            newValues.add(AuditField.SPEC_RULES_REQ_PIN_OUT, newProfile.isSpecReqPinA());
        // Each of these fields is recorded as its toString form rather than as the object itself.
        if (oldProfile.getSpecExtReaderB() != newProfile.getSpecExtReaderB())
            newValues.add(AuditField.SPEC_RULES_EXTRA_READERS_IN,
                    newProfile.getSpecExtReaderB().toString());
        if (oldProfile.getSpecExtReaderA() != newProfile.getSpecExtReaderA())
            newValues.add(AuditField.SPEC_RULES_EXTRA_READERS_OUT,
                    newProfile.getSpecExtReaderA().toString());
        if (oldProfile.getSpecDReadAction() != newProfile.getSpecDReadAction())
            newValues.add(AuditField.SPEC_RULES_D_READ_ACTION,
                    newProfile.getSpecDReadAction().toString());
        if (oldProfile.isSpecExpTimeCollect() != newProfile.isSpecExpTimeCollect())
            newValues.add(AuditField.SPEC_RULES_EXP_TIME_COLLECT, newProfile.isSpecExpTimeCollect());
        if (oldProfile.isSpecEscortB() != newProfile.isSpecEscortB())
            newValues.add(AuditField.SPEC_RULES_ESCORT_IN, newProfile.isSpecEscortB());
        if (oldProfile.isSpecEscortA() != newProfile.isSpecEscortA())
            newValues.add(AuditField.SPEC_RULES_ESCORT_OUT, newProfile.isSpecEscortA());
        // Escort groups are compared by the resolved name lists, not by id. Both lookups therefore
        // run on every apply, and a change of id that resolves to the same names adds nothing.
        String oldGroup = getEscortGroup(transaction, oldProfile.getSpecEscortGroupId());
        String newGroup = getEscortGroup(transaction, newProfile.getSpecEscortGroupId());
        if (!oldGroup.equals(newGroup))
            newValues.add(AuditField.SPEC_RULES_ESCORT_GROUP, newGroup);
        if (oldProfile.getSpecEscortProb() != newProfile.getSpecEscortProb())
            newValues.add(AuditField.SPEC_RULES_ESCORT_PROB, newProfile.getSpecEscortProb());
        // The pay item is logged by name. getPayItem gives null for an id of 0 or less, so
        // clearing the item records a null value.
        if (oldProfile.getSpecPayItemB() != newProfile.getSpecPayItemB())
            newValues.add(AuditField.SPEC_RULES_PAY_ITEM_B
                    , getPayItem(transaction, newProfile.getSpecPayItemB()));
        if (oldProfile.getSpecPayItemA() != newProfile.getSpecPayItemA())
            newValues.add(AuditField.SPEC_RULES_PAY_ITEM_A
                    , getPayItem(transaction, newProfile.getSpecPayItemA()));
        if (oldProfile.getLprPolicyB() != newProfile.getLprPolicyB())
            newValues.add(AuditField.SPEC_RULES_LPR_POLICY_B,
                    newProfile.getLprPolicyB().toString());
        if (oldProfile.getLprPolicyA() != newProfile.getLprPolicyA())
            newValues.add(AuditField.SPEC_RULES_LPR_POLICY_A,
                    newProfile.getLprPolicyA().toString());
        if (oldProfile.getFaceIB() != newProfile.getFaceIB())
            newValues.add(AuditField.SPEC_RULES_FACE_I_B,
                    newProfile.getFaceIB().toString());
        if (oldProfile.getFaceIA() != newProfile.getFaceIA())
            newValues.add(AuditField.SPEC_RULES_FACE_I_A,
                    newProfile.getFaceIA().toString());
        if (oldProfile.getFaceVB() != newProfile.getFaceVB())
            newValues.add(AuditField.SPEC_RULES_FACE_V_B,
                    newProfile.getFaceVB().toString());
        if (oldProfile.getFaceVA() != newProfile.getFaceVA())
            newValues.add(AuditField.SPEC_RULES_FACE_V_A,
                    newProfile.getFaceVA().toString());
        // Temperatures are boxed values, so Objects.equals compares them and treats two nulls as
        // equal.
        if (!Objects.equals(oldProfile.getWarnTempB(), newProfile.getWarnTempB()))
            newValues.add(AuditField.SPEC_RULES_TEMP_B_WARN,
                    newProfile.getWarnTempB().doubleValue());
        if (!Objects.equals(oldProfile.getAlertTempB(), newProfile.getAlertTempB()))
            newValues.add(AuditField.SPEC_RULES_TEMP_B_ALERT,
                    newProfile.getAlertTempB().doubleValue());
        if (!Objects.equals(oldProfile.getWarnTempA(), newProfile.getWarnTempA()))
            newValues.add(AuditField.SPEC_RULES_TEMP_A_WARN,
                    newProfile.getWarnTempA().doubleValue());
        if (!Objects.equals(oldProfile.getAlertTempA(), newProfile.getAlertTempA()))
            newValues.add(AuditField.SPEC_RULES_TEMP_A_ALERT,
                    newProfile.getAlertTempA().doubleValue());
        if (oldProfile.getMaskVB() != newProfile.getMaskVB()) {
            newValues.add(AuditField.SPEC_RULES_MASK_V_POLICY_B,
                    newProfile.getMaskVB().toString());
        }
        if (oldProfile.getMaskVA() != newProfile.getMaskVA()) {
            newValues.add(AuditField.SPEC_RULES_MASK_V_POLICY_A,
                    newProfile.getMaskVA().toString());
        }
        if (oldProfile.isSpecAlkoAllowDrunkB() != newProfile.isSpecAlkoAllowDrunkB()) {
            newValues.add(AuditField.SPEC_RULES_ALKO_PASS_B,
                    newProfile.isSpecAlkoAllowDrunkB());
        }
        if (oldProfile.getSpecAlkoProbB() != newProfile.getSpecAlkoProbB()) {
            newValues.add(AuditField.SPEC_RULES_ALKO_TEST_B,
                    newProfile.getSpecAlkoProbB());
        }
        if (oldProfile.isSpecAlkoAllowDrunkA() != newProfile.isSpecAlkoAllowDrunkA()) {
            newValues.add(AuditField.SPEC_RULES_ALKO_PASS_A,
                    newProfile.isSpecAlkoAllowDrunkA());
        }
        if (oldProfile.getSpecAlkoProbA() != newProfile.getSpecAlkoProbA()) {
            newValues.add(AuditField.SPEC_RULES_ALKO_TEST_A,
                    newProfile.getSpecAlkoProbA());
        }
        // The maximum concentration is held in hundredths and logged as a fraction. For example, a
        // stored 25 becomes 0.25.
        if (oldProfile.getSpecAlkoMax() != newProfile.getSpecAlkoMax()) {
            newValues.add(AuditField.SPEC_RULES_ALKO_MAX_CONC,
                    (double) newProfile.getSpecAlkoMax() / 100.0);
        }
        // The tariff is logged by name, or by the not-specified marker when the new id is 0 or
        // less.
        if (oldProfile.getParkingTariffId() != newProfile.getParkingTariffId()) {
            newValues.add(AuditField.SPEC_RULES_PARKING_TARIFF,
                    getParkingTariff(transaction, newProfile.getParkingTariffId()));
        }

        // The log is built every time but written only if at least one field changed. An apply
        // with no edits leaves no audit entry.
        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues).firstObject(firstObject).build();
        if (!newValues.isEmpty())
            transaction.audit(auditLog);
    }

    /**
     * Loads the rule bindings for the given id and maps each binding's personal id to a name
     * through the personal data holder. The names are formatted as a quoted, bracketed list. For
     * example, names A and B give ["A", "B"] and no bindings give []. The order follows the
     * returned set's iteration, which also decides whether two lookups compare equal.
     */
    static String getEscortGroup(SyncTransaction transaction, int id) throws SQLException {
        RulebindingRepo repo = RepositoryProvider.getInstance().getRepository(RulebindingRepo.class);
        Set<Rulebinding> rules = transaction.compute(connection -> repo.getByRuleId(connection, id));
        PersonalDataHolder holder = Database.getPersonalDataHolder();
        return rules.stream()
                .map(rule -> holder.getById(rule.getPersonalId()).name)
                .collect(Collectors.collectingAndThen(
                Collectors.toList(),
                list -> list.isEmpty() ? "[]" : list.stream().collect(
                        Collectors.joining("\", \"", "[\"", "\"]")
                )));
    }

    /**
     * Looks up a pay menu item's name by id, reading only the first row and converting the stored
     * bytes with Common.bytesToStr. Ids of 0 or less skip the query and return null.
     */
    static String getPayItem(SyncTransaction transaction, int id) throws SQLException {
        if (id > 0) {
            ResultSet resultB = transaction.compute(
                    connection -> connection.query("SELECT NAME FROM PAYMENUITEMS WHERE ID=?", id));
            resultB.next();
            return Common.bytesToStr(resultB.getBytes("NAME"));
        }

        return null;
    }

    /**
     * Same lookup as getPayItem, but against the parking tariffs table. Ids of 0 or less give the
     * not-specified tariff's string instead of null, so the audit always gets a printable value.
     */
    static String getParkingTariff(SyncTransaction transaction, int id) throws SQLException {
        if (id > 0) {
            ResultSet resultB = transaction.compute(
                    connection -> connection.query("SELECT NAME FROM PARKING_TARIFFS WHERE ID=?", id));
            resultB.next();
            return Common.bytesToStr(resultB.getBytes("NAME"));
        }

        return ParkingTariff.PARKING_TARIFF_NOT_SPECIFIED.toString();
    }
}
