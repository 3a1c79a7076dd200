/*
 * Describes one OSDP device slot: whether it is used, its address, its checksum kind and its
 * encryption profile, all compared by value.
 */
package com.zennenia.tc.db.orm.entities;

import java.util.Objects;

public class OsdpDevice {
    public final boolean isUsed;
    public final int address;
    public final DeviceChecksum checksum;
    public final OsdpEncryptProfile encProfile;

    public enum DeviceChecksum {
        CRC16, SINGLEBYTE;

        @Override
        public String toString() {
            return this.name();
        }

        /**
         * Only the exact text CRC16 gives CRC16. Any other value, lowercase crc16 included, gives
         * SINGLEBYTE, and a null value throws. Because toString returns the constant name, a value
         * written with toString reads back as the same constant.
         */
        public static DeviceChecksum fromString(String value){
            if(value.equals("CRC16")) {
                return CRC16;
            } else {
                return SINGLEBYTE;
            }
        }
    }

    public OsdpDevice(boolean isUsed, int address, DeviceChecksum checksum, OsdpEncryptProfile encProfile) {
        this.isUsed = isUsed;
        this.address = address;
        this.checksum = checksum;
        this.encProfile = encProfile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OsdpDevice that = (OsdpDevice) o;
        return isUsed == that.isUsed
                && address == that.address
                && checksum == that.checksum
                && Objects.equals(encProfile, that.encProfile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isUsed, address, checksum, encProfile);
    }
}
