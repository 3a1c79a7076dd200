package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Wiegand format the iButton code is sent in. Serialized as the lowercase constant name.
 */
public enum IbuttonCodeFormat {
  W26,
  W34;

  /**
   * Accepts "w26" or "w34" in any case. Anything else throws IllegalArgumentException, and null
   * throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static IbuttonCodeFormat fromJson(String name) {
    return IbuttonCodeFormat.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
