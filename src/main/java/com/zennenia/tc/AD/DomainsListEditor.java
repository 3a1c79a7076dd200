/*
 * Edits the list of domains as a table with add and remove buttons, keeping pending work in memory
 * until saveToDb. dbToData reloads DomainDataHolder and shares its Vector, so rows added or
 * removed here change the holder's list too. Adding asks for a name and appends an item with ID
 * -1. Removing moves the selected rows into dataToDelete, and addToChangedData records items
 * edited elsewhere, keyed by ID. saveToDb writes in three phases (insert new items, update changed
 * ones, delete removed ones), sends asynchronous server messages for the updated and deleted IDs,
 * then reloads and clears the pending sets. A single selected row is reported to entity listeners
 * as its index, and any other selection as -1.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.SQLException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Changes in the list are kept in memory and written to the database only when saveToDb is called
 */
public class DomainsListEditor extends JPanel implements EntityNotifier<Integer>, Notifier {

    /**
     * After dbToData this is the same Vector DomainDataHolder holds, not a copy.
     */
    protected Vector<DomainDataItem> data;
    protected Vector<DomainDataItem> dataToDelete = new Vector<>();
    /**
     * Keyed by ID, so repeated edits of one item leave a single entry, and the TreeMap yields
     * updates in ascending ID order.
     */
    protected TreeMap<Integer, DomainDataItem> dataToChange = new TreeMap<>();
    protected JButton addButton;
    protected JButton delButton;
    protected JTable table;
    protected DataModel dataModel;
    /**
     * The model indexes passed to each TableColumn, and the column values that getValueAt switches
     * on.
     */
    public static final int COLUMN_NUM = 0;
    public static final int COLUMN_DOMAIN = 1;
    public static final int COLUMN_DC_ADDRESS = 2;

    public DomainsListEditor() {
        super();
        setLayout(new BorderLayout());
        setOpaque(false);
        JPanel xTopPanel = new JPanel();
        xTopPanel.setPreferredSize(new Dimension(300, 20));
        xTopPanel.setLayout(null);
        xTopPanel.setOpaque(false);
        add(xTopPanel, BorderLayout.NORTH);
        addButton = new JButton("+");
        addButton.setBounds(5, 3, 50, 14);
        addButton.setFocusPainted(false);
        xTopPanel.add(addButton);
        addButton.addActionListener(xEvent -> onAddClick());
        delButton = new JButton("-");
        delButton.setBounds(60, 3, 50, 14);
        delButton.setFocusPainted(false);
        xTopPanel.add(delButton);
        delButton.addActionListener(xEvent -> onDelClick());
        table = new JTable(dataModel = new DataModel(), new ColumnModel());
        ListSelectionModel rowSM = table.getSelectionModel();
        rowSM.addListSelectionListener(e -> {
            // Skips the intermediate events sent while a selection is still being dragged, so
            // listeners hear only the final state.
            if (e.getValueIsAdjusting()) return;
            onSelectionChange((ListSelectionModel) e.getSource());
        });
        JScrollPane xTableScroll = new JScrollPane(table);
        add(xTableScroll, BorderLayout.CENTER);


    }

    public void setData(Vector<DomainDataItem> data) {
        this.data = data;
    }

    protected void onAddClick() {
        if (data == null) return;
        // Listeners are notified before any change, even when the list is full or the name dialog
        // is later cancelled.
        notifyNotifierListeners();
        // At 32 items the click does nothing further beyond that notification.
        if (data.size() < 32) {
            DomainDataItem item = new DomainDataItem();
            if (!addDc(item))
                return;
            dataModel.fireTableDataChanged();
        }
    }

    protected void onDelClick() {
        if (data == null) return;
        notifyNotifierListeners();
        ListSelectionModel xSelection = table.getSelectionModel();
        // Walks from the end so that removing row i does not shift rows still to be checked; with
        // rows 1 and 3 selected, row 3 goes first and row 1 keeps its index.
        for (int i = data.size() - 1; i >= 0; i--)
            if (xSelection.isSelectedIndex(i)) {
                dataToDelete.add(data.get(i));
                // Drops any pending edit for the removed item; for a new item this removes the
                // entry keyed -1.
                dataToChange.remove(data.get(i).getId());
                data.removeElementAt(i);
            }
        dataModel.fireTableDataChanged();
        dataToPanel();
    }

