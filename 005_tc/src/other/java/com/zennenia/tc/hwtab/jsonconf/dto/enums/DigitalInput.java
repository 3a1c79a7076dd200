/*
 * Lists every digital input a configuration can point to: the board's own ports, three inputs on
 * each of eight OSDP ports, and two markers, NOT_SET and PORT_NOT_USED. Jackson reads a value
 * through fromJson and writes it through toJson, so each constant travels as its name in
 * lowercase.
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

    // OSDP ports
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
    OSDP_P8_IN3,

    PORT_NOT_USED


    ;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static DigitalInput fromJson(String jsonValue) {
        // Upper-casing lets any letter case parse, so "osdp_p1_in2" gives OSDP_P1_IN2. A name with
        // no matching constant makes valueOf throw IllegalArgumentException.
        return DigitalInput.valueOf(jsonValue.toUpperCase());
    }

    @JsonValue
    public String toJson() {
        // Gives the inverse of fromJson, so PORT_DET10 is written as "port_det10" and reads back
        // as the same constant.
        return name().toLowerCase();
    }
}
