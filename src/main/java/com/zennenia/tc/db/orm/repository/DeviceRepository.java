/*
 * Reads rows of the DEVICES table and maps them into small records for controller reports and
 * biometric integrations. Each method builds one query, runs it through SqlConnection.staticQuery
 * and walks the result set once. No method here keeps state between calls.
 * getFilteredDeviceBySerialNumber narrows devices by serial number and by the report's optional
 * time-zone and name filters. The reader methods turn the two biometric sides of a device row, "A"
 * and "B", into one entry per configured side, and hasIrisBinding builds its answer on
 * getLinkedBioDevices.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Integration.BioType;
import com.zennenia.tc.Integration.BiosmartPalmJet.hw.model.validation.LinkedReaders;
import com.zennenia.tc.Integration.LinkedBioDeviceReaders;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.DeviceData;
import com.zennenia.tc.misc.controllers.dto.ControllersListReportDTO;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.tools.time.SpnxTimezone;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceRepository extends Repository {
    @Override
    public Class<?> getType() {
        return DeviceRepository.class;
    }

    /**
     * An empty serial set returns an empty list before any SQL is built. Each serial is wrapped in
     * single quotes with inner quotes doubled, so ab'1 becomes 'ab''1'.
     */
    public List<DeviceData> getFilteredDeviceBySerialNumber(ControllersListReportDTO currentReportParam, Set<String> serialNumberCondition) throws SQLException {
        if (serialNumberCondition.isEmpty()) {
            return new ArrayList<>();
        }
        // Single quotes are doubled so that values stay inside the SQL string literals
        StringBuilder queryBuilder = new StringBuilder("SELECT ID, NAME, TIMEZONE_ID, LINKPARAM1, LINKPARAM2 FROM DEVICES WHERE LINKPARAM1 IN ")
                .append(SqlUtils.toIdString(serialNumberCondition, s -> "'" + String.valueOf(s).replace("'", "''") + "'"));
        // Each enabled filter adds an AND clause. An enabled filter with an empty selection means
        // no device can match, so the method returns an empty list instead of dropping the clause.
        // For example, if the time-zone filter is on and no zones are selected, the result is [].
        if (currentReportParam.isFilterTimeZonesOn()) {
            if (currentReportParam.selectedTimeZones().isEmpty()) {
                return new ArrayList<>();
            }
            queryBuilder.append(" AND TIMEZONE_ID IN ");
            queryBuilder.append(SqlUtils.toIdString(currentReportParam.selectedTimeZones(), SpnxTimezone::getID));
        }
        if (currentReportParam.isFilterApOn()) {
            if (currentReportParam.hwDataItemSet().isEmpty()) {
                return new ArrayList<>();
            }
            queryBuilder.append(" AND NAME IN ");
            // Device names are matched as quoted literals. String.valueOf turns a null name into
            // the text 'null', and Gate 'A' becomes 'Gate ''A'''.
            queryBuilder.append(SqlUtils.toIdString(currentReportParam.hwDataItemSet(),
                    hwDataItem -> "'" + String.valueOf(hwDataItem.getName()).replace("'", "''") + "'"));
        }
        ResultSet xSqlRes = SqlConnection.staticQuery(queryBuilder.toString());
        List<DeviceData> deviceDataList = new ArrayList<>();
        // LINKPARAM1 holds the serial number matched above and LINKPARAM2 is read as the device
        // number. Note that DeviceData takes serial first and the id third, which is not the
        // column order.
        while (xSqlRes.next()) {
            int deviceId = xSqlRes.getInt("ID");
            String deviceName = xSqlRes.getString("NAME");
            int timezoneId = xSqlRes.getInt("TIMEZONE_ID");
            String serialNumber = xSqlRes.getString("LINKPARAM1");
            int deviceNumber = xSqlRes.getInt("LINKPARAM2");
            deviceDataList.add(new DeviceData(serialNumber, deviceName, deviceId, timezoneId, deviceNumber));
        }
        return deviceDataList;

    }

    /**
     * Only rows whose TYPE is exactly 'DEVICE' are included. A null result set gives an empty list
     * instead of an exception.
     */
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
     * Unlike getLinkedBioDevices, this scans every DEVICES row whatever its TYPE. It adds one
     * entry for each non-empty BIOA_PARAM2 or BIOB_PARAM2, tagged "A" or "B", so a row with both
     * set gives two entries and a row with neither gives none.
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
     * Readers of the given biometric type linked to devices: one entry per side ("A" / "B") whose
     * BIO<side>_TYPE is the type and whose BIO<side>_IP is set, identified by that address.
     */
    public List<LinkedBioDeviceReaders> getLinkedBioDevices(BioType type) throws SQLException {
        List<LinkedBioDeviceReaders> linkedReaders = new ArrayList<>();
        String query = "SELECT ID, BIOA_TYPE, BIOA_IP, BIOB_TYPE, BIOB_IP FROM DEVICES WHERE TYPE='DEVICE'";
        try (ResultSet xSqlRes = SqlConnection.staticQuery(query)) {
            if (xSqlRes != null) {
                while (xSqlRes.next()) {
                    int deviceId = xSqlRes.getInt("ID");
                    // Column names are built from the side letter, so side "A" reads BIOA_IP and
                    // BIOA_TYPE. The type must equal the enum constant name exactly, including
                    // case. An IP made only of spaces is skipped here, while the PARAM2 check
                    // above only skips empty strings.
                    for (String side : new String[] {"A", "B"}) {
                        String ip = xSqlRes.getString("BIO" + side + "_IP");
                        if (type.name().equals(xSqlRes.getString("BIO" + side + "_TYPE")) && ip != null && !ip.isBlank()) {
                            linkedReaders.add(new LinkedBioDeviceReaders(deviceId, ip, side));
                        }
                    }
                }
            }
        }
        return linkedReaders;
    }

    /**
     * Whether the device has an IRIS reader on that side: direction "A" / "OUT" is side A, "B" /
     * "IN" side B (case and surrounding spaces ignored); any other direction gives false.
     */
    public boolean hasIrisBinding(int deviceId, String direction) throws SQLException {
        // The direction is trimmed and upper-cased first, so " out " becomes "OUT" and maps to
        // side A. A null direction would throw here before any query runs.
        String side = switch (direction.trim().toUpperCase()) {
            case "A", "OUT" -> "A";
            case "B", "IN" -> "B";
            default -> null;
        };
        if (side == null) {
            return false;
        }
        // Each call loads every IRIS-linked reader and filters them in memory. The side is
        // compared with the same "A"/"B" strings that getLinkedBioDevices stores as the direction.
        return getLinkedBioDevices(BioType.IRIS).stream()
                .anyMatch(reader -> reader.deviceId() == deviceId && reader.direction().equals(side));
    }

}
