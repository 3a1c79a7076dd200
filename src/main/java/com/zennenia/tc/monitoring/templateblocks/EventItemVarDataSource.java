/*
 * Supplies values for named template variables taken from one EventItem, for use by
 * StringVarResolver. getVarValue hands employee variables to an EmpVarsSet, formats event fields
 * directly, and loads access rules, in/out access, COME_TO and device names from the database, the
 * access-rule repository or EntityCache. Names it does not handle go to VarDataSourceStatic, and
 * unknown names give null. Most lookups are cached in per-instance fields, so repeated variables
 * in one template hit the database once. getVars lists the names offered. Database errors are
 * logged and shown in a dialog, and the value then falls back to "" or stays unloaded.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.HwItemType;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.VarDataSourceStatic;

import java.sql.ResultSet;
import java.util.Vector;

public class EventItemVarDataSource implements StringVarDataSource
{
    /**
     * The source of every value; when it is null, getVarValue returns null for every name.
     */
    private EventItem eventItem = null;
    /**
     * The cache fields below are null until they are first loaded.
     */
    private EmpVarsSet empVarsSetCache = null;
    private String exRuleNamesCache = null;
    private String inAccessCache = null;
    private String outAccessCache = null;
    private String apNameCache = null;
    private VarDataSourceStatic varDataSourceStatic = new VarDataSourceStatic();

    /**
     * Static, so it is looked up once when the class loads and shared by all instances.
     */
    private static AccessRuleRepo repo = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class);

    public EventItemVarDataSource(EventItem eventItem)
    {
        this.eventItem = eventItem;
        empVarsSetCache = null;
        exRuleNamesCache = null;
        inAccessCache = null;
        outAccessCache = null;
        apNameCache = null;
    }

    private EmpVarsSet getEmpVarsSet()
    {
        // An event without a positive employee id gets a fresh empty set, which is not cached.
        if (eventItem == null || eventItem.getEmp() <= 0) {
            return new EmpVarsSet();
        }

        if (empVarsSetCache == null) {
            empVarsSetCache = new EmpVarsSet();
            empVarsSetCache.setEmp(eventItem.getEmp());
            if (eventItem.getKey() != null) {
                empVarsSetCache.setKey(eventItem.getKey());
            }
        }

        return empVarsSetCache;
    }

    public String getExRuleNames()
    {
        if (eventItem == null || eventItem.getEmp() <= 0) {
            return "";
        }
        if (exRuleNamesCache != null) {
            return exRuleNamesCache;
        }
        // Stored as "" before querying, so a failed query leaves "" cached and this instance does
        // not retry it.
        exRuleNamesCache = "";

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // A rule counts only if the event's date falls between its STARTDATE and ENDDATE.
            String sNowDate = Common.formatDate(eventItem.getDate());
            String sQuery =
                String.format("SELECT ID, NAME, POWERIDX FROM ACCESSRULES " +
                              "WHERE STATUS='AVAILABLE' AND ID IN (SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID=" + eventItem.getEmp() + ") " +
                              "AND (POWERIDX BETWEEN 12 AND 14) AND RULETYPE='NORMAL' " +
                              "AND (STARTDATE<='%s' AND '%s'<=ENDDATE) ORDER BY POWERIDX DESC", sNowDate, sNowDate);

            // Rows come with the highest POWERIDX first.
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            StringBuffer sb = new StringBuffer();
            while(xSqlRes.next())
            {
                String sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                int iPower = xSqlRes.getInt("POWERIDX");
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // Each rule becomes a label looked up by its POWERIDX, followed by the quoted
                // name, with ", " between rules. For example, two rows give: label14 "A", label12
                // "B".
                sb.append(Common.getStr("PersonalTab.Access.Comments." + iPower)).append(" \"").append(sName).append("\"");
            }
            exRuleNamesCache = sb.toString();
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Runs after both success and failure, so the connection is released either way.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        return exRuleNamesCache;
    }


    private String getInAccess()
    {
        if (eventItem == null || eventItem.getEmp() <= 0) {
            return "";
        }
        // Loaded only while the cache is null; the result is whatever inAccessCache holds after
        // the repository call.
        if (inAccessCache == null) {
            fillInOutAccess();
        }

        return inAccessCache;
    }

    private String getOutAccess()
    {
        if (eventItem == null || eventItem.getEmp() <= 0) {
            return "";
        }
        if (outAccessCache == null) {
            fillInOutAccess();
        }

        return outAccessCache;
    }

    private void fillInOutAccess() {
        repo.fillInOutAccess(this);
    }


    /**
     * Setters for the caches that getInAccess and getOutAccess read.
     */
    public void setInAccessCache(String inAccessCache) {
        this.inAccessCache = inAccessCache;
    }

    public void setOutAccessCache(String outAccessCache) {
        this.outAccessCache = outAccessCache;
    }

    public EventItem getEventItem() {
        return eventItem;
    }

    /**
     * Not cached, so each call runs the query. It returns the first row's NAME, or "" when there
     * is no row or the query fails.
     */
    public String getComeTo() {
        String sQuery, sName;
        SqlConnection xSqlConnection = null;
        sQuery =  "SELECT NAME FROM PERSONAL WHERE ID = " +
                  "(SELECT COMETO FROM GUESTBINDINGS WHERE CARD_ID = " + eventItem.getEmp() + " AND DATEFIN IS NULL)";
        try
        {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if(!xSqlRes.next()) return "";
            sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
            return sName;
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        return "";
    }

    public String getApName()
    {
        if (eventItem == null || eventItem.getAp() <= 0) {
            return "";
        }
        if (apNameCache == null) {

            // EntityCache is checked first. A name read from the database is stored back there as
            // a DEVICE item for later lookups.
            HwDataItem item = EntityCache.get(HwDataItem.class, eventItem.getAp());

            if(item == null) {
                String sQuery;
                SqlConnection xSqlConnection = null;
                sQuery = "SELECT NAME FROM DEVICES WHERE ID = " + eventItem.getAp();
                try
                {
                    xSqlConnection = SqlPool.alloc();
                    ResultSet xSqlRes = xSqlConnection.query(sQuery);
                    if(xSqlRes.next())
                    {
                        apNameCache = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                        EntityCache.put(HwDataItem.class, eventItem.getAp(), new HwDataItem(eventItem.getAp(), 0, 0, apNameCache, HwItemType.DEVICE));
                    }
                    else
                    {
                        // An unknown device id is cached as "".
                        apNameCache = "";
                    }
                }
                catch(Exception xE)
                {
                    // On failure apNameCache stays null, so this call returns null and the next
                    // call queries again.
                    Common.logException(xE);
                    Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                }
                finally { SqlPool.release(xSqlConnection); }

            }else{
                apNameCache = item.getName();
            }
        }
        return apNameCache;
    }

    /**
     * Lists employee variables, then static ones, then guest-binding side parameters, then the
     * event variables handled by getVarValue.
     */
    public static Vector<CondVar> getVars()
    {
        Vector<CondVar> r = EmpVarsSet.getVars();
        r.addAll(VarDataSourceStatic.getVars());
        r.addAll(SideParamTypesHolder.get().getVars(SideParamType.TableId.GUEST_BINDING));

        r.add(new CondVar("APID"));
        r.add(new CondVar("DATE"));
        r.add(new CondVar("TIME"));
        r.add(new CondVar("EVENT"));
        r.add(new CondVar("EVENT_NAME"));
        r.add(new CondVar("EXRULES"));
        r.add(new CondVar("EXRULES_COND"));
        r.add(new CondVar("IN_ACCESS"));
        r.add(new CondVar("OUT_ACCESS"));
        r.add(new CondVar("COME_TO"));
        r.add(new CondVar("DIRECTION"));
        r.add(new CondVar("APNAME"));
        r.add(new CondVar("ALKOVALUE"));

        return r;
    }
    public String getVarValue(String varName)
    {
        if (eventItem == null) {
            return null;
        }
        // Employee variables are checked first, so a name that EmpVarsSet supports never reaches
        // the branches below.
        if (EmpVarsSet.isVarSupported(varName)) {
            return getEmpVarsSet().getVarValue(varName);
        } else if ("APID".equals(varName)) {
            return Integer.toString(eventItem.getAp());
        } else if ("DATE".equals(varName)) {
            return Common.formatDate(eventItem.getDate());
        } else if ("TIME".equals(varName)) {
            return Common.formatTime(eventItem.getDate());
        } else if ("EVENT".equals(varName)) {
            String sValue = eventItem.getMonEventStr();
            return sValue == null ? "" : sValue;
        } else if ("EVENT_NAME".equals(varName)) {
            String sValue = eventItem.getText();
            return sValue == null ? "" : sValue;
        } else if ("EXRULES".equals(varName)) {
            return getExRuleNames();
        } else if ("EXRULES_COND".equals(varName)) {
            // Если ex permissions пустое, то возвращаем пустую строку
            if(getExRuleNames().length() > 0) {
                // getExRuleNames caches its result, so the second call does not query again. The
                // label is put before the rule list and a newline is added after it.
                return Common.getStr("Monitoring.EventItemVarDataSource.ExRules") +
                       " " + getExRuleNames()+"\n";
            }
            return "";
        } else if ("IN_ACCESS".equals(varName)) {
           return getInAccess();
        } else if ("OUT_ACCESS".equals(varName)) {
           return getOutAccess();
        } else if ("COME_TO".equals(varName)) {
           return getComeTo();
        } else if ("DIRECTION".equals(varName)) {
           return eventItem.getDir().toReportStr();
        } else if ("APNAME".equals(varName)) {
           return getApName();
        } else if("ALKOVALUE".equals(varName)) {
           return eventItem == null ? "" : eventItem.getAlkoValue();
        }

        String s;
        // The fallback for names not handled above; null means the name is unknown.
        if((s = varDataSourceStatic.getVarValue(varName))!=null){
            return s;
        }

        return null;
    }
}
