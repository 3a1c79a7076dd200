/*
 * Loads the default indication profiles, shipped as .ind zip archives in a platform-dependent
 * folder, into the database, and tracks each profile's version from versions.txt in IND.VERSION.
 * execute chooses a full initialization or an incremental update. Afterwards it marks every sound,
 * action and profile whose name starts with $! as read-only and drops event bindings whose profile
 * is gone. Initialization migrates actions that have no sound, deletes all read-only profiles and
 * reloads every archive. An update deletes read-only profiles not listed in versions.txt and
 * reloads only archives whose stored version differs. readZip registers unknown sounds through
 * IndContext and then builds the profile from configuration.json.
 */
package com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.param.ind.ConfigurationBuilder;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.utils.IndicationEvent;
import com.zennenia.tc.param.ind.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class IndicationProfilesLoader {
    /**
     * The read-only flags are set after loading so that newly created rows get them too. The
     * binding cleanup runs last so it catches bindings left behind by the IND deletes in either
     * branch.
     */
    public static void execute(SqlConnection connection, boolean isDBInit) throws SQLException, IOException, JSONException, NoSuchAlgorithmException {
        if (isDBInit) {
            initDB(connection);
        } else {
            updateDB(connection);
        }

        connection.update("UPDATE IND_SOUNDS SET READONLY = 1 WHERE NAME LIKE '$!%'");
        connection.update("UPDATE IND_ACTIONS SET READONLY = 1 WHERE NAME LIKE '$!%'");
        connection.update("UPDATE IND SET READONLY = 1 WHERE NAME LIKE '$!%'");
        connection.update("DELETE FROM IND_EVT_ACT_BINDING WHERE PROFILE_ID NOT IN (SELECT ID FROM IND)");
    }

    /**
     * IndContext is refreshed before any archive is read, because readZip looks up known sounds
     * through it.
     */
    private static void updateDB(SqlConnection connection) throws SQLException, JSONException, IOException {
        IndContext.initOrRefresh();

        File folder = new File(getIndicationsPath());

        Map<String, Integer> versionsMap = readVersionsFile();
        // Builds an SQL list from the versions.txt keys and doubles any single quotes. For
        // example, keys A and O'k become ('A','O''k').
        String profileNamesToRetain = versionsMap.keySet().stream()
                .map(name -> "'" + name.replace("'", "''") + "'")
                .collect(Collectors.joining(",", "(", ")"));
        // A read-only profile missing from versions.txt is deleted here. It is also not reloaded
        // below, because both its file version and its stored version then default to 0.
        connection.update("DELETE FROM IND WHERE READONLY=1 AND NAME NOT IN " + profileNamesToRetain);

        // Renames the legacy default action and sound names to their 1-suffixed forms. The WHERE
        // clauses match only the old names, so repeating these updates changes nothing.
        connection.update("UPDATE IND_ACTIONS SET NAME = '$!IndEditTab.ActionsTab.DefaultGrantedAction1' WHERE NAME = '$!IndEditTab.ActionsTab.DefaultGrantedAction'");
        connection.update("UPDATE IND_ACTIONS SET NAME = '$!IndEditTab.ActionsTab.DefaultDeniedAction1' WHERE NAME = '$!IndEditTab.ActionsTab.DefaultDeniedAction'");

        connection.update("UPDATE IND_SOUNDS SET NAME = '$!IndEditTab.SoundsTab.DefaultGrantedSound1' WHERE NAME = '$!IndEditTab.SoundsTab.DefaultGrantedSound'");
        connection.update("UPDATE IND_SOUNDS SET NAME = '$!IndEditTab.SoundsTab.DefaultDeniedSound1' WHERE NAME = '$!IndEditTab.SoundsTab.DefaultDeniedSound'");

        // listFiles returns null when the folder is missing or unreadable, and requireNonNull then
        // throws NullPointerException. Every plain file except versions.txt is treated as a
        // profile archive.
        for (File entity : Objects.requireNonNull(folder.listFiles())) {
            if (entity.isDirectory()) {
                continue;
            }

            if("versions.txt".equals(entity.getName())) {
                continue;
            }

            // Drops the last four characters of the file name, so Foo.ind becomes
            // $!IndEditTab.ProfilesTab.Foo. DefaultProfileSigurMr1.ind additionally loses Mr1,
            // which gives $!IndEditTab.ProfilesTab.DefaultProfileSigur.
            String entityProfileName = "$!IndEditTab.ProfilesTab." + entity.getName().substring(0, entity.getName().length() - ".ind".length());
            if ("DefaultProfileSigurMr1.ind".equals(entity.getName())) {
                entityProfileName = entityProfileName.substring(0, entityProfileName.length() - "Mr1".length());
            }

            // Example: versions.txt lists 3 and the stored row has 2. The read-only row is
            // deleted, the archive is reloaded and VERSION is set to 3. If no row exists, the
            // stored version stays 0.
            int entityFileVersion = versionsMap.getOrDefault(entityProfileName, 0);
            int entityDBVersion = 0;

            ResultSet resultSet = connection.query("SELECT VERSION FROM IND WHERE NAME=?", entityProfileName);
            if (resultSet.next()) {
                entityDBVersion = resultSet.getInt("VERSION");
            }

            // Reload the profile only when the stored version differs from versions.txt
            if (entityDBVersion == entityFileVersion) {
                continue;
            }
            connection.update("DELETE FROM IND WHERE READONLY=1 AND NAME=?", entityProfileName);
            readZip(entity);
            // The version is written after readZip because the UPDATE matches by name, and it can
            // only change rows that already exist.
            updateFileVersion(connection, entityProfileName, entityFileVersion);
        }

        // Sets the sound type to NONE on DISCRETE actions that have no sound_id. With the Postgres
        // ->> operator, a missing key and a JSON null both read as SQL NULL.
        if (SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            connection.update("UPDATE IND_ACTIONS SET CONFIGURATION = jsonb_set(CONFIGURATION, '{sound,type}', '\"NONE\"') " +
                    "WHERE CONFIGURATION->'sound'->>'sound_id' IS NULL " +
                    "AND CONFIGURATION->'sound'->>'type' = 'DISCRETE'");
        } else {
            connection.update("UPDATE IND_ACTIONS SET CONFIGURATION = JSON_SET(CONFIGURATION, '$.sound.type', 'NONE') " +
                    "WHERE JSON_EXTRACT(CONFIGURATION, '$.sound.sound_id') = 'null' " +
                    "AND JSON_EXTRACT(CONFIGURATION, '$.sound.type') = 'DISCRETE'");
        }
    }

    private static void initDB(SqlConnection connection) throws SQLException, JSONException, IOException {
        boolean isPostgres = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES;
        // Initialization first gives every NONE-type action an explicit null sound_id.
        if (isPostgres) {
            connection.update("UPDATE IND_ACTIONS SET CONFIGURATION = jsonb_set(CONFIGURATION, '{sound,sound_id}', 'null') WHERE CONFIGURATION->'sound'->>'type' = 'NONE'");
        } else {
            connection.update("UPDATE IND_ACTIONS SET CONFIGURATION = JSON_SET(CONFIGURATION, '$.sound.sound_id', NULL) WHERE JSON_EXTRACT(CONFIGURATION, '$.sound.type') = 'NONE'");
        }


        Map<String, Integer> versionsMap = readVersionsFile();

        // The highest ID is read before the copy, so every row with a larger ID afterwards is a
        // copy. When IND_ACTIONS is empty, the whole migration block is skipped.
        ResultSet resultSet = connection.query("SELECT ID FROM IND_ACTIONS ORDER BY ID DESC LIMIT 1");
        if (resultSet.next()) {
            int id = resultSet.getInt("ID");
            String query = isPostgres ?
                    "SELECT ID, NAME FROM IND_ACTIONS WHERE NAME <> '' AND CONFIGURATION->'sound'->>'type' = 'NONE'" :
                    "SELECT ID, NAME FROM IND_ACTIONS WHERE NAME <> '' AND JSON_UNQUOTE(JSON_EXTRACT(CONFIGURATION, '$.sound.type')) = 'NONE'";
            resultSet = connection.query(query);
            // The map is keyed by name, so if several such actions share a name, the last row read
            // wins and only that original gets rebound.
            HashMap<String, Integer> actionsMap = new HashMap<>();
            while (resultSet.next()) {
                actionsMap.put(resultSet.getString("NAME"), resultSet.getInt("ID"));
            }

            // Copy every sound-less named action as a DISCRETE one and rebind the MR events to the copies
            String duplicateQuery;
            if (isPostgres) {
                duplicateQuery = "INSERT INTO IND_ACTIONS(NAME, CONFIGURATION, READONLY, TYPE) "
                        + "SELECT NAME, jsonb_set(CONFIGURATION, '{sound,type}', '\"DISCRETE\"') as CONFIGURATION, READONLY, TYPE "
                        + "FROM IND_ACTIONS WHERE NAME <> '' AND CONFIGURATION->'sound'->>'type' = 'NONE'";
            } else {
                duplicateQuery = "INSERT INTO IND_ACTIONS(NAME, CONFIGURATION, READONLY, TYPE) "
                        + "SELECT NAME, JSON_SET(CONFIGURATION, '$.sound.type', 'DISCRETE') as CONFIGURATION, READONLY, TYPE "
                        + "FROM IND_ACTIONS WHERE NAME <> '' AND JSON_UNQUOTE(JSON_EXTRACT(CONFIGURATION, '$.sound.type')) = 'NONE'";
            }
            connection.update(duplicateQuery);

            // Links each original to its copy through their shared name. For example, original X
            // with ID 5 and its copy with ID 42 give the entry 5 -> 42.
            resultSet = connection.query("SELECT ID, NAME FROM IND_ACTIONS WHERE ID > ?", id);
            HashMap<Integer, Integer> newActionsMap = new HashMap<>();
            while (resultSet.next()) {
                newActionsMap.put(actionsMap.get(resultSet.getString("NAME")), resultSet.getInt("ID"));
            }

            // Produces an SQL list of the codes of IndicationEvent.mrEvents, such as (c1,c2).
            String events = IndicationEvent.mrEvents.stream()
                    .map(e -> String.valueOf(e.getCode()))
                    .collect(Collectors.joining(",", "(", ")"));

            // Only bindings for those event codes move to the copies, and bindings for other
            // events keep the original action. A failed update is logged and the loop goes on with
            // the next pair.
            newActionsMap.forEach((k, v) -> {
                try {
                    connection.update("UPDATE IND_EVT_ACT_BINDING SET ACTION_ID = ? " +
                            "WHERE EVENT_CODE IN " + events +
                            " AND ACTION_ID = ?", v, k);
                } catch (SQLException e) {
                    Common.logException(e);
                }
            });
        }

        connection.update("UPDATE IND_ACTIONS SET NAME = '$!IndEditTab.ActionsTab.DefaultGrantedAction1' WHERE NAME = '$!IndEditTab.ActionsTab.DefaultGrantedAction'");
        connection.update("UPDATE IND_ACTIONS SET NAME = '$!IndEditTab.ActionsTab.DefaultDeniedAction1' WHERE NAME = '$!IndEditTab.ActionsTab.DefaultDeniedAction'");

        connection.update("UPDATE IND_SOUNDS SET NAME = '$!IndEditTab.SoundsTab.DefaultGrantedSound1' WHERE NAME = '$!IndEditTab.SoundsTab.DefaultGrantedSound'");
        connection.update("UPDATE IND_SOUNDS SET NAME = '$!IndEditTab.SoundsTab.DefaultDeniedSound1' WHERE NAME = '$!IndEditTab.SoundsTab.DefaultDeniedSound'");

        // Unlike updateDB, initialization deletes every read-only profile and reloads all archives
        // regardless of version.
        connection.update("DELETE FROM IND WHERE READONLY = 1");

        IndContext.initOrRefresh();

        File folder = new File(getIndicationsPath());
        for (File entity : Objects.requireNonNull(folder.listFiles())) {
            if (entity.isDirectory()) {
                continue;
            }

            if("versions.txt".equals(entity.getName())) {
                continue;
            }

            readZip(entity);

            String entityProfileName = "$!IndEditTab.ProfilesTab." + entity.getName().substring(0, entity.getName().length() - ".ind".length());
            if ("DefaultProfileSigurMr1.ind".equals(entity.getName())) {
                entityProfileName = entityProfileName.substring(0, entityProfileName.length() - "Mr1".length());
            }

            // Stores the version from versions.txt, or 0 if the profile is not listed there.
            updateFileVersion(connection, entityProfileName, versionsMap.getOrDefault(entityProfileName, 0));
        }
    }

    /**
     * Reads key=value lines and skips blank lines, lines without = and lines starting with #.
     * Lines are split at the first =, and both parts are trimmed. For example,
     * $!IndEditTab.ProfilesTab.Foo = 3 maps to 3. A value that is not an integer, including an
     * empty one, throws NumberFormatException. A repeated key keeps its last value.
     */
    public static Map<String, Integer> readVersionsFile() throws IOException {
        Map<String, Integer> versionsMap = new HashMap<>();
        Files.lines(Paths.get(getVersionsPath()))
                .filter(line -> !line.isBlank() && line.contains("=") && !line.trim().startsWith("#"))
                .forEach(line -> {
                    String[] parts = line.split("=", 2);
                    String key = parts[0].trim();
                    Integer value = Integer.valueOf(parts.length > 1 ? parts[1].trim() : "");
                    versionsMap.put(key, value);
                });

        return versionsMap;
    }

    private static void updateFileVersion(SqlConnection connection, String profileName, int version) throws SQLException {
        // Updates every IND row with that name, or none if no row has it.
        connection.update("UPDATE IND SET VERSION=? WHERE NAME=?", version, profileName);
    }

    private static void readZip(File file) throws IOException, SQLException, JSONException {
        Objects.requireNonNull(file);
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            Map<String, Long> soundMap = new HashMap<>();

            // Seeds the name-to-id map with the sounds IndContext already holds, using their
            // memoryId.
            IndContext.getSounds().forEach(v -> soundMap.put(v.getName(), v.memoryId()));
            long soundId;

            // First pass: register sounds from the archive that are not known yet
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Any entry whose name contains .dss counts as a sound. Its name is the entry name
                // minus the last four characters, so beep.dss becomes beep.
                if (!entry.getName().contains(".dss")) {
                    continue;
                }

                String soundName = entry.getName().substring(0, entry.getName().length() - ".dss".length());

                // A sound is skipped when either its name or its Utils.checkName form is already
                // known.
                if (soundMap.containsKey(soundName) || soundMap.containsKey(Utils.checkName(soundName))) {
                    continue;
                }

                soundId = IndContext.addSound(new BufferedInputStream(zipFile.getInputStream(entry)), soundName);
                // Records the new id so that a later entry with the same name is skipped and the
                // profile can refer to it.
                soundMap.put(soundName, soundId);
            }

            // Second pass: build the profile from its configuration
            entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Matches only an entry named exactly configuration.json at the archive root.
                if (!entry.getName().equals("configuration.json")) {
                    continue;
                }

                ConfigurationBuilder builder = new ConfigurationBuilder();
                String jsonConfig = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8))
                        .lines()
                        .collect(Collectors.joining("\n"));

                JSONObject config = new JSONObject(jsonConfig);
                builder.createProfile(config, soundMap, true);
            }
        }
    }

    /**
     * On Windows the folder lies under the application root at server/indication. On other systems
     * it is a fixed absolute path.
     */
    private static String getIndicationsPath() {
        OsType osType = Common.getOsType();
        if (osType == OsType.WINDOWS) {
            return Common.getRootPath() + File.separator + "server" + File.separator + "indication";
        } else {
            return "/usr/share/sphinx/indication";
        }
    }

    /**
     * Both branches return versions.txt inside the indications folder, differing only in the
     * separator they write.
     */
    private static String getVersionsPath() {
        OsType osType = Common.getOsType();
        if (osType == OsType.WINDOWS) {
            return getIndicationsPath() + File.separator + "versions.txt";
        } else {
            return getIndicationsPath() + "/versions.txt";
        }
    }
}
