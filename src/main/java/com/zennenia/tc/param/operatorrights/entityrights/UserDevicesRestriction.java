/*
 * Stores a user's per-device access bindings with an applied flag and answers access by device id.
 * A unique IndexedCollection keyed by devId decorates the bindings set, so each lookup, addition
 * and removal passes through the index and keeps the set in step. intersect and effectiveEquals
 * treat an unapplied restriction as one that narrows nothing; getAccess reads only the bindings.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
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
final class UserDevicesRestriction {
    /**
     * When false, intersect ignores this side's bindings and effectiveEquals looks only at the
     * flags.
     */
    @Getter
    @Setter
    private boolean applied;
    private Set<DevBindUser> bindings;
    /**
     * Shares its elements with bindings, so equality goes by applied and bindings alone.
     */
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, DevBindUser> index;

    /**
     * A repeated devId in the input makes the unique index throw IllegalArgumentException.
     */
    public UserDevicesRestriction(boolean applied, Collection<DevBindUser> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        this.index = IndexedCollection.uniqueIndexedCollection(this.bindings, DevBindUser::devId);
    }

    /**
     * Devices without a binding get EntityAccessType.NO.
     */
    public EntityAccessType getAccess(int deviceId) {
        return Optional.ofNullable(index.get(deviceId))
                .map(DevBindUser::access)
                .orElse(EntityAccessType.NO);
    }

    /**
     * Live read-only view; it no longer tracks the bindings once setBindings replaces the set.
     */
    public Set<DevBindUser> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    public void setBindings(Collection<DevBindUser> bindings) {
        this.bindings = new HashSet<>(bindings);
        this.index = IndexedCollection.uniqueIndexedCollection(this.bindings, DevBindUser::devId);
    }

    public void addBinding(DevBindUser binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(index, binding, binding.devId(), "devId");
    }

    /**
     * A null from values means no binding with this devId, and nothing is removed.
     */
    public void removeBinding(int devId) {
        Collection<DevBindUser> values = index.values(devId);
        if (values != null) {
            values.forEach(index::remove);
        }
    }

    /**
     * Copies the set and rebuilds the index, but the DevBindUser objects are shared.
     */
    public UserDevicesRestriction deepCopy() {
        return new UserDevicesRestriction(applied, bindings);
    }

    /**
     * One applied side wins whole; neither applied gives an unapplied, empty result. Both applied
     * keeps devices bound on both sides, e.g. {4, 9} and {9} give only device 9, merged by
     * DevBindUser.intersect.
     */
    public UserDevicesRestriction intersect(UserDevicesRestriction other) {
        if (!applied || !other.applied) {
            return applied || other.applied ?
                    applied ? new UserDevicesRestriction(true, bindings)
                            : new UserDevicesRestriction(true, other.bindings)
                    : new UserDevicesRestriction(false, Collections.emptySet());
        }

        // Оба применены
        Set<DevBindUser> resultBindings = bindings.stream()
                .filter(binding -> other.index.get(binding.devId()) != null)
                .map(binding -> binding.intersect(other.index.get(binding.devId())))
                .collect(Collectors.toSet());
        return new UserDevicesRestriction(true, resultBindings);
    }

    /**
     * A device bound on one side only compares equal when that binding's access is NO, since a
     * missing binding reads as NO.
     */
    public boolean effectiveEquals(UserDevicesRestriction other) {
        if (!applied || !other.applied) {
            return applied == other.applied;
        }

        Set<Integer> devices = new HashSet<>();
        this.bindings.stream().map(DevBindUser::devId).forEach(devices::add);
        other.bindings.stream().map(DevBindUser::devId).forEach(devices::add);

        return devices.stream().allMatch(id -> this.getAccess(id).equals(other.getAccess(id)));
    }
}
