/*
 * Holds one user's report restriction: an applied flag plus RepBindUser bindings indexed uniquely
 * by repId, with the index built over the same set. The constructor and setBindings rebuild both
 * together, and addBinding goes through the index. getAccess, intersect and effectiveEquals all
 * read through the index.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;

@ToString
@EqualsAndHashCode
final class UserReportsRestriction {
    @Getter
    @Setter
    private boolean applied;

    private Set<RepBindUser> bindings;
    @EqualsAndHashCode.Exclude
    private IndexedCollection<Integer, RepBindUser> index;

    /**
     * The caller's collection is copied, so later changes to it are not seen here.
     */
    public UserReportsRestriction(boolean applied, Collection<RepBindUser> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, RepBindUser::repId);
    }

    /**
     * A report with no binding yields NO.
     */
    public BoolAccessType getAccess(int reportId) {
        return Optional.ofNullable(index.get(reportId))
                .map(RepBindUser::access)
                .orElse(BoolAccessType.NO);
    }

    public Set<RepBindUser> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    public void setBindings(Collection<RepBindUser> bindings) {
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, RepBindUser::repId);
    }

    /**
     * Null is rejected before repId is read from the binding. The call goes through the index
     * rather than the set, passing the key and its name.
     */
    public void addBinding(RepBindUser binding) {
        Objects.requireNonNull(binding);
        UniqueIndex.add(index, binding, binding.repId(), "repId");
    }

    public UserReportsRestriction deepCopy() {
        return new UserReportsRestriction(this.applied, this.bindings);
    }

    /**
     * If both are applied, the result has one RepBindUser.intersect merge per report bound on both
     * sides; for example, reports {7,8} and {8} give {8}. If only one is applied, its bindings
     * carry over unchanged under an applied result. If neither is applied, the result is unapplied
     * and empty.
     */
    public UserReportsRestriction intersect(UserReportsRestriction other) {
        if(this.applied && other.applied) {
            var resultBindings = this.bindings.stream()
                    .filter(b -> other.index.get(b.repId()) != null)
                    .map(b -> b.intersect(other.index.get(b.repId())))
                    .collect(Collectors.toSet());
            return new UserReportsRestriction(true, resultBindings);
        } else if(applied) {
            return new UserReportsRestriction(true, bindings);
        } else if(other.applied) {
            return new UserReportsRestriction(true, other.bindings);
        } else {
            return new UserReportsRestriction(false, new HashSet<>());

        }
    }



    /**
     * Bindings matter only when both are applied. Then every report id in either set must give
     * equal getAccess, so a NO binding matches an absent one.
     */
    public boolean effectiveEquals(UserReportsRestriction other) {
        if(this.applied && other.applied) {
            var repBinds = new HashSet<Integer>();
            this.bindings.stream().map(RepBindUser::repId).forEach(repBinds::add);
            other.bindings.stream().map(RepBindUser::repId).forEach(repBinds::add);
            return repBinds.stream().allMatch(repBindUser -> this.getAccess(repBindUser).equals(other.getAccess(repBindUser)));
        }
        return this.applied == other.applied;
    }
}
