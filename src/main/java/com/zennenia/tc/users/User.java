/*
 * Holds one user profile: its login, its restriction switches, its permission flags, and the sets
 * of departments, monitoring views, floors and reports the user may reach. These are loaded from
 * and written back to two databases. The PROFILES row goes through a "TC-COMMON" connection, and
 * the binding tables go through a connection taken from SqlPool. A new user is built from a login,
 * and insertNew then creates the row and reloads it through loadFromDb; an existing user is built
 * from its id. Setters only change memory until commit writes the row and rewrites the bindings,
 * while the OnTheFly methods write one binding row at once.
 */
package com.zennenia.tc.users;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DbCommonRequests;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Vector;

public class User
{
    /**
     * Three access levels for monitoring views. commit stores the level by name() in
     * MONVIEW_ACCESS_RULES and loadFromDb reads it back with valueOf, so renaming a constant stops
     * rows that hold the old name from loading.
     */
    public enum MonViewAccessRules
    {
        FULL_ACCESS(true, false),
        RO_ACCESS(false, false),
        RESTRICTED_ACCESS(false, true);

        private boolean editable;
        private boolean restricted;

        MonViewAccessRules(boolean aEditable, boolean aRestricted)
        {
            editable = aEditable;
            restricted = aRestricted;
        }

        public boolean isEditable()
        {
            return editable;
        }

        public boolean isRestricted()
        {
            return restricted;
        }

        /**
         * Returns a localized label whose key is built from the constant name, e.g.
         * "MonViewAccessRules.RO_ACCESS" for RO_ACCESS.
         */
        @Override
        public String toString() {
            return Common.getStr("MonViewAccessRules."+name());
        }
    }

    /**
     * Shared, ordered list of the permission flags. Each fieldName is also a PROFILES column name:
     * loadFromDb reads that column and commit writes it, so a new entry needs a matching column.
     */
    private static Vector<FlagField> flagFields;
    static
    {
        flagFields=new Vector<FlagField>();
        flagFields.add(new FlagField("FLAG_CHOWNPASS",null,-1));
        flagFields.add(new FlagField("FLAG_T_CARDLOGIN",null,-1));
        flagFields.add(new FlagField("FLAG_LOCALSETTINGS",null,-1));
        flagFields.add(new FlagField("FLAG_CNTLMODULES",null,-1));
        flagFields.add(new FlagField("FLAG_WRITEDB",null,-1));
        // f keeps the last parent entry so that the entries after it can name it as their
        // dependOnField; e.g. FLAG_APB names FLAG_T_STATUS and FLAG_T_EDITPLANS names
        // FLAG_T_PLANS.
        FlagField f;
        flagFields.add(f=new FlagField("FLAG_T_STATUS",null,-1));
        flagFields.add(new FlagField("FLAG_APB",f,-1));
        flagFields.add(new FlagField("FLAG_T_HW",null,-1));
        flagFields.add(f=new FlagField("FLAG_T_PLANS",null,-1));
        flagFields.add(new FlagField("FLAG_T_EDITPLANS",f,-1));
        // addModule appends a second module id, so isToBeShown accepts this entry when either
        // module 10 or module 19 is activated.
        flagFields.add(f=new FlagField("FLAG_T_MON",null,10).addModule(19));
        flagFields.add(new FlagField("FLAG_T_MON_CNTLAP",f,10).addModule(19));
        flagFields.add(new FlagField("FLAG_T_MON_ALLOWANONPASS",f,10).addModule(19));
        flagFields.add(new FlagField("FLAG_T_MON_ALLOWPASS",f,10).addModule(19));
        flagFields.add(new FlagField("FLAG_T_MON_ALLOWAUTHPASS",f,10).addModule(19));
        // The five-argument form adds a Globals key; loadFromDb reads these two columns only while
        // the Globals value of PARKING_ENABLED is above zero.
        flagFields.add(new FlagField("FLAG_T_PARKINGTARIFFS",null,-1,null,"PARKING_ENABLED"));
        flagFields.add(new FlagField("FLAG_T_PARKINGPAY",null,-1,null,"PARKING_ENABLED"));
        flagFields.add(new FlagField("FLAG_T_PAYACC",null,18));
        flagFields.add(f=new FlagField("FLAG_T_PERSONAL",null,-1));
        flagFields.add(new FlagField("FLAG_T_PERSONAL_BADGES",f,9));
        flagFields.add(new FlagField("FLAG_T_PERSONAL_ACC",f,18));
        flagFields.add(new FlagField("FLAG_T_PERSONAL_SMS",f,15).addModule(19));
        flagFields.add(new FlagField("FLAG_T_PERSONAL_ACCESS",f,-1));
        flagFields.add(new FlagField("FLAG_T_PERSONAL_EDIT",f,-1));
        flagFields.add(new FlagField("FLAG_T_PERSONAL_SETZONE",f,-1));
        // The four-argument form ties the flag to a Configuration boolean; while that value is
        // false, loadFromDb skips the column and getFlag reports false.
        flagFields.add(new FlagField("FLAG_T_PAYINC",null,18,"EnablePayIncTab"));
        flagFields.add(f=new FlagField("FLAG_T_PAYDESK",null,18));
        flagFields.add(new FlagField("FLAG_T_PAYDESK_ACCINC",f,18));
        flagFields.add(new FlagField("FLAG_T_PAYDESK_MANUALSELECT",f,18));
        flagFields.add(f=new FlagField("FLAG_T_PAYDESKLITE",null,18));
        flagFields.add(new FlagField("FLAG_T_PAYDESKLITE_MANUALSELECT",f,18));
        flagFields.add(new FlagField("FLAG_T_RULES",null,-1));
        flagFields.add(new FlagField("FLAG_T_OD",null,8));
        flagFields.add(new FlagField("FLAG_T_PAYMENU",null,18));
        flagFields.add(new FlagField("FLAG_T_AUTOPARK",null,13));
        flagFields.add(new FlagField("FLAG_T_GUESTAPPLS",null,12));
        flagFields.add(new FlagField("FLAG_T_GUESTS",null,12));
        flagFields.add(new FlagField("FLAG_T_EVENTS",null,15));
        flagFields.add(f=new FlagField("FLAG_T_ALARM",null,-1));
        flagFields.add(new FlagField("FLAG_T_ALARM_EDITCONF",f,-1));
        flagFields.add(new FlagField("FLAG_T_ARCHIVE",null,-1));
        flagFields.add(new FlagField("FLAG_T_REPORTS",null,-1));
        flagFields.add(new FlagField("FLAG_T_USERS",null,-1));
    }

