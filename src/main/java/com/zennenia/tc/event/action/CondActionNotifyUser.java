/*
 * A NOTIFY_USER condition action that holds a command string and an employee ID. It loads both
 * from, and saves both to, the PARAM1 and PARAM2 columns of its EVACTION row as string bytes.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;

@SuppressWarnings("all")
public class CondActionNotifyUser extends CondAction {


    public CondActionNotifyUser() {
        super(CondActionType.NOTIFY_USER);
    }

    @Override
    public void updateFromDb(ResultSet sqlRes)throws SQLException {
        super.updateFromDb(sqlRes);
        try
        {
            // If PARAM2 does not parse, the exception is swallowed. The command is still loaded,
            // and empID keeps its previous value.
            command = Common.bytesToStr(sqlRes.getBytes("PARAM1"));
            empID = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM2")));
        }catch(NumberFormatException xE)
        {
        }
    }

    public void updateDb()throws SQLException {
        super.updateDb();

        SqlConnection sqlConn = null;

        try{
            sqlConn = SqlPool.alloc();

            String sqlReq = String.format("UPDATE EVACTION SET PARAM1=?,PARAM2=? WHERE ID=%d",getId());
            // empID is stored as decimal text, so 42 is written as "42".
            sqlConn.update(sqlReq, Common.strToBytes(command),Common.strToBytes(String.valueOf(empID)));

        }catch(Exception xE)
        {
            Common.logException(xE);
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
        }finally{
            SqlPool.release(sqlConn);
        }
    }

    /**
     * Defaults to an empty command and ID 0 until they are set or loaded.
     */
    private String command="";
    private int empID = 0;

    public void setEmpID(int iEmpID){empID = iEmpID;}
    public int getEmpID(){return empID;}
    public void setCommand(String sCommand){command = sCommand;}
    public String getCommand(){return command;}

}
