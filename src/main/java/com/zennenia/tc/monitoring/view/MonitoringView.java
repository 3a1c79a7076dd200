/*
 * Holds one monitoring view: a name, a display template, a set of access points and ten on/off
 * switches that choose which kinds of event the view keeps. It moves that state between the
 * MONVIEW and MONVIEWAP tables, the session parameters and a LogFilter. Loading goes through load,
 * which reads the MONVIEW row; loadApSet then fills the access point mask from MONVIEWAP using the
 * id just read. An id of -1 marks a view not yet stored: insertIntoDb runs only then and sets the
 * id, while updateDb, deleteFromDb and saveApSet return early until an id exists. Access point
 * rows are written after the main row because they are keyed by its id.
 */
package com.zennenia.tc.monitoring.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.monitoring.templates.MonitoringTemplateType;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.LocaleHacks;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MonitoringView implements Cloneable {
  
  public final static int MAX_VIEW_NAME_LENGTH = 100;
  
  /**
   * -1 means the view has no MONVIEW row yet; insertIntoDb replaces it with the generated key.
   */
  private int m_id = -1;
  private String m_sName;
  private MonitoringTemplateType m_eTemplate = MonitoringTemplateType.CLASSIC;
  /**
   * Access point numbers the view covers; null until load, loadSession or setApMask sets it, and
   * saveApSet writes no access point rows while it is null.
   */
  private ApMask m_xApMask = null;
  
  /**
   * Each flag decides whether the event types with a matching name prefix stay in the log filter
   * (see configureLogFilter), and each maps to one FILTER_ column and one session key; all start
   * true, so a new view keeps every event kind.
   */
  private boolean m_bKeepPassDetected = true;
  private boolean m_bKeepPassDeny = true;
  private boolean m_bKeepPanelPassDetected = true;
  private boolean m_bKeepBreakingPass = true;
  private boolean m_bKeepTrace = true;
  private boolean m_bKeepFireUnlock = true;
  private boolean m_bKeepBoxOpen = true;
  private boolean m_bKeepApOnlineStatus = true;
  private boolean m_bKeepPassAllowed = true;
  private boolean m_xLprNumberDetected = true;

  //******************************************************************************************************************
  // Construction/load

  public void load(ResultSet xSqlRes) throws SQLException {
    // The id is read first because loadApSet, called at the end, queries MONVIEWAP by m_id.
    m_id = xSqlRes.getInt("ID");
    
    // A NULL NAME column leaves the name empty rather than null.
    m_sName = "";
    byte[] b = xSqlRes.getBytes("NAME");
    if (b != null) m_sName = LocaleHacks.hackDbString(Common.bytesToStr(b));

    // valueOf throws IllegalArgumentException if the stored text names no template constant, and
    // NullPointerException if the column is NULL.
    m_eTemplate = MonitoringTemplateType.valueOf(xSqlRes.getString("MONTEMPLATE"));
    
    // Any non-zero stored value counts as kept, so 2 reads as true just like 1.
    m_bKeepPassDetected = (xSqlRes.getInt("FILTER_PASSDETECTED") != 0);
    m_bKeepPassDeny = (xSqlRes.getInt("FILTER_PASSDENY") != 0);
    m_bKeepPanelPassDetected = (xSqlRes.getInt("FILTER_PANELPASSDETECTED") != 0);
    m_bKeepBreakingPass = (xSqlRes.getInt("FILTER_BREAKINGPASS") != 0);
    m_bKeepTrace = (xSqlRes.getInt("FILTER_TRACE") != 0);
    m_bKeepFireUnlock = (xSqlRes.getInt("FILTER_FIREUNLOCK") != 0);
    m_bKeepBoxOpen = (xSqlRes.getInt("FILTER_BOXOPEN") != 0);
    m_bKeepApOnlineStatus = (xSqlRes.getInt("FILTER_APONLINESTATUS") != 0);
    m_bKeepPassAllowed = (xSqlRes.getInt("FILTER_PASSALLOWED") != 0);
    m_xLprNumberDetected = (xSqlRes.getInt("FILTER_LPRNUMBERDETECTED") != 0);
    
    // Allocates its own pooled connection, separate from the one the caller used to fetch this
    // row.
    loadApSet();
  }  

  public MonitoringView(ResultSet xSqlRes) throws SQLException {
    load(xSqlRes);
  }

  /**
   * Gives an unsaved view: id -1, CLASSIC template, every flag on and no access point mask.
   */
  public MonitoringView() {    
  }
  
  public MonitoringView(int id) throws SQLException {
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM MONVIEW WHERE ID=" + id);
      // If no row has this id, next() returns false and load reads from a cursor that is
      // positioned on no row.
      xSqlRes.next();
      load(xSqlRes);
    } finally {
      // Releasing in finally returns the connection to the pool even when the query or load
      // throws.
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }    
  }

  //******************************************************************************************************************
  // Getter/setter
  
  public int getId() {
    return m_id;
  }

  public void setId(int iValue) {
    this.m_id = iValue;
  }

  public String getName() {
    return m_sName;
  }

  public void setName(String sValue) {
    this.m_sName = sValue;
  }

  public MonitoringTemplateType getTemplate() {
    return m_eTemplate;
  }

  public void setTemplate(MonitoringTemplateType eValue) {
    this.m_eTemplate = eValue;
  }

  public ApMask getApMask() {
    return m_xApMask;
  }

  public void setApMask(ApMask xValue) {
    this.m_xApMask = xValue;
  }

  
  public boolean getKeepPassDetected() {
    return m_bKeepPassDetected;
  }

  public void setKeepPassDetected(boolean bValue) {
    this.m_bKeepPassDetected = bValue;
  }

  public boolean getKeepPassDeny() {
    return m_bKeepPassDeny;
  }

  public void setKeepPassDeny(boolean bValue) {
    this.m_bKeepPassDeny = bValue;
  }

  public boolean getKeepPanelPassDetected() {
    return m_bKeepPanelPassDetected;
  }

  public void setKeepPanelPassDetected(boolean bValue) {
    this.m_bKeepPanelPassDetected = bValue;
  }

  public boolean getKeepBreakingPass() {
    return m_bKeepBreakingPass;
  }

  public void setKeepBreakingPass(boolean bValue) {
    this.m_bKeepBreakingPass = bValue;
  }

  public boolean getKeepTrace() {
    return m_bKeepTrace;
  }

  public void setKeepTrace(boolean bValue) {
    this.m_bKeepTrace = bValue;
  }

  public boolean getKeepFireUnlock() {
    return m_bKeepFireUnlock;
  }

  public void setKeepFireUnlock(boolean bValue) {
    this.m_bKeepFireUnlock = bValue;
  }

  public boolean getKeepLprNumberDetected() {
    return m_xLprNumberDetected;
  }

  public void setKeepLprNumberDetected(boolean bValue) {
    this.m_xLprNumberDetected = bValue;
  }

  public boolean getKeepBoxOpen() {
    return m_bKeepBoxOpen;
  }

  public void setKeepBoxOpen(boolean bValue) {
    this.m_bKeepBoxOpen = bValue;
  }

  public boolean getKeepApOnlineStatus() {
    return m_bKeepApOnlineStatus;
  }

  public void setKeepApOnlineStatus(boolean bValue) {
    this.m_bKeepApOnlineStatus = bValue;
  }

  public boolean getKeepPassAllowed() {
    return m_bKeepPassAllowed;
  }

  public void setKeepPassAllowed(boolean bValue) {
    this.m_bKeepPassAllowed = bValue;
  }
  
  // *************************************************************************************************************************
  // Cloning
  
  @Override
  public MonitoringView clone() { 
    MonitoringView r = null;
    try {
      r = (MonitoringView)super.clone();
      // super.clone copies fields shallowly, so the mask is replaced by ApMask.clone to keep the
      // copy from sharing the original's mask object; the other fields are primitives, a String
      // and an enum.
      if (r.m_xApMask != null) {
        r.m_xApMask = r.m_xApMask.clone();
      }    
    } catch (CloneNotSupportedException xE) {      
    }
    // Null is returned only if super.clone throws CloneNotSupportedException, which it does not do
    // for a class that implements Cloneable.
    return r;
  }
  

  //******************************************************************************************************************
  // Database support
  
  private void loadApSet() throws SQLException {
    // A fresh mask is created even when no rows match, so after load the mask is empty rather than
    // null.
    m_xApMask = new ApMask();
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      // m_id must already be set; load assigns it before calling here.
      ResultSet xSqlRes = xSqlConnection.query("SELECT AP FROM MONVIEWAP WHERE MONVIEW=" + m_id);
      while (xSqlRes.next()) {
        int iAp = xSqlRes.getInt("AP");
        m_xApMask.set(iAp);
      }
    } finally {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }  
  }
  
  private void saveApSet() throws SQLException {
    // Without an id there is no parent view row for access point rows to refer to.
    if (m_id == -1) return;
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      // The whole set is replaced: old rows are deleted and one row is inserted per set bit, so
      // access points cleared in the mask disappear from the table.
      xSqlConnection.update("DELETE FROM MONVIEWAP WHERE MONVIEW=" + m_id);
      if (m_xApMask != null) {
        // Scans access point numbers 0 through 65535 inclusive; with only points 3 and 7 set,
        // exactly two INSERTs run.
        for (int iAp = 0; iAp <= 65535; iAp++) {
          if (m_xApMask.get(iAp)) {
            xSqlConnection.update("INSERT INTO MONVIEWAP (MONVIEW,AP) VALUES (" + m_id + ",?)", iAp);
          }
        }
      }
      
    } finally {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }  
  }
  
  public void insertIntoDb() throws SQLException {
    // Only a view without an id is inserted, so a second call after a successful insert does
    // nothing and no duplicate row is made.
    if (m_id != -1) return;
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      // The name is passed as a bind parameter (bytes from Common.strToBytes), while the template
      // name and the flags, written as 1 or 0, go into the text directly; the value order must
      // match the column list.
      String sQuery = "INSERT INTO MONVIEW (NAME,MONTEMPLATE,"
          + "FILTER_PASSDETECTED,FILTER_PASSDENY,FILTER_PANELPASSDETECTED,FILTER_BREAKINGPASS,FILTER_TRACE,"
          + "FILTER_FIREUNLOCK,FILTER_BOXOPEN,FILTER_APONLINESTATUS,FILTER_PASSALLOWED,FILTER_LPRNUMBERDETECTED) VALUES (?,'" + m_eTemplate.name() + "',"
          + (m_bKeepPassDetected ? 1 : 0) + "," + (m_bKeepPassDeny ? 1 : 0) + "," + (m_bKeepPanelPassDetected ? 1 : 0) + "," 
          + (m_bKeepBreakingPass ? 1 : 0) + "," + (m_bKeepTrace ? 1 : 0) + ","
          + (m_bKeepFireUnlock ? 1 : 0) + "," + (m_bKeepBoxOpen ? 1 : 0) + "," + (m_bKeepApOnlineStatus ? 1 : 0) + "," 
          + (m_bKeepPassAllowed ? 1 : 0) + "," + (m_xLprNumberDetected ? 1 : 0)
          + ")";
      xSqlConnection.update(sQuery, new Object[]{Common.strToBytes(m_sName)});
      // Reads the generated MONVIEW key on the same connection; saveApSet needs this id.
      m_id = xSqlConnection.queryLastAutoId("MONVIEW");
    } finally {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }
    // Runs after the connection is released and allocates its own, so the view row and its access
    // point rows are written in separate steps.
    saveApSet();
  }

  public void updateDb() throws SQLException {
    // A view that was never inserted is not updated; insertIntoDb must come first.
    if (m_id == -1) return;
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      String sQuery = "UPDATE MONVIEW SET "
          + "NAME=?,"
          + "MONTEMPLATE='" + m_eTemplate.name() + "',"
          + "FILTER_PASSDETECTED=" + (m_bKeepPassDetected ? 1 : 0) + ","
          + "FILTER_PASSDENY=" + (m_bKeepPassDeny ? 1 : 0) + ","
          + "FILTER_PANELPASSDETECTED=" + (m_bKeepPanelPassDetected ? 1 : 0) + ","
          + "FILTER_BREAKINGPASS=" + (m_bKeepBreakingPass ? 1 : 0) + ","
          + "FILTER_TRACE=" + (m_bKeepTrace ? 1 : 0) + ","
          + "FILTER_FIREUNLOCK=" + (m_bKeepFireUnlock ? 1 : 0) + ","
          + "FILTER_BOXOPEN=" + (m_bKeepBoxOpen ? 1 : 0) + ","
          + "FILTER_APONLINESTATUS=" + (m_bKeepApOnlineStatus ? 1 : 0) + ","
          + "FILTER_PASSALLOWED=" + (m_bKeepPassAllowed ? 1 : 0) + ","
          + "FILTER_LPRNUMBERDETECTED=" + (m_xLprNumberDetected ? 1 : 0) + " "
          + "WHERE ID=" + m_id;
      xSqlConnection.update(sQuery, new Object[]{Common.strToBytes(m_sName)});
    } finally {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }
    saveApSet();
  }
  
  public void deleteFromDb() throws SQLException {
    if (m_id == -1) return;
    SqlConnection xSqlConnection = null;
    try {
      xSqlConnection = SqlPool.alloc();
      // Removes the view row, then the user links and access point rows that refer to it through
      // MONVIEW; m_id keeps its value afterwards.
      xSqlConnection.update("DELETE FROM MONVIEW WHERE ID=" + m_id);
      xSqlConnection.update("DELETE FROM MONVIEWUSER WHERE MONVIEW=" + m_id);
      xSqlConnection.update("DELETE FROM MONVIEWAP WHERE MONVIEW=" + m_id);
    } finally {
      SqlPool.release(xSqlConnection); xSqlConnection = null;
    }    
  }
  
  /**
   * Event types that a view cannot switch off are always kept: door hold begin/end, management
   * state changes and texts (a new LogFilter keeps every event type).
   */
  public void configureLogFilter(LogFilter xFilter) {    
    // Calls run in this order, so for a type name matched by two prefixes the later flag wins;
    // PASS_DENY_REASON_ switches a whole family of deny-reason types with one flag.
    keepEventTypes(xFilter, "PASS_DETECTED", m_bKeepPassDetected);
    keepEventTypes(xFilter, "PASS_DENY_REASON_", m_bKeepPassDeny);
    keepEventTypes(xFilter, "PANEL_PASS_DETECTED", m_bKeepPanelPassDetected);
    keepEventTypes(xFilter, "BREAKING_PASS", m_bKeepBreakingPass);
    keepEventTypes(xFilter, "TRACE_LOGS", m_bKeepTrace);
    keepEventTypes(xFilter, "FIRE_UNLOCK", m_bKeepFireUnlock);
    keepEventTypes(xFilter, "BOX_OPEN", m_bKeepBoxOpen);
    keepEventTypes(xFilter, "AP_ONLINE_STATUS", m_bKeepApOnlineStatus);
    keepEventTypes(xFilter, "PASS_ALLOWED", m_bKeepPassAllowed);
    keepEventTypes(xFilter, "LPR_NUMBER_DETECTED", m_xLprNumberDetected);
  }

  /**
   * Switches on or off, in the filter, every event type whose name starts with the given text.
   */
  private static void keepEventTypes(LogFilter xFilter, String sTypeNamePrefix, boolean bKeep) {
    // All event types are fetched from the repository on every call, so configureLogFilter
    // performs this lookup ten times.
    for (EventType xType : RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getAllEventsTypes()) {
      if (xType.name.startsWith(sTypeNamePrefix)) {
        xFilter.applyFilter(xType, bKeep);
      }
    }
  }
  
  public LogFilter createLogFilter() {
    // The result depends only on the ten flags, not on the id, name or access point mask.
    LogFilter xFilter = new LogFilter();
    configureLogFilter(xFilter);
    return xFilter;
  }
  
  //********************************************************************************************************************
  // Session support
  
  public void saveSession(String sSessionId) {
    // Stores template, mask and flags under fixed keys that loadSession reads back; id and name
    // are not stored. m_xApMask must be non-null here, since getString is called on it.
    Session.setParam(sSessionId, "template", m_eTemplate.name());
    Session.setParam(sSessionId, "apMask", m_xApMask.getString());
    Session.setParam(sSessionId, "filterPassDetected", m_bKeepPassDetected ? 1 : 0);
    Session.setParam(sSessionId, "filterPassDeny", m_bKeepPassDeny ? 1 : 0);
    Session.setParam(sSessionId, "filterPanelPassDetected", m_bKeepPanelPassDetected ? 1 : 0);
    Session.setParam(sSessionId, "filterBreakingPass", m_bKeepBreakingPass ? 1 : 0);
    Session.setParam(sSessionId, "filterTrace", m_bKeepTrace ? 1 : 0);
    Session.setParam(sSessionId, "filterFireUnlock", m_bKeepFireUnlock ? 1 : 0);
    Session.setParam(sSessionId, "filterBoxOpen", m_bKeepBoxOpen ? 1 : 0);
    Session.setParam(sSessionId, "filterApOnlineStatus", m_bKeepApOnlineStatus ? 1 : 0);
    Session.setParam(sSessionId, "filterPassAllowed", m_bKeepPassAllowed ? 1 : 0);
    Session.setParam(sSessionId, "filterLprNumberDetected", m_xLprNumberDetected ? 1 : 0);
  }
  
  public void loadSession(String sSessionId) {
    // A view restored from a session has no id and no name, so updateDb and deleteFromDb do
    // nothing on it until it is inserted.
    m_id = -1;
    m_sName = null;
    String sTemplate = Session.getParam(sSessionId, "template");
    // A missing template keeps the current value, while a name that matches no constant falls back
    // to CLASSIC.
    if (sTemplate != null) {
      try {
        m_eTemplate = MonitoringTemplateType.valueOf(sTemplate);
      } catch (Exception xE) {
        m_eTemplate = MonitoringTemplateType.CLASSIC;
      }
    }
    String sApMask = Session.getParam(sSessionId, "apMask");
    // The mask is always replaced, and stays empty when the session holds no mask.
    m_xApMask = new ApMask();
    if (sApMask != null) {
      m_xApMask.parseString(sApMask);
    }
    // Each flag is true only when the stored number is non-zero; how a missing key reads depends
    // on Session.getParamI.
    m_bKeepPassDetected = (Session.getParamI(sSessionId, "filterPassDetected") != 0);
    m_bKeepPassDeny = (Session.getParamI(sSessionId, "filterPassDeny") != 0);
    m_bKeepPanelPassDetected = (Session.getParamI(sSessionId, "filterPanelPassDetected") != 0);
    m_bKeepBreakingPass = (Session.getParamI(sSessionId, "filterBreakingPass") != 0);
    m_bKeepTrace = (Session.getParamI(sSessionId, "filterTrace") != 0);
    m_bKeepFireUnlock = (Session.getParamI(sSessionId, "filterFireUnlock") != 0);
    m_bKeepBoxOpen = (Session.getParamI(sSessionId, "filterBoxOpen") != 0);
    m_bKeepApOnlineStatus = (Session.getParamI(sSessionId, "filterApOnlineStatus") != 0);
    m_bKeepPassAllowed = (Session.getParamI(sSessionId, "filterPassAllowed") != 0);
    m_xLprNumberDetected = (Session.getParamI(sSessionId, "filterLprNumberDetected") != 0);
  }
    

}
