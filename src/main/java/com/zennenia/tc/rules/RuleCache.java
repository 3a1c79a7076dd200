/*
 * Keeps rule records by id. The first get for an id loads its ACCESSRULES row through a pooled
 * connection and stores it, and later calls return that same object until clear empties the map.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.Hashtable;

public class RuleCache {
    /**
     * Hashtable is synchronized, so concurrent gets stay consistent, though two threads missing
     * the same id may both query.
     */
    Hashtable<Integer, RuleDataItem> m_xCache;
    
    public RuleCache() {
        m_xCache = new Hashtable<Integer, RuleDataItem>(); 
    }
    
    public RuleDataItem get(int iRuleId) {
        // Ids of zero or below never reach the map or the database.
        if (iRuleId<=0) return null;
        RuleDataItem xRes;
        xRes = m_xCache.get(iRuleId);
        if (xRes != null) {
            return xRes;
        }
        SqlConnection xSqlConnection=null;
        try {
            xSqlConnection=SqlPool.alloc();            
            ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM ACCESSRULES WHERE ID="+iRuleId);
            xSqlRes.next();
            xRes = new RuleDataItem(xSqlRes);
            m_xCache.put(iRuleId, xRes);
            return xRes;
        } catch (Exception xE) {
            // A failure is logged and returns null without caching, so a later call for that id
            // queries again.
            Common.logException(xE);
            return null;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
    }
    
    public void clear() {
        m_xCache.clear();
    }
}
