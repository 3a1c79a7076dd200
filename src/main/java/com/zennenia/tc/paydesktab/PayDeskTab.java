package com.zennenia.tc.paydesktab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.pay.Account;
import com.zennenia.tc.pay.AccountSet;
import com.zennenia.tc.pay.MenusItemsGrid;
import com.zennenia.tc.pay.PayBill;
import com.zennenia.tc.pay.PayCheck;
import com.zennenia.tc.pay.PayLogDetails;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.pay.PayMenuItemSet;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.EmpVarsSet;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Cash desk: a card read picks the employee, items are taken from the menus of the operator (as a
 * list or, with PAYDESK_MENUS_ITEMS_DISP_MODE GRID, as buttons) into the order, and Submit charges
 * the order to the employee's account that every item accepts and prints the check.
 */
public class PayDeskTab extends MainWindowTab {
    public static String ICON_NAME = "icon-tab-paydesk-%EN_RU%.png";
    public static String ICON_TEXT = Common.getStr("PayDeskTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("PayDeskTab.Title");

    /**
     * Outcome of charging one employee for a bill: success and the text shown to the operator.
     */
    public static class Sale {
        public final boolean success;
        public final String text;

        Sale(boolean success, String text) {
            this.success = success;
            this.text = text;
        }
    }

    private final JLabel cardPromptLabel;
    private final EmpTextPanel empTextPanel;
    private final PhotoPanel photoPanel;
    private final JPanel empPanel;

    private final CardLayout itemsLayout = new CardLayout();
    private final JPanel itemsPanel;
    private final PayMenuItemSet itemSet = new PayMenuItemSet();
    private final DeskItemTableDataModel itemModel = new DeskItemTableDataModel();
    private final MenusItemsGrid itemsGrid;

    private final PayBill bill = new PayBill();
    private final OrderTableDataModel orderModel = new OrderTableDataModel();
    private final JTable orderTable;
    private final JButton submitButton;
    private final JButton discardButton;

    /**
     * -1 means no employee is shown. Adding items is refused and both order buttons stay disabled
     * until a card sets a real id.
     */
    private int empId = -1;

    public PayDeskTab() {
        setLayout(new BorderLayout());
        Font font = getFont().deriveFont(20.0f);

        // employee: prompt until a card is read, then info and photo
        empPanel = new JPanel(new BorderLayout());
        empPanel.setBorder(new TitledBorder(Common.getStr("PayDeskTab.Emp.Title")));
        empPanel.setPreferredSize(new Dimension(800, 220));
        add(empPanel, BorderLayout.NORTH);
        cardPromptLabel = new JLabel(Common.getStr("PayDeskTab.Emp.CardPrompt"));
        cardPromptLabel.setFont(font);
        cardPromptLabel.setHorizontalAlignment(SwingConstants.CENTER);
        empTextPanel = new EmpTextPanel(false);
        empTextPanel.setSession("PayDeskTab.EmpTextPanel");
        empTextPanel.setProcessHtml(Globals.get().getInt("PAYDESK_USEHTML") == 1);
        photoPanel = new PhotoPanel();
        photoPanel.setPreferredSize(new Dimension(200, 200));

        JPanel centerPanel = new JPanel(new GridLayout(1, 2, 5, 0));
        add(centerPanel, BorderLayout.CENTER);

        // items of the operator's menus: table or button grid
        itemsPanel = new JPanel(itemsLayout);
        JTable itemTable = new JTable(itemModel, new DeskItemTableColumnModel());
        itemTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        itemTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = itemTable.getSelectedRow();
                // The row is checked against the item set because the selection can outlive a
                // reload that shortened the set.
                if (e.getClickCount() == 2 && row >= 0 && row < itemSet.getCount())
                    addToOrder(itemSet.getItem(row));
            }
        });
        itemsPanel.add(new JScrollPane(itemTable), "LIST");
        itemsGrid = new MenusItemsGrid();
        itemsGrid.addMenusItemsGridListener(this::addToOrder);
        itemsPanel.add(itemsGrid, "GRID");
        centerPanel.add(itemsPanel);

        // the order with editable counts and its total, and the order buttons
        JPanel orderPanel = new JPanel(new BorderLayout());
        orderModel.setData(bill);
        orderTable = new JTable(orderModel, new OrderTableColumnModel());
        orderTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        orderTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // a double click on an item row takes it out of the order (the count cell edits)
                int row = orderTable.getSelectedRow();
                // The view column is converted to the model index so the count-column check still
                // holds after the user drags columns around.
                int column = orderTable.convertColumnIndexToModel(orderTable.getSelectedColumn());
                // Model column 2 is the count cell, so a double click there starts editing instead
                // of removing the row.
                if (e.getClickCount() == 2 && row >= 0 && row < bill.getCount() && column != 2) {
                    bill.delItem(row);
                    onOrderChanged();
                }
            }
        });
        orderPanel.add(new JScrollPane(orderTable), BorderLayout.CENTER);
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        submitButton = new JButton(Common.getStr("PayDeskTab.OrderControl.Submit"));
        submitButton.setFont(font);
        submitButton.addActionListener(e -> onSubmitClick());
        buttonsPanel.add(submitButton);
        discardButton = new JButton(Common.getStr("PayDeskTab.OrderControl.Discard"));
        discardButton.setFont(font);
        // Discard goes back to no employee, which also empties the bill.
        discardButton.addActionListener(e -> setEmp(-1));
        buttonsPanel.add(discardButton);
        orderPanel.add(buttonsPanel, BorderLayout.SOUTH);
        centerPanel.add(orderPanel);

        // The tab starts with no employee: the card prompt is shown, the order is empty and both
        // buttons are disabled.
        setEmp(-1);
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
        // Account types are reloaded from the database each time the tab is shown, before the desk
        // resets.
        Database.getAccTypesDataHolder().updateFromDb();
        setEmp(-1);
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
        setEmp(-1);
    }

    @Override
    public void onTabCardRead(String sKey, String sUid) {
        int id = EmpTools.getEmpIdByKey(sKey);
        // An id of zero or less counts as an unknown card, and the current employee and order stay
        // as they were.
        if (id <= 0) {
            Common.info(this, Common.getStr("PayDeskTab.CardRead.CardNotFound"));
            return;
        }
        setEmp(id);
    }

    /**
     * Shows the employee (-1: none) with an empty order, and reloads the items; SIDEPARAM costs
     * depend on the employee.
     */
    private void setEmp(int id) {
        empId = id;
        // The bill is cleared before the models get the new id, so an order never carries over
        // from one employee to the next.
        bill.clear();
        itemModel.setEmpId(id);
        orderModel.setEmpId(id);

        empPanel.removeAll();
        if (id == -1) {
            empPanel.add(cardPromptLabel, BorderLayout.CENTER);
        } else {
            String template = Globals.get().getString("PAYDESK_EMPINFOTEXT");
            // Null, an empty value or the literal reference "$PayDeskTab.EmpInfoText" all fall
            // back to the localized template.
            if (template == null || template.isEmpty() || "$PayDeskTab.EmpInfoText".equals(template))
                template = Common.getStr("PayDeskTab.EmpInfoText");
            empTextPanel.setTemplate(template);
            empTextPanel.setValue(new EmpVarsSet(id));
            empPanel.add(empTextPanel, BorderLayout.CENTER);
            photoPanel.setEmp(id, new java.util.Date());
            empPanel.add(photoPanel, BorderLayout.EAST);
        }
        empPanel.revalidate();
        empPanel.repaint();

        // Items are reloaded on every employee change. The availability filter applies only when
        // PAYDESK_SHOW_AVAIL_ITEMS_ONLY is exactly 1.
        itemSet.loadForAllAccessableMenus(-1);
        if (Globals.get().getInt("PAYDESK_SHOW_AVAIL_ITEMS_ONLY") == 1)
            itemSet.retainAvailableNowOnly();
        itemModel.setData(itemSet);
        itemModel.fireGlobalUpdate();
        // Any value other than "GRID", null included, shows the list. The grid is refreshed only
        // when it is the card being shown.
        boolean grid = "GRID".equals(Globals.get().getString("PAYDESK_MENUS_ITEMS_DISP_MODE"));
        if (grid)
            itemsGrid.updateMenusItems(-1);
        itemsLayout.show(itemsPanel, grid ? "GRID" : "LIST");
        onOrderChanged();
    }

    /**
     * Adds one unit of the item, or one more to its row if it is in the order already.
     */
    private void addToOrder(PayMenuItem item) {
        if (empId == -1) {
            Common.info(this, Common.getStr("PayDeskTab.Emp.CardPrompt"));
            return;
        }
        // -1 means the item is not in the order yet, so a new row with count 1 is added.
        int idx = bill.getIndexByItemId(item.getId());
        if (idx == -1)
            bill.addItem(new PayBill.Row(item, 1));
        else
            bill.getItem(idx).setCount(bill.getItem(idx).getCount() + 1);
        onOrderChanged();
    }

    private void onOrderChanged() {
        orderModel.fireGlobalUpdate();
        // Submit needs both an employee and at least one order row. Discard needs only an
        // employee.
        submitButton.setEnabled(empId != -1 && bill.getCount() > 0);
        discardButton.setEnabled(empId != -1);
    }

    private void onSubmitClick() {
        // A count still being typed is committed to the bill first, so the charge and the check
        // use the edited value.
        if (orderTable.getCellEditor() != null)
            orderTable.getCellEditor().stopCellEditing();
        // This repeats the button's enable rule in case the handler runs while the state is stale.
        if (empId == -1 || bill.getCount() == 0)
            return;
        // The call shows its own error and returns true when there is no server connection, and
        // then nothing is charged.
        if (Server.get().showErrorIfNotConnected())
            return;
        // The check details come from the same bill and employee that sell charges, taken before
        // the desk is reset.
        PayLogDetails details = bill.toPayLogDetails(empId);
        Sale sale = sell(empId, bill);
        if (!sale.success) {
            Common.error(MainWindow.get(), sale.text);
            return;
        }
        // Without a personal data record, the check gets an empty name and an empty number.
        PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(empId);
        try {
            PayCheck.printPayLogDetails(details, xPDI == null ? "" : xPDI.name,
                    xPDI == null || xPDI.number == null ? "" : xPDI.number);
        } catch (PayCheck.PrintException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), ex.getMessage());
        }
        Common.info(this, sale.text);
        setEmp(-1);
    }

    /**
     * Charges the employee for the bill from the first account whose type every item accepts, if
     * its balance (with the type's credit) covers the total. The server performs the withdrawal;
     * it succeeded when the balance read back has changed (or the total is zero).
     */
    public static Sale sell(int empId, PayBill bill) {
        AccountSet accounts = new AccountSet();
        accounts.loadForEmp(empId);
        // Null means no account of this employee has a type that every item in the bill accepts.
        Account account = accounts.findByType(bill.getCommonAccTypes());
        if (account == null)
            return new Sale(false, Common.getStr("PayDeskTab.Sale.NoAccount"));
        double total = bill.getTotalCost(empId);
        if (!account.canBeWithdraw(total))
            return new Sale(false, Common.getStr("PayDeskTab.Sale.NotEnoughMoney", account.getTypeName(), account.getValue(), total));
        double before = account.getValue();
        account.withdraw(bill.toPayLogDetails(empId));
        // Success is judged by the balance changing. For example, 100 before with a total of 30
        // must read back 70; a balance still at 100 is reported as failed. A zero total is
        // expected to leave the balance unchanged, so it counts as success.
        if (total != 0 && account.getValue() == before)
            return new Sale(false, Common.getStr("PayDeskTab.Sale.Failed"));
        return new Sale(true, Common.getStr("PayDeskTab.Sale.Done", total, account.getTypeName(), account.getValue()));
    }
}
