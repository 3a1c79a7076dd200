package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Resting state of an input line; normally opened is stored as an inverted port. Serialized as the lowercase constant name.
 */
public enum InputState {
  NORMALLY_CLOSED,
  NORMALLY_OPENED;

  /**
   * Accepts the name in any letter case. An unknown name throws IllegalArgumentException, and null
   * throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static InputState fromJson(String name) {
    return InputState.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
