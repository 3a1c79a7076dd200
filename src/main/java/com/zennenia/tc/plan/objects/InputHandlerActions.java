package com.zennenia.tc.plan.objects;

import com.zennenia.tc.plan.xormark.XorMark;

/**
 * Actions requested while handling user input on plan objects.
 */
public interface InputHandlerActions
{
	/**
	 * Request repaint.
	 */
	void requestRepaint();

	/**
	 * Request floor switch.
	 *
	 * @param floorId the floor id
	 */
	void requestFloorSwitch(int floorId);

	/**
	 * Adds the xor mark.
	 *
	 * @param xorMark the xor mark object
	 */
	void addXorMark(XorMark xorMark);
	
	/**
	 * Delete object.
	 *
	 * @param object the object
	 */
	void deleteObject(PlanObject object);
	
	/**
	 * Adds the object.
	 *
	 * @param object the object
	 */
	void addObject(PlanObject object);
	
	/**
	 * Fire data changed.
	 */
	void fireDataChanged();
}
