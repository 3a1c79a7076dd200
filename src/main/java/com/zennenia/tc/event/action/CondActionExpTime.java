/*
 * Action holding a mode from ExpTimeType and one text parameter. The mode name is stored in PARAM1
 * and the text in PARAM2, and PARAM3 is cleared on save.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionExpTime extends CondAction{
	public enum ExpTimeType{
		TURN_OFF, SET_FIXED, SET_EVENT_PLUS_DELTA, SET_HHMM
	}

	private ExpTimeType expTimeType = ExpTimeType.TURN_OFF;
	private String     param2 = "";

    public CondActionExpTime(){
        super(CondActionType.SET_EXPTIME);
    }

    @Override
    public void updateFromDb(ResultSet sqlRes) throws SQLException{
        super.updateFromDb(sqlRes);
        try{
			expTimeType = ExpTimeType.valueOf(Common.bytesToStr(sqlRes.getBytes("PARAM1")));
			// PARAM2 is read only when PARAM1 names a valid mode; otherwise the mode falls back to
			// TURN_OFF and param2 keeps its previous value.
			param2 = Common.bytesToStr(sqlRes.getBytes("PARAM2"));
		} catch(IllegalArgumentException xIAE){
			Common.logException(xIAE);
			expTimeType = ExpTimeType.TURN_OFF;
		}
		if (expTimeType == null){
			expTimeType = ExpTimeType.TURN_OFF;
		}
    }

    @Override
    public void updateDb() throws SQLException{
        super.updateDb(null);
        SqlConnection sqlConnection = null;
        try{
            sqlConnection = SqlPool.alloc();
            String query = "UPDATE EVACTION SET PARAM1=?,PARAM2=?,PARAM3=NULL WHERE ID=" + getId();
            // The mode is stored by enum name, so renaming a constant makes older rows load as
            // TURN_OFF.
            sqlConnection.update(query, Common.strToBytes(expTimeType.name()), Common.strToBytes(param2));
        } finally{
            SqlPool.release(sqlConnection);
        }
    }

	public ExpTimeType getExpTimeType(){
		return expTimeType;
	}

	public void setExpTimeType(ExpTimeType eExpTimeType){
		expTimeType = eExpTimeType;
	}

	public String getParam2(){
		return param2;
	}

	public void setParam2(String sParam2){
		param2 = sParam2;
	}
}
