/*
 * Implements a modal dialog for maintaining the list of job positions stored in the POSITIONS_LIST
 * table, where edits are kept in memory until Apply. The dialog puts add, remove and rename
 * buttons and a filter field above a one-column table, and each action calls into the inner table
 * model. The model holds the full list, a filtered view and three pending-change collections: rows
 * to delete, rows to merge into another position, and stored names to rename. The constructor
 * fills the model through dbToModel; Apply runs modelToDB, which replays those changes and inserts
 * unsaved rows in one transaction, with an audit record for each. Discard or closing writes
 * nothing, and callers can read isChanged afterwards to learn whether anything was written.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.cache.CacheController;
import com.zennenia.tc.db.orm.repository.PositionRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import org.jspecify.annotations.NonNull;

/**
 * Provides set of utilities for positions.
 */
class PositionsUtilities
{
    /**
     * Positions list editor. Allow user to create/change/delete positions
     */
    public static class PositionsEditor extends TCDialog
    {
        /** Title of dialog */
        public static final String LOCALE_TITLE = "PositionsUtilities.PositionsEditor.Title";

        /** Data-class */
        private static class Position
        {
            /** Id of position from DB. Equal to -1 if position not stored in DB */
            public int id = -1;
            /** Name of position */
            public String name;
        }

        /**
         * Audit point for current dialog
         */
        private final @NonNull AuditPoint auditPoint;

        /**
         * Positions list display
         */
        private final JTable positionsList;

        /**
         * Data model for displaying in {@link #positionsList}
         */
        private final PositionsListModel positionsModel;

