/*
 * Loads the id and name of monitoring views from MONVIEW, sorted by name, into an in-memory list
 * of Item pairs that callers can walk, search by id or count. updateFromDb replaces the list's
 * contents, and when asked for accessible views only it keeps, for a restricted user, just the
 * views linked to that user in MONVIEWUSER.
 */
package com.zennenia.tc.monitoring.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.LocaleHacks;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class MonitoringViewNames {

  /**
   * Id and name pair; toString returns the name, so code that prints an item shows the name.
   */
  public class Item {

    private int m_id;
    private String m_sName;

    public Item(int id, String sName) {
      m_id = id;
      m_sName = sName;
    }

    public int getId() {
      return m_id;
    }

    public String getName() {
      return m_sName;
    }
    
    @Override
    public String toString() {
      return m_sName;
    }
  }

  private Vector<Item> m_xData = new Vector<Item>();

  public void updateFromDb(boolean bAccessableOnly) throws SQLException {
    
    String sQuery;
    // With bAccessableOnly false, or when the active user's view access is not restricted, every
    // view is listed.
    if (!bAccessableOnly || !ActiveUser.getUser().getMonViewAccessRules().isRestricted()) {
      sQuery = "SELECT ID,NAME FROM MONVIEW ORDER BY NAME";
    } else {
      int iUser = ActiveUser.getId();
      sQuery = "SELECT ID,NAME FROM MONVIEW WHERE ID IN (SELECT MONVIEW FROM MONVIEWUSER WHERE USERID=" + iUser + ") ORDER BY NAME";
    }
    
    // The list is cleared before the query runs, so a failed query leaves it empty rather than
    // holding the previous contents.
    m_xData.clear();
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      ResultSet xSqlRes = xSqlConnection.query(sQuery);
      while (xSqlRes.next()) {

        int id = xSqlRes.getInt("ID");
        String sName = LocaleHacks.hackDbString(Common.bytesToStr(xSqlRes.getBytes("NAME")));

        Item xItem = new Item(id, sName);
        m_xData.add(xItem);
      }
    } finally {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }
  }

  public Vector<Item> getData() {
    // Returns the field itself, not a copy, so changes made by the caller change this list.
    return m_xData;
  }

  public Item get(int id) {
    // Linear search that returns the first item with the id, or null if none has it.
    for (Item xItem : m_xData)
      if (xItem.getId() == id) return xItem;
    return null;
  }

  public int size() {
    return m_xData.size();
  }
}
