/*
 * Swing panel with absolute positioning that collects the guest report's parameters. These are the
 * period from the base class, a set of guest cards, optional column checkboxes, up to five side
 * parameters and an optional text filter on those parameters. empFilter starts active with an
 * empty id set, and the select button edits it through a prefilter that admits only guests. When
 * its checkbox is on, the inner SideParamsFilter shows one text field per chosen side parameter.
 * It is rebuilt whenever the chooser's selection changes, and GuestReport then queries it for each
 * row.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personal.ReportRestrictionDepPrefilter;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamType.TableId;
import com.zennenia.tc.sideparam.SideParamTypesChooser;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GuestReportParamPanel extends ReportParamPanel {
	/**
	 * Also the chooser's selection limit and the length of GuestReport's spColumns array.
	 */
	public static final int MAX_NUMBER_OF_SIDEPARAMS = 5;
	private JButton selectCardsButton;
	private JLabel columnTitle;
	private JCheckBox columnCardCheck;
	private JCheckBox columnBdCheck;
	private JCheckBox columnDocCheck; 
	private JCheckBox columnAddrCheck; 
	private JCheckBox columnCommentCheck; 
	private JCheckBox columnComeToCheck;
	private JCheckBox columnLprCheck;
	private JLabel spTitle;
	private SideParamTypesChooser spChooser;
	private JLabel sideParamsFilterTitle;
	private JCheckBox sideParamsCheck;
	
	/**
	 * Maps a side-parameter index to the text field holding its filter text. Entries exist only
	 * for indexes passed to the last fill.
	 */
	private class SideParamsFilter extends JPanel {
		private final TableId tableId = TableId.GUEST_BINDING;
		private HashMap<Integer,JTextField> filterMap = new HashMap<Integer, JTextField>();
		
		public SideParamsFilter() {
			reset();
		}
		
		/**
		 * Clears first, so repeated calls rebuild the panel rather than append to it. A null or
		 * empty set leaves it empty.
		 */
		public void fill(Set<Integer> idxSet) {
			reset();
			if ((idxSet == null) || idxSet.isEmpty()) return;
			int y = 0;
			for (Integer idx : idxSet) {
				SideParamType type = SideParamTypesHolder.get().getParamByIdx(tableId, idx);
				JLabel label = new JLabel(type.getName());
				label.setPreferredSize(new Dimension(100,20));
				JTextField field = new JTextField();
				field.setPreferredSize(new Dimension(150,20));
				idxSet.add(idx);
				filterMap.put(idx, field);
				add(label, new GridBagConstraints(0, y, 1, 1,0.3,1.0,1,GridBagConstraints.BOTH,new Insets(5,5,0,0),0,0));
				add(field, new GridBagConstraints(1, y, 1, 1,0.7,1.0,1,GridBagConstraints.BOTH,new Insets(5,5,0,0),0,0));
				y++;
			}
			revalidate();
			repaint();
		}

		public void reset() {
			removeAll();
			filterMap.clear();
			revalidate();
			repaint();
		}
		
		/**
		 * idx must be a key added by fill; otherwise get returns null and the call throws
		 * NullPointerException.
		 */
		public String getFilterByIdx(Integer idx) {
			return filterMap.get(idx).getText().trim();
		}
	
		/**
		 * Case-insensitive substring test on trimmed filter text. Empty filter text matches any
		 * value, since every string contains "".
		 */
		public boolean filter(int paramIdx, String value) {
			return value.toLowerCase().contains(getFilterByIdx(paramIdx).toLowerCase());
		}
	} 
	private SideParamsFilter sideParamFilter = new SideParamsFilter();
	
	public GuestReportParamPanel() {
		// Starts with no cards chosen; the filter is active and id 0 is excluded.
		empFilter = new IdFilter();

		empFilter.setIdSet(new HashSet<>());
		empFilter.setActive(true);
		empFilter.setFilterId0(false);

		// With a null layout every child is placed by setBounds, and y tracks the next free row.
		setLayout(null);

		int y = 0;
		
		createPeriodPanel(y);
		y += periodPanel.getHeight() + 5;
		
		selectCardsButton = new JButton(Common.getStr("GuestReportParamPanel.SelectCards"));
		add(selectCardsButton);
		selectCardsButton.setBounds(10,y,200,20);
		selectCardsButton.addActionListener(xEvent->onSelectCardsClick());
		y += 25; 

		columnTitle = new JLabel(Common.getStr("GuestReportParamPanel.Columns.Title"));
		add(columnTitle);
		columnTitle.setBounds(0, y, 300, 20);
		y += 20;
		columnCardCheck = new JCheckBox(Common.getStr("GuestReportParamPanel.Columns.Card"));
		add(columnCardCheck);
		columnCardCheck.setBounds(20, y, 280, 20);
		columnCardCheck.setSelected(false);
		y += 20;
		columnBdCheck = new JCheckBox(Common.getStr("GuestReportParamPanel.Columns.Bd"));
		add(columnBdCheck);
		columnBdCheck.setBounds(20, y, 280, 20);
		columnBdCheck.setSelected(false);
		y += 20;
		columnDocCheck = new JCheckBox(Common.getStr("GuestReportParamPanel.Columns.Doc"));
		add(columnDocCheck);
		columnDocCheck.setBounds(20, y, 280, 20);
		columnDocCheck.setSelected(false);
		y += 20;
		columnAddrCheck = new JCheckBox(Common.getStr("GuestReportParamPanel.Columns.Addr"));
		add(columnAddrCheck);
		columnAddrCheck.setBounds(20, y, 280, 20);
		columnAddrCheck.setSelected(false);
		y += 20;
		columnCommentCheck = new JCheckBox(Common.getStr("GuestReportParamPanel.Columns.Comment"));
		add(columnCommentCheck);
		columnCommentCheck.setBounds(20, y, 280, 20);
		columnCommentCheck.setSelected(false);
		y += 20;
		columnLprCheck = new JCheckBox(Common.getStr("GuestReportParamPanel.Columns.Lpr"));
		add(columnLprCheck);
		columnLprCheck.setBounds(20, y, 280, 20);
		columnLprCheck.setSelected(false);
		y += 20;
		columnComeToCheck = new JCheckBox(Common.getStr("GuestReportParamPanel.Columns.ComeTo"));
		add(columnComeToCheck);
		columnComeToCheck.setBounds(20, y, 280, 20);
		columnComeToCheck.setSelected(false);
		y += 20;
		spTitle = new JLabel(Common.getStr("GuestReportParamPanel.Columns.Sp"));
		add(spTitle);
		spTitle.setBounds(20, y, 130, 20);
		spChooser = new SideParamTypesChooser(TableId.GUEST_BINDING);
		spChooser.setBounds(150, y, 280, 20);
		add(spChooser);
		spChooser.setLimit(MAX_NUMBER_OF_SIDEPARAMS);
		// Leaves extra height below the chooser row.
		y += 40;
		sideParamsFilterTitle = new JLabel(Common.getStr("GuestReportParamPanel.SideParams.Title"));
		add(sideParamsFilterTitle);
		sideParamsFilterTitle.setBounds(0, y, 300, 20);
		HelpButton help = new HelpButton(Common.getStr("GuestReportParamPanel.SideParams.Help"));
		help.setBounds(350, y, 20, 20);
		add(help);
		y += 20;
		sideParamsCheck = new JCheckBox(Common.getStr("GuestReportParamPanel.SideParams.CheckBox"));
		add(sideParamsCheck);
		sideParamsCheck.setBounds(20, y, 280, 20);
		sideParamsCheck.setSelected(false);
		// Turning the filter on builds fields for the current selection, and turning it off clears
		// them. Visibility changes after the current event finishes.
		sideParamsCheck.addActionListener(e->{
			if (sideParamsCheck.isSelected()) {
				sideParamFilter.fill(spChooser.getSideParamsIdx());
			} else {
				sideParamFilter.reset();
			}
			SwingUtilities.invokeLater(()->sideParamFilter.setVisible(sideParamsCheck.isSelected()));
		});
		y += 20;
		sideParamFilter.setBounds(20,y,300,300);
		add(sideParamFilter);
		// A selection change rebuilds the fields only while the filter is on, so stale fields
		// never remain visible.
		spChooser.addNotifierListener(()->{
			if (sideParamsCheck.isSelected()) {
				sideParamFilter.fill(spChooser.getSideParamsIdx());
			}
		});
		// Reserves 300 pixels for the filter panel; the panel's total height follows from y.
		y += 300; 
		setSize(450, y+10);
	}

	public boolean isCardColumnOn() {
		return columnCardCheck.isSelected();
	}

	public boolean isBdColumnOn() {
		return columnBdCheck.isSelected();
	}

	public boolean isDocColumnOn() {
		return columnDocCheck.isSelected();
	}
	
	public boolean isAddrColumnOn() {
		return columnAddrCheck.isSelected();
	}
	
	public boolean isCommentColumnOn() {
		return columnCommentCheck.isSelected();
	}
	
	public boolean isLprColumnOn() {
		return columnLprCheck.isSelected();
	}
	
	public boolean isComeToColumnOn() {
		return columnComeToCheck.isSelected();
	}
	
	public boolean isSideParamFilterOn() {
		return sideParamsCheck.isSelected();
	}
	
	/**
	 * Delegates to the inner filter, so paramIdx must be one of the indexes shown when the filter
	 * was last filled.
	 */
	public boolean isFilteredBySideParam(int paramIdx, String value) {
		return sideParamFilter.filter(paramIdx, value);
	}
	
	public Set<Integer> getSideParamsIdx() {
		return spChooser.getSideParamsIdx();
	}
	
	/**
	 * Always limits to guests. For department-restricted users an item must also pass
	 * ReportRestrictionDepPrefilter.
	 */
	public PersonalDataFilter getCurrentPrefilter() {
		PersonalDataFilter guestFilter = PersonalDataItem::isGuest;
		if (ActiveUser.getUser().isDepRestriction()) {
			final PersonalDataFilter restrictionFilter = new ReportRestrictionDepPrefilter();
			return (v)->((guestFilter.isFiltered(v)) && (restrictionFilter.isFiltered(v)));
		} else {
			return guestFilter;
		}
	}

	private void onSelectCardsClick() {
		Set<Integer> set = empFilter.getIdSet(); 
		// Returns without opening the editor when the filter holds no id set.
		if (set == null) return;
		editEmpIdSet(set, getCurrentPrefilter());
	}
}
