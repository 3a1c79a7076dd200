/*
 * Lets the user pick guests (people or cars) by typing a search pattern into a dialog that queries
 * the database in the background. Each edit of the search field hands the trimmed text to a worker
 * thread. The worker wakes when the text differs from what it last searched and queries the people
 * or car table and, for people, the guest bindings table. It merges the rows into a set and pushes
 * them into the found table. In add mode the current selection, or a new entry built from the
 * typed text, becomes the result; in edit mode rows are moved into and out of a second table
 * seeded from a given set. Callers build the dialog through a factory method, call execute, which
 * blocks while the modal dialog is shown, and then read the result from getGuests.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;

/**
 * The dialog keeps two sets: guests is the baseline handed in for editing (empty for add dialogs)
 * and editorDataSet is the working selection that getGuests returns. Cancelling or closing copies
 * the baseline back into the working set, so execute then reports no change.
 */
@SuppressWarnings("serial")
public class GuestApplSearchDialog extends TCDialog {

    /**
     * Decides which tables are queried, which guest class each result row becomes, and which
     * column model both tables use.
     */
    private enum Mode {
        PERSON,
        CAR
    };

    /**
     * Single background worker that serialises searches: the latest requested pattern sits in a
     * field guarded by the thread's own monitor, so rapid typing collapses into one search of
     * whatever text is current when the worker next looks, not one query per keystroke.
     */
    private class GuestApplSearchDialogThread extends Thread {

        /**
         * Trimmed patterns shorter than this clear the found table without querying; for example
         * "ab" clears it while "abc" searches.
         */
        public static final int MIN_PATTERN_LENGTH = 3;
        /**
         * Cap on rows shown; the first query's row count decides whether the bindings query runs
         * and how many rows it may still add.
         */
        public static final int MAX_TABLE_ROWS_COUNT = 100;

        /**
         * Starts empty so the first loop pass, whose last-searched value is null, runs one search
         * of the empty pattern, which only clears the table, before the worker goes to sleep.
         */
        private String pattern = "";
        private boolean stop = false;

        /**
         * Called on each search-field edit; it replaces any pattern not yet picked up and wakes
         * the worker if it is waiting. Holding the monitor is what makes the notify call legal.
         */
        public void search(String pattern) {
            synchronized (this) {
                this.pattern = pattern;
                try {
                    this.notify();
                } catch (IllegalMonitorStateException ex) {
                    Common.logException(ex);
                }
            }
        }

        /**
         * Ends the worker loop after its current pass; the notify wakes a worker blocked in wait
         * so it can see the flag. A search already running finishes and still publishes its
         * results.
         */
        public void cancel() {
            synchronized (this) {
                stop = true;
                try {
                    this.notify();
                } catch (IllegalMonitorStateException ex) {
                    Common.logException(ex);
                }
            }
        }

        @Override
        public void run() {
            // Last pattern actually searched; comparing against it keeps a wake-up with unchanged
            // text from re-running the same query.
            String tmpPattern = null;
            while (!stop) {
                String pattern = null;
                synchronized (this) {
                    // Either take the new pattern or sleep until search or cancel notifies; after
                    // waking, the local pattern stays null and the loop checks both the stop flag
                    // and the pattern again.
                    if (!this.pattern.equals(tmpPattern))
                        pattern = this.pattern;
                    else {
                        try {
                            this.wait();
                        } catch (Exception ex) {
                            Common.logException(ex);
                        }
                    }
                }
                if (pattern == null)
                    continue;

                // The query runs outside the monitor, so search calls from the UI never wait on
                // the database.
                doSearch(pattern);

                tmpPattern = pattern;
            }
        }

