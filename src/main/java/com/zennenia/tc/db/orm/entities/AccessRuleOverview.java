/*
 * Holds one access rule read from the database: an id, parent id, name, power index, validity
 * start and end dates, and a guest flag. Rows are loaded through updateFromDb, either by the
 * ResultSet constructor or on an existing object, while the id/parent/name constructor builds a
 * rule with no dates. intersec tests whether the rule's period overlaps a given period, and a
 * power index of 15 always overlaps. Equality ignores the dates.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.LocaleHacks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/** Opravneni */
public class AccessRuleOverview extends AccessRuleOverviewEntity {

	/** Od kdy */
	private java.util.Date startDate = null;

	/** Do kdy */
	private java.util.Date endDate = null;

	/** Aplikuje se pro hosty. */
	private java.lang.Boolean applyingForGuests = false;

	public AccessRuleOverview() {
	}

	public AccessRuleOverview(final int ruleId, final int parentId, final String name) {
		setId(ruleId);
		setParentId(parentId);
		setName(name);
	}

	public AccessRuleOverview(final ResultSet xSqlRes) throws SQLException {
		updateFromDb(xSqlRes);
	}

	/**
	 * Nastav data
	 * 
	 * @param xSqlRes - zdrojove sloupce
	 * @throws SQLException - chybne sloupce
	 */
	public void updateFromDb(final ResultSet xSqlRes) throws SQLException {
		// A null result set leaves every field as it was, so the ResultSet constructor then yields
		// an empty rule.
		if (xSqlRes == null)
			return;

		setId(xSqlRes.getInt("ID"));

		// NAME is read as raw bytes and turned into text by the shared helpers, not by getString.
		setName(LocaleHacks.hackDbString(Common.bytesToStr(xSqlRes.getBytes("NAME"))));

		setPowerIdx(xSqlRes.getInt("POWERIDX"));

		// The parent id is not read here and keeps its current value; an SQL NULL date becomes
		// null.
		setStartDate(xSqlRes.getDate("STARTDATE"));
		setEndDate(xSqlRes.getDate("ENDDATE"));
		// An SQL NULL in GUEST reads as false.
		setApplyingForGuests(xSqlRes.getBoolean("GUEST"));
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int ruleId) {
		id = ruleId;
	}

	@Override
	public java.lang.String getName() {
		return name;
	}

	@Override
	public void setName(java.lang.String name) {
		this.name = name;
	}

	public java.util.Date getStartDate() {
		return startDate;
	}

	public void setStartDate(java.util.Date startDate) {
		this.startDate = startDate;
	}

	public java.util.Date getEndDate() {
		return endDate;
	}

	public void setEndDate(java.util.Date endDate) {
		this.endDate = endDate;
	}

	@Override
	public int getPowerIdx() {
		return powerIdx;
	}

	@Override
	public void setPowerIdx(int powerIdx) {
		this.powerIdx = powerIdx;
	}

	@Override
	public int getParentId() {
		return parentId;
	}

	@Override
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public java.lang.Boolean getApplyingForGuests() {
		return applyingForGuests;
	}

	public void setApplyingForGuests(java.lang.Boolean applyingForGuests) {
		this.applyingForGuests = applyingForGuests;
	}

	@Override
	public String toString() {
		// A null date is shown as "null", as on an object built by the
		// id/parent/name constructor.
		return String.valueOf(startDate) + " - " + String.valueOf(endDate) + " (" + name + ")";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof AccessRuleOverview)) {
			return false;
		}

		AccessRuleOverview rule = (AccessRuleOverview) obj;

		// Start and end dates are not compared, so rules that differ only in their period are
		// equal.
		return (rule.getId() == getId()) && (rule.getParentId() == getParentId()) && (rule.getName().equals(getName()))
				&& (rule.getPowerIdx() == getPowerIdx())
				&& (rule.getApplyingForGuests() == getApplyingForGuests());
	}

	@Override
	public boolean isCatalog() {
		return false;
	}

	/**
	 * Zjisti, zda se obdobi tohoto pravidla prekryva se zadanym obdobim.
	 * Pravidlo s indexem sily 15 se prekryva vzdy.
	 * 
	 * @param start Zacatek testovaneho obdobi.
	 * @param end Konec testovaneho obdobi.
	 * @return Je intersection?
	 */
	public boolean intersec(Date start, Date end) {
		boolean retval = true;

		// A missing bound on the tested period means no overlap, before the power index is even
		// checked.
		if (start == null || end == null)
		{
			return false;
		}

		if (getPowerIdx() == 15) {
			retval = true;
		} else {
			// From here on, the rule's own dates must be non-null. A reversed period on either
			// side never overlaps.
			if (start.after(end) || getStartDate().after(getEndDate())) {
				retval = false;
			} else if (getEndDate().before(start) || getStartDate().after(end)) {
				retval = false;
			} else {
				// Bounds are inclusive: rule 1-10 against period 10-20 overlaps because its end
				// equals the start. Rule 1-10 against 5-20 matches intersecStart, and rule 5-8
				// against 1-10 matches only includeTotal.
				boolean intersecStart = (getStartDate().before(start) || getStartDate().equals(start))
						&& (getEndDate().after(start) || getEndDate().equals(start));
				boolean intersecEnd = (getStartDate().before(end) || getStartDate().equals(end))
						&& (getEndDate().after(end) || getEndDate().equals(end));
				boolean includeTotal = (getStartDate().after(start)) && (getEndDate().before(end));
				retval = intersecStart || intersecEnd || includeTotal;
			}
		}

		return retval;
	}
}
