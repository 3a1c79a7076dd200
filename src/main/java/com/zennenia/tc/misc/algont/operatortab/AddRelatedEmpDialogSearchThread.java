/*
 * Runs person searches on a background worker so the caller never waits on the database. search
 * stores the newest text and wakes the worker, and run picks up that text whenever it differs from
 * the last one searched. doSearch then queries employees, application people and guest bindings
 * and replaces the rows of the attached table model. searchFor and stop are shared with callers
 * and guarded by this thread's own monitor. Results are dropped while no model has been set
 * through setApplTableModel.
 */
package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.sql.ResultSet;
import java.util.ArrayList;

public class AddRelatedEmpDialogSearchThread extends Thread {
    /**
     * Shorter texts clear the table instead of querying; for example "ab" (2 letters) yields an
     * empty list.
     */
    public final static int MIN_LETTERS = 3;

    /**
     * Caps each of the three queries separately, so one search can fill the table with up to 300
     * rows.
     */
    public final static int MAX_GUESTS_IN_TABLE = 100;

    private RelatedEmpDialogTableModel applTableDataModel;

    private String searchFor = "";

    /**
     * Set by requestStop and checked at the top of each pass of the run loop, so a search already
     * in progress still finishes first.
     */
    private boolean stop = false;

    /**
     * The worker starts at once, so the first pass may search the initial empty text before a
     * model is attached.
     */
    public AddRelatedEmpDialogSearchThread() {
    	super();
    	start();
    }
    
    public void setApplTableModel(RelatedEmpDialogTableModel x) {
    	applTableDataModel = x;
    }
    
    /**
     * Only the newest text counts: calls made during a running search overwrite each other, and
     * the loop takes whichever text is current when it next checks.
     */
    public void search(String s) {
    	synchronized (this) {
    		searchFor = s;
    		try {
    			notify();
    		} catch (IllegalMonitorStateException e) {
    			Common.logException(e);
    		}
    	}
    }
    
    public void requestStop() {
    	synchronized(this) {
    		stop = true;
    		try {
    			notify();
    		} catch (IllegalMonitorStateException e) {
    			Common.logException(e);
    		}
    	}
    }
    
    @Override
    public void run() {
    	// Last text actually searched; it stays null until the first search so that the first pass
    	// always runs.
    	String searchFor0 = null;
    	while (!stop) {
    		String doSearchFor = null;
    		synchronized (this) {
    			// A changed text is copied out under the lock, while an unchanged one makes the
    			// thread wait for a notify. After waking, the loop re-checks rather than assuming
    			// new text arrived.
    			if (searchFor0 == null || !searchFor0.equals(searchFor)) {
    				doSearchFor = searchFor;
    			} else {
    				try {
    					wait();
    				} catch (Exception e) {
    					Common.logException(e);
    				}
    			}
        	}
        	// The query runs outside the lock, so search and requestStop never block on the
        	// database.
        	if (doSearchFor != null) {
        		doSearch(doSearchFor);
        		searchFor0 = doSearchFor;
        	}
    	}
    }

