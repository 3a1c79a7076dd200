package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.EntityNotifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {

    private KeyRacksPanel keyRacksPanel;

    /**
     * Rebuilds the key authorization rules of the selected key rack: the elements of each main rule
     * are spread over its rules, 15 per rule, each rule linking to the next; unused rules are deleted.
     */
    private void refreshKeyAuthRules() {
        SqlConnection connection = SqlPool.alloc();
        try {
            List<Integer> mainRulesID = new ArrayList<>();
            ResultSet rs = connection.query("SELECT ID, TYPE FROM KR_KG_KEY_AUTH " +
                    "WHERE RULE_ID IS NULL AND KEYRACK_ID=" + keyRacksPanel.keyRacksTablePanel.getSelectedKeyRackId());
            while (rs.next()) {
                mainRulesID.add(rs.getInt("ID"));
            }
            // Each main rule is rebuilt independently; elements come from fillRule in the order
            // they will be packed.
            for (int mainRuleID : mainRulesID) {
                List<Integer> rulesID = new ArrayList<>();
                List<Integer> ruleElementsID = new ArrayList<>();
                fillRule(mainRuleID, ruleElementsID, rulesID);

                if ((ruleElementsID.size() - 1) / 15 > rulesID.size()) {
                    throw new SQLException("Not enough rules to write items");
                }

                StringBuilder query = new StringBuilder();
                int ruleNum = 0;
                // The float division makes a partial chunk count, so 40 elements give chunks 0, 1
                // and 2. With no elements the loop is skipped and rule 0 is still kept.
                while (ruleNum < ruleElementsID.size() / 15f) {
                    query.append("UPDATE KR_KG_KEY_AUTH SET RULE_ID = ").append(rulesID.get(ruleNum)).append(" WHERE ID IN (");
                    for (int elemNum = ruleNum * 15; elemNum < ruleElementsID.size() && elemNum < ruleNum * 15 + 15; elemNum++) {
                        query.append(ruleElementsID.get(elemNum)).append(",");
                    }
                    // More than 16 elements remain from this chunk on, so this rule takes 15
                    // elements plus the next rule's ID as its 16th entry. With 40 elements, rule 0
                    // links to rule 1, rule 1 links to rule 2, and rule 2 takes the last 10.
                    if (ruleNum * 15 + 15 + 1 < ruleElementsID.size()) {
                        query.append(rulesID.get(ruleNum + 1)).append(")");
                        connection.update(query.toString());
                        query.setLength(0);
                    } else {
                        // Exactly 16 remain, so the last element takes the link slot instead of
                        // another rule.
                        if (ruleNum * 15 + 15 + 1 == ruleElementsID.size()) {
                            query.append(ruleElementsID.get(ruleElementsID.size() - 1));
                        } else {
                            // Drops the trailing comma left by the element loop.
                            query.delete(query.length() - 1, query.length());
                        }
                        query.append(")");
                        connection.update(query.toString());
                        query.setLength(0);
                        break;
                    }
                    ruleNum++;
                }
                // After the break ruleNum is the last rule written, so this moves it to the first
                // unused rule.
                ruleNum++;
                if (ruleNum < rulesID.size()) {
                    query.setLength(0);
                    query.append("DELETE FROM KR_KG_KEY_AUTH WHERE ID IN(");
                    while (ruleNum < rulesID.size()) {
                        query.append(rulesID.get(ruleNum)).append(",");
                        ruleNum++;
                    }
                    // Drops the trailing comma before closing the list.
                    query.delete(query.length() - 1, query.length()).append(")");
                    connection.update(query.toString());
                }
            }
        } catch (SQLException e1) {
            Common.logException(e1);
        } finally {
            SqlPool.release(connection);
        }
    }
}
