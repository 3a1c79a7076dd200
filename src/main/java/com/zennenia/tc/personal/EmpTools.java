/*
 * Static lookups and updates for single employees in PERSONAL and related tables: names by ID,
 * side parameters, profile binding, key-to-employee resolution, and default device and rule
 * bindings. Most methods borrow a connection from SqlPool and release it in finally. isEmpBindUser
 * instead opens its own connection to the common database and closes it. Lookups log or swallow
 * failures and return null, 0, false or a partial string. getSideParamValue and
 * setDefaultPermissions let SQLException reach the caller.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.param.personalparam.SideparamHolder;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EmpTools {
    /**
     * Row found for a key: the employee ID, its parent ID and the expiry timestamp read with that
     * row, which is null when the column is NULL.
     */
    public static class EmpKeyInfo {
        public int empId;
        public int parentId;
        public Date expTime;
    }

    public static String getNameEmpById(int id) {
        SqlConnection xSqlConnection = null;
        String str = null;
        try {
            xSqlConnection = SqlPool.alloc();

            // Only available employees match. With no matching row next() returns false, getBytes
            // throws, and the catch returns null.
            ResultSet xSqlRes = xSqlConnection.query("SELECT NAME FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND ID=" + id);
            xSqlRes.next();
            str = Common.bytesToStr(xSqlRes.getBytes("NAME"));

        } catch (Exception e) {
            return str;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return str;

    }

    /**
     * Value of the employee's side parameter paramIdx, read on a pooled connection; the caller
     * handles a failed read.
     */
    public static String getSideParamValue(int empId, int paramIdx) throws SQLException {
        // The connection is allocated before the try, so a failing alloc throws straight to the
        // caller with nothing to release.
        SqlConnection xSqlConnection = SqlPool.alloc();
        try {
            return SideparamHolder.get().getSideparamValue(xSqlConnection, empId, paramIdx);
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * True when a user profile of the common database is already bound to the employee; a failed
     * query is logged and counts as not bound.
     */
    public static boolean isEmpBindUser(int empId) {
        SqlConnection xCommonConnection = null;
        try {
            // A fresh connection to the common database rather than a pooled one, which is why it
            // is closed directly instead of released.
            xCommonConnection = SqlConnectionFactory.createSqlConnection("TC-COMMON");
            ResultSet xSqlRes = xCommonConnection.query("SELECT ID FROM PROFILES WHERE EMP_ID=?", empId);
            return xSqlRes.next();
        } catch (SQLException e) {
            Common.logException(e);
            return false;
        } finally {
            if (xCommonConnection != null) {
                xCommonConnection.close();
            }
        }
    }

    /**
     * Queries at most countOfVisible IDs in the set's iteration order, and joins the
     * available-employee names, sorted by name, with "; ". When the set holds more IDs than
     * countOfVisible, "..." follows the last name. Example: 7 IDs and countOfVisible 5 query five
     * IDs, and the fifth name gets "..." instead of a separator.
     */
    public static String getEmpsNameByIds(Set<Integer> ids, int countOfVisible) {
        SqlConnection xSqlConnection = null;
        StringBuffer strBufNames = new StringBuffer();
        StringBuffer strBufSql = new StringBuffer();
        Iterator<Integer> xIterator = ids.iterator();
        int id;

        // If countOfVisible exceeds the set size, every ID is listed. Otherwise exactly
        // countOfVisible IDs are taken, and none are left out when the two are equal.
        if (countOfVisible > ids.size()) {
            while (xIterator.hasNext()) {
                id = xIterator.next();
                strBufSql.append(id);

                if (xIterator.hasNext()) {
                    strBufSql.append(",");
                }

            }
        } else {
            for (int i = 0; i < countOfVisible; i++) {
                id = xIterator.next();
                strBufSql.append(id);

                if (i != countOfVisible - 1) {
                    strBufSql.append(",");
                }
            }
        }
        try {
            xSqlConnection = SqlPool.alloc();

            String query = "SELECT NAME FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND ID IN (" + strBufSql.toString() + ") ORDER BY NAME";
            ResultSet xSqlRes = xSqlConnection.query(query);

            int i = 0;

            while (xSqlRes.next()) {
                strBufNames.append(Common.bytesToStr(xSqlRes.getBytes("NAME")));
                // Index countOfVisible-1 gets "..." only when the set was cut short; other names
                // get "; " unless i reaches the last index of the whole set.
                if (countOfVisible < ids.size() && i == countOfVisible - 1) {
                    strBufNames.append("...");
                } else if (i != ids.size() - 1) strBufNames.append("; ");
                i++;

            }

        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return strBufNames.toString();
    }

    /**
     * The text key is first turned into key bytes by Common.strToKey.
     */
    public static int getEmpIdByKey(String sKey) {

        return getEmpIdByKey(Common.strToKey(sKey));
    }

    /**
     * 0 means no available employee was found for the key, which also covers a failed lookup.
     */
    public static int getEmpIdByKey(byte[] bKey) {
        EmpKeyInfo info = getEmpKeyInfo(bKey);
        if (info == null) {
            return 0;
        }
        return info.empId;
    }

    /**
     * Checks the employee's own CODEKEY first, then the extra keys in PERSONAL_KEYS, and the first
     * matching row wins. Returns null when neither matches or a query fails.
     */
    public static EmpKeyInfo getEmpKeyInfo(byte[] bKey) {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            ResultSet xSqlRes = xSqlConnection.query("SELECT ID,PARENT_ID,EXPTIME FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND CODEKEY=?", new Object[]{
                    bKey
            });
            if (xSqlRes.next()) {
                EmpKeyInfo r = new EmpKeyInfo();
                r.empId = xSqlRes.getInt("ID");
                r.parentId = xSqlRes.getInt("PARENT_ID");
                r.expTime = xSqlRes.getTimestamp("EXPTIME");
                return r;
            }

            // The WHERE conditions on PERSONAL columns drop key rows whose employee is missing,
            // unavailable or not an employee, even though this is a LEFT JOIN.
            xSqlRes = xSqlConnection.query("SELECT PERSONAL_KEYS.EMP_ID AS RESULT_ID," +
                    "PERSONAL_KEYS.EXPTIME AS RESULT_EXPTIME," +
                    "PERSONAL.PARENT_ID AS RESULT_PARENT_ID " +
                    "FROM PERSONAL_KEYS " +
                    "LEFT JOIN PERSONAL ON PERSONAL_KEYS.EMP_ID=PERSONAL.ID " +
                    "WHERE PERSONAL_KEYS.CODEKEY=? AND PERSONAL.STATUS='AVAILABLE' AND PERSONAL.TYPE='EMP'", new Object[]{
                    bKey
            });

            if (!xSqlRes.next())
                return null;

            EmpKeyInfo r = new EmpKeyInfo();
            r.empId = xSqlRes.getInt("RESULT_ID");
            r.parentId = xSqlRes.getInt("RESULT_PARENT_ID");
            r.expTime = xSqlRes.getTimestamp("RESULT_EXPTIME");
            return r;
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return null;
    }


    /**
     * Replaces the employee's device and rule bindings with defaults. When
     * MISC_INHERITEMPPERMISSIONS is 1, the template is the first other available employee under
     * the same parent, by name. It gives its device bindings and its rules, except rules with
     * POWERIDX up to 12. With no template, devices come from the access-point mask, the rule comes
     * from ID_DEFAULT_RULE, and the parent's APB_ON/APL_ON flags are copied.
     */
    public static void setDefaultPermissions(int empId, int parentId) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            Set<Integer> devs = new HashSet<>();
            Set<Integer> rules = new HashSet<>();
            int itemId = -1;
            if (Globals.get().getInt("MISC_INHERITEMPPERMISSIONS") == 1) {
                SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
                // Row-limit syntax per DBMS, for example "SELECT TOP 1 ID ..." on MSSQL or "...
                // ORDER BY NAME LIMIT 1" on MySQL. An unlisted type gets no limit, but only the
                // first row is read anyway.
                String top = dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL ? "TOP 1 " : "";
                String limit = "";
                if (dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL || dbms == SqlConnection.DbmsType.INTERNAL_MYSQL || dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
                    limit = " LIMIT 1";
                } else if (dbms == SqlConnection.DbmsType.INTERNAL_FIREBIRD) {
                    limit = " ROWS 1 TO 1";
                }
                String query = String.format("SELECT %sID FROM PERSONAL WHERE PARENT_ID=%d AND ID != %d AND TYPE='EMP' AND STATUS='AVAILABLE' ORDER BY NAME%s",
                        top, parentId, empId, limit);

                ResultSet result = connection.query(query);
                if (result.next())
                    itemId = result.getInt("ID");
                result.close();
            }

            if (itemId != -1) {
                devs = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class).getAllBindingsForEmp(itemId);


                // Rules with POWERIDX up to 12 are collected so they are left out of what the
                // template passes on.
                String query = "SELECT ID FROM ACCESSRULES WHERE POWERIDX <= 12 AND STATUS='AVAILABLE'";
                ResultSet result = connection.query(query);

                Set<Integer> excludeRules = new HashSet<>();
                while (result.next()) {
                    excludeRules.add(result.getInt("ID"));
                }
                result.close();

                query = "SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=" + itemId;
                result = connection.query(query);

                while (result.next()) {
                    int iRule = result.getInt("RULE_ID");
                    if (!excludeRules.contains(iRule))
                        rules.add(iRule);
                }
                result.close();
            } else {

                Set<Integer> allDevs = new HashSet<>();
                String query = "SELECT ID FROM DEVICES WHERE TYPE = 'DEVICE'";

                ResultSet result = connection.query(query);
                while (result.next()) {
                    allDevs.add(result.getInt("ID"));
                }
                result.close();

                // Users with an AP restriction and a mask use that mask; everyone else gets a mask
                // with every bit set.
                ApMask xApMask = new ApMask();

                if (ActiveUser.getUser().isApRestriction() && ActiveUser.getUser().getApMask() != null) {
                    xApMask = ActiveUser.getUser().getApMask();
                } else {
                    xApMask.setAll();
                }

                // When MISC_DEFAULTAPACCESSDENY is 1, devs stays empty, and the employee ends with
                // no device bindings.
                if (Globals.get().getInt("MISC_DEFAULTAPACCESSDENY") != 1) {
                    for (Integer iDev : allDevs) {
                        if (xApMask.get(iDev)) {
                            devs.add(iDev);
                        }
                    }
                }

                int iDefaultRule = Globals.get().getInt("ID_DEFAULT_RULE");
                // -1 in ID_DEFAULT_RULE means no default rule is bound.
                if (iDefaultRule != -1) {
                    rules.add(iDefaultRule);
                }

                // Runs only for a positive parentId. Each boolean flag is written back as 1 or 0.
                if (parentId > 0) {

                    query = "SELECT APB_ON, APL_ON FROM PERSONAL WHERE ID=" + parentId;
                    result = connection.query(query);
                    if (result.next()) {
                        int apbOn = result.getBoolean("APB_ON") ? 1 : 0;
                        int aplOn = result.getBoolean("APL_ON") ? 1 : 0;

                        query = "UPDATE PERSONAL SET APB_ON=" + apbOn + ", APL_ON=" + aplOn + " WHERE ID=" + empId;
                        connection.update(query);
                    }
                    result.close();
                }
            }

            String query;
            // Old bindings are deleted before the new ones are created, even when devs is empty,
            // so the result replaces the bindings rather than merging with them.
            RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class).deleteAllDevbindingsForEmployee(empId);
            String saltoExtUserID = null;
            boolean isSaltoEnabled = Globals.get().getInt("SALTO_SHIP_ENABLED") == 1;

            if (isSaltoEnabled) {
                query = "SELECT EXT_USER_ID FROM SALTO_USERS WHERE ID=" + empId;
                ResultSet xSqlRes = connection.query(query);

                if (xSqlRes != null && xSqlRes.next()) {
                    saltoExtUserID = xSqlRes.getString("EXT_USER_ID");
                }

            }
            RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class).createDevbindingsForEmployee(empId, devs);
            // Rule bindings are likewise deleted first, then one INSERT runs per rule.
            query = "DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=" + empId;
            connection.update(query);

            if (rules.size() > 0) {
                // empId is joined into the template once, and %d is filled for each rule by
                // String.format.
                query = "INSERT INTO RULEBINDINGS (PERSONAL_ID, RULE_ID) VALUES (" + empId + ",%d)";
                for (Integer iRule : rules) {
                    connection.update(String.format(query, iRule));
                }
            }

        } finally {
            // The single pooled connection is used for every query above and is released here,
            // whether or not a query threw.
            SqlPool.release(connection);
            connection = null;
        }
    }
}
