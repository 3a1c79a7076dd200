/*
 * Holds one device row read from a JDBC result set and adds a device type and a numeric address to
 * the fields the base class reads. The vendor is fixed and the tool icon follows the type.
 * Instances sort by address and then by type, and equality and hashing cover the base fields plus
 * these two.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.Icon;

public class EcosDeviceOverviewData extends StorageDeviceOverviewData implements Comparable<EcosDeviceOverviewData>
{
  private DeviceType deviceType;
  private int deviceAddress;

  public EcosDeviceOverviewData( ResultSet resultSet ) throws SQLException
  {
    super(resultSet);
    // valueOf throws if DEVICE_TYPE is SQL NULL or holds text that names no constant.
    deviceType = DeviceType.valueOf(resultSet.getString("DEVICE_TYPE"));
    // getInt yields 0 when DEVICE_ADDRESS is SQL NULL.
    deviceAddress = resultSet.getInt("DEVICE_ADDRESS");
  }

  public int getDeviceAddress()
  {
    return deviceAddress;
  }

  @Override
  public Vendor getVendor()
  {
    return Vendor.ECOS;
  }

  @Override
  public DeviceType getDeviceType()
  {
    return deviceType;
  }

  public void setDeviceType( DeviceType deviceType )
  {
    this.deviceType = deviceType;
  }

  public void setDeviceAddress( int deviceAddress )
  {
    this.deviceAddress = deviceAddress;
  }

  @Override
  public Icon getToolIcon()
  {
    // Every type other than LOCKER gets the keyrack icon.
    if (getDeviceType() == DeviceType.LOCKER)
      return Common.createFlatSVGIcon("toolicon-locker.svg", Common.IconType.NORMAL);
    else
      return Common.createFlatSVGIcon("toolicon-keyrack.svg", Common.IconType.NORMAL);
  }

  @Override
  public int compareTo( EcosDeviceOverviewData other )
  {
    // The address decides first, so address 3 sorts before address 5 whatever their types; equal
    // addresses fall back to the enum's declaration order.
    int result = Integer.compare(deviceAddress, other.deviceAddress);
    if (result != 0)
      return result;
    else
      return deviceType.compareTo(other.deviceType);
  }

  @Override
  public boolean equals( Object o )
  {
    if (this == o)
      return true;
    // Classes are compared exactly, so an instance of a subclass never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass())
      return false;
    if (!super.equals(o))
      return false;
    EcosDeviceOverviewData that = (EcosDeviceOverviewData) o;
    return deviceAddress == that.deviceAddress && deviceType == that.deviceType;
  }

  @Override
  public int hashCode()
  {
    // The hash combines the same fields that equals compares, which keeps the two consistent.
    return Objects.hash(super.hashCode(), deviceType, deviceAddress);
  }
}
