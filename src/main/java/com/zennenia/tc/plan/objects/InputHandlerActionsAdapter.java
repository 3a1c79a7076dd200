/*
 * Records the requests plan objects make while one input event is handled, so the caller can read
 * and apply them afterwards. Each action only sets a flag or appends to a list, and there is no
 * reset, so requests accumulate for the life of the instance.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.xormark.XorMark;

import java.util.Vector;

/**
 * Collects the actions requested while handling user input on plan objects.
 */
public class InputHandlerActionsAdapter implements InputHandlerActions
{
	private boolean bRepaintRequested = false;
	/**
	 * -1 stands for no floor switch requested.
	 */
	private int targetFloor = -1;
	private Vector<XorMark> xorMarks = new Vector<XorMark>(1);
	private Vector<PlanObject> objectsToDelete = new Vector<PlanObject>(1);
	private Vector<PlanObject> objectsToAdd = new Vector<PlanObject>(1);
	private boolean bDataChanged = false;

	@Override
	public void requestRepaint()
	{
		this.bRepaintRequested = true;
	}

	@Override
	public void requestFloorSwitch(int floorId)
	{
		this.targetFloor = floorId;
	}

	@Override
	public void addXorMark(XorMark xorMark)
	{
		// Marks are kept in request order and duplicates are kept.
		this.xorMarks.add(xorMark);
	}

	@Override
	public void deleteObject(PlanObject object)
	{
		this.objectsToDelete.add(object);
	}

	@Override
	public void addObject(PlanObject object)
	{
		this.objectsToAdd.add(object);
	}

	@Override
	public void fireDataChanged()
	{
		bDataChanged = true;
	}

	public boolean isRepaintRequested()
	{
		return bRepaintRequested;
	}

	public boolean isFloorChangeRequested()
	{
		// Only a positive id counts as a request; zero or a negative id reads as none.
		return targetFloor>0;
	}

	public int getTargetFloor()
	{
		return targetFloor;
	}

	public Vector<XorMark> getXorMarks()
	{
		// Returns the live vector, so the caller sees later additions and its own changes affect
		// this adapter.
		return xorMarks;
	}

	public Vector<PlanObject> getObjectsToDelete()
	{
		return objectsToDelete;
	}
	
	public Vector<PlanObject> getObjectsToAdd()
	{
		return objectsToAdd;
	}
	
	public boolean isDataChanged()
	{
		return bDataChanged;
	}
}
