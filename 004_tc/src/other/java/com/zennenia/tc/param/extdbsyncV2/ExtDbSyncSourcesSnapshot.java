/*
 * Keeps an in-memory copy of external database sync sources with their SQL queries and result
 * column mappings, and moves it to and from three tables. readFromDb loads source rows, then each
 * source's queries, then each query's results, all over one pooled connection. saveToDb re-reads
 * the stored state into a temporary list and compares ids. It deletes sources no longer present,
 * inserts or updates the rest, and rewrites every kept source's queries and results. getSources
 * returns the live list, so saveToDb writes whatever that list holds.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.ArrayList;

public class ExtDbSyncSourcesSnapshot {
	/**
	 * One EXTDBSYNC_SQLQUERIES row; type must be a SqlQueryType constant name, since reading
	 * passes it to valueOf and saving matches results against it.
	 */
	public static class SqlQuery
	{
		int id = -1;
		int sourceId = -1;
		String type = "";
		String text = "";

		SqlQuery()
		{
		}
	}
	/**
	 * One EXTDBSYNC_SQLQUERIESRESULTS row. queryType lets saveToDb relink the result to its query
	 * by type, because a reinserted query only learns its new id after the insert.
	 */
	public static class SqlQueryResult
	{
		int queryId = -1;
		SqlPanel.SqlQueryType queryType;
		String type = "";    //TCname
		String colname = ""; //name from Query
		int typeParam = 0;

		SqlQueryResult()
		{
		}
	}
	/**
	 * One EXTDBSYNC_SOURCES row; the fields mirror its columns one to one, and results for all of
	 * a source's queries sit in one flat list rather than under each query.
	 */
	public static class ExtDbSyncSource
	{
		int id;
        String type;
        String name;
        int enabled;
        int period;
        
        String SQL_odbcstring;
		String SQL_extdbver;
		int SQL_log_usenoid;
		int SQL_log_lastid;
		String depts_Delimiter;
		String rules_Delimiter;

		int AD_domain_id;
		String AD_path;
		int AD_sync_photos;
		
		int ONEC_server_id;
		String ONEC_org;
		
		String del_policy;
        String del_dep;
        
        ArrayList<SqlQuery> sqlQueries;
		ArrayList<SqlQueryResult> sqlResults;
		
        /**
         * Defaults for an unsaved source. With id -1, saveToDb inserts it unless a stored row also
         * has id -1, and then replaces the id with the generated one.
         */
        public ExtDbSyncSource()
        {
        	id = -1;
        	type = "AD";
        	name = Common.getStr("DBSyncParamEditTab.newSource");
        	enabled = 1;
        	period = 60;
        	
        	sqlQueries = new ArrayList<SqlQuery>();
    		sqlResults = new ArrayList<SqlQueryResult>();
    		
        	SQL_odbcstring = "";
        	SQL_extdbver = "";
        	SQL_log_usenoid = 0;
        	SQL_log_lastid = 0;
        	depts_Delimiter = ",";
        	rules_Delimiter = ",";
        	
        	AD_domain_id = -1;
        	AD_path = "";
        	AD_sync_photos = 0;
        	
        	ONEC_server_id = -1;
        	ONEC_org = "";
        	
        	del_policy = "DELETE";
        	del_dep = "$DBSyncParamEditTab.DeletePolicy.DefaultDep";
        }
        
        @Override
        public String toString() 
        {
            // Returning name makes the source show by name wherever it is rendered through
            // toString.
            return name;
        }
	};
	
	private ArrayList<ExtDbSyncSource> sources = new ArrayList<ExtDbSyncSourcesSnapshot.ExtDbSyncSource>();
	/**
	 * Set on each readFromDbToArray call; saveToDb checks it and writes nothing after a failed
	 * read.
	 */
	private boolean lastReadFailed = false;
	
	void ExtDbSyncSourcesSnapshot()
	{
		
	}
	
	public ArrayList<ExtDbSyncSource> getSources()
	{
		return sources;
	}
	
	/**
	 * Linear search that returns the first match or null; several unsaved sources all have id -1,
	 * so only the first of them is found by that id.
	 */
	public ExtDbSyncSource getSourceById(int id)
	{
		for(ExtDbSyncSource s : sources)
		{
			if(s.id == id)
			{
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Appends sources in ID order, then each source's queries, then each query's results into that
	 * source's sqlResults. Any exception shows an error, sets lastReadFailed and leaves the list
	 * possibly partly filled.
	 */
	private void readFromDbToArray(ArrayList<ExtDbSyncSource> sourcesArray)
	{
		sourcesArray.clone();
		lastReadFailed = false;
		SqlConnection xSqlConnection = null;
    	try
    	{
    		xSqlConnection = SqlPool.alloc();
    		
    		ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_SOURCES ORDER BY ID");
    		while(xSqlRes.next())
    		{
    			// The new object is appended first and then fetched back as the last element to be
    			// filled in.
    			sourcesArray.add(new ExtDbSyncSource());
    			ExtDbSyncSource s = sourcesArray.get(sourcesArray.size()-1);
    			s.id = xSqlRes.getInt("ID");
    			s.type = xSqlRes.getString("TYPE");
    			s.name = xSqlRes.getString("NAME");
    			s.enabled = xSqlRes.getInt("ENABLED");
    			s.period = xSqlRes.getInt("PERIOD");
    			s.SQL_odbcstring = xSqlRes.getString("SQL_ODBCSTRING");
    			s.SQL_extdbver = xSqlRes.getString("SQL_EXTDBVER");
    			s.SQL_log_usenoid = xSqlRes.getInt("SQL_LOG_USENOID");
    			s.SQL_log_lastid = xSqlRes.getInt("SQL_LOG_LASTID");
    			s.depts_Delimiter = xSqlRes.getString("DEPTS_DELIMITER");
    			s.rules_Delimiter = xSqlRes.getString("RULES_DELIMITER");
    			s.AD_domain_id = xSqlRes.getInt("AD_DOMAIN_ID");
    			s.AD_path = xSqlRes.getString("AD_PATH");
    			s.AD_sync_photos = xSqlRes.getInt("AD_SYNC_PHOTOS");
    			s.ONEC_server_id = xSqlRes.getInt("ONEC_SERVER_ID");
    			s.ONEC_org = xSqlRes.getString("ONEC_ORG");
    			s.del_policy = xSqlRes.getString("DEL_POLICY");
    			s.del_dep = xSqlRes.getString("DEL_DEP");
    		}
    		for(ExtDbSyncSource s:sourcesArray)
    		{
    			xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_SQLQUERIES WHERE SOURCE_ID="+s.id);
    			while(xSqlRes.next())
    			{
    				s.sqlQueries.add(new SqlQuery());
    				SqlQuery q = s.sqlQueries.get(s.sqlQueries.size()-1);
    				q.id = xSqlRes.getInt("ID");
    				q.sourceId = xSqlRes.getInt("SOURCE_ID");
    				// TEXT is read as bytes and converted with Common.bytesToStr; saveToDb writes
    				// it back through Common.strToBytes.
    				q.text = Common.bytesToStr(xSqlRes.getBytes("TEXT"));
    				q.type = xSqlRes.getString("TYPE");
    			}
    			for(SqlQuery q:s.sqlQueries)
    			{
    				xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_SQLQUERIESRESULTS WHERE QUERYID="+q.id);
    				while(xSqlRes.next())
        			{
    					s.sqlResults.add(new SqlQueryResult());
    					SqlQueryResult r = s.sqlResults.get(s.sqlResults.size()-1);
    					r.queryId = xSqlRes.getInt("QUERYID");
    					r.type = xSqlRes.getString("TYPE");
    					r.colname = Common.bytesToStr(xSqlRes.getBytes("COLNAME"));
    				
    					r.typeParam = xSqlRes.getInt("TYPEPARAM");
    					// valueOf throws for a type that is not a constant name, which fails the
    					// whole read through the catch below.
    					r.queryType = SqlPanel.SqlQueryType.valueOf(q.type);
        			}
    			}
    		}
    	}
    	catch(Exception xE)
    	{
    		xE.printStackTrace();
    		lastReadFailed = true;
    		Common.error(MainWindow.get(),"readFromDbToArray: "+Common.getStr("Common.errorAccessingDb")+": "+xE);
    		return;
    	}
    	finally
    	{
    		// The connection is released on both success and failure, including after the return
    		// in the catch.
    		SqlPool.release(xSqlConnection);
    		xSqlConnection = null;
    	}
	}
	public void readFromDb()
	{
		readFromDbToArray(sources);
	}
	
	public void saveToDb()
	{
		ArrayList<ExtDbSyncSource> tempSources = new ArrayList<ExtDbSyncSource>();
		// The stored state is re-read instead of trusting ids held in memory; if that read fails,
		// saveToDb returns before any write.
		readFromDbToArray(tempSources);
		if(lastReadFailed)
		{
			return;
		}
		
		
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			
			// delete missing rows
			for(ExtDbSyncSource o : tempSources)
			{
				// A stored source whose id is absent from the in-memory list is deleted with its
				// queries' results and its queries, using the query ids from the fresh read.
				boolean isPresent = false;
				for(ExtDbSyncSource n : sources)
				{
					if(o.id == n.id)
					{
						isPresent = true;
						break;
					}
				}
				if(!isPresent)// о нет, такой строки больше нет!
				{
					xSqlConnection.update("DELETE FROM EXTDBSYNC_SOURCES WHERE ID="+o.id);
					// delete all queries and results linked to this source
					for(SqlQuery q: o.sqlQueries)
					{
						// delete results
						xSqlConnection.update("DELETE FROM EXTDBSYNC_SQLQUERIESRESULTS WHERE QUERYID="+q.id);
					}
					xSqlConnection.update("DELETE FROM EXTDBSYNC_SQLQUERIES WHERE SOURCE_ID="+o.id);
				}
			}
			
			// insert new rows, update existing ones
			for(ExtDbSyncSource n : sources)
			{
				boolean isPresent = false;
				for(ExtDbSyncSource o : tempSources)
				{
					if(o.id == n.id)
					{
						isPresent = true;
						break;
					}
				}
				int lastInsertedId = -1;
				// Example: a source created with the default id -1 matches no stored id, so it
				// takes the INSERT branch.
				if(!isPresent)
				{
					xSqlConnection.update("INSERT INTO EXTDBSYNC_SOURCES (TYPE,NAME,ENABLED,PERIOD,SQL_ODBCSTRING,SQL_EXTDBVER,SQL_LOG_USENOID,SQL_LOG_LASTID,DEPTS_DELIMITER,RULES_DELIMITER,AD_DOMAIN_ID,AD_PATH,AD_SYNC_PHOTOS,ONEC_SERVER_ID,ONEC_ORG,DEL_POLICY,DEL_DEP)"
		    				+ " VALUES(?,"
		    				+ "?,"
		    				+ ""+n.enabled+","
		    				+ ""+n.period+","
		    				+ "?,"
		    				+ "?,"
		    				+ ""+n.SQL_log_usenoid+","
		    				+ ""+n.SQL_log_lastid+","
		    				+ "?,"
		    				+ "?,"
		    				+ ""+n.AD_domain_id+","
		    				+ "?,"
		    				+ ""+n.AD_sync_photos+","
		    				+ ""+n.ONEC_server_id+","
		    				+ "?,"
		    				+ "?,"
		    				+ "?"
		    				+ ")",
		    				n.type, n.name, n.SQL_odbcstring, n.SQL_extdbver, n.depts_Delimiter, n.rules_Delimiter,
		    				n.AD_path, n.ONEC_org, n.del_policy, n.del_dep);
					// The generated id replaces -1 before the queries are written, so their
					// SOURCE_ID points at the new row.
					n.id = xSqlConnection.queryLastAutoId("EXTDBSYNC_SOURCES");
				}
				else // old exists, update values
				{
					xSqlConnection.update("UPDATE EXTDBSYNC_SOURCES SET "
							+ "TYPE=?,"
	    					+ " NAME=?,"
	    					+ " ENABLED="+n.enabled+","
	    					+ " PERIOD="+n.period+","
	    					+ " SQL_ODBCSTRING=?,"
	    					+ " SQL_EXTDBVER=?,"
	    					+ " SQL_LOG_USENOID="+n.SQL_log_usenoid+","
	    					+ " SQL_LOG_LASTID="+n.SQL_log_lastid+","
	    					+ " DEPTS_DELIMITER=?,"
	    					+ " RULES_DELIMITER=?,"
	    					+ " AD_DOMAIN_ID="+n.AD_domain_id+","
	    					+ " AD_PATH=?,"
	    					+ " AD_SYNC_PHOTOS="+n.AD_sync_photos+","
	    					+ " ONEC_SERVER_ID="+n.ONEC_server_id+","
	    					+ " ONEC_ORG=?,"
	    					+ " DEL_POLICY=?,"
	    					+ " DEL_DEP=?"
	    					+ " WHERE ID="+n.id,
	    					n.type, n.name, n.SQL_odbcstring, n.SQL_extdbver, n.depts_Delimiter, n.rules_Delimiter,
	    					n.AD_path, n.ONEC_org, n.del_policy, n.del_dep);
	    		}
				// delete old queries and results
				for(SqlQuery q : n.sqlQueries)
				{
					xSqlConnection.update("DELETE FROM EXTDBSYNC_SQLQUERIESRESULTS WHERE QUERYID="+q.id);
				}
				// All of the source's queries are deleted by SOURCE_ID, so each one is reinserted
				// below and receives a new id.
				xSqlConnection.update("DELETE FROM EXTDBSYNC_SQLQUERIES WHERE SOURCE_ID="+n.id);
	    		// insert results and queries for this source
	    		for(SqlQuery q : n.sqlQueries)
	    		{
	    			q.sourceId = n.id;
	        		xSqlConnection.update("INSERT INTO EXTDBSYNC_SQLQUERIES (TYPE,TEXT,SOURCE_ID)"
		    				+ " VALUES(?,?,?)",q.type,Common.strToBytes(q.text),q.sourceId);
		    		q.id = xSqlConnection.queryLastAutoId("EXTDBSYNC_SQLQUERIES");
		    		for(SqlQueryResult r : n.sqlResults)
		    		{
		    			// Each result whose queryType name equals this query's type takes the new
		    			// id; if two queries share a type, their results end up with the later
		    			// query's id.
		    			if(r.queryType.name().equals(q.type))
		    			{
		    				r.queryId = q.id;
		    			}
		    		}
		    	}
		    	// Results are inserted only after every query of the source, so their queryId
		    	// values are already remapped.
		    	for(SqlQueryResult r : n.sqlResults)
		    	{
		    		xSqlConnection.update("INSERT INTO EXTDBSYNC_SQLQUERIESRESULTS (QUERYID,COLNAME,TYPE,TYPEPARAM)"
		    				+ " VALUES("+r.queryId+","
		    				+ "?,"
		    				+ "?,"
		    				+ ""+r.typeParam+")", r.colname, r.type);
		    	}
			}
		}
		catch(Exception xE)
		{
			xE.printStackTrace();
			// The error is reported and the method returns.
			Common.error(MainWindow.get(),"saveToDb: "+Common.getStr("Common.errorAccessingDb")+": "+xE);
			return;
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
}
