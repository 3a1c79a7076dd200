package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Lock control of an access point: a clear device bit is potential, a set one pulse. Serialized as the lowercase constant name.
 */
public enum ControlType {
  POTENTIAL,
  PULSE;

  /**
   * Accepts "pulse" or "potential" in any letter case. Anything else throws
   * IllegalArgumentException, and null throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static ControlType fromJson(String name) {
    return ControlType.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
