/*
 * Base Swing panel that shows a job's acts as a vertical stack of collapsible sections inside a
 * scroll pane. Subclasses build one section per act with constructTransportTareWeighingActEditor
 * or constructTransportLoadActEditor, which only record the section and its act date in
 * actEditors. Nothing appears until addActEditors sorts those sections by date and adds each one,
 * wrapped in an ExpandablePanel, to editorContent. The value fields and the materials table are
 * all disabled, so the sections display the acts rather than change them, and setJob and update
 * are left to subclasses.
 */
package com.zennenia.tc.misc.mes.workstations;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.mes.MiscMesTypeLoad;
import com.zennenia.tc.tools.ExpandablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public abstract class MiscMesJobEditor extends JPanel {

    /**
     * Point size passed to deriveFont for every label, field and table built here.
     */
    public static final float FONT_SIZE = 16;

    /**
     * Table model over one load act's material list; it keeps that list itself, so setValueAt
     * writes into the act's own MiscMesTypeLoad objects.
     */
    private static class TransportLoadMaterialsTableModel extends AbstractTableModel {

        private ArrayList<MiscMesTypeLoad> materials;

        public TransportLoadMaterialsTableModel(ArrayList<MiscMesTypeLoad> materials) {
            this.materials = materials;
        }

        @Override
        public boolean isCellEditable(int col, int row) {
            return true;
        }

        @Override
        public int getRowCount() {
            return materials.size();
        }

        @Override
        public int getColumnCount() {
            // Three columns in fixed order (material name, order number, weight); getColumnName,
            // getValueAt and setValueAt must use the same indices.
            return 3;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Common.getStr("MiscMes.JobEditor.TransportLoadTable.MaterialNameColumn");
                case 1:
                    return Common.getStr("MiscMes.JobEditor.TransportLoadTable.OrderNoColumn");
                case 2:
                    return Common.getStr("MiscMes.JobEditor.TransportLoadTable.WeightColumn");
            }
            return "";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            MiscMesTypeLoad material = materials.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return material.getMaterialName();
                case 1:
                    return material.getOrderNo();
                case 2:
                    return material.getWeight();
            }
            // Reached only for a column index outside 0 to 2.
            return null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            MiscMesTypeLoad material = materials.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    material.setMaterialName((String) value);
                    break;
                case 1:
                    material.setOrderNo((String) value);
                    break;
                case 2:
                    // The weight cell comes back as text; a non-numeric entry makes parseInt throw
                    // NumberFormatException and the weight is left unchanged.
                    int v = Integer.parseInt((String) value);
                    material.setWeight(v);
                    break;
            }
        }

    }

    /**
     * JPanel that carries the heading addEditor gives to its ExpandablePanel.
     */
    protected static class MiscMesEditor extends JPanel {

        private String title;

        public MiscMesEditor(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Maps each built section to its act date for ordering in addActEditors; as a HashMap it keeps
     * no order of its own.
     */
    protected HashMap<MiscMesEditor, Date> actEditors;
    protected JPanel editorContent;
    protected JScrollPane editorScroll;

    public MiscMesJobEditor() {
        actEditors = new HashMap<MiscMesEditor, Date>();
        setLayout(new BorderLayout());
        editorContent = new JPanel() {

            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                Container parent = getParent();
                // Before the panel sits in a container there is no width to copy, so it asks for
                // no space.
                if (parent == null) {
                    return new Dimension(0, 0);
                }
                // Matches the viewport width so sections stretch sideways and scroll only
                // vertically, while the height still comes from the BoxLayout of the stacked
                // sections.
                return new Dimension(parent.getWidth(), size.height);
            }
        };
        editorContent.setLayout(new BoxLayout(editorContent, BoxLayout.Y_AXIS));
        editorScroll = new JScrollPane(editorContent) {

            @Override
            public Dimension getPreferredSize() {
                Container parent = getParent();
                if (parent == null) {
                    return new Dimension(0, 0);
                }
                // Asks for half the width and all the height of its container; for example, in a
                // 1000 by 600 container it prefers 500 by 600.
                return new Dimension(parent.getWidth() / 2, parent.getHeight());
            }
        };
        add(editorScroll, BorderLayout.CENTER);
    }

    /**
     * Each section is followed by a 5-pixel vertical gap, and sections appear in the order this is
     * called.
     */
    protected void addEditor(MiscMesEditor editor, boolean isExpanded) {
        ExpandablePanel exPanel = new ExpandablePanel(editor.getTitle());
        exPanel.setContent(editor);
        editorContent.add(exPanel);
        editorContent.add(Box.createRigidArea(new Dimension(0, 5)));
        exPanel.setExpanded(isExpanded);
    }

    /**
     * Builds a two-row section, date and then weight, with labels in column 0 and stretching
     * fields in column 1, and registers it under the act's date without showing it.
     */
    protected void constructTransportTareWeighingActEditor(MiscMesJob.TransportTareWeighingAct act) {
        final MiscMesEditor panel = new MiscMesEditor(Common.getStr("MiscMes.JobEditor.TransportTareWeighing")) {

            @Override
            public Dimension getPreferredSize() {
                Container parent = getParent();
                if (parent == null) {
                    return new Dimension(0, 0);
                }
                // Fixed height of 60 for the two rows, with the width following the container.
                return new Dimension(parent.getWidth(), 60);
            }
        };
        panel.setLayout(new GridBagLayout());
        // One constraints object is reused for every cell, so each cell sets all its fields again
        // before add, which takes a copy of them.
        GridBagConstraints c = new GridBagConstraints();
        JLabel dateLabel = new JLabel(Common.getStr("MiscMes.JobEditor.TransportTareWeighing.Date"));
        dateLabel.setFont(dateLabel.getFont().deriveFont(FONT_SIZE));
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 0;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(dateLabel, c);
        // Shows the act time as year-month-day and a 24-hour clock with seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date actDate = act.getDate();
        JTextField dateField = new JTextField(sdf.format(actDate));
        // Disabled text is drawn black so the value stays as legible as enabled text.
        dateField.setDisabledTextColor(Color.BLACK);
        dateField.setFont(dateField.getFont().deriveFont(FONT_SIZE));
        dateField.setEnabled(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 1;
        c.gridy = 0;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(dateField, c);
        JLabel weightLabel = new JLabel(Common.getStr("MiscMes.JobEditor.TransportTareWeighing.Weight"));
        weightLabel.setFont(weightLabel.getFont().deriveFont(FONT_SIZE));
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 1;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(weightLabel, c);
        JTextField weightField = new JTextField(Integer.toString(act.getWeight()));
        weightField.setDisabledTextColor(Color.BLACK);
        weightField.setFont(weightField.getFont().deriveFont(FONT_SIZE));
        weightField.setEnabled(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 1;
        c.gridy = 1;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(weightField, c);
        // Only recorded here; addActEditors places it.
        actEditors.put(panel, actDate);
    }

    /**
     * Same date and weight rows as the tare section, plus a materials label in row 2 and a table
     * of the act's materials in row 3 spanning both columns.
     */
    protected void constructTransportLoadActEditor(MiscMesJob.TransportLoadAct act) {
        final MiscMesEditor panel = new MiscMesEditor(Common.getStr("MiscMes.JobEditor.TransportLoad")) {

            @Override
            public Dimension getPreferredSize() {
                Container parent = getParent();
                if (parent == null) {
                    return new Dimension(0, 0);
                }
                // A height of 240 leaves room for the two value rows, the label and the 150-high
                // table.
                return new Dimension(parent.getWidth(), 240);
            }
        };
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        JLabel dateLabel = new JLabel(Common.getStr("MiscMes.JobEditor.TransportLoad.Date"));
        dateLabel.setFont(dateLabel.getFont().deriveFont(FONT_SIZE));
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 0;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(dateLabel, c);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date actDate = act.getDate();
        JTextField dateField = new JTextField(sdf.format(actDate));
        dateField.setDisabledTextColor(Color.BLACK);
        dateField.setFont(dateField.getFont().deriveFont(FONT_SIZE));
        dateField.setEnabled(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 1;
        c.gridy = 0;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(dateField, c);
        JLabel weightLabel = new JLabel(Common.getStr("MiscMes.JobEditor.TransportLoad.Weight"));
        weightLabel.setFont(weightLabel.getFont().deriveFont(FONT_SIZE));
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 1;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(weightLabel, c);
        JTextField weightField = new JTextField(Integer.toString(act.getWeight()));
        weightField.setDisabledTextColor(Color.BLACK);
        weightField.setFont(weightField.getFont().deriveFont(FONT_SIZE));
        weightField.setEnabled(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 1;
        c.gridy = 1;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(weightField, c);
        JLabel materialsLabel = new JLabel(Common.getStr("MiscMes.JobEditor.TransportLoad.Materials"));
        materialsLabel.setFont(materialsLabel.getFont().deriveFont(FONT_SIZE));
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 2;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        panel.add(materialsLabel, c);
        TransportLoadMaterialsTableModel model = new TransportLoadMaterialsTableModel(act.getMaterials());
        JTable materialsTable = new JTable(model);
        materialsTable.setFont(materialsTable.getFont().deriveFont(FONT_SIZE));
        // A disabled table takes no user input, so its cells are shown but not edited from here.
        materialsTable.setEnabled(false);
        JScrollPane meterialsScroll = new JScrollPane(materialsTable) {

            @Override
            public Dimension getPreferredSize() {
                Container parent = getParent();
                if (parent == null) {
                    return new Dimension(0, 0);
                }
                // The table area asks for 150 pixels of height and the full width of the section.
                return new Dimension(parent.getWidth(), 150);
            }
        };
        // BOTH fill with weighty 1 gives any spare height of the section to the table.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        // A gridwidth of 2 lets the table cover both the label column and the field column; it is
        // the last cell, so the changed gridwidth and weighty reach no other cell.
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 3;
        c.insets.left = 5;
        c.insets.bottom = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(meterialsScroll, c);
        actEditors.put(panel, actDate);
    }

    /**
     * Must run after the construct methods for all acts, or those sections never appear; the
     * earliest act is placed first.
     */
    protected void addActEditors() {
        // Add editors in order of date
        List<Map.Entry<MiscMesEditor, Date>> sortedSet = new ArrayList<Map.Entry<MiscMesEditor, Date>>(
            actEditors.entrySet());
        // Sorting a copy of the entries leaves the map untouched; with an empty map the loop never
        // runs, so the size() - 1 lookup is never reached.
        Collections.sort(sortedSet,
            new Comparator<Map.Entry<MiscMesEditor, Date>>() {

                @Override
                public int compare(Map.Entry<MiscMesEditor, Date> o1, Map.Entry<MiscMesEditor, Date> o2) {
                    // Ascending by act date, so an act at an earlier time sorts before a later
                    // one.
                    return o1.getValue().compareTo(o2.getValue());
                }
            });
        // Entries with equal dates are all kept, each act is shown.
        for (Map.Entry<MiscMesEditor, Date> e : sortedSet) {
            // Only the latest act is expanded; the last entry matches by key and date.
            addEditor(e.getKey(), e.equals(sortedSet.get(sortedSet.size() - 1)));
        }
    }

    public abstract void setJob(MiscMesJob dataSource);

    protected abstract void update();

}
