package com.zennenia.tc.plan.actions;

import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;

import javax.swing.Icon;

/**
 * A command offered for plan objects: in the object's popup menu and, where the object wants it,
 * on a toolbar. doAction gets the objects the command applies to and reports what it changed
 * through the callback.
 */
public abstract class PlanAction
{
	public abstract boolean addOnToolbar();

	public abstract boolean addInMenu();

	public abstract Icon getToolbarIcon();

	public abstract String getToolbarHint();

	public abstract Icon getMenuIcon();

	public abstract String getMenuText();

	/**
	 * objects may hold types an action does not handle; the actions here skip those rather than
	 * fail.
	 */
	public abstract void doAction(PlanObject[] objects, InputHandlerActions callback, PlanPopupMenu popupMenu);
}
