/*
 * Digital inputs a configuration can name, including NOT_SET, exchanged with Jackson as lowercase
 * constant names.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DigitalInput {
  NOT_SET,
  PORT_DET1,
  PORT_DET2,
  PORT_DET3,
  PORT_DET4,
  PORT_DET5,
  PORT_DET6,
  PORT_DET7,
  PORT_DET8,
  PORT_DET9,
  PORT_DET10,
  PORT_OPD,
  PORT_FIRE,
  PORT_DCD,
  PORT_BAT,
  OSDP_P1_IN1,
  OSDP_P1_IN2,
  OSDP_P1_IN3,
  OSDP_P2_IN1,
  OSDP_P2_IN2,
  OSDP_P2_IN3,
  OSDP_P3_IN1,
  OSDP_P3_IN2,
  OSDP_P3_IN3,
  OSDP_P4_IN1,
  OSDP_P4_IN2,
  OSDP_P4_IN3,
  OSDP_P5_IN1,
  OSDP_P5_IN2,
  OSDP_P5_IN3,
  OSDP_P6_IN1,
  OSDP_P6_IN2,
  OSDP_P6_IN3,
  OSDP_P7_IN1,
  OSDP_P7_IN2,
  OSDP_P7_IN3,
  OSDP_P8_IN1,
  OSDP_P8_IN2,
  OSDP_P8_IN3;

  /**
   * Case-insensitive read: "port_det3" is uppercased to PORT_DET3; an unknown name makes valueOf
   * throw IllegalArgumentException, and a null name throws NullPointerException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static DigitalInput fromJson(String name) {
    return DigitalInput.valueOf(name.toUpperCase());
  }

  /**
   * Writes the lowercase name, which fromJson accepts, so values round-trip unchanged.
   */
  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
