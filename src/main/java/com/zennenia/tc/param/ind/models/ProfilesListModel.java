package com.zennenia.tc.param.ind.models;

import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;

import javax.swing.AbstractListModel;

/**
 * Model wrapper for the data of the list of Indicator Profiles.
 * In this case all the list represents a unique type of entity and there are no
 * sublists to worry about.
 */
public class ProfilesListModel extends AbstractListModel<IndicationProfile>
		implements Repository.OnDataChangeListener {

	/**
	 * Constructor of the class.
	 */
	public ProfilesListModel() {
		IndContext.addProfilesDataListener(this);
	}

	@Override
	public int getSize() {
		// Not cached; each call reads the context list, so size and elements always reflect the
		// current profiles.
		return IndContext.getProfiles().size();
	}

	@Override
	public IndicationProfile getElementAt(int position) {
		return IndContext.getProfiles().get(position);
	}

	/**
	 * Adds a new profile on the repository data.
	 *
	 * @return the position the new entity has on the context profile list
	 */
	public int addProfile() {
		IndContext.createProfile();

		// Assumes createProfile appends, so the new profile is the last entry.
		int index = IndContext.getProfiles().size() - 1;
		fireIntervalAdded(this, index, index);

		return index;
	}

	/**
	 * Copies profile {@code position} on the data.
	 *
	 * @param position the position of the profile on the list
	 * @return the position the new entity has on the context profile list
	 */
	public int copyProfile(int position) {
		// Read before the copy so the position refers to the list as it was before.
		IndicationProfile profile = getElementAt(position);

		// copy data on global repos
        IndContext.copyProfile(profile);

        int index = IndContext.getProfiles().size() - 1;
        fireIntervalAdded(this, index, index);

        return index;
    }

	/**
	 * Removes the profile at {@code position} on this list.
	 *
	 * @param position the position of the profile on the profile list
	 */
	public void remove(int position) {
		// The profile is resolved before removal; afterwards the position refers to the next item.
		IndicationProfile profile = getElementAt(position);

		// remove data from global repos
		IndContext.removeProfile(profile);

		// Removal is reported at the caller's position, which matches only if removeProfile keeps
		// the order of the remaining profiles.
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
