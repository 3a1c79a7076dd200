/*
 * Edits three parking settings: a set of department ids, an access-point mask and one access
 * point, where 0 means none. cfgToPanel loads the two shared strings PARKING_DEPS and PARKING_APS
 * from Globals and the int Parking.Ap from Configuration into the fields deps, aps and ap, and
 * fills the labels. Each choose or reset button then changes one field, refreshes its label and
 * reset button, and calls notifyChangeListeners. panelToCfg writes the fields back in the same
 * text formats that cfgToPanel parses. The labels only display values; the three fields are what
 * gets saved.
 */
package com.zennenia.tc.param.parking;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.personal.DepsOnlyPersonalFilter;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ParkingEditTab extends ParamEditTab {
	/**
	 * Tab title. It is read from the resource strings once, when the class is loaded.
	 */
	public static String NAME=Common.getStr("Parking.EditTab.Title");

	private final JLabel depsValueLabel;
	private final JButton depsResetButton;
	private final JLabel apsValueLabel;
	private final JButton apsResetButton;
	private final JLabel apValueLabel;
	private final JButton apResetButton;

	/**
	 * Department ids chosen by the user. The chooser handler never stores id 0. HashSet order
	 * decides the order of names in the label and of ids in the saved string.
	 */
	private final Set<Integer> deps=new HashSet<>();
	/**
	 * Access-point mask. It is final, so every handler changes it in place with clear and orWith
	 * rather than replacing it.
	 */
	private final ApMask aps=new ApMask();
	/**
	 * Single access point. 0 means "not specified"; the choose handler only ever stores a value
	 * taken from a non-empty mask.
	 */
	private int ap=0;

	public ParkingEditTab() {
		super();
		setLayout(new GridBagLayout());

		// Every row starts as "not specified" with its reset button disabled, until cfgToPanel or
		// a chooser fills it.
		depsValueLabel=new JLabel(Common.getStr("Parking.EditTab.Deps.NotSpecified"));
		depsValueLabel.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		// Row 0
		add(new JLabel(Common.getStr("Parking.EditTab.Deps")),
				new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0
		));
		add(depsValueLabel,new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
		JButton depsChooseButton=new JButton("...");
		depsChooseButton.setFocusPainted(false);
		depsChooseButton.setMinimumSize(new Dimension(20,20));
		depsChooseButton.setPreferredSize(new Dimension(20,20));
		depsChooseButton.setMaximumSize(new Dimension(20,20));
		// A single tinted close icon is shared by all three reset buttons.
		FlatSVGIcon closeIcon=Common.createFlatSVGIcon("icon-small-close.svg",Common.IconType.ORIGINAL);
		Common.setCustomColorFilterForFlatSVGIcon(closeIcon,ColorHandler.ForegroundColor.ERROR.getColor());
		depsResetButton=new JButton(closeIcon);
		depsResetButton.setFocusPainted(false);
		depsResetButton.setMinimumSize(new Dimension(20,20));
		depsResetButton.setPreferredSize(new Dimension(20,20));
		depsResetButton.setMaximumSize(new Dimension(20,20));
		depsResetButton.setEnabled(false);
		HelpButton depsInfoButton=new HelpButton(Common.getStr("Parking.EditTab.Deps.Info"));
		depsInfoButton.setFocusPainted(false);
		depsInfoButton.setMinimumSize(new Dimension(20,20));
		depsInfoButton.setPreferredSize(new Dimension(20,20));
		depsInfoButton.setMaximumSize(new Dimension(20,20));
		depsChooseButton.addActionListener(e -> {
			// The chooser is owned by whichever JDialog contains this tab. It is pre-filled with
			// the current deps, and its result is read back after execute.
			PersonalChooserFrame2 frame=new PersonalChooserFrame2((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class,this));
			frame.setPrefilter(new DepsOnlyPersonalFilter());
			frame.setSet(deps);
			frame.execute();
			Set<Integer> result=frame.getSet();
			// Id 0 is dropped from the result, so it never reaches deps or the saved string.
			result.remove(0);
			// Containment checked both ways is set equality whatever the order. Returning here
			// skips notifyChangeListeners, so reopening and confirming the same selection does not
			// mark the tab as changed.
			if (deps.containsAll(result) && result.containsAll(deps)) return; // no changes
			// deps is final and is also used by cfgToPanel and panelToCfg, so its contents are
			// replaced rather than the set itself.
			deps.clear();
			deps.addAll(result);
			if (deps.isEmpty()) {
				depsValueLabel.setText(Common.getStr("Parking.EditTab.Deps.NotSpecified"));
				depsValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Deps.NotSpecified"));
				depsResetButton.setEnabled(false);
			} else {
				StringBuilder sb=new StringBuilder();
				// Builds a readable list of department paths. For example, ids {3, 7} become
				// "<path of 3>, <path of 7>"; the tooltip repeats it for long lists.
				for (Iterator<Integer> i=deps.iterator();i.hasNext();) {
					sb.append(Database.getPersonalDataHolder().getPathForDep(i.next()));
					if (i.hasNext()) sb.append(", ");
				}
				depsValueLabel.setText(sb.toString());
				depsValueLabel.setToolTipText(sb.toString());
				depsResetButton.setEnabled(true);
			}
			notifyChangeListeners();
		});
		depsResetButton.addActionListener(e -> {
			// If the confirmation is declined, nothing changes and listeners are not notified.
			if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class,this),Common.getStr("Parking.EditTab.Deps.Reset"))) return;
			deps.clear();
			depsValueLabel.setText(Common.getStr("Parking.EditTab.Deps.NotSpecified"));
			depsValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Deps.NotSpecified"));
			depsResetButton.setEnabled(false);
			notifyChangeListeners();
		});
		add(depsChooseButton,new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,0),0,0));
		add(depsResetButton,new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,0),0,0));
		add(depsInfoButton,new GridBagConstraints(4,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,5),0,0));

		// Row 1
		add(new JLabel(Common.getStr("Parking.EditTab.Aps")),
				new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0
		));
		apsValueLabel=new JLabel(Common.getStr("Parking.EditTab.Aps.NotSpecified"));
		apsValueLabel.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		add(apsValueLabel,new GridBagConstraints(1,1,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
		JButton apsChooseButton=new JButton("...");
		apsChooseButton.setFocusPainted(false);
		apsChooseButton.setMinimumSize(new Dimension(20,20));
		apsChooseButton.setPreferredSize(new Dimension(20,20));
		apsChooseButton.setMaximumSize(new Dimension(20,20));
		apsResetButton=new JButton(closeIcon);
		apsResetButton.setFocusPainted(false);
		apsResetButton.setMinimumSize(new Dimension(20,20));
		apsResetButton.setPreferredSize(new Dimension(20,20));
		apsResetButton.setMaximumSize(new Dimension(20,20));
		apsResetButton.setEnabled(false);
		HelpButton apsInfoButton=new HelpButton(Common.getStr("Parking.EditTab.Aps.Info"));
		apsInfoButton.setFocusPainted(false);
		apsInfoButton.setMinimumSize(new Dimension(20,20));
		apsInfoButton.setPreferredSize(new Dimension(20,20));
		apsInfoButton.setMaximumSize(new Dimension(20,20));
		apsChooseButton.addActionListener(e -> {
			// The current mask is turned into hardware items, so the chooser opens with them
			// already selected.
			Set<HwDataItem> set=ObjectsChooser.execute(Common.getStr("UserTab.chaAp.title"),Database.getHwDataHolder().getTreeData(),aps.toHwDataSet());
			ApMask newApMask=new ApMask((Collection)set);
			// Same mask as before means no change and no notification.
			if (newApMask.equals(aps)) return; // no changes
			aps.clear();
			// Clearing and then OR-ing copies the new bits into the existing final mask.
			aps.orWith(newApMask);
			if (aps.getCount()==0) {
				apsValueLabel.setText(Common.getStr("Parking.EditTab.Aps.NotSpecified"));
				apsValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Aps.NotSpecified"));
				apsResetButton.setEnabled(false);
			} else {
				apsValueLabel.setText(Common.getApList(aps,false,false));
				apsValueLabel.setToolTipText(Common.getApList(aps,false,false));
				apsResetButton.setEnabled(true);
			}
			notifyChangeListeners();
		});
		apsResetButton.addActionListener(e -> {
			if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class,this),Common.getStr("Parking.EditTab.Aps.Reset"))) return;
			aps.clear();
			apsValueLabel.setText(Common.getStr("Parking.EditTab.Aps.NotSpecified"));
			apsValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Aps.NotSpecified"));
			apsResetButton.setEnabled(false);
			notifyChangeListeners();
		});
		add(apsChooseButton,new GridBagConstraints(2,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,0),0,0));
		add(apsResetButton,new GridBagConstraints(3,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,0),0,0));
		add(apsInfoButton,new GridBagConstraints(4,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,5),0,0));

		// Row 2
		add(new JLabel(Common.getStr("Parking.EditTab.Ap")),
				new GridBagConstraints(0,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0
		));
		apValueLabel=new JLabel(Common.getStr("Parking.EditTab.Ap.NotSpecified"));
		apValueLabel.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		add(apValueLabel,new GridBagConstraints(1,2,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,0,0),0,0));
		JButton apChooseButton=new JButton("...");
		apChooseButton.setFocusPainted(false);
		apChooseButton.setMinimumSize(new Dimension(20,20));
		apChooseButton.setPreferredSize(new Dimension(20,20));
		apChooseButton.setMaximumSize(new Dimension(20,20));
		apResetButton=new JButton(closeIcon);
		apResetButton.setFocusPainted(false);
		apResetButton.setMinimumSize(new Dimension(20,20));
		apResetButton.setPreferredSize(new Dimension(20,20));
		apResetButton.setMaximumSize(new Dimension(20,20));
		apResetButton.setEnabled(false);
		HelpButton apInfoButton=new HelpButton(Common.getStr("Parking.EditTab.Ap.Info"));
		apInfoButton.setFocusPainted(false);
		apInfoButton.setMinimumSize(new Dimension(20,20));
		apInfoButton.setPreferredSize(new Dimension(20,20));
		apInfoButton.setMaximumSize(new Dimension(20,20));
		apChooseButton.addActionListener(e -> {
			ApMask mask=new ApMask();
			// With ap 0 the mask stays empty, so the chooser opens with nothing selected.
			if (ap>0) mask.set(ap);
			Set<HwDataItem> set=ObjectsChooser.execute(Common.getStr("Common.Select"),Database.getHwDataHolder().getTreeData(),mask.toHwDataSet());
			// Groups are removed so that only individual points count. Choosing only a group
			// therefore means "none".
			set.removeIf(HwDataItem::isGroup); // remove groups
			ApMask newApMask=new ApMask((Collection)set);
			// Compared with the mask built from the current ap, so reselecting the same point is
			// not a change.
			if (newApMask.equals(mask)) return; // no changes
			if (newApMask.getCount()==0) {
				ap=0;
				apValueLabel.setText(Common.getStr("Parking.EditTab.Ap.NotSpecified"));
				apValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Ap.NotSpecified"));
				apResetButton.setEnabled(false);
			} else {
				// Only the first entry of toIntArray is kept. If several points were picked, for
				// example 5 and 9, one becomes ap and the rest are dropped.
				ap=newApMask.toIntArray()[0];
				apValueLabel.setText(Integer.toString(ap));
				apValueLabel.setToolTipText(Integer.toString(ap));
				apResetButton.setEnabled(true);
			}
			notifyChangeListeners();
		});
		apResetButton.addActionListener(e -> {
			if (!Common.askConfirm(SwingUtilities.getAncestorOfClass(JDialog.class,this),Common.getStr("Parking.EditTab.Ap.Reset"))) return;
			ap=0;
			apValueLabel.setText(Common.getStr("Parking.EditTab.Ap.NotSpecified"));
			apValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Ap.NotSpecified"));
			apResetButton.setEnabled(false);
			notifyChangeListeners();
		});
		add(apChooseButton,new GridBagConstraints(2,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,0),0,0));
		add(apResetButton,new GridBagConstraints(3,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,0),0,0));
		add(apInfoButton,new GridBagConstraints(4,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,5),0,0));

		// Filler
		add(new JPanel(),new GridBagConstraints(0,3,5,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
	}

	/**
	 * Данные всегда валидны
	 * @return true
	 */
	@Override public boolean validateData() {
		return true;
	}
	/**
	 * Переносит данные из БД в элементы формы
	 */
	@Override public void cfgToPanel() {
		// Clearing first makes a reload replace earlier content instead of merging with it.
		deps.clear();
		String list=Globals.get().getString("PARKING_DEPS");
		// An empty stored string means "not specified".
		if (list.isEmpty()) {
			depsValueLabel.setText(Common.getStr("Parking.EditTab.Deps.NotSpecified"));
			depsValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Deps.NotSpecified"));
			depsResetButton.setEnabled(false);
		} else {
			String[] ids=list.split(",");
			// The stored form is comma-separated ids. Parts that fail to parse, including ones
			// with spaces, are skipped, so "4,x,9" loads as {4, 9}.
			for (String s:ids) {try {deps.add(Integer.parseInt(s));} catch (NumberFormatException ignored) {}}
			StringBuilder sb=new StringBuilder();
			for (Iterator<Integer> i=deps.iterator();i.hasNext();) {
				sb.append(Database.getPersonalDataHolder().getPathForDep(i.next()));
				if (i.hasNext()) sb.append(", ");
			}
			depsValueLabel.setText(sb.toString());
			depsValueLabel.setToolTipText(sb.toString());
			depsResetButton.setEnabled(true);
		}
		aps.clear();
		list=Globals.get().getString("PARKING_APS");
		if (list.isEmpty()) {
			apsValueLabel.setText(Common.getStr("Parking.EditTab.Aps.NotSpecified"));
			apsValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Aps.NotSpecified"));
			apsResetButton.setEnabled(false);
		} else {
			// The text stored by panelToCfg from getApList is read back into the mask here.
			aps.parseString(list);
			apsValueLabel.setText(Common.getApList(aps,false,false));
			apsValueLabel.setToolTipText(Common.getApList(aps,false,false));
			apsResetButton.setEnabled(true);
		}
		// Unlike the other two values, the access point comes from Configuration, not Globals, so
		// it is kept in a separate store.
		ap=Configuration.get().getValueInt("Parking.Ap");
		if (ap==0) {
			apValueLabel.setText(Common.getStr("Parking.EditTab.Ap.NotSpecified"));
			apValueLabel.setToolTipText(Common.getStr("Parking.EditTab.Ap.NotSpecified"));
			apResetButton.setEnabled(false);
		} else {
			apValueLabel.setText(Integer.toString(ap));
			apValueLabel.setToolTipText(Integer.toString(ap));
			apResetButton.setEnabled(true);
		}
	}
	/**
	 * Переносит данные из элементов формы в БД
	 */
	@Override public void panelToCfg() {
		// Ids are joined with "," and no spaces, the form cfgToPanel splits. For example, {4, 9}
		// becomes "4,9", and an empty set becomes "", which reloads as "not specified".
		StringBuilder sb=new StringBuilder();
		for (Iterator<Integer> it=deps.iterator();it.hasNext();) {
			sb.append(it.next().toString());
			if (it.hasNext()) sb.append(",");
		}
		Globals.get().setString("PARKING_DEPS",sb.toString());
		// An empty mask is saved as "", so the next cfgToPanel shows "not specified" instead of
		// parsing an empty list.
		if (aps.getCount()==0) {
			Globals.get().setString("PARKING_APS","");
		} else {
			// The same getApList call with the same flags as the label. This text must stay in a
			// form that aps.parseString accepts on the next load.
			Globals.get().setString("PARKING_APS",Common.getApList(aps,false,false));
		}
		// 0 is written back as is, and cfgToPanel reads it as "not specified".
		Configuration.get().setValueInt("Parking.Ap",ap);
	}
}
