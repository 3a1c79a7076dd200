/*
 * Keeps a user's access bindings per alarm group id, plus an applied flag. A unique index over the
 * bindings set handles lookups, adds and removes, and keeps the two in step. intersect combines
 * two restrictions, and effectiveEquals compares them by the access they grant rather than by
 * exact content.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import static org.apache.commons.collections4.collection.IndexedCollection.uniqueIndexedCollection;

import com.zennenia.tc.param.operatorrights.bindings.AlmGroupBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.collection.IndexedCollection;

@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class UserAlarmGroupsRestriction {

    @Setter(AccessLevel.PACKAGE)
    @Getter(AccessLevel.PACKAGE)
    boolean applied;

    Set<AlmGroupBindUser> bindings;

    /**
     * This index is a view derived from bindings and keyed by almGroupId, so equality skips it.
     * Rebuild it whenever bindings is replaced.
     */
    @EqualsAndHashCode.Exclude
    IndexedCollection<Integer, AlmGroupBindUser> index;

    UserAlarmGroupsRestriction(boolean applied, Collection<AlmGroupBindUser> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        // Indexing the copy means adds made through index also reach bindings. Two inputs that
        // share an almGroupId make the unique index throw IllegalArgumentException.
        this.index = uniqueIndexedCollection(this.bindings, AlmGroupBindUser::almGroupId);
    }

    EntityAccessType getAccess(int alarmGroupId) {
        // An id with no binding reads as NO.
        return Optional.ofNullable(index.get(alarmGroupId)).map(AlmGroupBindUser::access).orElse(EntityAccessType.NO);
    }

    Set<AlmGroupBindUser> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    void setBindings(Collection<AlmGroupBindUser> bindings) {
        this.bindings = new HashSet<>(bindings);
        this.index = uniqueIndexedCollection(this.bindings, AlmGroupBindUser::almGroupId);
    }

    void addBinding(AlmGroupBindUser binding) {
        Objects.requireNonNull(binding);

        // Re-adding a binding equal to one already held passes this check, and the add below then
        // changes nothing. A different binding for an id already held is refused here, before
        // either structure changes.
        if (index.get(binding.almGroupId()) != null && !bindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate almGroupId " + binding.almGroupId());
        }
        index.add(binding);
    }

    void removeBinding(int alarmGroupId) {
        // values is null for an unknown id, so the call does nothing. index.remove also drops the
        // binding from bindings.
        Collection<AlmGroupBindUser> values = index.values(alarmGroupId);
        if (values != null) {
            values.forEach(index::remove);
        }
    }

    /**
     * The constructor copies the set, so later edits on either object stay separate; the binding
     * objects themselves are shared.
     */
    UserAlarmGroupsRestriction deepCopy() {
        return new UserAlarmGroupsRestriction(applied, bindings);
    }

    UserAlarmGroupsRestriction intersect(UserAlarmGroupsRestriction requited) {
        // When both sides are applied, only ids bound on both sides are kept and each pair is
        // merged; for example {1,2} with {2,3} leaves only id 2.
        if (applied && requited.applied) {
            Set<AlmGroupBindUser> intersectedBindings = bindings.stream()
                .filter(binding -> requited.index.get(binding.almGroupId()) != null)
                .map(binding -> binding.intersect(requited.index.get(binding.almGroupId())))
                .collect(Collectors.toSet());
            return new UserAlarmGroupsRestriction(true, intersectedBindings);
        }
        // When only one side is applied, the result is an applied copy of that side's bindings.
        if (applied) {
            return new UserAlarmGroupsRestriction(true, bindings);
        }
        else if (requited.applied) {
            return new UserAlarmGroupsRestriction(true, requited.bindings);
        }
        return new UserAlarmGroupsRestriction(false, Collections.emptySet());
    }

    public boolean effectiveEquals(UserAlarmGroupsRestriction another) {
        if (applied && another.applied) {
            Set<Integer> alarmGroups = new HashSet<>();
            bindings.stream().map(AlmGroupBindUser::almGroupId).forEach(alarmGroups::add);
            another.bindings.stream().map(AlmGroupBindUser::almGroupId).forEach(alarmGroups::add);
            // Checks the union of both sides' ids, reading missing ones as NO. So an id bound here
            // with NO and absent from the other side still matches.
            return alarmGroups.stream().allMatch(id -> getAccess(id).equals(another.getAccess(id)));
        }
        // Otherwise only the flags decide, and two unapplied restrictions are equal whatever their
        // bindings hold.
        return applied == another.applied;
    }

}
