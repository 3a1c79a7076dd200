package com.zennenia.tc.param.operatorrights;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.List;

/**
 * A role model uploaded from a JSON file: {"version": "...", "roles": [ {role}, ... ]}. The version
 * is stored in paramb ROLE_MODEL_VERSION; the roles replace the common roles in the database.
 */
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class RoleModel {
    /**
     * Jackson fills both fields through the setters; either stays null when it is absent from the
     * file.
     */
    private String version;
    private List<RoleItem> roles;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<RoleItem> getRoles() {
        return roles;
    }

    public void setRoles(List<RoleItem> roles) {
        this.roles = roles;
    }
}
