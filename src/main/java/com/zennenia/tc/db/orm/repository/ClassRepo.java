/*
 * Reads rows of the CLASSES table through the inherited executeQuery: the CODE text stored for one
 * class name, and the names of the classes whose PARENT matches a given name.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

public class ClassRepo extends Repository {

	@Override
	public Class<?> getType() {
		return ClassRepo.class;
	}

	/**
	 * Returns null both when no row matches and when the query fails. A failure is logged through
	 * Common.logException rather than thrown.
	 */
	public String getClassSourceCode(String className) {
		return executeQuery(sqlConnection -> {
			String classCode = null;
			try (ResultSet xSqlRes = sqlConnection.query("SELECT CODE FROM CLASSES WHERE NAME = ?", className)) {
				if (xSqlRes.next()) {
					classCode = xSqlRes.getString("CODE");
				}
			} catch (Exception e) {
				Common.logException(e);
			}
			return classCode;
		});
	}

	/**
	 * Names come back in the result set's row order. Any exception is swallowed, so the caller may
	 * receive an empty or partly filled list.
	 */
	public List<String> getClassNamesByParent(String parentClassName) {
		return executeQuery(sqlConnection -> {
			List<String> classNames = new LinkedList<>();
			try (ResultSet xSqlRes = sqlConnection.query("SELECT NAME FROM CLASSES WHERE PARENT = ?", parentClassName)) {
				while (xSqlRes.next()) {
					classNames.add(xSqlRes.getString("NAME"));
				}
			} catch (Exception ex) { /* ignore */ }
			return classNames;
		});
	}

}
