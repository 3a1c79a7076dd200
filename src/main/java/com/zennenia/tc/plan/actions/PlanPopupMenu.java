/*
 * Shows a popup menu for plan objects and runs the chosen command on the objects it was built for.
 * The menu lists the caller's actions first, then, optionally, the standard delete and z-order
 * commands. Menu items and actions are kept in two parallel vectors with matching indexes, which
 * is how a click is mapped back to its action. After the action runs, the menu carries out what
 * the action requested through an InputHandlerActionsAdapter. These requests are, in order:
 * repaint, deletion through each object's owner, and a data-change notice. A selection check on
 * the data holder always follows.
 */
package com.zennenia.tc.plan.actions;

import com.zennenia.tc.plan.objects.InputHandlerActionsAdapter;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PlanPopupMenu extends JPopupMenu implements ActionListener
{
    /**
     * Set at construction; every action chosen from this menu receives this same array.
     */
    private PlanObject[] objects;
    /**
     * Index i here pairs with index i in actions; each add step appends to both together.
     */
    private Vector<JMenuItem> menuItems = new Vector<JMenuItem>();
    private Vector<PlanAction> actions = new Vector<PlanAction>();
    RenderingContext rc;

    public PlanPopupMenu(boolean allowStandardObjCommands, PlanAction[] actions, PlanObject[] objects, RenderingContext rc)
    {
    	this.rc=rc;
        this.objects = objects;
        //добавляем кастомные команды
        if (actions != null)
        {
            for (PlanAction a : actions)
            {
                JMenuItem menuItem = new JMenuItem(a.getMenuText(), a.getMenuIcon());
                menuItem.addActionListener(this);
                this.add(menuItem);
                this.menuItems.add(menuItem);
                this.actions.add(a);
            }
        }

        // A separator appears only when both groups are present, so no line stands alone at the
        // top or bottom.
        if (actions != null && actions.length > 0 && allowStandardObjCommands)
        {
            addSeparator();
        }

        //добавляем стандартные команды
        if (allowStandardObjCommands)
        {
            // Standard items are text-only; unlike the custom actions, they are built without an
            // icon.
            PlanAction action = new DeleteObjectsPlanAction();
            JMenuItem menuItem = new JMenuItem(action.getMenuText());
            menuItem.addActionListener(this);
            this.add(menuItem);
            this.menuItems.add(menuItem);
            this.actions.add(action);

            action = new ZPosObjectsPlanAction(ZPosObjectsPlanAction.ZPosAction.TOP);
            menuItem = new JMenuItem(action.getMenuText());
            menuItem.addActionListener(this);
            this.add(menuItem);
            this.menuItems.add(menuItem);
            this.actions.add(action);

            action = new ZPosObjectsPlanAction(ZPosObjectsPlanAction.ZPosAction.UP);
            menuItem = new JMenuItem(action.getMenuText());
            menuItem.addActionListener(this);
            this.add(menuItem);
            this.menuItems.add(menuItem);
            this.actions.add(action);

            action = new ZPosObjectsPlanAction(ZPosObjectsPlanAction.ZPosAction.DOWN);
            menuItem = new JMenuItem(action.getMenuText());
            menuItem.addActionListener(this);
            this.add(menuItem);
            this.menuItems.add(menuItem);
            this.actions.add(action);

            action = new ZPosObjectsPlanAction(ZPosObjectsPlanAction.ZPosAction.BOTTOM);
            menuItem = new JMenuItem(action.getMenuText());
            menuItem.addActionListener(this);
            this.add(menuItem);
            this.menuItems.add(menuItem);
            this.actions.add(action);
        }
    }

    /**
     * A new adapter collects the action's requests, so the follow-up work below runs once, after
     * doAction returns.
     */
    public void actionPerformed(ActionEvent e)
    {
        InputHandlerActionsAdapter actionsAdapter = new InputHandlerActionsAdapter();
        for (int i = 0; i < this.menuItems.size(); i++)
        {
            // Matches by identity against the event source; each item is a distinct object, so at
            // most one action runs per click.
            if (this.menuItems.get(i) == e.getSource())
            {
                this.actions.get(i).doAction(this.objects, actionsAdapter, this);
            }
        }
        if(actionsAdapter.isRepaintRequested())
        	this.rc.getPlanRenderPanel().repaint();
        Vector<PlanObject> objectsToDelete = actionsAdapter.getObjectsToDelete();
        if(objectsToDelete != null)
        {
        	// Deletions are applied here, after doAction, through each object's owner rather than
        	// by the action.
        	for(PlanObject o : objectsToDelete)
        		o.getOwner().deleteObject(o);
        }
        if(actionsAdapter.isDataChanged())
        	this.rc.getDataHolder().fireDataPossiblyChanged();        
        // Runs after every click, even when nothing was changed or deleted.
        this.rc.getDataHolder().checkSelection();
    }
}
