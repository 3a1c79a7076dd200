package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * Snapshot of one GUESTBINDINGS row as loaded into the guest management tab, with the guest rules
 * stored for the binding (GUESTRULEBINDINGS). The tab compares its fields against it to log what
 * the user changed. Text columns that are NULL read as "".
 */
class GuestInfoData {
	private final int id;
	private final Timestamp dateStart;
	private final Timestamp dateExp;
	private final Timestamp dateFin;
	private final GuestMngTab.GuestType guestType;
	private final int empID;
	private final int comeToId;
	private final String docType;
	private final String docName;
	private final String name;
	private final Timestamp birthdate;
	private final String series;
	private final String number;
	private final String whoIssued;
	private final Timestamp whenIssued;
	private final String address;
	private final String comment;
	private final String lprNumber;
	private final String email;
	private final Set<Integer> rulesSet = new HashSet<>();

	/**
	 * Reads the current row of the given result set without advancing it. It then runs one more
	 * query on its own pooled connection for the rule ids, and that connection is released even if
	 * the query throws.
	 */
	GuestInfoData(ResultSet row) throws SQLException {
		id = row.getInt("ID");
		dateStart = row.getTimestamp("DATECRE");
		dateExp = row.getTimestamp("DATEEXP");
		dateFin = row.getTimestamp("DATEFIN");
		// NORMAL is the fallback both for a NULL TYPE column and for text that is not the name of
		// a GuestType constant.
		GuestMngTab.GuestType type = GuestMngTab.GuestType.NORMAL;
		try {
			String sType = row.getString("TYPE");
			if (sType != null)
				type = GuestMngTab.GuestType.valueOf(sType);
		} catch (IllegalArgumentException e) {
			// an unknown type is shown as a normal guest
		}
		guestType = type;
		// JDBC getInt returns 0 for SQL NULL, so a binding with no employee or no visit target
		// reads as 0, which the tab treats as "none".
		empID = row.getInt("EMP_ID");
		comeToId = row.getInt("COMETO");
		// Unlike the other text columns, DOCTYPE is read as a plain string and can be null;
		// loadGuestRecordData checks for both null and empty.
		docType = row.getString("DOCTYPE");
		docName = Common.bytesToStr(row.getBytes("DOCNAME"));
		name = Common.bytesToStr(row.getBytes("NAME"));
		birthdate = row.getTimestamp("BIRTHDATE");
		series = Common.bytesToStr(row.getBytes("SERIES"));
		number = Common.bytesToStr(row.getBytes("NUMBER"));
		whoIssued = Common.bytesToStr(row.getBytes("WHOISSUED"));
		whenIssued = row.getTimestamp("WHENISSUED");
		address = Common.bytesToStr(row.getBytes("ADDRESS"));
		comment = Common.bytesToStr(row.getBytes("COMMENT"));
		lprNumber = Common.bytesToStr(row.getBytes("LPRNUMBER"));
		email = Common.bytesToStr(row.getBytes("EMAIL"));

		SqlConnection connection = SqlPool.alloc();
		try {
			ResultSet rules = connection.query("SELECT RULE_ID FROM GUESTRULEBINDINGS WHERE BINDING_ID=?", id);
			while (rules.next())
				rulesSet.add(rules.getInt("RULE_ID"));
		} finally {
			SqlPool.release(connection);
		}
	}

	public int getId() { return id; }
	public Timestamp getDateStart() { return dateStart; }
	public Timestamp getDateExp() { return dateExp; }
	public Timestamp getDateFin() { return dateFin; }
	public GuestMngTab.GuestType getGuestType() { return guestType; }
	public int getEmpID() { return empID; }
	public int getComeToId() { return comeToId; }
	public String getDocType() { return docType; }
	public String getDocName() { return docName; }
	public String getName() { return name; }
	public Timestamp getBirthdate() { return birthdate; }
	public String getSeries() { return series; }
	public String getNumber() { return number; }
	public String getWhoIssued() { return whoIssued; }
	public Timestamp getWhenIssued() { return whenIssued; }
	public String getAddress() { return address; }
	public String getComment() { return comment; }
	public String getLprNumber() { return lprNumber; }
	public String getEmail() { return email; }
	/**
	 * Returns the field itself, not a copy. loadGuestRecordData copies it into a new set before
	 * the user edits rules, and getGuestRecordChangeLog compares against it.
	 */
	public Set<Integer> getRulesSet() { return rulesSet; }
}
