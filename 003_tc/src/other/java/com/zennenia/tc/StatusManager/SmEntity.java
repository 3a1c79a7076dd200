/*
 * Models a status entity identified by type and id, with parent reference, name, status and an
 * optional parameter list, plus a list of full-data listeners. A params-free overview copy is
 * built lazily and cached, and equality, hashing and string form are defined over the same fields,
 * with hashing limited to type and id.
 */
package com.zennenia.tc.StatusManager;

import java.util.ArrayList;

public class SmEntity {
    private String type;
    private String id;
    private String parentType;
    private String parentId;
    private String name;
    private SmStatus status;

    private ArrayList<SmParam> params;

    private String key;

    private SmEntity overviewVersion;

    private ArrayList<SmListener> fullDataListeners;

    SmEntity(String type, String id, String parentType, String parentId, String name, SmStatus status, ArrayList<SmParam> params) {
        fullDataListeners = new ArrayList<>();


        this.type = type;
        this.id = id;
        this.parentType = parentType;
        this.parentId = parentId;
        this.name = name;
        this.status = status;
        this.params = params;

        // Derived once, e.g. type "job" and id "7" give "job/7"; no setters exist, so it stays in
        // step with the fields.
        this.key = type + "/" + id;
        this.overviewVersion = null;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getParentType() {
        return parentType;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public SmStatus getStatus() {
        return status;
    }

    public int getParamCount() {
        // A null list counts as zero parameters rather than throwing.
        return params == null ? 0 : params.size();
    }

    public SmParam getParam(int idx) {
        // With null params any index yields null; otherwise the list's own bounds checks apply.
        return params == null ? null : params.get(idx);
    }

    public String getKey() {
        return key;
    }

    public SmEntity getOverviewVersion() {
        if (overviewVersion != null) {
            return overviewVersion;
        }
        // An entity without parameters already is its own overview, so no copy is made or cached.
        if (params == null || params.size() < 1) {
            return this;
        }

        // The copy gets a fresh, empty listener list of its own, not this entity's listeners.
        overviewVersion = new SmEntity(type, id, parentType, parentId, name, status, null);
        return overviewVersion;
    }

    boolean areFullDataListenersAvail() {
        return fullDataListeners.size() > 0;
    }

    void addFullDataListener(SmListener l) {
        fullDataListeners.add(l);
    }

    void delFullDataListener(SmListener l) {
        fullDataListeners.remove(l);
    }

    void setFullDataListenersFrom(SmEntity e) {
        // Shares the very list object, so later adds or removes through either entity are seen by
        // both.
        fullDataListeners = e.fullDataListeners;
    }

    ArrayList<SmListener> getFullDataListeners() {
        // Returns a snapshot, so callers can iterate while listeners are added or removed.
        return new ArrayList<>(fullDataListeners);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SmEntity)) {
            return false;
        }

        SmEntity objImpl = (SmEntity) obj;

        // Null params equal only null params; an empty list is not treated as equal to null.
        if (params == null && objImpl.params != null) {
            return false;
        }
        if (params != null && objImpl.params == null) {
            return false;
        }
        if (params != null && objImpl.params != null && !params.equals(objImpl.params)) {
            return false;
        }

        return  type.equals(objImpl.type) &&
                id.equals(objImpl.id) &&
                parentType.equals(objImpl.parentType) &&
                parentId.equals(objImpl.parentId) &&
                name.equals(objImpl.name) &&
                status == objImpl.status;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal entities always hash alike.
        return type.hashCode() ^ id.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SmEntity[");
        sb.append("type=").append(type);
        sb.append(",id=").append(id);
        sb.append(",parentType=").append(parentType);
        sb.append(",parentId=").append(parentId);
        sb.append(",name=").append(name);
        sb.append(",status=").append(status);

        // Null params omit the section entirely, while an empty list prints as "params=[]".
        if (params != null) {
            sb.append(",params=[");
            for (int i = 0; i < params.size(); i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(params.get(i).toString());
            }
            sb.append("]");
        }

        sb.append("]");

        return sb.toString();
    }
}
