/*
 * Holds a span within one day as begin and end seconds, with -1 marking a bound that is not set.
 * Minute and string setters convert to seconds, and the intersection method gives how many seconds
 * two spans overlap.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Common;

public class DaytimeInterval {

	private int begin = -1;
	private int end = -1;

	public int getBeginAsSeconds() {
		return begin;
	}

	public void setBeginAsSeconds(int begin) {
		this.begin = begin;
	}

	/**
	 * An unset begin is returned as -1 because integer division would turn -1 into 0.
	 */
	public int getBeginAsMinutes() {
		if (begin == -1)
			return -1;
		else
			return begin/60;
	}

	public void setBeginAsMinutes(int begin) {
		setBeginAsSeconds(begin * 60);
	}

	/**
	 * The value from Common.strToTime is cast to int and treated as minutes, so setBeginAsMinutes
	 * multiplies it by 60.
	 */
	public void setBeginAsString(String s) {
		long b = Common.strToTime(s, false, true);
		setBeginAsMinutes((int)b);
	}

	public int getEndAsSeconds() {
		return end;
	}

	public void setEndAsSeconds(int end) {
		this.end = end;
	}

	public int getEndAsMinutes() {
		if (end == -1)
			return -1;
		else
			return getEndAsSeconds() / 60;
	}

	public void setEndAsMinutes(int end) {
		setEndAsSeconds(end * 60);
	}

	public void setEndAsString(String s) {
		long e = Common.strToTime(s, false, true);
		setEndAsMinutes((int)e);
	}

	/**
	 * For 3600..7200 the result is 3600; neither bound is checked for -1 here.
	 */
	public int getDurationAsSeconds() {
		return end - begin;
	}

	public int getDurationAsMinutes() {
		return getDurationAsSeconds() / 60;
	}

	@Override
	public String toString() {
		String b, e;

		if (begin != -1)
			b = Tools.secondsToString(begin);
		else
			b = "(-1)";

		if (end != -1)
			e = Tools.secondsToString(end);
		else
			e = "(-1)";

		return b + "-" + e;
	}

	/**
	 * Starts from whichever span begins first and subtracts the gap to the other begin. Example:
	 * this=3600..7200, i=5400..9000 gives diff=1800, which is less than 3600, so
	 * r=min(1800,3600)=1800. When the gap is at least the first span's length, r stays 0.
	 */
	public int getIntersectionInSeconds(DaytimeInterval i) {

		int b = this.begin, e = this.end, ib = i.begin, ie = i.end, r = 0;

		if (b <= ib) {
			int diff = ib - b;
			if (diff < e - b) {
				r = Math.min(e - b - diff, ie - ib);
			}
		}
		else {
			int diff = b - ib;
			if (diff < ie - ib) {
				r = Math.min(ie - ib - diff, e - b);
			}
		}

		Tools.trace("this=[" + this.toString() + "]. " + "i=[" + i.toString() + "]. " +
					"intersection=[" + Tools.secondsToString(r) + "]");

		return r;
	}
}
