/*
 * Holds a plan-floor restriction: an applied flag plus per-floor bindings with EntityAccessType,
 * resolved by floorId through a unique index that decorates the same set. Changes go through the
 * index in addBinding and removeBinding, or setBindings rebuilds both, which keeps set and index
 * in step. intersect merges two restrictions into a new one, and effectiveEquals compares resolved
 * access.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.PlanFloorBindUser;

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

import org.apache.commons.collections4.collection.IndexedCollection;

@ToString(onlyExplicitlyIncluded = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class UserPlanFloorsRestriction {

    @ToString.Include
    @EqualsAndHashCode.Include
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private boolean applied;

    @ToString.Include
    @EqualsAndHashCode.Include
    private Set<PlanFloorBindUser> bindings;

    /**
     * Wraps bindings, so add and remove on it change the set too; it is not part of equals or
     * hashCode.
     */
    @ToString.Include
    private IndexedCollection<Integer, PlanFloorBindUser> index;

    /**
     * Copies the input; duplicate floorIds make the unique index throw IllegalArgumentException.
     */
    UserPlanFloorsRestriction(boolean applied, Collection<PlanFloorBindUser> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, PlanFloorBindUser::floorId);
    }

    EntityAccessType getAccess(int floorId) {
        return Optional.ofNullable(index.get(floorId))
                .map(PlanFloorBindUser::access)
                .orElse(EntityAccessType.NO);
    }

    Set<PlanFloorBindUser> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    void setBindings(Collection<PlanFloorBindUser> bindings) {
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, PlanFloorBindUser::floorId);
    }

    void addBinding(PlanFloorBindUser binding) {
        Objects.requireNonNull(binding);
        // An equal binding already held is let through and adds nothing; a different binding for
        // the same floorId is rejected.
        if (index.get(binding.floorId()) != null && !bindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate floorId " + binding.floorId());
        }
        index.add(binding);
    }

    /**
     * Removes whatever the index holds under floorId from both the index and the set; an unknown
     * id removes nothing.
     */
    void removeBinding(int floorId) {
        Collection<PlanFloorBindUser> values = index.values(floorId);
        if (values != null) {
            values.forEach(index::remove);
        }
    }

    UserPlanFloorsRestriction deepCopy() {
        return new UserPlanFloorsRestriction(applied, bindings);
    }

    UserPlanFloorsRestriction intersect(UserPlanFloorsRestriction other) {
        // When both are applied, floors bound on both sides are merged by
        // PlanFloorBindUser.intersect and the rest are dropped; {1,2} with {2,3} keeps floor 2.
        if (applied && other.applied) {
            Set<PlanFloorBindUser> resultBindings = bindings.stream()
                    .filter(binding -> other.index.get(binding.floorId()) != null)
                    .map(binding -> binding.intersect(other.index.get(binding.floorId())))
                    .collect(Collectors.toSet());
            return new UserPlanFloorsRestriction(true, resultBindings);
        } else if (applied) {
            // When only one side is applied, that side's bindings are taken whole.
            return new UserPlanFloorsRestriction(true, bindings);
        } else if (other.applied) {
            return new UserPlanFloorsRestriction(true, other.bindings);
        } else {
            // The constructor copies Collections.emptySet into a HashSet, so the result can still
            // take bindings.
            return new UserPlanFloorsRestriction(false, Collections.emptySet());
        }
    }

    public boolean effectiveEquals(UserPlanFloorsRestriction other) {
        if (applied && other.applied) {
            Set<Integer> planFloors = new HashSet<>();
            bindings.stream().map(PlanFloorBindUser::floorId).forEach(planFloors::add);
            other.bindings.stream().map(PlanFloorBindUser::floorId).forEach(planFloors::add);

            // Unbound ids count as NO, so a floor bound with NO on one side and absent on the
            // other still matches.
            return planFloors.stream()
                    .allMatch(id -> getAccess(id).equals(other.getAccess(id)));
        } else {
            return this.applied == other.applied;
        }
    }
}
