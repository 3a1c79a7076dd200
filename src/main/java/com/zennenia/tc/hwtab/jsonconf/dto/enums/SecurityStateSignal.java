/*
 * Four security-state signal values, written to JSON in lowercase and read back
 * case-insensitively, so "armed" maps to ARMED.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SecurityStateSignal {
  DISABLE,
  ARMED,
  DISARMED,
  FIRED;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static SecurityStateSignal fromJson(String name) {
    return SecurityStateSignal.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
