/*
 * Immutable model for a zone in the form editor, with annotations naming each field's label key,
 * editor widget, editability checks and visibility dependencies. The constructor normalises
 * switched-off options to fixed defaults, so two instances that differ only in hidden values
 * compare equal. toZone converts back into the stored Zone form, where zero means an option is
 * off.
 */
package com.zennenia.tc.db.orm.provider.zones;

import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.tools.editor.ComponentEditor;
import com.zennenia.tc.tools.editor.IsEditable;
import com.zennenia.tc.tools.editor.Locale;
import com.zennenia.tc.tools.editor.VisibilityController;

import java.util.Objects;

public class ZoneEditorData implements Comparable<ZoneEditorData> {
    @ComponentEditor(value = "Ignore")
    public final Integer id;
    @Locale(value = "HwTab.ParamPanel.Acs.Name")
    @ComponentEditor(value = "TextField")
    @IsEditable(value = "ZonesParamTab.defaultZoneEditable")
    public final String name;
    @Locale(value = "ZonesParamTab.ZoneType")
    @ComponentEditor(value = "ZoneTypePanel")
    public final ZoneType zoneType;
    @Locale(value = "ZonesParamTab.CapacityLimited")
    @VisibilityController(value = "capacityLimit", method = "PAYACCESS_MODULE")
    @IsEditable(value = "ZonesParamTab.defaultZoneEditable")
    public final boolean isCapacityLimited;
    @Locale(value = "ZonesParamTab.Capacity")
    @ComponentEditor(value = "NumberEditor 1")
    @IsEditable(value = "ZonesParamTab.defaultZoneEditable")
    public final int capacityLimit;
    @Locale(value = "ZonesParamTab.InfoTab")
    @VisibilityController(value = "infoTabSn", method = "PAYACCESS_MODULE")
    @IsEditable(value = {"ZonesParamTab.defaultZoneEditable", "ZonesParamTab.editableByCapacity"})
    public final boolean isInfoTab;
    @Locale(value = "ZonesParamTab.SN")
    @ComponentEditor(value = "NumberEditor 17 99")
    @IsEditable(value = {"ZonesParamTab.defaultZoneEditable", "ZonesParamTab.editableByCapacity"})
    public final int infoTabSn;
    @Locale(value = "ZonesParamTab.NoPlaces")
    @VisibilityController(value = {"busyOutAp","busyOutPort"}, method = "PAYACCESS_MODULE")
    @IsEditable(value = {"ZonesParamTab.defaultZoneEditable", "ZonesParamTab.editableByCapacity"})
    public final boolean isBusyTab;
    @Locale(value = "ApChooserPanel.Device")
    @ComponentEditor(value = "ApIdChooserPanel")
    @IsEditable(value = {"ZonesParamTab.defaultZoneEditable","ZonesParamTab.editableByCapacity"})
    public final HwDataItem busyOutAp;
    @Locale(value = "ZonesParamTab.Port")
    @ComponentEditor(value = "ControllersOutPort")
    @IsEditable(value = {"ZonesParamTab.defaultZoneEditable","ZonesParamTab.editableByCapacity"})
    public final Port busyOutPort;

    public ZoneEditorData(Integer id, String name, ZoneType zoneType, boolean isCapacityLimited, int capacityLimit, boolean isInfoTab, int infoTabSn, boolean isBusyTab, HwDataItem busyOutAp, Port busyOutPort) {
        this.id = id;
        this.name = name;
        this.zoneType = zoneType;
        this.isCapacityLimited = isCapacityLimited;
        // When an option is off, the supplied value is replaced by a default: capacity 1, info
        // number 17, no device and Port(13, false). For example, isInfoTab false with infoTabSn 40
        // stores 17.
        this.capacityLimit = isCapacityLimited ? capacityLimit : 1;
        this.isInfoTab = isInfoTab;
        this.infoTabSn = isInfoTab ? infoTabSn : 17;
        this.isBusyTab = isBusyTab;
        this.busyOutAp = isBusyTab ? busyOutAp : null;
        this.busyOutPort = isBusyTab ? busyOutPort : new Port(13, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ZoneEditorData zone = (ZoneEditorData) o;
            // Every field takes part, including the defaults filled in by the constructor, so
            // toggling an option off and on again with the same values gives an equal object.
            return Objects.equals(id, zone.id) && zoneType == zone.zoneType
                    && isCapacityLimited == zone.isCapacityLimited && capacityLimit == zone.capacityLimit
                    && isInfoTab == zone.isInfoTab && infoTabSn == zone.infoTabSn && isBusyTab == zone.isBusyTab
                    && Objects.equals(busyOutAp, zone.busyOutAp) && Objects.equals(busyOutPort, zone.busyOutPort)
                    && Objects.equals(name, zone.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, zoneType, isCapacityLimited, capacityLimit, isBusyTab, busyOutAp, busyOutPort, isInfoTab, infoTabSn);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(ZoneEditorData o) {
        // This ordering is case-sensitive, unlike Zone.compareTo, so "b" sorts before "B" is not
        // guaranteed to match Zone's ordering.
        return name.compareTo(o.name);
    }

    public Zone toZone() {
        return new Zone(
                id != null ? id : -1,
                name.trim(),
                isCapacityLimited?capacityLimit:0,
                isBusyTab && busyOutAp != null ? busyOutAp.getId() : 0,
                isBusyTab && busyOutAp != null&& busyOutAp.getId() != 0 ? busyOutPort.getPort() : 0,
                isInfoTab?infoTabSn:0,
                zoneType == ZoneType.WORK,
                zoneType == ZoneType.EVACUATION
        );
    }
}
