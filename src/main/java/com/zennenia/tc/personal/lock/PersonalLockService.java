package com.zennenia.tc.personal.lock;

import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.entities.PersonalLock;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Service that provides active blocking of personal depending on ruler binding with {@code REST_BLOCKING_RULE_ID}.
 * <p>
 * Locks can only be applied locally.
 */
public interface PersonalLockService {

    /**
     * Maximal length of lock reason.
     */
    int MAX_REASON_LENGTH = 255;

    /**
     * Check is person has locks by cached personal locks.
     *
     * @param personalDataItem to check
     */
    boolean isPersonLocked(PersonalDataItem personalDataItem);

    /**
     * Check is person has LOCAL locks by cached personal locks.
     *
     * @param personalDataItem to check
     */
    boolean isPersonLockedLocal(PersonalDataItem personalDataItem);

    /**
     * Add LOCAL lock and write audit.
     * <p>
     * The lock is added only if the person has no locks (then the blocking rulebinding is added too)
     * or has a single GLOBAL lock.
     * </p>
     *
     * @param lockAuditPoint lock audit point
     * @param personalDataItem personal to lock
     * @param reason reason to lock
     */
    void lockPerson(@Nullable AuditPoint lockAuditPoint, PersonalDataItem personalDataItem, String reason);

    /**
     * Remove blocking rulebinding and LOCAL lock and write audit.
     * <p>
     * Does nothing if the person has no LOCAL lock.
     * </p>
     *
     * @param unlockAuditPoint unlock audit point
     * @param personalDataItem personal to unlock
     * @param reason reason to unlock
     */
    void unlockPerson(@Nullable AuditPoint unlockAuditPoint, PersonalDataItem personalDataItem, String reason);

    /**
     * Get cached personal locks.
     *
     * @param item personal
     */
    List<PersonalLock> getPersonalLocks(PersonalDataItem item);
}
