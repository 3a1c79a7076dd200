package com.zennenia.tc.adminui.dbservice.customupdate385;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.userrights.DevBindUserRepository;
import com.zennenia.tc.param.operatorrights.Grant;
import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import org.json.JSONException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Ужасный костыль для обновления прав пользователей на сервере до ролей.
 * <br/>СОЗДАТЬ РОЛИ НА ОСНОВЕ ОПЕРАТОРСКИХ ПРАВ
 */
public class CustomUpdate385 {
    private static RolesRepositoryForUpdate385 rolesRepository;

    /**
     * Точка входа
     *
     * @param connection SQL-соединение
     * @throws SQLException        в случае ошибки БД
     * @throws JSONException       в случае ошибки парсинга данных из БД
     */
    public static void execute(SqlConnection connection) throws SQLException, JSONException, JsonProcessingException {
        // Parent bindings are written before roles are created; the two steps share the connection
        // but do not depend on each other's results.
        updateDevbindusers(connection);
        createRoleFromOperatorsRights(connection);
    }

    /**
     * Корректирует значения привязок пользователей к управлению доступа. В них добавляются записи
     * по связке "пользователь - УД" по всем УД-родителям каждого УД из существующих связок
     *
     * @param connection Sql-соединение
     * @throws SQLException в случае ошибки БД
     */
    private static void updateDevbindusers(SqlConnection connection) throws SQLException {
        Map<Integer, Integer> parents = new HashMap<>();
        ResultSet resultSet = connection.query("""
                SELECT ID, PARENT_ID
                FROM DEVICES
                """);
        while (resultSet.next()) {
            int id = resultSet.getInt("ID");
            int parentId = resultSet.getInt("PARENT_ID");
            parents.put(id, parentId);
        }

        DevBindUserRepository repository = RepositoryProvider.getInstance().getRepository(DevBindUserRepository.class);
        // A set, so a parent binding reached from several children is saved once, provided
        // DevBindUser defines equality by its fields.
        Set<DevBindUser> result = new HashSet<>();
        for (DevBindUser binding: repository.getAll(connection)) {
            result.add(binding);
            int userId = binding.userId();
            int devId = binding.devId();
            EntityAccessType access = binding.access();
            // A PARENT_ID of 0 marks a root. A device id missing from DEVICES makes parents.get
            // return null, and unboxing it throws NullPointerException. A cycle in PARENT_ID would
            // loop forever.
            while (devId > 0 && parents.get(devId) != 0) {
                devId = parents.get(devId);
                // Each ancestor gets the same access type as the original binding. For example, a
                // binding to device 7 with parents 7→3→1→0 also yields bindings to 3 and 1.
                DevBindUser parentBinding = new DevBindUser(userId, devId, access);
                result.add(parentBinding);
            }
        }
        repository.save(result);
    }

    /**
     * Создание ролей и привязка к пользователям в соответствии с текущими оператроскими правами
     *
     * @param connection соединение с БД
     * @throws SQLException в случае ошибки БД
     */
    private static void createRoleFromOperatorsRights(SqlConnection connection) throws SQLException, JSONException, JsonProcessingException {
        rolesRepository = new RolesRepositoryForUpdate385();

        List<RoleItemForUpdate385> roles = getAllOperatorsRightsFromPersonalAndCreateRoles(connection);

        // With no eligible users, nothing is inserted and no user gets a role.
        if (roles.isEmpty()) return;

        insertRolesIntoDB(connection, roles);
        assignRolesToUsers(connection, roles);
    }

    /**
     * Получение всех операторских прав для каждого пользователя и создание ролей
     *
     * @param connection соединение с БД
     * @return список всех ролей из операторских прав
     * @throws SQLException в случае ошибки БД
     */
    private static List<RoleItemForUpdate385> getAllOperatorsRightsFromPersonalAndCreateRoles(SqlConnection connection) throws SQLException {
        List<RoleItemForUpdate385> roles = new ArrayList<>();
        String queryInPersonal =
                "SELECT * FROM PERSONAL WHERE STATUS = 'AVAILABLE' AND USER_ENABLED = 1 AND USER_LOGIN <> 'Administrator'";
        ResultSet resultSet = connection.query(queryInPersonal);

        while (resultSet.next()) {
            int userId = resultSet.getInt("ID");
            Set<Grant> grants = new HashSet<>();
            // The order of FlagsForUpdate385 is irrelevant here; every flag, including derived
            // ones, reads from the same current row.
            for (String fieldName : FlagsForUpdate385.getFlagFieldNames()) {
                try {
                    // Derived flags have no column of their own in PERSONAL, or take their value
                    // from another column, so they must be handled before the direct column read.
                    if (assignValueForNewFlags(fieldName, grants, resultSet)) continue;

                    boolean accessible = getValueOfFlag(resultSet, fieldName);
                    grants.add(new Grant(fieldName, accessible));

                } catch (UndeclaredThrowableException | SQLException e) {
                    Common.logException(e);
                    throw new RuntimeException(e);
                }
            }
            // Each user gets a personal role with a random UUID name and id -1 until it is
            // inserted; the user id travels with the role for the later binding.
            roles.add(new RoleItemForUpdate385(-1, UUID.randomUUID().toString(), grants, Optional.of(userId)));
        }
        return roles;
    }

