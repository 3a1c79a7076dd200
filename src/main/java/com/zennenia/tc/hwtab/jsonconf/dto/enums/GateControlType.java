package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Gate control logic; order follows the gate state machine numbers 11..16. Serialized as the lowercase constant name.
 */
public enum GateControlType {
  DIRECT_DRIVE,
  LOGIC_B,
  LOGIC_C,
  LOGIC_E,
  PULSE,
  LOGIC_F;

  /**
   * Matches the constant name in any letter case, so "logic_b" reads as LOGIC_B. Unknown names
   * throw IllegalArgumentException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static GateControlType fromJson(String name) {
    return GateControlType.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
