package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Which button pass directions drive the gate traffic lights; order follows the device code 0..3. Serialized as the lowercase constant name.
 */
public enum TrafficLightsByButtonControlType {
  BOTH,
  ENTRY,
  EXIT,
  IGNORE;

  /**
   * Matches the constant name in any letter case. An unknown name throws IllegalArgumentException,
   * and a null name throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static TrafficLightsByButtonControlType fromJson(String name) {
    return TrafficLightsByButtonControlType.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
