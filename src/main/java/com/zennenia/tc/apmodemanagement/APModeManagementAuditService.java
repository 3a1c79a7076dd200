/*
 * Builds audit log entries for changes to employees' per-access-point mode management and pin, and
 * writes each entry through the supplied SyncTransaction. Every method resolves employee ids
 * through the global personal data holder and device ids through the HwDataHolder given at
 * construction. It turns the resolved items into AuditObjects and attaches a description naming
 * the access point and the employee. Entries are written one at a time inside the caller's
 * transaction. An SQLException from any write stops the remaining entries and propagates to the
 * caller.
 */
package com.zennenia.tc.apmodemanagement;

import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.EmpDevManagementRepo;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;

import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class APModeManagementAuditService {
    /**
     * Source for access point lookups; employee lookups go through Database instead.
     */
    private final HwDataHolder hwData;

    APModeManagementAuditService(HwDataHolder hwData) {
        this.hwData = hwData;
    }

    /**
     * Writes one removal entry per employee and device pair, so 2 barcodes and 3 devices give 6
     * entries, and an empty set on either side writes nothing. Each id must resolve to an item,
     * because the item names are read for the description.
     */
    void saveRemoveAPAudit(SyncTransaction transaction, AuditPoint auditPoint,
                           Set<Integer> barcodeSet, Set<Integer> deviceSet) throws SQLException {

        for (Integer barcode: barcodeSet) {
            for (Integer devid: deviceSet) {
                // This lookup is repeated for every device, although its result depends only on
                // barcode.
                PersonalDataItem accessObject = Database.getPersonalDataHolder().getById(barcode);
                AuditObject firstObject = AuditObject.of(accessObject);
                HwDataItem accessPoint = hwData.getById(devid);
                AuditObject secondObject = AuditObject.of(accessPoint);
                AuditDescription description = AuditDescription.of(AuditAction.EMP_AP_MODE_MANAGEMENT_AP_REMOVE,
                        accessPoint.getName(), accessObject.name);
                // Links here use the raw barcode and device id that were passed in.
                AuditLog auditLog = AuditLog.builder(auditPoint, description)
                        .firstObject(firstObject).secondObject(secondObject)
                        .objLink(barcode).apLink(devid)
                        .build();
                transaction.audit(auditLog);
            }
        }
    }


    /**
     * Writes one pin-update entry per barcode, with only the employee as object and link, and
     * without old or new values.
     */
    void saveUpdatePinAudit(SyncTransaction transaction, AuditPoint auditPoint, Set<Integer> barcodeSet) throws SQLException {
        for (Integer barcode: barcodeSet) {
            PersonalDataItem accessObject = Database.getPersonalDataHolder().getById(barcode);
            AuditObject firstObject = AuditObject.of(accessObject);

            AuditDescription description = AuditDescription.of(AuditAction.EMP_AP_MODE_MANAGEMENT_PIN_UPDATE,
                    accessObject.name);
            AuditLog auditLog = AuditLog.builder(auditPoint, description)
                    .firstObject(firstObject)
                    .objLink(barcode)
                    .build();
            transaction.audit(auditLog);
        }
    }

    /**
     * Writes one add entry per assignment, recording its mode and method as new values, with no
     * old values.
     */
    void saveAddAPAudit(SyncTransaction transaction, AuditPoint auditPoint,
                        Set<EmpDevManagementRepo.EmpDevManagement> empDevManagementSet) throws SQLException {

        for (EmpDevManagementRepo.EmpDevManagement empDevManagement: empDevManagementSet) {
            PersonalDataItem accessObject = Database.getPersonalDataHolder().getById(empDevManagement.getEmpId());
            AuditObject firstObject = AuditObject.of(accessObject);

            HwDataItem accessPoint = hwData.getById(empDevManagement.getDevId());
            AuditObject secondObject = AuditObject.of(accessPoint);
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(AuditField.EMP_AP_MODE_MANAGEMENT_MODE, empDevManagement.getModeManagement().toString());
            newValues.add(AuditField.EMP_AP_MODE_MANAGEMENT_METHOD, empDevManagement.getModeManagementMethod().toString());

            AuditDescription description = AuditDescription.of(AuditAction.EMP_AP_MODE_MANAGEMENT_AP_ADD,
                    accessPoint.getName(), accessObject.name);

            // Unlike the removal entries, these links come from the resolved items' ids rather
            // than from the ids stored in the assignment.
            AuditLog auditLog = AuditLog.builder(auditPoint, description)
                    .newValues(newValues)
                    .firstObject(firstObject).secondObject(secondObject)
                    .objLink(accessObject.id)
                    .apLink(accessPoint.getId())
                    .build();
            transaction.audit(auditLog);
        }
    }

    /**
     * Writes one update entry per assignment whose mode or method changed, and lists only the
     * fields that changed.
     */
    void saveUpdateAPAudit(SyncTransaction transaction, AuditPoint auditPoint,
                           Set<EmpDevManagementRepo.EmpDevManagement> empDevManagementSetWithChangedMode,
                           Set<EmpDevManagementRepo.EmpDevManagement> empDevManagementSetWithChangedMethod) throws SQLException {

        // Collecting into a Set merges an assignment found in both inputs into one entry, as far
        // as EmpDevManagement equality treats the two as the same.
        Set<EmpDevManagementRepo.EmpDevManagement> empDevManagementSet = Stream.concat(
                empDevManagementSetWithChangedMode.stream(), empDevManagementSetWithChangedMethod.stream()
        ).collect(Collectors.toSet());

        for (EmpDevManagementRepo.EmpDevManagement empDevManagement: empDevManagementSet) {
            PersonalDataItem accessObject = Database.getPersonalDataHolder().getById(empDevManagement.getEmpId());
            AuditObject firstObject = AuditObject.of(accessObject);
            HwDataItem accessPoint = hwData.getById(empDevManagement.getDevId());
            AuditObject secondObject = AuditObject.of(accessPoint);

            AuditValuesMap newValues = new AuditValuesMap();
            // Membership checks choose the fields: an assignment only in the mode set records just
            // MODE, while one in both sets records MODE and METHOD.
            if (empDevManagementSetWithChangedMode.contains(empDevManagement)) {
                newValues.add(AuditField.EMP_AP_MODE_MANAGEMENT_MODE, empDevManagement.getModeManagement().toString());
            }
            if (empDevManagementSetWithChangedMethod.contains(empDevManagement)) {
                newValues.add(AuditField.EMP_AP_MODE_MANAGEMENT_METHOD, empDevManagement.getModeManagementMethod().toString());
            }

            // The description has the same shape as the add entry's; only the action differs, so
            // the changed fields are carried by newValues.
            AuditDescription description = AuditDescription.of(AuditAction.EMP_AP_MODE_MANAGEMENT_AP_UPDATE,
                    accessPoint.getName(), accessObject.name);
            AuditLog auditLog = AuditLog.builder(auditPoint, description)
                    .newValues(newValues)
                    .firstObject(firstObject).secondObject(secondObject)
                    .objLink(accessObject.id)
                    .apLink(accessPoint.getId())
                    .build();
            transaction.audit(auditLog);
        }
    }
}
