/*
 * Keeps a user's department bindings, each with an access level and a creation limit, keyed by
 * empId in a unique IndexedCollection that decorates the bindings set. Lookups, additions and
 * removals go through that index, so the set and index stay aligned until setBindings replaces
 * both. intersect and effectiveEquals treat an unapplied restriction as one that narrows nothing,
 * while getAccess and getCreationLimit read only the bindings.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.ReportUserDep;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;
import org.jspecify.annotations.Nullable;

@ToString
@EqualsAndHashCode
final class UserDepartmentsRestriction {
    /**
     * When false, intersect takes the other side as is and effectiveEquals compares only this
     * flag.
     */
    @Getter
    @Setter
    private boolean applied;
    private Set<ReportUserDep> bindings;
    /**
     * Wraps the same elements as bindings, so it is left out of equals and hashCode.
     */
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, ReportUserDep> index;

    /**
     * Copies the input into a new HashSet; two bindings with the same empId make the unique index
     * throw IllegalArgumentException.
     */
    public UserDepartmentsRestriction(boolean applied, Collection<ReportUserDep> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        this.index = IndexedCollection.uniqueIndexedCollection(this.bindings, ReportUserDep::empId);
    }

    /**
     * No binding for the department means EntityAccessType.NO.
     */
    public EntityAccessType getAccess(int departmentId) {
        return Optional.ofNullable(index.get(departmentId))
                .map(ReportUserDep::access)
                .orElse(EntityAccessType.NO);
    }

    /**
     * Null when the department has no binding; otherwise whatever creationLimit the binding
     * carries.
     */
    public @Nullable Integer getCreationLimit(int departmentId) {
        return index.get(departmentId) != null ?
                index.get(departmentId).creationLimit() : null;
    }

    /**
     * A read-only view of the current set, not a snapshot; setBindings swaps in a new set this
     * view does not follow.
     */
    public Set<ReportUserDep> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    public void setBindings(Collection<ReportUserDep> bindings) {
        this.bindings = new HashSet<>(bindings);
        this.index = IndexedCollection.uniqueIndexedCollection(this.bindings, ReportUserDep::empId);
    }

    /**
     * requireNonNull fails before empId is read, so a null binding raises NullPointerException
     * here.
     */
    public void addBinding(ReportUserDep binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(index, binding, binding.empId(), "empId");
    }

    /**
     * values returns null for an id with no binding, hence the check; removing through the index
     * also drops the binding from the set.
     */
    public void removeBinding(int departmentId) {
        Collection<ReportUserDep> values = index.values(departmentId);
        if (values != null) {
            values.forEach(index::remove);
        }
    }

    /**
     * New set and index, but the ReportUserDep objects are shared.
     */
    public UserDepartmentsRestriction deepCopy() {
        return new UserDepartmentsRestriction(applied, bindings);
    }

    /**
     * With one side unapplied, the applied side's bindings are taken whole; with both unapplied,
     * the result is unapplied and empty. With both applied, a department survives only if both
     * sides bind it, and ReportUserDep.intersect merges the two bindings.
     */
    public UserDepartmentsRestriction intersect(UserDepartmentsRestriction other) {
        if (!applied || !other.applied) {
            return applied || other.applied ?
                    applied ? new UserDepartmentsRestriction(true, bindings)
                            : new UserDepartmentsRestriction(true, other.bindings)
                    : new UserDepartmentsRestriction(false, Collections.emptySet());
        }

        // Оба применены
        Set<ReportUserDep> resultBindings = bindings.stream()
                .filter(binding -> other.index.get(binding.empId()) != null)
                .map(binding -> binding.intersect(other.index.get(binding.empId())))
                .collect(Collectors.toSet());
        return new UserDepartmentsRestriction(true, resultBindings);
    }

    /**
     * With both applied, every empId from either side must agree on access and on creation limit.
     * A missing binding reads as NO and null, so this {7: NO, limit 3} against an empty other
     * fails on the limit, 3 against null.
     */
    public boolean effectiveEquals(UserDepartmentsRestriction other) {
        if (!applied || !other.applied) {
            return applied == other.applied;
        }

        Set<Integer> departments = new HashSet<>();
        this.bindings.stream().map(ReportUserDep::empId).forEach(departments::add);
        other.bindings.stream().map(ReportUserDep::empId).forEach(departments::add);

        Predicate<Integer> accessPredicate = id -> this.getAccess(id).equals(other.getAccess(id));
        Predicate<Integer> creationLimitPredicate = id -> Objects.equals(this.getCreationLimit(id), other.getCreationLimit(id));

        return departments.stream().allMatch(accessPredicate.and(creationLimitPredicate));
    }
}
