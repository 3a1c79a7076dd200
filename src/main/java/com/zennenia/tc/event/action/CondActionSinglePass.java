/*
 * Persisted ALLOWPASS event action. It holds an access point id and a direction code, stored as
 * decimal text in PARAM1 and PARAM2 of its EVACTION row.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionSinglePass extends CondAction
{
  
  private int apID = 0; //id of AP
  private int dir = 0;

  public CondActionSinglePass()
  {
    super(CondActionType.ALLOWPASS);
  }
  
  @Override
  public void updateFromDb(ResultSet sqlRes)
          throws SQLException
  {
    super.updateFromDb(sqlRes);
    
    try
    {
      // A non-numeric PARAM1 leaves both fields as they were. A non-numeric PARAM2 keeps the apID
      // just read and the old dir.
      apID = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM1")));
      dir = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM2")));
    }
    catch (NumberFormatException e)
    {
      return;
    }
  }
  
  @Override
  public void updateDb() throws SQLException
  {
    super.updateDb();
    SqlConnection sqlConnection = null;
    try
    {
      sqlConnection = SqlPool.alloc();

      // The id is concatenated into the SQL, and the two parameters are bound.
      String query = "UPDATE EVACTION SET " +
            "PARAM1=?," +
            "PARAM2=?" +
          " WHERE ID="+getId();

      sqlConnection.update(query,
          Common.strToBytes(String.valueOf(apID)),
          Common.strToBytes(String.valueOf(dir))
          );
    }
    catch (Exception e)
    {
      Common.logException(e);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
      return;
    }
    finally
    {
      SqlPool.release(sqlConnection);
    }
  }
  
  public void setApID(int apID)
  {
    this.apID = apID;
  }

  public int getApID()
  {
    return apID;
  }

  public void setDir(int dir)
  {
    this.dir = dir;
  }

  public int getDir()
  {
    return this.dir;
  }

}
