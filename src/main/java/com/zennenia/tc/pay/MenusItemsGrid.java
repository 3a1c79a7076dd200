/*
 * Builds a scrollable touch grid with a top panel of menu buttons and a lower panel showing the
 * item buttons of the selected menu. Menus are read from the database for the active user, limited
 * to menus also assigned to a secondary user when one is set. Every item button is built up front
 * and cached per menu ID, so picking a menu only swaps cached buttons into the items panel. Item
 * clicks are passed to registered listeners. Cell size, gap and font come from global settings,
 * and the grid rebuilds whenever one of those settings changes.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.paydesktablite.BigArrowsBasicScrollBarUI;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

/**
 * This JPanel implements on-screen grid of buttons for menus and items
 */
public class MenusItemsGrid extends JPanel {
    /**
     * Default font size
     */
    public static final int CELL_FONT_SIZE_DEFAULT = 16;

    /**
     * Font size lower bound
     */
    public static final int CELL_FONT_SIZE_MIN = 8;

    /**
     * Font size upper bound
     */
    public static final int CELL_FONT_SIZE_MAX = 200;

    /**
     * Defaults only; initButtons overwrites both from PAY_GRID_CELL_SIZE before any button is
     * made, with gap always a tenth of the side.
     */
    private int sideSize = 200;
    private int gap = 10;
    /**
     * Starts as the panel's own font; each rebuild derives a new size from the previous derived
     * font, keeping its face and style.
     */
    private Font customFont = getFont();

    private JPanel commonPanel;
    private JPanel menusPanel;
    /**
     * Filled by initButtons in the order the loaded menu collection iterates, cleared at the start
     * of each rebuild.
     */
    private Vector<JButton> menusButtons = new Vector<>();

    private JPanel itemsPanel;
    /**
     * Points at one of the vectors stored in menuIDToItemsButtonsMap, or at an empty vector when
     * there are no menus; it is what calculateHeight sizes the items panel from.
     */
    private Vector<JButton> itemsButtonsCurrent = new Vector<>();
    /**
     * Insertion order follows the menu collection; a menu whose items are all filtered out still
     * gets an entry holding an empty vector.
     */
    private LinkedHashMap<Integer, Vector<JButton>> menuIDToItemsButtonsMap = new LinkedHashMap<>();

    /**
     * Extra user identifier to show items intersection
     */
    private int secondaryUserId = -1;

    /**
     * Each menu button gets its own listener bound to one menu, so the click needs no lookup by
     * button.
     */
    private class MenuButtonListener implements ActionListener {
        private PayMenu payMenu;

        public MenuButtonListener(PayMenu xPayMenu) {
            payMenu = xPayMenu;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            onMenuSelectedByButton(payMenu);
        }
    }

    /**
     * Puts the selected menu's cached buttons into the items panel in place of the old ones, then
     * resizes both panels; a null menu leaves the grid unchanged.
     */
    private void onMenuSelectedByButton(PayMenu xPayMenu) {
        if (xPayMenu != null) {
            itemsButtonsCurrent = menuIDToItemsButtonsMap.get(xPayMenu.getId());
            itemsPanel.removeAll();
            for (JButton xButton : itemsButtonsCurrent) {
                itemsPanel.add(xButton);
            }
            calculateHeight();
        }
    }

    private class MenuItemButtonListener implements ActionListener {
        private PayMenuItem payMenuItem;

        public MenuItemButtonListener(PayMenuItem xPayMenuItem) {
            payMenuItem = xPayMenuItem;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            onMenuItemSelectedByButton(payMenuItem);
        }
    }

    /**
     * Listener for callbacks from this widget
     */
    public interface MenusItemsGridListener {
        /**
         * Triggers when item button is clicked
         *
         * @param menuItem selected menu item
         */
        void onMenuItemClicked(PayMenuItem menuItem);
    }

    /**
     * Null items are dropped here, so listeners never receive null.
     */
    private void onMenuItemSelectedByButton(PayMenuItem xPayMenuItem) {
        if (xPayMenuItem != null) {
            notifyMenusItemsGridListeners(xPayMenuItem);
        }
    }

