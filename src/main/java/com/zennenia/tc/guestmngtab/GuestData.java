/*
 * Holds one guest card binding, either read from a database row or built in code, and exposes it
 * through getters only. The ResultSet constructor reads each column in its own try block. A column
 * that fails to read is logged and left at its Java default (null or 0), while the other columns
 * still load. The two other constructors start strings as empty and the document type as the
 * PASSPORT name. They leave email and lprNumber null and empID and applId 0.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.docrecog.DocType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class GuestData  {
	// dbstruct
	private Timestamp dateExp;
	private String docType;
	private String docName;
	private String name;
	private Timestamp birthdate;
	private String series;
	private String number;
	private String whoIssued;
	private Timestamp whenIssued;
	private String address;
	private String comment;
	private Timestamp dateFin;
	private String id;
	private String email;
	private String lprNumber;
	private int empID;
	private int applId;

	public GuestData() {
		// Dates start null. GuestCardIssueTableModel shows a null birthdate or dateFin as an empty
		// cell.
		dateExp = null;
		docType = DocType.PASSPORT.name();
		docName     = "";
		name        = "";
		birthdate   = null;
		series      = "";
		number      = "";
		whoIssued   = "";
		whenIssued  = null;
		address     = "";
		comment     = "";
		dateFin     = null;
		id          = "";
	}

	/**
	 * Same defaults as the no-argument constructor except the name, which is stored as given, so a
	 * null guestName stays null.
	 */
	public GuestData(String guestName) {
		dateExp     = null;
		docType     = DocType.PASSPORT.name();
		docName     = "";
		name        = guestName;
		birthdate   = null;
		series      = "";
		number      = "";
		whoIssued   = "";
		whenIssued  = null;
		address     = "";
		comment     = "";
		dateFin     = null;
		id          = "";
	}

	public GuestData(ResultSet data) throws SQLException {
		try { dateExp = data.getTimestamp("dateExp"); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		// DOCTYPE holds a document name (see Document); null for employees.
		try { docType = data.getString("docType"); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		// Text columns are read as raw bytes and converted with Common.bytesToStr rather than with
		// getString.
		try { docName = Common.bytesToStr(data.getBytes("docName")); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { name = Common.bytesToStr(data.getBytes("name")); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { birthdate = data.getTimestamp("birthdate"); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { series = Common.bytesToStr(data.getBytes("series")); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { number = Common.bytesToStr(data.getBytes("number")); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { whoIssued = Common.bytesToStr(data.getBytes("whoIssued")); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { whenIssued = data.getTimestamp("whenIssued"); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { address = Common.bytesToStr(data.getBytes("address")); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { comment = Common.bytesToStr(data.getBytes("comment")); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { dateFin = data.getTimestamp("dateFin"); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		try { id = data.getString("id"); } catch (Exception e) { Common.logException("GuestData(). ",e); }
		// Columns of newer GUESTBINDINGS rows; queries that do not select them leave the defaults.
		try { email = data.getString("email"); } catch (Exception e) { email = null; }
		try { lprNumber = data.getString("lprNumber"); } catch (Exception e) { lprNumber = null; }
		// JDBC getInt returns 0 for SQL NULL, so a null emp_id reads the same as a normal guest's
		// 0.
		try { empID = data.getInt("emp_id"); } catch (Exception e) { empID = 0; }
		try { applId = data.getInt("appl_id"); } catch (Exception e) { applId = 0; }
	}


	// geters
	public Timestamp getDateExp() {
		return dateExp;
	}

	public String getDocType() {
		return docType;
	}

	public String getDocName() {
		return docName;
	}

	public String getName() {
		return name;
	}

	public Timestamp getBirthdate() {
		return birthdate;
	}

	public String getSeries() {
		return series;
	}

	public String getNumber() {
		return number;
	}

	public String getWhoIssued() {
		return whoIssued;
	}

	public Timestamp getWhenIssued() {
		return whenIssued;
	}

	public String getAddress() {
		return address;
	}

	public String getComment() {
		return comment;
	}

	public Timestamp getDateFin() {
		return dateFin;
	}

	public String getId() {
		return id;
	}

	/**
	 * Gives -1 when id is null, empty or not an integer. For example, "42" gives 42, while "" and
	 * "4a" give -1.
	 */
	public int getIdInt() {
		int r = -1;
		try { r = Integer.parseInt(id); } catch (Exception e) {}
		return r;
	}

	public String getEmail() {
		return email;
	}

	public String getLprNumber() {
		return lprNumber;
	}

	/**
	 * Card id of the employee for an employee guest, 0 for a normal guest.
	 */
	public int getEmpID() {
		return empID;
	}

	/**
	 * Id of the guest application the binding was issued from, 0 if none.
	 */
	public int getApplId() {
		return applId;
	}
}
