/*
 * Collects the values of the name column of SEC_PROFILE into a set, using the static query helper
 * on SqlConnection rather than a connection passed in.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class SecurityProfileRepository extends Repository {

    /**
     * Returns an empty set when the table has no rows, and a name that appears twice is stored
     * once in the HashSet.
     */
    public Set<String> getSecurityProfilesNames() throws SQLException {
        Set<String> allProfiles = new HashSet<>();
        ResultSet res = SqlConnection.staticQuery("SELECT name FROM SEC_PROFILE");
        while (res.next()) {
            allProfiles.add(res.getString("name"));
        }
        return allProfiles;
    }

    @Override
    public Class<?> getType() {
        return SecurityProfileRepository.class;
    }
}
