package com.zennenia.tc.plan.objects;

/**
 * Callback run for each object of a floor by PlanDataHolder.doForAllObjectOnTheFloor.
 */
public interface PlanObjectConsumer
{
	/**
	 * Called once for each object on the floor being walked.
	 */
	void onPlanObject(PlanObject planObject);
}
