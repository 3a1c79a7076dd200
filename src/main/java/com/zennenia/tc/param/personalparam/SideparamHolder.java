/*
 * Keeps an in-memory list of the personal side parameter definitions read from PERSONALSIDEPARAM,
 * and reads and writes each employee's values for them. A value is stored in one of two places.
 * When the SIDEPARAM_SEPTABLE global is not 1 (old mode), parameters with index below 6 live in
 * PERSONAL columns SIDEPARAM0..SIDEPARAM5. All other parameters, and every parameter in new mode,
 * live as rows of SIDEPARAMS keyed by OBJID and PARAM_IDX. Definition edits go through storeToDb,
 * which writes, reloads the list and then notifies ChangeListeners. Value reads pass through
 * fixSideparamValue, which coerces raw strings into the form each parameter type expects.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeListener;

/**
 * Process-wide singleton; the definition list is guarded by synchronizing on the list itself, and
 * listeners by synchronizing on their own list.
 */
public class SideparamHolder
{

    /**
     * Built eagerly, so the constructor's database load runs when the class is first initialised,
     * not on the first get() call.
     */
    static private SideparamHolder instance = new SideparamHolder();

    /**
     * Definitions as loaded, in PARAM_IDX order; replaced wholesale by updateFromDb.
     */
    private final List<SideParam> data = new ArrayList<SideParam>();
    /**
     * Read once at construction, so changing the global later has no effect until the process
     * restarts; every storage branch below checks this together with the index-below-6 rule.
     */
    final private boolean isNewStoreMode = Globals.get().getInt("SIDEPARAM_SEPTABLE") == 1;
    /**
     * Notified after storeToDb; kept separate from data so notification does not need the data
     * lock.
     */
    final private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * Loads definitions immediately; on a database error the list stays empty and the error is
     * only reported.
     */
    private SideparamHolder()
    {
        updateFromDb();
    }

    static public SideparamHolder get()
    {
        return instance;
    }

    public int getParamCount()
    {
        synchronized (data)
        {
            return data.size();
        }
    }

    /**
     * Linear search by PARAM_IDX, which is not the list position; returns null when no definition
     * has that index.
     */
    public SideParam getParamByIdx(int paramIdx)
    {
        synchronized (data)
        {
            for (SideParam s : data)
            {
                if (s.getParamIdx() == paramIdx)
                    return s;
            }
            return null;
        }
    }

    /**
     * Same lookup against a caller-supplied snapshot without locking, used by the batch reader on
     * the list it already copied.
     */
    private SideParam getParamByIdx(int paramIdx, List<SideParam>list)
    {
        for (SideParam s : list)
        {
            if (s.getParamIdx() == paramIdx)
                return s;
        }
        return null;
    }

    /**
     * Returns -1 for a null name or no match; on duplicate names the first one in PARAM_IDX order
     * wins.
     */
    public int getIdxByName(String name)
    {
        if (name == null)
            return -1;

        synchronized (data)
        {
            for (SideParam s : data)
            {
                if (s.getName().equals(name))
                    return s.getParamIdx();
            }
            return -1;
        }
    }

    /**
     * Looks up by display order rather than storage index; returns null when none matches.
     */
    public SideParam getParamByOrderIdx(int orderIdx)
    {
        synchronized (data)
        {
            for (SideParam s : data)
            {
                if (s.getOrderIdx() == orderIdx)
                    return s;
            }
            return null;
        }
    }

    /**
     * Both type and name must match, so a parameter with the right name but another type yields
     * null.
     */
    private SideParam getParamByName(SideParam.Type type, String name)
    {
        synchronized (data)
        {
            for (SideParam s : data)
            {
                if (s.getType() == type && s.getName().equals(name))
                    return s;
            }
            return null;
        }
    }

