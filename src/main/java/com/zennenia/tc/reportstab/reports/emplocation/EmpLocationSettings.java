/*
 * Holds the parameters of the employee location report as immutable public final fields. Jackson
 * builds it from JSON through the annotated constructor, matching each property name to one field.
 * EmpLocationSettingsEditor.getData builds it from the form's controls, and setDataImplementation
 * reads it back into them.
 */
package com.zennenia.tc.reportstab.reports.emplocation;

import com.zennenia.tc.logdb.IdFilter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.LinkedHashSet;

public class EmpLocationSettings {
    public final boolean isNowTimeSelected;
    public final boolean isSpecTimeSelected;
    public final Date timeDate;
    /**
     * The editor's setDataImplementation treats zero as unset and then leaves its time-before
     * panel untouched.
     */
    public final int allowTimeInMinutes;
    //isSortByEmp = true if neither sortByZoneTypeCheckBox nor sortByAdditionalCheckBox is selected
    public final boolean isSortByEmp;
    //isSortByZone = true if sortByZoneRadioButton.isSelected() && sortByAdditionalCheckBox.isSelected()
    public final boolean isSortByZone;
    /**
     * Set only together with the additional grouping checkbox. The zone and department radio
     * buttons share a ButtonGroup, so getData never makes this and isSortByZone both true.
     */
    public final boolean isSortByDepartment;
    //isSortByZoneType = true if sortByZoneTypeCheckBox.isSelected()
    public final boolean isSortByZoneType;
    /**
     * A LinkedHashSet keeps the indices in insertion order and holds each index once.
     */
    public final LinkedHashSet<Integer> sideParamIdx;
    /**
     * Either filter may be null; setDataImplementation then leaves the matching filter panel as it
     * was.
     */
    public final IdFilter empFilter;
    public final IdFilter zoneFilter;
    /**
     * The editor's getData always passes false here.
     */
    public final boolean isExternalSource;
    /**
     * From the editor, this is true only when the additional grouping checkbox, the department
     * radio button and the full-path checkbox are all selected.
     */
    public final boolean isDepartmentFullPath;

    @JsonCreator
    public EmpLocationSettings(@JsonProperty("isNowTimeSelected") boolean isNowTimeSelected,
                               @JsonProperty("isSpecTimeSelected") boolean isSpecTimeSelected,
                               @JsonProperty("timeDate") Date timeDate,
                               @JsonProperty("allowTimeInMinutes") int allowTimeInMinutes,
                               @JsonProperty("isSortByEmp") boolean isSortByEmp,
                               @JsonProperty("isSortByZone") boolean isSortByZone,
                               @JsonProperty("isSortByDepartment") boolean isSortByDepartment,
                               @JsonProperty("isSortByZoneType") boolean isSortByZoneType,
                               @JsonProperty("sideParamIdx") LinkedHashSet<Integer> sideParamIdx,
                               @JsonProperty("empFilter") IdFilter empFilter,
                               @JsonProperty("zoneFilter") IdFilter zoneFilter,
                               @JsonProperty("isExternalSource") boolean isExternalSource,
                               @JsonProperty("isDepartmentFullPath") boolean isDepartmentFullPath) {
        this.isNowTimeSelected = isNowTimeSelected;
        this.isSpecTimeSelected = isSpecTimeSelected;
        this.timeDate = timeDate;
        this.allowTimeInMinutes = allowTimeInMinutes;
        this.isSortByEmp = isSortByEmp;
        this.isSortByZone = isSortByZone;
        this.isSortByDepartment = isSortByDepartment;
        this.isSortByZoneType = isSortByZoneType;
        this.sideParamIdx = sideParamIdx;
        this.empFilter = empFilter;
        this.zoneFilter = zoneFilter;
        this.isExternalSource = isExternalSource;
        this.isDepartmentFullPath = isDepartmentFullPath;
    }
}
