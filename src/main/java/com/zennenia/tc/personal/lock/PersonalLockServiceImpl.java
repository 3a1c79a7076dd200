/*
 * Locks and unlocks persons and answers lock queries. Queries read the provider's cached locks.
 * Locking and unlocking first require a blocking rule id in globals and edit permission for the
 * person's department. They then run their database steps in one Transaction: re-reading the locks
 * from the database, adding or removing the rule binding and the LOCAL lock, and writing audit
 * when an audit point is given. After a commit they request a database sync. Database failures are
 * logged and rethrown as a RuntimeException with a localized message.
 */
package com.zennenia.tc.personal.lock;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.PersonalLock;
import com.zennenia.tc.db.orm.entities.Rulebinding;
import com.zennenia.tc.db.orm.repository.RulebindingRepo;
import com.zennenia.tc.db.transaction.Transaction;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
public final class PersonalLockServiceImpl implements PersonalLockService {

    /** Used to load database error messages. */
    private static final String ERROR_KEY_DB_ERROR = "PersonalLockServiceImpl.DbError";
    /** Used to load no blocking rule id in globals messages. */
    private static final String ERROR_KEY_NO_BLOCKING_RULE_ID = "PersonalLockServiceImpl.NoBlockingRuleId";

    /**
     * Globals key of the id of the rule bound to locked persons.
     */
    public static final String REST_BLOCKING_RULE_ID_KEY = "REST_BLOCKING_RULE_ID";

    @NonNull
    private final PersonalLockDataProvider lockDataProvider;

    @NonNull
    private final RulebindingRepo rulebindingRepo;

    @NonNull
    private final Globals globals;

    @Override
    public boolean isPersonLocked(PersonalDataItem personalDataItem) {
        Objects.requireNonNull(personalDataItem);
        // Any lock type counts here, LOCAL or GLOBAL, as seen in the cache.
        return !getPersonLocksImpl(personalDataItem).isEmpty();
    }

    @Override
    public boolean isPersonLockedLocal(PersonalDataItem personalDataItem) {
        Objects.requireNonNull(personalDataItem);
        return getPersonLocalLockImpl(personalDataItem).isPresent();
    }

    @Override
    public void lockPerson(@Nullable AuditPoint lockAuditPoint, PersonalDataItem personalDataItem, String reason) {
        Objects.requireNonNull(personalDataItem);
        Objects.requireNonNull(reason);
        lockPersonImpl(lockAuditPoint, personalDataItem, reason);
    }

    @Override
    public void unlockPerson(@Nullable AuditPoint unlockAuditPoint, PersonalDataItem personalDataItem, String reason) {
        Objects.requireNonNull(personalDataItem);
        Objects.requireNonNull(reason);
        unlockPersonImpl(unlockAuditPoint, personalDataItem, reason);
    }

    private synchronized Optional<PersonalLock> getPersonLocalLockImpl(PersonalDataItem personalDataItem) {
        try {
            // If a person had several LOCAL locks, only the first is returned.
            return lockDataProvider.getByPerson(personalDataItem, true).stream().filter(l -> l.type() == PersonalLock.Type.LOCAL).findFirst();
        } catch (SQLException ex) {
            Common.logException(ex);
            throw new RuntimeException(Common.getStr(ERROR_KEY_DB_ERROR), ex);
        }
    }

    private synchronized List<PersonalLock> getPersonLocksImpl(PersonalDataItem personalDataItem) {
        try {
            return lockDataProvider.getByPerson(personalDataItem, true);
        } catch (SQLException ex) {
            Common.logException(ex);
            throw new RuntimeException(Common.getStr(ERROR_KEY_DB_ERROR), ex);
        }
    }

    @Override
    public synchronized List<PersonalLock> getPersonalLocks(PersonalDataItem personalDataItem) {
        return getPersonLocksImpl(personalDataItem);
    }

    private synchronized void lockPersonImpl(@Nullable AuditPoint lockAuditPoint, PersonalDataItem personalDataItem, String reason) {
        // With the key missing from globals, the method fails before any permission check or
        // database work.
        Optional<Integer> blockingRuleId = globals.getIntOptional(REST_BLOCKING_RULE_ID_KEY);
        if (blockingRuleId.isEmpty()) {
            throw new UnsupportedOperationException(Common.getStr(ERROR_KEY_NO_BLOCKING_RULE_ID));
        }

        if (!ActiveUser.getUser().canEditPersonalDataItem(personalDataItem.getDepId())) {
            throw new IllegalStateException("can't lock person");
        }

        // The lock check, the writes and the audit share one transaction; an exception before
        // commit leaves nothing committed.
        Transaction transaction = Transaction.startTransaction();
        try {
            transaction.execute(connection -> {
                // This reads the database on the transaction's connection, so the decision rests
                // on current rows rather than the cache.
                List<PersonalLock> currentPersonalLocks = lockDataProvider.getByPerson(connection, personalDataItem, false);
                // With no locks, both the rule binding and a LOCAL lock are created. With exactly
                // one GLOBAL lock, only a LOCAL lock is added and the binding is not saved again.
                // In any other case, such as an existing LOCAL lock or two locks, nothing is
                // added, yet the audit below is still written.
                if (currentPersonalLocks.isEmpty()) {
                    Rulebinding rulebinding = new Rulebinding(personalDataItem.id, blockingRuleId.get());
                    rulebindingRepo.save(connection, rulebinding);

                    // The lock's timestamp is the current time in epoch milliseconds.
                    PersonalLock lock = new PersonalLock(personalDataItem.id, PersonalLock.Type.LOCAL, reason, System.currentTimeMillis());
                    lockDataProvider.create(connection, lock);
                } else if (currentPersonalLocks.size() == 1 && currentPersonalLocks.get(0).type() == PersonalLock.Type.GLOBAL) {
                    PersonalLock lock = new PersonalLock(personalDataItem.id, PersonalLock.Type.LOCAL, reason, System.currentTimeMillis());
                    lockDataProvider.create(connection, lock);
                }
            });

            transaction.execute(connection -> saveLockAudit(connection, lockAuditPoint, personalDataItem, reason));

            transaction.commit();
        } catch (Exception ex) {
            Common.logException(ex);
            throw new RuntimeException(Common.getStr(ERROR_KEY_DB_ERROR), ex);
        }
        // A sync is requested only after a successful commit; any exception above skips it.
        SyncDb.get().requestSync();
    }

