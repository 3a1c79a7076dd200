/*
 * Holds one result column of an external-database sync query: its column name, its SqlParamType,
 * and a side parameter id or department delimiter for the SIDEPARAM and DEPARTMENT types.
 * cfgToPanel reads these from a saved row, and panelToCfg inserts a row into
 * EXTDBSYNC_SQLQUERIESRESULTS keyed by the owner query's type id. validate reports an empty column
 * name through the shared HintManager. setOwner and setHintManager must be called first, because
 * panelToCfg, validate and removeHints use those objects.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL query result param definition. Describes param type, query that contains this param etc.
 */
public class SqlParam {
    private String columnName;
    private SqlPanel.SqlParamType paramType;
    private AbstractSqlQuery owner;
    private HintManager hintManager;

    private Hint columnNameHint = null;

    private int sideparamId;
    private String deptsDelimiter;

    public SqlParam() {
        columnName = "Param";
        paramType = SqlPanel.SqlParamType.ID;
    }

    @Override
    public String toString() {
        return columnName;
    }

    public void cfgToPanel(ResultSet paramsRes) throws SQLException {
        columnName = Common.bytesToStr(paramsRes.getBytes("COLNAME"));
        // valueOf throws IllegalArgumentException if the stored TYPE text is not a SqlParamType
        // name.
        paramType = SqlPanel.SqlParamType.valueOf(paramsRes.getString("TYPE"));

        if (paramType == SqlPanel.SqlParamType.SIDEPARAM) {
            sideparamId = paramsRes.getInt("TYPEPARAM");
        }

        if (paramType == SqlPanel.SqlParamType.DEPARTMENT) {
            // The delimiter is one global setting rather than a column of the row. Every
            // DEPARTMENT param therefore reads the same value, and the one saved last overwrites
            // it.
            deptsDelimiter = Globals.get().getString("EXTDBSYNC_DEPTS_DELIMITER");
        }
    }

    public void panelToCfg(SqlConnection sqlConnection) throws SQLException {
        if (paramType == SqlPanel.SqlParamType.SIDEPARAM) {
            String sQuery = "INSERT INTO EXTDBSYNC_SQLQUERIESRESULTS (QUERYID,COLNAME,TYPE,TYPEPARAM) " +
                    "VALUES (?,?,?,?)";
            // TYPEPARAM is written only for SIDEPARAM. The column name is stored as bytes, which
            // matches bytesToStr in cfgToPanel.
            sqlConnection.update(sQuery, owner.getType().getId(), Common.strToBytes(columnName), paramType.name(), sideparamId);
        }
        else {
            String sQuery = "INSERT INTO EXTDBSYNC_SQLQUERIESRESULTS (QUERYID,COLNAME,TYPE) " +
                    "VALUES (?,?,?)";
            sqlConnection.update(sQuery, owner.getType().getId(), Common.strToBytes(columnName), paramType.name());

            if (paramType == SqlPanel.SqlParamType.DEPARTMENT) {
                Globals.get().setString("EXTDBSYNC_DEPTS_DELIMITER", deptsDelimiter);
            }
        }
    }

    /**
     * Checks column name. It can't be empty.
     */
    public boolean validate() {
        if ("".equals(columnName)) {
            if (columnNameHint == null) {
                columnNameHint = new Hint();
            }
            columnNameHint.setHintLevel(Hint.HintLevel.ERROR);
            hintManager.addHint(columnNameHint);
            columnNameHint.setHintText(owner.toString() + "  " + paramType + ": column name is empty");
            return false;
        }

        // A valid name removes any error shown by an earlier call, so fixing the name clears the
        // hint.
        if (columnNameHint != null) {
            hintManager.removeHint(columnNameHint);
        }

        return true;
    }

    public void removeHints() {
        // columnNameHint stays null until validate fails once, and removeHint returns at once for
        // null.
        hintManager.removeHint(columnNameHint);
    }

    public SqlPanel.SqlParamType getParamType() {
        return paramType;
    }

    public void setHintManager(HintManager hintManager) {
        this.hintManager = hintManager;
    }

    public void setColumnName(String colName) {
        columnName = colName;
    }

    public void setParamType(SqlPanel.SqlParamType type) {
        paramType = type;
    }

    public void setOwner(AbstractSqlQuery owner) {
        this.owner = owner;
    }

    public AbstractSqlQuery getOwner() {
        return owner;
    }

    public int getSideparamId() {
        return sideparamId;
    }

    public void setSideparamId(int sideparamId) {
        this.sideparamId = sideparamId;
    }

    public void setDeptsDelimiter(String deptsDelimiter) {
        this.deptsDelimiter = deptsDelimiter;
    }

    public String getDeptsDelimiter() {
        return deptsDelimiter;
    }
}
