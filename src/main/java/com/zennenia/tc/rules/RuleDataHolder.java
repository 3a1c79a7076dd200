/*
 * Loads the available access rules from the database into a list and serves them as a Swing tree
 * model. The root is a string whose children are the directory label strings of the shown power
 * indexes, from 15 down. Each directory holds the rules with that power index, in list order.
 * Nodes are matched by identity (==), so a tree must pass back the exact root and label objects
 * returned here. The load methods replace the list but notify no listener, so callers run
 * fireGlobalUpdate (also used by setShowPowerIdx) for the tree to see new data.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class RuleDataHolder implements TreeModel {
    
    protected Vector<TreeModelListener> m_xModelListeners;
    /**
     * The default rule comes first when it was found, then the others ordered by start date.
     */
    protected Vector<RuleDataItem> m_xData;
    
    protected String m_sRootNode;
    /**
     * Labels indexed by power; only 12 to 15 are set, and the others stay null.
     */
    protected String[] m_aDirNodes;
    /**
     * Visibility per power index; only shown directories appear as tree nodes.
     */
    protected boolean[] m_bDirNodesShown;
    
    public RuleDataHolder() {
        m_xModelListeners=new Vector<TreeModelListener>();
        m_xData=new Vector<RuleDataItem>();
        m_sRootNode=Common.getStr("RulesTab.TreeRoot");
        
        // Both arrays have 16 slots so power indexes 0 to 15 can be used directly as indexes.
        m_aDirNodes=new String[16];
        m_aDirNodes[15]=Common.getStr("RulesTab.Tree.Dir.PowerIdx15");
        m_aDirNodes[14]=Common.getStr("RulesTab.Tree.Dir.PowerIdx14");
        m_aDirNodes[13]=Common.getStr("RulesTab.Tree.Dir.PowerIdx13");
        m_aDirNodes[12]=Common.getStr("RulesTab.Tree.Dir.PowerIdx12");
        
        m_bDirNodesShown=new boolean[16];
        m_bDirNodesShown[15]=true;
        m_bDirNodesShown[14]=true;
        m_bDirNodesShown[13]=true;
        m_bDirNodesShown[12]=true;
    }

    /**
     * Reloads every available NORMAL rule. With ID_DEFAULT_RULE = 7, rule 7 (if available and
     * NORMAL) goes first, then all other such rules by start date. With -1 no default is fetched
     * and the second query excludes only id -1.
     */
    public void updateFromDb() {
        // Cleared before querying, so after an SQLException the list holds just the rows read
        // before the error.
        m_xData.clear();
        SqlConnection xSqlConnection=null;
        try {
            xSqlConnection=SqlPool.alloc();
            
            int iPreCreatedRuleId = Globals.get().getInt("ID_DEFAULT_RULE");
            
            // Mai intii pune regula implicita sa fie prima
            if (iPreCreatedRuleId!=-1) {
                ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND ID="+iPreCreatedRuleId);
                if (xSqlRes.next()) {
                    RuleDataItem xItem = new RuleDataItem(xSqlRes);
                    m_xData.add(xItem);
                }
            }
            
            // And the rest.
            ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND ID!="+iPreCreatedRuleId+" ORDER BY STARTDATE");
            // A null result is reported as a database error rather than thrown.
            if (xSqlRes!=null) {
                while (xSqlRes.next()) {
                    RuleDataItem xItem = new RuleDataItem(xSqlRes);
                    m_xData.add(xItem);
                }
            } else {
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            }
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb")+": "+xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
    }



	/**
	 * Keeps only NORMAL rules in the unexpired set.
	 */
	public void updateFromDbWithoutObsolete() {
		updateFromDbWithoutObsolete(false);
	}

    /**
     * Like updateFromDb, but drops expired rules. A rule stays when today's formatted date is on
     * or before its ENDDATE, or when its power index is 15 whatever its end date. With
     * includeEscortGroups the NORMAL filter is lifted: ESCORT_GROUP rules stay regardless of end
     * date, and rules of any type may pass the power or date test. The default rule is still
     * fetched only if it is NORMAL.
     */
    public void updateFromDbWithoutObsolete(boolean includeEscortGroups) {
        m_xData.clear();
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            int iPreCreatedRuleId = Globals.get().getInt("ID_DEFAULT_RULE");
            if (iPreCreatedRuleId != -1) {
                ResultSet xSqlRes = xSqlConnection.query(
                        "SELECT * FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND ID="
                                + iPreCreatedRuleId);
                if (xSqlRes.next()) {
                    RuleDataItem xItem = new RuleDataItem(xSqlRes);
                    m_xData.add(xItem);
                }
            }
            // Today's date is inserted as a quoted literal and compared with ENDDATE by the
            // database.
            String sDate = Common.formatDate(new Date());
            String sQuery;
			if (includeEscortGroups) {
				sQuery = String.format("SELECT * FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND ID!=%d AND (RULETYPE='ESCORT_GROUP' OR POWERIDX=15 OR ('%s'<=ENDDATE))" +
								"ORDER BY STARTDATE",
						iPreCreatedRuleId, sDate);
			} else {
				sQuery = String.format("SELECT * FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND ID!=%d AND (POWERIDX=15 OR ('%s'<=ENDDATE))" +
						"ORDER BY STARTDATE",
						iPreCreatedRuleId, sDate);
			}
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes != null) {
                while (xSqlRes.next()) {
                    RuleDataItem xItem = new RuleDataItem(xSqlRes);
                    m_xData.add(xItem);
                }
            } else {
                Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            }
        } catch (SQLException xE) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb")+": "+xE);
            // The finally block still releases the connection after this return.
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
    } 
    
    @Override
    public void addTreeModelListener(TreeModelListener l) {
        m_xModelListeners.add(l);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Identity test: only the exact root object matches, not an equal string.
        if (parent==m_sRootNode) {           
            // Root children are the shown power directories, from 15 down.
            int k=0;
            // With 15, 14 and 12 shown, index 0 gives 15's label, 1 gives 14's and 2 gives 12's;
            // index 3 or more returns null.
            for (int iPower=15;iPower>=0;iPower--) {
                if (m_bDirNodesShown[iPower]) {
                    if (k==index) return m_aDirNodes[iPower];
                    k++;
                }
            }
            return null;
        } else {            
            // Finds which shown directory the parent is, then returns the index-th rule of that
            // power, counting in list order and skipping other powers.
            for (int iPower=15;iPower>=0;iPower--) {
                if (m_bDirNodesShown[iPower]) {
                    if (parent==m_aDirNodes[iPower]) {
                        // Directory children are the rules with this power index.
                        int k=0;
                        for (int i=0;i<m_xData.size();i++) {
                            RuleDataItem xItem = m_xData.get(i);
                            if (xItem.getPowerIdx()==iPower) {
                                if (k==index) {
                                    return xItem;
                                }
                                k++;
                            }
                        }
                        return null;
                    }
                }
            }
            // Rules, hidden directory labels and unknown objects have no children.
            return null;
        }
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent==m_sRootNode) {
            int r = 0;
            // Counts shown directories in the same order getChild walks them, so the counts and
            // indexes agree.
            for (int iPower=15;iPower>=0;iPower--) {
                if (m_bDirNodesShown[iPower]) {
                    r++;
                }
            }            
            return r;
        } else {            
            // A directory's count is the number of loaded rules with its power index.
            for (int iPower=15;iPower>=0;iPower--) {
                if (m_bDirNodesShown[iPower]) {
                    if (parent==m_aDirNodes[iPower]) {
                        int k=0;
                        for (int i=0;i<m_xData.size();i++) {
                            RuleDataItem xItem = m_xData.get(i);
                            if (xItem.getPowerIdx()==iPower) {
                                k++;
                            }
                        }
                        return k;
                    }
                }
            }
            // Rules and unknown nodes report zero children.
            return 0;
        }
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Repeats getChild's counting in reverse; an ordering change in one must be matched in the
        // other, or the tree shows wrong nodes.
        if (parent ==m_sRootNode) {
            int k=0;
            for (int iPower=15;iPower>=0;iPower--) {
                if (m_bDirNodesShown[iPower]) {
                    if (child==m_aDirNodes[iPower]) {
                        return k;
                    }
                    k++;
                }
            }            
            return -1;
        } else {
            for (int iPower=15;iPower>=0;iPower--) {
                if (m_bDirNodesShown[iPower]) {
                    if (parent==m_aDirNodes[iPower]) {
                        int k=0;
                        for (int i=0;i<m_xData.size();i++) {
                            RuleDataItem xItem = m_xData.get(i);
                            if (xItem.getPowerIdx()==iPower) {
                                // Identity match, so a RuleDataItem kept from an earlier load is
                                // not found after a reload builds new objects.
                                if (xItem==child) return k;
                                k++;
                            }
                        }
                        return -1;
                    }
                }
            }
            return -1;
        }
    }

    @Override
    public Object getRoot() {
        return m_sRootNode;
    }

    @Override
    public boolean isLeaf(Object node) {
        // The root and shown directory labels are branches; anything else, including a hidden
        // directory's label, is a leaf.
        if (node == m_sRootNode){
            return false;
        }
        for (int iPower=15;iPower>=0;iPower--) {
            if (m_bDirNodesShown[iPower]) {
                if (node == m_aDirNodes[iPower]) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        m_xModelListeners.remove(l);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }
    
    /**
     * Returns the label object to use as this power's tree node, or null if hidden; iPower outside
     * 0 to 15 throws ArrayIndexOutOfBoundsException.
     */
    public Object getDirNode(int iPower) {
        if (m_bDirNodesShown[iPower]) {
            return m_aDirNodes[iPower];
        } else {
            return null;
        }
    }

    /**
     * Reverse of getDirNode: returns -1 for a hidden directory or any other object.
     */
    public int getDirNodePower(Object xDirNode) {
        for (int iPower=15;iPower>=0;iPower--) {
            if (m_bDirNodesShown[iPower]) {
                if (xDirNode == m_aDirNodes[iPower]) {
                    return iPower;
                }
            }
        }
        return -1;
    }

    /**
     * Each listener gets a structure-changed event at the root, so the whole tree is reread.
     */
    public void fireGlobalUpdate() {
        for (int i = 0; i < m_xModelListeners.size(); i++) {
            Object xTmp[] = new Object[1];
            xTmp[0] = getRoot();
            m_xModelListeners.get(i).treeStructureChanged(new TreeModelEvent(this, xTmp));
        }
    }

    /**
     * Linear search by id over the loaded list; returns null for a rule not loaded, such as one
     * the obsolete filter dropped.
     */
    public RuleDataItem findRule(int iRuleId) {
        for (int i=0;i<m_xData.size();i++) {
            RuleDataItem xItem = m_xData.get(i);
            if (xItem.getId() == iRuleId) {
                return xItem;
            }
        }
        return null;
    }
    

    /**
     * Returns the live list itself, so changes made through it appear in the tree.
     */
    public Vector<RuleDataItem> getAllRules() {
        return m_xData;
    }
    

    /**
     * Indexes outside 0 to 15 are ignored. Otherwise the flag is set and listeners rebuild, even
     * when the value did not change.
     */
    public void setShowPowerIdx(int iPowerIdx, boolean bValue) {
        if (iPowerIdx<0 || iPowerIdx>15)
            return;        
        m_bDirNodesShown[iPowerIdx]=bValue;
        fireGlobalUpdate();
    }
    
    
    /**
     * Function to clear all cached bin data.
     */
    public void clearAllBinCaches() {
		// Clears the per-rule cache of each rule in the current list only.
		for(RuleDataItem xItem: m_xData) {
			xItem.getCache().clear();
		}
    }
}
