/*
 * Keeps event types and a tree of named groups in memory, loaded from the logs database when the
 * repository is built, and answers lookups, tree queries and bit-mask queries from that cache.
 * Each loader opens its own logs connection, skips rows whose JSON lists cannot be parsed, and
 * closes the connection in a finally block. Types are held in a map by id. Tree nodes hold the
 * names of child nodes (groups) and of event types (types), which getTreeModel resolves into a
 * parent-to-children map. After construction, getFilter is the only call that goes back to the
 * database.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.entities.TreeNode;
import org.json.JSONArray;
import org.json.JSONException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class EventsTypeRepo extends Repository {
    /**
     * Event types keyed by id; only loadEventTypes fills this map, and it replaces the whole map.
     */
    HashMap<Integer, EventType> eventTypes;
    /**
     * Flat list of every tree node; the links between nodes exist only as names in each node's
     * groups array.
     */
    ArrayList<TreeNode> eventTree;



    EventsTypeRepo()
    {
        reload();
    }

    private void reload()
    {
        loadEventTypes();
        loadLogTypesTree();
    }

    public EventType getLogTypeById(int id)
    {
        // Returns null when no type has this id.
        return eventTypes.get(id);
    }

    public Optional<EventType> getTypeByName(String name)
    {
        // Scans the types in turn and returns the first whose name matches exactly.
        return eventTypes.values().stream().filter(item -> item.name.equals(name)).findFirst();
    }

    public Map<Object, Collection<Object>> getTreeModel(Set<String> exclusions, String root) {
        Map<Object, Collection<Object>> result = new HashMap<>();
        // Collectors.toMap throws IllegalStateException if two nodes, or two types below, share a
        // name.
        Map<String, TreeNode> nodeMap = eventTree.stream()
                .collect(Collectors.toMap(n -> n.name, n -> n));
        Map<String, EventType> eventTypeByName = eventTypes.values().stream()
                .collect(Collectors.toMap(et -> et.name, et -> et));

        // Starts from the first node named root unless root is excluded; if no node matches, the
        // result stays empty.
        eventTree.stream()
                .filter(node -> node.name.equals(root) && !exclusions.contains(node.name))
                .findFirst()
                .ifPresent(node -> processNode(node, exclusions, result, nodeMap, eventTypeByName));

        return result;
    }

    /**
     * Walks the tree depth-first and processes each child group before adding it to its parent's
     * list, so result gets an entry for each node that has at least one kept child. For example,
     * root All with groups [Access] and types [Login], where Access has types [Door], gives
     * {Access: [Door], All: [Access node, Login]}. A child node with no kept children gets no
     * entry of its own but still appears in its parent's list.
     */
    private void processNode(TreeNode node, Set<String> exclusions, Map<Object, Collection<Object>> result,
                             Map<String, TreeNode> nodeMap, Map<String, EventType> eventTypeByName) {
        if (exclusions.contains(node.name)) return;

        List<Object> children = new ArrayList<>();

        Arrays.stream(node.groups)
                .filter(group -> !exclusions.contains(group))
                .forEach(group -> {
                    // Group names with no matching node, and below, type names with no loaded
                    // type, are dropped without notice.
                    TreeNode childNode = nodeMap.get(group);
                    if (childNode != null && !exclusions.contains(childNode.name)) {
                        processNode(childNode, exclusions, result, nodeMap, eventTypeByName);
                        children.add(childNode);
                    }
                });

        Arrays.stream(node.types)
                .filter(type -> !exclusions.contains(type))
                .forEach(type -> {
                    EventType eventType = eventTypeByName.get(type);
                    if (eventType != null) {
                        children.add(eventType);
                    }
                });

        if (!children.isEmpty()) {
            result.put(node, children);
        }
    }

    private void loadLogTypesTree()
    {
        ArrayList<TreeNode> result = new ArrayList<>();
        SqlConnection sqlConnection = null;
        try
        {
             sqlConnection = SqlConnectionFactory.createSqlConnectionForLogs();
            ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, GROUPS, TYPES FROM EVENT_TREE");
            while(resultSet.next())
            {
                String name = resultSet.getString("NAME");
                String groups[];
                String fields[];
                // A row whose GROUPS or TYPES is not a JSON array of strings is logged and left
                // out, and the remaining rows still load.
                try
                {
                    JSONArray groupsJson = new JSONArray(resultSet.getString("GROUPS"));
                    groups = new String[groupsJson.length()];
                    for(int i = 0; i < groupsJson.length(); i++)
                    {
                        groups[i] = groupsJson.getString(i);
                    }
                    JSONArray fieldsJson = new JSONArray(resultSet.getString("TYPES"));
                    fields = new String[fieldsJson.length()];
                    for(int i = 0; i < fieldsJson.length(); i++)
                    {
                        fields[i] = fieldsJson.getString(i);
                    }
                }
                catch (JSONException e)
                {
                    Common.logException(e);
                    continue;
                }
                result.add(new TreeNode(name, groups, fields));
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
        finally
        {
            if (sqlConnection != null)
            {
                sqlConnection.close();
            }
        }
        // Assigned even after a failure, so the tree holds the rows read before it and is never
        // null once loaded.
        eventTree = result;
    }

    void loadEventTypes()
    {
        eventTypes = new HashMap<>();

        SqlConnection sqlConnection = null;
        try
        {
            sqlConnection = SqlConnectionFactory.createSqlConnectionForLogs();
            ResultSet resultSet = sqlConnection.query("SELECT ID, NAME, FIELDS FROM EVENT_TYPES");
            while(resultSet.next())
            {
                int id = resultSet.getInt("ID");
                String name = resultSet.getString("NAME");
                String fields = resultSet.getString("FIELDS");
                ArrayList<String> fieldsList = new ArrayList<>();
                try
                {
                    JSONArray fieldsJson = new JSONArray(fields);
                    for(int i = 0; i < fieldsJson.length(); i++)
                    {
                        fieldsList.add(fieldsJson.getString(i));
                    }
                    EventType type = new EventType(id, name, fieldsList.toArray(new String[0]));
                    // A later row with the same id replaces the earlier one.
                    eventTypes.put(type.id, type);
                }
                catch (JSONException e)
                {
                    Common.logException(e);
                    continue;
                }
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
        finally
        {
            if (sqlConnection != null)
            {
                sqlConnection.close();
            }
        }

    }

    public ArrayList<EventType> getFilter(String filterKey)
    {
        ArrayList<EventType> result = new ArrayList<>();

        SqlConnection sqlConnection = null;
        try
        {
            sqlConnection = SqlConnectionFactory.createSqlConnectionForLogs();
            // Opens a new logs connection on each call and reads only the first row with this
            // name; if there is no row, the result stays empty.
            ResultSet resultSet = sqlConnection.query("SELECT EVENTS_TYPES FROM EVENTS_FILTER WHERE NAME = ?", filterKey);
            if (resultSet.next())
            {
                String types = resultSet.getString("EVENTS_TYPES");
                JSONArray fieldsJson = new JSONArray(types);
                // Result order follows the names in the stored array; a name with no loaded type
                // adds nothing, and a repeated name adds its type again.
                for (int i = 0; i < fieldsJson.length(); i++)
                {
                    for (EventType value : eventTypes.values()) {
                        if (fieldsJson.getString(i).equals(value.name))
                        {
                            result.add(value);
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
        finally
        {
            if (sqlConnection != null)
            {
                sqlConnection.close();
            }
        }
        return result;
    }

    public ArrayList<EventType> getAllEventsTypes()
    {
        return new ArrayList<>(eventTypes.values());
    }

    public ArrayList<EventType> getEventsTypes(BitSet mask)
    {
        ArrayList<EventType> result = new ArrayList<>();

        eventTypes.forEach((id, eventType) -> {
            // Bit id-1 stands for a type's id, so the type with id 1 uses bit 0.
            if (mask.get(id - 1))
            {
                result.add(eventType);
            }
        });

        return result;
    }

    public BitSet getBitsetMask(Set<EventType> types)
    {
        // 1000 is only the initial size and BitSet grows for larger ids, but an id of 0 or less
        // gives a negative index and set throws IndexOutOfBoundsException. Types with ids 1 and 5
        // set bits 0 and 4, which getEventsTypes maps back to the same two types.
        BitSet mask = new BitSet(1000);

        types.forEach(t -> {
            mask.set(t.id - 1);
        });
        return mask;
    }

    public ArrayList<TreeNode> getEventTree()
    {
        // Returns the cached list itself, so a caller's changes affect later tree queries.
        return eventTree;
    }

    @Override
    public Class<EventsTypeRepo> getType() {
        return EventsTypeRepo.class;
    }
}
