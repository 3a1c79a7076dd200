/*
 * Rebuilds the guest-application approval data from the older SIGNED flag on GSTAPPL, but only
 * when at least one signed application exists. It wipes the approval tables and creates one
 * default role that holds every available employee allowed to sign. It also creates one route with
 * a single stage bound to that role, then writes action-log entries that replay each application's
 * history against that stage. Reads use one connection and writes use the other, and each new id
 * is taken from the write connection right after its insert. If no application is signed, nothing
 * changes and the result is still true; any exception is logged and returns false.
 */
package com.zennenia.tc.adminui.dbservice.customupdate245;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashSet;

public class CustomUpdate245
{
    public static boolean execute()
    {
        SqlConnection xConnection1 = null;   // Соединение с БД для чтения данных
        SqlConnection xConnection2 = null;   // Соединение с БД для записи данных
        try
        {
            xConnection1 = SqlConnectionFactory.createSqlConnection();
            xConnection2 = SqlConnectionFactory.createSqlConnection();
            ResultSet rs1;
            // COUNT(*) always returns exactly one row, so next() is called without a check. A
            // count of 3 gives true and 0 gives false.
            rs1 = xConnection1.query("SELECT COUNT(*) AS R FROM GSTAPPL WHERE SIGNED=1"); rs1.next(); boolean signedApplAvail = rs1.getInt("R")>0;
            // reqAppl is read here but matters only for unsigned applications further down.
            rs1 = xConnection1.query("SELECT COUNT(*) AS R FROM PARAMI WHERE NAME='GUEST_REQUIREAPPL' AND PARAMVALUE=1"); rs1.next(); boolean reqAppl = rs1.getInt("R")>0;
            if ( signedApplAvail )
            {
                // The set keeps each employee id once even if the query repeats it.
                HashSet<Integer> empsWhoCanSign = new HashSet<Integer>();
                rs1 = xConnection1.query("SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' AND USER_GSTAPPL_SIGN=1");
                while ( rs1.next() ) empsWhoCanSign.add(rs1.getInt("ID"));
                // Полностью стираем все данные согласования заявок посетителей
                xConnection2.update("DELETE FROM GSTAPPL_ROLES");
                xConnection2.update("DELETE FROM GSTAPPL_EMPROLEBINDINGS");
                xConnection2.update("DELETE FROM GSTAPPL_ROUTES");
                xConnection2.update("DELETE FROM GSTAPPL_ROUTES_STAGES");
                xConnection2.update("DELETE FROM GSTAPPL_STAGEROLEBINDINGS");
                xConnection2.update("DELETE FROM GSTAPPL_RULEBINDINGS");
                xConnection2.update("DELETE FROM GSTAPPL_ACTION_LOG");
                // queryLastAutoId is called right after the insert on the same write connection,
                // so the id is the one for the role just added.
                xConnection2.update("INSERT INTO GSTAPPL_ROLES (NAME,TYPE) VALUES ('$ApplDefaults.RoleName','ID_SET')"); int defaultRoleId=xConnection2.queryLastAutoId("GSTAPPL_ROLES");
                for (Integer empId : empsWhoCanSign )
                    xConnection2.update(String.format("INSERT INTO GSTAPPL_EMPROLEBINDINGS (EMP_ID,ROLE_ID) VALUES (%d,%d)",empId,defaultRoleId));
                xConnection2.update("INSERT INTO GSTAPPL_ROUTES (NAME) VALUES ('$ApplDefaults.RouteName')"); int defaultRouteId=xConnection2.queryLastAutoId("GSTAPPL_ROUTES");
                // ORDER_IDX 0 makes this the first and only stage of the default route.
                xConnection2.update(String.format("INSERT INTO GSTAPPL_ROUTES_STAGES (NAME,ROUTE_ID,ORDER_IDX) VALUES ('$ApplDefaults.RouteStageName',%d,0)",defaultRouteId)); int defaultStageId=xConnection2.queryLastAutoId("GSTAPPL_ROUTES_STAGES");
                xConnection2.update(String.format("INSERT INTO GSTAPPL_STAGEROLEBINDINGS (STAGE_ID,ROLE_ID) VALUES(%d,%d)",defaultStageId,defaultRoleId));
                rs1 = xConnection1.query("SELECT ID,SIGNED_BY,SIGNED_WHEN,CREATEDTIME FROM GSTAPPL WHERE SIGNED=1");
                while ( rs1.next() )
                {
                    int applId = rs1.getInt("ID");
                    rs1.getInt("SIGNED_BY");  // Подписавший не учитывается: согласование записывается от роли по умолчанию
                    Timestamp createdWhen = rs1.getTimestamp("CREATEDTIME");
                    Timestamp signedWhen  = rs1.getTimestamp("SIGNED_WHEN");
                    // Each signed application gets two log entries: the route assignment at its
                    // creation time, then agreement by the default role at its signing time.
                    xConnection2.update(String.format("INSERT INTO GSTAPPL_ACTION_LOG (TIME,APPL_ID,STAGE_ID,ACTION) VALUES ('%s',%d,%d,'ASSIGN_ROUTE')",Common.formatDatetime(createdWhen),applId,defaultStageId));
                    xConnection2.update(String.format("INSERT INTO GSTAPPL_ACTION_LOG (TIME,APPL_ID,STAGE_ID,ROLE_ID,ACTION) VALUES ('%s',%d,%d,%d,'ROLE_AGREED')",Common.formatDatetime(signedWhen),applId,defaultStageId,defaultRoleId));
                }
                // Unsigned applications get only the route assignment entry, and only when the
                // parameter requiring applications is set to 1.
                if ( reqAppl )
                {
                    rs1 = xConnection1.query("SELECT ID,SIGNED_BY,SIGNED_WHEN,CREATEDTIME FROM GSTAPPL WHERE SIGNED=0");
                    while ( rs1.next() )
                    {
                        int applId = rs1.getInt("ID");
                        Timestamp createdWhen = rs1.getTimestamp("CREATEDTIME");
                        xConnection2.update(String.format("INSERT INTO GSTAPPL_ACTION_LOG (TIME,APPL_ID,STAGE_ID,ACTION) VALUES ('%s',%d,%d,'ASSIGN_ROUTE')",Common.formatDatetime(createdWhen),applId,defaultStageId));
                    }
                }
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
            return false;
        }
        finally
        {
            if ( xConnection1!=null )
            {
                xConnection1.close();
                xConnection1 = null;
            }
            if ( xConnection2!=null )
            {
                xConnection2.close();
                xConnection2 = null;
            }
        }
        return true;
    }
}
