/*
 * Holds a rule restriction built from two independent binding families, rules keyed by ruleId and
 * departments keyed by depId, each a set wrapped by its own unique index. Each family changes only
 * through its index in the add and remove methods, or through a setter that rebuilds set and index
 * together. intersect merges both families at once, and effectiveEquals requires both families to
 * agree on resolved access. The applied flags of both sides decide which bindings either operation
 * uses.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.UserRuleDeps;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;

@ToString(onlyExplicitlyIncluded = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class UserRulesRestriction {
    /**
     * Together with ruleBindings and departmentBindings, this is the only field in equals and
     * hashCode; the indexes are excluded.
     */
    @ToString.Include
    @EqualsAndHashCode.Include
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private boolean applied;

    @ToString.Include
    @EqualsAndHashCode.Include
    private Set<UserRules> ruleBindings;

    /**
     * Decorates ruleBindings, so add and remove on it change the set too; departmentIndex does the
     * same for departmentBindings.
     */
    @ToString.Include
    private IndexedCollection<Integer, UserRules> ruleIndex;

    @ToString.Include
    @EqualsAndHashCode.Include
    private Set<UserRuleDeps> departmentBindings;

    @ToString.Include
    private IndexedCollection<Integer, UserRuleDeps> departmentIndex;

    /**
     * Both inputs are copied; a repeated ruleId or depId makes the matching unique index throw
     * IllegalArgumentException.
     */
    UserRulesRestriction(boolean applied, Collection<UserRules> ruleBindings, Collection<UserRuleDeps> departmentBindings) {
        this.applied = applied;

        this.ruleBindings = new HashSet<>(ruleBindings);
        ruleIndex = IndexedCollection.uniqueIndexedCollection(this.ruleBindings, UserRules::ruleId);

        this.departmentBindings = new HashSet<>(departmentBindings);
        departmentIndex = IndexedCollection.uniqueIndexedCollection(this.departmentBindings, UserRuleDeps::depId);
    }

    /**
     * Unbound rule ids resolve to NO; getDepartmentAccess does the same for departments.
     */
    EntityAccessType getRuleAccess(int ruleId) {
        return Optional.ofNullable(ruleIndex.get(ruleId))
                .map(UserRules::access)
                .orElse(EntityAccessType.NO);
    }

    EntityAccessType getDepartmentAccess(int departmentId) {
        return Optional.ofNullable(departmentIndex.get(departmentId))
                .map(UserRuleDeps::access)
                .orElse(EntityAccessType.NO);
    }

    Set<UserRules> getRuleBindings() {
        return Collections.unmodifiableSet(ruleBindings);
    }

    Set<UserRuleDeps> getDepartmentBindings() {
        return Collections.unmodifiableSet(departmentBindings);
    }

    /**
     * Replaces set and index together; views from getRuleBindings taken earlier keep showing the
     * old set.
     */
    void setRuleBindings(Collection<UserRules> bindings) {
        ruleBindings = new HashSet<>(bindings);
        ruleIndex = IndexedCollection.uniqueIndexedCollection(ruleBindings, UserRules::ruleId);
    }

    void setDepartmentBindings(Collection<UserRuleDeps> bindings) {
        departmentBindings = new HashSet<>(bindings);
        departmentIndex = IndexedCollection.uniqueIndexedCollection(departmentBindings, UserRuleDeps::depId);
    }

    void addRuleBinding(UserRules binding) {
        Objects.requireNonNull(binding);
        // An equal binding already held passes and adds nothing; a different binding for a ruleId
        // that is already bound throws.
        if (ruleIndex.get(binding.ruleId()) != null && !ruleBindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate ruleId " + binding.ruleId());
        }
        ruleIndex.add(binding);
    }

    void addDepartmentBinding(UserRuleDeps binding) {
        Objects.requireNonNull(binding);
        if (departmentIndex.get(binding.depId()) != null && !departmentBindings.contains(binding)) {
            throw new IllegalArgumentException("Duplicate depId " + binding.depId());
        }
        departmentIndex.add(binding);
    }

    /**
     * Removes what the index holds under ruleId from both the index and the set; an unknown id
     * removes nothing.
     */
    void removeRuleBinding(int ruleId) {
        Collection<UserRules> values = ruleIndex.values(ruleId);
        if (values != null) {
            values.forEach(ruleIndex::remove);
        }
    }

    void removeDepartmentBinding(int departmentId) {
        Collection<UserRuleDeps> values = departmentIndex.values(departmentId);
        if (values != null) {
            values.forEach(departmentIndex::remove);
        }
    }

    /**
     * Both families get new sets through the constructor, while the binding objects are shared.
     */
    UserRulesRestriction deepCopy() {
        return new UserRulesRestriction(applied, ruleBindings, departmentBindings);
    }

    UserRulesRestriction intersect(UserRulesRestriction other) {
        // When both are applied, each family keeps only ids bound on both sides, merged by the
        // binding's intersect; rules {1,2} with {2} and departments {5} with {6} give rule 2 and
        // no departments.
        if (applied && other.applied) {
            Set<UserRules> resultRuleBindings = ruleBindings.stream()
                    .filter(binding -> other.ruleIndex.get(binding.ruleId()) != null)
                    .map(binding -> binding.intersect(other.ruleIndex.get(binding.ruleId())))
                    .collect(Collectors.toSet());

            Set<UserRuleDeps> resultDepartmentBindings = departmentBindings.stream()
                    .filter(binding -> other.departmentIndex.get(binding.depId()) != null)
                    .map(binding -> binding.intersect(other.departmentIndex.get(binding.depId())))
                    .collect(Collectors.toSet());

            return new UserRulesRestriction(true, resultRuleBindings, resultDepartmentBindings);
        } else if (applied) {
            // When only this side is applied, both of its families are kept whole, even if one of
            // them is empty.
            return new UserRulesRestriction(true, ruleBindings, departmentBindings);
        } else if (other.applied) {
            return new UserRulesRestriction(true, other.ruleBindings, other.departmentBindings);
        } else {
            // The constructor copies the immutable empty sets into HashSets, so the result still
            // accepts bindings.
            return new UserRulesRestriction(false, Collections.emptySet(), Collections.emptySet());
        }
    }

    public boolean effectiveEquals(UserRulesRestriction other) {
        if (applied && other.applied) {
            Set<Integer> rules = new HashSet<>();
            ruleBindings.stream().map(UserRules::ruleId).forEach(rules::add);
            other.ruleBindings.stream().map(UserRules::ruleId).forEach(rules::add);

            // Missing rule ids resolve to NO on both sides, so a NO binding matches an absent one.
            BooleanSupplier objectsMatches = () -> rules.stream()
                    .allMatch(id -> getRuleAccess(id).equals(other.getRuleAccess(id)));

            Set<Integer> departments = new HashSet<>();
            departmentBindings.stream().map(UserRuleDeps::depId).forEach(departments::add);
            other.departmentBindings.stream().map(UserRuleDeps::depId).forEach(departments::add);

            BooleanSupplier devicesMatches = () -> departments.stream()
                    .allMatch(id -> getDepartmentAccess(id).equals(other.getDepartmentAccess(id)));

            // The department supplier runs only when the rules already match, since &&
            // short-circuits.
            return objectsMatches.getAsBoolean() && devicesMatches.getAsBoolean();
        } else {
            // Unless both are applied, bindings are ignored and only the flags are compared.
            return this.applied == other.applied;
        }
    }
}
