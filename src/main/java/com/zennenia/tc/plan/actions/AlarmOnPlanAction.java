/*
 * Turns on the alarms linked to the selected plan objects. Only closed polygons and alarm-line
 * objects count, and only when their alarm id is non-zero and resolves in the alarm data holder.
 * findIds expands each resolved alarm into the ids of the line alarms beneath it. The combined
 * list is passed to Alarm.alarmsTakeOn once, even if it is empty.
 */
package com.zennenia.tc.plan.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.objects.PlanObjectType;
import com.zennenia.tc.plan.objects.PolyPlanObject;

import java.util.Vector;

import javax.swing.Icon;

public class AlarmOnPlanAction extends PlanAction
{
	private static final Icon	icon = Common.createImageIcon("icon-tab-alarm-takeon.gif");
	
	public AlarmOnPlanAction()
	{
		super();
	}
	
	public boolean addOnToolbar()
	{
		return true;
	}

	public boolean addInMenu()
	{
		return true;
	}

	public Icon getToolbarIcon()
	{
		return getMenuIcon();
	}

	public String getToolbarHint()
	{
		return getMenuText(); 
	}

	public Icon getMenuIcon()
	{
		return icon;
	}

	public String getMenuText()
	{
		return Common.getStr("AlarmTab.TakeOn");
	}

	/**
	 * Recursion stops at lines, so only leaf line ids are gathered. The contains check stops an id
	 * reached twice, say through a polygon and through its own line object, from being listed
	 * twice.
	 */
	private void findIds(Alarm xAlarm, Vector<Integer> xAlarmsIds)
	{
		if(xAlarm==null)return;
		if(!xAlarm.isLine())
		{
			for(int i=0; i<Database.getAlarmDataHolder().getChildCount(xAlarm); i++)
			{
				findIds(Database.getAlarmDataHolder().getChild(xAlarm, i), xAlarmsIds);
			}
		}
		else
		{
			if(!xAlarmsIds.contains(xAlarm.getId()))
			{
				xAlarmsIds.add(xAlarm.getId());
			}
		}
	}
	
	public void doAction(PlanObject[] objects, InputHandlerActions callback, PlanPopupMenu xPopupMenu)
	{
		Vector<Integer> xAlarmsIds = new Vector<Integer>();
		for(PlanObject o : objects)
		{			
			if( (o.getType()==PlanObjectType.POLY || o.getType()==PlanObjectType.ALARM_LINE) && o.getAlarmId()!=0)
			{
				if(o.getType()==PlanObjectType.POLY)
				{
					if(((PolyPlanObject)o).isClosed())
					{
						if(Database.getAlarmDataHolder().getById(o.getAlarmId())!=null)
						{
							findIds(Database.getAlarmDataHolder().getById(o.getAlarmId()),xAlarmsIds);
						}						
					}
				}
				else
				{
					if(Database.getAlarmDataHolder().getById(o.getAlarmId())!=null)
					{
						findIds(Database.getAlarmDataHolder().getById(o.getAlarmId()),xAlarmsIds);
					}					
				}
			}
		}
		
		Alarm.alarmsTakeOn(xAlarmsIds);
	}

	/**
	 * Returns a constant so that it agrees with equals, which counts any two instances of this
	 * class as equal.
	 */
	public int hashCode()
	{
		return 0;
	}

	public boolean equals(Object obj)
	{
		if(obj==null)return false;
		if(!(obj instanceof AlarmOnPlanAction))return false;		
		return true;
	}

}
