package com.zennenia.tc.param.ind.models;

import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Model wrapper for the data of the list of Indicator Actions.
 * Manages addition, deletion and copy of the actions on the data.
 */
public class ActionsListModel extends AbstractListModel<IndicationAction>
		implements Repository.OnDataChangeListener {

	// list of OSDP actions on the indications context
    private final List<IndicationAction> mCachedActions = new ArrayList<>();
    // if the data on the indication context has changed
    private boolean mDataChanged = true;

    /**
     * Constructor of the class.
     */
    public ActionsListModel() {
        // Registered for all action changes, including non-OSDP ones, so any change marks this
        // filtered cache dirty.
        IndContext.addActionsDataListener(this);
    }

    @Override
    public int getSize() {
    	if (mDataChanged)
			updateCachedActions();

        return mCachedActions.size();
    }

    @Override
    public IndicationAction getElementAt(int index) {
    	if (mDataChanged)
			updateCachedActions();

        return mCachedActions.get(index);
    }

    /**
     * Adds a new action on the repository data.
     *
     * @return the position the new entity has on the context action list
     */
    public int addAction() {
        // The new action is assumed to be last among the OSDP-filtered visible actions; the
        // returned index is the cache's last position. If the context does not notify
        // synchronously, the cache stays stale and the index refers to the old last item.
        IndContext.createOSDPAction();

        if (mDataChanged)
			updateCachedActions();

        // With an empty filtered list this is -1, and the interval event gets -1 bounds.
        int index = mCachedActions.size() - 1;
        fireIntervalAdded(this, index, index);

        return index;
    }

    /**
     * Copies action {@code position} on the data.
     *
     * @param position the position of the action on the list of M-OSDP actions
     *                 (Out of the full list of actions)
     * @return the position the new entity has on the context action list
     */
    public int copyAction(int position) {
		if (mDataChanged)
			updateCachedActions();

    	// Resolves the position against the filtered OSDP list, not the full action list, so
    	// callers must pass a position from this model.
    	IndicationAction actionRef = mCachedActions.get(position);
    	
    	// copy data on global repos
    	IndContext.copyAction(actionRef);
    	// Relies on copyAction having notified this listener so the cache includes the copy before
    	// the last index is taken.
    	if (mDataChanged)
			updateCachedActions();

    	int index = mCachedActions.size() - 1;
        fireIntervalAdded(this, index, index);

        return index;
    }

    /**
     * Removes the action at {@code position} on this list.
     *
	 * @param position the position of the action on the list of M-OSDP actions
     *                 (Out of the full list of actions)
     */
    public void remove(int position) {
		if (mDataChanged)
			updateCachedActions();

        IndicationAction actionRef = mCachedActions.get(position);
        
    	// remove data from global repos
    	IndContext.removeAction(actionRef);

        // The cached list is not edited here; it is refreshed on the next read once the context
        // notifies.
        fireIntervalRemoved(this, position, position);
    }
    
    /**
     * Method that validates the current actions shown on the model
     * against the actions registered on the indications context.
     * The validation removed the ones that have been deleted from the context or
     * added the ones that are newly placed on the context.
     * Leaves only the M-OSDPs on the cached fields to not mix items from the other
     * indication tabs, that are already managed by their own list models.
     */
    private void updateCachedActions() {
    	// Rebuilt in full each time rather than diffed; only OSDP-typed visible actions are kept.
    	mCachedActions.clear();
    	mCachedActions.addAll(
    			IndContext.getVisibleActions().stream()
    			.filter((ac) -> ac.getType() == IndicationAction.ActionType.OSDP)
				.toList());

    	mDataChanged = false;
    }

    /**
     * Listener that handles when the data on the indications context has changed.
     * Marks the cached list as outdated and notifies that the whole content has
     * changed.
     */
    @Override
	public void onDataChanged() {
    	// Only marks the cache stale; the refresh happens on the next getSize or getElementAt.
    	mDataChanged = true;

    	// set the indicator to ensure the contents of the panel are updated after
    	// any data change, so notify that the whole content has changed.
    	fireContentsChanged(this, -1, -1);
	}

}
