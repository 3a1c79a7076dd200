/*
 * Groups the OSDP devices of one device under a baud rate, keyed by integer in a map that is
 * wrapped read-only. Equality and hashing use the rate and the map.
 */
package com.zennenia.tc.db.orm.entities;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class OsdpData {
    public final int deviceId;
    public final BaudRate rate;
    public final Map<Integer, OsdpDevice> deviceMap;

    public OsdpData(int deviceId, BaudRate rate, Map<Integer, OsdpDevice> deviceMap) {
        this.deviceId = deviceId;
        this.rate = rate;
        // The wrapper blocks changes made through deviceMap, but changes the caller makes to the
        // map it passed in still show through.
        this.deviceMap = Collections.unmodifiableMap(deviceMap);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OsdpData osdpData = (OsdpData) o;
        return Objects.equals(rate, osdpData.rate) && Objects.equals(deviceMap, osdpData.deviceMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rate, deviceMap);
    }
}
