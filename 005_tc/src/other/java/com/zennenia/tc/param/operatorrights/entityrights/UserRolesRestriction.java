/*
 * Holds a role-template restriction: an applied flag plus per-template bindings with
 * BoolAccessType, resolved by templateId through a unique index over the same set. The set changes
 * only through index.add in addBinding, or when setBindings replaces set and index together.
 * intersect yields a new combined restriction, and effectiveEquals compares access per template
 * id.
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

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;

@ToString(onlyExplicitlyIncluded = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class UserRolesRestriction {
    /**
     * Counts in equals and hashCode together with bindings; when it is false, intersect and
     * effectiveEquals ignore this side's bindings.
     */
    @ToString.Include
    @EqualsAndHashCode.Include
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private boolean applied;

    @ToString.Include
    @EqualsAndHashCode.Include
    private Set<UserRightTemplates> bindings;

    /**
     * Decorates bindings, so adding through it grows the set; it is left out of equals and
     * hashCode.
     */
    @ToString.Include
    private IndexedCollection<Integer, UserRightTemplates> index;

    UserRolesRestriction(boolean applied, Collection<UserRightTemplates> bindings) {
        this.applied = applied;
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, UserRightTemplates::templateId);
    }

    /**
     * A template with no binding resolves to NO instead of null.
     */
    BoolAccessType getAccess(int templateId) {
        return Optional.ofNullable(index.get(templateId))
                .map(UserRightTemplates::access)
                .orElse(BoolAccessType.NO);
    }

    Set<UserRightTemplates> getBindings() {
        return Collections.unmodifiableSet(bindings);
    }

    void setBindings(Collection<UserRightTemplates> bindings) {
        this.bindings = new HashSet<>(bindings);
        index = IndexedCollection.uniqueIndexedCollection(this.bindings, UserRightTemplates::templateId);
    }

    void addBinding(UserRightTemplates binding) {
        Objects.requireNonNull(binding);
        // An equal binding passes and changes nothing; a new binding for a templateId that is
        // already bound throws.
        if (index.get(binding.templateId()) != null && !bindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate templateId " + binding.templateId());
        }
        index.add(binding);
    }

    UserRolesRestriction deepCopy() {
        return new UserRolesRestriction(applied, bindings);
    }

    UserRolesRestriction intersect(UserRolesRestriction other) {
        // When both are applied, templates bound on both sides are merged by
        // UserRightTemplates.intersect; {4,9} with {9} keeps template 9 only.
        if (applied && other.applied) {
            Set<UserRightTemplates> resultBindings = bindings.stream()
                    .filter(binding -> other.index.get(binding.templateId()) != null)
                    .map(binding -> binding.intersect(other.index.get(binding.templateId())))
                    .collect(Collectors.toSet());
            return new UserRolesRestriction(true, resultBindings);
        } else if (applied) {
            return new UserRolesRestriction(true, bindings);
        } else if (other.applied) {
            // When one side is applied, that side's flag and bindings win; the constructor copies
            // the set, so the result shares no set with either input.
            return new UserRolesRestriction(true, other.bindings);
        } else {
            return new UserRolesRestriction(false, new HashSet<>());
        }
    }

    public boolean effectiveEquals(UserRolesRestriction other) {
        if (applied && other.applied) {
            Set<Integer> userRightTemplates = new HashSet<>();
            bindings.stream().map(UserRightTemplates::templateId).forEach(userRightTemplates::add);
            other.bindings.stream().map(UserRightTemplates::templateId).forEach(userRightTemplates::add);

            // Unbound ids resolve to NO on both sides, so a NO binding equals no binding.
            return userRightTemplates.stream()
                    .allMatch(id -> getAccess(id).equals(other.getAccess(id)));
        } else {
            return this.applied == other.applied;
        }
    }
}
