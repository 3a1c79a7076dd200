/*
 * Holds the settings of an event action that runs a command: where it runs, an integer id and the
 * command text. updateFromDb reads them from the PARAM1 to PARAM3 columns of a result row after
 * the base class reads its own columns. updateDb saves the base class first, then writes these
 * three values back to the EVACTION row with this action's id.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionExec extends CondAction
{
    public enum ExecType
    {
        SERVER,
        CLIENT;

        public String toString()
        {
            // The display text is looked up by constant name, so CLIENT uses the key
            // "CondEditor.Exec.Where.CLIENT".
            return Common.getStr("CondEditor.Exec.Where." + name());
        }
    }

    private ExecType m_eExecType = ExecType.SERVER;
    private int m_iEmpID = 0;
    private String m_sCommand = "";

    public CondActionExec()
    {
        super(CondActionType.EXEC);
    }

    public void updateFromDb(ResultSet xSqlRes) throws SQLException
    {
        super.updateFromDb(xSqlRes);

        try
        {
            String sExec = Common.bytesToStr(xSqlRes.getBytes(
                "PARAM1"));
            // Unknown values fall back to SERVER
            sExec = ((sExec.equals(ExecType.SERVER.name())
                || sExec.equals(ExecType.CLIENT.name())) ? sExec :
                ExecType.SERVER.name());
            m_eExecType = ExecType.valueOf(sExec);
            // If PARAM2 is not a number, the catch below leaves the id and the command at their
            // previous values, while the exec type read above is already set.
            m_iEmpID = Integer.parseInt(Common.bytesToStr(
                xSqlRes.getBytes("PARAM2")));
            m_sCommand = Common.bytesToStr(xSqlRes.getBytes("PARAM3"));
        }
        catch(NumberFormatException xNFE)
        {
        }
    }

    public void updateDb() throws SQLException
    {
        super.updateDb();

        SqlConnection xSqlConnection = null;

        try
        {
            xSqlConnection = SqlPool.alloc();

            String sQuery = "UPDATE EVACTION SET PARAM1=?,PARAM2=?,PARAM3=?" +
                " WHERE ID=" + getId();

            // The id is stored as decimal text, so 42 becomes "42", which the parse in
            // updateFromDb reads back.
            xSqlConnection.update(sQuery, Common.strToBytes(
                m_eExecType.name()), Common.strToBytes(String.valueOf(
                m_iEmpID)), Common.strToBytes(m_sCommand));
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            // Failures are logged and shown to the user rather than thrown, so callers never see
            // them.
            Common.error(MainWindow.get(), Common.getStr(
                "Common.errorAccessingDb"));
        }
        finally
        {
            // Runs in finally so the pooled connection is given back even when the update fails.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    public void setExecType(ExecType eExecType)
    {
        m_eExecType = eExecType;
    }

    public ExecType getExecType()
    {
        return(m_eExecType);
    }

    public void setEmpID(int iEmpID)
    {
        m_iEmpID = iEmpID;
    }

    public int getEmpID()
    {
        return(m_iEmpID);
    }

    public void setCommand(String sCommand)
    {
        m_sCommand = sCommand;
    }

    public String getCommand()
    {
        return(m_sCommand);
    }
}
