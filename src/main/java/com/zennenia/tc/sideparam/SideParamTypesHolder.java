/*
 * Caches the side-parameter type definitions from SIDEPARAMTYPES, grouped by table id, and reads
 * and writes the per-object values kept in SIDEPARAMVALUES. Every value read passes through one
 * per-type normalizer, so malformed stored text comes back in a usable form: BOOL becomes "0"/"1",
 * and an ENUM value falls back to its first option. Writes go through pooled or caller-supplied
 * connections. After each write, the holder sends an async server notification and, for PERSONAL
 * and DEVICE objects, may write audit records. Type edits reload the cache and then call the
 * registered ChangeListeners. SideParamIterator streams per-employee value maps by walking an
 * OBJ_ID-ordered result set in step with a sorted employee id list.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.event.ChangeListener;

import org.jspecify.annotations.Nullable;

/**
 * Most accessors lock on the data map itself, so one reload blocks readers until the whole
 * SIDEPARAMTYPES query has been read.
 */
public class SideParamTypesHolder {
	/**
	 * Eager singleton: the constructor runs updateFromDb when the class initializes, so the first
	 * call to get() already queries the database.
	 */
	private static final SideParamTypesHolder instance=new SideParamTypesHolder();
	/**
	 * Maps a table id to its types in database row order, not in display order. A table with no
	 * types has no key at all, which is why each lookup checks for null.
	 */
	private final Map<SideParamType.TableId,List<SideParamType>> data=new HashMap<SideParamType.TableId,List<SideParamType>>();
	/**
	 * Guarded by its own lock rather than the data lock, so listener registration never waits on a
	 * database reload.
	 */
	private final List<ChangeListener> listeners=new ArrayList<ChangeListener>();
	private SideParamTypesHolder() {
		updateFromDb();
	}
	public static SideParamTypesHolder get() {
		return instance;
	}
	public int getParamCount(SideParamType.TableId id) {
		synchronized(data) {
			List<SideParamType> v=data.get(id);
			if (v==null) return 0;
			return v.size();
		}
	}
	/**
	 * Linear scan of the table's list. Returns the first type whose paramIdx matches, or null when
	 * the table or the index is unknown.
	 */
	public SideParamType getParamByIdx(SideParamType.TableId tableId,int paramIdx) {
		synchronized(data) {
			List<SideParamType> v=data.get(tableId);
			if (v==null) return null;
			for(SideParamType s:v) {
				if (s.getParamIdx()==paramIdx) return s;
			}
		}
		return null;
	}
	private SideParamType getParamByIdx(int paramIdx,List<SideParamType> list) {
		for(SideParamType s:list) {
			if (s.getParamIdx()==paramIdx) return s;
		}
		return null;
	}
	/**
	 * Matches the name exactly and case-sensitively, and returns the first hit in list order. A
	 * null table, a null name or no match all give -1.
	 */
	public int getParamIdxByName(SideParamType.TableId tableId,String name) {
		if (tableId==null) return -1;
		if (name==null) return -1;
		synchronized(data) {
			List<SideParamType> v=data.get(tableId);
			if (v==null) return -1;
			for(SideParamType s:v) {
				if (s.getName().equals(name)) return s.getParamIdx();
			}
		}
		return -1;
	}
	public SideParamType getParamByOrderIdx(SideParamType.TableId tableId,int orderIdx) {
		synchronized(data) {
			List<SideParamType> v=data.get(tableId);
			if (v==null) return null;
			for(SideParamType s:v) {
				if (s.getOrderIdx()==orderIdx) return s;
			}
		}
		return null;
	}
	/**
	 * A type is found only if both its type and its name match, so two types with the same name
	 * but different kinds stay distinct.
	 */
	private SideParamType getParamByName(SideParamType.TableId tableId,SideParamType.Type type,String name) {
		synchronized(data) {
			List<SideParamType> v=data.get(tableId);
			if (v==null) return null;
			for(SideParamType t:v) {
				if (t.getType()==type && t.getName().equals(name)) return t;
			}
		}
		return null;
	}
	/**
	 * Deletes are applied before stores, all on one pooled connection. Any exception stops both
	 * loops at that item and shows the database error. The cache is reloaded and listeners are
	 * fired whether or not the writes succeeded.
	 */
	public void storeToDb(ArrayList<SideParamType> toStore,ArrayList<SideParamType> toDelete) {
		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();
			for(SideParamType type:toDelete) {
				delImpl(xSqlConnection,type);
			}
			for(SideParamType type:toStore) {
				storeImpl(xSqlConnection,type);
			}
		}catch(Exception x) {
			Common.logException(x);
			x.printStackTrace();
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		updateFromDb();
		fireChanged();
	}
	/**
	 * When the query returns null, the method returns before clear(), so the cache keeps its
	 * previous contents. When an exception occurs partway through the rows, the map holds only the
	 * rows read before it.
	 */
	public void updateFromDb() {
		synchronized(data) {
			SqlConnection xSqlConnection=null;
			try {
				xSqlConnection=SqlPool.alloc();
				ResultSet xRes=xSqlConnection.query("SELECT * FROM SIDEPARAMTYPES");
				if (xRes==null) return;
				data.clear();
				while(xRes.next()) {
					SideParamType type=new SideParamType(xRes);
					List<SideParamType> types=data.get(type.getTableId());
					if (types==null) {
						types=new LinkedList<SideParamType>();
						data.put(type.getTableId(),types);
					}
					types.add(type);
				}
			}catch(Exception x) {
				Common.logException(x);
				x.printStackTrace();
				Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
			}finally {
				SqlPool.release(xSqlConnection);
				xSqlConnection=null;
			}
		}
	}
	/**
	 * Copies the cached list and sorts it with SideParamType's own compareTo, so callers can
	 * reorder the result without touching the cache. An unknown table gives a new empty list.
	 */
	public ArrayList<SideParamType> getParamsInOrder(SideParamType.TableId id) {
		List<SideParamType> types=data.get(id);
		if (types==null) return new ArrayList<SideParamType>();
		ArrayList<SideParamType> res=new ArrayList<>(types);
		Collections.sort(res);
		return res;
	}
	/**
	 * Variable names are the table's prefix followed by a 1-based index. For example, prefix + "3"
	 * maps to paramIdx 2 and is supported only if that type exists. A missing prefix or a
	 * non-numeric suffix gives false.
	 */
	public boolean isVarSupported(SideParamType.TableId tableId,String name) {
		if (tableId==null) return false;
		if (name==null) return false;
		if (!name.startsWith(tableId.getVarPrefix())) return false;
		try {
			int idx=Integer.parseInt(name.substring(tableId.getVarPrefix().length()))-1;
			return getParamByIdx(tableId,idx)!=null;
		}catch(Exception e) {
		}
		return false;
	}
	/**
	 * Produces the same prefix + (paramIdx+1) names that isVarSupported accepts, paired with each
	 * type's display name.
	 */
	public ArrayList<CondVar> getVars(SideParamType.TableId id) {
		ArrayList<CondVar> r=new ArrayList<>();
		synchronized(data) {
			List<SideParamType> types=data.get(id);
			if (types!=null) {
				for(SideParamType type:types) {
					r.add(new CondVar(id.getVarPrefix()+(type.getParamIdx()+1),type.getName()));
				}
			}
		}
		return r;
	}
	public void addChangeListener(ChangeListener l) {
		synchronized(listeners) {
			listeners.add(l);
		}
	}
	public void removeChangeListener(ChangeListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}
	}
	/**
	 * Listeners are called on a snapshot copied under the lock, so a listener may add or remove
	 * listeners during its callback. The event argument passed is always null.
	 */
	private void fireChanged() {
		List<ChangeListener> a;
		synchronized(listeners) {
			a=new ArrayList<ChangeListener>(listeners);
		}
		for(ChangeListener l:a) {
			l.stateChanged(null);
		}
	}
	/**
	 * A paramIdx of -1 marks a new type: it is inserted at a freshly chosen index. Any other value
	 * updates the existing row in place. The three relation flags are written as 1 only for
	 * PERSONAL types.
	 */
	private void storeImpl(SqlConnection xSqlConnection,SideParamType type) throws SQLException {
		SideParamType.TableId table_id=type.getTableId();
		int param_idx=type.getParamIdx();
		int order_idx=type.getOrderIdx();
		String name=type.getName();
		SideParamType.Type t=type.getType();
		boolean isEnum=(t==SideParamType.Type.ENUM);
		boolean readonly=type.isReadOnly();
		boolean empRelated=type.getTableId()==SideParamType.TableId.PERSONAL && type.isEmpRelated();
		boolean carRelated=type.getTableId()==SideParamType.TableId.PERSONAL && type.isCarRelated();
		boolean guestRelated=type.getTableId()==SideParamType.TableId.PERSONAL && type.isGuestRelated();
		// Picks the lowest unused index by walking the existing indices in ascending order. With
		// 0,1,3 stored, the walk stops at i=2 because 2 differs from 3. With 0,1,2 stored, the
		// loop ends and the new index is 3.
		if (param_idx==-1) {
			String query="SELECT PARAM_IDX FROM SIDEPARAMTYPES WHERE TABLE_ID="+table_id.getId()+" ORDER BY PARAM_IDX";
			ResultSet xSqlRes=xSqlConnection.query(query);
			int i=0;
			while(xSqlRes.next()) {
				if (i!=xSqlRes.getInt("PARAM_IDX")) {
					param_idx=i;
					break;
				}
				i++;
			}
			if (param_idx==-1) {
				param_idx=i;
			}
			query="INSERT INTO SIDEPARAMTYPES (TABLE_ID,PARAM_IDX,ORDER_IDX,NAME,TYPE,PARAMS,READONLY,PERSONAL_EMP_RELATED,PERSONAL_CAR_RELATED,PERSONAL_GUEST_RELATED) VALUES (";
			query+=table_id.getId()+",?,?,?,?,?,?,?,?,?)";
			xSqlConnection.update(query,param_idx,order_idx,name,t.name(),type.joinParamsToStr(),(readonly?1:0),(empRelated?1:0),(carRelated?1:0),(guestRelated?1:0));
			// Removes values left at this index by a previously deleted type, so a reused index
			// does not inherit old data.
			query="DELETE FROM SIDEPARAMVALUES WHERE TABLE_ID="+table_id.getId()+" AND PARAM_IDX="+param_idx;
			xSqlConnection.update(query);
			// An objId of -1 marks a change that concerns the type as a whole rather than one
			// object.
			notifyServerSideParamChanged(table_id,param_idx,-1);
		}else {
			String query="UPDATE SIDEPARAMTYPES SET ORDER_IDX=?,NAME=?,TYPE=?,PARAMS=?,READONLY=?,PERSONAL_EMP_RELATED=?,PERSONAL_CAR_RELATED=?,PERSONAL_GUEST_RELATED=? WHERE TABLE_ID="+table_id.getId()+" AND PARAM_IDX="+param_idx;
			xSqlConnection.update(query,order_idx,name,t.name(),type.joinParamsToStr(),(readonly?1:0),(empRelated?1:0),(carRelated?1:0),(guestRelated?1:0));
			// Deletes stored values that are no longer among the enum options. With options [A,B],
			// the statement becomes NOT VALUE IN (?,?) with A and B bound. An empty option list
			// deletes nothing.
			if (isEnum) {
				ArrayList<String> params=type.getParams();
				int size=params.size();
				if (size>0) {
					StringBuilder sb=new StringBuilder();
					Object[] values=new Object[size];
					for(int i=0;i<size;i++) {
						if (i>0)
							sb.append(",");
						sb.append("?");
						values[i]=params.get(i);
					}
					query="DELETE FROM SIDEPARAMVALUES WHERE TABLE_ID="+table_id.getId()+" AND PARAM_IDX="+param_idx+" AND NOT VALUE IN (%s)";
					xSqlConnection.update(String.format(query,sb.toString()),values);
					notifyServerSideParamChanged(table_id,param_idx,-1);
				}
			}
		}
	}
	/**
	 * Removes the type and all its values. For PERSONAL types, it also clears any PAYMENUITEMS
	 * references to this index, which are stored there as text. A null type is ignored.
	 */
	private void delImpl(SqlConnection xSqlConnection,SideParamType type) throws SQLException {
		if (type==null) return;
		SideParamType.TableId tableId=type.getTableId();
		int paramIdx=type.getParamIdx();
		String query="DELETE FROM SIDEPARAMTYPES WHERE TABLE_ID="+tableId.getId()+" AND PARAM_IDX="+paramIdx;
		xSqlConnection.update(query);
		query="DELETE FROM SIDEPARAMVALUES WHERE TABLE_ID="+tableId.getId()+" AND PARAM_IDX="+paramIdx;
		xSqlConnection.update(query);
		if (tableId==SideParamType.TableId.PERSONAL) {
			query="UPDATE PAYMENUITEMS SET RESTR_COUNT_PARAM1=NULL WHERE RESTR_COUNT_TYPE='SIDEPARAM' AND RESTR_COUNT_PARAM1='"+paramIdx+"'";
			xSqlConnection.update(query);
			query="UPDATE PAYMENUITEMS SET COST_PARAM1=NULL WHERE COST_TYPE='SIDEPARAM' AND COST_PARAM1='"+paramIdx+"'";
			xSqlConnection.update(query);
		}
		notifyServerSideParamChanged(tableId,paramIdx,-1);
	}
	/**
	 * Normalizes stored text per type. STRING is returned unchanged. BOOL becomes "0" unless it is
	 * exactly "1". TIME_HHMM becomes "00:00" when it cannot be parsed. DATE and DATETIME become ""
	 * when they cannot be parsed. An ENUM value outside its options becomes the first option
	 * (options [Red,Green] turn "Blue" into "Red"), or "" when there are no options. A reference
	 * that is not an integer, or is negative, becomes ""; "0" passes through.
	 */
	private String fixSideparamValue(String value,SideParamType type) {
		if (value==null || type==null)
			return "";
		SideParamType.Type t=type.getType();
		switch(t) {
		case STRING: 
			return value;
		case BOOL:
			if (!"1".equals(value)) value="0"; //for DB errors
			break;
		case TIME_HHMM:
			if (Common.strToTime(value,false,false)==-1) value="00:00"; //for DB errors
			break;
		case DATE:
			if (Common.strToDateNoTime2(value)==null) value=""; //for DB errors
			break;
		case DATETIME:
			Date date = Common.parseDateTime(value);
			if (date == null) {
				value = "";
			}
			break;
		case ENUM:		
			ArrayList<String> subparams=type.getParams();
			if (!subparams.isEmpty()) {
				boolean isItem=false;
				for(String p:subparams) {
					if (p.equals(value)) {
						isItem=true;
						break;
					}
				}
				if (!isItem) {
					value=subparams.get(0); //for DB errors
				}
			}else {
				value="";
			}
			break;
		case REF_TO_EMP:
		case REF_TO_DEP:
			int iVal=-1;
			try {
				iVal=Integer.parseInt(value);
			}catch(Exception e) {
			}
			if (iVal<0) {
				value="";
			}
			break;
		}
		return value;
	}
	/**
	 * An index with no cached type yields "", whatever the input.
	 */
	private String fixSideparamValue(String value,SideParamType.TableId tableId,int paramIdx) {
		SideParamType param=getParamByIdx(tableId,paramIdx);
		if (param==null) return "";
		return fixSideparamValue(value,param);
	}
	/**
	 * When MISC_SP_ISSUETIME is 1, a PERSONAL parameter whose name equals the localized issue-time
	 * label is read from PERSONAL.CODEKEYTIME, not from SIDEPARAMVALUES. It is formatted as a date
	 * only for DATE types and as a date-time without seconds otherwise. If no available person row
	 * matches, the stored value is read instead.
	 */
	public String getSideparamValue(SqlConnection xSqlConnection,SideParamType.TableId tableId,int objId,int paramIdx) throws SQLException {
		String res="";
		if (tableId==SideParamType.TableId.PERSONAL) {
			if (Globals.get().getInt("MISC_SP_ISSUETIME")==1) {
				SideParamType sp=getParamByIdx(tableId,paramIdx);
				if (sp!=null && sp.getName().equals(Common.getStr("PersonalParamEditTab.Misc.IssueTime"))) {
					ResultSet xRes=xSqlConnection.query("SELECT CODEKEYTIME FROM PERSONAL WHERE STATUS='AVAILABLE' AND ID="+objId);
					if (xRes!=null && xRes.next()) {
						Date date=xRes.getTimestamp("CODEKEYTIME");
						if (date!=null) {
							if (sp.getType()==SideParamType.Type.DATE) {
								res=Common.formatDate(date);
							}else {
								res=Common.dateToStrNoSec(date);
							}
						}
						return fixSideparamValue(res,tableId,paramIdx);
					}
				}
			}
		}
		ResultSet xRes=xSqlConnection.query("SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID="+tableId.getId()+" AND OBJ_ID="+objId+" AND PARAM_IDX="+paramIdx);
		if (xRes!=null && xRes.next()) {
			res=Common.bytesToStr(xRes.getBytes("VALUE"));
		}
		// An empty result skips normalization, so an object with no stored row yields "" even for
		// a BOOL type, where the normalizer would have produced "0".
		if (res!=null && "".equals(res)) {
			return res;
		}else {
			return fixSideparamValue(res,tableId,paramIdx); //for DB errors
		}
	}
	/**
	 * Pooled-connection wrapper: on a database error it shows the error and returns "", which
	 * callers cannot tell apart from an empty value.
	 */
	public String getSideparamValue(SideParamType.TableId tableId,int objId,int paramIdx) {
		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();
			return getSideparamValue(xSqlConnection,tableId,objId,paramIdx);
		}catch(Exception x) {
			Common.logException(x);
			x.printStackTrace();
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		return "";
	}
	/**
	 * Returns null, not "", when no type matches both the name and the type.
	 */
	public String getSideparamValue(SqlConnection xSqlConnection,SideParamType.TableId tableId,int objId,SideParamType.Type type,String name) throws SQLException {
		SideParamType param=getParamByName(tableId,type,name);
		return param==null?null:getSideparamValue(xSqlConnection,tableId,objId,param.getParamIdx());
	}
	/**
	 * Stored values are normalized per row. Every available EMP person without a row then gets the
	 * normalized form of "": "0" for BOOL, or the first option for ENUM. Rows stored for other
	 * persons stay in the map as well.
	 */
	public Map<Integer, String> getSideparamValueForAllEmp(SqlConnection xSqlConnection, int paramIdx) throws SQLException {
		HashMap<Integer, String> r=new HashMap<Integer, String>();
		SideParamType param=getParamByIdx(SideParamType.TableId.PERSONAL,paramIdx);
		if (param==null) return r;
		int id;
		String value;
		ResultSet xRes=xSqlConnection.query("SELECT OBJ_ID,VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID="+SideParamType.TableId.PERSONAL.getId()+" AND PARAM_IDX="+paramIdx);
		while(xRes.next()) {
			id=xRes.getInt("OBJ_ID");
			value=Common.bytesToStr(xRes.getBytes("VALUE"));
			value=fixSideparamValue(value,param);
			r.put(id, value);
		}
		String defaultValue=fixSideparamValue("", param);
		xRes=xSqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'");
		while(xRes.next()) {
			id=xRes.getInt("ID");
			if (r.get(id)==null) {
				r.put(id, defaultValue);
			}
		}
		return r;
	}
	/**
	 * Returns null for a negative objId or a null connection, and an empty map when the table has
	 * no types. The set only narrows the SQL. The loop below still adds an entry for every type of
	 * the table, so types outside the set appear with their normalized empty value.
	 */
	public Map<Integer, String> getSideparamValues(SqlConnection xSqlConnection,
			SideParamType.TableId tableId,Set<Integer> sideparamSet, int objId) throws SQLException {
		if (objId<0 || xSqlConnection==null) return null;
		Map<Integer,String> resultMap=new HashMap<>();
		List<SideParamType> types=data.get(tableId);
		if (types==null || types.isEmpty()) return resultMap;
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT PARAM_IDX, VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=");
		sb.append(tableId.getId());
		sb.append(" AND OBJ_ID=");
		sb.append(objId);
		if (sideparamSet!=null && !sideparamSet.isEmpty()) {
			StringJoiner sideParamsJoiner=new StringJoiner(",","(",")");
			for(Integer sideParam:sideparamSet) {
				sideParamsJoiner.add(sideParam.toString());
			}
			sb.append(" AND PARAM_IDX IN ");
			sb.append(sideParamsJoiner);
		}
		int paramIdx;
		String value;
		ResultSet xRes=xSqlConnection.query(sb.toString());
		while(xRes.next()) {
			paramIdx=xRes.getInt("PARAM_IDX");
			value=Common.bytesToStr(xRes.getBytes("VALUE"));
			resultMap.put(paramIdx, value);
		}
		for(SideParamType type:types) {
			value=resultMap.get(type.getParamIdx());
			if (value==null) {
				value="";
			}
			resultMap.put(type.getParamIdx(), fixSideparamValue(value, type));
		}
		return resultMap;
	}
	/**
	 * Returns null both on a database error and when getSideparamValues rejects its arguments.
	 */
	public Map<Integer, String> getSideparamValuesForEmp(Set<Integer> sideparamSet, int objId) {
		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();
			return getSideparamValues(xSqlConnection,SideParamType.TableId.PERSONAL,sideparamSet,objId);
		}catch(Exception x) {
			Common.logException(x);
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}finally {
			SqlPool.release(xSqlConnection);
		}
		return null;
	}
	
	public Map<Integer, String> getSideparamValueForAllEmp(int paramIdx) {
		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();
			return getSideparamValueForAllEmp(xSqlConnection,paramIdx);
		}catch(Exception x) {
			Common.logException(x);
			x.printStackTrace();
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		return null;
	}
	/**
	 * Values come back raw, without normalization. An employee with no matching rows is simply
	 * absent from the outer map. getOrDefault followed by put builds each employee's inner map the
	 * first time it is seen.
	 */
	public Map<Integer,Map<Integer, String>> getEmpSideparamValues(Set<Integer> paramIds,Set<Integer> empIds) {
		SideParamType.TableId id=SideParamType.TableId.PERSONAL;
		String empIn=empIds.stream().
				map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
		String paramIn=paramIds.stream().
				map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
		int objId;
		int paramIdx;
		String value;
		Map<Integer,Map<Integer, String>> result=new HashMap<>();
		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();
			ResultSet xRes=xSqlConnection.query("SELECT OBJ_ID,VALUE,PARAM_IDX FROM SIDEPARAMVALUES WHERE TABLE_ID="+id.getId()+" AND OBJ_ID IN "+empIn+" AND PARAM_IDX IN "+paramIn);
			while(xRes.next()) {
				objId=xRes.getInt("OBJ_ID");
				paramIdx=xRes.getInt("PARAM_IDX");
				value=Common.bytesToStr(xRes.getBytes("VALUE"));
				Map<Integer,String> tmpMap=result.getOrDefault(objId,new HashMap<>());
				tmpMap.put(paramIdx, value);
				result.put(objId, tmpMap);
			}
		}catch(Exception x) {
			Common.logException(x);
			x.printStackTrace();
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
			return null;
		}finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		return result;
	}
	/**
	 * Unlike humanizeSideparamValue, this does not normalize first. BOOL shows yes only for
	 * exactly "1". Both reference kinds are resolved through the personal data holder, and an id
	 * of 0 or less, or an unknown id, shows "".
	 */
	public String humanizeSideparamValueForSearch(SideParamType.TableId tableId,int paramIdx,String value) {
		SideParamType type=getParamByIdx(tableId,paramIdx);
		if (type==null) return value;
		if (type.getType()==SideParamType.Type.BOOL) {
			return Common.getStr("1".equals(value)?"common.yes":"common.no");
		}else if (type.getType()==SideParamType.Type.REF_TO_DEP || type.getType()==SideParamType.Type.REF_TO_EMP) {
			int id=0;
			try {
				id=Integer.parseInt(value);
			}catch(Exception e) {
			}
			PersonalDataItem item=id>0?Database.getPersonalDataHolder().getById(id):null;
			if (item==null) return "";
			return item.name;
		}else {
			return value;
		}
	}
	/**
	 * Uses two pooled connections in turn: first raw stored values (read with getString, not
	 * bytesToStr), then the list of available EMP ids. Each such employee gets an entry for every
	 * PERSONAL type, with missing ones as "" and not normalized. A failure in either step returns
	 * null.
	 */
	public Map<Integer, Map<Integer, String>> getAllEmpSideparamValues() {
		SideParamType.TableId table=SideParamType.TableId.PERSONAL;
		Map<Integer, Map<Integer, String>> r=new HashMap<>();
			//check if personal params exist
			List<SideParamType> types=data.get(table);
			if (types==null || types.isEmpty()) return r;
			SqlConnection xSqlConnection=null;
			try {
				xSqlConnection=SqlPool.alloc();
				ResultSet xRes=xSqlConnection.query("SELECT OBJ_ID,PARAM_IDX,VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID="+table.getId());
				while(xRes.next()) {
					int objId=xRes.getInt(1);
					int paramIdx=xRes.getInt(2);
					String value=xRes.getString(3);
					Map<Integer, String> currentData=r.computeIfAbsent(objId, (k) -> new HashMap<>());
					currentData.put(paramIdx, value);
				}
			}catch(Exception x) {
				Common.logException(x);
				Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
				return null;
			}finally {
				SqlPool.release(xSqlConnection);
				xSqlConnection=null;
			}
			//fill empty params
			try {
				xSqlConnection=SqlPool.alloc();
				ResultSet xRes=xSqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'");
				while(xRes.next()) {
					int empId=xRes.getInt(1);
					Map<Integer, String> empData=r.get(empId);
					if (empData==null) {
						empData=new HashMap<>();
						r.put(empId, empData);
					}
					for(SideParamType type:types) {
						String value=empData.get(type.getParamIdx());
						if (value==null) value="";
						empData.put(type.getParamIdx(), value);
					}
				}
			}catch(Exception x) {
				Common.logException(x);
				Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
				return null;
			}finally {
				SqlPool.release(xSqlConnection);
				xSqlConnection=null;
			}
			return r;
	}
	
	public void storeSideparamValue(SqlConnection xSqlConnection,SideParamType.TableId tableId,int objId,int paramIdx,String value) throws SQLException {
		storeSideparamValue(xSqlConnection, null, tableId, objId, paramIdx, value, null);
	}
	
	/**
	 * Wraps one object and one index into singleton collections. A null prettyValue makes the
	 * audit record fall back to the raw value.
	 */
	public void storeSideparamValue(SqlConnection xSqlConnection,@Nullable AuditPoint auditPoint,SideParamType.TableId tableId,int objId,int paramIdx,String value,@Nullable String prettyValue) throws SQLException {
		storeSideParamValues(xSqlConnection,auditPoint,tableId,Collections.singletonList(objId),Collections.singletonMap(paramIdx,value),Collections.singletonMap(paramIdx,prettyValue));
	}
	
	/**
	 * Replaces the values of the given indices for all given objects. An empty id collection or
	 * map does nothing, including sending no notification. A null value in the map deletes that
	 * index without inserting a new row.
	 */
	protected void storeSideParamValues(SqlConnection connection,@Nullable AuditPoint auditPoint,SideParamType.TableId table,Collection<Integer> objIds,Map<Integer,String> indexValueMap,@Nullable Map<Integer,@Nullable String> indexPrettyValueMap) throws SQLException {
		if (objIds.isEmpty() || indexValueMap.isEmpty()) return;
		AuditValuesMap newValues = null;
		if (auditPoint != null) {
			// The audit value set is built once from the map and shared by every object's log
			// entry. It requires each non-null key to name a cached type, because the lookup
			// result is dereferenced without a check.
			newValues = new AuditValuesMap();
			for(Map.Entry<Integer,String> entry:indexValueMap.entrySet()) {
				String value=entry.getValue();
				if (value==null) continue;
				SideParamType sideParamType = getParamByIdx(table,entry.getKey().intValue());
				String paramName = sideParamType.getName();
				switch (sideParamType.getType()) {
					case STRING, TIME_HHMM, DATE, DATETIME, ENUM ->
						newValues.add(paramName,value);
					case BOOL -> {
						newValues.add(paramName,value.equals("1"));
					}
					// Reference values are audited by their display text when the caller supplied
					// one, otherwise by the raw id string.
					case REF_TO_EMP,REF_TO_DEP -> {
						String prettyValue=(indexPrettyValueMap!=null?indexPrettyValueMap.get(entry.getKey()):null);
						if (prettyValue==null) prettyValue=value;
						newValues.add(paramName, prettyValue);
					}
				}
			}
		}
		// Object ids are grouped by PersonalTab.batches with size 300, which keeps the IN lists
		// and the multi-row inserts bounded per statement.
		List<List<Integer>> ids = PersonalTab.batches(new ArrayList<>(objIds), 300).toList();
		for (List<Integer> part : ids) {
			// Deletes the rows for every key in the map, including keys whose value is null. That
			// is how a null value clears a parameter.
			connection.update("DELETE FROM SIDEPARAMVALUES WHERE TABLE_ID=%d AND OBJ_ID IN %s AND PARAM_IDX IN %s"
					.formatted(table.getId(),
							part.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")")),
							indexValueMap.keySet().stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"))
					));
			// When all values are null, the batch only deletes and writes no audit records.
			if (!indexValueMap.values().stream().allMatch(Objects::isNull)) {
				// Writes one row per object per non-null entry, with single quotes doubled. For
				// objects [5,7] and map {2:"a",3:null}, it inserts (5,T,2,'a') and (7,T,2,'a'),
				// and index 3 is left deleted.
				connection.update("INSERT INTO SIDEPARAMVALUES (OBJ_ID,TABLE_ID,PARAM_IDX,VALUE) VALUES %s"
						.formatted(indexValueMap.entrySet().stream().filter(entry -> entry.getValue() != null)
								.map(entry -> part.stream().map(e -> "(%d,%d,%d,'%s')"
										.formatted(e, table.getId(), entry.getKey(), entry.getValue().replace("'", "''")))
										.collect(Collectors.joining(","))).collect(Collectors.joining(","))));
				// One audit record per object, only for the PERSONAL and DEVICE tables. Each
				// record needs the object to be present in its data holder, because its name is
				// read directly.
				if (auditPoint != null) {
					if (table == SideParamType.TableId.PERSONAL) {
						for (int id : part) {
							PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
							AuditDescription description = AuditDescription.of(AuditAction.EMP_UPDATE, item.name);
							AuditObject object = AuditObject.of(item);
							AuditLog auditLog = AuditLog.builder(auditPoint, description)
									.newValues(newValues)
									.firstObject(object)
									.objLink(id)
									.build();
							AuditService.log(connection, auditLog);
						}
					} else if (table == SideParamType.TableId.DEVICE) {
						for (int id : part) {
							HwDataItem item = Database.getHwDataHolder().getById(id);
							AuditDescription description = AuditDescription.of(AuditAction.AP_UPDATE, item.getName());
							AuditObject object = AuditObject.of(item);
							AuditLog auditLog = AuditLog.builder(auditPoint, description)
									.newValues(newValues)
									.firstObject(object)
									.objLink(id)
									.build();
							AuditService.log(connection, auditLog);
						}
					}
				}
			}
		}
		// Sends one notification for each pair of id batch and index batch. All of them go out
		// only after every batch has been written.
		List<List<Integer>> indexes = PersonalTab.batches(new ArrayList<>(indexValueMap.keySet()), 300).toList();
		for (List<Integer> idPart : ids) {
			for (List<Integer> idxPart : indexes) {
				notifyServerSideParamsChanged(table, idxPart, idPart);
			}
		}
	}

	public void storeSideparamValue(SideParamType.TableId tableId,int objId,int paramIdx,String value) {
		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlPool.alloc();
			storeSideparamValue(xSqlConnection,tableId,objId,paramIdx,value);
		}catch(Exception x) {
			Common.logException(x);
			x.printStackTrace();
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
	}
	/**
	 * Normalizes before formatting, so an invalid ENUM shows its first option and any BOOL other
	 * than "1" shows no. Reference ids of 0 or less, or ids not found in the personal data holder,
	 * show "".
	 */
	public String humanizeSideparamValue(SideParamType.TableId tableId,int paramIdx,String value) {
		SideParamType type=getParamByIdx(tableId,paramIdx);
		if (type==null) return value;
		value=fixSideparamValue(value,type);
		if (type.getType()==SideParamType.Type.BOOL) {
			return Common.getStr("1".equals(value)?"common.yes":"common.no");
		}else if (type.getType()==SideParamType.Type.REF_TO_DEP || type.getType()==SideParamType.Type.REF_TO_EMP) {
			int id=0;
			try {
				id=Integer.parseInt(value);
			}catch(Exception e) {
			}
			if (id>0) Database.get();
			PersonalDataItem item=id>0?Database.getPersonalDataHolder().getById(id):null;
			if (item==null) return "";
			return item.name;
		}else {
			return value;
		}
	}
	/**
	 * The message body is the table id, a parameter count of 1, the index, an object count of 1,
	 * and the object id. Serialization overflow is logged and the message is not sent.
	 */
	public void notifyServerSideParamChanged(SideParamType.TableId tableId,int paramIdx,int objId) {
		try {
			Message msg=new Message(36);
			msg.putAsyncHeader(339);
			msg.putInt(tableId.getId());
			msg.putInt(1); //paramSize
			msg.putInt(paramIdx);
			msg.putInt(1); //obj ids size
			msg.putInt(objId);
			Server.get().sendAsync(msg);
		}catch(Message.EndOfBufferException ex) {
			Common.logException(ex);
		}
	}
	/**
	 * Same layout as the single-parameter form, with each count followed by that many ints.
	 */
	public void notifyServerSideParamsChanged(SideParamType.TableId tableId, Collection<Integer> paramIndexes, Collection<Integer> objIds) {
		try {
			Message msg=new Message();
			msg.putAsyncHeader(339);
			msg.putInt(tableId.getId());
			msg.putInt(paramIndexes.size()); //paramSize
			for (Integer paramIdx:paramIndexes){
				msg.putInt(paramIdx);
			}
			msg.putInt(objIds.size()); //obj ids size
			for (Integer objId:objIds){
				msg.putInt(objId);
			}
			Server.get().sendAsync(msg);
		}catch(Message.EndOfBufferException ex) {
			Common.logException(ex);
		}
	}


	/**
	 * Iterator whose methods may throw checked exceptions, which java.util.Iterator does not
	 * allow.
	 */
	public interface ThrowingIterator<E> {
		boolean hasNext() throws Exception;

		E next() throws Exception;
	}

	/**
	 * Inner, not static, class, so it reads the holder's cache and uses its value normalizer.
	 * Callers must construct it, call init, then alternate hasNext and next. hasNext closes the
	 * connections once the employees run out; stopping early needs an explicit close.
	 */
	public class SideParamIterator implements ThrowingIterator<Map.Entry<Integer, Map<Integer, String>>>, AutoCloseable {

		private final Set<Integer> sideParamSet;
		/**
		 * Starts as a TreeSet in ascending id order to match ORDER BY OBJ_ID. init with
		 * orderByName replaces it with ids in name order.
		 */
		private Set<Integer> employeeSet;

		private Iterator<Integer> employeeIterator;

		private final List<SideParamType> types;

		private SqlConnection sqlConnectionSideParam = null;
		private ResultSet resultSetSideParam = null;

		private SqlConnection sqlConnectionPersonal = null;
		private ResultSet resultSetPersonal = null;


		/**
		 * These flags make the first next() advance the side-parameter cursor onto its first row
		 * exactly once.
		 */
		private boolean isResultSetSideParamNextCalled = false;
		private boolean isResultSetPersonalNextCalled = false;

		private boolean resultSetSideParamHasNext = false;
		private boolean resultSetPersonalHasNext = false;

		public Set<Integer> getEmployeeSet() {
			return employeeSet;
		}

		/**
		 * A null or empty employee set is rejected. The cached PERSONAL type list is captured
		 * here, and a later reload puts new lists in the map, so this iterator keeps the list it
		 * took.
		 */
		public SideParamIterator(Set<Integer> sideParamSet, Set<Integer> employeeSet) {
			if (employeeSet == null || employeeSet.isEmpty()) {
				throw new IllegalArgumentException("got empty employee set");
			}
			this.sideParamSet = sideParamSet;
			this.employeeSet = new TreeSet<>(employeeSet);
			employeeIterator = this.employeeSet.iterator();
			types = data.get(SideParamType.TableId.PERSONAL);
		}

		//CREATES SQL CONNECTIONS!!!
		public void init(boolean orderByName) throws SQLException {
			// The same id list feeds both the name-ordering query and the value query.
			String empIn = employeeSet.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));

			// Reorders ids by PERSONAL.NAME then ID on a short-lived connection that is closed
			// right after. Ids without a PERSONAL row drop out of the iteration. The order must
			// match the value query's ORDER BY PERSONAL.NAME, OBJ_ID, or the merge in next() would
			// skip rows.
			if (orderByName) {
				Set<Integer> idSet = new LinkedHashSet<>();
				SqlConnection connection = SqlConnectionFactory.createSqlConnection();
				ResultSet resultSet = connection.query("SELECT ID FROM PERSONAL WHERE ID IN " + empIn + " ORDER BY NAME, ID");
				while (resultSet.next()) {
					int id = resultSet.getInt("ID");
					idSet.add(id);
				}
				connection.close();
				employeeSet = idSet;
				employeeIterator = employeeSet.iterator();
			}

			// The join exists only so the rows can be sorted by employee name in the same order as
			// employeeSet.
			StringBuilder sideParamQuery = new StringBuilder();
			if (orderByName) {
				sideParamQuery.append("SELECT SIDEPARAMVALUES.OBJ_ID AS OBJ_ID,");
				sideParamQuery.append(" SIDEPARAMVALUES.PARAM_IDX AS PARAM_IDX, SIDEPARAMVALUES.VALUE AS VALUE");
				sideParamQuery.append(" FROM SIDEPARAMVALUES JOIN PERSONAL ON SIDEPARAMVALUES.OBJ_ID=PERSONAL.ID");
			} else {
				sideParamQuery.append("SELECT OBJ_ID, PARAM_IDX, VALUE FROM SIDEPARAMVALUES");
			}

			sideParamQuery.append(" WHERE TABLE_ID=" + SideParamType.TableId.PERSONAL.getId());
			sideParamQuery.append(" AND OBJ_ID IN ");
			sideParamQuery.append(empIn);

			if (sideParamSet != null && !sideParamSet.isEmpty()) {
				String sideParamIdxIn = sideParamSet.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
				sideParamQuery.append(" AND PARAM_IDX IN ");
				sideParamQuery.append(sideParamIdxIn);
			}
			if (orderByName) {
				sideParamQuery.append(" ORDER BY PERSONAL.NAME, SIDEPARAMVALUES.OBJ_ID");
			} else {
				sideParamQuery.append(" ORDER BY OBJ_ID");
			}
			// This connection and its result set stay open across next() calls until close().
			sqlConnectionSideParam = SqlConnectionFactory.createSqlConnection(true);
			resultSetSideParam = sqlConnectionSideParam.query(sideParamQuery.toString());
		}

		@Override
		public boolean hasNext() {
			boolean hasNext = employeeIterator.hasNext();
			if (!hasNext) {
				close();
			}
			return hasNext;
		}


		@Override
		public Map.Entry<Integer, Map<Integer, String>> next() throws SQLException {

			Integer empId = employeeIterator.next();
			Map<Integer, String> empSideParams = new LinkedHashMap<>();
			Map.Entry<Integer, Map<Integer, String>> result = new AbstractMap.SimpleEntry<>(empId, empSideParams);

			if (resultSetSideParam == null && resultSetPersonal == null) {
				throw new IllegalStateException("call init() first");
			}
			if (types == null || types.isEmpty()) return result;

			int sideParamObjId;

			if (!isResultSetSideParamNextCalled) {
				if (resultSetSideParam != null) {
					resultSetSideParamHasNext = resultSetSideParam.next();
				}
				isResultSetSideParamNextCalled = true;
			}

			if (!isResultSetPersonalNextCalled) {
				if (resultSetPersonal != null) {
					resultSetPersonalHasNext = resultSetPersonal.next();
				}
				isResultSetPersonalNextCalled = true;
			}

			// Merge step. If the cursor's OBJ_ID is this employee, it consumes every consecutive
			// row for them and stops on the next employee's first row. Otherwise the cursor stays
			// put. For employees [3,5,8] and rows (3,0),(3,1),(8,0): call one takes both rows for
			// 3, call two finds none for 5, call three takes (8,0).
			if (resultSetSideParamHasNext) {
				sideParamObjId = resultSetSideParam.getInt("OBJ_ID");
				// collect all consecutive rows that belong to the current employee
				if (sideParamObjId == empId) {
					empSideParams.put(resultSetSideParam.getInt("PARAM_IDX"), Common.bytesToStr(resultSetSideParam.getBytes("VALUE")));
					isResultSetSideParamNextCalled = true;
					while ((resultSetSideParamHasNext = resultSetSideParam.next()) && resultSetSideParam.getInt("OBJ_ID") == empId) {
						empSideParams.put(resultSetSideParam.getInt("PARAM_IDX"), Common.bytesToStr(resultSetSideParam.getBytes("VALUE")));
					}
				}
			}

			// Adds "" for any type missing a row, then normalizes every type's value. Indices that
			// are not among the captured types stay raw. The LinkedHashMap keeps the stored rows
			// first and the filled-in types after them.
			for (SideParamType type : types) {
				String value = empSideParams.computeIfAbsent(type.getParamIdx(), (k) -> "");
				empSideParams.put(type.getParamIdx(), fixSideparamValue(value, type));
			}
			return result;
		}

		@Override
		public void close() {
			if (sqlConnectionSideParam != null) {
				sqlConnectionSideParam.close();
				sqlConnectionSideParam = null;
			}
			if (sqlConnectionPersonal != null) {
				sqlConnectionPersonal.close();
				sqlConnectionPersonal = null;
			}
			if (resultSetSideParam != null) {
				try {
					resultSetSideParam.close();
				} catch (Exception ignore) {
				} finally {
					resultSetSideParam = null;
				}
			}
			if (resultSetPersonal != null) {
				try {
					resultSetPersonal.close();
				} catch (Exception ignore) {
				} finally {
					resultSetPersonal = null;
				}
			}
		}
	}
}
