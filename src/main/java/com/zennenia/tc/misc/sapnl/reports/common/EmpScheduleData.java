/*
 * Stores one scheduled DaytimeInterval per day key. Adding the same day again replaces the earlier
 * interval, and get returns null for a day never added.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import java.util.HashMap;
import java.util.Map;

public class EmpScheduleData {

	private Map<Integer, DaytimeInterval> data = new HashMap<>();

	public void add(int day, DaytimeInterval schedule) {
		data.put(day, schedule);
	}

	public DaytimeInterval get(int day) {
		return data.get(day);
	}
}
