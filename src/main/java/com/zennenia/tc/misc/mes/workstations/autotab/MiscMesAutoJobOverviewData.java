/*
 * Extends the shared job overview record with a country code and a status, filled either from a
 * database result row or copied from an existing auto job.
 */
package com.zennenia.tc.misc.mes.workstations.autotab;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.mes.workstations.MiscMesJobOverviewData;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MiscMesAutoJobOverviewData extends MiscMesJobOverviewData {
	private MiscMesAutoJob.CountryCode countryCode;
	private MiscMesAutoJob.Status status;
	
	public MiscMesAutoJobOverviewData(ResultSet data) throws SQLException {
		super(data);
		// The country column is read as raw bytes and turned into a string before the lookup in
		// the shared country-code holder.
		countryCode = MiscMesAutoJob.CountryCodeHolder.get().getByCode(Common.bytesToStr(data.getBytes("TRANSPORT_ID_COUNTRY_CODE")));
		status = MiscMesAutoJob.Status.valueOf(data.getString("STATUS"));
	}
	
	/**
	 * Copies the values from the job, so no database row is needed.
	 */
	public MiscMesAutoJobOverviewData(MiscMesAutoJob job) {
		super(job);
		countryCode = job.getCountryCode();
		status = job.getStatus();
	}
	
	public MiscMesAutoJob.Status getStatus() { return status; }
	public MiscMesAutoJob.CountryCode getCountryCode() { return countryCode; }
}
