/*
 * A main-window tab that looks up an employee by a typed number and shows them. Every text
 * insertion or removal in the number field reruns updateDisplayedData, which queries PERSONAL for
 * an available EMP row whose TABID matches the trimmed text and fills the EmpPanel with that ID
 * and the current time. Empty text, no match or a query error leaves the panel hidden. The tab
 * keeps no editable state, so its focus and discard hooks do nothing and isTabDataModified returns
 * false.
 */
package com.zennenia.tc.misc.tariff.avtosearchtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AvtoSearchTab extends MainWindowTab {

	public static String ICON_NAME = "icon-car.png";
	public static String ICON_TEXT = Common.getStr("Misc.AvtoSearchTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("Misc.AvtoSearchTab.Title");

	Font bigFont;
	JPanel topPanel;
	JLabel numLabel;
	JTextField numField;
	JPanel centerPanel;
	EmpPanel empPanel;

	public AvtoSearchTab() {
		initComponents();
	}

	private void initComponents() {
		setLayout(new BorderLayout());

		bigFont = getFont().deriveFont(28f);

		final int SEARCH_LINE_HEIGHT = 20;
		final int NUMBER_LABEL_WIDTH = 70;

		topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(1000, SEARCH_LINE_HEIGHT));
		add(topPanel, BorderLayout.NORTH);
		topPanel.setLayout(new BorderLayout());
		numLabel = new JLabel(Common.getStr("Misc.AvtoSearchTab.Number"));
		numLabel.setPreferredSize(new Dimension(NUMBER_LABEL_WIDTH, SEARCH_LINE_HEIGHT));
		topPanel.add(numLabel, BorderLayout.WEST);
		numField = new TextFieldWithContextMenu();
		topPanel.add(numField, BorderLayout.CENTER);
		// changedUpdate stays empty because a plain text document fires it only for attribute
		// changes, while typed or deleted characters arrive through insertUpdate and removeUpdate.
		numField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) { }
			public void insertUpdate(DocumentEvent e) {
				updateDisplayedData();
			}
			public void removeUpdate(DocumentEvent e) {
				updateDisplayedData();
			}
		});

		centerPanel = new JPanel();
		add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BorderLayout());
		empPanel = new EmpPanel();
		centerPanel.add(empPanel);

		// Runs once with the empty field so the tab opens with the employee panel hidden.
		updateDisplayedData();
	}

	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
	}

	@Override
	public void onFocusLost() {
	}

	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
	}

	private void updateDisplayedData() {
		// Hidden first so a previous employee never stays on screen when the text is cleared or
		// the new lookup finds nothing.
		empPanel.setVisible(false);
		String number = numField.getText().trim();
		if ((number == null) || (number.length() == 0)) {
			return;
		}


		SqlConnection xSqlConnection = null;
		// -1 means no employee found; any exception also maps to -1, so a database error just
		// hides the panel instead of escaping into the document listener.
		int empId = -1;
		try {
			xSqlConnection = SqlPool.alloc();
			String query = "SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND TABID=?";
			// The number goes in as a bound parameter, and only the first matching row is used.
			ResultSet xSqlRes = xSqlConnection.query(query, number);
			if (xSqlRes.next()) {
				empId = xSqlRes.getInt("ID");
			}
		} catch (Exception xE) {
			empId = -1;
		} finally {
			// Runs on success and failure alike, so each keystroke returns its pooled connection.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		if (empId == -1) {
			return;
		}
		empPanel.setEmp(empId, new Date());
		empPanel.setVisible(true);
	}
}
