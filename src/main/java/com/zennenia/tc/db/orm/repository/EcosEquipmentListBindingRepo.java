/*
 * Stores links between equipment and equipment lists in ECOS_OBJECT_LIST_BINDING. findAll reads
 * every link, createAll inserts a batch in one multi-row INSERT, and deleteAll removes links one
 * statement at a time.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Integration.Ecos.EquipmentListBinding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class EcosEquipmentListBindingRepo extends Repository {
    @Override
    public Class<?> getType() {
        return EcosEquipmentListBindingRepo.class;
    }

    public List<EquipmentListBinding> findAll() {
        return executeQuery(sqlConnection -> {
            List<EquipmentListBinding> result = new ArrayList<>();
            try (ResultSet resultSet = sqlConnection.query("SELECT OBJECT_ID, OBJECT_LIST_ID FROM ECOS_OBJECT_LIST_BINDING")) {
                while (resultSet.next()) {
                    result.add(new EquipmentListBinding(resultSet));
                }
            }
            return result;
        });
    }

    public void createAll(List<EquipmentListBinding> equipmentListBindings) {
        executeUpdateQuery(sqlConnection -> {
            // An empty list returns early, since the VALUES clause would otherwise be empty. For
            // bindings (list 2, equipment 5) and (2, 6), the loop gives "(2,5),(2,6)," and the
            // last comma is then removed.
            if (equipmentListBindings.isEmpty()) return;
            StringBuilder valuesBuilder = new StringBuilder();
            for (EquipmentListBinding binding : equipmentListBindings) {
                // The list id comes first to match the column order OBJECT_LIST_ID, OBJECT_ID.
                valuesBuilder.append("(").append(binding.equipmentListId()).append(",")
                        .append(binding.equipmentId()).append("),");
            }
            valuesBuilder.deleteCharAt(valuesBuilder.length() - 1);
            sqlConnection.update(
                    "INSERT INTO ECOS_OBJECT_LIST_BINDING (OBJECT_LIST_ID, OBJECT_ID) VALUES " + valuesBuilder
            );
        });
    }

    public void deleteAll(List<EquipmentListBinding> equipmentListBindings) {
        executeUpdateQuery(sqlConnection -> {
            // Runs one parameterized DELETE per binding on the same connection. An empty list runs
            // no statement.
            for (EquipmentListBinding binding : equipmentListBindings) {
                sqlConnection.update(
                        "DELETE FROM ECOS_OBJECT_LIST_BINDING WHERE OBJECT_LIST_ID = ? AND OBJECT_ID = ?", binding.equipmentListId(), binding.equipmentId()
                );
            }
        });
    }
}
