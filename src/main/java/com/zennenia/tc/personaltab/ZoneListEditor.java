/*
 * Swing panel that edits which zones are bound to a department in ZONES_DEPARTMENT_BINDINGS. It
 * works in one of two modes. In single mode it loads one department's zones into toSetList, and
 * apply replaces all that department's bindings with that set. In multi-selection mode it starts
 * empty and collects zones to add and to remove, and apply turns them into targeted deletes and
 * inserts for whichever departmentId it is given. Button clicks open a zone chooser, update the
 * sets and notify Notifier listeners. apply writes through the caller's connection and leaves
 * transaction handling to the caller.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.ObjectsChooser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ZoneListEditor extends JPanel implements Notifier {
    ///////////////////////////////////////////////////////////////////////////
    //                                GUI
    ///////////////////////////////////////////////////////////////////////////
    private final JButton setButton;
    private final JButton addButton;
    private final JButton removeButton;

    ///////////////////////////////////////////////////////////////////////////
    //                              Data
    ///////////////////////////////////////////////////////////////////////////
    private final Set<Integer> toSetList = new HashSet<>();
    /**
     * Used only in multi-selection mode; changeLists keeps these two sets disjoint, so a zone is
     * never both added and removed.
     */
    private final Set<Integer> toAddList = new HashSet<>();
    private final Set<Integer> toRemoveList = new HashSet<>();
    /**
     * The constructor never calls updateControlsState, so all three buttons stay visible until
     * setMultiSelectionMode or setSingleMode runs.
     */
    private boolean multiSelectionMode = false;

    ///////////////////////////////////////////////////////////////////////////
    //                              III	Initialisation
    ///////////////////////////////////////////////////////////////////////////
    public ZoneListEditor() {
        // With a null layout every button is placed by setBounds; setButton and addButton share
        // position 0,0 because each mode shows only one of them.
        setLayout(null);

        setButton = new JButton(Common.getStr("PersonalTab.Access.DevAccess.Cha"));
        setButton.addActionListener(e -> onSetClick());
        setButton.setBounds(0, 0, 100, 20);
        add(setButton);

        addButton = new JButton(Common.getStr("PersonalTab.Access.DevAccess.Add"));
        addButton.addActionListener(e -> onAddClick());
        addButton.setBounds(0, 0, 100, 20);
        add(addButton);

        removeButton = new JButton(Common.getStr("PersonalTab.Access.DevAccess.Remove"));
        removeButton.addActionListener(e -> onRemoveClick());
        removeButton.setBounds(100, 0, 100, 20);
        add(removeButton);

        setSize(200, 20);
    }

    /**
     * Starts with no pending changes, so apply returns false until the user adds or removes zones.
     */
    public void setMultiSelectionMode() {
        multiSelectionMode = true;
        toSetList.clear();
        toRemoveList.clear();
        toAddList.clear();
        updateControlsState();
    }

    /**
     * If the query fails, the error is shown to the user and toSetList keeps whatever rows were
     * read before the failure, possibly none. The connection is released in finally either way.
     */
    public void setSingleMode(int departmentID) {
        multiSelectionMode = false;
        toSetList.clear();
        toRemoveList.clear();
        toAddList.clear();

        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            final String query = "SELECT ZONE_ID FROM ZONES_DEPARTMENT_BINDINGS WHERE DEPARTMENT_ID=" + departmentID;
            final ResultSet result = sqlConnection.query(query);

            while (result.next()) {
                toSetList.add(result.getInt("ZONE_ID"));
            }
            result.close();
        } catch (Exception e) {
            Common.error(MainWindow.get(),"dbToPanel: " + Common.getStr("Common.errorAccessingDb") + ": " + e);
        } finally {
            SqlPool.release(sqlConnection);
        }

        updateControlsState();
    }

    /**
     * Returns false without touching the database only in multi-selection mode with nothing
     * pending. Single mode always rewrites the bindings, and an empty toSetList deletes them all.
     * SQLException propagates to the caller.
     */
    public boolean apply(SqlConnection connection, int departmentId) throws SQLException {
        if (multiSelectionMode && toRemoveList.isEmpty() && toAddList.isEmpty()) {
            return false;
        }

        String query;
        if (!multiSelectionMode) {
            query = "DELETE FROM ZONES_DEPARTMENT_BINDINGS WHERE DEPARTMENT_ID=" + departmentId;
            connection.update(query);

            // The department id is fixed now and %d is filled per zone; for department 7 and zone
            // 3 this gives VALUES (3,7).
            query = "INSERT INTO ZONES_DEPARTMENT_BINDINGS (ZONE_ID,DEPARTMENT_ID) VALUES (%d," + departmentId + ')';
            for (Integer zoneID : toSetList) {
                connection.update(String.format(query, zoneID));
            }
        } else {
            // The same delete template serves both the removals and the clearing of added zones
            // just below.
            query = "DELETE FROM ZONES_DEPARTMENT_BINDINGS WHERE DEPARTMENT_ID=" + departmentId + " AND ZONE_ID=%d";
            for (Integer zoneID : toRemoveList) {
                connection.update(String.format(query, zoneID));
            }
            // drop existing bindings of added zones so the inserts below don't duplicate them
            for (Integer zoneID : toAddList) {
                connection.update(String.format(query, zoneID));
            }

            query = "INSERT INTO ZONES_DEPARTMENT_BINDINGS (ZONE_ID,DEPARTMENT_ID) VALUES (%d," + departmentId + ')';
            for (Integer zoneID : toAddList) {
                connection.update(String.format(query, zoneID));
            }
        }

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                              IV	GUI processing
    ///////////////////////////////////////////////////////////////////////////
    private void onSetClick() {
        // Set applies only in single mode; in multi-selection mode the click is ignored.
        if (multiSelectionMode) {
            return;
        }

        Set<Integer> set = chooseZones(toSetList);
        if (set != null) {
            changeList(toSetList, set);
            notifyNotifierListeners();
        }
    }

    private void onAddClick() {
        if (!multiSelectionMode) {
            return;
        }

        // Picking zones to add also drops them from pending removals. Example: with remove={1,2},
        // choosing {2,3} gives add={2,3} and remove={1}.
        Set<Integer> set = chooseZones(toAddList);
        if (set != null) {
            changeLists(toAddList, toRemoveList, set);
            notifyNotifierListeners();
        }
    }

    private void onRemoveClick() {
        if (!multiSelectionMode) {
            return;
        }

        Set<Integer> set = chooseZones(toRemoveList);
        if (set != null) {
            // The roles of the two sets are swapped here, so newly chosen removals drop out of the
            // pending additions.
            changeLists(toRemoveList, toAddList, set);
            notifyNotifierListeners();
        }
    }

    /**
     * Offers every zone from ZonesProvider, with the zones in sourceSet preselected, and maps the
     * chosen zone objects back to a new set of ids.
     */
    private Set<Integer> chooseZones(Set<Integer> sourceSet) {
        return ObjectsChooser
                .execute(
                        ZonesProvider.getInstance().getAll(),
                        ZonesProvider.getInstance().get(sourceSet)
                )
                .stream()
                .map(e -> e.id)
                .collect(Collectors.toSet());
    }

    /**
     * The chosen set replaces toAddSet wholesale; it is then subtracted from the opposite set,
     * which keeps the two disjoint.
     */
    private void changeLists(Set<Integer> toAddSet, Set<Integer> toRemoveSet, Set<Integer> src) {
        toAddSet.clear();
        toAddSet.addAll(src);
        toRemoveSet.removeAll(src);
    }

    private void changeList(Set<Integer> dst, Set<Integer> src) {
        dst.clear();
        dst.addAll(src);
    }

    /**
     * Single mode shows only Set; multi-selection mode shows Add and Remove.
     */
    private void updateControlsState() {
        setButton.setVisible(!multiSelectionMode);
        addButton.setVisible(multiSelectionMode);
        removeButton.setVisible(multiSelectionMode);
    }
}
