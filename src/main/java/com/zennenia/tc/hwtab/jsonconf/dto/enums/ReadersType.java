package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Role of a reader; order follows the device code 0..2. Serialized as the lowercase constant name.
 */
public enum ReadersType {
  MAIN,
  EXTRA,
  DINGO_BREATHALYZER;

  /**
   * Accepts any letter case, so "dingo_breathalyzer" reads back. Unknown names throw
   * IllegalArgumentException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static ReadersType fromJson(String name) {
    return ReadersType.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