        private void doSearch(String pattern) {

            // The field listener already trims, but trimming here keeps the length check
            // independent of the caller.
            pattern = pattern.trim();

            // The literal text (?) is treated like a too-short pattern: the found table is emptied
            // and no connection is taken.
            if (pattern.length() < MIN_PATTERN_LENGTH || pattern.equals("(?)")) {
                searchData.clear();
                searchDataTableModel.fireTableDataChanged();
                return;
            }
            
            // Rows from both queries are merged through this set, so a guest found in both tables,
            // or twice in one, appears once, as far as the guest classes' equality treats them as
            // the same.
            Set<GuestApplGuest> guestsSet = new HashSet<GuestApplGuest>();
            ArrayList<GuestApplGuest> guestsArray = new ArrayList<GuestApplGuest>();

            // The pooled connection must go back to the pool; the finally block below releases it
            // on every exit, including the early return when the row cap is reached.
            SqlConnection connection = SqlPool.alloc();
            SqlConnection.DbmsType dbType = SqlConnectionFactory.getDbmsType();
            // Counts rows read from the first query, not distinct guests, so the set may end up
            // with fewer entries than count.
            int count = 0;

            try {

                // Escape backslashes and LIKE wildcards
                if (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL ||
                        dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL ||
                        dbType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
                    pattern = pattern.replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
                    pattern = pattern.replaceAll("_", "\\_");
                    pattern = pattern.replaceAll("%", "\\%");
                }

                String sql = null;
                ResultSet result = null;

                // In bindings-only mode the people and car tables are skipped and count stays 0,
                // so the bindings query may return up to the full 100 rows.
                if (!bindingsOnlyMode) {

                    if (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL ||
                            dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL ||
                            dbType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {

                        // Matches the pattern anywhere in the column; for example abc becomes
                        // %abc% and finds "Zabcx".
                        String patternLike = "%" + pattern + "%";

                        if (mode == Mode.PERSON) {

                            // A null person type is handled like NORMAL; EMP restricts the query
                            // to employee rows.
                            if (personType != null && !personType.equals(GuestApplPerson.PersonType.NORMAL)) {
                                if (personType.equals(GuestApplPerson.PersonType.EMP)) {
                                    sql = "SELECT TYPE, NAME, EMP_ID, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER," +
                                            " COMMENT, EMAIL" +
                                            " FROM GSTAPPL_PEOPLE WHERE TYPE='EMP' AND (NAME LIKE ?" +
                                            " OR DOCNUMBER LIKE ?)";
                                    // PostgreSQL gets no GROUP BY because TYPE, EMP_ID and COMMENT
                                    // are selected without being grouped or aggregated, which it
                                    // rejects; duplicates there are collapsed only by the set.
                                    if (dbType != SqlConnection.DbmsType.EXTERNAL_POSTGRES)
                                        sql += " GROUP BY NAME, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER, EMAIL";
                                    sql += " LIMIT 100";
                                }
                            } else {
                                sql = "SELECT TYPE, NAME, EMP_ID, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER," +
                                        " COMMENT, EMAIL" +
                                        " FROM GSTAPPL_PEOPLE WHERE (TYPE IS NULL OR TYPE='NORMAL') AND (NAME LIKE ?" +
                                        " OR DOCNUMBER LIKE ?)";
                                if (dbType != SqlConnection.DbmsType.EXTERNAL_POSTGRES)
                                    sql += " GROUP BY NAME, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER, EMAIL";
                                sql += " LIMIT 100";
                            }

                            // The same %pattern% value binds both placeholders, so a row matches
                            // on either name or document number.
                            result = connection.query(sql, patternLike, patternLike);

                        } else if (mode == Mode.CAR) {

                            // Car search matches on plate number or model, with the same wildcard
                            // wrapping and row cap as the people query.
                            sql = "SELECT LPNUMBER, MODEL, COLOR, COMMENT FROM GSTAPPL_CAR" +
                                    " WHERE LPNUMBER LIKE ? OR MODEL LIKE ?";
                            if (dbType != SqlConnection.DbmsType.EXTERNAL_POSTGRES)
                                sql += " GROUP BY LPNUMBER, MODEL, COLOR";
                            sql += " LIMIT 100";

                            result = connection.query(sql, patternLike, patternLike);
                        }

                    } else if (dbType == SqlConnection.DbmsType.EXTERNAL_MSSQL) {

                        // SQL Server compares with = rather than LIKE, so only an exact name or
                        // document number matches, and TOP 100 takes the place of LIMIT. Columns
                        // outside the GROUP BY are wrapped in MIN so the grouped query is valid,
                        // picking one value per group.
                        if (mode == Mode.PERSON) {

                            if (personType != null && !personType.equals(GuestApplPerson.PersonType.NORMAL)) {
                                if (personType.equals(GuestApplPerson.PersonType.EMP)) {
                                    sql = "SELECT TOP 100 MIN(TYPE) AS TYPE, NAME, MIN(EMP_ID) AS EMP_ID, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER," +
                                            " MIN(COMMENT) AS COMMENT, EMAIL" +
                                            " FROM  GSTAPPL_PEOPLE WHERE TYPE='EMP' AND" +
                                            " (NAME = ? OR DOCNUMBER = ?) GROUP BY NAME, BIRTHDATE, DOCTYPE," +
                                            " DOCNAME, DOCNUMBER, EMAIL";
                                }
                            } else {
                                sql = "SELECT TOP 100 MIN(TYPE) AS TYPE, NAME, MIN(EMP_ID) AS EMP_ID, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER," +
                                        " MIN(COMMENT) AS COMMENT, EMAIL" +
                                        " FROM  GSTAPPL_PEOPLE WHERE (TYPE IS NULL OR TYPE='NORMAL') AND" +
                                        " (NAME = ? OR DOCNUMBER = ?) GROUP BY NAME, BIRTHDATE, DOCTYPE, DOCNAME," +
                                        " DOCNUMBER, EMAIL";
                            }

                            // Binds the raw pattern, without the % wrapping used for the other
                            // database types.
                            result = connection.query(sql, pattern, pattern);

                        } else if (mode == Mode.CAR) {

                            // Exact plate or model match, grouped so each plate, model and colour
                            // combination appears once with one comment.
                            sql =
                                    "SELECT TOP 100 LPNUMBER, MODEL, COLOR, MIN(COMMENT) AS COMMENT FROM" +
                                    " GSTAPPL_CAR" +
                                    " WHERE LPNUMBER = ? OR MODEL = ?" +
                                    " GROUP BY LPNUMBER, MODEL, COLOR";

                            result = connection.query(sql, pattern, pattern);
                        }

                    } else {
                        // Any other database type aborts the search with an exception; the finally
                        // block still runs and publishes the empty set.
                        throw new IllegalStateException("Unsupported db type: " + dbType.name());
                    }

                    if (result != null) {
                        // Each row becomes a person or a car depending on the dialog mode.
                        while (result.next()) {
                            if (mode == Mode.PERSON)
                                guestsSet.add(new GuestApplPerson(result, false));
                            else if (mode == Mode.CAR)
                                guestsSet.add(new GuestApplCar(result, false));
                            ++count;
                        }
                    }

                    // When the first query already filled the cap, the bindings query is skipped;
                    // the return still passes through finally, which publishes what was found.
                    if (count >= MAX_TABLE_ROWS_COUNT) return;
                }

                // Cleared so that when no bindings query is built, as in car mode, the earlier
                // result set is not read again as people.
                result = null;

                // fewer than 100 results were found so far
                if (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL ||
                        dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL ||
                        dbType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {

                    if (mode == Mode.PERSON) {
                        // Bindings store the document as separate series and number columns; they
                        // are joined with the connection's own concatenation syntax so they can be
                        // matched and shown as one DOCNUMBER. Only NORMAL-type bindings are
                        // returned.
                        sql = "SELECT TYPE, NAME, EMP_ID, BIRTHDATE, DOCTYPE, DOCNAME," +
                                " EMAIL, " + connection.getConcatStr("SERIES", "NUMBER") + " AS DOCNUMBER," +
                                " COMMENT FROM GUESTBINDINGS WHERE TYPE='NORMAL' AND (NAME LIKE ?" +
                                " OR " + connection.getConcatStr("SERIES", "NUMBER") + " LIKE ?)";
                        if (dbType != SqlConnection.DbmsType.EXTERNAL_POSTGRES)
                            sql += " GROUP BY NAME, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER, EMAIL";
                        // Limits to the rows still free under the cap; for example 37 rows from
                        // the first query leave LIMIT 63, and bindings-only mode gives LIMIT 100.
                        sql += " LIMIT " + (MAX_TABLE_ROWS_COUNT - count);

                        String patternLike = "%" + pattern + "%";
                        result = connection.query(sql, patternLike, patternLike);
                    }

                } else if (dbType == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
                    if (mode == Mode.PERSON) {
                        // The same remaining-row arithmetic goes through TOP, with series and
                        // number joined by + and compared for exact equality.
                        sql =
                                "SELECT TOP " + (MAX_TABLE_ROWS_COUNT - count) + " MIN(TYPE) AS TYPE, NAME, MIN(EMP_ID) AS EMP_ID, BIRTHDATE," +
                                " DOCTYPE, DOCNAME, EMAIL, (SERIES+NUMBER) AS DOCNUMBER, MIN(COMMENT) AS COMMENT" +
                                " FROM GUESTBINDINGS" +
                                " WHERE TYPE='NORMAL' AND (NAME=? OR (SERIES+NUMBER)=?)" +
                                " GROUP BY NAME, BIRTHDATE, DOCTYPE, DOCNAME, (SERIES+NUMBER), EMAIL";
                        result = connection.query(sql, pattern, pattern);
                    }
                } else {
                    throw new IllegalStateException("Unsupported db type: " + dbType.name());
                }

                // Only a people query reads from the bindings table, so every row here becomes a
                // person.
                if (result != null) {
                    while (result.next()) guestsSet.add(new GuestApplPerson(result, false));
                }

            } catch (SQLException ex) {
                // A database error is logged and reported to the user; the finally block still
                // replaces the found table with whatever rows were read before the failure.
                Common.logException(ex);
                Common.error(GuestApplSearchDialog.this, Common.getStr("Common.errorAccessingDb"));
                return;
            } finally {
                // Runs on every exit: the connection returns to the pool and the merged set
                // becomes a fresh list handed to the found table model. Row indices used by the
                // selection and click handlers refer to this list.
                SqlPool.release(connection);
                connection = null;
                guestsArray.addAll(guestsSet);
                searchData = guestsArray;
                searchDataTableModel.setData(searchData);
            }
        }
    };

    /**
     * Consulted whenever a person is built from typed text, to decide whether the document type
     * and name become OTHER or stay empty.
     */
    private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);

