/*
 * Holds a rule's summary (id, name, power index and start/end dates) read from a database row by
 * column name. It uses that summary to format the rule, compare rules, load the full RuleDataItem
 * by id, and test whether the rule overlaps a date range. A power index of 15 or more makes
 * toString show the name alone, and exactly 15 makes intersec match every range.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.LocaleHacks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class RuleOverview {
  
  /**
   * Stays -1 until an id is set, which makes loadDataItem return null.
   */
  private int    m_id = -1;
  private String m_sName = null;
  private Date   m_xStartDate = null;
  private Date   m_xEndDate = null;
  private int    m_iPowerIdx = -1;
  
  public RuleOverview() {
    // does nothing
  }

  public RuleOverview(ResultSet xSqlRes) throws SQLException {
    updateFromDb(xSqlRes);
  }
  
  /**
   * Reads the ID, NAME, POWERIDX, STARTDATE and ENDDATE columns of the row the cursor is on; the
   * caller must position the ResultSet first.
   */
  public void updateFromDb(ResultSet xSqlRes) throws SQLException {
    setId(xSqlRes.getInt("ID"));
    byte[] b = xSqlRes.getBytes("NAME");
    if (b != null) m_sName = LocaleHacks.hackDbString(Common.bytesToStr(b));
    else m_sName = "";
    setName(LocaleHacks.hackDbString(Common.bytesToStr(b)));
    setPowerIdx(xSqlRes.getInt("POWERIDX"));
    setStartDate(xSqlRes.getDate("STARTDATE"));
    setEndDate(xSqlRes.getDate("ENDDATE"));
  }
  
  public int getId() {
    return m_id;
  }
  public void setId(int ruleId) {
    m_id = ruleId;
  }
  
  public String getName() {
    return m_sName;
  }
  public void setName(String newName) {
    m_sName = newName;
  }
  
  public Date getStartDate() {
    return m_xStartDate;
  }
  
  public void setStartDate(Date date) {
    m_xStartDate = date;
  }
  
  public Date getEndDate() {
    return m_xEndDate;
  }
  
  public void setEndDate(Date date) {
    m_xEndDate = date;
  }

  public int getPowerIdx() {
    return m_iPowerIdx;
  }
  
  public void setPowerIdx(int power) {
    m_iPowerIdx = power;
  }
  
  @Override
  public String toString() {
    // Below power 15 the text is "start - end (name)", built from both dates.
    if (m_iPowerIdx < 15) 
      return m_xStartDate.toString()+" - "+m_xEndDate.toString()+" ("+m_sName+")";
    else 
      return m_sName;
  }

  public com.zennenia.tc.rules.RuleDataItem loadDataItem() {
    int ruleId = getId();
    // -1 is the unset id, so there is no rule to load.
    if (ruleId == -1) return null;
    
    com.zennenia.tc.rules.RuleDataItem xItem = new com.zennenia.tc.rules.RuleDataItem();
    xItem.setId(ruleId);
    // The item loads its own data once it has the id.
    xItem.updateFromDb();
    
    return xItem;
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == null) return false;
    if (!(o instanceof RuleOverview)) return false;
    RuleOverview rule = (RuleOverview)o;
    
    boolean result;
    
    // Dates are compared null-safely, but the name is not; getName() must be non-null on the
    // argument.
    result = (
      (rule.getId() == getId()) &&
      (rule.getName().equals(getName())) &&
      (rule.getPowerIdx() == getPowerIdx()) &&
      (rule.getStartDate() == null ? getStartDate() == null : rule.getStartDate().equals(getStartDate())) &&
      (rule.getEndDate() == null ? getEndDate() == null : rule.getEndDate().equals(getEndDate()))
      );
    
    return result;
    
  }
  
  public boolean intersec(Date start, Date end) {
    if (start == null || end == null) return false;
    if (getPowerIdx() == 15) return true;// rules of power 15 apply to any period
    
    // A reversed query range or reversed rule range never overlaps.
    if (start.after(end)) return false;
    if (getStartDate().after(getEndDate())) return false;
    
    if (getEndDate().before(start)) return false;
    if (getStartDate().after(end)) return false;
    
    boolean result;
    
    // Bounds are inclusive. For a rule spanning day 10 to 20 and a query spanning day 15 to 25,
    // the first clause holds because 10 ≤ 15 ≤ 20.
    result = (
      ((getStartDate().before(start) || getStartDate().equals(start))
      && (getEndDate().after(start) || getEndDate().equals(start))) ||
      
      ((getStartDate().before(end) || getStartDate().equals(end))
      && (getEndDate().after(end) || getEndDate().equals(end))) ||
      
      (getStartDate().after(start) && getEndDate().before(end))
      );
    
    return result;
  }
  
}
