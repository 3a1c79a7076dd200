/*
 * Moves user profiles from the PROFILES table of the "TC-COMMON" database into employee rows of
 * the main database's PERSONAL table, then records the new user ids in several other tables.
 * execute loads every profile through UserProfile. It makes sure each profile points to its own
 * available EMP row, inserting one and writing its id back to PROFILES when needed, and copies the
 * profile settings onto that row. It then builds a map from profile id to employee id and hands it
 * to updateUserColumn for each referencing table. Finally it moves DBVER from 179 to 180, logging
 * any exception and returning false instead.
 */
package com.zennenia.tc.adminui.dbservice.customupdate180;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CustomUpdateProfilesMerge
{
  /**
   * Both connections are closed in the finally block on success and on failure; the result is
   * false only when some step threw.
   */
  public static boolean execute()
  {
    SqlConnection xMainConnection = null;
    SqlConnection xCommonConnection = null;
    try
    {
      xMainConnection   = SqlConnectionFactory.createSqlConnection();
      xCommonConnection = SqlConnectionFactory.createSqlConnection("TC-COMMON");
      ResultSet sqlRes = null;
      
      ArrayList<UserProfile> profiles = new ArrayList<UserProfile>();
      sqlRes = xCommonConnection.query("SELECT * FROM PROFILES");
      while (sqlRes.next())
      {
        profiles.add(new UserProfile(sqlRes));
      }
      
      // Stops two profiles from sharing one employee. If profiles A and B both hold EMP_ID 7 and
      // row 7 is available, A keeps 7 and B falls through to the insert below and gets a new row.
      HashSet<Integer> usedEmps = new HashSet<Integer>();
      for (UserProfile p : profiles)
      {
        //check empId
        int empId = p.getEmpId();
        if (empId > 0)
        {
          // A positive id survives only if PERSONAL has an available EMP row with that ID;
          // otherwise it is set to -1. A zero or negative id skips the lookup and always leads to
          // an insert.
          sqlRes = xMainConnection.query("SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND ID=" + empId);
          if (!sqlRes.next()) empId = -1;
        }
        if (empId > 0) { if (usedEmps.contains(empId)) empId = -1; }
        //create employee if needed
        if (empId <= 0)
        {
          // The new employee is a top-level row (PARENT_ID 0) named after the login and stamped
          // with the current time; the login goes in as a bound parameter.
          xMainConnection.update(String.format(
            "INSERT INTO PERSONAL (PARENT_ID,TYPE,STATUS,CREATEDTIME,NAME) VALUES (0,'EMP','AVAILABLE','%s',?)",
            Common.formatDatetime(new Date())),
            p.getLogin());
          // The new id is stored both on the profile, which syncPersonalItem and idMap read later,
          // and in PROFILES in the common database.
          empId = xMainConnection.queryLastAutoId("PERSONAL");
          p.setEmpId(empId);
          xCommonConnection.update(String.format("UPDATE PROFILES SET EMP_ID=%d WHERE ID=%d", empId, p.getId()));
        }
        usedEmps.add(empId);
        // Must run after setEmpId, because the update targets the PERSONAL row whose ID equals the
        // profile's current empId.
        p.syncPersonalItem(xMainConnection);
      }
            
      //Fix user ids in other tables
      HashMap<Integer, Integer> idMap = new HashMap<Integer, Integer>();
      for (UserProfile p : profiles)
      {
        idMap.put(p.getId(), p.getEmpId());
      }
      
      updateUserColumn(xMainConnection, idMap, "MONUSERS", "USER_ID");
      updateUserColumn(xMainConnection, idMap, "DEVBINDUSER", "USER_ID");
      updateUserColumn(xMainConnection, idMap, "FLOORBINDUSER", "USER_ID");
      updateUserColumn(xMainConnection, idMap, "GSTAPPL", "OWNER_ID");
      updateUserColumn(xMainConnection, idMap, "PAYLOG", "USERID");
      updateUserColumn(xMainConnection, idMap, "PAYMENUUSERS", "USERID");
      updateUserColumn(xMainConnection, idMap, "REPBINDUSER", "USER_ID");
      updateUserColumn(xMainConnection, idMap, "REPORTUSERDEP", "USER_ID");
      updateUserColumn(xMainConnection, idMap, "USERLOG", "USERID");

      // пометим обновление выполненным
      if((SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.INTERNAL_MYSQL) || (SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_MYSQL)) {
        xMainConnection.update("UPDATE PARAMI SET `PARAMVALUE`=180,`VALUE`=180 WHERE NAME='DBVER' AND PARAMVALUE=179");
      } else {
        xMainConnection.update("UPDATE PARAMI SET PARAMVALUE=180 WHERE NAME='DBVER' AND PARAMVALUE=179");
      }
    }
    catch(Exception e)
    {
      Common.logException(e);
      return false;
    }
    finally
    {
      if (xMainConnection != null)
      {
        xMainConnection.close();
        xMainConnection = null;
      }
      if (xCommonConnection != null)
      {
        xCommonConnection.close();
        xCommonConnection = null;
      }
    }
    return true;
  }
  
  /**
   * Runs one UPDATE per map entry. It writes the new id into the column with "_2" appended and
   * matches rows on the original column, which it never changes, so ids are not remapped twice.
   * For example, 5→42 on MONUSERS gives UPDATE MONUSERS SET USER_ID_2=42 WHERE USER_ID=5. Rows
   * whose id is not a key get nothing written.
   */
  public static void updateUserColumn(SqlConnection xConnection, Map<Integer, Integer> idMap, String tableName, String columnName)
    throws SQLException
  {
    for (Integer key : idMap.keySet())
    {
      int oldId = key;
      int newId = idMap.get(oldId);
      // new ids are written to the companion column with the "_2" suffix
      xConnection.update(String.format("UPDATE %s SET %s=%d WHERE %s=%d",
        tableName, columnName + "_2", newId, columnName, oldId));
    }
  }
}
