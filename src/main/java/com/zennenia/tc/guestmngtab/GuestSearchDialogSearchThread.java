/*
 * Runs guest searches on a background thread so that database queries never block the caller.
 * search() stores the latest text and wakes the thread. run() loops, comparing the requested text
 * with the last text it searched, and waits while they are equal. doSearch() queries approved
 * applications that are valid now, then issued card bindings, and pushes both lists into whichever
 * table models have been set. The constructor starts the thread at once, so the models and
 * post-filter flags are set while it is already running, and doSearch reads them afresh on each
 * search.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.guestappltab.GuestApplPerson;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Vector;

public class GuestSearchDialogSearchThread extends Thread
{
	/**
	 * Trimmed text shorter than this clears both tables instead of querying.
	 */
	public static final int MIN_LETTERS = 3;
	/**
	 * Caps the application query and the MSSQL binding query; the MySQL/Postgres binding grouping
	 * uses its own literal limit of 100.
	 */
	public static final int MAX_GUESTS_IN_TABLE = 100;
	private GuestApplSelDataModel applTableDataModel;
	private GuestCardIssueTableModel bindTableDataModel;
	/**
	 * Shared between the caller and the worker under this object's monitor. The initial empty
	 * string makes the first loop pass run doSearch(""), which only clears the tables.
	 */
	private String searchFor = "";
	private boolean stop = false;
	/**
	 * When set, card bindings are limited to the application ids returned by the application query
	 * of the same search.
	 */
	private boolean postFilterGbByAppl = false;
	private boolean postFilterByApplFullyAgreed = false;
	private GuestApplPerson.PersonType personType = GuestApplPerson.PersonType.NORMAL;


	public GuestSearchDialogSearchThread(GuestApplPerson.PersonType ePersonType)
	{
		this.personType = ePersonType;
		start();
	}

	public void setPostFilterGbByAppl(boolean b)
	{
		this.postFilterGbByAppl = b;
	}

	public void setPostFilterByApplFullyAgreed(boolean b)
	{
		this.postFilterByApplFullyAgreed = b;
	}

	public void setApplTableModel(GuestApplSelDataModel x)
	{
		this.applTableDataModel = x;
	}
	public void setBindTableModel(GuestCardIssueTableModel x)
	{
		this.bindTableDataModel = x;
	}

	/**
	 * Holding the monitor, notify is legal here, so the catch only logs. If several calls arrive
	 * during one running search, only the last text survives, and the intermediate texts are never
	 * searched.
	 */
	public void search(String s)
	{
		synchronized (this) {
			this.searchFor = s;
			try {
				notify();
			} catch (IllegalMonitorStateException e) {
				Common.logException(e);
				System.out.println(e.toString());
			}
		}
	}

	/**
	 * Wakes a waiting worker so that the loop sees the flag and exits after the current pass.
	 */
	public void requestStop()
	{
		synchronized (this) {
			this.stop = true;
			try {
				notify();
			} catch (IllegalMonitorStateException e) {
				Common.logException(e);
				System.out.println(e.toString());
			}
		}
	}

	public void run()
	{
		String searchFor0 = null;

		while (!this.stop) {
			String doSearchFor = null;
			synchronized (this) {
				// For example, after searching "abc" with no new request, searchFor0 equals "abc"
				// and the thread waits. A later search("abcd") wakes it, and the next pass picks
				// up "abcd". A wake-up leaves doSearchFor null, so the loop rechecks stop first.
				if (searchFor0 != null && searchFor0.equals(this.searchFor)) {
					//waiting for next search request
					try {
						this.wait();
					} catch (Exception e) {
						Common.logException(e);
						System.out.println(e.toString());
					}
				} else {
					doSearchFor = this.searchFor;
				}
			}
			if (doSearchFor != null) {
				// Runs outside the monitor, so search() and requestStop() are not blocked while
				// the database is queried.
				doSearch(doSearchFor);
				searchFor0 = doSearchFor;
			}
		}
	}

	private void doSearch(String searchFor)
	{
		searchFor = searchFor.trim();
		// The literal "(?)" counts as no search. For example, "  ab " trims to "ab", whose length
		// 2 is below 3, so both tables are emptied.
		if (searchFor.length() < MIN_LETTERS || searchFor.equals("(?)")) {
			if (this.applTableDataModel != null)
				this.applTableDataModel.setData(new Vector<GuestApplData>());
			if (this.bindTableDataModel != null)
				this.bindTableDataModel.setData(new Vector<GuestData>());
			return;
		}
		SqlConnection.DbmsType dbType = SqlConnectionFactory.getDbmsType();
		// Prefixes wildcards with '@', matching the ESCAPE '@' clauses below. For example, "a_b"
		// becomes "a@_b", so the underscore matches only itself. MSSQL uses equality tests, so it
		// skips this step.
		if (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL
				|| dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL
				|| dbType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
			//to find _ as is
			searchFor = searchFor.replaceAll("_", "@_");
			//to find % as is
			searchFor = searchFor.replaceAll("%", "@%");
		}

		Vector<GuestApplData> applData = new Vector<GuestApplData>();
		Vector<GuestData> bindData = new Vector<GuestData>();
		SqlConnection xSqlConnection = null;
		try {
			// The pooled connection is returned in finally on every path, including the early
			// throws below.
			xSqlConnection = SqlPool.alloc();
			ResultSet result = null;
			// A single timestamp bounds both ends, so an application matches only if its period
			// contains this instant.
			Date now = new Date();
			StringBuilder query = new StringBuilder();
			ArrayList<Object> params = new ArrayList<Object>();
			//get applications
			if (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL
					|| dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL
					|| dbType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
				query.append("SELECT APPL_ID,OWNER_ID,COMETO_ID,VISIT_PURPOSE,VISIT_PLACE_NAME," +
						" QR_AFTER_APPROVAL,NUMBER,STATUS,CREATEDTIME,PERIOD_BEGIN,PERIOD_END," +
						"GSTAPPL.COMMENT AS APPL_COMMENT," +
						"GSTAPPL_PEOPLE.ID AS PERSON_ID,NAME,EMP_ID,BIRTHDATE,DOCTYPE,DOCNAME,DOCNUMBER,GSTAPPL_PEOPLE.COMMENT AS PERSON_COMMENT, EMAIL FROM GSTAPPL_PEOPLE " +
						"INNER JOIN GSTAPPL ON GSTAPPL_PEOPLE.APPL_ID=GSTAPPL.ID " +
						"WHERE GSTAPPL.STATUS='APPROVED' AND GSTAPPL.TYPE='APPLICATION' AND GSTAPPL_PEOPLE.TYPE='"
						+ this.personType.name() + "'");
				query.append(String.format(" AND PERIOD_BEGIN<='%s' AND PERIOD_END>='%s'", Common.formatDatetime(now), Common.formatDatetime(now)));
				// The same "%text%" pattern is bound three times, giving a substring match on
				// name, document number or application number.
				query.append(" AND (NAME LIKE ? ESCAPE '@' OR DOCNUMBER LIKE ? ESCAPE '@' OR NUMBER LIKE ? ESCAPE '@')");
				params.add("%" + searchFor + "%");
				params.add("%" + searchFor + "%");
				params.add("%" + searchFor + "%");
				// Postgres gets no GROUP BY here, so duplicate people are not collapsed on that
				// database.
				if (dbType != SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
					query.append(" GROUP BY NAME,DOCTYPE,DOCNAME,DOCNUMBER,NUMBER");
				}
				query.append(String.format(" LIMIT %d", MAX_GUESTS_IN_TABLE));
			} else if (dbType == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
				// MSSQL uses TOP instead of LIMIT and CONVERT with style 120 for the dates, and it
				// matches the three columns exactly rather than by substring.
				query.append(String.format("SELECT TOP %d APPL_ID,OWNER_ID,COMETO_ID,VISIT_PURPOSE,VISIT_PLACE_NAME," +
						" QR_AFTER_APPROVAL,NUMBER,STATUS,CREATEDTIME,PERIOD_BEGIN,PERIOD_END," +
						"GSTAPPL.COMMENT AS APPL_COMMENT," +
						"GSTAPPL_PEOPLE.ID AS PERSON_ID,NAME,EMP_ID,BIRTHDATE,DOCTYPE,DOCNAME,DOCNUMBER,GSTAPPL_PEOPLE.COMMENT AS PERSON_COMMENT, EMAIL FROM GSTAPPL_PEOPLE " +
						"INNER JOIN GSTAPPL ON GSTAPPL_PEOPLE.APPL_ID=GSTAPPL.ID " +
						"WHERE GSTAPPL.STATUS='APPROVED' AND GSTAPPL.TYPE='APPLICATION' AND GSTAPPL_PEOPLE.TYPE='"
						+ this.personType.name() + "'", MAX_GUESTS_IN_TABLE));
				query.append(String.format(" AND PERIOD_BEGIN<=CONVERT(datetime,'%s',120) AND PERIOD_END>=CONVERT(datetime,'%s',120)",  Common.formatDatetime(now), Common.formatDatetime(now)));
				query.append(" AND (NAME=? OR DOCNUMBER=? OR NUMBER=?)");
				params.add(searchFor);
				params.add(searchFor);
				params.add(searchFor);
			} else {
				// The catch below turns this into a logged, fatal database error.
				throw new IllegalStateException("Unsupported db type: " + dbType.name());
			}
			result = xSqlConnection.query(query.toString(), params.toArray());
			while (result.next()) {
				GuestApplData x = new GuestApplData(result);
				applData.add(x);
			}
			// Default IN list used when filtering is on but no applications were found, so the
			// generated IN clause is never empty.
			String sApplIdList= "-1";
			if (postFilterGbByAppl) {
				LinkedHashSet<Integer> applIdSet=new LinkedHashSet<Integer>();
				for (GuestApplData guestApplData : applData) {
					applIdSet.add(guestApplData.getApplId());
				}
				if (!applIdSet.isEmpty())
					sApplIdList=applIdSet.toString().substring(1, applIdSet.toString().length() - 1).replace(" ", "");
			}
			//get existing issued cards
			query.setLength(0);
			params.clear();
			if (dbType == SqlConnection.DbmsType.INTERNAL_MYSQL
					|| dbType == SqlConnection.DbmsType.EXTERNAL_MYSQL
					|| dbType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
				// Searches the name, "SERIES NUMBER" joined with a space, or the linked
				// application number.
				String query1 = "SELECT GUESTBINDINGS.ID AS ID,CARD_ID,DATECRE,DATEFIN,DATEEXP,DOCTYPE,DOCNAME,NAME,BIRTHDATE,SERIES," +
						"GUESTBINDINGS.NUMBER AS NUMBER,WHOISSUED,WHENISSUED,ADDRESS,GUESTBINDINGS.COMMENT AS COMMENT," +
						"LPRNUMBER,GUESTBINDINGS.COMETO AS COMETO,APPL_ID,GUESTBINDINGS.TYPE AS TYPE,EMP_ID,GUESTBINDINGS.EMAIL AS EMAIL FROM GUESTBINDINGS" +
						" LEFT JOIN GSTAPPL ON GUESTBINDINGS.APPL_ID=GSTAPPL.ID " +
						"WHERE (NAME LIKE ? ESCAPE '@' OR CONCAT(SERIES,' ',GUESTBINDINGS.NUMBER) LIKE ? ESCAPE '@' OR GSTAPPL.NUMBER LIKE ? ESCAPE '@') AND GUESTBINDINGS.TYPE='"
						+ this.personType.name() + "'"
						+ (postFilterGbByAppl ? " AND GUESTBINDINGS.APPL_ID IN (" + sApplIdList + ")" : "");
				params.add("%" + searchFor + "%");
				params.add("%" + searchFor + "%");
				params.add("%" + searchFor + "%");
				// Keeps the highest binding ID per person and document group, so each repeated
				// guest appears once, at most 100 times.
				String query2 = "SELECT MAX(ID) AS GB_ID FROM (" + query1 + ") AS GBIDS GROUP BY NAME,SERIES,NUMBER,DOCTYPE,DOCNAME LIMIT 100";
				result = xSqlConnection.query(query2, params.toArray());
				StringBuilder gbIdList = new StringBuilder(1000);
				while (result.next()) {
					if (gbIdList.length() > 0) {
						gbIdList.append(",");
					}
					gbIdList.append(result.getInt("GB_ID"));
				}
				// A placeholder id keeps "IN ()" from being empty when no group matched.
				if (gbIdList.length() == 0) {
					gbIdList.append("0");
				}
				// The ids are inlined, so the parameters are cleared before the final query. Rows
				// come back newest first.
				String query3 = "SELECT * FROM GUESTBINDINGS WHERE ID IN (" + gbIdList.toString() + ") ORDER BY ID DESC";
				query.append(query3);
				params.clear();
			} else if (dbType == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
				// The grouping collapses repeats, and MIN picks one value per column for each
				// group.
				query.append(String.format("SELECT TOP %d", MAX_GUESTS_IN_TABLE));
				query.append(" MIN(GUESTBINDINGS.ID) AS id,MIN(DATEEXP) AS dateExp," +
						"MIN(DOCTYPE) AS docType,MIN(DOCNAME) AS docName,MIN(NAME) AS name," +
						"MIN(BIRTHDATE) AS birthdate,MIN(SERIES) AS series,MIN(GUESTBINDINGS.NUMBER) AS number," +
						"MIN(WHOISSUED) AS whoIssued,MIN(WHENISSUED) AS whenIssued," +
						"MIN(ADDRESS) AS address,MIN(GUESTBINDINGS.COMMENT) AS comment," +
						"MIN(DATEFIN) AS dateFin," +
						"MIN(APPL_ID) AS APPL_ID");
				query.append(" FROM GUESTBINDINGS LEFT JOIN GSTAPPL ON GUESTBINDINGS.APPL_ID=GSTAPPL.ID WHERE");
				// The application id filter is applied when postFilterGbByAppl is set, as in the
				// other database branches.
				if (postFilterGbByAppl) {
					query.append(String.format(" APPL_ID IN (%s) AND", sApplIdList));
				}
				// Here series and number are joined without a space, unlike the other branch, and
				// must match exactly.
				query.append(" ((SERIES+GUESTBINDINGS.NUMBER)=? OR NAME=? OR GSTAPPL.NUMBER=?)");
				params.add(searchFor);
				params.add(searchFor);
				params.add(searchFor);
				query.append(" AND GUESTBINDINGS.TYPE='" + this.personType.name() + "'");
				query.append(" GROUP BY NAME,SERIES,GUESTBINDINGS.NUMBER,DOCTYPE,DOCNAME");
			} else {
				throw new IllegalStateException("Unsupported db type: " + dbType.name());
			}
			result = xSqlConnection.query(query.toString(), params.toArray());
			while (result.next()) {
				GuestData x = new GuestData(result);
				bindData.add(x);
			}
		} catch (Exception x) {
			Common.logException(x);
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}
		if (this.applTableDataModel != null)
			this.applTableDataModel.setData(applData);
		if (this.bindTableDataModel != null)
			this.bindTableDataModel.setData(bindData);
	}
}
