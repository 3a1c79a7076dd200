/*
 * Models a named list of equipment that belongs to a device, built from explicit values or from a
 * result set row with the ID, NAME and DEVICE_ID columns. Equality and hashing compare id, name
 * and device id. Natural ordering is by name alone, and the panel uses it to sort lists before
 * showing them.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class EquipmentList extends AbstractEquipmentOverviewData implements Cloneable, Comparable<EquipmentList> {
  public static final int NAME_MAX_LENGTH = 255;

  public EquipmentList(int id, String name, int deviceId) {
    this.id = id;
    this.name = name;
    this.deviceId = deviceId;
  }

  public EquipmentList(ResultSet resultSet) throws SQLException {
    this(
        resultSet.getInt("ID"),
        resultSet.getString("NAME"),
        resultSet.getInt("DEVICE_ID"));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EquipmentList that = (EquipmentList) o;
    return id == that.id
        && Objects.equals(name, that.name)
        && deviceId == that.deviceId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name, deviceId);
  }

  @Override
  public EquipmentList clone() {
    // The fields are set again after super.clone(), as Equipment does.
    EquipmentList res = Common.getOrDefaultSafe(() -> (EquipmentList) super.clone(), null);
    res.setId(id);
    res.setName(name);
    res.setDeviceId(deviceId);
    return res;
  }

  @Override
  public int compareTo(EquipmentList o) {
    // Plain String order by character code, so "B" sorts before "a" and "Z" before "b".
    return name.compareTo(o.name);
  }
}