    public void dataToPanel() {
        try {
            // Schedules the refresh on the Swing event thread, so it runs after the current event
            // finishes.
            SwingUtilities.invokeLater(() -> table.updateUI());
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    public void dbToData() {
        // If the reload fails, the holder keeps its previous list, so data ends up with the old
        // contents.
        DomainDataHolder.get().updateFromDb();
        data = DomainDataHolder.get().getData();
    }


    protected class DataModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            // With no data set, the table shows no rows, and the add and delete handlers return
            // early.
            if (data == null) return 0;
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        public Object getValueAt(int row, int column) {
            if (data == null) return "";
            DomainDataItem x = data.get(row);
            if (x == null) return "";

            if (column == COLUMN_NUM)
                return Integer.toString(row + 1);
            else if (column == COLUMN_DOMAIN) {
                String name = x.getDomainName();
                if (name == null) return "";
                return name;
            } else if (column == COLUMN_DC_ADDRESS) {
                String address = x.getHostAddress();
                if (address == null) return "";
                return address;
            }
            // Returned for any column index outside the three constants.
            return null;
        }

        /**
         * The table is read-only; changes arrive through addDc, onDelClick and items edited
         * elsewhere followed by fireItemChanged.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public void setValueAt(Object aValue, int row, int column) {
        }
    }

    protected class ColumnModel extends DefaultTableColumnModel {
        public ColumnModel() {
            TableColumn xColumn;
            // The arguments are the model index and the preferred width in pixels.
            xColumn = new TableColumn(COLUMN_NUM, 25);
            xColumn.setHeaderValue(Common.getStr("ActiveDirectoryParamEditTab.DCList.Num"));
            addColumn(xColumn);
            xColumn = new TableColumn(COLUMN_DOMAIN, 120);
            xColumn.setHeaderValue(Common.getStr("ActiveDirectoryParamEditTab.DCList.Domain"));
            addColumn(xColumn);
            xColumn = new TableColumn(COLUMN_DC_ADDRESS, 160);
            xColumn.setHeaderValue(Common.getStr("ActiveDirectoryParamEditTab.DCList.HostName"));
            addColumn(xColumn);
        }
    }

    protected void onSelectionChange(ListSelectionModel selection) {
        int i1 = selection.getMinSelectionIndex();
        int i2 = selection.getMaxSelectionIndex();
        // Equal minimum and maximum means exactly one row, or no selection where both are -1; a
        // range such as rows 2 to 4 gives min 2 and max 4, so listeners get -1.
        if (i1 == i2)
            notifyEntityListeners(i1);
        else
            notifyEntityListeners(-1);
    }

    public void fireItemChanged(int i) {
        // Repaints one row after its item changed outside the table, such as a new name or
        // address.
        dataModel.fireTableRowsUpdated(i, i);
    }

    public boolean addDc(DomainDataItem item) {
        if (data == null) return false;
        // Objects.requireNonNull throws if there is no main window instead of showing the dialog
        // with a null parent.
        String domain = Common.askForString(Objects.requireNonNull(MainWindow.get()).getParamEditDialog(), Common.getStr("ActiveDirectoryParamEditTab.DCList.Add.NewDomain"));
        // A cancelled dialog returns false with no message; only a length outside 1 to 50 shows
        // the info dialog.
        if (domain == null) return false;
        if ((domain.length() < 1) || (domain.length() > 50)) {
            Common.info(MainWindow.get(), Common.getStr("ActiveDirectoryParamEditTab.DCList.Add.BadDomain"));
            return false;
        }
        item.setDomainName(domain);
        // The item keeps ID -1 and only a name; saveToDb inserts it, and the reload after a full
        // save gives it a database ID.
        data.add(item);
        dataToPanel();
        return true;
    }

    public void addToChangedData(DomainDataItem changeItem) {
        if (changeItem == null) return;
        // Putting the same ID again replaces the earlier entry.
        dataToChange.put(changeItem.getId(), changeItem);
    }

    public void saveToDb() {
        // Each of the three phases checks the server connection and uses its own pooled
        // connection; a failure in any phase returns before later phases and before the pending
        // sets are cleared.
        if (Server.get().showErrorIfNotConnected()) return;
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            for (DomainDataItem x : data)
                if (x.getId() == -1) {
                    String domain = x.getDomainName();
                    // Null fields are stored as empty strings; the domain name is left as is,
                    // because addDc always sets it.
                    String address = x.getHostAddress() == null ? "" : x.getHostAddress();
                    String login = x.getLogin() == null ? "" : x.getLogin();
                    String pass = x.getPassword() == null ? "" : x.getPassword();
                    // ID is left to the database; in-memory items keep -1 until dbToData reloads
                    // them.
                    String sQuery = "INSERT INTO ADDOMAINS (DOMAIN_NAME,ADDR,LOGIN,PASS) VALUES (?,?,?,?)";
                    sqlConnection.update(sQuery, domain, address, login, pass);
                }
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } catch (Exception x) {
            Common.logException(x);
            return;
        } finally {
            SqlPool.release(sqlConnection);
            // Cleared so the next phase's finally releases only the connection that phase
            // allocates.
            sqlConnection = null;
        }
        if (Server.get().showErrorIfNotConnected()) return;
        try {
            sqlConnection = SqlPool.alloc();
            Vector<DomainDataItem> temp = new Vector<>();
            for (Integer i : dataToChange.keySet()) temp.add(dataToChange.get(i));
            StringBuilder sb = new StringBuilder();
            for (DomainDataItem x : temp) {
                int id = x.getId();
                // Skips the -1 entry, whose items were inserted in the first phase.
                if (id != -1) {
                    String domain = x.getDomainName();
                    String address = x.getHostAddress() == null ? "" : x.getHostAddress();
                    String login = x.getLogin() == null ? "" : x.getLogin();
                    String pass = x.getPassword() == null ? "" : x.getPassword();
                    String sQuery = "UPDATE ADDOMAINS SET DOMAIN_NAME=?,ADDR=?,LOGIN=?,PASS=? WHERE ID=" + id;
                    sqlConnection.update(sQuery, domain, address, login, pass);
                    // Builds a comma list of updated IDs; updating IDs 3 and 7 gives "3,7".
                    if (sb.toString().length() == 0) sb.append(id);
                    else sb.append("," + id);
                }
            }
            if (sb.toString().length() != 0) {
                // One message covers every updated ID; for IDs 3 and 7 the sent string is
                // "AD_SYNC_PENDING+1 WHERE AD_DOMAIN_ID IN(3,7)", with the GATE_ASYNC_ADFORCECHECK
                // header.
                String query = "AD_SYNC_PENDING+1 WHERE AD_DOMAIN_ID IN(" + sb.toString() + ")";
                Message message = new Message();
                message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ADFORCECHECK);
                message.putStr(query);
                Server.get().sendAsync(message);
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } catch (Exception x) {
            Common.logException(x);
            return;
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
        if (Server.get().showErrorIfNotConnected()) return;
        try {
            sqlConnection = SqlPool.alloc();
            StringBuilder sb;
            sb = new StringBuilder();
            for (DomainDataItem x : dataToDelete) {
                // Items removed before they were ever saved still have ID -1 and are left out,
                // since they have no database row.
                if (x.getId() != -1) {
                    int id = x.getId();
                    if (sb.toString().length() == 0) sb.append(id);
                    else sb.append("," + id);
                }
            }
            if (sb.toString().length() != 0) {
                String sQuery = "DELETE FROM ADDOMAINS WHERE ID IN(" + sb.toString() + ")";
                sqlConnection.update(sQuery);
                // Rows in PERSONAL that point at a removed domain are set back to AD_DOMAIN_ID 0.
                sQuery = "UPDATE PERSONAL SET AD_DOMAIN_ID=0 WHERE AD_DOMAIN_ID IN (" + sb.toString() + ")";
                sqlConnection.update(sQuery);
                // Sent with the same header as the update message, with "0 WHERE AD_DOMAIN_ID
                // IN(...)" listing the deleted IDs.
                sQuery = "0 WHERE AD_DOMAIN_ID IN(" + sb.toString() + ")";
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_ADFORCECHECK);
                xMessage.putStr(sQuery);
                Server.get().sendAsync(xMessage);
            }
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } catch (Exception x) {
            Common.logException(x);
            return;
        } finally {
            SqlPool.release(sqlConnection);
        }
        // Reached only when all three phases succeed: the reload gives new items their database
        // IDs, and the pending sets are emptied afterwards.
        dbToData();
        dataToPanel();
        dataToDelete.clear();
        dataToChange.clear();
    }

}
