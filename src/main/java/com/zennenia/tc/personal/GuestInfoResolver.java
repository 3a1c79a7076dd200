/*
 * Looks up who held a card at a given moment and gives display names for cards. resolve reads the
 * first GUESTBINDINGS row whose period covers the event time and turns it into a GuestInfo. That
 * GuestInfo either points to an employee or holds a filled-in guest record, and any failure yields
 * null. getCardName serves names from a map of guest-type PERSONAL rows that is loaded on the
 * first call and kept for the life of the instance.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.docrecog.DocType;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

/**
 * Класс, предоставляющий имена для гостевых карт
 */
public class GuestInfoResolver{
	/**
	 * Result of resolve; every text field starts empty, so an absent column leaves "" rather than
	 * null.
	 */
	public static class GuestInfo{
		public int bindingId=-1;
		public int empId=-1; // -1 - гость, не -1 - привязка карты к сотруднику
		
		public String name="";
		public String birthDate="";
		public String docType="";
		public String docNum="";
		public String whoIssued="";
		public String whenIssued="";
		public String address="";
		public String comment="";
		public String lpr="";
		
		public int comeToId=0;
	}
	
	private HashMap<Integer,String> cardToNameMap=null;
	
	/**
	 * Returns null when no binding covers xEventTime or when any step throws. Only the first
	 * matching row is used, and for a binding of TYPE EMP only bindingId and empId are filled.
	 */
	public GuestInfo resolve(int iCardId, Date xEventTime){
		
		SqlConnection xSqlConnection=null;
		GuestInfo result=null;
		
		try{
			xSqlConnection=SqlPool.alloc();
			
			String sEventTime=Common.formatDatetime(xEventTime);
			ResultSet xSqlRes;
			xSqlRes=xSqlConnection.query("SELECT * FROM GUESTBINDINGS WHERE CARD_ID="+iCardId+" AND DATECRE<='"+sEventTime+"' AND (DATEFIN IS NULL OR '"+sEventTime+"'<=DATEFIN)");  //Соответствующий период времени
			if(xSqlRes.next()){
				result=new GuestInfo();
				result.bindingId=xSqlRes.getInt("ID");
				
				String type=xSqlRes.getString("TYPE");
				if("EMP".equals(type)){
					result.empId=xSqlRes.getInt("EMP_ID");
				}else{
					result.empId=-1;
					
					byte[] b;
					b=xSqlRes.getBytes("NAME");
					if(b!=null){
						result.name=Common.bytesToStr(b);
					}
	
					if(xSqlRes.getDate("BIRTHDATE")!=null){
						result.birthDate=xSqlRes.getDate("BIRTHDATE").toString();
					}
					
					
					// A DOCTYPE that names a DocType constant gives that constant's text, and
					// OTHER gives the free-text DOCNAME instead. Anything else is shown as stored,
					// including NULL turned into "", for which valueOf throws.
					String docDisplayName=java.util.Objects.toString(xSqlRes.getString("DOCTYPE"), "");
					
					try{
						DocType eDocType = DocType.valueOf(docDisplayName);
						if(eDocType==DocType.OTHER){
							b=xSqlRes.getBytes("DOCNAME");
							if(b!=null){
								result.docType=Common.bytesToStr(b);
							}
						}else{
							result.docType=eDocType.toString();
						}
					}catch(IllegalArgumentException e){
						result.docType=docDisplayName;
					}
	
					b=xSqlRes.getBytes("SERIES");
					if(b!=null){
						result.docNum=Common.bytesToStr(b);
					}
					
					// Series and number are joined with a space; with SERIES NULL and NUMBER 123
					// the result is " 123".
					b=xSqlRes.getBytes("NUMBER");
					if(b!=null){
						result.docNum+=" "+Common.bytesToStr(b);
					}
					
					b=xSqlRes.getBytes("WHOISSUED");
					if(b!=null){
						result.whoIssued=Common.bytesToStr(b);
					}
	
					b=xSqlRes.getBytes("WHENISSUED");
					if(b!=null){
						result.whenIssued=Common.bytesToStr(b);
					}
					
					b=xSqlRes.getBytes("ADDRESS");
					if(b!=null){
						result.address=Common.bytesToStr(b);
					}
					
					b=xSqlRes.getBytes("COMMENT");
					if(b!=null){
						result.comment=Common.bytesToStr(b);
					}
	
					b=xSqlRes.getBytes("LPRNUMBER");
					if(b!=null){
						result.lpr=Common.bytesToStr(b);
					}
					
					// getInt yields 0 for a NULL COMETO, matching the field's default.
					result.comeToId=xSqlRes.getInt("COMETO");
				}
			}
		}catch(Exception xE){
			result=null;
			Common.logException(xE);
			
		}finally{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		
		return result;
	}
	
	/**
	 * The map is assigned before the query runs, so if the query fails the map keeps the rows read
	 * so far and getCardName will not try again.
	 */
	private void buildCardToNameMap(){
		SqlConnection xSqlConnection=null;
		cardToNameMap=new HashMap<Integer, String>();
		
		try{
			xSqlConnection=SqlPool.alloc();
			
			ResultSet xSqlRes;
			xSqlRes=xSqlConnection.query("SELECT ID,NAME FROM PERSONAL WHERE TYPE='EMP' AND EMP_TYPE='GUEST'");
			while(xSqlRes.next()){
				int id=0;
				String name="";
				
				id=xSqlRes.getInt("ID");
				
				{
					byte[] b;
					b=xSqlRes.getBytes("NAME");
					if(b!=null){
						name=Common.bytesToStr(b);
					}
				}
				
				cardToNameMap.put(id,name);
			}
		}catch(Exception xE){
			return;
			
		}finally{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		
	}
	
	/**
	 * Unknown ids fall back to a placeholder: id 17 gives "(ID=17)".
	 */
	public String getCardName(int iCardId){
		if(cardToNameMap==null){
			buildCardToNameMap();
		}
		
		String result=null;
		
		if(cardToNameMap!=null){
			result = cardToNameMap.get(iCardId);
		}
		
		if(result==null){
			result=String.format("(ID=%d)",iCardId);
		}
		
		return result;
	}
}
