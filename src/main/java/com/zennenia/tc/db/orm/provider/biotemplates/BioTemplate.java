/*
 * Biometric template record for one employee that converts to and from JSON, carrying the template
 * bytes as a hex string. Equality and hashing use only id.
 */
package com.zennenia.tc.db.orm.provider.biotemplates;

import com.zennenia.tc.Common;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class BioTemplate {
    public int id;
    public int empId;
    public String type;
    public byte[] template;

    public BioTemplate(int id, int empId, String type, byte[] template) {
        this.id = id;
        this.empId = empId;
        this.type = type;
        this.template = template;
    }

    /**
     * Leaves empId at 0 and type and template null. This is enough for calls that need only the
     * id.
     */
    public BioTemplate(int id) {
        this.id = id;
    }

    public BioTemplate(JSONObject json) throws JSONException {
        // Expects the "template" key to hold a hex string, which is decoded back to bytes.
        this(json.getInt("id"), json.getInt("empId"), json.getString("type"), Common.hexStringToBytes(json.getString("template")));
    }

    @Override
    public String toString() {
        return "BioTemplate{" +
                "id=" + id +
                ", empId=" + empId +
                ", type='" + type + '\'' +
                ", template='" + Common.binToHexRaw(template).substring(0, 10) + "..." + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BioTemplate that = (BioTemplate) o;
        // Two records with the same id are equal even if their other fields differ.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public JSONObject toJson() throws JSONException {

        return new JSONObject()
                .put("id", id)
                .put("empId", empId)
                .put("type", type)
                .put("template", template == null ? null: Common.binToHexRaw(template));
    }
}
