/*
 * Reads and writes the roles table and the user_roles links between users and roles. Every read
 * builds its result through RoleItemForUpdate387.createRole. Writes serialize each Grant with
 * Jackson into a JSON array string, and PostgreSQL gets an explicit jsonb cast. Deleting a role
 * also clears its user_roles rows and its USERRIGHTTEMPLATES rows. Most writes come in two forms:
 * one runs on a connection the caller supplies, and the other borrows a pooled connection and
 * calls the first.
 */
package com.zennenia.tc.adminui.dbservice.customupdate387;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.Repository;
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

/**
 * Репозиторий для таблицы roles. В отличие от обычных репозитириев роли содержат массив, где все разрешения описываются jsonом
 */
public final class RolesRepositoryForUpdate387 extends Repository {

  /**
   * Returns early on an empty collection because an empty "IN ()" is not valid SQL. For ids [3, 7]
   * the joined text is "(3,7)".
   */
  public List<RoleItemForUpdate387> getById(Collection<Integer> ids) throws SQLException {
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }
    var idString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    return RoleItemForUpdate387.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles WHERE ID IN " + idString + " ORDER BY name"));
  }

  /**
   * Works in two steps: it collects the user's role ids from user_roles, then loads those roles
   * sorted by name. A user with no links gets an empty list without a second query.
   */
  public List<RoleItemForUpdate387> getByUserId(int id) throws SQLException {
    ResultSet rs = SqlConnection.staticQuery("SELECT role_id FROM user_roles WHERE user_id=?", id);
    List<Integer> ids = new ArrayList<>();
    while (rs.next()) {
      ids.add(rs.getInt(1));
    }
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }
    var idString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    return RoleItemForUpdate387.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles WHERE ID IN " + idString + " ORDER BY name"));
  }

  /**
   * The query has no ORDER BY, so if several roles carry this user_id, the database decides which
   * one comes back. No match gives an empty Optional.
   */
  public Optional<RoleItemForUpdate387> getIndividualByUserId(int userId) throws SQLException {
    return RoleItemForUpdate387.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles WHERE user_id = ?", userId)).stream().findFirst();
  }

  /**
   * Keyed by user id, so if a user has several user_roles rows, the last row read replaces the
   * earlier ones. For rows (11,4) and (11,6) read in that order, the map holds 11=6.
   */
  public Map<Integer, Integer> getIdsByUserIds(Collection<Integer> userIds) throws SQLException {
    Objects.requireNonNull(userIds);
    if (userIds.isEmpty()) {
      return new HashMap<>();
    }
    var idString = userIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    var query = """
            SELECT USER_ID, ROLE_ID
            FROM USER_ROLES
            WHERE USER_ID IN %s
            """.formatted(idString);
    Map<Integer, Integer> result = new HashMap<>();
    try (ResultSet resultSet = SqlConnection.staticQuery(query)){
      while (resultSet.next()) {
        int userId = resultSet.getInt("USER_ID");
        int roleId = resultSet.getInt("ROLE_ID");
        result.put(userId, roleId);
      }
    }
    return result;
  }

  public List<RoleItemForUpdate387> getByIdSortedById(Collection<Integer> ids, boolean asc) throws SQLException {
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }
    var idString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    // Only the two fixed words ASC or DESC reach the query text.
    var sortString = asc ? "ASC" : "DESC";
    return RoleItemForUpdate387.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles WHERE id IN " + idString + " ORDER BY id " + sortString));
  }

  public List<RoleItemForUpdate387> getAllSorted(boolean asc) throws SQLException {
    var sortString = asc ? "ASC" : "DESC";
    return RoleItemForUpdate387.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles ORDER BY id " + sortString));
  }

  /**
   * Every role, shared and individual, ordered by name.
   */
  public List<RoleItemForUpdate387> getAll() throws SQLException {
    return RoleItemForUpdate387.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles ORDER BY name"));
  }

  /**
   * Shared roles are the rows with no owning user; individual roles have user_id set.
   */
  public List<RoleItemForUpdate387> getCommonRoles() throws SQLException {
    return RoleItemForUpdate387.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id FROM roles WHERE user_id IS NULL ORDER BY name"));
  }

  /**
   * Returns individual roles for the given users in no set order.
   */
  public List<RoleItemForUpdate387> getIndividualRoles(Collection<Integer> userIds) throws SQLException {
    if (userIds.isEmpty()) {
      return new LinkedList<>();
    }
    String idsString = userIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    String query = """
                SELECT id, name, grants, user_id
                FROM roles
                WHERE user_id in %s
                """.formatted(idsString);
    return RoleItemForUpdate387.createRole(SqlConnection.staticQuery(query));
  }

  /**
   * The connection goes back to the pool in finally, whether the insert succeeds or throws.
   */
  public int add(RoleItemForUpdate387 role) throws Exception {
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();
      return add(connection, role);
    } finally {
      SqlPool.release(connection);
    }
  }

  /**
   * Each Grant is written to a string by Jackson and parsed into a JSONObject, so the array holds
   * objects rather than quoted strings. The return value is the id the database generated for the
   * new row.
   */
  public int add(SqlConnection connection, RoleItemForUpdate387 role) throws SQLException, JsonProcessingException, JSONException {
    JSONArray array = new JSONArray();
    ObjectMapper mapper = new ObjectMapper();
    for (Grant grant : role.getGrants()) {
      JSONObject data = new JSONObject(mapper.writeValueAsString(grant));
      array.put(data);
    }
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      // The grants go in as a text parameter, cast to jsonb and then converted to json, so
      // PostgreSQL stores structured JSON.
      connection.update("INSERT INTO roles (name, grants, user_id) VALUES (?, to_json(?::jsonb), ?)", role.getName(), array.toString(),
          role.getUserId().orElse(null));
    } else {
      connection.update("INSERT INTO roles (name, grants, user_id) VALUES (?, ?, ?)", role.getName(), array.toString(), role.getUserId().orElse(null));
    }
    return connection.queryLastAutoId("roles");
  }

  /**
   * Runs in the caller's transaction, so the role and its links in both tables are removed
   * together or not at all.
   */
  public void deleteRole(SyncTransaction transaction, int roleId) throws SQLException {
    transaction.update("DELETE FROM roles WHERE id = ?", roleId);
    transaction.update("DELETE FROM user_roles WHERE role_id = ?", roleId);
    transaction.update("DELETE FROM USERRIGHTTEMPLATES WHERE TEMPLATE_ID = ?", roleId);
  }

  /**
   * Opens its own transaction, so all three deletes commit as one unit.
   */
  public void deleteRoles(Collection<Integer> roleIds) throws Exception {
    if (roleIds.isEmpty()) {
      return;
    }
    String idString = roleIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    Transaction.startTransaction()
        .update("DELETE FROM roles WHERE id IN " + idString)
        .update("DELETE FROM user_roles WHERE role_id IN " + idString)
        .update("DELETE FROM USERRIGHTTEMPLATES WHERE TEMPLATE_ID IN " + idString)
        .commit();
  }

  /**
   * Runs directly on the caller's connection and does not open a transaction of its own.
   */
  public void deleteRoles(SqlConnection connection, Collection<Integer> roleIds) throws SQLException {
    if (roleIds.isEmpty()) {
      return;
    }
    String idString = roleIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    connection.update("DELETE FROM roles WHERE id IN " + idString);
    connection.update("DELETE FROM user_roles WHERE role_id IN " + idString);
    connection.update("DELETE FROM USERRIGHTTEMPLATES WHERE TEMPLATE_ID IN " + idString);
  }

  /**
   * First finds the ids of the roles owned by these users, then deletes them through deleteRoles.
   * If the users own no roles, deleteRoles returns at once.
   */
  public void deleteIndividualRoles(SqlConnection connection, Collection<Integer> userIds) throws SQLException {
    if (userIds.isEmpty()) {
      return;
    }
    String idString = userIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    String query = """
            SELECT id FROM roles WHERE user_id IN %s""".formatted(idString);
    List<Integer> roleIds = new ArrayList<>(userIds.size());
    try (ResultSet resultSet = connection.query(query)) {
      while (resultSet.next()) {
        int roleId = resultSet.getInt("id");
        roleIds.add(roleId);
      }
    }
    deleteRoles(connection, roleIds);
  }

  public void updateRole(RoleItemForUpdate387 role) throws Exception {
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();
      updateRole(connection, role);
    } finally {
      SqlPool.release(connection);
    }
  }

  /**
   * Writes only the name and grants, matched by id; the user_id column is left unchanged.
   */
  public void updateRole(SqlConnection connection, RoleItemForUpdate387 role) throws Exception {
    JSONArray array = new JSONArray();
    ObjectMapper mapper = new ObjectMapper();
    for (Grant grant : role.getGrants()) {
      JSONObject data = new JSONObject(mapper.writeValueAsString(grant));
      array.put(data);
    }
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      // Matches by id only, so no other role is touched.
      connection.update("UPDATE roles SET name=?, grants=to_json(?::jsonb) WHERE id=?", role.getName(), array.toString(), role.getId());
    } else {
      connection.update("UPDATE roles SET name=?, grants=? WHERE id=?", role.getName(), array.toString(), role.getId());
    }
  }

  /**
   * True when no other role has this name, ignoring case. If role 3 is "Admin", checking id 5 with
   * "admin" gives false, while checking id 3 gives true.
   */
  public boolean isRoleNameUnique(int roleId, String name) throws SQLException {
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      try (ResultSet rs = SqlConnection.staticQuery("SELECT name FROM roles WHERE name iLIKE ? AND id <> ?", name, roleId)) {
        return !rs.next();
      }
    } else {
      try (ResultSet rs = SqlConnection.staticQuery("SELECT name FROM roles WHERE LOWER(name) LIKE LOWER(?) AND id <> ?", name, roleId)) {
        return !rs.next();
      }
    }
  }

  /**
   * Every profile gets the role of the first profile. Their old links are removed first, so roleId
   * 0 only unassigns them.
   */
  public void addRoleToUsers(SqlConnection connection, List<Profile> profiles) throws SQLException {
    if ((profiles == null) || profiles.isEmpty()) {
      return;
    }
    int roleId = profiles.get(0).getRole().getId();
    String idsString = profiles.stream().map(item -> String.valueOf(item.getId())).collect(Collectors.joining(",", "(", ")"));
    connection.update("DELETE FROM user_roles WHERE user_id IN " + idsString);
    if (roleId == 0) {
      return;
    }
    // A shared role (no owner) replaces individual ones, so the individual roles these users own
    // are deleted before the new links are added.
    if (!profiles.get(0).getRole().getUserId().isPresent()) {
      deleteIndividualRoles(connection, profiles.stream().map(Profile::getId).toList());
    }
    StringBuilder sb = new StringBuilder("INSERT INTO user_roles VALUES ");
    // For users 11 and 12 with role 4, this builds "(11,4),(12,4),", and the next line drops the
    // trailing comma.
    profiles.forEach(item -> sb.append("(").append(item.getId()).append(",").append(roleId).append("),"));
    sb.deleteCharAt(sb.length() - 1);
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      sb.append("ON CONFLICT DO NOTHING");
    } else {
      sb.append("ON DUPLICATE KEY UPDATE user_id=user_id, role_id=role_id");
    }
    connection.update(sb.toString());
  }

  /**
   * Upserts one link per map entry, user id to role id.
   */
  public void addRolesToUsers(@NonNull SqlConnection connection, @NonNull Map<Integer, Integer> userRoles) throws SQLException {
    if (userRoles.isEmpty()) {
      return;
    }
    String mariaDbQuery = """
        INSERT INTO user_roles
        VALUES %s
        ON DUPLICATE KEY UPDATE role_id=VALUES(role_id)
        """;
    String postgresqlQuery = """
        INSERT INTO user_roles
        VALUES %s
        ON CONFLICT (user_id)
        DO UPDATE SET role_id=EXCLUDED.role_id
        """;
    // The map {11=4, 12=6} becomes "(11,4),(12,6)".
    String bindings = userRoles.entrySet().stream()
        .map(entry -> "(" + entry.getKey() + "," + entry.getValue() + ")")
        .collect(Collectors.joining(","));
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      // On a user_id conflict the existing row takes the new role_id instead of failing.
      connection.update(postgresqlQuery.formatted(bindings));
    } else {
      connection.update(mariaDbQuery.formatted(bindings));
    }
  }

  @Override
  public Class<?> getType() {
    // Reports the repository class itself as its type.
    return RolesRepositoryForUpdate387.class;
  }

  public void save(SqlConnection connection, Collection<RoleItemForUpdate387> roles) throws Exception {
    for (RoleItemForUpdate387 role : roles) {
      // A negative id marks a new role: it is inserted, and the generated id is stored back. For
      // example, id -1 becomes 42 if the database assigns 42. An id of zero or above is updated in
      // place.
      if (role.getId() < 0) {
        int id = add(connection, role);
        role.setId(id);
      } else {
        updateRole(connection, role);
      }
    }
  }
}
