package com.zennenia.tc.param.operatorrights;

import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RolesRepository;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.MonUsers;
import com.zennenia.tc.param.operatorrights.entityrights.UserEntityRights;
import com.zennenia.tc.personal.Profile;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Operator rights: how roles are combined into an operator's full rights, how a role answers for a
 * right, and the JSON form of the grants stored in roles.grants and read from a role model file.
 * The profile's rights list asks the database which tabs are on, so the test logs in first as the
 * client does: needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class RolesTest {

    @BeforeAll
    static void loginLikeTheClient() {
        // Runs before any test: the profile's rights list asks the database.
        ClientLogin.asSeededOperator();
    }

    private static RoleItem role(String name, Set<Grant> grants) {
        // ID 7 is arbitrary; a combined role gets -1.
        return new RoleItem(7, name, grants, Optional.empty());
    }

    @Test
    void combiningGrantsEachProfileRightThatEitherRoleGrants() {
        // Real profile flag names are needed, since combining keeps only grants for profile flags.
        String first = Profile.getFlagFields().get(0).fieldName;
        String second = Profile.getFlagFields().get(1).fieldName;
        RoleItem a = role("a", Set.of(new Grant(first, true), new Grant(second, false), new Grant("NOT_A_PROFILE_FLAG", true)));
        RoleItem b = role("b", Set.of(new Grant(second, true)));

        // Each right is granted if either role grants it: second is false in a but true in b.
        RoleItem combined = RolesCombiner.combineWith(a, b);

        assertTrue(combined.getGrantValue(first));
        assertTrue(combined.getGrantValue(second));
        // A grant for a name that is not a profile flag is dropped.
        assertFalse(combined.getGrantValue("NOT_A_PROFILE_FLAG"));
        // The result has one grant for every profile flag, including flags that neither role
        // mentions.
        assertEquals(Profile.getFlagFields().size(), combined.getGrants().size());
        assertEquals(-1, combined.getId());
    }

    @Test
    void aRightIsGrantedOnlyByATrueGrantAndAddingItReplacesTheDenial() {
        // A mutable set, since addGrantValue changes the role's grants.
        RoleItem r = role("r", new HashSet<>(Set.of(new Grant("USER_T_HW", false))));
        assertFalse(r.getGrantValue("USER_T_HW"));
        // A right with no grant at all reads as not granted.
        assertFalse(r.getGrantValue("USER_T_REPORTS"));

        r.addGrantValue("USER_T_HW");

        assertTrue(r.getGrantValue("USER_T_HW"));
        // The false grant is replaced, not joined by a second grant for the same name.
        assertEquals(1, r.getGrants().size());
    }

    @Test
    void addingAnAlreadyBoundViewIsRefusedAndLeavesTheRightsCopyable() {
        UserEntityRights rights = new UserEntityRights();
        rights.setMonViews(List.of(new MonUsers(-1, 5, BoolAccessType.NO)));

        // View 5 is already bound, so adding it again throws.
        assertThrows(IllegalArgumentException.class, () -> rights.addMonView(5));

        // The refused add leaves the rights intact: a deep copy still has view 5 with NO.
        assertEquals(BoolAccessType.NO, rights.deepCopy().getMonViewsAccess(5));
    }

    @Test
    void grantsSurviveTheStoredJsonForm() throws Exception {
        Set<Grant> grants = Set.of(new Grant("USER_T_HW", true), new Grant("USER_T_REPORTS", false));
        ObjectMapper mapper = new ObjectMapper();
        JSONArray stored = new JSONArray();
        for (Grant g : grants) {
            // Each grant is written with Jackson and held as an org.json object, the form
            // roles.grants stores.
            stored.put(new JSONObject(mapper.writeValueAsString(g)));
        }

        // Round trip through the JSON text; the sets compare equal only if each Grant reads back
        // with its name and flag.
        assertEquals(grants, Grant.createFromJsonArray(new JSONArray(stored.toString())));
    }

    @Test
    void roleModelFileReadsRolesWithTheirGrantsAndDefaultsTheStatus() throws Exception {
        String json = "{\"Version\":\"3\",\"Roles\":[{\"Name\":\"Guard\",\"Grants\":["
                + "{\"name\":\"USER_T_HW\",\"accessible\":true}]}]}";

        // The file has no status for the role, so it must default to ACTIVE.
        RoleModel model = new ObjectMapper().readValue(json, RoleModel.class);

        assertEquals("3", model.getVersion());
        RoleItem guard = model.getRoles().get(0);
        assertEquals("Guard", guard.getName());
        assertTrue(guard.getGrantValue("USER_T_HW"));
        assertEquals(RoleItem.Status.ACTIVE, guard.getStatus());
    }

    @Test
    void updatingARoleLeavesTheRoleItsNameMatchesAsAPattern() throws Exception {
        RolesRepository repo = RepositoryProvider.getInstance().getRepository(RolesRepository.class);
        // The nanoTime suffix keeps both names unique across runs.
        String suffix = " " + System.nanoTime();
        RoleItem other = new RoleItem(-1, "Night Guard" + suffix, Set.of(new Grant("USER_T_HW", true)), Optional.empty());
        // In an SQL LIKE pattern the underscore matches any one character, so this name as a
        // pattern also matches "Night Guard".
        RoleItem edited = new RoleItem(-1, "Night_Guard" + suffix, Set.of(new Grant("USER_T_HW", false)), Optional.empty());
        other.setId(repo.add(other));
        edited.setId(repo.add(edited));
        try {
            edited.setGrants(new HashSet<>(Set.of(new Grant("USER_T_REPORTS", true))));
            // Updating edited must not touch other, whose name the pattern matches.
            repo.updateRole(edited);

            RoleItem stored = repo.getById(List.of(other.getId())).get(0);
            assertEquals("Night Guard" + suffix, stored.getName());
            assertTrue(stored.getGrantValue("USER_T_HW"));
        } finally {
            // Both roles are deleted even when an assertion fails.
            repo.deleteRoles(List.of(other.getId(), edited.getId()));
        }
    }
}
