/*
 * Checks whether a GUESTPHOTO row exists for a guest record id.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;

import java.sql.ResultSet;

public class GuestPhotoRepository extends Repository {

    public boolean isPhotoPresent(int guestRecordId) {
        return executeQuery(connection -> {
            // try-with-resources closes the result set; any row means a photo is present, and any
            // exception is logged and reported as false.
            try (ResultSet resultSet = connection.query("SELECT 1 FROM GUESTPHOTO WHERE ID = ?", guestRecordId)) {
                return resultSet.next();
            } catch (Exception e) {
                Common.logException(e);
                return false;
            }
        });
    }

    @Override
    public Class<?> getType() {
        return GuestPhotoRepository.class;
    }
}
