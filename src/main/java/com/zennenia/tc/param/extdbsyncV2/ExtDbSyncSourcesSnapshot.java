/*
 * Keeps an editable in-memory copy of the external data sync sources, together with the queries
 * and query-result columns of sources whose type is SQL, ONEC_QUERY or LDAP. readFromDb fills the
 * copy from EXTDBSYNC_SOURCES, EXTDBSYNC_QUERIES and EXTDBSYNC_QUERIESRESULTS. Callers then edit
 * the live objects through the index and id accessors and add sources or queue them for removal.
 * saveToDb first applies the queued removals, then inserts or updates each source and rewrites its
 * child rows. The source list and two pending-delete queues are the state shared by all methods;
 * each database method borrows one pooled connection and returns it in a finally block.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Vector;

/* prepared snapshot of ExtDBSync data to be edited */
public class ExtDbSyncSourcesSnapshot {
	//nested query data
	public static class ExtQuery {
		public int id=-1;
		/**
		 * Set to the parent source id on read and again on every save, just before the row is
		 * inserted.
		 */
		public int sourceId=-1;
		public String type="";
		public String text="";
		/**
		 * Package-private and only written to the database by the LDAP branch of saveToDb; the SQL
		 * and ONEC_QUERY insert leaves the FILTER column out.
		 */
		String filter;
		public ExtQuery() {
			this.filter="";
		}
	}
	//nested query results data
	public static class ExtQueryResult {
		/**
		 * Links the result to ExtQuery.id; it holds the old id until saveToDb rebinds it to the id
		 * of the newly inserted query.
		 */
		public int queryId=-1;
		/**
		 * Copy of the parent query's type made while reading; saveToDb matches on this, not on
		 * queryId, to attach the result to the reinserted query in the SQL and ONEC_QUERY branch.
		 */
		public String queryType = "";
		public String type="";
		public String colname="";
		public int typeParam=0;
		public String postProcType="";
		public String postProcParam1="";
		public ExtQueryResult() {
		}
	}
	//ext data description
	public static class ExtDbSyncSource {
		//interface
		public int id;
		public String type;
		public String name;
		public int enabled;
		public int period;
		public String SQL_odbcstring;
		public String SQL_extdbver;
		public int SQL_log_usenoid;
		public int SQL_log_usePass;
		public int SQL_log_useDeny;
		public String depts_Delimiter;
		public String rules_Delimiter;
		public int AD_domain_id;
		public String AD_path;
		public int sync_photos;
		public int AD_sync_department;
		public int AD_sync_tabid;
		public int AD_acc_disabled;
		public int ONEC_server_id;
		public String ONEC_org;
		public String del_policy;
		public String del_dep;
		//queries
		public ArrayList<ExtQuery> sqlQueries;
		//query results
		public ArrayList<ExtQueryResult> sqlResults;
		//LDAP
		String LDAP_url;
		int LDAPv3;
		String LDAP_user;
		String LDAP_pass;
		//server sync
		public String SERVER_SYNC_peerGuid;
		public int SERVER_SYNC_onlineEnabled;
		public int SERVER_SYNC_offlineEnabled;
		public String SERVER_SYNC_role;
		public String SERVER_SYNC_peerHost;
		public int SERVER_SYNC_peerPort;
		public int SERVER_SYNC_onlineSyncPeriod;
		public int SERVER_SYNC_offlineSyncPeriod;
		public String SERVER_SYNC_offlineSyncDir;
		public String SERVER_SYNC_authKey;
		public int SERVER_SYNC_apsIn;
		public int SERVER_SYNC_apsOut;
		public int SERVER_SYNC_empsIn;
		public int SERVER_SYNC_empsOut;
		public int SERVER_SYNC_empPhotosIn;
		public int SERVER_SYNC_empPhotosOut;
		public int SERVER_SYNC_accessRulesIn;
		public int SERVER_SYNC_accessRulesOut;
		public int SERVER_SYNC_accessRulesBindingsIn;
		public int SERVER_SYNC_accessRulesBindingsOut;
		public int SERVER_SYNC_logsIn;
		public int SERVER_SYNC_logsOut;


