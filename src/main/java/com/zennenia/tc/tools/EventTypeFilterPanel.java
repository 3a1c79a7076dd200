/*
 * Shows a read-only summary of the event types chosen for a report, with a "..." button that opens
 * a chooser to change the choice. The selectable set is built from the repository's event tree:
 * every type reachable from the root node through child groups, minus those named in exclusions.
 * An excluded group name removes its whole subtree, and an excluded type name removes only that
 * type. The mask starts as the full selectable set. The button, setMask and the constructor all
 * refresh the label, but only the button notifies Notifier listeners.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.entities.TreeNode;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel with control, which allow choose event types to view in the report
 */
public class EventTypeFilterPanel extends JPanel implements Notifier {
    private final JTextField label;
    private final EventsTypeRepo repo;
    /**
     * Current choice. The chooser or setMask replaces it as a whole, and getMask returns this same
     * set.
     */
    private Set<EventType> mask;
    private Set<String> exclusions;
    private String root;

    public EventTypeFilterPanel(boolean isWithLabel, Set<String> exclusions, String root) {
        setLayout(new BorderLayout());

        repo = RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class);
        label = new JTextField();

        label.setEditable(false);
        label.setPreferredSize(new Dimension(170, 20));

        if (isWithLabel) {
            JLabel labelEventTypes = new JLabel(" " + Common.getStr("ReportsTab.Param.AllEventsPanel.Title") + ": ");
            add(labelEventTypes, BorderLayout.WEST);
            add(label, BorderLayout.CENTER);
        } else {
            add(label, BorderLayout.WEST);
        }

        JButton button = new JButton("...");
        button.setPreferredSize(new Dimension(30, 20));
        add(button, BorderLayout.EAST);

        button.addActionListener((xEvent) -> {
            onButtonClicked();
        });

        // Both must be assigned before getEventTypes runs below, because it reads them. exclusions
        // must not be null, since isEmpty is called on it.
        this.exclusions = exclusions;
        this.root = root;

        // Starting with every selectable type makes the label show the "all types" text.
        mask = new HashSet<>();
        mask.addAll(getEventTypes());

        updateLabelText();
    }

    /**
     * Each call reads the tree and the full type list from the repository again. Collectors.toMap
     * throws IllegalStateException if two tree nodes share a name.
     */
    public Collection<EventType> getEventTypes() {
        List<TreeNode> tree = repo.getEventTree();

        Map<String, TreeNode> nodeMap = tree.stream()
                .collect(Collectors.toMap(n -> n.name, n -> n));

        if (exclusions.isEmpty()) {
            return getSubtreeEventTypes(nodeMap);
        }

        Set<String> rootSubtreeNodes = new HashSet<>();
        Set<String> rootSubtreeTypes = new HashSet<>();
        // Collects the node names and type names under root, so exclusions naming anything outside
        // that subtree have no effect.
        collectSubtreeData(root, nodeMap, rootSubtreeNodes, rootSubtreeTypes);

        Set<String> typesToExclude = new HashSet<>();
        exclusions.forEach(excluded -> {
            // Node names are checked first. Example: root holds group A with types t1 and t2, and
            // A has subgroup B with t3. Excluding "A" drops t1, t2 and t3, while excluding "t3"
            // drops only t3.
            if (rootSubtreeNodes.contains(excluded)) {
                collectExcludedTypes(excluded, nodeMap, typesToExclude);
            } else if (rootSubtreeTypes.contains(excluded)) {
                typesToExclude.add(excluded);
            }
        });

        Collection<EventType> eventTypes = getSubtreeEventTypes(nodeMap);
        eventTypes.removeIf(eventType -> typesToExclude.contains(eventType.name));

        return eventTypes;
    }

    /**
     * Keeps the repository's event types whose name appears in any node under root. Names found in
     * the tree but missing from the repository produce nothing.
     */
    private Collection<EventType> getSubtreeEventTypes(Map<String, TreeNode> nodeMap) {
        Set<String> subtreeTypes = new HashSet<>();
        collectSubtreeTypes(root, nodeMap, subtreeTypes);

        return repo.getAllEventsTypes().stream()
                .filter(eventType -> subtreeTypes.contains(eventType.name))
                .collect(Collectors.toList());
    }

    /**
     * Walks a group and all its subgroups depth-first, adding their type names. An unknown node
     * name stops that branch without error.
     */
    private void collectExcludedTypes(String nodeName, Map<String, TreeNode> nodeMap, Set<String> typesToExclude) {
        TreeNode node = nodeMap.get(nodeName);
        if (node == null) {
            return;
        }

        typesToExclude.addAll(Arrays.asList(node.types));

        // Рекурсивно обрабатываем дочерние группы
        for (String group : node.groups) {
            collectExcludedTypes(group, nodeMap, typesToExclude);
        }
    }

    /**
     * Same walk as collectSubtreeTypes, but it also records each visited node name.
     */
    private void collectSubtreeData(String nodeName, Map<String, TreeNode> nodeMap,
                                  Set<String> nodes, Set<String> types) {
        TreeNode node = nodeMap.get(nodeName);
        if (node == null) {
            return;
        }

        nodes.add(nodeName);
        types.addAll(Arrays.asList(node.types));

        for (String group : node.groups) {
            collectSubtreeData(group, nodeMap, nodes, types);
        }
    }

    private void collectSubtreeTypes(String nodeName, Map<String, TreeNode> nodeMap, Set<String> types) {
        TreeNode node = nodeMap.get(nodeName);
        if (node == null) {
            return;
        }

        types.addAll(Arrays.asList(node.types));

        for (String group : node.groups) {
            collectSubtreeTypes(group, nodeMap, types);
        }
    }

    private void updateLabelText() {
        // Compares sizes only, so the "all types" text shows whenever the mask has as many entries
        // as the selectable set. Each getEventTypes call queries the repository again.
        if (mask.size() == getEventTypes().size()) {
            label.setText(Common.getStr("MonitoringViewParamPanel.KeepAllTypes"));
        } else {
            label.setText(Common.getStr("MonitoringViewParamPanel.KeepSomeTypes",
                    mask.size(), getEventTypes().size()));
        }
    }

    private void onButtonClicked() {
        // The chooser gets a tree model built with the same exclusions and root, and the current
        // mask is passed in as the pre-checked items.
        mask = ObjectsChooser.execute(Common.getStr("MonitoringViewParamPanel.KeepTitle"),
                RepositoryProvider.getInstance()
                        .getRepository(EventsTypeRepo.class).getTreeModel(exclusions, root),
                Arrays.asList(mask.toArray()));
        updateLabelText();
        notifyNotifierListeners();
    }

    /**
     * return filter mask
     *
     * @return Set<EventType>
     */
    public Set<EventType> getMask() {
        return mask;
    }

    /**
     * create LogFilter from the given mask
     *
     * @return LogFilter
     */
    public static LogFilter createLogFilter(Set<EventType> mask) {
        LogFilter filter = new LogFilter();
        filter.setFilterTypes(mask);

        return filter;
    }

    /**
     * Refreshes the label but notifies no listeners, unlike the button path.
     */
    public void setMask(Set<EventType> mask) {
        this.mask = mask;
        updateLabelText();
    }
}
