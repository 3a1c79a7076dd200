package com.zennenia.tc.monitoringV3.sqlobjects;

import java.util.List;
import java.util.Objects;

/**
 * Tab of an alarm matrix item (MONITEMALMTABS row); its elements are the alarm line ids
 * (MONITEMALMS rows).
 */
public class AlarmMatrixTab extends AbstractMatrixTab {

    private String name;

    public AlarmMatrixTab(int id, String name, List<Integer> alarms) {
        super(id, alarms);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getAlarms() {
        return getElementIds();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlarmMatrixTab that = (AlarmMatrixTab) o;
        // Equality covers the id, the name and the alarm ids in list order, and hashCode uses the
        // same fields. A tab whose id changes on save therefore also changes its hash.
        return getId() == that.getId() && Objects.equals(name, that.name) && Objects.equals(getAlarms(), that.getAlarms());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, getAlarms());
    }
}
