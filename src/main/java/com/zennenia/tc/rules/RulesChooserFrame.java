/*
 * Loads the available guest access rules from the ACCESSRULES table into a scrollable column of
 * check boxes and lets the user pick a subset. execute pre-checks the given rule ids and shows the
 * dialog. OK and Cancel set the confirmed flag and then dispose. getSelectedRulesIdSet maps the
 * checked boxes back to ids. Two insertion-ordered sets are kept in parallel, so the n-th check
 * box belongs to the n-th id.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RulesChooserFrame extends TCDialog {
	private static ImageIcon m_xOkImage = null;
	private static ImageIcon m_xCancelImage = null;
	private JPanel m_xContentPanel;
	/**
	 * Check boxes in query order; position n here matches position n of m_xRulesIdSet, which is
	 * how boxes and ids are paired throughout.
	 */
	private LinkedHashSet<JCheckBox> m_xRulesSet;
	/**
	 * Rule ids in the same order; the pairing holds only while the query returns distinct IDs,
	 * because a repeated Integer is not added a second time.
	 */
	private LinkedHashSet<Integer> m_xRulesIdSet;
	private boolean m_IsConfirmed;
	private JButton m_xAllButton;

	static {
		m_xOkImage = Common.createImageIcon("icon-common-ok.gif");
		m_xCancelImage = Common.createImageIcon("icon-common-cancel.gif");
	}

	public RulesChooserFrame(JFrame xOwner, String sTitle) {
		super(xOwner, sTitle);

		m_xRulesSet = new LinkedHashSet<JCheckBox>();
		m_xRulesIdSet = new LinkedHashSet<Integer>();
		m_IsConfirmed = false;

		initComponents();
	}

	private void initComponents() {
		setResizable(true);
		setSize(600, 625);
		setMinimumSize(new Dimension(600, 625));
		center();

		setLayout(new BorderLayout());

		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				m_IsConfirmed = false;
			}
		});

		m_xContentPanel = new JPanel();
		// With absolute positioning, resetState places each check box itself and sets the panel's
		// preferred height so the scroll pane knows how far to scroll.
		m_xContentPanel.setLayout(null);
		JScrollPane xScrollPane = new JScrollPane(m_xContentPanel);
		add(xScrollPane, BorderLayout.CENTER);
		xScrollPane.getVerticalScrollBar().setUnitIncrement(16);

		JPanel xButtomPanel = new JPanel();
		xButtomPanel.setPreferredSize(new Dimension(0, 43));
		xButtomPanel.setLayout(new BorderLayout());
		add(xButtomPanel, BorderLayout.SOUTH);

		JPanel xButtonPanel = new JPanel();
		xButtonPanel.setPreferredSize(new Dimension(600, 0));
		xButtonPanel.setLayout(null);
		xButtomPanel.add(xButtonPanel, BorderLayout.EAST);

		// Buttons sit at x 192, 342 and 472 in the 600-pixel-wide east panel, each 120 wide and 7
		// pixels below the top of the 43-pixel strip.
		int x = 192;
		m_xAllButton = new JButton(Common.getStr("ChooserCommon.SelectAll"));
		m_xAllButton.setBounds(x, 7, 120, 30);
		xButtonPanel.add(m_xAllButton);
		m_xAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				selectAllToggle();
			}
		});

		// OK
		x += 150;
		JButton xOkButton = new JButton(Common.getStr("Common.ok"), m_xOkImage);
		xOkButton.setBounds(x, 7, 120, 30);
		xButtonPanel.add(xOkButton);
		xOkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				doOk();
			}
		});

		// Cancel
		x += 130;
		JButton xCancelButton = new JButton(Common.getStr("Common.cancel"), m_xCancelImage);
		xCancelButton.setBounds(x, 7, 120, 30);
		xButtonPanel.add(xCancelButton);
		xCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent xEvent) {
				doCancel();
			}
		});

		// Runs last because it fills m_xContentPanel and enables m_xAllButton, both of which are
		// created above.
		resetState();
	}

	/*
	* Checks the given rule ids, shows the dialog modally and returns whether it was confirmed.
	*/
	public boolean execute(HashSet<Integer> xSelectedRules) {
		// With no ids to pre-check, every box stays unchecked and the All button keeps its initial
		// Select All label.
		if (xSelectedRules == null || xSelectedRules.size() < 1) {
			setVisible(true);
			return m_IsConfirmed;
		}

		// run through assigned rules and check them
		Iterator<Integer> xIdIterator = xSelectedRules.iterator();
		while (xIdIterator.hasNext()) {
			int n = xIdIterator.next().intValue();
			selectRuleCheckBox(n);
		}
		// setSelected fires no action events, so the button label is refreshed here by hand after
		// pre-checking.
		updateAllButtonState();

		setVisible(true);

		return m_IsConfirmed;
	}

	/**
	 * The label becomes Select None only when every box is checked, or when there are none, and
	 * one unchecked box switches it back to Select All; selectAllToggle reads this label to decide
	 * what to do.
	 */
	private void updateAllButtonState() {
		m_xAllButton.setText(Common.getStr("ChooserCommon.SelectNone"));

		for (JCheckBox xCheck : m_xRulesSet) {
			if (xCheck.isSelected() == false) {
				m_xAllButton.setText(Common.getStr("ChooserCommon.SelectAll"));
				break;
			}
		}
	}

	/**
	 * Steps through the id set to find the position of the matching id; an id that is not among
	 * the loaded rules checks nothing.
	 */
	private void selectRuleCheckBox(int iRuleId) {
		Iterator<Integer> iIterator = m_xRulesIdSet.iterator();
		for (int i = 0; i < m_xRulesIdSet.size(); i++) {
			int id = iIterator.next().intValue();
			if (id == iRuleId) {
				// Reaches the box at the same index through an array copy, so the id at position 2
				// checks the third box.
				m_xRulesSet.toArray(new JCheckBox[0])[i].setSelected(true);
				break;
			}
		}
	}

	private void resetState() {
		SqlConnection xSqlConn = null;
		ResultSet xSqlRes;

		try {
			m_xRulesSet.clear();
			m_xRulesIdSet.clear();
			JCheckBox xTempCheck = null;

			xSqlConn = SqlPool.alloc();
			xSqlRes = xSqlConn.query("SELECT ID,NAME FROM ACCESSRULES WHERE GUEST=1 AND POWERIDX<15 AND STATUS='AVAILABLE' ORDER BY ID");
			int i = 0; // ID is not a counter in this case

			while (xSqlRes.next()) {
				xTempCheck = new JCheckBox(xSqlRes.getString("NAME"));
				m_xRulesSet.add(xTempCheck);
				m_xRulesIdSet.add(xSqlRes.getInt("ID"));
				m_xContentPanel.add(xTempCheck);
				// Rows are 20 pixels tall and stacked from y 0, so the third rule (i = 2) lands at
				// y 40.
				xTempCheck.setBounds(10, 20 * i, 500, 20);
				i++;
				xTempCheck.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						updateAllButtonState();
					}
				});
			}

			// The height covers all rows, so 3 rules give 60 pixels.
			m_xContentPanel.setPreferredSize(new Dimension(0, 20 * i));

			// There is nothing to toggle when the query returns no rows.
			m_xAllButton.setEnabled(i > 0);

		} catch (SQLException xSQLE) {
			Common.logException(xSQLE);
			xSQLE.printStackTrace();
		} finally {
			// The pooled connection is returned in every case; if alloc threw, null is what gets
			// passed.
			SqlPool.release(xSqlConn);
			xSqlConn = null;
		}
	}

	private void doOk() {
		m_IsConfirmed = true;
		dispose();
	}

	private void doCancel() {
		m_IsConfirmed = false;
		dispose();
	}

	/**
	 * Returns a new set of the checked rule ids in list order, or an empty set when the dialog was
	 * not confirmed.
	 */
	public LinkedHashSet<Integer> getSelectedRulesIdSet() {
		LinkedHashSet<Integer> xRulesIdSet = new LinkedHashSet<Integer>();

		if (m_IsConfirmed == false) {
			// cancelled, and if we return anything other than an empty hash set, the selection will be applied after cancel
			return xRulesIdSet;
		}

		int i = 0;
		Iterator<JCheckBox> xIter = m_xRulesSet.iterator();
		while (xIter.hasNext()) {
			if (xIter.next().isSelected()) {
				// Converts the id set to an array on each hit to fetch the id at the checked box's
				// position.
				xRulesIdSet.add(m_xRulesIdSet.toArray(new Integer[0])[i]);
			}
			i++;
		}

		return xRulesIdSet;
	}

	private void selectAllToggle() {
		// The current label decides the direction: Select All checks every box and Select None
		// clears them all, and the label then flips to the other text.
		boolean bSelectionValue = (m_xAllButton.getText().equals(Common.getStr("ChooserCommon.SelectAll")));

		for (Object ruleCheckBox : m_xRulesSet.toArray()) {
			((JCheckBox) ruleCheckBox).setSelected(bSelectionValue);
		}

		m_xAllButton.setText(m_xAllButton.getText().equals(
			Common.getStr("ChooserCommon.SelectAll")) ? Common.getStr("ChooserCommon.SelectNone")
				: Common.getStr("ChooserCommon.SelectAll"));
	}
}
