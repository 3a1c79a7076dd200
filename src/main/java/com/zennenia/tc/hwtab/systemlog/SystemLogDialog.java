/*
 * Shows a resizable dialog that browses system log entries in two stages. A database filter panel
 * fetches a fresh set of entries into logs. A local filter panel then narrows them into
 * filteredLogs, and the table model reads filteredLogs. Each change clears and refills a list in
 * place and then fires fireTableDataChanged. Hiding the dialog empties both lists.
 */
package com.zennenia.tc.hwtab.systemlog;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.entities.systemlog.SystemLogFieldType;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SystemLogRepo;
import com.zennenia.tc.hwtab.systemlog.dbfilter.DbLogFilter;
import com.zennenia.tc.hwtab.systemlog.dbfilter.DbLogFilterPanel;
import com.zennenia.tc.hwtab.systemlog.localfilter.LocalFilterPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class SystemLogDialog extends TCDialog {
    protected JTable table;
    protected DbLogFilterPanel dbFilterPanel;
    protected LocalFilterPanel localFilterPanel;
    /**
     * Holds the full result of the last database query. The local filter panel is given this same
     * list, so it is refilled in place and never replaced.
     */
    private final ArrayList<SystemLogData> logs;
    /**
     * Holds the subset currently shown; the table model reads this same instance.
     */
    private final ArrayList<SystemLogData> filteredLogs;
    LogTableModel model;

    public SystemLogDialog () {
        super(MainWindow.get(), Common.getStr("SystemLog.Title"));
        setSize(740, 700);
        setResizable(true);
        center();

        this.setLayout(new GridBagLayout());

        this.logs = new ArrayList<>();
        this.filteredLogs = new ArrayList<>();
        this.dbFilterPanel = new DbLogFilterPanel();
        this.dbFilterPanel.addEntityListener(this::applyDbFilter);
        this.localFilterPanel = new LocalFilterPanel(logs);
        this.localFilterPanel.addEntityListener(this::applyLocalFilter);
        this.model = new LogTableModel(this.filteredLogs);
        DefaultTableColumnModel tableColumnModel = new DefaultTableColumnModel();
        TableColumn dateColumn = new TableColumn();
        dateColumn.setHeaderValue(Common.getStr("SystemLog.Table.Date"));
        dateColumn.setModelIndex(0);
        tableColumnModel.addColumn(dateColumn);
        TableColumn infoColumn = new TableColumn();
        infoColumn.setModelIndex(1);
        infoColumn.setHeaderValue(Common.getStr("SystemLog.Table.Info"));
        tableColumnModel.addColumn(infoColumn);
        TableColumn eventColumn = new TableColumn();
        eventColumn.setModelIndex(2);
        eventColumn.setHeaderValue(Common.getStr("SystemLog.Table.Event"));
        tableColumnModel.addColumn(eventColumn);

        // The tooltip repeats the cell text, which lets long log messages be read without widening
        // the column.
        this.table = new JTable(this.model, tableColumnModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                Point p = e.getPoint();
                try {
                    // When the pointer is outside any row, rowAtPoint returns -1 and getValueAt
                    // throws, and a null cell value throws on toString. Both are caught, so no
                    // tooltip appears.
                    return getValueAt(rowAtPoint(p), columnAtPoint(p)).toString();
                } catch (RuntimeException ex) {
                    return null;
                }
            }
        };
        this.table.getColumnModel().getColumn(0).setPreferredWidth(120);
        this.table.getColumnModel().getColumn(1).setPreferredWidth(200);
        this.table.getColumnModel().getColumn(2).setPreferredWidth(400);

        this.table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.add(this.dbFilterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(new JScrollPane(this.table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                                     GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(this.localFilterPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                               GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    }

    /**
     * A new database query replaces everything and shows all entries unfiltered. The local panel
     * selection is then cleared because it referred to the old entries.
     */
    private void applyDbFilter (DbLogFilter filter) {
        this.logs.clear();
        this.logs.addAll(RepositoryProvider.getInstance().getRepository(SystemLogRepo.class).getLogs(filter));
        this.filteredLogs.clear();
        this.filteredLogs.addAll(this.logs);
        this.model.fireTableDataChanged();
        this.localFilterPanel.clearSelection();
    }

    /**
     * An entry is kept only if, for each field of its type, the entry's value is in the selected
     * set for that field type. A field type missing from the map counts as an empty set and
     * rejects the entry. For example, an entry whose fields are [USER, DOOR] with data ["a","3"]
     * passes only when both USER and DOOR have sets containing "a" and "3". An entry whose type
     * has no fields always passes.
     */
    private void applyLocalFilter (HashMap<SystemLogFieldType, Set<String>> filter) {
        this.filteredLogs.clear();
        this.logs.forEach(log -> {
            boolean findAll = true;
            for (int i = 0; i < log.type.fields.length; i++) {
                if (!filter.getOrDefault(log.type.fields[i], new HashSet<>()).contains(log.data[i])) {
                    findAll = false;
                    break;
                }
            }
            if (findAll)
                this.filteredLogs.add(log);
        });
        this.model.fireTableDataChanged();
    }

    /**
     * On hide, both lists are cleared and the table is notified, so the next opening starts empty
     * until a database filter is applied.
     */
    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            logs.clear();
            filteredLogs.clear();
            model.fireTableDataChanged();
        }
        super.setVisible(visible);
    }
}
