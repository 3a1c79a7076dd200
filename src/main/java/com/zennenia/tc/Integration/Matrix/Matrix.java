package com.zennenia.tc.Integration.Matrix;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personaltab.MainPersonalTree;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Static helpers for the Matrix access-profile bindings stored in MATRIX_ACCESSPROFILES_BINDINGS;
 * never instantiated.
 */
public final class Matrix {

    private Matrix() { }

    /**
     * Removes every binding for every person; failures are only logged, and the pooled connection
     * is always released.
     */
    public static void reset() {
        SqlConnection connection = SqlPool.alloc();
        if (connection == null) {
            Common.log("Failed to reset Matrix. Connection null.");
            return;
        }
        try {
            connection.update("DELETE FROM MATRIX_ACCESSPROFILES_BINDINGS");
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Matrix is on only when the global MATRIX_LOCKS_ENABLED equals exactly 1; any other value
     * counts as off.
     */
    public static boolean isMatrixEnabled() {
        Globals globals = Globals.get();
        return globals.getInt("MATRIX_LOCKS_ENABLED") == 1;
    }

    /**
     * The editor is hidden when the selection contains automatically added items, as well as when
     * Matrix is off.
     */
    public static boolean isMatrixAccessEditorShouldBeDisplayed(MainPersonalTree.SelectionKind selection) {
        return isMatrixEnabled() && !selection.isAutoTypesPresent();
    }

    /**
     * Remove Matrix related DB records when an employee was fired.
     *
     * @param connection  The connection to use for executing DELETE query.
     *
     * @param empIds  Internal employee ID's of fired employees.
     */
    public static void onEmployeeFired(SqlConnection connection, Collection<Integer> empIds) throws SQLException {
        // Builds a parenthesised list, e.g. ids 3 and 7 give "(3,7)". An empty collection gives
        // "()", which is not a valid IN list, so callers pass at least one id.
        final String empIdsStr = empIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        connection.update("DELETE FROM MATRIX_ACCESSPROFILES_BINDINGS WHERE PERSON_ID IN " + empIdsStr);
    }

    /**
     * Go recursively thru passed set of selected personnel IDs and out only those person IDs that belong
     * to employees that were not added automatically.
     *
     * @param connection  DB connection to create queries
     *
     * @param selectedPersonnelIds  Personnel IDs (probably multiselected in the personal structure tree).
     *
     * @param outPersonIds Collection that receives filtered person IDs.
     */
    static void getUserAndGuestIds(SqlConnection connection,
                                   Set<Integer> selectedPersonnelIds,
                                   Collection<Integer> outPersonIds) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(selectedPersonnelIds);
        Objects.requireNonNull(outPersonIds);

        final PersonalDataHolder personalDataHolder = Database.getPersonalDataHolder();

        // Ids with no personal item are skipped rather than failing the whole selection.
        selectedPersonnelIds.stream()
                .map(personalDataHolder::getById)
                .filter(Objects::nonNull)
                .forEach(item -> processPersonalItem(item, personalDataHolder, outPersonIds));
    }

    /**
     * Employees are collected directly; any non-employee node is treated as a group and walked
     * through all its children, so selecting a group yields every non-automatic employee below it.
     */
    private static void processPersonalItem(PersonalDataItem item,
                                            PersonalDataHolder personalDataHolder,
                                            Collection<Integer> outPersonIds) {
        if (item != null) {
            if (item.isEmp()) {
                if (!item.isAuto()) { // Need to skip automatically added items.
                    outPersonIds.add(item.id);
                }
            } else {
                int childCount = personalDataHolder.getChildCount(item);
                IntStream.range(0, childCount)
                        .mapToObj(idx -> personalDataHolder.getChild(item, idx))
                        .forEach(childItem -> processPersonalItem(childItem, personalDataHolder, outPersonIds));
            }
        }
    }

}
