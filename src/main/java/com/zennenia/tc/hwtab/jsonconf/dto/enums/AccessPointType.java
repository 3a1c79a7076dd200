package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Mode of an access point; order follows the 4-bit device code 0..4. Serialized as the lowercase constant name.
 */
public enum AccessPointType {
  NOT_SET,
  DOOR,
  TURNSTILE,
  GATE,
  TERMINAL;

  /**
   * Accepts the name in any letter case. An unknown name throws IllegalArgumentException, and null
   * throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static AccessPointType fromJson(String name) {
    return AccessPointType.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
