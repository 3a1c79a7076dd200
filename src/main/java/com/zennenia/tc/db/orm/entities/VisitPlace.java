/*
 * Holds a visit place's id, name, description, approval route id, set of affected rule ids and two
 * Boolean options in final public fields; toString shows only the name.
 */
package com.zennenia.tc.db.orm.entities;

import java.util.Objects;
import java.util.Set;

public class VisitPlace {
    public final Integer id;
    public final String name;
    public final String description;
    public final Integer approvalRouteId;
    public final Set<Integer> affectedRules;
    public final Boolean qrAfterApproval;
    public final Boolean addAutoInWebForm;

    public VisitPlace(Integer id, String name, String description, Integer approvalRouteId, Set<Integer> affectedRules, Boolean qrAfterApproval, Boolean addAutoInWebForm) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.approvalRouteId = approvalRouteId;
        this.affectedRules = affectedRules;
        this.qrAfterApproval = qrAfterApproval;
        this.addAutoInWebForm = addAutoInWebForm;
    }

    @Override
    public String toString(){
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can equal a VisitPlace. name is compared by
        // calling equals on this object's name, so it must be non-null here, while the other
        // fields may be null.
        if (!(o instanceof VisitPlace)) return false;
        VisitPlace that = (VisitPlace) o;
        return Objects.equals(id, that.id) && name.equals(that.name) && Objects.equals(description, that.description) && Objects.equals(approvalRouteId, that.approvalRouteId) && Objects.equals(affectedRules, that.affectedRules) && Objects.equals(qrAfterApproval, that.qrAfterApproval) && Objects.equals(addAutoInWebForm, that.addAutoInWebForm);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal places hash alike;
        // affectedRules contributes its Set hash, the sum of its elements' hashes.
        return Objects.hash(id, name, description, approvalRouteId, affectedRules, qrAfterApproval, addAutoInWebForm);
    }
}
