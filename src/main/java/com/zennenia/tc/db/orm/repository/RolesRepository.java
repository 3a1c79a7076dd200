/*
 * Reads and writes role records in the roles table and their user links in user_roles, and also
 * clears USERRIGHTTEMPLATES rows when roles are deleted. Reads turn rows into RoleItem lists,
 * either through RoleItem.createRole or, for the active and archived queries that also load
 * created and updated times, by mapping each row by hand. Writes turn each Grant into JSON and
 * pick Postgres SQL (a jsonb cast, ON CONFLICT) or the other form (ON DUPLICATE KEY) from
 * SqlConnectionFactory.getDbmsType(). Methods without a connection argument borrow one from
 * SqlPool and release it in finally, while methods given a connection or transaction leave commit
 * and release to the caller. Id collections are inlined as text such as "(3,7)", and methods that
 * build such an IN list return early on empty input, so no empty list ever reaches SQL.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.db.transaction.Transaction;
import com.zennenia.tc.param.operatorrights.Grant;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.tools.SqlUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Stateless repository: every method works only on its arguments and the database, so one instance
 * can serve any number of calls.
 */
public final class RolesRepository extends Repository {

  /**
   * Ids [3,7] become "(3,7)" in the IN clause, and roles come back ordered by name. An empty
   * collection returns a new mutable list without querying.
   */
  public List<RoleItem> getById(Collection<Integer> ids) throws SQLException {
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }
    String idString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    return RoleItem.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id, status FROM roles WHERE ID IN " + idString + " ORDER BY name"));
  }


  /**
   * Two queries: first the role ids linked to the user in user_roles, then those roles; a user
   * with no links gets an empty list and no second query.
   */
  public List<RoleItem> getByUserId(int id) throws SQLException {
    ResultSet rs = SqlConnection.staticQuery("SELECT role_id FROM user_roles WHERE user_id=?", id);
    List<Integer> ids = new ArrayList<>();
    while (rs.next()) {
      ids.add(rs.getInt(1));
    }
    if (ids.isEmpty()) return new ArrayList<>();
    String idString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    return RoleItem.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id, status FROM roles WHERE ID IN " + idString + " ORDER BY name"));
  }


  /**
   * Maps each user id to its role. Users with no user_roles row are absent from the result, and a
   * user whose role id has no roles row maps to null.
   */
  public Map<Integer, RoleItem> getByUserIds(@NonNull Set<Integer> userIds) throws SQLException {
    if (userIds.isEmpty()) {
      return Collections.emptyMap();
    }

    ResultSet rs = SqlConnection.staticQuery("""
        SELECT user_id, role_id
        FROM user_roles
        WHERE user_id IN %s
        """.formatted(SqlUtils.toIdString(userIds))
    );

    Map<Integer, Integer> userToRole = new HashMap<>();
    while (rs.next()) {
      // HashMap.put keeps only the last row read for a user, so each user ends up with a single
      // role.
      userToRole.put(rs.getInt("user_id"), rs.getInt("role_id"));
    }
    if (userToRole.isEmpty()) {
      return Collections.emptyMap();
    }

    // distinct sends each role id once: users 1 and 2 both linked to role 5 give "(5)", and both
    // map to the same RoleItem.
    String roleIdsString = userToRole.values().stream().map(String::valueOf)
        .distinct()
        .collect(Collectors.joining(",", "(", ")"));

    List<RoleItem> roles = RoleItem.createRole(SqlConnection.staticQuery("""
        SELECT id, name, grants, user_id, status
        FROM roles
        WHERE id IN %s
        """.formatted(roleIdsString)
    ));

    Map<Integer, RoleItem> roleMap = roles.stream().collect(Collectors.toMap(RoleItem::getId, r -> r));

    Map<Integer, RoleItem> result = new HashMap<>();
    for (var entry : userToRole.entrySet()) {
      result.put(entry.getKey(), roleMap.get(entry.getValue()));
    }

    return result;
  }


  /**
   * Returns the first role whose user_id is this user, or empty if none; with no ORDER BY, which
   * row comes first when several match is up to the database.
   */
  public Optional<RoleItem> getIndividualByUserId(int userId) throws SQLException {
    return RoleItem.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id, status FROM roles WHERE user_id = ?", userId)).stream().findFirst();
  }

  /**
   * Same user-to-role mapping as getByUserIds but only the ids, without loading roles; the
   * ResultSet is closed by try-with-resources and a later row for a user overwrites an earlier
   * one.
   */
  public Map<Integer, Integer> getIdsByUserIds(Collection<Integer> userIds) throws SQLException {
    Objects.requireNonNull(userIds);
    if (userIds.isEmpty()) {
      return new HashMap<>();
    }
    String idString = userIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));

    final String query = """
        SELECT USER_ID, ROLE_ID
        FROM USER_ROLES
        WHERE USER_ID IN %s
            """.formatted(idString);

    Map<Integer, Integer> result = new HashMap<>();

    try (ResultSet resultSet = SqlConnection.staticQuery(query)) {
      while (resultSet.next()) {
        int userId = resultSet.getInt("USER_ID");
        int roleId = resultSet.getInt("ROLE_ID");
        result.put(userId, roleId);
      }
    }
    return result;
  }

  public List<RoleItem> getByIdSortedById(Collection<Integer> ids, boolean asc) throws SQLException {
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }

    String idString = ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    // true gives ascending order, false descending; only these two literals ever reach the SQL.
    String sortString = asc ? "ASC" : "DESC";

    return RoleItem.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id, status FROM roles WHERE id IN " + idString + " ORDER BY id " + sortString));
  }

  public List<RoleItem> getAllSorted(boolean asc) throws SQLException {
    String sortString = asc ? "ASC" : "DESC";
    return RoleItem.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id, status FROM roles ORDER BY id " + sortString));
  }

  public List<RoleItem> getAll() throws SQLException {
    return RoleItem.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id, status FROM roles ORDER BY name"));
  }

  /**
   * Common roles are those with no owning user (user_id IS NULL), as opposed to individual roles
   * tied to one user.
   */
  public List<RoleItem> getCommonRoles() throws SQLException {
    return RoleItem.createRole(SqlConnection.staticQuery("SELECT id, name, grants, user_id, status FROM roles WHERE user_id IS NULL ORDER BY name"));
  }

  /**
   * Returns every role owned by any of the given users; empty input yields a LinkedList rather
   * than an ArrayList.
   */
  public List<RoleItem> getIndividualRoles(Collection<Integer> userIds) throws SQLException {
    if (userIds.isEmpty()) {
      return new LinkedList<>();
    }
    String idsString = userIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    String query = """
        SELECT id, name, grants, user_id, status
        FROM roles
        WHERE user_id in %s
        """.formatted(idsString);
    return RoleItem.createRole(SqlConnection.staticQuery(query));
  }

  /**
   * Borrows a pooled connection for one insert and releases it in finally even if the insert
   * throws.
   */
  public int add(RoleItem role) throws Exception {
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();
      return add(connection, role);
    } finally {
      SqlPool.release(connection);
    }
  }

  /**
   * Each Grant is written to a JSON string by Jackson and reparsed into a JSONObject, so the
   * stored array holds objects rather than quoted strings. A role with no user id stores NULL in
   * user_id. The new id is read through queryLastAutoId on the same connection, so it must follow
   * the insert with no other insert in between.
   */
  public int add(SqlConnection connection, RoleItem role) throws SQLException, JsonProcessingException, JSONException {
    JSONArray array = new JSONArray();
    ObjectMapper mapper = new ObjectMapper();
    for (Grant grant: role.getGrants()){
      JSONObject data = new JSONObject(mapper.writeValueAsString(grant));
      array.put(data);
    }
    if(SqlConnectionFactory.getDbmsType().isPostgres()) {
      // On Postgres the grants text is cast to jsonb and passed through to_json before storing.
      connection.update("INSERT INTO roles (name, grants, user_id, status) VALUES (?, to_json(?::jsonb), ?, ?)",
          role.getName(), array.toString(), role.getUserId().orElse(null), role.getStatus().name());
    } else {
      connection.update("INSERT INTO roles (name, grants, user_id, status) VALUES (?, ?, ?, ?)",
          role.getName(), array.toString(), role.getUserId().orElse(null), role.getStatus().name());
    }
    return connection.queryLastAutoId("roles");
  }

  /**
   * Removes the role, its user links and USERRIGHTTEMPLATES rows whose TEMPLATE_ID equals the role
   * id; all three run in the caller's transaction, which must commit.
   */
  public void deleteRole(SyncTransaction transaction, int roleId) throws SQLException {
    transaction.update("DELETE FROM roles WHERE id = ?", roleId);
    transaction.update("DELETE FROM user_roles WHERE role_id = ?", roleId);
    transaction.update("DELETE FROM USERRIGHTTEMPLATES WHERE TEMPLATE_ID = ?", roleId);
  }

  /**
   * Runs the three deletes in its own transaction and commits, so they take effect together.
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
   * Same three deletes as the transactional variant, but on the caller's connection and with no
   * commit of its own.
   */
  public void deleteRoles(SqlConnection connection, Collection<Integer> roleIds) throws SQLException {
    if(roleIds.isEmpty()) {
      return;
    }
    String idString = roleIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    connection.update("DELETE FROM roles WHERE id IN " + idString);
    connection.update("DELETE FROM user_roles WHERE role_id IN " + idString);
    connection.update("DELETE FROM USERRIGHTTEMPLATES WHERE TEMPLATE_ID IN " + idString);
  }

  /**
   * First collects the ids of roles owned by these users, then deletes them through deleteRoles,
   * which returns at once if no role was found.
   */
  public void deleteIndividualRoles(SqlConnection connection, Collection<Integer> userIds) throws SQLException {
    if(userIds.isEmpty()) {
      return;
    }
    String idString = userIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    String query = "SELECT id FROM roles WHERE user_id IN %s".formatted(idString);
    List<Integer> roleIds = new ArrayList<>(userIds.size());

    try(ResultSet resultSet = connection.query(query)) {
      while (resultSet.next()) {
        int roleId = resultSet.getInt("id");
        roleIds.add(roleId);
      }
    }

    deleteRoles(connection, roleIds);
  }


  /**
   * Pooled-connection wrapper around updateRole, released in finally.
   */
  public void updateRole(RoleItem role) throws Exception {
    SqlConnection connection = null;
    try {
      connection = SqlPool.alloc();
      updateRole(connection, role);
    } finally {
      SqlPool.release(connection);
    }
  }

  /**
   * Grants are serialized as in add; updated_time is set from the clock, while user_id and
   * created_time stay as stored.
   */
  public void updateRole(SqlConnection connection, RoleItem role) throws Exception {
    JSONArray array = new JSONArray();
    ObjectMapper mapper = new ObjectMapper();
    for (Grant grant : role.getGrants()) {
      JSONObject data = new JSONObject(mapper.writeValueAsString(grant));
      array.put(data);
    }
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      // The WHERE clause matches only the role with this id.
      connection.update("UPDATE roles SET name=?, grants=to_json(?::jsonb), status=?, updated_time=? WHERE id=?",
          role.getName(), array.toString(), role.getStatus().name(), System.currentTimeMillis(), role.getId());
    } else {
      // The row is chosen by id, as in the Postgres branch.
      connection.update("UPDATE roles SET name=?, grants=?, status=?, updated_time=? WHERE id=?",
          role.getName(), array.toString(), role.getStatus().name(), System.currentTimeMillis(), role.getId());
    }
  }


  /**
   * Writes only the status, as its enum name, and a clock-based updated_time; name and grants stay
   * as stored.
   */
  public void updateRoleStatus(SqlConnection connection, RoleItem role) throws Exception {
    // The same id match as updateRole, so only the role with this id has its status changed.
    connection.update("UPDATE roles SET status=?, updated_time=? WHERE id=?",
        role.getStatus().name(), System.currentTimeMillis(), role.getId());
  }

  /**
   * Matching ignores case, and the name is used as a LIKE pattern, so % and _ in it match any
   * text; the first row found is returned.
   */
  public Optional<RoleItem> getRoleByName(@NonNull String name) throws SQLException {
    String query;
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      query = "SELECT id, name, grants, user_id, status FROM roles WHERE name iLIKE ?";
    } else {
      query = "SELECT id, name, grants, user_id, status FROM roles WHERE LOWER(name) LIKE LOWER(?)";
    }
    try (ResultSet rs = SqlConnection.staticQuery(query, name)) {
      List<RoleItem> foundItems = RoleItem.createRole(rs);
      return foundItems.isEmpty() ? Optional.empty() : Optional.ofNullable(foundItems.get(0));
    }
  }

  /**
   * Gives every profile the role of the first profile. Existing links for all of them are removed
   * first, so a role id of 0 just unassigns. Assigning a non-individual role also deletes the
   * users' individual roles.
   */
  public void addRoleToUsers(SqlConnection connection, List<Profile> profiles) throws SQLException {
    if (profiles == null || profiles.isEmpty()) {
      return;
    }

    int roleId = profiles.get(0).getRole().getId();

    String idsString = profiles.stream().map(item -> String.valueOf(item.getId())).collect(Collectors.joining(",", "(", ")"));
    connection.update("DELETE FROM user_roles WHERE user_id IN " + idsString);

    if (roleId == 0) {
      return;
    }

    if (!RolesUtils.isIndividual(profiles.get(0).getRole())) {
      deleteIndividualRoles(connection, profiles.stream().map(Profile::getId).toList());
    }
    // Values go in positionally with no column list, user id first then role id; profiles 4 and 9
    // with role 2 give "(4,2),(9,2)".
    StringBuilder sb = new StringBuilder("INSERT INTO user_roles VALUES ");
    profiles.forEach(item -> sb.append("(").append(item.getId()).append(",").append(roleId).append("),"));
    // Drops the trailing comma after the last tuple; at least one tuple exists because the list
    // was checked as non-empty.
    sb.deleteCharAt(sb.length() - 1);
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      // A link that already exists is kept rather than failing the whole insert.
      sb.append("ON CONFLICT DO NOTHING");
    } else {
      sb.append("ON DUPLICATE KEY UPDATE user_id=user_id, role_id=role_id");
    }
    connection.update(sb.toString());
  }

  /**
   * Upserts one link per map entry from user id to role id, replacing the role of a user who
   * already has one; {4:2, 9:3} gives "(4,2),(9,3)".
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

    String bindings = userRoles.entrySet().stream()
        .map(entry -> "(" + entry.getKey() + "," + entry.getValue() + ")")
        .collect(Collectors.joining(","));

    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      // On Postgres the conflict target is user_id, so each user keeps one link.
      connection.update(postgresqlQuery.formatted(bindings));
    } else {
      connection.update(mariaDbQuery.formatted(bindings));
    }
  }

  @Override
  public Class<?> getType() {
    // Reports this repository's own class.
    return RolesRepository.class;
  }

  /**
   * New roles are inserted and given their generated id. Existing roles are updated by id.
   */
  public void save(SqlConnection connection, Collection<RoleItem> roles) throws Exception {
    // All inserts and updates go through the caller's connection, so the caller can wrap the whole
    // loop in one transaction.
    for (RoleItem role: roles) {
      if(RolesUtils.isNew(role)) {
        int id = add(connection, role);
        role.setId(id);
      } else  {
        updateRole(connection, role);
      }
    }
  }

  /**
   * Maps rows by hand so created_time and updated_time are loaded too; isBeforeFirst is false when
   * no row matched, giving an empty list.
   */
  public List<RoleItem> getCommonActiveRoleItems() throws SQLException {
    List<RoleItem> activeRoleItems = new ArrayList<>();
    SqlConnection connection = SqlPool.alloc();
    try {
      ResultSet resultSet = connection.query("SELECT id, name, grants, user_id, status, created_time, updated_time" +
          " FROM roles" +
          " WHERE status = 'ACTIVE' and user_id IS NULL ORDER BY name ");
      if(resultSet.isBeforeFirst()) {
        while (resultSet.next()) {
          try {
            JSONArray array = new JSONArray(resultSet.getString("grants"));
            int id = resultSet.getInt("id");
            String name = resultSet.getString("name");
            Set<Grant> grants = Grant.createFromJsonArray(array);
            // user_id is read as text so SQL NULL stays an empty Optional instead of becoming 0.
            Optional<Integer> userId = Optional.ofNullable(resultSet.getString("user_id")).map(Integer::parseInt);
            // valueOf throws IllegalArgumentException if the stored status is not a Status
            // constant name.
            RoleItem.Status status = RoleItem.Status.valueOf(resultSet.getString("status"));
            long createdTime = resultSet.getLong("created_time");
            long updatedTime = resultSet.getLong("updated_time");
            RoleItem role = new RoleItem(id, name, grants, userId, status);
            role.setCreatedTime(createdTime);
            role.setUpdatedTime(updatedTime);
            activeRoleItems.add(role);
          } catch (JSONException | JsonProcessingException e) {
            // Unreadable grants JSON stops the whole read as an unchecked exception rather than
            // skipping the row.
            throw new RuntimeException(e);
          }
        }
      }
    } finally {
      SqlPool.release(connection);
    }
    return activeRoleItems;
  }

  /**
   * Same row mapping as getCommonActiveRoleItems, limited to ACTIVE roles with the given ids, both
   * common and individual.
   */
  public List<RoleItem> getActiveRoleItemsByIds(Collection<Integer> ids) throws SQLException {
    List<RoleItem> activeRoleItems = new ArrayList<>();
    if(ids.isEmpty()) {
      return new ArrayList<>();
    }
    String idString = SqlUtils.toIdString(ids);

    SqlConnection connection = SqlPool.alloc();
    try {
      String query = "SELECT id, name, grants, user_id, status, created_time, updated_time" +
          " FROM roles" +
          " WHERE status = 'ACTIVE' and ID IN %s ORDER BY name ".formatted(idString);
      ResultSet resultSet = SqlConnection.staticQuery(query);
      if(resultSet.isBeforeFirst()) {
        while (resultSet.next()) {
          try {
            JSONArray array = new JSONArray(resultSet.getString("grants"));
            int id = resultSet.getInt("id");
            String name = resultSet.getString("name");
            Set<Grant> grants = Grant.createFromJsonArray(array);
            Optional<Integer> userId = Optional.ofNullable(resultSet.getString("user_id")).map(Integer::parseInt);
            RoleItem.Status status = RoleItem.Status.valueOf(resultSet.getString("status"));
            long createdTime = resultSet.getLong("created_time");
            long updatedTime = resultSet.getLong("updated_time");
            RoleItem role = new RoleItem(id, name, grants, userId, status);
            role.setCreatedTime(createdTime);
            role.setUpdatedTime(updatedTime);
            activeRoleItems.add(role);
          } catch (JSONException | JsonProcessingException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }  finally {
      SqlPool.release(connection);
    }
    return activeRoleItems;
  }

  /**
   * Name, grants and status must be non-null or a NullPointerException is thrown before any SQL
   * runs; grants are serialized by RolesUtils.getJsonGrants.
   */
  public void updateActiveRole(SqlConnection connection, RoleItem role) throws JsonProcessingException, JSONException, SQLException{
    Objects.requireNonNull(role.getName());
    Objects.requireNonNull(role.getGrants());
    Objects.requireNonNull(role.getStatus());

    JSONArray array = RolesUtils.getJsonGrants(role.getGrants());
    if (SqlConnectionFactory.getDbmsType().isPostgres()) {
      // Unlike updateRole, updated_time comes from the role itself and not from the clock. The
      // update matches by id only.
      connection.update("UPDATE roles SET name=?, grants=to_json(?::jsonb), status=?, updated_time=? WHERE id=?",
          role.getName(), array.toString(), role.getStatus().name(), role.getUpdatedTime(), role.getId());
    } else {
      connection.update("UPDATE roles SET name=?, grants=?, status=?, updated_time=? WHERE id=?",
          role.getName(), array.toString(), role.getStatus().name(), role.getUpdatedTime(), role.getId());
    }
  }

  /**
   * Like add, but created_time and updated_time are taken from the role; the same null checks
   * apply, and the new id is returned from queryLastAutoId.
   */
  public int addActiveRole(SqlConnection connection, RoleItem role) throws SQLException, JsonProcessingException, JSONException{
    Objects.requireNonNull(role.getName());
    Objects.requireNonNull(role.getGrants());
    Objects.requireNonNull(role.getStatus());

    JSONArray array = RolesUtils.getJsonGrants(role.getGrants());
    if(SqlConnectionFactory.getDbmsType().isPostgres()) {
      connection.update("INSERT INTO roles (name, grants, user_id, status, created_time, updated_time) VALUES (?, to_json(?::jsonb), ?, ?, ?, ?)",
          role.getName(), array.toString(), role.getUserId().orElse(null), role.getStatus().name(), role.getCreatedTime(), role.getUpdatedTime());
    } else {
      connection.update("INSERT INTO roles (name, grants, user_id, status, created_time, updated_time) VALUES (?, ?, ?, ?, ?, ?)",
          role.getName(), array.toString(), role.getUserId().orElse(null), role.getStatus().name(), role.getCreatedTime(), role.getUpdatedTime());
    }
    return connection.queryLastAutoId("roles");
  }

  /**
   * Loads all ARCHIVED roles, common and individual, ordered by name, with the same row mapping as
   * the active queries.
   */
  public List<RoleItem> getAllArchiveRoleItems() throws SQLException {
    List<RoleItem> archiveRoleItems = new ArrayList<>();
    SqlConnection connection = SqlPool.alloc();
    try {
      ResultSet resultSet = SqlConnection.staticQuery("SELECT id, name, grants, user_id, status, created_time, updated_time" +
          " FROM roles" +
          " WHERE status = 'ARCHIVED' ORDER BY name ");
      if(resultSet.isBeforeFirst()) {
        while (resultSet.next()) {
          try {
            JSONArray array = new JSONArray(resultSet.getString("grants"));
            int id = resultSet.getInt("id");
            String name = resultSet.getString("name");
            Set<Grant> grants = Grant.createFromJsonArray(array);
            Optional<Integer> userId = Optional.ofNullable(resultSet.getString("user_id")).map(Integer::parseInt);
            RoleItem.Status status = RoleItem.Status.valueOf(resultSet.getString("status"));
            long createdTime = resultSet.getLong("created_time");
            long updatedTime = resultSet.getLong("updated_time");
            RoleItem role = new RoleItem(id, name, grants, userId, status);
            role.setCreatedTime(createdTime);
            role.setUpdatedTime(updatedTime);
            archiveRoleItems.add(role);
          } catch (JSONException | JsonProcessingException e) {
            throw new RuntimeException(e);
          }
        }
      }
    } finally {
      SqlPool.release(connection);
    }
    return archiveRoleItems;
  }

  /**
   * Writes the status the role carries, not a fixed archived value, along with its own
   * updated_time, in the caller's transaction.
   */
  public void archiveRole(SyncTransaction transaction, RoleItem archivedRole) throws SQLException {
    Objects.requireNonNull(archivedRole.getStatus());
    transaction.update("UPDATE roles SET status = ?, updated_time = ? WHERE id = ?",
        archivedRole.getStatus().name(), archivedRole.getUpdatedTime(), archivedRole.getId());
  }

  /**
   * Links are deleted before the roles themselves; unlike deleteRoles, USERRIGHTTEMPLATES rows are
   * left in place.
   */
  public void deleteArchiveRoles(SqlConnection connection, Set<Integer> archivedRoles) throws SQLException{
    if(!archivedRoles.isEmpty()) {
      String archivedRolesString = SqlUtils.toIdString(archivedRoles);
      connection.update("DELETE FROM USER_ROLES WHERE ROLE_ID IN " + archivedRolesString);
      connection.update("DELETE FROM ROLES WHERE ID IN " + archivedRolesString);
    }
  }
}
