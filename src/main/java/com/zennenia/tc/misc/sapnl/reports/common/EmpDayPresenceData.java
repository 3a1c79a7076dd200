/*
 * Turns one employee's passes for a day into presence intervals measured in seconds from the start
 * of the day. The constructor takes the last pass before the day; if that pass was IN, the first
 * interval begins at 0. Passes are processed in the order they were registered, each IN opening an
 * interval and the next OUT closing it. An interval still open at the end closes at 86400.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class EmpDayPresenceData {

	private EmpPassData lastPrecedingPass;
	private List<EmpPassData> passes;

	public EmpDayPresenceData(EmpPassData lastPrecedingPass) {

		Tools.trace("lastPrecedingPass=" + (lastPrecedingPass == null?
				"[NULL]" : "[time=[" + Common.formatDatetime(
						lastPrecedingPass.getTime().getTime()) + "] direction=" +
						lastPrecedingPass.getDirection().name() + "]"));

		if (lastPrecedingPass == null)
			this.lastPrecedingPass = null;
		else {

			// A fresh Calendar and EmpPassData are built so this object does not share the
			// caller's Calendar instance.
			Calendar time = new GregorianCalendar();
			time.setTime(lastPrecedingPass.getTime().getTime());

			LogEventDispatcher.Direction2 direction = lastPrecedingPass.getDirection();

			this.lastPrecedingPass = new EmpPassData(time, direction);
		}

		passes = new ArrayList<>();
	}

	public void registerPass(EmpPassData pass) {
		passes.add(pass);
	}

	public List<EmpPassData> getPasses() {
		return passes;
	}

	/**
	 * Example with no preceding pass and passes IN 08:00, OUT 12:00, OUT 12:05, IN 13:00: the
	 * result is 28800-43200 and 46800-86400. The second OUT is skipped because the last interval
	 * is already closed.
	 */
	public List<DaytimeInterval> getPresenceIntervals() {

		List<DaytimeInterval> r = new ArrayList<>();

		if (lastPrecedingPass != null) {
			if (lastPrecedingPass.getDirection() == LogEventDispatcher.Direction2.IN) {

				DaytimeInterval i = new DaytimeInterval();
				i.setBeginAsSeconds(0);
				r.add(i);

				Tools.trace("last preceding pass is IN. " +
				            "presence interval = [" + i.toString() + "] added");
			}
		}

		for (EmpPassData pass : passes) {

			Tools.trace("going to process pass = [" + pass.toString() + "]");

			// An OUT only closes an open last interval; an OUT with nothing open is ignored.
			if (pass.getDirection() == LogEventDispatcher.Direction2.OUT && !r.isEmpty()) {
				DaytimeInterval i = r.get(r.size() - 1);
				if (i.getEndAsSeconds() == -1) {

					i.setEndAsSeconds(Tools.calendarToSecondsFromDayStart(
							pass.getTime()));

					Tools.trace("presence interval = [" + i.toString() +
							"] closed");
				}
			}

			// An IN opens a new interval only when none is open, so a repeated IN keeps the
			// earlier begin.
			if (pass.getDirection() == LogEventDispatcher.Direction2.IN) {
				if (r.isEmpty()) {
					DaytimeInterval i = new DaytimeInterval();
					i.setBeginAsSeconds(Tools.calendarToSecondsFromDayStart(
							pass.getTime()));
					r.add(i);

					Tools.trace("presence interval = [" + i.toString() +
							"] added");
				}
				else if ((r.get(r.size() - 1)).getEndAsSeconds() != -1) {

					DaytimeInterval i = new DaytimeInterval();
					i.setBeginAsSeconds(Tools.calendarToSecondsFromDayStart(
							pass.getTime()));
					r.add(i);

					Tools.trace("presence interval = [" + i.toString() +
							"] added");
				}
			}
		}

		if (!r.isEmpty()) {
			DaytimeInterval i = r.get(r.size() - 1);
			if (i.getEndAsSeconds() == -1) {

				// 86400 seconds is 24 hours, the end of the day.
				i.setEndAsSeconds(86400);

				Tools.trace("last presence interval = [" + i.toString() +
						"] closed");
			}
		}

		return r;
	}
}
