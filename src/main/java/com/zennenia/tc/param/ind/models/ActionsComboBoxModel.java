package com.zennenia.tc.param.ind.models;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.utils.DummyAction;
import com.zennenia.tc.param.ind.utils.IndicationEvent;

import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Model that represents the items on the ComboBox of the events table.
 * Takes care of representing the currently asigned Action for the associated
 * IndicationProfile and event, as well as holding a new action if selected.
 */
public class ActionsComboBoxModel extends AbstractListModel<IndicationAction>
		implements ComboBoxModel<IndicationAction> {

	/**
	 * Dummy actions to represent if no action is selected on the combo box, or
	 * if the "button" to edit the actions is selected.
	 */
	public static final IndicationAction ACTION_NONE = new DummyAction(Common.getStr("IndEditTab.ActionsTab.DummyNone")), //$NON-NLS-1$
			ACTION_EDIT = new DummyAction(Common.getStr("IndEditTab.ActionsTab.DummyAdd")); //$NON-NLS-1$

	/**
	 * Held only to require a non-null context at construction; every lookup here goes through the
	 * static IndContext methods.
	 */
	private final IndContext mContext;
	// actual event that represents this combobox
	private final IndicationEvent mEvent;
	// current selected profile
	private IndicationProfile mProfile;

	// actions shown on this instance of the combobox
	private final Vector<IndicationAction> mCachedActions;
	/*
	 * current action selected on the combobox, useful to not retrieve the action
	 * on each respective getter
	 */
	private IndicationAction mSelectedAction;
	// if the data has changed and the actions should be checked for validity
	private boolean mDataChanged;

	/**
	 * Constructor of the class.
	 *
	 * @param context reference of the indications context to access the state of
	 *                the indications
	 * @param event   the event that represents this combobox
	 */
	public ActionsComboBoxModel(IndContext context, IndicationEvent event) {
		// add listeners for data updates
		mContext = Objects.requireNonNull(context);
		// Listeners are registered before the final fields below are set; a callback fired during
		// registration would see a null event and an empty cache.
		IndContext.addActionsDataListener(mActionsDataChangeListener);
		IndContext.addBindingsDataListener(mBindingsDataChangeListener);

		// set state to null, if data after is loaded this corrects with the first data change
		mProfile = null;

		// A null event fails here, after both listeners are already registered with the context.
		mEvent = Objects.requireNonNull(event);
		mCachedActions = new Vector<>();
		mSelectedAction = ACTION_NONE;
		// Starts dirty so the first getSize or getElementAt builds the cache, which stays empty
		// until a profile is set.
		mDataChanged = true;
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// if the selected action is the same, or is null and alredy is the ACTION_NONE, there is nothing to change
		// to avoid over comparing we control that case with just an "equals"
		if (!mSelectedAction.equals(anItem)) {
			// reference is different
			if (anItem == null) {
				// anItem null, then if mSelectedAction doesnt reference the ACTION_NONE then reference it
				if (!mSelectedAction.equals(ACTION_NONE))
					mSelectedAction = ACTION_NONE;

			} else if (anItem instanceof IndicationAction && mCachedActions.contains(anItem)) {
				// anItem is an action and is part of the actions shown on this combobox model
				mSelectedAction = (IndicationAction) anItem;

			} else {
				// anItem != null, not valid action
				mSelectedAction = ACTION_NONE;
			}
		}

		// Fires even when the selection did not change, so the view repaints on every set call.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return mSelectedAction;
	}

	@Override
	public int getSize() {
		// Rebuilds lazily; the listeners only set the flag, so the list is recomputed on the next
		// read.
		if (mDataChanged)
			updateCachedFields();

		return mCachedActions.size();
	}

	@Override
	public IndicationAction getElementAt(int index) {
		if (mDataChanged)
			updateCachedFields();

		return mCachedActions.get(index);
	}

	/**
	 * Sets the profile to {@code profile}. The combobox will pick the matched
	 * action for this profile if exists and update the selected item. If it does
	 * not exists then the selected item will be the null representation.
	 *
	 * @param profile the indication profile that represents the active bindings
	 */
	public void setProfile(IndicationProfile profile) {
		mProfile = profile;
		if (mProfile == null)
			return;

		// check if event binding to profile exists and if the action is still
		// valid for this event
		IndicationAction newAction = IndContext.getActionForEvent(mProfile, mEvent.getCode());
		// A continuous action is valid only for a continuous event; a non-continuous action fits
		// any event. A missing binding or a mismatch shows ACTION_NONE.
		if (newAction == null || !(mEvent.isContinuous() || !newAction.isContinuous()))
			mSelectedAction = ACTION_NONE;
		else
			mSelectedAction = newAction;

		fireContentsChanged(this, -1, -1);
	}

	/**
	 * Method that validates the current actions shown on the model
	 * against the actions registered on the indications context.
	 * The validation removed the ones that have been deleted from the context or
	 * added the ones that are newly placed on the context and the filtered the
	 * models depending if the event represented by this combobox is a
	 * continuous event or not.
	 */
	private void updateCachedFields() {
		// With no profile the dirty flag stays set and the cache keeps its old contents, possibly
		// empty.
		if (mProfile == null)
			return;

		List<IndicationAction> actions = IndContext.getVisibleActions();
		mCachedActions.clear();
		// Layout is always ACTION_NONE first, then the filtered actions, then ACTION_EDIT last, so
		// a view can treat index 0 and the final index as the special entries.
		mCachedActions.add(ACTION_NONE);
		if (mEvent.isContinuous())
			mCachedActions.addAll(actions);
		else
			for (IndicationAction action : actions)
				if (!action.isContinuous())
					mCachedActions.add(action);

		mCachedActions.add(ACTION_EDIT);
		mDataChanged = false;
	}

	/**
	 * Listener for changes on the actions on the indications context.
	 */
	private final Repository.OnDataChangeListener mActionsDataChangeListener = new Repository.OnDataChangeListener() {
		@Override
		public void onDataChanged() {
			mDataChanged = true;
			// Swaps the selection for the row's current version; null means the action no longer
			// exists, so it falls back to ACTION_NONE.
			IndicationAction action = IndContext.getUpdatedRow(mSelectedAction);
			mSelectedAction = action == null ? ACTION_NONE : action;

			// fire event to refresh the content of the combobox with the data if there
			// has been a change, if the action has been delete for example
			// or to set nothing as a result.
			fireContentsChanged(this, -1, -1);
		}

	};

	/**
	 * Listener for changes on the bindings on the indications context.
	 */
	private final Repository.OnDataChangeListener mBindingsDataChangeListener = new Repository.OnDataChangeListener() {

		@Override
		public void onDataChanged() {
			// Bindings are per profile, so without one there is nothing to look up.
			if (mProfile == null)
				return;

			// check if event binding to profile exists and if the action is still
			// valid for this event
			IndicationAction newAction = IndContext.getActionForEvent(mProfile, mEvent.getCode());
			// Same continuity rule as setProfile: continuous actions are rejected for
			// non-continuous events.
			if (newAction == null || !(mEvent.isContinuous() || !newAction.isContinuous()))
				mSelectedAction = ACTION_NONE;
			else
				mSelectedAction = newAction;

			// fire event to refresh the content of the combobox to show the new item
			// selected or nothing if the binding of this event is removed for this
			// profile
			fireContentsChanged(this, -1, -1);
		}

	};

}
