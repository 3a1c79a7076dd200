/*
 * Immutable root of the monitoring settings, grouping the sound notification part and the
 * evacuation report part; equality and hash cover both.
 */
package com.zennenia.tc.param.monitoringparam.model;

import java.util.Objects;

public class MonitoringSettings {

    public final NotifySettings notifySettings;

    public final EvacuationReportSettings evacuationReportSettings;


    public MonitoringSettings(NotifySettings notifySettings, EvacuationReportSettings evacuationReportSettings) {
        this.notifySettings = notifySettings;
        this.evacuationReportSettings = evacuationReportSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MonitoringSettings that = (MonitoringSettings) o;
        // This calls equals on this object's own parts, so both must be non-null here; the other
        // object's parts may be null.
        return evacuationReportSettings.equals(that.evacuationReportSettings) && notifySettings.equals(that.notifySettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(evacuationReportSettings, notifySettings);
    }
}
