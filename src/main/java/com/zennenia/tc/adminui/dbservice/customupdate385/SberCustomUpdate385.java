/*
 * Gives each enabled, available PERSONAL row other than the Administrator login its own individual
 * role. The role has no grants, a random UUID as its name, and user_id set to that row's ID.
 * execute is the only entry point: it builds the full list first, then inserts each role through
 * RolesRepositoryForUpdate385.add on the caller's connection and writes the new id back. No
 * user_roles links are written here.
 */
package com.zennenia.tc.adminui.dbservice.customupdate385;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.param.operatorrights.Grant;
import org.json.JSONException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class SberCustomUpdate385 {

  /**
   * Выполняет кастомный апдейт 385.
   *
   * @throws SQLException в случае ошибки выполнения дб-запроса
   */
  public static void execute(final SqlConnection connection) throws SQLException, JSONException, JsonProcessingException {
    createRoleFromOperatorsRights(connection);
  }

  /**
   * Создает индивидуальную роль без полномочий для каждого активного пользователя, кроме администратора,
   * и сохраняет эти роли в базе данных.
   */
  private static void createRoleFromOperatorsRights(final SqlConnection connection) throws SQLException, JSONException,
      JsonProcessingException {
    final List<RoleItemForUpdate385> roles = getAllOperatorsFromPersonalAndCreateRoles(connection);
    // No matching users means no repository is created and nothing is written.
    if (roles.isEmpty()) {
      return;
    }

    insertRolesIntoDB(connection, roles);
  }

  private static List<RoleItemForUpdate385> getAllOperatorsFromPersonalAndCreateRoles(final SqlConnection connection) throws SQLException {
    final List<RoleItemForUpdate385> roles = new ArrayList<>();
    final String queryInPersonal = """
        SELECT * FROM PERSONAL
        WHERE STATUS = 'AVAILABLE'
            AND USER_ENABLED = 1
            AND USER_LOGIN <> '%s'
        """.formatted("Administrator");
    final ResultSet resultSet = connection.query(queryInPersonal);

    // Создаем для каждого пользователя индивидуальную роль
    while (resultSet.next()) {
      final int userId = resultSet.getInt("ID");

      final Set<Grant> grants = new HashSet<>();
      // The id -1 marks the role as not yet stored; the UUID name keeps names distinct between
      // users.
      final RoleItemForUpdate385 roleItem = new RoleItemForUpdate385(-1, UUID.randomUUID().toString(), grants, Optional.of(userId));

      roles.add(roleItem);
    }

    return roles;
  }

  private static void insertRolesIntoDB(final SqlConnection connection, final List<RoleItemForUpdate385> roles) throws SQLException, JSONException,
      JsonProcessingException {
    final RolesRepositoryForUpdate385 rolesRepository = new RolesRepositoryForUpdate385();

    for (final RoleItemForUpdate385 role : roles) {
      // Each insert is a separate statement on the shared connection; if one fails, the remaining
      // roles are not inserted.
      final int roleId = rolesRepository.add(connection, role);
      role.setId(roleId);
    }
  }
}
