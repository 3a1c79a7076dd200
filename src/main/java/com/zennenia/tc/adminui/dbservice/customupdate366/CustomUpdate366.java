/*
 * Copies the six SIDEPARAM columns of PERSONAL into SIDEPARAMVALUES rows and then drops those
 * columns. execute ignores the connection it is given. replaceParamsFromPersonalToSideParams takes
 * its own pooled connections: one for reading, one for the inserts of each employee that has
 * values, and one for the drop step.
 */
package com.zennenia.tc.adminui.dbservice.customupdate366;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CustomUpdate366 {

    public static void execute(SqlConnection connection) throws SQLException, JSONException {
        replaceParamsFromPersonalToSideParams();
    }

    public static void replaceParamsFromPersonalToSideParams() {
        SqlConnection connection = SqlPool.alloc();
        ResultSet resultSet = null;
        try {
            // The default of 1 means that when the PARAMI row is missing, the copy is skipped but
            // the columns are still dropped below.
            int isSeptable = 1;
            ResultSet rs = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME = 'SIDEPARAM_SEPTABLE'");
            if (rs.next()) {
                isSeptable = rs.getInt("PARAMVALUE");
            }

            if (isSeptable != 1) {
                // Reused for every row; all six slots are overwritten each time, so no value
                // carries over to the next employee.
                String[] params = new String[6];

                resultSet = connection.query("SELECT ID,SIDEPARAM0,SIDEPARAM1,SIDEPARAM2,SIDEPARAM3,SIDEPARAM4,SIDEPARAM5 FROM PERSONAL");
                while (resultSet.next()) {

                    int empId = resultSet.getInt("ID");
                    params[0] = resultSet.getString("SIDEPARAM0");
                    params[1] = resultSet.getString("SIDEPARAM1");
                    params[2] = resultSet.getString("SIDEPARAM2");
                    params[3] = resultSet.getString("SIDEPARAM3");
                    params[4] = resultSet.getString("SIDEPARAM4");
                    params[5] = resultSet.getString("SIDEPARAM5");

                    // A row is skipped only when all six values are null or blank. The insert
                    // check below is looser, so a whitespace-only value like "  " is still
                    // inserted when another column in the same row has text.
                    if (((params[0] != null) && (!params[0].trim().isEmpty())) ||
                            ((params[1] != null) && (!params[1].trim().isEmpty())) ||
                            ((params[2] != null) && (!params[2].trim().isEmpty())) ||
                            ((params[3] != null) && (!params[3].trim().isEmpty())) ||
                            ((params[4] != null) && (!params[4].trim().isEmpty())) ||
                            ((params[5] != null) && (!params[5].trim().isEmpty()))
                    ) {
                        SqlConnection connectionParamValues = SqlPool.alloc();
                        try {
                            int paramNumber = 0;
                            for (String param : params) {
                                if (param != null && !"".equals(param)) {
                                    // TABLE_ID is 0, OBJ_ID is the employee ID, and PARAM_IDX is
                                    // the source column number.
                                    String sQuery = "INSERT INTO SIDEPARAMVALUES (TABLE_ID,OBJ_ID,PARAM_IDX,VALUE) VALUES (0,?,?,?)";
                                    connectionParamValues.update(sQuery, empId, paramNumber, param);
                                }
                                // Incremented for skipped slots too, so PARAM_IDX keeps the column
                                // number: a row with only SIDEPARAM3 set gives PARAM_IDX 3.
                                paramNumber++;
                            }
                        } catch (SQLException xE) {
                            Common.logException(xE);
                            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                            // Returning here skips the remaining employees and the column drop, so
                            // the columns stay in place.
                            return;
                        } finally {
                            SqlPool.release(connectionParamValues);
                            connectionParamValues = null;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            Common.logException(ex);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
        // Runs only when the copy step above finished without error, since both error paths
        // return. IF EXISTS lets a repeat run pass once the columns are gone.
        SqlConnection connectionDropColumns = SqlPool.alloc();
        try {
            for (int paramNum = 0; paramNum < 6; paramNum++) {
                String query = "ALTER TABLE PERSONAL DROP COLUMN IF EXISTS SIDEPARAM" + paramNum;
                connectionDropColumns.update(query);
            }
            // The setting is deleted only after all six drops succeed, so a failed drop leaves it
            // in place.
            connectionDropColumns.update("DELETE FROM PARAMI WHERE NAME = 'SIDEPARAM_SEPTABLE'");
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(connectionDropColumns);
            connectionDropColumns = null;
        }

    }
}
