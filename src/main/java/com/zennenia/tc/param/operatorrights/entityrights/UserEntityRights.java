/*
 * Holds one profile's access restrictions for nine kinds of entity: devices, departments, rules
 * with their departments, alarm groups, plan floors, ecos objects and devices, roles, mon views
 * and reports. Each kind lives in its own restriction object that pairs an applied setting with a
 * set of bindings, and nearly every public method just forwards to one of them. The add methods
 * build a binding record stamped with the current profileId before handing it over. Copying,
 * intersecting and effective comparison apply the same operation to each of the nine restriction
 * objects and gather the results into a new instance.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;
import com.zennenia.tc.param.operatorrights.bindings.AlmGroupBindUser;
import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.MonUsers;
import com.zennenia.tc.param.operatorrights.bindings.PlanFloorBindUser;
import com.zennenia.tc.param.operatorrights.bindings.RepBindUser;
import com.zennenia.tc.param.operatorrights.bindings.ReportUserDep;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosDevices;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosObjects;
import com.zennenia.tc.param.operatorrights.bindings.UserRightTemplates;
import com.zennenia.tc.param.operatorrights.bindings.UserRuleDeps;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;
import com.zennenia.tc.personal.Profile;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * FieldDefaults makes every field private and final unless it is marked NonFinal, so the nine
 * restriction references never change after construction; their contents change in place through
 * the restriction objects' own setters. The generated equals, hashCode and toString cover all ten
 * fields, profileId included.
 */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@ToString
@EqualsAndHashCode
@NullMarked
public final class UserEntityRights {

    /**
     * The only reassignable field. The add methods read it at call time, so bindings added before
     * setProfileId keep the old id. Both the no-argument constructor and intersect use -1 here.
     */
    @NonFinal
    @Setter
    @Getter
    int profileId;

    /* подтаблица доступных устройств для профиля  */

    UserDevicesRestriction devicesRestriction;

    /* подтаблица доступных подразделений для профиля */

    UserDepartmentsRestriction departmentsRestriction;

    /* подтаблица доступных правил для профиля */

    UserRulesRestriction rulesRestriction;

    /* подтаблица доступных групп тревог для профиля */

    UserAlarmGroupsRestriction alarmGroupsRestriction;

    /**
     * Plan floor catalog bindings, keyed by floor catalog id in getPlanFloorAccess,
     * addPlanFloorCatalog and removePlanFloorCatalog.
     */
    UserPlanFloorsRestriction planFloorsRestriction;

    /* подтаблица доступных объектов и устройств экосистемы для профиля */

    UserEcosRestriction ecosRestriction;

    /* подтаблица доступных ролей для профиля */

    UserRolesRestriction rolesRestriction;

    /**
     * Unlike the other restrictions, its applied setting is a Profile.MonViewAccessRules value
     * rather than a boolean.
     */
    UserMonViewsRestriction monViewsRestriction;

    /* подтаблица доступных отчетов для профиля */

    UserReportsRestriction reportsRestriction;

    /* constructors */

    private UserEntityRights(int profileId,
                             UserDevicesRestriction devicesRestriction,
                             UserDepartmentsRestriction departmentsRestriction,
                             UserRulesRestriction rulesRestriction,
                             UserAlarmGroupsRestriction alarmGroupsRestriction,
                             UserPlanFloorsRestriction planFloorsRestriction,
                             UserEcosRestriction ecosRestriction,
                             UserRolesRestriction rolesRestriction,
                             UserMonViewsRestriction monViewsRestriction,
                             UserReportsRestriction reportsRestriction) {
        // Takes already-built restriction objects and stores the references as given. shallowCopy,
        // deepCopy and intersect all go through here, so what those methods share or copy depends
        // entirely on what they pass in.
        this.profileId = profileId;
        // Each requireNonNull throws NullPointerException at construction, so a restriction that
        // comes back null from deepCopy or intersect fails here instead of on a later lookup.
        this.devicesRestriction = Objects.requireNonNull(devicesRestriction);
        this.departmentsRestriction = Objects.requireNonNull(departmentsRestriction);
        this.rulesRestriction = Objects.requireNonNull(rulesRestriction);
        this.alarmGroupsRestriction = Objects.requireNonNull(alarmGroupsRestriction);
        this.planFloorsRestriction = Objects.requireNonNull(planFloorsRestriction);
        this.ecosRestriction = Objects.requireNonNull(ecosRestriction);
        this.rolesRestriction = Objects.requireNonNull(rolesRestriction);
        this.monViewsRestriction = Objects.requireNonNull(monViewsRestriction);
        this.reportsRestriction = Objects.requireNonNull(reportsRestriction);
    }

