package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Reaction to a forced passage; the first five follow the 4-bit device code 0..4. Serialized as the lowercase constant name.
 */
public enum BreakReactionType {
  BREAK,
  IGNORE,
  EXIT_PASS_BY_BUTTON,
  ENTRY_PASS_BY_BUTTON,
  UNKNOWN_DIR_PASS_BUTTON,
  NOT_SET;

  /**
   * Accepts any letter case, so "not_set" reads as NOT_SET. Unknown names throw
   * IllegalArgumentException, and null throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static BreakReactionType fromJson(String name) {
    return BreakReactionType.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