    /**
     * Присвоение значений новым флагам операторских прав
     *
     * @param fieldName название операторского права
     * @param grants набор прав для конкретного пользователя
     * @param resultSet таблица БД
     * @return true, если флаг обработан этим методом
     * @throws SQLException в случае ошибки БД
     */
    private static boolean assignValueForNewFlags(String fieldName, Set<Grant> grants, ResultSet resultSet) throws SQLException {
        if (fieldName.equals("USER_LOCALSETTINGS_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_LOCALSETTINGS");
            return true;
        }

        // These flags return true without adding a grant, so the role has no entry for them at
        // all, neither true nor false.
        if (fieldName.equals("USER_LOCALSETTINGS_ROLES_EDIT")) {
            return true;
        }

        if (fieldName.equals("USER_CNTLMODULES_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_CNTLMODULES");
            return true;
        }

        if (fieldName.equals("USER_T_HW_CONFIG")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_HW");
            return true;
        }

        if (fieldName.equals("USER_T_PAYACC_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_PAYACC");
            return true;
        }

        if (fieldName.equals("USER_T_PERSONAL_LOCK")) {
            return true;
        }

        if (fieldName.equals("USER_T_PERSONAL_SIDE_PARAM_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_PERSONAL_EDIT");
            return true;
        }

        if (fieldName.equals("USER_T_PERSONAL_BADGES_PRINT")
            || fieldName.equals("USER_T_PERSONAL_BADGES_EDIT")
            || fieldName.equals("USER_T_PERSONAL_EXPORT_CARDS")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_PERSONAL_BADGES");
            return true;
        }

        // Import is granted only when all five listed personal rights are set; one false flag
        // gives false.
        if (fieldName.equals("USER_T_PERSONAL_IMPORT")) {
            if (getValueOfFlag(resultSet, "USER_T_PERSONAL_ADD_OD")
                && getValueOfFlag(resultSet, "USER_T_PERSONAL_ADD_DEP")
                && getValueOfFlag(resultSet, "USER_T_PERSONAL_EDIT")
                && getValueOfFlag(resultSet, "USER_T_PERSONAL_SMS")
                && getValueOfFlag(resultSet, "USER_T_PERSONAL_ACCESS")) {
                grants.add(new Grant(fieldName, true));
            } else {
                grants.add(new Grant(fieldName, false));
            }
            return true;
        }

        if (fieldName.equals("USER_T_USERS_AUTH_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_USERS");
            return true;
        }

        if (fieldName.equals("USER_T_OD_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_OD");
            return true;
        }

        if (fieldName.equals("USER_T_AUTOPARK_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_AUTOPARK");
            return true;
        }

        if (fieldName.equals("USER_T_EVENTS_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_EVENTS");
            return true;
        }

        if (fieldName.equals("USER_T_REPORTS_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_REPORTS");
            return true;
        }

        if (fieldName.equals("USER_T_KEYGUARD_EDIT")) {
            addGrantByParent(resultSet, grants, fieldName, "USER_T_KEYGUARD");
            return true;
        }

        return false;
    }

    /**
     * Присвоение значений флагу из флага, считанного из БД
     *
     * @param resultSet таблица БД
     * @param grants набор прав для конкретного пользователя
     * @param fieldName название нового флага
     * @param fieldNameParent название флага, который будет определять значение нового
     * @throws SQLException в случае ошибки БД
     */
    private static void addGrantByParent(ResultSet resultSet, Set<Grant> grants, String fieldName, String fieldNameParent) throws SQLException {
        boolean accessible = getValueOfFlag(resultSet, fieldNameParent);
        grants.add(new Grant(fieldName, accessible));
    }

    /**
     * Получение значения одного из флагов из БД
     *
     * @param resultSet таблица БД
     * @param fieldName название флага
     * @return значение конкретного флага
     * @throws SQLException в случае ошибки БД
     */
    private static boolean getValueOfFlag(ResultSet resultSet, String fieldName) throws SQLException {
        // JDBC getBoolean returns false for SQL NULL, so a null flag column becomes a denied
        // grant.
        return resultSet.getBoolean(fieldName);
    }

    /**
     * Вставка ролей в БД
     *
     * @param connection соединение с БД
     * @param roles роли для вставки
     * @throws SQLException в случае ошибки БД
     */
    private static void insertRolesIntoDB(SqlConnection connection, List<RoleItemForUpdate385> roles)
            throws SQLException, JSONException, JsonProcessingException {
        for (RoleItemForUpdate385 role : roles) {
            // The generated id replaces -1; assignRolesToUsers skips roles that still hold -1.
            int roleId = rolesRepository.add(connection, role);
            role.setId(roleId);
        }
    }

    /**
     * Привязка ролей к пользователям
     *
     * @param connection соединение с БД
     * @param roles список ролей, которые необходимо привязать к пользователям
     * @throws SQLException в случае ошибки БД
     */
    private static void assignRolesToUsers(@NonNull SqlConnection connection, @NonNull List<RoleItemForUpdate385> roles) throws SQLException {
        // toMap throws IllegalStateException on a duplicate key, so each user id must appear on
        // only one role. That holds here because each PERSONAL row gives one role.
        Map<Integer, Integer> userRoles = roles.stream()
                .filter(role -> role.getUserId().isPresent())
                .filter(role -> role.getId() != -1)
                .collect(Collectors.toMap(
                        role -> role.getUserId().get(),
                        RoleItemForUpdate385::getId
                ));

        rolesRepository.addRolesToUsers(connection, userRoles);
    }
}
