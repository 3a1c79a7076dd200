package com.zennenia.tc.Integration.KeyGuard.Personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A key rack of any vendor (KR_DEVICES row: ID, NAME, VENDOR) as listed for an employee.
 */
public class KeyRackOverviewData extends NamedOverviewData {

    public enum VENDOR {
        KEYGUARD,
        ECOS;

        @Override
        public String toString() {
            // Display text comes from a resource key such as "StorageDevices.Vendor.ECOS".
            return Common.getStr("StorageDevices.Vendor." + name());
        }
    }

    private VENDOR vendor;

    public KeyRackOverviewData(ResultSet resultSet) {
        super(resultSet);
        try {
            String v = resultSet.getString("VENDOR");
            // A null VENDOR yields null; an unrecognized name is logged and also leaves vendor
            // null.
            vendor = v == null ? null : VENDOR.valueOf(v);
        } catch (SQLException | IllegalArgumentException e) {
            Common.logException(e);
        }
    }

    public VENDOR getVendor() {
        return vendor;
    }
}
