/*
 * Plain record of one action on an order: its number, inventory number, status, employee id and
 * time. Unset values stay -1, null or 0, and toString prints every field after an "Action:" header
 * line.
 */
package com.zennenia.tc.misc.galsorders;

import java.util.Date;

public class Action
{
	public int     number     = -1;
	public String  invNumber  = null;
	public Order.Status    status     = null;
	public int		empId		= 0;
	public Date    actionTime = null;

	@Override
	public String toString()
	{
		StringBuilder xBuilder = new StringBuilder(100);
		xBuilder.append("Action: \n");
		xBuilder.append("number: "    ); xBuilder.append(number);
		xBuilder.append(" invNumber: "); xBuilder.append(invNumber);
		xBuilder.append(" status: "); xBuilder.append(status);
		xBuilder.append(" empId: "); xBuilder.append(empId);
		xBuilder.append(" actionTime: "); xBuilder.append(actionTime);
		return xBuilder.toString();
	}
}