		/**
		 * Defaults for a source the user creates; the id of -1 means no row exists yet, so
		 * saveToDb's lookup by id finds nothing and inserts a row instead of updating one.
		 */
		public ExtDbSyncSource() {
			//create "new" empty source for user
			this.sqlQueries=new ArrayList<ExtQuery>();
			this.sqlResults=new ArrayList<ExtQueryResult>();
			this.id=-1;  //id==-1 means that it is new source
			this.type="AD"; //type AD
			// The display name comes from the localized string table, so a new source appears
			// under that text until renamed.
			this.name=Common.getStr("DBSyncParamEditTab.newSource");
			this.enabled=1;
			this.period=60;
			this.SQL_odbcstring="";
			this.SQL_extdbver="";
			this.SQL_log_usenoid=0;
			this.SQL_log_usePass=1;
			this.SQL_log_useDeny=0;
			this.depts_Delimiter=",";
			this.rules_Delimiter=",";
			this.AD_domain_id=-1;
			this.AD_path="";
			this.sync_photos=0;
			this.AD_sync_department=0;
			this.AD_sync_tabid=0;
			this.AD_acc_disabled=0;
			this.ONEC_server_id=-1;
			this.ONEC_org="";
			this.LDAP_url="";
			this.LDAPv3=1;
			this.LDAP_user="";
			this.LDAP_pass="";
			this.del_policy="DELETE";
			this.del_dep="$DBSyncParamEditTab.DeletePolicy.DefaultDep";
			//server sync
			this.SERVER_SYNC_peerGuid="";
			this.SERVER_SYNC_onlineEnabled=0;
			this.SERVER_SYNC_offlineEnabled=0;
			this.SERVER_SYNC_role="";
			this.SERVER_SYNC_peerHost="";
			this.SERVER_SYNC_peerPort=0;
			this.SERVER_SYNC_onlineSyncPeriod=0;
			this.SERVER_SYNC_offlineSyncPeriod=0;
			this.SERVER_SYNC_offlineSyncDir="";
			this.SERVER_SYNC_authKey="";
			this.SERVER_SYNC_apsIn=0;
			this.SERVER_SYNC_apsOut=0;
			this.SERVER_SYNC_empsIn=0;
			this.SERVER_SYNC_empsOut=0;
			this.SERVER_SYNC_empPhotosIn=0;
			this.SERVER_SYNC_empPhotosOut=0;
			this.SERVER_SYNC_accessRulesIn=0;
			this.SERVER_SYNC_accessRulesOut=0;
			this.SERVER_SYNC_accessRulesBindingsIn=0;
			this.SERVER_SYNC_accessRulesBindingsOut=0;
			this.SERVER_SYNC_logsIn=0;
			this.SERVER_SYNC_logsOut=0;
		}

		/**
		 * String conversion yields the source name, so components that render the object as text,
		 * such as a list model, show the name.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

	// info about sources
	private final ArrayList<ExtDbSyncSource> sources = new ArrayList<>();
	// list of IDs of external data sources scheduled for removal
	private final Vector<Integer> sourcesIDsForDelete = new Vector<>();
	/**
	 * Query ids of sources queued for removal; saveToDb uses them to delete rows from
	 * EXTDBSYNC_QUERIESRESULTS, which are keyed by query id and not by source id.
	 */
	private final Vector<Integer> sourcesQueriesIDsForDelete = new Vector<>();


	/**
	 * Only queues the removal: the source id and the current ids of its queries are recorded, and
	 * the source leaves the list at once, so later indexes shift down by one; no database row
	 * changes until saveToDb. An index outside the list throws IndexOutOfBoundsException from
	 * ArrayList.
	 */
	public void scheduleSourceByIndexToRemoving(int index) {
		sourcesIDsForDelete.add(sources.get(index).id);
		for (ExtQuery xExtQuery : sources.get(index).sqlQueries) {
			sourcesQueriesIDsForDelete.add(xExtQuery.id);
		}
		sources.remove(index);
	}

	/**
	 * Returns the live object held in the snapshot, so edits to its fields are what saveToDb later
	 * writes.
	 */
	public ExtDbSyncSource getSourceByIndex(int index) {
		return sources.get(index);
	}

	public int getSourcesCount() {
		return sources.size();
	}

	public void addSource(ExtDbSyncSource source) {
		sources.add(source);
	}

