/*
 * Writes and reads rows of sideparamvalues, where each value is keyed by a table id, an object id
 * and a parameter index. saveAll inserts a whole list in one multi-row INSERT on a connection the
 * caller passes in. getSideParamValues reads the values of chosen parameter indexes for one table
 * through the static query helper.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.fileimport.model.core.entities.SideParamValueEntity;
import com.zennenia.tc.filter.cache.SideParamValueSearchEntry;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class SideParamValuesRepository extends Repository {

    /**
     * Builds one statement with a "(?, ?, ?, ?)" group per entity and a flat parameter array in
     * the same order. For two entities, the SQL ends in "VALUES (?, ?, ?, ?),(?, ?, ?, ?)" and
     * parameters holds eight values.
     */
    public void saveAll(SqlConnection connection, List<SideParamValueEntity> sideParamValues) throws SQLException {
        Objects.requireNonNull(sideParamValues);
        StringBuilder stringBuilder = new StringBuilder("INSERT INTO sideparamvalues (TABLE_ID, OBJ_ID, PARAM_IDX, VALUE) VALUES ");
        String paramsString = "(?, ?, ?, ?)";
        Object[] parameters = new Object[sideParamValues.size() * 4];
        int paramIndex = 0;
        for (SideParamValueEntity entity : sideParamValues) {
            // paramIndex is 0 only before the first entity, so it also serves as the first-item
            // test for the comma separator.
            if (paramIndex > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(paramsString);
            parameters[paramIndex++] = entity.tableId();
            parameters[paramIndex++] = entity.objId();
            parameters[paramIndex++] = entity.paramIdx();
            parameters[paramIndex++] = entity.value();
        }
        connection.update(stringBuilder.toString(), parameters);
    }

    /**
     * Values of the given side parameters of one table (TABLE_ID), one entry per object and
     * parameter.
     */
    public List<SideParamValueSearchEntry> getSideParamValues(int tableId, List<Integer> paramIdx) throws SQLException {
        List<SideParamValueSearchEntry> result = new ArrayList<>();
        // SqlUtils.toIdString inlines the parameter indexes into the IN clause, while tableId is
        // bound as a parameter. The try-with-resources closes the result set.
        try (ResultSet resultSet = SqlConnection.staticQuery("SELECT OBJ_ID, PARAM_IDX, VALUE FROM sideparamvalues WHERE TABLE_ID=? AND PARAM_IDX IN "
                + SqlUtils.toIdString(paramIdx), tableId)) {
            while (resultSet.next()) {
                result.add(new SideParamValueSearchEntry(resultSet.getInt("OBJ_ID"), resultSet.getInt("PARAM_IDX"), resultSet.getString("VALUE")));
            }
        }
        return result;
    }

    @Override
    public Class<?> getType() {
        return SideParamValuesRepository.class;
    }
}
