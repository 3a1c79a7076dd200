package com.zennenia.tc.plan.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.Icon;

/**
 * Popup menu command that moves the chosen objects in the drawing order of their floor: to the
 * top, one step up, one step down or to the bottom. Like the delete command it is menu only.
 */
public class ZPosObjectsPlanAction extends PlanAction
{
	public static enum ZPosAction
	{
		TOP, UP, DOWN, BOTTOM
	}

	private final ZPosAction zPosAction;

	public ZPosObjectsPlanAction(ZPosAction zPosAction)
	{
		this.zPosAction = zPosAction;
	}

	public ZPosAction getZPosAction()
	{
		return zPosAction;
	}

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
		// The resource key comes from the constant name, e.g. Plan.zPos.UP, so renaming a constant
		// needs a matching key.
		return Common.getStr("Plan.zPos." + zPosAction.name());
	}

	/**
	 * Objects without an owner (already deleted) are skipped.
	 */
	public void doAction(PlanObject[] objects, InputHandlerActions callback, PlanPopupMenu popupMenu)
	{
		for (PlanObject o : objects)
		{
			PlanDataHolder owner = o.getOwner();
			if (owner == null)
				continue;
			// All four constants are handled, so no default branch is needed.
			switch (zPosAction)
			{
				case TOP:
					owner.zPosTopObject(o);
					break;
				case UP:
					owner.zPosUpObject(o);
					break;
				case DOWN:
					owner.zPosDownObject(o);
					break;
				case BOTTOM:
					owner.zPosBottomObject(o);
					break;
			}
		}
		// Repaint and data change fire once after the loop, even when every object was skipped.
		callback.requestRepaint();
		callback.fireDataChanged();
	}
}
