package com.zennenia.tc.param.ind.models;

import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.IndicationSound;

import java.io.File;

import javax.swing.AbstractListModel;

/**
 * Model wrapper for the data of the list of Indicator Sounds.
 * In this case all the list represents a unique type of entity and there are no
 * sublists to worry about.
 */
public class SoundsListModel extends AbstractListModel<IndicationSound>
		implements Repository.OnDataChangeListener {

	/**
	 * Constructor of the class.
	 */
	public SoundsListModel() {
		IndContext.addSoundsDataListener(this);
	}

	@Override
	public int getSize() {
		// Reads the repository each time, with no local cache.
		return IndContext.getSounds().size();
	}

	@Override
	public IndicationSound getElementAt(int position) {
		return IndContext.getSounds().get(position);
	}

	/**
	 * Tries to add a new sound to the sounds repository by reading it from
	 * the given file ({@code file}). If there has been any error, -1 is returned.
	 *
	 * @param file the file in the file system that contains the audio information
	 * @return the index of the added sound on the repository or -1 if there has
	 * been any error
	 */
	public int addSound(File file) {
		if (!IndContext.addSound(file))
			return -1;

		// Assumes addSound appends; the value can be -1 only if the repository is still empty
		// after a reported success.
		int index = getSize() - 1;
		if (index != -1)
			fireIntervalAdded(this, index, index);

		return index;
	}

	/**
	 * Removes the sound at {@code position} on this list.
	 *
	 * @param position the position of the sound on the sounds list
	 */
	public void remove(int position) {
		// get sound from the repository
		IndicationSound sound = IndContext.getSounds().get(position);

		// remove data from global repos
		IndContext.removeSound(sound);

		// Fires at the removed position, assuming removeSound keeps the order of the rest.
		fireIntervalRemoved(this, position, position);
	}

	/**
	 * Listener that handles when the data on the indications context has changed.
	 */
	@Override
	public void onDataChanged() {
		// notify that the whole content of the list may have changed
		fireContentsChanged(this, 0, getSize() - 1);
	}

}
