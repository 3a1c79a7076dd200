/*
 * Holds a user's catalog access as two independent binding sets, one keyed by objectId and one by
 * deviceId, under a single applied flag. Each set is wrapped by its own unique index, which serves
 * lookups and edits. intersect and effectiveEquals handle the two sets separately and then combine
 * the outcomes, with absent entries reading as NO.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import static org.apache.commons.collections4.collection.IndexedCollection.uniqueIndexedCollection;

import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosDevices;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosObjects;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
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
public final class UserEcosRestriction {

    @Setter(AccessLevel.PACKAGE)
    @Getter(AccessLevel.PACKAGE)
    boolean applied;

    Set<UserEcosObjects> objectBindings;

    /**
     * This index is derived from objectBindings and excluded from equality. It must be rebuilt
     * whenever objectBindings is replaced.
     */
    @EqualsAndHashCode.Exclude
    IndexedCollection<Integer, UserEcosObjects> objectIndex;

    Set<UserEcosDevices> deviceBindings;

    /**
     * This index plays the same role for deviceBindings, keyed by deviceId.
     */
    @EqualsAndHashCode.Exclude
    IndexedCollection<Integer, UserEcosDevices> deviceIndex;

    /**
     * ruleBindings fills the object set and departmentBindings fills the device set. A repeated
     * objectId or deviceId within either input makes its unique index throw
     * IllegalArgumentException.
     */
    UserEcosRestriction(boolean applied, Collection<UserEcosObjects> ruleBindings, Collection<UserEcosDevices> departmentBindings) {
        this.applied = applied;
        this.objectBindings = new HashSet<>(ruleBindings);
        this.objectIndex = uniqueIndexedCollection(this.objectBindings, UserEcosObjects::objectId);
        this.deviceBindings = new HashSet<>(departmentBindings);
        this.deviceIndex = uniqueIndexedCollection(this.deviceBindings, UserEcosDevices::deviceId);
    }

    EcosCatalogAccess getObjectAccess(int objectId) {
        // An unbound object reads as NO; getDeviceAccess below does the same for devices.
        return Optional.ofNullable(objectIndex.get(objectId)).map(UserEcosObjects::access)
            .orElse(EcosCatalogAccess.NO);
    }

    EcosCatalogAccess getDeviceAccess(int deviceId) {
        return Optional.ofNullable(deviceIndex.get(deviceId)).map(UserEcosDevices::access).orElse(EcosCatalogAccess.NO);
    }

    Set<UserEcosObjects> getObjectBindings() {
        return Collections.unmodifiableSet(objectBindings);
    }

    Set<UserEcosDevices> getDeviceBindings() {
        return Collections.unmodifiableSet(deviceBindings);
    }

    void addObjectBinding(UserEcosObjects objectBinding) {
        Objects.requireNonNull(objectBinding);

        // An equal binding already present passes and is not added twice. A different binding for
        // an objectId already held is refused before either structure changes.
        if (objectIndex.get(objectBinding.objectId()) != null && !objectBindings.contains(objectBinding)) {
            throw new IllegalArgumentException("Duplicate objectId " + objectBinding.objectId());
        }
        // Adding through the index also inserts the binding into objectBindings.
        objectIndex.add(objectBinding);
    }

    void addDeviceBinding(UserEcosDevices deviceBinding) {
        Objects.requireNonNull(deviceBinding);

        // The same duplicate rule applies to devices, keyed by deviceId.
        if (deviceIndex.get(deviceBinding.deviceId()) != null && !deviceBindings.contains(deviceBinding)) {
            throw new IllegalArgumentException("Duplicate deviceId " + deviceBinding.deviceId());
        }
        deviceIndex.add(deviceBinding);
    }

    void setObjectBindings(Collection<UserEcosObjects> objectBindings) {
        // Replacing the set without rebuilding objectIndex would leave lookups on the old set. The
        // device set and its index are left untouched.
        this.objectBindings = new HashSet<>(objectBindings);
        this.objectIndex = uniqueIndexedCollection(this.objectBindings, UserEcosObjects::objectId);
    }

    void setDeviceBindings(Collection<UserEcosDevices> deviceBindings) {
        this.deviceBindings = new HashSet<>(deviceBindings);
        this.deviceIndex = uniqueIndexedCollection(this.deviceBindings, UserEcosDevices::deviceId);
    }

    UserEcosRestriction deepCopy() {
        // The constructor copies both sets, so edits on the copy do not reach this object; the
        // binding objects are shared.
        return new UserEcosRestriction(applied, objectBindings, deviceBindings);
    }

    UserEcosRestriction intersect(UserEcosRestriction requited) {
        // When both sides are applied, each set is narrowed to ids bound on both sides, and each
        // matching pair is merged with its own intersect. For example, objects {1,2} with {2} and
        // devices {7} with {8} give object 2 and no devices.
        if (applied && requited.applied) {
            Set<UserEcosObjects> intersectedObjectBindings = objectBindings.stream()
                .filter(binding -> requited.objectIndex.get(binding.objectId()) != null)
                .map(binding -> binding.intersect(requited.objectIndex.get(binding.objectId())))
                .collect(Collectors.toSet());
            Set<UserEcosDevices> intersectedDevicesBindings = deviceBindings.stream()
                .filter(binding -> requited.deviceIndex.get(binding.deviceId()) != null)
                .map(binding -> binding.intersect(requited.deviceIndex.get(binding.deviceId())))
                .collect(Collectors.toSet());
            return new UserEcosRestriction(true, intersectedObjectBindings, intersectedDevicesBindings);
        }
        // If only one side is applied, its two sets are copied into an applied result. If neither
        // is applied, the result is unapplied and empty.
        if (applied) {
            return new UserEcosRestriction(true, objectBindings, deviceBindings);
        }
        else if (requited.applied) {
            return new UserEcosRestriction(true, requited.objectBindings, requited.deviceBindings);
        }
        return new UserEcosRestriction(false, Collections.emptySet(), Collections.emptySet());
    }

    public boolean effectiveEquals(UserEcosRestriction another) {
        if (applied && another.applied) {
            Set<Integer> objects = new HashSet<>();
            objectBindings.stream().map(UserEcosObjects::objectId).forEach(objects::add);
            another.objectBindings.stream().map(UserEcosObjects::objectId).forEach(objects::add);
            // Both id unions are built before any comparison. The device comparison runs only when
            // every object id matches, because && stops at the first false.
            BooleanSupplier objectsMatches = () -> objects.stream().allMatch(id -> getObjectAccess(id).equals(another.getObjectAccess(id)));
            Set<Integer> devices = new HashSet<>();
            deviceBindings.stream().map(UserEcosDevices::deviceId).forEach(devices::add);
            another.deviceBindings.stream().map(UserEcosDevices::deviceId).forEach(devices::add);
            BooleanSupplier devicesMatches = () -> devices.stream().allMatch(id -> getDeviceAccess(id).equals(another.getDeviceAccess(id)));
            return objectsMatches.getAsBoolean() && devicesMatches.getAsBoolean();
        }
        // Mixed flags are unequal; two unapplied restrictions are equal regardless of their
        // bindings.
        return applied == another.applied;
    }

}
