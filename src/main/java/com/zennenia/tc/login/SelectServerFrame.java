/*
 * Shows an editable table of server entries and blocks the caller until the user confirms or
 * cancels. execute builds the frame, shows it and waits on the frame's monitor. The OK and cancel
 * handlers, running on the Swing event thread, set done and notify to wake it. Edits, additions
 * and deletions go through ServerListDataHolder, and table cell edits write back to the
 * configuration at once. OK also saves the selected row as the current server. execute returns
 * whether OK was pressed.
 */
package com.zennenia.tc.login;

import com.zennenia.tc.Common;
import com.zennenia.tc.SphinxSplashScreen;
import com.zennenia.tc.security.ui.SecurityParametersDialog;
import com.zennenia.tc.server.ServerConnectionConfigurationProvider;
import com.zennenia.tc.server.TimeSyncClient;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class SelectServerFrame extends JFrame {
    private final JButton addButton;
    private final JButton delButton;
    private final JButton connectionParametersButton;
    private final JButton okButton;
    private final JButton securityButton;

    /**
     * The data model reads rows from dataHolder. The column model sets which model index, HOST or
     * NAME, each visible column asks for.
     */
    private final TableDataModel tableDataModel;
    private final TableColumnModel tableColumnModel;

    private final JTable table;
    private final ServerListDataHolder dataHolder;
    /**
     * Written by the OK handler before it sets done under the monitor. Once execute reacquires the
     * monitor it sees the new value.
     */
    private boolean ok = false;
    private boolean done = false;

    /**
     * The two columns ask the data model for indices HOST and NAME, which getValueAt and
     * setValueAt switch on.
     */
    private static class TableColumnModel extends DefaultTableColumnModel {
        public static final int HOST = 1;
        public static final int NAME = 2;

        public TableColumnModel() {
            TableColumn xColumn = new TableColumn(HOST, 100, null, null);
            xColumn.setPreferredWidth(100);
            xColumn.setHeaderValue(Common.getStr("SelectServerDialog.Table.Header.IP"));
            addColumn(xColumn);
            xColumn = new TableColumn(NAME, 200, null, null);
            xColumn.setPreferredWidth(200);
            xColumn.setHeaderValue(Common.getStr("SelectServerDialog.Table.Header.Name"));
            addColumn(xColumn);
        }
    }

    private class TableDataModel extends AbstractTableModel {

        public TableDataModel() {
        }

        public int getRowCount() {
            return dataHolder.getCount();
        }

        public int getColumnCount() {
            return 2;
        }

        /**
         * Rows outside the holder's range give null instead of reaching getItem. An index other
         * than HOST or NAME gives the text "???".
         */
        public Object getValueAt(int row, int column) {
            if (row < 0 || row >= dataHolder.getCount()) {
                return null;
            }
            ServerListDataItem xItem = dataHolder.getItem(row);
            switch (column) {
                case TableColumnModel.HOST:
                    return xItem.getHost();
                case TableColumnModel.NAME:
                    return xItem.getName();
                default:
                    return "???";
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        /**
         * Trims the entered text, writes it to the row's host or name, and at once calls
         * updateConfigByData so each cell edit reaches the configuration without waiting for OK.
         * Out-of-range rows are ignored.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex < 0 || rowIndex >= dataHolder.getCount()) {
                return;
            }
            ServerListDataItem xItem = dataHolder.getItem(rowIndex);
            String sValue = aValue.toString().trim();
            switch (columnIndex) {
                case TableColumnModel.HOST:
                    xItem.setHost(sValue);
                    break;
                case TableColumnModel.NAME:
                    xItem.setName(sValue);
                    break;
            }
            dataHolder.updateConfigByData();
        }
    }

    /**
     * Private: frames are made only through execute, which does the waiting.
     */
    private SelectServerFrame() {
        setTitle(Common.getStr("SelectServerDialog.Title"));
        setSize(600, 380);
        setResizable(false);
        Dimension xScreenDim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension xThisDim = getSize();
        setBounds(new Rectangle((int) ((xScreenDim.getWidth() - xThisDim.getWidth()) / 2), (int) ((xScreenDim.getHeight() - xThisDim.getHeight()) / 2), (int) xThisDim.getWidth(), (int) xThisDim.getHeight()));
        setLayout(new GridBagLayout());

        setIconImage(Common.createImageIcon("icon-main.gif").getImage());

        JTextArea textArea = new TextAreaWithContextMenu();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setText(Common.getStr("SelectServerDialog.Label1") + "\n" + Common.getStr("SelectServerDialog.Label2"));

        Dimension addButtonDimension = new Dimension(50, 20);
        JPanel addButtonPanel = new JPanel(new GridLayout(1, 2, 5, 0));
        addButton = new JButton("+");
        addButton.setToolTipText(Common.getStr("SelectServerDialog.AddButton.ToolTip"));
        addButton.setMinimumSize(addButtonDimension);
        addButton.addActionListener(e -> onAddButtonClick());
        delButton = new JButton("-");
        delButton.setToolTipText(Common.getStr("SelectServerDialog.DelButton.ToolTip"));
        delButton.setMinimumSize(addButtonDimension);
        delButton.addActionListener(e -> onDelButtonClick());
        addButtonPanel.add(addButton);
        addButtonPanel.add(delButton);

        connectionParametersButton = new JButton(Common.getStr("SelectServerDialog.ConnectionParameters"));
        connectionParametersButton.setToolTipText(Common.getStr("SelectServerDialog.ConnectionParameters.Tooltip"));
        connectionParametersButton.addActionListener(e -> onConnectionParametersClick());

        dataHolder = new ServerListDataHolder();
        tableDataModel = new TableDataModel();
        tableColumnModel = new TableColumnModel();
        table = new JTable(tableDataModel, tableColumnModel);
        // Single selection: the delete, OK and connection-parameter actions all act on one
        // selected row.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Reacts only once a selection change has settled, not on each intermediate event
            // while the user drags.
            if (!e.getValueIsAdjusting()) {
                onTableSelectionChanged();
            }
        });
        JScrollPane xScroll = new JScrollPane(table);

        JPanel securityButtonPanel = new JPanel(new GridLayout(1, 1, 10, 0));
        securityButton = new JButton(Common.getStr("SelectServerDialog.SecurityParameters"));
        securityButton.setToolTipText(Common.getStr("SelectServerDialog.SecurityParameters.Tooltip"));
        securityButton.setMinimumSize(new Dimension(220, 30));
        securityButton.addActionListener(e -> onSecurityButtonClick());
        securityButtonPanel.add(securityButton);

        Dimension mainButtonDimension = new Dimension(150, 30);
        JPanel mainButtonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setMinimumSize(mainButtonDimension);
        okButton.addActionListener(e -> onOkButtonClick());
        JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
        xCancelButton.setMinimumSize(mainButtonDimension);
        xCancelButton.addActionListener(e -> onCancelButtonClick());
        mainButtonPanel.add(okButton);
        mainButtonPanel.add(xCancelButton);

        int y = 0;
        // Grid rows: 0 text, 1 add/delete plus connection parameters, 2 the table (the only row
        // that grows vertically), 3 security plus OK/cancel. y++ moves on only after the last cell
        // of a row.
        add(textArea, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        add(addButtonPanel, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        add(connectionParametersButton, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        add(xScroll, new GridBagConstraints(0, y++, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        add(securityButtonPanel, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
        add(mainButtonPanel, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 0, 0));

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancelButtonClick();
            }
        });
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getRootPane().setDefaultButton(okButton);
        selectCurrentServer();
        // Called directly because clearing an already empty selection raises no event, and the
        // buttons still need their first enabled state.
        onTableSelectionChanged();
    }

    /**
     * Must be called off the Swing event thread. The handlers that set done run on that thread, so
     * waiting there would stop them from ever running. If the wait is interrupted, the exception
     * is swallowed and whatever ok holds at that moment is returned.
     */
    public static boolean execute() {
        SelectServerFrame instance = new SelectServerFrame();
        SphinxSplashScreen.hideSplash();
        instance.setVisible(true);
        instance.toFront();
        instance.requestFocus();

        try {
            synchronized (instance) {
                // The loop re-waits on a spurious wakeup, and done also covers a notify that came
                // before the wait.
                while (!instance.done) {
                    instance.wait();
                }
            }
        } catch (Exception ex) {
        }
        boolean result = instance.ok;
        // The frame is disposed here by the waiting thread, not by the OK or cancel handlers.
        instance.dispose();
        return result;
    }

    private void selectCurrentServer() {
        // A null or negative stored index leaves nothing selected, so the buttons start disabled.
        Integer row = ServerConnectionConfigurationProvider.getCurrentServerIndex();
        if (row == null || row < 0) {
            table.getSelectionModel().setSelectionInterval(-1, -1);
        } else {
            table.getSelectionModel().setSelectionInterval(row, row);
        }
    }

    private void onTableSelectionChanged() {
        // Delete, OK and connection parameters are enabled only while a row is selected. Their
        // handlers rely on that for a valid row index.
        boolean isButtonsEnabled = table.getSelectedRow() >= 0;
        delButton.setEnabled(isButtonsEnabled);
        okButton.setEnabled(isButtonsEnabled);
        connectionParametersButton.setEnabled(isButtonsEnabled);
    }

    private void onAddButtonClick() {
        // Commits any cell being edited before rows change, so a pending edit lands on the row it
        // was typed into.
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
        dataHolder.addNewItem("", "");
        // The new blank item is the last row, e.g. 3 rows before the add gives a count of 4 and an
        // insert event and selection at index 3.
        int row = dataHolder.getCount();
        tableDataModel.fireTableRowsInserted(row - 1, row - 1);
        table.getSelectionModel().setSelectionInterval(row - 1, row - 1);
    }

    private void onDelButtonClick() {
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }

        int row = table.getSelectedRow();
        ServerListDataItem xItem = dataHolder.getItem(row);
        String sHost = xItem.getHost();
        String sName = xItem.getName();
        // Rows with any non-blank host or name need confirmation; fully blank rows are removed
        // without asking.
        if (sHost.trim().length() > 0 || sName.trim().length() > 0) {
            boolean b = Common.askConfirm(this, Common.getStr("SelectServerDialog.DeleteServerConfirm.Text"), Common.getStr("SelectServerDialog.DeleteServerConfirm.Title"));
            if (!b) {
                return;
            }
        }

        dataHolder.delItem(row);
        tableDataModel.fireTableRowsDeleted(row, row);
        // Clearing the selection disables delete, OK and connection parameters until another row
        // is picked.
        table.getSelectionModel().setSelectionInterval(-1, -1);
    }

    private void onOkButtonClick() {
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }

        int row = table.getSelectedRow();
        // Saves the selected index before the data is written back, then sets ok. Only after both
        // does the handler release the waiting caller.
        ServerConnectionConfigurationProvider.saveSelectedConfiguration(row);
        dataHolder.updateConfigByData();
        ok = true;
        TimeSyncClient.get().updateActiveStatus();
        synchronized (this) {
            done = true;
            notify();
        }
    }

    private void onCancelButtonClick() {
        synchronized (this) {
            done = true;
            notify();
        }
    }

    private void onSecurityButtonClick() {
        SecurityParametersDialog dialog = new SecurityParametersDialog(this);
        dialog.showDialog();
    }

    private void onConnectionParametersClick() {
        // getSelectedServerDataItem throws when nothing is selected; the button is enabled only
        // while a row is selected.
        ConnectionParametersDialog dialog = new ConnectionParametersDialog(this, getSelectedServerDataItem());
        boolean result = dialog.showDialog();
        if (result) {
            // The row is read before fireTableDataChanged, which clears the table's selection, so
            // it can be selected again afterwards.
            int row = table.getSelectedRow();
            tableDataModel.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(row, row);
        }
    }

    private ServerListDataItem getSelectedServerDataItem() {
        int row = table.getSelectedRow();
        if (row < 0) {
            throw new IllegalStateException();
        }
        return dataHolder.getItem(row);
    }
}
