package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.validation.LinkedReaders;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.DeviceData;
import com.zennenia.tc.misc.controllers.dto.ControllersListReportDTO;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.time.SpnxTimezone;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Repository over the DEVICES table; queries go through SqlConnection statics or a pooled
 * connection.
 */
public class DeviceRepository extends Repository {
    @Override
    public Class<?> getType() {
        return DeviceRepository.class;
    }

    public List<DeviceData> getFilteredDeviceBySerialNumber(ControllersListReportDTO currentReportParam,
            Set<String> serialNumberCondition) throws SQLException {
        // An empty serial set would produce an empty IN list, so no query is run and an empty list
        // is returned.
        if (serialNumberCondition.isEmpty()) {
            return new ArrayList<>();
        }
        // quotes inside literal values are doubled to keep them within the SQL string
        StringBuilder queryBuilder = new StringBuilder(
                "SELECT ID, NAME, TIMEZONE_ID, LINKPARAM1, LINKPARAM2 FROM DEVICES WHERE LINKPARAM1 IN "
                        + SqlUtils.toIdString(serialNumberCondition,
                                serialNumber -> "'" + String.valueOf(serialNumber).replace("'", "''") + "'"));
        if (currentReportParam.isFilterTimeZonesOn()) {
            // With the time zone filter on but nothing selected, no device can match, so the
            // result is empty without querying.
            if (currentReportParam.selectedTimeZones().isEmpty()) {
                return new ArrayList<>();
            }
            queryBuilder.append(" AND TIMEZONE_ID IN ");
            queryBuilder.append(SqlUtils.toIdString(currentReportParam.selectedTimeZones(), SpnxTimezone::getID));
        }
        if (currentReportParam.isFilterApOn()) {
            // With the access point filter on but no items chosen, the result is empty without
            // querying.
            if (currentReportParam.hwDataItemSet().isEmpty()) {
                return new ArrayList<>();
            }
            queryBuilder.append(" AND NAME IN ");
            queryBuilder.append(SqlUtils.toIdString(currentReportParam.hwDataItemSet(),
                    hwDataItem -> "'" + String.valueOf(hwDataItem.getName()).replace("'", "''") + "'"));
        }
        // This result set is never closed here, unlike in the other methods of this class.
        ResultSet xSqlRes = SqlConnection.staticQuery(queryBuilder.toString());
        List<DeviceData> deviceDataList = new ArrayList<>();
        while (xSqlRes.next()) {
            int deviceId = xSqlRes.getInt("ID");
            String deviceName = xSqlRes.getString("NAME");
            int timezoneId = xSqlRes.getInt("TIMEZONE_ID");
            String serialNumber = xSqlRes.getString("LINKPARAM1");
            // LINKPARAM2 is read as an int; a NULL column yields 0 through getInt.
            int deviceNumber = xSqlRes.getInt("LINKPARAM2");
            deviceDataList.add(new DeviceData(serialNumber, deviceName, deviceId, timezoneId, deviceNumber));
        }
        return deviceDataList;
    }

    public List<Integer> getDevicesId() throws SQLException {
        List<Integer> devicesIdList = new ArrayList<>();
        String sQuery = "SELECT ID FROM DEVICES WHERE TYPE='DEVICE'";
        try (ResultSet xSqlRes = SqlConnection.staticQuery(sQuery)) {
            if (xSqlRes != null) {
                while (xSqlRes.next()) {
                    devicesIdList.add(xSqlRes.getInt("ID"));
                }
            }
        }
        return devicesIdList;
    }

    /**
     * Method is used to get a TIMEZONE_ID from the DEVICES for the passed id.
     *
     * @param apId identifier of the access point
     * @return TIMEZONE_ID from DEVICES table
     */
    public Integer getTimezoneId(int apId) {
        // apId is an int, so formatting it with %d cannot break the SQL text.
        String query = String.format("SELECT TIMEZONE_ID FROM DEVICES WHERE ID=%d", apId);
        // Zero is returned when no row matches or the query fails, so callers cannot tell a
        // missing device from time zone 0.
        int result = 0;
        try (ResultSet xSqlRes = SqlConnection.staticQuery(query)) {
            if (xSqlRes != null && xSqlRes.next()) {
                result = xSqlRes.getInt("TIMEZONE_ID");
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        return result;
    }

    /**
     * Method is used to get a linked BioSmartPalmJet readers from the BIOA_PARAM2 and BIOB_PARAM2 columns in the DEVICES table
     *
     * @return list of linked readers, one for each non-empty PARAM2 column
     */
    public List<LinkedReaders> getLinkedBioSmartPalmJetReaders() throws SQLException {
        List<LinkedReaders> linkedReaders = new ArrayList<>();
        String query = "SELECT ID, BIOA_PARAM2, BIOB_PARAM2 FROM DEVICES";
        try (ResultSet xSqlRes = SqlConnection.staticQuery(query)) {
            if (xSqlRes != null) {
                while (xSqlRes.next()) {
                    int deviceId = xSqlRes.getInt("ID");
                    String param2A = xSqlRes.getString("BIOA_PARAM2");
                    String param2B = xSqlRes.getString("BIOB_PARAM2");
                    // Each device adds up to two readers, one per non-empty column; NULL and empty
                    // values are skipped.
                    if (param2A != null && !param2A.isEmpty()) {
                        linkedReaders.add(new LinkedReaders(deviceId, param2A, "A"));
                    }
                    if (param2B != null && !param2B.isEmpty()) {
                        linkedReaders.add(new LinkedReaders(deviceId, param2B, "B"));
                    }

                }
            }
        }
        return linkedReaders;
    }

    /**
     * Method is used to check if a linked BioSmartPalmJet reader is implemented in the DEVICES table with given device ID and direction of bio-reader.
     *
     * @param deviceId identifier of a device from the ID column of the DEVICES table
     * @param direction direction of bio-reader: A or OUT checks the BIOA columns, B or IN checks the BIOB columns
     * @return true if there is an implementation of a linked BioSmartPalmJet reader
     */
    public boolean hasPalmJetBinding(int deviceId, String direction) throws SQLException {
        // Direction matching ignores case and surrounding spaces, so " out " selects the A
        // columns.
        String normalizedDirection = direction.trim().toUpperCase();
        String query = switch (normalizedDirection) {
            case "A", "OUT" ->
                    "SELECT 1 FROM DEVICES WHERE TYPE='DEVICE' AND ID=" + deviceId + " AND BIOA_TYPE='BS_PJ' AND BIOA_PARAM2 IS NOT NULL AND TRIM(BIOA_PARAM2)<>''";
            case "B", "IN" ->
                    "SELECT 1 FROM DEVICES WHERE TYPE='DEVICE' AND ID=" + deviceId + " AND BIOB_TYPE='BS_PJ' AND BIOB_PARAM2 IS NOT NULL AND TRIM(BIOB_PARAM2)<>''";
            // An unknown direction gives false without touching the database.
            default -> null;
        };
        if (query == null) {
            return false;
        }
        // The pooled connection is returned in finally, so an exception from the query does not
        // leak it.
        SqlConnection sqlConnection = SqlPool.alloc();
        try {
            ResultSet xSqlRes = sqlConnection.query(query);
            // Only row existence matters; a single row selected by ID is enough for true.
            return xSqlRes != null && xSqlRes.next();
        } finally {
            SqlPool.release(sqlConnection);
        }
    }
}
