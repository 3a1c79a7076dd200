/*
 * Holds one zone record as public mutable fields, with a JSON form that stores the two flags as 1
 * or 0. It converts into the form-editor model, ZoneEditorData, by resolving the stored device id
 * and port number into objects. Equality and hashing cover every field. Ordering goes by name
 * only, ignoring case.
 */
package com.zennenia.tc.db.orm.provider.zones;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class Zone implements Comparable<Zone> {
    public int id;
    public String name;
    public int capacityLimit;
    public int busyOutAp;
    public int busyOutPort;
    public int infoTabFtsn;
    public boolean evacRepWrk;
    public boolean evacRepEvac;

    public Zone(int id, String name, int capacityLimit, int busyOutAp, int busyOutPort, int infoTabFtsn, boolean evacRepWrk, boolean evacRepEvac) {
        this.id = id;
        this.name = name;
        this.capacityLimit = capacityLimit;
        this.busyOutAp = busyOutAp;
        this.busyOutPort = busyOutPort;
        this.infoTabFtsn = infoTabFtsn;
        this.evacRepWrk = evacRepWrk;
        this.evacRepEvac = evacRepEvac;
    }

    public Zone(JSONObject json) throws JSONException {
        // getInt and getString throw JSONException when a key is missing; a flag is true only when
        // its value is exactly 1, so 2 or -1 both read as false.
        this(json.getInt("id"), json.getString("name"), json.getInt("capacityLimit"), json.getInt("busyOutAp"), json.getInt("busyOutPort"), json.getInt("infoTabFtsn"), json.getInt("evacRepWrk") == 1, json.getInt("evacRepEvac") == 1);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            Zone zone = (Zone) o;
            return id == zone.id && capacityLimit == zone.capacityLimit && busyOutAp == zone.busyOutAp
                    && busyOutPort == zone.busyOutPort && infoTabFtsn == zone.infoTabFtsn
                    && evacRepWrk == zone.evacRepWrk && evacRepEvac == zone.evacRepEvac
                    && Objects.equals(name, zone.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, capacityLimit, busyOutAp, busyOutPort, infoTabFtsn, evacRepWrk, evacRepEvac);
    }

    @Override
    public int compareTo(Zone o) {
        // Names are compared in lower case, so "Hall" and "hall" order as equal even though
        // equals, which is case-sensitive, treats them as different.
        return name.toLowerCase().compareTo(o.name.toLowerCase());
    }

    public JSONObject toJson() throws JSONException {
        // Booleans are written back as 1 or 0, matching what the JSON constructor reads, so a
        // round trip keeps every field.
        return new JSONObject().put("id", id).put("name", name).put("capacityLimit", capacityLimit).put("busyOutAp", busyOutAp).put("busyOutPort", busyOutPort).put("infoTabFtsn", infoTabFtsn).put("evacRepWrk", evacRepWrk ? 1 : 0).put("evacRepEvac", evacRepEvac ? 1 : 0);
    }

    public ZoneEditorData toZoneEditorData() {
        Port targetPort = null;
        // The first available port is kept as a fallback when no output port matches; if no ports
        // are available the result is null.
        for (Port port : Port.getAvailablePorts()) {
            if (targetPort == null) {
                targetPort = port;
            }
            // The stored value counts as the port number plus 128 when the port is inverted, so
            // port 5 inverted matches a stored 133, and port 5 plain matches 5.
            if (port.isOut() && (port.getPort() + (port.getInversion()?128:0) == busyOutPort)) {
                targetPort = port;
                break;
            }
        }
        ZoneType zoneType;
        // Evacuation is checked first, so a zone with both flags set shows as EVACUATION.
        if (evacRepEvac) {
            zoneType = ZoneType.EVACUATION;
        } else if (evacRepWrk) {
            zoneType = ZoneType.WORK;
        } else {
            zoneType = ZoneType.NOT_SELECTED;
        }
        return new ZoneEditorData(
                id, name, zoneType,
                capacityLimit > 0, capacityLimit,
                infoTabFtsn > 0, infoTabFtsn,
                busyOutAp > 0, busyOutAp > 0 ? Database.getHwDataHolder().getById(busyOutAp) : null,
                targetPort
        );
    }
}
