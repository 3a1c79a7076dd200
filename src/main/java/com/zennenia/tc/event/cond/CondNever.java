/*
 * Condition of type NEVER with no parameters of its own: it loads and saves only what the base
 * class handles, passing null for the extra column list and values.
 */
package com.zennenia.tc.event.cond;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondNever extends Cond
{
	public CondNever()
	{
		super(CondType.NEVER, false, false);
	}
	
	public void updateFromDb(ResultSet xSqlRes) throws SQLException
	{
		super.updateFromDb(xSqlRes);		
	}
	
	public void updateDb() throws SQLException
	{
		super.updateDb(null,null);
	}
}
