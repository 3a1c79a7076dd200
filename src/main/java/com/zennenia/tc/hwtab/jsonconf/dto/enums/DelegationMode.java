package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Decision delegation to the server: off, for every card, or for unknown cards only. Serialized as the lowercase constant name.
 */
public enum DelegationMode {
  DISABLE,
  ALL,
  UNKNOWN_ONLY;

  /**
   * Accepts the name in any letter case. An unknown name throws IllegalArgumentException, and null
   * throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static DelegationMode fromJson(String name) {
    return DelegationMode.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
