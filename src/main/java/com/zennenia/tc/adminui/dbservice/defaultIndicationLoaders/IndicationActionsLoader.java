/*
 * Inserts the built-in read-only indication actions for access-point mode changes into
 * IND_ACTIONS, after purging read-only actions that no event binding or default binding still
 * uses. loadActionsWithoutProfiles runs the purge first and then both insert groups. The caller
 * passes a map from sound file path (indication, APModeChange, then the sound name with .dss) to a
 * stored sound id, and that id is written into each action's JSON configuration. Every
 * configuration holds one sound part and one LED pattern. On EXTERNAL_POSTGRES the JSON text is
 * cast through jsonb; on other DBMS types the string is stored as-is.
 */
package com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class IndicationActionsLoader {
    /**
     * The purge runs before the inserts so that unbound read-only rows, including ones from an
     * earlier run, are gone before the same names are inserted again.
     */
    public static void loadActionsWithoutProfiles(SqlConnection connection, Map<String, Integer> soundsMap) throws SQLException
    {
        deleteActionsWithoutProfiles(connection);
        addIndicationActionsAPChangeMode(connection, soundsMap);
        addIndicationActionsAPChangeMode2(connection, soundsMap);
    }

    /**
     * Deletes only rows with READONLY = 1 whose ID appears in neither IND_EVT_ACT_BINDING nor
     * IND_BINDING_DEFAULT, so rows with any other READONLY value are never touched. GROUP BY only
     * reduces each subquery to distinct ACTION_IDs.
     */
    public static void deleteActionsWithoutProfiles(SqlConnection connection) throws SQLException
    {
        connection.update("DELETE FROM IND_ACTIONS " +
                "WHERE ID NOT IN " +
                "(SELECT ACTION_ID FROM IND_EVT_ACT_BINDING GROUP BY ACTION_ID) " +
                "AND ID NOT IN " +
                "(SELECT ACTION_ID FROM IND_BINDING_DEFAULT GROUP BY ACTION_ID) " +
                "AND READONLY = 1");
    }

    /**
     * Builds six actions: locked, normal and unlocked, each in an Eng and a Rus variant. The two
     * variants share one configuration and differ only in sound id.
     */
    public static void addIndicationActionsAPChangeMode(SqlConnection connection, Map<String, Integer> soundsMap) throws SQLException {
        // File.separator makes the keys platform-dependent, so the caller's map must be keyed with
        // the same separator. On Windows the locked Eng key is
        // indication\APModeChange\$!IndEditTab.SoundsTab.LockedModeSetEng.dss.
        String mrBasePath = "indication" + File.separator + "APModeChange" + File.separator;
        String lockedModeSetEngSoundPath = mrBasePath + "$!IndEditTab.SoundsTab.LockedModeSetEng.dss";
        String normalModeSetEngSoundPath = mrBasePath + "$!IndEditTab.SoundsTab.NormalModeSetEng.dss";
        String unlockedModeSetEngSoundPath = mrBasePath + "$!IndEditTab.SoundsTab.UnlockedModeSetEng.dss";

        String lockedModeSetRusSoundPath = mrBasePath + "$!IndEditTab.SoundsTab.LockedModeSetRus.dss";
        String normalModeSetRusSoundPath = mrBasePath + "$!IndEditTab.SoundsTab.NormalModeSetRus.dss";
        String unlockedModeSetRusSoundPath = mrBasePath + "$!IndEditTab.SoundsTab.UnlockedModeSetRus.dss";

        // soundsMap.get returns an Integer that is unboxed to int, so a missing path throws
        // NullPointerException before anything is inserted. All six paths must be present in the
        // map.
        int soundId = soundsMap.get(lockedModeSetEngSoundPath);
        // One DISCRETE sound of 500 ms played once, with LED 1 alternating two colour codes for
        // 500 ms each, once. The normal variants use a different first code, and the unlocked
        // variants raise the LED repeat_count to 3.
        String lockedModeSetEngConfig = String.format("{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"MULTIPLE_FIXED\",\"colors\":[{\"duration\":500,\"code\":-65536},{\"duration\":500,\"code\":-1}]}]}", soundId);

        soundId = soundsMap.get(lockedModeSetRusSoundPath);
        String lockedModeSetRusConfig = String.format("{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"MULTIPLE_FIXED\",\"colors\":[{\"duration\":500,\"code\":-65536},{\"duration\":500,\"code\":-1}]}]}", soundId);

        soundId = soundsMap.get(normalModeSetEngSoundPath);
        String normalModeSetEngConfig = String.format("{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"MULTIPLE_FIXED\",\"colors\":[{\"duration\":500,\"code\":-16711936},{\"duration\":500,\"code\":-1}]}]}", soundId);

        soundId = soundsMap.get(normalModeSetRusSoundPath);
        String normalModeSetRusConfig = String.format("{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},\"leds\":[{\"number\":1,\"repeat_count\":1,\"type\":\"MULTIPLE_FIXED\",\"colors\":[{\"duration\":500,\"code\":-16711936},{\"duration\":500,\"code\":-1}]}]}", soundId);

        soundId = soundsMap.get(unlockedModeSetEngSoundPath);
        String unlockedModeSetEngConfig = String.format("{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},\"leds\":[{\"number\":1,\"repeat_count\":3,\"type\":\"MULTIPLE_FIXED\",\"colors\":[{\"duration\":500,\"code\":-16711936},{\"duration\":500,\"code\":-1}]}]}", soundId);

        soundId = soundsMap.get(unlockedModeSetRusSoundPath);
        String unlockedModeSetRusConfig = String.format("{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},\"leds\":[{\"number\":1,\"repeat_count\":3,\"type\":\"MULTIPLE_FIXED\",\"colors\":[{\"duration\":500,\"code\":-16711936},{\"duration\":500,\"code\":-1}]}]}", soundId);

        boolean isPostgres = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES;
        // On Postgres, to_json(?::jsonb) parses the bound string as jsonb and converts it to json.
        // Otherwise the raw string is bound. Every row is stored with READONLY = 1 and TYPE
        // 'SIGUR_READER'.
        String query = "INSERT INTO IND_ACTIONS (NAME,CONFIGURATION,READONLY,TYPE) VALUES (?," + (isPostgres ? "to_json(?::jsonb)" : "?") + ",1,'SIGUR_READER')";

        connection.update(query,
                "$!IndEditTab.ActionsTab.LockedModeSetEng",
                lockedModeSetEngConfig);

        connection.update(query,
                "$!IndEditTab.ActionsTab.LockedModeSetRus",
                lockedModeSetRusConfig);

        connection.update(query,
                "$!IndEditTab.ActionsTab.NormalModeSetEng",
                normalModeSetEngConfig);

        connection.update(query,
                "$!IndEditTab.ActionsTab.NormalModeSetRus",
                normalModeSetRusConfig);

        connection.update(query,
                "$!IndEditTab.ActionsTab.UnlockedModeSetEng",
                unlockedModeSetEngConfig);

        connection.update(query,
                "$!IndEditTab.ActionsTab.UnlockedModeSetRus",
                unlockedModeSetRusConfig);
    }

    /**
     * Adds two failure actions that carry a sound and two state actions that have none.
     */
    public static void addIndicationActionsAPChangeMode2(SqlConnection connection, Map<String, Integer> soundsMap) throws SQLException {
        String mrBasePath = "indication" + File.separator + "APModeChange" + File.separator;
        String failedToChangeAPModeEngSoundPath = mrBasePath + "$!IndEditTab.SoundsTab.FailedToChangeAPModeEng.dss";
        String failedToChangeAPModeRusSoundPath = mrBasePath + "$!IndEditTab.SoundsTab.FailedToChangeAPModeRus.dss";

        // Same unboxing rule as above: both FailedToChangeAPMode paths must be in soundsMap, or
        // NullPointerException is thrown.
        int soundId = soundsMap.get(failedToChangeAPModeEngSoundPath);
        // Here the LED repeats 3 times, and its second colour code differs from the one the
        // mode-set actions use.
        String failedToChangeAPModeEngConfig = String
                .format("{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},\"leds\":[{\"number\":1,\"repeat_count\":3,\"type\":\"MULTIPLE_FIXED\",\"colors\":[{\"duration\":500,\"code\":-65536},{\"duration\":500,\"code\":-16777216}]}]}", soundId);

        soundId = soundsMap.get(failedToChangeAPModeRusSoundPath);
        String failedToChangeAPModeRusConfig = String
                .format("{\"sound\":{\"duration\":500,\"sound_id\":%d,\"repeat_count\":1,\"type\":\"DISCRETE\",\"pause\":0},\"leds\":[{\"number\":1,\"repeat_count\":3,\"type\":\"MULTIPLE_FIXED\",\"colors\":[{\"duration\":500,\"code\":-65536},{\"duration\":500,\"code\":-16777216}]}]}", soundId);

        // Sound type NONE with a null sound_id, so no map lookup is needed. The LED uses
        // MULTIPLE_CONTINUOUS with repeat_count 0, showing one colour for 2000 ms and the other
        // for 500 ms.
        String apIsUnlockedConfig = "{"
                + "\"sound\":{\"duration\":0,\"sound_id\":null,\"repeat_count\":1,\"type\":\"NONE\",\"pause\":500},"
                + "\"leds\":[{\"number\":1,\"repeat_count\":0,\"type\":\"MULTIPLE_CONTINUOUS\","
                + "\"colors\":[{\"duration\":2000,\"code\":-16711936},{\"duration\":500,\"code\":-1}]}]"
                + "}";

        // Same as the unlocked state action except for the first colour code.
        String apIsLockedConfig = "{"
                + "\"sound\":{\"duration\":0,\"sound_id\":null,\"repeat_count\":1,\"type\":\"NONE\",\"pause\":500},"
                + "\"leds\":[{\"number\":1,\"repeat_count\":0,\"type\":\"MULTIPLE_CONTINUOUS\","
                + "\"colors\":[{\"duration\":2000,\"code\":-65536},{\"duration\":500,\"code\":-1}]}]"
                + "}";

        boolean isPostgres = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES;
        String query = "INSERT INTO IND_ACTIONS (NAME,CONFIGURATION,READONLY,TYPE) VALUES (?," + (isPostgres ? "to_json(?::jsonb)" : "?") + ",1,'SIGUR_READER')";

        connection.update(query,
                "$!IndEditTab.ActionsTab.FailedToChangeAPModeEng",
                failedToChangeAPModeEngConfig);

        connection.update(query,
                "$!IndEditTab.ActionsTab.FailedToChangeAPModeRus",
                failedToChangeAPModeRusConfig);

        connection.update(query,
                "$!IndEditTab.ActionsTab.APIsUnlocked.SSDP",
                apIsUnlockedConfig);

        connection.update(query,
                "$!IndEditTab.ActionsTab.APIsLocked.SSDP",
                apIsLockedConfig);
    }
}
