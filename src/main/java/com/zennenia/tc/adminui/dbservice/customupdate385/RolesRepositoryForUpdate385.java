/*
 * Reads and writes roles in the roles table and user-to-role links in user_roles; deleting a role
 * also clears USERRIGHTTEMPLATES rows whose TEMPLATE_ID equals the role id. Most read methods run
 * a query and hand the ResultSet to RoleItemForUpdate385.createRole, inlining id collections as a
 * parenthesised list such as (3,7). Write methods turn each Grant into JSON with Jackson, store
 * the array as text, and pick SQL syntax by whether SqlConnectionFactory reports PostgreSQL.
 * Overloads without a connection borrow one from SqlPool and release it in finally.
 */
package com.zennenia.tc.adminui.dbservice.customupdate385;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
import com.zennenia.tc.db.orm.repository.RolesRepository;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.db.transaction.Transaction;
import com.zennenia.tc.param.operatorrights.Grant;
import com.zennenia.tc.personal.Profile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public final class RolesRepositoryForUpdate385 extends Repository {
  /**
   * Находит и возвращает роли {@link RoleItemForUpdate385} с указанными идентификаторами, отсортированные по имени.
   *
   * @return список объектов {@link RoleItemForUpdate385}
   */
  public List<RoleItemForUpdate385> getById(final Collection<Integer> ids) throws SQLException {
    // An empty collection returns a new empty list before any query, which keeps an empty "IN ()"
    // out of the SQL.
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }

    // For ids [5, 2] this yields "(5,2)"; the result order comes from ORDER BY name, not from the
    // collection.
    final String idString = ids.stream()
        .map(String::valueOf)
        .collect(Collectors.joining(",", "(", ")"));

    return RoleItemForUpdate385.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles WHERE ID IN " + idString
        + " ORDER BY name")
    );
  }

  /**
   * Возвращает роли, присвоенные конкретному пользователю.
   */
  public List<RoleItemForUpdate385> getByUserId(final int id) throws SQLException {
    // Works in two steps: collect the role ids linked to the user in user_roles, then load those
    // roles by id, sorted by name.
    final ResultSet rs = SqlConnection.staticQuery("SELECT role_id FROM user_roles WHERE user_id=?", id);

    final List<Integer> ids = new ArrayList<>();

    while (rs.next()) {
      ids.add(rs.getInt(1));
    }

    if (ids.isEmpty()) {
      return new ArrayList<>();
    }

    final String idString = ids.stream()
        .map(String::valueOf)
        .collect(Collectors.joining(",", "(", ")"));

    return RoleItemForUpdate385.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles WHERE ID IN " + idString
        + " ORDER BY name")
    );
  }

  /**
   * Individual roles are rows whose user_id holds the owner's id. An empty Optional means the user
   * has none; with several matches only the first row returned is kept.
   */
  public Optional<RoleItemForUpdate385> getIndividualByUserId(final int userId) throws SQLException {
    return RoleItemForUpdate385.createRole(SqlConnection.staticQuery("""
            SELECT id, name, grants, user_id FROM roles WHERE user_id = ?""",
        userId)
    ).stream().findFirst();
  }

  /**
   * Возвращает Map, Key которой - ID пользователя, а Value - ID роли, этому пользователю присвоенной.
   *
   * @see Map#entry(Object, Object)
   */
  public Map<Integer, Integer> getIdsByUserIds(final Collection<Integer> userIds) throws SQLException {
    // A null collection fails here with NullPointerException instead of inside the stream.
    Objects.requireNonNull(userIds);

    if (userIds.isEmpty()) {
      return new HashMap<>();
    }

    final var idString =
        userIds.stream()
            .map(String::valueOf)
            .collect(Collectors.joining(",", "(", ")"));

    final var query =
        """
            SELECT USER_ID, ROLE_ID
            FROM USER_ROLES
            WHERE USER_ID IN %s
            """.formatted(idString);

    final Map<Integer, Integer> result = new HashMap<>();
    try (final ResultSet resultSet = SqlConnection.staticQuery(query)) {
      while (resultSet.next()) {
        final int userId = resultSet.getInt("USER_ID");
        final int roleId = resultSet.getInt("ROLE_ID");

        // If a user has several user_roles rows, each put replaces the previous one, so the map
        // keeps only the last row read for that user.
        result.put(userId, roleId);
      }
    }
    return result;
  }

  /**
   * Same id filter as getById but ordered by id; asc true gives ASC, false gives DESC.
   */
  public List<RoleItemForUpdate385> getByIdSortedById(final Collection<Integer> ids, final boolean asc) throws SQLException {
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }

    final String idString = ids.stream()
        .map(String::valueOf)
        .collect(Collectors.joining(",", "(", ")"));

    final String sortString = asc ? "ASC" : "DESC";

    return RoleItemForUpdate385.createRole(SqlConnection.staticQuery(
        "SELECT id, name, grants, user_id FROM roles WHERE id IN "
        + idString
        + " ORDER BY id "
        + sortString));
  }

  /**
   * Returns every role, ordered by id rather than by name as in getAll.
   */
  public List<RoleItemForUpdate385> getAllSorted(final boolean asc) throws SQLException {
    final String sortString = asc ? "ASC" : "DESC";

    return RoleItemForUpdate385.createRole(SqlConnection.staticQuery(
        "SELECT id, name, grants, user_id FROM roles ORDER BY id " + sortString));
  }

  public List<RoleItemForUpdate385> getAll() throws SQLException {
    return RoleItemForUpdate385.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles ORDER BY name"));
  }

  /**
   * Common roles are those with no owner, that is user_id NULL, as opposed to the individual roles
   * returned by getIndividualRoles.
   */
  public List<RoleItemForUpdate385> getCommonRoles() throws SQLException {
    return RoleItemForUpdate385.createRole(SqlConnection.staticQuery("""
        SELECT id, name, grants, user_id FROM roles WHERE user_id IS NULL ORDER BY name"""));
  }

  /**
   * Возвращает индивидуальные роли указанных пользователей.
   *
   * @param userIds идентификаторы пользователей, для которых необходимо возвратить индивидуальные роли
   */
  public List<RoleItemForUpdate385> getIndividualRoles(final Collection<Integer> userIds) throws SQLException {
    // Empty input returns a LinkedList without querying; callers should rely only on the List
    // interface.
    if (userIds.isEmpty()) {
      return new LinkedList<>();
    }

    final String idsString = userIds.stream()
        .map(String::valueOf)
        .collect(Collectors.joining(",", "(", ")"));

    final String query = """
        SELECT id, name, grants, user_id
        FROM roles
        WHERE user_id in %s
        """.formatted(idsString);

    return RoleItemForUpdate385.createRole(SqlConnection.staticQuery(query));
  }


  /**
   * Добавляет новую роль в базу данных и возвращает автоматически присвоенный ей идентификатор.
   *
   * @throws SQLException в случае ошибки добавления роли.
   */
  public int add(final RoleItemForUpdate385 role) throws Exception {
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();
      return add(connection, role);
    } finally {
      SqlPool.release(connection);
    }
  }

  /**
   * Добавляет новую роль в базу данных и возвращает автоматически присвоенный ей идентификатор.
   *
   * @throws SQLException в случае ошибки добавления роли.
   */
  public int add(final SqlConnection connection, final RoleItemForUpdate385 role) throws SQLException, JsonProcessingException, JSONException {
    // Each grant is written to a string by Jackson and parsed back into a JSONObject, so the array
    // holds objects rather than quoted strings; an empty grant set stores "[]".
    final JSONArray array = new JSONArray();
    final ObjectMapper mapper = new ObjectMapper();
    for (final Grant grant : role.getGrants()) {
      final JSONObject data = new JSONObject(mapper.writeValueAsString(grant));

      array.put(data);
    }

    // On PostgreSQL the text parameter is cast to jsonb and passed through to_json; other DBMSs
    // receive the string unchanged. An empty user id is stored as NULL, which makes the role
    // common.
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      connection.update("""
              INSERT INTO roles (name, grants, user_id)
              VALUES (?, to_json(?::jsonb), ?)""",
          role.getName(),
          array.toString(),
          role.getUserId().orElse(null)
      );
    } else {
      connection.update("""
              INSERT INTO roles (name, grants, user_id)
              VALUES (?, ?, ?)""",
          role.getName(),
          array.toString(),
          role.getUserId().orElse(null)
      );
    }

    // The new id is read back on the same connection right after the insert, so this must not run
    // on a different connection.
    return connection.queryLastAutoId("roles");
  }

  /**
   * Runs the three deletes inside the caller's transaction; committing or rolling back is left to
   * the caller.
   */
  public void deleteRole(final SyncTransaction transaction, final int roleId) throws SQLException {
    transaction.update("DELETE FROM roles WHERE id = ?", roleId);
    transaction.update("DELETE FROM user_roles WHERE role_id = ?", roleId);
    transaction.update("DELETE FROM USERRIGHTTEMPLATES WHERE TEMPLATE_ID = ?", roleId);
  }

  /**
   * Удаляет роли из базы данных.
   */
  public void deleteRoles(final Collection<Integer> roleIds) throws Exception {
    if (roleIds.isEmpty()) {
      return;
    }

    final String idString = roleIds.stream().map(String::valueOf).collect(
        Collectors.joining(",", "(", ")"));
    // Starts its own Transaction, chains the three deletes for the same id list and commits them
    // together.
    Transaction.startTransaction()
        .update("DELETE FROM roles WHERE id IN " + idString)
        .update("DELETE FROM user_roles WHERE role_id IN " + idString)
        .update("DELETE FROM USERRIGHTTEMPLATES WHERE TEMPLATE_ID IN " + idString)
        .commit();
  }

  /**
   * Удаляет роли из базы данных.
   */
  public void deleteRoles(final SqlConnection connection, final Collection<Integer> roleIds) throws SQLException {
    // Same deletes as the overload above, but issued on the caller's connection with no commit of
    // its own.
    if (roleIds.isEmpty()) {
      return;
    }

    final String idString = roleIds.stream().map(String::valueOf).collect(
        Collectors.joining(",", "(", ")"));
    connection.update("DELETE FROM roles WHERE id IN " + idString);
    connection.update("DELETE FROM user_roles WHERE role_id IN " + idString);
    connection.update("DELETE FROM USERRIGHTTEMPLATES WHERE TEMPLATE_ID IN " + idString);
  }

  /**
   * Удаляет индивидуальные роли пользователей из аргумента.
   */
  public void deleteIndividualRoles(final SqlConnection connection, final Collection<Integer> userIds) throws SQLException {
    if (userIds.isEmpty()) {
      return;
    }

    final String idString = userIds.stream().map(String::valueOf).collect(
        Collectors.joining(",", "(", ")"));

    // Looks up the ids of the users' individual roles, then hands them to deleteRoles so their
    // user_roles and template rows go too; if none are found, deleteRoles returns at once on the
    // empty list.
    final String query = "SELECT id FROM roles WHERE user_id IN %s".formatted(idString);

    final List<Integer> roleIds = new ArrayList<>(userIds.size());
    try (final ResultSet resultSet = connection.query(query)) {
      while (resultSet.next()) {
        final int roleId = resultSet.getInt("id");

        roleIds.add(roleId);
      }
    }

    deleteRoles(connection, roleIds);
  }

  /**
   * Обновляет объект роли, находящийся в базе данных.
   */
  public void updateRole(final RoleItemForUpdate385 role) throws Exception {
    // Borrows a pooled connection for one update and returns it in finally even when the update
    // throws.
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();
      updateRole(connection, role);
    } finally {
      SqlPool.release(connection);
    }
  }

  /**
   * Обновляет объект роли, находящийся в базе данных.
   */
  public void updateRole(final SqlConnection connection, final RoleItemForUpdate385 role) throws Exception {
    // Grants are serialized exactly as in add; user_id is not part of either UPDATE, so a role
    // never changes owner here.
    final JSONArray array = new JSONArray();
    final ObjectMapper mapper = new ObjectMapper();
    for (final Grant grant : role.getGrants()) {
      final JSONObject data = new JSONObject(mapper.writeValueAsString(grant));

      array.put(data);
    }

    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      // The WHERE clause matches only the row with this role's id.
      connection.update("UPDATE roles SET name=?, grants=to_json(?::jsonb) WHERE id=?",
          role.getName(),
          array.toString(),
          role.getId()
      );
    } else {
      // Same matching as the PostgreSQL branch.
      connection.update("UPDATE roles SET name=?, grants=? WHERE id=?",
          role.getName(),
          array.toString(),
          role.getId()
      );
    }
  }

  /**
   * Возвращает возможность использовать указанное имя роли среди ролей, отличных от роли с данным идентификатором.
   *
   * @return true - если другой роли с таким именем нет, ложь - в противном случае.
   */
  public boolean isRoleNameUnique(final int roleId, final String name) throws SQLException {
    // The check ignores case: ILIKE on PostgreSQL, LOWER on both sides elsewhere. Excluding roleId
    // lets a role keep its own name; for a role not yet stored, pass an id that no row has, such
    // as -1.
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      final String query = "SELECT name FROM roles WHERE name iLIKE ? AND id <> ?";
      try (ResultSet rs = SqlConnection.staticQuery(query, name, roleId)) {
        return !rs.next();
      }
    } else {
      final String query = "SELECT name FROM roles WHERE LOWER(name) LIKE LOWER(?) AND id <> ?";
      try (ResultSet rs = SqlConnection.staticQuery(query, name, roleId)) {
        return !rs.next();
      }
    }
  }

  /**
   * Добавляет роль пользователям. Если идентификатор роли равен 0 - то только удаляет назначенные ранее роли.
   */
  public void addRoleToUsers(final SqlConnection connection, final List<Profile> profiles) throws SQLException {
    if (profiles == null || profiles.isEmpty()) {
      return;
    }

    // The role comes from the first profile only; every listed user gets that same role id.
    final int roleId = profiles.get(0).getRole().getId();

    final String idsString = profiles.stream()
        .map(item -> String.valueOf(item.getId()))
        .collect(Collectors.joining(",", "(", ")"));

    // Existing links of all listed users are removed first, so a role id of 0 leaves them with no
    // role.
    final String deleteQuery = "DELETE FROM user_roles WHERE user_id IN " + idsString;
    connection.update(deleteQuery);

    if (roleId == 0) {
      return;
    }

    // When the assigned role is common (no owner id), the users' individual roles are deleted as
    // well.
    if (!profiles.get(0).getRole().getUserId().isPresent()) {
      deleteIndividualRoles(connection, profiles.stream().map(Profile::getId).toList());
    }

    // Values are positional pairs (user id, role id); for users 4 and 9 with role 12 this builds
    // "(4,12),(9,12)," and deleteCharAt drops the trailing comma.
    final StringBuilder sb = new StringBuilder("INSERT INTO user_roles VALUES ");
    profiles.forEach(item -> sb.append("(")
        .append(item.getId())
        .append(",")
        .append(roleId)
        .append("),"));
    sb.deleteCharAt(sb.length() - 1);
    // PostgreSQL skips rows that would conflict; the other branch turns a duplicate key into an
    // update that leaves the row as it was.
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      sb.append("ON CONFLICT DO NOTHING");
    } else {
      sb.append("ON DUPLICATE KEY UPDATE user_id=user_id, role_id=role_id");
    }

    connection.update(sb.toString());
  }

  /**
   * Присваивает роли пользователям.
   *
   * @param userRoles Map, ключом которой является идентификатор пользователя, а значением - идентификатор его роли
   */
  public void addRolesToUsers(final @NonNull SqlConnection connection,
                              final @NonNull Map<Integer, Integer> userRoles) throws SQLException {
    if (userRoles.isEmpty()) {
      return;
    }

    final String mariaDbQuery = """
        INSERT INTO user_roles
        VALUES %s
        ON DUPLICATE KEY UPDATE role_id=VALUES(role_id)
        """;
    // Unlike addRoleToUsers, an existing link is overwritten: a conflict on user_id replaces the
    // stored role_id with the new one.
    final String postgresqlQuery = """
        INSERT INTO user_roles
        VALUES %s
        ON CONFLICT (user_id)
        DO UPDATE SET role_id=EXCLUDED.role_id
        """;

    // For the map {4=12, 9=3} the bindings read "(4,12),(9,3)", in the map's iteration order.
    final String bindings = userRoles.entrySet().stream()
        .map(entry -> "(" + entry.getKey() + "," + entry.getValue() + ")")
        .collect(Collectors.joining(","));

    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      connection.update(postgresqlQuery.formatted(bindings));
    } else {
      connection.update(mariaDbQuery.formatted(bindings));
    }
  }

  /**
   * Reports RolesRepository.class as the type, not this class.
   */
  @Override
  public Class<?> getType() {
    return RolesRepository.class;
  }

  /**
   * Сохраняет указанные роли. Если id роли отрицательный, то запрос будет INSERT, иначе - UPDATE.
   */
  public void save(SqlConnection connection, final Collection<RoleItemForUpdate385> roles) throws Exception {
    // A role with id -1 is inserted and receives the generated id, for example 57; a role with id
    // 0 or more is updated by that id.
    for (RoleItemForUpdate385 role : roles) {
      if (role.getId() < 0) {
        final int id = add(connection, role);
        role.setId(id);
      } else {
        updateRole(connection, role);
      }
    }
  }
}
