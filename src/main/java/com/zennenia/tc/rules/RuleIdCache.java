package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the access rule that applies to an employee on a date, for the reports. Of the available
 * NORMAL rules bound to the employee, a rule of power 12..14 applies within its STARTDATE..ENDDATE
 * and the main rule (power 15) on any date; the lowest power index wins. preCacheRules reads the
 * bindings of many employees at once; an employee not pre-cached is read on first lookup.
 */
public class RuleIdCache
{
	/**
	 * Employee ids are bound as placeholders, at most this many per query. For example, 2500 ids
	 * give three queries of 1000, 1000 and 500.
	 */
	private static final int IDS_PER_QUERY = 1000;

	private static final String QUERY =
			"SELECT RULEBINDINGS.PERSONAL_ID, ACCESSRULES.ID, ACCESSRULES.POWERIDX, ACCESSRULES.STARTDATE, ACCESSRULES.ENDDATE " +
			"FROM RULEBINDINGS JOIN ACCESSRULES ON ACCESSRULES.ID=RULEBINDINGS.RULE_ID " +
			"WHERE ACCESSRULES.STATUS=? AND ACCESSRULES.RULETYPE=? AND ACCESSRULES.POWERIDX BETWEEN 12 AND 15 ";

	/** One rule bound to an employee. */
	record BoundRule(int ruleId, int powerIdx, Date start, Date end)
	{
		/**
		 * Both ends are inclusive once truncated to the day. A rule below power 15 with a null
		 * start or end never applies.
		 */
		boolean appliesOn(Date day)
		{
			if (powerIdx >= 15)
				return true;
			return start != null && end != null && !day.before(Common.truncDate(start)) && !day.after(Common.truncDate(end));
		}
	}

	/** Employee id to its rules, strongest (lowest power index) first. */
	private final Map<Integer, List<BoundRule>> empRules = new HashMap<>();

	/**
	 * Reads the rules of the employees (all bound employees for null) that can apply between the two
	 * dates.
	 */
	public void preCacheRules(Collection<Integer> empIds, Date date1, Date date2)
	{
		String sPeriod = "AND (ACCESSRULES.POWERIDX=15 OR (ACCESSRULES.STARTDATE<=? AND ACCESSRULES.ENDDATE>=?)) ";
		if (empIds == null)
		{
			// The period end binds STARTDATE<=? and the period start binds ENDDATE>=?, so the
			// rules read are those overlapping date1..date2.
			load(QUERY + sPeriod, null, date2, date1);
			return;
		}
		List<Integer> ids = new ArrayList<>(empIds);
		for (int from = 0; from < ids.size(); from += IDS_PER_QUERY)
		{
			List<Integer> part = ids.subList(from, Math.min(ids.size(), from + IDS_PER_QUERY));
			load(QUERY + sPeriod + "AND RULEBINDINGS.PERSONAL_ID IN (" + String.join(",", Collections.nCopies(part.size(), "?")) + ")",
					part, date2, date1);
		}
	}

	/**
	 * Returns the id of the rule applying to the employee on that date, or -1 if none does.
	 */
	public int getRuleId(int empId, Date xDate)
	{
		List<BoundRule> rules = empRules.get(empId);
		if (rules == null)
		{
			// Read without a period, so every rule of power 12..15 bound to the employee is held.
			load(QUERY + "AND RULEBINDINGS.PERSONAL_ID=?", List.of(empId));
			rules = empRules.get(empId);
		}
		if (rules == null || xDate == null)
			return -1;
		Date day = Common.truncDate(xDate);
		for (BoundRule rule : rules)
		{
			if (rule.appliesOn(day))
				return rule.ruleId();
		}
		return -1;
	}

	public void clear()
	{
		empRules.clear();
	}

	private void load(String sQuery, List<Integer> empIds, Object... periodParams)
	{
		// Parameters follow the placeholder order: status and rule type, then the period dates,
		// then the employee ids.
		List<Object> params = new ArrayList<>(List.of("AVAILABLE", "NORMAL"));
		for (Object date : periodParams)
			params.add(Common.formatDate((Date) date));
		if (empIds != null)
		{
			params.addAll(empIds);
			// Employees without rules are remembered too, so they are not read again.
			for (Integer id : empIds)
				empRules.putIfAbsent(id, new ArrayList<>());
		}
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			// getRuleId returns the first rule that applies. This order makes the lowest power
			// index win, and within one index the latest STARTDATE.
			ResultSet xSqlRes = xSqlConnection.query(sQuery + " ORDER BY ACCESSRULES.POWERIDX, ACCESSRULES.STARTDATE DESC, ACCESSRULES.ID",
					params.toArray());
			while (xSqlRes.next())
			{
				List<BoundRule> rules = empRules.computeIfAbsent(xSqlRes.getInt("PERSONAL_ID"), k -> new ArrayList<>());
				int ruleId = xSqlRes.getInt("ID");
				// A rule already held for the employee is skipped, so repeated loads add no
				// duplicates.
				if (rules.stream().noneMatch(r -> r.ruleId() == ruleId))
					rules.add(new BoundRule(ruleId, xSqlRes.getInt("POWERIDX"), xSqlRes.getDate("STARTDATE"), xSqlRes.getDate("ENDDATE")));
			}
		}
		catch (SQLException xE)
		{
			// After an error, the employees of this call keep the lists set up above, possibly
			// empty, and are not read again until clear().
			Common.logException(xE);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
	}
}
