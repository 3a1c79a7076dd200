/*
 * Stores and lists the people of guest applications in gstappl_people. save inserts one person on
 * the caller's connection and returns the new row id. getPeopleInApplication returns the name,
 * birth date and document details already stored for an application.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.fileimport.model.core.cache.GuestImportCache;
import com.zennenia.tc.fileimport.model.core.entities.GuestApplPeopleEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class GuestApplPeopleRepository extends Repository {

    public int save(SqlConnection connection, GuestApplPeopleEntity guestPeople) throws SQLException {
        Objects.requireNonNull(guestPeople);
        String query = "INSERT INTO gstappl_people (APPL_ID, TYPE, EMP_ID, NAME, BIRTHDATE, DOCTYPE, DOCNAME," +
                " DOCNUMBER, COMMENT, EMAIL) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The bind order must match the ten columns named in the insert, from APPL_ID to EMAIL.
        connection.update(query, guestPeople.applId(), guestPeople.type(), guestPeople.empId(), guestPeople.name(),
                guestPeople.birthDate(), guestPeople.docType(), guestPeople.docName(), guestPeople.docNumber(),
                guestPeople.comment(), guestPeople.email());
        // Called right after the insert on the same connection to return the id of the new row.
        return connection.queryLastAutoId("gstappl_people");
    }

    public Set<GuestImportCache.PersonInApplication> getPeopleInApplication(int applId) throws SQLException {
        Set<GuestImportCache.PersonInApplication> peopleInApplication = new HashSet<>();
        // applId is an int appended into the query text; people that compare equal collapse into
        // one set entry.
        ResultSet res = SqlConnection.staticQuery("SELECT NAME, BIRTHDATE, DOCTYPE, DOCNUMBER FROM gstappl_people WHERE APPL_ID = " + applId);
        while (res.next()) {
            peopleInApplication.add(new GuestImportCache.PersonInApplication(
                    res.getString("NAME"),
                    res.getDate("BIRTHDATE"),
                    res.getString("DOCTYPE"),
                    res.getString("DOCNUMBER"))
            );
        }
        return peopleInApplication;
    }

    @Override
    public Class<?> getType() {
        return GuestApplPeopleRepository.class;
    }
}
