package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.server.ApMask;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;

/**
 * Counts pass events for the item's period: refresh() rebuilds the count from the log database,
 * then each live event adds one.
 */
public class PassCounterBlock extends MonItemBlock{
    ApMask currentApMask;
    Calendar currentDateCalendar;
    long lastEventTime = 0;
    Date startDate;
    Date endDate;
    JLabel countLabel;
    int count;

    /**Pass counter block initializing.
     * Loads APs data and initializes label with pass count.
     */
    @Override
    protected void init(){
        // currentDateCalendar holds the day the count was built for; onEventItemReceived compares
        // against it to notice midnight and rebuild.
        currentDateCalendar = Common.createCalendar();
        currentDateCalendar.setTime(new Date());
        // The label text is the item's template prefix followed by the count, and is rebuilt the
        // same way after every change.
        add(countLabel=new JLabel(item.getTPFormat()+count),BorderLayout.CENTER);
        countLabel.setFont(countLabel.getFont().deriveFont((float) item.getFontSize()));

        //Loads APs data:
        if(item.getApRestricted()) {
            // Only filled when the item is restricted to APs; otherwise currentApMask stays null
            // and both the parser filter and parseEvent rely on getApRestricted() being false.
            currentApMask = new ApMask();
            for (int i = 0; i < item.monItemAPs.size(); i++)
                currentApMask.set(item.monItemAPs.get(i));
        }
        //Refreshes block data according to loaded data:
        refresh();
    }

