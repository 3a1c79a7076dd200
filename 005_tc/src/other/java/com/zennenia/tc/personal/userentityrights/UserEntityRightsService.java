/*
 * Checks and applies entity access rights for operator accounts, and writes an audit trail of what
 * changed. Rights are read through a rights data source. Before saving, they are checked against
 * the rights of the currently active user. The save method validates everything eagerly. It
 * returns a Flux that, once subscribed, writes the target users in batches. For each batch it
 * emits a progress percentage. For every old rights record it then runs a fixed sequence of
 * per-category audit writers. Each writer walks a catalogue (a tree or a flat list) and logs only
 * the entries whose access differs between old and new rights.
 */
package com.zennenia.tc.personal.userentityrights;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.db.orm.entities.EcosDeviceOverview;
import com.zennenia.tc.db.orm.entities.EcosEquipmentOverview;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.chooser.FilterableTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.KeepPathTreeFilterStrategy;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.param.operatorrights.chooser.UserAccessibleTreeBuilder;
import com.zennenia.tc.param.operatorrights.entityrights.UserEntityRights;
import com.zennenia.tc.param.operatorrights.entityrights.UserRightsSaveSettings;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.reports.fw2.ReportTypes;
import com.zennenia.tc.tools.CachedDataSource;
import com.zennenia.tc.tools.CachedTreeDataSource;

import java.sql.SQLException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Builder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;

/**
 * Lombok builds the instance with every field given through the builder. A field left unset in the
 * builder stays null, and the method that reads it would then fail.
 */
@Builder
public final class UserEntityRightsService {
    private static final String TAG = "UserEntityRightsService";
    /**
     * Number of user ids written per batch. After each full batch, one progress value is emitted.
     */
    private static final int BATCH_SIZE = 50;

    /**
     * Source of the rights themselves. It reads a single user, reads the active user, reads
     * several users by id, and saves.
     */
    private final UserEntityRightsDataSource rightsDataSource;
    /**
     * Flat lookups by id, used in save to check target users and in the audit writers to resolve
     * logins and catalogue entries.
     */
    private final CachedDataSource<PersonalDataItem, Integer> personalDataSource;
    private final CachedDataSource<UserEntityRightsUser, Integer> usersDataSource;
    private final CachedDataSource<ReportTypes.Item, Integer> reportsDataSource;
    private final CachedDataSource<RoleItem, Integer> rolesDataSource;
    private final CachedDataSource<MonView, Integer> monViewDataSource;
    private final CachedDataSource<EcosEquipmentOverview, Integer> ecosObjectDataSource;
    private final CachedDataSource<EcosDeviceOverview, Integer> ecosDeviceDataSource;

    /**
     * Tree-shaped catalogues. Each is wrapped in a UserAccessibleTreeBuilder and flattened with
     * TreeUtils.collectToList when its audit entries are built.
     */
    private final CachedTreeDataSource<PersonalDataItem> personalTreeDataSource;
    private final CachedTreeDataSource<HwDataItem> devicesDataSource;
    private final CachedTreeDataSource<AccessRuleOverviewEntity> rulesDataSource;
    private final CachedTreeDataSource<Alarm> alarmGroupsDataSource;
    private final CachedTreeDataSource<PlanFloor> planFloorsDataSource;

    /**
     * Audit point stamped on every audit log. AuditType.toEnum also reads its name to tell a copy
     * from a plain save.
     */
    private final AuditPoint auditPoint;

    /**
     * Reads the stored rights of one user by id. It adds only logging around the data source call.
     */
    public UserEntityRights get(int sourceUserId) {
        Common.log(TAG + ": getting rights for user with id " + sourceUserId);
        UserEntityRights rights = rightsDataSource.getRights(sourceUserId);
        Common.log(TAG + ": got rights for user with id " + sourceUserId);
        return rights;
    }

    /**
     * Returns the rights of the currently active user. validate and normalize treat these as the
     * upper bound for any rights being assigned.
     */
    public UserEntityRights getRoot() {
        Common.log(TAG + ": getting root rights");
        UserEntityRights rights = rightsDataSource.getActiveUserRights();
        Common.log(TAG + ": got root rights");
        return rights;
    }

