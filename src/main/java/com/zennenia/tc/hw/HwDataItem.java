/*
 * Holds one node of the device hierarchy: id, parent id, order index among siblings, name and type
 * (device or group). equals and hashCode use all five fields. An item changed through setName or
 * setOrderIdx therefore compares and hashes differently afterwards, and cannot be found in a
 * hash-based collection it was added to before the change.
 */
package com.zennenia.tc.hw;

import java.util.Objects;

public class HwDataItem {

  protected int id;
  protected int parentId;
  protected int orderIdx;
  protected String name;
  protected HwItemType type;

  public final int getId() {
    return id;
  }

  public final int getParentId() {
    return parentId;
  }

  public final int getOrderIdx() {
    return orderIdx;
  }

  public final String getName() {
    return name;
  }

  public boolean isDevice() {
    return type == HwItemType.DEVICE;
  }

  public boolean isGroup() {
    return type == HwItemType.GROUP;
  }

  public boolean isRoot() {
    // Tests only for id 0, whatever the type.
    return this.id == 0;
  }

  public final int getGroupId() {
    // A device reports its parent's id; any other item reports its own.
    return (isDevice()) ? parentId : id;
  }

  public final void setName(String s) {
    name = s;
  }

  public final void setOrderIdx(int orderIdx) {
    this.orderIdx = orderIdx;
  }

  @Override
  public String toString() {
    // A device shows its name followed by its id in brackets, with a space only when the name is
    // non-empty: "Door" with id 12 gives "Door (12)", and an empty name gives "(12)". A null name
    // gives "?". search matches against this text.
    if (name != null) {
      String sName = name;

      if (this.type == HwItemType.DEVICE) {
        if (name.length() > 0) {
          sName += " ";
        }
        sName += "(" + this.id + ")";
      }

      return sName;
    }
    return "?";
  }

  public HwDataItem(int id, int parent_id, int orderIdx, String name, HwItemType type) {
    this.id = id;
    this.parentId = parent_id;
    this.orderIdx = orderIdx;
    this.name = name;
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    HwDataItem that = (HwDataItem) o;
    return id == that.id &&
        parentId == that.parentId &&
        orderIdx == that.orderIdx &&
        Objects.equals(name, that.name) &&
        type == that.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, parentId, orderIdx, name, type);
  }
}
