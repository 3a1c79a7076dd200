package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * When an electromagnetic lock is locked again: after the door opened or after it closed. Serialized as the lowercase constant name.
 */
public enum LockElectromagneticLockAfter {
  OPENED,
  CLOSED;

  /**
   * Accepts "opened" or "closed" in any letter case. Anything else throws
   * IllegalArgumentException, and null throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static LockElectromagneticLockAfter fromJson(String name) {
    return LockElectromagneticLockAfter.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
