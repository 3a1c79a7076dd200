/*
 * Turns domain objects into a uniform audit description: a type tag plus an AuditValuesMap of
 * field/value pairs. The public of(...) overloads read names from the object and, for tree items,
 * look up the parent by id in the Database holders, PersonalDataHolder or the rule catalog
 * repository. They then hand plain strings to a private or public get... builder, which fills the
 * map in a fixed field order and wraps it with the matching AuditObjectType. Some builders
 * (operator, badge, storage, storage object, storage list, position, and employee and department
 * from a Person) are public, so callers can also describe objects from raw strings.
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.audit.AuditTools;
import com.zennenia.tc.badges.base.Badge;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.AccessPointProfile;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.db.orm.entities.Person;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZoneType;
import com.zennenia.tc.db.orm.repository.AccessRuleCatalogRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.Device;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.zennenia.tc.param.security.SecurityProfile;
import com.zennenia.tc.pay.AccType;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.reports.fw2.ReportTypes;

import java.util.Objects;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
public final class AuditObject {

    private final AuditObjectType type;
    private final AuditValuesMap values;

    /**
     * Type and values are both required; every factory below passes a freshly built map.
     */
    private AuditObject(AuditObjectType type, AuditValuesMap values) {
        this.type = Objects.requireNonNull(type);
        this.values = Objects.requireNonNull(values);
    }

    /**
     * The parent is resolved by parent id from the hardware holder; if none is found the parent
     * name is null. Devices become AP entries, which record AP_PARENT even when it is null; other
     * items become AP folders, which leave the parent field out.
     */
    public static AuditObject of(HwDataItem item) {
        HwDataItem parentItem = Database.getHwDataHolder().getById(item.getParentId());

        String name = item.getName();
        String parentName = parentItem != null ? parentItem.getName() : null;

        if (item.isDevice()) {
            return getAp(name, parentName);
        }
        else {
            return getApFolder(name, parentName);
        }
    }

    /**
     * The parent comes from PersonalDataHolder.getParent and its name is read directly, so this
     * path needs the holder to return a parent for the item. Employees keep type, position and
     * number; every other item is described as a department.
     */
    public static AuditObject of(PersonalDataItem item) {
        String name = item.name;
        String parentName = PersonalDataHolder.getInstance().getParent(item).name;

        if (item.isEmp()) {
            PersonalDataItem.EmpType type =  item.getEmpType();
            String position = item.position;
            String number = item.number;

            return getEmp(name, type, parentName, position, number);
        }
        else {
            return getDep(name, parentName);
        }
    }

    /**
     * The evacuation flag is checked before the work flag, so a zone with both set is recorded as
     * EVACUATION; with neither set it is NOT_SELECTED. The type is stored as its toString text.
     */
    public static AuditObject of(Zone zone) {
        String name = zone.name;
        ZoneType zoneType;
        if (zone.evacRepEvac)
            zoneType = ZoneType.EVACUATION;
        else if (zone.evacRepWrk)
            zoneType = ZoneType.WORK;
        else zoneType = ZoneType.NOT_SELECTED;

        return getZone(name, zoneType.toString());
    }

    public static AuditObject of(AccType type) {
        return getPayAccount(type.getName());
    }

    /**
     * The parent catalog is fetched by parent id. A catalog may have no parent and then records a
     * null parent name. A rule must have an existing parent, because its name is read without a
     * check. The rule level is localized text chosen by the global flag and power index; for
     * example a non-global rule with power index 2 uses key "RulesTab.Tree.Dir.PowerIdx2".
     */
    public static AuditObject of(AccessRuleOverviewEntity rule) {
        String name = rule.getName();
        AccessRuleCatalog parent = RepositoryProvider.getInstance().getRepository(AccessRuleCatalogRepo.class)
                .getAccessRuleCatalog(rule.getParentId());

        if (rule.isCatalog()) {
            String parentName = parent != null ? parent.getName() : null;
            return getRuleFolder(name, parentName);
        }
        else {
            String level;
            if (rule.isGlobal())
                level = Common.getStr("RulesTab.Tree.Dir.GlobalPowerIdx" + rule.getPowerIdx());
            else level = Common.getStr("RulesTab.Tree.Dir.PowerIdx" + rule.getPowerIdx());

            return getRule(name, level, parent.getName());
        }
    }

    public static AuditObject of(Badge badge) {
        return getBadge(badge.getName(), badge.getType().toString());
    }

    public static AuditObject of(StorageDeviceOverviewData storage) {
        return getStorage(storage.getName(), storage.getDeviceType().toString(), storage.getVendor().toString());
    }

    /**
     * The recorded name is the profile's toString result, not a separate name getter.
     */
    public static AuditObject of(SecurityProfile profile) {
        return getDTLS(profile.toString(), profile.getType().toString());
    }


    public static AuditObject of(AccessPointProfile profile) {
        return getSpecRules(profile.getName());
    }

    public static AuditObject of(RoleItem role) {
        return getRole(RolesUtils.getRoleName(role));
    }

    public static AuditObject of(Device device) {
        return getDevice(device);
    }

    public static AuditObject of(ODType type) {
        return getOD(type.getName(), type.getCode());
    }

    /**
     * The parent alarm is looked up by parent id; if it is missing, the folder is recorded with a
     * null parent.
     */
    public static AuditObject of(Alarm alarm) {
        Alarm parent = Database.getAlarmDataHolder().getById(alarm.getParentId());
        String parentName = parent != null ? parent.getName() : null;
        return getAlarmZoneFolder(alarm.getName(), parentName);
    }

    public static AuditObject of(MonView view) {
        return getMonitoringView(view.getName());
    }

    /**
     * A negative parent id skips the lookup and means no parent; for example parentId -1 gives a
     * null parent name. A non-negative id whose floor is not found also yields null.
     */
    public static AuditObject of(PlanFloor planFloor) {
        PlanFloor parent = planFloor.getParentId() >= 0
                ? Database.getPlanDataHolder().getFloorById(planFloor.getParentId())
                : null;
        String parentName = parent != null ? parent.getName() : null;
        return getPlanFolder(planFloor.getName(), parentName);
    }

    public static AuditObject of(ReportTypes.Item report) {
        return getReport(report.getName());
    }

    /**
     * A Person carries no position, so the position value is passed as null. The parent is fetched
     * by id and its name is read directly, so the parent must exist in PersonalDataHolder.
     */
    public static AuditObject getEmp(Person person) {
        String name = person.getName();
        PersonalDataItem.EmpType type = person.getEmpType();
        String parentName = PersonalDataHolder.getInstance().getById(person.getParentId()).name;
        String number = person.getNumber();

        return getEmp(name, type, parentName, null, number);
    }

    /**
     * Same parent requirement as getEmp(Person): getById must find the department's parent.
     */
    public static AuditObject getDep(Person person) {
        String name = person.getName();
        String parentName = PersonalDataHolder.getInstance().getById(person.getParentId()).name;

        return getDep(name, parentName);
    }

    /**
     * Fields are added in this order: name (under a field that AuditTools picks from the employee
     * type), type text, parent, optional position, and number. A null parent or position is still
     * recorded as a value.
     */
    private static AuditObject getEmp(String name, PersonalDataItem.EmpType type,
                                      @Nullable String parentName,
                                      @Nullable String position,
                                      String number) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditTools.getEmpNameField(type),
                name
        );
        values.add(
                AuditField.EMP_TYPE,
                type.toEmpString()
        );
        values.add(
                AuditField.EMP_PARENT,
                parentName
        );
        // When AuditTools gives no position field for this employee type, the position is dropped
        // even if one was passed.
        AuditField positionField = AuditTools.getEmpPositionField(type);
        if (positionField != null)
            values.add(
                    positionField,
                    position
            );
        values.add(
                AuditField.EMP_NUMBER,
                number
        );

        return new AuditObject(AuditObjectType.EMP, values);
    }

    /**
     * Unlike getApFolder, the parent is always added, even for a department without one.
     */
    private static AuditObject getDep(String name, String parentName) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.DEP_NAME,
                name
        );
        values.add(
                AuditField.DEP_PARENT,
                parentName
        );

        return new AuditObject(AuditObjectType.DEP, values);
    }

    /**
     * Records only the login; no lookup is done.
     */
    public static AuditObject getOperator(String login) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.OPERATOR_LOGIN,
                login
        );

        return new AuditObject(AuditObjectType.OPERATOR, values);
    }

    private static AuditObject getAp(String name, @Nullable String parentName) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.AP_NAME,
                name
        );
        values.add(
                AuditField.AP_PARENT,
                parentName
        );

        return new AuditObject(AuditObjectType.AP, values);
    }

    private static AuditObject getApFolder(String name, @Nullable String parentName) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.AP_FOLDER_NAME,
                name
        );
        if (parentName != null) { //no parent name, folder is root
            values.add(
                    AuditField.AP_FOLDER_PARENT,
                    parentName
            );
        }

        return new AuditObject(AuditObjectType.AP_FOLDER, values);
    }

    private static AuditObject getZone(String name, String typeName) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.ZONE_NAME,
                name
        );
        values.add(
                AuditField.ZONE_TYPE,
                typeName
        );

        return new AuditObject(AuditObjectType.ZONE, values);
    }

    private static AuditObject getPayAccount(String name) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.PAY_ACCOUNT_NAME,
                name
        );

        return new AuditObject(AuditObjectType.PAY_ACCOUNT, values);
    }

    private static AuditObject getRule(String name, String level, String parent) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.RULE_NAME,
                name
        );
        values.add(
                AuditField.RULE_LEVEL,
                level
        );
        values.add(
                AuditField.RULE_PARENT,
                parent
        );

        return new AuditObject(AuditObjectType.RULE, values);
    }

    public static AuditObject getBadge(String name, String type) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.BADGE_NAME,
                name
        );
        values.add(
                AuditField.BADGE_TYPE,
                type
        );

        return new AuditObject(AuditObjectType.BADGE, values);
    }

    public static AuditObject getStorage(String name, String type, String vendor) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.STORAGE_NAME,
                name
        );
        values.add(
                AuditField.STORAGE_TYPE,
                type
        );
        values.add(
                AuditField.STORAGE_VENDOR,
                vendor
        );

        return new AuditObject(AuditObjectType.STORAGE, values);
    }

    /**
     * The type name may be null and is added anyway, so the entry always holds both fields.
     */
    public static AuditObject getStorageObject(String name, @Nullable String typeName) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.STORAGE_OBJECT_NAME,
                name
        );
        values.add(
                AuditField.STORAGE_OBJECT_TYPE,
                typeName
        );

        return new AuditObject(AuditObjectType.STORAGE_OBJECT, values);
    }

    public static AuditObject getStorageList(String name, String type) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.STORAGE_LIST_NAME,
                name
        );
        values.add(
                AuditField.STORAGE_LIST_TYPE,
                type
        );

        return new AuditObject(AuditObjectType.STORAGE_LIST, values);
    }

    private static AuditObject getDTLS(String name, String type) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.DTLS_PROFILE_NAME,
                name
        );
        values.add(
                AuditField.DTLS_PROFILE_TYPE,
                type
        );

        return new AuditObject(AuditObjectType.DTLS_PROFILE, values);
    }

    private static AuditObject getSpecRules(String name) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.SPEC_RULES_NAME,
                name
        );

        return new AuditObject(AuditObjectType.SPEC_RULES, values);
    }

    private static AuditObject getRole(String name) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.ROLE_NAME,
                name
        );

        return new AuditObject(AuditObjectType.ROLE, values);
    }

    /**
     * The stored link type string is parsed with valueOf, which throws IllegalArgumentException
     * for a name that is not a LinkType constant. FT records two link parameters, and ETHACTIVE
     * and ETHACTIVE_SERIAL each record one under their own field. Any other link type yields a DEV
     * object with an empty values map.
     */
    private static AuditObject getDevice(Device device) {
        AuditValuesMap values = new AuditValuesMap();
        DeviceLinkDataHolder.LinkType type = DeviceLinkDataHolder.LinkType.valueOf(device.getLinkType());
        switch (type) {
            case FT -> {
                values.add(
                        AuditField.FT_LINKPARAM1,
                        device.getLinkParam1()
                );
                values.add(
                        AuditField.FT_LINKPARAM2,
                        device.getLinkParam2()
                );
            }
            case ETHACTIVE -> values.add(
                    AuditField.ETHACTIVE_LINKPARAM1,
                    device.getLinkParam1()
            );
            case ETHACTIVE_SERIAL -> values.add(
                    AuditField.ETHACTIVE_SERIAL_LINKPARAM1,
                    device.getLinkParam1()
            );
            default -> {
            }
        }

        return new AuditObject(AuditObjectType.DEV, values);
    }

    public static AuditObject getPosition(String name) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.POSITION_NAME,
                name
        );

        return new AuditObject(AuditObjectType.POSITION, values);
    }

    private static AuditObject getOD(String name, String code) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.OD_NAME,
                name
        );
        values.add(
                AuditField.OD_CODE,
                code
        );

        return new AuditObject(AuditObjectType.OD, values);
    }

    /**
     * The parent is always written, including null for a top-level alarm folder.
     */
    private static AuditObject getAlarmZoneFolder(String name, @Nullable String parent) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.ALARM_ZONE_FOLDER_NAME,
                name
        );
        values.add(
                AuditField.ALARM_ZONE_FOLDER_PARENT,
                parent
        );

        return new AuditObject(AuditObjectType.ALARM_ZONE_FOLDER, values);
    }

    private static AuditObject getMonitoringView(String name) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.MONITORING_VIEW_NAME,
                name
        );

        return new AuditObject(AuditObjectType.MONITORING_VIEW, values);
    }

    /**
     * As with alarm folders, a null parent is still stored under PLAN_FOLDER_PARENT.
     */
    private static AuditObject getPlanFolder(String name, @Nullable String parent) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.PLAN_FOLDER_NAME,
                name
        );
        values.add(
                AuditField.PLAN_FOLDER_PARENT,
                parent
        );

        return new AuditObject(AuditObjectType.PLAN_FOLDER, values);
    }

    private static AuditObject getReport(String name) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.REPORT_NAME,
                name
        );

        return new AuditObject(AuditObjectType.REPORT, values);
    }

    /**
     * Reached only from the catalog branch of of(AccessRuleOverviewEntity), where a missing parent
     * catalog leads to a null parent value.
     */
    private static AuditObject getRuleFolder(String name, @Nullable String parent) {
        AuditValuesMap values = new AuditValuesMap();
        values.add(
                AuditField.RULE_FOLDER_NAME,
                name
        );
        values.add(
                AuditField.RULE_FOLDER_PARENT,
                parent
        );

        return new AuditObject(AuditObjectType.RULE_FOLDER, values);
    }
}
