/*
 * Panel with one button that lets the user pick, for each log field, which values to keep, drawing
 * the choices from the log records held in memory. The selection is a set of FieldValue pairs of
 * field type and value. getData groups these pairs into a map from field type to value set, and
 * setData does the reverse. The chooser tree is rebuilt on each click from the repository's field
 * list and the values found in the logs. When nothing is selected yet, every value found is added
 * to the selection. After a choice, the notifier listeners are told.
 */
package com.zennenia.tc.hwtab.systemlog.localfilter;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.systemlog.SystemLogFieldType;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SystemLogRepo;
import com.zennenia.tc.hwtab.systemlog.SystemLogData;
import com.zennenia.tc.tools.editor.DataEditor;
import com.zennenia.tc.tools.editor.ObjectsChooser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

public class LocalFilterPanel extends JPanel implements DataEditor<HashMap<SystemLogFieldType, Set<String>>> {

    /**
     * Held by reference, so records the owner adds later appear the next time the tree is built.
     */
    private final Collection<SystemLogData> logs;
    private final JButton filterButton = new JButton(Common.getStr("SystemLog.LocalFilterButton"));
    private final Set<FieldValue> currentSelection = new HashSet<>();

    public LocalFilterPanel(Collection<SystemLogData> logsDataCollection) {
        this.logs = logsDataCollection;
        this.setLayout(new GridBagLayout());
        filterButton.addActionListener((e) -> onFilterValuesClick());
        this.add(filterButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    private Map<Object, Collection<Object>> getSystemValuesTree() {
        Map<Object, HashSet<Object>> resultSet = new HashMap<>();
        Collection<SystemLogFieldType> fieldTypes = RepositoryProvider.getInstance().getRepository(SystemLogRepo.class).getSystemLogFields();
        fieldTypes.forEach((v) -> resultSet.put(v, new HashSet<>()));
        // Read once before the loop; checking inside the loop would stop after the first added
        // value and leave the rest unselected.
        boolean selectedIsEmpty = currentSelection.isEmpty();
        logs.forEach((item) -> {
            // item.data is read at the same index as item.type.fields, so each record needs at
            // least as many data entries as its type has fields. Every field must also be in the
            // repository's field list, otherwise resultSet.get returns null.
            for (int i = 0; i < item.type.fields.length; i++) {
                FieldValue fieldValue = new FieldValue(item.type.fields[i], item.data[i]);
                resultSet.get(item.type.fields[i]).add(fieldValue);
                if (selectedIsEmpty) {
                    currentSelection.add(fieldValue);
                }
            }
        });
        Map<Object, Collection<Object>> resultList = new HashMap<>();
        // Values are sorted by toString, which is the bare value string, so the order is lexical:
        // "10" comes before "9".
        resultSet.forEach((k, v) -> resultList.put(k, Arrays.stream(v.toArray()).sorted(Comparator.comparing(Object::toString)).collect(Collectors.toList())));
        return resultList;
    }

    private void onFilterValuesClick() {
        // The chooser gets a copy, so currentSelection is replaced only by the clear and addAll
        // below.
        ArrayList<FieldValue> newSelection = new ArrayList<>(ObjectsChooser.execute(Common.getStr("SystemLogFieldsTree.Title"), getSystemValuesTree(), new HashSet(currentSelection)));
        currentSelection.clear();
        currentSelection.addAll(newSelection);
        notifyNotifierListeners();
    }

    /**
     * Once cleared, the next tree build selects every value found in the logs again.
     */
    public void clearSelection() {
        currentSelection.clear();
    }

    @Override
    public void setData(HashMap<SystemLogFieldType, Set<String>> data) {
        currentSelection.clear();
        // Each field and value pair becomes one FieldValue; repeated pairs collapse into one entry
        // because of equals and hashCode.
        data.forEach((k, v) -> v.forEach(e -> currentSelection.add(new FieldValue(k, e))));
    }

    /**
     * Pair of a field type and one of its values, equal when both parts are equal; toString gives
     * only the value, which is the sort key in getSystemValuesTree.
     */
    private static class FieldValue {
        public final SystemLogFieldType type;
        public final String value;

        public FieldValue(SystemLogFieldType type, String value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FieldValue that = (FieldValue) o;
            return type.equals(that.type) && value.equals(that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @Override
    public HashMap<SystemLogFieldType, Set<String>> getData() {
        HashMap<SystemLogFieldType, Set<String>> notify = new HashMap<>();
        // Field types with no selected value are absent from the result rather than mapped to an
        // empty set.
        currentSelection.forEach(k -> notify.computeIfAbsent(k.type, e -> new HashSet<>()).add(k.value));
        return notify;
    }
}
