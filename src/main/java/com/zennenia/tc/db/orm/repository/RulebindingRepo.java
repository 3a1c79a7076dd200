/*
 * Reads and writes rows of the RULEBINDINGS table, where each row pairs a PERSONAL_ID with a
 * RULE_ID. The delete and save methods and the two-argument getByRuleId run on a SqlConnection the
 * caller passes in, so a caller can run several of them on one connection. The one-argument
 * getByRuleId gets its connection through the inherited executeQuery and then calls the
 * two-argument version.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.Rulebinding;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class RulebindingRepo extends Repository {

    public void deleteRulebindingByPersonalId(SqlConnection connection, int personalId) throws SQLException {
        final String query = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID = ?";
        connection.update(query, personalId);
    }

    public void deleteRulebindingByPersonalIdAndRuleId(SqlConnection connection, int personalId, int ruleId) throws SQLException {
        final String query = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID = ? AND RULE_ID = ?";
        connection.update(query, personalId, ruleId);
    }

    /**
     * Returns the same object it was given, because the table has no generated key to read back.
     */
    public Rulebinding save(SqlConnection connection, Rulebinding rulebinding) throws SQLException {
        final String query = "INSERT INTO RULEBINDINGS (PERSONAL_ID, RULE_ID) VALUES (?, ?)";
        connection.update(query, rulebinding.getPersonalId(), rulebinding.getRuleId());
        return rulebinding;
    }

    public Set<Rulebinding> getByRuleId(int ruleId) {
        return executeQuery(connection -> getByRuleId(connection, ruleId));
    }

    /**
     * Only PERSONAL_ID is selected because ruleId is already known, and every Rulebinding built
     * here carries that ruleId. When no rows match, the result is an empty set. The
     * try-with-resources closes the ResultSet even if reading a row throws.
     */
    public Set<Rulebinding> getByRuleId(SqlConnection connection, int ruleId) throws SQLException {
        final String query = "SELECT PERSONAL_ID FROM RULEBINDINGS WHERE RULE_ID = ?";
        final Set<Rulebinding> result = new HashSet<>();
        try (final ResultSet resultSet = connection.query(query, ruleId)) {
            while (resultSet.next()) {
                final int personalId = resultSet.getInt("PERSONAL_ID");
                final Rulebinding rulebinding = new Rulebinding(personalId, ruleId);
                result.add(rulebinding);
            }
        }
        return result;
    }

    @Override
    public Class<?> getType() {
        return RulebindingRepo.class;
    }
}
