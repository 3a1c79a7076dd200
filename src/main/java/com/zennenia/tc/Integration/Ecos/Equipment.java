/*
 * Models one piece of equipment that sits in a numbered storage cell of a device. It is built
 * either from explicit values or from the current row of a JDBC result set with the columns ID,
 * NAME, SLOT_NUMBER and DEVICE_ID. Equality and hashing use all four values, while natural
 * ordering uses only the cell number. Two unequal items in the same cell therefore compare as
 * zero.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Equipment extends AbstractEquipmentOverviewData implements Cloneable, Comparable<Equipment> {
  public static final int NAME_MAX_LENGTH = 255;

  /**
   * Filled from the SLOT_NUMBER column when built from a result set.
   */
  private int storageCellNumber;

  public Equipment(int id, String name, int storageCellNumber, int deviceId) {
    this.id = id;
    this.name = name;
    this.storageCellNumber = storageCellNumber;
    this.deviceId = deviceId;
  }

  public Equipment(ResultSet resultSet) throws SQLException {
    this(
        resultSet.getInt("ID"),
        resultSet.getString("NAME"),
        resultSet.getInt("SLOT_NUMBER"),
        resultSet.getInt("DEVICE_ID"));
  }

  @Override
  public String toString() {
    // Cell number first, then name: cell 3 named Drill prints "3: Drill".
    return storageCellNumber + ": " + name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Equipment equipment = (Equipment) o;
    return id == equipment.id
        && storageCellNumber == equipment.storageCellNumber
        && Objects.equals(name, equipment.name)
        && deviceId == equipment.deviceId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name, storageCellNumber, deviceId);
  }

  @Override
  public Equipment clone() {
    // super.clone() already copies every field; the setters below assign the same values again.
    Equipment res = Common.getOrDefaultSafe(() -> (Equipment) super.clone(), null);
    res.setId(id);
    res.setName(name);
    res.setStorageCellNumber(storageCellNumber);
    res.setDeviceId(deviceId);
    return res;
  }

  @Override
  public int compareTo(Equipment equipment) {
    return Integer.compare(storageCellNumber, equipment.storageCellNumber);
  }
}
