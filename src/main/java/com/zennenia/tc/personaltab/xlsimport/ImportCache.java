/*
 * Caches departments and employees read from the PERSONAL and PERSONAL_KEYS tables, so a
 * spreadsheet import can resolve department paths and find employees without a query per row.
 * Employees can be found by department, name and type, or by key bytes. load() must run first: it
 * reads the path delimiter from configuration, refreshes account types, then fills the department
 * list, the employee list and two lookup maps. getDep may insert missing departments into the
 * database and appends them to the cache. addEmp, addKey and deleteAllKeys change only the cache,
 * so callers keep it in step with their own database writes.
 */
package com.zennenia.tc.personaltab.xlsimport;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Person;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.service.PersonalEntityInheritanceService;
import com.zennenia.tc.db.transaction.Transaction;
import com.zennenia.tc.pay.AccTypesDataHolder;
import com.zennenia.tc.pay.PayTools;
import com.zennenia.tc.personaltab.KeyType;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

public class ImportCache {
    /**
     * Cached department row holding its id, its parent id and its name, plus whether the active
     * user may edit it as checked at load time; getDep treats parent 0 as the top level.
     */
    private static class Dep {
        public int id;
        public int parentId;
        public String name;
        public boolean accessableForCurrentUser;

        public Dep(int id, int parentId, String name, boolean accessableForCurrentUser) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.accessableForCurrentUser = accessableForCurrentUser;
        }
    }

    /**
     * Cached employee; whenever primaryKey is set, the same Codekey object is also put into keys,
     * and deleteAllKeys clears both together.
     */
    private static class Emp {
        public int id;
        public int parentId;
        public String name;
        public PersonalDataItem.EmpType empType;
        public Codekey primaryKey;
        public Set<Codekey> keys;
        public Date accessObjectStartTime;
        public Date accessObjectEndTime;
    }

    /**
     * Composite lookup key for empsByParentAndName; id holds the parent department id, not the
     * employee's own id.
     */
    private static class IdNameEmpType {
        public int id;
        public String name;
        public PersonalDataItem.EmpType empType;

        public IdNameEmpType(int id, String name, PersonalDataItem.EmpType empType) {
            this.id = id;
            this.name = name;
            this.empType = empType;
        }

        /**
         * Two keys match only when parent id, name text and employee type all agree; names are
         * compared case-sensitively.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (obj instanceof IdNameEmpType) {
                IdNameEmpType objImpl = (IdNameEmpType) obj;
                return (this.id == objImpl.id &&
                        this.name.equals(objImpl.name) &&
                        this.empType == objImpl.empType);
            } else {
                return false;
            }
        }

        /**
         * Combines the same three fields that equals uses, so equal keys hash alike, as HashMap
         * requires.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + id;
            result = 31 * result + (name == null ? 0 : name.hashCode());
            result = 31 * result + (empType == null ? 0 : empType.hashCode());
            return result;
        }
    }

    /**
     * One key of an employee; the two dates are carried for the lookup methods but take no part in
     * identity.
     */
    private static class Codekey {
        public KeyType keyType;
        public byte[] key;
        public Date startTime;
        public Date codekeyTime;

        public Codekey(KeyType keyType, byte[] key, Date startTime, Date codekeyTime) {
            this.keyType = keyType;
            this.key = key;
            this.startTime = startTime;
            this.codekeyTime = codekeyTime;
        }

        /**
         * Identity is key type plus byte content, compared with Arrays.equals. Two separately read
         * arrays with the same bytes count as one key, and a HashSet keeps the first such entry
         * together with its dates.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (obj instanceof Codekey) {
                Codekey objImpl = (Codekey) obj;
                return (this.keyType == objImpl.keyType &&
                        Arrays.equals(this.key,objImpl.key));
            } else {
                return false;
            }
        }

        /**
         * Uses Arrays.hashCode to stay consistent with the content-based equals; keyType has to be
         * non-null or this throws.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + keyType.hashCode();
            result = 31 * result + Arrays.hashCode(key);
            return result;
        }
    }

    /**
     * Delimiter characters for department paths, ',' until load() replaces it with the configured
     * value; StringTokenizer treats every character in it as a separate delimiter.
     */
    private String depSplitChar = ",";
    /**
     * Account types refreshed by load() and handed to PayTools when default accounts are created.
     */
    private final AccTypesDataHolder accTypesDataHolder = new AccTypesDataHolder();
    private final ArrayList<Dep> deps = new ArrayList<>();
    /**
     * emps keeps load order for the second key pass. empById and empsByParentAndName index the
     * same Emp objects, so a change made through one is seen through the others.
     */
    private final ArrayList<Emp> emps = new ArrayList<>();
    private final Map<Integer, Emp> empById = new HashMap<>();
    private final Map<IdNameEmpType, Emp> empsByParentAndName = new HashMap<>();

    /**
     * Loads all the necessary data entities from the database.
     * @throws SQLException database loading error
     */
    public void load() throws SQLException {
        // The delimiter is fetched before anything else, so later getDep calls split paths by the
        // current configuration.
        depSplitChar = Configuration.get().getValue("Personal.Import.DepsDelimiter");
        accTypesDataHolder.updateFromDb();
        loadDepsFromDb();
        loadEmpsFromDb();
    }

    /**
     * Creates default accounts for new employee
     * @param empId id of the personal tab reference in database
     */
    public void createDefaultAccsForNewEmp(int empId){
        // Relies on the account types cached by load(), so load() is expected to have run first.
        PayTools.createDefaultAccsForNewEmp(empId, accTypesDataHolder);
    }

    /**
     * Rebuilds the department list from AVAILABLE rows only; the edit right is asked of the active
     * user once per row.
     */
    private void loadDepsFromDb() throws SQLException {
        deps.clear();
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            ResultSet resultSet = sqlConnection.query("SELECT ID, PARENT_ID, NAME FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE'");
            while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                int parentId = resultSet.getInt("PARENT_ID");
                String sName = "";
                byte[] b = resultSet.getBytes("NAME");
                // A NULL name becomes an empty string, so such a department can only be matched by
                // an empty path element, which getDep rejects before lookup.
                if (b != null) sName = Common.bytesToStr(b);
                boolean bAccessable = ActiveUser.getUser().canEditPersonalDataItem(id);
                Dep dep = new Dep(id, parentId, sName, bAccessable);
                deps.add(dep);
            }
            resultSet.close();
        } finally {
            // The connection goes back to the pool even when the query throws.
            SqlPool.release(sqlConnection);
        }
    }

    /**
     *
     * @param parentId parent place identifier
     * @param name unique name
     * @return dep from cache
     */
    private Dep searchForDep(int parentId, String name) {
        // Linear scan that returns the first department with this exact parent and name, or null.
        for (Dep dep : deps) {
            if (dep.parentId == parentId && dep.name.equals(name)) {
                return dep;
            }
        }
        return null;
    }

    /**
     * Gets the department from cache by the full path e.g. 'LEVEL1, LEVEL2, LEVEL3'.
     * If department with specified path does not exist then it is created (if rights are granted).
     * @param depStr full department path
     * @param doNotAutoCreate flag indicating whether the creation of the department is required
     * @param progressDialog dialog for writing errors
     * @return department identifier in database
     */
    public int getDep(String depStr, boolean doNotAutoCreate, ProgressDialog progressDialog){
        // An empty or blank path means the top level and returns 0 without logging anything.
        depStr = depStr.trim();
        if (depStr.isEmpty()) return 0;

        // curDep walks down the tree: each path element is looked up under the previous element's
        // id, starting from 0.
        int curDep = 0;
        List<String> depPath = new ArrayList<>();
        // StringTokenizer skips empty tokens between adjacent delimiters, so 'A,,B' yields A and
        // B. The blank check below therefore fires only for whitespace-only elements, as in 'A,
        // ,B'.
        StringTokenizer tokenizer = new StringTokenizer(depStr, depSplitChar);
        while (tokenizer.hasMoreTokens()) {
            depPath.add(tokenizer.nextToken());
        }
        for (String nextDep : depPath) {
            nextDep = nextDep.trim();
            if (nextDep.isEmpty()) {
                progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongDepSyntax") + " " + depStr);
                progressDialog.setCloseAfterCompletion(false);
                return -1; // failure
            }
            // An element whose text equals the localized root title is rejected with -1 and a log
            // line.
            if (nextDep.equals(Common.getStr("PersonalTab.Title.QrRoot"))) {
                progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongDepName") + nextDep);
                progressDialog.setCloseAfterCompletion(false);
                return -1; // failure
            }
            // Names longer than 200 characters are cut to 200 before both lookup and insert, so
            // later rows with the same long name match the cached truncated copy.
            if (nextDep.length() > 200) nextDep = nextDep.substring(0,200);
            Dep dep = searchForDep(curDep, nextDep);
            // With doNotAutoCreate set, a missing element leaves id at -1. The next element is
            // then looked up under parent -1, and the final curDep is returned as is, -1 when the
            // last element is missing.
            int id = -1;
            if (dep != null) id = dep.id;
            if (id == -1 && !doNotAutoCreate) {
                // Automatically create the department that does not exist yet
                if (!ActiveUser.getUser().canEditPersonalDataItem(curDep)) {
                    progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToCreateDepDueToDepRest") + " " + depStr);
                    progressDialog.setCloseAfterCompletion(false);
                    return -1; // failure
                }

                SqlConnection xSqlConnection = null;
                try {
                    xSqlConnection = SqlPool.alloc();
                    // The timestamp is spliced into the SQL text, while the name is passed as a
                    // bound parameter.
                    String sDatetime = Common.formatDatetime(new Date());
                    String sQuery =
                            "INSERT INTO PERSONAL " +
                                    "(PARENT_ID,TYPE,NAME,STATUS,CREATEDTIME, PIN_CODE) " +
                                    "VALUES ( " +
                                    curDep + ", " +
                                    "'DEP'," +
                                    "?, " +
                                    "'AVAILABLE', " +
                                    "'"+	sDatetime+"', " +
                                    "NULL " +
                                    ");";
                    xSqlConnection.update(sQuery, nextDep);
                    // The new row's id is read back on the same connection, right after the
                    // insert.
                    id = xSqlConnection.queryLastAutoId("PERSONAL");

                    Person personDep = new Person(id, curDep);
                    // Adds inheritance bindings for the new department in its own transaction. If
                    // this throws, the catch below returns -1 before the department reaches the
                    // cache.
                    Transaction.startTransaction()
                            .execute(connection -> new PersonalEntityInheritanceService().addBindings(connection, personDep))
                            .commit();

                    // Добавляем в кеш
                    deps.add(new Dep(id, curDep, nextDep, true));
                    // By this point the department is cached as editable, so later rows with the
                    // same path resolve through searchForDep without another insert.
                    UserLog.log(Common.getStr("UserLog.personaltab.xlsimport.depCreated", nextDep));

                } catch (Exception e) {
                    Common.logException(e);
                    progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToCreateDep") + " " + depStr);
                    progressDialog.setCloseAfterCompletion(false);
                    return -1; // failure
                } finally {
                    SqlPool.release(xSqlConnection);
                }
                // If the id read back is still -1 without an exception, the step is reported as
                // failed.
                if (id == -1) {
                    progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToCreateDep") + " " + depStr);
                    progressDialog.setCloseAfterCompletion(false);
                    return -1; // failure
                }
            }
            // The found or created id becomes the parent for the next path element.
            curDep = id;
        }
        return curDep;
    }

    /**
     * Makes two passes over one connection. The first reads employees with their primary key from
     * PERSONAL; the second reads extra keys from PERSONAL_KEYS, one query per employee.
     */
    private void loadEmpsFromDb() throws SQLException {
        emps.clear();
        empById.clear();
        empsByParentAndName.clear();

        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            ResultSet resultSet = sqlConnection.query("SELECT ID,PARENT_ID,NAME,EMP_TYPE,ACCESS_OBJECT_START_TIME,ACCESS_OBJECT_END_TIME,CODEKEY,CODEKEYTIME,KEY_TYPE,START_TIME " +
                    "FROM PERSONAL " +
                    "WHERE TYPE='EMP' " +
                    "AND STATUS='AVAILABLE'");
            while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                int parentId = resultSet.getInt("PARENT_ID");
                String name = Common.bytesToStr(resultSet.getBytes("NAME"));
                PersonalDataItem.EmpType empType = PersonalDataItem.EmpType.fromString(Common.bytesToStr(resultSet.getBytes("EMP_TYPE")));
                // When fromString yields null, the employee is cached as type EMP, so lookups by
                // EMP also find such rows.
                if (empType == null) empType = PersonalDataItem.EmpType.EMP;
                Date accessObjectStartTime = resultSet.getTimestamp("ACCESS_OBJECT_START_TIME");
                Date accessObjectEndTime = resultSet.getTimestamp("ACCESS_OBJECT_END_TIME");
                byte[] key = resultSet.getBytes("CODEKEY");
                // Enum valueOf throws on a NULL or unknown KEY_TYPE, which aborts the whole load;
                // the finally block still releases the connection.
                KeyType keyType = KeyType.valueOf(resultSet.getString("KEY_TYPE"));
                Date startTime = resultSet.getDate("START_TIME");
                Date codekeyTime = resultSet.getDate("CODEKEYTIME");

                // Добавляем в кеш сотрудника и его основной ключ
                Emp emp = new Emp();
                emp.id = id;
                emp.parentId = parentId;
                emp.name = name;
                emp.empType = empType;
                emp.keys = new HashSet<>();
                emp.accessObjectStartTime = accessObjectStartTime;
                emp.accessObjectEndTime = accessObjectEndTime;
                emps.add(emp);
                empById.put(id, emp);
                // A later row with the same parent, name and type overwrites the earlier one in
                // this map only. Name lookups then return the last row read, while empById still
                // holds both employees.
                empsByParentAndName.put(new IdNameEmpType(parentId, name, empType), emp);

                // Only a key that passes isKeyCorrect becomes the primary key; otherwise the
                // employee starts with an empty key set.
                if (Common.isKeyCorrect(key)) {
                    Codekey codekey = new Codekey(keyType, key, startTime, codekeyTime);
                    emp.primaryKey = codekey;
                    emp.keys.add(codekey);
                }
            }
            resultSet.close();

            // Получаем и добавляем в кеш дополнительные ключи
            for (Emp emp : emps) {
                // An extra key equal to the primary one (same type and bytes) is absorbed by the
                // HashSet, so keys.size() counts distinct keys.
                resultSet = sqlConnection.query("SELECT CODEKEY,CODEKEYTIME,KEY_TYPE,START_TIME FROM PERSONAL_KEYS WHERE EMP_ID=?", emp.id);
                while (resultSet.next()) {
                    byte[] key = resultSet.getBytes("CODEKEY");
                    KeyType keyType = KeyType.valueOf(resultSet.getString("KEY_TYPE"));
                    Date startTime = resultSet.getDate("START_TIME");
                    Date codekeyTime = resultSet.getDate("CODEKEYTIME");
                    if (Common.isKeyCorrect(key)) {
                        Codekey codekey = new Codekey(keyType, key, startTime, codekeyTime);
                        emp.keys.add(codekey);
                    }
                }
                resultSet.close();
            }
        } finally {
            SqlPool.release(sqlConnection);
        }
    }

    /**
     * Checks whether the cached employee with the given characteristics has a primary key
     * @param depId department identifier
     * @param name name of employee
     * @param empType type of the reference element
     * @return true if the employee is found and has a primary key, otherwise false
     */
    public boolean isPrimaryKeyExist(int depId, String name, PersonalDataItem.EmpType empType) {
        // Matches on the exact parent id, name and type, so an employee cached under another type
        // does not count.
        Emp emp = empsByParentAndName.get(new IdNameEmpType(depId, name, empType));
        return emp != null && emp.primaryKey != null;
    }

    /**
     * Returns -1 when no cached employee has this parent, name and type.
     */
    public int findEmp(int depId, String name, PersonalDataItem.EmpType empType) {
        Emp emp = empsByParentAndName.get(new IdNameEmpType(depId, name, empType));
        return (emp == null) ? -1 : emp.id;
    }

    /**
     * Scans every key of every employee by byte content, ignoring key type. If several employees
     * hold the same bytes, findAny over the map's values returns one of them in no defined order.
     */
    public int findEmp(byte[] key) {
        return empById.values().stream()
                .filter(emp -> emp.keys.stream()
                        .map(codekey -> codekey.key)
                        .anyMatch(keyBytes -> Arrays.equals(keyBytes, key)))
                .findAny()
                .map(emp -> emp.id)
                .orElse(-1);
    }

    /**
     * The id must be in the cache, or this throws NullPointerException. Employees registered
     * through addEmp report null here.
     */
    public Date findAccessObjectStartTime(int empId) {
        Emp emp = empById.get(empId);

        return emp.accessObjectStartTime;
    }

    /**
     * Same precondition as findAccessObjectStartTime, and likewise null for employees added
     * through addEmp.
     */
    public Date findAccessObjectEndTime(int empId) {
        Emp emp = empById.get(empId);

        return emp.accessObjectEndTime;
    }

    /**
     * Matches by bytes alone; if the same bytes are stored under two key types, either type may
     * come back.
     */
    public KeyType findKeyType(int empId, byte[] key) {
        Emp emp = empById.get(empId);
        if (emp == null) return null;

        return emp.keys.stream()
                .filter(codekey -> Arrays.equals(codekey.key, key))
                .map(codekey -> codekey.keyType)
                .findAny()
                .orElse(null);
    }

    /**
     * Null start dates are skipped, so a same-bytes key of another type that has a date can supply
     * it; returns null when none does.
     */
    public Date findStartTime(int empId, byte[] key) {
        Emp emp = empById.get(empId);
        if (emp == null) return null;

        return emp.keys.stream()
                .filter(codekey -> Arrays.equals(codekey.key, key))
                .map(codekey -> codekey.startTime)
                .filter(Objects::nonNull)
                .findAny()
                .orElse(null);
    }

    /**
     * Same matching as findStartTime, but for the key time: the first non-null date among keys
     * with these bytes, else null.
     */
    public Date findCodeKeyTime(int empId, byte[] key) {
        Emp emp = empById.get(empId);
        if (emp == null) return null;

        return emp.keys.stream()
                .filter(codekey -> Arrays.equals(codekey.key, key))
                .map(codekey -> codekey.codekeyTime)
                .filter(Objects::nonNull)
                .findAny()
                .orElse(null);
    }

    /**
     * Returns 0 both for an unknown id and for an employee without keys.
     */
    public int getKeysCount(int empId) {
        Emp emp = empById.get(empId);
        return (emp == null) ? 0 : emp.keys.size();
    }

    /**
     * Counts employees with at least one key passing isKeyCorrect. Every insert path checks
     * isKeyCorrect, so this equals the number of employees with a non-empty key set.
     */
    public long getEmpsWithKeysCount() {
        return empById.values().stream()
                .filter(emp -> emp.keys.stream()
                        .map(codekey -> codekey.key)
                        .anyMatch(Common::isKeyCorrect))
                .count();
    }

    /**
     * Registers an employee created during the import in all three collections. The access object
     * times stay null, and an incorrect key leaves the employee without keys.
     */
    public void addEmp(int id, int parentId, String name, PersonalDataItem.EmpType empType, KeyType keyType, byte[] key, Date startTime, Date codekeyTime) {
        Emp emp = new Emp();
        emp.id = id;
        emp.parentId = parentId;
        emp.name = name;
        emp.empType = empType;
        emp.keys = new HashSet<>();
        emps.add(emp);
        empById.put(id, emp);
        empsByParentAndName.put(new IdNameEmpType(parentId, name, empType), emp);

        if (Common.isKeyCorrect(key)) {
            Codekey codekey = new Codekey(keyType, key, startTime, codekeyTime);
            emp.keys.add(codekey);
            emp.primaryKey = codekey;
        }
    }

    /**
     * An unknown id is reported through fatalErrorNoOwner and then ignored. Otherwise the employee
     * has no keys until addKey is called again.
     */
    public void deleteAllKeys(int empId) {
        Emp emp = empById.get(empId);
        if (emp == null) {
            Common.fatalErrorNoOwner("assert: emp==null in deleteAllKeys");
            return;
        }
        emp.keys.clear();
        emp.primaryKey = null;
    }

    public void addKey(int empId, KeyType newKeyType, byte[] newKey, boolean asPrimary, Date newStartTime, Date newCodekeyTime) {
        Emp emp = empById.get(empId);
        if (emp == null) {
            Common.fatalErrorNoOwner("assert: emp==null in addKey");
            return;
        }
        if (emp.keys == null) {
            emp.keys = new HashSet<>();
        }

        // An incorrect key is dropped silently even when asPrimary is set, so the previous primary
        // key stays in place.
        if (!Common.isKeyCorrect(newKey)) return;

        Codekey codekey = new Codekey(newKeyType, newKey, newStartTime, newCodekeyTime);
        // If an equal key (same type and bytes) is already present, the set keeps the old entry
        // and its dates, while asPrimary still points primaryKey at the new object.
        emp.keys.add(codekey);

        if (asPrimary) {
            emp.primaryKey = codekey;
        }
    }

    /**
     * Builds a probe Codekey; equality ignores dates, so only type and bytes must match. Returns
     * false when no primary key is set.
     */
    public boolean isKeyPrimary(int empId, KeyType keyType, byte[] key, Date startTime, Date codekeyTime) {
        Emp emp = empById.get(empId);
        if (emp == null) return false;

        Codekey codekey = new Codekey(keyType, key, startTime, codekeyTime);
        return Objects.equals(emp.primaryKey, codekey);
    }

    /**
     * Checks by type alone, counting any stored key of that type, whether primary or extra.
     */
    public boolean isKeyExistByType(int empId, KeyType keyType) {
        Emp emp = empById.get(empId);
        if (emp == null) return false;

        return emp.keys.stream()
                .anyMatch(key -> key.keyType == keyType);
    }
}