    /**
     * Attached to every button; FlowLayout moves buttons when the width changes and rows rewrap,
     * and each move recomputes the panel heights.
     */
    private ComponentAdapter componentAdapterForBtns = new ComponentAdapter() {
        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            calculateHeight();
        }
    };

    /**
     * Listeners are called in the order they were added, and one added twice is called twice.
     */
    private Vector<MenusItemsGridListener> menusItemsGridListeners = new Vector<>();

    /**
     * Add listener
     *
     * @param listener listener to add
     */
    public void addMenusItemsGridListener(MenusItemsGridListener listener) {
        menusItemsGridListeners.add(listener);
    }

    /**
     * Remove listener
     *
     * @param listener listener to remove
     */
    public void removeMenusItemsGridListener(MenusItemsGridListener listener) {
        menusItemsGridListeners.remove(listener);
    }

    private void notifyMenusItemsGridListeners(PayMenuItem selectedPayMenuItem) {
        for (MenusItemsGridListener l : menusItemsGridListeners) {
            l.onMenuItemClicked(selectedPayMenuItem);
        }
    }

    /**
     * Counts the buttons sharing the first button's Y to get buttons per row, then sizes each
     * panel as rows * (gap + side) + gap; with side 200, gap 20, 10 menus and 4 per row that is 3
     * rows and 680 pixels. The larger list must hold at least one button because get(0) is used.
     */
    private void calculateHeight() {
        Vector<JButton> xManyBtns;
        int iRowLength = 0; // number of buttons on one row
        int iY; // button Y (vertical orientation)

        // get row length (as number of buttons)
        xManyBtns  = menusButtons.size() >= itemsButtonsCurrent.size() ? menusButtons : itemsButtonsCurrent;
        // Until laid out, Swing components sit at Y 0, so every button then counts as one row; the
        // move events that follow layout recompute it with real positions.
        iY = xManyBtns.get(0).getY();
        for(JButton xButton : xManyBtns) {
            if(iY != xButton.getY()) {
                break;
            }
            iRowLength++;
        }

        // set menus panel height
        int iMenusRows = (int)Math.ceil((double)menusButtons.size() / (double)iRowLength);
        // The width is one cell plus two gaps, so the preferred width asks for a single column and
        // the real width comes from the enclosing layout.
        menusPanel.setPreferredSize(new Dimension(gap + sideSize + gap, iMenusRows * (gap + sideSize) + gap));

        // set items panel height
        int iItemsRows = (int)Math.ceil((double)itemsButtonsCurrent.size() / (double)iRowLength);
        itemsPanel.setPreferredSize(new Dimension(gap + sideSize + gap, iItemsRows * (gap + sideSize) + gap));

        // and there is a magic call to reset scrollbar
        commonPanel.setSize(commonPanel.getSize().width - 1, commonPanel.getSize().height - 1);
    }

    /**
     * Constructor
     */
    public MenusItemsGrid() {
        // commonPanel holds menus at the top and items below in one scroll pane, so both scroll
        // together; the scroll bars are 40 pixels thick with large arrows for touch use.
        super();

        setLayout(new BorderLayout());

        commonPanel = new JPanel(new BorderLayout());

        menusPanel = new JPanel();
        menusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, gap, gap));
        menusPanel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
        menusPanel.setBorder(new MatteBorder(0, 0, 1, 0, UIManager.getColor("Component.borderColor")));

        itemsPanel = new JPanel();
        itemsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, gap, gap));

        commonPanel.add(menusPanel, BorderLayout.NORTH);
        commonPanel.add(itemsPanel, BorderLayout.CENTER);

        JScrollPane xScrollPane = new JScrollPane(commonPanel);
        add(xScrollPane);
        xScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        xScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(40, 40));
        xScrollPane.getVerticalScrollBar().setUI(new BigArrowsBasicScrollBarUI());
        xScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        xScrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(40, 40));
        xScrollPane.getHorizontalScrollBar().setUI(new BigArrowsBasicScrollBarUI());

        // Must run after both panels exist, since it sets their layouts and fills them.
        initButtons();

        // Other global setting names are ignored; these three change cell size, font or item
        // filtering, and a full rebuild is needed for each.
        Globals.get().addEntityListener((param) -> {
            if ("PAY_GRID_CELL_SIZE".equals(param) ||
                "PAY_GRID_CELL_FONT_SIZE".equals(param) ||
                "PAYDESK_SHOW_AVAIL_ITEMS_ONLY".equals(param)) {
                initButtons();
            }
        });
    }

    /**
     * Escapes HTML special characters in a string to prevent injection.
     *
     * @param s input string
     * @return escaped string
     */
    private String escapeHtml(String s) {
        // The ampersand is replaced first so the entities added later are not escaped again;
        // "A&B<1>" becomes "A&amp;B&lt;1&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Rebuilds every button from the current settings and database, then shows the first menu's
     * items.
     */
    private void initButtons() {
        JButton xBtn;

        sideSize = Globals.get().getInt("PAY_GRID_CELL_SIZE");
        // Integer division: a side of 150 gives a gap of 15, a side of 9 gives 0.
        gap = sideSize / 10;
        // New layout objects are needed so the recalculated gap takes effect.
        menusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, gap, gap));
        itemsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, gap, gap));

        menusButtons.clear();
        menuIDToItemsButtonsMap.clear();

        customFont = customFont.deriveFont((float)Globals.get().getInt("PAY_GRID_CELL_FONT_SIZE"));

        int userId = ActiveUser.getId();
        String curDateStr = Common.formatDate(new Date());

        // get menus
        SqlConnection xSqlConnection = null;
        Collection<PayMenu> xMenusTemp = new ArrayList<>();
        try {
            xSqlConnection = SqlPool.alloc();

            // The parameter order must match the %s, %s, %d placeholders, and the secondary ID is
            // added only when the query text contains the fourth %d.
            Vector<Object> xQueryParams = new Vector<>();
            xQueryParams.add(curDateStr);
            xQueryParams.add(curDateStr);
            xQueryParams.add(userId);
            if(secondaryUserId != -1) {
                xQueryParams.add(secondaryUserId);
            }

            // A null locale makes String.format apply no localization, so numbers are printed
            // without locale-specific digits or grouping.
            String query = String.format((Locale) null,
                "SELECT ID FROM PAYMENUS " +
                "WHERE STARTDATE<='%s' AND ENDDATE>='%s' AND " +
                "ID IN (SELECT MENUID FROM PAYMENUUSERS WHERE USERID=%d" +
                (secondaryUserId == -1 ? ")" :
                ") AND ID IN (SELECT MENUID FROM PAYMENUUSERS WHERE USERID=%d)"
                ),
                xQueryParams.toArray()
            );
            ResultSet xSqlRes = xSqlConnection.query(query);

            ArrayList<Integer> idList = new ArrayList<>(1000);
            while(xSqlRes.next()) {
                idList.add(xSqlRes.getInt("ID"));
            }

            xMenusTemp = PayMenu.load(idList);
        } catch (SQLException xSQLE) {
            Common.logException(xSQLE);
        } finally {
            SqlPool.release(xSqlConnection);
        }

        // menus buttons
        for (PayMenu menu : xMenusTemp) {
            xBtn = new JButton();
            xBtn.setPreferredSize(new Dimension(sideSize, sideSize));
            menusButtons.add(xBtn);
            xBtn.addComponentListener(componentAdapterForBtns);
            xBtn.setText("<html>" + escapeHtml(menu.getName()) + "</html>");
            xBtn.addActionListener(new MenuButtonListener(menu));
            xBtn.setFont(customFont);
            xBtn.setBackground(menu.getColor());
            tuneFontColorForButton(xBtn);
            xBtn.setFocusPainted(false);
        }

        // items buttons
        for (PayMenu menu : xMenusTemp) {
            Vector<JButton> xItemsButtonsForMenu = new Vector<>();
            for (int iItem = 0; iItem < menu.getItems().size(); iItem++) {
                if ((Globals.get().getInt("PAYDESK_SHOW_AVAIL_ITEMS_ONLY") != 1) ||
                        menu.getItems().get(iItem).isPayMenuItemAvailableNow()) {
                    String buttonText = escapeHtml(menu.getItems().get(iItem).getName());
                    xBtn = new JButton("<html>" + buttonText + "</html>");
                    xBtn.setPreferredSize(new Dimension(sideSize, sideSize));
                    xItemsButtonsForMenu.add(xBtn);
                    xBtn.addComponentListener(componentAdapterForBtns);
                    xBtn.addActionListener(new MenuItemButtonListener(menu.getItems().get(iItem)));
                    xBtn.setFont(customFont);
                    xBtn.setBackground(menu.getItems().get(iItem).getColor());
                    tuneFontColorForButton(xBtn);
                    xBtn.setFocusPainted(false);
                }
            }
            menuIDToItemsButtonsMap.put(menu.getId(), xItemsButtonsForMenu);
        }

        // add menus
        menusPanel.removeAll();
        for (JButton xButton : menusButtons) {
            menusPanel.add(xButton);
        }
        // Selecting the first menu also fills the items panel and runs calculateHeight, which is
        // safe here because menusButtons is non-empty.
        if (!xMenusTemp.isEmpty()) {
            onMenuSelectedByButton(xMenusTemp.iterator().next());
        } else {
            itemsButtonsCurrent = new Vector<>();
            itemsPanel.removeAll();
        }

        updateUI();
    }

    /**
     * Update menus and items from database
     *
     * @param iSecondaryUserId secondary user id to show items intersection
     */
    public void updateMenusItems(int iSecondaryUserId) {
        // -1 means no secondary user, which drops the second subquery.
        secondaryUserId = iSecondaryUserId;
        initButtons();
    }

    /**
     * Change btn font color if btn bg color is too bright
     *
     * @param xBtn - button to adjust
     */
    private void tuneFontColorForButton(JButton xBtn) {
        // Computes luma from the background and picks black text for bright colours and white for
        // dark ones. Yellow (255,255,0) gives 225, so black; pure blue (0,0,255) gives 29, so
        // white.
        double dR = xBtn.getBackground().getRed();
        double dG = xBtn.getBackground().getGreen();
        double dB = xBtn.getBackground().getBlue();

        // Y' = 0.299 R + 0.587 G + 0.114 B
        int g = (int) (dR * 0.2989 + dG * 0.5870 + dB * 0.1140);
        if (g > 127)
            xBtn.setForeground(Color.BLACK);
        else
            xBtn.setForeground(Color.WHITE);
    }
}
