/*
 * Holds a monitoring-view restriction: an access-rules mode plus per-view bindings, looked up by
 * monviewId through a unique index that decorates the same set. The set must only change through
 * that index or by rebuilding both together in setBindings. intersect builds a new combined
 * restriction, and effectiveEquals compares resolved access rather than raw sets.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.MonUsers;
import com.zennenia.tc.personal.Profile;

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
public final class UserMonViewsRestriction {
    @ToString.Include
    @EqualsAndHashCode.Include
    @Setter(AccessLevel.PACKAGE)
    @Getter(AccessLevel.PACKAGE)
    private Profile.MonViewAccessRules applied;

    @ToString.Include
    @EqualsAndHashCode.Include
    private Set<MonUsers> bindings;

    /**
     * Decorates bindings itself, so adding through it also adds to the set; it is left out of
     * equals and hashCode.
     */
    @ToString.Include
    private IndexedCollection<Integer, MonUsers> index;

    /**
     * Copies the given bindings; building the unique index throws IllegalArgumentException if two
     * of them share a monviewId.
     */
    UserMonViewsRestriction(Profile.MonViewAccessRules applied, Collection<MonUsers> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, MonUsers::monviewId);
    }

    BoolAccessType getAccess(int monviewId) {
        return Optional.ofNullable(index.get(monviewId))
                .map(MonUsers::access)
                .orElse(BoolAccessType.NO);
    }

    Set<MonUsers> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    void setBindings(Collection<MonUsers> bindings) {
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, MonUsers::monviewId);
    }

    /**
     * Re-adding an equal binding passes the check and leaves the set unchanged; a different
     * binding for a monviewId that is already bound is rejected.
     */
    void addBinding(MonUsers binding) {
        Objects.requireNonNull(binding);
        if (index.get(binding.monviewId()) != null && !bindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate monviewId " + binding.monviewId());
        }
        index.add(binding);
    }

    /**
     * The constructor copies the set, so the copy can change independently, but the binding
     * objects inside are shared.
     */
    UserMonViewsRestriction deepCopy() {
        return new UserMonViewsRestriction(applied, bindings);
    }

    UserMonViewsRestriction intersect(UserMonViewsRestriction other) {
        // When both are restricted, only ids bound on both sides survive, each merged by
        // MonUsers.intersect; {1,2} with {2,3} keeps id 2.
        if (applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS && other.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS) {
            Set<MonUsers> resultBindings = bindings.stream()
                    .filter(binding -> other.index.get(binding.monviewId()) != null)
                    .map(binding -> binding.intersect(other.index.get(binding.monviewId())))
                    .collect(Collectors.toSet());
            return new UserMonViewsRestriction(Profile.MonViewAccessRules.RESTRICTED_ACCESS, resultBindings);
        } else if (applied.getStrength() < other.applied.getStrength()) {
            Set<MonUsers> resultBindings = applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS ?
                    bindings : new HashSet<>();
            return new UserMonViewsRestriction(applied, resultBindings);
        } else {
            // Reached when this strength is equal or greater, so a tie takes the other side's
            // mode; bindings survive only under RESTRICTED_ACCESS.
            Set<MonUsers> resultBindings = other.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS ?
                    other.bindings : new HashSet<>();
            return new UserMonViewsRestriction(other.applied, resultBindings);
        }
    }

    public boolean effectiveEquals(UserMonViewsRestriction other) {
        if (applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS && other.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS) {
            Set<Integer> monUsers = new HashSet<>();
            bindings.stream().map(MonUsers::monviewId).forEach(monUsers::add);
            other.bindings.stream().map(MonUsers::monviewId).forEach(monUsers::add);

            // Missing ids resolve to NO, so {5: NO} against an empty set is equal here even though
            // equals says otherwise.
            return monUsers.stream()
                    .allMatch(id -> getAccess(id).equals(other.getAccess(id)));
        } else {
            // Otherwise bindings are ignored and only the modes must match.
            return this.applied == other.applied;
        }
    }
}
