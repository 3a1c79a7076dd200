/*
 * Holds one row of the roles table: its id, its name, the set of grants read from the JSON grants
 * column, and the optional id of the user who owns it. createRole turns a query result into these
 * objects. getGrantValue and addGrantValue read and set a single grant. Two roles count as the
 * same role when their names match, ignoring case.
 */
package com.zennenia.tc.adminui.dbservice.customupdate387;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.operatorrights.Grant;
import org.json.JSONArray;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

@JsonIgnoreProperties({"id", "userId"})
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class RoleItemForUpdate387 {

  private int id;
  private String name;
  private Set<Grant> grants;
  private Optional<Integer> userId;

  @JsonCreator
  public RoleItemForUpdate387(@JsonProperty("id") int id, @JsonProperty("name") String name, @JsonProperty("grants") Set<Grant> grants) {
    this.id = id;
    this.name = name;
    // Copies the given set, so later changes made through addGrantValue do not reach the caller's
    // set.
    this.grants = new HashSet<>(grants);
    this.userId = Optional.empty();
  }

  public RoleItemForUpdate387(int id, String name, Set<Grant> grants, Optional<Integer> userId) {
    this.id = id;
    this.name = name;
    this.grants = new HashSet<>(grants);
    this.userId = userId;
  }

  // Reads every remaining row. A NULL user_id gives an empty Optional, and any other value is
  // parsed as an integer. On any exception it logs, reports a database error and returns the roles
  // built before the failure, which may be an empty list.
  public static List<RoleItemForUpdate387> createRole(ResultSet rs) {
    List<RoleItemForUpdate387> result = new ArrayList<>();
    try {
      while (rs.next()) {
        JSONArray array = new JSONArray(rs.getString("grants"));
        int id = rs.getInt("id");
        String name = rs.getString("name");
        Set<Grant> grants = Grant.createFromJsonArray(array);
        Optional<Integer> userId = Optional.ofNullable(rs.getString("user_id")).map(Integer::parseInt);
        RoleItemForUpdate387 role = new RoleItemForUpdate387(id, name, grants, userId);
        result.add(role);
      }
    } catch (Exception e) {
      Common.logException(e);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
    }
    return result;
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean getGrantValue(String grantName) {
    return grants.contains(new Grant(grantName, true));
  }



  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Set<Grant> getGrants() {
    return grants;
  }

  public void setGrants(Set<Grant> grants) {
    this.grants = grants;
  }

  // Removes an entry equal to the false grant first, then adds the true one. If an equal entry is
  // already present, the add leaves the set unchanged, and getGrantValue still finds that entry
  // afterwards.
  public void addGrantValue(String grantName) {
    grants.remove(new Grant(grantName, false));
    grants.add(new Grant(grantName, true));
  }

  public Optional<Integer> getUserId() {
    return userId;
  }

  public void setUserId(Optional<Integer> userId) {
    this.userId = userId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RoleItemForUpdate387 roleItem = (RoleItemForUpdate387) o;
    // Only the name counts, ignoring case: "Admin" with id 1 and "admin" with id 2 are equal, and
    // hashCode lowercases the name to match.
    return name.equalsIgnoreCase(roleItem.name);
  }

  @Override
  public int hashCode() {
    return name != null ? name.toLowerCase().hashCode() : 0;
  }

  @Override
  public String toString() {
    return name;
  }
}
