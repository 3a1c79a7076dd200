/*
 * Summary of a job (its id, transport type and transport id), built either from a database row or
 * from an existing MiscMesJob, which can in turn be built from this summary.
 */
package com.zennenia.tc.misc.mes.workstations;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class MiscMesJobOverviewData {

    protected int id;
    protected MiscMesJob.Type transportType;
    protected String transportId;

    public MiscMesJobOverviewData(ResultSet data) throws SQLException {
        id = data.getInt("ID");
        // valueOf needs the stored text to be exactly a constant name such as AUTO; any other text
        // throws IllegalArgumentException.
        transportType = MiscMesJob.Type.valueOf(data.getString("TRANSPORT_TYPE"));
        transportId = Common.bytesToStr(data.getBytes("TRANSPORT_ID"));
    }

    public MiscMesJobOverviewData(MiscMesJob job) {
        id = job.getId();
        transportType = job.getType();
        transportId = job.getTransportId();
    }

    public int getId() {
        return id;
    }

    public MiscMesJob.Type getTransportType() {
        return transportType;
    }

    public String getTransportId() {
        return transportId;
    }
}
