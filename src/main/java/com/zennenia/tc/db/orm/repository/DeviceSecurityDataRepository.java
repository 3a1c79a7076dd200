/*
 * Lists each device's serial number together with the name of its current security profile. It
 * joins DEVICES_SECURITY_DATA to SEC_PROFILE on CURRENT_PROFILE_ID, so devices whose profile id
 * has no SEC_PROFILE row are left out. The report's profile filter can narrow the result by
 * profile name.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.DeviceSecurityData;
import com.zennenia.tc.misc.controllers.dto.ControllersListReportDTO;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.tools.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeviceSecurityDataRepository extends Repository {
    @Override
    public Class<?> getType() {
        return DeviceSecurityDataRepository.class;
    }

    public List<DeviceSecurityData> getFilteredDeviceSecurityData(ControllersListReportDTO currentReportParam) throws SQLException, ReportingException {
        StringBuilder queryBuilder = new StringBuilder("SELECT SERIAL_NUMBER, NAME FROM DEVICES_SECURITY_DATA d JOIN SEC_PROFILE s ON d.CURRENT_PROFILE_ID = s.ID");
        // Unlike the device filters, an enabled profile filter with an empty selection is ignored,
        // so every device is returned instead of none. Profile names are quoted, with inner single
        // quotes doubled.
        if (currentReportParam.isFilterSecurityProfilesOn() && !currentReportParam.selectedSecurityProfiles().isEmpty()) {
            queryBuilder.append(" WHERE NAME IN ");
            queryBuilder.append(SqlUtils.toIdString(currentReportParam.selectedSecurityProfiles(), secProfId -> "'" + String.valueOf(secProfId).replace("'", "''") + "'"));
        }
        ResultSet xSqlRes = SqlConnection.staticQuery(queryBuilder.toString());
        // A null result set is turned into a ReportingException instead of being read as an empty
        // report.
        if (xSqlRes == null) {
            throw new ReportingException("Error accessing DB: SQL query returns NULL");
        }
        List<DeviceSecurityData> deviceSecurityDataList = new ArrayList<>();
        while (xSqlRes.next()) {
            String serialNumber = xSqlRes.getString("SERIAL_NUMBER");
            String name = xSqlRes.getString("NAME");
            deviceSecurityDataList.add(new DeviceSecurityData(serialNumber, name));
        }
        return deviceSecurityDataList;
    }
}
