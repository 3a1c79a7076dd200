/*
 * Reads, checks and stores operators' per-entity access rights, and writes audit entries for each
 * change a save makes. The active user's rights set the upper limit. validate and normalize
 * intersect given rights with them, and save rejects rights that go beyond them unless forced.
 * save checks every target first and then returns a Flux. Once subscribed, the Flux handles users
 * in batches: it reads their current rights, stores the new ones through the shared transaction,
 * and compares old with new to write audit logs for each section enabled in the save settings. The
 * cached data sources supply the entity lists and trees whose access values are compared.
 */
package com.zennenia.tc.personal.userentityrights;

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
import java.util.Collection;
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

import static com.zennenia.tc.Common.log;

/**
 * Lombok generates a builder that sets the final fields below. Any source left unset in the
 * builder stays null, and methods that read it fail with a NullPointerException.
 */
@Builder
public final class UserEntityRightsService {
    private static final String TAG = "UserEntityRightsService";
    /**
     * Number of user ids read, saved and audited together in save. It is also the step at which
     * progress is reported, so with 120 users progress is sent after 50, 100 and 120.
     */
    private static final int BATCH_SIZE = 50;

    /**
     * Loads and stores rights. Its getActiveUserRights result is the limit that validate,
     * normalize and the department check in save compare against.
     */
    private final UserEntityRightsDataSource rightsDataSource;
    /**
     * Looked up by the same id as usersDataSource. In save each target must exist in both, since
     * the person supplies the department and the user supplies the login.
     */
    private final CachedDataSource<PersonalDataItem, Integer> personalDataSource;
    private final CachedDataSource<UserEntityRightsUser, Integer> usersDataSource;
    /**
     * Flat caches keyed by id. The audit methods iterate getAll on them or, for ECOS devices, look
     * up single entries by id.
     */
    private final CachedDataSource<ReportTypes.Item, Integer> reportsDataSource;
    private final CachedDataSource<RoleItem, Integer> rolesDataSource;
    private final CachedDataSource<MonView, Integer> monViewDataSource;
    private final CachedDataSource<EcosEquipmentOverview, Integer> ecosObjectDataSource;
    private final CachedDataSource<EcosDeviceOverview, Integer> ecosDeviceDataSource;

    /**
     * Tree caches. Each audit method wraps their tree builders before walking the nodes.
     */
    private final CachedTreeDataSource<PersonalDataItem> personalTreeDataSource;
    private final CachedTreeDataSource<HwDataItem> devicesDataSource;
    private final CachedTreeDataSource<AccessRuleOverviewEntity> rulesDataSource;
    private final CachedTreeDataSource<Alarm> alarmGroupsDataSource;
    private final CachedTreeDataSource<PlanFloor> planFloorsDataSource;

    /**
     * Passed into every AuditLog built by the audit methods.
     */
    private final AuditPoint auditPoint;

    /**
     * Returns the stored rights of one user as the data source loads them. These are not checked
     * against the active user's rights.
     */
    public UserEntityRights get(int sourceUserId) {
        log(TAG + ": getting rights for user with id " + sourceUserId);
        UserEntityRights rights = rightsDataSource.getRights(sourceUserId);
        log(TAG + ": got rights for user with id " + sourceUserId);
        return rights;
    }

    /**
     * Rights of the currently active user, the same rights that validate, normalize and save
     * compare against.
     */
    public UserEntityRights getRoot() {
        log(TAG + ": getting root rights");
        UserEntityRights rights = rightsDataSource.getActiveUserRights();
        log(TAG + ": got root rights");
        return rights;
    }

    /**
     * Delegates with force set to false, so every check in the overload below runs before any work
     * is scheduled.
     */
    public Flux<Integer> save(SyncTransaction transaction, UserEntityRights rights, UserRightsSaveSettings settings,
                              Set<Integer> targetUserIds
    ) {
        return save(transaction,rights, settings, targetUserIds, false);
    }


