/*
 * Models a role as a name, a set of grants, an optional owning user id and an active or archived
 * status. Rows come from the database through createRole, and JSON is read through the annotated
 * constructor. Grant checks and edits work on the grants set, so whether a grant matches depends
 * on Grant equality. Two roles count as equal when their names match ignoring case, and this is
 * what lets role lists be compared and deduplicated by name.
 */
package com.zennenia.tc.param.operatorrights;

import com.zennenia.tc.Common;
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
 * Both id and userId are left out of serialized JSON, and incoming property names are matched
 * without regard to case.
 */
@JsonIgnoreProperties({"id", "userId"})
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class RoleItem {
    private int id;
    private String name;
    private Set<Grant> grants;
    // This is empty for shared roles and holds the user id for an individual role.
    private Optional<Integer> userId;
    private Status status;
    private long createdTime;
    private long updatedTime;

    public enum Status {
            @JsonProperty("active")
            ACTIVE,
            @JsonProperty("archived")
            ARCHIVED
    }

    // The JSON constructor always starts with an empty userId, and a missing status becomes
    // ACTIVE, so every role read from a file is a shared role.
    @JsonCreator
    public RoleItem( @JsonProperty("id") int id, @JsonProperty("name") String name, @JsonProperty("grants") Set<Grant> grants,
      @JsonProperty("status") Status status ) {
        this.id = id;
        this.name = name;
        // The incoming grants are copied into a new HashSet, so later changes to the caller's set
        // do not reach this role.
        this.grants = new HashSet<>(grants);
        this.userId = Optional.empty();
        this.status = status != null ? status : Status.ACTIVE;
    }

    public RoleItem(int id, String name, Set<Grant> grants, Optional<Integer> userId) {
        this( id, name, grants, userId, Status.ACTIVE );
    }

    // Unlike the JSON constructor, this one keeps status exactly as given, including null.
    public RoleItem(int id, String name, Set<Grant> grants, Optional<Integer> userId, Status status) {
        this.id = id;
        this.name = name;
        this.grants = new HashSet<>(grants);
        this.userId = userId;
        this.status = status;
    }

    // Reads every remaining row of RS into a role. If any exception occurs, it is logged and
    // reported, and the roles read before the failing row are still returned.
    public static List<RoleItem> createRole(ResultSet RS) {
        List<RoleItem> roleItemList = new ArrayList<>();
        try {
            while (RS.next()) {
                // The grants column holds JSON array text, which Grant turns into a set.
                JSONArray grantsList = new JSONArray(RS.getString("grants"));
                int id = RS.getInt("id");
                String name = RS.getString("name");
                Set<Grant> grants = Grant.createFromJsonArray(grantsList);
                // A NULL user_id gives an empty Optional, while a non-numeric value throws and
                // ends the loop.
                Optional<Integer> userId = Optional.ofNullable(RS.getString("user_id")).map(Integer::parseInt);
                // valueOf needs the exact constant name, such as "ACTIVE"; the lower-case JSON
                // form "active" would throw here.
                Status status = Status.valueOf(RS.getString("status"));
                RoleItem role = new RoleItem(id, name, grants, userId, status);
                roleItemList.add(role);
            }
        } catch (Exception e) {
            Common.logException(e);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
        }
        return roleItemList;
    }

    // Returns true only when the set holds a Grant equal to (fieldName, true).
    public boolean getGrantValue(String fieldName) {
        return grants.contains(new Grant(fieldName, true));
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

    // Unlike the constructors, this stores the given set itself without copying it.
    public void setGrants(Set<Grant> grants) {
        this.grants = grants;
    }

    // The false entry for the name is removed before the true one is added, so the two do not
    // remain side by side.
    public void addGrantValue(String fieldName) {
        this.grants.remove(new Grant(fieldName, false));
        this.grants.add(new Grant(fieldName, true));
    }

    public Optional<Integer> getUserId() {
        return userId;
    }

    public void setUserId(Optional<Integer> userId) {
        this.userId = userId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    // Because equality depends only on the name, "Admin" and "ADMIN" are equal whatever their
    // grants, id or status.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RoleItem roleItem = (RoleItem) o;

        // Сравнивайте только по name
        return name.equalsIgnoreCase(roleItem.name);
    }

    @Override
    public int hashCode() {
        // Hashing the lower-cased name keeps hashCode consistent with the case-insensitive equals.
        return name != null ? name.toLowerCase().hashCode() : 0;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
