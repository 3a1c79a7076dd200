/*
 * Maps a template type to a new instance of its layout class, building a fresh panel on every
 * call.
 */
package com.zennenia.tc.monitoring.templates;

public class MonitoringTemplateFactory
{
    public static MonitoringTemplate createTemplate(MonitoringTemplateType eType)
    {
        // Each constant is compared by identity in turn. Any value that matches none of them,
        // including null, falls through to the final return, so the caller receives null.
        if (eType == MonitoringTemplateType.CLASSIC) 
        {
            return new ClassicTemplate();
        }
        else if (eType == MonitoringTemplateType.EMP_ONLY)
        {
            return new EmpOnlyTemplate();
        }
        else if (eType == MonitoringTemplateType.RIGHT_PHOTO)
        {
            return new RightPhotoTemplate();
        }
        else if (eType == MonitoringTemplateType.BIG_PHOTO)
        {
            return new BigPhotoTemplate();
        }
        else if (eType == MonitoringTemplateType.FULL_SCREEN_PHOTO)
        {
            return new FullScreenPhotoTemplate();
        }
        else if (eType == MonitoringTemplateType.EMPRULE_ONLY)
        {
            return new EmpRuleOnlyTemplate();
        }
        else if (eType == MonitoringTemplateType.PLAN_LOG_PHOTO)
        {
            return new PlanLogTemplate();
        }
        return null;
    }
}
