package com.zennenia.tc.paylogdb;

import java.util.Date;

// db log record parser event dispatcher
// database log parser produces a series of events for each record
public interface PayLogEventDispatcher
{
    /**
     * Starts a day; every event after it belongs to xDate's day until the next onPayEnd.
     */
    void onPayBegin  (Date xDate) throws Exception;
    void onPayLog    (int id, Date xDate, Date xOpDate,int iUserId,int iAccountId, int iApId, double oldValue, double newValue) throws Exception;
    /**
     * Closes the day opened by the last onPayBegin.
     */
    void onPayEnd    () throws Exception;
}
