package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncSourcesSnapshot.ExtDbSyncSource;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncSourcesSnapshot.ExtQueryResult;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * External database sync: the result columns of a query as they are stored with the source
 * (EXTDBSYNC_QUERIESRESULTS rows) and read back when the source is loaded.
 */
class ExtDbSyncParamsTest {

    /**
     * A result column with its name and type; other fields keep their defaults.
     */
    private static SqlParam param(String column, ColumnParamType type) {
        SqlParam p = new SqlParam();
        p.setColumnName(column);
        p.setParamType(type);
        return p;
    }

    @Test
    void queryColumnsSurviveSavingAndLoadingTheSource() {
        GetAllDataSqlQuery query = new GetAllDataSqlQuery();
        query.setId(12);
        query.setQueryString("SELECT ID, BADGE_NO, DEP FROM STAFF");
        SqlParam side = param("BADGE_NO", ColumnParamType.SIDEPARAM);
        // The side parameter ID is stored as the result's typeParam.
        side.setSideparamId(5);
        SqlParam dep = param("DEP", ColumnParamType.DEPARTMENT);
        // The delimiter is stored once on the source, not with each result.
        dep.setDeptsDelimiter("/");
        query.setQueryParams(java.util.List.of(param("ID", ColumnParamType.ID), side, dep));

        ExtDbSyncSource source = new ExtDbSyncSource();
        // Saving writes into the in-memory source only; no database is needed.
        query.save(source);

        assertEquals("GET_PERSONAL_DATA", source.sqlQueries.get(0).type);
        assertEquals(3, source.sqlResults.size());
        // Index 1 is the BADGE_NO column: results keep the order of the query's parameters.
        ExtQueryResult stored = source.sqlResults.get(1);
        assertEquals("SIDEPARAM", stored.type);
        assertEquals(5, stored.typeParam);
        assertEquals("GET_PERSONAL_DATA", stored.queryType);
        assertEquals("/", source.depts_Delimiter);

        GetAllDataSqlQuery loaded = new GetAllDataSqlQuery();
        // Loading adopts only the results stored under query ID 12.
        loaded.load(12, query.getQueryString(), source);

        assertEquals(3, loaded.getQueryParams().size());
        SqlParam back = loaded.getQueryParams().get(1);
        assertEquals("BADGE_NO", back.getColumnName());
        assertEquals(ColumnParamType.SIDEPARAM, back.getParamType());
        assertEquals(5, back.getSideparamId());
        assertEquals("/", loaded.getQueryParams().get(2).getDeptsDelimiter());
    }

    @Test
    void onlyTheResultsOfTheLoadedQueryAreAdopted() {
        ExtDbSyncSource source = new ExtDbSyncSource();
        ExtQueryResult other = new ExtQueryResult();
        // A result of another query (99) must be ignored when loading query 12.
        other.queryId = 99;
        other.type = "NAME";
        other.colname = "FIO";
        source.sqlResults.add(other);

        GetAllDataSqlQuery loaded = new GetAllDataSqlQuery();
        loaded.load(12, "SELECT 1", source);

        assertEquals(0, loaded.getQueryParams().size());
    }

    /** Needs MariaDB and the stand-in server (scripts/ci-services.sh). */
    @Test
    void savingWithoutEditsKeepsTheStoredServerSyncSettings() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            // The server sync columns are never edited here: reading the sources and saving them
            // again must keep them as stored.
            c.update("INSERT INTO EXTDBSYNC_SOURCES (TYPE,NAME,SERVSYNC_ONLINE_PEERHOST,SERVSYNC_ONLINE_PEERPORT,SERVSYNC_PERSONAL_IN)"
                    + " VALUES ('SIGUR_SERVER','Server sync test','peer.local',9000,1)");
            // The new row's ID is read on the same connection right after the insert.
            int id = c.queryLastAutoId("EXTDBSYNC_SOURCES");
            try {
                ExtDbSyncSourcesSnapshot sources = new ExtDbSyncSourcesSnapshot();
                sources.readFromDb();
                sources.saveToDb();

                try (ResultSet rs = c.query("SELECT SERVSYNC_ONLINE_PEERHOST, SERVSYNC_ONLINE_PEERPORT, SERVSYNC_PERSONAL_IN FROM EXTDBSYNC_SOURCES WHERE ID=?", id)) {
                    assertTrue(rs.next());
                    assertEquals("peer.local", rs.getString(1));
                    assertEquals(9000, rs.getInt(2));
                    assertEquals(1, rs.getInt(3));
                }
            } finally {
                // Deleted in finally so the row does not stay when an assertion fails.
                c.update("DELETE FROM EXTDBSYNC_SOURCES WHERE ID=?", id);
            }
        } finally {
            SqlPool.release(c);
        }
    }
}
