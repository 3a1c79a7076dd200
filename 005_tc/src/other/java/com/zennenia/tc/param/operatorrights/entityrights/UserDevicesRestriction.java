/*
 * Tracks access bindings per device, keyed by devId, together with an applied flag. A unique devId
 * index wraps the bindings set, and all reads and edits pass through it. intersect narrows two
 * restrictions into a new one, and effectiveEquals checks whether they grant the same access.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import static org.apache.commons.collections4.collection.IndexedCollection.uniqueIndexedCollection;

import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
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
public final class UserDevicesRestriction {

    @Setter(AccessLevel.PACKAGE)
    @Getter(AccessLevel.PACKAGE)
    boolean applied;

    Set<DevBindUser> bindings;

    /**
     * This index is a view over bindings, so it is excluded from equals and hashCode.
     */
    @EqualsAndHashCode.Exclude
    IndexedCollection<Integer, DevBindUser> index;

    UserDevicesRestriction(boolean applied, Collection<DevBindUser> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        // Duplicate devIds in the input make the unique index throw IllegalArgumentException.
        index = uniqueIndexedCollection(this.bindings, DevBindUser::devId);
    }

    EntityAccessType getAccess(int deviceId) {
        // A device with no binding gets NO.
        return Optional.ofNullable(index.get(deviceId)).map(DevBindUser::access).orElse(EntityAccessType.NO);
    }

    Set<DevBindUser> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    void setBindings(Collection<DevBindUser> bindings) {
        this.bindings = new HashSet<>(bindings);
        // The index must be rebuilt over the new set; otherwise lookups would still see the old
        // one.
        this.index = uniqueIndexedCollection(this.bindings, DevBindUser::devId);
    }

    void addBinding(DevBindUser binding) {
        Objects.requireNonNull(binding);

        // An equal re-add passes the contains check and then changes nothing. A conflicting
        // binding for the same devId throws here first.
        if (index.get(binding.devId()) != null && !bindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate devId " + binding.devId());
        }
        index.add(binding);
    }

    void removeBinding(int devId) {
        // values is null for an unknown devId, and then nothing is removed.
        Collection<DevBindUser> values = index.values(devId);
        if (values != null) {
            values.forEach(index::remove);
        }
    }

    UserDevicesRestriction deepCopy() {
        return new UserDevicesRestriction(applied, bindings);
    }

    UserDevicesRestriction intersect(UserDevicesRestriction requited) {
        // When both sides are applied, the result holds devices bound on both sides, each merged
        // with DevBindUser.intersect. Devices bound on only one side are dropped.
        if (applied && requited.applied) {
            Set<DevBindUser> intersectedBindings = bindings.stream()
                .filter(binding -> requited.index.get(binding.devId()) != null)
                .map(binding -> binding.intersect(requited.index.get(binding.devId())))
                .collect(Collectors.toSet());
            return new UserDevicesRestriction(true, intersectedBindings);
        }
        // If only one side is applied, its bindings pass unchanged into an applied result. If
        // neither is applied, the result is empty and unapplied.
        if (applied) {
            return new UserDevicesRestriction(true, bindings);
        }
        else if (requited.applied) {
            return new UserDevicesRestriction(true, requited.bindings);
        }
        return new UserDevicesRestriction(false, Collections.emptySet());
    }

    public boolean effectiveEquals(UserDevicesRestriction another) {
        if (applied && another.applied) {
            Set<Integer> devices = new HashSet<>();
            bindings.stream().map(DevBindUser::devId).forEach(devices::add);
            another.bindings.stream().map(DevBindUser::devId).forEach(devices::add);
            // Ids from both sides are checked, and absent ones count as NO.
            return devices.stream().allMatch(id -> getAccess(id).equals(another.getAccess(id)));
        }
        // Mixed flags are unequal; two unapplied restrictions are equal.
        return applied == another.applied;
    }

}
