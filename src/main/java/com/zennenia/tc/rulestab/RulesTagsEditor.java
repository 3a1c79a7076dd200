/*
 * Shows a scrollable vertical list of tag checkboxes for one rule and writes each tick or untick
 * straight to the RULES_TAGS_BINDINGS table. Tags already bound to this rule appear ticked, and
 * tags known only from other rules appear unticked, both read from the shared TagsDataHolder
 * cache. The tagsSet field keeps a checkbox from being added twice for the same tag text. After
 * each database write, the cache is refreshed for this rule alone.
 */
package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class RulesTagsEditor extends JScrollPane {
        
    private final JPanel root;
    int ruleID;
    /**
     * Holds one entry per distinct tag text across all rules, because TagBind equality ignores
     * ruleID; the editor frame also uses it to reject new tags whose text already exists.
     */
    public HashSet<TagBind> tagsSet = new HashSet<>();

    public static class TagBind {
        
        int ruleID;
        String tag;

        TagBind(int ruleID, String tag) {
            this.ruleID = ruleID;
            this.tag = tag;
        }

        /**
         * Only the tag text counts, so TagBind(1,"x") equals TagBind(2,"x") and a set keeps
         * whichever was added first.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof TagBind) {
                return ((TagBind) other).tag.equals(tag);
            }

            return false;
        }
        
        @Override
        public int hashCode() {
            return tag.hashCode();
        }
    }
    
    /**
     * The caller must revalidate and repaint afterwards. Ticking records the tag in tagsSet and
     * inserts a binding for this editor's ruleID, and unticking deletes that binding.
     */
    public void addPanel(String tag, boolean toSelect) {
        
        JCheckBox checkBox = new JCheckBox(tag);
        checkBox.setSelected(toSelect);
        
        checkBox.addActionListener(event -> {
            if (checkBox.isSelected()) {
                tagsSet.add(new TagBind(ruleID, tag));
                addNewTagToDb(checkBox.getText());
                
            } else {
                removeTagFromDb(checkBox.getText());
            }
        });

        root.add(checkBox);
    }

    public RulesTagsEditor(int ruleID) {

        this.ruleID = ruleID;
        root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.PAGE_AXIS));
        setViewportView(root);
        
        // Must run after the panel is created and set as the viewport, since addPanel adds
        // checkboxes to root.
        loadTags();

        root.revalidate();
        root.repaint();
    
    }

    private void loadTags() {
        
        // This rule's tags go in first so they win the deduplication and appear ticked. For
        // example, if rule 5 has "a" and rule 7 has "a" and "b", editing rule 5 shows "a" ticked
        // and "b" unticked.
        Vector<String> ownTags = TagsDataHolder.get().getTags(ruleID);
        
        if (ownTags != null) {
            for (String tag : ownTags) {
                if (tagsSet.add(new TagBind(ruleID, tag))) {
                    addPanel(tag, true);
                }
            }
        }
        
        // This is the holder's live map, not a copy, so it already reflects any earlier refresh.
        HashMap<Integer, Vector<String>> tags = TagsDataHolder.get().getTags();
        
        Iterator<Map.Entry<Integer, Vector<String>>> thr = tags.entrySet().iterator();
        
        while (thr.hasNext()) {
            
            Map.Entry<Integer, Vector<String>> entry = thr.next();

            Vector<String> currentTags = entry.getValue();
            
            for (String tag : currentTags) {
                
                if (tagsSet.add(new TagBind(entry.getKey(), tag))) {
                    addPanel(tag, false);
                }
                
            }
            
        }
        
    }
    
    public void removeTagFromDb(String tag) {

        if (tag == null || tag.isEmpty()) {
            return;
        }

        // The release in finally runs even when alloc throws, in which case it receives null.
        SqlConnection which = null;
        
        try {

            which = SqlPool.alloc();
            // Single quotes are doubled so the tag stays inside the SQL string literal; the
            // refresh then reloads only this rule's cached list.
            which.update("DELETE FROM RULES_TAGS_BINDINGS WHERE TAG = '" + tag.replace("'", "''") + "' AND RULEID = " + ruleID);
            TagsDataHolder.get().refresh(ruleID);
            
        } catch (Exception ex) {
            ex.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + ex);
        } finally {
            SqlPool.release(which);
        }

    }
    
    public void addNewTagToDb(String tag) {

        if (tag == null || tag.isEmpty()) {
            return;
        }

        SqlConnection which = null;
        
        try {

            which = SqlPool.alloc();
            which.update("INSERT INTO RULES_TAGS_BINDINGS (RULEID,TAG) VALUES (" + ruleID + ",'" + tag.replace("'", "''") + "')");
            TagsDataHolder.get().refresh(ruleID);
            
        } catch (Exception ex) {
            ex.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + ex);
        } finally {
            SqlPool.release(which);
        }

    }
    
}