    /**
     * Starting state: profileId -1, every boolean applied flag true, every binding collection
     * empty, and mon views set to RESTRICTED_ACCESS. Tracing the arguments in order gives, for
     * example, rules as (true, empty, empty) and ecos as (true, empty, empty).
     */
    public UserEntityRights() {
        this(-1,
                true,
                Collections.emptySet(),
                true,
                Collections.emptySet(),
                true,
                Collections.emptySet(),
                Collections.emptySet(),
                true,
                Collections.emptySet(),
                true,
                Collections.emptySet(),
                true,
                Collections.emptySet(),
                Collections.emptySet(),
                true,
                Collections.emptySet(),
                Profile.MonViewAccessRules.RESTRICTED_ACCESS,
                Collections.emptySet(),
                true,
                Collections.emptySet());
    }

    /**
     * Arguments are grouped per kind: a flag first, then that kind's collection or collections.
     * Rules and ecos take two collections each, and mon views takes a MonViewAccessRules instead
     * of a boolean. Several boolean and collection parameters sit side by side, so two of them
     * swapped at a call site still compiles.
     */
    public UserEntityRights(int profileId,
                            boolean devicesRestriction, Collection<DevBindUser> devices,
                            boolean departmentsRestriction, Collection<ReportUserDep> departments,
                            boolean rulesRestriction, Collection<UserRules> rules, Collection<UserRuleDeps> ruleDeps,
                            boolean almGroupsRestriction, Collection<AlmGroupBindUser> almGroups,
                            boolean planFloorsRestriction, Collection<PlanFloorBindUser> planFloors,
                            boolean ecosRestriction, Collection<UserEcosObjects> ecosObjects, Collection<UserEcosDevices> ecosDevices,
                            boolean rolesRestriction, Collection<UserRightTemplates> roles,
                            Profile.MonViewAccessRules monViewsRestriction, Collection<MonUsers> monViews,
                            boolean reportsRestriction, Collection<RepBindUser> reports) {
        this.profileId = profileId;

        this.devicesRestriction = new UserDevicesRestriction(devicesRestriction, devices);
        this.departmentsRestriction = new UserDepartmentsRestriction(departmentsRestriction, departments);
        this.rulesRestriction = new UserRulesRestriction(rulesRestriction, rules, ruleDeps);
        this.alarmGroupsRestriction = new UserAlarmGroupsRestriction(almGroupsRestriction, almGroups);
        this.planFloorsRestriction = new UserPlanFloorsRestriction(planFloorsRestriction, planFloors);
        this.ecosRestriction = new UserEcosRestriction(ecosRestriction, ecosObjects, ecosDevices);
        this.rolesRestriction = new UserRolesRestriction(rolesRestriction, roles);
        this.monViewsRestriction = new UserMonViewsRestriction(monViewsRestriction, monViews);
        this.reportsRestriction = new UserReportsRestriction(reportsRestriction, reports);
    }

    /* devices */

    public EntityAccessType getDeviceAccess(int devId) {
        // What comes back for a device id with no binding is decided inside
        // UserDevicesRestriction, not here.
        return devicesRestriction.getAccess(devId);
    }

    public Set<DevBindUser> getDevices() {
        return devicesRestriction.getBindings();
    }

    public void setDevices(Collection<DevBindUser> devices) {
        devicesRestriction.setBindings(devices);
    }

    /**
     * The null check runs before the binding is built. With profileId 7, addDevice(12, type) hands
     * DevBindUser(7, 12, type) to the device restriction.
     */
    public void addDevice(int devId, EntityAccessType entityAccessType) {
        Objects.requireNonNull(entityAccessType);
        var devBindUser = new DevBindUser(profileId, devId, entityAccessType);
        devicesRestriction.addBinding(devBindUser);
    }

    public void removeDevice(int devId) {
        // Removal is by device id, not by binding object, so the caller does not need the matching
        // DevBindUser instance.
        devicesRestriction.removeBinding(devId);
    }

    public boolean isDevicesRestriction() {
        return devicesRestriction.isApplied();
    }

    public void setDevicesRestriction(boolean applied) {
        devicesRestriction.setApplied(applied);
    }

    /* departments */

    public EntityAccessType getDepartmentAccess(int depId) {
        return departmentsRestriction.getAccess(depId);
    }

    public Set<ReportUserDep> getDepartments() {
        return departmentsRestriction.getBindings();
    }

