/*
 * Builds one SQL query for storage device log rows from the report settings and the active user's
 * access limits, then reads it in pages of at most 100 rows ordered by time and ID. Each
 * fetchDataBatch call binds the time and ID of the last row it returned, so successive calls
 * continue where the previous one stopped and must run one after another. Each row becomes display
 * strings, with device addresses and object slots looked up in repositories.
 */
package com.zennenia.tc.reports.storagedevices;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.EcosEquipmentRepo;
import com.zennenia.tc.db.orm.repository.EcosStorageDeviceRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

class StorageDeviceEventLogDataLoader {
    /**
     * Page size and the query's LIMIT, so a batch of exactly this many rows means more rows may
     * follow.
     */
    private final int QUERY_LIMIT = 100;
    private final String fullQuery;
    /**
     * Keyset cursor holding the ID and time of the last row returned; the starting values -1 and
     * epoch zero let the first page begin with the earliest rows of the period.
     */
    private int lastId = -1;
    private Timestamp lastDate = new Timestamp(0);

    public StorageDeviceEventLogDataLoader(StorageDeviceEventLogSettings settings) {
        // The query text stays fixed for the loader's lifetime; only the three cursor parameters
        // change between pages.
        fullQuery = generateFullQuery(settings);
    }

    private String generateFullQuery(StorageDeviceEventLogSettings settings) {
        String baseQuery = "SELECT " + "ID,TIME_LOG,EVENT_TYPE,DEVICE_NAME,DEVICE_ID,OBJECT_NAME,OBJECT_ID,PERSONAL_NAME,PERSONAL_ID"
                + " FROM STORAGE_DEVICES_LOGS WHERE";

        String andString = " AND ";
        String orString = " OR ";
        String orderString = " ORDER BY TIME_LOG,ID";
        String limitString = " LIMIT " + QUERY_LIMIT;

        StringBuilder query = new StringBuilder(baseQuery);

        // Dates
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both ends are written into the SQL as literals and BETWEEN includes them, so a row
        // stamped exactly at the end date is reported.
        query.append(" (TIME_LOG BETWEEN '").append(sdf.format(settings.startDate)).append("' AND '")
                .append(sdf.format(settings.endDate)).append("')");

        // Pagination
        query.append(andString).append("((TIME_LOG > ?) OR (TIME_LOG = ? AND ID > ?))");

        // Employees
        Set<Integer> targetUsersSet;
        // Employee targets: all persons of the user's accessible departments when a department
        // restriction applies and no filter is set, the filter's IDs when a filter is active,
        // otherwise an empty set meaning no ID limit.
        if (!settings.empFilter.isActive() && ActiveUser.getUser().isDepRestriction()) {
            targetUsersSet = new HashSet<>();
            Set<Integer> accessibleDepSet = ActiveUser.getUser().getAccessableDepSet();
            Database.getPersonalDataHolder().doActionForIdSet(accessibleDepSet, (PersonalDataItem pdi) -> {
                targetUsersSet.add(pdi.id);
            });
        } else if (settings.empFilter.isActive()) {
            targetUsersSet = settings.empFilter.getIdSet();
        } else {
            targetUsersSet = new HashSet<>();
        }
        // These terms are OR-joined into one group ANDed to the query; for example, with a filter
        // on persons 4 and 9 and rows without an employee included, the group is (PERSONAL_ID IS
        // NULL OR PERSONAL_ID IN (4,9)).
        List<String> conditions = new ArrayList<>();
        if (settings.includeEventsNotRelatedToEmps
                && (ActiveUser.getUser().isDepRestriction() || settings.empFilter.isActive())) {
            conditions.add("PERSONAL_ID IS NULL");
        }
        // With no filter and no restriction, excluding rows without an employee needs an explicit
        // NOT NULL term; including them adds no term, so every row passes.
        if (!settings.includeEventsNotRelatedToEmps && !ActiveUser.getUser().isDepRestriction()
                && !settings.empFilter.isActive()) {
            conditions.add("PERSONAL_ID IS NOT NULL");
        }
        // An empty set adds no IN clause; an empty restriction set matches no employee, leaving
        // only the null checks above.
        if (!targetUsersSet.isEmpty()) {
            String idEmpString = targetUsersSet.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            conditions.add("PERSONAL_ID IN " + idEmpString);
        } else if (!settings.empFilter.isActive() && ActiveUser.getUser().isDepRestriction()) {
            conditions.add("1 = 0");
        }
        if (!conditions.isEmpty()) {
            query.append(andString).append("(");
            query.append(String.join(orString, conditions));
            query.append(")");
        }

        // Objects
        Set<Integer> targetObjectsSet;
        // Object limits mirror the employee ones, taking the user's ECOS object restriction set in
        // place of departments.
        if (!settings.objectFilter.isActive() && ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
            targetObjectsSet = ActiveUser.getUser().getRestrictAccessToEcosObjectsSet();
        } else if (settings.objectFilter.isActive()) {
            targetObjectsSet = settings.objectFilter.getIdSet();
        } else {
            targetObjectsSet = new HashSet<>();
        }
        // The list is reused, so clearing it keeps employee terms out of the object group.
        conditions.clear();
        if (settings.includeEventsNotRelatedToObjects
                && (ActiveUser.getUser().isRestrictAccessToEcosObjects() || settings.objectFilter.isActive())) {
            conditions.add("OBJECT_ID IS NULL");
        }
        if (!settings.includeEventsNotRelatedToObjects && !ActiveUser.getUser().isRestrictAccessToEcosObjects()
                && !settings.objectFilter.isActive()) {
            conditions.add("OBJECT_ID IS NOT NULL");
        }
        if (!targetObjectsSet.isEmpty()) {
            String idObjectString = targetObjectsSet.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            conditions.add("OBJECT_ID IN " + idObjectString);
        } else if (!settings.objectFilter.isActive() && ActiveUser.getUser().isRestrictAccessToEcosObjects()) {
            conditions.add("1 = 0");
        }
        if (!conditions.isEmpty()) {
            query.append(andString).append("(");
            query.append(String.join(orString, conditions));
            query.append(")");
        }

        // Events
        Set<Integer> selectedEventCodes = new HashSet<>();
        // Each selected event type adds every code of the enum constant with the same name; for
        // example ECOS_DEVICE_KEY_OBJECT_RETURNED adds 9 and 21, giving EVENT_TYPE IN (9,21).
        // Names with no matching constant add nothing.
        settings.eventFilter.forEach(eventType -> {
            EcosEvent.findByName(eventType.name)
                    .ifPresent(ecosEvent -> selectedEventCodes.addAll(ecosEvent.getEventIds()));
        });
        String idEventString = selectedEventCodes.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
        query.append(andString).append("EVENT_TYPE IN ").append(idEventString);

        // Ordering
        query.append(orderString);

        // Limit
        query.append(limitString);

        return query.toString();
    }

