/*
 * Loads one PERSONAL record by id and serves its data as named text variables through getVarValue.
 * setEmp must run first. It clears the fields, reads the record, its parent department and, when
 * USE_CODEKEY_DESC is 1, the extra keys in PERSONAL_KEYS, then sorts the record into car, guest or
 * employee. For a guest card it looks for an active GUESTBINDINGS row, which either switches to a
 * bound employee or fills the guest document fields. Department-chain and badge names load only
 * when first asked for and stay cached until the next setEmp.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.tools.StringVarDataSource;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Vector;

public class BasicEmpInfo implements StringVarDataSource {
	/**
	 * id is the record last loaded; for a guest card bound to an employee, setEmp replaces it with
	 * the employee's id. iParentId is the record whose NAME becomes sDepName.
	 */
	public int id=-1, iParentId=-1;
	/**
	 * sNameParts holds up to the first three whitespace-separated words of sName; slots with no
	 * word stay "".
	 */
	public String sDepName="", sDepComment="",
			sName="", sNameParts[]=new String[3],
			sTabId="", sPosition="", sDesc="", sPhoneNumber="";
	public Date startTime=null, expTime=null;
	/**
	 * Raw CODEKEY bytes; the OBJKEY variants in getVarValue each read this array in their own way.
	 */
	public byte key[]=null;
	public CodeKeyDispFormat codeKeyDispFormat=null;
	public String keyDesc="";
	/**
	 * Keyed by Arrays.toString of the key bytes, because byte arrays used directly as map keys
	 * compare by identity, not content. setEmp only adds entries, so entries from earlier calls on
	 * the same object stay.
	 */
	HashMap<String, String> keysDesc = new HashMap<String, String>();
	public int guestBindingId=-1;
	public String guestLp="", guestDocSer="", guestDocNum="";
	public Date guestDocDate=null, guestBirthDate=null;
	public String guestDocIssuer="";
	public String carModel="";
	/**
	 * After setEmp with id above 0, exactly one of these is true; with id 0 or below all three
	 * stay false.
	 */
	public boolean bEmp=false, bCar=false, bGuest=false;
	/**
	 * keyW26hex and keyW26dec are computed on first request and then reused; keyStr is recomputed
	 * on every OBJKEY request.
	 */
	public String keyStr=null, keyW26hex=null, keyW26dec=null;
	/**
	 * null means not yet loaded; one loadObjDep2345 call sets all four, using "" for a level that
	 * has no department.
	 */
	public String objDep2=null, objDep3=null, objDep4=null, objDep5=null;
	public String objBadgeA=null, objBadgeB=null;
	public String objZone=null;
	/**
	 * When true, the guest binding lookup drops the DATECRE lower bound, so a binding whose
	 * creation time is still in the future also matches.
	 */
	private boolean ignoreGuestDateCre=false;

	/**
	 * Resets every field first, so a failed query or an id of 0 or below leaves empty strings
	 * rather than the previous object's data; startTime, key, keyDesc and the guest dates are not
	 * reset here.
	 */
	public void setEmp(int iEmp) {
		id = iEmp;
		iParentId = -1;
		sDepName = "";
		sDepComment = "";
		sName = "";
		sTabId = "";
		sPosition = "";
		sDesc = "";
		sPhoneNumber = "";
		expTime = null;
		guestBindingId = -1;
		guestLp = "";
		guestDocSer = "";
		guestDocNum = "";
		carModel = "";
		keyStr = null;
		keyW26hex = null;
		keyW26dec = null;
		objDep2 = null;
		objDep3 = null;
		objDep4 = null;
		objDep5 = null;
		objBadgeA = null;
		objBadgeB = null;
		for(int i=0; i<3; ++i) sNameParts[i] = "";

		PersonalDataItem.EmpType empType = null;
		bEmp = false;
		bCar = false;
		bGuest = false;
		if(id<=0) return;

		SqlConnection xSqlConnection = null;
		try{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT PARENT_ID,EMP_TYPE,NAME,DESCRIPTION,POS,TABID,CODEKEY,CODEKEY_DISP_FORMAT, "
					+"CODEKEY_DESC,START_TIME,EXPTIME,SMS_TARGETNUMBER FROM PERSONAL WHERE ID="+iEmp);
			xSqlRes.next();
			iParentId = xSqlRes.getInt("PARENT_ID");
			sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
			sTabId = Common.bytesToStr(xSqlRes.getBytes("TABID"));
			sPosition = Common.bytesToStr(xSqlRes.getBytes("POS"));
			sDesc = Common.bytesToStr(xSqlRes.getBytes("DESCRIPTION"));
			sPhoneNumber = Common.bytesToStr(xSqlRes.getBytes("SMS_TARGETNUMBER"));
			startTime = xSqlRes.getTimestamp("START_TIME");
			expTime = xSqlRes.getTimestamp("EXPTIME");
			key = xSqlRes.getBytes("CODEKEY");
			keyDesc = Common.bytesToStr(xSqlRes.getBytes("CODEKEY_DESC"));
			try {
				// valueOf rejects unknown text with IllegalArgumentException; the null left here
				// makes OBJKEY fall back to CodeKeyDispFormat.detect.
				codeKeyDispFormat = CodeKeyDispFormat.valueOf(Common.bytesToStr(xSqlRes.getBytes("CODEKEY_DISP_FORMAT")));
			} catch (IllegalArgumentException e) {
				codeKeyDispFormat = null;
				Common.logException(e);
			}
			empType = PersonalDataItem.EmpType.fromString(Common.bytesToStr(xSqlRes.getBytes("EMP_TYPE")));

			// Only a positive PARENT_ID names a department; otherwise sDepName and sDepComment
			// stay "".
			if(iParentId>0){
				xSqlRes = xSqlConnection.query("SELECT NAME,DESCRIPTION FROM PERSONAL WHERE ID="+iParentId);
				if(xSqlRes.next()){
					sDepName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
					sDepComment = Common.bytesToStr(xSqlRes.getBytes("DESCRIPTION"));
				}
			}
			if (Globals.get().getInt("USE_CODEKEY_DESC") == 1) {
				// The record's own key goes into the map too, so getKeyDesc finds its description
				// along with those of the extra keys.
				keysDesc.put(Arrays.toString(key), keyDesc);
				xSqlRes = xSqlConnection.query("SELECT CODEKEY,CODEKEY_DESC FROM PERSONAL_KEYS WHERE EMP_ID="+iEmp);
				while (xSqlRes.next()) {
					keysDesc.put(Arrays.toString(xSqlRes.getBytes("CODEKEY")), Common.bytesToStr(xSqlRes.getBytes("CODEKEY_DESC")));
				}
			}
		}catch(Exception xE){
			// A failed query is logged and skipped; fields read before the failure keep their
			// values, and empType stays null if it was not reached, which sends the record to the
			// employee branch below.
			Common.logException(xE);
			xE.printStackTrace();
		}finally{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		// AUTO_OFFICIAL and AUTO_PERSONAL mean a car, GUEST and QR_CODE mean a guest, and every
		// other type, null included, means an employee.
		if(empType==PersonalDataItem.EmpType.AUTO_OFFICIAL || empType==PersonalDataItem.EmpType.AUTO_PERSONAL){
			bCar = true;
		}else if(empType==PersonalDataItem.EmpType.GUEST || empType==PersonalDataItem.EmpType.QR_CODE){
			bGuest = true;
		}else{
			bEmp = true;
		}

		if(bCar){
			// For cars the POS column holds the model; moving it to carModel keeps OBJPOS empty
			// and makes OBJMODEL return it.
			carModel = sPosition;
			sPosition = "";
		}

		if(bGuest){
			try{
				xSqlConnection = SqlPool.alloc();

				// A binding counts only if it was created at or before now (unless
				// ignoreGuestDateCre is set) and has no DATEFIN or a DATEFIN at or after now.
				String sLogTime = Common.formatDatetime(new Date());

				ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM GUESTBINDINGS WHERE CARD_ID="+iEmp+
						(ignoreGuestDateCre ? "" : " AND DATECRE<='"+sLogTime+"'")+" AND (DATEFIN IS NULL OR '"+sLogTime+"'<=DATEFIN)");
				// Only the first matching binding is used.
				if(xSqlRes.next()){
					String type = xSqlRes.getString("TYPE");
					if("EMP".equals(type)){
						// the guest card is bound to an employee: take the employee's data
						bGuest = false;
						bEmp = true;

						// From here on OBJID and the badge lookup in loadObjBadgeAB use the
						// employee's id, while sPhoneNumber, key, startTime and expTime stay those
						// of the card record.
						id = xSqlRes.getInt("EMP_ID");
						xSqlRes = xSqlConnection.query("SELECT PARENT_ID,NAME,DESCRIPTION,POS,TABID FROM PERSONAL WHERE ID="+id);
						xSqlRes.next();
						iParentId = xSqlRes.getInt("PARENT_ID");
						sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
						sTabId = Common.bytesToStr(xSqlRes.getBytes("TABID"));
						sPosition = Common.bytesToStr(xSqlRes.getBytes("POS"));
						sDesc = Common.bytesToStr(xSqlRes.getBytes("DESCRIPTION"));

						// sDepName is cleared so an employee with no parent does not keep the
						// card's department; sDepComment keeps the card's value.
						sDepName = "";
						if(iParentId>0){
							xSqlRes = xSqlConnection.query("SELECT NAME FROM PERSONAL WHERE ID="+iParentId);
							xSqlRes.next();
							sDepName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
						}
					}else{
						// Any binding type other than EMP keeps the card as a guest and takes
						// name, comment and document data from the binding row.
						sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
						sDesc = Common.bytesToStr(xSqlRes.getBytes("COMMENT"));
						guestBindingId = xSqlRes.getInt("ID");
						guestLp = Common.bytesToStr(xSqlRes.getBytes("LPRNUMBER"));
						guestDocSer = Common.bytesToStr(xSqlRes.getBytes("SERIES"));
						guestDocNum = Common.bytesToStr(xSqlRes.getBytes("NUMBER"));
						guestDocDate = xSqlRes.getDate("WHENISSUED");
						guestBirthDate = xSqlRes.getDate("BIRTHDATE");
						guestDocIssuer = Common.bytesToStr(xSqlRes.getBytes("WHOISSUED"));
					}
				}
			}catch(Exception xE){
			}finally{
				SqlPool.release(xSqlConnection);
			}
		}
		if(sName.length()>0){
			try{
				// Example: "  alpha  beta gamma delta" is trimmed and split on runs of whitespace
				// into alpha, beta and gamma; delta is dropped.
				Scanner s = new Scanner(sName.trim()).useDelimiter("\\s+");
				for(int i=0; s.hasNext() && i<3; ++i) sNameParts[i] = s.next();
			} catch(Exception e){
				// A failure clears all three parts rather than leaving a partial split.
				for(int i=0; i<3; ++i) sNameParts[i] = "";
			}
		}
	}

	@Override
	public String getVarValue(String sVarName) {
		// Each supported name maps to a field or a formatted value; any other name returns null.
		if("OBJID".equals(sVarName)) return String.valueOf(id);
		else if("OBJNAME".equals(sVarName)) return sName;
		else if("OBJNAME1".equals(sVarName)) return sNameParts[0];
		else if("OBJNAME2".equals(sVarName)) return sNameParts[1];
		else if("OBJNAME3".equals(sVarName)) return sNameParts[2];
		else if("OBJDEP".equals(sVarName)) return sDepName;
		else if("OBJTABNUM".equals(sVarName)) return sTabId;
		else if("OBJPOS".equals(sVarName)) return bEmp ? sPosition : "";
		else if("OBJCOMMENT".equals(sVarName)) return sDesc;
		else if("OBJPHONENUMBER".equals(sVarName)) return sPhoneNumber;
		else if("OBJSTARTTIME".equals(sVarName)) return startTime==null ? "" : Common.formatDatetime(startTime);
		else if("OBJEXPTIME".equals(sVarName)) return expTime==null ? "" : Common.formatDatetime(expTime);
		else if("OBJKEY".equals(sVarName)){
			// Uses the stored display format, or one detected from the bytes when none was stored
			// or it was unreadable.
			keyStr = (codeKeyDispFormat==null ? CodeKeyDispFormat.detect(key) : codeKeyDispFormat).keyToString(key);
			return keyStr==null ? "" : keyStr;
		}else if("OBJKEY_W26_HEX".equals(sVarName)){
			// Applies only to an 8-byte key whose first byte is 24; bytes 1 to 3 give six hex
			// digits, e.g. 0x01, 0x02, 0x9C give "01029C". Masking with 0xFF stops a byte like
			// 0x9C from sign-extending into a negative int.
			if(keyW26hex==null && key!=null && key.length==8 && key[0]==24) keyW26hex = String.format("%02X%02X%02X", key[1]&0xFF, key[2]&0xFF, key[3]&0xFF);
			return keyW26hex==null ? "" : keyW26hex;
		}else if("OBJKEY_DEC".equals(sVarName)){
			if(keyW26dec==null && key!=null && key.length==8 && key[0]==24){
				// The same three bytes as one 24-bit number, e.g. 0x01, 0x02, 0x03 give 65536 +
				// 512 + 3 = 66051.
				int i = ((key[1]&0xFF)<<16)|((key[2]&0xFF)<<8)|(key[3]&0xFF);
				keyW26dec = String.format("%d", i);
			}
			return keyW26dec==null ? "" : keyW26dec;
		}else if("OBJDEP2".equals(sVarName)){
			// A single load fills all four levels, so the OBJDEP3 to OBJDEP5 requests that follow
			// do not query again.
			if(objDep2==null) loadObjDep2345();
			return objDep2;
		}else if("OBJDEP3".equals(sVarName)){
			if(objDep3==null) loadObjDep2345();
			return objDep3;
		}else if("OBJDEP4".equals(sVarName)){
			if(objDep4==null) loadObjDep2345();
			return objDep4;
		}else if("OBJDEP5".equals(sVarName)){
			if(objDep5==null) loadObjDep2345();
			return objDep5;
		}else if("OBJDEPCOMMENT".equals(sVarName)){
			return  sDepComment;
		}else if("OBJBADGEA".equals(sVarName)){
			if(objBadgeA==null) loadObjBadgeAB();
			return objBadgeA;
		}else if("OBJBADGEB".equals(sVarName)){
			if(objBadgeB==null) loadObjBadgeAB();
			return objBadgeB;
		}else if("GUESTLP".equals(sVarName)){
			return guestLp;
		}else if("GUESTDOCSER".equals(sVarName)){
			return guestDocSer;
		}else if("GUESTDOCNUM".equals(sVarName)){
			return guestDocNum;
		}else if("GUESTDOCDATE".equals(sVarName)){
			return guestDocDate!=null ? Common.formatDate(guestDocDate) : "";
		}else if("GUESTBIRTHDATE".equals(sVarName)){
			return guestBirthDate!=null ? Common.formatDate(guestBirthDate) : "";
		}else if("GUESTDOCISSUER".equals(sVarName)){
			return guestDocIssuer;
		}else if("OBJMODEL".equals(sVarName)){
			return carModel;
		}else if ("CODEKEY_DESC".equals(sVarName)) {
			return keyDesc;
		}
		return null;
	}

	/**
	 * Looks the key up by content; a key that was never stored, or any key when USE_CODEKEY_DESC
	 * is not 1, gives "".
	 */
	public String getKeyDesc(byte[] key) {
		return keysDesc.get(Arrays.toString(key)) != null ? keysDesc.get(Arrays.toString(key)) : "";
	}

	/**
	 * Walks up the department tree from the direct parent. Example: employee, then D1, D2 and D3:
	 * OBJDEP is D1's name from setEmp, this reads D1 only for its parent, then objDep2 is D2 and
	 * objDep3 is D3, and objDep4 stays "" if D3 has no parent. Each step needs an AVAILABLE DEP
	 * record; a missing one stops the walk.
	 */
	private void loadObjDep2345(){
		int dep2=-1, dep3=-1, dep4=-1, dep5=-1;
		// Set before any query, so after a failure these fields are "" rather than null and are
		// not reloaded on every request.
		objDep2="";
		objDep3="";
		objDep4="";
		objDep5="";

		SqlConnection xSqlConnection = null;
		try{
			xSqlConnection = SqlPool.alloc();

			if(iParentId>0){
				ResultSet xSqlRes = xSqlConnection.query("SELECT PARENT_ID,NAME FROM PERSONAL WHERE ID="+iParentId+" AND TYPE='DEP' AND STATUS='AVAILABLE'");
				if(xSqlRes.next()) dep2 = xSqlRes.getInt("PARENT_ID");
			}

			if(dep2>0){
				ResultSet xSqlRes = xSqlConnection.query("SELECT PARENT_ID,NAME FROM PERSONAL WHERE ID="+dep2+" AND TYPE='DEP' AND STATUS='AVAILABLE'");
				if(xSqlRes.next()){
					dep3 = xSqlRes.getInt("PARENT_ID");
					objDep2 = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				}
			}

			if(dep3>0){
				ResultSet xSqlRes = xSqlConnection.query("SELECT PARENT_ID,NAME FROM PERSONAL WHERE ID="+dep3+" AND TYPE='DEP' AND STATUS='AVAILABLE'");
				if(xSqlRes.next()){
					dep4 = xSqlRes.getInt("PARENT_ID");
					objDep3 = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				}
			}

			if(dep4>0){
				ResultSet xSqlRes = xSqlConnection.query("SELECT PARENT_ID,NAME FROM PERSONAL WHERE ID="+dep4+" AND TYPE='DEP' AND STATUS='AVAILABLE'");
				if(xSqlRes.next()){
					dep5 = xSqlRes.getInt("PARENT_ID");
					objDep4 = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				}
			}

			if(dep5>0){
				ResultSet xSqlRes = xSqlConnection.query("SELECT PARENT_ID,NAME FROM PERSONAL WHERE ID="+dep5+" AND TYPE='DEP' AND STATUS='AVAILABLE'");
				if(xSqlRes.next()){
					objDep5 = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				}
			}
		}catch(Exception xE){
			Common.logException(xE);
			xE.printStackTrace();
		}finally{
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 * Loads the names of the record's badges A and B; a BADGE value of 0 or below means no badge.
	 */
	private void loadObjBadgeAB() {
		objBadgeA = "";
		objBadgeB = "";

		SqlConnection xSqlConnection = null;
		try{
			xSqlConnection = SqlPool.alloc();

			int badgeA=-1, badgeB=-1;
			ResultSet xSqlRes = xSqlConnection.query("SELECT BADGE,BADGEB FROM PERSONAL WHERE ID="+id+" AND TYPE='EMP' AND STATUS='AVAILABLE'");
			if(xSqlRes.next()){
				badgeA = xSqlRes.getInt("BADGE");
				badgeB = xSqlRes.getInt("BADGEB");
			}

			if(badgeA>0 || badgeB>0){
				StringBuffer list = new StringBuffer();
				if(badgeA>0) list.append(badgeA);
				// Equal badges are listed once: A=5 and B=5 give "5"; A=0 and B=7 give "7".
				if(badgeB>0 && badgeA!=badgeB){
					if(list.length()>0) list.append(",");
					list.append(badgeB);
				}
				xSqlRes = xSqlConnection.query("SELECT ID,NAME FROM BADGES2 WHERE ID IN ("+list.toString()+")");
				while(xSqlRes.next()){
					int id = xSqlRes.getInt("ID");
					// The local id shadows the field here. Badge 1 takes the localized default
					// name instead of its NAME column, and one name can fill both A and B.
					String name = id==1 ? Common.getStr("Badges.base.DefaultBadgeName") : Common.bytesToStr(xSqlRes.getBytes("NAME"));
					if(id==badgeA) objBadgeA = name;
					if(id==badgeB) objBadgeB = name;
				}
			}
		}catch(Exception xE){
			Common.logException(xE);
			xE.printStackTrace();
		}finally{
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 * A static list that must match the names getVarValue handles; CODEKEY_DESC counts as
	 * supported whatever the USE_CODEKEY_DESC setting.
	 */
	public static boolean isVarSupported(String sVarName) {
		return "OBJID".equals(sVarName)||"OBJNAME".equals(sVarName)||"OBJNAME1".equals(sVarName)||"OBJNAME2".equals(sVarName)||"OBJNAME3".equals(sVarName)||
				"OBJDEP".equals(sVarName)||"OBJDEP2".equals(sVarName)||"OBJDEP3".equals(sVarName)||"OBJDEP4".equals(sVarName)||"OBJDEP5".equals(sVarName)||
				"OBJDEPCOMMENT".equals(sVarName)||"OBJTABNUM".equals(sVarName)||"OBJPOS".equals(sVarName)||"OBJCOMMENT".equals(sVarName)||
				"OBJPHONENUMBER".equals(sVarName)||"OBJSTARTTIME".equals(sVarName)||"OBJEXPTIME".equals(sVarName)||
				"OBJKEY".equals(sVarName)||"OBJKEY_W26_HEX".equals(sVarName)||"OBJKEY_DEC".equals(sVarName)||
				"OBJBADGEA".equals(sVarName)||"OBJBADGEB".equals(sVarName)||
				"GUESTLP".equals(sVarName)||"GUESTDOCSER".equals(sVarName)||"GUESTDOCNUM".equals(sVarName)||
				"GUESTDOCDATE".equals(sVarName)||"GUESTBIRTHDATE".equals(sVarName)||"GUESTDOCISSUER".equals(sVarName)||
				"OBJMODEL".equals(sVarName)||"CODEKEY_DESC".equals(sVarName);
	}

	public static Vector<CondVar> getVars(){
		Vector<CondVar> r = new Vector<CondVar>();
		r.add(new CondVar("OBJID"));
		r.add(new CondVar("OBJNAME"));
		r.add(new CondVar("OBJNAME1"));
		r.add(new CondVar("OBJNAME2"));
		r.add(new CondVar("OBJNAME3"));
		r.add(new CondVar("OBJDEP"));
		r.add(new CondVar("OBJDEP2"));
		r.add(new CondVar("OBJDEP3"));
		r.add(new CondVar("OBJDEP4"));
		r.add(new CondVar("OBJDEP5"));
		r.add(new CondVar("OBJDEPCOMMENT"));
		r.add(new CondVar("OBJTABNUM"));
		r.add(new CondVar("OBJPOS"));
		r.add(new CondVar("OBJCOMMENT"));
		r.add(new CondVar("OBJPHONENUMBER"));
		r.add(new CondVar("OBJSTARTTIME"));
		r.add(new CondVar("OBJEXPTIME"));
		r.add(new CondVar("OBJKEY"));
		r.add(new CondVar("OBJBADGEA"));
		r.add(new CondVar("OBJBADGEB"));
		r.add(new CondVar("GUESTLP"));
		r.add(new CondVar("GUESTDOCNUM"));
		r.add(new CondVar("GUESTDOCSER"));
		r.add(new CondVar("GUESTDOCDATE"));
		r.add(new CondVar("GUESTBIRTHDATE"));
		r.add(new CondVar("GUESTDOCISSUER"));
		r.add(new CondVar("OBJMODEL"));
		// CODEKEY_DESC is offered only while USE_CODEKEY_DESC is 1, which is also when setEmp
		// fills the key descriptions.
		if (Globals.get().getInt("USE_CODEKEY_DESC") == 1) r.add(new CondVar("CODEKEY_DESC"));
		return r;
	}

	/**
	 * Only takes effect for setEmp calls made after it, since the guest lookup reads the flag
	 * there.
	 */
	public void setIgnoreGuestDateCre(boolean ignoreGuestDateCre) {
		this.ignoreGuestDateCre = ignoreGuestDateCre;
	}
}