    /**
     * Baseline for edit dialogs, replaced by setGuests, and empty in add dialogs; cancel and close
     * restore the working set from it, and execute compares the result against it.
     */
    private Set<GuestApplGuest> guests;
    private Mode mode;
    /**
     * Only add-person dialogs set this; null searches normal people.
     */
    private GuestApplPerson.PersonType personType = null;
    /**
     * When true, the worker queries only the bindings table.
     */
    private boolean bindingsOnlyMode = false;
    private boolean addGuestsMode = false;
    /**
     * Together with a global setting, makes execute skip the dialog in person mode and only ask
     * for a name.
     */
    private boolean supressDialog = false;

    private GuestApplSearchDialogThread thread;

    private JPanel centerPanel;

    private JTextField searchField;

    /**
     * Replaced by the worker after each search; row indices from the found table index into it.
     */
    private ArrayList<GuestApplGuest> searchData;
    private GuestApplGuest.GuestApplGuestTableModel searchDataTableModel;
    private DefaultTableColumnModel searchDataTableColumnModel;
    private JTable searchDataTable;
    private JScrollPane searchDataTableScroll;

    private ToolButton editorRightButton;
    private ToolButton editorLeftButton;
    private JPanel editorButtonsPanel;

    /**
     * Working selection returned by getGuests.
     */
    private Set<GuestApplGuest> editorDataSet;
    private GuestApplGuest.GuestApplGuestTableModel editorDataTableModel;
    private DefaultTableColumnModel editorDataTableColumnModel;
    private JTable editorDataTable;
    private JScrollPane editorDataTableScroll;