    /**
     * Reads the next page after the cursor, converts each row and advances the cursor; returns a
     * new list of rows, or an empty list when none remain or a SQLException was logged, which ends
     * the caller's loop.
     */
    public List<StorageDeviceEventLogData> fetchDataBatch() {
        List<StorageDeviceEventLogData> batch = new ArrayList<>();
        String noObject = Common.getStr("ReportTemplate.StorageDevices.NoObject");

        SqlConnection connection = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The same formatted time fills both time placeholders, followed by the last ID, in
            // the order of the pagination clause.
            String lastDateString = sdf.format(lastDate);
            connection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
            ResultSet resultSet = connection.query(fullQuery, lastDateString, lastDateString, lastId);
            while (resultSet.next()) {
                // Fetch DB data
                Timestamp date = resultSet.getTimestamp("TIME_LOG");
                String datePart = new SimpleDateFormat("yyyy.MM.dd").format(date);
                String timePart = new SimpleDateFormat("HH:mm:ss").format(date);
                // The code maps back to its grouped constant, whose toString gives the localized
                // label, so codes 9 and 21 show the same text.
                String eventName = EcosEvent.fromEventId(resultSet.getInt("EVENT_TYPE")).toString();
                String deviceName = resultSet.getString("DEVICE_NAME");

                // Fix device data
                if (deviceName != null) {
                    deviceName += " (";
                    // The address is looked up by DEVICE_ID for every row and appended in
                    // parentheses: a device named Box at address 3 becomes Box (3), and an unknown
                    // address gives Box (?).
                    Optional<Integer> deviceAddress = RepositoryProvider.getInstance()
                            .getRepository(EcosStorageDeviceRepo.class).getAddressById(resultSet.getInt("DEVICE_ID"));
                    deviceName += deviceAddress.isPresent() ? deviceAddress.get() : "?";
                    deviceName += ")";
                } else {
                    // Missing device, object or employee names show the localized no-object text.
                    deviceName = noObject;
                }

                // Fix object data
                String objectName = resultSet.getString("OBJECT_NAME");

                if (objectName != null) {
                    objectName += " (";
                    Optional<Integer> objectSlot = RepositoryProvider.getInstance()
                            .getRepository(EcosEquipmentRepo.class).getSlotNumberById(resultSet.getInt("OBJECT_ID"));
                    objectName += objectSlot.isPresent() ? objectSlot.get() : "?";
                    objectName += ")";
                } else {
                    objectName = noObject;
                }

                String empName = resultSet.getString("PERSONAL_NAME");
                if (empName == null) {
                    empName = noObject;
                }
                batch.add(new StorageDeviceEventLogData(datePart, timePart, eventName, deviceName, objectName, empName));

                // Advancing per row lets the next call start strictly after the last row seen,
                // even when several rows share one timestamp.
                lastId = resultSet.getInt("ID");
                lastDate = date;
            }

            if (!batch.isEmpty()) {
                return new ArrayList<>(batch);
            }
        } catch (SQLException exception) {
            Common.logException(exception);
        } finally {
            // The connection goes back to the pool on every path, including after a logged
            // exception.
            SqlPool.release(connection);
        }
        return new ArrayList<>();
    }

    /**
     * The caller keeps fetching only while a batch reaches this size.
     */
    public int getQueryLimit() {
        return QUERY_LIMIT;
    }
}
