/*
 * Receives each event from LogFormatter as finished text together with its device, employee, key,
 * direction, attention flag and alko value.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.reports.fw.ReportingException;

import java.util.Date;

public interface LogFormatterEventDispatcher {

	void onFormattedLog( Date xDate,
						 int iAp,
						 int iEmp,
						 byte[] bKey,
						 LogEventDispatcher.Direction2 eDirection,
						 String sText,
						 boolean bAttention,
						 String sAlkoValue ) throws ReportingException;
}
//==========================================
