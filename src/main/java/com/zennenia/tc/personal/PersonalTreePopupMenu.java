/*
 * Builds a right-click menu for a PersonalTree with two personal-rule-search actions, interactive
 * and manual, each handing the tree to MiscPersonalRuleSearch when chosen.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.misc.personalrulesearch.MiscPersonalRuleSearch;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class PersonalTreePopupMenu extends JPopupMenu {
    private PersonalTree tree;

    /**
     * Uses the same test as the constructor, so false means the menu would have no items.
     */
    public static boolean isMenuEnabled() {
        return Globals.get().getInt("MISC_PERSONALRULESEARCH") > 0;
    }

    public PersonalTreePopupMenu(PersonalTree tree) {
        this.tree = tree;

        // The setting is read once here, so later changes don't alter an existing menu.
        if (Globals.get().getInt("MISC_PERSONALRULESEARCH") > 0) {
            JMenuItem menuItem = new JMenuItem(Common.getStr("misc.PersonalRuleSearch.Menu.Interactive"));
            add(menuItem);
            menuItem.addActionListener((e) -> MiscPersonalRuleSearch.runInteractive(tree));

            menuItem = new JMenuItem(Common.getStr("misc.PersonalRuleSearch.Menu.Manual"));
            add(menuItem);
            menuItem.addActionListener((e) -> MiscPersonalRuleSearch.runManual(tree));
        }
    }
}
