/*
 * Tracks a user's access to catalog objects and devices as two independent binding sets, each
 * decorated by its own unique IndexedCollection, one keyed by objectId and one by deviceId.
 * Additions go through the matching index, and each setter rebuilds one set and its index
 * together. intersect and effectiveEquals treat the two sets separately and combine the results,
 * and an unapplied restriction narrows nothing for either set.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;

/// Класс для хранения привязок пользователя к объектам и устройствам Экос
@ToString
@EqualsAndHashCode
final class UserEcosRestriction {
    /**
     * Governs both binding sets at once; there is no separate flag for objects and devices.
     */
    @Getter
    @Setter
    private boolean applied;
    private Set<UserEcosObjects> objectBindings;
    /**
     * Excluded from equals and hashCode because it decorates objectBindings; the same holds for
     * deviceIndex.
     */
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, UserEcosObjects> objectIndex;
    private Set<UserEcosDevices> deviceBindings;
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, UserEcosDevices> deviceIndex;

    /**
     * ruleBindings fill the object set and departmentBindings fill the device set, each copied
     * into a new HashSet. A repeated objectId or deviceId makes the corresponding unique index
     * throw IllegalArgumentException.
     */
    public UserEcosRestriction(boolean applied, Collection<UserEcosObjects> ruleBindings,
                               Collection<UserEcosDevices> departmentBindings) {
        this.applied = applied;
        this.objectBindings = new HashSet<>(ruleBindings);
        this.objectIndex = IndexedCollection.uniqueIndexedCollection(objectBindings, UserEcosObjects::objectId);
        this.deviceBindings = new HashSet<>(departmentBindings);
        this.deviceIndex = IndexedCollection.uniqueIndexedCollection(deviceBindings, UserEcosDevices::deviceId);
    }

    /**
     * @param objectId Идентификатор объекта Экос
     * @return Доступ к этому объекту.
     */
    public EcosCatalogAccess getObjectAccess(int objectId) {
        // EcosCatalogAccess.NO when the object has no binding, whatever the applied flag says.
        return Optional.ofNullable(objectIndex.get(objectId))
                .map(UserEcosObjects::access)
                .orElse(EcosCatalogAccess.NO);
    }

    /**
     * @param deviceId Идентификатор устройства Экос
     * @return Доступ к этому устройству.
     */
    public EcosCatalogAccess getDeviceAccess(int deviceId) {
        // Devices without a binding likewise report EcosCatalogAccess.NO.
        return Optional.ofNullable(deviceIndex.get(deviceId))
                .map(UserEcosDevices::access)
                .orElse(EcosCatalogAccess.NO);
    }

    /**
     * Read-only views of the live sets; after a setter runs they still show the replaced set.
     */
    public Set<UserEcosObjects> getObjectBindings() {
        return Collections.unmodifiableSet(objectBindings);
    }

    public Set<UserEcosDevices> getDeviceBindings() {
        return Collections.unmodifiableSet(deviceBindings);
    }

    /**
     * Goes through objectIndex, so lookups and objectBindings both see the new binding; a null
     * binding fails before objectId is read.
     */
    public void addObjectBinding(UserEcosObjects binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(this.objectIndex, binding, binding.objectId(), "objectId");
    }

    public void addDeviceBinding(UserEcosDevices binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(this.deviceIndex, binding, binding.deviceId(), "deviceId");
    }

    /**
     * Replaces only the object side; device bindings and deviceIndex stay untouched.
     */
    public void setObjectBindings(Collection<UserEcosObjects> bindings) {
        this.objectBindings = new HashSet<>(bindings);
        this.objectIndex = IndexedCollection.uniqueIndexedCollection(objectBindings, UserEcosObjects::objectId);
    }

    public void setDeviceBindings(Collection<UserEcosDevices> bindings) {
        this.deviceBindings = new HashSet<>(bindings);
        this.deviceIndex = IndexedCollection.uniqueIndexedCollection(deviceBindings, UserEcosDevices::deviceId);
    }

    /**
     * The binding objects themselves are not copied and stay shared with this instance.
     */
    public UserEcosRestriction deepCopy() {
        // Конструктор копирует привязки в новые множества и строит новые индексы
        return new UserEcosRestriction(applied, objectBindings, deviceBindings);
    }

    /**
     * Exactly one applied side gives an applied result carrying both of that side's sets; neither
     * applied gives an unapplied result with two empty sets.
     */
    public UserEcosRestriction intersect(UserEcosRestriction other) {
        if (!applied || !other.applied) {
            return applied || other.applied ?
                    applied ? new UserEcosRestriction(true, objectBindings, deviceBindings)
                            : new UserEcosRestriction(true, other.objectBindings, other.deviceBindings)
                    : new UserEcosRestriction(false, Collections.emptySet(), Collections.emptySet());
        }
        // Оба применены

        Set<UserEcosObjects> resultObjectBindings = objectBindings.stream()
                .filter(binding -> other.objectIndex.get(binding.objectId()) != null)
                .map(binding -> binding.intersect(other.objectIndex.get(binding.objectId())))
                .collect(Collectors.toSet());

        // Devices are intersected independently of objects: a device survives if both sides bind
        // it, even when no object survives, and UserEcosDevices.intersect merges the pair.
        Set<UserEcosDevices> resultDevicesBindings = deviceBindings.stream()
                .filter(binding -> other.deviceIndex.get(binding.deviceId()) != null)
                .map(binding -> binding.intersect(other.deviceIndex.get(binding.deviceId())))
                .collect(Collectors.toSet());
        return new UserEcosRestriction(true, resultObjectBindings, resultDevicesBindings);
    }

    /**
     * @param other Ограничение для сравнения
     * @return Если оба ограничения применены, возвращает true, когда доступ ко всем упомянутым объектам
     * и устройствам одинаков. В иных случаях возвращает результат сравнения признаков applied.
     */
    public boolean effectiveEquals(UserEcosRestriction other) {
        // Only both-applied restrictions reach the per-id comparison below.
        if (!applied || !other.applied) {
            return applied == other.applied;
        }
        // The block keeps the id set local to the supplier that reads it; the set itself is filled
        // right away, not lazily.
        BooleanSupplier objectsMatches;
        {
            Set<Integer> objects = new HashSet<>();
            this.objectBindings.stream().map(UserEcosObjects::objectId).forEach(objects::add);
            other.objectBindings.stream().map(UserEcosObjects::objectId).forEach(objects::add);
            objectsMatches = () -> objects.stream()
                    .allMatch(id -> this.getObjectAccess(id)
                            .equals(other.getObjectAccess(id)));
        }
        BooleanSupplier devicesMatches;
        {
            Set<Integer> devices = new HashSet<>();
            this.deviceBindings.stream().map(UserEcosDevices::deviceId).forEach(devices::add);
            other.deviceBindings.stream().map(UserEcosDevices::deviceId).forEach(devices::add);
            devicesMatches = () -> devices.stream()
                    .allMatch(id -> this.getDeviceAccess(id)
                            .equals(other.getDeviceAccess(id)));
        }

        // Because of the short-circuit, device access is compared only when every object matches;
        // a missing binding on either side reads as NO.
        return objectsMatches.getAsBoolean() &&
                devicesMatches.getAsBoolean();
    }
}
