/*
 * Holds one user's access bindings to alarm groups, plus an applied flag, and answers access
 * lookups by alarm group id. The bindings set is wrapped by a unique IndexedCollection keyed by
 * almGroupId, so lookups, additions and removals go through that index and reach the set it
 * decorates. intersect and effectiveEquals treat an unapplied restriction as one that narrows
 * nothing, while getAccess reads only the bindings.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.param.operatorrights.bindings.AlmGroupBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;

@ToString
@EqualsAndHashCode
final class UserAlarmGroupsRestriction {
    /**
     * When false, intersect ignores this side's bindings and effectiveEquals compares only the
     * flags.
     */
    @Getter
    @Setter
    private boolean applied;
    private Set<AlmGroupBindUser> bindings;
    /**
     * Decorates the very set held in bindings, so equals and hashCode skip it; both fields must
     * always be replaced together.
     */
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, AlmGroupBindUser> index;

    /**
     * The caller's collection is copied into a fresh HashSet; a repeated almGroupId makes the
     * unique index throw IllegalArgumentException.
     */
    public UserAlarmGroupsRestriction(boolean applied, Collection<AlmGroupBindUser> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        this.index = IndexedCollection.uniqueIndexedCollection(this.bindings, AlmGroupBindUser::almGroupId);
    }

    /**
     * A group with no binding yields EntityAccessType.NO, whatever the applied flag says.
     */
    public EntityAccessType getAccess(int alarmGroupId) {
        return Optional.ofNullable(index.get(alarmGroupId))
                .map(AlmGroupBindUser::access)
                .orElse(EntityAccessType.NO);
    }

    /**
     * Read-only view of the live set: later add and remove calls show through it, but after
     * setBindings it still shows the replaced set.
     */
    public Set<AlmGroupBindUser> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    public void setBindings(Collection<AlmGroupBindUser> bindings) {
        this.bindings = new HashSet<>(bindings);
        this.index = IndexedCollection.uniqueIndexedCollection(this.bindings, AlmGroupBindUser::almGroupId);
    }

    public void addBinding(AlmGroupBindUser binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(index, binding, binding.almGroupId(), "almGroupId");
    }

    /**
     * values returns null when no binding has this id, so removing an absent group does nothing.
     */
    public void removeBinding(int alarmGroupId) {
        Collection<AlmGroupBindUser> values = index.values(alarmGroupId);
        if (values != null) {
            values.forEach(index::remove);
        }
    }

    /**
     * Only the set and index are new; the binding objects themselves are shared with this
     * instance.
     */
    public UserAlarmGroupsRestriction deepCopy() {
        return new UserAlarmGroupsRestriction(applied, bindings);
    }

    /**
     * If exactly one side is applied, the result is applied and holds that side's bindings; if
     * neither is, it is unapplied and empty. If both are, only groups bound on both sides survive,
     * each pair merged by AlmGroupBindUser.intersect; this {1, 2} and other {2, 3} give a result
     * holding group 2 only.
     */
    public UserAlarmGroupsRestriction intersect(UserAlarmGroupsRestriction other) {
        if (!applied || !other.applied) {
            return applied || other.applied ?
                    applied ? new UserAlarmGroupsRestriction(true, bindings)
                            : new UserAlarmGroupsRestriction(true, other.bindings)
                    : new UserAlarmGroupsRestriction(false, Collections.emptySet());
        }

        // Оба применены
        Set<AlmGroupBindUser> resultBindings = bindings.stream()
                .filter(binding -> other.index.get(binding.almGroupId()) != null)
                .map(binding -> binding.intersect(other.index.get(binding.almGroupId())))
                .collect(Collectors.toSet());
        return new UserAlarmGroupsRestriction(true, resultBindings);
    }

    /**
     * Unlike equals, an id missing on one side counts as NO, so this {5: NO} and an empty other
     * match.
     */
    public boolean effectiveEquals(UserAlarmGroupsRestriction other) {
        if (!applied || !other.applied) {
            return applied == other.applied;
        }

        Set<Integer> alarmGroups = new HashSet<>();
        this.bindings.stream().map(AlmGroupBindUser::almGroupId).forEach(alarmGroups::add);
        other.bindings.stream().map(AlmGroupBindUser::almGroupId).forEach(alarmGroups::add);

        return alarmGroups.stream().allMatch(id -> this.getAccess(id).equals(other.getAccess(id)));
    }
}
