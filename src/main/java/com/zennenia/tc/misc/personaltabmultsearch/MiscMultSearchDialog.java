/*
 * Dialog with five search rows, each pairing a text field with a combo of search kinds. On OK the
 * used rows run in order, each search limited to the ids found by the ones before it, and the
 * employees left become the tree selection. Rows with no kind, or with empty text when the kind
 * needs text, are skipped.
 */
package com.zennenia.tc.misc.personaltabmultsearch;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataFilterId;
import com.zennenia.tc.personal.PersonalSearchHow;
import com.zennenia.tc.personal.PersonalSearchTree;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class MiscMultSearchDialog extends TCDialog {
	private static class SearchCondition {
		private JLabel numberLabel; // #. label
		private JTextField textField; // text
		private FilterableComboBox howCombo; // combo
	}

	private final PersonalSearchTree searchTree;
	private final List<SearchCondition> searchConditions;
	private final JButton okButton;
	private final JButton cancelButton;

	/**
	 * A null set means no restriction. andWith keeps a running intersection: {1,2,3} followed by
	 * {2,3,4} leaves {2,3}.
	 */
	private static class SearchFilter implements PersonalDataFilterId {
		public Set<Integer> itemsToKeep = null;

		@Override
		public boolean isFiltered(int empId) {
			// Returns true for every id until a set is held, then only for ids in that set.
			if (itemsToKeep == null)
				return true;
			return itemsToKeep.contains(empId);
		}

		public void andWith(Collection<Integer> ids) {
			if (itemsToKeep == null)
				itemsToKeep = new HashSet<>(ids);
			else
				itemsToKeep.retainAll(ids);
		}
	}

	public MiscMultSearchDialog(JFrame owner, final PersonalSearchTree searchTree) {
		super(owner, Common.getStr("misc.PersonalTabMultSearch.Title"));

		this.searchTree = searchTree;

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		setLayout(null);

		int y = 10;

		List<PersonalSearchHow> options = PersonalSearchHow.getAll();
		searchConditions = new ArrayList<>();

		// Rows start at y=10 and sit 30 px apart, so the loop ends at y=160. The buttons go at
		// 165, and the window height comes to 235.
		for (int i = 0; i < 5; i++) {
			SearchCondition c = new SearchCondition();

			c.numberLabel = new JLabel(String.format("%d.", (i + 1)));
			add(c.numberLabel);
			c.numberLabel.setBounds(10, y, 30, 20);

			c.textField = new TextFieldWithContextMenu();
			add(c.textField);
			c.textField.setBounds(40, y, 300, 20);

			c.howCombo = new FilterableComboBox();
			add(c.howCombo);
			c.howCombo.setBounds(340, y, 320, 20);
			for (PersonalSearchHow x : options) {
				c.howCombo.addItem(x);
			}
			// Every combo shares this listener, which finds its own row by comparing the event
			// source.
			c.howCombo.addActionListener(e -> onHowComboChanged(e.getSource()));

			searchConditions.add(c);
			y += 30;
		}

		y += 5;

		okButton = new JButton(Common.getStr("Common.ok"));
		add(okButton);
		okButton.setBounds(340, y, 150, 30);
		okButton.addActionListener(e -> onOkClick());

		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);

		cancelButton = new JButton(Common.getStr("Common.cancel"));
		add(cancelButton);
		cancelButton.setBounds(510, y, 150, 30);
		cancelButton.addActionListener(e -> dispose());

		y += 40;
		setSize(680, y + 30);

		center();
	}

	public void execute() {
		setVisible(true);
	}

	private void onHowComboChanged(Object eventSource) {
		for (SearchCondition c : searchConditions) {
			if (c.howCombo == eventSource) {
				PersonalSearchHow how = (PersonalSearchHow) c.howCombo.getSelectedItem();
				c.textField.setEditable(how.requiresText());
			}
		}
	}

	/**
	 * resultList stays null until the first used row runs. Each later search gets the filter
	 * narrowed by the previous result, so it sees the intersection of all earlier results.
	 */
	private void onOkClick() {
		SearchFilter searchFilter = new SearchFilter();

		List<Integer> resultList = null;

		for (SearchCondition c : searchConditions) {
			PersonalSearchHow how = (PersonalSearchHow) c.howCombo.getSelectedItem();
			if (how == null) {
				continue;
			}

			String text = "";
			if (how.requiresText()) {
				text = c.textField.getText().trim();
				if (text.length() < 1) {
					continue;
				}
			}

			// The first search runs with the filter still unrestricted.
			if (resultList != null) {
				searchFilter.andWith(resultList);
			}

			resultList = searchTree.findAll(how, text, searchFilter);

			// Once nothing matches, later rows cannot add anything, so the loop stops.
			if (resultList.size() < 1) {
				break;
			}
		}

		// Null here means no row supplied a usable condition.
		if (resultList == null) {
			Common.info(this, Common.getStr("misc.PersonalTabMultSearch.Result.NoCriteria"));
			return;
		}

		List<PersonalDataItem> resultEmpList = new ArrayList<>();
		// Ids that are unknown or not employees are dropped, so department matches never reach the
		// selection.
		for (int empId : resultList) {
			PersonalDataItem foundItem = searchTree.getById(empId);
			if (foundItem != null && foundItem.isEmp()) {
				resultEmpList.add(foundItem);
			}
		}

		if (resultEmpList.size() < 1) {
			Common.info(this, Common.getStr("misc.PersonalTabMultSearch.Result.Empty"));
			return;
		}

		// The dialog closes only when a selection is made. On the info messages above it stays
		// open so the conditions can be edited.
		searchTree.setSelection(resultEmpList.toArray(new PersonalDataItem[0]));

		dispose();
	}
}
