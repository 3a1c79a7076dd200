package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Turnstile rotation sensor logic; device codes 1..3. Serialized as the lowercase constant name.
 */
public enum TurnstileSensorLogicType {
  SIMPLIFIED,
  DIRECT_SIGNAL,
  ONE_WIRE;

  /**
   * Accepts the name in any letter case. An unknown name throws IllegalArgumentException, and null
   * throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static TurnstileSensorLogicType fromJson(String name) {
    return TurnstileSensorLogicType.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
