/*
 * Holds one user's role-template restriction: an applied flag plus UserRightTemplates bindings,
 * with a unique index by templateId over the same set. Replacing the set rebuilds the index with
 * it, adding goes through the index, and getAccess, intersect and effectiveEquals read through the
 * index. Lombok equality compares applied and the stored set, while effectiveEquals compares the
 * access granted.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.UserRightTemplates;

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
final class UserRolesRestriction {
    @Getter
    @Setter
    private boolean applied;

    private Set<UserRightTemplates> bindings;
    /**
     * The unique index admits one binding per templateId and is left out of equals and hashCode.
     */
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, UserRightTemplates> index;

    public UserRolesRestriction(boolean applied, Collection<UserRightTemplates> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, UserRightTemplates::templateId);
    }

    /**
     * Templates with no binding read as NO, the same as an explicit NO binding.
     */
    public BoolAccessType getAccess(int templateId) {
        return Optional.ofNullable(index.get(templateId))
                .map(UserRightTemplates::access)
                .orElse(BoolAccessType.NO);
    }

    public Set<UserRightTemplates> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    public void setBindings(Collection<UserRightTemplates> bindings) {
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, UserRightTemplates::templateId);
    }

    public void addBinding(UserRightTemplates binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(index, binding, binding.templateId(), "templateId");
    }

    /**
     * New set and index over the same binding objects, so additions to the copy do not reach this
     * instance's set.
     */
    public UserRolesRestriction deepCopy() {
        return new UserRolesRestriction(this.applied, this.bindings);
    }

    /**
     * Both applied: only templates bound on both sides remain, each pair merged by
     * UserRightTemplates.intersect; for example, {1,2,3} and {3,4} give {3}. One applied: that
     * side's bindings are copied into an applied result. Neither applied: the result is unapplied
     * and empty.
     */
    public UserRolesRestriction intersect(UserRolesRestriction other) {
        if(this.applied && other.applied) {
            var resultBindings = this.bindings.stream()
                    .filter(b -> other.index.get(b.templateId()) != null)
                    .map(b -> b.intersect(other.index.get(b.templateId())))
                    .collect(Collectors.toSet());
            return new UserRolesRestriction(true, resultBindings);
        } else if(applied) {
            return new UserRolesRestriction(true, bindings);
        } else if(other.applied) {
            return new UserRolesRestriction(true, other.bindings);
        } else {
            return new UserRolesRestriction(false, new HashSet<>());
        }
    }


    /**
     * Both applied: equal when getAccess matches for every template id found in either set.
     * Otherwise the bindings are ignored and only the flags are compared.
     */
    public boolean effectiveEquals(UserRolesRestriction other) {
        if(this.applied && other.applied) {
            var userRightTemplates = new HashSet<Integer>();
            this.bindings.stream().map(UserRightTemplates::templateId).forEach(userRightTemplates::add);
            other.bindings.stream().map(UserRightTemplates::templateId).forEach(userRightTemplates::add);
            return userRightTemplates.stream().allMatch(userRightTemplate -> this.getAccess(userRightTemplate).equals(other.getAccess(userRightTemplate)));
        }
        return this.applied == other.applied;
    }
}