    /**
     * -1 marks a user with no PROFILES row yet; commit and delete return at once on this value,
     * and insertNew replaces it with the new row id.
     */
    private int m_id = -1;
    private String m_sLogin;
    private int m_empId = 0;
    private ApMask m_xApMask = new ApMask();
    private boolean m_bApRestriction = false;
    /**
     * Holds only the flags whose column loadFromDb actually read, plus any added through setFlag;
     * commit writes exactly these keys, so a column skipped by its gate is left unchanged in the
     * database.
     */
    private HashMap<String, Boolean> m_xFlags = new HashMap<String, Boolean>();
    private boolean m_bDepRestriction = false;
    private MonViewAccessRules m_xMonViewAccessRules = MonViewAccessRules.FULL_ACCESS;
    /**
     * These three sets stay null until loadFromDb creates them, so a user made from a login alone
     * has none of them until insertNew reloads it.
     */
    private HashSet<Integer> m_xAllowedViews = null;
    private HashSet<Integer> m_xAllowedViewsV3 = null;
    private HashSet<Integer> m_xAccessableDepSet = null;
    private boolean askPasswordForExit = false;
    private String passwordForExit = "";
    // Поле, в которое возможно запишем пароль при регистрации
    private String password = "";

    private boolean m_bPlanFloorsRestriction = false;
    /**
     * Starts empty and is replaced by the set from readSetFromDb only when the floor restriction
     * is on; the report set below follows the same rule.
     */
    HashSet<Integer> m_xPlanFloorsIdSet = new LinkedHashSet<Integer>();
    private boolean m_bReportsRestriction = false;
    HashSet<Integer> m_xReportsIdSet = new HashSet<Integer>();

    /**
     * Loads the whole profile for this id at once; any database failure reaches the caller as an
     * SQLException.
     */
    public User(int id) throws SQLException
    {
        loadFromDb(id);
    }

