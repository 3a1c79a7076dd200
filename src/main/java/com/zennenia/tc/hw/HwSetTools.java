/*
 * Reads the whole DEVICES table for its ID/PARENT_ID tree: getParents turns a set of device ids
 * into every ancestor of their direct parents, and removeAllParents strips group ids and id 0 from
 * a set. Each method borrows a pooled connection and releases it in finally.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class HwSetTools {
    public static Set<Integer> getParents(Set<Integer> set) {
        Hashtable<Integer,Integer> idToParentId = new Hashtable<Integer,Integer>();

        SqlConnection xSqlConnection = null;
        try
        {  
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT ID,PARENT_ID FROM DEVICES");
            while (xSqlRes.next()) {
                int id = xSqlRes.getInt("ID");
                // JDBC getInt gives 0 for a SQL NULL, so a device with no parent maps to 0.
                int parentId = xSqlRes.getInt("PARENT_ID");
                idToParentId.put(id,parentId);
            }
        } catch (Exception e) { } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        HashSet <Integer> closeParents = new HashSet<Integer>();
        for (Integer id : set) {
            Integer parentId = idToParentId.get(id);
            if (parentId != null)
                closeParents.add(parentId);
        }

        // collect all ancestors of the close parents up to the root
        HashSet<Integer> allParents = new HashSet<Integer>();
        for (Integer xId : closeParents) {
            int id = xId;
            // Walks upward until 0 is added or an id has no entry; with 5→3→0, starting at 3 adds
            // 3 and 0.
            do {
                allParents.add(id);
                if (id==0) id = -1;
                else {
                    Integer xParentId = idToParentId.get(id);
                    id = xParentId==null ? -1 : xParentId;
                }
            } while (id!=-1);
        }
        return allParents;
    }
    
    public static Set<Integer> removeAllParents(Set<Integer> setId) {
        HashSet<Integer> xGroupIdSet = new HashSet<Integer>();
        
        // Id 0 is removed even when the group query fails.
        xGroupIdSet.add(0);
        
        SqlConnection xConnection = null;
        try {
            xConnection = SqlPool.alloc();
            ResultSet xSqlRes = xConnection.query("SELECT ID FROM DEVICES WHERE TYPE='GROUP'");
            while (xSqlRes.next())
                xGroupIdSet.add(xSqlRes.getInt("ID"));
            
        } catch (Exception xE) {
            xE.printStackTrace();
        } finally {
            SqlPool.release(xConnection);
            xConnection = null;
        }
        // Changes the caller's set in place and returns that same object.
        setId.removeAll(xGroupIdSet);
        
        return setId;
    }
}
