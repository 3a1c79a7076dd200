/*
 * Holds one user's monitoring-view restriction. It pairs a Profile.MonViewAccessRules level with a
 * set of MonUsers bindings and a unique index by monviewId built over that same set. Lookups go
 * through the index, so every path that replaces the set rebuilds the index in the same step, and
 * additions go through the index. intersect combines two restrictions into a new one, and
 * effectiveEquals compares them by the access they grant rather than by the stored bindings.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;

@ToString
@EqualsAndHashCode
final class UserMonViewsRestriction {
    /**
     * Rule level; in intersect and effectiveEquals the bindings only take part when this is
     * RESTRICTED_ACCESS.
     */
    @Getter
    @Setter
    private Profile.MonViewAccessRules applied;

    private Set<MonUsers> bindings;
    /**
     * Derived from bindings and left out of equals and hashCode, so Lombok's equality compares
     * applied and the stored binding set.
     */
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, MonUsers> index;

    /**
     * Copies the given bindings into a new HashSet before indexing, so the caller's collection is
     * neither wrapped nor changed.
     */
    public UserMonViewsRestriction(Profile.MonViewAccessRules applied, Collection<MonUsers> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, MonUsers::monviewId);
    }

    /**
     * Returns the access of the indexed binding for this view, or NO when there is none, so a
     * missing binding reads the same as an explicit NO.
     */
    public BoolAccessType getAccess(int monviewId) {
        return Optional.ofNullable(index.get(monviewId))
                .map(MonUsers::access)
                .orElse(BoolAccessType.NO);
    }

    /**
     * Read-only view of the current set. A later setBindings swaps in a new set, so a view taken
     * earlier no longer follows it.
     */
    public Set<MonUsers> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    public void setBindings(Collection<MonUsers> bindings) {
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, MonUsers::monviewId);
    }

    public void addBinding(MonUsers binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(index, binding, binding.monviewId(), "monviewId");
    }

    /**
     * The constructor builds a new set and a new index, so the copy's set is independent, though
     * it holds the same binding objects.
     */
    public UserMonViewsRestriction deepCopy() {
        return new UserMonViewsRestriction(this.applied, this.bindings);
    }

    /**
     * When both are RESTRICTED_ACCESS, keeps only views bound on both sides and merges each pair
     * with MonUsers.intersect; for example, ids {1,2} and {2,3} give one binding for 2. Otherwise
     * the level with the lower getStrength wins, with ties going to other. The winner's bindings
     * carry over only if it is RESTRICTED_ACCESS; otherwise the result is empty.
     */
    public UserMonViewsRestriction intersect(UserMonViewsRestriction other) {

        if(this.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS && other.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS) {
            var resultBindings = this.bindings.stream()
                    .filter(b -> other.index.get(b.monviewId()) != null)
                    .map(b -> b.intersect(other.index.get(b.monviewId())))
                    .collect(Collectors.toSet());
            return new UserMonViewsRestriction(Profile.MonViewAccessRules.RESTRICTED_ACCESS, resultBindings);
        }


        if(this.applied.getStrength() < other.applied.getStrength()) {
            var resultBindings = this.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS ? this.bindings :
                    new HashSet<MonUsers>();
            return new UserMonViewsRestriction(this.applied, resultBindings);
        } else {
            var resultBindings = other.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS ?
                    other.bindings : new HashSet<MonUsers>();
            return new UserMonViewsRestriction(other.applied, resultBindings);
        }

    }


    /**
     * Compares getAccess over the union of view ids, so a NO binding on one side matches no
     * binding on the other. Outside the both-restricted case, only the rule levels are compared.
     */
    public boolean effectiveEquals(UserMonViewsRestriction other) {
        if(this.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS
                && other.applied == Profile.MonViewAccessRules.RESTRICTED_ACCESS) {
            var monUsers = new HashSet<Integer>();
            this.bindings.stream().map(MonUsers::monviewId).forEach(monUsers::add);
            other.bindings.stream().map(MonUsers::monviewId).forEach(monUsers::add);
            return monUsers.stream().allMatch(monUserId -> this.getAccess(monUserId).equals(other.getAccess(monUserId)));
        }
        return this.applied == other.applied;
    }
}
