/*
 * Writes and reads the cars attached to guest applications in gstappl_car. save inserts one car on
 * the caller's connection and returns its new id, and getAllAutoInApplication lists the plate
 * numbers already stored for an application.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.fileimport.model.core.cache.AutoImportCache;
import com.zennenia.tc.fileimport.model.core.entities.GuestApplCarEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class GuestApplCarRepository extends Repository {

    public int save(SqlConnection connection, GuestApplCarEntity car) throws SQLException {
        Objects.requireNonNull(car);
        String query = "INSERT INTO gstappl_car (APPL_ID, LPNUMBER, MODEL, COLOR, COMMENT) VALUES (?, ?, ?, ?, ?)";
        connection.update(query, car.applId(), car.lpNumber(), car.model(), car.color(), car.comment());
        // Reads the id generated by the insert just above on the same connection, so the two calls
        // must stay in this order.
        return connection.queryLastAutoId("gstappl_car");
    }

    public Set<AutoImportCache.AutoInApplication> getAllAutoInApplication(int applId) throws SQLException {
        Set<AutoImportCache.AutoInApplication> autoInApplications = new HashSet<>();
        // applId is an int appended into the query text; entries that compare equal collapse into
        // one set entry.
        ResultSet res = SqlConnection.staticQuery("SELECT LPNUMBER FROM gstappl_car WHERE APPL_ID = " + applId);
        while (res.next()) {
            autoInApplications.add(new AutoImportCache.AutoInApplication(res.getString("LPNUMBER")));
        }
        return autoInApplications;
    }

    @Override
    public Class<?> getType() {
        return GuestApplCarRepository.class;
    }
}
