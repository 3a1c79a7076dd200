/*
 * Action with no parameters of its own: loading and saving touch only the base fields, writing
 * TYPE with no extra columns.
 */
package com.zennenia.tc.event.action;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionDoNothing extends CondAction{

	public CondActionDoNothing(){
		super(CondActionType.DO_NOTHING);
	}

	@Override
    public void updateFromDb(ResultSet sqlRes) throws SQLException{
        super.updateFromDb(sqlRes);
    }

    @Override
    public void updateDb() throws SQLException{
        super.updateDb(null);
    }
	
}
