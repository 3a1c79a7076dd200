/*
 * Checks each employee about to be bound to a rule against that employee's existing rule bindings
 * and rejects anyone already bound to another rule that intersects it. Rejections build up as
 * lines in a read-only text area. The dialog is shown only by afterValidation, so that call has to
 * come after the validate calls. Ids that pass validateAdd, and every id given to validateDel,
 * build up in a set that getAllAffectedPersonal returns.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.PersonalChooserValidator;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

//Rejects personnel already bound to another rule that intersects this one and lists them in a dialog
public class RulePersonalValidator extends TCDialog implements PersonalChooserValidator {
    protected RuleDataHolder m_xDataHolder;
    /**
     * The rule every other binding is compared with, looked up once from the holder when the
     * dialog is built.
     */
    RuleDataItem m_xRule;
    JTextArea m_xTextArea;
    /**
     * Set by the first rejection, so the header line is written only once and afterValidation
     * knows to show the dialog.
     */
    boolean anyoneRejected = false;
    /**
     * Only accepted ids go in; a rejected id, or one that failed on a database error, is never
     * added.
     */
    HashSet<Integer> m_xAllAffectedPersonal = new HashSet<Integer>();

    public RulePersonalValidator(RuleDataHolder xDataHolder, int iRuleId) {
        super(MainWindow.get(), Common.getStr("RulesTab.PersonalModRejected.Title"));
        m_xDataHolder = xDataHolder;
        m_xRule = m_xDataHolder.findRule(iRuleId);
        setSize(720, 405);
        center();
        this.setLayout(null);

        this.m_xTextArea = new JTextArea();
        this.m_xTextArea.setComponentPopupMenu(new StdTextPopupMenu(false));
        this.m_xTextArea.setEditable(false);
        this.m_xTextArea.setFont(this.getFont());
        JScrollPane xTextScroll = new JScrollPane(this.m_xTextArea);
        xTextScroll.setBounds(8, 15, 695, 300);
        this.add(xTextScroll);

        JButton xOkButton = new JButton("OK");
        xOkButton.setBounds(500, 340, 200, 30);
        this.add(xOkButton);
        xOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
            }
        });
    }

    public void beforeValidation() {

    }

    public boolean validateAdd(int id) {
        // Id 0 is accepted without any database query and is not recorded as affected.
        if (id == 0) return true;
        SqlConnection xConnection = null;
        try {
            xConnection = SqlPool.alloc();
            ResultSet xSqlRes = xConnection.query("SELECT RULE_ID FROM rulebindings WHERE " + "PERSONAL_ID=" + id);
            while (xSqlRes.next()) {
                int iOtherRuleId = xSqlRes.getInt("RULE_ID");
                RuleDataItem xOtherRule = m_xDataHolder.findRule(iOtherRuleId);
                // Bindings to rules the holder cannot find are skipped.
                if (xOtherRule != null && xOtherRule.intersects(m_xRule)) {
                    PersonalDataItem xEmp = Database.getPersonalDataHolder().getById(id);
                    // If the employee is missing from the personal holder, nothing is rejected and
                    // the loop goes on to the next binding.
                    if (xEmp != null) {
                        // The first rejection replaces the text area's contents with the header;
                        // later rejections only append.
                        if (!anyoneRejected) {
                            this.m_xTextArea.setText(Common.getStr("RulesTab.PersonalModRejected.Text") + "\n");
                            anyoneRejected = true;
                        }
                        String s = xEmp.getName() + ": " + Common.getStr("RulesTab.PersonalModRejected.ConRul") + " " + xOtherRule.toString();
                        this.m_xTextArea.setText(this.m_xTextArea.getText() + s + "\n");
                        // Returning at the first intersecting rule lists each rejected employee
                        // once, naming only that rule; the finally block still releases the
                        // connection.
                        return false;
                    }
                }
            }
        } catch (Exception xE) {
            // A database error rejects the id but adds no line and does not set the flag, so it
            // does not make the dialog appear.
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return false;
        } finally {
            SqlPool.release(xConnection);
            xConnection = null;
        }
        m_xAllAffectedPersonal.add(id);
        return true;
    }

    public boolean validateDel(int id) {
        // Removals are never checked; every removed id counts as affected.
        m_xAllAffectedPersonal.add(id);
        return true;
    }

    public void afterValidation() {
        if (anyoneRejected) setVisible(true);
    }

    public HashSet<Integer> getAllAffectedPersonal() {
        return m_xAllAffectedPersonal;
    }

}
