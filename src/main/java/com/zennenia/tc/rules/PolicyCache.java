package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;

/**
 * Remembers whether any available access rule carries a condition (COND_TYPE other than ALWAYS or
 * NEVER). Controllers evaluate such conditions with the side parameters, so a change there needs
 * the database written to the controllers again. checkRules() refreshes the value after rules are
 * edited; isRuleCondActive() reads it, checking once on first use.
 */
public class PolicyCache
{
	/**
	 * Created on the first get() call, under the class lock.
	 */
	private static PolicyCache instance = null;

	private Boolean ruleCondActive = null;

	private PolicyCache()
	{
	}

	public static synchronized PolicyCache get()
	{
		if (instance == null)
			instance = new PolicyCache();
		return instance;
	}

	public synchronized boolean isRuleCondActive()
	{
		if (ruleCondActive == null)
			checkRules();
		// If the first read failed, the value is still null and this answers false.
		return ruleCondActive != null && ruleCondActive;
	}

	/**
	 * On a database error the previous value is kept (unknown stays unknown and is read again on
	 * the next call).
	 */
	public synchronized void checkRules()
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(
					"SELECT COUNT(*) AS R FROM ACCESSRULES WHERE STATUS=? AND COND_TYPE NOT IN (?,?)",
					"AVAILABLE", "ALWAYS", "NEVER");
			// No row at all counts as false, the same as a count of zero.
			ruleCondActive = xSqlRes.next() && xSqlRes.getInt("R") > 0;
		}
		catch (Exception xE)
		{
			Common.logException(xE);
		}
		finally
		{
			// When alloc throws, this is reached with a null connection.
			SqlPool.release(xSqlConnection);
		}
	}
}
