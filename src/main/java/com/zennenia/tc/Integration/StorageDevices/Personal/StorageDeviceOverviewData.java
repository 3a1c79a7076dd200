/*
 * Base for rows in the storage-device list: a named record read from a ResultSet, which each
 * subclass tags with a vendor, a device type and an icon. The nested enums give localized labels
 * from Common.getStr keys built from the constant name.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;

import java.sql.ResultSet;

import javax.swing.Icon;

public abstract class StorageDeviceOverviewData extends NamedOverviewData {

    public enum Vendor {
        KEYGUARD,
        ECOS;

        @Override
        public String toString() {
            // Returns the localized label rather than the constant name, so it suits display and
            // audit text but not parsing back with valueOf.
            return Common.getStr("StorageDevices.Vendor." + name());
        }
    }

    public enum DeviceType {
        KEYRACK,
        LOCKER;

        @Override
        public String toString() {
            return Common.getStr("StorageDevices.DeviceType." + name());
        }

        public String getObjectString() {
            return Common.getStr("StorageDevices.DeviceType." + name() + ".Object");
        }

        public String getObjectListString() {
            return Common.getStr("StorageDevices.DeviceType." + name() + ".ObjectList");
        }
    }

    public StorageDeviceOverviewData(ResultSet rs) {
        super(rs);
    }

    public abstract Vendor getVendor();

    public abstract DeviceType getDeviceType();

    public abstract Icon getToolIcon();
}
