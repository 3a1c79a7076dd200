/*
 * Deletes each selected plan object through the input-handler callback. The action shows as a menu
 * entry without an icon and never appears on the toolbar.
 */
package com.zennenia.tc.plan.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.Icon;

public class DeleteObjectsPlanAction extends PlanAction
{
	public boolean addOnToolbar()
	{
		return false;
	}

	public boolean addInMenu()
	{
		return true;
	}

	public Icon getToolbarIcon()
	{
		return null;
	}

	public String getToolbarHint()
	{
		return null;
	}

	public Icon getMenuIcon()
	{
		return null;
	}

	public String getMenuText()
	{
		return Common.getStr("Plan.delete");
	}

	public void doAction(PlanObject[] objects, InputHandlerActions callback, PlanPopupMenu xPopupMenu)
	{
		for(PlanObject o : objects)
		{
			callback.deleteObject(o);
			// The repaint request and the data-change notice are issued once per object, so a
			// selection of three objects triggers three of each.
			callback.requestRepaint();
			callback.fireDataChanged();
		}
	}
}
