/*
 * Sets a device mode, the MngState given at construction, on the access points among the selected
 * plan objects. It then writes a user-log entry for each affected point. Points are split into two
 * ApMask bitmaps. A point goes to the SALTO mask when the SALTO_SHIP_ENABLED global is 1 and its
 * link type is SALTO_ONLINE_DOOR; any other point goes to the regular mask. Each non-empty mask is
 * sent as its own asynchronous server message. Label and icon follow the mode, and two actions are
 * equal when their modes match.
 */
package com.zennenia.tc.plan.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.plan.objects.AccessPointPlanObject;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import javax.swing.Icon;

public class SetDevModePlanAction extends PlanAction
{
    /**
     * A null mode, or any mode other than the three handled below, gives a null icon and null menu
     * text.
     */
    private MngState mngState;

    private final static Icon lockIcon = Common.createImageIcon("icon-tab-hwtab-mode-lock.gif");
    private final static Icon unlockIcon = Common.createImageIcon("icon-tab-hwtab-mode-unlock.gif");
    private final static Icon normalIcon = Common.createImageIcon("icon-tab-hwtab-mode-normal.gif");

    public SetDevModePlanAction(MngState mngState)
    {
        this.mngState = mngState;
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

        if(mngState == MngState.NORMAL)
            return normalIcon;
        else if(mngState == MngState.LOCKED)
            return lockIcon;
        else if(mngState == MngState.UNLOCKED)
            return unlockIcon;
        else
            return null;
    }

    public String getMenuText()
    {
        if(mngState == MngState.NORMAL)
            return Common.getStr("HwTab.SetMode.Normal");
        else if(mngState == MngState.LOCKED)
            return Common.getStr("HwTab.SetMode.Locked");
        else if(mngState == MngState.UNLOCKED)
            return Common.getStr("HwTab.SetMode.Unlocked");
        else
            return null;
    }

    public void doAction(PlanObject[] objects, InputHandlerActions actions, PlanPopupMenu popupMenu)
    {
        // When this returns true, nothing is sent or logged.
        if (Server.get().showErrorIfNotConnected()) return;

        ApMask apMask = new ApMask();
        ApMask apMaskSaltoDoors = new ApMask();
        // The flags keep a message from being sent with an empty mask; objects that are not access
        // points are ignored.
        boolean isDoorMaskNotEmpty = false;
        boolean isSaltoDoorMaskNotEmpty = false;

        for(PlanObject o : objects)
        {
            if(o instanceof AccessPointPlanObject)
            {
                // The global is read for each access point and again before sending; a SALTO door
                // goes out on the SALTO message only when both reads give 1.
                if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 1  && Database.getDeviceLinkDataHolder().getLinkType(o.getApId()) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR)
                {
                    apMaskSaltoDoors.set(o.getApId());
                    isSaltoDoorMaskNotEmpty = true;

                }else
                {
                    apMask.set(o.getApId());
                    isDoorMaskNotEmpty = true;
                }
            }
        }

        try
        {
            if(Globals.get().getInt("SALTO_SHIP_ENABLED") == 1  && isSaltoDoorMaskNotEmpty)
            {
                // Message layout: async header, the mode code as an int, then the mask; the
                // regular message below uses the same layout with a different header.
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SALTO_SHIP_SET_DOOR_MODE);
                xMessage.putInt(mngState.getCode());
                apMaskSaltoDoors.write(xMessage);
                Server.get().sendAsync(xMessage);
            }

            if(isDoorMaskNotEmpty)
            {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETDEVMODEGROUP);
                xMessage.putInt(mngState.getCode());
                apMask.write(xMessage);
                Server.get().sendAsync(xMessage);
            }

        }
        catch(Exception xE)
        {
            // If the SALTO send throws, the regular send is skipped; either way the logging below
            // still runs.
            Common.fatalErrorNoOwner("exception in onSetDevModeClick: " + xE.toString());
        }

        String sUserLogText = Common.getStr("UserLog.hwtab.setDevMode", mngState.toString());
        // Scans ids 1 to 65535 across both masks, so each access point that was set is logged
        // once, whether or not the send succeeded.
        for(int i = 1; i <= 65535; i++)
        {
            if(apMask.get(i) || apMaskSaltoDoors.get(i))
            {
                UserLog.logAp(i, sUserLogText);
            }
        }
    }

    @Override
    public int hashCode()
    {
        // The constant hash stays consistent with equals, which compares only the mode.
        return 0;
    }

    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;

        if(!(obj instanceof SetDevModePlanAction))
            return false;

        final SetDevModePlanAction objImpl = (SetDevModePlanAction) obj;

        return objImpl.mngState == mngState;
    }
}