    public void setDepartments(Collection<ReportUserDep> departments) {
        departmentsRestriction.setBindings(departments);
    }

    /**
     * Reads from the department bindings. The result may be null, for example when addPersonalDep
     * stored a null creationLimit.
     */
    public @Nullable Integer getCreationLimit(int id) {
        return departmentsRestriction.getCreationLimit(id);
    }

    public void addPersonalDep(int depId, EntityAccessType entityAccessType, @Nullable Integer creationLimit) {
        Objects.requireNonNull(entityAccessType);
        // creationLimit is passed through as given, including null; only entityAccessType is
        // checked.
        var userDep = new ReportUserDep(profileId, depId, entityAccessType, creationLimit);
        departmentsRestriction.addBinding(userDep);
    }

    public void removePersonalDep(int depId) {
        departmentsRestriction.removeBinding(depId);
    }

    public boolean isDepartmentsRestriction() {
        return departmentsRestriction.isApplied();
    }

    public void setDepartmentsRestriction(boolean applied) {
        departmentsRestriction.setApplied(applied);
    }

    /* rules */

    public EntityAccessType getRulesAccess(int ruleId) {
        // Rules hold two binding sets, the rules themselves and the rule departments. Both sit in
        // one UserRulesRestriction and share the single applied flag toggled by
        // setRulesRestriction.
        return rulesRestriction.getRuleAccess(ruleId);
    }

    public Set<UserRules> getRules() {
        return rulesRestriction.getRuleBindings();
    }

    public void setRules(Collection<UserRules> rules) {
        rulesRestriction.setRuleBindings(rules);
    }

    public void addRule(int ruleId, EntityAccessType entityAccessType) {
        Objects.requireNonNull(entityAccessType);
        var userRules = new UserRules(profileId, ruleId, entityAccessType);
        rulesRestriction.addRuleBinding(userRules);
    }

    public void removeRule(int ruleId) {
        rulesRestriction.removeRuleBinding(ruleId);
    }

    public EntityAccessType getRuleDepsAccess(int ruleDepId) {
        // Looks up the rule-department set, not the department restriction read by
        // getDepartmentAccess.
        return rulesRestriction.getDepartmentAccess(ruleDepId);
    }

    public Set<UserRuleDeps> getRuleDeps() {
        return rulesRestriction.getDepartmentBindings();
    }

    public void setRuleDeps(Collection<UserRuleDeps> ruleDeps) {
        rulesRestriction.setDepartmentBindings(ruleDeps);
    }

    public void addRuleDep(int depId, EntityAccessType entityAccessType) {
        Objects.requireNonNull(entityAccessType);
        var userRuleDeps = new UserRuleDeps(profileId, depId, entityAccessType);
        rulesRestriction.addDepartmentBinding(userRuleDeps);
    }

    public void removeRuleDep(int id) {
        // The argument goes unchanged to removeDepartmentBinding on the rules restriction,
        // matching the depId that addRuleDep stores.
        rulesRestriction.removeDepartmentBinding(id);
    }

    public boolean isRulesRestriction() {
        return rulesRestriction.isApplied();
    }

    public void setRulesRestriction(boolean applied) {
        rulesRestriction.setApplied(applied);
    }

    /* ecos */

    public EcosCatalogAccess getEcosObjectAccess(int objectId) {
        // Ecos lookups return EcosCatalogAccess rather than EntityAccessType. Ecos objects and
        // devices are replaced only as whole collections through the setters below.
        return ecosRestriction.getObjectAccess(objectId);
    }

    public Set<UserEcosObjects> getEcosObjects() {
        return ecosRestriction.getObjectBindings();
    }

    public void setEcosObjects(Collection<UserEcosObjects> ecosObjects) {
        ecosRestriction.setObjectBindings(ecosObjects);
    }

    public EcosCatalogAccess getEcosDeviceAccess(int deviceId) {
        // Looks up the ecos device set, which is kept apart from the plain devices restriction
        // queried by getDeviceAccess.
        return ecosRestriction.getDeviceAccess(deviceId);
    }

    public Set<UserEcosDevices> getEcosDevices() {
        return ecosRestriction.getDeviceBindings();
    }

    public void setEcosDevices(Collection<UserEcosDevices> ecosDevices) {
        ecosRestriction.setDeviceBindings(ecosDevices);
    }

    public boolean isEcosRestriction() {
        return ecosRestriction.isApplied();
    }

    public void setEcosRestriction(boolean applied) {
        ecosRestriction.setApplied(applied);
    }

    /* almGroups */

