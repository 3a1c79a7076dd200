/*
 * Writes an Excel report of access rules: a HEAD row with the creation time, then a TITLE row for
 * each rule whose power index is 12 to 15, followed by rows for that rule's regular and special
 * days. generateReport runs beginReport, dumpHead, dumpAllRules, endReport and openReport in that
 * order. All rows go through the inherited xlWriter, so beginReport must come before any dump
 * method. dumpAllRules loads the rule-to-department bindings and the department names with two SQL
 * queries before its loop, and dumpDays turns each day's working time, break and in/out intervals
 * into text columns.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleCatalogRepo;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class RulesReporter extends Reporter
{
    public RulesReporter()
    {
        super(false);
    }
        
    @Override
    protected void generateReport()
            throws ReportingException, XlReportWriter.EndRequest
    {
        // The writer has to exist before dumpHead and dumpAllRules add rows, and openReport runs
        // only after endReport has finished the document.
        beginReport(Reporter.Destination.DEST_XL, "rules");
        
        dumpHead();
        dumpAllRules();
        
        endReport();
        
        openReport();
    }
    
    protected void dumpHead()
            throws ReportingException, XlReportWriter.EndRequest
    {
        xlWriter.beginRow("HEAD");
        // The creation stamp is the current time at generation, not a time taken from the rules.
        xlWriter.setValue("CREATION", Common.dateToStr(new Date()));
        xlWriter.endRow();
    }
    
    protected void dumpAllRules()
            throws ReportingException, XlReportWriter.EndRequest
    {
        List<AccessRule>     rules = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getAllAccessRules();
        // powerCatalogs holds the IDs of the main catalogs, and below it decides whether a bound
        // department's stored name is printed as is or used as a localisation key.
        List<Integer>        powerCatalogs = RepositoryProvider.getInstance().getRepository(AccessRuleCatalogRepo.class).getMainCatalogsIds();
        // Rule ID to department ID. If the table has several rows for one rule, put keeps only the
        // last one read.
        HashMap<Integer, Integer> ruleBindings = new HashMap<>();
        HashMap<Integer, String>  depNames = new HashMap<>();
        
        try
        {
            ResultSet     resultSet;

            resultSet = SqlConnection.staticQuery("SELECT RULE_ID, DEP_ID FROM DEPRULEBINDINGS");
            while (resultSet.next())
                ruleBindings.put(resultSet.getInt("RULE_ID"), resultSet.getInt("DEP_ID"));

            resultSet = SqlConnection.staticQuery("SELECT ID, NAME FROM RULEDEPS");
            while (resultSet.next())
                depNames.put(resultSet.getInt("ID"), Common.bytesToStr(resultSet.getBytes("NAME")));            
        }
        catch (SQLException ex)
        {
            // After a database error the method is not left. The loop still runs, with whatever
            // entries were loaded before the failure, so a rule with no loaded binding falls into
            // the unbound DIR branch.
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));    
        } 
        
        for (AccessRule rule : rules)
        {
            // A termination request stops the loop between rules, and rows already written stay in
            // the report.
            if (toBeTerminated())
                break;
            
            // Only power indexes 12, 13, 14 and 15 are reported. A rule with index 11 or 16
            // produces no rows at all.
            if (rule.getPowerIdx() > 15 || rule.getPowerIdx() < 12)
                continue;
            
            xlWriter.beginRow("TITLE");
            
            xlWriter.setValue("NAME", rule.getName());
            // The type label is a localised string keyed by the power index, for example
            // "report.rules.type.13" for index 13.
            xlWriter.setValue("TYPE", Common.getStr("report.rules.type." + rule.getPowerIdx()));
            
            // DIR is chosen in one of three ways. An unbound rule gets a per-index directory
            // label. A rule bound to a department outside the main catalogs shows that
            // department's stored name. A rule bound to a main catalog uses the stored name as a
            // localisation key.
            if (ruleBindings.get(rule.getId()) == null)
                xlWriter.setValue("DIR", Common.getStr("RulesTab.Tree.Dir.PowerIdx" + rule.getPowerIdx()));
            else if (!powerCatalogs.contains(ruleBindings.get(rule.getId())))
                xlWriter.setValue("DIR", depNames.get(ruleBindings.get(rule.getId())));
            else
                xlWriter.setValue("DIR", Common.getStr(depNames.get(ruleBindings.get(rule.getId()))));
               
            // Rules with index 15 print only their start date followed by " - ...". The other
            // three indexes print both the start date and the end date.
            if (rule.getPowerIdx() == 15)
                xlWriter.setValue("DATERANGE", Common.dateToStrNoTime(rule.getStartDate()) + " - ...");
            else
                xlWriter.setValue("DATERANGE", Common.dateToStrNoTime(rule.getStartDate()) + " - " 
                        + Common.dateToStrNoTime(rule.getEndDate()));

            xlWriter.endRow();
            
            // Regular days follow the rule's std-week flag. Special days always pass false for
            // stdWeekMode and true for areSpecial, so they get position numbers and a DATE column.
            dumpDays(rule.getDays(), rule.getStartDate(), rule.isStdWeek(), false);
            dumpDays(rule.getSpecDays(), rule.getStartDate(), false, true);
        }
    }
    
    /**
     * Writes a REGTITLE or SPECTITLE row and then one REGDAY or SPECDAY row per entry. An empty
     * list writes nothing at all, not even the title.
     */
    protected void dumpDays(Vector<DayRule> days, Date firstDay, boolean stdWeekMode, boolean areSpecial)
            throws ReportingException, XlReportWriter.EndRequest
    {
        if (days.size() == 0)
            return;
        
        String  rowPrefix = areSpecial ? "SPEC" : "REG";
        String sNumber;
        String sDate;
        String sWrk;
        String sBreak;
        String sIn;
        String sOut;
        
        xlWriter.beginRow(rowPrefix + "TITLE");
        xlWriter.endRow();
        
        for (int i = 0; i < days.size(); i++)
        {
            DayRule     day = days.get(i);
                
            // Weekday names from Common.findDow are used only for regular days in std-week mode
            // with exactly seven entries. Any other list is numbered from 1, so a six-entry
            // std-week list shows 1 to 6.
            if (!areSpecial && stdWeekMode && days.size() == 7)
                sNumber = Common.findDow(firstDay, i);
            else
                sNumber = Integer.toString(i + 1);
            
            sDate = "";
            if (areSpecial)
                sDate = Common.dateToStrNoTime(day.getDate());
            
            DayTimeRange     xWrkRange = day.getWorkingDay();
            // A working range whose two ends are both 0 counts as a holiday. Otherwise the range
            // is printed as the start's getStr, a hyphen, then the end's getStrRight.
            if (xWrkRange.get1().get() == 0 && xWrkRange.get2().get() == 0)
                sWrk = Common.getStr("rules.holiday");
            else
                sWrk = xWrkRange.get1().getStr() + "-" + xWrkRange.get2().getStrRight();
            
            DayTimeRange     xBreakRange = day.getBreak();
            // The break uses the same zero-zero test, here meaning there is no break.
            if (xBreakRange.get1().get() == 0 && xBreakRange.get2().get() == 0)
                sBreak = Common.getStr("rules.nobreak");
            else
                sBreak = xBreakRange.get1().getStr() + "-" + xBreakRange.get2().getStrRight();
            
            sIn = intervalsToStr(day.getIn());
            sOut = intervalsToStr(day.getOut());
            
            xlWriter.beginRow(rowPrefix + "DAY");
             
            xlWriter.setValue("N", sNumber);
            // Only special rows get a DATE column, since sDate stays empty for regular days.
            if (areSpecial)
                xlWriter.setValue("DATE", sDate);
            xlWriter.setValue("WRK", sWrk);
            xlWriter.setValue("BREAK", sBreak);
            xlWriter.setValue("IN", sIn);
            xlWriter.setValue("OUT", sOut);

            xlWriter.endRow();
        }
    }
    
    protected String intervalsToStr(Vector<DayTimeRange> src)
    {
        // Formatting is done by DayRule.intervalsToStr, with the localised report.rules.noAccess
        // text supplied as its second argument.
        return DayRule.intervalsToStr(src, Common.getStr("report.rules.noAccess"));
    }
}
