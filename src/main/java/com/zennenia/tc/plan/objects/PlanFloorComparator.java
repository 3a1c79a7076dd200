package com.zennenia.tc.plan.objects;

import java.util.Comparator;

/**
 * Order of the floors in PlanDataHolder: by their order index, then by id.
 */
public class PlanFloorComparator implements Comparator<PlanFloor>
{
	@Override
	public int compare(PlanFloor f1, PlanFloor f2)
	{
		int r = Integer.compare(f1.getOrderIdx(), f2.getOrderIdx());
		// Ties on order index fall back to the id, so two floors compare equal only when both
		// values match.
		if (r == 0)
			r = Integer.compare(f1.getId(), f2.getId());
		return r;
	}
}
