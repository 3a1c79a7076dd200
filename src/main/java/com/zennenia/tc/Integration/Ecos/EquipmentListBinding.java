/*
 * Pairs an equipment id with the id of a list that contains it, read from the OBJECT_ID and
 * OBJECT_LIST_ID columns of a result set row. The equals and hashCode methods compare both ids.
 */
package com.zennenia.tc.Integration.Ecos;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public record EquipmentListBinding(int equipmentId, int equipmentListId) {
    public EquipmentListBinding(ResultSet resultSet) throws SQLException {
        this(resultSet.getInt("OBJECT_ID"),
                resultSet.getInt("OBJECT_LIST_ID"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EquipmentListBinding that = (EquipmentListBinding) o;
        return equipmentId == that.equipmentId
                && equipmentListId == that.equipmentListId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(equipmentId, equipmentListId);
    }
}
