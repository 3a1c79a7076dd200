/*
 * Turns an alarm action group into a plan command for the toolbar and menu. The group's main state
 * supplies the icon and label. Running the command applies each state in the group's action map
 * through Alarm.alarmsSetState. Any two instances compare equal and hash to zero.
 */
package com.zennenia.tc.plan.actions;

import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.Icon;

public class AlarmPlanAction extends PlanAction
{
    /**
     * The group supplies both the display (mainState) and the work (actionMap).
     */
    AlarmLineState.AlarmActionGroup alarmActionGroup;

    public AlarmPlanAction(AlarmLineState.AlarmActionGroup alarmActionGroup)
    {
        this.alarmActionGroup = alarmActionGroup;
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
        return alarmActionGroup.mainState.getActionIcon();
    }

    public String getToolbarHint()
    {
        return alarmActionGroup.mainState.getActionName();
    }

    public Icon getMenuIcon()
    {
        return alarmActionGroup.mainState.getActionIcon();
    }

    public String getMenuText()
    {
        return alarmActionGroup.mainState.getActionName();
    }

    public void doAction(PlanObject[] objects, InputHandlerActions actions, PlanPopupMenu popupMenu)
    {
        //создаем состояния тревоги для зон
        for (int state : alarmActionGroup.actionMap.keySet())
        {
            // Each key of actionMap is a state code, passed with its mapped value; the selected
            // objects and the popup menu are never consulted.
            Alarm.alarmsSetState(state, alarmActionGroup.actionMap.get(state), -1);
        }
    }

    /**
     * The constant hash stays consistent with equals below, which treats any two instances as
     * equal whatever their group.
     */
    public int hashCode()
    {
        return 0;
    }

    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        if (!(obj instanceof AlarmPlanAction))
            return false;

        return true;
    }
}