    public EntityAccessType getAlmGroupAccess(int almGroupId) {
        return alarmGroupsRestriction.getAccess(almGroupId);
    }

    public void setAlmGroups(Collection<AlmGroupBindUser> almGroups) {
        alarmGroupsRestriction.setBindings(almGroups);
    }

    public Set<AlmGroupBindUser> getAlmGroups() {
        return alarmGroupsRestriction.getBindings();
    }

    public void addAlmGroup(int almGroupId, EntityAccessType entityAccessType) {
        // As with the other add methods, the null check runs before the AlmGroupBindUser is built
        // with the current profileId.
        Objects.requireNonNull(entityAccessType);
        var userDep = new AlmGroupBindUser(profileId, almGroupId, entityAccessType);
        alarmGroupsRestriction.addBinding(userDep);
    }

    public void removeAlmGroup(int almGroupId) {
        alarmGroupsRestriction.removeBinding(almGroupId);
    }

    public boolean isAlmGroupsRestriction() {
        return alarmGroupsRestriction.isApplied();
    }

    public void setAlmGroupsRestriction(boolean applied) {
        alarmGroupsRestriction.setApplied(applied);
    }

    /* planFloors */

    public EntityAccessType getPlanFloorAccess(int floorCatalogId) {
        return planFloorsRestriction.getAccess(floorCatalogId);
    }

    public void setPlanFloors(Collection<PlanFloorBindUser> planFloors) {
        planFloorsRestriction.setBindings(planFloors);
    }

    public Set<PlanFloorBindUser> getPlanFloors() {
        return planFloorsRestriction.getBindings();
    }

    public void addPlanFloorCatalog(int floorCatalogId, EntityAccessType entityAccessType) {
        Objects.requireNonNull(entityAccessType);
        // The binding carries the floor catalog id given here, together with the current
        // profileId.
        var binding = new PlanFloorBindUser(profileId, floorCatalogId, entityAccessType);
        planFloorsRestriction.addBinding(binding);
    }

    public void removePlanFloorCatalog(int floorCatalogId) {
        planFloorsRestriction.removeBinding(floorCatalogId);
    }

    public boolean isPlanFloorsRestriction() {
        return planFloorsRestriction.isApplied();
    }

    public void setPlanFloorsRestriction(boolean applied) {
        planFloorsRestriction.setApplied(applied);
    }

    /* roles */

    public boolean isRolesRestriction() {
        return rolesRestriction.isApplied();
    }

    public void setRolesRestriction(boolean applied) {
        rolesRestriction.setApplied(applied);
    }

    public Collection<UserRightTemplates> getAllRoles() {
        // Returns every role binding whatever its access, while getRoles keeps only those with
        // FULL access.
        return rolesRestriction.getBindings();
    }

    public HashSet<Integer> getRoles() {
        // Example: bindings for template 3 with FULL and template 5 with another access give {3}.
        // The collector builds a new HashSet on each call, so changing the returned set leaves the
        // restriction unchanged.
        return rolesRestriction.getBindings().stream()
                .filter(role -> role.access() == BoolAccessType.FULL)
                .map(UserRightTemplates::templateId)
                .collect(Collectors.toCollection(HashSet::new));
    }

    public void setRoles(Collection<UserRightTemplates> roles) {
        rolesRestriction.setBindings(roles);
    }

    public void addRole(int roleId) {
        // Every role added this way gets FULL access; other access values come in only through
        // setRoles.
        rolesRestriction.addBinding(new UserRightTemplates(profileId, roleId, BoolAccessType.FULL));
    }

    public boolean hasRole(int roleId) {
        // True only for FULL access, so any other access value returned by getAccess counts as not
        // having the role.
        return rolesRestriction.getAccess(roleId) == BoolAccessType.FULL;
    }

    public BoolAccessType getRoleAccess(int roleId) {
        return rolesRestriction.getAccess(roleId);
    }

    /* monViews */

    public void setMonViewsRestriction(Profile.MonViewAccessRules applied) {
        // Replaces the applied rule only; the mon view bindings stay as they are.
        monViewsRestriction.setApplied(applied);
    }

    public Profile.MonViewAccessRules getMonViewsRestriction() {
        return monViewsRestriction.getApplied();
    }

    public void addMonView(int viewId) {
        // Like addRole, this always grants FULL access with the current profileId.
        monViewsRestriction.addBinding(new MonUsers(profileId, viewId, BoolAccessType.FULL));
    }

    public Collection<MonUsers> getAllMonViews() {
        return monViewsRestriction.getBindings();
    }

