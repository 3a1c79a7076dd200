/*
 * Caches the RULES_TAGS_BINDINGS table in memory as a map from rule ID to that rule's tag list. A
 * single lazily created instance is shared through get(), and its constructor loads every row.
 * After writing a binding, editors call refresh(ruleID) to reload just that rule. Callers get the
 * live map and lists, so later refreshes show up in what they already hold.
 */
package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

public final class TagsDataHolder {
    
    private static TagsDataHolder instance;
    /**
     * Tags appear in the order the query returned the rows.
     */
    private HashMap<Integer, Vector<String>> hashMap = new HashMap<>();
    
    private TagsDataHolder() {
        refresh();
    }
    
    /**
     * Returns null for a rule that has never had any rows loaded. After refresh(ruleID) removes a
     * rule's last tag, it returns an empty vector instead.
     */
    public Vector<String> getTags(int ruleID) {
        return hashMap.get(ruleID);
    }
        
    public HashMap<Integer, Vector<String>> getTags() {
        return hashMap;
    }
    
    /**
     * Tags ["a","b"] give " (a,b)" with a leading space; null or empty gives "".
     */
    public String getTagsText(int ruleID) {

        Vector<String> tags = getTags(ruleID);
        
        if (tags == null || tags.isEmpty()) {
            return "";
        }
        
        StringBuilder ret = new StringBuilder();
        
        ret.append(" (");
        
        String prefix = "";
        
        for (String tag : tags) {
            
            ret.append(prefix);
            prefix = ",";
            ret.append(tag);

        }

        ret.append(")");
        
        return ret.toString();
        
    }
    
    /**
     * Only the constructor calls this. It appends to any existing lists, so a second call would
     * duplicate every tag.
     */
    private void refresh() {
        
        SqlConnection which = null;

        try {
            
            which = SqlPool.alloc();
            ResultSet rs = which.query("SELECT * FROM RULES_TAGS_BINDINGS");
            
            while (rs.next()) {
                
                String tag = rs.getString("TAG");
                int ruleID = rs.getInt("RULEID");
                Vector<String> ruleTags = hashMap.get(ruleID);
                
                if (ruleTags == null) {
                    ruleTags = new Vector<>();
                    ruleTags.add(tag);
                    hashMap.put(ruleID, ruleTags);
                } else {
                    ruleTags.add(tag);
                }

            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + ex);
        } finally {
            SqlPool.release(which);
        }
    }
    
    void refresh(int ruleID) {

        SqlConnection which = null;

        try {

            which = SqlPool.alloc();
            
            // The existing vector is cleared in place rather than replaced, so references already
            // handed out see the new contents. If the query then fails, the list stays empty.
            Vector<String> ruleTags = hashMap.get(ruleID);

            if (ruleTags != null) {
                ruleTags.clear();
            }

            ResultSet rs = which.query("SELECT * FROM RULES_TAGS_BINDINGS WHERE RULEID = " + ruleID);

            while (rs.next()) {

                String tag = rs.getString("TAG");

                if (ruleTags == null) {
                    ruleTags = new Vector<>();
                    ruleTags.add(tag);
                    hashMap.put(ruleID, ruleTags);
                } else {
                    ruleTags.add(tag);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + ex);
        } finally {
            SqlPool.release(which);
        }

    }

    /**
     * The instance is created on the first call, and that call runs the full table load.
     */
    public static TagsDataHolder get() {

        if (instance == null) {
            instance = new TagsDataHolder();
        }

        return instance;
    }

}
