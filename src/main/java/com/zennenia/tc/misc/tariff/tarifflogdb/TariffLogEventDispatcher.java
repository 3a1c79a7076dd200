/*
 * Callback contract that receives tariff log rows; either method may throw
 * XlReportWriter.EndRequest.
 */
package com.zennenia.tc.misc.tariff.tarifflogdb;

import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;

public interface TariffLogEventDispatcher {
	/**
	 * s1, s2 and s3 are boxed Doubles, so implementers can receive null for each.
	 */
	public void onTariffLog(int id, Date logDatetime, String empName, 
			String tariffName, Date time1, Date time2, 
			Double s1, Double s2, Double s3) throws XlReportWriter.EndRequest;

	public void onTariffLogResult() throws XlReportWriter.EndRequest;
}
