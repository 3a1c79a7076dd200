/*
 * Writes a timesheet document into a COM automation application through a fixed call order guarded
 * by the state field. A factory connects and obtains the manager objects (INITIALIZED).
 * beginReport creates the document and caches the selectable employees (BETWEEN_ROWS). beginEmp,
 * setHours, setHoursType and endEmp then fill one row per employee (IN_ROW and back), and
 * endReport writes the document and exits the application (FINALIZED). Property and object names
 * come from Common.getStr keys rather than being fixed in code.
 */
package com.zennenia.tc.reports.onec;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.Onec8ParamsEditPanel.OnecComponentType;
import com.zennenia.tc.reports.fw.HoursType;
import com.zennenia.tc.reports.fw.ReportingException;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

public class Onec81 implements Onec
{
  private ActiveXComponent application;
  private Dispatch empDirectory;
  private Dispatch t13docManager;
  private Dispatch enumManager;
  private Dispatch wtUsageDirectory;
  /**
   * Maps an hours-type code to the directory reference found for it, for the life of the instance;
   * a lookup that came back unfilled is cached too and is not retried.
   */
  private HashMap<String, Variant> wtUsageCodesCache = new HashMap<>();
  private Dispatch document;
  private Dispatch wtRow;
  /**
   * Cleared per document; the first employee matched by beginEmp supplies the document's
   * organization.
   */
  private boolean isDocOrganizationSet;
	
  /**
   * Pairs an employee reference with its Code value, captured once in beginReport so beginEmp can
   * match without re-querying the directory.
   */
  class Emp1C
  {
    public Variant m_xEmp;
    public Variant m_xTabNum;
    public Emp1C(Variant xEmp, Variant xTabNum)
    {
      m_xEmp = xEmp;
      m_xTabNum = xTabNum;
    }
  }
	
  private Vector<Emp1C> m_xEmps1C;

  private enum State
  {
    NOT_INITIALIZED,
    INITIALIZED,
    BETWEEN_ROWS,
    IN_ROW,
    FINALIZED
  }
	
  private State state = State.NOT_INITIALIZED;
	
  /**
   * Allowed only in INITIALIZED, which nothing re-enters, so a connected instance produces at most
   * one document.
   */
  public void beginReport(Date date1, Date date2) throws ReportingException
  {
    if(state != State.INITIALIZED)
      throw new ReportingException("Wrong instance state");

    try {
      document = DispatchEx.call(t13docManager, "CreateDocument").toDispatch();
      isDocOrganizationSet = false;
      // The period is the month containing date1, anchored on its first day with the hour, minute
      // and millisecond cleared; the document date is the current time.
      GregorianCalendar xPeriod = Common.createCalendar();
      xPeriod.setTime(date1);
      xPeriod.set(GregorianCalendar.DAY_OF_MONTH, 1);
      xPeriod.set(GregorianCalendar.HOUR_OF_DAY, 0);
      xPeriod.set(GregorianCalendar.MINUTE, 0);
      xPeriod.set(GregorianCalendar.MILLISECOND, 0);
      DispatchEx.put(document, Common.getStr("external.1c.81.doc.period"), xPeriod.getTime());
      DispatchEx.put(document, Common.getStr("external.1c.81.doc.date"), new Date());

      // Failures setting these two dates are ignored, and the report goes on without them.
      try {
        DispatchEx.put(document, Common.getStr("external.1c.81.doc.date1"), date1);
        DispatchEx.put(document, Common.getStr("external.1c.81.doc.date2"), date2);
      }
      catch(Exception e) {
      }

      // The data way and the period way are set from enumeration values looked up by configured
      // names.
      Dispatch wtWays = DispatchEx.get(enumManager, Common.getStr("external.1c.81.wtWaysEnum")).toDispatch();
      Variant wtWayByDays = DispatchEx.get(wtWays, Common.getStr("external.1c.81.wtWaysEnum.byDays"));
      DispatchEx.put(document, Common.getStr("external.1c.81.doc.dataWay"), wtWayByDays);
      Dispatch calcPeriods = DispatchEx.get(enumManager, Common.getStr("external.1c.81.periodWaysEnum")).toDispatch();
      Variant calcPeriod = DispatchEx.get(calcPeriods, Common.getStr("external.1c.81.periodWaysEnum.custom"));
      DispatchEx.put(document, Common.getStr("external.1c.81.doc.periodWay"), calcPeriod);

      m_xEmps1C = new Vector<Emp1C>();
      Variant empsSet = null;
      // Iterates the employee selection with Next/Ref; empty references, and employees whose Code
      // or configured date property is null, are never cached.
      empsSet = DispatchEx.call(empDirectory, "Select");

      while(DispatchEx.call(empsSet.toDispatch(), "Next").getBoolean()) {
        Variant emp = DispatchEx.call(empsSet.toDispatch(), "Ref");

        if(emp != null && !DispatchEx.call(emp.toDispatch(), "IsEmpty").getBoolean()) {
          Variant tabNumber = DispatchEx.call(emp.toDispatch(), "Code");
          Variant expDate = DispatchEx.call(emp.toDispatch(), Common.getStr("external.1c.81.emp.expTime"));

          if(tabNumber != null && expDate != null) {
            // An employee is kept only when ValueIsFilled reports that date property as unfilled.
            boolean isFired = DispatchEx.call(application, "ValueIsFilled", expDate).getBoolean();

            if(!isFired)
              m_xEmps1C.add(new Emp1C(emp, tabNumber));
          }
        }
      }
    }
    catch(Exception e) {
      // On any failure the state stays INITIALIZED, so beginReport may be called again.
      throw new ReportingException("Error creating document: " + e);
    }

    state = State.BETWEEN_ROWS;
  }
	
