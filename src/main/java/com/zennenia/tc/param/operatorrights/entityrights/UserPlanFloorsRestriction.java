/*
 * Holds one user's plan-floor restriction: an applied flag plus PlanFloorBindUser bindings, with a
 * unique index by floorId over the same set. The set is replaced only together with a rebuilt
 * index, and additions and removals go through the index, so getAccess, intersect and
 * effectiveEquals see the current bindings. Two restrictions can be merged with intersect or
 * compared by the access they grant with effectiveEquals.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;

@ToString
@EqualsAndHashCode
final class UserPlanFloorsRestriction {
    @Getter
    @Setter
    private boolean applied;

    private Set<PlanFloorBindUser> bindings;
    /**
     * Decorates bindings and is excluded from Lombok equality, which therefore compares applied
     * and the binding set as stored.
     */
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, PlanFloorBindUser> index;

    public UserPlanFloorsRestriction(boolean applied, Collection<PlanFloorBindUser> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, PlanFloorBindUser::floorId);
    }

    /**
     * Floors with no binding read as NO.
     */
    public EntityAccessType getAccess(int floorId) {
        return Optional.ofNullable(index.get(floorId))
                .map(PlanFloorBindUser::access)
                .orElse(EntityAccessType.NO);
    }

    public Set<PlanFloorBindUser> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    /**
     * Builds a fresh set and index together. getBindings views taken earlier keep pointing at the
     * old set.
     */
    public void setBindings(Collection<PlanFloorBindUser> bindings) {
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, PlanFloorBindUser::floorId);
    }

    public void addBinding(PlanFloorBindUser binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(index, binding, binding.floorId(), "floorId");
    }

    /**
     * values returns null when no binding has this floorId, so removing an absent floor does
     * nothing. Removal goes through the index, which removes the binding from the decorated set as
     * well.
     */
    public void removeBinding(int floorId) {
        var indexed = index.values(floorId);
        if(indexed != null) {
            indexed.forEach(index::remove);
        }
    }

    public UserPlanFloorsRestriction deepCopy() {
        return new UserPlanFloorsRestriction(this.applied, this.bindings);
    }



    /**
     * Both applied: keeps floors bound on both sides, merged pairwise by
     * PlanFloorBindUser.intersect. Only one applied: that side's bindings are taken whole under an
     * applied result. Neither applied: an unapplied result with no bindings.
     */
    public UserPlanFloorsRestriction intersect(UserPlanFloorsRestriction other) {
        if(this.applied && other.applied) {
            var resultBindings = this.bindings.stream()
                    .filter(b -> other.index.get(b.floorId()) != null)
                    .map(b -> b.intersect(other.index.get(b.floorId())))
                    .collect(Collectors.toSet());
            return new UserPlanFloorsRestriction(true, resultBindings);
        } else if(applied) {
            return new UserPlanFloorsRestriction(true, bindings);
        } else if(other.applied) {
            return new UserPlanFloorsRestriction(true, other.bindings);
        } else {
            // The constructor copies this into a new HashSet, so the result's set is mutable like
            // the others.
            return new UserPlanFloorsRestriction(false, Collections.emptySet());
        }
    }


    /**
     * Unions the floor ids from both sides and compares getAccess for each, so an explicit NO
     * equals an absent binding; for example, {4: NO} and {} are equal. Otherwise only the flags
     * decide.
     */
    public boolean effectiveEquals(UserPlanFloorsRestriction other) {
        if(this.applied && other.applied) {
            var planFloors = new HashSet<Integer>();
            this.bindings.stream().map(PlanFloorBindUser::floorId).forEach(planFloors::add);
            other.bindings.stream().map(PlanFloorBindUser::floorId).forEach(planFloors::add);
            return planFloors.stream()
                    .allMatch(floorId -> this.getAccess(floorId).equals(
                            other.getAccess(floorId)));
        }
        return this.applied == other.applied;
    }
}
