/*
 * Reads the rule ids bound to a DEP_ID in DEPRULEBINDINGS as DepRuleBinding values. The pooled
 * overload borrows a connection and delegates to the connection-taking one. On SQLException it
 * logs the error, shows a database-error dialog and returns an empty set instead of throwing.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.DepRuleBinding;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class DepRuleBindingsRepo extends Repository {

    @Override
    public Class<?> getType() {
        return DepRuleBindingsRepo.class;
    }

    public Set<DepRuleBinding> getByDepId(int depId) {
        final var connection = SqlPool.alloc();
        Set<DepRuleBinding> result = new HashSet<>();

        try {
            // When the query fails, the empty set assigned above is what the caller receives.
            result = getByDepId(connection, depId);
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
        }

        return result;
    }

    public Set<DepRuleBinding> getByDepId(SqlConnection connection, int depId) throws SQLException {
        final var query = """
                SELECT DEP_ID, RULE_ID
                FROM DEPRULEBINDINGS
                WHERE DEP_ID=?
                """;

        final Set<DepRuleBinding> result = new HashSet<>();
        try (ResultSet resultSet = connection.query(query, depId)) {
            while (resultSet.next()) {
                final var ruleId = resultSet.getInt("RULE_ID");
                // DEP_ID is taken from the argument rather than read from the row, because the
                // WHERE clause makes them equal.
                final var binding = new DepRuleBinding(depId, ruleId);
                result.add(binding);
            }
        }

        return result;
    }
}