    /**Refreshes count label text by doing necessary calculations.
     */
    @Override
    public void refresh(){
        //Resets the counter:
        count=0;
        //Calculates dates according to period:
        getDatePeriod();
        // A full reload: count was zeroed above, so every matching pass in [startDate, endDate] is
        // counted again from the log.
        DbLogParser xDbParser = new DbLogParser();
        xDbParser.setDateRange(startDate,endDate);
        // Null when the item is not AP-restricted.
        xDbParser.setFetchApIdSet(currentApMask);
        LogEventAdapter xLEA1 = new LogEventAdapter() {
            @Override
            public void on2PassDetected2(Date xDate, long uiFrameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int iAlkoByte, int iEmp, byte[] bKey){
                // Log passes go through the same filter as live events, using code 6 so parseEvent
                // accepts them.
                parseEvent(6,iDev,eDirection,iEmp,xDate);
            }
        };
        //Executes loading data from db:
        xDbParser.setEventDispatcher2(xLEA1);
        // On a parser failure the error is only logged and the label shows whatever was counted
        // before the failure.
        try { xDbParser.parse();}
        catch (DbLogParser.DbLogParserException|ReportingException xEx){Common.logException(xEx); }
        //Refreshes block UI:
        countLabel.setText(item.getTPFormat()+count);
    }
    /**Calculates dates according to period.
     */
    private void getDatePeriod(){
        //Initializes start date. If FIXED_PERIOD, uses fixed date, otherwise, uses current date:
        GregorianCalendar startCal=Common.createCalendar();
        // For every period except FIXED_PERIOD, both bounds start from today and are then shifted
        // below.
        startCal.setTime((item.selectedPeriod== MonItem.Period.FIXED_PERIOD)?item.startDay:new Date());
        // Milliseconds are not cleared, so startDate keeps the current millisecond; the end of day
        // likewise stops at 23:59:59 plus that millisecond.
        startCal.set(Calendar.HOUR_OF_DAY,0); startCal.set(Calendar.MINUTE,0); startCal.set(Calendar.SECOND,0);
        //Initializes end date. If FIXED_PERIOD, uses fixed date, otherwise, uses current date:
        GregorianCalendar endCal=Common.createCalendar();
        endCal.setTime((item.selectedPeriod== MonItem.Period.FIXED_PERIOD)?item.endDay:new Date());
        endCal.set(Calendar.HOUR_OF_DAY,23); endCal.set(Calendar.MINUTE,59); endCal.set(Calendar.SECOND,59);
        //Initializes dates according to selected period:
        if(item.selectedPeriod== MonItem.Period.TODAY){
            startDate=startCal.getTime();
            endDate=endCal.getTime();
        }
        else if(item.selectedPeriod== MonItem.Period.YESTERDAY){
            // Calendar is lenient, so day 0 rolls back into the previous month (1 March becomes
            // the last day of February).
            startCal.set(Calendar.DAY_OF_MONTH,startCal.get(Calendar.DAY_OF_MONTH)-1);
            startDate=startCal.getTime();
            endCal.set(Calendar.DAY_OF_MONTH,endCal.get(Calendar.DAY_OF_MONTH)-1);
            endDate=endCal.getTime();
        }
        else if(item.selectedPeriod== MonItem.Period.CURRENT_WEEK){
            // The start steps back to the most recent Monday (today if it is Monday). Which Sunday
            // is meant depends on the calendar's first-day-of-week from Common.createCalendar().
            startCal.add(Calendar.DAY_OF_MONTH,-((startCal.get(Calendar.DAY_OF_WEEK)-Calendar.MONDAY+7)%7));
            startDate=startCal.getTime();
            endCal.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
            endDate=endCal.getTime();
        }
        else if(item.selectedPeriod== MonItem.Period.LAST_WEEK){
            // Week 0 is normalised by the lenient calendar into the last week of the previous
            // year.
            startCal.set(Calendar.WEEK_OF_YEAR,startCal.get(Calendar.WEEK_OF_YEAR)-1);
            startCal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
            startDate=startCal.getTime();
            endCal.set(Calendar.WEEK_OF_YEAR,endCal.get(Calendar.WEEK_OF_YEAR)-1);
            endCal.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
            endDate=endCal.getTime();
        }
        else if(item.selectedPeriod== MonItem.Period.CURRENT_MONTH){
            // getMinimum gives 1, so startCal moves to the first day of the current month.
            startCal.set(Calendar.DAY_OF_MONTH,endCal.getMinimum(Calendar.DAY_OF_MONTH));
            startDate=startCal.getTime();
            // getActualMaximum follows the month length, e.g. 28 or 29 for February.
            endCal.set(Calendar.DAY_OF_MONTH,endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate=endCal.getTime();
        }
        else if(item.selectedPeriod== MonItem.Period.LAST_MONTH){
            // Month -1 in January rolls into December of the previous year.
            startCal.set(Calendar.MONTH,startCal.get(Calendar.MONTH)-1);
            startCal.set(Calendar.DAY_OF_MONTH,startCal.getMinimum(Calendar.DAY_OF_MONTH));
            startDate=startCal.getTime();
            endCal.set(Calendar.MONTH,endCal.get(Calendar.MONTH)-1);
            // The day count is taken from startCal, already moved to last month, so endCal gets
            // that month's last day.
            endCal.set(Calendar.DAY_OF_MONTH,startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate=endCal.getTime();
        }
        else if(item.selectedPeriod== MonItem.Period.ALL_TIME){
            // Only the year changes; month and day stay today's, so the range is from this date in
            // 1970 to this date in 2100.
            startCal.set(Calendar.YEAR,1970);
            startDate=startCal.getTime();
            endCal.set(Calendar.YEAR,2100);
            endDate=endCal.getTime();
        }
        else if(item.selectedPeriod== MonItem.Period.FIXED_PERIOD){
            startDate=startCal.getTime();
            endDate=endCal.getTime();
        }
        else if(item.selectedPeriod== MonItem.Period.FLOATING_PERIOD){
            // untilDays moves the start back and fromDays moves the end back; e.g. untilDays=7 and
            // fromDays=1 counts from seven days ago up to the end of yesterday.
            startCal.set(Calendar.DAY_OF_MONTH,startCal.get(Calendar.DAY_OF_MONTH)-item.untilDays);
            startDate=startCal.getTime();
            endCal.set(Calendar.DAY_OF_MONTH,endCal.get(Calendar.DAY_OF_MONTH)-item.fromDays);
            endDate=endCal.getTime();
        }
    }
    /**Pass counter block event processing function: refreshes counter if the current date has changed, then counts the received event.
     */
    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        //Checks-up system clock:
        Calendar eventDateCalendar=Calendar.getInstance();
        // Uses the default calendar here, while currentDateCalendar comes from
        // Common.createCalendar().
        eventDateCalendar.setTime(new Date());
        //Refreshes block if current date has changed:
        if(currentDateCalendar.get(Calendar.DAY_OF_YEAR) != eventDateCalendar.get(Calendar.DAY_OF_YEAR) || currentDateCalendar.get(Calendar.YEAR) != eventDateCalendar.get(Calendar.YEAR)){
            // The date is updated before refresh() so the rebuild uses the new day's period.
            currentDateCalendar.setTime(new Date());
            refresh();
        }
        //Performs parsing of the event:
        parseEvent(eItem.getEventCode(),eItem.getAp(),eItem.getDir(),eItem.getEmp(),eItem.getDate());
        //Refreshes block UI:
        countLabel.setText(item.getTPFormat()+count);
        // Returns false after every event, even a counted one.
        return false;
    }
    /**Parses event according to selected block options.
     */
    private void parseEvent(int eventCode, int devId, LogEventDispatcher.Direction2 dir, int empId, Date date){
        //Works only with pass events:
        if(eventCode!=6)return;
        //Checks points:
        if(item.getApRestricted()&&!currentApMask.get(devId))return;
        //Checks direction:
        if(!dir.equals(LogEventDispatcher.Direction2.IN)&&!dir.equals(LogEventDispatcher.Direction2.OUT)&&!dir.equals(LogEventDispatcher.Direction2.X))return;
        // Each direction counts only when its matching PassDirection is selected on the item.
        if(dir.equals(LogEventDispatcher.Direction2.IN)&&!item.passesDirection.contains(MonItem.PassDirection.IN)||
                dir.equals(LogEventDispatcher.Direction2.OUT)&&!item.passesDirection.contains(MonItem.PassDirection.OUT)||
                dir.equals(LogEventDispatcher.Direction2.X)&&!item.passesDirection.contains(MonItem.PassDirection.X))return;
        //Checks auth:
        if(empId!=0&&!item.passesAuth.contains(MonItem.PassAuth.AUTH))return;
        // Employee id 0 marks an unauthorised pass.
        if(empId==0&&!item.passesAuth.contains(MonItem.PassAuth.NOT_AUTH))return;
        //Checks date:
        if(!(date.after(startDate)&&date.before(endDate)))return;
        //Skips a repeated event with the same timestamp:
        if(lastEventTime==date.getTime())return;
        // Only the last timestamp is kept, so a duplicate is skipped only when it directly follows
        // the same timestamp; a log pass and a live event with equal time count once.
        lastEventTime=date.getTime();
        //Increases count:
        count++;
    }
    /**Compatibility with MonItemBlock.*/
    @Override
    protected String getBlockBorderName(){return null;}
}
