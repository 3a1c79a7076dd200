/*
 * Wagon-specific overview data that adds nothing of its own; the constructor passes the result set
 * straight to MiscMesJobOverviewData.
 */
package com.zennenia.tc.misc.mes.workstations.wagontab;

import com.zennenia.tc.misc.mes.workstations.MiscMesJobOverviewData;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MiscMesWagonJobOverviewData extends MiscMesJobOverviewData {

	public MiscMesWagonJobOverviewData(ResultSet rs) throws SQLException {
		super(rs);
	}

}
