package com.zennenia.tc.plan.objects;

/**
 * The class represents a main entity of plan module, tracking its persist state.
 */
public class PlanEntity
{
	public enum PersistState
	{
		/**
		 * NEW stays NEW on modification, so an object never saved is still treated as new.
		 */
		INSYNC, NEW, MODIFIED
	};
	
	private PersistState persistState = PersistState.NEW;

	protected PlanEntity()
	{
	}
	
	protected PlanDataHolder owner = null;
	
	/**
	 * Gets the owner.
	 *
	 * @return owner PlanDataHolder object
	 */
	public PlanDataHolder getOwner()
	{
		return owner;
	}

	/**
	 * Sets the owner.
	 *
	 * @param value the new owner
	 */
	public void setOwner(PlanDataHolder value)
	{
		this.owner = value;
	}
	
	/**
	 * Gets the persist state.
	 *
	 * @return the persist state
	 */
	public PersistState getPersistState()
	{
		return persistState;
	}
	
	/**
	 * Persist notify in sync.
	 */
	public void persistNotifyInSync()
	{
		// Called once stored data matches the object; any later change moves it to MODIFIED.
		persistState = PersistState.INSYNC;
	}
	
	/**
	 * Persist notify modified.
	 */
	public void persistNotifyModified()
	{
		if(persistState == PersistState.INSYNC)
			persistState = PersistState.MODIFIED;
		else if(persistState == PersistState.NEW)
			// Remains
			;
		else if(persistState == PersistState.MODIFIED)
			// Remains
			;
		
		// The owner is notified on every modification, whatever the state was before.
		if(owner!=null)
			owner.fireDataPossiblyChanged();
	}
}
