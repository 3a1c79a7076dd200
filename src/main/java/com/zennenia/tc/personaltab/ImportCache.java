/*
 * Caches the available departments and employees from the PERSONAL table so that an import can
 * resolve and create them without querying again for each row. load() must run first: it reads the
 * configured path delimiter, refreshes account types, then reloads departments and employees.
 * getDep walks a delimited department path down from the root (parent 0), matching each level by
 * parent and name, and inserts missing levels into the database and the cache unless told not to.
 * Employees are indexed by id, by parent and name, and by valid code key, and addEmp and updateEmp
 * keep all of these indexes in step.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.pay.AccTypesDataHolder;
import com.zennenia.tc.pay.PayTools;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ImportCache
{	
	/**
	 * One cached department row, flagged with whether the active user's department restriction
	 * allows it.
	 */
	private static class Dep
	{
		public Dep(int id, int parentId, 
				String name,
				boolean bAccessableForCurrentUser)
		{
			m_id = id;
			m_parentId = parentId;
			m_sName = name;
			m_bAccessableForCurrentUser = bAccessableForCurrentUser;
		}
		
		public int m_id;
		public int m_parentId;		
		public String m_sName;
		public boolean m_bAccessableForCurrentUser;
	}
		

	private static class Emp
	{
		public int id;
		public int parentId;		
		public String name;
		public byte[] key;
	}
	

	
	/**
	 * Map key that pairs a parent id with a name; name must be non-null, because equals and
	 * hashCode call it directly.
	 */
	private static class IdAndName
	{
		public IdAndName(int _id, String _name)
		{
			id = _id;
			name = _name;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;
			
			if (!(obj instanceof IdAndName))
				return false;
			
			IdAndName objImpl = (IdAndName)obj;
							
			return id == objImpl.id && name.equals(objImpl.name);
		}		
		
		@Override
		public int hashCode()
		{
			return id ^ name.hashCode();
		}
		
		public int id;
		public String name;
	}
	
	/**
	 * Wraps a byte array so that hash maps compare keys by content through Arrays.equals and
	 * Arrays.hashCode, not by array identity.
	 */
	private static class Codekey
	{
		public Codekey(byte[] _key)
		{
			key = _key;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;
			
			if (!(obj instanceof Codekey))
				return false;
			
			Codekey objImpl = (Codekey)obj;
							
			return Arrays.equals(key, objImpl.key);
		}
		
		public byte[] key;
			
		@Override
		public int hashCode()
		{			
			return Arrays.hashCode(key);
		}
	}
	
	
	/**
	 * Comma until load() replaces it with the configured delimiter.
	 */
	private String depSplitChar = ",";
	
	public ImportCache()
	{
	}
	
	/**
	 * Each loader clears its collections first, so calling load() again rebuilds the cache instead
	 * of adding duplicates.
	 */
	public void load() throws SQLException
	{
		depSplitChar = Configuration.get().getValue("Personal.Import.DepsDelimiter");
		
		accTypesDataHolder.updateFromDb();
		
		loadDepsFromDb();
		loadEmpsFromDb();
	}
	
	public void createDefaultAccsForNewEmp(int empId)
	{
		PayTools.createDefaultAccsForNewEmp(empId, accTypesDataHolder);
	}
	
	private void loadDepsFromDb() throws SQLException
	{
		m_xDeps.clear();
		
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			
			String query = "SELECT ID, PARENT_ID, NAME FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE'";
			ResultSet xSqlRes = xSqlConnection.query(query);
			
			while(xSqlRes.next())
			{
				int id = xSqlRes.getInt("ID");
				int parentId = xSqlRes.getInt("PARENT_ID");
				
				// A NULL name becomes an empty string, so the equals call in searchForDep never
				// gets a null field.
				String sName = "";
				byte[] b = xSqlRes.getBytes("NAME");
				if (b!=null)
					sName = Common.bytesToStr(b);
				
				boolean bAccessable = true;
				// Without a restriction every department counts as accessible; with one, only ids
				// in the user's accessible set do.
				if (ActiveUser.getUser().isDepRestriction())
				{
					Set<Integer> xAccessableDeps = ActiveUser.getUser().getAccessableDepSet(); 
					bAccessable = xAccessableDeps.contains(id);
				}
				
				Dep xDep = new Dep(id, parentId, sName,bAccessable);
				m_xDeps.add(xDep);
			}
		} 
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	/**
	 * Linear scan that returns the first department with this exact parent and name, or null.
	 */
	private Dep searchForDep(int parentId, String sName)
	{
		for(Dep x:m_xDeps)
		{
			if (x.m_parentId==parentId &&
				x.m_sName.equals(sName))
			{
				return x;
			}
		}		
		
		return null;
	}
	
	/**
	 * Returns the id of the last path level, 0 for a blank string, or -1 after logging an error
	 * and keeping the dialog open; with doNotAutocreate, a missing level leaves id at -1 and the
	 * walk continues under parent -1.
	 */
	public int getDep(String depStr, boolean doNotAutocreate, ProgressDialog progressDialog)
	{
		depStr = depStr.trim();
		
		if (depStr.length()==0)
			return 0;
		
		int iCurDep = 0;
		// split takes a regex, so the delimiter is escaped; "Sales,East" gives ["Sales","East"],
		// and because split drops trailing empty strings, "Sales," gives just ["Sales"].
		String[] depPath = depStr.split("\\"+depSplitChar);
		for(int i=0;i<depPath.length;i++)
		{
			String sNextDep = depPath[i].trim();
			// An empty inner or leading segment such as "Sales,,East" or ",Sales" rejects the
			// whole path.
			if (sNextDep.length()==0)
			{
				progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.WrongDepSyntax")+" "+depStr);
				progressDialog.setCloseAfterCompletion(false);
				return -1;
			}
			
			// Truncating before both lookup and insert means a long name matches the row created
			// for it earlier.
			if (sNextDep.length()>200)
				sNextDep = sNextDep.substring(0, 200);
		
			Dep xDep = searchForDep(iCurDep,sNextDep);
			
			int id = -1;
			if (xDep != null)
				id = xDep.m_id;
			
			
			// An existing but forbidden level aborts the path instead of creating a duplicate
			// beside it.
			if ((xDep != null) && 
				(!xDep.m_bAccessableForCurrentUser))
			{
				progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToCreateDepDueToDepRest")+" "+depStr);
				progressDialog.setCloseAfterCompletion(false);
				return -1;
			}
			
			
			if (id==-1)
			{
				if (!doNotAutocreate)
				{
					SqlConnection xSqlConnection = null;
					try
					{
						xSqlConnection = SqlPool.alloc();
						
						// TODO unsafe transaction, we do two separate actions
						
						String sDatetime = Common.formatDatetime(new Date());
						String sQuery =
						  "INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS,CREATEDTIME)"+
							  " VALUES ( "+
								  iCurDep+", "+
								  "'DEP'"+","+
								  "?, "+
								  "'AVAILABLE', "+
								  "'"+sDatetime+"'"+
							  " );";
						
						// The name is bound as a byte parameter, while the parent id and timestamp
						// are concatenated into the SQL.
						xSqlConnection.update(sQuery, new Object[]{Common.strToBytes(sNextDep)});
						
						id = xSqlConnection.queryLastAutoId("PERSONAL");
						
						// Grants the user the new department, so the restriction does not block
						// records placed under it.
						if (ActiveUser.getUser().isDepRestriction())
							ActiveUser.getUser().addAccessableDepOnTheFly(id);
					
						
						// Caching the new level lets later rows with the same path find it instead
						// of inserting it again.
						m_xDeps.add(new Dep(id,iCurDep,sNextDep,true));					
						UserLog.log(Common.getStr("UserLog.personaltab.xlsimport.depCreated", sNextDep));
					} 
					catch (Exception xE)
					{
						Common.logException(xE);
			
						progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToCreateDep")+" "+depStr);
						progressDialog.setCloseAfterCompletion(false);
						
						return -1;
					}
					finally
					{
						SqlPool.release(xSqlConnection);
						xSqlConnection = null;					
					}
					
					if (id==-1)
					{					
						progressDialog.addLogLine(Common.getStr("PersonalTab.Import.Dialog.FailedToCreateDep")+" "+depStr);					
						progressDialog.setCloseAfterCompletion(false);
						
						return -1;
					}
				}
			}
			
			// The found or created id becomes the parent searched for the next segment.
			iCurDep = id;
		}
		
		return iCurDep;
	}
	
	private void loadEmpsFromDb() throws SQLException
	{
		m_xEmps.clear();
		m_xEmpById.clear();
		m_xEmpsByParentAndName.clear();
		m_xEmpsByCodekey.clear();
		
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
						
			String query = "SELECT ID,PARENT_ID,NAME,CODEKEY FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'";
			ResultSet xSqlRes = xSqlConnection.query(query);
			while(xSqlRes.next())
			{				
				int id = xSqlRes.getInt("ID");
				int parentId = xSqlRes.getInt("PARENT_ID");
				String name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				byte[] key = xSqlRes.getBytes("CODEKEY");
				
				Emp emp = new Emp(); 
				emp.id = id;
				emp.parentId = parentId;
				emp.name = name;
				emp.key = key;
				
				m_xEmps.add(emp);
				m_xEmpById.put(id, emp);
				// When two employees share a parent and name, the later row replaces the earlier
				// one in this map, although m_xEmps keeps both.
				m_xEmpsByParentAndName.put(new IdAndName(parentId, name), emp);
				
				// Only keys that pass isKeyCorrect are indexed, so getEmpsWithKeysCount counts
				// distinct valid keys and not all employees.
				if (Common.isKeyCorrect(key))
				{							
					m_xEmpsByCodekey.put(new Codekey(key), emp);
				}				
			}
		} 
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	/**
	 * Returns -1 when no employee with this name sits directly under depId.
	 */
	public int findEmp(int depId, String name)
	{
		Emp emp = m_xEmpsByParentAndName.get(new IdAndName(depId,name));
		return (emp==null)? -1:emp.id;		
	}
	
	public int findEmp(byte[] key)
	{
		Emp emp = m_xEmpsByCodekey.get(new Codekey(key));
		return (emp==null)? -1:emp.id;
	}
	
	public int getEmpsWithKeysCount()
	{
		return m_xEmpsByCodekey.size();
	}
	
	/**
	 * Changes only the cache; the caller is expected to have written the row already.
	 */
	public void addEmp(int id, int parentId, String name, byte[] key)
	{
		Emp emp = new Emp(); 
		emp.id = id;
		emp.parentId = parentId;
		emp.name = name;
		emp.key = key;
		
		m_xEmps.add(emp);
		m_xEmpById.put(id, emp);
		m_xEmpsByParentAndName.put(new IdAndName(parentId, name), emp);
		
		if (Common.isKeyCorrect(key))
		{							
			m_xEmpsByCodekey.put(new Codekey(key), emp);
		}
	}
	
	/**
	 * The old key entry is removed before the new key is stored, so the key index never maps a
	 * stale key to this employee.
	 */
	public void updateEmp(int id, byte[] newKey)
	{
		Emp emp = m_xEmpById.get(id);
		if (emp==null)
			Common.fatalErrorNoOwner("assert: emp==null in changeEmp");
		
		if (Common.isKeyCorrect(emp.key))
			m_xEmpsByCodekey.remove(new Codekey(emp.key));
		
		emp.key = newKey;
		
		if (Common.isKeyCorrect(emp.key))
			m_xEmpsByCodekey.put(new Codekey(emp.key), emp);
	}
	
	
	/**
	 * Refreshed in load() and passed on when default accounts are created for new employees.
	 */
	private AccTypesDataHolder accTypesDataHolder = new AccTypesDataHolder();
			
	private ArrayList<Dep> m_xDeps = new ArrayList<>();
	
	/**
	 * Every loaded or added employee, including those shadowed in the maps below.
	 */
	private ArrayList<Emp> m_xEmps = new ArrayList<>();		
	private Map<Integer, Emp> m_xEmpById = new HashMap<>();
	private Map<IdAndName, Emp> m_xEmpsByParentAndName = new HashMap<>();
	private Map<Codekey, Emp> m_xEmpsByCodekey = new HashMap<>();
}
