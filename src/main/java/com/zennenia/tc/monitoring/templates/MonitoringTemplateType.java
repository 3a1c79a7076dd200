/*
 * Lists the monitoring layouts, each holding a fixed name string and showing a looked-up label
 * through toString.
 */
package com.zennenia.tc.monitoring.templates;

import com.zennenia.tc.Common;

public enum MonitoringTemplateType 
{
    CLASSIC("$MonitoringTemplateType.CLASSIC"),
    EMP_ONLY("$MonitoringTemplateType.EMP_ONLY"),
    RIGHT_PHOTO("$MonitoringTemplateType.RIGHT_PHOTO"),
    BIG_PHOTO("$MonitoringTemplateType.BIG_PHOTO"),
    FULL_SCREEN_PHOTO("$MonitoringTemplateType.FULL_SCREEN_PHOTO"),
    EMPRULE_ONLY("$MonitoringTemplateType.EMPRULE_ONLY"),
    PLAN_LOG_PHOTO("$MonitoringTemplateType.PLAN_LOG_PHOTO");
 
    private String MonV3Name;
    
    private MonitoringTemplateType(String MonV3Name)
    {
        this.MonV3Name = MonV3Name;
    }

    public String toString()
    {
        // The key comes from the constant name, so FULL_SCREEN_PHOTO gives
        // MonitoringTemplateType.FULL_SCREEN_PHOTO, which is passed to Common.getStr.
        return Common.getStr("MonitoringTemplateType." + name());
    }
    
    /**
     * Returns the constructor string as stored, without any lookup.
     */
    public String getMonitoringV3Name()
    {
        return MonV3Name;
    }
}
