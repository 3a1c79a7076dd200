/*
 * Base panel for the monitoring layouts, declaring the event and operation calls each layout
 * answers. setSession does nothing unless a layout overrides it.
 */
package com.zennenia.tc.monitoring.templates;

import com.zennenia.tc.monitoring.templateblocks.EventItem;

import javax.swing.JPanel;

public abstract class MonitoringTemplate extends JPanel
{
    abstract public MonitoringTemplateType getType();
    abstract public void addEvent(EventItem xEvent);
    abstract public void endOpr();
    abstract public void endOpr(int iAp);

    public void setSession(String sSessionId)
    {
    }
}
