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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.collection.IndexedCollection;

/**
 * Ограничнеие доступа на ресурсы для правил. В поле {@code ruleBindings} записи ограничения на доступ
 * к правилам управления. Если записи нет, то уровень доступа - {@code EntityAccessType.NO}.
 * В поле {@code departmentBindings} записи ограничения на доступ к подразделениям или корневым
 * устройствам (какие правила где применяются).
 */
@ToString
@EqualsAndHashCode
final class UserRulesRestriction {

	/**
	 * When false, intersect and effectiveEquals treat this object as imposing no limits and ignore
	 * its bindings.
	 */
	@Setter
	@Getter
	private boolean applied;

	// Никогда Null
	private Set<UserRules> ruleBindings;
	// Быстрый поиск для доступа к ruleBindings
	@EqualsAndHashCode.Exclude
	private IndexedCollection<Integer, UserRules> ruleIndex;

	private Set<UserRuleDeps> departmentBindings;
	// Быстрый поиск для доступа к departmentBindings
	@EqualsAndHashCode.Exclude
	private IndexedCollection<Integer, UserRuleDeps> departmentIndex;

	/**
	 * Конструктор объекта ограничения доступа к ресурсам
	 * 
	 */
	public UserRulesRestriction(boolean applied,
			Collection<UserRules> ruleBindings,
			Collection<UserRuleDeps> departmentBindings) {
		this.applied = applied;

		// The set is copied so later changes to the caller's collection do not reach the index;
		// the index is built over this copy and must always wrap the same set it indexes.
		this.ruleBindings = new HashSet<>(ruleBindings);
		// A unique index over ruleId, so two bindings with the same ruleId in the input make
		// construction fail rather than keep one silently.
		ruleIndex = IndexedCollection
				.uniqueIndexedCollection(this.ruleBindings, UserRules::ruleId);

		this.departmentBindings = new HashSet<>(departmentBindings);
		departmentIndex = IndexedCollection
				.uniqueIndexedCollection(this.departmentBindings, UserRuleDeps::depId);
	}

	/**
	 * Получение уровня доступа к переданному правилу для пользователя.
	 * 
	 * @param ruleId Идентификатор правила, для которого нужно получить уровень доступа
	 * @return Уровень доступа для пользователя к правилу
	 */
	public EntityAccessType getRuleAccess(int ruleId) {
		return Optional.ofNullable(ruleIndex.get(ruleId))
				.map(UserRules::access)
				// Если ограничение отсутствует, возвращается NO
				.orElse(EntityAccessType.NO);
	}

	/**
	 * Получение уровня доступа к переданному подразделению для пользователя.
	 * 
	 * @param departmentId Идентификатор подразделения, для которого нужно получить уровень доступа
	 * @return Уровень доступа для пользователя к подразделению
	 */
	public EntityAccessType getDepartmentAccess(int departmentId) {
		return Optional.ofNullable(departmentIndex.get(departmentId))
				.map(UserRuleDeps::access)
				// Если ограничение отсутствует, возвращается NO
				.orElse(EntityAccessType.NO);
	}

	/**
	 * Возвращает ограничения на доступ к правилам в неизменяемом коллекции
	 * 
	 */
	public Set<UserRules> getRuleBindings() {
		return Collections.unmodifiableSet(ruleBindings);
	}

	/**
	 * Возвращает ограничения на доступ к подразделениям в неизменяемом коллекции
	 * 
	 */
	public Set<UserRuleDeps> getDepartmentBindings() {
		return Collections.unmodifiableSet(departmentBindings);
	}

	/**
	 * Задаёт ограничения на правила управления, копируя коллекцию и создавая по ней индекс
	 * 
	 */
	public void setRuleBindings(Collection<UserRules> bindings) {
		this.ruleBindings = new HashSet<>(bindings);
		this.ruleIndex = IndexedCollection
				.uniqueIndexedCollection(this.ruleBindings, UserRules::ruleId);
	}

	/**
	 * Задаёт ограничения на подразделения, копируя коллекцию и создавая по ней индекс
	 * 
	 */
	public void setDepartmentBindings(Collection<UserRuleDeps> bindings) {
		this.departmentBindings = new HashSet<>(bindings);
		this.departmentIndex = IndexedCollection
				.uniqueIndexedCollection(this.departmentBindings, UserRuleDeps::depId);
	}

	/**
	 * Добавляет переданное ограничение на доступ к правилу
	 * 
	 * @param binding Ограничение на доступ к правилу
	 */
	public void addRuleBinding(UserRules binding) {
		Objects.requireNonNull(binding);

		// Adding through the index keeps the set and the index in step; adding straight to
		// ruleBindings would leave the lookup stale. A second binding with an existing ruleId is
		// rejected by the unique index.
		UniqueIndex.add(ruleIndex, binding, binding.ruleId(), "ruleId");
	}

