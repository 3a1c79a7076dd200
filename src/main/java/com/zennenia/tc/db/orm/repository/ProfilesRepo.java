/*
 * Loads and saves operator profiles stored in the PERSONAL table. getProfilesFromListIds reads the
 * rows for a list of employee IDs and gives each profile its individual role and role. Both are
 * fetched beforehand through a shared RolesRepository, falling back to a newly created individual
 * role or the default role. saveProfiles applies one set of column values to many profiles in a
 * single UPDATE, optionally writing their logins first. It then uses the first profile's settings
 * to clear role bindings and rebuild alarm bindings for all of them. Both methods place the IDs in
 * an inline IN list.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.zennenia.tc.personal.Profile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ProfilesRepo extends Repository {
    /**
     * Shared by all ProfilesRepo instances; it is a separate object from the RolesRepository that
     * RepositoryProvider constructs.
     */
    private static final RolesRepository rolesRepository = new RolesRepository();

    @Override
    public Class<?> getType() {
        return ProfilesRepo.class;
    }

    public List<Profile> getProfilesFromListIds(List<Integer> empIds) throws SQLException {
        // An empty ID list yields null rather than an empty list, so callers must check for null
        // before iterating.
        if (empIds.isEmpty()) {
            return null;
        }
        // Builds the IN list: IDs [3, 7] give "(3,7," and deleting the trailing comma leaves
        // "(3,7)".
        StringBuilder ids = new StringBuilder("(");
        for (int i : empIds) {
            ids.append(i).append(",");
        }
        ids.deleteCharAt(ids.length() - 1).append(")");

        // Keyed by user ID; an individual role without a user ID makes orElseThrow throw
        // NoSuchElementException, and two roles for the same user make toMap throw
        // IllegalStateException.
        Map<Integer, RoleItem> individualRolesMap = rolesRepository.getIndividualRoles(empIds)
                .stream()
                .collect(Collectors.toMap(r -> r.getUserId().orElseThrow(), Function.identity()));
        Map<Integer, RoleItem> rolesMap = rolesRepository.getByUserIds(new HashSet<>(empIds));
        try (ResultSet resultSet = executeQuery(connection -> {
            String query = "SELECT * FROM PERSONAL WHERE ID IN " + ids;
            return connection.query(query);
        })) {
            List<Profile> resultList = new ArrayList<>();
            while (resultSet.next()) {
                Profile profile = new Profile();
                profile.setId(resultSet.getInt("ID"));
                profile.setIsEnabled(resultSet.getBoolean("USER_ENABLED"));
                profile.setLogin(resultSet.getString("USER_LOGIN"));
                profile.setUserOauthId(resultSet.getString("USER_OAUTH_ID"));
                profile.setPassword(resultSet.getString("USER_PASSWORD"));
                profile.setDepRestriction(resultSet.getBoolean("USER_DEPSRESTRICTION"));
                profile.setRulesRestriction(resultSet.getBoolean("USER_RULESRESTRICTION"));
                profile.setApRestriction(resultSet.getBoolean("USER_APRESTRICTION"));
                profile.setAlmRestriction(resultSet.getBoolean("USER_ALMRESTRICTION"));
                // valueOf needs the column text to equal an enum constant name exactly, otherwise
                // it throws IllegalArgumentException.
                profile.setMonViewAccessRules(Profile.MonViewAccessRules.valueOf(resultSet.getString("USER_MONVIEW_POLICY")));
                profile.setAskPasswordForExit(resultSet.getBoolean("USER_EXITPASSWORD_USED"));
                profile.setPasswordForExit(resultSet.getString("USER_EXITPASSWORD"));
                profile.setPlanFloorsRestriction(resultSet.getBoolean("USER_FLOORSRESTRICTION"));
                profile.setReportsRestriction(resultSet.getBoolean("USER_REPRESTRICTION"));
                // getOrDefault evaluates its default argument for every row, so
                // createIndividualRole runs even when a stored individual role exists for this ID.
                profile.setIndividualRole(individualRolesMap.getOrDefault(profile.getId(), RolesUtils.createIndividualRole(profile.getId())));
                profile.setRole(rolesMap.getOrDefault(profile.getId(), RolesUtils.getDefaultRole()));
                profile.setRestrictAccessToEcosObjects(resultSet.getBoolean("USER_LOCKRESTRICTION"));
                resultList.add(profile);
            }
            return resultList;
        }
    }

    /**
     * Saves the given column values for all profiles
     *
     * @param sqlConnection      to execute SQL queries
     * @param profiles           to change settings
     * @param columnNamesValues  specific columns and values that profiles should change
     * @param newProfile         whether the logins of the profiles should be written as well
     */
    public void saveProfiles(SqlConnection sqlConnection, List<Profile> profiles, Map<String, String> columnNamesValues, boolean newProfile) throws SQLException {
        // Nothing is written when either argument is empty, including the logins of new profiles.
        if (profiles.isEmpty() || columnNamesValues.isEmpty())
            return;
        // Logins differ per profile, so each one is written by its own UPDATE before the shared
        // column values.
        if (newProfile) {
            for (Profile p : profiles) {
                sqlConnection.update("UPDATE PERSONAL SET USER_LOGIN = ? WHERE ID = ?", p.getLogin(), p.getId());
            }
        }
        //all profiles have same properties
        Profile profile = profiles.get(0);

        StringBuilder ids = new StringBuilder("(");
        for (Profile p : profiles) {
            ids.append(p.getId()).append(",");
        }
        ids.deleteCharAt(ids.length() - 1).append(")");

        StringBuilder queryBuilder = new StringBuilder("UPDATE PERSONAL SET ");
        // Each column becomes a "name=?" placeholder whose value is bound by position from
        // values(), which relies on values() iterating in the same order as entrySet(). For
        // columns A and B and IDs 5 and 9 the statement is "UPDATE PERSONAL SET A=?,B=? WHERE ID
        // IN (5,9)".
        for (Map.Entry<String, String> entry : columnNamesValues.entrySet()) {
            queryBuilder.append(entry.getKey()).append("=?,");
        }
        queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        queryBuilder.append(" WHERE ID IN ").append(ids);
        sqlConnection.update(queryBuilder.toString(), columnNamesValues.values().toArray());

        // remove role bindings for disabled profiles
        if (!profile.getIsEnabled()) {
            // The enabled flag comes from the first profile, not from columnNamesValues, so role
            // bindings are removed for every listed ID whenever that profile is disabled.
            sqlConnection.update("DELETE FROM GSTAPPL_EMPROLEBINDINGS WHERE EMP_ID IN " + ids);
        }

        List<Integer> empIds = profiles.stream()
                .map(Profile::getId)
                .collect(Collectors.toList());

        // Alarm bindings change only when the ALM restriction column is among the saved values; if
        // the first profile has no ALM restriction, existing ALMBINDUSER rows are left as they
        // are.
        if (columnNamesValues.containsKey("USER_ALMRESTRICTION")) {
            if (profile.isAlmRestriction()) {
                // Existing bindings for all listed IDs are deleted first, then every pair of alarm
                // and employee is inserted: alarms [10, 11] and employees [5, 9] give
                // (5,10),(9,10),(5,11),(9,11).
                sqlConnection.update("DELETE FROM ALMBINDUSER WHERE USER_ID IN " + ids);
                StringBuilder queryForAlm = new StringBuilder("INSERT INTO ALMBINDUSER (USER_ID, ALM_ID) VALUES ");
                for (int almId : profile.getAlm()) {
                    for (int empId : empIds) {
                        queryForAlm.append("(").append(empId).append(",").append(almId).append(")").append(",");
                    }
                }
                queryForAlm.deleteCharAt(queryForAlm.length() - 1);
                // With an empty alarm list the INSERT is skipped, leaving these profiles with no
                // alarm bindings after the delete.
                if (!profile.getAlm().isEmpty()) {
                    sqlConnection.update(queryForAlm.toString());
                }
            }
        }
    }

}