	/**
	 * Linear search returning the first match or null; several unsaved sources all carry id -1, so
	 * a lookup with -1 returns only the first of them.
	 */
	public ExtDbSyncSource getSourceById(int id) {
		for (ExtDbSyncSource s : sources) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the snapshot from scratch, which discards unsaved edits, added sources and queued
	 * removals.
	 */
	private void readFromDbToArray() {
		// sourcesQueriesIDsForDelete is cleared here too, so query ids scheduled before a re-read
		// are dropped together with the source ids.
		sourcesIDsForDelete.clear();
		sourcesQueriesIDsForDelete.clear();
		sources.clear();
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();

			ResultSet xSqlRes;
			//sources table reading
			xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_SOURCES ORDER BY ID");
			while (xSqlRes.next()) {
				//add new empty source
				sources.add(new ExtDbSyncSource());
				//attach created source to local variable for further updating
				ExtDbSyncSource extSource = sources.get(sources.size() - 1);
				//parse all data from recordset
				extSource.id = xSqlRes.getInt("ID");
				// Text columns are fetched as bytes and converted by Common.bytesToStr, while
				// numeric columns use getInt, which by JDBC rules yields 0 for SQL NULL.
				extSource.type = Common.bytesToStr(xSqlRes.getBytes("TYPE"));
				extSource.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				extSource.enabled = xSqlRes.getInt("ENABLED");
				extSource.period = xSqlRes.getInt("PERIOD");
				extSource.SQL_odbcstring = Common.bytesToStr(xSqlRes.getBytes("SQL_ODBCSTRING"));
				extSource.SQL_extdbver = Common.bytesToStr(xSqlRes.getBytes("SQL_EXTDBVER"));
				extSource.SQL_log_usenoid = xSqlRes.getInt("SQL_LOG_USENOID");
				extSource.SQL_log_usePass = xSqlRes.getInt("SQL_LOG_USEPASS");
				extSource.SQL_log_useDeny = xSqlRes.getInt("SQL_LOG_USEDENY");
				extSource.depts_Delimiter = Common.bytesToStr(xSqlRes.getBytes("DEPTS_DELIMITER"));
				extSource.rules_Delimiter = Common.bytesToStr(xSqlRes.getBytes("RULES_DELIMITER"));
				extSource.AD_domain_id = xSqlRes.getInt("AD_DOMAIN_ID");
				extSource.AD_path = Common.bytesToStr(xSqlRes.getBytes("AD_PATH"));
				extSource.sync_photos = xSqlRes.getInt("SYNC_PHOTOS");
				extSource.AD_sync_department = xSqlRes.getInt("AD_SYNC_DEPARTMENT");
				extSource.AD_sync_tabid = xSqlRes.getInt("AD_SYNC_TABID");
				extSource.AD_acc_disabled = xSqlRes.getInt("AD_SYNC_ACCDISABLED");
				extSource.ONEC_server_id = xSqlRes.getInt("ONEC_SERVER_ID");
				extSource.ONEC_org = Common.bytesToStr(xSqlRes.getBytes("ONEC_ORG"));
				extSource.del_policy = Common.bytesToStr(xSqlRes.getBytes("DEL_POLICY"));
				extSource.del_dep = Common.bytesToStr(xSqlRes.getBytes("DEL_DEP"));
				extSource.LDAP_url = Common.bytesToStr(xSqlRes.getBytes("LDAP_URL"));
				extSource.LDAPv3 = xSqlRes.getInt("LDAP_FORCE_V3");
				extSource.LDAP_user = Common.bytesToStr(xSqlRes.getBytes("LDAP_AUTH_HANDLE"));
				extSource.LDAP_pass = Common.bytesToStr(xSqlRes.getBytes("LDAP_AUTH_PASS"));
				//server sync
				extSource.SERVER_SYNC_peerGuid = Common.bytesToStr(xSqlRes.getBytes("SERVSYNC_PEERUUID"));
				extSource.SERVER_SYNC_onlineEnabled = xSqlRes.getInt("SERVSYNC_ONLINE_ENABLED");
				extSource.SERVER_SYNC_offlineEnabled = xSqlRes.getInt("SERVSYNC_OFFLINE_ENABLED");
				extSource.SERVER_SYNC_role = Common.bytesToStr(xSqlRes.getBytes("SERVSYNC_ONLINE_MODE"));
				extSource.SERVER_SYNC_peerHost = Common.bytesToStr(xSqlRes.getBytes("SERVSYNC_ONLINE_PEERHOST"));
				extSource.SERVER_SYNC_peerPort = xSqlRes.getInt("SERVSYNC_ONLINE_PEERPORT");
				extSource.SERVER_SYNC_onlineSyncPeriod = xSqlRes.getInt("SERVSYNC_ONLINE_PERIOD");
				extSource.SERVER_SYNC_offlineSyncDir = Common.bytesToStr(xSqlRes.getBytes("SERVSYNC_OFFLINE_EXCHANGE_DIR"));
				extSource.SERVER_SYNC_offlineSyncPeriod = xSqlRes.getInt("SERVSYNC_OFFLINE_PERIOD");
				extSource.SERVER_SYNC_authKey = Common.bytesToStr(xSqlRes.getBytes("SERVSYNC_KEY"));
				extSource.SERVER_SYNC_apsIn = xSqlRes.getInt("SERVSYNC_DEVICES_IN");
				extSource.SERVER_SYNC_apsOut = xSqlRes.getInt("SERVSYNC_DEVICES_OUT");
				extSource.SERVER_SYNC_empsIn = xSqlRes.getInt("SERVSYNC_PERSONAL_IN");
				extSource.SERVER_SYNC_empsOut = xSqlRes.getInt("SERVSYNC_PERSONAL_OUT");
				extSource.SERVER_SYNC_empPhotosIn = xSqlRes.getInt("SERVSYNC_PHOTO_IN");
				extSource.SERVER_SYNC_empPhotosOut = xSqlRes.getInt("SERVSYNC_PHOTO_OUT");
				extSource.SERVER_SYNC_accessRulesIn = xSqlRes.getInt("SERVSYNC_ACCESSRULES_IN");
				extSource.SERVER_SYNC_accessRulesOut = xSqlRes.getInt("SERVSYNC_ACCESSRULES_OUT");
				extSource.SERVER_SYNC_accessRulesBindingsIn = xSqlRes.getInt("SERVSYNC_RULEBINDINGS_IN");
				extSource.SERVER_SYNC_accessRulesBindingsOut = xSqlRes.getInt("SERVSYNC_RULEBINDINGS_OUT");
				extSource.SERVER_SYNC_logsIn = xSqlRes.getInt("SERVSYNC_LOGS_IN");
				extSource.SERVER_SYNC_logsOut = xSqlRes.getInt("SERVSYNC_LOGS_OUT");
			}

			for (ExtDbSyncSource extSource : sources) {
				// ExtDbType.valueOf throws IllegalArgumentException when the stored TYPE names no
				// constant; the outer catch then ends the read, leaving the sources loaded so far
				// and any children read before that point. Sources of other types, such as AD, get
				// no queries or results.
				if (ExtDbType.valueOf(extSource.type) == ExtDbType.SQL || ExtDbType.valueOf(extSource.type) == ExtDbType.ONEC_QUERY || ExtDbType.valueOf(extSource.type) == ExtDbType.LDAP) {
					// One query per source; ORDER BY ID keeps the queries in insertion order,
					// which the save code relies on when it reinserts them one by one.
					xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + extSource.id + " ORDER BY ID");
					//add sql-related objects to the list
					while (xSqlRes.next()) {
						extSource.sqlQueries.add(new ExtQuery());
						ExtQuery extQuery = extSource.sqlQueries.get(extSource.sqlQueries.size() - 1);
						extQuery.id = xSqlRes.getInt("ID");
						extQuery.sourceId = xSqlRes.getInt("SOURCE_ID");
						extQuery.text = Common.bytesToStr(xSqlRes.getBytes("TEXT"));
						extQuery.type = Common.bytesToStr(xSqlRes.getBytes("TYPE"));
						extQuery.filter = Common.bytesToStr(xSqlRes.getBytes("FILTER"));
					}
					//queries results reading
					for (ExtQuery extQuery : extSource.sqlQueries) {
						// Results of every query of the source are appended to one flat per-source
						// list and are told apart only by queryId and the copied queryType.
						xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_QUERIESRESULTS WHERE QUERYID=" + extQuery.id);
						while (xSqlRes.next()) {
							extSource.sqlResults.add(new ExtQueryResult());
							ExtQueryResult extQueryResult = extSource.sqlResults.get(extSource.sqlResults.size() - 1);
							extQueryResult.queryId = xSqlRes.getInt("QUERYID");
							extQueryResult.type = Common.bytesToStr(xSqlRes.getBytes("TYPE"));
							extQueryResult.colname = Common.bytesToStr(xSqlRes.getBytes("COLNAME"));
							extQueryResult.typeParam = xSqlRes.getInt("TYPEPARAM");
							// Copying the query type here is what later lets saveToDb find a
							// result's query after the query ids have changed.
							extQueryResult.queryType = extQuery.type;
							extQueryResult.postProcType = Common.bytesToStr(xSqlRes.getBytes("POSTPROC_TYPE"));
							extQueryResult.postProcParam1 = Common.bytesToStr(xSqlRes.getBytes("POSTPROC_PARAM1"));
						}
					}
				}
			}

		} catch (Exception xE) {
			// The error is logged and shown in a dialog over the main window; the snapshot keeps
			// whatever was read before the failure.
			Common.logException(xE);
			Common.error(MainWindow.get(), "readFromDbToArray: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
		} finally {
			// The pooled connection is handed back on both the normal and the failing path.
			SqlPool.release(xSqlConnection);
		}
	}
	/**
	 * Public entry point for loading; it only delegates to the private reader.
	 */
	public void readFromDb() {
		readFromDbToArray();
	}
	//write down current array data to database
	public void saveToDb() {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			//remove source rows from DB
			for (int iSrcIDToRemove : sourcesIDsForDelete) {
				xSqlConnection.update("DELETE FROM EXTDBSYNC_SOURCES WHERE ID=" + iSrcIDToRemove);
				xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + iSrcIDToRemove);
				// Result rows are deleted by the queued query ids inside the source loop, so they
				// are reached only while at least one source id is queued, which holds because
				// both queues are filled together.
				for (int iQueryID : sourcesQueriesIDsForDelete) {
					xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIESRESULTS WHERE QUERYID=" + iQueryID);
				}
			}
			// The queues are cleared only after the deletes succeed; if an exception is thrown
			// earlier, they stay filled and a later save repeats the deletes.
			sourcesIDsForDelete.clear();
			sourcesQueriesIDsForDelete.clear();
			//first edit all sources in DB
			for (ExtDbSyncSource extSource : sources) {
				boolean isPresent = false;
				// Existence is decided by a lookup on the in-memory id: a new source with id -1
				// has no matching row and is inserted.
				ResultSet xRes = xSqlConnection.query("SELECT ID FROM EXTDBSYNC_SOURCES WHERE ID=" + extSource.id);
				if (xRes.next()) {
					isPresent = true;
				}
				// Text fields are bound as ? parameters and numeric fields are concatenated into
				// the SQL; the 18 trailing arguments must stay in the same order as the 18
				// placeholders in both the INSERT and the UPDATE. After an INSERT the source takes
				// the new auto id, which the child rows written below then use as SOURCE_ID.
				if (!isPresent) {
					//"INSERT" row into EXTDBSYNC_SOURCES
					xSqlConnection.update("INSERT INTO EXTDBSYNC_SOURCES (TYPE,NAME,ENABLED,PERIOD,SQL_ODBCSTRING,SQL_EXTDBVER,SQL_LOG_USENOID,SQL_LOG_USEPASS,SQL_LOG_USEDENY,DEPTS_DELIMITER,RULES_DELIMITER,AD_DOMAIN_ID,AD_PATH,SYNC_PHOTOS,AD_SYNC_DEPARTMENT,AD_SYNC_TABID,AD_SYNC_ACCDISABLED,ONEC_SERVER_ID,ONEC_ORG,LDAP_URL,LDAP_FORCE_V3,LDAP_AUTH_HANDLE,LDAP_AUTH_PASS,DEL_POLICY,DEL_DEP," +
									"SERVSYNC_PEERUUID,SERVSYNC_ONLINE_ENABLED,SERVSYNC_OFFLINE_ENABLED,SERVSYNC_ONLINE_MODE,SERVSYNC_ONLINE_PEERHOST,SERVSYNC_ONLINE_PEERPORT,SERVSYNC_ONLINE_PERIOD,SERVSYNC_OFFLINE_EXCHANGE_DIR,SERVSYNC_OFFLINE_PERIOD,SERVSYNC_KEY," +
									"SERVSYNC_DEVICES_IN,SERVSYNC_DEVICES_OUT,SERVSYNC_PERSONAL_IN,SERVSYNC_PERSONAL_OUT,SERVSYNC_PHOTO_IN,SERVSYNC_PHOTO_OUT,SERVSYNC_ACCESSRULES_IN,SERVSYNC_ACCESSRULES_OUT,SERVSYNC_RULEBINDINGS_IN,SERVSYNC_RULEBINDINGS_OUT,SERVSYNC_LOGS_IN,SERVSYNC_LOGS_OUT" +
									")VALUES(?,?," + extSource.enabled + "," + extSource.period + ",?,?," + extSource.SQL_log_usenoid + "," + extSource.SQL_log_usePass + "," + extSource.SQL_log_useDeny + ",?,?," + extSource.AD_domain_id + ",?," + extSource.sync_photos + "," + extSource.AD_sync_department + "," + extSource.AD_sync_tabid + "," + extSource.AD_acc_disabled + "," + extSource.ONEC_server_id + ",?,?," + extSource.LDAPv3 + ",?,?,?,?,?," +
									extSource.SERVER_SYNC_onlineEnabled + "," + extSource.SERVER_SYNC_offlineEnabled + ",?,?," + extSource.SERVER_SYNC_peerPort + "," + extSource.SERVER_SYNC_onlineSyncPeriod + ",?," + extSource.SERVER_SYNC_offlineSyncPeriod + ",?," +
									extSource.SERVER_SYNC_apsIn + "," + extSource.SERVER_SYNC_apsOut + "," + extSource.SERVER_SYNC_empsIn + "," + extSource.SERVER_SYNC_empsOut + "," + extSource.SERVER_SYNC_empPhotosIn + "," + extSource.SERVER_SYNC_empPhotosOut + "," + extSource.SERVER_SYNC_accessRulesIn + "," + extSource.SERVER_SYNC_accessRulesOut + "," + extSource.SERVER_SYNC_accessRulesBindingsIn + "," + extSource.SERVER_SYNC_accessRulesBindingsOut + "," + extSource.SERVER_SYNC_logsIn + "," + extSource.SERVER_SYNC_logsOut + ")", extSource.type, extSource.name, extSource.SQL_odbcstring, extSource.SQL_extdbver, extSource.depts_Delimiter, extSource.rules_Delimiter, extSource.AD_path, extSource.ONEC_org, extSource.LDAP_url, extSource.LDAP_user, extSource.LDAP_pass, extSource.del_policy, extSource.del_dep, extSource.SERVER_SYNC_peerGuid, extSource.SERVER_SYNC_role, extSource.SERVER_SYNC_peerHost, extSource.SERVER_SYNC_offlineSyncDir, extSource.SERVER_SYNC_authKey);
					//obtain actual id of new row to newid
					extSource.id = xSqlConnection.queryLastAutoId("EXTDBSYNC_SOURCES");
				} else {
					//update row
					xSqlConnection.update("UPDATE EXTDBSYNC_SOURCES SET TYPE=?, NAME=?, ENABLED=" + extSource.enabled + ", PERIOD=" + extSource.period + ", SQL_ODBCSTRING=?, SQL_EXTDBVER=?, SQL_LOG_USENOID=" + extSource.SQL_log_usenoid + ", SQL_LOG_USEPASS=" + extSource.SQL_log_usePass + ", SQL_LOG_USEDENY=" + extSource.SQL_log_useDeny + ", DEPTS_DELIMITER=?, RULES_DELIMITER=?, AD_DOMAIN_ID=" + extSource.AD_domain_id + ", AD_PATH=?, SYNC_PHOTOS=" + extSource.sync_photos + ", AD_SYNC_DEPARTMENT=" + extSource.AD_sync_department + ", AD_SYNC_TABID=" + extSource.AD_sync_tabid + ", AD_SYNC_ACCDISABLED=" + extSource.AD_acc_disabled + ", ONEC_SERVER_ID=" + extSource.ONEC_server_id + ", ONEC_ORG=?, LDAP_URL=?, LDAP_FORCE_V3=" + extSource.LDAPv3 + ", LDAP_AUTH_HANDLE=?, LDAP_AUTH_PASS=?, DEL_POLICY=?, DEL_DEP=?," +
											"SERVSYNC_PEERUUID=?,SERVSYNC_ONLINE_ENABLED=" + extSource.SERVER_SYNC_onlineEnabled + ",SERVSYNC_OFFLINE_ENABLED=" + extSource.SERVER_SYNC_offlineEnabled + "," +
											"SERVSYNC_ONLINE_MODE=?,SERVSYNC_ONLINE_PEERHOST=?,SERVSYNC_ONLINE_PEERPORT=" + extSource.SERVER_SYNC_peerPort + ",SERVSYNC_ONLINE_PERIOD=" + extSource.SERVER_SYNC_onlineSyncPeriod + "," +
											"SERVSYNC_OFFLINE_EXCHANGE_DIR=?,SERVSYNC_OFFLINE_PERIOD=" + extSource.SERVER_SYNC_offlineSyncPeriod + ",SERVSYNC_KEY=?," +
											"SERVSYNC_DEVICES_IN=" + extSource.SERVER_SYNC_apsIn + ",SERVSYNC_DEVICES_OUT=" + extSource.SERVER_SYNC_apsOut + ",SERVSYNC_PERSONAL_IN=" + extSource.SERVER_SYNC_empsIn + ",SERVSYNC_PERSONAL_OUT=" + extSource.SERVER_SYNC_empsOut + "," +
											"SERVSYNC_PHOTO_IN=" + extSource.SERVER_SYNC_empPhotosIn + ",SERVSYNC_PHOTO_OUT=" + extSource.SERVER_SYNC_empPhotosOut + ",SERVSYNC_ACCESSRULES_IN=" + extSource.SERVER_SYNC_accessRulesIn + ",SERVSYNC_ACCESSRULES_OUT=" + extSource.SERVER_SYNC_accessRulesOut + "," +
											"SERVSYNC_RULEBINDINGS_IN=" + extSource.SERVER_SYNC_accessRulesBindingsIn + ",SERVSYNC_RULEBINDINGS_OUT=" + extSource.SERVER_SYNC_accessRulesBindingsOut + ",SERVSYNC_LOGS_IN=" + extSource.SERVER_SYNC_logsIn + ",SERVSYNC_LOGS_OUT=" + extSource.SERVER_SYNC_logsOut + " WHERE ID=" + extSource.id,
									extSource.type, extSource.name, extSource.SQL_odbcstring, extSource.SQL_extdbver, extSource.depts_Delimiter, extSource.rules_Delimiter, extSource.AD_path, extSource.ONEC_org, extSource.LDAP_url, extSource.LDAP_user, extSource.LDAP_pass, extSource.del_policy, extSource.del_dep, extSource.SERVER_SYNC_peerGuid, extSource.SERVER_SYNC_role, extSource.SERVER_SYNC_peerHost,
									extSource.SERVER_SYNC_offlineSyncDir, extSource.SERVER_SYNC_authKey);
				}
				// For SQL and ONEC_QUERY sources all child rows are rewritten: old results and
				// queries are deleted, each query is inserted again with a new id, and results are
				// rebound by matching queryType. For example, a query of type "users" with id 5 is
				// reinserted as id 12, and every result whose queryType is "users" gets queryId
				// 12.
				if (ExtDbType.valueOf(extSource.type) == ExtDbType.SQL || ExtDbType.valueOf(extSource.type) == ExtDbType.ONEC_QUERY) {
					//first square-brutal scheme - delete all child queries on every source write
					for (ExtQuery extQuery : extSource.sqlQueries) {
						// This must run before the reinsert below, because it uses the ids still
						// held from the last read or save; afterwards extQuery.id holds the new
						// ids.
						xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIESRESULTS WHERE QUERYID=" + extQuery.id);
					}
					// Deleting by SOURCE_ID also removes query rows that are no longer in the
					// in-memory list.
					xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + extSource.id);
					for (ExtQuery extQuery : extSource.sqlQueries) {
						//first write parent row (EXTDBSYNC_QUERIES)
						extQuery.sourceId = extSource.id;
						// Inserted queries take list order, so their new ids rise in the same
						// order as the list.
						xSqlConnection.update("INSERT INTO EXTDBSYNC_QUERIES (TYPE,TEXT,SOURCE_ID) VALUES(?,?,?)", extQuery.type, extQuery.text, extQuery.sourceId);
						//obtain actual id of new row
						extQuery.id = xSqlConnection.queryLastAutoId("EXTDBSYNC_QUERIES");
						//bind results of the same query type to the new query id
						for (ExtQueryResult extQueryResult : extSource.sqlResults) {
							// Binding is by type, so when two queries share a type, their results
							// end up bound to whichever of them is inserted later.
							if (extQueryResult.queryType.equals(extQuery.type)) {
								extQueryResult.queryId = extQuery.id;
							}
						}
					}
					//save all queries results for this source to DB
					for (ExtQueryResult extQueryResult : extSource.sqlResults) {
						// Results are written only after every query has been inserted, so each
						// result carries the id from the last rebind; a result whose queryType
						// matches no query keeps its previous queryId.
						xSqlConnection.update("INSERT INTO EXTDBSYNC_QUERIESRESULTS (QUERYID,COLNAME,TYPE,TYPEPARAM,POSTPROC_TYPE,POSTPROC_PARAM1) VALUES(" + extQueryResult.queryId + ",?,?," + extQueryResult.typeParam + ",?,?)", extQueryResult.colname, extQueryResult.type, extQueryResult.postProcType, extQueryResult.postProcParam1);
					}
				} else if (ExtDbType.valueOf(extSource.type) == ExtDbType.LDAP) {
					// get all queries for external data source
					ResultSet queryIdResult = xSqlConnection.query("SELECT ID FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + extSource.id);
					// A set, so an id is listed only once in the IN clause.
					Set<Integer> queryIdSet = new HashSet<>();
					while (queryIdResult.next()) {
						int queryID = queryIdResult.getInt("ID");
						queryIdSet.add(queryID);
					}
					// if we have some queries
					if(!queryIdSet.isEmpty()) {
						// For ids 3 and 7 the joiner yields "(3,7)"; the isEmpty check above
						// prevents issuing the statement with the bare "()" an empty set would
						// give.
						StringJoiner joiner = new StringJoiner(",", "(", ")");
						queryIdSet.forEach(i -> joiner.add(i.toString()));
						xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIESRESULTS WHERE QUERYID IN " + joiner.toString());
					}
					// delete queries for data source
					xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + extSource.id);
					for (ExtQuery extQuery : extSource.sqlQueries) {
						// save related to query results to store them later
						ArrayList<ExtQueryResult> singleQueryResults = new ArrayList<>();
						for (ExtQueryResult extQueryResult : extSource.sqlResults) {
							if (extQueryResult.queryId == extQuery.id) {
								singleQueryResults.add(extQueryResult);
							}
						}
						extQuery.sourceId = extSource.id;
						// Unlike the SQL and ONEC_QUERY branch, this insert includes the FILTER
						// column.
						xSqlConnection.update("INSERT INTO EXTDBSYNC_QUERIES (TYPE,TEXT,FILTER,SOURCE_ID) VALUES(?,?,?,?)", extQuery.type, extQuery.text, extQuery.filter, extQuery.sourceId);
						//obtain actual id of new row
						extQuery.id = xSqlConnection.queryLastAutoId("EXTDBSYNC_QUERIES");
						// Only results whose queryType equals the query's type are written, and
						// the loop stops at the first one that differs, so results after it in
						// this list are not written.
						for(ExtQueryResult r : singleQueryResults) {
							// Prints each type comparison to standard output.
							System.out.println(r.queryType + " =? " + extQuery.type);
							// save if type are equal
							if(r.queryType.equals(extQuery.type)) {
								r.queryId = extQuery.id;
								// Only QUERYID, COLNAME, TYPE and TYPEPARAM are written here; the
								// post-processing columns that the other branch stores are left
								// out of this insert.
								xSqlConnection.update("INSERT INTO EXTDBSYNC_QUERIESRESULTS (QUERYID,COLNAME,TYPE,TYPEPARAM) VALUES(" + r.queryId + ",?,?," + r.typeParam + ")", r.colname, r.type);
							}
							else
								break;
						}
					}
				}
			}
		} catch (Exception xE) {
			// Statements that ran before the exception stay applied, since nothing here rolls them
			// back; the failure is logged and reported in a dialog over the main window.
			Common.logException(xE);
			Common.error(MainWindow.get(), "saveToDb: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}
}