  /**
   * Matches first by trimmed tab number, then by exact, case-sensitive full name against the
   * linked record's description; the first match in cache order wins.
   */
  public void beginEmp(String tabNum, String fio) throws ReportingException, EmpNotFoundReportingException
  {
    if(state != State.BETWEEN_ROWS)
      throw new ReportingException("Wrong instance state");

    Variant curEmp = null;

    try {
      boolean empFound = false;

      for(Emp1C emp1C : m_xEmps1C) {
        if(tabNum != null && emp1C.m_xTabNum != null && 
                emp1C.m_xTabNum.getString() != null && tabNum.trim().equals(emp1C.m_xTabNum.getString().trim()))
        {
          curEmp = emp1C.m_xEmp;
          empFound = true;
          break;
        }
      }
			
      // The name scan runs only when no tab number matched; a COM failure on one employee is
      // logged and the scan continues with the next.
      if(!empFound) {
        for(Emp1C emp1C : m_xEmps1C) {
          Variant fizFace = null;

          try {
            fizFace = DispatchEx.get(emp1C.m_xEmp.toDispatch(), Common.getStr("external.1c.81.FizFace"));

            // A variant whose text is "null" is treated as absent before IsEmpty is asked.
            if(fizFace != null && fizFace.toString() != null && !fizFace.toString().equals("null")) {
              boolean isEmpty = DispatchEx.call(fizFace.toDispatch(), "IsEmpty").getBoolean();

              if(!isEmpty) {
                Variant desc = DispatchEx.get(fizFace.toDispatch(), Common.getStr("external.1c.81.Desc"));
                boolean isFullDescFilled = (desc != null && DispatchEx.call(application, "ValueIsFilled", desc).getBoolean());

                if(isFullDescFilled && fio.equals(desc.getString())) {
                  curEmp = emp1C.m_xEmp;
                  break;
                }
              }
            }
          }
          catch(ComFailException xCFE) {
            Common.logException("ComFailException catched: ", xCFE);
          }
        }

        // A name match counts only if the reference itself is not empty.
        if(curEmp != null && !DispatchEx.call(curEmp.toDispatch(), "IsEmpty").getBoolean()) {
          empFound = true;
        }
      }

      if(!empFound)
        throw new EmpNotFoundReportingException("Failed to find emp");

      // The organization is set once per document, so later employees from another organization
      // leave it unchanged.
      if(!isDocOrganizationSet) {
        Variant curEmpOrg = DispatchEx.get(curEmp.toDispatch(), Common.getStr("external.1c.81.emp.org"));
        DispatchEx.put(document, Common.getStr("external.1c.81.doc.org"), curEmpOrg);
        isDocOrganizationSet = true;
      }

      Dispatch wtRowMng = DispatchEx.get(document, Common.getStr("external.1c.81.doc.line")).toDispatch();
      // Each call adds a new row, kept in wtRow for the day setters until endEmp.
      wtRow = DispatchEx.call(wtRowMng, "Add").toDispatch();
      DispatchEx.put(wtRow, Common.getStr("external.1c.81.doc.line.emp"), curEmp);
    }
    catch(EmpNotFoundReportingException e) {
      // Rethrown unwrapped so callers can tell a missing employee from other failures; the state
      // stays BETWEEN_ROWS, so the next employee can still be processed.
      throw e;
    }
    catch(Exception e) {
      throw new ReportingException("Error creating document: " + e);
    }

    state = State.IN_ROW;
  }
	
