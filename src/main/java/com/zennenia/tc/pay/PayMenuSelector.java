/*
 * Combo box of the payment menus the active user may use today, optionally headed by a special
 * entry that stands for all accessible menus. fillWithAccessable loads the entries and a map from
 * menu id to title. setSelection and getSelection then translate between the entries and an int
 * id: -1 means nothing selected, 0 means the special entry.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PayMenuSelector extends FilterableComboBox {
    
    /**
     * Shown as localized text. getSelection recognizes it by identity with the single allSpecItem
     * instance.
     */
    public class AllSpecItem {
        
        @Override
        public String toString() {
            return Common.getStr("PayMenuSelector.AllAccessable");
        }
    }
    
    private AllSpecItem allSpecItem = new AllSpecItem();
    private HashMap<Integer,PayMenuTitle> menuIdToTitle = new HashMap<Integer,PayMenuTitle>();
    
    /**
     * Clears the list and map first, so repeated calls do not duplicate entries. Menus qualify
     * when today's formatted date lies within STARTDATE and ENDDATE inclusive and the active user
     * is linked to them.
     */
    public void fillWithAccessable(boolean addAllSpecialItem) {
        removeAllItems();
        menuIdToTitle.clear();
        if (addAllSpecialItem) {
            addItem(allSpecItem);
        }
        int userId = ActiveUser.getId();
        String curDateStr = Common.formatDate(new Date());
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String query = String.format((Locale) null, "SELECT * FROM PAYMENUS WHERE STARTDATE<='%s' AND ENDDATE>='%s' " +
                "AND ID IN (SELECT MENUID FROM PAYMENUUSERS WHERE USERID=%d)", 
                    curDateStr, curDateStr, userId);
            ResultSet sqlRes = xSqlConnection.query(query);
            while (sqlRes.next()) {
                PayMenuTitle title = new PayMenuTitle(sqlRes);
                addItem(title);
                menuIdToTitle.put(title.getId(), title);
            }
        } catch (Exception e) {
            // On failure the list keeps whatever was added before the error.
            Common.logException(e);
            return;
        } finally {
            SqlPool.release(xSqlConnection); 
        }
    }
    
    public void setSelection(int id) {
        if (id == -1) {
            setSelectedItem(null);
        } else
        if (id == 0) { // SPECIAL
            setSelectedItem(allSpecItem);
        } else {
            // An id absent from the map yields null, which clears the selection.
            setSelectedItem(menuIdToTitle.get(id));
        }
    }
    
    public int getSelection() {
        Object obj = getSelectedItem();
        if (obj == null) {
            return -1;
        } 
        if (obj == allSpecItem) {
            return 0; // SPECIAL
        }
        // Items come only from fillWithAccessable, so anything other than allSpecItem is a
        // PayMenuTitle.
        PayMenuTitle objImpl = (PayMenuTitle)obj;
        return objImpl.getId();
    }
}
