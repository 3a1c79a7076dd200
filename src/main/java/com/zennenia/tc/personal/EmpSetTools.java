/*
 * Static helpers that read the PERSONAL table through pooled connections to grow, shrink, count
 * and format sets of personnel IDs. addParents and removeAllParents work as a pair:
 * EmpsChoosePanel widens a set with parent IDs before handing it to a tree chooser, then strips
 * department IDs from the result. The last four set editors pass a copy of the caller's set to the
 * shared personal data holder together with an action, and that action edits the caller's own set.
 * Every method that runs SQL catches failures, logs them and keeps whatever it had gathered up to
 * that point.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class EmpSetTools {
    /**
     * Result of getSetCounts; any row whose TYPE is not 'EMP' is counted as a department.
     */
    public static class SetCounts {
        public int depCount = 0;
        public int empCount = 0;
    }

    // добавляет в множество ID всех родительских подразделений его элементов
    public static void addParents(Set<Integer> set) {
        // Maps every row's ID to its PARENT_ID. If the query fails partway, the map stays partial
        // or empty, and fewer parents are added.
        Hashtable<Integer, Integer> idToParentId = new Hashtable<>();
        {
            SqlConnection xSqlConnection = null;
            try {
                xSqlConnection = SqlPool.alloc();
                ResultSet xSqlRes = xSqlConnection.query("SELECT ID,PARENT_ID FROM PERSONAL");
                while (xSqlRes.next()) {
                    int id = xSqlRes.getInt("ID");
                    int parentId = xSqlRes.getInt("PARENT_ID");
                    idToParentId.put(id, parentId);
                }
            } catch (Exception xE) {
                Common.logException(xE);
            } finally {
                // Released in finally so the pooled connection goes back even when the query
                // throws.
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }

        // Seeded only with the direct parents of the set's members; an ID missing from the table
        // contributes nothing.
        HashSet<Integer> closeParents = new HashSet<>();
        for (Integer id : set) {
            Integer parentId = idToParentId.get(id);
            if (parentId == null)
                continue;
            closeParents.add(parentId);
        }

        HashSet<Integer> allParents = new HashSet<>();
        for (Integer xId : closeParents) {
            int id = xId;
            // add returns false for an ID already collected, so chains that share ancestors stop
            // early and a cycle cannot loop forever. ID 0 is added but its own parent is never
            // looked up. Example: set {7}, 7→3, 3→0: closeParents is {3}, the loop adds 3, moves
            // to 0, adds 0, then stops, giving {3,0}.
            while (allParents.add(id)) {
                if (id == 0)
                    id = -1;
                else {
                    Integer xParentId = idToParentId.get(id);
                    id = (xParentId == null) ? -1 : xParentId;
                }
                if (id == -1)
                    break;
            }
        }

        // The caller's set is changed in place; nothing is returned.
        set.addAll(allParents);
    }

    // возвращает количество сотрудников и подразделений в множестве id
    public static SetCounts getSetCounts(Set<Integer> set) {
        SetCounts r = new SetCounts();

        // When the ID filter reports it can be optimised, the query is narrowed with an IN list;
        // otherwise the whole table is read.
        IdFilter idFilter = new IdFilter();
        idFilter.setActive(true);
        idFilter.setIdSet(set);

        String query = "SELECT ID,TYPE FROM PERSONAL";
        if (idFilter.canBeOptimized())
            query += " WHERE ID IN (" + idFilter.getWhereList() + ')';

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query(query);
            while (xSqlRes.next()) {
                int id = xSqlRes.getInt("ID");
                // The membership check is needed because the unnarrowed query returns every row of
                // the table.
                if (!set.contains(id))
                    continue;
                // A TYPE other than 'EMP', including null, counts as a department.
                boolean isEmp = "EMP".equals(xSqlRes.getString("TYPE"));
                if (isEmp)
                    ++r.empCount;
                else
                    ++r.depCount;
            }
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return r;
    }

    /**
     * Removes -1, 0 and every ID typed 'DEP' from the given set, then returns that same set. Null
     * or empty input is returned as is. If the query fails, only -1 and 0 are removed.
     */
    public static Set<Integer> removeAllParents(Set<Integer> setId) {
        if (setId == null || setId.isEmpty())
            return setId;

        Set<Integer> remId = new HashSet<>();

        remId.add(-1);
        remId.add(0);

        String query = "SELECT ID FROM PERSONAL WHERE TYPE='DEP'";

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query(query);
            while (xSqlRes.next())
                remId.add(xSqlRes.getInt("ID"));

        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        setId.removeAll(remId);
        return setId;
    }

    /**
     * Each item the holder passes to the action has its ID added to emps.
     */
    public static void addAllChildrenRecursive(Set<Integer> emps) {
        doActionRecursive(emps, xTarget -> emps.add(xTarget.id));
    }

    // удаляет все автомобили
    public static void removeAllCars(Set<Integer> emps) {
        doActionRecursive(emps, xTarget -> {
            // Only items the holder reaches and that report isAuto are removed.
            if (xTarget.isAuto())
                emps.remove(xTarget.id);
        });
    }

    // удаляет всех гостей
    public static void removeAllGuests(Set<Integer> emps) {
        doActionRecursive(emps, new PersonalDataItemAction() {
            @Override
            public void doAction(PersonalDataItem xTarget) {
                if (xTarget.isGuest())
                    emps.remove(xTarget.id);
            }
        });
    }

    // удаляет все подразделения
    public static void removeAllDeps(Set<Integer> emps) {
        doActionRecursive(emps, new PersonalDataItemAction() {
            @Override
            public void doAction(PersonalDataItem xTarget) {
                // Anything not flagged as an employee is removed, not only items typed as
                // departments.
                if (!xTarget.isEmp())
                    emps.remove(xTarget.id);
            }
        });
    }

    /**
     * Null input is ignored. The holder receives a new HashSet copy, so the actions can add to or
     * remove from emps without disturbing the set being walked.
     */
    private static void doActionRecursive(Set<Integer> emps, PersonalDataItemAction xAction) {
        if (emps == null)
            return;
        Database.getPersonalDataHolder().doActionForIdSet(new HashSet<Integer>(emps), xAction);
    }

    /**
     * With a department restriction only employees whose direct parent is an accessible department
     * are returned. An empty accessible set returns no employees.
     */
    public static Set<Integer> getAllEmpIdsWithDepRestriction() {
        Set<Integer> empIds = new HashSet<>();
        StringBuffer sb = new StringBuffer();
        if (ActiveUser.getUser().isDepRestriction()) {
            for (Iterator itr = ActiveUser.getUser().getAccessableDepSet().iterator(); itr.hasNext(); ) {
                sb.append(itr.next());
                if (itr.hasNext()) {
                    sb.append(",");
                }
            }
            if (sb.length() == 0) {
                return empIds;
            }
        }

        String query = "SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'";
        // An unrestricted user leaves sb empty, so the query returns every available employee.
        if (sb.length() != 0) {
            query += " AND PARENT_ID IN (" + sb.toString() + ")";
        }

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            ResultSet xSqlRes = xSqlConnection.query(query);
            while (xSqlRes.next()) {
                empIds.add(xSqlRes.getInt("ID"));
            }
        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
            // On failure the IDs read before the error are returned.
            return empIds;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return empIds;
    }

    /**
     * Sorts the elements and joins them with commas. Example: {5,1,3} gives "1,3,5", and an empty
     * set gives an empty string.
     */
    public static String setToString(Set<Integer> set) {
        Object[] sa = set.toArray();
        Arrays.sort(sa);
        StringBuffer sb = new StringBuffer();

        for (Object x : sa) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(x);
        }

        return sb.toString();
    }
}