    /**
     * Returns a cold Flux of progress percentages. Validation and every per-user check run right
     * away and throw IllegalArgumentException before any Flux exists. The database writes run only
     * when the Flux is subscribed, and they run again for each new subscription.
     */
    public Flux<Integer> save(SyncTransaction transaction, UserEntityRights rights, UserRightsSaveSettings settings, Set<Integer> targetUserIds) {
        Common.log(TAG + ": saving rights for users with ids " + targetUserIds + " with settings " + settings);
        // Used only for the department check below. validate fetches the active user's rights
        // again on its own.
        UserEntityRights rootRights = rightsDataSource.getActiveUserRights();
        // Fails when intersecting the requested rights with the active user's rights would narrow
        // any category chosen in settings.
        if (!validate(rights, settings)) {
            throw new IllegalArgumentException("Invalid rights (current user has more restrictions)");
        }
        // Every id must pass all four checks before anything is written. A single bad id rejects
        // the whole set.
        for (int id : targetUserIds) {
            Optional<PersonalDataItem> person = personalDataSource.getById(id);
            if (person.isEmpty()) {
                throw new IllegalArgumentException("Person with id " + id + " does not exist");
            }

            Optional<UserEntityRightsUser> user = usersDataSource.getById(id);
            if (user.isEmpty()) {
                throw new IllegalArgumentException("User with id " + id + " does not exist");
            }

            // The account whose login is exactly "Administrator" can never be a target. The
            // comparison is case-sensitive.
            if ("Administrator".equals(user.get().login())) {
                throw new IllegalArgumentException("User with id " + id + " is administrator");
            }

            // Applies only when the active user is department-restricted. The target person's
            // department must then have FULL access. Any lower access level rejects the call, and
            // the message reports that level.
            if (rootRights.isDepartmentsRestriction()
                    && rootRights.getDepartmentAccess(person.get().getDepId()) != EntityAccessType.FULL) {
                throw new IllegalArgumentException("Current user has not enough access to assign rights in department "
                        + person.get().getDepId() +
                        "(current access is " + rootRights.getDepartmentAccess(person.get().getDepId()) + ")");
            }
        }

        // Runs on subscription. Failures that are not SQLException are not caught by the handler
        // below, so the completion and timing lines are skipped for them.
        Consumer<FluxSink<Integer>> sinkConsumer = sink -> {
            long startTime = System.nanoTime();
            try {
                // c is the 1-based position of the id just taken from the iterator. It drives both
                // the batch boundary and the progress value.
                int c = 1;
                Iterator<Integer> iterator = targetUserIds.iterator();
                // One set is reused for every batch. The lambdas below capture the set itself, so
                // it is cleared only after both transaction calls have returned.
                Set<Integer> accumulator = new HashSet<>();
                while (iterator.hasNext()) {
                    accumulator.add(iterator.next());

                    // Fires after every 50th id. Example with 120 ids: this fires at c = 50 and c
                    // = 100, and ids 101 to 120 are handled by the remainder block.
                    if (c % BATCH_SIZE == 0) { // save batch
                        Common.log(TAG + ": handling batch " + accumulator);

                        // Old rights are read before the save, so the audit writers can compare
                        // them against the rights being applied.
                        List<UserEntityRights> oldUserRights = transaction.compute(connection -> rightsDataSource.getRightsByIds(connection, accumulator));
                        // The same rights and settings are written to every id in the batch.
                        transaction.execute(connection -> rightsDataSource.save(connection, accumulator, rights, settings));

                        // One audit pass per stored record returned for the batch. Ids for which
                        // getRightsByIds returns nothing get no audit entries.
                        for (UserEntityRights oldRights : oldUserRights) {
                            saveAudit(transaction, auditPoint, oldRights, rights, settings);
                        }

                        // Progress as the percentage of ids handled, truncated by the int cast.
                        // For 120 ids, c = 50 gives 41 and c = 100 gives 83.
                        sink.next((int) (((double) c) / targetUserIds.size() * 100));
                        // Empties the set so the next batch starts fresh. Without this, ids would
                        // be saved and audited again in later batches.
                        accumulator.clear();

                        Common.log(TAG + ": batch handled");
                    }

                    c = c + 1;
                }

                // Handles the last partial batch. It is skipped when the count is an exact
                // multiple of 50, because the final full batch has already emitted 100. An empty
                // id set emits no progress and only completes.
                if (!accumulator.isEmpty()) { // save remaining users
                    Common.log(TAG + ": handling batch " + accumulator);
                    List<UserEntityRights> oldUserRights = transaction.compute(connection -> rightsDataSource.getRightsByIds(connection, accumulator));
                    transaction.execute(connection -> rightsDataSource.save(connection, accumulator, rights, settings));

                    for (UserEntityRights oldRights : oldUserRights) {
                        saveAudit(transaction, auditPoint, oldRights, rights, settings);
                    }

                    // c is already one past the last handled user here
                    sink.next((int) (((double) (c - 1)) / targetUserIds.size() * 100));
                    accumulator.clear();

                    Common.log(TAG + ": batch handled");
                }

                // Reached only after every batch has been saved and audited. Subscribers see
                // completion after the last progress value.
                sink.complete();
            } catch (SQLException e) {
                Common.log(TAG + ": error saving rights");
                sink.error(e);
            }

            long endTime = System.nanoTime();
            Duration duration = Duration.ofNanos(endTime - startTime);
            Common.log(TAG + ": operation took " + duration.toMillis() + "ms");
        };

        // Flux.push runs the consumer from a single producer, so progress values are emitted in
        // batch order.
        return Flux.push(sinkConsumer);
    }

