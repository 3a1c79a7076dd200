/*
 * Adapts assorted holders and maps to the CachedTreeDataSource and CachedDataSource interfaces, so
 * code working on either interface can read alarms, rules, plans, equipment, hardware, personnel,
 * reports, roles and monitoring views the same way. Tree sources are method references to each
 * holder's getTreeBuilder. Flat sources are anonymous classes whose getAll and getById delegate to
 * the holder or map on every call and turn null lookups into an empty Optional. Two of the Ecos
 * sources support only one of the two methods; the other one throws.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Integration.Ecos.EcosEquipmentOverviewHolder;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmHolder;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.db.orm.entities.EcosDeviceEquipmentOverviewEntity;
import com.zennenia.tc.db.orm.entities.EcosDeviceOverview;
import com.zennenia.tc.db.orm.entities.EcosEquipmentOverview;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.reports.fw2.ReportTypes;
import com.zennenia.tc.rules.RuleOverviewHolder;
import com.zennenia.tc.tools.CachedDataSource;
import com.zennenia.tc.tools.CachedTreeDataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.experimental.UtilityClass;

/**
 * Lombok's UtilityClass makes the class final with a private constructor, so these factories are
 * reached only statically.
 */
@UtilityClass
class UserEntityRightsCopyAdapters {
    /**
     * The holder is captured here, but getTreeBuilder runs each time the source is asked, not once
     * when the source is created.
     */
    public static CachedTreeDataSource<Alarm> alarmTreeDataSource(AlarmHolder holder) {
        return holder::getTreeBuilder;
    }

    public static CachedTreeDataSource<AccessRuleOverviewEntity> ruleTreeDataSource(RuleOverviewHolder holder) {
        return holder::getTreeBuilder;
    }

    public static CachedTreeDataSource<PlanFloor> planTreeDataSource(PlanDataHolder holder) {
        return holder::getTreeBuilder;
    }

    public static CachedTreeDataSource<EcosDeviceEquipmentOverviewEntity> ecosTreeDataSource(EcosEquipmentOverviewHolder holder) {
        return holder::getTreeBuilder;
    }

    public static CachedTreeDataSource<HwDataItem> hwTreeDataSource(HwDataHolder holder) {
        return holder::getTreeBuilder;
    }

    public static CachedTreeDataSource<PersonalDataItem> personalTreeDataSource(PersonalDataHolder holder) {
        return holder::getTreeBuilder;
    }

    /**
     * getAll hands out an unmodifiable view of the holder's collection, so callers cannot change
     * the holder's contents through this source.
     */
    public static CachedDataSource<PersonalDataItem, Integer> personalDataSource(PersonalDataHolder holder) {
        return new CachedDataSource<PersonalDataItem, Integer>() {
            @Override
            public Collection<PersonalDataItem> getAll() {
                return Collections.unmodifiableCollection(holder.getAll());
            }

            @Override
            public Optional<PersonalDataItem> getById(Integer id) {
                return Optional.ofNullable(holder.getById(id));
            }
        };
    }

    /**
     * Unlike the map-backed sources, getAll returns the holder's accessible reports without
     * wrapping, and getById looks items up by report id.
     */
    public static CachedDataSource<ReportTypes.Item, Integer> reportTypesDataSource(ReportTypes holder) {
        return new CachedDataSource<ReportTypes.Item, Integer>() {
            @Override
            public Collection<ReportTypes.Item> getAll() {
                return holder.getAccessibleReports();
            }

            @Override
            public Optional<ReportTypes.Item> getById(Integer id) {
                return Optional.ofNullable(holder.getItemByReportId(id));
            }
        };
    }

    /**
     * getById returns an empty Optional for an id with no entry, because Map.get yields null for
     * an absent key.
     */
    public static CachedDataSource<RoleItem, Integer> roleItemDataSource(Map<Integer, RoleItem> roles) {
        return new CachedDataSource<RoleItem, Integer>() {
            @Override
            public Collection<RoleItem> getAll() {
                return Collections.unmodifiableCollection(roles.values());
            }

            @Override
            public Optional<RoleItem> getById(Integer id) {
                return Optional.ofNullable(roles.get(id));
            }
        };
    }

    /**
     * Same read-through pattern as the roles source: an unmodifiable view of the map values and
     * Optional-wrapped key lookups.
     */
    public static CachedDataSource<MonView, Integer> monViewDataSource(Map<Integer, MonView> monViews) {
        return new CachedDataSource<MonView, Integer>() {
            @Override
            public Collection<MonView> getAll() {
                return Collections.unmodifiableCollection(monViews.values());
            }

            @Override
            public Optional<MonView> getById(Integer id) {
                return Optional.ofNullable(monViews.get(id));
            }
        };
    }

    /**
     * Only getAll may be used on this source; getById always throws IllegalStateException.
     */
    public static CachedDataSource<EcosEquipmentOverview, Integer> ecosObjectDataSource(EcosEquipmentOverviewHolder holder) {
        return new CachedDataSource<EcosEquipmentOverview, Integer>() {
            @Override
            public Collection<EcosEquipmentOverview> getAll() {
                return holder.getEquipmentOverviews();
            }

            @Override
            public Optional<EcosEquipmentOverview> getById(Integer id) {
                throw new IllegalStateException("Method should not be called");
            }
        };
    }

    /**
     * The reverse of the equipment source: only getById is usable, and getAll always throws
     * IllegalStateException.
     */
    public static CachedDataSource<EcosDeviceOverview, Integer> ecosDeviceDataSource(EcosEquipmentOverviewHolder holder) {
        return new CachedDataSource<EcosDeviceOverview, Integer>() {
            @Override
            public Collection<EcosDeviceOverview> getAll() {
                throw new IllegalStateException("Method should not be called");
            }

            @Override
            public Optional<EcosDeviceOverview> getById(Integer id) {
                return Optional.ofNullable(holder.getDeviceById(id));
            }
        };
    }
}
