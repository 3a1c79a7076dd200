/*
 * Swing panel that shows a header, an optional filter panel and a scrollable column of checkboxes,
 * one per accepted value, and reports which of them are ticked. Callers must run initInnerPanel
 * before initCheckBoxesPanel or removeAllFromInnerPanel, because both pass innerPanel through
 * requireNonNull. Checkbox state lives in keyCheckBoxMap, which getSelectedValues reads back. Only
 * user clicks reach the change listener, because selectCheckBoxes uses setSelected, which fires no
 * action event.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.filter.FilterPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/**
 * Presentation component for list-based filter tabs.
 *
 * <p>This component notifies {@link #changeListener} only for user interactions with checkboxes.</p>
 */
final class ListFilterView extends JPanel {

    private final JLabel header;

    @Nullable
    private JPanel innerPanel;

    /**
     * Maps each displayed value to its checkbox. A repeated value replaces the earlier entry, so
     * getSelectedValues reads only the later checkbox.
     */
    private final Map<String, JCheckBox> keyCheckBoxMap;

    @Nullable
    private Runnable changeListener;


    ListFilterView() {
        ThreadAssertions.requireAWTThread();
        this.keyCheckBoxMap = new HashMap<>();

        setLayout(new MigLayout("fill"));

        this.header = new JLabel();
        this.header.setFont(header.getFont().deriveFont(14f));
        add(this.header, "dock north, gap 8 8 0 8, wmin 0");
    }

    void setHeaderText(String headerName) {
        ThreadAssertions.requireAWTThread();
        header.setText(headerName);
    }

    void initFilterPanel(FilterPanel panel) {
        ThreadAssertions.requireAWTThread();
        // Added after the header, so with MigLayout docking it stacks directly beneath it.
        this.add(panel, "dock north, gap 8 8 0 8");
    }

    void initInnerPanel() {
        ThreadAssertions.requireAWTThread();
        this.innerPanel = new JPanel(new MigLayout("fillx, flowy"));
        JScrollPane scrollPane = new JScrollPane(innerPanel);

        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        this.add(scrollPane, "dock center");
    }

    void initCheckBoxesPanel(List<String> values, Predicate<String> predicate) {
        ThreadAssertions.requireAWTThread();

        // Throws NullPointerException with this message if initInnerPanel has not run yet.
        JPanel panel = Objects.requireNonNull(innerPanel, "innerPanel must be initialized before rendering");

        for (var v : values) {
            // Values rejected by the predicate get no checkbox, so getSelectedValues never returns
            // them.
            if (predicate.test(v)) {
                JCheckBox checkBox = new JCheckBox(v);

                keyCheckBoxMap.put(v, checkBox);

                checkBox.addActionListener(e -> notifyChangeListener());
                panel.add(checkBox, "wmin 0");
            }
        }
    }

    void setChangeListener(Runnable listener) {
        ThreadAssertions.requireAWTThread();
        this.changeListener = listener;
    }

    void selectCheckBoxes(List<String> selected) {
        ThreadAssertions.requireAWTThread();

        // This only ticks boxes: boxes already ticked but missing from the list stay ticked, and
        // values without a checkbox are skipped.
        for (var v: selected) {
            JCheckBox checkBox = keyCheckBoxMap.get(v);

            if (checkBox != null) {
                checkBox.setSelected(true);
            }
        }
    }

    void removeAllFromInnerPanel() {
        ThreadAssertions.requireAWTThread();

        // Clears both the visible checkboxes and the map, so later selections cannot reach boxes
        // that were removed.
        Objects.requireNonNull(innerPanel, "innerPanel must be initialized before clearing").removeAll();
        keyCheckBoxMap.clear();
    }

    List<String> getSelectedValues() {
        ThreadAssertions.requireAWTThread();

        List<String> selected = new ArrayList<>();

        // Iterates a HashMap, so the returned order need not follow the order in which the values
        // were shown.
        for (Map.Entry<String, JCheckBox> entry : keyCheckBoxMap.entrySet()) {
            if (entry.getValue().isSelected()) {
                selected.add(entry.getKey());
            }
        }

        return selected;
    }

    private void notifyChangeListener() {
        // Does nothing until setChangeListener has been called; each call there replaces the
        // previous listener.
        if (changeListener != null) {
            changeListener.run();
        }
    }

}