    private synchronized void unlockPersonImpl(@Nullable AuditPoint unlockAuditPoint, PersonalDataItem personalDataItem, String reason) {
        Optional<Integer> blockingRuleId = globals.getIntOptional(REST_BLOCKING_RULE_ID_KEY);
        if (blockingRuleId.isEmpty()) {
            throw new UnsupportedOperationException(Common.getStr(ERROR_KEY_NO_BLOCKING_RULE_ID));
        }

        if (!ActiveUser.getUser().canEditPersonalDataItem(personalDataItem.getDepId())) {
            throw new IllegalStateException("can't unlock person");
        }

        // only a LOCAL lock can be removed; without one there is nothing to do
        Optional<PersonalLock> personLock = getPersonLocalLockImpl(personalDataItem);
        // A person who has only a GLOBAL lock returns here silently, with no audit and no sync.
        if (personLock.isEmpty()) {
            return;
        }

        Transaction transaction = Transaction.startTransaction();
        try {
            // The rule binding is removed only when no GLOBAL lock remains, since a GLOBAL lock
            // also relies on it.
            transaction.execute(connection -> {
                // The rule binding is removed only if the database shows no GLOBAL lock for this
                // person.
                if (lockDataProvider.getByPerson(connection, personalDataItem, false).stream().noneMatch(l -> l.type() == PersonalLock.Type.GLOBAL)) {
                    rulebindingRepo.deleteRulebindingByPersonalIdAndRuleId(connection, personalDataItem.id, blockingRuleId.get());
                }
            });
            // This deletes the LOCAL lock found earlier in the cache, before the transaction
            // started.
            transaction.execute(connection -> lockDataProvider.delete(connection, personLock.get()));

            transaction.execute(connection -> saveUnlockAudit(connection, unlockAuditPoint, personalDataItem, reason));

            transaction.commit();
        } catch (Exception ex) {
            Common.logException(ex);
            throw new RuntimeException(Common.getStr(ERROR_KEY_DB_ERROR), ex);
        }
        SyncDb.get().requestSync();
    }

    private void saveLockAudit(SqlConnection connection, @Nullable AuditPoint lockAuditPoint, PersonalDataItem personalDataItem, String reason) throws SQLException {
        // Without an audit point, no audit record is written and the lock change goes ahead.
        if (lockAuditPoint == null) {
            return;
        }
        AuditObject audObj = AuditObject.of(personalDataItem);
        AuditDescription desc = AuditDescription.of(AuditAction.EMP_LOCK_SET, personalDataItem.name);

        AuditValuesMap newValues = new AuditValuesMap();
        // The audit date is taken when the audit is written, separately from the lock's own
        // timestamp.
        newValues.add(AuditField.LOCK_DATE, new Date(System.currentTimeMillis()));
        newValues.add(AuditField.LOCK_REASON, reason);

        AuditLog auditLog = AuditLog.builder(lockAuditPoint, desc)
                .newValues(newValues)
                .firstObject(audObj)
                .objLink(personalDataItem.id)
                .build();

        AuditService.log(connection, auditLog);
    }

    private void saveUnlockAudit(SqlConnection connection, @Nullable AuditPoint unlockAuditPoint, PersonalDataItem personalDataItem, String reason) throws SQLException {
        // Without an audit point, no audit record is written and the unlock goes ahead.
        if (unlockAuditPoint == null) {
            return;
        }
        AuditObject audObj = AuditObject.of(personalDataItem);
        AuditDescription desc = AuditDescription.of(AuditAction.EMP_LOCK_DELETE, personalDataItem.name);

        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.UNLOCK_DATE, new Date(System.currentTimeMillis()));
        newValues.add(AuditField.UNLOCK_REASON, reason);

        AuditLog auditLog = AuditLog.builder(unlockAuditPoint, desc)
                .newValues(newValues)
                .firstObject(audObj)
                .objLink(personalDataItem.id)
                .build();

        AuditService.log(connection, auditLog);
    }
}
