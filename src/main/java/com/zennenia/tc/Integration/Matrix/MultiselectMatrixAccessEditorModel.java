/*
 * Backs the access editor with the access-profile bindings of a group of selected people. It holds
 * a snapshot read from the database plus two sets of pending edits. The snapshot is loaded lazily
 * on first access: the selected personnel ids are expanded into non-automatic employee ids, and
 * every profile is read. Each profile then gets SELECTED, DESELECTED or CONFLICT according to how
 * many of those people are bound to it. Edits from the editor go into pending check and uncheck
 * sets that overlay the snapshot in getElementState. They stay there until applyChanges writes
 * them to the database or discardChanges drops them. update reloads the snapshot and fires list
 * events for the rows that differ.
 */
package com.zennenia.tc.Integration.Matrix;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;

public final class MultiselectMatrixAccessEditorModel extends AbstractListModel<MatrixAccessProfile>
        implements MatrixAccessEditor.Model {

    /**
     * The ids as selected, which may include non-employee tree items, held as an unmodifiable view
     * of the caller's set.
     */
    private final Set<Integer> personnelIds;

    /**
     * All three stay null until the first load and are then filled together. personIdsDbSnapshot
     * holds the expanded employee ids that the SQL in applyChanges targets.
     */
    private Set<Integer> personIdsDbSnapshot = null;
    private List<MatrixAccessProfile> profilesDbSnapshot = null;
    private Map<MatrixAccessProfile, MatrixAccessEditor.Model.State> stateDbSnapshot = null;

    /**
     * Profiles whose user-chosen state differs from the snapshot. setElementState removes a
     * profile from one set whenever it adds it to the other, so a profile sits in at most one set.
     */
    private final Set<MatrixAccessProfile> pendingUnchecks = new HashSet<>();
    private final Set<MatrixAccessProfile> pendingChecks = new HashSet<>();

    public MultiselectMatrixAccessEditorModel(Set<Integer> personnelIds) {
        // An empty selection is rejected here, so later SQL never receives an empty id list from
        // the raw selection.
        if (Objects.requireNonNull(personnelIds).isEmpty()) {
            throw new IllegalArgumentException("At least 1 personnel id required.");
        }
        this.personnelIds = Collections.unmodifiableSet(personnelIds);
    }

    public Set<Integer> getPersonnelIds() { return personnelIds; }

    /*
     * List model
     */

    @Override
    public boolean isElementHasConflicts(int index) {
        ensureDataLoaded();
        // Reports only the stored state and ignores pending edits, so a box keeps its third state
        // available after the user clicks it.
        MatrixAccessProfile profile = profilesDbSnapshot.get(index);
        return (stateDbSnapshot.get(profile) == MatrixAccessEditor.Model.State.CONFLICT);
    }

    @Override
    public MatrixAccessEditor.Model.State getElementState(int index) {
        ensureDataLoaded();
        MatrixAccessProfile profile = profilesDbSnapshot.get(index);
        // Pending edits take precedence over the snapshot; for example, a profile stored as
        // CONFLICT with a pending check reads as SELECTED.
        if (pendingUnchecks.contains(profile)) {
            return MatrixAccessEditor.Model.State.DESELECTED;
        } else if (pendingChecks.contains(profile)) {
            return MatrixAccessEditor.Model.State.SELECTED;
        } else {
            return stateDbSnapshot.get(profile);
        }
    }

    @Override
    public void setElementState(int index, MatrixAccessEditor.Model.State state) {
        ensureDataLoaded();
        MatrixAccessProfile profile = profilesDbSnapshot.get(index);
        boolean changed = false;
        if (state == MatrixAccessEditor.Model.State.SELECTED) {
            // For SELECTED state the following cases possible:
            //   1) profiles is in DESELECTED state now; profile added to pending changes.
            //   2) profile is in CONFLICT state now, profile added to pending changes.
            //   3) profile is in SELECTED state now, but was in DESELECTED or CONFLICT earlier, so pending changes
            //      contains this profile => profile removed from pending changes.
            //   4) profile is in SELECTED state now and was in SELECTED state earlier => do nothing.
            if (pendingUnchecks.remove(profile)) {
                changed = true;
            }
            // A pending check is recorded only when the stored state is not already SELECTED. If
            // it is, dropping the pending uncheck alone restores it.
            if (stateDbSnapshot.get(profile) != MatrixAccessEditor.Model.State.SELECTED  &&  pendingChecks.add(profile)) {
                changed = true;
            }
        } else if (state == MatrixAccessEditor.Model.State.DESELECTED) {
            // For DESELECTED state the following cases possible:
            //   1) profile is in SELECTED state now; profile added to pending changes.
            //   2) profile is in CONFLICT state now, profile added to pending changes.
            //   3) profile is in DESELECTED state now, but was in SELECTED or CONFLICT earlier, so pending changes
            //      contains this profile => profile removed from pending changes.
            //   4) profile is in DESELECTED state now and was in DESELECTED state earlier => do nothing.
            if (pendingChecks.remove(profile)) {
                changed = true;
            }
            // Mirrors the SELECTED branch: a pending uncheck is recorded only if the stored state
            // is not already DESELECTED.
            if (stateDbSnapshot.get(profile) != MatrixAccessEditor.Model.State.DESELECTED  &&  pendingUnchecks.add(profile)) {
                changed = true;
            }
        } else {
            // Conflict state can only be returned from method getElementState() that operates over database committed
            // data and pending changes so 'shadows' underlying db modification state.
            if (stateDbSnapshot.get(profile) != MatrixAccessEditor.Model.State.CONFLICT) {
                throw new IllegalStateException("Profile " + profile + " can not be in "
                        + MatrixAccessEditor.Model.State.CONFLICT + " state.");
            }
            // Returning to CONFLICT means dropping any pending edit for the profile, so the stored
            // mixed state shows again.
            if (pendingUnchecks.remove(profile)) {
                changed = true;
            }
            if (pendingChecks.remove(profile)) {
                changed = true;
            }
        }
        // A repeated call with the same state changes neither set and fires nothing.
        if (changed) {
            fireContentsChanged(MultiselectMatrixAccessEditorModel.this, index, index);
        }
    }

    @Override
    public int getSize() {
        ensureDataLoaded();
        return profilesDbSnapshot.size();
    }

    @Override
    public MatrixAccessProfile getElementAt(int index) {
        ensureDataLoaded();
        return profilesDbSnapshot.get(index);
    }

    public boolean hasChanges() {
        return !pendingUnchecks.isEmpty() || !pendingChecks.isEmpty();
    }

    public void applyChanges() {
        // Requires a loaded snapshot, because the SQL targets the expanded employee ids in
        // personIdsDbSnapshot rather than the raw selection.
        if (personIdsDbSnapshot == null) {
            throw new IllegalStateException();
        }
        if (!hasChanges()) {
            return;
        }
        // With no connection it returns silently, and the pending edits are left untouched.
        SqlConnection connection = SqlPool.alloc();
        if (connection == null) {
            return;
        }
        try {
            // Deletes run before inserts. They touch different profiles because a profile is in at
            // most one pending set. This method leaves both pending sets as they are; update
            // clears them and reloads.
            if (!pendingUnchecks.isEmpty()) {
                final Collector<CharSequence, ?, String> collector = Collectors.joining(",", "(", ")");
                final String personIdsString = personIdsDbSnapshot.stream().map(String::valueOf).collect(collector);
                final String profileIdsString = pendingUnchecks.stream().map(value -> String.valueOf(value.getId())).collect(collector);
                final String query = "DELETE FROM MATRIX_ACCESSPROFILES_BINDINGS WHERE PROFILE_ID IN " + profileIdsString
                        + " AND PERSON_ID IN " + personIdsString;
                connection.update(query);
            }
            if (!pendingChecks.isEmpty()) {
                // Builds one value tuple for each pair of person and pending profile; for example,
                // persons {3, 5} and profile 9 give "(3, 9),(5, 9)".
                final String insertions = personIdsDbSnapshot.stream()
                        .flatMap(personId -> pendingChecks.stream()
                                .map(profileId -> "(" + personId + ", " + profileId.getId() + ")"))
                        .collect(Collectors.joining(","));
                final SqlConnection.DbmsType dbmsType = SqlConnectionFactory.getDbmsType();
                final String query;
                // The insert skips rows that clash with existing ones: INSERT IGNORE on MySQL, ON
                // CONFLICT DO NOTHING on PostgreSQL. Any other DBMS type throws before the query
                // runs.
                if (dbmsType == SqlConnection.DbmsType.INTERNAL_MYSQL  ||  dbmsType == SqlConnection.DbmsType.EXTERNAL_MYSQL) {
                    query = "INSERT IGNORE INTO MATRIX_ACCESSPROFILES_BINDINGS VALUES %s";
                } else if (dbmsType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
                    query = "INSERT INTO MATRIX_ACCESSPROFILES_BINDINGS VALUES %s ON CONFLICT DO NOTHING";
                } else {
                    throw new IllegalStateException("Unsupported DB type: " + dbmsType.name());
                }
                connection.update(String.format(query, insertions));
            }
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
    }

    public void discardChanges() {
        // Fire changes in specified model cells
        TreeSet<Integer> cellsWithChanges = new TreeSet<>();
        // Maps each pending profile back to its row index before the sets are cleared; the TreeSet
        // sorts the indices and removes duplicates for the range grouping below.
        cellsWithChanges.addAll(pendingUnchecks.stream().map(value -> profilesDbSnapshot.indexOf(value)).collect(Collectors.toSet()));
        cellsWithChanges.addAll(pendingChecks.stream().map(value -> profilesDbSnapshot.indexOf(value)).collect(Collectors.toSet()));
        pendingUnchecks.clear();
        pendingChecks.clear();
        if (cellsWithChanges.isEmpty()) {
            return;
        }
        // Fires one contentsChanged per run of consecutive rows; for example, rows {1, 2, 3, 7}
        // produce events for 1..3 and then 7..7.
        int ffrom = cellsWithChanges.first();
        int fto = ffrom;
        for (int curr : cellsWithChanges) {
            if (curr == fto) {
                continue;
            }
            if (curr != fto + 1) {
                fireContentsChanged(MultiselectMatrixAccessEditorModel.this, ffrom, fto);
                ffrom = curr;
            }
            fto = curr;
        }
        fireContentsChanged(MultiselectMatrixAccessEditorModel.this, ffrom, fto);
    }

    public void update() {
        // Pending edits are dropped, so after the reload every row shows stored state only.
        pendingUnchecks.clear();
        pendingChecks.clear();
        // Copies of the old snapshot are kept for the row-by-row comparison after the fields are
        // replaced.
        final List<MatrixAccessProfile> oldProfilesList = new ArrayList<>(profilesDbSnapshot);
        final Map<MatrixAccessProfile,MatrixAccessEditor.Model.State> oldStatesMap = new HashMap<>(stateDbSnapshot);
        final Set<Integer> newPersonIds = new HashSet<>();
        final List<MatrixAccessProfile> newProfilesList = new ArrayList<>();
        final Map<MatrixAccessProfile, MatrixAccessEditor.Model.State> newStatesMap = new HashMap<>();
        loadData(personnelIds, newPersonIds, newProfilesList, newStatesMap);
        personIdsDbSnapshot = newPersonIds;
        profilesDbSnapshot = newProfilesList;
        stateDbSnapshot = newStatesMap;
        // Walks the rows that both lists share and fires contentsChanged for each run of rows
        // whose profile or state differs. For example, with rows 0 and 1 changed and row 2
        // unchanged, it fires 0..1 on reaching row 2.
        int ffrom = 0;
        int fto = 0;
        final int iter = Math.min(oldProfilesList.size(), newProfilesList.size());
        for (int i = 0;  i < iter;  i++) {
            final MatrixAccessProfile oldProfile = oldProfilesList.get(i);
            final MatrixAccessProfile newProfile = newProfilesList.get(i);
            final MatrixAccessEditor.Model.State oldState = oldStatesMap.get(oldProfile);
            final MatrixAccessEditor.Model.State newState = newStatesMap.get(newProfile);
            final boolean changed = !oldProfile.equals(newProfile) || (oldState != newState);
            if (changed) {
                fto = i;
                // A run that reaches the last shared row is fired here, since no later unchanged
                // row will close it.
                if (i == iter - 1) {
                    fireContentsChanged(MultiselectMatrixAccessEditorModel.this, ffrom, fto);
                }
            } else {
                if (ffrom != i) {
                    fireContentsChanged(MultiselectMatrixAccessEditorModel.this, ffrom, fto);
                }
                ffrom = i + 1;
                fto = i + 1;
            }
        }
        // Rows past the new length are reported as removed and rows past the old length as added,
        // so the editor drops or appends boxes only at the end.
        if (oldProfilesList.size() > newProfilesList.size()) {
            ffrom = newProfilesList.size();
            fto   = oldProfilesList.size() - 1;
            fireIntervalRemoved(MultiselectMatrixAccessEditorModel.this, ffrom, fto);
        }
        if (oldProfilesList.size() < newProfilesList.size()) {
            ffrom = oldProfilesList.size();
            fto   = newProfilesList.size() - 1;
            fireIntervalAdded(MultiselectMatrixAccessEditorModel.this, ffrom, fto);
        }
    }

    private void ensureDataLoaded() {
        // Any missing field triggers a full load. The fields receive the lists even when loading
        // stops early, so a load that found no connection leaves them empty and non-null. No
        // further load happens until update.
        if (personIdsDbSnapshot == null  ||  profilesDbSnapshot == null  ||  stateDbSnapshot == null) {
            // The TreeSet keeps the expanded person ids in ascending order, so the SQL id lists
            // are built in sorted order.
            final Set<Integer> lHumans = new TreeSet<>();
            final List<MatrixAccessProfile> lProfiles = new ArrayList<>();
            final Map<MatrixAccessProfile, MatrixAccessEditor.Model.State> lChecked = new HashMap<>();
            loadData(personnelIds, lHumans, lProfiles, lChecked);
            personIdsDbSnapshot = lHumans;
            profilesDbSnapshot = lProfiles;
            stateDbSnapshot = lChecked;
        }
    }

    private static void loadData(Set<Integer> personnelIds,
                                 Collection<Integer> outPersonIds,
                                 Collection<MatrixAccessProfile> outProfiles,
                                 Map<MatrixAccessProfile, MatrixAccessEditor.Model.State> outStates) {
        Objects.requireNonNull(personnelIds);
        Objects.requireNonNull(outPersonIds);
        Objects.requireNonNull(outProfiles);
        Objects.requireNonNull(outStates);

        SqlConnection connection = SqlPool.alloc();
        if (connection == null) {
            return;
        }

        try {
            // The outputs are cleared only after a connection is obtained; with no connection they
            // keep whatever they held before.
            outPersonIds.clear();
            outProfiles.clear();
            outStates.clear();

            // Expands the selection into non-automatic employee ids. If none result, the profiles
            // and states stay empty and the editor shows no rows.
            Matrix.getUserAndGuestIds(connection, personnelIds, outPersonIds);
            if (outPersonIds.isEmpty()) {
                return;
            }

            ResultSet res = connection.query("SELECT ID, NAME FROM MATRIX_ACCESSPROFILES");
            while (res.next()) {
                final int id = res.getInt("ID");
                final String nm = res.getString("NAME");
                final MatrixAccessProfile profile = new MatrixAccessProfile(id, nm);
                outProfiles.add(profile);
            }

            /*
             * For each loaded profile count its bindings to the given persons:
             *
             *   1) No values found. Profile unchecked for all given persons.
             *   2) Number of values found equals to number of given persons. Profile checked for all given persons.
             *   3) Number of values found is less than the number of given persons. Profile in indeterminate state.
             */
            final String personIdsString = outPersonIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            for (MatrixAccessProfile profile : outProfiles) {
                // Runs one count query per profile, with the profile id bound to the placeholder.
                // For example, with 4 persons a count of 4 gives SELECTED, 0 gives DESELECTED and
                // 2 gives CONFLICT.
                res = connection.query("SELECT COUNT(*) AS R FROM MATRIX_ACCESSPROFILES_BINDINGS WHERE PROFILE_ID=? AND PERSON_ID IN " + personIdsString, profile.getId());
                res.next();
                int count = res.getInt("R");
                // Counts outside the range 0 to the number of persons are rejected with an
                // exception.
                if (count < 0  ||  count > outPersonIds.size()) {
                    throw new IllegalStateException();
                }
                if (count == 0) {
                    // Case 1)
                    outStates.put(profile, MatrixAccessEditor.Model.State.DESELECTED);
                } else if (count == outPersonIds.size()) {
                    // Case 2)
                    outStates.put(profile, MatrixAccessEditor.Model.State.SELECTED);
                } else {
                    // Case 3)
                    outStates.put(profile, MatrixAccessEditor.Model.State.CONFLICT);
                }
            }
        } catch (SQLException e) {
            // An SQL failure is logged and leaves whatever was loaded so far in the outputs; a
            // profile without a state then reads as null.
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }

    }

}