    /**
     * When force is true every check is skipped, validate included, so rights wider than the
     * active user's and the Administrator login are accepted. Checks throw
     * IllegalArgumentException synchronously, before a Flux exists, so one bad id leaves every
     * target unchanged. The returned Flux does nothing until subscribed, and each subscription
     * reruns the whole save.
     */
    @Deprecated
    public Flux<Integer> save(SyncTransaction transaction, UserEntityRights rights, UserRightsSaveSettings settings,
                              Set<Integer> targetUserIds, boolean force
    ) {
        log(TAG + ": saving rights for users with ids " + targetUserIds + " with settings " + settings);
        // Read once and used only by the department check below. validate reads the active user's
        // rights again by itself.
        UserEntityRights rootRights = rightsDataSource.getActiveUserRights();

        if (!force) {
            // Fails when intersecting the rights with the active user's would change them, that
            // is, when they grant something the active user does not have.
            if (!validate(rights)) {
                throw new IllegalArgumentException("Invalid rights (current user has more restrictions)");
            }

            // Every target is checked before anything is saved, so a failure on the last id still
            // aborts the whole call.
            for (int personId : targetUserIds) {
                Optional<PersonalDataItem> person = personalDataSource.getById(personId);
                if (person.isEmpty()) {
                    throw new IllegalArgumentException("Person with id " + personId + " does not exist");
                }

                Optional<UserEntityRightsUser> user = usersDataSource.getById(personId);
                if (user.isEmpty()) {
                    throw new IllegalArgumentException("User with id " + personId + " does not exist");
                }

                // Exact, case-sensitive comparison with the login of the user record.
                if ("Administrator".equals(user.get().login())) {
                    throw new IllegalArgumentException("User with id " + personId + " is administrator");
                }

                // Applies only when the active user has a department restriction. The target's
                // department must then have FULL access for the active user, and any other access
                // value stops the save.
                if (rootRights.isDepartmentsRestriction() &&
                        rootRights.getDepartmentAccess(person.get().getDepId()) != EntityAccessType.FULL) {
                    throw new IllegalArgumentException("Current user has not enough access to assign rights in department " +
                            person.get().getDepId() + "(current access is " + rootRights.getDepartmentAccess(person.get().getDepId()) + ")");
                }
            }
        }

        // Runs once per subscriber. Ids are gathered into a reused set. Each time the set holds
        // BATCH_SIZE ids the batch is processed, and any ids left after the loop form a final,
        // smaller batch.
        Consumer<FluxSink<Integer>> sinkConsumer = sink -> {
            // Timing covers the whole push including the error path, because the duration log
            // after the catch runs in both cases.
            long startTime = System.nanoTime();
            try {
                // The set is iterated once, and its iteration order decides which ids share a
                // batch.
                Iterator<Integer> iterator = targetUserIds.iterator();
                Set<Integer> accumulator = new HashSet<>();
                // i is the 1-based position of the id just added, so i % BATCH_SIZE == 0 exactly
                // when the set is full. With 120 ids, batches close at i = 50 and i = 100, and 20
                // ids are left for the remainder batch.
                int i = 1;

                while (iterator.hasNext()) {
                    accumulator.add(iterator.next());

                    if (i % BATCH_SIZE == 0) {
                        log(TAG + ": handling batch " + accumulator);
                        // Old rights are read before saving. If they were read afterwards they
                        // would match the new rights, and no audit entries would be written.
                        List<UserEntityRights> oldUserRights = transaction.compute(connection ->
                                rightsDataSource.getRightsByIds(connection, accumulator)
                        );

                        // The same rights object and settings are applied to every id in the
                        // batch.
                        transaction.execute(connection ->
                                rightsDataSource.save(connection, accumulator, rights, settings)
                        );

                        // One audit pass runs for each rights record the read returned, and each
                        // is compared against the single shared new rights.
                        for (UserEntityRights oldRights : oldUserRights) {
                            saveAudit(transaction, auditPoint, oldRights, rights, settings);
                        }

                        // Percent done, truncated by the int cast. For 120 users the first batch
                        // gives 50 / 120 * 100 = 41.67, sent as 41, and the second gives 83.
                        sink.next((int) ((double) i / targetUserIds.size() * 100));
                        // Cleared so the next batch starts empty. The same set object is reused
                        // for every batch.
                        accumulator.clear();
                        log(TAG + ": batch handled");
                    }

                    i++;
                }

                // Remainder batch. It is skipped when the count is an exact multiple of BATCH_SIZE
                // or the set is empty, so an empty target set completes without any progress
                // value.
                if (!accumulator.isEmpty()) {
                    log(TAG + ": handling batch " + accumulator);
                    List<UserEntityRights> oldUserRights = transaction.compute(connection ->
                            rightsDataSource.getRightsByIds(connection, accumulator)
                    );

                    transaction.execute(connection ->
                            rightsDataSource.save(connection, accumulator, rights, settings)
                    );

                    for (UserEntityRights oldRights : oldUserRights) {
                        saveAudit(transaction, auditPoint, oldRights, rights, settings);
                    }

                    // the loop counter is already one past the number of processed users here
                    sink.next((int) ((double) (i - 1) / targetUserIds.size() * 100));
                    accumulator.clear();
                    log(TAG + ": batch handled");
                }

                // Completion is signalled only after every batch has been saved and audited
                // without an SQLException.
                sink.complete();
            } catch (SQLException e) {
                // Only SQLException is turned into an error signal here. Batches handled before
                // the failure have already gone through the transaction, and no further progress
                // is sent.
                log(TAG + ": error saving rights");
                sink.error(e);
            }


            long endTime = System.nanoTime();
            Duration duration = Duration.ofNanos(endTime - startTime);
            log(TAG + ": operation took " + duration.toMillis() + "ms");
        };

        // Flux.push expects a single producing thread, which fits the sequential loop above.
        return Flux.push(sinkConsumer);
    }

