/*
 * Declares how user entity rights are read and saved. It offers single-user and active-user
 * lookups, plus batch read and write that run on a caller-supplied SqlConnection and may throw
 * SQLException.
 */
package com.zennenia.tc.personal.userentityrights;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.param.operatorrights.entityrights.UserEntityRights;
import com.zennenia.tc.param.operatorrights.entityrights.UserRightsSaveSettings;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public interface UserEntityRightsDataSource {
    UserEntityRights getRights(int userId);

    List<UserEntityRights> getRightsByIds(SqlConnection connection, Set<Integer> userIds) throws SQLException;

    UserEntityRights getActiveUserRights();

    void save(SqlConnection sqlConnection, Set<Integer> userIds, UserEntityRights rights, UserRightsSaveSettings settings) throws SQLException;
}
