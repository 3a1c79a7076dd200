/*
 * Maintains link tables that pair ids from two columns, where each Type names the table, the
 * column used as the key and the column whose values are bound to it. Every write method reads the
 * rows already present, works out the difference against the requested ids, issues INSERT or
 * DELETE statements built by concatenating integer ids, and then notifies the listeners registered
 * for that exact Type. The single-key add, remove and set use separate SqlConnection statements
 * with no transaction. The multi-key add and remove run inside one SyncTransaction, write an audit
 * record per changed pair for EMP_RULES, and commit as their last step. The two get methods only
 * read, either for one key or for the whole table.
 */
package com.zennenia.tc.tools.bindings;

import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.AccessRuleOverviewRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.tools.DbCommonRequests;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public class BindingsHolder {

    /**
     * Registry shared by every write method and keyed by Type, so a change made through RULE_EMPS
     * never reaches listeners added for EMP_RULES, even though both use the same table. It is a
     * plain HashMap of ArrayLists with no locking.
     */
    private final static HashMap<Type, ArrayList<ChangeListener>> changeListeners = new HashMap<>();

    /**
     * Appends without checking for duplicates, so registering the same listener twice makes it
     * fire twice for each change.
     */
    public static void addChangeListener(Type type, ChangeListener changeListener) {
        changeListeners.computeIfAbsent(type, k -> new ArrayList<>()).add(changeListener);
    }

    public interface ChangeListener {
        /**
         * Called once per key after a successful write. add and remove pass an empty set on one
         * side, while set can pass both sets non-empty; the sets passed are the method's own
         * working collections.
         */
        void onChange(int key, Set<Integer> addedIds, Set<Integer> removedIds);
    }

    /**
     * Each constant names a table, the column compared against the key argument and the column
     * returned as values. Flipping key and value reverses the direction of every query built from
     * the constant.
     */
    public enum Type {
        /**
         * RULE_EMPS and EMP_RULES read and write the same table from opposite sides: the first
         * looks up by rule id, the second by personal id.
         */
        RULE_EMPS{
            @Override
            String getTable() {
                return "RULEBINDINGS";
            }

            @Override
            String getKey() {
                return "RULE_ID";
            }

            @Override
            String getValue() {
                return "PERSONAL_ID";
            }
        } ,EMP_RULES {
            @Override
            String getTable() {
                return "RULEBINDINGS";
            }

            @Override
            String getKey() {
                return "PERSONAL_ID";
            }

            @Override
            String getValue() {
                return "RULE_ID";
            }
        }, RULE_DEVS {
            @Override
            String getTable() {
                return "DEVRULEBINDINGS";
            }

            @Override
            String getKey() {
                return "RULE_ID";
            }

            @Override
            String getValue() {
                return "DEV_ID";
            }
        }, RULE_ZONES {
            @Override
            String getTable() {
                return "ZONERULEBINDINGS";
            }

            @Override
            String getKey() {
                return "RULE_ID";
            }

            @Override
            String getValue() {
                return "ZONE_ID";
            }
        }, DEP_RULES {
            @Override
            String getTable() {
                return "DEPRULEBINDINGS";
            }

            @Override
            String getKey() {
                return "DEP_ID";
            }

            @Override
            String getValue() {
                return "RULE_ID";
            }
        };

        /**
         * The returned strings are appended to SQL text unquoted, so each one must be a literal
         * table or column name.
         */
        abstract String getTable();

        abstract String getKey();

        abstract String getValue();
    }

    /**
     * One row of a link table, with firstId taken from the key column and secondId from the value
     * column. equals and hashCode cover both ids, so requested pairs and pairs read from the
     * database can be compared inside sets.
     */
    private static class Binding {
        private final int firstId;
        private final int secondId;

        public Binding(int firstId, int secondId) {
            this.firstId = firstId;
            this.secondId = secondId;
        }

        public int getFirstId() {
            return firstId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Binding binding = (Binding) o;
            return firstId == binding.firstId && secondId == binding.secondId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(firstId, secondId);
        }

        @Override
        public String toString() {
            // The multi-key add writes this text directly inside VALUES (...). Changing its format
            // changes the generated INSERT.
            return firstId + "," + secondId;
        }
    }

    /**
     * Inserts only those values that are not yet bound to key. It returns false without writing
     * when key is not positive, the set is null or empty, or every value already exists. Listeners
     * receive only the values that were actually inserted.
     */
    public static boolean add(Type type, int key, Set<Integer> addSet) throws SQLException {
        //it makes non changeable set to changeable, object secondary safe
        if (key <= 0 || addSet == null || addSet.isEmpty()) {
            return false;
        }
        Set<Integer> localAddSet = new HashSet<>(addSet);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT ").append(type.getValue()).append(" FROM ").append(type.getTable())
                .append(" WHERE ").append(type.getKey()).append(" = ").append(key).append(" AND ")
                .append(type.getValue()).append(" IN (");
        localAddSet.forEach(item -> stringBuilder.append(item).append(", "));
        // Each value is followed by ", ", so the second-to-last character is the final comma.
        // Replacing it closes the list: {3, 5} builds "IN (3, 5, " and becomes "IN (3, 5) ".
        stringBuilder.setCharAt(stringBuilder.length() - 2, ')');
        ResultSet result = SqlConnection.staticQuery(stringBuilder.toString());
        // Values that already exist are removed from the local copy, which leaves exactly the rows
        // that still need inserting.
        while (result.next()) {
            localAddSet.remove(result.getInt(type.getValue()));
        }
        if (localAddSet.isEmpty()) {
            return false;
        }
        stringBuilder.setLength(0);
        stringBuilder.append("INSERT INTO ").append(type.getTable()).
                append(" (").append(type.getKey()).append(",").append(type.getValue()).append(") VALUES ");
        localAddSet.forEach(item -> stringBuilder.append("(")
                .append(key).append(", ").append(item).append("),"));
        // Drops the trailing comma. Key 7 with values {3, 5} gives "VALUES (7, 3),(7, 5)".
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        SqlConnection.staticUpdate(stringBuilder.toString());

        ArrayList<ChangeListener> listeners = changeListeners.get(type);
        if (listeners != null) {
            listeners.forEach(changeListener -> changeListener.onChange(key, localAddSet, new HashSet<>()));
        }
        return true;
    }

    /**
     * Binds every key in keys to every value in addSet and skips pairs that already exist. For
     * example, keys [1, 2] and addSet {5} with row (1,5) present leave only (2,5) to insert. It
     * returns false when nothing is new. All reads, writes and audits go through one transaction,
     * and an early return or exception leaves the block before commit.
     */
    public static boolean add(@NonNull AuditPoint auditPoint, Type type, List<Integer> keys, Set<Integer> addSet) throws SQLException {
        if (keys.isEmpty() || addSet == null || addSet.isEmpty()) {
            return false;
        }
        try (SyncTransaction transaction = new SyncTransaction()) {
            //Here we just make set of all possible bindings
            Set<Binding> newBindings = new HashSet<>();
            keys.forEach(firstId -> addSet.forEach(secondId -> newBindings.add(new Binding(firstId, secondId))));
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder keysQuery = new StringBuilder();
            keys.forEach(key -> keysQuery.append(key).append(","));
            keysQuery.deleteCharAt(keysQuery.length() - 1);
            StringBuilder valuesQuery = new StringBuilder();
            addSet.forEach(item -> valuesQuery.append(item).append(","));
            valuesQuery.deleteCharAt(valuesQuery.length() - 1);
            // Because both IN conditions apply together, the returned rows are exactly the
            // existing members of the keys × addSet product, so removing them from newBindings
            // leaves only the missing pairs.
            stringBuilder.append("SELECT ").append(type.getKey()).append(",").append(type.getValue())
                    .append(" FROM ").append(type.getTable()).append(" WHERE ")
                    .append(type.getKey()).append(" IN (")
                    .append(keysQuery).append(") AND ")
                    .append(type.getValue()).append(" IN (")
                    .append(valuesQuery).append(")");
            try (ResultSet result =
                         transaction.compute(connection -> connection.query(stringBuilder.toString()))) {
                while (result.next()) {
                    //and here we know current bindings, so we remove set of current bindings to get list of new bindings
                    Binding binding = new Binding(result.getInt(type.getKey()), result.getInt(type.getValue()));
                    newBindings.remove(binding);
                }
            }

            if (newBindings.isEmpty()) {
                return false;
            }

            //here we make new string with bindings joined with comma to insert into db
            StringBuilder values = new StringBuilder();
            // Relies on Binding.toString producing "first,second", so each entry becomes
            // "(first,second)".
            newBindings.forEach(item -> values.append("(").append(item).append("),"));
            values.deleteCharAt(values.length() - 1);
            String query = "INSERT INTO " + type.getTable() +
                    " (" + type.getKey() + "," + type.getValue() + ") VALUES " + values;
            transaction.update(query);

            // Audits are written only for EMP_RULES, one per inserted pair. The i-th audit joins
            // empIds[i] with rules[i], so this assumes getAccessRulesOverview returns one overview
            // per requested id, in request order and including repeats.
            if (type == Type.EMP_RULES) {
                List<Integer> empIds = new ArrayList<>();
                List<Integer> ruleIds = new ArrayList<>();

                for (Binding binding : newBindings) {
                    empIds.add(binding.firstId);
                    ruleIds.add(binding.secondId);
                }

                List<AccessRuleOverview> rules = RepositoryProvider.getInstance().getRepository(AccessRuleOverviewRepo.class).getAccessRulesOverview(ruleIds);

                for (int i = 0; i < empIds.size(); i++) {
                    saveEmpRuleAudit(transaction, auditPoint, AuditAction.EMP_RULE_ADD, empIds.get(i), rules.get(i));
                }
            }

            ArrayList<ChangeListener> listeners = changeListeners.get(type);
            if (listeners != null && !listeners.isEmpty()) {
                // Groups the new pairs by key so that each listener call has the same shape as the
                // single-key form. Pairs (1,5), (2,5) and (2,6) produce onChange(1,{5},{}) and
                // onChange(2,{5,6},{}).
                Map<Integer, List<Binding>> addedBindingsMap =
                        newBindings.stream().collect(Collectors.groupingBy(Binding::getFirstId));
                addedBindingsMap.forEach((k, v) -> {
                    Set<Integer> addedElementSet = v.stream().map(item -> item.secondId).collect(Collectors.toSet());
                    listeners.forEach(changeListener -> changeListener.onChange(k, addedElementSet, new HashSet<>()));
                });
            }
            // Listeners and audits have already run by this point. Commit is the final step, so an
            // exception thrown by a listener skips it.
            transaction.commit();
            return true;
        }
    }

    /**
     * Deletes only the values currently bound to key. The requested set is replaced by the values
     * the SELECT returns, so the DELETE, the return value and the listener call all reflect rows
     * that existed. It returns false when none of them exist.
     */
    public static boolean remove(Type type, int key, Set<Integer> removeSet) throws SQLException {
        //it makes non changeable set to changeable, object secondary safe
        if (key <= 0 || removeSet == null || removeSet.isEmpty()) {
            return false;
        }
        Set<Integer> localRemoveSet = new HashSet<>(removeSet);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT ").append(type.getValue()).append(" FROM ").append(type.getTable())
                .append(" WHERE ").append(type.getKey()).append(" = ").append(key).append(" AND ")
                .append(type.getValue()).append(" IN (");
        localRemoveSet.forEach(item -> stringBuilder.append(item).append(", "));
        stringBuilder.setCharAt(stringBuilder.length() - 2, ')');
        ResultSet result = SqlConnection.staticQuery(stringBuilder.toString());
        // The copy is cleared and refilled from the result, turning "requested" into "requested
        // and present".
        localRemoveSet.clear();
        while (result.next()) {
            localRemoveSet.add(result.getInt(type.getValue()));
        }
        if (localRemoveSet.isEmpty()) {
            return false;
        }
        stringBuilder.setLength(0);
        stringBuilder.append("DELETE FROM ").append(type.getTable()).append(" WHERE ").append(type.getKey())
                .append(" = ").append(key).append(" AND ").append(type.getValue()).append(" IN (");
        localRemoveSet.forEach(item -> stringBuilder.append(item).append(", "));
        // Same closing trick as the SELECT: {4, 9} becomes "IN (4, 9) ".
        stringBuilder.setCharAt(stringBuilder.length() - 2, ')');
        SqlConnection.staticUpdate(stringBuilder.toString());

        ArrayList<ChangeListener> listeners = changeListeners.get(type);
        if (listeners != null) {
            listeners.forEach(changeListener -> changeListener.onChange(key, new HashSet<>(), localRemoveSet));
        }
        return true;
    }

    /**
     * Removes the pairs of keys × removeSet that exist, inside one transaction, and returns false
     * if none exist. The pairs read here drive the DELETE, the EMP_RULES audits and the listener
     * calls.
     */
    public static boolean remove(@NonNull AuditPoint auditPoint, Type type, List<Integer> keys, Set<Integer> removeSet) throws SQLException {
        if (keys.isEmpty() || removeSet == null || removeSet.isEmpty()) {
            return false;
        }
        try (SyncTransaction transaction = new SyncTransaction()) {
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder keysQuery = new StringBuilder();
            keys.forEach(key -> keysQuery.append(key).append(","));
            keysQuery.deleteCharAt(keysQuery.length() - 1);
            StringBuilder valuesQuery = new StringBuilder();
            removeSet.forEach(item -> valuesQuery.append(item).append(","));
            valuesQuery.deleteCharAt(valuesQuery.length() - 1);
            stringBuilder.append("SELECT ").append(type.getKey()).append(",").append(type.getValue())
                    .append(" FROM ").append(type.getTable()).append(" WHERE ")
                    .append(type.getKey()).append(" IN (")
                    .append(keysQuery).append(") AND ")
                    .append(type.getValue()).append(" IN (")
                    .append(valuesQuery).append(")");
            Set<Binding> existingBindings =  new HashSet<>();
            try (ResultSet result =
                         transaction.compute(connection -> connection.query(stringBuilder.toString()))) {
                while (result.next()) {
                    Binding binding = new Binding(result.getInt(type.getKey()), result.getInt(type.getValue()));
                    existingBindings.add(binding);
                }
            }

            if (existingBindings.isEmpty()) {
                return false;
            }

            StringBuilder deleteQuery = new StringBuilder();
            StringBuilder firstIdQuery = new StringBuilder();
            existingBindings.forEach(key -> firstIdQuery.append(key.firstId).append(","));
            firstIdQuery.deleteCharAt(firstIdQuery.length() - 1);
            StringBuilder secondIdQuery = new StringBuilder();
            existingBindings.forEach(key -> secondIdQuery.append(key.secondId).append(","));
            secondIdQuery.deleteCharAt(secondIdQuery.length() - 1);

            // Builds the DELETE from the ids seen in the existing pairs. Any row matching both
            // lists lies inside keys × removeSet, so the SELECT already read it, and the rows
            // deleted equal existingBindings. A key with several pairs simply repeats in its IN
            // list.
            deleteQuery.append("DELETE FROM ").append(type.getTable()).
                    append(" WHERE ").append(type.getKey()).append(" IN (").append(firstIdQuery)
                    .append(") AND ").append(type.getValue()).append(" IN (").append(secondIdQuery).append(")");
            transaction.update(deleteQuery.toString());

            // Same audit pairing as in add, using the remove action and the deleted pairs. It
            // relies on the same index alignment between empIds and rules.
            if (type == Type.EMP_RULES) {
                List<Integer> empIds = new ArrayList<>();
                List<Integer> ruleIds = new ArrayList<>();

                for (Binding binding : existingBindings) {
                    empIds.add(binding.firstId);
                    ruleIds.add(binding.secondId);
                }

                List<AccessRuleOverview> rules = RepositoryProvider.getInstance().getRepository(AccessRuleOverviewRepo.class).getAccessRulesOverview(ruleIds);

                for (int i = 0; i < empIds.size(); i++) {
                    saveEmpRuleAudit(transaction, auditPoint, AuditAction.EMP_RULE_REMOVE, empIds.get(i), rules.get(i));
                }
            }

            ArrayList<ChangeListener> listeners = changeListeners.get(type);
            if (listeners != null && !listeners.isEmpty()) {
                // Grouped by key so each listener gets onChange(key, {}, removed values for that
                // key).
                Map<Integer, List<Binding>> addedBindingsMap =
                        existingBindings.stream().collect(Collectors.groupingBy(Binding::getFirstId));
                addedBindingsMap.forEach((k, v) -> {
                    Set<Integer> localRemoveSet = v.stream().map(item -> item.secondId).collect(Collectors.toSet());
                    listeners.forEach(changeListener -> changeListener.onChange(k, new HashSet<>(), localRemoveSet));
                });
            }
            transaction.commit();
            return true;
        }
    }

    /**
     * Builds one audit record: the personal data item is the first object, the rule is the second,
     * the description comes from the action, the rule name and the person's name, and the link
     * points to the person's id. It is written through the caller's transaction so it is committed
     * together with the binding change.
     */
    private static void saveEmpRuleAudit(SyncTransaction transaction, @NonNull AuditPoint point, AuditAction action,
                                         int empId, AccessRuleOverview rule) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.of(rule);
        AuditDescription description = AuditDescription.of(action, rule.getName(), item.name);
        AuditLog auditLog = AuditLog.builder(point, description).firstObject(firstObject)
                .secondObject(secondObject).objLink(item.id).build();
        transaction.audit(auditLog);
    }

    /**
     * Makes the values bound to key equal setSet by inserting the missing ones and deleting the
     * extra ones. An empty setSet removes every binding for key. It returns false when key is not
     * positive or nothing differs. Stored {1, 2} with setSet {2, 3} gives addSet {3} and removeSet
     * {1}.
     */
    public static boolean set(Type type, int key, Set<Integer> setSet) throws SQLException {
        if (key <= 0) {
            return false;
        }

        //we have 3 sets: addSet, removeSet and resultSet, in addSet we will have elements that we need to add
        //in removeSet - items that we are gonna drop out
        //resultSet - items that are currently stored in DB
        final HashSet<Integer> addSet = new HashSet<>();
        final HashSet<Integer> removeSet = new HashSet<>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT ").append(type.getValue()).
                append(" FROM ").append(type.getTable()).append(" WHERE ").
                append(type.getKey()).append(" = ").append(key);
        ResultSet result = SqlConnection.staticQuery(stringBuilder.toString());
        //resultSet is getting values from DB
        final HashSet<Integer> resultSet = new HashSet<>();
        while (result.next()){
            resultSet.add(result.getInt(type.getValue()));
        }
        //items of setSet that are not in DB yet have to be added
        setSet.forEach(value -> {if(!resultSet.contains(value)){addSet.add(value);}});
        //items stored in DB that are not in setSet have to be removed
        resultSet.forEach(value -> {if(!setSet.contains(value)){removeSet.add(value);}});

        if(addSet.isEmpty() && removeSet.isEmpty()){
            return false;
        }

        // The INSERT and DELETE are separate statements with no transaction, and the INSERT runs
        // first, so a failed DELETE leaves the new rows in place.
        if (!addSet.isEmpty()) {
            stringBuilder.setLength(0);
            stringBuilder.append("INSERT INTO ").append(type.getTable()).
                    append(" (").append(type.getKey()).append(",").append(type.getValue()).append(") VALUES ");
            addSet.forEach(item -> stringBuilder.append("(")
                    .append(key).append(", ").append(item).append("),"));
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            SqlConnection.staticUpdate(stringBuilder.toString());
        }

        if (!removeSet.isEmpty()) {
            stringBuilder.setLength(0);
            stringBuilder.append("DELETE FROM ").append(type.getTable()).append(" WHERE ").append(type.getKey())
                    .append(" = ").append(key).append(" AND ").append(type.getValue()).append(" IN (");
            removeSet.forEach(item -> stringBuilder.append(item).append(", "));
            stringBuilder.setCharAt(stringBuilder.length() - 2, ')');
            SqlConnection.staticUpdate(stringBuilder.toString());
        }
        //we need to notify listeners about this binding change
        ArrayList<ChangeListener> listeners = changeListeners.get(type);
        if (listeners != null) {
            listeners.forEach(changeListener -> changeListener.onChange(key, addSet, removeSet));
        }
        return true;
    }

    /**
     * Reads the values bound to one key with a one-column query and returns whatever set
     * DbCommonRequests builds from it.
     */
    public static Set<Integer> get(Type type, int key) throws SQLException {
        return DbCommonRequests.readSetFromDb(
                "SELECT " + type.getValue()
                        + " FROM " + type.getTable()
                        + " WHERE " + type.getKey()
                        + " = " + key);
    }

    /**
     * Reads the whole table with no filter, selecting the key column first and the value column
     * second. DbCommonRequests turns those rows into the returned map.
     */
    public static Map<Integer, Set<Integer>> get(Type type) throws SQLException {
        return DbCommonRequests.readSetsFromDb(
               "SELECT " + type.getKey() + ", " +
                       type.getValue() + " FROM " + type.getTable());
    }
}
