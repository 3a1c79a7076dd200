/*
 * Holds an in-memory copy of the external sync sources, their queries and the queries' result
 * columns, loaded from the EXTDBSYNC_SOURCES, EXTDBSYNC_QUERIES and EXTDBSYNC_QUERIESRESULTS
 * tables and written back to them. readFromDb clears everything and reloads the source rows, then
 * the queries and results for SQL, ONEC_QUERY and LDAP sources. Callers edit the list through
 * addSource, getSourceByIndex and scheduleSourceByIndexToRemoving. saveToDb first runs the queued
 * deletes, then inserts or updates each source row and rewrites its queries and results. Both
 * methods take a pooled connection and give it back in a finally block, and report any failure in
 * an error dialog instead of throwing.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncParamPanel.ExtDbType;
import com.zennenia.tc.param.extdbsyncV2.SqlPanel.SqlQueryType;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Vector;

import static com.zennenia.tc.Common.strToBytes;

public class ExtDbSyncSourcesSnapshot {

    /**
     * One row of EXTDBSYNC_QUERIES. A new query has id -1 until saveToDb inserts it and reads back
     * the generated id.
     */
    public static class SqlQuery {
        public int id;
        public int sourceId;
        public String type;
        public String text;
        /**
         * Only the LDAP branch of saveToDb writes this field back; the SQL and ONEC_QUERY insert
         * leaves the FILTER column out.
         */
        String filter;

        public SqlQuery() {
            id = -1;
            sourceId = -1;
            type = "";
            text = "";
            filter = "";
        }
    }

    /**
     * One row of EXTDBSYNC_QUERIESRESULTS. queryId and queryType together link the result to its
     * query, and saveToDb can rewrite queryId after it re-inserts the queries.
     */
    public static class SqlQueryResult {
        public int queryId;
        /**
         * Not stored in its own column: on load it is parsed from the owning query's type string,
         * and on save its name is compared with SqlQuery.type to pick the new query id.
         */
        public SqlQueryType queryType;
        public String type;
        public String colname;
        public int typeParam;
        public String postProcType;
        public String postProcParam1;

        public SqlQueryResult() {
            queryId = -1;
            type = "";
            colname = "";
            typeParam = 0;
            postProcType = "";
            postProcParam1 = "";
        }
    }

    /**
     * One row of EXTDBSYNC_SOURCES plus the queries and results loaded for it. The prefixed fields
     * map one-to-one to columns. Integer fields hold 0/1 flags or ids, with -1 meaning no id.
     */
    public static class ExtDbSyncSource {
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
        public int SQL_log_lastid;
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
        /**
         * These LDAP fields are package-private but are still read and written by both
         * readFromDbToArray and saveToDb.
         */
        String LDAP_url;
        int LDAPv3;
        String LDAP_user;
        String LDAP_pass;
        /**
         * Stays empty for source types whose queries readFromDbToArray does not load.
         */
        public ArrayList<SqlQuery> sqlQueries;
        /**
         * Results of every query of this source kept in one flat list. Each entry is matched to
         * its query by queryId, or by queryType when saving SQL and ONEC_QUERY sources.
         */
        public ArrayList<SqlQueryResult> sqlResults;

        public ExtDbSyncSource() {
            sqlQueries = new ArrayList<ExtDbSyncSourcesSnapshot.SqlQuery>();
            sqlResults = new ArrayList<ExtDbSyncSourcesSnapshot.SqlQueryResult>();
            id = -1;
            type = "AD";
            // The default name is a localized string looked up by key, so a new source shows a
            // readable label before the user renames it.
            name = Common.getStr("DBSyncParamEditTab.newSource");
            enabled = 1;
            period = 60;
            SQL_odbcstring = "";
            SQL_extdbver = "";
            SQL_log_usenoid = 0;
            SQL_log_usePass = 1;
            SQL_log_useDeny = 0;
            SQL_log_lastid = 0;
            depts_Delimiter = ",";
            rules_Delimiter = ",";
            AD_domain_id = -1;
            AD_path = "";
            sync_photos = 0;
            AD_sync_department = 0;
            AD_sync_tabid = 0;
            AD_acc_disabled = 0;
            ONEC_server_id = -1;
            ONEC_org = "";
            LDAP_url = "";
            LDAPv3 = 1;
            LDAP_user = "";
            LDAP_pass = "";
            // A new source defaults to the DELETE policy. del_dep keeps its leading '$' as part of
            // the stored value.
            this.del_policy = "DELETE";
            this.del_dep = "$DBSyncParamEditTab.DeletePolicy.DefaultDep";
        }

        @Override
        public String toString() {
            // Lets list and combo box models show the source by its name.
            return name;
        }
    }

    /**
     * Sources in load order (ID ascending) followed by ones added through addSource. Callers
     * address them by position.
     */
    private ArrayList<ExtDbSyncSource> sources;
    private Vector<Integer> m_xSourcesIDsForDelete; // При удалении учавствует именно оно
    /**
     * Ids of the queries of removed sources. saveToDb deletes the result rows for these ids and
     * then empties the list.
     */
    private Vector<Integer> m_xSourcesQueriesIDsForDelete;

    public ExtDbSyncSourcesSnapshot() {
        sources = new ArrayList<ExtDbSyncSourcesSnapshot.ExtDbSyncSource>();
        m_xSourcesIDsForDelete = new Vector<Integer>();
        m_xSourcesQueriesIDsForDelete = new Vector<Integer>();
    }

    /**
     * Queues the source's id and its queries' ids for deletion by saveToDb, then drops the source
     * from the list, so every later index shifts down by one. An out-of-range index throws from
     * ArrayList.get before anything is queued. A source that was never saved queues id -1.
     */
    public void scheduleSourceByIndexToRemoving(int index) {
        m_xSourcesIDsForDelete.add(sources.get(index).id);
        for (SqlQuery xSqlQuery : sources.get(index).sqlQueries) {
            m_xSourcesQueriesIDsForDelete.add(xSqlQuery.id);
        }

        sources.remove(index);

    }


    /**
     * Positions range from 0 to getSourcesCount()-1, and scheduleSourceByIndexToRemoving shifts
     * them.
     */
    public ExtDbSyncSource getSourceByIndex(int index) {
        return sources.get(index);
    }

    public int getSourcesCount() {
        return sources.size();
    }

    /**
     * The source is stored as given, not copied. An id of -1 makes saveToDb take the insert path
     * for it.
     */
    public void addSource(ExtDbSyncSource snapshotSource) {
        sources.add(snapshotSource);
    }


    /**
     * Linear search that returns the first match, or null if none. Unsaved sources all carry id
     * -1, so a lookup of -1 returns the earliest of them.
     */
    public ExtDbSyncSource getSourceById(int ldapSrcId) {
        for (ExtDbSyncSource s : sources) {
            if (s.id == ldapSrcId) return s;
        }
        return null;
    }


    /**
     * Reads all source rows first, then issues the per-source query and per-query result selects,
     * so each nested select runs after the previous ResultSet has been fully read. On failure the
     * sources and queries read so far stay in the list and the method returns quietly after
     * showing the error.
     */
    private void readFromDbToArray() {
        // Both delete lists are cleared here, so query ids queued by scheduleSourceByIndexToRemoving
        // are dropped together with the source ids.
        this.m_xSourcesIDsForDelete.clear();
        this.m_xSourcesQueriesIDsForDelete.clear();
        // Clearing before the load makes each call a full reload rather than an append, and it
        // drops unsaved edits.
        this.sources.clear();
        SqlConnection xSqlConnection = null;
        try {
            // A failed allocation goes to the catch block too, so the user sees the same database
            // error dialog.
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_SOURCES ORDER BY ID");
            while (xSqlRes.next()) {
                sources.add(new ExtDbSyncSource());
                // The new object is appended first and then filled in through the last index, so
                // the list order matches ORDER BY ID.
                ExtDbSyncSource s = sources.get(sources.size() - 1);
                s.id = xSqlRes.getInt("ID");
                s.type = Common.bytesToStr(xSqlRes.getBytes("TYPE"));
                s.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                s.enabled = xSqlRes.getInt("ENABLED");
                s.period = xSqlRes.getInt("PERIOD");
                s.SQL_odbcstring = Common.bytesToStr(xSqlRes.getBytes("SQL_ODBCSTRING"));
                s.SQL_extdbver = Common.bytesToStr(xSqlRes.getBytes("SQL_EXTDBVER"));
                s.SQL_log_usenoid = xSqlRes.getInt("SQL_LOG_USENOID");
                s.SQL_log_usePass = xSqlRes.getInt("SQL_LOG_USEPASS");
                s.SQL_log_useDeny = xSqlRes.getInt("SQL_LOG_USEDENY");
                s.SQL_log_lastid = xSqlRes.getInt("SQL_LOG_LASTID");
                s.depts_Delimiter = Common.bytesToStr(xSqlRes.getBytes("DEPTS_DELIMITER"));
                s.rules_Delimiter = Common.bytesToStr(xSqlRes.getBytes("RULES_DELIMITER"));
                s.AD_domain_id = xSqlRes.getInt("AD_DOMAIN_ID");
                s.AD_path = Common.bytesToStr(xSqlRes.getBytes("AD_PATH"));
                s.sync_photos = xSqlRes.getInt("SYNC_PHOTOS");
                s.AD_sync_department = xSqlRes.getInt("AD_SYNC_DEPARTMENT");
                s.AD_sync_tabid = xSqlRes.getInt("AD_SYNC_TABID");
                s.AD_acc_disabled = xSqlRes.getInt("AD_SYNC_ACCDISABLED");
                s.ONEC_server_id = xSqlRes.getInt("ONEC_SERVER_ID");
                s.ONEC_org = Common.bytesToStr(xSqlRes.getBytes("ONEC_ORG"));
                s.del_policy = Common.bytesToStr(xSqlRes.getBytes("DEL_POLICY"));
                s.del_dep = Common.bytesToStr(xSqlRes.getBytes("DEL_DEP"));
                s.LDAP_url = Common.bytesToStr(xSqlRes.getBytes("LDAP_URL"));
                s.LDAPv3 = xSqlRes.getInt("LDAP_FORCE_V3");
                s.LDAP_user = Common.bytesToStr(xSqlRes.getBytes("LDAP_AUTH_HANDLE"));
                s.LDAP_pass = Common.bytesToStr(xSqlRes.getBytes("LDAP_AUTH_PASS"));
            }
            // Only SQL, ONEC_QUERY and LDAP sources get queries loaded. A type string that is not
            // an ExtDbType constant makes valueOf throw, which ends the whole load in the catch
            // block.
            for (ExtDbSyncSource s : sources) {
                if (ExtDbType.valueOf(s.type) == ExtDbType.SQL ||
                        ExtDbType.valueOf(s.type) == ExtDbType.ONEC_QUERY ||
                        ExtDbType.valueOf(s.type) == ExtDbType.LDAP) {
                    // The id comes from the database as an int, so it is concatenated straight
                    // into the SQL text.
                    xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + s.id + " ORDER BY ID");
                    while (xSqlRes.next()) {
                        s.sqlQueries.add(new SqlQuery());
                        SqlQuery q = s.sqlQueries.get(s.sqlQueries.size() - 1);
                        q.id = xSqlRes.getInt("ID");
                        q.sourceId = xSqlRes.getInt("SOURCE_ID");
                        q.text = Common.bytesToStr(xSqlRes.getBytes("TEXT"));
                        q.type = Common.bytesToStr(xSqlRes.getBytes("TYPE"));
                        q.filter = Common.bytesToStr(xSqlRes.getBytes("FILTER"));
                    }
                    for (SqlQuery q : s.sqlQueries) {
                        // One select per query. Results are appended to the source's flat
                        // sqlResults list in query order, and each one keeps its QUERYID.
                        xSqlRes = xSqlConnection.query("SELECT * FROM EXTDBSYNC_QUERIESRESULTS WHERE QUERYID=" + q.id);
                        while (xSqlRes.next()) {
                            s.sqlResults.add(new SqlQueryResult());
                            SqlQueryResult r = s.sqlResults.get(s.sqlResults.size() - 1);
                            r.queryId = xSqlRes.getInt("QUERYID");
                            r.type = Common.bytesToStr(xSqlRes.getBytes("TYPE"));
                            r.colname = Common.bytesToStr(xSqlRes.getBytes("COLNAME"));
                            r.typeParam = xSqlRes.getInt("TYPEPARAM");
                            // The result's type is taken from the owning query's TYPE string. A
                            // query type with no matching SqlQueryType constant throws
                            // IllegalArgumentException and aborts the load.
                            r.queryType = SqlQueryType.valueOf(q.type);
                            r.postProcType = Common.bytesToStr(xSqlRes.getBytes("POSTPROC_TYPE"));
                            r.postProcParam1 = Common.bytesToStr(xSqlRes.getBytes("POSTPROC_PARAM1"));
                        }
                    }
                }
            }
        } catch (Exception xE) {
            // The exception is logged and shown to the user but not rethrown, so callers cannot
            // tell a failed load from an empty table.
            Common.logException(xE);
            Common.error(MainWindow.get(), "readFromDbToArray: " +
                    Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return;
        } finally {
            // Runs on both the normal and the error path, so the pooled connection is always
            // handed back once alloc has returned.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Public entry point. It simply delegates to the private loader.
     */
    public void readFromDb() {
        this.readFromDbToArray();

    }

    /**
     * Order matters: queued deletes run first, then each source is inserted or updated, which
     * fixes its id, and only then are its queries and results rewritten under that id. An error
     * stops the loop midway: earlier sources stay written and later ones are not, and for a new
     * source the delete lists have already been cleared.
     */
    public void saveToDb() {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // For each removed source id, its source row and its queries are deleted, and then the
            // results of every queued query id are deleted.
            for (int iSrcIDToRemove : m_xSourcesIDsForDelete) {
                xSqlConnection.update("DELETE FROM EXTDBSYNC_SOURCES WHERE ID=" + iSrcIDToRemove);
                xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + iSrcIDToRemove);
                for (int iQueryID : m_xSourcesQueriesIDsForDelete) {
                    xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIESRESULTS WHERE QUERYID=" + iQueryID);
                }

            }
            // Both lists are cleared once the deletes succeed, so a second save does not run them
            // again.
            m_xSourcesIDsForDelete.clear();
            m_xSourcesQueriesIDsForDelete.clear();
            // A source counts as new when no EXTDBSYNC_SOURCES row has its id. A source created
            // with id -1 normally finds no row and is inserted.
            for (ExtDbSyncSource n : sources) {
                boolean isPresent = false;

                // Only the presence of a row is checked. The row's contents are not compared with
                // the object's.
                ResultSet xRes =
                        xSqlConnection.query("SELECT ID FROM EXTDBSYNC_SOURCES WHERE ID=" + n.id);
                if (xRes.next()) {
                    isPresent = true;
                }

                // Integer fields are concatenated into the statement text. The 13 string fields go
                // through '?' parameters as bytes, so the byte arguments must stay in the same
                // order as the placeholders.
                if (!isPresent) {
                    xSqlConnection.update("INSERT INTO EXTDBSYNC_SOURCES " +
                                    "(TYPE," +             //1	str
                                    "NAME," +             //2	str
                                    "ENABLED," +        //3	int
                                    "PERIOD," +          //4	int
                                    "SQL_ODBCSTRING," + //5	str
                                    "SQL_EXTDBVER," +   //6	str
                                    "SQL_LOG_USENOID," +    //7	int
                                    "SQL_LOG_USEPASS," +    //8	int
                                    "SQL_LOG_USEDENY," +    //9	int
                                    "SQL_LOG_LASTID," +      //10	int
                                    "DEPTS_DELIMITER," +    //11	str
                                    "RULES_DELIMITER," +     //12	str
                                    "AD_DOMAIN_ID," +        //13	int
                                    "AD_PATH," +            //14	str
                                    "SYNC_PHOTOS," +        //15	int
                                    "AD_SYNC_DEPARTMENT," + //16	int
                                    "AD_SYNC_TABID," +      //17	int
                                    "AD_SYNC_ACCDISABLED," + //18	int
                                    "ONEC_SERVER_ID," +      //19	int
                                    "ONEC_ORG," +             //20	str
                                    "LDAP_URL," + //21 str
                                    "LDAP_FORCE_V3," + //22 int
                                    "LDAP_AUTH_HANDLE," + //23 str
                                    "LDAP_AUTH_PASS," + //24 str
                                    "DEL_POLICY," +
                                    "DEL_DEP" +
                                    ") VALUES(?," + // 1 TYPE
                                    "?," +                // 2 NAME
                                    n.enabled + "," + // 3 ENABLED
                                    n.period + "," + // 4 PERIOD
                                    "?," + // 5 SQL_ODBCSTRING
                                    "?," + // 6 SQL_EXTDBVER
                                    n.SQL_log_usenoid + "," + // 7 SQL_LOG_USENOID
                                    n.SQL_log_usePass + "," + // 8 SQL_LOG_USEPASS
                                    n.SQL_log_useDeny + "," + // 9 SQL_LOG_USEDENY
                                    n.SQL_log_lastid + "," + // 10 SQL_LOG_LASTID
                                    "?," + // 11 DEPTS_DELIMITER
                                    "?," + // 12 RULES_DELIMITER
                                    n.AD_domain_id + "," + // 13 AD_DOMAIN_ID
                                    "?," + // 14 AD_PATH
                                    n.sync_photos + "," + // 15 SYNC_PHOTOS
                                    n.AD_sync_department + "," + // 16 AD_SYNC_DEPARTMENT
                                    n.AD_sync_tabid + "," + // 17 AD_SYNC_TABID
                                    n.AD_acc_disabled + "," + // 18 AD_SYNC_ACCDISABLED
                                    n.ONEC_server_id + "," + // 19 ONEC_SERVER_ID
                                    "?," + // 20 ONEC_ORG
                                    "?," + // 21 LDAP_URL
                                    n.LDAPv3 + "," + // 22 LDAP_FORCE_V3
                                    "?," + // 23 LDAP_AUTH_HANDLE
                                    "?," + // 24 LDAP_AUTH_PASS
                                    "?," +  // 25 DEL_POLICY
                                    "?" +  // 26 DEL_DEP
                                    ")",
                            strToBytes(n.type), //1	str
                            strToBytes(n.name), //2	str
                            strToBytes(n.SQL_odbcstring), //5	str
                            strToBytes(n.SQL_extdbver), //6	str
                            strToBytes(n.depts_Delimiter), //11	str
                            strToBytes(n.rules_Delimiter), //12	str
                            strToBytes(n.AD_path), //14	str
                            strToBytes(n.ONEC_org), //20	str
                            strToBytes(n.LDAP_url), //21	str
                            strToBytes(n.LDAP_user), //23	str
                            strToBytes(n.LDAP_pass), //24	str
                            strToBytes(n.del_policy), //25	str
                            strToBytes(n.del_dep) //26	str
                    );
                    // The generated id is written back into the object, so the queries below are
                    // linked to it and a later save takes the UPDATE branch. For example, a new
                    // source with id -1 might get id 7, and its queries are then inserted with
                    // SOURCE_ID=7.
                    n.id =
                            xSqlConnection.queryLastAutoId("EXTDBSYNC_SOURCES");
                } else {
                    // Same column set and the same 13 byte parameters in the same order as the
                    // insert. Only the row whose id matches n.id is changed.
                    xSqlConnection.update("UPDATE EXTDBSYNC_SOURCES SET " +
                                    "TYPE=?, " +             //1	str
                                    "NAME=?, " +             //2	str
                                    "ENABLED=" + n.enabled + "," +        //3	int
                                    " PERIOD=" + n.period + "," +          //4	int
                                    " SQL_ODBCSTRING=?," + //5	str
                                    " SQL_EXTDBVER=?," +   //6	str
                                    " SQL_LOG_USENOID=" + n.SQL_log_usenoid + "," +    //7	int
                                    " SQL_LOG_USEPASS=" + n.SQL_log_usePass + "," +    //8	int
                                    " SQL_LOG_USEDENY=" + n.SQL_log_useDeny + "," +    //9	int
                                    " SQL_LOG_LASTID=" + n.SQL_log_lastid + "," +      //10	int
                                    " DEPTS_DELIMITER=?," +    //11	str
                                    " RULES_DELIMITER=?," +     //12	str
                                    " AD_DOMAIN_ID=" + n.AD_domain_id + "," +        //13	int
                                    " AD_PATH=?," +            //14	str
                                    " SYNC_PHOTOS=" + n.sync_photos + "," +        //15	int
                                    " AD_SYNC_DEPARTMENT=" + n.AD_sync_department + "," + //16	int
                                    " AD_SYNC_TABID=" + n.AD_sync_tabid + "," +      //17	int
                                    " AD_SYNC_ACCDISABLED=" + n.AD_acc_disabled + "," + //18	int
                                    " ONEC_SERVER_ID=" + n.ONEC_server_id + "," +      //19	int
                                    " ONEC_ORG=?," +             //20	str
                                    " LDAP_URL=?," +
                                    " LDAP_FORCE_V3=" + n.LDAPv3 + "," +
                                    " LDAP_AUTH_HANDLE=?," +
                                    " LDAP_AUTH_PASS=?," +
                                    " DEL_POLICY=?," +
                                    " DEL_DEP=?" +
                                    " WHERE ID=" + n.id,
                            strToBytes(n.type), //1	str
                            strToBytes(n.name), //2	str
                            strToBytes(n.SQL_odbcstring), //5	str
                            strToBytes(n.SQL_extdbver), //6	str
                            strToBytes(n.depts_Delimiter), //11	str
                            strToBytes(n.rules_Delimiter), //12	str
                            strToBytes(n.AD_path), //14	str
                            strToBytes(n.ONEC_org), //20	str
                            strToBytes(n.LDAP_url),
                            strToBytes(n.LDAP_user),
                            strToBytes(n.LDAP_pass),
                            strToBytes(n.del_policy), //25	str
                            strToBytes(n.del_dep) //26	str
                    );
                }

                // SQL and ONEC_QUERY sources get the full-replace path below. Their results are
                // linked to the new query ids by type name, not by the old id.
                if ((ExtDbType.valueOf(n.type) == ExtDbType.SQL) ||
                        (ExtDbType.valueOf(n.type) == ExtDbType.ONEC_QUERY)) {
                    // Старые запросы и результаты источника СУБД/1С удаляются и записываются заново
                    for (SqlQuery q : n.sqlQueries) {
                        // Uses the ids from before re-insertion, so the delete must run before the
                        // query ids are overwritten below.
                        xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIESRESULTS WHERE QUERYID=" + q.id);
                    }// for
                    // После этого идет удаление запросов конкретно для конкретного источника СУБД/1С
                    xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + n.id);
                    // Записываем запросы
                    for (SqlQuery q : n.sqlQueries) {
                        // The object is updated in memory too, so sourceId matches the id a new
                        // source was just given.
                        q.sourceId = n.id;
                        xSqlConnection.update("INSERT INTO EXTDBSYNC_QUERIES (TYPE,TEXT,SOURCE_ID) VALUES(?,?,?)",
                                strToBytes(q.type), strToBytes(q.text), q.sourceId);
                        // Overwrites the old id in memory. The result deletes above must already
                        // have used the old value.
                        q.id = xSqlConnection.queryLastAutoId("EXTDBSYNC_QUERIES");

                        // Привязываем результаты к новому ID запроса того же типа
                        for (SqlQueryResult r : n.sqlResults) {
                            // Every result whose queryType name equals this query's type is moved
                            // to the new id. For example, if queries of types A and B are
                            // re-inserted as 20 and 21, results of type A get 20 and results of
                            // type B get 21. With two queries of the same type, the one inserted
                            // later wins.
                            if ((r.queryType.name().equals(q.type))) {
                                r.queryId = q.id;
                            }
                        }
                    } // for (SqlQuery q : n.sqlQueries)
                    // Записываем результаты запросов
                    for (SqlQueryResult r : n.sqlResults) {
                        // Written after all queries are inserted, so every matched queryId already
                        // holds a new id. A result that matched no query keeps its previous
                        // queryId.
                        xSqlConnection.update("INSERT INTO EXTDBSYNC_QUERIESRESULTS " +
                                        "(QUERYID," +
                                        "COLNAME," +
                                        "TYPE," +
                                        "TYPEPARAM," +
                                        "POSTPROC_TYPE," +
                                        "POSTPROC_PARAM1" +
                                        ") " +
                                        "VALUES(" +
                                        r.queryId + "," + // для тех что не LDAP
                                        "?," +
                                        "?," +
                                        r.typeParam + "," +
                                        "?," +
                                        "?" +
                                        ")",
                                strToBytes(r.colname),
                                strToBytes(r.type),
                                strToBytes(r.postProcType),
                                strToBytes(r.postProcParam1)
                        ); // xSqlConnection.update
                    } // Записываем результаты запросов
                } // if ((ExtDbType.valueOf(n.type)==ExtDbType.SQL) ||
                else {
                    // LDAP sources also store FILTER and link results by the old query id rather
                    // than by type. Any other type, such as a source with no queries, writes only
                    // its source row.
                    if (ExtDbType.valueOf(n.type) == ExtDbType.LDAP) {

                        // Old rows are removed by the ids held in memory before those ids are
                        // replaced.
                        for (SqlQuery q : n.sqlQueries) {
                            xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIESRESULTS WHERE QUERYID=" + q.id);
                        }

                        xSqlConnection.update("DELETE FROM EXTDBSYNC_QUERIES WHERE SOURCE_ID=" + n.id);

                        for (SqlQuery q : n.sqlQueries) {
                            // The results are gathered before q.id is overwritten, because the
                            // match compares each result's queryId with the query's old id.
                            ArrayList<SqlQueryResult> singleQueryResults = new ArrayList<SqlQueryResult>();
                            for (SqlQueryResult qr : n.sqlResults) {
                                if (qr.queryId == q.id) {
                                    singleQueryResults.add(qr);
                                }
                            }
                            // The object is updated in memory too, so sourceId follows the
                            // source's id, which may be newly generated.
                            q.sourceId = n.id;

                            xSqlConnection.update("INSERT INTO EXTDBSYNC_QUERIES " +
                                            "(TYPE,TEXT,FILTER,SOURCE_ID) " +
                                            "VALUES(?,?,?,?)",
                                    strToBytes(q.type),
                                    strToBytes(q.text),
                                    strToBytes(q.filter),
                                    q.sourceId
                            );
                            // The result inserts below must use this new id, not the id they were
                            // gathered by.
                            q.id = xSqlConnection.queryLastAutoId("EXTDBSYNC_QUERIES");

                            for (SqlQueryResult r : singleQueryResults) {
                                System.out.println(r.queryType.name() + " =? " + q.type);
                                // A gathered result is moved to the new id only when its type name
                                // equals the query's type. Otherwise it is inserted with its old
                                // queryId.
                                if ((r.queryType.name().equals(q.type))) {
                                    r.queryId = q.id;
                                }

                                // The LDAP result rows store only QUERYID, COLNAME, TYPE and
                                // TYPEPARAM. The two post-processing columns are not written here.
                                xSqlConnection.update("INSERT INTO EXTDBSYNC_QUERIESRESULTS " +
                                                "(QUERYID,COLNAME,TYPE,TYPEPARAM) " + // Этот запрос не для AD! Для AD запрос не используется.
                                                "VALUES(" + r.queryId + "," +
                                                "?," +
                                                "?," +
                                                r.typeParam + ")",
                                        strToBytes(r.colname),
                                        strToBytes(r.type)
                                );

                            }
                        }
                    }
                }
            }

        } catch (Exception xE) {
            // As in the loader, the error is logged and shown but not rethrown, and rows written
            // before the failure stay in the database.
            Common.logException(xE);
            Common.error(MainWindow.get(), "saveToDb: " +
                    Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

}
