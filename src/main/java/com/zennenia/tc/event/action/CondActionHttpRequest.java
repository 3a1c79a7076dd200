/*
 * Holds the settings of an HTTP request action (URL, method, parameter string and optional login
 * and password) and moves them to and from one EVACTION row. updateFromDb reads the five values
 * from PARAM1 to PARAM5 after the base class reads its own columns. updateDb writes them back to
 * the same columns in the same order, so the two methods must change together.
 * CondActionHttpRequestEditor shows and edits the values through the getters and setters.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionHttpRequest extends CondAction {
    enum RequestMethod {
        GET,
        POST;
        /**
         * Returns the constant name, so a combo box listing these values shows GET or POST, and
         * that same text is what updateDb stores in PARAM2.
         */
        @Override
        public String toString() {
            return name();
        }
    }

    RequestMethod requestMethod;
    String url = "http://localhost";
    String requestParams;
    String authLogin;
    String authPass;

    /**
     * These defaults keep every string non-null for a new action, which the editor relies on when
     * it calls length() on the login and password.
     */
    public CondActionHttpRequest() {
        super(CondActionType.HTTP_REQUEST);
        requestMethod = RequestMethod.GET;
        requestParams = "";
        authLogin = "";
        authPass = "";
    }

    /**
     * PARAM2 must hold exactly GET or POST; any other text makes RequestMethod.valueOf throw
     * IllegalArgumentException.
     */
    @Override
    public void updateFromDb(ResultSet sqlRes) throws SQLException {
        super.updateFromDb(sqlRes);
        // read url from PARAM1
        url = Common.bytesToStr(sqlRes.getBytes("PARAM1"));

        // read method from PARAM2
        requestMethod = RequestMethod.valueOf(Common.bytesToStr(sqlRes.getBytes("PARAM2")));

        // read params from PARAM3
        requestParams = Common.bytesToStr(sqlRes.getBytes("PARAM3"));

        // read auth login from PARAM4
        authLogin = Common.bytesToStr(sqlRes.getBytes("PARAM4"));

        // read auth pass from PARAM5
        authPass = Common.bytesToStr(sqlRes.getBytes("PARAM5"));
    }

    @Override
    public void updateDb() throws SQLException {
        super.updateDb();

        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();

            // The id is appended to the query as text, and the update call fills the five
            // placeholders in column order from PARAM1 to PARAM5.
            String query = "UPDATE EVACTION SET PARAM1=?,PARAM2=?,PARAM3=?,PARAM4=?,PARAM5=? WHERE ID=";
            query += String.valueOf(getId());

            sqlConnection.update(query,
                    Common.strToBytes(url),
                    Common.strToBytes(requestMethod.name()),
                    Common.strToBytes((requestParams)),
                    Common.strToBytes((authLogin)),
                    Common.strToBytes((authPass)));
        }
        finally {
            // Runs in finally, so the connection goes back to the pool even when the update
            // throws.
            SqlPool.release(sqlConnection);
        }
    }

    public void setRequestMethod(RequestMethod value) {
        requestMethod = value;
    }
    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setUrl(String value) {
        url = value;
    }
    public String getUrl() {
        return url;
    }

    public void setRequestParams(String value) {
        requestParams = value;
    }
    public String getRequestParams() {
        return requestParams;
    }

    public void setAuthLogin(String value) {
        authLogin = value;
    }
    public String getAuthLogin() {
        return authLogin;
    }

    public void setAuthPass(String value) {
        authPass = value;
    }
    public String getAuthPass() {
        return authPass;
    }
}
