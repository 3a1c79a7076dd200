/*
 * Keeps in-memory lists of active and archived roles for the operator-rights screens and loads
 * them from the repository. Add, copy, archive, edit and clear requests pass through validation
 * (where the method validates), then a RolesTransactionService call, then a cache update.
 * Registered listeners are told of loads, changes and database errors. The cache is changed only
 * after the transactional write returns without an SQLException. Successful add, copy, archive and
 * edit also store the current time in a global parameter. New roles start from the grants of the
 * operatorRights item passed at construction.
 */
package com.zennenia.tc.param.operatorrights.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.ParamService;
import com.zennenia.tc.db.orm.repository.RolesRepository;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.users.ActiveUserService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class RolesModel {

    /**
     * Message key whose localized text prefixes the exception in onError messages.
     */
    private static final String LOCALE_ERROR_ACCESS_DB = "Common.errorAccessingDb";

    /**
     * Global parameter holding the epoch-millisecond time, as a decimal string, of the last
     * successful add, copy, archive or edit; clearing archived roles does not update it.
     */
    private static final String GLOBALS_ROLE_MODEL_LAST_MODIFIED_DATETIME = "ROLE_MODEL_LAST_MODIFIED_DATETIME";
    private final ParamService paramService;
    private final ActiveUserService activeUserService;

    private final RolesRepository rolesRepository;
    private final RolesTransactionService rolesTransactionService;
    private final RoleValidator roleValidator;

    /**
     * Role item whose grants seed every role created by addRole and answer
     * getGrantValueOfOperatorRights.
     */
    private final RoleItem operatorRights;

    /**
     * Listeners are called in registration order; ArrayList keeps duplicates, so a listener added
     * twice is called twice.
     */
    private final List<ActiveRolesModelListener> activeListeners = new ArrayList<>();
    /**
     * Cache of active roles read by the index accessors; after add or copy it is resorted by name,
     * case-insensitively.
     */
    private final List<RoleItem> activeTemplates = new ArrayList<>();
    private final List<ArchiveRolesModelListener> archiveListeners = new ArrayList<>();

    private final List<RoleItem> archiveTemplates = new ArrayList<>();

    public RolesModel(ActiveUserService activeUserService, ParamService paramService, RolesRepository rolesRepository,
                      RolesTransactionService rolesTransactionService, RoleValidator roleValidator,
                      RoleItem operatorRights) {

        this.activeUserService = activeUserService;
        this.paramService = paramService;

        this.rolesRepository = rolesRepository;
        this.rolesTransactionService = rolesTransactionService;
        this.roleValidator = roleValidator;

        this.operatorRights = operatorRights;
    }

    public void addActiveRolesListener(ActiveRolesModelListener listener) {
        activeListeners.add(listener);
    }

    public void addArchiveRolesListener(ArchiveRolesModelListener listener) {
        archiveListeners.add(listener);
    }

    /**
     * Clears first, so if the query fails the list stays empty and listeners get onLoadDataError
     * instead of onLoadData. With the template restriction on, only roles whose ids are in the
     * user's accessible set are loaded.
     */
    public void loadActiveRolesFromDB() {
        try {
            activeTemplates.clear();

            if (activeUserService.isRightTemplatesRestriction()) {
                Set<Integer> allowedIds = activeUserService.getAccessableRightTemplatesSet();
                activeTemplates.addAll(rolesRepository.getActiveRoleItemsByIds(allowedIds));
            } else {
                activeTemplates.addAll(rolesRepository.getCommonActiveRoleItems());
            }

            activeListeners.forEach(ActiveRolesModelListener::onLoadData);
        } catch (SQLException e) {
            Common.logException(e);
            activeListeners.forEach(ActiveRolesModelListener::onLoadDataError);
        }
    }

    /**
     * Same pattern as the active load but without any access filter, so every archived role is
     * loaded.
     */
    public void loadArchiveRolesFromDB() {
        try {
            archiveTemplates.clear();
            archiveTemplates.addAll(rolesRepository.getAllArchiveRoleItems());
            archiveListeners.forEach(ArchiveRolesModelListener::onLoadData);
        } catch (SQLException e) {
            Common.logException(e);
            archiveListeners.forEach(ArchiveRolesModelListener::onLoadDataError);
        }
    }

    public boolean getGrantValueOfOperatorRights(Profile.FlagField itemFlagField) {
        return operatorRights.getGrantValue(itemFlagField.fieldName);
    }

    public int getActiveTemplatesSize() {
        return activeTemplates.size();
    }

    /**
     * Index must be in 0..getActiveTemplatesSize()-1, or List.get throws
     * IndexOutOfBoundsException.
     */
    public RoleItem getActiveTemplateByIndex(int index) {
        return activeTemplates.get(index);
    }

    public int getArchiveTemplatesSize() {
        return archiveTemplates.size();
    }

    public RoleItem getArchiveTemplateByIndex(int index) {
        return archiveTemplates.get(index);
    }

    /**
     * A null name reaches the validator as null; on rejection nothing is written and no listener
     * is called from this method.
     */
    public void addRole(@Nullable String name) {
        name = name != null ? name.trim() : name;

        if (!roleValidator.validateName(name, activeListeners, activeTemplates, archiveTemplates)) {
            return;
        }

        try {
            // Id -1 is a placeholder that saveNewRole replaces with the generated id. The two
            // timestamps come from separate clock reads and can differ by a millisecond.
            RoleItem roleItem = new RoleItem(-1, name, operatorRights.getGrants(), RoleItem.Status.ACTIVE);
            roleItem.setCreatedTime(System.currentTimeMillis());
            roleItem.setUpdatedTime(System.currentTimeMillis());

            rolesTransactionService.addRoleTransaction(roleItem);

            paramService.setString(GLOBALS_ROLE_MODEL_LAST_MODIFIED_DATETIME, String.valueOf(System.currentTimeMillis()));
            // Runs only after the transaction returns, so a failed write leaves the cache
            // untouched. The sort orders, for example, "admin", "Bob", "clerk".
            activeTemplates.add(roleItem);
            activeTemplates.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()));

            activeListeners.forEach(listener -> listener.onAddRole(roleItem));

        } catch (SQLException e) {
            Common.logException(e);
            activeListeners.forEach(listener -> listener.onError(Common.getStr(LOCALE_ERROR_ACCESS_DB) + ": " + e));
        }
    }

    /**
     * Unlike addRole, grants and status come from selectedRole, and the source name is passed on
     * for the audit record. The copy joins the active list whatever that status is.
     */
    public void copyRole(@Nullable String name, RoleItem selectedRole) {
        name = name != null ? name.trim() : name;

        if (!roleValidator.validateName(name, activeListeners, activeTemplates, archiveTemplates)) {
            return;
        }

        try {
            RoleItem newRole = new RoleItem(-1, name, selectedRole.getGrants(), selectedRole.getStatus());
            newRole.setCreatedTime(System.currentTimeMillis());
            newRole.setUpdatedTime(System.currentTimeMillis());

            rolesTransactionService.copyRoleTransaction(newRole, selectedRole.getName());

            paramService.setString(GLOBALS_ROLE_MODEL_LAST_MODIFIED_DATETIME, String.valueOf(System.currentTimeMillis()));

            activeTemplates.add(newRole);
            activeTemplates.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()));

            activeListeners.forEach(listener -> listener.onAddRole(newRole));
        } catch (SQLException e) {
            Common.logException(e);
            activeListeners.forEach(listener -> listener.onError(Common.getStr(LOCALE_ERROR_ACCESS_DB) + ": " + e));
        }
    }

    public void archiveRole(RoleItem archivedRole) {
        try {
            // Status and updated time are set on the caller's object before the write and stay set
            // if the write throws.
            archivedRole.setStatus(RoleItem.Status.ARCHIVED);
            archivedRole.setUpdatedTime(System.currentTimeMillis());

            rolesTransactionService.archiveRoleTransaction(archivedRole);

            paramService.setString(GLOBALS_ROLE_MODEL_LAST_MODIFIED_DATETIME, String.valueOf(System.currentTimeMillis()));
            // List.remove finds the cached entry through RoleItem.equals.
            activeTemplates.remove(archivedRole);
            archiveTemplates.add(archivedRole);

            activeListeners.forEach(ActiveRolesModelListener::onArchiveRole);
            archiveListeners.forEach(ArchiveRolesModelListener::onArchiveRole);
        } catch (SQLException e) {
            Common.logException(e);
            // Database errors here are reported to active listeners only, though archive listeners
            // are notified on success.
            activeListeners.forEach(listener -> listener.onError(Common.getStr(LOCALE_ERROR_ACCESS_DB) + ": " + e));
        }
    }

    public void applyRoleChanges(RoleItem oldRole, RoleItem changedRole, Vector<Profile.FlagField> itemFlagFields) {
        // Trimming before validation means a name with outer spaces is checked in its trimmed
        // form.
        changedRole.setName(changedRole.getName().trim());

        if (!roleValidator.validateChangedRole(changedRole, activeListeners, activeTemplates, archiveTemplates)) {
            return;
        }

        try {
            changedRole.setUpdatedTime(System.currentTimeMillis());
            rolesTransactionService.updateRoleTransaction(oldRole, changedRole, itemFlagFields);

            // The cached entry is matched by id and receives the new name and grants; if none
            // matches, the cache is left as is. The list is not resorted after a rename.
            for (RoleItem template : activeTemplates) {
                if (template.getId() == changedRole.getId()) {
                    template.setName(changedRole.getName());
                    template.setGrants(changedRole.getGrants());
                    break;
                }
            }

            paramService.setString(GLOBALS_ROLE_MODEL_LAST_MODIFIED_DATETIME, String.valueOf(System.currentTimeMillis()));
            activeListeners.forEach(ActiveRolesModelListener::onChangeRole);
        } catch (SQLException e) {
            Common.logException(e);
            activeListeners.forEach(listener -> listener.onError(Common.getStr(LOCALE_ERROR_ACCESS_DB) + ": " + e));
        }
    }

    /**
     * Reverse of applyRoleChanges: copies the cached name and grants back into the edited object,
     * matched by id. Listeners are notified even when no entry matches.
     */
    public void discardRoleChanges(RoleItem discardedRole) {
        for (RoleItem roleItem : activeTemplates) {
            if (roleItem.getId() == discardedRole.getId()) {
                discardedRole.setName(roleItem.getName());
                discardedRole.setGrants(roleItem.getGrants());
                break;
            }
        }

        activeListeners.forEach(ActiveRolesModelListener::onDiscardChangeRole);
    }

    public void clearArchiveRoles() {
        try {
            // Only ids of roles present in the archive cache are passed for deletion.
            rolesTransactionService.clearArchiveRolesTransaction(archiveTemplates.stream().map(RoleItem::getId).collect(Collectors.toSet()));
            // Cleared only after the transaction succeeds; the last-modified parameter is not
            // touched here.
            archiveTemplates.clear();

            archiveListeners.forEach(ArchiveRolesModelListener::onClearArchiveRoles);
        } catch (SQLException e) {
            Common.logException(e);
            archiveListeners.forEach(listener -> listener.onError(Common.getStr(LOCALE_ERROR_ACCESS_DB) + ": " + e));
        }
    }
}
