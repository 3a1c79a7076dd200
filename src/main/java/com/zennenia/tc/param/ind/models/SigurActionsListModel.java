package com.zennenia.tc.param.ind.models;

import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Model wrapper for the data of the list of Sigur Actions.
 * Manages addition, deletion and copy of the actions on the data.
 */
public class SigurActionsListModel extends AbstractListModel<IndicationAction>
		implements Repository.OnDataChangeListener{

	// list of SIGUR actions on the indications context
	private final List<IndicationAction> mCachedActions = new ArrayList<>();
	// if the data on the indication context has changed
	private boolean mDataChanged = true;

	/**
	 * Constructor of the class.
	 */
	public SigurActionsListModel() {
		// Listens to all action changes, not just Sigur ones, so any change marks this cache
		// dirty.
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
		// The new action is taken to be last in the visible Sigur list once the cache refreshes.
		IndContext.createSigurAction();

		if (mDataChanged)
			updateCachedActions();

		int index = mCachedActions.size() - 1;
		fireIntervalAdded(this, index, index);

		return index;
	}

	/**
	 * Copies action {@code position} on the data.
	 *
	 * @param position the position of the action on the list
	 * @return the position the new entity has on the context action list
	 */
	public int copyAction(int position) {
		if (mDataChanged)
			updateCachedActions();

		IndicationAction actionRef = mCachedActions.get(position);
		
		// copy data on global repos
		IndContext.copyAction(actionRef);
		// The copy's index is taken after the refresh; if no notification arrived, it is the old
		// last index.
		if (mDataChanged)
			updateCachedActions();

		int index = mCachedActions.size() - 1;
		fireIntervalAdded(this, index, index);

		return index;
	}

	/**
	 * Removes the action at {@code position} on this list.
	 *
	 * @param position the position of the action on the list
	 */
	public void remove(int position) {
		if (mDataChanged)
			updateCachedActions();

		IndicationAction actionRef = mCachedActions.get(position);
		
		// remove data from global repos
		IndContext.removeAction(actionRef);
		// Removes from the cache right away, so the index matches the fired removal even before
		// the context notifies.
		mCachedActions.remove(actionRef);

		fireIntervalRemoved(this, position, position);
	}

	/**
	 * Method that validates the current actions shown on the model
	 * against the actions registered on the indications context.
	 * The validation removed the ones that have been deleted from the context or
	 * added the ones that are newly placed on the context.
	 * Leaves only the SIGUR actions on the cached fields to not mix items from the
	 * other indication tabs, that are already managed by their own list models.
	 */
	private void updateCachedActions() {
		mCachedActions.clear();
		mCachedActions.addAll(IndContext.getVisibleSigurActions());
		mDataChanged = false;
	}

	/**
	 * Listener that handles when the data on the indications context has changed.
	 * Marks the cached list as outdated and notifies that the whole content has
	 * changed.
	 */
	@Override
	public void onDataChanged() {
		mDataChanged = true;

		// set the indicator to ensure the contents of the panel are updated after
		// any data change, so notify that the whole content has changed.
		fireContentsChanged(this, -1, -1);
	}

}