    /**
     * Returns true when intersecting with the active user's rights leaves every selected category
     * unchanged. For example, asking for FULL access to a department where the active user has
     * less makes the intersection differ, so the result is false. With no category selected, it
     * returns true.
     */
    public boolean validate(UserEntityRights rights, UserRightsSaveSettings settings) {
        Common.log(TAG + ": validating rights with settings " + settings);
        UserEntityRights rootRights = rightsDataSource.getActiveUserRights();
        // The intersection is computed across all categories. Only those enabled in settings are
        // compared below.
        UserEntityRights intersectedRights = rights.intersect(rootRights);
        // The &= operator always evaluates its right side, so every selected category is compared
        // even after one has already failed.
        boolean result = true;
        if (settings.isSaveDevices()) {
            // effectiveEquals is the comparison used here, not plain equals.
            result &= intersectedRights.getDevicesRestriction().effectiveEquals(rights.getDevicesRestriction());
        }

        if (settings.isSaveDepartments()) {
            result &= intersectedRights.getDepartmentsRestriction().effectiveEquals(rights.getDepartmentsRestriction());
        }

        if (settings.isSaveRules()) {
            result &= intersectedRights.getRulesRestriction().effectiveEquals(rights.getRulesRestriction());
        }

        if (settings.isSaveAlmGroups()) {
            result &= intersectedRights.getAlarmGroupsRestriction().effectiveEquals(rights.getAlarmGroupsRestriction());
        }

        if (settings.isSavePlanFloors()) {
            result &= intersectedRights.getPlanFloorsRestriction().effectiveEquals(rights.getPlanFloorsRestriction());
        }

        if (settings.isSaveEcos()) {
            result &= intersectedRights.getEcosRestriction().effectiveEquals(rights.getEcosRestriction());
        }

        if (settings.isSaveRoles()) {
            result &= intersectedRights.getRolesRestriction().effectiveEquals(rights.getRolesRestriction());
        }

        if (settings.isSaveMonViews()) {
            result &= intersectedRights.getMonViewsRestriction().effectiveEquals(rights.getMonViewsRestriction());
        }

        if (settings.isSaveReports()) {
            result &= intersectedRights.getReportsRestriction().effectiveEquals(rights.getReportsRestriction());
        }

        Common.log(TAG + ": validation result " + result);
        return result;
    }

    /**
     * Clips the given rights to what the active user may grant, by intersecting with the active
     * user's rights. Passing the result to validate with the same settings is expected to succeed.
     */
    public UserEntityRights normalize(UserEntityRights rights) {
        Common.log(TAG + ": normalizing rights");
        UserEntityRights rootRights = rightsDataSource.getActiveUserRights();
        UserEntityRights result = rights.intersect(rootRights);
        Common.log(TAG + ": normalized");
        return result;
    }

