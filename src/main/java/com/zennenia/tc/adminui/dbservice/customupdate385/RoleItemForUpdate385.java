/*
 * Carries one role through the migration: a numeric id, a name, a set of grants and an optional
 * user id. CustomUpdate385 creates each role with id -1 and replaces it with the id returned on
 * insert. Roles can also be rebuilt from JSON, where id and userId are ignored and property names
 * match regardless of case, or from database rows through createRole. Two roles are equal when
 * their names match, ignoring case.
 */
package com.zennenia.tc.adminui.dbservice.customupdate385;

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

/**
 * Роль для обновления прав пользователей до ролей
 */
@JsonIgnoreProperties({"id", "userId"})
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class RoleItemForUpdate385 {
    private int id;
    private String name;
    private Set<Grant> grants;
    private Optional<Integer> userId;

    @JsonCreator
    public RoleItemForUpdate385(@JsonProperty("id") int id,
                                @JsonProperty("name") String name,
                                @JsonProperty("grants") Set<Grant> grants) {
        this.id = id;
        this.name = name;
        // Copies the incoming set, so later changes to the caller's set do not reach the role;
        // setGrants, by contrast, stores the given set as it is.
        this.grants = new HashSet<>(grants);
        // JSON never supplies an owner, and assignRolesToUsers skips roles whose user id is empty.
        this.userId = Optional.empty();
    }

    public RoleItemForUpdate385(int id, String name, Set<Grant> grants, Optional<Integer> userId) {
        this.id = id;
        this.name = name;
        this.grants = new HashSet<>(grants);
        this.userId = userId;
    }

    public static List<RoleItemForUpdate385> createRole(ResultSet resultSet) {
        List<RoleItemForUpdate385> result = new ArrayList<>();
        try {
            while (resultSet.next()) {
                JSONArray array = new JSONArray(resultSet.getString("grants"));
                int id = resultSet.getInt("id");
                String name = resultSet.getString("name");
                Set<Grant> grants = Grant.createFromJsonArray(array);
                // A NULL user_id gives an empty Optional; text that is not an integer throws,
                // which ends the loop through the catch below.
                Optional<Integer> userId = Optional.ofNullable(resultSet.getString("user_id")).map(Integer::parseInt);
                var role = new RoleItemForUpdate385(id, name, grants, userId);
                result.add(role);
            }
        } catch (Exception e) {
            // Any failure is logged and reported, and the roles read before it are still returned.
            Common.logException(e);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
        }
        return result;
    }

    public boolean getGrantValue(String grantName) {
        // True only when the set holds a grant equal to (grantName, true); a name with no grant
        // reads as false.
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

    /**
     * Добавить право на указанное действие в роль
     */
    public void addGrantValue(String grantName) {
        // Removing first means the set does not keep a denied grant for this name next to the
        // granted one.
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
        RoleItemForUpdate385 roleItem = (RoleItemForUpdate385) o;
        return name.equalsIgnoreCase(roleItem.name);
    }

    @Override
    public int hashCode() {
        // Lowercasing the name keeps the hash in step with the case-insensitive equals, so "Admin"
        // and "admin" hash alike.
        return name != null ? name.toLowerCase().hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
