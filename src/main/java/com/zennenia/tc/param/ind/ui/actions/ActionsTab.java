/*
 * Edits indication actions, with a list panel on the left that picks an action and an edit panel
 * in the center that shows it. The list panel's callback asks for confirmation before a selection
 * change or an add would discard unsaved edits, and before any removal. It then pushes the newly
 * selected action into the edit panel. Applying an edit passes through a validator that warns when
 * a new sound type clashes with the type of a profile that uses the action. Content-change events
 * from the edit panel are relayed to this tab's own listeners.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.ui.ApplyingConflictsValidator;
import com.zennenia.tc.param.ind.ui.ContentChangeListener;
import com.zennenia.tc.param.ind.ui.IndicationTab;
import com.zennenia.tc.param.ind.ui.ListPanelCallback;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ActionsTab extends IndicationTab implements ContentChangeListener
{
	private final IndContext							mContext;
	private final ActionsListPanel						mListPanel;
	private final ActionEditPanel						mEditPanel;

	private final Set<ContentChangeListener>			mListeners;

	private ListPanelCallback							mCallback			= new ListPanelCallback()
	{
		@Override
		public boolean confirmSelectionChange(int current, int selected)
		{
			// An index of -1 means nothing was being edited, so there is nothing to lose;
			// otherwise the dialog appears only when the edit panel reports unsaved changes,
			// thanks to short-circuit evaluation.
			return (current == -1) || !mEditPanel.checkChanged() || Common.askConfirm(ActionsTab.this, Common.getStr("Common.DataChanged"));
		}
		@Override
		public boolean confirmAdd()
		{
			// add only if not-edited panel or confirmed discarding of changes
			return (mListPanel.getSelectedIndex() == -1) || !mEditPanel.checkChanged()
					|| Common.askConfirm(ActionsTab.this, Common.getStr("Common.DataChanged"));
		}
		@Override
		public boolean confirmRemove(int index)
		{
			// The action is read from the list's current selection.
			IndicationAction action = mListPanel.getSelectedItem();
			/*
			 * if action is used by some profile - list those profiles when asking user upon deletion
			 */
			List<IndicationProfile> conflictedProfiles = mContext.getProfilesForAction(action);
			if(conflictedProfiles.isEmpty())
			{
				return Common.askConfirm(ActionsTab.this, Common.getStr("IndEditTab.ActionsTab.AreYouSureToDelete"));
			}
			else
			{
				StringBuilder profilesString = new StringBuilder();
				for(IndicationProfile profile : conflictedProfiles)
				{
					// Each name ends with ";\n", so profiles A and B give "A;\nB;\n", which
					// String.format inserts into the localized warning.
					profilesString.append(profile.getName()).append(";\n");
				}

				return Common.askConfirm(ActionsTab.this,
						String.format(Common.getStr("IndEditTab.ActionsTab.AreYouSureToDeleteConflicts"),
								profilesString.toString()));
			}
		}
		@Override
		public void onSelectionChanged()
		{
			IndicationAction selectedAction = mListPanel.getSelectedItem();
			mEditPanel.setContent(selectedAction);
		}
	};

	private ApplyingConflictsValidator<IndicationAction> mActionsConflictValidator = new ApplyingConflictsValidator<IndicationAction>()
	{
		@Override
		public boolean validateConflicts(IndicationAction oldRow, IndicationAction newRow)
		{
			/*
			 * Check only if changing sound type
			 * 
			 * Conflicts
			 * 
			 * digital sound / MR1 Wiegand
			 * discrete sound / standard OSDP
			 */
			IndicationAction.SndType newSndType = newRow.getSndType();

			// A NONE sound type cannot clash with any profile, so it passes before any profile
			// lookup.
			if(newSndType == IndicationAction.SndType.NONE)
			{
				return true;
			}

			// Profiles are looked up with the row as it was before the edit, and an unchanged
			// sound type skips the check entirely.
			if(oldRow.getSndType() != newSndType)
			{
				List<IndicationProfile> profiles = mContext.getProfilesForAction(oldRow);
				List<IndicationProfile> conflictProfiles = new ArrayList<>();
				for(IndicationProfile profile : profiles)
				{
					IndicationProfile.ProfileType profileType = profile.getType();
					// DIGITAL clashes only with MR1_WIEGAND and DISCRETE only with OSDP_STANDARD;
					// for example, switching to DIGITAL with one profile of each of those types
					// collects just the MR1_WIEGAND one.
					if(newSndType == IndicationAction.SndType.DIGITAL)
					{
						if(profileType == IndicationProfile.ProfileType.MR1_WIEGAND)
						{
							conflictProfiles.add(profile);
						}
					}
					else if(newSndType == IndicationAction.SndType.DISCRETE)
					{
						if(profileType == IndicationProfile.ProfileType.OSDP_STANDARD)
						{
							conflictProfiles.add(profile);
						}
					}
				}

				if(conflictProfiles.isEmpty())
				{
					return true;
				}

				StringBuilder profilesString = new StringBuilder();
				for(IndicationProfile profile : conflictProfiles)
				{
					profilesString.append(profile.getName()).
						append(" (").
						append(profile.getType().toString()).
						append(");\n");
				}

				// The validator's result is the user's answer, so declining the dialog yields
				// false.
				return Common.askConfirm(ActionsTab.this,
						String.format(Common.getStr("IndEditTab.ActionsTab.ApplyingConflict"), profilesString.toString()));
			}

			return true;
		}
	};

	public ActionsTab(IndContext context)
	{
		super(new BorderLayout());
		mContext = Objects.requireNonNull(context);

		mListPanel = new ActionsListPanel(mContext);
		mListPanel.setListPanelCallback(mCallback);

		mEditPanel = new ActionEditPanel(mContext, mActionsConflictValidator);
		mEditPanel.setVisible(false);
		// Registering itself routes every edit-panel change through onContentChanged to this tab's
		// listeners.
		mEditPanel.addContentChangedListener(this);

		// A HashSet ignores duplicate registrations and notifies listeners in no defined order.
		mListeners = new HashSet<>();

		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		mainPanel.add(mListPanel, BorderLayout.WEST);
		mainPanel.add(mEditPanel, BorderLayout.CENTER);

		add(mainPanel);
	}

	public void addContentChangedListener(ContentChangeListener listener)
	{
		mListeners.add(Objects.requireNonNull(listener));
	}

	public void removeContentChangedListener(ContentChangeListener listener)
	{
		mListeners.remove(Objects.requireNonNull(listener));
	}

	public void addOnEditSoundsListener(SndActPanel.OnEditSoundsListener listener)
	{
		mEditPanel.addOnEditSoundsListener(listener);
	}

	public void removeOnEditSoundsListener(SndActPanel.OnEditSoundsListener listener)
	{
		mEditPanel.removeOnEditSoundsListener(listener);
	}

	@Override
	public void panelToCfg()
	{
		super.panelToCfg();

		// Pending edits are written only when the edit panel reports a change, and only after the
		// superclass step has run.
		if(mEditPanel.checkChanged())
		{
			mEditPanel.applyChanges();
		}
	}

	@Override
	public boolean validateTab()
	{
		// With no selection the edit panel holds nothing to check, so the tab counts as valid.
		return (mListPanel.getSelectedIndex() == -1) || mEditPanel.checkValid();
	}

	@Override
	public void onContentChanged()
	{
		for(ContentChangeListener listener : mListeners)
		{
			listener.onContentChanged();
		}
	}
}
