/*
 * Digital outputs a configuration can name, including NOT_SET, that Jackson writes as lowercase
 * constant names and reads back case-insensitively.
 */
package com.zennenia.tc.hwtab.jsonconf.dto.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DigitalOutput {
  NOT_SET,
  PORT_K1,
  PORT_K2,
  PORT_K3,
  PORT_K4,
  PORT_OUT1,
  PORT_OUT2,
  PORT_OUT3,
  PORT_OUT4,
  PORT_OUT5,
  PORT_L1A,
  PORT_L1B,
  PORT_L2A,
  PORT_L2B,
  PORT_L3A,
  PORT_L3B,
  PORT_L4A,
  PORT_L4B,
  PORT_CPI1,
  PORT_CPI2,
  PORT_CPI3,
  PORT_LEDRX,
  PORT_LEDTX,
  PORT_LEDPWR,
  PORT_SND,
  PORT_BEEP1,
  PORT_BEEP2,
  PORT_BEEP3,
  PORT_BEEP4;

  /**
   * For example "Port_K2" and "port_k2" both become PORT_K2; names outside the list throw
   * IllegalArgumentException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static DigitalOutput fromJson(String name) {
    return DigitalOutput.valueOf(name.toUpperCase());
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }
}
