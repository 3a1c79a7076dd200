package com.zennenia.tc.plan.objects;

/**
 * The listener interface for receiving planDataHolder events.
 */
public interface PlanDataHolderListener
{
	
	/**
	 * On plan selection changed.
	 */
	void onPlanSelectionChanged();
	
	/**
	 * On plan data possibly changed.
	 */
	void onPlanDataPossiblyChanged();
	
	/**
	 * On plan floor list data changed.
	 */
	void onPlanFloorListDataChanged();
}
