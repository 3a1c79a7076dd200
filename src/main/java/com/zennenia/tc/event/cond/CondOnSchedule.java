/*
 * Holds an ON_SCHEDULE condition made of a start date string, a SkipActionsType, and a schedule
 * map from day number to a vector of times. The start date and the skip type's constant name are
 * saved in PARAM1 and PARAM2. The schedule is saved in the EVCONDSCH table as one row per day and
 * time, keyed by the condition id. updateFromDb and updateDb each borrow a pooled connection and
 * release it in finally. clone gives the copy its own schedule map and vectors.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class CondOnSchedule extends Cond {

    /**
     * Saved by name(), so renaming a constant stops rows saved under the old name from loading;
     * toString supplies only the display text.
     */
    public enum SkipActionsType {
        NOT_EXECUTE {
            @Override
            public String toString() {
                return Common.getStr("OnScheduleSetEditor.SkippedActionsMode.Mode0");
            }
        },
        EXECUTE_ONCE {
            @Override
            public String toString() {
                return Common.getStr("OnScheduleSetEditor.SkippedActionsMode.Mode1");
            }
        },
        EXECUTE_ALL {
            @Override
            public String toString() {
                return Common.getStr("OnScheduleSetEditor.SkippedActionsMode.ModeN");
            }
        },
    }

    /**
     * Defaults to today's date without a time part, formatted by Common.dateToStrNoTime.
     */
    private String               m_sStartDate          = Common.dateToStrNoTime(new Date());
    private SkipActionsType      m_eSkipActionsType    = SkipActionsType.NOT_EXECUTE;
    /**
     * A day mapped to an empty vector is a selected day with no times; updateDb turns that into
     * the -1 row.
     */
    HashMap<Integer, Vector<Integer>> m_xSchedule      = new HashMap<Integer, Vector<Integer>>();
    
    public CondOnSchedule() {
        super(CondType.ON_SCHEDULE, false, false);
    }

    public Vector<CondVar> getCondVars() {
        Vector<CondVar> r = new Vector<CondVar>();

        r.add(new CondVar("NOTIFYDATE")); // notification date
        r.add(new CondVar("NOTIFYTIME")); // notification time

        return r;
    }

    @Override
    public void updateFromDb(ResultSet xSqlRes) throws SQLException{
        super.updateFromDb(xSqlRes);
        m_sStartDate = Common.bytesToStr(xSqlRes.getBytes("PARAM1"));
        String sParam2 = Common.bytesToStr(xSqlRes.getBytes("PARAM2"));
        // A PARAM2 that matches no constant name keeps the skip type already held.
        if (sParam2.equals(SkipActionsType.NOT_EXECUTE.name())) {
            m_eSkipActionsType = SkipActionsType.NOT_EXECUTE;
        } else if (sParam2.equals(SkipActionsType.EXECUTE_ONCE.name())) {
            m_eSkipActionsType = SkipActionsType.EXECUTE_ONCE;
        } else if (sParam2.equals(SkipActionsType.EXECUTE_ALL.name())) {
            m_eSkipActionsType = SkipActionsType.EXECUTE_ALL;
        }
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "SELECT * FROM EVCONDSCH WHERE CONDID="+getId()+" ORDER BY DAYNUMBER,TIME";
            ResultSet xSqlResSch = xSqlConnection.query(sQuery);
            // Rows are merged into whatever m_xSchedule already holds, since the map is not
            // cleared here. Example: rows (2,600), (2,900), (5,-1) give {2=[600, 900], 5=[]}, with
            // times in ascending order because of ORDER BY.
            Vector<Integer> xTimes = null;
            while (xSqlResSch.next()) {
                int iDay = xSqlResSch.getInt("DAYNUMBER");
                if (m_xSchedule.get(iDay) == null) {
                    xTimes = new Vector<Integer>();
                } else {
                    xTimes = m_xSchedule.get(iDay);
                }
                // -1 marks a day without times
                if (xSqlResSch.getInt("TIME")!=-1)
                    xTimes.add(xSqlResSch.getInt("TIME"));
                // put is needed only when a new vector was created for the day; for an existing
                // vector it puts back the same object.
                m_xSchedule.put(iDay, xTimes);
            }
            xSqlResSch.close();
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    @Override
    public void updateDb() throws SQLException {
        super.updateDb("PARAM1=?,PARAM2=?",new Object[] { Common.strToBytes(m_sStartDate),
                                                          Common.strToBytes(m_eSkipActionsType.name()) });
        SqlConnection xSqlConnection = null; 
        try {
            xSqlConnection = SqlPool.alloc();
            // All rows for this condition are deleted and rewritten, so once the save completes
            // the table mirrors the map.
            String sQuery = "DELETE FROM EVCONDSCH WHERE CONDID="+getId();
            xSqlConnection.update(sQuery);
            for (int i=0; i<m_xSchedule.size(); i++) {
                // The key array is rebuilt on every pass and the i-th key taken, so rows are
                // inserted in HashMap iteration order; loading sorts them again by DAYNUMBER and
                // TIME.
                int dayIndex = (Integer)(m_xSchedule.keySet().toArray()[i]);
                if (m_xSchedule.get(dayIndex).size()!=0) {
                    for (int j = 0; j < m_xSchedule.get(dayIndex).size(); j++) {
                        sQuery = "INSERT INTO EVCONDSCH (CONDID,DAYNUMBER,TIME) VALUES ("+getId()+","+dayIndex+","+m_xSchedule.get(dayIndex).get(j)+")";
                        xSqlConnection.update(sQuery);
                    }
                } else {
                    // An empty day is saved as one row with TIME -1, the marker that updateFromDb
                    // skips while still creating the day's empty vector.
                    sQuery = "INSERT INTO EVCONDSCH (CONDID,DAYNUMBER,TIME) VALUES ("+getId()+","+dayIndex+","+(-1)+")";
                    xSqlConnection.update(sQuery);
                }
                    
            }
            
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    public String getStartDate() {
        return m_sStartDate;
    }

    public void setStartDate(String sValue) {
        m_sStartDate = sValue;
    }

    public HashMap<Integer, Vector<Integer>> getSchedule() {
        return m_xSchedule;
    }    
           
    public void setSchedule(HashMap<Integer, Vector<Integer>> xSchedule) {
        m_xSchedule = xSchedule;
    }

    public SkipActionsType getSkipActionsType() {
        return m_eSkipActionsType;
    }

    public void setSkipActionsType(SkipActionsType eType) {
        m_eSkipActionsType = eType;
    }
        
    public CondOnSchedule clone() {
        CondOnSchedule xCondOnSchedule = new CondOnSchedule();
        xCondOnSchedule = (CondOnSchedule)super.clone();
        // The access point set is copied through its own clone(), and the employee set is copied
        // into a new HashSet, so the copy does not share these two sets with this condition.
        if (m_xApSet!=null)
            xCondOnSchedule.m_xApSet = m_xApSet.clone();
        if (m_xEmpSet!=null)
            xCondOnSchedule.m_xEmpSet = new HashSet<Integer>(m_xEmpSet);
        xCondOnSchedule.m_sStartDate=new String(m_sStartDate);
        xCondOnSchedule.m_eSkipActionsType=SkipActionsType.valueOf(m_eSkipActionsType.name());
        // The map and each day's time vector are copied.
        xCondOnSchedule.m_xSchedule=new HashMap<Integer, Vector<Integer>>();
        for (Integer iDay : m_xSchedule.keySet())
            xCondOnSchedule.m_xSchedule.put(iDay, new Vector<Integer>(m_xSchedule.get(iDay)));
        return xCondOnSchedule;
    }
}
