/*
 * Serves system log entries and the metadata needed to read them. At construction it loads three
 * lookup maps in declaration order: field types, then log types, whose field ids are resolved
 * against the field map, then the tree of groups that organises the types. No method in the class
 * reloads these maps. getLogs reads log rows matching a filter and splits each row's JSON data
 * array into values for its log type. getSystemLogTree turns the tree map into a node-to-children
 * map, and haveLogs reports whether the log table holds any row.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.orm.entities.systemlog.SystemLogFieldType;
import com.zennenia.tc.db.orm.entities.systemlog.SystemLogType;
import com.zennenia.tc.db.orm.entities.systemlog.SystemLogTypeTreeNode;
import com.zennenia.tc.hwtab.systemlog.SystemLogData;
import com.zennenia.tc.hwtab.systemlog.dbfilter.DbLogFilter;
import org.json.JSONArray;
import org.json.JSONException;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SystemLogRepo extends Repository {

    /**
     * Field initialisers run top to bottom, so this map must stay declared before
     * systemLogTypeMap. loadLogTypes reads it and would find it still null otherwise.
     */
    private final Map<Integer, SystemLogFieldType> systemLogFieldsMap = loadLogFields();
    private final Map<Integer, SystemLogType> systemLogTypeMap = loadLogTypes();
    /**
     * Keyed by node id, and each node lists the ids of its child groups and of its log types.
     */
    private final Map<Integer, SystemLogTypeTreeNode> systemLogTypeTree = loadLogTypesTree();

    /**
     * Maps each tree node to its children, group nodes first and then log types, each in the order
     * stored in the node. An id with no map entry adds a null child. This happens for a group row
     * whose JSON failed to parse or a type that loadLogTypes left out.
     */
    public Map<Object, Collection<Object>> getSystemLogTree() {
        final Map<Object, Collection<Object>> result = new HashMap<>();
        systemLogTypeTree.forEach((k, v) -> {
            final ArrayList<Object> nodes = new ArrayList<>();
            for (final int group : v.groups) {
                nodes.add(systemLogTypeTree.get(group));
            }
            for (final int type : v.types) {
                nodes.add(systemLogTypeMap.get(type));
            }

            result.put(v, nodes);
        });
        return result;
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<SystemLogFieldType> getSystemLogFields() {
        return systemLogFieldsMap.values();
    }

    public Collection<SystemLogType> getSystemLogTypes() {
        return systemLogTypeMap.values();
    }

    /**
     * Parses GROUPS and TYPES as JSON arrays of integers, so "[2,5]" gives groups {2, 5}. If
     * either array fails to parse, the exception is logged and the whole row is left out of the
     * map.
     */
    private Map<Integer, SystemLogTypeTreeNode> loadLogTypesTree() {
        return executeQuery(sqlConnection -> {
            final Map<Integer, SystemLogTypeTreeNode> result = new HashMap<>();
            final ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, GROUPS, TYPES FROM SYSTEM_LOG_TREE");
            while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                String name = resultSet.getString("NAME");
                // fields holds the ids from the TYPES column and becomes the node's list of log
                // types.
                int[] groups, fields;
                try {
                    final JSONArray groupsJson = new JSONArray(resultSet.getString("GROUPS"));
                    groups = new int[groupsJson.length()];
                    for (int i = 0; i < groupsJson.length(); i++) {
                        groups[i] = groupsJson.getInt(i);
                    }
                    final JSONArray fieldsJson = new JSONArray(resultSet.getString("TYPES"));
                    fields = new int[fieldsJson.length()];
                    for (int i = 0; i < fieldsJson.length(); i++) {
                        fields[i] = fieldsJson.getInt(i);
                    }
                } catch (JSONException e) {
                    Common.logException(e);
                    continue;
                }
                result.put(id, new SystemLogTypeTreeNode(id, name, groups, fields));
            }
            resultSet.close();
            return result;
        });
    }

    private Map<Integer, SystemLogFieldType> loadLogFields() {
        return executeQuery(sqlConnection -> {
            final Map<Integer, SystemLogFieldType> result = new HashMap<>();
            final ResultSet resultSet = sqlConnection.query("SELECT ID, NAME FROM SYSTEM_LOG_FIELDS");
            while (resultSet.next()) {
                int id = resultSet.getInt("ID");
                String name = resultSet.getString("NAME");
                result.put(id, new SystemLogFieldType(id, name));
            }
            resultSet.close();
            return result;
        });
    }

    /**
     * A type is kept only if every id in its FIELDS array names a loaded field. Once one id is
     * unknown, isSupportAllFields stays false, no later ids are added and the type is dropped. For
     * example, FIELDS "[1,7]" with field 7 missing gives no entry for that type.
     */
    private Map<Integer, SystemLogType> loadLogTypes() {
        return executeQuery(sqlConnection -> {
            final Map<Integer, SystemLogType> result = new HashMap<>();
            final ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, FIELDS FROM SYSTEM_LOG_TYPES");
            while (resultSet.next()) {
                final int id = resultSet.getInt("ID");
                final String name = resultSet.getString("NAME");
                final String fields = resultSet.getString("FIELDS");
                ArrayList<SystemLogFieldType> fieldsList = new ArrayList<>();
                try {
                    final JSONArray fieldsJson = new JSONArray(fields);
                    boolean isSupportAllFields = true;
                    for (int i = 0; i < fieldsJson.length(); i++) {
                        final int fieldId = fieldsJson.getInt(i);
                        if (isSupportAllFields && systemLogFieldsMap.containsKey(fieldId)) {
                            fieldsList.add(systemLogFieldsMap.get(fieldId));
                        } else {
                            isSupportAllFields = false;
                        }
                    }

                    if (!isSupportAllFields) {
                        continue;
                    }
                } catch (JSONException e) {
                    Common.logException(e);
                    continue;
                }

                // The field array keeps the order of the JSON array, and getLogs compares each
                // row's data length against its length.
                result.put(id, new SystemLogType(id, name, fieldsList.toArray(new SystemLogFieldType[0])));
            }
            resultSet.close();
            return result;
        });
    }

    public ArrayList<SystemLogData> getLogs(DbLogFilter filter) {
        return executeQuery(sqlConnection -> {
            // Both dates are formatted as text and inlined as literals in BETWEEN, so both ends of
            // the period are included.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String beginDateString = sdf.format(filter.period.beginDateTime.getTime());
            final String endDateString = sdf.format(filter.period.endDateTime.getTime());
            final List<Integer> typeIds = filter.types
                    .stream()
                    .map(type -> type.id)
                    .collect(Collectors.toCollection(LinkedList::new));
            // An empty type filter becomes "IN (-1)" so the SQL stays well-formed and matches only
            // a type stored with id -1. Types 3 and 8 would instead give "(3,8)".
            if (typeIds.isEmpty()) {
                typeIds.add(-1);
            }
            final String types = typeIds.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
            // A SystemLogLimit of zero or less adds no LIMIT clause.
            final int limit = Configuration.get().getValueInt("SystemLogLimit");
            final ArrayList<SystemLogData> result = new ArrayList<>();
            final ResultSet resultSet = sqlConnection.query("SELECT DATETIME, TYPE, DATA FROM SYSTEM_LOGS WHERE TYPE IN " + types
                    + " AND DATETIME BETWEEN '" + beginDateString
                    + "' AND '" + endDateString
                    + "' ORDER BY DATETIME" + (limit > 0 ? " LIMIT " + limit : ""));
            while (resultSet.next()) {
                final SystemLogType type = systemLogTypeMap.get(resultSet.getInt("TYPE"));
                final Date date = resultSet.getTimestamp("DATETIME");
                ArrayList<String> fieldValues = new ArrayList<>();
                try {
                    final String data = resultSet.getString("DATA");
                    final JSONArray fieldsValueJson = new JSONArray(data);
                    // A row whose number of values differs from its type's field count is dropped.
                    if (fieldsValueJson.length() != type.fields.length) {
                        continue;
                    }
                    for (int i = 0; i < fieldsValueJson.length(); i++) {
                        fieldValues.add(fieldsValueJson.getString(i));
                    }
                } catch (JSONException e) {
                    // After a JSON error the row is still added, carrying whatever values were
                    // read before the error.
                    Common.logException(e);
                }

                result.add(new SystemLogData(date, type, fieldValues.toArray(new String[0])));
            }
            resultSet.close();
            return result;
        });
    }

    public boolean haveLogs() {
        return executeQuery(sqlConnection -> {
            // COUNT(*) returns one row, so the false branch below runs only if the query yields
            // none.
            final ResultSet resultSet = sqlConnection.query("SELECT COUNT(*) AS R FROM SYSTEM_LOGS");
            if (resultSet.next()) {
                final int count = resultSet.getInt("R");
                resultSet.close();
                return count > 0;
            }
            resultSet.close();
            return false;
        });
    }

    @Override
    public Class<?> getType() {
        return SystemLogRepo.class;
    }
}