    public HashSet<Integer> getMonViews() {
        // Same filtering as getRoles: only FULL-access views survive, mapped to their monviewId in
        // a new HashSet.
        return monViewsRestriction.getBindings().stream()
                .filter(view -> view.access() == BoolAccessType.FULL)
                .map(MonUsers::monviewId)
                .collect(Collectors.toCollection(HashSet::new));
    }

    public void setMonViews(Collection<MonUsers> views) {
        monViewsRestriction.setBindings(views);
    }

    public BoolAccessType getMonViewsAccess(int monViewsId) {
        return monViewsRestriction.getAccess(monViewsId);
    }

    /* reports */

    public boolean isReportsRestriction() {
        return reportsRestriction.isApplied();
    }

    public void setReportsRestriction(boolean applied) {
        reportsRestriction.setApplied(applied);
    }

    public Collection<RepBindUser> getAllReports() {
        return reportsRestriction.getBindings();
    }

    public HashSet<Integer> getReports() {
        // Same filtering as getRoles: only FULL-access reports survive, mapped to their repId in a
        // new HashSet.
        return reportsRestriction.getBindings().stream()
                .filter(report -> report.access() == BoolAccessType.FULL)
                .map(RepBindUser::repId)
                .collect(Collectors.toCollection(HashSet::new));
    }

    public void setReports(Collection<RepBindUser> reports) {
        reportsRestriction.setBindings(reports);
    }

    public BoolAccessType getReportsAccess(int reportsId) {
        return reportsRestriction.getAccess(reportsId);
    }

    /* copy */

    public UserEntityRights shallowCopy() {
        // The copy holds the very same restriction objects, so setDevices, addRole,
        // setRulesRestriction and the like called on either instance show up in both. Only
        // profileId is independent, since it is a primitive held by each instance.
        return new UserEntityRights(profileId, devicesRestriction, departmentsRestriction, rulesRestriction, alarmGroupsRestriction, planFloorsRestriction, ecosRestriction, rolesRestriction, monViewsRestriction, reportsRestriction);
    }

    public UserEntityRights deepCopy() {
        // Each restriction produces its own copy, so later changes to the copy's restrictions do
        // not reach this instance. profileId is carried over unchanged.
        return new UserEntityRights(profileId, devicesRestriction.deepCopy(), departmentsRestriction.deepCopy(), rulesRestriction.deepCopy(), alarmGroupsRestriction.deepCopy(), planFloorsRestriction.deepCopy(), ecosRestriction.deepCopy(), rolesRestriction.deepCopy(), monViewsRestriction.deepCopy(), reportsRestriction.deepCopy());
    }

    /* misc */

    public UserEntityRights intersect(UserEntityRights other) {
        // Each kind is intersected pairwise with the matching restriction of other. The result
        // belongs to no single profile and gets -1, so call setProfileId before using the add
        // methods on it if the stamped id matters.
        return new UserEntityRights(-1,
                devicesRestriction.intersect(other.devicesRestriction),
                departmentsRestriction.intersect(other.departmentsRestriction),
                rulesRestriction.intersect(other.rulesRestriction),
                alarmGroupsRestriction.intersect(other.alarmGroupsRestriction),
                planFloorsRestriction.intersect(other.planFloorsRestriction),
                ecosRestriction.intersect(other.ecosRestriction),
                rolesRestriction.intersect(other.rolesRestriction),
                monViewsRestriction.intersect(other.monViewsRestriction),
                reportsRestriction.intersect(other.reportsRestriction));
    }

    public boolean effectiveEquals(UserEntityRights other) {
        // Compares the nine restrictions through their own effectiveEquals and stops at the first
        // kind that differs, since && short-circuits. Unlike the generated equals, it ignores
        // profileId, so two profiles with matching restrictions compare equal here. A null other
        // throws NullPointerException on the first field access.
        return devicesRestriction.effectiveEquals(other.devicesRestriction) &&
                departmentsRestriction.effectiveEquals(other.departmentsRestriction) &&
                rulesRestriction.effectiveEquals(other.rulesRestriction) &&
                alarmGroupsRestriction.effectiveEquals(other.alarmGroupsRestriction) &&
                planFloorsRestriction.effectiveEquals(other.planFloorsRestriction) &&
                ecosRestriction.effectiveEquals(other.ecosRestriction) &&
                rolesRestriction.effectiveEquals(other.rolesRestriction) &&
                monViewsRestriction.effectiveEquals(other.monViewsRestriction) &&
                reportsRestriction.effectiveEquals(other.reportsRestriction);
    }
}
