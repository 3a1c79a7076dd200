/*
 * Shows guest applications or black-list entries from the GSTAPPL table in a Swing table, with
 * filter and search controls, and an editor for a single selected row. The two type buttons, the
 * filter panel and the search button all lead to load(), which runs on a new thread. load()
 * queries rows of the current type, drops rows by route, stage, role and user-permission checks,
 * attaches guest names and plate numbers, and then replaces the shared data list on the event
 * thread. The isModified flag is set through the editor callbacks, and the type switch, add,
 * filter and row-selection paths ask for confirmation before discarding edits. A saved selection
 * is restored after a reload when the row count is unchanged, and saveSession and loadSession
 * persist the type, the filter and the selected IDs.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.guestappl.GuestApplDataHolder;
import com.zennenia.tc.guestappl.GuestApplLogger;
import com.zennenia.tc.guestappl.GuestApplRoutines;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Registers itself with the filter panel and the editor in the constructor, so those components
 * report through the public callbacks further down.
 */
public class GuestApplTabPanel
        extends JPanel
        implements GuestApplFilterPanel.FilterListener, GuestApplEditor.EditorListener {
    /**
     * Caps the query through TOP for MSSQL or LIMIT for MySQL. load() tells the user when exactly
     * this many rows were kept after in-memory filtering. For example, 500 fetched rows with 3
     * dropped leaves 497, and no notice is shown.
     */
    private static final int MAX_TABLE_ROW_COUNT = 500;
    /**
     * Filled from the database once, by the static block, when the class initialises, and shared
     * by every instance.
     */
    static UsersList usersList = new UsersList();

    static { usersList.updateFromDb(); }

    /**
     * Current view. It drives the TYPE condition in every query, the filter and editor modes, the
     * button tooltips and the log messages. The default matches the button that starts selected.
     */
    private GuestApplOverviewData.Type type = GuestApplOverviewData.Type.APPLICATION;

    private JLabel typeLabel;
    private ButtonGroup typeGroup;
    private JRadioButton applTypeButton;
    private JRadioButton blackListTypeButton;
    private ToolButton addButton;
    private ToolButton removeButton;
    private GuestApplFilterPanel filterPanel;
    private GuestApplSearchPanel searchPanel;
    /**
     * The same list instance is handed to the table model and kept for the panel's lifetime.
     * Reloads refill it in place with clear and addAll on the event thread, so the table never
     * holds a stale reference.
     */
    private ArrayList<GuestApplOverviewData> data;
    private GuestApplTable applTable;
    private JScrollPane applTableScroll;
    private GuestApplEditor applEditor;
    /**
     * Set by onDataChanged. It is cleared on save, on a confirmed discard, on multi-selection,
     * after removal, and in loadSession.
     */
    private boolean isModified = false;
    private int iLastSingleSelectedRow = -1;    // Last row shown alone in the editor, -1 if none.
    /**
     * True when the user holds either edit flag. It is passed to the editor and decides whether
     * the add and remove buttons are visible.
     */
    private boolean m_isEditable = false;

    /**
     * Refreshes the route and role holder before building the UI. The table starts empty and gets
     * its first rows only when load() runs from a type switch, a filter change or loadSession.
     */
    public GuestApplTabPanel() {
        Database.getGuestApplDataHolder().updateFromDb();

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        m_isEditable = ActiveUser.getFlag("USER_APPLS_EDIT_CURRENT") ||
                        ActiveUser.getFlag("USER_APPLS_EDIT_ALL");

        applTypeButton = new JRadioButton(Common.getStr("GuestAppl.Tab.ApplTypeButton"));
        applTypeButton.setFocusPainted(false);
        // Removing the button's own mouse listeners stops a click from toggling the selection by
        // itself. The handler below selects the button only after the unsaved-data check passes,
        // so declining the prompt leaves the previous type selected.
        MouseListener[] listeners = applTypeButton.getMouseListeners();
        for (MouseListener l : listeners) applTypeButton.removeMouseListener(l);
        applTypeButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A click on the type already shown is ignored, so no reload happens.
                if (type == GuestApplOverviewData.Type.APPLICATION) return;
                if (isModified) {
                    if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.UnsavedData"))) return;
                    isModified = false;
                }
                // The group, the type field and all three components switch before the loader
                // starts, because load() reads type and the filter panel's state.
                typeGroup.setSelected(applTypeButton.getModel(), true);
                type = GuestApplOverviewData.Type.APPLICATION;
                if (addButton != null) addButton.setToolTipText(Common.getStr("GuestAppl.Tab.AddButton.Appl"));
                if (removeButton != null) removeButton.setToolTipText(Common.getStr("GuestAppl.Tab.RemoveButton.Appl"));
                filterPanel.toApplicationType();
                applTable.toApplicationType();
                applEditor.toApplicationType();

                // Database work runs off the event thread. load() is synchronized, so overlapping
                // reloads run one after another.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        load();
                    }
                });
                t.start();
            }
        });
        // Mirrors the application button: the same listener removal, unsaved check, component
        // switch and background reload, for the black-list type.
        blackListTypeButton = new JRadioButton(Common.getStr("GuestAppl.Tab.BlackListTypeButton"));
        blackListTypeButton.setFocusPainted(false);
        listeners = blackListTypeButton.getMouseListeners();
        for (MouseListener l : listeners) blackListTypeButton.removeMouseListener(l);
        blackListTypeButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (type == GuestApplOverviewData.Type.BLACK_LIST) return;
                if (isModified) {
                    if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.UnsavedData"))) return;
                    isModified = false;
                }
                typeGroup.setSelected(blackListTypeButton.getModel(), true);
                type = GuestApplOverviewData.Type.BLACK_LIST;
                if (addButton != null) addButton.setToolTipText(Common.getStr("GuestAppl.Tab.AddButton.BlackList"));
                if (removeButton != null) removeButton.setToolTipText(Common.getStr("GuestAppl.Tab.RemoveButton.BlackList"));
                filterPanel.toBlackListType();
                applTable.toBlackListType();
                applEditor.toBlackListType();

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        load();
                    }
                });
                t.start();
            }
        });
        // The group keeps the two buttons mutually exclusive. The application button starts
        // selected to match the initial value of type.
        typeGroup = new ButtonGroup();
        typeGroup.add(applTypeButton);
        typeGroup.add(blackListTypeButton);
        typeGroup.setSelected(applTypeButton.getModel(), true);
        typeGroup.setSelected(blackListTypeButton.getModel(), false);

        // Row 0 of the grid: the label spans columns 0 to 2, and the type buttons sit at columns 3
        // and 4.
        typeLabel = new JLabel(Common.getStr("GuestAppl.Tab.Type"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 5;
        c.insets.top = 0;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        add(typeLabel, c);
        c.gridx = 3;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 5;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        add(applTypeButton, c);
        c.gridx = 4;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 5;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        add(blackListTypeButton, c);

        // Add and remove buttons exist only for users with an edit flag. Otherwise both fields
        // stay null, and type switching skips their tooltips.
        if (ActiveUser.getFlag("USER_APPLS_EDIT_CURRENT") ||
            ActiveUser.getFlag("USER_APPLS_EDIT_ALL")) {
            // Inside this branch m_isEditable is always true, so the button is always visible. Its
            // size is fixed at 40 by 40 pixels.
            addButton = new ToolButton("add-item");
            addButton.setFocusPainted(false);
            addButton.setToolTipText(Common.getStr("GuestAppl.Tab.AddButton.Appl"));
            addButton.setMinimumSize(new Dimension(40, 40));
            addButton.setPreferredSize(new Dimension(40, 40));
            addButton.setMaximumSize(new Dimension(40, 40));
            addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onAddButtonClick();
                }
            });
            addButton.setVisible(m_isEditable);

            removeButton = new ToolButton("del-item");
            removeButton.setFocusPainted(false);
            removeButton.setToolTipText(Common.getStr("GuestAppl.Tab.RemoveButton.Appl"));
            removeButton.setMinimumSize(new Dimension(40, 40));
            removeButton.setPreferredSize(new Dimension(40, 40));
            removeButton.setMaximumSize(new Dimension(40, 40));
            removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onRemoveButtonClick();
                }
            });
            removeButton.setVisible(m_isEditable);

            // Row 1 holds the add button at column 0 and the remove button at column 1. The filter
            // panel follows from column 2.
            c.gridx = 0;
            c.gridy = 1;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.fill = GridBagConstraints.NONE;
            c.insets.left = 5;
            c.insets.top = 5;
            c.insets.right = 0;
            c.insets.bottom = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.NORTH;
            add(addButton, c);

            c.gridx = 1;
            c.gridy = 1;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.fill = GridBagConstraints.NONE;
            c.insets.left = 5;
            c.insets.top = 5;
            c.insets.right = 0;
            c.insets.bottom = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.NORTH;
            add(removeButton, c);
        }

        // Starts in application mode to match type. Filter changes report back through
        // filterApplied().
        filterPanel = new GuestApplFilterPanel();
        filterPanel.toApplicationType();
        filterPanel.setFilterListener(this);
        c.gridx = 2;
        c.gridy = 1;
        c.gridwidth = 4;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 5;
        c.insets.top = 0;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.WEST;
        add(filterPanel, c);

        // Text search over guest names, document numbers and plates; load() reads its text.
        searchPanel = new GuestApplSearchPanel();
        // Routes the search through the same path as a filter change, so the unsaved-data prompt
        // and the background reload both apply.
        searchPanel.getSearchButton().addActionListener(e -> filterApplied());
        c.gridx = 2;
        c.gridy = 2;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(searchPanel, c);

        // Created empty, and filled only by load(), onAddButtonClick and onRemoveButtonClick.
        data = new ArrayList<>();
        applTable = new GuestApplTable(data);
        // Only setSelectionInterval is gated by checkModified: if the user declines to discard
        // edits, the selection does not change. Additions through addSelectionInterval, as
        // loadSession uses, are not checked. The reported mode is always multiple-interval,
        // whatever mode is set.
        applTable.setSelectionModel(new DefaultListSelectionModel() {
            public void setSelectionInterval(int firstIndex, int lastIndex) {
                if (!checkModified()) return;
                super.setSelectionInterval(firstIndex, lastIndex);
            }

            public int getSelectionMode() {
                return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
            }
        });
        applTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {

                // Selecting several rows empties the editor and drops the modified flag without
                // asking. It also resets the last single row, so the next single pick loads the
                // editor again.
                if (applTable.getSelectedRowCount() > 1) {
                    isModified = false;
                    iLastSingleSelectedRow = -1;
                    applEditor.setData(null);
                    return;
                }

                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                // iLastSingleSelectedRow is kept here. Only the editor is emptied.
                if (lsm.isSelectionEmpty()) {
                    applEditor.setData(null);
                    return;
                }

                // Repeated events for the row already in the editor return early, so the editor is
                // not reset. The selection model already holds the new row, so the saved state is
                // the new selection. For example, picking row 7 of 120 saves (7, 120), and the
                // next reload with 120 rows reselects row 7.
                if (iLastSingleSelectedRow == applTable.getSelectedRow()) return;
                saveTableSelectionState();  // store current selection
                iLastSingleSelectedRow = applTable.getSelectedRow();

                // The view row is used directly as an index into data, so the table's rows must
                // stay in the same order as the list.
                applEditor.setData(data.get(iLastSingleSelectedRow));
            }
        });
        applTable.toApplicationType();
        // The editor panel sits east of the table. Only the 450-pixel preferred width counts,
        // because BorderLayout stretches the east component to the full height.
        applTableScroll = new JScrollPane(applTable);

        applEditor = new GuestApplEditor(m_isEditable);
        applEditor.toApplicationType();
        applEditor.setEditorListener(this);
        JPanel applEditorPanel = new JPanel(new BorderLayout());
        applEditorPanel.add(applEditor);
        applEditorPanel.setPreferredSize(new Dimension(450, 10));

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(applTableScroll, BorderLayout.CENTER);
        panel.add(applEditorPanel, BorderLayout.EAST);
        // Row 3 spans all six columns and takes all the extra space through weights of 1.0 in both
        // directions.
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 6;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets.left = 0;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        add(panel, c);
    }

    /**
     * Returns true when nothing is modified or when the user agrees to discard. On agreement it
     * saves the current selection, starts a background reload to drop the edits, and clears the
     * flag right away, before the reload finishes. It returns false only when the user declines.
     */
    private boolean checkModified() {
        if (isModified) {
            if (!Common.askConfirm(MainWindow.get(),
                    Common.getStr("GuestAppl.Confirmation.UnsavedData"))) return false;
            saveTableSelectionState();  // store current selection
            Thread t = new Thread(new Runnable() {
                public void run() {
                    load();
                }
            });
            t.start();
            isModified = false;
        }

        return true;
    }

    /**
     * Runs on a worker thread. It rebuilds data from GSTAPPL for the current type and filters, and
     * always refreshes the table on the event thread, even after an early return or an SQL
     * error.
     */
    private synchronized void load() {
        // Refreshed first, because the route, stage and role lookups below read this holder.
        Database.getGuestApplDataHolder().updateFromDb();

        // Rows are collected into a local list here; the list the table model shares is replaced
        // on the event thread once loading ends.
        final ArrayList<GuestApplOverviewData> data = new ArrayList<>();
        // Counts the rows kept after all checks. It is compared with MAX_TABLE_ROW_COUNT in the
        // finally block.
        int count = 0;
        // Borrowed from the pool and released in finally on every path, including the early
        // returns.
        SqlConnection connection = SqlPool.alloc();
        SqlConnection.DbmsType dbType = SqlConnectionFactory.getDbmsType();
        try {
            // With no rows of this type, load() returns early. The finally block still runs its
            // refresh and empties the table.
            String query = "SELECT COUNT(*) AS COUNT FROM GSTAPPL WHERE TYPE = '" + type.name() + "'";
            ResultSet result = connection.query(query);
            if (result.next()) {
                if (result.getInt("COUNT") == 0) return;
            } else
                return;

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            // MSSQL gets TOP right after SELECT, and MySQL gets LIMIT after ORDER BY. Other DBMS
            // types get no cap in the SQL.
            if (dbType == SqlConnection.DbmsType.EXTERNAL_MSSQL)
                sb.append("TOP ").append(MAX_TABLE_ROW_COUNT).append(" ");
            sb.append("TYPE, ID, OWNER_ID, COMETO_ID, CREATEDTIME, PERIOD_BEGIN, PERIOD_END, NUMBER, STATUS, CREATED_BY, QR_AFTER_APPROVAL FROM GSTAPPL");
            sb.append(" WHERE ");
            sb.append("TYPE = '").append(type.name()).append("'");
            // An application matches when its period overlaps the filter window. For a window of
            // days 10 to 20, a period of 5 to 12 matches by its end, 15 to 30 by its begin, and 1
            // to 31 by the covering clause. Black-list rows have no date filter.
            if (type == GuestApplOverviewData.Type.APPLICATION) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String fromDateStr = sdf.format(filterPanel.getFromDate());
                String tillDateStr = sdf.format(filterPanel.getTillDate());
                sb.append(" AND ");
                sb.append("(");
                    sb.append("(PERIOD_BEGIN BETWEEN '").append(fromDateStr).append("'").append(" AND ").append("'").append(tillDateStr).append("')");
                    sb.append(" OR ");
                    sb.append("(PERIOD_END BETWEEN '").append(fromDateStr).append("'").append(" AND ").append("'").append(tillDateStr).append("')");
                    sb.append(" OR ");
                    sb.append("(PERIOD_BEGIN <= '").append(fromDateStr).append("'").append(" AND ").append("PERIOD_END >= '").append(tillDateStr).append("')");
                sb.append(")");
            }

            boolean hasParamFilter = false;
            // Trimmed, so text made only of spaces adds no search condition.
            String param = searchPanel.getSearchField().getText().trim();
            if (!param.isEmpty()) {
                // For MySQL the text is rewritten here before being wrapped in percent signs
                // below. Other DBMS types use it unchanged.
                if (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL ||
                    dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL) {
                    param = param.replaceAll("\\\\", "\\\\\\\\\\\\\\\\"); // 4 backslashes
                    param = param.replaceAll("_", "\\_");
                    param = param.replaceAll("%", "\\%");
                }
                // MySQL and MSSQL both match the %-wrapped value with LIKE.
                final String likeOp = (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL ||
                                       dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL ||
                                       dbType == SqlConnection.DbmsType.EXTERNAL_MSSQL) ? "LIKE " : "";
                // The three placeholders, for person name, document number and plate number, all
                // receive the same %text% bytes. An application matches when any of its people or
                // cars matches. Each derived table is aliased T.
                sb.append(" AND ");
                    sb.append("(");
                    sb.append("ID IN (SELECT APPL_ID AS ID FROM (SELECT APPL_ID FROM GSTAPPL_PEOPLE WHERE NAME ");
                    sb.append(likeOp);
                    sb.append("?");
                    sb.append(" OR ");
                    sb.append("DOCNUMBER ");
                    sb.append(likeOp);
                    sb.append("?");
                    sb.append(") AS T)");
                    sb.append(" OR ");
                    sb.append("ID IN (SELECT APPL_ID AS ID FROM (SELECT APPL_ID FROM GSTAPPL_CAR WHERE LPNUMBER ");
                    sb.append(likeOp);
                    sb.append("?");
                    sb.append(") AS T)");
                sb.append(")");
                hasParamFilter = true;
            }

            // The owner condition is built as an OR chain. The set {3, 8} gives (OWNER_ID = 3 OR
            // OWNER_ID = 8). An empty set adds nothing, so every owner passes.
            if (filterPanel.hasOwnerIdsFilter()) {
                Set<Integer> ownerIds = filterPanel.getOwnerIds();
                if (ownerIds.size() != 0) {
                    sb.append(" AND ");
                    sb.append("(OWNER_ID = ");
                    Iterator<Integer> it = ownerIds.iterator();
                    while (it.hasNext()) {
                        sb.append(it.next());
                        if (it.hasNext()) sb.append(" OR OWNER_ID = ");
                    }
                    sb.append(")");
                }
            }

            // Ordering by ID makes the TOP or LIMIT cap keep the rows with the lowest IDs.
            sb.append(" ORDER BY ID");
            if (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL ||
                dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL)
                sb.append(" LIMIT ").append(MAX_TABLE_ROW_COUNT);

            query = sb.toString();
            // One byte array serves all three placeholders, because they share the same pattern.
            if (hasParamFilter) {
                byte bytes[] = Common.strToBytes("%" + param + "%");
                result = connection.query(query, bytes, bytes, bytes);
            } else {
                result = connection.query(query);
            }

            // Rows with ID 0, and applications missing either period end, are dropped before the
            // other checks.
            while (result.next()) {
                GuestApplOverviewData d = new GuestApplOverviewData(result);
                if (d.getId() == 0) continue;
                if (type == GuestApplOverviewData.Type.APPLICATION &&
                    (d.getPeriodBegin() == null || d.getPeriodEnd() == null))
                    continue;

                // The route and role filters apply only to applications. BY_ROUTES needs a
                // selected route. When the guest-card-issued box is checked, it also needs a fully
                // agreed application that GuestApplLogger reports as having a card issued.
                if (GuestApplOverviewData.Type.APPLICATION.equals(type)) {
                    final GuestApplFilterPanel.RoutesAndRolesType eRoutesAndRolesFilterType = filterPanel.getRoutesAndRolesFilterType();
                    if (GuestApplFilterPanel.RoutesAndRolesType.BY_ROUTES.equals(eRoutesAndRolesFilterType)) {
                        if (d.getRouteID() == 0) continue;  // Skip the Appl. because it has no Route
                        // The Appl. must have one of the selected Route(s):
                        ArrayList<Integer> xRoutesFilterList = new ArrayList<>();
                        List<Integer> routes = filterPanel.getRoutes();
                        for ( int id : routes ) xRoutesFilterList.add(id);
                        if (!xRoutesFilterList.contains(d.getRouteID())) continue;
                        if (filterPanel.isByRoutesGuestCardIssuedCheck()) {
                            // Only completely agreed Appls. are wanted:
                            if (!d.isAgreedCompletely) continue;
                            // ...and, if requested, only those with the GC already issued:
                            if (filterPanel.isByRoutesGuestCardIssuedCheck() &&
                                !GuestApplLogger.isGuestCardIssuedForApplId(d.getId())) continue;
                        }
                    } else if (GuestApplFilterPanel.RoutesAndRolesType.BY_ROUTES_STAGES.equals(eRoutesAndRolesFilterType)) {
                        // BY_ROUTES_STAGES keeps an application only when it has a current stage
                        // and that stage is in the selected list.
                        ArrayList<Integer> xRoutesStagesFilterList = new ArrayList<>();
                        List<Integer> routesStages = filterPanel.getRoutesStages();
                        for ( int id : routesStages ) xRoutesStagesFilterList.add(id);
                        if ((d.getRouteStageID() == 0) || !xRoutesStagesFilterList.contains(d.getRouteStageID())) continue;
                    } else if (GuestApplFilterPanel.RoutesAndRolesType.BY_ROLES.equals(eRoutesAndRolesFilterType)) {
                        // BY_ROLES walks the stages of the application's route from the first
                        // onward. It keeps the application as soon as a selected role on any stage
                        // has the wanted status, WAIT or AGREED according to the checkbox.
                        // Applications without a route or a stage, or whose route or first stage
                        // is not found, are dropped.
                        ArrayList<Integer> xRolesFilterList = new ArrayList<>();
                        List<Integer> roles = filterPanel.getRoles();
                        for ( int id : roles ) xRolesFilterList.add(id);
                        boolean isNeededRoleFound = false;
                        if ((d.getRouteID() != 0) && (d.getRouteStageID() != 0)) {
                            GuestApplDataHolder.Route xR = Database.getGuestApplDataHolder().getRouteByID(d.getRouteID());
                            if (xR == null) continue;
                            GuestApplDataHolder.RouteStage xRS = Database.getGuestApplDataHolder().getFirstRouteStageByRoute(xR);
                            if (xRS == null) continue;
                            while (true) {
                                for ( GuestApplDataHolder.Role role : xRS.rolesList ) {
                                    if (xRolesFilterList.contains(role.id)) {
                                        // not best solution, but simple (just to have "waiting" or "agreed" statuses...
                                        if (GuestApplLogger.isRoleNeeded(filterPanel.isByRolesWaitOrAgree() ?
                                                                         GuestApplDataHolder.RoleStatus.WAIT : GuestApplDataHolder.RoleStatus.AGREED,
                                                                         d.getId(), role))
                                            {
                                            isNeededRoleFound = true;
                                            break;
                                        }
                                    }
                                }
                                // Leaves the stage walk once a match is found. Otherwise the walk
                                // moves to the next stage of the same route until none is left.
                                if (isNeededRoleFound) break;
                                // or go next Route Stage from the same Route, if exists
                                xRS = Database.getGuestApplDataHolder().getNextRouteStageByRouteAndCurrentRSId(xR, xRS.id);
                                if (xRS  == null) break;
                            } // while
                        }
                        if (!isNeededRoleFound) continue;
                    }

                    // The flags are read for every row. Rows with a route and stage are shown to
                    // see-all users, and otherwise only when the first role that getCurrentRoles
                    // returns for that route, stage and owner has not agreed yet. Rows without a
                    // route or stage are shown to edit-all users, and to edit-current users only
                    // when they own the row.
                    boolean isSeeAll = ActiveUser.getFlag("USER_APPLS_SEE_ALL");
                    boolean isEditAll = ActiveUser.getFlag("USER_APPLS_EDIT_ALL");
                    boolean isEditCurrent = ActiveUser.getFlag("USER_APPLS_EDIT_CURRENT");

                    if ((d.getRouteID() != 0) && (d.getRouteStageID() != 0)) {
                        if (isSeeAll) {
                            data.add(d);
                            ++count;
                        } else {
                            // show the appl. only if the current user's role on its current stage has not agreed yet...
                            GuestApplDataHolder.Route xRoute = Database.getGuestApplDataHolder().getRouteByID(d.getRouteID());
                            if (xRoute != null) {
                                GuestApplDataHolder.RouteStage xRS = Database.getGuestApplDataHolder().getRouteStageByRouteAndRSId(xRoute, d.getRouteStageID());
                                if (xRS != null) {
                                    ArrayList<GuestApplDataHolder.Role> applCurrentRoles = GuestApplRoutines.getCurrentRoles(xRoute.id, xRS.id, d.getOwnerId());
                                    if (!applCurrentRoles.isEmpty()) {
                                        if (GuestApplRoutines.isRoleNotAgreedYet(d.getId(), xRS.id, applCurrentRoles.get(0))) {
                                            data.add(d);
                                            ++count;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (isEditAll) {
                        data.add(d);
                        ++count;
                    } else if (isEditCurrent) {
                        if (ActiveUser.getId() == d.getOwnerId()) {
                            data.add(d);
                            ++count;
                        }
                    }
                } else if (GuestApplOverviewData.Type.BLACK_LIST.equals(type)) {
                    data.add(d);
                    ++count;
                }
            }

            // With nothing kept, load() returns before the name queries. The finally block shows
            // an empty table.
            if (data.isEmpty()) return;

            // filling the Guest Names / Car License Numbers...
            // Assembling the list:
            String list = "";
            for (int i = 0; i < data.size(); ++i) {
                list += data.get(i).getId();
                if (i == data.size() - 1) break;
                list += ", ";
            }

            // People
            query = "SELECT APPL_ID, TYPE, NAME, EMP_ID FROM GSTAPPL_PEOPLE WHERE APPL_ID IN (" + list + ") ORDER BY NAME";
            result = connection.query(query);
            while (result.next()) {
                int applId = result.getInt("APPL_ID");
                GuestApplPerson.PersonType ePersonType = GuestApplPerson.PersonType.NORMAL;
                String sType = result.getString("TYPE");
                if (sType != null) {
                    try {
                        ePersonType = GuestApplPerson.PersonType.valueOf(sType);
                    } catch ( IllegalArgumentException xIAE ) {
                         ePersonType = GuestApplPerson.PersonType.NORMAL;
                    }
                }
                String name = null;
                if (GuestApplPerson.PersonType.NORMAL.equals(ePersonType)) {
                    name = Common.bytesToStr(result.getBytes("NAME"));
                } else if (GuestApplPerson.PersonType.EMP.equals(ePersonType)) {
                    PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(result.getInt("EMP_ID"));
                    if (xPDI != null) name = xPDI.getName();
                    else name = "?";
                }
                // Attaches the name to the matching overview row, stopping at the first match.
                for (GuestApplOverviewData d : data) {
                    if (d.getId() == applId) {
                        d.getGuestNames().add(name);
                        break;
                    }
                }
            }

            // Cars
            query = "SELECT APPL_ID, LPNUMBER FROM GSTAPPL_CAR WHERE APPL_ID IN (" + list + ") ORDER BY LPNUMBER";
            result = connection.query(query);
            while (result.next()) {
                int applId = result.getInt("APPL_ID");
                String lpNumber = Common.bytesToStr(result.getBytes("LPNUMBER"));
                for (GuestApplOverviewData d : data) {
                    if (d.getId() == applId) {
                        d.getGuestNames().add(lpNumber);
                    }
                }
            }
        } catch (SQLException ex) {
            // On an SQL error, the rows collected so far are still published by the finally block.
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Released before the event-thread handoff, so the pool slot is not held while waiting
            // on the UI.
            SqlPool.release(connection);
            connection = null;

            try {
                // invokeAndWait blocks the loader until the table shows the new rows. This holds
                // because every caller in this class runs load() on a new thread, and
                // invokeAndWait cannot be called from the event thread. Clearing the selection
                // empties the editor, and a saved selection is then restored.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        iLastSingleSelectedRow = -1;
                        GuestApplTabPanel.this.data.clear();
                        GuestApplTabPanel.this.data.addAll(data);
                        applTable.dataChanged();
                        applTable.clearSelection();
                        updateUI();
                        if (m_isCallRequired_agreed) restoreTableSelectionState();
                    }
                });
            } catch (Exception ex) {
                Common.logException(ex);
            }

            // Posted after the refresh, so the notice appears over the updated table.
            if (count == MAX_TABLE_ROW_COUNT) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Common.info(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.MaxRowCount", MAX_TABLE_ROW_COUNT));
                    }
                });
            }
        }
    }

    /**
     * Adding resets a non-default filter, after confirmation, so that the new item can appear. It
     * creates the item and logs ADD_APPL. On the event thread it then finds the new ID in data, or
     * appends it at the end, and selects and scrolls to it. For example, with 12 rows and the ID
     * absent, the item lands at index 12. A null result from creation aborts with nothing logged.
     */
    private void onAddButtonClick() {
        if (isModified) {
            if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.UnsavedData"))) return;
            isModified = false;
            applTable.clearSelection();
        }

        final boolean isDefaultFilter = filterPanel.isDefaultFilter();
        if (!isDefaultFilter) {
            if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.Filter"))) return;
            filterPanel.resetFilterToDefault();
        }

        GuestApplOverviewData appl;
        if (type == GuestApplOverviewData.Type.APPLICATION)
            appl = GuestApplOverviewData.createNewAppl(ActiveUser.getId());
        else
            appl = GuestApplOverviewData.createNewBlackListNode(ActiveUser.getId());
        if (appl == null) return;

        GuestApplLogger.insertLogLineToSql(
                new GuestApplLogger.LogLine(new Date(), appl.getId(), GuestApplLogger.Action.ADD_APPL));

        Thread t = new Thread(new Runnable() {
            public void run() {
                // A reload is needed only when the filter was reset. Under the default filter the
                // new item is appended without a query.
                if (!isDefaultFilter) load();

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        int i = 0;
                        for (i = 0; i < data.size(); ++i)
                            if (data.get(i).getId() == appl.getId()) break;

                        if (i == data.size()) {
                            data.add(appl);
                            applTable.dataChanged();
                            if (type == GuestApplOverviewData.Type.APPLICATION)
                                UserLog.log(Common.getStr("UserLog.GuestApplTab.ApplicationAdded",
                                        appl.getId(),
                                        Database.getPersonalDataHolder().getById(appl.getOwnerId()).getName(),
                                        Common.dateToStr(appl.getPeriodBegin()),
                                        Common.dateToStr(appl.getPeriodEnd())));
                            else
                                UserLog.log(Common.getStr("UserLog.GuestApplTab.BlackListAdded",
                                        appl.getId(),
                                        Database.getPersonalDataHolder().getById(appl.getOwnerId()).getName(),
                                        Common.dateToStr(new Date())));
                        }

                        applTable.setRowSelectionInterval(i, i);
                        applTable.scrollRectToVisible(applTable.getCellRect(i, 0, true));
                    }
                });
            }
        });
        t.start();
    }

    private void onRemoveButtonClick() {
        // A single row is removed without confirmation. Several rows prompt with a type-specific
        // message.
        final int[] selectedArr = applTable.getSelectedRows();
        if (selectedArr.length == 0) return;

        if (selectedArr.length > 1) {
            String sConfirm = "";
            if (GuestApplOverviewData.Type.APPLICATION.equals(type)) sConfirm = Common.getStr("GuestAppl.Tab.RemoveButton.Appls");
            else if (GuestApplOverviewData.Type.BLACK_LIST.equals(type)) sConfirm = Common.getStr("GuestAppl.Tab.RemoveButton.BlackLists");
            if (!Common.askConfirm(this, sConfirm)) return;
        }

        // Indices are removed from highest to lowest so that earlier removals do not shift the
        // indices still to come. For rows 2, 5 and 9 the order is 9, 5, 2; removing 2 first would
        // move row 5 to index 4.
        Arrays.sort(selectedArr);
        ArrayList<Integer> xSelectedList = new ArrayList<>();
        for (int selected : selectedArr) xSelectedList.add(selected);
        Collections.reverse(xSelectedList);
        for (int selected : xSelectedList) {
            // Each row gets its own pooled connection. The row is removed from data before the
            // deletes run, so a failed delete still drops it from the list. The application row is
            // deleted, then its people, then its cars.
            SqlConnection connection = SqlPool.alloc();
            try {
                int id = data.get(selected).getId();
                data.remove(selected);

                String query = "DELETE FROM GSTAPPL WHERE ID = " + id;
                connection.update(query);

                query = "DELETE FROM GSTAPPL_PEOPLE WHERE APPL_ID = " + id;
                connection.update(query);

                query = "DELETE FROM GSTAPPL_CAR WHERE APPL_ID = " + id;
                connection.update(query);

                if (type == GuestApplOverviewData.Type.APPLICATION)
                    UserLog.log(Common.getStr("UserLog.GuestApplTab.DeletedApplication", id));
                else
                    UserLog.log(Common.getStr("UserLog.GuestApplTab.DeletedBlackList", id));
            } catch (SQLException ex) {
                Common.logException(ex);
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            } finally {
                SqlPool.release(connection);
                connection = null;
            }
        }

        // Runs on the event thread, since it is reached from the button's action. It refreshes the
        // table, empties the selection and editor, and resets the flags.
        applTable.dataChanged();
        applTable.clearSelection();
        isModified = false;
        updateUI();
        iLastSingleSelectedRow = -1;
    }

    public boolean isModified() {
        return isModified;
    }

    /**
     * Called by the filter panel and by the search button. After any confirmation it reloads on a
     * new thread.
     */
    public void filterApplied() {
        if (isModified) {
            if (!Common.askConfirm(MainWindow.get(), Common.getStr("GuestAppl.Confirmation.UnsavedData"))) return;
            isModified = false;
        }

        Thread t = new Thread(new Runnable() {
            public void run() {
                load();
            }
        });
        t.start();
    }

    /**
     * Editor callback that marks unsaved edits, which the prompts elsewhere in the class check.
     */
    public void onDataChanged() {
        isModified = true;
    }

    /**
     * Editor callback after a save. updateUI repaints the panel with the saved values.
     */
    public void onDataSaved() {
        isModified = false;
        updateUI();
    }

    /**
     * The saved selected row and row count, plus a flag that tells the next load() refresh to
     * restore them.
     */
    private int m_iSelectedRow_agreed = -1;
    private int m_iOldTableSize_agreed = 0;
    private boolean m_isCallRequired_agreed = false;

    /**
     * Saves the selection before reloading, so that the agreed row stays selected when the row
     * count does not change.
     */
    public void onAgreed() {
        saveTableSelectionState();  // store current selection
        Thread t = new Thread(new Runnable() {
            public void run() {
                load();
            }
        });
        t.start();
    }

    private void saveTableSelectionState() {
        // store current selection, restored after the next load
        m_iSelectedRow_agreed = applTable.getSelectedRow();
        m_iOldTableSize_agreed = applTable.getRowCount();
        m_isCallRequired_agreed = true;
    }

    /**
     * Clears the flag first, so each save is restored at most once. The row is reselected by
     * index, and only when the count matches: 120 rows before and after reselects the row, while
     * 119 after leaves nothing selected.
     */
    private void restoreTableSelectionState() {
        m_isCallRequired_agreed = false;
        if ((m_iOldTableSize_agreed == applTable.getRowCount()) && (m_iSelectedRow_agreed != -1)) {
            applTable.setRowSelectionInterval(m_iSelectedRow_agreed, m_iSelectedRow_agreed);
        }
    }

    /**
     * Approval may proceed only when nothing is modified or the user agrees to discard the edits.
     */
    public boolean onTryToSendToApproval() {
        if (!checkModified()) return false;
        return true;
    }

    /**
     * Stores the type name, the filter state and the selected IDs, comma-joined without spaces.
     * Rows with IDs 41 and 57 give "41,57", and no selection gives "-1". IDs are stored rather
     * than indices, so they can be matched after a reload.
     */
    public void saveSession() {
        Session.setParam("ApplTab.Type", type.name());
        filterPanel.saveSession();
        // Save current row selection:
        int[] selected = applTable.getSelectedRows();
        if (selected.length == 0) {
            Session.setParam("ApplTab.Selected", "-1");
        } else {
            StringBuilder xSB = new StringBuilder();
            for ( int iIndex : selected ) {
                if (!xSB.toString().isEmpty()) xSB.append(",");
                xSB.append(data.get(iIndex).getId());
            }
            Session.setParam("ApplTab.Selected", xSB.toString());
        }
    }

    /**
     * An unreadable stored type is logged, and the current type is kept. The filter panel is
     * switched to the type before its own session state is restored.
     */
    public void loadSession() {
        String s = Session.getParam("ApplTab.Type");
        if (s != null) {
            try {
                type = GuestApplOverviewData.Type.valueOf(s);
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        if (type == GuestApplOverviewData.Type.APPLICATION) {
            typeGroup.setSelected(applTypeButton.getModel(), true);
            filterPanel.toApplicationType();
            applTable.toApplicationType();
            applEditor.toApplicationType();
        } else {
            typeGroup.setSelected(blackListTypeButton.getModel(), true);
            filterPanel.toBlackListType();
            applTable.toBlackListType();
            applEditor.toBlackListType();
        }

        filterPanel.loadSession();

        Thread t = new Thread(new Runnable() {
            public void run() {
                load();

                // Restore previous row selection:
                final String sSelected = Session.getParam("ApplTab.Selected");
                // Runs after load() returns, by which time load's own refresh has already run on
                // the event thread, so the selection posted below comes after its clearSelection.
                if ( (sSelected == null) || "-1".equals(sSelected) ) return;
                // Parses the stored IDs into a set, which removes duplicates.
                HashSet<Integer> xSelectedIDs = new HashSet<>();
                Scanner xScanner = new Scanner(sSelected);
                xScanner.useDelimiter(",");
                while (xScanner.hasNext()) {
                    try {
                        xSelectedIDs.add(xScanner.nextInt());
                    } catch (Exception xEx) {
                        Common.logException(xEx);
                    }
                }
                if (xSelectedIDs.isEmpty()) return;
                // Maps the IDs to current row indices. IDs that are no longer loaded are left out,
                // and if none remain nothing is selected.
                HashSet<Integer> xSelectedIndices = new HashSet<>();
                for ( int iID : xSelectedIDs ) {
                    for (int i = 0; i < data.size(); ++i) {
                        if ( data.get(i).getId() == iID ) {
                            xSelectedIndices.add(i);
                            break;
                        }
                    }
                }
                if (xSelectedIndices.isEmpty()) return;
                Integer[] iSelectedIndices = new Integer[xSelectedIndices.size()];
                iSelectedIndices = xSelectedIndices.toArray(iSelectedIndices);
                final Integer[] iSelectedIndicesFinal = iSelectedIndices;

                // A single row also sets the editor directly. Several rows are added one by one.
                // The scroll target is the lowest selected index, because getSelectedRow returns
                // that index whatever the set's order.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (iSelectedIndicesFinal.length == 1) {
                            applTable.setRowSelectionInterval(iSelectedIndicesFinal[0], iSelectedIndicesFinal[0]);
                            applEditor.setData(data.get(iSelectedIndicesFinal[0]));
                        } else if (iSelectedIndicesFinal.length > 1) {
                            for ( int index : iSelectedIndicesFinal ) {
                                applTable.getSelectionModel().addSelectionInterval(index, index);
                            }
                        }
                        applTable.scrollRectToVisible(applTable.getCellRect(applTable.getSelectedRow(), 0, true));
                    }
                });
            }
        });
        t.start();

        // Cleared right away, without a prompt, while the reload runs in the background.
        isModified = false;
    }

}
