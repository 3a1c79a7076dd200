package com.zennenia.tc.plan.objects;

import java.util.Comparator;

/**
 * Order of the objects in PlanDataHolder: by floor id, then by z-position (lowest first, so later
 * objects are painted on top). Objects with equal positions keep their order (the holder's sort is
 * stable), which the one-step z-order moves rely on.
 */
public class PlanObjectComparator implements Comparator<PlanObject>
{
	@Override
	public int compare(PlanObject o1, PlanObject o2)
	{
		// Floor id decides first, so each floor's objects sort together whatever their
		// z-positions.
		int r = Integer.compare(o1.getFloorId(), o2.getFloorId());
		if (r == 0)
			r = Integer.compare(o1.getZPos(), o2.getZPos());
		return r;
	}
}
