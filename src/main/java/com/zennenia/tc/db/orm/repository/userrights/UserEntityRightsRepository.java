/*
 * Loads, deletes and bulk-writes per-user access rights, which combine restriction flags stored in
 * the PERSONAL table with eleven kinds of binding rows, each handled by its own static binding
 * repository. getRights reads one user by running the flag query and all eleven binding lookups in
 * parallel on the I/O executor. getRightsByIds reads many users sequentially over one
 * caller-supplied connection and groups the binding rows by user id. Both feed the private
 * UserEntityRestrictions record into the UserEntityRights constructor. fullSaveRights updates the
 * selected flags through saveRestrictions, then copies the template's bindings onto every target
 * user and saves each selected category; deleteRights clears only the binding rows.
 */
package com.zennenia.tc.db.orm.repository.userrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.param.operatorrights.bindings.AlmGroupBindUser;
import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
import com.zennenia.tc.param.operatorrights.bindings.MonUsers;
import com.zennenia.tc.param.operatorrights.bindings.PlanFloorBindUser;
import com.zennenia.tc.param.operatorrights.bindings.RepBindUser;
import com.zennenia.tc.param.operatorrights.bindings.ReportUserDep;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosDevices;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosObjects;
import com.zennenia.tc.param.operatorrights.bindings.UserRightTemplates;
import com.zennenia.tc.param.operatorrights.bindings.UserRuleDeps;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;
import com.zennenia.tc.param.operatorrights.entityrights.UserEntityRights;
import com.zennenia.tc.param.operatorrights.entityrights.UserRightsSaveSettings;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public class UserEntityRightsRepository extends Repository {

    /**
     * Reports this repository's own class to the Repository base type.
     */
    @Override
    public Class<?> getType() {
        return UserEntityRightsRepository.class;
    }

    /**
     * One static repository per binding table, shared by every instance of this class; each is
     * used through getByUserId, getByUserIds, deleteAllByUserId and save.
     */
    private static final UserEntityBindingRepository<DevBindUser> devBindUserRepo =
            new DevBindUserRepository();

    private static final UserEntityBindingRepository<ReportUserDep> reportUserDepRepository =
            new ReportUserDepRepository();

    private static final UserEntityBindingRepository<UserRules> userRulesRepository =
            new UserRulesRepository();

    private static final UserEntityBindingRepository<UserRuleDeps> userRuleDepsRepository =
            new UserRuleDepsRepository();

    private static final UserEntityBindingRepository<AlmGroupBindUser> almGroupBindUserRepository =
            new AlmGroupBindUserRepository();

    private static final UserEntityBindingRepository<PlanFloorBindUser> planFloorBindUserRepository =
            new PlanFloorBindUserRepository();

    private static final UserEntityBindingRepository<UserEcosObjects> ecosObjectsUserBindingRepository =
            new UserEcosObjectsRepository();

    private static final UserEntityBindingRepository<UserEcosDevices> ecosDevicesUserBindingRepository =
            new UserEcosDevicesRepository();

    /**
     * These three are declared with their concrete types but are called with the same four methods
     * as the binding repositories above.
     */
    private static final UserRightTemplatesRepository userRightTemplatesRepository =
            new UserRightTemplatesRepository();

    private static final MonUsersRepository monUsersRepository =
            new MonUsersRepository();

    private static final RepBindUserRepository repBindUserRepository =
            new RepBindUserRepository();

    /**
     * Submits twelve independent reads (the flag row plus eleven binding collections) to the
     * I/O-bound executor so they run concurrently, then blocks on each in turn; the total wait is
     * roughly the slowest read rather than the sum.
     */
    public UserEntityRights getRights(int id) throws ExecutionException, InterruptedException {
        Future<UserEntityRestrictions> restrictionsFuture = ExecutorProvider.ioBound()
                .submit(() -> getUserEntityRestrictionsById(id));
        Future<Collection<DevBindUser>> devBindFuture = ExecutorProvider.ioBound()
                .submit(() -> devBindUserRepo.getByUserId(id));
        Future<Collection<ReportUserDep>> reportUserDepsFuture = ExecutorProvider.ioBound()
                .submit(() -> reportUserDepRepository.getByUserId(id));
        Future<Collection<UserRules>> userRulesFuture = ExecutorProvider.ioBound()
                .submit(() -> userRulesRepository.getByUserId(id));
        Future<Collection<UserRuleDeps>> userRuleDepsFuture = ExecutorProvider.ioBound()
                .submit(() -> userRuleDepsRepository.getByUserId(id));
        Future<Collection<AlmGroupBindUser>> almGroupBindUsersFuture = ExecutorProvider.ioBound()
                .submit(() -> almGroupBindUserRepository.getByUserId(id));
        Future<Collection<PlanFloorBindUser>> planFloorBindUsersFuture = ExecutorProvider.ioBound()
                .submit(() -> planFloorBindUserRepository.getByUserId(id));
        Future<Collection<UserEcosObjects>> userEcosObjectsFuture = ExecutorProvider.ioBound()
                .submit(() -> ecosObjectsUserBindingRepository.getByUserId(id));
        Future<Collection<UserEcosDevices>> userEcosDevicesFuture = ExecutorProvider.ioBound()
                .submit(() -> ecosDevicesUserBindingRepository.getByUserId(id));
        Future<Collection<UserRightTemplates>> userRightTemplatesFuture = ExecutorProvider.ioBound()
                .submit(() -> userRightTemplatesRepository.getByUserId(id));
        Future<Collection<MonUsers>> monUsersFuture = ExecutorProvider.ioBound()
                .submit(() -> monUsersRepository.getByUserId(id));
        Future<Collection<RepBindUser>> repBindUserFuture = ExecutorProvider.ioBound()
                .submit(() -> repBindUserRepository.getByUserId(id));

        // The gets wait in submission order; the first failing task surfaces here as an
        // ExecutionException wrapping its cause, and the futures not yet read are left to finish
        // on their own.
        UserEntityRestrictions restrictions = restrictionsFuture.get();
        Collection<DevBindUser> devBindUsers = devBindFuture.get();
        Collection<ReportUserDep> reportUserDeps = reportUserDepsFuture.get();
        Collection<UserRules> userRules = userRulesFuture.get();
        Collection<UserRuleDeps> userRuleDeps = userRuleDepsFuture.get();
        Collection<AlmGroupBindUser> almGroupBindUsers = almGroupBindUsersFuture.get();
        Collection<PlanFloorBindUser> planFloorBindUsers = planFloorBindUsersFuture.get();
        Collection<UserEcosObjects> userEcosObjects = userEcosObjectsFuture.get();
        Collection<UserEcosDevices> userEcosDevices = userEcosDevicesFuture.get();
        Collection<UserRightTemplates> userRightTemplates = userRightTemplatesFuture.get();
        Collection<MonUsers> monUsers = monUsersFuture.get();
        Collection<RepBindUser> repBindUser = repBindUserFuture.get();
        // Argument order must follow the UserEntityRights constructor, which interleaves each flag
        // with its binding collection; the flags come from the single restrictions row.
        return new UserEntityRights(
                id,
                restrictions.apRestriction(),
                devBindUsers,
                restrictions.depRestriction(),
                reportUserDeps,
                restrictions.rulesRestriction(),
                userRules,
                userRuleDeps,
                restrictions.almGroupRestriction(),
                almGroupBindUsers,
                restrictions.planFloorsRestriction(),
                planFloorBindUsers,
                restrictions.restrictAccessToEcosObjects(),
                userEcosObjects,
                userEcosDevices,
                restrictions.rightTemplatesRestriction(),
                userRightTemplates,
                restrictions.monViewAccessRules(),
                monUsers,
                restrictions.reportsRestriction(),
                repBindUser
        );
    }

    /**
     * Unlike getRights, every query here runs one after another on the given connection, so the
     * caller owns its lifetime. The result holds one entry per requested id, in the iteration
     * order of the ids set.
     */
    public List<UserEntityRights> getRightsByIds(SqlConnection connection, @NonNull Set<Integer> ids) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);

        // toMap keys each restriction row by ID; two rows with the same ID would make it throw
        // IllegalStateException.
        Map<Integer, UserEntityRestrictions> usersEntityRestrictions = getUserEntityRestrictionsByIds(connection, ids)
                .stream()
                .collect(Collectors.toMap(UserEntityRestrictions::id, Function.identity()));
        // Each binding list is split by userId into HashSets, so equal bindings for the same user
        // appear once.
        Map<Integer, Collection<DevBindUser>> devBindUsers = devBindUserRepo.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(DevBindUser::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<ReportUserDep>> reportUserDeps = reportUserDepRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(ReportUserDep::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<UserRules>> userRules = userRulesRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(UserRules::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<UserRuleDeps>> userRuleDeps = userRuleDepsRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(UserRuleDeps::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<AlmGroupBindUser>> almGroupBindUsers = almGroupBindUserRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(AlmGroupBindUser::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<PlanFloorBindUser>> planFloorBindUsers = planFloorBindUserRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(PlanFloorBindUser::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<UserEcosObjects>> userEcosObjects = ecosObjectsUserBindingRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(UserEcosObjects::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<UserEcosDevices>> userEcosDevices = ecosDevicesUserBindingRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(UserEcosDevices::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<UserRightTemplates>> userRightTemplates = userRightTemplatesRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(UserRightTemplates::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<MonUsers>> monUsers = monUsersRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(MonUsers::userId, Collectors.toCollection(HashSet::new)));
        Map<Integer, Collection<RepBindUser>> repBindUser = repBindUserRepository.getByUserIds(connection, ids)
                .stream().collect(Collectors.groupingBy(RepBindUser::userId, Collectors.toCollection(HashSet::new)));

        List<UserEntityRights> userEntityRights = new ArrayList<>();
        // Users with no rows in a binding table get Collections.emptySet() instead of a missing
        // key, so every UserEntityRights receives a non-null collection for each category.
        for (int id : ids) {
            // The restriction flags are looked up by the same id, so each requested id is expected
            // to have a PERSONAL row.
            UserEntityRestrictions restrictions = usersEntityRestrictions.get(id);
            userEntityRights.add(new UserEntityRights(
                    id,
                    restrictions.apRestriction(),
                    devBindUsers.getOrDefault(id, Collections.emptySet()),
                    restrictions.depRestriction(),
                    reportUserDeps.getOrDefault(id, Collections.emptySet()),
                    restrictions.rulesRestriction(),
                    userRules.getOrDefault(id, Collections.emptySet()),
                    userRuleDeps.getOrDefault(id, Collections.emptySet()),
                    restrictions.almGroupRestriction(),
                    almGroupBindUsers.getOrDefault(id, Collections.emptySet()),
                    restrictions.planFloorsRestriction(),
                    planFloorBindUsers.getOrDefault(id, Collections.emptySet()),
                    restrictions.restrictAccessToEcosObjects(),
                    userEcosObjects.getOrDefault(id, Collections.emptySet()),
                    userEcosDevices.getOrDefault(id, Collections.emptySet()),
                    restrictions.rightTemplatesRestriction(),
                    userRightTemplates.getOrDefault(id, Collections.emptySet()),
                    restrictions.monViewAccessRules(),
                    monUsers.getOrDefault(id, Collections.emptySet()),
                    restrictions.reportsRestriction(),
                    repBindUser.getOrDefault(id, Collections.emptySet())
            ));
        }

        return userEntityRights;
    }

    /**
     * Holds one PERSONAL row's flags and the monitoring-view policy, so both read paths can build
     * UserEntityRights from a single query. restrictAccessToEcosObjects is filled from the
     * USER_LOCKRESTRICTION column, the same column saveRestrictions writes from isEcosRestriction.
     */
    private record UserEntityRestrictions(
            int id,
            boolean rightTemplatesRestriction,
            boolean depRestriction,
            boolean rulesRestriction,
            boolean almGroupRestriction,
            boolean apRestriction,
            Profile.MonViewAccessRules monViewAccessRules,
            boolean planFloorsRestriction,
            boolean reportsRestriction,
            boolean restrictAccessToEcosObjects
    ) {
    }

    /**
     * Borrows a pooled connection for the single-user path, which runs on an executor thread
     * without a caller connection, and returns it in finally even when the query throws. If the id
     * has no row the list is empty and get(0) throws IndexOutOfBoundsException.
     */
    private UserEntityRestrictions getUserEntityRestrictionsById(int id) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            return getUserEntityRestrictionsByIds(connection, Set.of(id)).get(0);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Reads all flag columns for the given ids in one query; the IN list text comes from
     * SqlUtils.toIdString and is concatenated into the SQL.
     */
    private List<UserEntityRestrictions> getUserEntityRestrictionsByIds(SqlConnection connection, @NonNull Set<Integer> ids) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(ids);

        List<UserEntityRestrictions> userEntityRestrictions = new ArrayList<>();
        ResultSet resultSet = connection.query("SELECT ID, USER_RIGHTTEMPLATESRESTRICTION, " +
                "USER_DEPSRESTRICTION, USER_RULESRESTRICTION, USER_APRESTRICTION, USER_MONVIEW_POLICY, " +
                "USER_FLOORSRESTRICTION, USER_REPRESTRICTION, USER_ALMGROUPRESTRICTION, USER_LOCKRESTRICTION " +
                "FROM PERSONAL WHERE ID IN " + SqlUtils.toIdString(ids));
        // Columns are read by name, so the SELECT order and the record's component order do not
        // need to match; for example USER_ALMGROUPRESTRICTION is selected last but fills the fifth
        // component.
        while (resultSet.next()) {
            // The policy column must hold an exact constant name of Profile.MonViewAccessRules:
            // valueOf throws IllegalArgumentException for any other text and NullPointerException
            // for SQL NULL. saveRestrictions stores name(), so values written here read back
            // unchanged.
            userEntityRestrictions.add(new UserEntityRestrictions(
                    resultSet.getInt("ID"),
                    resultSet.getBoolean("USER_RIGHTTEMPLATESRESTRICTION"),
                    resultSet.getBoolean("USER_DEPSRESTRICTION"),
                    resultSet.getBoolean("USER_RULESRESTRICTION"),
                    resultSet.getBoolean("USER_ALMGROUPRESTRICTION"),
                    resultSet.getBoolean("USER_APRESTRICTION"),
                    Profile.MonViewAccessRules.valueOf(resultSet.getString("USER_MONVIEW_POLICY")),
                    resultSet.getBoolean("USER_FLOORSRESTRICTION"),
                    resultSet.getBoolean("USER_REPRESTRICTION"),
                    resultSet.getBoolean("USER_LOCKRESTRICTION")
            ));
        }
        resultSet.close();
        return userEntityRestrictions;
    }

    /**
     * Removes every binding row for the given users from all eleven binding tables on the caller's
     * connection, leaving the PERSONAL flags untouched. The deletes run in sequence, and an
     * exception from one skips those after it.
     */
    public void deleteRights(SqlConnection sqlConnection, Collection<Integer> ids) throws SQLException {
        devBindUserRepo.deleteAllByUserId(sqlConnection, ids);
        reportUserDepRepository.deleteAllByUserId(sqlConnection, ids);
        userRulesRepository.deleteAllByUserId(sqlConnection, ids);
        userRuleDepsRepository.deleteAllByUserId(sqlConnection, ids);
        almGroupBindUserRepository.deleteAllByUserId(sqlConnection, ids);
        planFloorBindUserRepository.deleteAllByUserId(sqlConnection, ids);
        ecosObjectsUserBindingRepository.deleteAllByUserId(sqlConnection, ids);
        ecosDevicesUserBindingRepository.deleteAllByUserId(sqlConnection, ids);
        userRightTemplatesRepository.deleteAllByUserId(sqlConnection, ids);
        monUsersRepository.deleteAllByUserId(sqlConnection, ids);
        repBindUserRepository.deleteAllByUserId(sqlConnection, ids);
    }

    // сохраняет выбранные в settings права для каждого из пользователей
    public void fullSaveRights(SqlConnection connection,
                               Set<Integer> users,
                               UserEntityRights rights,
                               UserRightsSaveSettings settings) throws SQLException {
        // Nothing here deletes existing bindings first; what save does with rows already stored is
        // left to each repository.
        Objects.requireNonNull(connection);
        Objects.requireNonNull(users);
        Objects.requireNonNull(rights);
        Objects.requireNonNull(settings);

        // With no users, the IN list in saveRestrictions would be an empty pair of parentheses, so
        // the method returns before any SQL is built. Otherwise at least one save flag must be
        // set, because saveRestrictions would otherwise produce an empty SET clause.
        if (users.isEmpty() || settings.getCountSaves() == 0) {
            return;
        }

        saveRestrictions(connection, users, rights, settings);

        // Bindings for all users are gathered per category first, so each table receives one save
        // call rather than one per user.
        Set<DevBindUser> devices = new HashSet<>();
        Set<ReportUserDep> departments = new HashSet<>();
        Set<UserRules> rules = new HashSet<>();
        Set<UserRuleDeps> ruleDeps = new HashSet<>();
        Set<AlmGroupBindUser> almGroups = new HashSet<>();
        Set<PlanFloorBindUser> planFloors = new HashSet<>();
        Set<UserEcosObjects> ecosObjects = new HashSet<>();
        Set<UserEcosDevices> ecosDevices = new HashSet<>();
        Set<UserRightTemplates> roles = new HashSet<>();
        Set<MonUsers> views = new HashSet<>();
        Set<RepBindUser> reports = new HashSet<>();

        // Every template binding is copied with withUserId for each target user; for example users
        // {5, 7} and three device bindings give six DevBindUser entries. The HashSets drop copies
        // that compare equal.
        for (int user : users) {
            if (settings.isSaveDevices()) {
                devices.addAll(rights.getDevices()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }

            if (settings.isSaveDepartments()) {
                departments.addAll(rights.getDepartments()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }

            // The rules flag covers both rule bindings and rule-department bindings, just as the
            // ecos flag below covers both object and device bindings.
            if (settings.isSaveRules()) {
                rules.addAll(rights.getRules()
                        .stream().map(binding -> binding.withUserId(user)).toList());
                ruleDeps.addAll(rights.getRuleDeps()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }

            if (settings.isSaveAlmGroups()) {
                almGroups.addAll(rights.getAlmGroups()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }

            if (settings.isSavePlanFloors()) {
                planFloors.addAll(rights.getPlanFloors()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }

            if (settings.isSaveEcos()) {
                ecosObjects.addAll(rights.getEcosObjects()
                        .stream().map(binding -> binding.withUserId(user)).toList());
                ecosDevices.addAll(rights.getEcosDevices()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }

            // Roles, views and reports are taken from the getAll… accessors rather than plain
            // getters.
            if (settings.isSaveRoles()) {
                roles.addAll(rights.getAllRoles()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }

            if (settings.isSaveMonViews()) {
                views.addAll(rights.getAllMonViews()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }

            if (settings.isSaveReports()) {
                reports.addAll(rights.getAllReports()
                        .stream().map(binding -> binding.withUserId(user)).toList());
            }
        }

        // Each table is saved only when its flag is set, so categories not chosen in settings keep
        // whatever rows they already have.
        if (settings.isSaveDevices()) {
            devBindUserRepo.save(connection, devices);
        }

        if (settings.isSaveDepartments()) {
            reportUserDepRepository.save(connection, departments);
        }

        if (settings.isSaveRules()) {
            userRulesRepository.save(connection, rules);
            userRuleDepsRepository.save(connection, ruleDeps);
        }

        if (settings.isSaveAlmGroups()) {
            almGroupBindUserRepository.save(connection, almGroups);
        }

        if (settings.isSavePlanFloors()) {
            planFloorBindUserRepository.save(connection, planFloors);
        }

        if (settings.isSaveEcos()) {
            ecosObjectsUserBindingRepository.save(connection, ecosObjects);
            ecosDevicesUserBindingRepository.save(connection, ecosDevices);
        }

        if (settings.isSaveRoles()) {
            userRightTemplatesRepository.save(connection, roles);
        }

        if (settings.isSaveMonViews()) {
            monUsersRepository.save(connection, views);
        }

        if (settings.isSaveReports()) {
            repBindUserRepository.save(connection, reports);
        }
    }

    /**
     * Builds one UPDATE that sets only the flag columns selected in settings, for all users at
     * once. Values and user ids are bound as positional parameters, so params must be filled in
     * the same order as the placeholders: all SET values first, then the ids.
     */
    private void saveRestrictions(SqlConnection connection,
                                  Set<Integer> users,
                                  UserEntityRights rights,
                                  UserRightsSaveSettings settings) throws SQLException {
        // Example: saving roles and monitoring views for users {3, 9} gives SET
        // USER_RIGHTTEMPLATESRESTRICTION = ?, USER_MONVIEW_POLICY = ? and WHERE ID IN (?,?), with
        // params [roles flag, policy name, 3, 9].
        List<Object> params = new ArrayList<>();
        StringJoiner setJoiner = new StringJoiner(", ");
        if (settings.isSaveRoles()) {
            setJoiner.add("USER_RIGHTTEMPLATESRESTRICTION = ?");
            params.add(rights.isRolesRestriction());
        }

        if (settings.isSaveDepartments()) {
            setJoiner.add("USER_DEPSRESTRICTION = ?");
            params.add(rights.isDepartmentsRestriction());
        }

        if (settings.isSaveRules()) {
            setJoiner.add("USER_RULESRESTRICTION = ?");
            params.add(rights.isRulesRestriction());
        }

        if (settings.isSaveAlmGroups()) {
            setJoiner.add("USER_ALMGROUPRESTRICTION = ?");
            params.add(rights.isAlmGroupsRestriction());
        }

        if (settings.isSaveDevices()) {
            setJoiner.add("USER_APRESTRICTION = ?");
            params.add(rights.isDevicesRestriction());
        }

        if (settings.isSaveMonViews()) {
            setJoiner.add("USER_MONVIEW_POLICY = ?");
            // The policy is stored by its enum constant name, which getUserEntityRestrictionsByIds
            // turns back into the enum with valueOf.
            params.add(rights.getMonViewsRestriction().name());
        }

        if (settings.isSavePlanFloors()) {
            setJoiner.add("USER_FLOORSRESTRICTION = ?");
            params.add(rights.isPlanFloorsRestriction());
        }

        if (settings.isSaveReports()) {
            setJoiner.add("USER_REPRESTRICTION = ?");
            params.add(rights.isReportsRestriction());
        }

        // The ecos flag is written to USER_LOCKRESTRICTION, the column read back as
        // restrictAccessToEcosObjects.
        if (settings.isSaveEcos()) {
            setJoiner.add("USER_LOCKRESTRICTION = ?");
            params.add(rights.isEcosRestriction());
        }

        // One placeholder per user, wrapped in parentheses by the joiner; the ids are appended
        // after the SET values to match placeholder order.
        StringJoiner idJoiner = new StringJoiner(",", "(", ")");
        for (int user : users) {
            idJoiner.add("?");
            params.add(user);
        }

        // Only the column list and placeholders are formatted into the text; every value travels
        // in params.
        String query = """
                UPDATE PERSONAL
                SET %s
                WHERE ID IN %s
                """.formatted(setJoiner, idJoiner);
        connection.update(query, params.toArray());
    }
}
