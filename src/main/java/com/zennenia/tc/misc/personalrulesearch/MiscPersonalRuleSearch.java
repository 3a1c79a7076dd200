/*
 * Finds the available employees bound to chosen access rules and selects them in a PersonalTree.
 * Rules are picked either through a selection dialog (runInteractive) or by a name substring
 * looked up in ACCESSRULES (runManual). Both entry points limit rules to power indexes 12 through
 * 15 and pass a set of rule IDs to run. run queries PERSONAL through RULEBINDINGS, maps each ID to
 * a PersonalDataItem from the in-memory holder, and tells the user when nothing matched.
 */
package com.zennenia.tc.misc.personalrulesearch;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalTree;
import com.zennenia.tc.rules.RuleSelectionFrame;

import java.awt.Window;
import java.sql.ResultSet;
import java.util.HashSet;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class MiscPersonalRuleSearch {

    public static void runInteractive(PersonalTree tree) {
        AccessRuleOverview rule = null;
        // The selection dialog needs a JFrame or JDialog owner; if the tree sits in neither, rule
        // stays null and the method returns without doing anything.
        Object ancestorWindow = SwingUtilities.getAncestorOfClass(Window.class, tree);
        // This is the same power index range, 12 to 15, that runManual filters on in SQL.
        HashSet<Integer> xPowerIdx = new HashSet<>();
        xPowerIdx.add(15);
        xPowerIdx.add(14);
        xPowerIdx.add(13);
        xPowerIdx.add(12);
        if (ancestorWindow instanceof JFrame) {
            rule = RuleSelectionFrame.execute((JFrame) ancestorWindow,
                    Common.getStr("misc.PersonalRuleSearch.SelectRule"),
                    xPowerIdx,
                    null,
                    true, true, false, false, false);
        } else if (ancestorWindow instanceof JDialog) {
            rule = RuleSelectionFrame.execute((JDialog) ancestorWindow,
                    Common.getStr("misc.PersonalRuleSearch.SelectRule"),
                    xPowerIdx,
                    null,
                    true, true, false, false);
        }
        if (rule == null) {
            return;
        }
        HashSet<Integer> rules = new HashSet<>();
        rules.add(rule.getId());
        run(tree, rules);
    }

    public static void runManual(PersonalTree tree) {
        // A null answer, as from cancelling the prompt, ends the search.
        String text = Common.askForString(tree, Common.getStr("misc.PersonalRuleSearch.EnterNameSubstring"));
        if (text == null) {
            return;
        }
        HashSet<Integer> rules = new HashSet<>();
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // Percent signs in the input are escaped so they match literally, e.g. 50% becomes the
            // pattern %50\%%; the pattern is then passed as a query parameter.
            String likePattern = "%" + text.replace("%", "\\%") + "%";
            ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM ACCESSRULES WHERE RULETYPE='NORMAL' AND (POWERIDX BETWEEN 12 AND 15) AND NAME LIKE ?",
                    likePattern);
            while (xSqlRes.next()) {
                rules.add(xSqlRes.getInt("ID"));
            }
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
        }

        // Also reached when the query failed, because the exception is only logged and rules stays
        // empty.
        if (rules.size() < 1) {
            Common.info(tree, Common.getStr("misc.PersonalRuleSearch.NoRulesFound"));
            return;
        }

        run(tree, rules);
    }

    private static void run(PersonalTree tree, HashSet<Integer> rules) {
        // This guard keeps the SQL from ending up with an empty IN () list.
        if (rules.size() < 1) {
            return;
        }

        Database.get();
        PersonalDataHolder pdh = Database.getPersonalDataHolder();
        HashSet<PersonalDataItem> emps = new HashSet<>();

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            StringBuilder sb = new StringBuilder();
            // Rule IDs are Integers, so they are appended directly into the statement; for IDs 3
            // and 7 the list reads IN (3,7), in whatever order the HashSet yields them.
            sb.append("SELECT ID FROM PERSONAL WHERE ID IN (SELECT PERSONAL_ID FROM RULEBINDINGS WHERE RULE_ID IN (");
            boolean first = true;
            for (Integer ruleId : rules) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(ruleId);
            }
            sb.append(")) AND STATUS='AVAILABLE' AND TYPE='EMP'");
            ResultSet xSqlRes = xSqlConnection.query(sb.toString());
            while (xSqlRes.next()) {
                int empId = xSqlRes.getInt("ID");
                // IDs that the holder does not know are skipped, so emps can end up smaller than
                // the number of rows returned.
                PersonalDataItem empItem = pdh.getById(empId);
                if (empItem != null) {
                    emps.add(empItem);
                }
            }
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
        }

        if (emps.size() < 1) {
            Common.info(tree, Common.getStr("misc.PersonalRuleSearch.NoEmpsFound"));
            return;
        }

        // With multi-selection enabled every found employee is selected; otherwise only one is,
        // and because a HashSet has no defined order, which employee gets picked is not fixed.
        if (tree.isMultiplySelectionAllowed()) {
            PersonalDataItem[] items = new PersonalDataItem[emps.size()];
            int i = 0;
            for (PersonalDataItem item : emps) {
                items[i++] = item;
            }
            tree.setSelection(items);
        } else {
            tree.setSelection(emps.iterator().next());
        }
    }
}
