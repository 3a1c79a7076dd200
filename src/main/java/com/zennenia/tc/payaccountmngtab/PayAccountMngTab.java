/*
 * Shows one employee's info text, photo and pay accounts after their card is read, and lets the
 * operator add a positive amount to the selected account. A CardLayout switches between a prompt
 * card and the employee card, and the field emp decides which one is shown: any value below 1
 * means no employee. A card read sets emp and calls update, which reloads the text, photo and
 * account table. A completed refill, or leaving the tab, resets emp to 0 so the prompt comes back.
 * Changes to the two PAYDESK globals re-apply the template or the HTML flag and then refresh.
 */
package com.zennenia.tc.payaccountmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.pay.PayCheck;
import com.zennenia.tc.pay.PayOpType;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class PayAccountMngTab extends MainWindowTab {
	public static String ICON_NAME = "icon-tab-payinc-%EN_RU%.png";
	public static String ICON_TEXT = Common.getStr("PayAccountMngTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("PayAccountMngTab.TooltipText");

	private static final String PROMPT_PANEL = "prompt_panel";
	private static final String EMP_PANEL = "emp_panel";

	private final CardLayout layout;

	private final JPanel promptPanel;
	private final JLabel promptLabel;

	private final JPanel empPanel;
	private final EmpTextPanel textPanel;
	private final PhotoPanel photoPanel;

	private final Model model;
	private final JTable table;
	private final JScrollPane scroll;

	private final JPanel refillPanel;
	private final JLabel refillLabel;
	private final JTextField refillField;
	private final JButton refillButton;

	private final DoubleValueTextFieldValidator refillFieldValidator;

	/**
	 * Current employee id: -1 at start or after an unrecognised card, 0 after clearing; update
	 * shows the prompt card for anything below 1.
	 */
	private int emp;

	public PayAccountMngTab() {
		emp = -1;

		promptLabel = new JLabel(Common.getStr("PayAccountMngTab.PromptLabel"));
		promptLabel.setHorizontalAlignment(JLabel.CENTER);
		promptLabel.setFont(promptLabel.getFont().deriveFont(24f));

		promptPanel = new JPanel(new BorderLayout());
		promptPanel.add(promptLabel);

		textPanel = new EmpTextPanel();
		textPanel.setPreferredSize(new Dimension(0, 300));
		textPanel.setTrackViewportWidthPolicy(EmpTextPanel.TrackViewportSizePolicy.TRUE);
		// HTML is processed only when the global integer is positive; onGlobalsChange re-applies
		// the same rule when the value changes.
		textPanel.setProcessHtml(Globals.get().getInt("PAYDESK_USEHTML") > 0);
		textPanel.setTemplate(getTemplate());

		photoPanel = new PhotoPanel();
		photoPanel.setPreferredSize(new Dimension(0, 300));

		model = new Model();
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(0, 200));

		refillPanel = new JPanel(new GridBagLayout());
		refillLabel = new JLabel(Common.getStr("PayAccountMngTab.RefillLabel"));
		refillField = new TextFieldWithContextMenu();
		refillField.setPreferredSize(new Dimension(120, 20));
		refillFieldValidator = new DoubleValueTextFieldValidator();
		// The refill amount must be a strictly positive number; onRefillButtonClick checks
		// validate() before parsing the text.
		refillFieldValidator.setCanBeNegative(false);
		refillFieldValidator.setCanBeZero(false);
		refillFieldValidator.bindTo(refillField);
		refillButton = new JButton(Common.getStr("PayAccountMngTab.RefillButton"));
		refillButton.setFocusPainted(false);
		refillButton.addActionListener((action) -> onRefillButtonClick());
		refillPanel.add(refillLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		refillPanel.add(refillField, new GridBagConstraints(1, 0, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 5, 0, 0), 0, 0));
		refillPanel.add(refillButton, new GridBagConstraints(2, 0, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 5, 0, 0), 0, 0));

		empPanel = new JPanel(new GridBagLayout());
		empPanel.add(textPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(10, 10, 0, 0), 0, 0));
		empPanel.add(photoPanel, new GridBagConstraints(1, 0, 1, 1, 0.5, 0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(10, 10, 0, 10), 0, 0));
		empPanel.add(scroll, new GridBagConstraints(0, 1, 2, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(10, 10, 0, 10), 0, 0));
		empPanel.add(refillPanel, new GridBagConstraints(0, 2, 2, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(10, 10, 0, 10), 0, 0));
		// An empty filler with weighty 1 takes the spare vertical space, so the rows above stay
		// packed at the top.
		empPanel.add(new JPanel(), new GridBagConstraints(0, 3, 2, 1, 0, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 10, 0), 0, 0));

		layout = new CardLayout();
		setLayout(layout);
		add(promptPanel, PROMPT_PANEL);
		add(empPanel, EMP_PANEL);

		Globals.get().addEntityListener(this::onGlobalsChange);
	}

	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
		update();
	}

	@Override
	public void onFocusLost() {
		// With emp at 0, the next onFocusGet shows the prompt card instead of the last employee.
		emp = 0; // Clear prompt on going to other tabs
	}

	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
	}

	@Override
	public void onTabCardRead(String sKey, String sUid) {
		emp = EmpTools.getEmpIdByKey(sKey);
		// Zero or negative lookup results are normalised to -1. update runs before the message, so
		// the prompt card is already showing behind it.
		if (emp <= 0)
			emp = -1;

		update();

		if (emp < 1)
			Common.info(this, Common.getStr("PayAccountMngTab.UnknownCard"));
	}

	private void update() {
		if (emp < 1) {
			layout.show(this, PROMPT_PANEL);
		} else {
			layout.show(this, EMP_PANEL);
			textPanel.setValue(new EmpVarsSet(emp));
			photoPanel.setEmp(emp, null);
			model.set(emp);
			// The refill row is hidden when the employee has no accounts. When accounts exist, the
			// first row is selected if none is, so a selected row is present whenever the button
			// is visible.
			refillPanel.setVisible(model.getRowCount() > 0);
			if (model.getRowCount() > 0)
				if (table.getSelectedRow() < 0)
					table.setRowSelectionInterval(0, 0);
		}
	}

	/**
	 * Only the template and HTML globals trigger a refresh; any other parameter returns early.
	 */
	private void onGlobalsChange(String param) {
		if ("PAYDESK_EMPINFOTEXT".equals(param)) {
			textPanel.setTemplate(getTemplate());
		} else if ("PAYDESK_USEHTML".equals(param)) {
			textPanel.setProcessHtml(Globals.get().getInt("PAYDESK_USEHTML") > 0);
		} else {
			return;
		}
		update();
	}

	private void onRefillButtonClick() {
		// update shows the button only for a known employee who has a selected account row, so
		// reaching here without one throws instead of refilling.
		if (emp < 1)
			throw new IllegalStateException();
		if (table.getSelectedRow() < 0)
			throw new IllegalStateException();

		if (!refillFieldValidator.validate()) {
			Common.error(this, Common.getStr("PayAccountMngTab.InvalidRefillValue"));
			return;
		}

		// The text has already passed validation; trimming lets input such as " 150.5 " parse to
		// 150.5.
		final double value = Double.parseDouble(refillField.getText().trim());

		final Account account = model.get(table.getSelectedRow());
		// The new balance is the old value plus the amount, for example 200 + 150.5 = 350.5,
		// recorded as a MANUAL_SET operation. The receipt prints after the balance changes, so a
		// print failure is logged and shown, but the balance stays changed and the success message
		// still appears.
		account.setValue(account.getValue() + value, PayOpType.MANUAL_SET);

		try {
			PayCheck.printRefill(value);
		} catch (PayCheck.PrintException ex) {
			Common.logException(ex);
			Common.error(this, ex.getMessage());
		}

		Common.infoNoOwner(Common.getStr("PayAccountMngTab.Success"));

		// Returning to the prompt card means the next refill needs a new card read.
		emp = 0; // Clear prompt
		update();
	}

	/**
	 * Read-only table model with two columns, account type name and current value, with one row
	 * per item of the AccountSet in its own order.
	 */
	private static class Model extends AbstractTableModel {
		private static final int COLUMN_NAME = 0;
		private static final int COLUMN_VALUE = 1;
		private static final int COLUMN_COUNT = 2;

		private final AccountSet set;

		public Model() {
			set = new AccountSet();
		}

		@Override
		public int getRowCount() {
			return set.getCount();
		}

		@Override
		public String getColumnName(int column) {
			if (column == COLUMN_NAME)
				return Common.getStr("PayAccountMngTab.AccountName");
			else if (column == COLUMN_VALUE)
				return Common.getStr("PayAccountMngTab.AccountValue");
			else
				return null;
		}

		@Override
		public int getColumnCount() {
			return COLUMN_COUNT;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Out-of-range rows return null instead of throwing.
			if (row < 0) return null;
			if (row >= set.getCount()) return null;

			if (column == COLUMN_NAME)
				return set.getItem(row).getTypeName();
			else if (column == COLUMN_VALUE)
				return set.getItem(row).getValue();
			else
				return null;
		}

		/**
		 * Reloads the accounts for the employee and fires a full data change so the JTable
		 * re-reads the row count and cells.
		 */
		public void set(int emp) {
			set.loadForEmp(emp);
			fireTableDataChanged();
		}

		public Account get(int row) {
			// There is no bounds check here; the caller passes the table's selected row.
			return set.getItem(row);
		}
	}

	/**
	 * Reads the info template from the PAYDESK_EMPINFOTEXT global. When it equals the placeholder
	 * "$PayDeskTab.EmpInfoText", the leading $ is dropped and the rest is used as a resource key,
	 * giving the localised default text. Any other value is used as written.
	 */
	private String getTemplate() {
		String template = Globals.get().getString("PAYDESK_EMPINFOTEXT");

		if ("$PayDeskTab.EmpInfoText".equals(template)) {
			template = Common.getStr(template.substring(1));
		}

		return template;
	}
}
