/*
 * Moves external-sync and 1C settings from loose name/value rows in PARAMI and PARAMB into
 * dedicated tables. execute reads known names into locals that start with defaults and empties
 * ONEC8SERVERS, inserting at most one server. It decides whether the configured source type is
 * usable and empties EXTDBSYNC_SOURCES, inserting at most one source with ID 1. Next it points
 * PERSONAL rows that have an EXTID at that source, deletes the old parameter rows and moves DBVER
 * from 183 to 184. Any exception is logged and returns false, and the connection is closed in
 * finally.
 */
package com.zennenia.tc.adminui.dbservice.customupdate184;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlQueryHelper;

import java.sql.ResultSet;

public class CustomUpdateExtDbSync184
{
  public static boolean execute()
  {
    SqlConnection xConnection = null;
    try
    {
      xConnection = SqlConnectionFactory.createSqlConnection();
      
      //read all old settings from PARAMI and PARAMB
      ResultSet rs = null;
      // Defaults apply when a name is absent. For example, with no EXTDBSYNC_DEL_SETEXPTIME row
      // the new source gets DEL_SETEXPTIME 1, while the other integers fall back to 0.
      int iAdDomainId = 0;
      int iAdSyncPhotos = 0;
      int iDelSetExpTime = 1;
      int iEnabled = 0;
      int iLogLastId = 0;
      int iLogUseNoId = 0;
      int iPeriod = 0;
      int i1cEnabled = 0;
      rs = xConnection.query("SELECT NAME,PARAMVALUE FROM PARAMI");
      while(rs.next())
      {
        String  name = rs.getString("NAME");
        // Names not listed below are ignored; if a name appears twice, the last row read wins.
        int value  = rs.getInt("PARAMVALUE");
               if ("EXTDBSYNC_AD_DOMAIN_ID".equals(name)) iAdDomainId = value;
          else if ("EXTDBSYNC_AD_SYNC_PHOTOS".equals(name)) iAdSyncPhotos = value;
          else if ("EXTDBSYNC_DEL_SETEXPTIME".equals(name)) iDelSetExpTime = value;
          else if ("EXTDBSYNC_ENABLED".equals(name)) iEnabled = value;
          else if ("EXTDBSYNC_LOG_LASTID".equals(name)) iLogLastId = value;
          else if ("EXTDBSYNC_LOG_USENOID".equals(name)) iLogUseNoId = value;
          else if ("EXTDBSYNC_PERIOD".equals(name)) iPeriod = value;
          else if ("ONECV81_ENABLED".equals(name)) i1cEnabled = value;
      }
      // String defaults: source type SQL, comma delimiters, delete policy DELETE, and empty paths
      // and connection strings.
      String sAdPath = "";
      String sDbType = "SQL";
      String sDelDep = "$DBSyncParamEditTab.DeletePolicy.DefaultDep";
      String sDelPolicy = "DELETE";
      String sDeptsDelim = ",";
      String sExtDbVer = "";
      String sOnecOrg = "";
      String sRulesDelim = ",";
      String sOdbcString = "";
      String s1cConnString = "";
      rs = xConnection.query("SELECT NAME,PARAMVALUE FROM PARAMB");
      while(rs.next())
      {
        String  name = rs.getString("NAME");
        // PARAMB stores values as bytes, so they are converted to strings before comparison and
        // storage.
        String value = Common.bytesToStr(rs.getBytes("PARAMVALUE"));
               if ("EXTDBSYNC_AD_PATH".equals(name)) sAdPath = value;
          else if ("EXTDBSYNC_DBTYPE".equals(name)) sDbType = value;
          else if ("EXTDBSYNC_DEL_DEP".equals(name)) sDelDep = value;
          else if ("EXTDBSYNC_DEL_POLICY".equals(name)) sDelPolicy = value;
          else if ("EXTDBSYNC_DEPTS_DELIMITER".equals(name)) sDeptsDelim = value;
          else if ("EXTDBSYNC_EXTDBVER".equals(name)) sExtDbVer = value;
          else if ("EXTDBSYNC_ONEC_ORG".equals(name)) sOnecOrg = value;
          else if ("EXTDBSYNC_RULES_DELIMITER".equals(name)) sRulesDelim = value;
          else if ("EXTDBSYNC_SQL_ODBCSTRING".equals(name)) sOdbcString = value;
          else if ("ONECV81_CONNECTION_STRING".equals(name)) s1cConnString = value;
      }
      
      int onecServerId = -1;
      // Emptying the table first means the fixed ID 1 below cannot collide with an earlier row.
      xConnection.update("DELETE FROM ONEC8SERVERS");
      // A server is created only when the 1C flag is positive and the connection string is
      // non-empty; otherwise onecServerId stays -1.
      if ((i1cEnabled > 0) && (s1cConnString.length() > 0))
      {
        xConnection.update("INSERT INTO ONEC8SERVERS (ID,NAME,CONNECTION_STRING) VALUES (1,?,?)", "", s1cConnString);
        onecServerId = 1;
      }
      
      // Only the setting that matters for the chosen type is checked: SQL needs an ODBC string, AD
      // a positive domain id, and ONEC the server created above. DBTYPE "ONEC" with
      // ONECV81_ENABLED 0 gives no source, and an unrecognised type never gives one.
      boolean sourceAvail = false;
      if ("SQL".equals(sDbType) && (sOdbcString.length() > 0)) sourceAvail = true;
      if ("AD".equals(sDbType) && (iAdDomainId > 0)) sourceAvail = true;
      if ("ONEC".equals(sDbType) && (onecServerId > 0)) sourceAvail = true;
      
      xConnection.update("DELETE FROM EXTDBSYNC_SOURCES");
      if (sourceAvail)
      {
        // Every column is written whatever the type, so a non-ONEC source stores ONEC_SERVER_ID
        // -1, and an AD source keeps the ODBC string if one was set.
        SqlQueryHelper qh = new SqlQueryHelper();
        qh.add("ID", 1);
        qh.addString("TYPE", sDbType);
        qh.addWildcardString("NAME", "");
        qh.add("ENABLED", iEnabled);
        qh.add("PERIOD", iPeriod);
        qh.addWildcardString("SQL_ODBCSTRING", sOdbcString);
        qh.addWildcardString("SQL_EXTDBVER", sExtDbVer);
        qh.add("SQL_LOG_USENOID", iLogUseNoId);
        qh.add("SQL_LOG_LASTID", iLogLastId);
        qh.addWildcardString("DEPTS_DELIMITER", sDeptsDelim);
        qh.addWildcardString("RULES_DELIMITER", sRulesDelim);
        qh.add("AD_DOMAIN_ID", iAdDomainId);
        qh.addWildcardString("AD_PATH", sAdPath);
        qh.add("AD_SYNC_PHOTOS", iAdSyncPhotos);
        qh.add("ONEC_SERVER_ID", onecServerId);
        qh.addWildcardString("ONEC_ORG", sOnecOrg);
        qh.addString("DEL_POLICY", sDelPolicy);
        qh.addWildcardString("DEL_DEP", sDelDep);
        qh.add("DEL_SETEXPTIME", iDelSetExpTime);
        xConnection.update(String.format("INSERT INTO EXTDBSYNC_SOURCES (%s) VALUES (%s)", qh.getNames(), qh.getValues()), qh.getParams());
      }
      
      //update source id in personal records
      xConnection.update("UPDATE PERSONAL SET EXTSOURCEID=0");
      // All rows are reset to 0 first. Only rows with a non-empty EXTID then point at source 1,
      // and only when that source was actually inserted, so no row refers to a missing source.
      if (sourceAvail)
      {
        xConnection.update("UPDATE PERSONAL SET EXTSOURCEID=1 WHERE LENGTH(EXTID)>0");
      }
      
      //cleanup old settings
      xConnection.update("DELETE FROM PARAMI WHERE NAME IN ('EXTDBSYNC_AD_DOMAIN_ID','EXTDBSYNC_AD_SYNC_PHOTOS','EXTDBSYNC_DEL_SETEXPTIME','EXTDBSYNC_ENABLED','EXTDBSYNC_LOG_LASTID','EXTDBSYNC_LOG_USENOID','EXTDBSYNC_PERIOD','ONECV81_ENABLED')");
      // The old rows are deleted only after their values have been copied. An exception earlier
      // leaves them in place and DBVER at 183, so the update can run again.
      xConnection.update("DELETE FROM PARAMB WHERE NAME IN ('EXTDBSYNC_AD_PATH','EXTDBSYNC_DBTYPE','EXTDBSYNC_DEL_DEP','EXTDBSYNC_DEL_POLICY','EXTDBSYNC_DEPTS_DELIMITER','EXTDBSYNC_EXTDBVER','EXTDBSYNC_ONEC_ORG','EXTDBSYNC_RULES_DELIMITER','EXTDBSYNC_SQL_ODBCSTRING','ONECV81_CONNECTION_STRING')");
      
      //update DB version
      xConnection.update("UPDATE PARAMI SET PARAMVALUE=184 WHERE NAME='DBVER' AND PARAMVALUE=183");
    }
    catch(Exception e)
    {
      Common.logException(e);
      return false;
    }
    finally
    {
      if (xConnection != null)
      {
        xConnection.close();
        xConnection = null;
      }
    }
    return true;
  }
}
