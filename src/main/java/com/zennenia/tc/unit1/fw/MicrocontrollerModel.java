/*
 * Lists microcontroller models with their display text. toString returns that text, and UNKNOWN's
 * text is a localized string read when the enum is initialized.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;

public enum MicrocontrollerModel {
	STM32H753("STM32H753"),
	STM32H743("STM32H743"),
	STM32F407("STM32F407"),
	UNKNOWN(Common.getStr("Unit1.DevVar.UnknownModel")),
	;

	private final String value;

	private MicrocontrollerModel(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
