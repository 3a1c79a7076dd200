/*
 * Reads controller rows from the CONTROLLERS table into Controller objects, and offers narrower
 * lookups for certificate data and for the distinct branch ids and firmware versions. Methods that
 * take no connection either borrow one from SqlPool and return it in a finally block, or run
 * through SqlConnection.staticQuery. The connection-taking overload of getByItems lets a caller
 * reuse its own connection. Serial numbers are matched without regard to case by upper-casing both
 * sides in SQL. Every full-row read is mapped by mapToObj, and the report query in
 * getFilteredControllers is built clause by clause, with a flag choosing between WHERE and AND.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;
import com.zennenia.tc.hwtab.controllerInfo.dto.ControllerCert;
import com.zennenia.tc.misc.controllers.dto.ControllersListReportDTO;
import com.zennenia.tc.tools.SqlUtils;
import com.zennenia.tc.unit1.fw.ControllerModel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class ControllerInfoRepository extends Repository {
    @Override
    public Class<?> getType() {
        return ControllerInfoRepository.class;
    }

    /**
     * Borrows a pooled connection only for this lookup and releases it in finally, so the
     * connection goes back to the pool even when the query throws.
     */
    public List<Controller> getByItems(Collection<HwDataItem> items) throws SQLException {
        Objects.requireNonNull(items);

        final var connection = SqlPool.alloc();
        final List<Controller> result;

        try {
            result = getByItems(connection, items);
        } finally {
            SqlPool.release(connection);
        }

        return result;
    }

    /**
     * Finds controllers whose upper-cased serial number appears in LINKPARAM1 of the given DEVICES
     * rows, so a row matches only when LINKPARAM1 holds the serial in upper case. An empty
     * collection returns an immutable empty list without touching the database, which also avoids
     * building an empty IN list.
     */
    public List<Controller> getByItems(SqlConnection connection, Collection<HwDataItem> items) throws SQLException {
        Objects.requireNonNull(items);
        if (items.isEmpty()) {
            return Collections.emptyList();
        }

        // Only each item's id is used; the device rows themselves are resolved by the subquery.
        final var idsString = SqlUtils.toIdString(items, HwDataItem::getId);
        final var query = "SELECT * FROM CONTROLLERS WHERE UPPER(SERIAL_NUMBER) IN " +
                "(SELECT LINKPARAM1 FROM DEVICES WHERE ID IN " + idsString + ")";
        final var result = new ArrayList<Controller>();

        try (var resultSet = connection.query(query)) {
            while (resultSet.next()) {
                final var controller = mapToObj(resultSet);
                result.add(controller);
            }
        }

        // Drops spare capacity, because the list is handed to the caller as it is.
        result.trimToSize();
        return result;
    }

    /**
     * Only the first row is mapped. If several rows differ only in the case of their serial, which
     * one is returned depends on the order the database gives.
     */
    public Optional<Controller> getBySerialNumber(String serialNumber) throws SQLException {
        Objects.requireNonNull(serialNumber);

        try (var resultSet = SqlConnection.staticQuery("SELECT * FROM CONTROLLERS WHERE UPPER(SERIAL_NUMBER) = UPPER(?)", serialNumber)) {
            if (resultSet.next()) {
                return Optional.of(mapToObj(resultSet));
            }
        }

        return Optional.empty();
    }

    /**
     * Combines up to four optional filters with AND: model branch ids, firmware versions, a MAC
     * substring and a serial substring. Branch ids are written into the text as numbers. Firmware
     * versions and the two LIKE patterns are bound as parameters.
     */
    public List<Controller> getFilteredControllers(ControllersListReportDTO currentReportParam) throws SQLException {
        StringBuilder queryBuilder = new StringBuilder("""
        SELECT BRANCH_ID,
               SERIAL_NUMBER,
               FW_VER,
               MAC_ADDR,
               IP_ADDR,
               UDP_PORT,
               NETMASK,
               GATEWAY,
               HOSTNAME,
               VENDOR_CLS_ID,
               USR_CLS_INFO,
               CERT_SERIAL_NUMBER,
               CERT_ISSUER,
               CERT_VALID_FROM,
               CERT_VALID_UNTIL,
               LAST_UPDATE_DATETIME
        FROM CONTROLLERS
        """);

        // Values must be added in the same order as their placeholders: versions first, then the
        // MAC pattern, then the serial pattern.
        List<Object> params = new ArrayList<>();
        // Records whether WHERE has been written, so each later filter starts with AND instead.
        boolean whereAdded = false;

        if (currentReportParam.isFilterModelsOn()) {
            // Flattens the branch ids of every selected model into one comma list. For example,
            // models owning {1, 2} and {5} give "1, 2, 5". The list is empty when the selection
            // contributes no ids.
            String branchIds = currentReportParam.selectedModels().stream()
                    .flatMap(model -> model.getBranchIds().stream())
                    .map(String::valueOf)
                    .collect(Collectors.joining(", "));

            /* Unknown model: match branch ids that belong to no known model,
             plus the branch ids of the other selected models. */
            if (currentReportParam.selectedModels().contains(ControllerModel.UNKNOWN)) {

                // For example, if the known models own 1, 2 and 3 and the selection yields 1 and
                // 2, the clause becomes WHERE ( BRANCH_ID IN (1, 2) OR BRANCH_ID NOT IN (1, 2,
                // 3)). The outer parentheses keep the OR grouped when AND filters follow.
                queryBuilder.append(" WHERE (");

                whereAdded = true;

                // When the selection contributes no ids, this is skipped and only the NOT IN test
                // remains.
                if (!branchIds.isEmpty()) {
                    queryBuilder
                            .append(" BRANCH_ID IN (")
                            .append(branchIds)
                            .append(") OR");
                }

                // Reuses branchIds for the ids of every ControllerModel value, this time wrapped
                // in parentheses by the joining prefix and suffix.
                branchIds = Set.of(ControllerModel.values())
                        .stream()
                        .flatMap(model -> model.getBranchIds().stream())
                        .map(String::valueOf)
                        .collect(Collectors.joining(", ", "(", ")"));
                queryBuilder
                        .append(" BRANCH_ID NOT IN ")
                        .append(branchIds)
                        .append(")");
            } else if (!branchIds.isEmpty()) {
                // Without UNKNOWN, a selection that yields no ids adds no model condition at all.
                queryBuilder
                        .append(" WHERE");

                whereAdded = true;

                queryBuilder
                        .append(" BRANCH_ID IN (")
                        .append(branchIds)
                        .append(")");
            }
        }

        if (currentReportParam.isFilterSwVersionsOn()) {
            if (!whereAdded) {
                queryBuilder
                        .append(" WHERE");
                whereAdded = true;
            } else {
                queryBuilder.append(" AND");
            }

            // Writes one placeholder per selected version and then binds the versions themselves,
            // in the same order.
            queryBuilder
                    .append(" FW_VER IN ")
                    .append(SqlUtils.toIdString(
                                    currentReportParam.selectedSwVersions(),
                                    swVersion -> "?"));
            params.addAll(currentReportParam.selectedSwVersions());
        }

        if (currentReportParam.macFilterValue() != null) {
            if (!whereAdded) {
                queryBuilder
                        .append(" WHERE");
                whereAdded = true;
            } else {
                queryBuilder.append(" AND");
            }

            // On PostgreSQL, MAC_ADDR is cast to varchar before UPPER and LIKE are applied to it.
            // Other DBMSes apply them to the column directly.
            if (SqlConnectionFactory.getDbmsType().isPostgres()) {
                queryBuilder
                        .append(" UPPER(MAC_ADDR::varchar) LIKE UPPER(?)");
            } else {
                queryBuilder
                        .append(" UPPER(MAC_ADDR) LIKE UPPER(?)");
            }
            // Wraps the value in % for a contains-match, e.g. "ab:cd" becomes "%ab:cd%". Any % or
            // _ in the value still act as LIKE wildcards.
            params.add("%" + currentReportParam.macFilterValue() + "%");
        }

        if (currentReportParam.snFilterValue() != null) {
            if (!whereAdded) {
                queryBuilder
                        .append(" WHERE");
            } else {
                queryBuilder.append(" AND");
            }

            // A contains-match on the serial number that ignores case, built the same way as the
            // MAC filter.
            queryBuilder
                    .append(" UPPER(SERIAL_NUMBER) LIKE UPPER(?)");
            params.add("%" + currentReportParam.snFilterValue() + "%");
        }

        // The parameter array is bound to the placeholders in the order the values were collected
        // above.
        ResultSet resultSet = SqlConnection.staticQuery(queryBuilder.toString(), params.toArray());

        List<Controller> controllerList = new ArrayList<>();
        while (resultSet.next()) {
            Controller controller = mapToObj(resultSet);
            controllerList.add(controller);
        }

        return controllerList;
    }

    /**
     * A NULL BRANCH_ID would be read by getInt as 0 and added to the set as 0.
     */
    public Set<Integer> getAllBranchIdSet() throws SQLException {
        Set<Integer> allModels = new HashSet<>();
        ResultSet res = SqlConnection.staticQuery("SELECT DISTINCT BRANCH_ID FROM CONTROLLERS");
        while (res.next()) {
            allModels.add(res.getInt("BRANCH_ID"));
        }
        return allModels;
    }


    /**
     * A NULL fw_ver adds null to the set, which HashSet accepts.
     */
    public Set<String> getAllFwVersions() throws SQLException {
        Set<String> allFwVersions = new HashSet<>();
        ResultSet res = SqlConnection.staticQuery("SELECT DISTINCT fw_ver FROM CONTROLLERS");
        while (res.next()) {
            allFwVersions.add(res.getString("fw_ver"));
        }
        return allFwVersions;
    }

    /**
     * Returns only the certificate serial and validity window of the controller that matches
     * ignoring case, or null when no row matches. isBeforeFirst is true only when the result set
     * holds at least one row, so the following next() lands on that row.
     */
    public @Nullable ControllerCert getCertInfoBySerialNumber(String serialNumber) throws SQLException {
        var resultSet = SqlConnection.staticQuery("SELECT CERT_SERIAL_NUMBER, CERT_VALID_FROM, CERT_VALID_UNTIL" +
                " FROM CONTROLLERS WHERE UPPER(SERIAL_NUMBER) = UPPER(?)", serialNumber
        );

        if (resultSet.isBeforeFirst()) {
            resultSet.next();

            return new ControllerCert(
                    resultSet.getString("CERT_SERIAL_NUMBER"),
                    resultSet.getTimestamp("CERT_VALID_FROM"),
                    resultSet.getTimestamp("CERT_VALID_UNTIL")
            );
        }

        return null;
    }

    /**
     * Every column read here must be present in the result set, so the explicit column list in
     * getFilteredControllers has to name them all. Serial number and MAC are upper-cased so
     * callers see one form. Int columns come back as 0 and timestamps as null when the column is
     * NULL.
     */
    private static Controller mapToObj(ResultSet result) throws SQLException {
        final String serialNumber = result.getString("SERIAL_NUMBER").toUpperCase();
        final int branchId = result.getInt("BRANCH_ID");
        final String fwVer = result.getString("FW_VER");
        final String macAddr = result.getString("MAC_ADDR").toUpperCase();
        final String ipAddr = result.getString("IP_ADDR");
        final int udpPort = result.getInt("UDP_PORT");
        final String netMask = result.getString("NETMASK");
        final String gateway = result.getString("GATEWAY");
        final String host = result.getString("HOSTNAME");
        final String vendorClass = result.getString("VENDOR_CLS_ID");
        final String userClass = result.getString("USR_CLS_INFO");
        final String certSerialNumber = result.getString("CERT_SERIAL_NUMBER");
        final String certIssuer = result.getString("CERT_ISSUER");
        final Timestamp certValidFrom = result.getTimestamp("CERT_VALID_FROM");
        final Timestamp certValidUntil = result.getTimestamp("CERT_VALID_UNTIL");
        final Timestamp lastUpdateDateTime = result.getTimestamp("LAST_UPDATE_DATETIME");
        return new Controller(
                serialNumber,
                branchId,
                fwVer,
                macAddr,
                ipAddr,
                udpPort,
                netMask,
                gateway,
                host,
                vendorClass,
                userClass,
                certSerialNumber,
                certIssuer,
                certValidFrom,
                certValidUntil,
                lastUpdateDateTime);
    }

    /**
     * Encodes the CERTIFICATE text as UTF-8 bytes and parses it with the X.509 CertificateFactory.
     * A missing row or a NULL column gives empty. Text that cannot be parsed raises
     * CertificateException.
     */
    public Optional<X509Certificate> getCertificateBySerialNumber(String serialNumber) throws SQLException, CertificateException {
        ResultSet resultSet = SqlConnection.staticQuery("SELECT CERTIFICATE FROM CONTROLLERS WHERE UPPER(SERIAL_NUMBER) = UPPER(?)",
                serialNumber
        );

        if (resultSet.next()) {
            String certString = resultSet.getString("CERTIFICATE");
            if (certString == null) {
                return Optional.empty();
            }
            return Optional.ofNullable((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certString.getBytes(StandardCharsets.UTF_8))));
        }

        return Optional.empty();
    }
}