    /**
     * True when the given rights lie within the active user's, meaning intersecting the two leaves
     * the given rights effectively unchanged. For example, if the rights allow a device the active
     * user cannot access, the intersection drops it and the comparison returns false.
     */
    public boolean validate(UserEntityRights rights) {
        log(TAG + ": validating rights");
        UserEntityRights root = rightsDataSource.getActiveUserRights();
        boolean ret = rights.intersect(root).effectiveEquals(rights);
        log(TAG + ": " + ret);
        return ret;
    }

    /**
     * Trims the given rights down to what the active user holds and returns the intersection,
     * where validate would reject them instead.
     */
    public UserEntityRights normalize(UserEntityRights rights) {
        log(TAG + ": normalizing rights");
        UserEntityRights rootRights = rightsDataSource.getActiveUserRights();
        return rights.intersect(rootRights);
    }

    /**
     * Runs every section's audit for one user. Each method after the first returns at once when
     * its section is turned off in settings, and each writes entries only for entities whose
     * access differs between old and new.
     */
    private void saveAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                           UserRightsSaveSettings settings) throws SQLException {
        saveAccessUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessRoleUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessApUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessDepUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessDepCapacityUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessRuleUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessStorageObjectUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessAlarmZoneUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessMonitoringViewUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessPlanFolderUpdateAudit(tr, cp, oldRights, newRights, settings);
        saveAccessReportUpdateAudit(tr, cp, oldRights, newRights, settings);
    }

    /**
     * Collects every changed restriction flag into one log, counting only sections enabled in
     * settings. Only the new values are recorded.
     */
    private void saveAccessUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                       UserRightsSaveSettings settings) throws SQLException {
        // The audited user is found through the old rights' profile id. orElseThrow raises
        // NoSuchElementException if the cache lacks that user, and the exception propagates out of
        // saveAudit.
        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());
        AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_UPDATE, user.login());
        AuditValuesMap newValues = new AuditValuesMap();


        if (settings.isSaveRoles() && oldRights.isRolesRestriction() != newRights.isRolesRestriction()) {
            newValues.add(AuditField.OPERATOR_RIGHT_TEMPLATES_RESTRICTION, newRights.isRolesRestriction());
        }
        if (settings.isSaveDevices() && oldRights.isDevicesRestriction() != newRights.isDevicesRestriction()) {
            newValues.add(AuditField.OPERATOR_AP_RESTRICTION, newRights.isDevicesRestriction());
        }
        if (settings.isSaveDepartments() &&
                oldRights.isDepartmentsRestriction() != newRights.isDepartmentsRestriction()
        ) {
            newValues.add(AuditField.OPERATOR_DEP_RESTRICTION, newRights.isDepartmentsRestriction());
        }
        if (settings.isSaveRules() && oldRights.isRulesRestriction() != newRights.isRulesRestriction()) {
            newValues.add(AuditField.OPERATOR_RULES_RESTRICTION, newRights.isRulesRestriction());
        }
        if (settings.isSaveAlmGroups() && oldRights.isAlmGroupsRestriction() != newRights.isAlmGroupsRestriction()) {
            newValues.add(AuditField.OPERATOR_ALM_GROUP_RESTRICTION, newRights.isAlmGroupsRestriction());
        }
        if (settings.isSaveEcos() && oldRights.isEcosRestriction() != newRights.isEcosRestriction()) {
            newValues.add(AuditField.OPERATOR_RESTRICT_ACCESS_TO_ECOS_OBJECTS, newRights.isEcosRestriction());
        }
        if (settings.isSaveMonViews() &&
                oldRights.getMonViewsRestriction() != newRights.getMonViewsRestriction()
        ) {
            // This restriction is an object rather than a boolean like the other flags, so its
            // toString text is logged.
            newValues.add(AuditField.OPERATOR_MON_VIEW_ACCESS_RULES, newRights.getMonViewsRestriction().toString());
        }
        if (settings.isSavePlanFloors() && oldRights.isPlanFloorsRestriction() != newRights.isPlanFloorsRestriction()) {
            newValues.add(AuditField.OPERATOR_PLAN_FLOORS_RESTRICTION, newRights.isPlanFloorsRestriction());
        }
        if (settings.isSaveReports() && oldRights.isReportsRestriction() != newRights.isReportsRestriction()) {
            newValues.add(AuditField.OPERATOR_REPORTS_RESTRICTION, newRights.isReportsRestriction());
        }

        AuditLog auditLog = AuditLog.builder(cp, description)
                .newValues(newValues)
                .firstObject(firstObject)
                .build();
        // The log is always built but written only when at least one flag changed, so a save with
        // no flag changes adds no entry here.
        if (!newValues.isEmpty()) {
            tr.audit(auditLog);
        }
    }

    private void saveAccessRoleUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                           UserRightsSaveSettings settings) throws SQLException {
        // One entry for each active role whose access differs. Roles with any other status are
        // ignored even if their access changed.
        if (!settings.isSaveRoles()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        List<RoleItem> items = rolesDataSource.getAll().stream()
                .filter((item) -> item.getStatus().equals(RoleItem.Status.ACTIVE))
                .toList();

        for (RoleItem item : items) {
            if (oldRights.getRoleAccess(item.getId()) == newRights.getRoleAccess(item.getId())) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_ROLE_UPDATE, item.getName(), user.login());
            AuditValuesMap newValues = new AuditValuesMap();
            // The role name is the key and the new access value is logged. The old access is not
            // recorded.
            newValues.add(item.getName(), newRights.getRoleAccess(item.getId()));

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();
            tr.audit(auditLog);
        }

    }

    /**
     * Walks the device tree reached from the root of the UserAccessibleTreeBuilder wrapper through
     * getChildren, and logs each node whose device access changed.
     */
    private void saveAccessApUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                         UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveDevices()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        TreeBuilder<HwDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(devicesDataSource.getTreeBuilder());
        // collectToList gathers the nodes reachable from the root through getChildren into one
        // list, which is walked once.
        List<HwDataItem> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);

        for (HwDataItem item : items) {
            if (oldRights.getDeviceAccess(item.getId()) == newRights.getDeviceAccess(item.getId())) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            AuditDescription description;
            // Devices and folders share one access map but get different audit actions. Only
            // devices carry apLink with their id.
            if (item.isDevice()) {
                description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_AP_UPDATE, item.getName(), user.login());
            } else {
                description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_AP_FOLDER_UPDATE, item.getName(), user.login());
            }

            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.getName(), newRights.getDeviceAccess(item.getId()));

            AuditLog auditLog;
            if (item.isDevice()) {
                auditLog = AuditLog.builder(cp, description)
                        .newValues(newValues)
                        .firstObject(firstObject)
                        .secondObject(secondObject)
                        .apLink(item.getId())
                        .build();
            } else {
                auditLog = AuditLog.builder(cp, description)
                        .newValues(newValues)
                        .firstObject(firstObject)
                        .secondObject(secondObject)
                        .build();
            }
            tr.audit(auditLog);
        }
    }

    /**
     * Walks the personal tree filtered to items where isEmp() is false, using
     * KeepPathTreeFilterStrategy over the same source tree. Each changed department access is
     * logged with objLink set to the item id.
     */
    private void saveAccessDepUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                          UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveDepartments()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        TreeBuilder<PersonalDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(
                new FilterableTreeBuilder<>(
                        personalTreeDataSource.getTreeBuilder(),
                        new KeepPathTreeFilterStrategy<>(personalTreeDataSource.getTreeBuilder(), item -> !item.isEmp())
                )
        );
        List<PersonalDataItem> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);

        for (PersonalDataItem item : items) {
            if (oldRights.getDepartmentAccess(item.id) == newRights.getDepartmentAccess(item.id)) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            // Items here expose id and name as fields, not getters.
            AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_DEP_UPDATE, item.name, user.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.name, newRights.getDepartmentAccess(item.id));

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .objLink(item.id)
                    .build();
            tr.audit(auditLog);
        }
    }

    /**
     * Uses the same department walk as saveAccessDepUpdateAudit but compares creation limits. It
     * runs under the same isSaveDepartments flag, so one department can get both an access entry
     * and a capacity entry.
     */
    private void saveAccessDepCapacityUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                                  UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveDepartments()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        TreeBuilder<PersonalDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(
                new FilterableTreeBuilder<>(
                        personalTreeDataSource.getTreeBuilder(),
                        new KeepPathTreeFilterStrategy<>(personalTreeDataSource.getTreeBuilder(), item -> !item.isEmp())
                )
        );
        List<PersonalDataItem> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);

        for (PersonalDataItem item : items) {
            // Objects.equals treats two nulls as equal and a null against a value as a change.
            if (Objects.equals(oldRights.getCreationLimit(item.id), newRights.getCreationLimit(item.id))) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_DEP_CAPACITY_UPDATE, item.name, user.login());
            AuditValuesMap newValues = new AuditValuesMap();
            // Unlike the other sections, the key is the fixed OPERATOR_DEP_CAPACITY field rather
            // than the item name. The department name goes into the description.
            newValues.add(AuditField.OPERATOR_DEP_CAPACITY, newRights.getCreationLimit(item.id));

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .objLink(item.id)
                    .build();
            tr.audit(auditLog);
        }
    }

    /**
     * Rule tree nodes are either catalogs or rules, each with its own access map. Catalogs are
     * compared with getRuleDepsAccess and rules with getRulesAccess.
     */
    private void saveAccessRuleUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                           UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveRules()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        TreeBuilder<AccessRuleOverviewEntity> treeBuilder = new UserAccessibleTreeBuilder<>(rulesDataSource.getTreeBuilder());
        List<AccessRuleOverviewEntity> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);

        for (AccessRuleOverviewEntity item : items) {
            // A node is skipped only when the map for its own kind is unchanged. A difference in
            // the other kind's map never produces an entry.
            if ((item.isCatalog() && oldRights.getRuleDepsAccess(item.getId()) == newRights.getRuleDepsAccess(item.getId()))
                    || !item.isCatalog() && oldRights.getRulesAccess(item.getId()) == newRights.getRulesAccess(item.getId())
            ) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            AuditDescription description;
            AuditValuesMap newValues = new AuditValuesMap();
            if (item.isCatalog()) {
                description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_RULE_FOLDER_UPDATE, item.getName(), user.login());
                newValues.add(item.getName(), newRights.getRuleDepsAccess(item.getId()));
            } else {
                description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_RULE_UPDATE, item.getName(), user.login());
                newValues.add(item.getName(), newRights.getRulesAccess(item.getId()));
            }

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();
            tr.audit(auditLog);
        }
    }

    /**
     * Storage objects come as a flat list from the cache. For each changed object its parent
     * device is loaded to fill in the audit description.
     */
    private void saveAccessStorageObjectUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                                    UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveEcos()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        Collection<EcosEquipmentOverview> items = ecosObjectDataSource.getAll();

        for (EcosEquipmentOverview item : items) {
            if (oldRights.getEcosObjectAccess(item.getId()) == newRights.getEcosObjectAccess(item.getId())) {
                continue;
            }

            // The parent id must resolve in the device cache. Otherwise orElseThrow raises
            // NoSuchElementException and the audit for this user stops.
            EcosDeviceOverview device = ecosDeviceDataSource.getById(item.getParentId()).orElseThrow();
            // A device with no type gives null for both type names, and these nulls are passed
            // into the audit object and description.
            String typeName = device.getType() == null ? null : device.getType().toString();
            String typeObjectName = device.getType() == null ? null : device.getType().getObjectString();
            AuditObject secondObject = AuditObject.getStorageObject(item.getName(), typeObjectName);
            // The vendor is fixed to ECOS, since every item here comes from the ECOS object cache.
            AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_STORAGE_OBJECT_UPDATE, typeObjectName, item.getName(),
                    user.login(), typeName, StorageDeviceOverviewData.Vendor.ECOS.toString(), device.getName());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.getName(), newRights.getEcosObjectAccess(item.getId()));

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();
            tr.audit(auditLog);
        }
    }

    /**
     * Walks the alarm tree, keeping nodes where isLine() is false, and logs each node whose group
     * access changed.
     */
    private void saveAccessAlarmZoneUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                                UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveAlmGroups()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        TreeBuilder<Alarm> treeBuilder = new UserAccessibleTreeBuilder<>(
                new FilterableTreeBuilder<>(
                        alarmGroupsDataSource.getTreeBuilder(),
                        alarm -> !alarm.isLine()
                )
        );
        // The filter runs inside the wrapped builder, so a node the filter drops is never visited
        // and never logged, whatever its access value.
        List<Alarm> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);

        for (Alarm item : items) {
            if (oldRights.getAlmGroupAccess(item.getId()) == newRights.getAlmGroupAccess(item.getId())) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_ALARM_ZONE_UPDATE, item.getName(), user.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.getName(), newRights.getAlmGroupAccess(item.getId()));

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();
            tr.audit(auditLog);
        }
    }

    /**
     * Monitoring views come as a flat list from the cache, and each view whose access changed gets
     * one entry.
     */
    private void saveAccessMonitoringViewUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                                     UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveMonViews()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        Collection<MonView> items = monViewDataSource.getAll();
        for (MonView item : items) {
            if (oldRights.getMonViewsAccess(item.getId()) == newRights.getMonViewsAccess(item.getId())) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_MONITORING_VIEW_UPDATE, item.getName(), user.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.getName(), newRights.getMonViewsAccess(item.getId()));

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();
            tr.audit(auditLog);
        }
    }

    /**
     * Only plan-floor nodes where isCatalog() is true are kept in the walk, so access changes on
     * other nodes produce no entry.
     */
    private void saveAccessPlanFolderUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                                 UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSavePlanFloors()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        TreeBuilder<PlanFloor> treeBuilder = new UserAccessibleTreeBuilder<>(
                new FilterableTreeBuilder<>(
                        planFloorsDataSource.getTreeBuilder(),
                        PlanFloor::isCatalog
                )
        );
        List<PlanFloor> items = TreeUtils.collectToList(treeBuilder.getRoot(), treeBuilder::getChildren);

        for (PlanFloor item : items) {
            // Compares plan-floor access by the node id, matching how the other tree sections
            // compare their maps.
            if (oldRights.getPlanFloorAccess(item.getId()) == newRights.getPlanFloorAccess(item.getId())) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_PLAN_FOLDER_UPDATE, item.getName(), user.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.getName(), newRights.getPlanFloorAccess(item.getId()));

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();
            tr.audit(auditLog);
        }
    }

    /**
     * Report types come as a flat list from the cache, and each type whose access changed gets one
     * entry keyed by its name.
     */
    private void saveAccessReportUpdateAudit(SyncTransaction tr, AuditPoint cp, UserEntityRights oldRights, UserEntityRights newRights,
                                             UserRightsSaveSettings settings) throws SQLException {
        if (!settings.isSaveReports()) return;

        UserEntityRightsUser user = usersDataSource.getById(oldRights.getProfileId()).orElseThrow();
        AuditObject firstObject = AuditObject.getOperator(user.login());

        Collection<ReportTypes.Item> items = reportsDataSource.getAll();
        for (ReportTypes.Item item : items) {
            if (oldRights.getReportsAccess(item.getId()) == newRights.getReportsAccess(item.getId())) {
                continue;
            }

            AuditObject secondObject = AuditObject.of(item);
            AuditDescription description = AuditDescription.of(AuditAction.OPERATOR_ACCESS_REPORT_UPDATE, item.getName(), user.login());
            AuditValuesMap newValues = new AuditValuesMap();
            newValues.add(item.getName(), newRights.getReportsAccess(item.getId()));

            AuditLog auditLog = AuditLog.builder(cp, description)
                    .newValues(newValues)
                    .firstObject(firstObject)
                    .secondObject(secondObject)
                    .build();
            tr.audit(auditLog);
        }
    }


}
