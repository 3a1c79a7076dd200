/*
 * Receives tariff results as callbacks, either of which may throw XlReportWriter.EndRequest to
 * stop.
 */
package com.zennenia.tc.misc.tariff.tariffdb;

import com.zennenia.tc.reports.xl.XlReportWriter;

public interface TariffEventDispatcher {
	void onTariffResult() throws XlReportWriter.EndRequest;
	void onTariff(
		int 				id,
		String				Sname
	) throws XlReportWriter.EndRequest;
}