    /**
     * Writes every audit category for one target user in a fixed order: the summary first, then
     * roles, devices, departments, department limits, rules, storage objects, alarm zones,
     * monitoring views, plan floors and reports. Each writer checks its own setting.
     */
    private void saveAudit(SyncTransaction transaction, AuditPoint point, UserEntityRights oldRights, UserEntityRights newRights, UserRightsSaveSettings settings) throws SQLException {
        saveAccessUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessRoleUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessApUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessDepUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessDepCapacityUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessRuleUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessStorageObjectUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessAlarmZoneUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessMonitoringViewUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessPlanFolderUpdateAudit(transaction, point, oldRights, newRights, settings);
        saveAccessReportUpdateAudit(transaction, point, oldRights, newRights, settings);
    }

    /**
     * Writes at most one summary entry per user, recording which category-wide restriction flags
     * changed. Only categories enabled in settings are considered.
     */
    private void saveAccessUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                       UserEntityRights oldRights, UserEntityRights newRights,
                                       UserRightsSaveSettings settings) throws SQLException {
        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        // The new user comes from the profile id in the rights being applied. If no such user
        // exists, a placeholder with id -1 and an empty login is used, so the description still
        // gets a login value. The old user, by contrast, must exist, or orElseThrow throws.
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                AuditAction.OPERATOR_ACCESS_UPDATE, oldUser.login(), newUser.login());

        // Collects one field for each selected category whose restriction flag differs between old
        // and new rights.
        AuditValuesMap newValues = new AuditValuesMap();
        if (settings.isSaveRoles() &&
                oldRights.isRolesRestriction() != newRights.isRolesRestriction()) {
            newValues.add(AuditField.OPERATOR_RIGHT_TEMPLATES_RESTRICTION, newRights.isRolesRestriction());
        }

        if (settings.isSaveDevices() &&
                oldRights.isDevicesRestriction() != newRights.isDevicesRestriction()) {
            newValues.add(AuditField.OPERATOR_AP_RESTRICTION, newRights.isDevicesRestriction());
        }

        if (settings.isSaveDepartments() &&
                oldRights.isDepartmentsRestriction() != newRights.isDepartmentsRestriction()) {
            newValues.add(AuditField.OPERATOR_DEP_RESTRICTION, newRights.isDepartmentsRestriction());
        }

        if (settings.isSaveRules() &&
                oldRights.isRulesRestriction() != newRights.isRulesRestriction()) {
            newValues.add(AuditField.OPERATOR_RULES_RESTRICTION, newRights.isRulesRestriction());
        }

        if (settings.isSaveAlmGroups() &&
                oldRights.isAlmGroupsRestriction() != newRights.isAlmGroupsRestriction()) {
            newValues.add(AuditField.OPERATOR_ALM_GROUP_RESTRICTION, newRights.isAlmGroupsRestriction());
        }

        if (settings.isSaveEcos() &&
                oldRights.isEcosRestriction() != newRights.isEcosRestriction()) {
            newValues.add(AuditField.OPERATOR_RESTRICT_ACCESS_TO_ECOS_OBJECTS, newRights.isEcosRestriction());
        }

        // For monitoring views the summary compares the access value rather than a boolean flag,
        // and stores its string form.
        if (settings.isSaveMonViews() &&
                oldRights.getMonViewsAccess() != newRights.getMonViewsAccess()) {
            newValues.add(AuditField.OPERATOR_MON_VIEW_ACCESS_RULES, newRights.getMonViewsAccess().toString());
        }

        if (settings.isSavePlanFloors() &&
                oldRights.isPlanFloorsRestriction() != newRights.isPlanFloorsRestriction()) {
            newValues.add(AuditField.OPERATOR_PLAN_FLOORS_RESTRICTION, newRights.isPlanFloorsRestriction());
        }

        if (settings.isSaveReports() &&
                oldRights.isReportsRestriction() != newRights.isReportsRestriction()) {
            newValues.add(AuditField.OPERATOR_REPORTS_RESTRICTION, newRights.isReportsRestriction());
        }

        AuditLog auditLog = AuditLog.builder(point, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .build();

        // The log is built in every case but only recorded when at least one field changed. A save
        // that alters no flag leaves no summary entry.
        if (!newValues.isEmpty()) {
            transaction.audit(auditLog);
        }
    }

    /**
     * Writes one audit entry for each role whose access differs. Only roles with status ACTIVE are
     * checked, so changes on roles with other statuses are not logged.
     */
    private void saveAccessRoleUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                           UserEntityRights oldRights, UserEntityRights newRights,
                                           UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveRoles()) {
            return;
        }

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        // Filters the cached role list on each call. This runs once per target user.
        List<RoleItem> roles = rolesDataSource.getAll().stream().filter(template -> template.getStatus().equals(RoleItem.Status.ACTIVE)).toList();

        for (RoleItem role : roles) {
            if (oldRights.getRoleAccess(role.getId()) == newRights.getRoleAccess(role.getId()))
                continue;

            AuditObject secondObject = AuditObject.of(role);
            AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                    AuditAction.OPERATOR_ACCESS_ROLE_UPDATE, role.getName(), oldUser.login(), newUser.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(role.getName(), newRights.getRoleAccess(role.getId()));

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();

            transaction.audit(auditLog);
        }
    }

    private void saveAccessApUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                         UserEntityRights oldRights, UserEntityRights newRights,
                                         UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveDevices()) {
            return;
        }

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        // Flattens the device tree, starting from its root, into a list that includes both devices
        // and folders. Each item is compared by id.
        TreeBuilder<HwDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(devicesDataSource.getTreeBuilder());
        List<HwDataItem> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);
        for (HwDataItem item : items) {
            if (oldRights.getDeviceAccess(item.getId()) == newRights.getDeviceAccess(item.getId()))
                continue;

            AuditObject secondObject = AuditObject.of(item);

            AuditDescription description;
            // Devices and folders get different audit actions. Only devices also carry an apLink
            // to their id.
            if (item.isDevice()) {
                description = AuditDescription.of(AuditType.toEnum(point).toString(),
                        AuditAction.OPERATOR_ACCESS_AP_UPDATE, item.getName(), oldUser.login(), newUser.login());
            } else {
                description = AuditDescription.of(AuditType.toEnum(point).toString(),
                        AuditAction.OPERATOR_ACCESS_AP_FOLDER_UPDATE, item.getName(), oldUser.login(), newUser.login());
            }

            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.getName(), newRights.getDeviceAccess(item.getId()));

            AuditLog auditLog;
            // A folder entry has no apLink, so only device entries can be linked back to the
            // device.
            if (item.isDevice()) {
                auditLog = AuditLog.builder(point, description)
                        .newValues(newValues)
                        .firstObject(firstObject)
                        .secondObject(secondObject)
                        .apLink(item.getId())
                        .build();
            } else {
                auditLog = AuditLog.builder(point, description)
                        .newValues(newValues)
                        .firstObject(firstObject)
                        .secondObject(secondObject)
                        .build();
            }

            transaction.audit(auditLog);
        }
    }

    private void saveAccessDepUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                          UserEntityRights oldRights, UserEntityRights newRights,
                                          UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveDepartments()) {
            return;
        }

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        // The department tree is filtered by a KeepPathTreeFilterStrategy over items whose isEmp()
        // is false, then flattened. Department access and creation limits are compared over this
        // list.
        TreeBuilder<PersonalDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(
                personalTreeDataSource.getTreeBuilder(),
                new KeepPathTreeFilterStrategy<>(personalTreeDataSource.getTreeBuilder(), personalItem -> !personalItem.isEmp())
        ));
        List<PersonalDataItem> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);
        for (PersonalDataItem item : items) {
            if (oldRights.getDepartmentAccess(item.id) == newRights.getDepartmentAccess(item.id))
                continue;

            AuditObject secondObject = AuditObject.of(item);

            AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                    AuditAction.OPERATOR_ACCESS_DEP_UPDATE, item.name, oldUser.login(), newUser.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.name, newRights.getDepartmentAccess(item.id));

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .objLink(item.id)
                    .build();

            transaction.audit(auditLog);
        }
    }

    private void saveAccessDepCapacityUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                                  UserEntityRights oldRights, UserEntityRights newRights,
                                                  UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveDepartments()) {
            return;
        }

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        TreeBuilder<PersonalDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(
                personalTreeDataSource.getTreeBuilder(),
                new KeepPathTreeFilterStrategy<>(personalTreeDataSource.getTreeBuilder(), personalItem -> !personalItem.isEmp())
        ));
        List<PersonalDataItem> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);
        for (PersonalDataItem item : items) {
            // Creation limits are compared with Objects.equals, so a limit that is null on one
            // side and set on the other counts as a change. Two nulls count as equal.
            if (Objects.equals(oldRights.getCreationLimit(item.id), newRights.getCreationLimit(item.id)))
                continue;

            AuditObject secondObject = AuditObject.of(item);

            AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                    AuditAction.OPERATOR_ACCESS_DEP_CAPACITY_UPDATE, item.name, oldUser.login(), newUser.login());
            AuditValuesMap newValues = new AuditValuesMap();
            // The new limit is stored under the fixed OPERATOR_DEP_CAPACITY field, not under the
            // department name. The department is still identified through objLink.
            newValues.add(AuditField.OPERATOR_DEP_CAPACITY, newRights.getCreationLimit(item.id));

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .objLink(item.id)
                    .build();

            transaction.audit(auditLog);
        }
    }

    private void saveAccessRuleUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                           UserEntityRights oldRights, UserEntityRights newRights,
                                           UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveRules()) {
            return;
        }

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        TreeBuilder<AccessRuleOverviewEntity> treeBuilder = new UserAccessibleTreeBuilder<>(rulesDataSource.getTreeBuilder());
        List<AccessRuleOverviewEntity> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);
        for (AccessRuleOverviewEntity rule : items) {
            // The && operator binds tighter than ||. A catalog is skipped when its rule-deps
            // access is unchanged, and a plain rule is skipped when its rules access is unchanged.
            // Each kind is compared only on its own access map.
            if (rule.isCatalog() && oldRights.getRuleDepsAccess(rule.getId()) == newRights.getRuleDepsAccess(rule.getId())
                    || !rule.isCatalog() && oldRights.getRulesAccess(rule.getId()) == newRights.getRulesAccess(rule.getId()))
                continue;

            AuditObject secondObject = AuditObject.of(rule);
            AuditValuesMap newValues = new AuditValuesMap();

            AuditDescription description;
            if (rule.isCatalog()) {
                description = AuditDescription.of(AuditType.toEnum(point).toString(),
                        AuditAction.OPERATOR_ACCESS_RULE_FOLDER_UPDATE, rule.getName(), oldUser.login(), newUser.login());
                newValues.add(rule.getName(), newRights.getRuleDepsAccess(rule.getId()));
            } else {
                description = AuditDescription.of(AuditType.toEnum(point).toString(),
                        AuditAction.OPERATOR_ACCESS_RULE_UPDATE, rule.getName(), oldUser.login(), newUser.login());
                newValues.add(rule.getName(), newRights.getRulesAccess(rule.getId()));
            }

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();

            transaction.audit(auditLog);
        }
    }

    private void saveAccessStorageObjectUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                                    UserEntityRights oldRights, UserEntityRights newRights,
                                                    UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveEcos()) {
            return;
        }

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        List<EcosEquipmentOverview> items = ecosObjectDataSource.getAll();
        for (EcosEquipmentOverview equipment : items) {
            if (oldRights.getEcosObjectAccess(equipment.getId()) == newRights.getEcosObjectAccess(equipment.getId()))
                continue;

            // Each changed equipment item must have a parent device in the device cache, or
            // orElseThrow throws.
            EcosDeviceOverview device = ecosDeviceDataSource.getById(equipment.getParentId()).orElseThrow();

            // A device without a type gives null for both the type name and the object-type
            // string. Those nulls are passed into the storage object and the description.
            String typeName = device.getType() == null ? null : device.getType().toString();
            String typeObjectName = device.getType() == null ? null : device.getType().getObjectString();

            AuditObject secondObject = AuditObject.getStorageObject(equipment.getName(), typeObjectName);

            AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                    AuditAction.OPERATOR_ACCESS_STORAGE_OBJECT_UPDATE, typeObjectName, equipment.getName(),
                    oldUser.login(), typeName, StorageDeviceOverviewData.Vendor.ECOS.toString(), device.getName(), newUser.login());

            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(equipment.getName(), newRights.getEcosObjectAccess(equipment.getId()));

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();

            transaction.audit(auditLog);
        }
    }

    private void saveAccessAlarmZoneUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                                UserEntityRights oldRights, UserEntityRights newRights,
                                                UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveAlmGroups()) {
            return;
        }

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        // Alarm groups are filtered with the predicate !isLine() before flattening. Only the
        // remaining items are compared by id.
        TreeBuilder<Alarm> treeBuilder = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(
                alarmGroupsDataSource.getTreeBuilder(),
                alarmGroup -> !alarmGroup.isLine()
        ));

        List<Alarm> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);
        for (Alarm alarm : items) {
            if (oldRights.getAlmGroupAccess(alarm.getId()) == newRights.getAlmGroupAccess(alarm.getId())) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(alarm);

            AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                    AuditAction.OPERATOR_ACCESS_ALARM_ZONE_UPDATE, alarm.getName(), oldUser.login(), newUser.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(alarm.getName(), newRights.getAlmGroupAccess(alarm.getId()));

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();

            transaction.audit(auditLog);
        }
    }

    private void saveAccessMonitoringViewUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                                     UserEntityRights oldRights, UserEntityRights newRights,
                                                     UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveMonViews())
            return;

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        // Monitoring views are a flat list, so every cached view is compared, with no tree
        // filtering.
        for (MonView view : monViewDataSource.getAll()) {
            if (oldRights.getMonViewsAccess(view.getId()) == newRights.getMonViewsAccess(view.getId()))
                continue;

            AuditObject secondObject = AuditObject.of(view);

            AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                    AuditAction.OPERATOR_ACCESS_MONITORING_VIEW_UPDATE, view.getName(), oldUser.login(), newUser.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(view.getName(), newRights.getMonViewsAccess(view.getId()));

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();

            transaction.audit(auditLog);
        }
    }

    private void saveAccessPlanFolderUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                                 UserEntityRights oldRights, UserEntityRights newRights,
                                                 UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSavePlanFloors())
            return;

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        // Plan floors are filtered with PlanFloor::isCatalog before flattening. Access is compared
        // per remaining item id.
        TreeBuilder<PlanFloor> treeBuilder = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(
                planFloorsDataSource.getTreeBuilder(),
                PlanFloor::isCatalog
        ));

        List<PlanFloor> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);
        for (PlanFloor plan : items) {
            if (oldRights.getPlanFloorAccess(plan.getId()) == newRights.getPlanFloorAccess(plan.getId()))
                continue;

            AuditObject secondObject = AuditObject.of(plan);

            AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                    AuditAction.OPERATOR_ACCESS_PLAN_FOLDER_UPDATE, plan.getName(), oldUser.login(), newUser.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(plan.getName(), newRights.getPlanFloorAccess(plan.getId()));

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();

            transaction.audit(auditLog);
        }
    }

    private void saveAccessReportUpdateAudit(SyncTransaction transaction, AuditPoint point,
                                             UserEntityRights oldRights, UserEntityRights newRights,
                                             UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveReports())
            return;

        UserEntityRightsUser oldUser = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        UserEntityRightsUser newUser = usersDataSource.getById(newRights.getProfileId()).orElse(new UserEntityRightsUser(-1, ""));

        AuditObject firstObject = AuditObject.getOperator(oldUser.login());

        // Every cached report type is compared. Each one whose access differs produces its own
        // entry.
        for (ReportTypes.Item report : reportsDataSource.getAll()) {
            if (oldRights.getReportsAccess(report.getId()) == newRights.getReportsAccess(report.getId()))
                continue;

            AuditObject secondObject = AuditObject.of(report);

            AuditDescription description = AuditDescription.of(AuditType.toEnum(point).toString(),
                    AuditAction.OPERATOR_ACCESS_REPORT_UPDATE, report.getName(), oldUser.login(), newUser.login());

            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(report.getName(), newRights.getReportsAccess(report.getId()));

            AuditLog auditLog = AuditLog.builder(point, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();

            transaction.audit(auditLog);
        }
    }

    /**
     * Chooses the first description argument, telling a rights copy apart from a plain save of
     * rights.
     */
    private enum AuditType {
        SAVE,
        COPY;

        public static AuditType toEnum(AuditPoint point) {
            // Compares the audit point's name with the localized string for the copy action. Any
            // other name, including one from a different locale string, counts as SAVE.
            if (point.getName().equals(Common.getStr("ProfilesEditor.CopyUserEntityRights"))) {
                return COPY;
            }

            return SAVE;
        }
    }
}
