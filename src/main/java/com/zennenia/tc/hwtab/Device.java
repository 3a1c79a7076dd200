/*
 * Builds one device record from a result-set row, combining its columns with the security profile
 * state that SecurityDataHolder keeps for the device's serial number. Lombok generates getters for
 * every field and setters only for the two profile fields.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Getter;
import lombok.Setter;

@Getter
public class Device {
    private int id;
    private String name;
    private String serialNumber;
    private String linkParam1;
    private String linkParam2;
    @Setter
    private String currentProfile;
    @Setter
    private String nextProfile;
    private String linkType;
    private boolean isDtlsAvailable;

    Device(ResultSet rs) throws SQLException {
        this.id = rs.getInt("ID");
        this.name = Common.bytesToStr(rs.getBytes("NAME"));
        this.serialNumber = rs.getString("LINKPARAM1");
        this.linkParam1 = this.serialNumber;
        this.linkParam2 = rs.getString("LINKPARAM2");
        // The lookup uses LINKPARAM1 before the link-type check below blanks serialNumber, so
        // profiles are looked up for every link type; with no entry, both profile strings are
        // empty.
        final SecurityDataHolder.SecurityData existingDevice = SecurityDataHolder.get().getItem(this.serialNumber);
        if (existingDevice != null) {
            this.currentProfile = String.valueOf(existingDevice.currentProfileId);
            this.nextProfile = String.valueOf(existingDevice.profileIdToSet);
        } else {
            this.currentProfile = "";
            this.nextProfile = "";
        }
        this.linkType = rs.getString("LINKTYPE");
        // Only ETHACTIVE_SERIAL rows keep a serial number and read DTLS_AVAILABLE; linkParam1
        // still holds the raw value for all types.
        if (!this.linkType.equals("ETHACTIVE_SERIAL")) {
            this.serialNumber = "";
            this.isDtlsAvailable = false;
        } else {
            this.isDtlsAvailable = rs.getBoolean("DTLS_AVAILABLE");
        }
    }
}
