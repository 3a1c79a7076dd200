package com.zennenia.tc.param.ind.models;

import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;

import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Model that represents the items on the ComboBox of the actions tab.
 * Represents which type of sound is available when doing and asignation of a
 * sound within the menu.
 */
public class SoundTypesComboBoxModel extends AbstractListModel<IndicationActionSound.SndType>
		implements ComboBoxModel<IndicationActionSound.SndType>, Repository.OnDataChangeListener {

	/**
	 * Indications context.
	 */
	private final IndContext mContext;
	// selected sound type on the combobox
	private IndicationActionSound.SndType mSelectedItem;
	// current edited action.
	// Useful to upgrade data as updates on specific action.
	private IndicationAction mAction;

	// data is always the same
	private final IndicationActionSound.SndType[] data = {
			IndicationActionSound.SndType.NONE,
			IndicationActionSound.SndType.DISCRETE,
			IndicationActionSound.SndType.DIGITAL
	};

	/**
	 * The context is checked for null and stored but not read again; lookups use the static
	 * IndContext methods.
	 */
	public SoundTypesComboBoxModel(IndContext context) {
		mContext = Objects.requireNonNull(context);
		mSelectedItem = IndicationActionSound.SndType.NONE;
		mAction = null;
		IndContext.addActionsDataListener(this);
	}

	@Override
	public int getSize() {
		// Fixed three entries, independent of the repository data.
		return data.length;
	}

	@Override
	public IndicationActionSound.SndType getElementAt(int index) {
		return data[index];
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// if its the same item dont do anything
		if (mSelectedItem == anItem)
			return;

		// if its not a SndType then it is not a valid selection
		if (!(anItem instanceof IndicationActionSound.SndType))
			return;

		mSelectedItem = (IndicationActionSound.SndType) anItem;

		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return mSelectedItem;
	}

	@Override
	public void onDataChanged() {
		// With no action being edited, or after it was deleted, the selection stays as it was.
		mAction = IndContext.getUpdatedRow(mAction);
		if (mAction == null)
			return;

		mSelectedItem = mAction.getSndType();

		fireContentsChanged(this, -1, -1);
	}

	/**
	 * Sets the action that currently is being edited on the other fields on the
	 * indications tab.
	 *
	 * @param action the action being edited on the tab
	 */
	public void setAction(IndicationAction action) {
		mAction = action;
		if (mAction == null)
			return;

		mAction = IndContext.getUpdatedRow(mAction);
		if (mAction == null)
			return;

		// Reads from the argument rather than the refreshed row, so a stale object passed in
		// yields its own sound type.
		mSelectedItem = action.getSndType();

		fireContentsChanged(this, -1, -1);
	}

}
