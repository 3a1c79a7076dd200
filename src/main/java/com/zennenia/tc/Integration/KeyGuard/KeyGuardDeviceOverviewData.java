/*
 * Storage device overview record for a key rack. It adds the KG_ADDR column to what the superclass
 * reads and reports a fixed vendor, device type and tool icon. Equality and hashing include the
 * address.
 */
package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.Icon;

public class KeyGuardDeviceOverviewData extends StorageDeviceOverviewData {

	private final int kgAddress;

	public KeyGuardDeviceOverviewData(ResultSet resultSet) throws SQLException {
		super(resultSet);
		this.kgAddress = resultSet.getInt("KG_ADDR");
	}

	public int getKgAddress() {
		return kgAddress;
	}

	@Override
	public Vendor getVendor() {
		return StorageDeviceOverviewData.Vendor.KEYGUARD;
	}

	@Override
	public DeviceType getDeviceType() {
		return StorageDeviceOverviewData.DeviceType.KEYRACK;
	}

	@Override
	public Icon getToolIcon() {
		return Common.createFlatSVGIcon("toolicon-keyrack.svg", Common.IconType.NORMAL);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// Comparing getClass rather than using instanceof means a subclass instance is never equal
		// to an instance of this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		if (!super.equals(o)) {
			return false;
		}

		KeyGuardDeviceOverviewData that = (KeyGuardDeviceOverviewData) o;

		// Two devices are equal only when the superclass fields and the address all match;
		// hashCode combines the same values so that equal objects hash alike.
		return kgAddress == that.kgAddress;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), kgAddress);
	}

}