  public void setHours(int day, double hours) throws ReportingException
  {
    if(state != State.IN_ROW)
      throw new ReportingException("Wrong instance state");

    try {
      // The property name is the configured prefix followed by the day number, e.g. day 5 gives
      // prefix plus "5".
      DispatchEx.put(wtRow, Common.getStr("external.1c.81.doc.line.hrsCountPrefix") + day, new Variant(hours));
    }
    catch(Exception e) {
      throw new ReportingException("Error setting hours: " + e);
    }
  }

  public void setHoursType(int day, Vector<String> codes) throws ReportingException
  {
    if(state != State.IN_ROW)
      throw new ReportingException("Wrong instance state");

    if(codes == null || codes.size() < 1)
      return;

    try {
      int count = codes.size();
      // Codes beyond the fourth are ignored.
      if(count > 4) count = 4;
      for(int i = 0;i < count;i++)
      {
        String code = codes.get(i);
        Variant value = wtUsageCodesCache.get(code);
        if(value == null){
          // A code is first looked up by letter code; if that finds nothing and the code equals
          // the configured YA code, the lookup is repeated by the configured digital code.
          value = DispatchEx.call(wtUsageDirectory, "FindByAttribute",
                       Common.getStr("external.1c.81.wtClassMng.LetterCode"), code);
          if(!DispatchEx.call(application, "ValueIsFilled", value).getBoolean()) {
            System.out.println( "value is not filled" );
            if(code != null && code.equals( Common.getStr( "report.t13.HoursType.Onec." + HoursType.YA.name() ) ))
              value = DispatchEx.call(wtUsageDirectory, "FindByAttribute",
                       Common.getStr("external.1c.81.wtClassMng.DigitalCode"), Common.getStr( "report.t13.HoursType.Onec.YAbyDigits" ));
          }
          wtUsageCodesCache.put(code, value);
        }

        // The slot number is part of the configuration key and the day is appended to the
        // looked-up name: for i=0 and day 5, key "...hrsTypePrefix1" is read and "5" is added.
        DispatchEx.put(wtRow, Common.getStr("external.1c.81.doc.line.hrsTypePrefix" + (i + 1)) + day, value);
      }
    }
    catch(Exception e) {
      throw new ReportingException("Error setting hours type: " + e);
    }
  }

  /**
   * Totals are not written; both setters do nothing and accept any state.
   */
  public void setTotalHours(double hours) throws ReportingException
  {
  }

  public void setTotalDays(int days) throws ReportingException
  {
  }

  public void endEmp() throws ReportingException
  {
    if(state != State.IN_ROW)
      throw new ReportingException("Wrong instance state");

    // Dropping the row reference means later day setters cannot touch the finished row.
    wtRow = null;

    state = State.BETWEEN_ROWS;
  }

