/*
 * Grants a one-time pass through the access point given by id at construction. The PassType
 * chooses the direction and whether the pass is anonymous. Anonymous types call
 * AllowSinglePass.execute at once with person id 0. ENTRY and EXIT first open a
 * PersonalSelectionFrame3 for the user to pick one person, and only a confirmed choice is passed
 * on. Dialog owners come from the Swing ancestors of the popup menu's invoker, with the main
 * window as fallback. Icon and label follow the pass type, and this class defines no equals or
 * hashCode of its own.
 */
package com.zennenia.tc.plan.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.monitoringV3.MonitoringTabV3SecondaryDialog;
import com.zennenia.tc.personal.PersonalSelectionFrame3;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.AllowSinglePass;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class SinglePassPlanAction extends PlanAction
{
    /**
     * Each constant's toString gives a localized name from the PassType.* keys; the menu text
     * below uses separate SetPassType.* keys.
     */
    public static enum PassType
    {
        ANONYMOUS_ENTRY{public String toString(){ return Common.getStr("PassType.AnonymousEntry");}},
        ANONYMOUS_EXIT{public String toString(){ return Common.getStr("PassType.AnonymousExit");}},
        ENTRY{public String toString(){ return Common.getStr("PassType.Entry");}},
        EXIT{public String toString(){ return Common.getStr("PassType.Exit");}};
    }

    private PassType passType;
    /**
     * Every pass from this action targets this access point; the plan objects passed to doAction
     * are not used.
     */
    private int apID;

    private final static Icon anonimousEntryIcon = Common.createImageIcon("plan-anonymous-in.gif");
    private final static Icon anonimousExitIcon = Common.createImageIcon("plan-anonymous-out.gif");
    private final static Icon entryIcon = Common.createImageIcon("plan-ap-in.gif");
    private final static Icon exitIcon = Common.createImageIcon("plan-ap-out.gif");

    public SinglePassPlanAction(PassType passType, int apID)
    {
        this.passType = passType;
        this.apID = apID;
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

    /**
     * A null passType gives no icon; getMenuText likewise returns null for it.
     */
    public Icon getMenuIcon()
    {
        if (passType == PassType.ANONYMOUS_ENTRY)
        {
            return anonimousEntryIcon;
        }
        else if (passType == PassType.ANONYMOUS_EXIT)
        {
            return anonimousExitIcon;
        }
        else if (passType == PassType.ENTRY)
        {
            return entryIcon;
        }
        else if (passType == PassType.EXIT)
        {
            return exitIcon;
        }

        return null;
    }

    public String getMenuText()
    {
        if (passType == PassType.ANONYMOUS_ENTRY)
        {
            return Common.getStr("SetPassType.AnonymousEntry");
        }
        else if (passType == PassType.ANONYMOUS_EXIT)
        {
            return Common.getStr("SetPassType.AnonymousExit");
        }
        else if (passType == PassType.ENTRY)
        {
            return Common.getStr("SetPassType.Entry");
        }
        else if (passType == PassType.EXIT)
        {
            return Common.getStr("SetPassType.Exit");
        }

        return null;
    }

    public void doAction(PlanObject[] objects, InputHandlerActions actions, PlanPopupMenu popupMenu)
    {
        // Returns silently when disconnected; no error is shown here.
        if(!Server.get().isConnected())
            return;
        //если нажатие на выбор из меню отслеживалось в диалоге, то берем этот диалог как owner.
        //Иначе MainWindow.get()
        Component xOwner = SwingUtilities.getAncestorOfClass(Component.class, popupMenu.getInvoker());
        if (xOwner == null) xOwner = MainWindow.get();

        if (passType == PassType.ANONYMOUS_ENTRY || passType == PassType.ANONYMOUS_EXIT)
        {
            // Anonymous entry maps to IN and anonymous exit to OUT; the ENTRY/EXIT branch below
            // uses the same mapping.
            LogEventDispatcher.Direction2 dir = passType == PassType.ANONYMOUS_ENTRY ? LogEventDispatcher.Direction2.IN : LogEventDispatcher.Direction2.OUT;
            //  если выбрано "Анонимный вход" или "Анонимный выход", значит pID == 0
            AllowSinglePass.execute(xOwner, apID, 0, dir);
        }
        else if (passType == PassType.ENTRY || passType == PassType.EXIT)
        {
            LogEventDispatcher.Direction2 dir = passType == PassType.ENTRY ? LogEventDispatcher.Direction2.IN : LogEventDispatcher.Direction2.OUT;
            // Only a MonitoringTabV3SecondaryDialog ancestor becomes the selector's owner;
            // otherwise the main window owns it, even when xOwner is some other component.
            MonitoringTabV3SecondaryDialog xOwnerDialog = (MonitoringTabV3SecondaryDialog) SwingUtilities.getAncestorOfClass(MonitoringTabV3SecondaryDialog.class, popupMenu.getInvoker());
            PersonalSelectionFrame3 d;
            if (xOwnerDialog != null)
            {
                d = new PersonalSelectionFrame3(xOwnerDialog);
                d.setRemoveRemoteObjects(false);
            }
            else
            {
                d = new PersonalSelectionFrame3(MainWindow.get());
                d.setRemoveRemoteObjects(false);
            }
            // Both branches above set the same options and differ only in owner.
            d.setAllowDeps(false);

            // A false result skips the pass; when it is true, getSingleResult supplies the chosen
            // person in place of the anonymous 0.
            if (d.execute())
            {
                AllowSinglePass.execute(xOwner, apID, d.getSingleResult(), dir);
            }
        }
    }
}
