/*
 * A NOTIFY_EXTSYS condition action that carries a GUID and a duration. Both are stored as string
 * bytes in the PARAM1 and PARAM2 columns of its EVACTION row.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

@SuppressWarnings("all")
public class CondActionNotifyExtSys extends CondAction {
    String guid;
    int duration;

    public CondActionNotifyExtSys(){
        super(CondActionType.NOTIFY_EXTSYS);
        UUID uuid = UUID.randomUUID();
        guid = uuid.toString();
        // A new action gets a fresh random GUID and a duration of 5.
        duration = 5;
    }

    public int getDuration(){
        return duration;
    }

    public void setDuration(int value){
        duration = value;
    }

    /**
     * Загрузить данные из БД
     *
     * @param sqlRes Результаты SQL-запроса
     * @throws SQLException Возникает в случае ошибки доступа к базе
     */
    public void updateFromDb(ResultSet sqlRes)throws SQLException{
        super.updateFromDb(sqlRes);
        guid = Common.bytesToStr(sqlRes.getBytes("PARAM1"));
        try {
            // A PARAM2 that is missing or not an integer loads as duration 0.
            duration = Integer.parseInt(Common.bytesToStr(sqlRes.getBytes("PARAM2")));
        } catch (Exception ignore)
        {
            duration = 0;
        }
    }

    /**
     * Обновить запись в БД
     *
     * @throws SQLException Возникает в случае ошибки доступа к базе
     */
    public void updateDb() throws SQLException {
        // The base row is written first. PARAM1 and PARAM2 are then updated on the same ID.
        super.updateDb(null);

        SqlConnection sqlConn = null;
        try
        {
            sqlConn = SqlPool.alloc();
            String sqlReq = "UPDATE EVACTION SET PARAM1=?,PARAM2=? WHERE ID="+getId();
            // The duration is stored as decimal text, so 5 is written as "5".
            sqlConn.update(sqlReq, Common.strToBytes(guid), Common.strToBytes(Integer.toString(duration)));
        }finally{
            // The pooled connection is released even if allocating it or the update throws.
            SqlPool.release(sqlConn);
        }

    }
}
