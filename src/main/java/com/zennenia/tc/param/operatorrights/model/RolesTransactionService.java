/*
 * Wraps each role write in a SyncTransaction together with its audit record, and reaches commit
 * only when every step returned normally. Add and copy share saveNewRole. It inserts the role,
 * registers the new id as accessible to the active user, and then writes the id back into the
 * item. Archive, update and clear call the matching repository method before writing the audit.
 * SQLException propagates to the caller. JSON serialization errors are logged and rethrown
 * unchecked.
 */
package com.zennenia.tc.param.operatorrights.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.RolesRepository;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.personal.Profile;
import org.json.JSONException;
import com.zennenia.tc.users.ActiveUserService;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.SQLException;
import java.util.Set;
import java.util.Vector;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RolesTransactionService {

    private final RolesRepository rolesRepository;
    private final AuditRolesService auditService;

    private final ActiveUserService activeUserService;

    public void addRoleTransaction(RoleItem roleItem) throws SQLException {
        // try-with-resources closes the transaction on every path; commit is skipped if any
        // earlier step throws.
        try (SyncTransaction transaction = new SyncTransaction()) {
            saveNewRole(transaction, roleItem);
            auditService.saveAddAudit(transaction, roleItem);
            transaction.commit();
        }
    }

    public void copyRoleTransaction(RoleItem newRole, String copiedRoleName) throws SQLException {
        try (SyncTransaction transaction = new SyncTransaction()) {
            saveNewRole(transaction, newRole);
            auditService.saveCopyAudit(transaction,newRole, copiedRoleName);
            transaction.commit();
        }
    }

    private void saveNewRole(SyncTransaction transaction, RoleItem newRole) throws SQLException {
        // JSON errors are logged and wrapped in RuntimeException, which the SQLException handlers
        // in RolesModel do not catch.
        int id = transaction.compute(connection -> {
            try {
                return rolesRepository.addActiveRole(connection, newRole);
            } catch (JsonProcessingException | JSONException e) {
                Common.logException(e);
                throw new RuntimeException(e);
            }
        });

        // Needs the generated id, so it must run after the insert within the same transaction.
        transaction.execute(connection
                -> activeUserService.addAccessibleRightTemplateOnFly(connection, id));

        // Set only after both steps return, so on failure the item keeps its previous id, -1 when
        // called from RolesModel.
        newRole.setId(id);
    }

    public void archiveRoleTransaction(RoleItem archivedRole) throws SQLException {
        try (SyncTransaction transaction = new SyncTransaction()) {
            // Here the repository receives the transaction itself rather than a connection from
            // execute.
            rolesRepository.archiveRole(transaction, archivedRole);
            auditService.saveArchiveAudit(transaction, archivedRole);
            transaction.commit();
        }
    }

    public void updateRoleTransaction(RoleItem oldRole, RoleItem changedRole, Vector<Profile.FlagField> itemFlagFields) throws SQLException {
        try (SyncTransaction transaction = new SyncTransaction()) {
            transaction.execute(connection -> {
                try {
                    rolesRepository.updateActiveRole(connection, changedRole);
                } catch (JsonProcessingException | JSONException e) {
                    Common.logException(e);
                    throw new RuntimeException(e);
                }
            });

            // Audit gets both the old and changed role plus the flag fields.
            auditService.saveUpdateAudit(transaction, oldRole, changedRole, itemFlagFields);
            transaction.commit();
        }

    }

    public void clearArchiveRolesTransaction(Set<Integer> archivedRoles) throws SQLException {
        try (SyncTransaction transaction = new SyncTransaction()) {
            // Deletes the given ids; the audit call that follows receives no ids.
            transaction.execute(connection -> rolesRepository.deleteArchiveRoles(connection, archivedRoles));
            auditService.saveClearArchiveAudit(transaction);
            transaction.commit();
        }
    }

}