  public void endReport() throws ReportingException
  {
    // An open row must be closed with endEmp first.
    if(state != State.BETWEEN_ROWS)
      throw new ReportingException("Wrong instance state");

    if(document == null)
      throw new ReportingException("document is not available");

    try {
      // If Write fails, document and state are left unchanged, so endReport may be retried.
      DispatchEx.call(document, "Write");
    } catch(Exception e) {
      throw new ReportingException("Error creating document: " + e);
    }

    document = null;

    try{
      // The exit call runs only after a successful write; if it fails, the document is already
      // saved but the state does not reach FINALIZED.
      DispatchEx.call(application, Common.getStr("external.1c.81.exitFunc"), false);
    }
    catch(Exception e) {
      throw new ReportingException("Error closing 1c: " + e);
    }

    state = State.FINALIZED;
  }

  /**
   * No state check, so messages can be sent at any stage after connecting.
   */
  public void message(String text) throws ReportingException
  {
    try {
      DispatchEx.call(application, "Message", text);
    } catch(Exception e) {
      throw new ReportingException("Message() failed");
    }
  }
	
  /**
   * Tries the three ProgIDs in the order shown and keeps the first that constructs, ignoring
   * construction errors; it returns null rather than throwing when none constructs or when the
   * global connection string is missing.
   */
  public static Onec81 createInstance() throws ReportingException
  {
    ComThread.InitMTA();
    ActiveXComponent app = null;

    try {
      if(app == null) app = new ActiveXComponent("V83.Application");
    }
    catch(Exception e) {
    }

    try {
      if(app == null) app = new ActiveXComponent("V82.Application");
    }
    catch(Exception e) {
    }

    try {
      if(app == null) app = new ActiveXComponent("V81.Application");
    }
    catch(Exception e) {
    }

    if(app == null)
      return null;

    String connectionStr = Globals.get().getString("ONECV81_CONNECTION_STRING");

    if(connectionStr == null)
      return null;

    return connect(app, connectionStr);
  }

  /**
   * The form OnecFactory uses for a configured server: the platform picks the ProgID and the
   * connection string comes from the server entry. Only the APPLICATION component fits this class.
   */
  public static Onec81 createInstance(OnecPlatform platformVer, String connectionStr, OnecComponentType eOnecComponentType) throws ReportingException
  {
    // These checks run before InitMTA, so a rejected request does no COM setup.
    if(connectionStr == null || !OnecComponentType.APPLICATION.equals(eOnecComponentType))
      return null;

    ComThread.InitMTA();
    ActiveXComponent app = OnecTools.createInstance(platformVer);

    if(app == null)
      return null;

    return connect(app, connectionStr);
  }

  /**
   * Connect must return true, otherwise a ReportingException is raised.
   */
  private static Onec81 connect(ActiveXComponent app, String connectionStr) throws ReportingException
  {
    try {
      if(!DispatchEx.call(app, "Connect", connectionStr).getBoolean())
        throw new ReportingException("Connect failed");
    }
    catch(Exception e) {
      throw new ReportingException("Connect failed: " + e);
    }

    Dispatch empDirectory, t13docManager, wtUsageDirectory, enumManager;

    try {
      // All four manager objects must be created before an instance exists, so a returned instance
      // is never partly populated.
      empDirectory = DispatchEx.call(app, "NewObject", Common.getStr("external.1c.81.empMng")).toDispatch();
      t13docManager = DispatchEx.call(app, "NewObject", Common.getStr("external.1c.81.t13docMng")).toDispatch();
      wtUsageDirectory = DispatchEx.call(app, "NewObject", Common.getStr("external.1c.81.wtClassMng")).toDispatch();
      enumManager = DispatchEx.call(app, "NewObject", Common.getStr("external.1c.81.enumMng")).toDispatch();
    }
    catch(Exception e) {
      throw new ReportingException("Error reading 1C configuration: " + e);
    }

    Onec81 instance = new Onec81();
    instance.application = app;
    instance.empDirectory = empDirectory;
    instance.t13docManager = t13docManager;
    instance.enumManager = enumManager;
    instance.wtUsageDirectory = wtUsageDirectory;
    // The only place INITIALIZED is set, which is why beginReport needs an instance from a
    // factory.
    instance.state = State.INITIALIZED;
    return instance;
  }
}
