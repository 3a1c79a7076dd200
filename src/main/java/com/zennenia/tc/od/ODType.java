/*
 * Holds one OD type record and keeps it in step with the ODTYPES table. An object comes either
 * from a name, as an unsaved type with id -1 that is marked modified, or from a result-set row,
 * which leaves it unmodified. Setters raise the modified flag only when the value really changes,
 * so saveToDb writes only objects that were created or edited. saveToDb inserts when the id is -1
 * or no longer found and updates otherwise. removeFromSql and replaceFromSql first delete or
 * re-point this type's ODITEMS rows and only then delete the ODTYPES row.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ODType {
	
	/**
	 * The CALCULATION_TYPE column stores the constant's name(), and valueOf turns it back into a
	 * constant when a row is read.
	 */
	public enum ODCalculationType {
		AS_ACTUAL,
		AS_NOTHING,
		AS_RULES;
		
		@Override
		public String toString() {
			// The display text is a resource lookup built from the constant name, e.g. AS_RULES
			// looks up "ODTypesPanel.calculation.AS_RULES".
			return Common.getStr("ODTypesPanel.calculation." + name());
		}
	};
	
	/**
	 * -1 marks a type with no database row yet; saveToDb replaces it with the generated id.
	 */
	private int id;
	private String name;
	private String code;
	private int priority;
	private String desc;
	/**
	 * A type read from a ResultSet keeps false here, so saving the whole list does not rewrite
	 * rows that were loaded unchanged.
	 */
	private boolean modified = false;
	private ODCalculationType calculationType;
	
	
	public ODType(String name) {
		this.id = -1;
		this.name = name;
		this.code = "";
		this.priority = 1;
		this.desc = "";
		this.calculationType = ODCalculationType.AS_ACTUAL;
		// Forces the first saveToDb to insert the new type.
		modified = true;
	}
	
	public ODType(ResultSet sqlRes) throws SQLException{
		id = sqlRes.getInt("ID");
		name = Common.bytesToStr(sqlRes.getBytes("NAME"));
		code = Common.bytesToStr(sqlRes.getBytes("CODE"));
		desc = Common.bytesToStr(sqlRes.getBytes("DESCRIPTION"));
		priority = sqlRes.getInt("PRIORITY");
		// valueOf throws if the column holds a name that is not one of the three constants.
		calculationType = ODCalculationType.valueOf(sqlRes.getString("CALCULATION_TYPE"));
	}

	@Override
	public String toString() {
		return name;
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (!this.name.equals(name)) {
			this.name = name;
			modified = true;
		}
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		if (!this.code.equals(code)) {
			this.code = code;
			modified = true;
		}
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		if (!this.desc.equals(desc)) {
			this.desc = desc;
			modified = true;
		}
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		if (this.priority != priority) {
			this.priority = priority;
			modified = true;
		}
	}
	
	public ODCalculationType getCalculationType() {
		return calculationType;
	}
	
	public void setCalculationType(ODCalculationType xCalcType) {
		if (calculationType != xCalcType) {
			calculationType = xCalcType;
			modified = true;
		}
	}
	
	public void saveToDb(SqlConnection xSqlConnection) throws SQLException {
		if (!modified)
			return;
		
		//if id is valid but not in database set to -1 i.e. insert
		if (id != -1) {
			// Checks that the stored id still has a row; if it was deleted meanwhile, the id is
			// reset so the type is inserted again under a new id.
			String query = "SELECT ID FROM ODTYPES WHERE ID = ?";
			ResultSet result = xSqlConnection.query(query, id);
			if (!result.next())
				id = -1;
		}
		
		if (id == -1) { //insert
			// The calculation type goes into the SQL text by name, while the other four values are
			// bound as parameters in that order.
			String query = "INSERT INTO ODTYPES (NAME, CODE, DESCRIPTION, PRIORITY, CALCULATION_TYPE) VALUES (?, ?, ?, ?,'" + calculationType.name() + "')";
			xSqlConnection.update(query, name, code, desc, priority);
			// Takes the new id so later saves of this object run the UPDATE branch.
			id = xSqlConnection.queryLastAutoId("ODTYPES");
		} else { //update
			String query = "UPDATE ODTYPES SET NAME = ?, CODE = ?, DESCRIPTION = ?, PRIORITY = ?, CALCULATION_TYPE = '" + calculationType.name() + "' WHERE ID = ?";
			xSqlConnection.update(query, name, code, desc, priority, id);
		}
	}

	public void removeFromSql(SqlConnection xSqlConnection) throws SQLException {
		if (id == -1) //not in database
			return;
		
		// Items of this type are deleted before the type row itself.
		String query = "DELETE FROM ODITEMS WHERE TYPE_ID = ?";
		xSqlConnection.update(query, id);
		
		query = "DELETE FROM ODTYPES WHERE ID = ?";
		xSqlConnection.update(query, id);
	}
	
	public void replaceFromSql(SqlConnection xSqlConnection, ODType replacementType) throws SQLException {
		if (id == -1) //not in database
			return;
		
		// The replacement is looked up by name in the database, so it must already be saved, which
		// ODTypesManager.saveToDb ensures by saving types before replacing.
		String query = "SELECT ID FROM ODTYPES WHERE NAME = ?";
		ResultSet xSqlRes = xSqlConnection.query(query, replacementType.getName());
		
		if (xSqlRes.next()) { //replace ODItems type
			int repId = xSqlRes.getInt("ID");
			query = "UPDATE ODITEMS SET TYPE_ID = ? WHERE TYPE_ID = ?";
			xSqlConnection.update(query, repId, id);
		} else { // Replacement type not available. Delete all OD items
			// With no row matching the replacement's name, the items of this type are deleted
			// instead of re-pointed.
			query = "DELETE FROM ODITEMS WHERE TYPE_ID = ?";
			xSqlConnection.update(query, id);			
		}
		
		query = "DELETE FROM ODTYPES WHERE ID = ?";
		xSqlConnection.update(query, id);	
	}
}
