/*
 * Keeps an in-memory table of event-to-action bindings per indication profile and persists it to
 * the IND_EVT_ACT_BINDING table. Rows are loaded lazily on first use, and the callback translates
 * database profile and action IDs into memory IDs. Edits go through the base Repository as pending
 * inserts, updates and removes, and onCommit turns them into SQL. Database profile IDs of removed
 * bindings are remembered in a shared map until commit or revert, because the profile may be gone
 * by then.
 */
package com.zennenia.tc.param.ind.repos;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.Row;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.utils.Priority;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class BindingsRepository extends Repository<BindingsRepository.Binding> {

    private static final String TABLE_NAME = "IND_EVT_ACT_BINDING";
    /**
     * Source of memory IDs for both loaded and newly bound rows; it only increases, starting at 0.
     */
    private long mMemoryIdCounter;
    /**
     * Stays false when no connection could be allocated, so the next public call retries loading.
     */
    private boolean mLoaded;
    private final BindingsRepository.BindingCallback mCallback;

    /**
     * Maps profile memory IDs to their database profile IDs for bindings that were removed. When a binding is
     * deleted, its profile may no longer be available at commit time, so the database profile ID is remembered here
     * in order to find the correct row to delete. The mapping is cleared on commit and on revert.
     */
    private final Map<Long, Integer> mProfileIds;

    public BindingsRepository(BindingsRepository.BindingCallback callback) {
        // A null callback throws NullPointerException here rather than failing later during load
        // or commit.
        mCallback = Objects.requireNonNull(callback);
        mMemoryIdCounter = 0;
        mLoaded = false;
        mProfileIds = new HashMap<>();
    }


    /**
     * Yields null both when the profile has no binding for the event and when the binding holds a
     * null action.
     */
    public Long getActionMemIdForEvent(final long profileMemId, final int eventCode) {
        if (!mLoaded) loadBindings();
        return getActionsForProfileMemId(profileMemId).get(eventCode);
    }

    public void bind(long profileMemId, int eventCode, Long actionMemId, Priority priority) {
        if (!mLoaded) loadBindings();

        // A null action means unbind: every row for this profile and event is removed, and the
        // database profile ID is saved so onCommit can still build the DELETE.
        if (actionMemId == null) {
            // remove the binding of this event from the profile
            for (Binding b : getRows()) {
                if (b.getProfileMemId() == profileMemId && b.getEventCode() == eventCode) {
                    super.remove(b);
                    final IndicationProfile profile = mCallback.getProfileForMemId(profileMemId);
                    // A profile ID of -1 is not stored in the database, so there is no row to
                    // delete for it.
                    if (profile != null && profile.getId() != -1)
                        mProfileIds.put(profileMemId, profile.getId());
                }
            }
        } else {
            // Looks in the stored rows by (profile, event) key first, then in pending insertions,
            // so binding the same pair twice before a commit updates the pending row.
            Binding binding = Optional.ofNullable(super.getRowByPrimaryKey(profileMemId, eventCode))
                    .orElseGet(() -> getInsertions().stream().filter(b -> b.getProfileMemId() == profileMemId && b.getEventCode() == eventCode).findAny().orElse(null));

            // if no binding exist, its considered an insert
            if (binding == null) {
                // No match anywhere: a fresh memory ID is taken and the row is queued as an
                // insertion.
                binding = new Binding(mMemoryIdCounter++, profileMemId, eventCode, actionMemId, priority);
                super.insertOrUpdate(binding, false);
            } else {
                // binding already exists, an update is sufficient
                Binding newBinding = new Binding(binding.memoryId(), profileMemId, eventCode, actionMemId, priority);
                // Reusing the old memory ID keeps the row's identity, so only the action and
                // priority differ and changes() reports just those columns.
                super.update(binding, newBinding);
            }
        }
    }

    /**
     * Drops every binding of a profile within one batched update.
     */
    public void invalidateProfile(long profileMemId) {
        if (!mLoaded) loadBindings();
        super.beginBatchedUpdate();

        for (Binding binding : getRows()) {
            long memId = binding.getProfileMemId();

            if (memId == profileMemId) {
                IndicationProfile profile = mCallback.getProfileForMemId(profileMemId);
                // Without a profile there is no database ID to delete by, so the binding is kept.
                if (profile == null) continue;
                super.remove(binding);

                // Remember the database profile ID, so that the removed binding can still be deleted from
                // persistent storage on commit.
                if (profile.getId() != -1)
                    mProfileIds.put(profileMemId, profile.getId());
            }
        }

        super.executeBatchedUpdate();
    }

    /**
     * Removes bindings pointing to the given action. Bindings with a null action are removed too,
     * whatever action ID is passed.
     */
    public void invalidateAction(long actionMemId) {
        if (!mLoaded) loadBindings();
        super.beginBatchedUpdate();

        for (Binding binding : getRows()) {
            Long memId = binding.getActionMemId();

            // Long.valueOf(...).equals avoids unboxing the nullable memory ID.
            if (memId == null || Long.valueOf(actionMemId).equals(memId)) {
                super.remove(binding);
                IndicationProfile profile = mCallback.getProfileForMemId(binding.getProfileMemId());
                if (profile != null && profile.getId() != -1)
                    mProfileIds.put(profile.memoryId(), profile.getId());
            }
        }

        super.executeBatchedUpdate();
    }


    /**
     * A profile appears once per event bound to the action, so the list can hold duplicates.
     */
    public List<Long> getProfileMemIdsForActionMemId(long actionMemId) {
        if (!mLoaded) loadBindings();
        ArrayList<Long> memIds = new ArrayList<>();

        for (Binding binding : super.getRows()) {
            if (Long.valueOf(actionMemId).equals(binding.getActionMemId()))
                memIds.add(binding.getProfileMemId());
        }

        return memIds;
    }

    /**
     * Bindings without an action are left out; the same action can appear several times if bound
     * for this event in several profiles.
     */
    public List<Long> getActionMemIdsForEventCode(final int eventCode) {
        if (!mLoaded) loadBindings();
        ArrayList<Long> memIds = new ArrayList<>();

        for (Binding binding : super.getRows()) {
            if (binding.getEventCode() == eventCode && binding.getActionMemId() != null)
                memIds.add(binding.getActionMemId());
        }

        return memIds;
    }

    /**
     * Returns a new map keyed by event code; changes to it do not affect the repository.
     */
    public Map<Integer, Binding> getBindings(long profileMemId) {
        if (!mLoaded) loadBindings();
        Map<Integer, Binding> bindings = new HashMap<>();

        for (Binding binding : super.getRows()) {
            if (binding.getProfileMemId() == profileMemId)
                bindings.put(binding.getEventCode(), binding);
        }

        return bindings;
    }

    @Override
    public void revert() {
        // Remembered profile IDs belong to the discarded removes, so they are cleared with them.
        super.revert();
        mProfileIds.clear();
    }

    /**
     * One binding row, identified by profile memory ID and event code; the action memory ID is
     * nullable.
     */
    public static class Binding extends Row {

        public static final String COLUMN_PROFILE_ID = "PROFILE_ID";
        public static final String COLUMN_EVENT_CODE = "EVENT_CODE";
        public static final String COLUMN_ACTION_ID = "ACTION_ID";
        public static final String COLUMN_PRIORITY = "PRIORITY";

        private final long mProfileMemId;
        private final int mEventCode;
        private final Long mActionMemId;
        private final Priority priority;

        public Binding(long memoryId, long profileMemId, int eventCode, Long actionMemId, Priority priority) {
            super(memoryId);
            mProfileMemId = profileMemId;
            mEventCode = eventCode;
            mActionMemId = actionMemId;
            this.priority = priority;
        }

        public long getProfileMemId() {
            return mProfileMemId;
        }

        public int getEventCode() {
            return mEventCode;
        }

        public Long getActionMemId() {
            return mActionMemId;
        }

        public Priority getPriority() {
            return priority;
        }

        @Override
        public Object[] primaryKey() {
            // Two bindings with the same profile and event share a key, which bind() relies on to
            // find an existing row.
            return new Object[]{mProfileMemId, mEventCode};
        }

        @Override
        public Object[] changes(Row compared) {
            // Comparing with any other row type reports no changed columns.
            if (!(compared instanceof Binding)) {
                return new Object[0];
            }
            // Lists the column names whose values differ; e.g. same action but priority 1 against
            // 2 gives only PRIORITY, which onCommit uses to build the SET clause.
            ArrayList<Object> changes = new ArrayList<>();
            if (!Objects.equals(mActionMemId, ((Binding) compared).mActionMemId)) {
                changes.add(Binding.COLUMN_ACTION_ID);
            }
            if (priority.getValue() != ((Binding) compared).priority.getValue()) {
                changes.add(COLUMN_PRIORITY);
            }
            return changes.toArray();
        }

        @Override
        public int hashCode() {
            // Leaves out the memory ID that equals() compares, which still keeps equal objects
            // with equal hashes.
            return Objects.hash(mProfileMemId, mEventCode, mActionMemId, priority.getValue());
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj
                    || obj instanceof Binding
                    && ((Binding) obj).memoryId() == memoryId()
                    && ((Binding) obj).mProfileMemId == mProfileMemId
                    && ((Binding) obj).mEventCode == mEventCode
                    && Objects.equals(((Binding) obj).mActionMemId, mActionMemId)
                    && ((Binding) obj).getPriority().getValue() == priority.getValue();
        }
    }

    /**
     * Rebuilt on each call from all rows; null actions are kept as null values.
     */
    private Map<Integer, Long> getActionsForProfileMemId(final long profileMemId) {
        Map<Integer, Long> actionIndices = new HashMap<>();
        for (Binding binding : getRows()) {
            if (binding.getProfileMemId() == profileMemId)
                actionIndices.put(binding.getEventCode(), binding.getActionMemId());
        }
        return actionIndices;
    }

    /**
     * Maps each stored row to memory IDs. Rows whose profile is unknown are skipped, while an
     * unknown action becomes a null action memory ID.
     */
    private void loadBindings() {
        SqlConnection connection = SqlPool.alloc();
        if (connection == null)
            return;

        try {
            ResultSet set = connection.query("SELECT * FROM " + TABLE_NAME);

            while (set.next()) {
                int profileId = set.getInt(Binding.COLUMN_PROFILE_ID);
                int event = set.getInt(Binding.COLUMN_EVENT_CODE);
                // JDBC getInt returns 0 for SQL NULL, so a NULL action column is looked up as
                // action ID 0.
                int actionId = set.getInt(Binding.COLUMN_ACTION_ID);
                Priority priority = new Priority(set.getInt(Binding.COLUMN_PRIORITY));

                Long profileMemId = mCallback.memIdOfProfileId(profileId);
                Long actionMemId = mCallback.memIdOfActionId(actionId);

                if (profileMemId == null) continue;
                Binding binding = new Binding(mMemoryIdCounter++, profileMemId, event, actionMemId, priority);
                // Passes true, unlike bind(), which queues new rows with false.
                super.insertOrUpdate(binding, true);
            }

        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
        // Set after the finally block, so it is also set when the query throws and the exception
        // is only logged.
        mLoaded = true;
    }

    /**
     * Writes updates, then deletes, then inserts. Deleting before inserting means a key removed
     * and bound again in the same commit ends up as the new row.
     */
    @Override
    protected Collection<Binding> onCommit(SqlConnection connection, Map<BindingsRepository.Binding, Object[]> updates, Collection<BindingsRepository.Binding> removes, Collection<BindingsRepository.Binding> insertions) throws SQLException {

        // updates are keyed by the current database profile ID of the binding
        for (Map.Entry<Binding, Object[]> entry : updates.entrySet()) {
            Binding binding = entry.getKey();
            Object[] changes = entry.getValue();
            // Updates are matched by the profile's current database ID and the event code.
            IndicationProfile profile = mCallback.getProfileForMemId(binding.getProfileMemId());
            if (profile == null) {
                Common.log("Indication profile for memory ID " + binding.getProfileMemId() + " is null.");
                continue;
            }
            // An entry with no changed columns produces no statement.
            if (changes.length == 0) continue;

            StringBuilder builder = new StringBuilder();
            builder.append("UPDATE ").append(TABLE_NAME).append(" SET ");

            // Marks that a column was written, so the next one is preceded by a comma; e.g.
            // ACTION_ID to 7 and PRIORITY to 3 for profile 12, event 5 gives "UPDATE
            // IND_EVT_ACT_BINDING SET ACTION_ID=7, PRIORITY=3 WHERE PROFILE_ID=12 AND
            // EVENT_CODE=5".
            boolean haveChanges = false;
            for (Object change : changes) {
                if (haveChanges) {
                    builder.append(", ");
                    haveChanges = false;
                }

                builder.append(change).append("=");
                if (change.equals(Binding.COLUMN_ACTION_ID)) {
                    IndicationAction action = mCallback.getActionForMemId(binding.getActionMemId());
                    // When the action lookup yields null, the column is set to NULL.
                    if (binding.getActionMemId() == null || action == null)
                        builder.append("NULL");
                    else
                        builder.append(action.getId());
                    haveChanges = true;
                }
                if (change.equals(Binding.COLUMN_PRIORITY)) {
                    builder.append(binding.getPriority().getValue());
                    haveChanges = true;
                }
            }

            builder.append(" WHERE ")
                    .append(Binding.COLUMN_PROFILE_ID).append("=").append(profile.getId())
                    .append(" AND ")
                    .append(Binding.COLUMN_EVENT_CODE).append("=").append(binding.getEventCode());

            String query = builder.toString();
            connection.update(query);
        }

        for (Binding binding : removes) {
            // The profile may already be gone, so the ID saved by bind or the invalidate methods
            // is used; removes without one are logged and skipped.
            Integer profileId = mProfileIds.get(binding.getProfileMemId());
            if (profileId == null) {
                Common.log("Indication profile for memory ID " + binding.getProfileMemId() + " is null.");
                continue;
            }
            connection.update("DELETE FROM " + TABLE_NAME + " WHERE " + Binding.COLUMN_PROFILE_ID + "=" + profileId + " AND " + Binding.COLUMN_EVENT_CODE + "=" + binding.getEventCode());
        }
        // The remembered IDs are only needed for this commit's removes.
        mProfileIds.clear();

        for (Binding binding : insertions) {
            IndicationProfile profile = mCallback.getProfileForMemId(binding.getProfileMemId());
            if (profile == null) {
                Common.log("Indication profile for memory ID " + binding.getProfileMemId() + " is null.");
                continue;
            }
            // A missing action is inserted as a NULL action ID via a bound parameter.
            IndicationAction action = binding.getActionMemId() == null ? null : mCallback.getActionForMemId(binding.getActionMemId());
            connection.update("INSERT INTO " + TABLE_NAME +
                    " (" + Binding.COLUMN_PROFILE_ID + "," + Binding.COLUMN_EVENT_CODE + "," + Binding.COLUMN_ACTION_ID + ", " + Binding.COLUMN_PRIORITY + ") VALUES " +
                    "(?,?,?,?)", profile.getId(), binding.getEventCode(), action == null ? null : action.getId(),binding.getPriority().getValue());
        }

        // Returns every insertion, including those skipped for a missing profile.
        return new ArrayList<>(insertions);
    }

    /**
     * Supplied by the owner of profiles and actions to translate between database IDs and memory
     * IDs.
     */
    public interface BindingCallback {

        /**
         * Given a profile ID, this method provides a memory counterpart ID for it.
         *
         * @return memory profile ID, or null if no such profile is known/cached.
         */
        Long memIdOfProfileId(int dbId);

        /**
         * Provides a memory counterpart ID of an action ID.
         *
         * @return memory counterpart ID, or null if no such action ID is known
         */
        Long memIdOfActionId(int dbId);

        /**
         * Looks up an indication profile by memory ID. A profile ID of -1 means the profile is not stored
         * in the database.
         */
        IndicationProfile getProfileForMemId(long memId);

        /**
         * Looks up an action by memory ID. A null action is written as a NULL action ID to persistent storage.
         */
        IndicationAction getActionForMemId(long memId);
    }
}
