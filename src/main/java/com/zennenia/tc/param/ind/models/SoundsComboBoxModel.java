package com.zennenia.tc.param.ind.models;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;
import com.zennenia.tc.param.ind.utils.DummySound;

import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Model that represents the items on the ComboBox of the actions tab, to
 * select which sound has been placed on indication.
 */
public class SoundsComboBoxModel extends AbstractListModel<IndicationSound>
		implements ComboBoxModel<IndicationSound>, Repository.OnDataChangeListener {

	/**
	 * Dummy sounds to represent that there is no sound selected on the combo box,
	 * or the option to add a new sound.
	 */
	public static final IndicationSound SOUND_NONE = new DummySound(Common.getStr("IndEditTab.SoundsTab.DummyNone")), //$NON-NLS-1$
			SOUND_ADD = new DummySound(Common.getStr("IndEditTab.SoundsTab.DummyAdd")); //$NON-NLS-1$

	// models list data
	private final Vector<IndicationSound> mSounds;
	// current selected sound on the combobox
	private IndicationSound mSelected;

	/**
	 * Constructor of the class.
	 */
	public SoundsComboBoxModel() {
		// set model data
		List<IndicationSound> list = IndContext.getSounds();
		// Layout is always SOUND_NONE, then repository sounds, then SOUND_ADD last.
		mSounds = new Vector<>();
		mSounds.add(SOUND_NONE);
		mSounds.addAll(list);
		mSounds.add(SOUND_ADD);

		// the sound selected by default on the combobox is none
		mSelected = mSounds.get(0);

		// add listener to the data for updates to items
		IndContext.addSoundsDataListener(this);
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// same item do nothing
		if (mSelected.equals(anItem))
			return;

		// update if not same item
		if (anItem == null) {
			// if the references are the same (both or item is null and selected alredy a null item)
			// then don't set anything and notify; if not same remove the current sound and notify
			if (!mSelected.equals(SOUND_NONE)) {
				// Index 0 is always SOUND_NONE.
				mSelected = mSounds.get(0);
				fireContentsChanged(this, -1, -1);
			}

		} else if (anItem instanceof IndicationSound && mSounds.contains(anItem)) {
			// if its a sound within the list that is selected, is different, it is allowed
			mSelected = (IndicationSound) anItem;

			// notify to the view
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return mSelected;
	}

	@Override
	public int getSize() {
		return mSounds.size();
	}

	@Override
	public IndicationSound getElementAt(int index) {
		return mSounds.get(index);
	}

	@Override
	public void onDataChanged() {
		// if there has been any change on the sounds repository then update
		// the model of the combo.

		// update model data
		mSounds.clear();
		List<IndicationSound> list = IndContext.getSounds();
		mSounds.add(SOUND_NONE);
		mSounds.addAll(list);
		mSounds.add(SOUND_ADD);

		// check if selected is still on the list
		for (IndicationSound sound : mSounds) {
			// if current sound is still in the list, set that reference as selected
			// but if versions are not equal publish update
			if (sound.memoryId() == mSelected.memoryId()) {
				if (!mSelected.equals(sound)) {
					mSelected = sound;
					fireContentsChanged(this, -1, -1);
				}

				// Stops at the first id match without firing when the contents are unchanged.
				return;
			}
		}

		// if not set first sound on list
		IndicationSound newSound = mSounds.get(0);
		// The selected sound is gone, so the selection falls back to SOUND_NONE; the event fires
		// either way.
		if (!newSound.equals(mSelected))
			mSelected = mSounds.get(0);

		// notify to the view
		fireContentsChanged(this, -1, -1);
	}

}
