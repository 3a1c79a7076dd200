/*
 * Creates open parking-pass rows for employees who appear to be inside the parking area.
 * progressProcess first collects the employees under a named special department and drops those
 * that already have an open pass. It then replays ten months of access-point log events through a
 * LogFilter, whose listener records each employee's last entry and exit dates on the shared
 * EmpHolder. Finally it inserts a pass for each employee whose last entry is later than their last
 * exit. The log parse moves the progress bar from 0 to 50 and the insert loop moves it from 50 to
 * 100.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.server.ApMask;

import java.awt.BorderLayout;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ParkingDbMigrationDialog extends ProgressDialog
{

	/**
	 * Set of employees keyed by ID, because Emp equality and hash use only the ID; getById finds
	 * an employee by a linear scan.
	 */
	private class EmpHolder
	{
		private Set<Emp> emps;

		public EmpHolder()
		{
			emps = new HashSet<>();
		}

		public Emp getById(int id)
		{
			for(Emp emp : emps)
			{
				if(emp.getId() == id) return emp;
			}
			return null;
		}

		public void add(Emp emp)
		{
			emps.add(emp);
		}

		public void remove(Emp emp)
		{
			emps.remove(emp);
		}

		public void clear()
		{
			emps.clear();
		}

		public Set<Integer> getIds()
		{
			Set<Integer> ids = new HashSet<>();
			for(Emp e : emps)
			{
				ids.add(e.getId());
			}
			return ids;
		}

		public Set<Emp> getEmps()
		{
			return emps;
		}

		/**
		 * Joins names with ", " in iteration order, so names A and B give "A, B"; an empty set
		 * gives an empty string.
		 */
		public String getEmpNames()
		{
			StringBuffer sb = new StringBuffer();
			Iterator<Emp> it = emps.iterator();
            while (it.hasNext()) {
                Emp emp = it.next();
                sb.append(emp.getName());
                if (it.hasNext()) sb.append(", ");
            }
            return sb.toString();
		}
	}

	/**
	 * Employee row plus the latest entry and exit times seen in the log; both stay null until an
	 * event sets them.
	 */
	private class Emp
	{
		private int id;
		private String name;

		private Date lastEntryDate;
		private Date lastExitDate;

		public Emp(ResultSet data) throws SQLException
		{
			id = data.getInt("ID");
			name = Common.bytesToStr(data.getBytes("NAME"));
			lastEntryDate = null;
			lastExitDate = null;
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public Date getLastEntryDate() {
			return lastEntryDate;
		}

		public void setLastEntryDate(Date lastEntryDate) {
			this.lastEntryDate = lastEntryDate;
		}

		public Date getLastExitDate() {
			return lastExitDate;
		}

		public void setLastExitDate(Date lastExitDate) {
			this.lastExitDate = lastExitDate;
		}

		@Override
		public int hashCode()
		{
			return id;
		}

		@Override
		public boolean equals(Object o)
		{
			if(o==null) return false;
			if(!(o instanceof Emp)) return false;
			Emp emp = (Emp)o;
			return id == emp.id;
		}
	}

	private EmpHolder holder;

	/**
	 * Private, so instances are built only through execute. The dialog cannot be cancelled while
	 * it runs, and it stays open after completion so the log can be read.
	 */
	private ParkingDbMigrationDialog()
	{
		super(MainWindow.get(), Common.getStr("Misc.ParkingDbMigrationDialog.Title"));
		holder = new EmpHolder();
		setLayout(new BorderLayout());
		setSize(600, 200);
		setResizable(false);
		setCancelable(false, Common.getStr("Misc.ParkingDbMigrationDialog.CannotCancelMsg"));
		setTextFieldVisible(true);
		setCloseAfterCompletion(false);
	}

	public static void execute()
	{
		(new ParkingDbMigrationDialog()).start();
	}

	@Override
	protected void progressProcess()
	{
		holder.clear();

		SqlConnection connection = SqlPool.alloc();
		try {
			// Takes the highest ID among available departments with the configured name; if no row
			// matches, specDepId stays 0.
			ResultSet r = connection.query("SELECT ID FROM PERSONAL WHERE TYPE='DEP' AND NAME=? AND STATUS='AVAILABLE' ORDER BY ID DESC LIMIT 1", Common.getStr("Misc.TariffPayTab.SpecDep"));
			int specDepId = 0;
			if(r.next()) {
				specDepId = r.getInt("ID");
			}
			// An error is reported here and the method stops, so no walk starts from ID
			// 0.
			if(specDepId==0) {
				error(Common.getStr("Misc.ParkingDbMigrationDialog.Error.NoSpecDep", Common.getStr("Misc.TariffPayTab.SpecDep")));
				return;
			}
			log(Common.getStr("Misc.ParkingDbMigrationDialog.SpecDepId", Common.getStr("Misc.TariffPayTab.SpecDep"), specDepId));
			// Walk the department tree level by level, collecting its employees
			Set<Integer> deps = new HashSet<>();
			deps.add(specDepId);
			// Each pass queries the children of the current level, and the departments found form
			// the next level, so the loop ends at a level with no subdepartments.
			while(deps.isEmpty()==false) {
				Set<Integer> depsToAdd = new HashSet<>();
				String depsList = deps.toString();
				// Set.toString gives text such as "[3, 7]"; stripping the brackets leaves "3, 7"
				// for the IN list.
				depsList = depsList.substring(1, depsList.length()-1);
				r = connection.query("SELECT ID,NAME,TYPE FROM PERSONAL WHERE PARENT_ID IN ("+depsList+") AND STATUS='AVAILABLE'");
				while(r.next()) {
					String type = Common.bytesToStr(r.getBytes("TYPE"));
					if("DEP".equals(type)) {
						depsToAdd.add(r.getInt("ID"));
					} else if("EMP".equals(type)) {
						holder.add(new Emp(r));
					}
				}
				deps.clear();
				deps.addAll(depsToAdd);
			}
			// Employees already having an open parking pass are skipped
			r = connection.query("SELECT EMP_ID FROM PARKING_PASSES WHERE ENTRY_TIME IS NOT NULL AND EXIT_TIME IS NULL GROUP BY EMP_ID");
			while(r.next()) {
				int id = r.getInt("EMP_ID");
				Emp emp = holder.getById(id);
				// Open passes of employees outside the collected tree are not relevant here.
				if(emp==null) continue;
				log(Common.getStr("Misc.ParkingDbMigrationDialog.IgnoreEmp", emp.getName()));
				holder.remove(emp);
			}
		} catch(SQLException ex) {
			Common.logException(ex);
			error(Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			SqlPool.release(connection);
			connection = null;
		}
		StringBuffer sb = new StringBuffer();
	    sb.append("[");
	    sb.append(holder.getEmpNames());
	    sb.append("]");
		log(Common.getStr("Misc.ParkingDbMigrationDialog.Emps", sb.toString()));

		ApMask aps = new ApMask();
		String apList = Configuration.get().getValue("Misc_StayPayTabPerimApList");
		// When no list is configured, every access point is scanned.
		if(apList==null) {
			aps.setAll();
		} else {
			aps.parseString(apList);
		}
		log(Common.getStr("Misc.ParkingDbMigrationDialog.Aps", aps.getString()));

		Calendar begin = Common.createCalendar();
		// The scan window runs from ten months ago to now, and both ends are truncated to the day.
		begin.add(Calendar.MONTH, -10);
		Calendar end = Common.createCalendar();
		log(Common.getStr("Misc.ParkingDbMigrationDialog.Period", Common.formatDate(Common.truncDate(begin.getTime())), Common.formatDate(Common.truncDate(end.getTime()))));

		LogFilter filter = new LogFilter();
		filter.setApIdSet(aps);
		filter.setEmpIdSet(holder.getIds());
		filter.setDateBegin(Common.truncDate(begin.getTime()));
		filter.setDateEnd(Common.truncDate(end.getTime()));
		filter.loadFilter("PARKING_DB_MIGRATION");
		filter.setLogEventDispatcher(new LogEventAdapter() {
			@Override
			public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey)
			{
				// Other directions are ignored. For IN or OUT the event overwrites the previous
				// date, so the last one dispatched wins.
				if(eDirection != LogEventDispatcher.Direction2.IN && eDirection != LogEventDispatcher.Direction2.OUT) return;
				Emp emp = holder.getById(iEmp);
				if(emp==null) return;
				if(eDirection == LogEventDispatcher.Direction2.IN) {
					emp.setLastEntryDate(xDate);
				} else {
					emp.setLastExitDate(xDate);
				}
			}
		});
		DbLogParser parser = new DbLogParser();
		// The parser advances the progress bar over the first half, from 0 to 50.
		parser.setProgressDialog(this, 0.0, 50.0);
		parser.setDateRange(Common.truncDate(begin.getTime()), Common.truncDate(end.getTime()));
		parser.setFetchEmpId0(false);
		parser.setEventDispatcher2(filter);
		try {
			parser.parse();
		} catch (Exception ex) {
			Common.logException(ex);
			error(ex.getMessage());
			return;
		}

		connection = SqlPool.alloc();
		try {
			Set<Emp> emps = holder.getEmps();
			int total = emps.size();
			int processed = 0;
			for(Emp emp : emps)
			{
				// Last recorded entry without a later exit means the employee is still inside
				if(emp.getLastEntryDate() != null && (emp.getLastExitDate() == null || emp.getLastEntryDate().compareTo(emp.getLastExitDate())>0)) {
					log(Common.getStr("Misc.ParkingDbMigrationDialog.Migration", emp.getName(), Common.formatDatetime(emp.getLastEntryDate())));
					// Only EMP_ID and ENTRY_TIME are set and EXIT_TIME is left null, which the
					// earlier query treats as an open pass.
					connection.update("INSERT INTO PARKING_PASSES (EMP_ID,ENTRY_TIME) VALUES ("+emp.getId()+",?)", emp.getLastEntryDate());
				}
				processed++;
				// Uses integer arithmetic: with 4 employees, after the first one 50*1/4 is 12,
				// giving 62. The loop body does not run on an empty set, so total is never 0 here.
				setProgressValue(50+(50*processed/total));
			}
		} catch(SQLException ex) {
			Common.logException(ex);
			error(Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			SqlPool.release(connection);
			connection = null;
		}

		log(Common.getStr("Misc.ParkingDbMigrationDialog.Success"));
		setProgressValue(100.0);
		// Enabling cancel lets the user close the dialog, which does not close itself.
		setCancelable(true, "");
	}

	/**
	 * Logs the message as an error and makes the dialog closable; callers return right after
	 * calling it.
	 */
	private void error(String error)
	{
		try {
			addErrorLogLine(new String(error.getBytes("UTF-8"), "UTF-8"));
		} catch(UnsupportedEncodingException ex) {
			addErrorLogLine(error);
		}
		setCancelable(true, "");
	}

	private void log(String line)
	{
		try {
			addLogLine(new String(line.getBytes("UTF-8"), "UTF-8"));
		} catch(UnsupportedEncodingException ex) {
			addLogLine(line);
		}
	}
}
