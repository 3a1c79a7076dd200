/*
 * Records which of nine rights categories to save as final flags, and counts how many of them are
 * set.
 */
package com.zennenia.tc.param.operatorrights.entityrights;

import lombok.Getter;
import lombok.ToString;

@ToString
public class UserRightsSaveSettings {
    /**
     * Number of true flags, from 0 to 9. It starts at 0 and is changed only in the constructor;
     * for example, setting only devices and roles gives 2.
     */
    @Getter
    private int countSaves = 0;
    @Getter
    private final boolean saveDevices;
    @Getter
    private final boolean saveDepartments;
    @Getter
    private final boolean saveRules;
    @Getter
    private final boolean saveAlmGroups;
    @Getter
    private final boolean savePlanFloors;
    @Getter
    private final boolean saveEcos;
    @Getter
    private final boolean saveRoles;
    @Getter
    private final boolean saveMonViews;
    @Getter
    private final boolean saveReports;

    /**
     * Each flag is stored and, if true, counted right after, so countSaves matches the flags once
     * the constructor returns.
     */
    public UserRightsSaveSettings(boolean saveDevices, boolean saveDepartments,
                                  boolean saveRules, boolean saveAlmGroups,
                                  boolean savePlanFloors, boolean saveEcos,
                                  boolean saveRoles, boolean saveMonViews,
                                  boolean saveReports) {
        this.saveDevices = saveDevices;
        countSaves += saveDevices ? 1 : 0;
        this.saveDepartments = saveDepartments;
        countSaves += saveDepartments ? 1 : 0;
        this.saveRules = saveRules;
        countSaves += saveRules ? 1 : 0;
        this.saveAlmGroups = saveAlmGroups;
        countSaves += saveAlmGroups ? 1 : 0;
        this.savePlanFloors = savePlanFloors;
        countSaves += savePlanFloors ? 1 : 0;
        this.saveEcos = saveEcos;
        countSaves += saveEcos ? 1 : 0;
        this.saveRoles = saveRoles;
        countSaves += saveRoles ? 1 : 0;
        this.saveMonViews = saveMonViews;
        countSaves += saveMonViews ? 1 : 0;
        this.saveReports = saveReports;
        countSaves += saveReports ? 1 : 0;
    }

    /**
     * All nine flags are true, so countSaves is 9.
     */
    public static UserRightsSaveSettings getDefault() {
        return new UserRightsSaveSettings(
                true, true, true, true, true, true, true, true, true);
    }
}
