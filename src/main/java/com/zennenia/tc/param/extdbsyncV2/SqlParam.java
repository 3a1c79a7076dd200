/*
 * Holds one SQL query column: its name, type, owning query and type-specific extras, namely a
 * side-parameter id or a departments delimiter. load and save copy these to and from an
 * ExtQueryResult; save also takes the query type and id from the owner, so setOwner must be called
 * before it. validate reports an empty name through the hint manager, reusing a single Hint
 * object.
 */
package com.zennenia.tc.param.extdbsyncV2;

//Single column or parameter in SQL query
public class SqlParam {
	
	private String columnName; 
	private ColumnParamType paramType; 
	private AbstractSqlQuery owner;
	private HintManager hintManager;
	private Hint columnNameHint=null;
	private int sideparamId;
	private String deptsDelimiter;
	
	public SqlParam () {
		columnName="Param";
		paramType=ColumnParamType.ID;
	}
	
	public String toString () {
		return columnName;
	}
	
	public void load(ExtDbSyncSourcesSnapshot.ExtQueryResult sqlRes, final String deptsDelim) {
		columnName=sqlRes.colname;
		// valueOf throws IllegalArgumentException for a type string that names no ColumnParamType
		// constant.
		paramType=ColumnParamType.valueOf(sqlRes.type);
		if (paramType==ColumnParamType.SIDEPARAM) sideparamId=sqlRes.typeParam;
		if (paramType==ColumnParamType.DEPARTMENT) deptsDelimiter=deptsDelim;
	}
	
	public void save(ExtDbSyncSourcesSnapshot.ExtQueryResult sqlRes, final ExtDbSyncSourcesSnapshot.ExtDbSyncSource source) {
		sqlRes.colname=columnName;
		sqlRes.type=paramType.name();
		sqlRes.queryType=owner.getType().getDbTypeString();
		sqlRes.queryId=owner.getId();
		// Only one of the two extras is written. The delimiter goes on the source rather than the
		// result row, so every DEPARTMENT column saved against one source writes the same field.
		if (paramType==ColumnParamType.SIDEPARAM)
			sqlRes.typeParam=sideparamId;
		else if (paramType==ColumnParamType.DEPARTMENT)
			source.depts_Delimiter = deptsDelimiter;
				
	}
	
	public boolean validate () {
		if ("".equals(columnName)) {
			// The Hint is created once and then reused, so repeated failures hand the manager the
			// same object; setHintManager and setOwner must be called before validate.
			if(columnNameHint==null) {
				columnNameHint = new Hint();
			}
			columnNameHint.setHintLevel(Hint.HintLevel.ERROR);
			hintManager.addHint(columnNameHint);
			columnNameHint.setHintText(owner.toString() +"  "+paramType+ ": column name is empty");
			return false;
		} else {
			if(columnNameHint != null)
			hintManager.removeHint(columnNameHint);
		}
		return true;
	}
	
	public void removeHints() {
		// Passes the current hint even when it is still null because validate never failed.
		hintManager.removeHint(columnNameHint);
	}

	public ColumnParamType getParamType() {
		return paramType;
	}

	public void setHintManager(HintManager hintManager) {
		this.hintManager = hintManager;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String colName) {
		this.columnName=colName;
	}
	
	public void setParamType(ColumnParamType type) {
		this.paramType=type;
	}
	
	public void setOwner(AbstractSqlQuery ownr) {
		this.owner=ownr;
	}

	public AbstractSqlQuery getOwner() {
		return owner;
	}

	public int getSideparamId() {
		return sideparamId;
	}

	public void setSideparamId(int sideprmId) {
		this.sideparamId = sideprmId;
	}
	
	public void setDeptsDelimiter(final String deptsDelim) {
		this.deptsDelimiter=deptsDelim;
	}
	
	public String getDeptsDelimiter() {
		return deptsDelimiter;
	}
	
}
