/*
 * Holds one row of a guest application joined with one of its persons, read from a JDBC ResultSet
 * in the constructor and then exposed through read-only getters. Several text columns are read as
 * raw bytes and decoded with Common.bytesToStr. The two load methods query the application's car
 * plate numbers on demand over a pooled connection, and the second joins them into a single
 * string.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

public class GuestApplData {
	private int applId;
	private int ownerId;
	private int comeToId;
	private String visitPurpose;
	private String visitPlaceName;
	private boolean qrAfterApproval;
	private String number;
	private String status;
	private Date createdTime;
	private Date periodBegin;
	private Date periodEnd;
	private String applComment;

	private int personId;
	private String name;
	private int empID = 0;
	private Date birthDate;
	private String docType;
	private String docName;
	private String docNumber;
	private String personComment;
	private String email;

	/**
	 * The ResultSet must already be positioned on a row and carry all the named columns; integer
	 * columns that are SQL NULL come back as 0.
	 */
	public GuestApplData(ResultSet data) throws SQLException {
		applId = data.getInt("APPL_ID");
		ownerId = data.getInt("OWNER_ID");
		comeToId = data.getInt("COMETO_ID");
		visitPurpose = data.getString("VISIT_PURPOSE");
		visitPlaceName = data.getString("VISIT_PLACE_NAME");
		qrAfterApproval = data.getBoolean("QR_AFTER_APPROVAL");
		number = data.getString("NUMBER");
		status = data.getString("STATUS");
		createdTime = data.getTimestamp("CREATEDTIME");
		periodBegin = data.getTimestamp("PERIOD_BEGIN");
		periodEnd = data.getTimestamp("PERIOD_END");
		applComment = Common.bytesToStr(data.getBytes("APPL_COMMENT"));

		personId = data.getInt("PERSON_ID");
		name = Common.bytesToStr(data.getBytes("NAME"));
		empID = data.getInt("EMP_ID");
		birthDate = data.getDate("BIRTHDATE");
		// A failure reading DOCTYPE is logged and leaves docType null so construction can
		// continue; the selection model then shows the not-selected document type.
		try {
			docType = data.getString("DOCTYPE");
		} catch (Exception e) {
			Common.logException("GuestApplData(). ", e);
		}
		docName = Common.bytesToStr(data.getBytes("DOCNAME"));
		docNumber = Common.bytesToStr(data.getBytes("DOCNUMBER"));
		personComment = Common.bytesToStr(data.getBytes("PERSON_COMMENT"));
		email = Common.bytesToStr(data.getBytes("EMAIL"));
	}

	public int getApplId() {
		return applId;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public int getComeToId() {
		return comeToId;
	}

	public String getVisitPurpose() {
		return visitPurpose;
	}

	public String getVisitPlaceName() {
		return visitPlaceName;
	}

	public boolean isQrAfterApproval() {
		return qrAfterApproval;
	}

	public String getNumber() {
		return number;
	}

	public String getStatus() {
		return status;
	}

	public Date getСreatedTime() {
		return createdTime;
	}

	public Date getPeriodBegin() {
		return periodBegin;
	}

	public Date getPeriodEnd() {
		return periodEnd;
	}

	public String getApplComment() {
		return applComment;
	}

	public int getPersonId() {
		return personId;
	}

	public String getName() {
		return name;
	}

	public int getEmpID() {
		return empID;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public String getDocType() {
		return docType;
	}

	public String getDocName() {
		return docName;
	}

	public String getDocNumber() {
		return docNumber;
	}

	public String getPersonComment() {
		return personComment;
	}

	public String getEmail() {
		return email;
	}

	//loading car lp numbers
	public Vector<String> loadCarLprNumbers() {
		// Each call runs a fresh query by applId and returns a new Vector.
		Vector<String> r = new Vector<>();
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet result = xSqlConnection.query("SELECT LPNUMBER FROM GSTAPPL_CAR WHERE APPL_ID=" + applId);
			while (result.next()) {
				r.add(Common.bytesToStr(result.getBytes("LPNUMBER")));
			}
		} catch (Exception e) {
			Common.logException(e);
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
			return r;
		} finally {
			// Runs on success and failure alike, so the pooled connection always goes back.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return r;
	}

	//car lp numbers joined with commas
	public String loadCarLprNumbersAsGbLprNumber() {
		Vector<String> a = loadCarLprNumbers();
		// No plates gives an empty string; otherwise the plates are joined with bare commas, e.g.
		// A1 and B2 become "A1,B2".
		if (a.size() < 1) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : a) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
