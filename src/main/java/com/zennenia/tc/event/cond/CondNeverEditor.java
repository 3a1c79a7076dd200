/*
 * Editor for the NEVER condition, sized to zero so that it takes up no room.
 */
package com.zennenia.tc.event.cond;

public class CondNeverEditor extends CondEditor<CondNever>
{
	public CondNeverEditor()
	{
		setSize(0,0);
	}
	
	public void setData(Object xData)
	{
		super.setData(xData);
	}
}