    /**
     * Runs under the data lock so readers never see a half-updated list. Deletions are applied
     * before stores, which lets a new parameter reuse an index freed in the same call. A failure
     * partway is reported but not rolled back, and the list is reloaded and listeners fired even
     * then.
     */
    public void storeToDb(ArrayList<SideParam> toStore, ArrayList<SideParam> toDelete)
    {
        synchronized (data)
        {
            SqlConnection xSqlConnection = null;
            try
            {
                xSqlConnection = SqlPool.alloc();
                for (SideParam s : toDelete)
                    delImpl(xSqlConnection, s.getParamIdx());
                for (SideParam s : toStore)
                    storeImpl(xSqlConnection, s);
            } catch (Exception x)
            {
                Common.logException(x);
                x.printStackTrace();
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            } finally
            {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
            // Reloads instead of patching the list so new parameters get the PARAM_IDX that
            // storeImpl chose in the database.
            updateFromDb();
            fireChanged();
        }
    }

    public void updateFromDb()
    {
        synchronized (data)
        {
            SqlConnection xSqlConnection = null;
            try
            {
                xSqlConnection = SqlPool.alloc();
                // ORDER BY PARAM_IDX gives data its ordering; the index lookups above do not
                // depend on it, but getAllSideparamValues iterates in this order.
                ResultSet xRes = xSqlConnection.query("SELECT * FROM PERSONALSIDEPARAM ORDER BY PARAM_IDX");
                // The list is cleared only once a result set exists, so a null result leaves the
                // previous definitions in place.
                if (xRes != null)
                {
                    data.clear();
                    while (xRes.next())
                    {
                        data.add(new SideParam(xRes));
                    }
                }
            } catch (Exception x)
            {
                Common.logException(x);
                x.printStackTrace();
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            } finally
            {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }
    }

    /**
     * Copies under the lock and sorts the copy outside it, using SideParam's natural ordering, so
     * callers may change the returned list freely.
     */
    public ArrayList<SideParam> getParamsInOrder()
    {
        ArrayList<SideParam> res;
        synchronized (data)
        {
            res = new ArrayList<SideParam>(data);
        }
        Collections.sort(res);
        return res;
    }

    /**
     * Variable names are one-based. For example, "SIDEPARAM3" gives substring "3" and index 2, so
     * it is supported only if a parameter with PARAM_IDX 2 exists. A bare "SIDEPARAM" or a
     * non-numeric suffix fails parsing and returns false.
     */
    public boolean isVarSupported(String name)
    {
        if (name == null || !name.startsWith("SIDEPARAM"))
            return false;
        try
        {
            int idx = Integer.parseInt(name.substring(9)) - 1;
            return getParamByIdx(idx) != null;
        } catch (Exception x)
        {
            return false;
        }
    }

    public ArrayList<CondVar> getVars()
    {
        ArrayList<CondVar> r = new ArrayList<CondVar>();
        synchronized (data)
        {
            for (SideParam p : data)
            {
                // Produces the same one-based names that isVarSupported parses, with the parameter
                // name as the second CondVar argument.
                r.add(new CondVar("SIDEPARAM" + (p.getParamIdx() + 1), p.getName()));
            }
        }
        return r;
    }

    /**
     * Fails fatally whenever new store mode is on. In old mode it fails only when the caller
     * requires all parameters to be in PERSONAL and more than 6 are defined, since PERSONAL has
     * columns for indices 0 to 5 only.
     */
    public void assertIsNewStoreMode(boolean allParamsInPersonal)
    {
        if (isNewStoreMode)
        {
            Common.fatalErrorNoOwner("ERROR: new store mode");
        } else
        {
            int count = getParamCount();
            if (allParamsInPersonal && count > 6)
            {
                Common.fatalErrorNoOwner("ERROR: old store mode, but params count = " + count);
            }
        }
    }

    /**
     * Duplicates are allowed; a listener added twice is notified twice.
     */
    public void addChangeListener(ChangeListener l)
    {
        synchronized (listeners)
        {
            listeners.add(l);
        }
    }

    public void removeChangeListener(ChangeListener l)
    {
        synchronized (listeners)
        {
            listeners.remove(l);
        }
    }

    /**
     * Iterates over a snapshot so a listener may add or remove listeners during notification
     * without a ConcurrentModificationException; the event passed is null.
     */
    private void fireChanged()
    {
        List<ChangeListener> copy;
        synchronized (listeners)
        {
            copy = new ArrayList<ChangeListener>(listeners);
        }
        for (ChangeListener l : copy)
        {
            l.stateChanged(null);
        }
    }

    /**
     * Inserts the parameter when its index is -1, otherwise updates the existing row. Names, type
     * and enum items are stored as byte arrays via Common.strToBytes.
     */
    private void storeImpl(SqlConnection xSqlConnection, SideParam param) throws SQLException
    {
        int param_idx = param.getParamIdx();
        int order_idx = param.getOrderIdx();
        String name = param.getName();
        SideParam.Type type = param.getType();
        final boolean isEnum = (type == SideParam.Type.ENUM);
        boolean readonly = param.isReadOnly();
        // For a new parameter, picks the smallest unused PARAM_IDX by scanning the sorted indices
        // for the first gap. Example: stored 0,1,3 matches i=0 and i=1, then 2 differs from 3, so
        // 2 is chosen; stored 0,1,2 ends the loop with i=3, giving 3; an empty table gives 0.
        if (param_idx == -1)
        {
            String query = "SELECT PARAM_IDX FROM PERSONALSIDEPARAM ORDER BY PARAM_IDX";
            ResultSet xSqlRes = xSqlConnection.query(query);
            int i = 0;
            while (xSqlRes.next())
            {
                if (i != xSqlRes.getInt("PARAM_IDX"))
                {
                    param_idx = i;
                    break;
                }
                ++i;
            }
            // Still -1 only when no gap was found, so the next index after the last one is taken.
            if (param_idx == -1)
                param_idx = i;

            // Enum items are joined into PARAMS; every other type stores an empty string there.
            query = "INSERT INTO PERSONALSIDEPARAM (PARAM_IDX,ORDER_IDX,NAME,TYPE,PARAMS,READONLY) VALUES (?,?,?,?,?,?)";
            xSqlConnection.update(query,
                    param_idx,
                    order_idx,
                    Common.strToBytes(name),
                    Common.strToBytes(type.name()),
                    Common.strToBytes(isEnum ? param.joinParamsToStr() : ""),
                    readonly ? 1:0);

            // In old mode, indices 0 to 5 live in PERSONAL columns, so no SIDEPARAMS rows are
            // created for them.
            if (!isNewStoreMode && param_idx < 6)
            {
                return;
            }
            // удалить все значения параметра
            query = "DELETE FROM SIDEPARAMS WHERE PARAM_IDX=" + param_idx;
            xSqlConnection.update(query);
            // добавить значение параметра для всех сотрудников
            query = "SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'";
            // Only available employees of type EMP get a row; the VALUE column is left unset.
            ResultSet xRes = xSqlConnection.query(query);
            if (xRes != null)
            {
                query = "INSERT INTO SIDEPARAMS (OBJID, PARAM_IDX) VALUES (?," + param_idx + ")";
                // IDs are collected first and inserted afterwards, so the open result set is not
                // iterated while updates run on the same connection.
                ArrayList<Integer> emps = new ArrayList<Integer>();
                while (xRes.next())
                    emps.add(xRes.getInt("ID"));
                for (Integer objId : emps)
                    xSqlConnection.update(query, objId);
            }
        } else
        {
            // Existing parameters keep their PARAM_IDX; only order, name, type, enum items and the
            // read-only flag change.
            String query = "UPDATE PERSONALSIDEPARAM SET ORDER_IDX=?,NAME=?,TYPE=?,PARAMS=?,READONLY=? WHERE PARAM_IDX=" + param_idx;
            xSqlConnection.update(query,
                    order_idx,
                    Common.strToBytes(name),
                    Common.strToBytes(type.name()),
                    Common.strToBytes(isEnum ? param.joinParamsToStr() : ""),
                    readonly ? 1 : 0);

            // Stored enum values that are no longer among the items are set to NULL. If the item
            // list is empty nothing is cleared here; reads still map such values to an empty
            // string.
            if (isEnum)
            {
                // после сохранения подпараметров "очистить" значения, не входящие в подпараметры
                ArrayList<String> params = param.getParams();
                int size = params.size();
                if (size > 0)
                {
                    // Builds one placeholder per item. For example, items A, B, C give "?,?,?"
                    // with three byte-array values, which String.format inserts into the IN
                    // clause.
                    StringBuilder sb = new StringBuilder();
                    Object values[] = new Object[size];
                    for (int i = 0; i < size; ++i)
                    {
                        if (i > 0)
                            sb.append(",");
                        sb.append("?");
                        values[i] = Common.strToBytes(params.get(i));
                    }
                    // Chooses the PERSONAL column or the SIDEPARAMS rows by the same old-mode,
                    // index-below-6 rule used everywhere else.
                    if (!isNewStoreMode && param_idx < 6)
                        query = "UPDATE PERSONAL SET SIDEPARAM" + param_idx +
                                "=NULL WHERE NOT SIDEPARAM" + param_idx + " IN (%s)";
                    else
                        query = "UPDATE SIDEPARAMS SET VALUE=NULL " +
                                "WHERE PARAM_IDX=" + param_idx + " AND NOT VALUE IN (%s)";
                    xSqlConnection.update(
                            String.format(query, sb.toString()),
                            values
                    );
                }
            }
        }
    }

    /**
     * Removes the definition and blanks its stored values; an index of -1 means the parameter was
     * never stored, so nothing is touched.
     */
    private void delImpl(SqlConnection xSqlConnection, int param_idx) throws SQLException
    {
        if (param_idx == -1)
            return;

            // убрать из таблицы параметров
        String query = "DELETE FROM PERSONALSIDEPARAM WHERE PARAM_IDX=" + param_idx;
        xSqlConnection.update(query);

        // PERSONAL columns cannot be dropped per parameter, so in old mode their values are set to
        // NULL for every employee; SIDEPARAMS rows are deleted outright.
        if (!isNewStoreMode && param_idx < 6)
            query = "UPDATE PERSONAL SET SIDEPARAM" + param_idx + "=NULL";
        else
            // удалить значения параметра
            query = "DELETE FROM SIDEPARAMS WHERE PARAM_IDX=" + param_idx;
        xSqlConnection.update(query);
    }

    // приведение значений у sideparam
    private String fixSideparamValue(String value, SideParam param)
    {
        // Missing value or definition gives an empty string. Otherwise the value is coerced by
        // type, and STRING values and unhandled types pass through unchanged.
        if (value == null || param == null)
            return "";
        // приведение значений к нужному виду
        SideParam.Type type = param.getType();
        if (type == SideParam.Type.STRING)
            return value;

        // BOOL accepts only "1"; anything else, including "true", becomes "0".
        if (type == SideParam.Type.BOOL)
        {
            if (!"1".equals(value))
                value = "0";
        } else if (type == SideParam.Type.TIME_HHMM)
        {
            // An invalid time, where Common.strToTime returns -1, becomes "00:00".
            if (Common.strToTime(value, false, false) == -1)
                value = "00:00";
        } else if (type == SideParam.Type.DATE)
        {
            // A date that Common.strToDateNoTime2 cannot parse becomes an empty string.
            if (Common.strToDateNoTime2(value) == null)
                value = "";
        } else if (type == SideParam.Type.ENUM)
        {
            // An enum value not among the items falls back to the first item, so an empty stored
            // value reads as the default item; with no items it becomes an empty string.
            ArrayList<String> subparams = param.getParams();
            if (subparams.size() > 0)
            {
                boolean isItem = false;
                for (String p : subparams)
                {
                    if (p.equals(value))
                    {
                        isItem = true;
                        break;
                    }
                }
                if (!isItem)
                    value = subparams.get(0);
            } else
                value = "";
        } else if (type == SideParam.Type.REF_TO_DEP)
        {
            // A department reference must parse as a non-negative integer, otherwise it becomes an
            // empty string; for example "12" stays, while "-1" and "abc" are cleared.
            int iVal = -1;
            try
            {
                iVal = Integer.parseInt(value);
            } catch (Exception x)
            {
            }
            if (iVal < 0)
                value = "";
        }
        return value;
    }

    /**
     * Index-based variant; an unknown index yields an empty string rather than null.
     */
    private String fixSideparamValue(String str, int paramIdx)
    {
        SideParam param = getParamByIdx(paramIdx);
        if (param == null)
            return "";
        return fixSideparamValue(str, param);
    }

    /**
     * пересоздаёт для сотрудника пустые записи всех sideparam, хранящихся в SIDEPARAMS
     */
    public void ensureEmpHasParams(SqlConnection xSqlConnection, int empId) throws SQLException
    {
        // Runs only when some parameter can live in SIDEPARAMS. It deletes all of the employee's
        // rows and reinserts one empty row per parameter, so existing values are lost.
        if (isNewStoreMode || getParamCount() > 6)
        {
            // очистить
            xSqlConnection.update("DELETE FROM SIDEPARAMS WHERE OBJID=" + empId);
            // добавить "пустые" записи для всех параметров
            String query = "INSERT INTO SIDEPARAMS (OBJID, PARAM_IDX) VALUES (" + empId + ",%d)";
            for (SideParam param : getParamsInOrder())
            {
                // In old mode, indices 0 to 5 are PERSONAL columns and get no SIDEPARAMS row.
                if (!isNewStoreMode && param.getParamIdx() < 6)
                    continue;
                xSqlConnection.update(String.format(query, param.getParamIdx()));
            }
        }
    }

    /**
     * Same condition as ensureEmpHasParams; in old mode with 6 or fewer parameters there are no
     * SIDEPARAMS rows to remove.
     */
    public void ensureEmpParamsAreDeleted(SqlConnection xSqlConnection, int empId) throws SQLException
    {
        if (isNewStoreMode || getParamCount() > 6)
        {
            // удалить значения параметров для сотрудника
            xSqlConnection.update("DELETE FROM SIDEPARAMS WHERE OBJID=" + empId);
        }
    }

    /**
     * вернуть значения всех sp в порядке следования параметров
     */
    public List<String> getSideparamValuesInOrder(SqlConnection xSqlConnection, int empId) throws SQLException
    {
        // Issues one or more queries per parameter through getSideparamValue;
        // getSideparamValuesInOrderFast returns the same sequence with fewer queries.
        List<String> r = new ArrayList<>();
        for (SideParam param : getParamsInOrder())
            r.add(getSideparamValue(xSqlConnection, empId, param.getParamIdx()));
        return r;
    }

    /**
     * Gathers values for one employee with at most one PERSONAL query and one SIDEPARAMS query,
     * plus one query per issue-time parameter. Results are keyed by SideParam and then emitted in
     * getParamsInOrder order, each passed through fixSideparamValue.
     */
    public List<String> getSideparamValuesInOrderFast(SqlConnection connection, int empId) throws SQLException
    {
        Map<SideParam, String> spToValueMap = new HashMap<>();
        List<SideParam> params = getParamsInOrder();
        List<Integer> oldParamsIdx = new ArrayList<>();
        List<Integer> newParamsIdx = new ArrayList<>();
        // When MISC_SP_ISSUETIME is 1, a parameter whose name matches the localized issue-time
        // label reads PERSONAL.CODEKEYTIME instead of its own storage.
        boolean checkIssueTime = Globals.get().getInt("MISC_SP_ISSUETIME") == 1;
        for (SideParam param : params)
        {
            // If the employee is not found as AVAILABLE, the loop falls through and the parameter
            // is read from normal storage like any other.
            if (checkIssueTime && param.getName().equals(Common.getStr("PersonalParamEditTab.Misc.IssueTime")))
            {
                ResultSet xRes = connection.query("SELECT CODEKEYTIME FROM PERSONAL WHERE ID=" + empId + " AND STATUS='AVAILABLE'");
                if (xRes != null && xRes.next())
                {
                    String value = "";
                    Date date = xRes.getTimestamp("CODEKEYTIME");
                    if (date != null)
                    {
                        if (param.getType() == SideParam.Type.DATE)
                            value = Common.formatDate(date);
                        else
                            value = Common.dateToStrNoSec(date);
                    }
                    xRes.close();
                    spToValueMap.put(param, fixSideparamValue(value, param));
                    continue;
                }
            }
            int paramIdx = param.getParamIdx();
            // Splits indices by storage location so each location needs only one query.
            if (isNewStoreMode || paramIdx >= 6)
                newParamsIdx.add(paramIdx);
            else
                oldParamsIdx.add(paramIdx);
        }

        // Builds a column list such as "SIDEPARAM0,SIDEPARAM2" for old indices 0 and 2; column
        // names use the zero-based index, unlike the one-based variable names.
        if (oldParamsIdx.size() > 0)    // надо взять из PERSONAL
        {
            String s = "";
            List<String>paramNames = new ArrayList<>();
            for (int i = 0; i < oldParamsIdx.size(); ++i)
            {
                if (i > 0 && i < oldParamsIdx.size())
                    s += ",";
                String paramName = "SIDEPARAM" + oldParamsIdx.get(i);
                s += paramName;
                paramNames.add(paramName);
            }
            // If the employee is missing or not AVAILABLE, no values are put and these parameters
            // later read as "".
            ResultSet xRes = connection.query("SELECT " + s + " FROM PERSONAL WHERE ID=" + empId + " AND STATUS='AVAILABLE'");
            if (xRes != null && xRes.next())
                for (int i = 0; i < paramNames.size(); ++i)
                {
                    String paramName = paramNames.get(i);
                    int paramIdx = oldParamsIdx.get(i);
                    String value = Common.bytesToStr(xRes.getBytes(paramName));
                    // Looks up in the local snapshot so the map key is the same SideParam object
                    // iterated at the end.
                    SideParam sp = getParamByIdx(paramIdx, params);
                    spToValueMap.put(sp, value);
                }
        }

        // надо взять из SIDEPARAMS
        if (newParamsIdx.size() > 0)
        {
            // Builds a plain comma-separated index list, for example "6,7", for the IN clause.
            String s = "";
            for (int i = 0; i < newParamsIdx.size(); ++i)
            {
                if (i > 0 && i < newParamsIdx.size())
                    s += ",";
                s += newParamsIdx.get(i);
            }
            // Rows with no match in the snapshot get a null key; that entry is never read back.
            ResultSet xRes = connection.query("SELECT VALUE,PARAM_IDX FROM SIDEPARAMS WHERE OBJID=" + empId + " AND PARAM_IDX IN (" + s + ")");
            if (xRes != null)
                while (xRes.next())
                {
                    String value = Common.bytesToStr(xRes.getBytes("VALUE"));
                    int paramIdx = xRes.getInt("PARAM_IDX");
                    SideParam sp = getParamByIdx(paramIdx, params);
                    spToValueMap.put(sp, value);
                }
        }

        // Parameters with no stored value read as "", then pass through fixSideparamValue, so an
        // enum defaults to its first item and a BOOL to "0".
        List<String>list = new ArrayList<>();
        for (SideParam sp : params)
        {
            String value = spToValueMap.get(sp);
            list.add(fixSideparamValue(value == null ? "" : value, sp));
        }
        return list;
    }

    /**
     * узнать значение sideparam #paramIdx
     */
    public String getSideparamValue(SqlConnection xSqlConnection, int empId, int paramIdx) throws SQLException
    {
        // Default when nothing is found; it still goes through fixSideparamValue, so the caller
        // gets the type's default rather than a raw empty string.
        String res = "";
        // The global is read on every call, unlike the store mode, which is fixed at construction.
        if (Globals.get().getInt("MISC_SP_ISSUETIME") == 1)   // выдача sp из personal.codekeytime
        {
            SideParam sp = getParamByIdx(paramIdx);
            if (sp != null && sp.getName()
                                .equals(Common.getStr("PersonalParamEditTab.Misc.IssueTime")))
            {
                ResultSet xRes = xSqlConnection.query("SELECT CODEKEYTIME FROM PERSONAL WHERE STATUS='AVAILABLE' AND ID=" + empId);
                if (xRes != null && xRes.next())
                {
                    Date date = xRes.getTimestamp("CODEKEYTIME");
                    if (date != null)
                    {
                        if (sp.getType() == SideParam.Type.DATE)
                            res = Common.formatDate(date);
                        else
                            res = Common.dateToStrNoSec(date);
                    }
                    // Returns only when the employee row exists; a null timestamp yields the
                    // type's default value.
                    return fixSideparamValue(res, paramIdx);
                }
            }
        }

        // Both branches accept a missing row and keep the empty default; a NULL column value is
        // left to Common.bytesToStr and then normalised.
        if (!isNewStoreMode && paramIdx < 6)
        {
            String paramName = "SIDEPARAM" + paramIdx;
            ResultSet xRes;
            xRes = xSqlConnection.query("SELECT " + paramName + " FROM PERSONAL WHERE STATUS='AVAILABLE' AND ID=" + empId);
            if (xRes != null && xRes.next())
                res = Common.bytesToStr(xRes.getBytes(paramName));
        } else
        {
            ResultSet xRes;
            xRes = xSqlConnection.query("SELECT VALUE FROM SIDEPARAMS WHERE OBJID=" + empId + " AND PARAM_IDX=" + paramIdx);
            if (xRes != null && xRes.next())
                res = Common.bytesToStr(xRes.getBytes("VALUE"));
        }
        return fixSideparamValue(res, paramIdx);
    }

    /**
     * Returns null when no parameter matches both type and name, unlike the index variant, which
     * returns "".
     */
    public String getSideparamValue(SqlConnection xSqlConnection, int empId, SideParam.Type type, String name) throws SQLException
    {
        SideParam param = getParamByName(type, name);
        return param == null ? null : getSideparamValue(xSqlConnection, empId, param.getParamIdx());
    }

    /**
     * получить значение sideparam paramIdx для всех сотрудников
     */
    public Map<Integer, String> getSideparamValueForAllEmp(SqlConnection xSqlConnection, int paramIdx) throws SQLException
    {
        // An unknown index yields an empty map, not null.
        HashMap<Integer, String> r = new HashMap<Integer, String>();
        SideParam param = getParamByIdx(paramIdx);
        if (param == null)
            return r;
        // In old mode an index below 6 reads its PERSONAL column for all available EMP rows in one
        // query.
        if (!isNewStoreMode && paramIdx < 6)
        {
            // определиться с параметром sideparam для сотрудника
            String paramName = "SIDEPARAM" + paramIdx;
            // собрать значения параметра sideparam _по всем_ сотрудникам
            ResultSet xRes = xSqlConnection.query(
                    "SELECT ID," +
                            paramName +
                            " FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'"
            );
            // Each value is normalised per employee, so NULL columns become the type default.
            while (xRes.next())
            {
                int id = xRes.getInt("ID");
                String value = Common.bytesToStr(xRes.getBytes(paramName));
                value = fixSideparamValue(value, param);
                r.put(id, value);
            }
        } else
        {
            // собрать имеющиеся значения параметра
            ResultSet xRes = xSqlConnection.query(
                    "SELECT OBJID,VALUE FROM SIDEPARAMS WHERE PARAM_IDX=" + paramIdx
            );
            while (xRes.next())
            {
                int id = xRes.getInt("OBJID");
                String value = Common.bytesToStr(xRes.getBytes("VALUE"));
                value =  fixSideparamValue(value, param);
                r.put(id, value);
            }
            // убедиться, что у нас есть записи по всем сотрудникам со значением по умолчанию
            String defaultValue = fixSideparamValue("", param);
            // SIDEPARAMS may hold rows for non-EMP or unavailable objects, which stay in the map;
            // this pass only adds the employees that have no row.
            xRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'");
            while (xRes.next())
            {
                int id = xRes.getInt("ID");
                if (r.get(id) == null)
                    r.put(id, defaultValue);
            }
        }
        return r;
    }

    /**
     * Borrows a pooled connection and returns null on a database error, so callers must tell null
     * apart from an empty map.
     */
    public Map<Integer, String>getSideparamValueForAllEmp(int paramIdx)
    {
        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            return getSideparamValueForAllEmp(xSqlConnection, paramIdx);
        } catch (Exception x)
        {
            Common.logException(x);
            x.printStackTrace();
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        } finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return null;
    }

    /**
     * вернуть все значения sideparam - все сотрудники, все параметры
     */
    public Map<Integer, Map<Integer, String>> getAllSideparamValues()
    {
        // Outer key is employee ID, inner key is PARAM_IDX. The result is built in three passes:
        // PERSONAL columns, SIDEPARAMS rows, then filling and normalising for each available
        // employee. An empty definition list returns an empty map without any query.
        Map<Integer, Map<Integer, String>> r = new HashMap<Integer, Map<Integer, String>>();
        // сколько параметров - столько и значений сидепарамов по сотруднику
        if (data.size() < 1)
            return r;
        boolean queryPersonal = false;    // хранятся ли params в *personal* (старый режим хранения)
        boolean querySideparam = false;    // есть ли сидепарам, для которых он в *sideparams* - для любого режима хранения

        // Only old mode has PERSONAL-held parameters. The column list is built while the split is
        // noted, so no query runs if every parameter is index 6 or above.
        if (!isNewStoreMode)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ID");
            for (SideParam sp : data)
            {
                if (sp.getParamIdx() < 6)   // параметр до сих пор хранится в personal
                {
                    sb.append(",SIDEPARAM").append(sp.getParamIdx());
                    queryPersonal = true;
                } else
                    querySideparam = true;
            }
            if (queryPersonal)
            {
                sb.append(" FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'");
                SqlConnection xSqlConnection = null;
                try
                {
                    xSqlConnection = SqlPool.alloc();
                    ResultSet xRes = xSqlConnection.query(sb.toString());
                    // Creates an inner map for each available EMP row; raw values are stored here
                    // and normalised only in the last pass.
                    while (xRes.next())
                    {
                        Map<Integer, String> empData = new HashMap<Integer, String>();
                        r.put(xRes.getInt("ID"), empData);
                        for (SideParam sp : data)
                            if (sp.getParamIdx() < 6)
                                empData.put(sp.getParamIdx(), Common.bytesToStr(xRes.getBytes("SIDEPARAM" + sp.getParamIdx())));
                    }
                } catch (Exception x)
                {
                    Common.logException(x);
                    x.printStackTrace();
                    Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                    return null;
                } finally
                {
                    SqlPool.release(xSqlConnection);
                    xSqlConnection = null;
                }
            }
        }

        // In new mode every parameter comes from SIDEPARAMS.
        if (isNewStoreMode)
            querySideparam = true;    // заберет все sp
        if (querySideparam)
        {
            Map<Integer, String> currentEmpData = null;
            int currentEmp = -1;
            SqlConnection xSqlConnection = null;
            try
            {
                xSqlConnection = SqlPool.alloc();
                // как только нашли сотрудника - сразу дальше пачку его sp; потом до конца по порядку их запихать в мап
                ResultSet xRes = xSqlConnection.query("SELECT OBJID,PARAM_IDX,VALUE FROM SIDEPARAMS ORDER BY OBJID");
                while (xRes.next())
                {
                    int empId = xRes.getInt("OBJID");
                    int paramIdx = xRes.getInt("PARAM_IDX");
                    String value = Common.bytesToStr(xRes.getBytes("VALUE"));
                    // Rows for indices held in PERSONAL are ignored so they cannot overwrite
                    // column values from the first pass.
                    if (!isNewStoreMode && paramIdx < 6)    // пропустить, если параметр хранится в *personal*
                        continue;
                    // Reuses an inner map created in the PERSONAL pass when the employee already
                    // has one.
                    if (currentEmp != empId)
                    {
                        currentEmpData = r.get(empId);
                        if (currentEmpData == null)
                        {
                            currentEmpData = new HashMap<Integer, String>();
                            r.put(empId, currentEmpData);
                        }
                    }
                    currentEmpData.put(paramIdx, value);
                }
            } catch (Exception x)
            {
                Common.logException(x);
                x.printStackTrace();
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                return null;
            } finally
            {
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        }

        // проверить все имеющиеся значения и привести их к формату
        SqlConnection xSqlConnection = null;
        try
        {
            xSqlConnection = SqlPool.alloc();
            // Employees absent from both sources still get a full inner map here, and values for
            // indices that are no longer defined are left as they are.
            ResultSet xRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'");
            while (xRes.next())
            {
                int empId = xRes.getInt("ID");
                Map<Integer, String> empData = r.get(empId);
                if (empData == null)
                {
                    empData = new HashMap<Integer, String>();
                    r.put(empId, empData);
                }
                for (SideParam sp : data)
                {
                    String value = empData.get(sp.getParamIdx());
                    if (value == null)
                        value = "";
                    // Missing values become "" before normalising, so every defined index has a
                    // non-null, type-correct value for each available employee.
                    empData.put(sp.getParamIdx(), fixSideparamValue(value, sp));
                }
            }
        } catch (Exception x)
        {
            Common.logException(x);
            x.printStackTrace();
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return null;
        } finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return r;
    }

    /**
     * Single-value write; the existing SIDEPARAMS row is deleted before inserting so there is
     * never more than one row per employee and index.
     */
    public void storeSideparamValue(SqlConnection xSqlConnection, int empId, int paramIdx, String value) throws SQLException
    {
        storeSideparamValueImpl(xSqlConnection, empId, paramIdx, value, true);
    }

    /**
     * Writes a full set for one employee, using each list position i as parameter index i. The
     * bulk delete up front clears all SIDEPARAMS rows once, so the per-value delete is skipped.
     */
    public void storeSideparamValues(SqlConnection xSqlConnection, int empId, List<String> values) throws SQLException
    {
        // Same condition as ensureEmpParamsAreDeleted: in old mode with 6 or fewer parameters
        // there are no SIDEPARAMS rows.
        if (isNewStoreMode || getParamCount() > 6)
        {
            // удалить значения параметров для сотрудника
            xSqlConnection.update("DELETE FROM SIDEPARAMS WHERE OBJID=" + empId);
        }
        for (int i = 0; i < values.size(); ++i)
            storeSideparamValueImpl(xSqlConnection, empId, i, values.get(i), false);
    }

    /**
     * Values are written as given; no type normalisation is applied here, only on read.
     */
    private void storeSideparamValueImpl(SqlConnection xSqlConnection, int empId, int paramIdx, String value, boolean bForceDelete)
            throws SQLException
    {
        // Writes only to an AVAILABLE employee; for any other status the update changes no row.
        if (!isNewStoreMode && paramIdx < 6)
        {
            String query = "UPDATE PERSONAL SET SIDEPARAM" + paramIdx + "=? WHERE STATUS='AVAILABLE' AND ID=" + empId;
            xSqlConnection.update(query, Common.strToBytes(value));
        } else
        {
            // When the caller has not already cleared this employee's rows, the old row must be
            // deleted first or the insert adds a second row for the same index.
            if (bForceDelete)
            {
                // удалить это значение из таблицы для этого сотрудника
                xSqlConnection.update("DELETE FROM SIDEPARAMS WHERE OBJID=" + empId + " AND PARAM_IDX=" + paramIdx);
            }
            // сохранить это значение
            String query = "INSERT INTO SIDEPARAMS (OBJID,PARAM_IDX,VALUE) VALUES (" + empId + "," + paramIdx + ",?)";
            xSqlConnection.update(query, Common.strToBytes(value));
        }
    }

}
