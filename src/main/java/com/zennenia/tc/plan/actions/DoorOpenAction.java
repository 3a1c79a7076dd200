/*
 * Sends a door-open command for the selected access points while the server link is up. doAction
 * sorts each access-point object by the device link type of its access-point id into one of three
 * masks: Salto online, Aperio hub and SV. It skips other link types and other objects. Each mask
 * that received at least one id is written after a mode int into its own asynchronous server
 * message, so one click may send up to three messages.
 */
package com.zennenia.tc.plan.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.plan.objects.AccessPointPlanObject;
import com.zennenia.tc.plan.objects.InputHandlerActions;
import com.zennenia.tc.plan.objects.PlanObject;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import javax.swing.Icon;

public class DoorOpenAction extends PlanAction
{
	public DoorOpenAction()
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
		// A new icon is created on each call rather than kept in a shared field.
		return Common.createImageIcon("plan-ap-in.gif");
	}

	public String getMenuText()
	{
		return Common.getStr("HwTab.AllowSinglePass");
	}

	public void doAction(PlanObject[] objects, InputHandlerActions callback, PlanPopupMenu xPopupMenu)
	{
		// With no connection the action returns at once and reports nothing.
		if(!Server.get().isConnected())return;
		ApMask apMaskSaltoDoors = new ApMask();
		ApMask apMaskAperioDoors = new ApMask();
		ApMask apMaskSVDoors = new ApMask();
		// These flags record whether a mask got any id, so an empty mask sends no message.
		boolean isSaltoMaskEmpty = true, isAperioMaskEmpty = true, isSVMaskEmpty = true;
		for( PlanObject o : objects )
		{
			if( o instanceof AccessPointPlanObject )
			{
				// The link type is looked up for each object; an id with any other link type sets
				// no mask.
				DeviceLinkDataHolder.LinkType eLinkType = Database.getDeviceLinkDataHolder().getLinkType(o.getApId());
				if( (eLinkType == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR ))
				{
					apMaskSaltoDoors.set( o.getApId() );
					isSaltoMaskEmpty = false;
				}
				else if(eLinkType == DeviceLinkDataHolder.LinkType.APERIOHUB)
				{
					apMaskAperioDoors.set(o.getApId());
					isAperioMaskEmpty = false;
				}
				else if(eLinkType == DeviceLinkDataHolder.LinkType.SV)
				{
					apMaskSVDoors.set(o.getApId());
					isSVMaskEmpty = false;
				}
			}
		}
		
		// A failure while building or sending this message is reported through fatalErrorNoOwner
		// and does not stop the Aperio and SV messages that follow.
		if( !isSaltoMaskEmpty  )
		{
			try
			{
				Message xMessage = new Message();
				xMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_SALTO_SHIP_SET_DOOR_MODE );
				int nMode = 4; //open
				xMessage.putInt( nMode );
				apMaskSaltoDoors.write( xMessage );
				Server.get().sendAsync( xMessage );
			}
			catch( Exception xE )
			{
				Common.fatalErrorNoOwner( "exception in onSetDevModeClick: " + xE.toString() );
			}
		}
		if( !isAperioMaskEmpty  )
		{
			try
			{
				Message xMessage = new Message();
				xMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_APERIO_DOOR_COMMAND );
				int nMode = 4; //open
				xMessage.putInt( nMode );
				apMaskAperioDoors.write( xMessage );
				Server.get().sendAsync( xMessage );
			}
			catch( Exception xE )
			{
				Common.fatalErrorNoOwner( "exception in onSetDevModeClick: " + xE.toString() );
			}
		}
		if( !isSVMaskEmpty  )
		{
			try
			{
				Message xMessage = new Message();
				xMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_SV_DOOR_COMMAND );
				int nMode = 4; //open
				xMessage.putInt( nMode );
				apMaskSVDoors.write( xMessage );
				Server.get().sendAsync( xMessage );
			}
			catch( Exception xE )
			{
				Common.fatalErrorNoOwner( "exception in onSetDevModeClick: " + xE.toString() );
			}
		}
	}
	
	public int hashCode()
	{
		return 0;
	}

}
