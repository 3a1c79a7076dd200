/*
 * Reads monitoring view rows from the MONVIEWS table and turns each row into a MonView, either for
 * a given set of IDs, for the whole table, or as a bare name found through a frame. The two list
 * queries alias ID and NAME to VIEW_ID and VIEW_NAME, and each cursor row is passed to the MonView
 * constructor under those labels.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class MonViewsRepository extends Repository {
    @Override
    public Class<?> getType() {
        return MonViewsRepository.class;
    }

    public List<MonView> getByIds(Collection<Integer> ids) throws SQLException {
        // An empty collection returns a new empty list at once, without running any query.
        if (ids.isEmpty()) return new ArrayList<>();

        // Uses the static query helper rather than a pooled connection, and appends the ID list
        // formatted by SqlUtils.toIdString directly into the IN clause.
        ResultSet resultSet = SqlConnection.staticQuery("SELECT ID AS VIEW_ID, NAME AS VIEW_NAME FROM " +
                                                        "" +
                                                        "MONVIEWS WHERE ID IN " + SqlUtils.toIdString(ids));

        List<MonView> monViews = new ArrayList<>();
        while (resultSet.next()) {
            monViews.add(new MonView(resultSet));
        }
        return monViews;
    }

    public List<MonView> getAll() throws SQLException {
        SqlConnection connection = null;
        try {
            String query = "SELECT ID AS VIEW_ID, NAME AS VIEW_NAME FROM MONVIEWS";
            connection = SqlPool.alloc();
            ResultSet resultSet = connection.query(query);

            List<MonView> result = new ArrayList<>();
            while (resultSet.next()) {
                MonView view = new MonView(resultSet);
                result.add(view);
            }
            return result;
        } finally {
            // Runs even when alloc or the query throws, in which case connection may still be null
            // when it is released.
            SqlPool.release(connection);
        }
    }

    /**
     * Resolves the name in one query through a subquery on MONFRAMES, binding frameId as a
     * parameter, and returns empty when no row matches.
     */
    public Optional<String> getNameByFrameId(int frameId) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            ResultSet resultSet = connection.query("SELECT NAME FROM MONVIEWS WHERE ID=(SELECT MONVIEWID FROM " +
                                                   "MONFRAMES WHERE ID=?)", frameId);

            if (resultSet.next()) {
                return Optional.of(resultSet.getString("NAME"));
            }
        } finally {
            // The connection is released before the final empty result is returned, so both return
            // paths free it.
            SqlPool.release(connection);
        }

        return Optional.empty();
    }
}
