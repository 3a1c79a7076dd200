/*
 * Holds a user's access bindings per department, keyed by each binding's empId, with an applied
 * flag and a creation limit per department. Lookups and edits go through a unique index over the
 * bindings set. intersect merges two restrictions, and effectiveEquals compares them by both
 * access and creation limit.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import static org.apache.commons.collections4.collection.IndexedCollection.uniqueIndexedCollection;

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

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.collection.IndexedCollection;
import org.jspecify.annotations.Nullable;

@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class UserDepartmentsRestriction {

    @Setter(AccessLevel.PACKAGE)
    @Getter(AccessLevel.PACKAGE)
    boolean applied;

    Set<ReportUserDep> bindings;

    /**
     * This index is derived from bindings, so it is excluded from equality. It is rebuilt together
     * with the set in the constructor and in setBindings.
     */
    @EqualsAndHashCode.Exclude
    IndexedCollection<Integer, ReportUserDep> index;

    UserDepartmentsRestriction(boolean applied, Collection<ReportUserDep> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        // Two input bindings that share an empId make the unique index throw
        // IllegalArgumentException.
        this.index = uniqueIndexedCollection(this.bindings, ReportUserDep::empId);
    }

    EntityAccessType getAccess(int departmentId) {
        // A department without a binding reads as NO.
        return Optional.ofNullable(index.get(departmentId)).map(ReportUserDep::access).orElse(EntityAccessType.NO);
    }

    /**
     * Returns null when the department has no binding; otherwise returns that binding's
     * creationLimit.
     */
    @Nullable
    Integer getCreationLimit(int departmentId) {
        if (index.get(departmentId) != null)
            return index.get(departmentId).creationLimit();
        return null;
    }

    Set<ReportUserDep> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    void setBindings(Collection<ReportUserDep> bindings) {
        this.bindings = new HashSet<>(bindings);
        this.index = uniqueIndexedCollection(this.bindings, ReportUserDep::empId);
    }

    void addBinding(ReportUserDep binding) {
        Objects.requireNonNull(binding);

        // An equal binding that is already held passes and adds nothing. A different binding for
        // an empId already held is refused before the set changes.
        if (index.get(binding.empId()) != null && !bindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate empId " + binding.empId());
        }
        index.add(binding);
    }

    void removeBinding(int departmentId) {
        // A null result means no binding has this id, so nothing is removed.
        Collection<ReportUserDep> values = index.values(departmentId);
        if (values != null) {
            values.forEach(index::remove);
        }
    }

    UserDepartmentsRestriction deepCopy() {
        return new UserDepartmentsRestriction(applied, bindings);
    }

    UserDepartmentsRestriction intersect(UserDepartmentsRestriction requited) {
        // When both sides are applied, only departments bound on both sides survive, and each pair
        // is merged by ReportUserDep.intersect. If only one side is applied, the result copies
        // that side's bindings unchanged.
        if (applied && requited.applied) {
            Set<ReportUserDep> intersectedBindings = bindings.stream()
                .filter(binding -> requited.index.get(binding.empId()) != null)
                .map(binding -> binding.intersect(requited.index.get(binding.empId())))
                .collect(Collectors.toSet());
            return new UserDepartmentsRestriction(true, intersectedBindings);
        }
        if (applied) {
            return new UserDepartmentsRestriction(true, bindings);
        }
        else if (requited.applied) {
            return new UserDepartmentsRestriction(true, requited.bindings);
        }
        return new UserDepartmentsRestriction(false, Collections.emptySet());
    }

    public boolean effectiveEquals(UserDepartmentsRestriction another) {
        if (applied && another.applied) {
            Set<Integer> departments = new HashSet<>();
            bindings.stream().map(ReportUserDep::empId).forEach(departments::add);
            another.bindings.stream().map(ReportUserDep::empId).forEach(departments::add);
            // Both predicates must hold for every id in the union. Because missing ids read as NO
            // with a null limit, a department bound with NO and a null limit on one side matches
            // its absence on the other.
            Predicate<Integer> accessPredicate = id -> getAccess(id).equals(another.getAccess(id));
            Predicate<Integer> creationPredicate = id -> Objects.equals(getCreationLimit(id), another.getCreationLimit(id));
            return departments.stream().allMatch(accessPredicate.and(creationPredicate));
        }
        // One applied and one unapplied restriction are unequal; two unapplied ones are equal.
        return applied == another.applied;
    }

}
