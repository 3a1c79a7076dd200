/*
 * Marks a day end as an abnormal situation with unknown direction, reporting type DAY_END and null
 * code and description.
 */
package com.zennenia.tc.reports.fw;

public class DayEnd extends AbnormalSituation {
	
	public DayEnd() {
		super(Direction.UNKNOWN);
		setDayEnd(true);
	}

	@Override
	public final Type getType() {
		return Type.DAY_END;
	}

	@Override
	public final String getCode() {
		return null;
	}

	@Override
	public final String getDesc(DescMode eMode) {
		return null;
	}

}
