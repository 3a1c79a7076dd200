/*
 * Action holding a target MngState for the devices in its ApMask. It stores the state by name in
 * PARAM1 and falls back to NORMAL when the stored text cannot be turned into a MngState.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.MngState;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionAPsState extends CondAction{
	private MngState apState = MngState.NORMAL;

	public CondActionAPsState(){
		super(CondActionType.SET_APMODE, true, false);
		
	}
	
	@Override
	public void updateFromDb(ResultSet sqlRes) throws SQLException{
        super.updateFromDb(sqlRes);
        try{
        	// valueOf throws for any text that is no MngState name; the catch and the null check
        	// below both reset to NORMAL.
        	apState = MngState.valueOf(Common.bytesToStr(sqlRes.getBytes("PARAM1")));
        } catch(Exception xE){
        	apState = MngState.NORMAL;
        }
        if (apState == null){
        	apState = MngState.NORMAL;
        }
    }

	@Override
	public void updateDb() throws SQLException{
		// super writes TYPE and the device rows first; PARAM1 is then written as bytes in a second
		// statement.
		super.updateDb();
		SqlConnection xSqlConnection = null;
		try{
			xSqlConnection = SqlPool.alloc();
			String sQuery = "UPDATE EVACTION SET PARAM1=? WHERE ID=" + getId();
			xSqlConnection.update(sQuery, new Object[]{Common.strToBytes(apState.name())});
		} finally{
			SqlPool.release(xSqlConnection);
		}
	}

	public void setAPsState(MngState value){
		apState = value;
	}
	
	public MngState getAPsState(){
		return apState;
	}
}
