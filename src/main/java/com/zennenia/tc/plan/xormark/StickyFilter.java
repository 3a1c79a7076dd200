package com.zennenia.tc.plan.xormark;

import com.zennenia.tc.plan.objects.PlanObjectTools;

/**
 * Holds the position at a start point until the pointer leaves its vicinity, which filters out
 * small jitter at the start of a drag.
 */
public class StickyFilter
{
	private int x0;
	private int y0;
	private int x;
	private int y;
	private boolean isUnlocked;
	
	public StickyFilter(int x0, int y0)
	{
		this.x0 = x0;
		this.y0 = y0;
		this.x = x0;
		this.y = y0;
		this.isUnlocked = false;
	}
	
	// Position stays at the start point until the pointer has left its vicinity once.
	public void move(int x, int y)
	{
		if (!isUnlocked){
			// Once unlocked it stays unlocked, even if the pointer comes back near the start
			// point.
			isUnlocked = !PlanObjectTools.isPointNearPx(x0,y0,x,y);
		}
		if (isUnlocked)
		{
			this.x = x;
			this.y = y;
		}
	}
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public boolean isUnlocked()
	{
		return isUnlocked;
	}
}
