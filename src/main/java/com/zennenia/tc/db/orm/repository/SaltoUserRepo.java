/*
 * Looks up one row of SALTO_USERS by ID and copies its columns into a SaltoUser, returned in an
 * Optional that is empty when no row matches.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.orm.entities.SaltoUser;

import java.sql.ResultSet;
import java.util.Optional;

public class SaltoUserRepo extends Repository {

    /**
     * The lambda runs through the inherited executeQuery, which supplies the connection and
     * returns whatever the lambda returns.
     */
    public Optional<SaltoUser> getSaltoUser(int empId) {
        return executeQuery(connection -> {
            ResultSet resultSet = connection.query("SELECT ID, IS_BANNED,AUDIT_OPENINGS,CURRENT_KEY_EXISTS," +
                    "CURRENT_KEY_STATUS,PIN_CODE,PIN_ENABLED,USE_ADA,USE_ANTI_PASSBACK,USER_ACTIVATION," +
                    "OFFICE,OVERRIDE_LOCKDOWN,LOCKDOWN_ENABLED,AUTO_KEY_EDIT_ROMCODE, EXT_USER_ID FROM SALTO_USERS WHERE ID = " + empId);
            // The null check covers a query that hands back no ResultSet. Only the first row is
            // read, so at most one SaltoUser is returned.
            if (resultSet != null && resultSet.next()) {
                SaltoUser su = new SaltoUser();
                // Columns are read by name. In JDBC, getBoolean gives false and getInt gives 0 for
                // SQL NULL, so a NULL flag reads as false and a NULL key status reads as 0.
                // getString gives null for NULL text.
                su.setId(resultSet.getInt("ID"));
                su.setBanned(resultSet.getBoolean("IS_BANNED"));
                su.setUseAda(resultSet.getBoolean("USE_ADA"));
                su.setUseAntiPassback(resultSet.getBoolean("USE_ANTI_PASSBACK"));
                su.setOffice(resultSet.getBoolean("OFFICE"));
                su.setOverrideLockdown(resultSet.getBoolean("OVERRIDE_LOCKDOWN"));
                su.setPinEnabled(resultSet.getBoolean("PIN_ENABLED"));
                su.setPinCode(resultSet.getString("PIN_CODE"));
                su.setAudioOpenings(resultSet.getBoolean("AUDIT_OPENINGS"));
                su.setLockdownEnabled(resultSet.getBoolean("LOCKDOWN_ENABLED"));
                su.setCurrentKeyExists(resultSet.getBoolean("CURRENT_KEY_EXISTS"));
                su.setCurrentKeyStatus(resultSet.getInt("CURRENT_KEY_STATUS"));
                su.setUserActivation(resultSet.getString("USER_ACTIVATION"));
                su.setExtUserId(resultSet.getString("EXT_USER_ID"));
                return Optional.of(su);
            }
            return Optional.empty();
        });

    }

    @Override
    public Class<?> getType() {
        return SaltoUserRepo.class;
    }
}
