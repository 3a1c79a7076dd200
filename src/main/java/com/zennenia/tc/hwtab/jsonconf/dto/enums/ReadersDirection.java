package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Pass direction of a reader; order follows the device code 0..3. Serialized as the lowercase constant name.
 */
public enum ReadersDirection {
  NOT_SET,
  EXIT,
  ENTRY,
  UNKNOWN;

  /**
   * Accepts the name in any letter case. An unknown name throws IllegalArgumentException, and null
   * throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static ReadersDirection fromJson(String name) {
    return ReadersDirection.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
