/*
 * Instance wrapper that delegates to ActiveUser's static profile. Every method except getFlag
 * reads the profile directly, so ActiveUser.setUserId must have loaded one first. getFlag returns
 * false when no profile is active.
 */
package com.zennenia.tc.users;

import com.zennenia.tc.db.SqlConnection;

import java.sql.SQLException;
import java.util.Set;

public class ActiveUserService {
	public boolean isRightTemplatesRestriction() {
		return ActiveUser.getUser().isRightTemplatesRestriction();
	}

	public Set<Integer> getAccessableRightTemplatesSet() {
		return ActiveUser.getUser().getAccessableRightTemplatesSet();
	}

	public boolean isAdministrator () {
		// Administrator status is an exact, case-sensitive match on the login.
		return ActiveUser.getUser().getLogin().equals("Administrator");
	}

	public boolean getFlag(String flag) {
		return ActiveUser.getFlag(flag);
	}
	
	public void addAccessibleRightTemplateOnFly(SqlConnection xSqlConnection, int id) throws SQLException {
		ActiveUser.getUser().addAccessibleRightTemplateOnFly(xSqlConnection, id);
	}
}
