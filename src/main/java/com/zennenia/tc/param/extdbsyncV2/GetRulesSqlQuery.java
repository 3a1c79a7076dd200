/*
 * Query that returns schedule rules per employee: each row is read as EMPID, DATE and four
 * BEGIN/END time pairs. It offers no substitution variables, and validate only runs each
 * parameter's own check, leaving the SQL text unchecked.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.event.vars.CondVar;

import java.util.Vector;

public class GetRulesSqlQuery extends AbstractSqlQuery {

    public GetRulesSqlQuery() {
        type = SqlPanel.SqlQueryType.GET_RULES;
    }

    @Override
    public void removeHints() {
        super.removeHints();
        
        for (SqlParam p : params) {
            p.removeHints();
        }
    }

    @Override
    public Vector<CondVar> getVars() {
        // No variables are offered for this query type; callers receive null rather than an empty
        // vector.
        return null;
    }

    @Override
    public SqlParam getSqlParam() {
        SqlParam param = super.getSqlParam();
        // New parameters default to EMPID, the first result column.
        param.setParamType(ColumnParamType.EMPID);
        
        return param;
    }

    @Override
    public Vector<Object> getResultColumns() {
        Vector<Object> columns = new Vector<>();
        columns.add(ColumnParamType.EMPID);
        
        columns.add(ColumnParamType.DATE);
        
        columns.add(ColumnParamType.BEGIN1);
        columns.add(ColumnParamType.END1);
        columns.add(ColumnParamType.BEGIN2);
        columns.add(ColumnParamType.END2);
        columns.add(ColumnParamType.BEGIN3);
        columns.add(ColumnParamType.END3);
        columns.add(ColumnParamType.BEGIN4);
        columns.add(ColumnParamType.END4);
        
        return columns;
    }
    
    @Override
    public boolean validate() {
        boolean result = true;
        
        for (SqlParam p : params) {
            // Non-short-circuit &= so that every parameter's hints are refreshed.
            result &= p.validate();
        }
        
        return result;
    }
  
}