    private void doSearch(String searchFor) {
    	if (searchFor.length() < MIN_LETTERS) {
    		if (applTableDataModel != null) {
    			applTableDataModel.setData(new ArrayList<>());
				applTableDataModel.fireTableDataChanged();
    		}
    		return ;
    	}
    	// escape backslashes and quotes for use inside SQL string literals
    	searchFor = searchFor.replace("\\", "\\\\").replaceAll("'", "''");
		ArrayList<RelatedEmpDialogTableModelItem> applData = new ArrayList<>();
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			StringBuilder query = new StringBuilder();
			
			// Employees whose name contains the text, with the department name looked up by
			// PARENT_ID; the loop breaks after 100 rows.
			query.append("SELECT ID, NAME, PARENT_ID, POS, DESCRIPTION FROM PERSONAL WHERE NAME LIKE '%");
			query.append(searchFor);
			query.append('%');
			query.append("' AND TYPE='EMP'");
			ResultSet result = xSqlConnection.query(query.toString());
			int added = 0;
			while (result.next()) {
				PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(result.getInt("PARENT_ID"));
				applData.add(
						new RelatedEmpDialogTableModelItem(
								result.getInt("ID"),
								result.getString("NAME"),
								MiscAlgontPassesTabPanel.EMP_TYPE.EMPLOYEE,
								null,
								empDepartment.name,
								result.getString("POS"),
								result.getString("DESCRIPTION")));
				added++;
				if (added >= MAX_GUESTS_IN_TABLE) {
					break;
				}
			}
			
			query.setLength(0);
			// Application people matching by name or document number; the outer GROUP BY collapses
			// repeats of the same person and document into one row.
			query.append("SELECT * FROM (SELECT ID, NAME, BIRTHDATE, DOCTYPE, DOCNAME, DOCNUMBER, COMMENT FROM GSTAPPL_PEOPLE WHERE (NAME LIKE '%");
			query.append(searchFor);
			query.append("%' OR DOCNUMBER LIKE '%");
			query.append(searchFor);
			query.append("%')");

			if (Globals.get().getInt("GUEST_ONLYSIGNEDAPPL") != 0) {
				// Appended before the closing parenthesis of the subquery, so it narrows the inner
				// WHERE.
				query.append(" AND SIGNED=1");
			}
			query.append(") AS A GROUP BY NAME, DOCNUMBER, DOCTYPE, DOCNAME LIMIT ");
			query.append(MAX_GUESTS_IN_TABLE);

			result = xSqlConnection.query(query.toString());

			while (result.next()) {
				String docValue = result.getString("DOCNUMBER");
				// An empty document number falls back to the document name.
				if (docValue.isEmpty()) {
					docValue = result.getString("DOCNAME");
				}
				applData.add(
						new RelatedEmpDialogTableModelItem(
								result.getInt("ID"),
								result.getString("NAME"),
								MiscAlgontPassesTabPanel.EMP_TYPE.APPLICATION,
								result.getDate("BIRTHDATE"),
								result.getString("DOCTYPE"),
								docValue,
								result.getString("COMMENT")));
			}
			
			query.setLength(0);
			// Normal guest bindings matching by name or by series and number joined with a space,
			// so "AB 123" matches series AB, number 123; rows are ordered by DATEFIN descending
			// before grouping.
			query.append("SELECT * FROM (SELECT DATEFIN, ID, NAME, BIRTHDATE, DOCTYPE, DOCNAME, SERIES, NUMBER, COMMENT FROM GUESTBINDINGS WHERE TYPE='NORMAL' AND (NAME LIKE '%");
			query.append(searchFor);
			query.append("%' OR CONCAT(SERIES, ' ', NUMBER) LIKE '%");
			query.append(searchFor);
			query.append("%') ORDER BY DATEFIN DESC) AS A GROUP BY NAME, SERIES, NUMBER, DOCTYPE, DOCNAME LIMIT ");
			query.append(MAX_GUESTS_IN_TABLE);

			result = xSqlConnection.query(query.toString());

			while (result.next()) {
				String series = result.getString("SERIES");
				String number = result.getString("NUMBER");
				// Null parts count as empty and no space is added: series "AB" with number "123"
				// shows as "AB123".
				String docValue = (series == null ? "" : series) + (number == null ? "" : number);
				if (docValue.isEmpty()) {
					docValue = result.getString("DOCNAME");
				}
				RelatedEmpDialogTableModelItem redtmi = new RelatedEmpDialogTableModelItem(
						result.getInt("ID"),
						result.getString("NAME"),
						MiscAlgontPassesTabPanel.EMP_TYPE.GUEST,
						result.getDate("BIRTHDATE"),
						result.getString("DOCTYPE"),
						docValue,
						result.getString("COMMENT"));
				applData.add(redtmi);
			}
		} catch (Exception e) {
			Common.logException(e);
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// The whole row list is replaced, and the change is fired from this worker thread.
		if (applTableDataModel != null) {
			applTableDataModel.setData(applData);
			applTableDataModel.fireTableDataChanged();
		}
    }
}
