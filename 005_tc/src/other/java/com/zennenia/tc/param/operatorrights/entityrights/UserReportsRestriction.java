/*
 * Holds a report restriction: an applied flag plus per-report bindings with BoolAccessType,
 * resolved by repId through a unique index that decorates the same set. Additions go through the
 * index and setBindings rebuilds both, so the two stay in step. intersect and effectiveEquals
 * combine and compare restrictions by resolved access.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.RepBindUser;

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
public final class UserReportsRestriction {
    @ToString.Include
    @EqualsAndHashCode.Include
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private boolean applied;

    @ToString.Include
    @EqualsAndHashCode.Include
    private Set<RepBindUser> bindings;

    /**
     * Decorates bindings, so index.add also puts the binding in the set; it is excluded from
     * equals and hashCode.
     */
    @ToString.Include
    private IndexedCollection<Integer, RepBindUser> index;

    /**
     * The input is copied; two bindings with one repId make the unique index throw
     * IllegalArgumentException.
     */
    UserReportsRestriction(boolean applied, Collection<RepBindUser> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, RepBindUser::repId);
    }

    BoolAccessType getAccess(int repId) {
        return Optional.ofNullable(index.get(repId))
                .map(RepBindUser::access)
                .orElse(BoolAccessType.NO);
    }

    /**
     * The view tracks the current set only until setBindings swaps in a new one.
     */
    Set<RepBindUser> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    void setBindings(Collection<RepBindUser> bindings) {
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, RepBindUser::repId);
    }

    void addBinding(RepBindUser binding) {
        Objects.requireNonNull(binding);
        // Only a different binding for a repId that is already bound is rejected; an equal one
        // passes and changes nothing.
        if (index.get(binding.repId()) != null && !bindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate repId " + binding.repId());
        }
        index.add(binding);
    }

    /**
     * Gets its own set through the constructor's copy, while the bindings inside are shared.
     */
    UserReportsRestriction deepCopy() {
        return new UserReportsRestriction(applied, bindings);
    }

    UserReportsRestriction intersect(UserReportsRestriction other) {
        // When both are applied, reports bound on both sides are merged by RepBindUser.intersect
        // and the others are dropped; when only one side is applied, its bindings are kept as they
        // are.
        if (applied && other.applied) {
            Set<RepBindUser> resultBindings = bindings.stream()
                    .filter(binding -> other.index.get(binding.repId()) != null)
                    .map(binding -> binding.intersect(other.index.get(binding.repId())))
                    .collect(Collectors.toSet());
            return new UserReportsRestriction(true, resultBindings);
        } else if (applied) {
            return new UserReportsRestriction(true, bindings);
        } else if (other.applied) {
            return new UserReportsRestriction(true, other.bindings);
        } else {
            return new UserReportsRestriction(false, new HashSet<>());
        }
    }

    public boolean effectiveEquals(UserReportsRestriction other) {
        if (applied && other.applied) {
            Set<Integer> repBinds = new HashSet<>();
            bindings.stream().map(RepBindUser::repId).forEach(repBinds::add);
            other.bindings.stream().map(RepBindUser::repId).forEach(repBinds::add);

            // Absent ids read as NO, so {7: NO} and an empty set compare equal here, while equals
            // differs.
            return repBinds.stream()
                    .allMatch(id -> getAccess(id).equals(other.getAccess(id)));
        } else {
            return this.applied == other.applied;
        }
    }
}
