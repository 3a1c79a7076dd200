/*
 * Keeps an in-memory list of visit places copied from the VISIT_PLACE table and writes changes
 * back to it. getPlaces reloads the list, and the lookups by id, name or route search only that
 * list, so they see what the last getPlaces or setPlaces left there. setPlaces compares the cached
 * list with a new one, runs the inserts, deletes and updates on one pooled connection, and then
 * replaces the cache. createPlace, deletePlace and updatePlace change only the table and leave the
 * cache as it is. Rule ids are stored in AFFECTED_RULES as comma-separated text by the two helpers
 * at the end.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.VisitPlace;
import com.zennenia.tc.tools.Changes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class VisitPlaceRepo extends Repository {

    /**
     * Filled by getPlaces and setPlaces. Callers receive copies of this list, but the VisitPlace
     * objects inside are the same instances.
     */
    private final List<VisitPlace> data = new ArrayList<>();

    public ArrayList<VisitPlace> getPlaces() {
        // Cleared before the query runs, so a failed query leaves the cache empty or partly
        // filled, and that is what gets returned.
        data.clear();
        try {
            ResultSet sqlRes = SqlConnection.staticQuery("SELECT ID, NAME, DESCRIPTION, APPROVAL_ROUTE_ID, AFFECTED_RULES," +
                    " QR_AFTER_APPROVAL, ADD_AUTO_IN_WEB_FORM FROM VISIT_PLACE");
            while (sqlRes.next()) {
                data.add(new VisitPlace(sqlRes.getInt("ID"), sqlRes.getString("NAME"), sqlRes.getString("DESCRIPTION"),
                        sqlRes.getInt("APPROVAL_ROUTE_ID"), fromVarcharIdsToSet(sqlRes.getString("AFFECTED_RULES")),
                        sqlRes.getBoolean("QR_AFTER_APPROVAL"), sqlRes.getBoolean("ADD_AUTO_IN_WEB_FORM")));
            }
        } catch (SQLException e) {
            Common.logException(e);
        }
        return new ArrayList<>(data);
    }

    /**
     * Returns the first cached place with that id, or null, without querying the database.
     */
    public VisitPlace getById(int id) {
        for (VisitPlace place : data) {
            if (place.id == id) {
                return place;
            }
        }
        return null;
    }

    public VisitPlace getByName(String name) {
        for (VisitPlace place : data) {
            if (place.name.equals(name)) {
                return place;
            }
        }
        return null;
    }

    public List<VisitPlace> getByRouteId(int routeId) {
        return data.stream().filter(place -> place.approvalRouteId == routeId).collect(Collectors.toList());
    }

    public void setPlaces(List<VisitPlace> places) {
        // The comparator pairs old and new places by id to split them into places to add, remove
        // and change.
        final Changes<VisitPlace> changes = Changes.getChanges(data, places, (t1, t2) -> Objects.equals(t1.id, t2.id));
        final SqlConnection connection = SqlPool.alloc();
        // IdentityHashMap keys on object identity, so each new place maps to the copy that carries
        // its generated id.
        final Map<VisitPlace, VisitPlace> added = new IdentityHashMap<>();
        try {
            for (VisitPlace place : changes.toAdd) {
                added.put(place, insertPlace(connection, place));
            }
            if (!changes.toRemove.isEmpty()) {
                final String idsString = changes.toRemove
                        .stream()
                        .map(item -> String.valueOf(item.id))
                        .collect(Collectors.joining(",", "(", ")"));
                // All removals go in one DELETE with an inlined id list; ids 4 and 9 give "ID
                // IN(4,9)".
                connection.update("DELETE FROM VISIT_PLACE WHERE ID IN" + idsString);
            }
            if (!changes.toChange.isEmpty()) {
                for (int i = 0; i < changes.toChange.size(); i++) {
                    connection.update("UPDATE VISIT_PLACE SET " +
                                    "NAME=?, DESCRIPTION=?, APPROVAL_ROUTE_ID=?, AFFECTED_RULES=?, " +
                                    "QR_AFTER_APPROVAL=?, ADD_AUTO_IN_WEB_FORM=? WHERE ID=?",
                            changes.toChange.get(i).name, changes.toChange.get(i).description, changes.toChange.get(i).approvalRouteId,
                            fromSetToVarcharIds(changes.toChange.get(i).affectedRules), changes.toChange.get(i).qrAfterApproval,
                            changes.toChange.get(i).addAutoInWebForm, changes.toChange.get(i).id);
                }
            }

        } catch (SQLException e) {
            Common.logException(e);
            // The first failing statement ends the try, so later statements do not run. The error
            // is logged and shown in a dialog, and finally still releases the connection.
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
        } finally {
            SqlPool.release(connection);
        }

        // The cache is replaced even if a statement failed, so it can differ from the database
        // after an error. Newly added places take the id the database generated, where the insert succeeded.
        data.clear();
        for (VisitPlace place : places) {
            // Keeps the order of the given list, replacing each place that was inserted with its
            // copy holding the generated id.
            data.add(added.getOrDefault(place, place));
        }
    }

    public VisitPlace createPlace(VisitPlace place) {
        return executeQuery(sqlConnection -> insertPlace(sqlConnection, place));
    }

    private VisitPlace insertPlace(SqlConnection connection, VisitPlace place) throws SQLException {
        connection.update("INSERT INTO VISIT_PLACE " +
                        "(NAME, DESCRIPTION, APPROVAL_ROUTE_ID, AFFECTED_RULES, QR_AFTER_APPROVAL, ADD_AUTO_IN_WEB_FORM) " +
                        "VALUES (?, ?, ?, ?, ?, ?)", place.name, place.description, place.approvalRouteId,
                fromSetToVarcharIds(place.affectedRules), place.qrAfterApproval, place.addAutoInWebForm);
        return new VisitPlace(connection.queryLastAutoId("VISIT_PLACE"), place.name, place.description, place.approvalRouteId,
                place.affectedRules, place.qrAfterApproval, place.addAutoInWebForm);
    }

    public void deletePlace(VisitPlace place) {
        executeUpdateQuery(sqlConnection -> sqlConnection.update("DELETE FROM VISIT_PLACE WHERE ID = " + place.id));
    }

    public void updatePlace(VisitPlace place) {
        executeUpdateQuery(sqlConnection -> sqlConnection.update("UPDATE VISIT_PLACE SET NAME=?, DESCRIPTION=?, " +
                        "APPROVAL_ROUTE_ID=?, AFFECTED_RULES=?, QR_AFTER_APPROVAL=?, ADD_AUTO_IN_WEB_FORM=? WHERE ID=?",
                place.name, place.description, place.approvalRouteId, fromSetToVarcharIds(place.affectedRules),
                place.qrAfterApproval, place.addAutoInWebForm, place.id));
    }

    @Override
    public Class<?> getType() {
        return VisitPlaceRepo.class;
    }

    /**
     * Collects every standalone run of digits, so "3, 12,7" gives {3, 7, 12}, and other characters
     * are ignored. Null or empty text gives an empty set, and a digit run too long for an int
     * makes parseInt throw.
     */
    Set<Integer> fromVarcharIdsToSet(String sourceString) {
        HashSet<Integer> ids = new HashSet<>();
        if (sourceString == null || sourceString.isEmpty()) {
            return ids;
        }
        Pattern pattern = Pattern.compile("\\b\\d+\\b");
        Matcher matcher = pattern.matcher(sourceString);
        while (matcher.find()) {
            ids.add(Integer.parseInt(matcher.group()));
        }
        return ids;
    }

    /**
     * Joins the ids with ", " and then removes the last separator, so {3, 7} gives "3, 7" in the
     * set's iteration order. An empty set gives an empty string, which fromVarcharIdsToSet reads
     * back as an empty set.
     */
    String fromSetToVarcharIds(Set<Integer> sourceSet) {
        StringBuilder idsArray = new StringBuilder();
        sourceSet.forEach(rule -> idsArray.append(rule).append(", "));
        if (idsArray.length() > 0) {
            idsArray.delete(idsArray.length() - 2, idsArray.length());
        }
        return idsArray.toString();
    }
}
