package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Reader LED signal on a controller mode change; order follows the 2-bit device code 0..3. Serialized as the lowercase constant name.
 */
public enum ControllerStateSignal {
  DISABLE,
  NORMAL,
  LOCKED,
  UNLOCKED;

  /**
   * Matches the constant name in any letter case. An unknown name throws IllegalArgumentException,
   * and a null name throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static ControllerStateSignal fromJson(String name) {
    return ControllerStateSignal.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
