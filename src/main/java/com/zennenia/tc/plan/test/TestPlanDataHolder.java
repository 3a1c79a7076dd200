package com.zennenia.tc.plan.test;

import com.zennenia.tc.plan.objects.PlanDataHolder;

/**
 * Plan data for the developer test panels: a holder without database access, filled once with the
 * holder's own test data (floor 1).
 */
public class TestPlanDataHolder
{
	private static PlanDataHolder data = null;

	/**
	 * Synchronized, so concurrent first calls create and fill only one holder.
	 */
	public static synchronized PlanDataHolder getData()
	{
		if (data == null)
		{
			data = new PlanDataHolder(null, null, null);
			data.fillWithTestData();
		}
		return data;
	}
}