        /**
         * Builds the whole dialog, then loads the positions. The given audit point becomes the
         * parent of this dialog's own MODAL audit point, which every audit record written on Apply
         * refers to; a null argument fails at once with NullPointerException.
         */
        PositionsEditor(@NonNull AuditPoint dialogButtonAuditPoint)
        {
            super(MainWindow.get(), Common.getStr(LOCALE_TITLE)); //$NON-NLS-1$
            Objects.requireNonNull(dialogButtonAuditPoint);
            auditPoint = AuditPoint.createNonNull(AuditPointType.MODAL, LOCALE_TITLE, dialogButtonAuditPoint);
            // Closing the window frame disposes the dialog without calling modelToDB, so pending
            // edits are lost just as with Discard.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setLayout(new GridBagLayout());
            positionsModel = new PositionsListModel();
            positionsList = new JTable(positionsModel);
            // The model's single column has only the default column name, so no header is shown.
            positionsList.setTableHeader(null);
            ToolButton addPosition = new ToolButton("add-item");
            addPosition.setMinimumSize(new Dimension(45, 45));
            addPosition.setToolTipText(Common.getStr("PositionsUtilities.PositionsEditor.Add"));
            addPosition.addActionListener(e -> {
                String enteredName = Common.askForString(this, Common.getStr("PositionsUtilities.PositionsEditor.Add"));
                // Keeps asking until the text is at most 200 characters or the user cancels
                // (null); each retry shows the rejected text again so it can be shortened.
                while (enteredName != null && enteredName.length() > 200)
                {
                    Common.error(this, Common.getStr("PositionsUtilities.PositionsEditor.InvalidPositionLength"));
                    enteredName = Common.askForString(this, Common.getStr("PositionsUtilities.PositionsEditor.Add"), enteredName);
                }
                // Copied into an effectively final variable so the lambda below can capture it.
                String name = enteredName;
                if(name != null && !name.isEmpty())
                {
                    // Checks the full list, including rows hidden by the filter, with the collator
                    // comparison, so ' sales ' is rejected when 'Sales' exists.
                    if(positionsModel.stream().anyMatch(item -> positionsModel.normalizedEquals(item.name, name)))
                    {
                        Common.error(this, Common.getStr("PositionsUtilities.PositionsEditor.PositionAlreadyExist"));
                        return;
                    }
                    positionsModel.addElement(name);
                }
            });
            add(addPosition, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            ToolButton removePosition = new ToolButton("del-item");
            // Remove and rename are enabled only while a row is selected; both start disabled
            // because the table opens with no selection.
            positionsList.getSelectionModel().addListSelectionListener(e -> removePosition.setEnabled(positionsList.getSelectedRow() >= 0));
            removePosition.setEnabled(false);
            removePosition.setToolTipText(Common.getStr("PositionsUtilities.PositionsEditor.Remove"));
            removePosition.setMinimumSize(new Dimension(45, 45));
            removePosition.addActionListener(e -> {
                if(positionsList.getSelectedRow() < 0)
                    return;
                // Row numbers refer to the filtered view while a filter is active, and getPosAt
                // reads the same list the table shows.
                Position p = positionsModel.getPosAt(positionsList.getSelectedRow());
                // Unsaved positions (id -1) are dropped without a database check; for a stored
                // one, the available employees holding its name are counted and, if there are any,
                // the user must confirm.
                if(p.id != -1)
                {
                    try
                    {
                        ResultSet resultSet = SqlConnection.staticQuery("SELECT COUNT(POS) AS COUNT FROM PERSONAL WHERE " +
                                "TYPE='EMP' AND STATUS='AVAILABLE' AND POS = ?", p.name);
                        // COUNT without GROUP BY returns exactly one row, so next() is called once
                        // and its result is not checked.
                        resultSet.next();
                        if(resultSet.getInt("COUNT") > 0)
                            if(!Common
                                    .askConfirm(this, Common.getStr("PositionsUtilities.PositionsEditor.DeletePos")))
                                return;
                    }catch (SQLException ex)
                    {
                        // On a query error the exception is logged and reported, and the position
                        // stays in the list.
                        Common.logException(ex);
                        Common.fatalError(this, Common.getStr("Common.errorAccessingDb"));
                        return;
                    }
                }
                // removeElement only queues the deletion; the POSITIONS_LIST row and the
                // employees' POS values change only on Apply.
                positionsModel.removeElement(positionsModel.getPosAt(positionsList.getSelectedRow()));
            });
            add(removePosition, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            ToolButton editPosition = new ToolButton("edit-item");
            positionsList.getSelectionModel().addListSelectionListener(e -> editPosition.setEnabled(positionsList.getSelectedRow() >= 0));
            editPosition.setEnabled(false);
            editPosition.setMinimumSize(new Dimension(45, 45));
            editPosition.setToolTipText(Common.getStr("PositionsUtilities.PositionsEditor.Rename"));
            editPosition.addActionListener(e -> {
                if(positionsList.getSelectedRow() < 0)
                    return;
                // The user must confirm before being asked for the new name; declining leaves
                // everything unchanged.
                if(!Common.askConfirm(this, Common.getStr("PositionsUtilities.PositionsEditor.ChangePos")))
                    return;
                // getValueAt ignores its column argument, so column 1 still returns the name in
                // the selected visible row.
                String oldPosName = positionsModel.getValueAt(positionsList.getSelectedRow(), 1);
                String enteredName = Common.askForString(this, Common.getStr("PositionsUtilities.PositionsEditor.EnterNewPosName"), oldPosName);
                while (enteredName != null && enteredName.length() > 200)
                {
                    Common.error(this, Common.getStr("PositionsUtilities.PositionsEditor.InvalidPositionLength"));
                    enteredName = Common.askForString(this, Common.getStr("PositionsUtilities.PositionsEditor.EnterNewPosName"), enteredName);
                }
                // Cancel, empty input and an unchanged name do nothing; a change only in case or
                // spacing, such as 'sales' to 'Sales', passes this test and reaches renameElement.
                if(enteredName != null && !enteredName.isEmpty() && !enteredName.equals(oldPosName))
                {
                    String name = enteredName;
                    Position selected = positionsModel.getPosAt(positionsList.getSelectedRow());
                    // An unsaved position renamed to another entry's name is simply removed from
                    // the list, leaving the existing entry; nothing is queued because
                    // removeElement ignores id -1 entries.
                    if(selected.id == -1 && positionsModel.stream().anyMatch(item ->
                            item != selected && positionsModel.normalizedEquals(item.name, name))) {
                        positionsModel.removeElement(selected);
                    }else
                        positionsModel.renameElement(selected, name);
                }
            });
            add(editPosition, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            JTextField filter = new TextFieldWithContextMenu();
            // Every insertion or deletion in the field re-runs the filter over the full list with
            // the whole current text; changedUpdate stays empty because it reports attribute
            // changes, which do not alter the text.
            filter.getDocument().addDocumentListener(new DocumentListener(){
                @Override
                public void insertUpdate(DocumentEvent e) {
                    positionsModel.filter(filter.getText());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    positionsModel.filter(filter.getText());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {}
            });
            filter.setMinimumSize(new Dimension(200, 20));
            add(filter, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // An empty JTable with horizontal weight 1.0 absorbs the spare width of the toolbar
            // row, keeping the buttons and filter field at their natural size on the left.
            add(new JTable(), new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            JScrollPane scrollPane = new JScrollPane(positionsList);
            positionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The list spans all five toolbar columns and is the only component with vertical
            // weight, so it takes all extra height when the dialog is resized.
            add(scrollPane, new GridBagConstraints(0, 1, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            JPanel buttonsPanel = new JPanel(new GridBagLayout());
            JButton applyButton = new JButton(Common.getStr("Common.apply"));
            applyButton.addActionListener(e -> {
                // modelToDB catches and reports its own SQLException, so the dialog hides even
                // when saving failed.
                positionsModel.modelToDB();
                setVisible(false);
            });
            JButton cancelButton = new JButton(Common.getStr("Common.discard"));
            // Discard only hides the dialog; the pending changes stay in the model but are written
            // only if modelToDB runs.
            cancelButton.addActionListener(e -> setVisible(false));
            // Filler with weight 1.0 pushes the Apply and Discard buttons to the right edge of the
            // panel.
            buttonsPanel.add(new JTable(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            buttonsPanel.add(applyButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            buttonsPanel.add(cancelButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            add(buttonsPanel, new GridBagConstraints(0, 2, 5, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            setSize(600, 400);
            // Centres the dialog on the main window without placing it left of or above the
            // window's corner; for example, a 1000-wide window at x=100 gives 100 + max(500 - 300,
            // 0) = 300, while a 400-wide window gives 100 + max(200 - 300, 0) = 100.
            setLocation(
                    MainWindow.get().getX() + Math.max(MainWindow.get().getWidth() / 2 - getWidth() / 2, 0),
                    MainWindow.get().getY() + Math.max(MainWindow.get().getHeight() / 2 - getHeight() / 2, 0));
            // Fills the model and clears all pending changes; dbToModel fires no table event, so
            // the rows appear when the table is first painted.
            positionsModel.dbToModel();
        }

        /**
         * After a successful commit, modelToDB sets this to whether anything was removed, added,
         * renamed or merged; dbToModel resets it to false. If Apply fails it keeps its earlier
         * value.
         */
        private boolean isChanged = false;

        public boolean isChanged()
        {
            return isChanged;
        }

        /**
         * Presents data from {@link #positions} or {@link #filtered} to {@link #positionsList}
         */
        private class PositionsListModel extends AbstractTableModel
        {
            /** Positions list */
            private final List<Position> positions = new ArrayList<>();

            /** Positions list filtered by search string */
            private final List<Position> filtered = new ArrayList<>();

            /** Is list filtered */
            boolean isFiltered = false;

            /** Current filter */
            private String currentFilterString = null;

            /** Positions list to remove from db */
            private final Set<Position> toRemove = new HashSet<>();

            /** Positions lists to remove from db and change to other (union of previous positions) */
            private final Map<Position, Position> toUnion = new HashMap<>();

            /** Positions lists from -> to to rename */
            private final Map<String, String> toRename = new HashMap<>();

            /** Collator for comparing string */
            private final Collator collator = Collator.getInstance(Locale.getDefault());

            /** Constructor */
            public PositionsListModel()
            {
                //noinspection MagicConstant
                collator.setStrength(Collator.PRIMARY);
                //noinspection MagicConstant
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            }

            /**
             * Filters data model with some string
             *
             * @param pattern Filter string
             */
            public void filter(String pattern)
            {
                // The pattern is stored so that add, remove and rename can re-apply it through
                // filter(currentFilterString). Matching is a case-insensitive substring test,
                // unlike the collator used for duplicate checks: 'man' keeps both 'Manager' and
                // 'Foreman'.
                currentFilterString = pattern;
                // A null or empty pattern switches the view back to the full list; filtered keeps
                // its old contents but is no longer read.
                if(pattern == null || pattern.isEmpty())
                {
                    isFiltered = false;
                    fireTableDataChanged();
                }
                else
                {
                    // Rebuilt from scratch on each call, in the order of the full list.
                    filtered.clear();
                    for(Position position : positions)
                    {
                        if(position.name.toLowerCase().contains(pattern.toLowerCase()))
                            filtered.add(position);
                    }
                    isFiltered = true;
                    fireTableDataChanged();
                    // Scrolls the view back to the first row, because the previous scroll position
                    // may fall beyond the shorter filtered list.
                    positionsList.scrollRectToVisible(
                            new Rectangle(positionsList.getCellRect(0, 0, true)));
                }
            }

            /**
             * Load data from DB to model
             */
            public void dbToModel()
            {
                // Resets all pending state first, so a reload discards any changes that were not
                // applied.
                isChanged = false;
                positions.clear();
                toRemove.clear();
                toUnion.clear();
                toRename.clear();
                // Each repository entity is copied into a Position that keeps its database id, so
                // loaded rows are treated as stored. They keep the order the repository returns
                // until an add or rename re-sorts the list.
                List<Position> updatedPositions = RepositoryProvider.getInstance().getRepository(PositionRepo.class).getAllPositions().stream().map(p -> {
                    Position position = new Position();
                    position.id = p.getId();
                    position.name = p.getPosition();
                    return position;
                }).collect(Collectors.toList());
                positions.addAll(updatedPositions);
            }

            /**
             * Store data from model to db in a single transaction.
             * After commit the isChanged field is updated and caches are cleared via cache controller.
             */
            public void modelToDB()
            {
                // All four steps share one transaction and commit together; a SQLException in any
                // of them skips the commit and the updates below. Removal runs first. For example,
                // if 'Clerk' was removed and a new 'Clerk' added, the old row is deleted by id and
                // its employees' POS is cleared before the new row is inserted.
                try(SyncTransaction transaction = new SyncTransaction()) {
                    modelToDBRemove(transaction);
                    modelToDBAdd(transaction);
                    modelToDBRename(transaction);
                    modelToDBUnion(transaction);
                    transaction.commit();
                    // Ids in the model are not updated after the inserts, so newly inserted
                    // entries are still found here by id -1.
                    isChanged = !toRemove.isEmpty() || positions.stream().anyMatch(p -> p.id == -1) || !toRename.isEmpty() || !toUnion.isEmpty();
                    // Only removals, renames and merges write to the PERSONAL table, so only they
                    // reload the personal data holder; an add alone writes only to POSITIONS_LIST.
                    if(!toRemove.isEmpty() || !toRename.isEmpty() || !toUnion.isEmpty())
                        Database.getPersonalDataHolder().updateFromDb();
                    if(isChanged)
                        CacheController.getInstance().clearCaches();
                } catch (SQLException exception) {
                    // The exception is logged and a fatal error dialog is shown; the pending
                    // changes stay in the model.
                    Common.logException(exception);
                    Common.fatalError(PositionsEditor.this, Common.getStr("Common.errorAccessingDb"));
                }
            }

            /**
             * For each queued position, deletes its row by id, clears POS for available employees
             * of type EMP with EMP_TYPE EMP who held its name, and audits the deletion. Entries
             * with id -1 are skipped because they were never inserted. The names match stored
             * values because removeElement restores them from pending renames.
             */
            private void modelToDBRemove(@NonNull SyncTransaction transaction) throws SQLException {
                for(Position position : toRemove)
                {
                    if(position.id == -1)
                        continue;
                    AuditDescription auditDescription = AuditDescription.of(AuditAction.POSITION_DELETE, position.name);
                    AuditObject firstObject = AuditObject.getPosition(position.name);
                    AuditLog auditLog = AuditLog.builder(auditPoint, auditDescription)
                            .firstObject(firstObject)
                            .build();
                    transaction.update("DELETE FROM POSITIONS_LIST WHERE ID = " + position.id);
                    transaction.update("UPDATE PERSONAL SET POS=NULL WHERE POS=? AND STATUS='AVAILABLE' AND TYPE='EMP' AND EMP_TYPE='EMP'", position.name);
                    transaction.audit(auditLog);
                }
            }

            /**
             * Inserts every entry still marked unsaved (id -1) from the full list, not the
             * filtered view, with an audit record that carries the name as its new value; the
             * generated id is not read back.
             */
            private void modelToDBAdd(@NonNull SyncTransaction transaction) throws SQLException {
                for(Position position : positions)
                {
                    if(position.id != -1)
                        continue;
                    AuditDescription auditDescription = AuditDescription.of(AuditAction.POSITION_CREATE, position.name);
                    AuditValuesMap newValues = new AuditValuesMap();
                    newValues.add(AuditField.POSITION_NAME, position.name);
                    AuditObject firstObject = AuditObject.getPosition(position.name);
                    AuditLog auditLog = AuditLog.builder(auditPoint, auditDescription)
                            .newValues(newValues)
                            .firstObject(firstObject)
                            .build();
                    transaction.update("INSERT INTO POSITIONS_LIST (POSITION) VALUES (?)", position.name);
                    transaction.audit(auditLog);
                }
            }

            /**
             * For each pair of stored name and new name, updates the POSITIONS_LIST row matched by
             * the stored name, then moves every PERSONAL row with that POS, whatever its status or
             * type. Because renameElement keys the map by stored name, a chain A to B to C arrives
             * here as a single A to C update.
             */
            private void modelToDBRename(@NonNull SyncTransaction transaction) throws SQLException {
                for(var names : toRename.entrySet())
                {
                    AuditDescription auditDescription = AuditDescription.of(AuditAction.POSITION_NAME_UPDATE, names.getKey(), names.getValue());
                    AuditValuesMap newValues = new AuditValuesMap();
                    newValues.add(AuditField.POSITION_NAME, names.getValue());
                    AuditObject firstObject = AuditObject.getPosition(names.getKey());
                    AuditLog auditLog = AuditLog.builder(auditPoint, auditDescription)
                            .newValues(newValues)
                            .firstObject(firstObject)
                            .build();
                    transaction.update("UPDATE POSITIONS_LIST SET POSITION = ? WHERE POSITION = ?", names.getValue(), names.getKey());
                    transaction.update("UPDATE PERSONAL SET POS = ? WHERE POS = ?", names.getValue(), names.getKey());
                    transaction.audit(auditLog);
                }
            }

            /**
             * For each merge, moves every PERSONAL row from the source name to the target name,
             * deletes the source row by id, and audits it as a name change from source to target.
             */
            private void modelToDBUnion(@NonNull SyncTransaction transaction) throws SQLException {
                for(var position : toUnion.entrySet())
                {
                    AuditDescription auditDescription = AuditDescription.of(AuditAction.POSITION_NAME_UPDATE, position.getKey().name, position.getValue().name);
                    AuditValuesMap newValues = new AuditValuesMap();
                    newValues.add(AuditField.POSITION_NAME, position.getValue().name);
                    AuditObject firstObject = AuditObject.getPosition(position.getKey().name);
                    AuditLog auditLog = AuditLog.builder(auditPoint, auditDescription)
                            .newValues(newValues)
                            .firstObject(firstObject)
                            .build();
                    transaction.update("UPDATE PERSONAL SET POS = ? WHERE POS = ?", position.getValue().name, position.getKey().name);
                    transaction.update("DELETE FROM POSITIONS_LIST WHERE ID = " + position.getKey().id);
                    transaction.audit(auditLog);
                }
            }

            /**
             * Adds new positions into model.
             *
             * @param element Name of new position to add
             */
            public void addElement(String element)
            {
               // Rejects a name that normalizedEquals an existing entry, showing an error that
               // names that entry; otherwise it appends an unsaved Position, re-sorts the list,
               // re-applies the filter, then scrolls to and selects the new row.
               for(Position position : positions)
                   if(normalizedEquals(position.name, element)) {
                       Common.error(PositionsEditor.this, Common.getStr("PositionsUtilities.PositionsEditor.Error")
                               + ' ' + position.name);
                       return;
                   }
               Position newPosition = new Position();
               newPosition.name = element;
               positions.add(newPosition);
               // String natural order compares UTF-16 code units, so it is case-sensitive: 'Zebra'
               // sorts before 'apple'.
               positions.sort(Comparator.comparing(o -> o.name));
               filter(currentFilterString);
               positionsList.scrollRectToVisible(
                       new Rectangle(positionsList.getCellRect(positions.indexOf(newPosition), 0, true)));
               positionsList.changeSelection(positions.indexOf(newPosition), 0, false, false);
            }

            /**
             * Removes position from model.
             *
             * @param position Position to remove
             */
            public void removeElement(Position position)
            {
                // A null position is ignored. A stored entry gets its stored name back, loses any
                // pending rename and is queued for deletion; an unsaved entry is only taken out of
                // the list. Example: stored 'Clerk' renamed to 'Officer' and then removed leaves
                // no rename entry and queues 'Clerk' for deletion.
                if(position == null)
                    return;
                if(position.id != -1)
                {
                    position.name = takeRenameSource(position.name);
                    toRemove.add(position);
                }
                positions.remove(position);
                // positionsModel is this same model, so this re-applies the current filter and
                // fires the table refresh.
                positionsModel.filter(currentFilterString);
            }

            /**
             * Removes the pending rename that ends at the given name.
             *
             * @param name Current name of a position
             * @return Name the position is stored under, or the given name if it has no pending rename
             */
            private String takeRenameSource(String name)
            {
                // Looks for a pending rename whose target equals the name exactly. Returning right
                // after the remove keeps the loop from going on over a HashMap modified
                // mid-iteration, which would throw ConcurrentModificationException. Example: with
                // Clerk to Officer pending, 'Officer' returns 'Clerk' and removes the entry, while
                // 'Manager' returns 'Manager'.
                for(var names : toRename.entrySet())
                    if(names.getValue().equals(name))
                    {
                        toRename.remove(names.getKey());
                        return names.getKey();
                    }
                return name;
            }

            /**
             * Renames position in model
             *
             * @param position Position to rename
             * @param newName New name of position
             */
            public void renameElement(Position position, String newName)
            {
                // A null position is ignored.
                if(position == null)
                    return;
                // An unsaved entry is only renamed in memory, since modelToDBAdd will insert it
                // under its current name; the selection follows it in the visible list.
                if(position.id == -1)
                {
                    position.name = newName;
                    positions.sort(Comparator.comparing(o -> o.name));
                    filter(currentFilterString);
                    positionsList.scrollRectToVisible(
                            new Rectangle(positionsList.getCellRect(positions.indexOf(position), 0, true)));
                    positionsList.changeSelection((isFiltered ? filtered : positions).indexOf(position), 0, false, false);
                    return;
                }
                // For a stored position, searches the full list for an entry that normalizedEquals
                // the new name. Finding the position itself, as with a change only in case or
                // spacing, ends the search and falls through to a normal rename; finding another
                // entry offers a merge.
                for(Position pos : positions)
                    if(normalizedEquals(pos.name, newName))
                    {
                        if(!position.equals(pos))
                        {
                            if (!Common.askConfirm(PositionsEditor.this,
                                    Common.getStr("PositionsUtilities.PositionsEditor.UnitePos")))
                                return;
                            // If the user confirms, the merge of this position into the matching
                            // entry is recorded and this position leaves the list; on Apply its
                            // employees move to the target's name and its row is deleted by id.
                            // Declining leaves the model unchanged.
                            toUnion.put(position, pos);
                            positions.remove(position);
                            positions.sort(Comparator.comparing(o -> o.name));
                            filter(currentFilterString);
                            positionsList.scrollRectToVisible(
                                    new Rectangle(positionsList.getCellRect(positions.indexOf(pos), 0, true)));
                            positionsList.changeSelection((isFiltered ? filtered : positions).indexOf(position), 0, false, false);
                            return;
                        }
                        break;
                    }
                // Keyed by the name the position is stored under. A further rename of the same
                // position replaces its entry.
                toRename.put(takeRenameSource(position.name), newName);
                // The entry keeps its id, so it stays stored, and a later rename or removal
                // recovers the stored name through takeRenameSource.
                position.name = newName;
                positions.sort(Comparator.comparing(o -> o.name));
                filter(currentFilterString);
                positionsList.scrollRectToVisible(
                        new Rectangle(positionsList.getCellRect((isFiltered ? filtered : positions)
                                .indexOf(position), 0, true)));
                positionsList.changeSelection((isFiltered ? filtered : positions).indexOf(position), 0, false, false);
            }

            /**
             * The row count and all row lookups read the filtered list while a filter is active,
             * so row indexes always refer to the visible view.
             */
            @Override
            public int getRowCount() {
                return (isFiltered ? filtered : positions).size();
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // The table is read-only; renaming goes only through the edit button, so every
                // change passes the duplicate and merge checks.
                return false;
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public String getValueAt(int r, int c) {
                // The column argument is ignored because the model has a single column.
                return (isFiltered ? filtered : positions).get(r).name;
            }

            /**
             * Returns stream of all positions.
             */
            public Stream<Position> stream() {
                // Streams the full list whatever the filter, so duplicate checks also see hidden
                // entries.
                return positions.stream();
            }

            /**
             * Returns position from position list
             *
             * @param row Row of position
             *
             * @return Position at given row
             */
            public Position getPosAt(int row)
            {
                // Uses the same list as getValueAt, so a selected row index maps to the entry
                // shown in that row.
                return (isFiltered ? filtered : positions).get(row);
            }

            /**
             * Tests two position strings for normalized equals. This comparator can distinguish strings by symbols
             * but can't distinguish strings by registers.
             * @param s1 First string
             * @param s2 Second string
             * @return True if strings are normalized equals and False otherwise
             */
            public boolean normalizedEquals(String s1, String s2)
            {
                // Both sides are trimmed and compared with PRIMARY strength and canonical
                // decomposition, so only base-letter differences count: ' Sales ' equals 'sales'.
                // A null argument throws NullPointerException from trim().
                return collator.compare(s1.trim(), s2.trim()) == 0;
            }
        }
    }
}
