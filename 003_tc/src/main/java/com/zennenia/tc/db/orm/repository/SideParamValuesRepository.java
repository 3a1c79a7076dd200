package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.fileimport.model.core.entities.SideParamValueEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class SideParamValuesRepository extends Repository {

    /**
     * Builds a single multi-row INSERT with four placeholders per entity. For example, three
     * entities give three "(?, ?, ?, ?)" groups and a 12-element parameter array.
     */
    public void saveAll(SqlConnection connection, List<SideParamValueEntity> sideParamValues) throws SQLException {
        Objects.requireNonNull(sideParamValues);
        StringBuilder stringBuilder = new StringBuilder("INSERT INTO sideparamvalues (TABLE_ID, OBJ_ID, PARAM_IDX, VALUE) VALUES ");
        String paramsString = "(?, ?, ?, ?)";
        Object[] parameters = new Object[sideParamValues.size() * 4];
        int paramIndex = 0;
        for (SideParamValueEntity entity : sideParamValues) {
            // paramIndex is zero only before the first entity, so commas go between the value
            // groups and never lead.
            if (paramIndex > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(paramsString);
            // These four assignments must follow the column order TABLE_ID, OBJ_ID, PARAM_IDX,
            // VALUE in the statement.
            parameters[paramIndex++] = entity.tableId();
            parameters[paramIndex++] = entity.objId();
            parameters[paramIndex++] = entity.paramIdx();
            parameters[paramIndex++] = entity.value();
        }
        connection.update(stringBuilder.toString(), parameters);
    }

    @Override
    public Class<?> getType() {
        return SideParamValuesRepository.class;
    }
}
