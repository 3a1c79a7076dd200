package com.zennenia.tc.paydesktablite;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.pay.MenusItemsGrid;
import com.zennenia.tc.pay.PayBill;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.paydesktab.PayDeskTab;
import com.zennenia.tc.personal.EmpTools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Self-service pay desk for a touch screen. The employee is chosen by card or on the on-screen
 * keyboard; with PAYDESK_LITE_SELL_MODE ALL the employees of the chosen one's department are
 * offered with check marks instead. A touched item of the menu grid is sold to every chosen
 * employee, and the results stay on screen until Close or the countdown ends (Pause stops it).
 */
public class PayDeskTabLite extends MainWindowTab {
    public static String ICON_NAME = "icon-tab-paydesklite-%EN_RU%.png";
    public static String ICON_TEXT = Common.getStr("PayDeskTabLite.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("PayDeskTabLite.Title");

    /** Font of the lists and labels on the touch screen. */
    public static final Font PAYDESKLITE_BIGFONT = new Font("SansSerif", Font.PLAIN, 28);

    /** Seconds the results stay on screen before the tab goes back to the employee choice. */
    private static final int CLOSE_COUNTDOWN_SECONDS = 15;

    /**
     * These names key the CardLayout cards. showSelect, showMenu and the other handlers switch
     * between them by these names only.
     */
    private static final String CARD_SELECT = "SELECT", CARD_GROUP = "GROUP", CARD_MENU = "MENU", CARD_RESULT = "RESULT";

    /**
     * Result of a sale for one employee, as listed by the service panel (sorted by name).
     */
    public static class EmpOrderInfoRow implements Comparable<EmpOrderInfoRow> {
        public final int id;
        public final String name;
        public final boolean result;
        public final String orderDetails;

        public EmpOrderInfoRow(int id, String name, boolean result, String orderDetails) {
            this.id = id;
            // A null name becomes "?" so that compareTo and the list text never meet null.
            this.name = name == null ? "?" : name;
            this.result = result;
            this.orderDetails = orderDetails;
        }

        @Override
        public int compareTo(EmpOrderInfoRow o) {
            // Plain String order is used, so it is case-sensitive, and equal names compare as 0.
            return name.compareTo(o.name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final CardLayout cards = new CardLayout();
    private final PersonalSelectionOnscrKeybrd selectPanel;
    private final PersonalSelectionGroupList groupList;
    private final MenusItemsGrid menusGrid;
    private final ServicePanel servicePanel;
    private final Timer countdownTimer;
    private int countdown;
    /**
     * This holds the employees the next touched item is sold to. It is reset to empty whenever the
     * choice screen is shown.
     */
    private List<Integer> chosenEmps = new ArrayList<>();

    public PayDeskTabLite() {
        setLayout(cards);

        selectPanel = new PersonalSelectionOnscrKeybrd();
        selectPanel.addEntityListener(this::onEmpChosen);
        add(selectPanel, CARD_SELECT);

        groupList = new PersonalSelectionGroupList();
        // submit sends an event, discard sends null
        groupList.setActionListener(e -> {
            if (e == null)
                showSelect();
            else
                showMenu(new ArrayList<>(groupList.getResultSet()));
        });
        add(groupList, CARD_GROUP);

        JPanel menuPanel = new JPanel(new BorderLayout());
        menusGrid = new MenusItemsGrid();
        menusGrid.addMenusItemsGridListener(this::onMenuItemClicked);
        menuPanel.add(menusGrid, BorderLayout.CENTER);
        JPanel menuButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        JButton backButton = new JButton(Common.getStr("PayDeskTab.OrderControl.Discard"));
        backButton.setFont(PAYDESKLITE_BIGFONT);
        backButton.addActionListener(e -> showSelect());
        menuButtons.add(backButton);
        menuPanel.add(menuButtons, BorderLayout.SOUTH);
        add(menuPanel, CARD_MENU);

        servicePanel = new ServicePanel();
        // Close sends an event, Pause sends null
        servicePanel.setActionListener(e -> {
            if (e == null)
                stopCountdown();
            else
                showSelect();
        });
        add(servicePanel, CARD_RESULT);

        // The timer ticks once a second. Starting from 15, the Close button counts 14 down to 0,
        // and at 0 the tab returns to the choice, which also stops the timer.
        countdownTimer = new Timer(1000, e -> {
            countdown--;
            servicePanel.updateCloseButtonText(countdown);
            if (countdown <= 0)
                showSelect();
        });
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
        Database.getAccTypesDataHolder().updateFromDb();
        showSelect();
    }

    @Override
    public void onFocusLost() {
        // Leaving the tab stops the countdown, so the timer never switches cards on a tab that is
        // not shown.
        stopCountdown();
    }

    @Override
    public boolean isTabDataModified() {
        return false;
    }

    /**
     * Nothing is left pending here: every touch sells at once, and isTabDataModified is always
     * false.
     */
    @Override
    public void discardChanges() {
    }

    @Override
    public void onTabCardRead(String sKey, String sUid) {
        int empId = EmpTools.getEmpIdByKey(sKey);
        if (empId <= 0) {
            Common.info(this, Common.getStr("PayDeskTab.CardRead.CardNotFound"));
            return;
        }
        // A card read during the results cancels the countdown and goes straight to the new
        // employee.
        stopCountdown();
        onEmpChosen(empId);
    }

    /**
     * An employee chosen on the keyboard or by card; -1 (back) returns to the choice.
     */
    private void onEmpChosen(Integer empId) {
        // Null and any negative id count as going back.
        if (empId == null || empId < 0) {
            showSelect();
            return;
        }
        PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(empId);
        // Group mode needs the ALL setting plus records for both the employee and its parent.
        // Otherwise only the card holder is charged.
        if ("ALL".equals(Globals.get().getString("PAYDESK_LITE_SELL_MODE")) && xPDI != null
                && Database.getPersonalDataHolder().getById(xPDI.parentId) != null) {
            groupList.setDep(xPDI.parentId);
            cards.show(this, CARD_GROUP);
        } else {
            showMenu(Collections.singletonList(empId));
        }
    }

    private void showMenu(List<Integer> emps) {
        chosenEmps = emps;
        // The grid is reloaded every time the menu is shown.
        menusGrid.updateMenusItems(-1);
        cards.show(this, CARD_MENU);
    }

    private void onMenuItemClicked(PayMenuItem item) {
        List<EmpOrderInfoRow> rows = new ArrayList<>();
        // Each employee gets a separate one-unit bill and sale, so one failure does not stop the
        // rest. An empty list leads to an empty results screen.
        for (int empId : chosenEmps) {
            PayBill bill = new PayBill();
            bill.addItem(new PayBill.Row(item, 1));
            PayDeskTab.Sale sale = PayDeskTab.sell(empId, bill);
            rows.add(new EmpOrderInfoRow(empId, EmpTools.getNameEmpById(empId), sale.success,
                    item.getName() + "\n" + sale.text));
        }
        servicePanel.setEmpSet(rows);
        cards.show(this, CARD_RESULT);
        // The countdown is reset before the restart, so each new sale gets the full time again.
        countdown = CLOSE_COUNTDOWN_SECONDS;
        servicePanel.updateCloseButtonText(countdown);
        countdownTimer.restart();
    }

    private void stopCountdown() {
        countdownTimer.stop();
        servicePanel.updateCloseButtonText(0);
    }

    private void showSelect() {
        stopCountdown();
        chosenEmps = new ArrayList<>();
        // showing the card calls setVisible(true), which reloads the employees and clears the input
        cards.show(this, CARD_SELECT);
    }
}
