/*
 * One alarm line's access point, checked to lie in -1..3, plus its delay; the default is (-1, 0).
 */
package com.zennenia.tc.hwtab.confedit.dto;

import com.zennenia.tc.RangeAssertions;

public record AlarmLineDeviceConf(int accessPoint, int delay) {
	public AlarmLineDeviceConf {
		RangeAssertions.assertInRangeInclusive(accessPoint, -1, 3, "access point");
	}


	public static AlarmLineDeviceConf getDefault() {
		return new AlarmLineDeviceConf(-1, 0);
	}


}
