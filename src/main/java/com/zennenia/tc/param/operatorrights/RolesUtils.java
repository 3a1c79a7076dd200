/*
 * Provides role helpers for Profile and for loading a role model. resolveFullRights folds a
 * profile's role together with its allowed templates through RolesCombiner. A role model is read
 * from a JSON file with trimmed strings and then applied by updateRoleModel. That method first
 * checks the version, then runs its steps in one transaction: delete roles missing from the model,
 * add or update the rest, and record the version and timestamps in paramb. getRoleModelInfo reads
 * those same paramb rows back as text, and the remaining helpers build or describe single roles.
 */
package com.zennenia.tc.param.operatorrights;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.RolesRepository;
import com.zennenia.tc.db.transaction.Transaction;
import com.zennenia.tc.personal.Profile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class RolesUtils {
    private static final RolesRepository rolesRepository = RepositoryProvider.getInstance().getRepository(RolesRepository.class);

    public static final String ADMINISTRATOR = "Administrator";
    public static final int MAX_ROLE_NAME_LENGTH = 255;

    /**
     * Templates are limited to the profile's accessible set when that restriction is on; otherwise
     * every role is used.
     */
    public static RoleItem resolveFullRights(Profile rightTemplate) {
        try {
            List<RoleItem> templates;
            if (rightTemplate.isRightTemplatesRestriction()) {
                templates = rolesRepository.getById(rightTemplate.getAccessableRightTemplatesSet());
            } else {
                templates = rolesRepository.getAll();
            }
            // The stream always contains the profile's role, so the reduce never comes up empty.
            // If there are no templates, the reduce returns the profile's own role unchanged
            // rather than a combined copy.
            return Stream
                    .concat(Stream.of(rightTemplate.getRole()), templates.stream())
                    .reduce(RolesCombiner::combineWith)
                    .orElseThrow();
        } catch (SQLException exception) {
            Common.logException(exception);
            Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
        }
        // This is reached only after a database error, if fatalErrorNoOwner returns, and falls
        // back to the profile's own role.
        return rightTemplate.getRole();
    }

    /**
     * Builds a role with every flag field granted, using id -1 so it counts as unsaved.
     */
    public static RoleItem getSuperuser() {
        Set<Grant> grants = new HashSet<>();
        for (Profile.FlagField flag: Profile.flagFields) {
            grants.add(new Grant(flag.fieldName, true));
        }
        return new RoleItem(-1, Common.getStr("Defaults.SuperAdminRoleName"), grants, RoleItem.Status.ACTIVE);
    }

    /**
     * Builds a role with every flag field denied, and serves as the starting grant set for
     * individual roles.
     */
    public static RoleItem getDefaultRole() {
        Set<Grant> grants = new HashSet<>();
        for (Profile.FlagField flag: Profile.flagFields) {
            grants.add(new Grant(flag.fieldName, false));
        }
        return new RoleItem(-1, Common.getStr("Defaults.EmptyRoleName"), grants, RoleItem.Status.ACTIVE);
    }

    public static RoleModel readRoleModelFromFile(Path filePath) throws IOException {
        String jsonString = Files.readString(filePath);
        ObjectMapper mapper = createRoleModelObjectMapper();
        return mapper.readValue(jsonString, RoleModel.class);
    }

    /**
     * Creates an ObjectMapper whose String deserializer trims whitespaces in input strings.
     * @return configured ObjectMapper
     */
    private static ObjectMapper createRoleModelObjectMapper() {
        // Trimming applies to every string in the model, so a name of " Admin " becomes "Admin"
        // before it is compared with names in the database.
        SimpleModule trimStringsModule = new SimpleModule();
        trimStringsModule.addDeserializer(String.class, new JsonDeserializer<>() {
            @Override
            public String deserialize(JsonParser jp, DeserializationContext ctxt)
                    throws IOException {
                String value = jp.getValueAsString();
                return value != null ? value.trim() : null;
            }
        });

        return new ObjectMapper()
                .registerModule(trimStringsModule);
    }

    /**
     * Looks up each model role by name. A missing role is added; otherwise its database id is
     * taken so the update reaches that row. Any exception stops the loop, leaves the remaining
     * roles unprocessed and passes out to the caller.
     */
    private static void saveRolesToDB(SqlConnection conn, List<RoleItem> roles)
            throws Exception {
        Common.log("Searching for roles to be added or updated.");
        RolesRepository repo = RepositoryProvider.getInstance().getRepository(RolesRepository.class);
        for (RoleItem role: roles) {
            RoleItem roleInDb = repo.getRoleByName(role.getName()).orElse(null);
            if (roleInDb == null) {
                repo.add(conn, role);
                Common.log("Role \"" + role.getName() + "\" is to be added.");
                continue;
            }
            role.setId(roleInDb.getId());
            // A status change may not carry a grant change at the same time, so the status is
            // changed first and the grants in a later upload. Set equality here relies on Grant
            // equality.
            boolean statusUpdated = roleInDb.getStatus() != role.getStatus();
            if (statusUpdated) {
                if (!roleInDb.getGrants().equals(role.getGrants())) {
                    throw new IllegalStateException("Role \"" + role.getName() +
                            "\" cannot be updated with grants change when changing status. First, update the role status.");
                }
                repo.updateRoleStatus(conn, role);
            } else if (role.getStatus() == RoleItem.Status.ARCHIVED) {
                throw new IllegalStateException("Role \"" + role.getName() +
                        "\" cannot be updated, since it is archived. First, update the role status.");
            } else {
                repo.updateRole(conn, role);
            }
            Common.log("Role \"" + role.getName() + "\" is to be updated.");
        }
    }

    /**
     * Common roles that exist in DB but are absent from the given list (compared by name)
     * are returned for deletion.
     * @param roles list of roles to compare with
     * @return list of roles to be deleted
     */
    private static List<RoleItem> getRolesToDelete(List<RoleItem> roles)
            throws SQLException {
        Common.log("Searching for roles to be deleted.");
        RolesRepository repo = RepositoryProvider.getInstance().getRepository(RolesRepository.class);
        List<RoleItem> rolesFromDB = repo.getCommonRoles();
        // removeAll uses RoleItem.equals, so matching is by name ignoring case. Example: if the
        // database has Operator and Viewer and the model has "operator", only Viewer is returned.
        rolesFromDB.removeAll(roles);
        Common.log("Number of roles to be deleted: " + rolesFromDB.size());
        return rolesFromDB;
    }

    private static void deleteUnusedRoles(SqlConnection conn, List<RoleItem> roles)
            throws Exception {
        RolesRepository repo = RepositoryProvider.getInstance().getRepository(RolesRepository.class);
        repo.deleteRoles(conn, getRolesToDelete(roles).stream().map(RoleItem::getId).collect(Collectors.toSet()));
    }

    /**
     * Throws if the stored version equals the model's version or the row is missing, so uploading
     * the same version twice is refused. The connection goes back to the pool in every case.
     */
    private static void checkVersion(RoleModel roleModel) throws SQLException {
        SqlConnection conn = SqlPool.alloc();
        try (ResultSet RS = conn.query("SELECT paramvalue FROM paramb WHERE " +
                "name='ROLE_MODEL_VERSION'")) {
            if (RS.next()) {
                String currentRoleModelVersion = RS.getString("paramvalue");
                if (currentRoleModelVersion.equals(roleModel.getVersion())) {
                    throw new IllegalStateException("The same version.");
                }
            } else {
                throw new IllegalStateException("Wrong role model version value in DB.");
            }
        } finally {
            SqlPool.release(conn);
        }
    }

    /**
     * The version check runs on its own pooled connection before the transaction starts.
     */
    public static void updateRoleModel(RoleModel roleModel) throws Exception {
        Common.log("Starting to update a role model.");
        checkVersion(roleModel);
        long time = System.currentTimeMillis();
        // The steps run in order on one transaction connection. Upload and last-modified times
        // share the same millisecond value, which getDatetime later formats.
        Transaction.startTransaction()
                .execute(conn -> deleteUnusedRoles(conn,roleModel.getRoles()))
                .execute(conn -> saveRolesToDB(conn,roleModel.getRoles()))
                .update("UPDATE paramb SET paramvalue=? WHERE name='ROLE_MODEL_VERSION'", roleModel.getVersion())
                .update("UPDATE paramb SET paramvalue=? WHERE name='ROLE_MODEL_UPLOAD_DATETIME'", time)
                .update("UPDATE paramb SET paramvalue=? WHERE name='ROLE_MODEL_LAST_MODIFIED_DATETIME'", time)
                .commit();
        Common.log("Update of the role model is completed.");
    }

    /**
     * Runs three paramb lookups on one pooled connection and returns the result as three labelled
     * lines, for example "Version: no info" when the row is missing.
     */
    public static String getRoleModelInfo() throws SQLException {
        StringBuilder sb = new StringBuilder("Role model info:\n");
        SqlConnection conn = SqlPool.alloc();
        ResultSet RS;
        try {
            RS = conn.query("SELECT paramvalue FROM paramb WHERE " +
                    "name='ROLE_MODEL_VERSION'");
            sb.append("Version: ");
            sb.append(getString(RS)).append("\n");

            RS = conn.query("SELECT paramvalue FROM paramb WHERE " +
                    "name='ROLE_MODEL_UPLOAD_DATETIME'");
            sb.append("Uploaded: ");
            sb.append(getDatetime(RS)).append("\n");

            RS = conn.query("SELECT paramvalue FROM paramb WHERE " +
                    "name='ROLE_MODEL_LAST_MODIFIED_DATETIME'");
            sb.append("Last modified: ");
            sb.append(getDatetime(RS)).append("\n");
        } finally {
            SqlPool.release(conn);
        }
        return sb.toString();
    }

    /**
     * Returns "no info" when there is no row or the value is null or empty.
     */
    private static String getString(ResultSet rs) throws SQLException {
        String info = "no info";
        if (rs.next()) {
            String t = rs.getString("paramvalue");
            info = ((t == null)||(t.isEmpty()))?(info):(t);
        }
        return info;
    }

    /**
     * Expects epoch milliseconds. A null or non-numeric value makes parseLong throw
     * NumberFormatException, which leaves "no info".
     */
    private static String getDatetime(ResultSet rs) throws SQLException {
        String info = "no info";
        if (rs.next()) {
            try {
                long time = Long.parseLong(rs.getString("paramvalue"));
                Date date = new Date(time);
                info = Common.formatDatetime(date);
            } catch (NumberFormatException ignored){}
        }
        return info;
    }

    public static boolean isIndividual(RoleItem role) {
        return role.getUserId().isPresent();
    }

    /**
     * Roles built here with id -1 count as new until setId gives them a database id.
     */
    public static boolean isNew(RoleItem roleItem) {
        return roleItem.getId() < 0;
    }

    /**
     * A random UUID name keeps individual roles from clashing with other role names, since roles
     * are equal by name. All grants start as false.
     */
    public static RoleItem createIndividualRole(int userId) {
        return new RoleItem(-1, UUID.randomUUID().toString(), getDefaultRole().getGrants(),
                Optional.of(userId));
    }

    /**
     * Individual roles show a common display name instead of their UUID.
     */
    public static String getRoleName(RoleItem role) {
        if (isIndividual(role)) {
            return Common.getStr("Defaults.IndividualRoleName");
        }
        return role.getName();
    }

    /**
     * Each grant goes through Jackson to JSON text and is then parsed into a JSONObject, so the
     * array follows the set's iteration order.
     */
    public static JSONArray getJsonGrants(Set<Grant> grants) throws JsonProcessingException, JSONException {
        JSONArray array = new JSONArray();
        ObjectMapper mapper = new ObjectMapper();
        for (Grant grant: grants) {
            JSONObject data = new JSONObject(mapper.writeValueAsString(grant));
            array.put(data);
        }
        return array;
    }
}
