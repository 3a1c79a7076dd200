/*
 * Holds one PROFILES row in memory and writes its settings onto an employee row in PERSONAL. The
 * constructor reads the fixed columns, plus one FLAG_ column for each name in flagFieldNames.
 * syncPersonalItem writes the same values to USER_-prefixed columns of the PERSONAL row whose ID
 * equals empId, which the caller may replace through setEmpId before syncing.
 */
package com.zennenia.tc.adminui.dbservice.customupdate180;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlQueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class UserProfile
{
  /**
   * Each name links column FLAG_<name> in PROFILES to USER_<name> in PERSONAL. The constructor and
   * syncPersonalItem both loop over this array, so a name added here needs both columns to exist.
   */
  private static String[] flagFieldNames = new String[] {
    "CHOWNPASS",
    "T_CARDLOGIN",
    "LOCALSETTINGS",
    "CNTLMODULES",
    "WRITEDB",
    "T_STATUS",
    "APB",
    "T_HW",
    "T_PLANS",
    "T_EDITPLANS",
    "T_MON",
    "T_MON_CNTLAP",
    "T_MON_ALLOWANONPASS",
    "T_MON_ALLOWPASS",
    "T_MON_ALLOWAUTHPASS",
    "T_PARKINGTARIFFS",
    "T_PARKINGPAY",
    "T_PAYACC",
    "T_PERSONAL",
    "T_PERSONAL_BADGES",
    "T_PERSONAL_ACC",
    "T_PERSONAL_SMS",
    "T_PERSONAL_ACCESS",
    "T_PERSONAL_EDIT",
    "T_PERSONAL_SETZONE",
    "T_PAYINC",
    "T_PAYDESK",
    "T_PAYDESK_ACCINC",
    "T_PAYDESK_MANUALSELECT",
    "T_PAYDESKLITE",
    "T_PAYDESKLITE_MANUALSELECT",
    "T_RULES",
    "T_OD",
    "T_PAYMENU",
    "T_AUTOPARK",
    "T_GUESTAPPLS",
    "T_GUESTS",
    "T_GUESTS_DELETEPD",
    "T_EVENTS",
    "T_ALARM",
    "T_ALARM_EDITCONF",
    "T_ARCHIVE",
    "T_REPORTS",
    "T_USERS"
  };
  
  private int id;
  private int empId;
  private String login;
  private String pass;
  private int homeDep;
  private String monViewAccessRules;
  private boolean depRestriction;
  private boolean apRestriction;
  private boolean askPasswordForExit;
  private String passwordForExit;
  private boolean planFloorsRestriction;
  private boolean reportsRestriction;
  /**
   * Gets one entry per flagFieldNames name in the constructor; syncPersonalItem unboxes each
   * lookup, so a missing key would throw NullPointerException.
   */
  private HashMap<String,Boolean> flags = new HashMap<String, Boolean>();
  
  public UserProfile(ResultSet sqlRes)
    throws SQLException
  {
    id = sqlRes.getInt("ID");
    login = Common.bytesToStr(sqlRes.getBytes("USERNAME"));
    pass = Common.bytesToStr(sqlRes.getBytes("ENC_PASSWORD"));
    homeDep = sqlRes.getInt("HOMEDEP");
    monViewAccessRules = sqlRes.getString("MONVIEW_ACCESS_RULES");
    // JDBC getInt returns 0 for SQL NULL, and execute treats any value of 0 or less as "no
    // employee yet".
    empId = sqlRes.getInt("EMP_ID");
    depRestriction = sqlRes.getBoolean("DEPSRESTRICTION");
    apRestriction = sqlRes.getBoolean("APRESTRICTION");
    askPasswordForExit = sqlRes.getBoolean("ASK_PASSWORD_FOR_EXIT");
    passwordForExit = Common.bytesToStr(sqlRes.getBytes("PASSWORD_FOR_EXIT"));
    planFloorsRestriction = sqlRes.getBoolean("FLOORSRESTRICTION");
    reportsRestriction = sqlRes.getBoolean("REPRESTRICTION");
    flags.clear();
    for (String flagName : flagFieldNames)
    {
      boolean flagValue = sqlRes.getBoolean("FLAG_" + flagName);
      flags.put(flagName, flagValue);
    }
  }
  
  /**
   * Collects column/value pairs in SqlQueryHelper, formats them into one UPDATE keyed on empId and
   * passes the parameters separately. USER_ENABLED is always set to true. If no row has that ID,
   * nothing is changed.
   */
  public void syncPersonalItem(SqlConnection connection)
    throws SQLException
  {
    SqlQueryHelper queryBuilder = new SqlQueryHelper();
    queryBuilder.add("USER_ENABLED", true);
    queryBuilder.addWildcardString("USER_LOGIN", login);
    queryBuilder.addWildcardString("USER_PASSWORD", pass);
    queryBuilder.add("USER_HOMEDEP", homeDep);
    queryBuilder.addString("USER_MONVIEW_POLICY", monViewAccessRules);
    queryBuilder.add("USER_DEPSRESTRICTION", depRestriction);
    queryBuilder.add("USER_APRESTRICTION", apRestriction);
    queryBuilder.add("USER_FLOORSRESTRICTION", planFloorsRestriction);
    queryBuilder.add("USER_REPRESTRICTION", reportsRestriction);
    queryBuilder.addWildcardString("USER_EXITPASSWORD", passwordForExit);
    queryBuilder.add("USER_EXITPASSWORD_USED", askPasswordForExit);
    for (String flagName : flagFieldNames)
    {
      // Read back by name in the same order as the constructor stored them, producing one USER_
      // column per flag.
      boolean flagValue = flags.get(flagName);
      queryBuilder.add("USER_" + flagName, flagValue);
    }
    connection.update(String.format("UPDATE PERSONAL SET %s WHERE ID=%d",
      queryBuilder.getNameValuePairs(),
      empId
     ),
     queryBuilder.getParams()
    );
  }
  
  public int getId()
  {
    return id;
  }
  
  public int getEmpId()
  {
    return empId;
  }
  
  public void setEmpId(int value)
  {
    empId = value;
  }
  
  public String getLogin()
  {
    return login;
  }
}