    /**
     * Works in two phases with one connection each. The first reads the PROFILES row and closes
     * its connection, and the second fills the binding sets from a pooled connection. The flag
     * loop applies the same Configuration and Globals gates as FlagField.isToBeShown, but it does
     * not check modules.
     */
    private void loadFromDb(int id) throws SQLException
    {
        SqlConnection xCommonConnection=null;
        SqlConnection xSqlConnection=null;

        try
        {
            xCommonConnection=SqlConnectionFactory.createSqlConnection("TC-COMMON");
            ResultSet sqlRes=xCommonConnection.query("SELECT * FROM PROFILES WHERE ID="+id);
            sqlRes.next();
            m_id=sqlRes.getInt("ID");
            m_sLogin=Common.bytesToStr(sqlRes.getBytes("USERNAME"));
            m_bDepRestriction=sqlRes.getBoolean("DEPSRESTRICTION");
            m_bApRestriction=sqlRes.getBoolean("APRESTRICTION");
            // valueOf throws IllegalArgumentException for a stored name that matches no constant;
            // the first phase has no catch, so that exception reaches the caller as it is.
            m_xMonViewAccessRules=MonViewAccessRules.valueOf(sqlRes.getString("MONVIEW_ACCESS_RULES"));
            askPasswordForExit=sqlRes.getBoolean("ASK_PASSWORD_FOR_EXIT");
            passwordForExit=Common.bytesToStr(sqlRes.getBytes("PASSWORD_FOR_EXIT"));
            m_empId=sqlRes.getInt("EMP_ID");

            m_bPlanFloorsRestriction=sqlRes.getBoolean("FLOORSRESTRICTION");
            m_bReportsRestriction=sqlRes.getBoolean("REPRESTRICTION");

            for(FlagField ff:flagFields)
            {
                // Both gates must pass before a column is read. E.g. FLAG_T_PAYINC is read only
                // when EnablePayIncTab is true, and FLAG_T_PARKINGPAY only when PARKING_ENABLED is
                // above zero.
                if(null==ff.confBoolFlag||Configuration.get().getValueBoolean(ff.confBoolFlag))
                {
                    if(null==ff.globalsBoolFlag||Globals.get().getInt(ff.globalsBoolFlag)>0)
                        m_xFlags.put(ff.fieldName,sqlRes.getBoolean(ff.fieldName));
                }
            }
        }
        finally
        {
            // The common connection is closed here, before the pooled one is taken, so the method
            // never holds both at once.
            if(null!=xCommonConnection)
            {
                xCommonConnection.close();
                xCommonConnection=null;
            }
        }

        try
        {
            // Any exception in this phase, including one from ApMask or DbCommonRequests, is
            // logged and then rethrown wrapped in an SQLException.
            xSqlConnection=SqlPool.alloc();
            m_xAccessableDepSet=new HashSet<Integer>();

            ResultSet sqlRes=xSqlConnection.query("SELECT EMP_ID FROM REPORTUSERDEP WHERE USER_ID="+m_id);
            while(sqlRes.next())
                m_xAccessableDepSet.add(sqlRes.getInt("EMP_ID"));

            m_xAllowedViews=new HashSet<Integer>();
            sqlRes=xSqlConnection.query("SELECT MONVIEW FROM MONVIEWUSER WHERE USERID="+m_id);
            while(sqlRes.next())
                m_xAllowedViews.add(sqlRes.getInt("MONVIEW"));

            // Always created, so it is empty rather than null when Monitoring 3.0 is off.
            m_xAllowedViewsV3=new HashSet<>();
            if (MonitoringTabV3.isMonitoringV3Enable()) {
                sqlRes=xSqlConnection.query("SELECT MONVIEW_ID FROM MONUSERS WHERE USER_ID = "+m_id);
                while(sqlRes.next())
                    m_xAllowedViewsV3.add(sqlRes.getInt("MONVIEW_ID"));
            }

            // Each binding table is read only when its restriction switch is on; otherwise the
            // mask and the floor and report sets keep whatever they held before.
            if(m_bApRestriction)
                m_xApMask.loadFromDb("DEVBINDUSER","USER_ID",Integer.toString(m_id),"DEV_ID",false);

            if(m_bPlanFloorsRestriction)
                m_xPlanFloorsIdSet=DbCommonRequests.readSetFromDb("FLOORBINDUSER","USER_ID",m_id,"FLOOR_ID");

            if(m_bReportsRestriction)
                m_xReportsIdSet=DbCommonRequests.readSetFromDb("REPBINDUSER","USER_ID",m_id,"REP_ID");
        }
        catch(Exception xE)
        {
            Common.logException(xE);
            throw new SQLException(xE);
        }
        finally
        {
            // release runs even when alloc threw, and is then passed null.
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
    }

    /**
     * Makes an in-memory user with only a login and id -1; nothing is read from the database, and
     * the sets stay null until insertNew.
     */
    public User(String login)
    {
        m_id = -1;
        m_sLogin = login;
    }

    public int getId()
    {
        return m_id;
    }
    public String getLogin()
    {
        return m_sLogin;
    }
    public boolean getDepRestriction()
    {
        return m_bDepRestriction;
    }
    public void setDepRestriction(boolean value)
    {
        this.m_bDepRestriction = value;
    }
    public boolean isApRestriction(){
    	return m_bApRestriction;
    }
    public void setApRestriction(boolean value){
    	this.m_bApRestriction = value;
    }

    /**
     * Returns the field itself, so a caller that changes the set changes this user, and the change
     * is written at the next commit.
     */
    public HashSet<Integer> getAccessableDepSet()
    {
        return m_xAccessableDepSet;
    }
    public void setAccessableDepSet(HashSet<Integer> value)
    {
        m_xAccessableDepSet=value;
    }
    public MonViewAccessRules getMonViewAccessRules() {
        return m_xMonViewAccessRules;
    }
    public void setMonViewAccessRules(MonViewAccessRules value) {
        m_xMonViewAccessRules = value;
    }
    public HashSet<Integer> getMonViewSet()
    {
        return m_xAllowedViews;
    }
    public void setMonViewSet(HashSet<Integer> value)
    {
        m_xAllowedViews=value;
    }
    public HashSet<Integer> getMonViewV3Set() {
        return m_xAllowedViewsV3;
    }
    public void setMonViewV3Set(HashSet<Integer> value)
    {
        m_xAllowedViewsV3=value;
    }
    public boolean isAskPasswordForExit() {
        return askPasswordForExit;
    }
    public void setAskPasswordForExit(boolean askPasswordForExit) {
        this.askPasswordForExit = askPasswordForExit;
    }
    public String getPasswordForExit() {
        return passwordForExit;
    }
    /**
     * A null value is stored as "", so commit always has a string to pass to strToBytes.
     */
    public void setPasswordForExit(String passwordForExit) {
        this.passwordForExit = passwordForExit;
        if (this.passwordForExit == null) {
            this.passwordForExit = "";
        }
    }

    // Методы для работы с полем пароля при регистрации, когда мы еще записали только логин, но не пароль
    public void setPassword(String pass) {
        password = pass;
    }
    public String getPassword() {
        return password;
    }

    public int getEmpId()
    {
    	return m_empId;
    }
    public void setEmpId(int id)
    {
    	m_empId = id;
    }

    public ApMask getApMask()
    {
        return m_xApMask;
    }
    public void setApMask(ApMask xApMask)
    {
        m_xApMask = xApMask;
    }

    public boolean isPlanFloorsRestriction()
    {
        return m_bPlanFloorsRestriction;
    }
    public void setPlanFloorsRestriction(boolean value)
    {
        m_bPlanFloorsRestriction=value;
    }
    public HashSet<Integer> getPlanFloors()
    {
        return m_xPlanFloorsIdSet;
    }
    public void setPlanFloors(HashSet<Integer> floorsSet)
    {
        m_xPlanFloorsIdSet=floorsSet;
    }

    public boolean isReportsRestriction()
    {
        return m_bReportsRestriction;
    }
    public void setReportsRestriction(boolean value)
    {
        m_bReportsRestriction=value;
    }
    public HashSet<Integer> getReports()
    {
        return m_xReportsIdSet;
    }
    public void setReports(HashSet<Integer> reportsSet)
    {
        m_xReportsIdSet=reportsSet;
    }


    /**
     * A flag that is missing from the map, such as one skipped by its gate in loadFromDb, reads as
     * false.
     */
    public boolean getFlag(String fieldName)
    {
        Boolean r=m_xFlags.get(fieldName);
        return null==r?false:r.booleanValue();
    }
    public void setFlag(String fieldName,boolean value)
    {
        m_xFlags.put(fieldName,value);
    }

    /**
     * Returns the shared static Vector itself, so every caller sees, and can change, the same
     * list.
     */
    public static Vector<FlagField> getFlagFields()
    {
        return flagFields;
    }

    /**
     * Writes the profile in two phases, like loadFromDb. The first phase updates the PROFILES row,
     * and the second rewrites each binding table by deleting all of this user's rows and inserting
     * the current set. Nothing happens for an unsaved user with id -1.
     */
    public void commit() throws SQLException
    {
        if (m_id == -1)
            return;

        SqlConnection xCommonConnection=null;
        SqlConnection xSqlConnection=null;

        try
        {
            xCommonConnection=SqlConnectionFactory.createSqlConnection("TC-COMMON");

            // Every value except the exit password is placed in the SQL text; the password is sent
            // as bytes bound to the single "?" placeholder.
            StringBuffer sb = new StringBuffer();
            sb.append("UPDATE PROFILES SET ");
            sb.append("DEPSRESTRICTION=").append(m_bDepRestriction ? 1 : 0);
            sb.append(",MONVIEW_ACCESS_RULES='").append(m_xMonViewAccessRules.name()).append("'");
            sb.append(",ASK_PASSWORD_FOR_EXIT=").append(askPasswordForExit ? 1 : 0);
            sb.append(",PASSWORD_FOR_EXIT=?");
            sb.append(",EMP_ID=").append(m_empId);
            sb.append(",APRESTRICTION=").append(m_bApRestriction ? 1 : 0);
            sb.append(",FLOORSRESTRICTION=").append(m_bPlanFloorsRestriction ? 1 : 0);
            sb.append(",REPRESTRICTION=").append(m_bReportsRestriction ? 1 : 0);

            // Adds one assignment per loaded flag, e.g. FLAG_WRITEDB=true adds ",FLAG_WRITEDB=1".
            // HashMap order varies, but the order of the assignments does not change the result.
            for(String flagName: m_xFlags.keySet())
            {
		    boolean flagValue = m_xFlags.get(flagName).booleanValue();
	            sb.append(",").append(flagName).append("=").append(flagValue ? 1 : 0);
            }
            sb.append(" WHERE ID=").append(m_id);

            xCommonConnection.update(sb.toString(), new Object[]{Common.strToBytes(passwordForExit)});
        }
        finally
        {
            if(null!=xCommonConnection)
            {
                xCommonConnection.close();
                xCommonConnection=null;
            }
        }

        // Delete, then insert: an empty set leaves no rows for this user, and a set with {3, 7}
        // leaves exactly two rows.
        try
        {
            xSqlConnection=SqlPool.alloc();
            String query = "DELETE FROM REPORTUSERDEP WHERE USER_ID=" + m_id;
            xSqlConnection.update(query);
            for (Integer x : m_xAccessableDepSet)
            {
                query = "INSERT INTO REPORTUSERDEP (USER_ID,EMP_ID) VALUES(" + m_id + "," + x + ")";
                xSqlConnection.update(query);
            }

            query = "DELETE FROM MONVIEWUSER WHERE USERID=" + m_id;
            xSqlConnection.update(query);
            for (Integer x : m_xAllowedViews)
            {
                query = "INSERT INTO MONVIEWUSER (USERID,MONVIEW) VALUES(" + m_id + "," + x + ")";
                xSqlConnection.update(query);
            }

            // MONUSERS rows are rewritten only while Monitoring 3.0 is enabled; when it is off,
            // they stay untouched.
            if (MonitoringTabV3.isMonitoringV3Enable()) {      // Записываем в Моинторинг 3.0
                query = "DELETE FROM MONUSERS WHERE USER_ID = "+m_id;
                xSqlConnection.update(query);
                for (Integer x : m_xAllowedViewsV3)
                {
                    query = "INSERT INTO MONUSERS (USER_ID, MONVIEW_ID) VALUES(" + m_id + ", " + x + ")";
                    xSqlConnection.update(query);
                }
            }

            // When a restriction switch is off, its binding table is neither rewritten nor cleared
            // here.
            if(null!=m_xApMask&&m_bApRestriction)
                m_xApMask.saveToDb("DEVBINDUSER","USER_ID",m_id,"DEV_ID");

            if(null!=m_xPlanFloorsIdSet&&m_bPlanFloorsRestriction)
                DbCommonRequests.writeSetToDb("FLOORBINDUSER","USER_ID",m_id,"FLOOR_ID",m_xPlanFloorsIdSet);

            if(null!=m_xReportsIdSet&&m_bReportsRestriction)
                DbCommonRequests.writeSetToDb("REPBINDUSER","USER_ID",m_id,"REP_ID",m_xReportsIdSet);
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
    }
    /**
     * Removes the PROFILES row first and then this user's rows in every binding table. MONUSERS
     * and MONAPSELECTION are cleared only while Monitoring 3.0 is enabled. The fields of this
     * object, including m_id, are left as they were.
     */
    public void delete() throws SQLException
    {
        if (m_id == -1)
            return;

        SqlConnection xCommonConnection=null;
        SqlConnection xSqlConnection=null;

        try
        {
            xCommonConnection=SqlConnectionFactory.createSqlConnection("TC-COMMON");
            String query="DELETE FROM PROFILES WHERE ID="+m_id;
            xCommonConnection.update(query);
        }
        finally
        {
            if(null!=xCommonConnection)
            {
                xCommonConnection.close();
                xCommonConnection=null;
            }
        }

        try
        {
            xSqlConnection=SqlPool.alloc();
            String query = "DELETE FROM REPORTUSERDEP WHERE USER_ID = "+m_id;
            xSqlConnection.update(query);
            query = "DELETE FROM MONVIEWUSER WHERE USERID = "+m_id;
            xSqlConnection.update(query);
            if (MonitoringTabV3.isMonitoringV3Enable()) {      // Удаляем данные из мониторинга 3.0
                query = "DELETE FROM MONUSERS WHERE USER_ID = "+m_id;
                xSqlConnection.update(query);
                query = "DELETE FROM MONAPSELECTION WHERE USER_ID = "+m_id;
                xSqlConnection.update(query);
            }
            query = "DELETE FROM DEVBINDUSER WHERE USER_ID = "+m_id;
            xSqlConnection.update(query);
            query = "DELETE FROM FLOORBINDUSER WHERE USER_ID = "+m_id;
            xSqlConnection.update(query);
            query = "DELETE FROM REPBINDUSER WHERE USER_ID = "+m_id;
            xSqlConnection.update(query);
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
    }

    /**
     * Inserts a row holding only the login, takes the generated id and then reloads through
     * loadFromDb. Any values set on this object before the call, apart from the login, are
     * therefore replaced by the new row's values.
     */
    public void insertNew() throws SQLException
    {
        SqlConnection xCommonConnection=null;
        try
        {
            xCommonConnection=SqlConnectionFactory.createSqlConnection("TC-COMMON");
            xCommonConnection.update("INSERT INTO PROFILES (USERNAME) VALUES (?)",new Object[]{Common.strToBytes(m_sLogin)});
            m_id=xCommonConnection.queryLastAutoId("PROFILES");
        }
        finally
        {
            if(null!=xCommonConnection)
            {
                xCommonConnection.close();
                xCommonConnection=null;
            }
        }

        loadFromDb(m_id);
    }

    /**
     * Writes one REPORTUSERDEP row at once, without waiting for commit. A database error is only
     * reported through errorNoOwner, and the id is still added to the in-memory set, which must
     * already exist from loadFromDb.
     */
    public void addAccessableDepOnTheFly(int depId)
    {
        SqlConnection xSqlConnection=null;
        try
        {
            xSqlConnection=SqlPool.alloc();
            String sQuery="INSERT INTO REPORTUSERDEP (EMP_ID,USER_ID) VALUES ("+depId+","+m_id+")";
            xSqlConnection.update(sQuery);
        }
        catch(Exception xE)
        {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb")+": "+xE);
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
        m_xAccessableDepSet.add(depId);
    }
    /**
     * Same pattern as addAccessableDepOnTheFly, but for a single MONVIEWUSER row and the view set.
     */
    public void addAccessableViewOnTheFly(int viewId)
    {
        SqlConnection xSqlConnection=null;
        try
        {
            xSqlConnection=SqlPool.alloc();
            String sQuery="INSERT INTO MONVIEWUSER (MONVIEW,USERID) VALUES ("+viewId+","+m_id+")";
            xSqlConnection.update(sQuery);
        }
        catch(Exception xE)
        {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb")+": "+xE);
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
        m_xAllowedViews.add(viewId);
    }
    public void addAccessableViewV3OnTheFly(int viewId)
    {
        // When Monitoring 3.0 is off, neither the database nor the in-memory set is changed.
        if (! MonitoringTabV3.isMonitoringV3Enable())   // Если выключено, то ничего не делаем.
            return;

        SqlConnection xSqlConnection=null;
        try
        {
            xSqlConnection=SqlPool.alloc();
            String sQuery="INSERT INTO MONUSERS (MONVIEW_ID, USER_ID) VALUES ("+viewId+", "+m_id+")";
            xSqlConnection.update(sQuery);
        }
        catch(Exception xE)
        {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb")+": "+xE);
        }
        finally
        {
            SqlPool.release(xSqlConnection);
            xSqlConnection=null;
        }
        m_xAllowedViewsV3.add(viewId);
    }

    /**
     * Describes one permission column: its name, an optional parent flag, the module ids it
     * depends on, and optional Configuration and Globals gates.
     */
    public static class FlagField
    {
        public String fieldName;
        public FlagField dependOnField;
        public int[] modules; // С какими модулями идет зависимость.
        public String confBoolFlag;
        public String globalsBoolFlag;

        /**
         * A negative dependOnModule means no module limit, so modules stays null and isToBeShown
         * skips the module check.
         */
        public FlagField(String fieldName, FlagField dependOnField, int dependOnModule)
        {
            this.fieldName=fieldName;
            this.dependOnField=dependOnField;
            this.modules=null;
            if(dependOnModule>=0)
                modules=new int[]{dependOnModule};
        }
        public FlagField(String fieldName, FlagField dependOnField, int dependOnModule, String confBoolFlag)
        {
            this.fieldName=fieldName;
            this.dependOnField=dependOnField;
            this.confBoolFlag=confBoolFlag;
            this.modules=null;
            if(dependOnModule>=0)
                modules=new int[]{dependOnModule};
        }
        /**
         * Delegates to the four-argument constructor and then sets the Globals gate key.
         */
        public FlagField(String fieldName, FlagField dependOnField, int dependOnModule,  String confBoolFlag, String globalsBoolFlag)
        {
            this(fieldName,dependOnField,dependOnModule,confBoolFlag);
            this.globalsBoolFlag=globalsBoolFlag;
        }

        /**
         * Looks up the label under "UserProfile.Flag." plus the column name, e.g.
         * "UserProfile.Flag.FLAG_T_USERS".
         */
        public String getText()
        {
            return Common.getStr("UserProfile.Flag."+fieldName);
        }

        /**
         * Equality and hash use fieldName only, so two entries for the same column are equal even
         * if their parents, modules or gates differ.
         */
        @Override
        public int hashCode()
        {
            return fieldName.hashCode();
        }
        @Override
        public boolean equals(Object obj)
        {
            if (obj==null)return false;
            if(!(obj instanceof FlagField))return false;
            FlagField objImpl=(FlagField)obj;
            return fieldName.equals(objImpl.fieldName);
        }

        // Добавляем модуль к полю
        public FlagField addModule(int moduleId) {
            // Grows the array by one with a copy, e.g. {10} becomes {10, 19}; repeated ids are not
            // filtered, and returning this allows chaining in the static list.
            if (modules==null) {
                modules = new int[]{moduleId};
            } else {
                int[] newModules = new int[modules.length+1];
                System.arraycopy(modules,0,newModules,0,modules.length);
                newModules[modules.length] = moduleId;
                modules = newModules;
            }
            return this;
        }

        /**
         * An entry is hidden when it lists modules and none of them is activated, when its
         * Configuration flag is false, or when its Globals value is zero or less. E.g.
         * FLAG_T_MON_CNTLAP, with modules {10, 19}, is hidden only if both modules are inactive.
         * dependOnField is not checked here.
         */
        public boolean isToBeShown() {
            if (modules!=null) {
                boolean show = false;
                for (int x : modules) {
                    if (ModuleManager.get().isModuleActivated(x))
                        show = true;
                }
                if (!show) // если все модули закрыты, пропускаем поле.
                    return false;
            }
            if (confBoolFlag!=null&&!Configuration.get().getValueBoolean(confBoolFlag))
                return false;
            if (globalsBoolFlag!=null&&Globals.get().getInt(globalsBoolFlag)<=0)
                return false;
            return true;
        }
    }
}