	/**
	 * Добавляет переданное ограничение на доступ к подразделению
	 * 
	 * @param binding Ограничение на доступ к подразделению
	 */
	public void addDepartmentBinding(UserRuleDeps binding) {
		Objects.requireNonNull(binding);

		UniqueIndex.add(departmentIndex, binding, binding.depId(), "depId");
	}

	/**
	 * Удаляет запись о привязке правила по его идентификатору, если он присутствует
	 * 
	 * @param ruleId Идентификатор правила
	 */
	public void removeRuleBinding(int ruleId) {
		// Removal goes through the index for the same reason as adding; a ruleId that is absent
		// simply leaves both unchanged.
		var values = ruleIndex.values(ruleId);
		if (values != null) {
			values.forEach(ruleIndex::remove);
		}
	}

	/**
	 * Удаляет запись об ограничении подразделения по его идентификатору, если он присутствует
	 * 
	 * @param departmentId Идентификатор подразделения
	 */
	public void removeDepartmentBinding(int departmentId) {
		var values = departmentIndex.values(departmentId);
		if (values != null) {
			values.forEach(departmentIndex::remove);
		}
	}

	/**
	 * @return Возвращает глубокую копию ограничения
	 */
	public UserRulesRestriction deepCopy() {
		// The constructor copies both sets, so the copy and this object no longer share
		// collections; the bindings themselves are shared.
		return new UserRulesRestriction(this.applied, this.ruleBindings, this.departmentBindings);
	}

	/**
	 * Возвращает ограничение, полученное на основе настроечных ограничений объекта, применённых к
	 * настроечным ограничением переданного объекта. БЕЗ СОХРАНЕНИЯ ИЗМЕНЕНИЙ В ОБЪЕКТЫ!
	 * 
	 * @param other Ограничение, являющееся основой для пересечения с настроечными ограничением
	 *              объекта
	 * @return Ограничение, являющееся результатом пересечения настроечных ограничений обоих
	 *         объектов
	 */
	public UserRulesRestriction intersect(UserRulesRestriction other) {
		// An object that is not applied imposes no limits, so when only one side is applied its
		// bindings pass through unchanged, and when neither is, the result is unapplied and empty.
		if (this.applied && other.applied) {
			// Only ids present on both sides survive, each merged by the binding's own intersect;
			// an id missing on either side ends up with access NO in the result.
			var resultRuleBindings = ruleBindings.stream()
					// Берём только совпадающие по id
					.filter(binding -> other.ruleIndex.get(binding.ruleId()) != null)
					// Получаем новый объект из пересечения
					.map(binding -> binding.intersect(other.ruleIndex.get(binding.ruleId())))
					.collect(Collectors.toSet());

			var resultDepartmentBindings = departmentBindings.stream()
					// Берём только совпадающие по id
					.filter(binding -> other.departmentIndex.get(binding.depId()) != null)
					// Получаем новый объект из пересечения
					.map(binding -> binding
							.intersect(other.departmentIndex.get(binding.depId())))
					.collect(Collectors.toSet());

			return new UserRulesRestriction(true, resultRuleBindings, resultDepartmentBindings);
		} else if (this.applied) {
			return new UserRulesRestriction(true, this.ruleBindings, this.departmentBindings);
		} else if (other.applied) {
			return new UserRulesRestriction(true, other.ruleBindings, other.departmentBindings);
		} else {
			return new UserRulesRestriction(false, Collections.emptySet(), Collections.emptySet());
		}
	}

	/**
	 * Возвращает true, если все настроечные ограничения переданного объекта совпадают по результату
	 * с настроечными ограничениями текущего объекта.
	 * 
	 * @param other Проверяемый объект ограничений, с которым происходит сравнение
	 * @return true, если все настроечные ограничения переданного объекта совпадают по результату с
	 *         настроечными ограничениями текущего объекта.
	 */
	public boolean effectiveEquals(UserRulesRestriction other) {
		// When both are applied, every id known to either side is compared; an id missing on one
		// side reads as NO, so a binding with access NO equals having no binding at all.
		if (this.applied && other.applied) {
			Set<Integer> rules = new HashSet<>();
			this.ruleBindings.stream().map(UserRules::ruleId).forEach(rules::add);
			other.ruleBindings.stream().map(UserRules::ruleId).forEach(rules::add);
			// Проверяем правила
			BooleanSupplier objectsMatches = () -> rules.stream()
					.allMatch(id -> this.getRuleAccess(id).equals(other.getRuleAccess(id)));

			Set<Integer> departments = new HashSet<>();
			this.departmentBindings.stream().map(UserRuleDeps::depId).forEach(departments::add);
			other.departmentBindings.stream().map(UserRuleDeps::depId).forEach(departments::add);
			// Проверяем подразделения
			BooleanSupplier devicesMatches = () -> departments.stream()
					.allMatch(id -> this.getDepartmentAccess(id)
							.equals(other.getDepartmentAccess(id)));

			return objectsMatches.getAsBoolean() && devicesMatches.getAsBoolean();
		} else {
			// If at least one side is not applied, bindings are ignored and only the applied flags
			// are compared.
			return (this.applied == other.applied);
		}
	}

}