    private JButton okButton;
    private JButton cancelButton;
    private JPanel buttonsPanel;

    private ActionListener okListener;
    private KeyStroke okKey;

    /**
     * Builds the whole UI and starts the worker; the add or edit setup (Enter binding, visible
     * panels, baseline set) is applied afterwards by the factory methods that call this
     * constructor.
     */
    private GuestApplSearchDialog(Mode m, GuestApplPerson.PersonType personType) {
        super(MainWindow.get(), "");

        this.setResizable(true);

        mode = m;
        this.personType = personType;

        thread = new GuestApplSearchDialogThread();

        this.setLayout(new BorderLayout());

        // Closing the window acts like Cancel: it stops the worker and resets the selection to the
        // baseline.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thread.cancel();
                editorDataSet.clear();
                editorDataSet.addAll(guests);
                GuestApplSearchDialog.this.dispose();
            }
        });

        centerPanel = new JPanel();
        centerPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // initialize components

        okListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The worker is cancelled first on every OK press.
                thread.cancel();

                if (addGuestsMode) {
                    // Blank text leaves the dialog open.
                    if (searchField.getText().trim().isEmpty()) {
                        return;
                    }
                    // In add mode with nothing selected in the found table, the typed text becomes
                    // a new guest: a person named after it, or a car with it as the plate number.
                    if (editorDataSet.isEmpty()) {
                        if (mode == Mode.PERSON) {
                            GuestApplPerson person = new GuestApplPerson();
                            person.setName(searchField.getText().trim());
                            // The document type and name are OTHER only when that type is shown in
                            // the document combo boxes; otherwise the type is null and the name
                            // empty.
                            boolean visibleOther = documentRepo.isVisibleDocumentInComboBoxes(DocType.OTHER);
                            person.setDocType(visibleOther ? DocType.OTHER.name() : null);
                            person.setDocName(visibleOther ? DocType.OTHER.name() : "");
                            editorDataSet.add(person);
                        } else {
                            GuestApplCar car = new GuestApplCar();
                            car.setLpNumber(searchField.getText().trim());
                            editorDataSet.add(car);
                        }
                    }
                }

                GuestApplSearchDialog.this.dispose();

            }
        };

        // Reports a minimum width of 300 pixels at the normal height, and a zero size before the
        // field is added to a container.
        searchField = new TextFieldWithContextMenu() {
            public Dimension getMinimumSize() {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);

                Dimension oldSize = super.getMinimumSize();
                return new Dimension(300, oldSize.height);
            }
        };
        // Every insert or removal sends the trimmed text to the worker; in add mode it also keeps
        // OK enabled only while the text is not blank. Attribute changes are ignored.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if (addGuestsMode)
                    okButton.setEnabled(!searchField.getText().trim().isEmpty());
                thread.search(searchField.getText().trim());
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                if (addGuestsMode)
                    okButton.setEnabled(!searchField.getText().trim().isEmpty());
                thread.search(searchField.getText().trim());
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        // Enter is bound to the OK action only in add mode, by toAddGuestsMode.
        okKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

        // add components

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.NORTH;
        JLabel xSearchLabel = new JLabel(Common.getStr("GuestApplSearchDialog.Search"));
        centerPanel.add(xSearchLabel, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        // The label and the field share cell 0,0; the 100-pixel left inset places the field to the
        // right of the label text.
        c.insets.left = 100;
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.NORTH;
        centerPanel.add(searchField, c);

        searchData = new ArrayList<GuestApplGuest>();
        searchDataTableModel = new GuestApplGuest.GuestApplGuestTableModel(searchData);
        if (mode == Mode.PERSON) {
            searchDataTableColumnModel = new GuestApplPerson.GuestApplPersonTableColumnModel(false);
        } else if (mode == Mode.CAR) {
            searchDataTableColumnModel = new GuestApplCar.GuestApplCarTableColumnModel(false);
        }
        searchDataTable = new JTable(searchDataTableModel, searchDataTableColumnModel);
        ListSelectionModel searchDataSelectionModel = searchDataTable.getSelectionModel();
        // The move-right button follows whether anything is selected. In add mode the selection
        // itself is the result: the working set is cleared and refilled with the selected rows on
        // every change, so OK with rows selected returns them and builds no new guest.
        searchDataSelectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel model = (ListSelectionModel) e.getSource();
                if (model.isSelectionEmpty()) editorRightButton.setEnabled(false);
                else editorRightButton.setEnabled(true);
                if (!addGuestsMode) return;
                editorDataSet.clear();
                if (model.isSelectionEmpty()) return;
                int[] selected = searchDataTable.getSelectedRows();
                for (int i : selected) editorDataSet.add(searchData.get(i));
            }
        });
        // In edit mode a double-click adds the selected rows, the same as the move-right button;
        // the editor table and OK button are refreshed only when at least one row was not already
        // in the set.
        searchDataTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (addGuestsMode) return;
                if (e.getClickCount() != 2) return;
                int[] selected = searchDataTable.getSelectedRows();
                if (selected.length == 0) return;
                boolean b = false;
                for (int i : selected) b |= editorDataSet.add(searchData.get(i));
                if (!b) return;
                ArrayList<GuestApplGuest> list = new ArrayList<GuestApplGuest>(editorDataSet);
                editorDataTableModel.setData(list);
                okButton.setEnabled(true);
            }
        });
        searchDataTableScroll = new JScrollPane(searchDataTable) {
            public Dimension getMinimumSize() {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);
                return new Dimension(400, 300);
            }
        };
        JLabel xSearchTableLabel = new JLabel(Common.getStr("GuestApplSearchDialog.Found"));
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        // The Found label also sits in cell 0,0, and its 30-pixel top inset drops it below the
        // search row, just above the table in row 1.
        c.insets.top = 30;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.NORTH;
        centerPanel.add(xSearchTableLabel, c);
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        centerPanel.add(searchDataTableScroll, c);

        //>
        editorRightButton = new ToolButton("move-right-double");
        editorRightButton.setEnabled(false);
        editorRightButton.setToolTipText(Common.getStr("GuestApplSearchDialog.Select"));
        editorRightButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (addGuestsMode) return;
                int[] selected = searchDataTable.getSelectedRows();
                if (selected.length == 0) return;
                boolean b = false;
                // Set.add returns false for rows already present, so b ends true only when
                // something new was added.
                for (int i : selected) b |= editorDataSet.add(searchData.get(i));
                if (!b) return;
                ArrayList<GuestApplGuest> list = new ArrayList<GuestApplGuest>(editorDataSet);
                editorDataTableModel.setData(list);
                okButton.setEnabled(true);
            }
        });
        editorRightButton.setFocusPainted(false);

        //<
        editorLeftButton = new ToolButton("move-left-double");
        editorLeftButton.setEnabled(false);
        editorLeftButton.setToolTipText(Common.getStr("GuestApplSearchDialog.Remove"));
        editorLeftButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (addGuestsMode) return;
                // Selected indices refer to the editor table's current data list, which is rebuilt
                // from the set after each change; OK stays enabled only while the set is not
                // empty.
                int[] selected = editorDataTable.getSelectedRows();
                if (selected.length == 0) return;
                for (int i : selected)
                    editorDataSet.remove(editorDataTableModel.getData().get(i));
                ArrayList<GuestApplGuest> list = new ArrayList<GuestApplGuest>(editorDataSet);
                editorDataTableModel.setData(list);
                if (editorDataSet.isEmpty())
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }
        });
        editorLeftButton.setFocusPainted(false);

        editorButtonsPanel = new JPanel();
        // Stacks the two move buttons vertically in a fixed 30 by 70 pixel column between the two
        // tables.
        editorButtonsPanel.setLayout(new GridLayout(2, 1, 0, 5));
        editorButtonsPanel.setMinimumSize(new Dimension(30, 70));
        editorButtonsPanel.setPreferredSize(new Dimension(30, 70));
        editorButtonsPanel.setMaximumSize(new Dimension(30, 70));
        editorButtonsPanel.add(editorRightButton);
        editorButtonsPanel.add(editorLeftButton);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 0;
        c.insets.top = 0;
        c.insets.right = 0;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        centerPanel.add(editorButtonsPanel, c);

        guests = new HashSet<GuestApplGuest>();
        editorDataSet = new HashSet<GuestApplGuest>();

        // The editor table starts empty; setGuests fills it in edit mode.
        editorDataTableModel = new GuestApplGuest.GuestApplGuestTableModel(new ArrayList<GuestApplGuest>());
        if (mode == Mode.PERSON) {
            editorDataTableColumnModel = new GuestApplPerson.GuestApplPersonTableColumnModel(false);
        } else if (mode == Mode.CAR) {
            editorDataTableColumnModel = new GuestApplCar.GuestApplCarTableColumnModel(false);
        }
        editorDataTable = new JTable(editorDataTableModel, editorDataTableColumnModel);
        ListSelectionModel editorSelectionModel = editorDataTable.getSelectionModel();
        editorSelectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel model = (ListSelectionModel) e.getSource();
                if (model.isSelectionEmpty()) editorLeftButton.setEnabled(false);
                else editorLeftButton.setEnabled(true);
            }
        });
        // Same minimum size as the found table, so both columns start at 400 by 300 pixels.
        editorDataTableScroll = new JScrollPane(editorDataTable) {
            public Dimension getMinimumSize() {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);
                return new Dimension(400, 300);
            }
        };
        JLabel xEditorTableLable = new JLabel(Common.getStr("GuestApplSearchDialog.Selected"));
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 2;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 5;
        c.insets.top = 30;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.NORTH;
        centerPanel.add(xEditorTableLable, c);
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 2;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.insets.left = 5;
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        centerPanel.add(editorDataTableScroll, c);

        this.add(centerPanel, BorderLayout.CENTER);

        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setMinimumSize(new Dimension(120, 30));
        okButton.setPreferredSize(new Dimension(120, 30));
        okButton.setMaximumSize(new Dimension(120, 30));
        okButton.addActionListener(okListener);
        // OK starts disabled; in add mode typing enables it, and in edit mode moving or removing
        // rows does.
        okButton.setEnabled(false);

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setMinimumSize(new Dimension(120, 30));
        cancelButton.setPreferredSize(new Dimension(120, 30));
        cancelButton.setMaximumSize(new Dimension(120, 30));
        // Cancel discards all changes by copying the baseline back into the working set before
        // closing.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                thread.cancel();
                editorDataSet.clear();
                editorDataSet.addAll(guests);
                GuestApplSearchDialog.this.dispose();
            }
        });

        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);

        this.add(buttonsPanel, BorderLayout.SOUTH);

        // The worker starts only after every component it touches exists; its first pass clears
        // the found table.
        thread.start();
    }

    @Override
    public void setTitle(String sTitle) {
        super.setTitle(sTitle);
    }

    /**
     * Add dialogs start with an empty baseline, so execute returns true whenever a guest was
     * selected or typed.
     */
    public static GuestApplSearchDialog createAddPersonSearchDialog(GuestApplPerson.PersonType type) {
        GuestApplSearchDialog dialog = new GuestApplSearchDialog(Mode.PERSON, type);
        dialog.toAddGuestsMode();
        return dialog;
    }

    public static GuestApplSearchDialog createAddCarSearchDialog() {
        GuestApplSearchDialog dialog = new GuestApplSearchDialog(Mode.CAR, null);
        dialog.toAddGuestsMode();
        return dialog;
    }

    /**
     * Edit dialogs search normal people, since the person type is null, and start with the given
     * set in the selected table.
     */
    public static GuestApplSearchDialog createEditPersonSearchDialog(Set<GuestApplGuest> guests) {
        GuestApplSearchDialog dialog = new GuestApplSearchDialog(Mode.PERSON, null);
        dialog.toEditGuestsMode();
        dialog.setGuests(guests);
        return dialog;
    }

    public static GuestApplSearchDialog createEditCarSearchDialog(Set<GuestApplGuest> guests) {
        GuestApplSearchDialog dialog = new GuestApplSearchDialog(Mode.CAR, null);
        dialog.toEditGuestsMode();
        dialog.setGuests(guests);
        return dialog;
    }

    public boolean execute() {

        // When the global setting is positive or suppression was requested, person dialogs become
        // a plain name prompt, while car dialogs still show the full dialog. A cancelled prompt
        // returns false; an entered name returns true with one new person as the result.
        if (Globals.get().getInt("MISC_NO_PERSON_APPL_SEARCH") > 0 || supressDialog) {

            if (mode == Mode.PERSON) {

                thread.cancel();

                String name = Common.askForString(MainWindow.get(), Common.getStr("GuestApplSearchDialog.EnterPersonName"));
                if (name == null) return false;

                GuestApplPerson guest = new GuestApplPerson();

                guest.setName(name);
                boolean visibleOther = documentRepo.isVisibleDocumentInComboBoxes(DocType.OTHER);
                guest.setDocType(visibleOther ? DocType.OTHER.name() : null);
                guest.setDocName(visibleOther ? DocType.OTHER.name() : "");

                editorDataSet = new HashSet<GuestApplGuest>();
                editorDataSet.add(guest);

                return true;
            }
        }

        // The dialog is application-modal, so setVisible blocks until OK, Cancel or closing
        // disposes it.
        pack();
        setModal(true);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setLocationRelativeTo(MainWindow.get());
        setVisible(true);

        // Reports a change when the working set and the baseline differ in either direction; for
        // example baseline {A, B} and result {A} gives true, while Cancel restores the baseline
        // and gives false.
        return !(guests.containsAll(editorDataSet) && editorDataSet.containsAll(guests));
    }

    public Set<GuestApplGuest> getGuests() {
        // Returns the working set itself, not a copy.
        return editorDataSet;
    }

    /**
     * Read by the worker at each search, so the change applies from the next search on.
     */
    public void setBindingsOnlyMode(boolean bindingsOnlyMode) {
        this.bindingsOnlyMode = bindingsOnlyMode;
    }

    /**
     * Keeps the given set as the baseline reference and copies its contents into the working set
     * and the editor table.
     */
    private void setGuests(Set<GuestApplGuest> guests) {
        this.guests = guests;
        editorDataSet.clear();
        editorDataSet.addAll(this.guests);
        ArrayList<GuestApplGuest> list = new ArrayList<GuestApplGuest>(editorDataSet);
        editorDataTableModel.setData(list);
    }

    public void setSupressDialog(boolean value) {
        supressDialog = value;
    }

    /**
     * Hides the move buttons and the selected table, and lets Enter in the search field trigger
     * OK.
     */
    private void toAddGuestsMode() {
        addGuestsMode = true;
        editorButtonsPanel.setVisible(false);
        editorDataTableScroll.setVisible(false);
        searchField.registerKeyboardAction(okListener, okKey, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    private void toEditGuestsMode() {
        addGuestsMode = false;
        editorButtonsPanel.setVisible(true);
        editorDataTableScroll.setVisible(true);
        searchField.unregisterKeyboardAction(okKey);
    }
}
