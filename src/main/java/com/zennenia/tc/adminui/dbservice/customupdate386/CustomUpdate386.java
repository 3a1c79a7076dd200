/*
 * Migrates an existing database to a new indication layout in one pass. It remaps the event-source
 * filter bit mask stored on each MONITEMS row. It moves each IND_ACTIONS row's old LED and sound
 * columns into a single JSON CONFIGURATION value before dropping those columns. It then imports
 * the default indication sounds and passes their IDs to the default-action loaders. The DBMS type
 * from SqlConnectionFactory selects PostgreSQL jsonb syntax or JSON_EXTRACT syntax for the SQL
 * that handles JSON.
 */
package com.zennenia.tc.adminui.dbservice.customupdate386;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.SoundDbImport;
import com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders.DefaultIndicationActionsLoader;
import com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders.IndicationActionsLoader;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionLed;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationActionSound;
import com.zennenia.tc.param.ind.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomUpdate386 {

    /**
     * Holds one MONITEMS row's ID and its EVSOURCE_FILTER bytes as a BitSet. BitSet.valueOf reads
     * the bytes little-endian, so bit 0 is the lowest bit of the first byte.
     */
    private static class EventSourceFilter {
        public EventSourceFilter(ResultSet rs) throws SQLException {
            id = rs.getInt("ID");
            flagsBitset = BitSet.valueOf(rs.getBytes("EVSOURCE_FILTER"));
        }
        public final int id;
        public BitSet flagsBitset;
    }    
    
    /**
     * The order matters: CONFIGURATION must be filled from the old columns before they are
     * dropped, and the sound IDs must be imported before the loaders that reference them run.
     */
    public static void execute(SqlConnection connection) throws SQLException, JSONException {
        CustomUpdate386.updateForMonItemEvSourceMask(connection);

        CustomUpdate386.updateIndActionsTableStructure(connection);

        // The map is keyed by relative sound file path and holds database sound IDs; both loaders
        // below receive this same map.
        Map<String, Integer> indicationSounds = CustomUpdate386.addDefaultIndicationSounds(connection);
        DefaultIndicationActionsLoader.execute(connection, indicationSounds);
        IndicationActionsLoader.deleteActionsWithoutProfiles(connection);
        IndicationActionsLoader.addIndicationActionsAPChangeMode(connection, indicationSounds);
    }

    /**
     * Every row is read into a list first, and the result set is closed by try-with-resources
     * before any UPDATE runs, so the updates never interleave with an open cursor.
     */
    public static void updateForMonItemEvSourceMask(SqlConnection connection) throws SQLException {

        List<EventSourceFilter> evsourcesfilters_data = new LinkedList<>();
        try (var rs = connection.query("SELECT ID, EVSOURCE_FILTER FROM MONITEMS")) {
            while (rs.next()) {
                evsourcesfilters_data.add(new EventSourceFilter(rs));
            }
        }

        for (EventSourceFilter v : evsourcesfilters_data) {
            // size() is the allocated bit count, a multiple of 64, so it is only a capacity hint
            // here. For an empty or all-zero filter, size() is 0, and Math.max keeps the
            // constructor from getting -1, which would throw.
            BitSet new_bits = new BitSet(Math.max(0, v.flagsBitset.size() - 1));
            boolean alarm = false;
            // bit 11 is taken out as the alarm flag, the bits above it move down by one
            for (int i = 0; i < v.flagsBitset.size() && new_bits.length() < 1024; i++) {
                if (i < 11)
                    new_bits.set(i, v.flagsBitset.get(i));
                else if (i == 11)
                    alarm = v.flagsBitset.get(i);
                else
                    new_bits.set(i - 1, v.flagsBitset.get(i));
            }
            
            // Bits 71 to 84 are overwritten after the shift, so whatever old bits 72 to 85 moved
            // there is discarded. Bits 73 to 76 all copy the extracted alarm flag, and the others
            // are cleared. For example, old bit 11 set gives new bits 73, 74, 75 and 76 set.
            new_bits.set(71, false);
            new_bits.set(72, false);
            new_bits.set(73, alarm);
            new_bits.set(74, alarm);
            new_bits.set(75, alarm);
            new_bits.set(76, alarm);
            new_bits.set(77, false);
            new_bits.set(78, false);
            new_bits.set(79, false);
            new_bits.set(80, false);
            new_bits.set(81, false);
            new_bits.set(82, false);
            new_bits.set(83, false);
            new_bits.set(84, false);

            // toByteArray drops trailing zero bytes, so a mask with no set bits is written as a
            // zero-length array.
            connection.update("UPDATE MONITEMS SET EVSOURCE_FILTER = ? WHERE ID = ?", new_bits.toByteArray(), v.id);
        }
    }

    /**
     * The steps run in this order: read the rows in the old layout, write their CONFIGURATION
     * JSON, drop the old columns, then retype the rows whose JSON sound type is DISCRETE.
     */
    private static void updateIndActionsTableStructure(SqlConnection connection) throws SQLException, JSONException {
        List<IndicationAction> indicationActionsList = loadActionsListFromDB(connection);
        loadActionsListToDB(connection, indicationActionsList);

        // This runs only after every row's CONFIGURATION has been written, because the LED and
        // sound values exist only in these columns until then.
        connection.update("ALTER TABLE IND_ACTIONS " +
                "DROP COLUMN IF EXISTS LED_TYPE," +
                "DROP COLUMN IF EXISTS LED_L1," +
                "DROP COLUMN IF EXISTS LED_L2," +
                "DROP COLUMN IF EXISTS LED_C1," +
                "DROP COLUMN IF EXISTS LED_C2," +
                "DROP COLUMN IF EXISTS LED_REP_COUNT," +
                "DROP COLUMN IF EXISTS SND_TYPE," +
                "DROP COLUMN IF EXISTS SND_DIG_L1," +
                "DROP COLUMN IF EXISTS SND_DIG_L2," +
                "DROP COLUMN IF EXISTS SND_DIG_REP_COUNT," +
                "DROP COLUMN IF EXISTS SND_WAV_ID," +
                "DROP COLUMN IF EXISTS SND_WAV_REP_COUNT," +
                "DROP COLUMN IF EXISTS SND_WAV_REP_DELTA");

        // PostgreSQL reads the jsonb value with -> and ->>, which yields text. The other branch
        // uses JSON_EXTRACT wrapped in JSON_UNQUOTE so the extracted string compares without its
        // quotes.
        if (SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            connection.update("UPDATE IND_ACTIONS SET TYPE='SIGUR_READER' " +
                    "WHERE CONFIGURATION->'sound'->>'type' = 'DISCRETE'");
        } else {
            connection.update("UPDATE IND_ACTIONS SET TYPE='SIGUR_READER' " +
                    "WHERE JSON_UNQUOTE(JSON_EXTRACT(CONFIGURATION, '$.sound.type')) = 'DISCRETE'");
        }
    }

    /**
     * Reads every IND_ACTIONS row from the old column layout. An SQLException is logged and
     * rethrown as an IllegalStateException, so the update stops before the old columns are dropped.
     * The connection stays with the caller, which keeps using it afterwards.
     */
    private static List<IndicationAction> loadActionsListFromDB(SqlConnection connection) {
        List<IndicationAction> indicationActionsList = new ArrayList<>();
        try {
            ResultSet rs = connection.query(
                    "SELECT * FROM IND_ACTIONS ORDER BY ID");
            while (rs.next()) {
                int id = rs.getInt("ID");
                String name = Utils.checkName(rs.getString("NAME"));
                // Enum.valueOf throws IllegalArgumentException on an unknown name and
                // NullPointerException on a NULL column. Neither is an SQLException, so neither is
                // caught below, and both stop the update.
                var type = IndicationAction.ActionType.valueOf(rs.getString("TYPE"));
                // LED
                IndicationActionLed.LedType ledType = IndicationActionLed.LedType.valueOf(rs.getString("LED_TYPE"));
                int ledTime1 = rs.getInt("LED_L1");
                int ledTime2 = rs.getInt("LED_L2");
                int ledColor1 = rs.getInt("LED_C1");
                int ledColor2 = rs.getInt("LED_C2");
                int ledRepCount = rs.getInt("LED_REP_COUNT");
                // Sound
                IndicationActionSound.SndType sndType = IndicationActionSound.SndType.valueOf(rs.getString("SND_TYPE"));
                int sndDigTime1 = rs.getInt("SND_DIG_L1");
                int sndDigTime2 = rs.getInt("SND_DIG_L2");
                int sndDigRepCount = rs.getInt("SND_DIG_REP_COUNT");
                int sndWavId = rs.getInt("SND_WAV_ID");
                int sndWavRepCount = rs.getInt("SND_WAV_REP_COUNT");
                int sndWavDelta = rs.getInt("SND_WAV_REP_DELTA");
                // Each row becomes one action with LED number 1 and two colors. For the sound,
                // DIGITAL rows take SND_DIG_L2 and SND_DIG_REP_COUNT, and other types take the WAV
                // delta and repeat count. getInt returns 0 for SQL NULL, so a SND_WAV_ID of NULL
                // or 0 becomes a null sound ID.
                IndicationAction indicationAction = new IndicationAction(0L, id, name,
                        List.of(new IndicationActionLed(1, ledType,
                                Arrays.asList(new IndicationActionLed.LedColor(ledColor1, ledTime1),
                                        new IndicationActionLed.LedColor(ledColor2, ledTime2)),
                                ledRepCount)),
                        new IndicationActionSound(sndType, sndDigTime1,
                                sndType == IndicationActionSound.SndType.DIGITAL ? sndDigTime2 : sndWavDelta,
                                sndType == IndicationActionSound.SndType.DIGITAL ? sndDigRepCount : sndWavRepCount,
                                sndWavId <= 0 ? null : sndWavId),
                        false, type);
                indicationActionsList.add(indicationAction);
            }
        } catch (SQLException e) {
            Common.logException(e);
            throw new IllegalStateException(e);
        }
        return indicationActionsList;
    }

    private static void loadActionsListToDB(SqlConnection connection,
                                            List<IndicationAction> indicationActionsList) throws JSONException, SQLException {
        // The JSON is bound as a string, so PostgreSQL needs the ::jsonb cast to store it in a
        // jsonb column.
        String query = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES ?
                "UPDATE IND_ACTIONS SET CONFIGURATION=?::jsonb WHERE ID=?" : "UPDATE IND_ACTIONS SET CONFIGURATION=? WHERE ID=?";
        for (var action : indicationActionsList) {
            connection.update(query, getConfigurationJson(action).toString(), action.getId());
        }
    }

    /**
     * Builds {"leds":[{number, type, colors:[{code, duration}], repeat_count}], "sound":{type,
     * duration, pause, repeat_count, sound_id}} from the action's getters. Only one LED entry is
     * written.
     */
    private static JSONObject getConfigurationJson(IndicationAction indicationAction) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray leds = new JSONArray();
        JSONObject led = new JSONObject();
        led.put("number", 1);
        led.put("type", indicationAction.getLedType().name());

        JSONArray colors = new JSONArray();
        JSONObject colorObj = new JSONObject();
        colorObj.put("code", indicationAction.getLedColor1());
        colorObj.put("duration", indicationAction.getLedTime1());
        colors.put(colorObj);
        // The second color is added only when its code is nonzero. For example, a row with LED_C2
        // = 0 gets a one-entry colors array, and its LED_L2 value is not written.
        if (indicationAction.getLedColor2() != 0) {
            JSONObject colorObj2 = new JSONObject();
            colorObj2.put("code", indicationAction.getLedColor2());
            colorObj2.put("duration", indicationAction.getLedTime2());
            colors.put(colorObj2);
        }
        led.put("colors", colors);
        led.put("repeat_count", indicationAction.getLedRepCount());
        leds.put(led);
        result.put("leds", leds);

        JSONObject sound = new JSONObject();
        sound.put("type", indicationAction.getSndType().name());
        sound.put("duration", indicationAction.getSndDigTime1());
        // The pause and repeat count follow the same DIGITAL-or-not choice as the constructor in
        // loadActionsListFromDB.
        sound.put("pause", indicationAction.getSndType() == IndicationActionSound.SndType.DIGITAL ?
                indicationAction.getSndDigTime2() : indicationAction.getSndWavDelta());
        sound.put("repeat_count", indicationAction.getSndType() == IndicationActionSound.SndType.DIGITAL ?
                indicationAction.getSndDigRepCount() : indicationAction.getSndWavRepCount());
        // JSONObject.NULL keeps the sound_id key with a JSON null value; putting a Java null would
        // remove the key instead.
        sound.put("sound_id", indicationAction.getSound().getSoundId() == null ?
                JSONObject.NULL : indicationAction.getSound().getSoundId());

        result.put("sound", sound);
        return result;
    }

    /**
     * Builds a map from relative sound file path to sound name and imports the files through
     * SoundDbImport. Any requested file that comes back without an ID throws
     * IllegalStateException. The returned map is keyed by file path.
     */
    private static Map<String, Integer> addDefaultIndicationSounds(SqlConnection connection) throws SQLException {

        // The paths are built with File.separator, so the keys the loaders receive depend on the
        // platform's separator.
        String mrBasePath = "indication" + File.separator;
        String mrBasePathMR100MK100 = mrBasePath + "mr100mk100" + File.separator;

        Map<String, String> indSounds = new HashMap<>();
        indSounds.put(mrBasePathMR100MK100 + "01_Welcome_013.dss", "$!IndEditTab.SoundsTab.SystemStart.MR100MK100");
        indSounds.put(mrBasePathMR100MK100 + "02_Set_Ok_013.dss", "$!IndEditTab.SoundsTab.ApplyingSettings.MR100MK100");
        indSounds.put(mrBasePathMR100MK100 + "11_Click_013.dss", "$!IndEditTab.SoundsTab.KeyPress");
        indSounds.put(mrBasePathMR100MK100 + "keypad_mode_change.dss", "$!IndEditTab.SoundsTab.AdditionalMode");
        final String soundNameOfDefaultDeniedAction2 = "$!IndEditTab.SoundsTab.DefaultDeniedAction2";
        Integer soundIdOfDefaultDeniedAction2 = null;
        {
            ResultSet resultSet = connection.query("SELECT ID FROM IND_SOUNDS WHERE NAME='" + soundNameOfDefaultDeniedAction2 + "'");
            // If a sound with this name already exists, its ID is reused and its file is not
            // imported again.
            if (resultSet.next()) {
                // already exists, just a reference
                soundIdOfDefaultDeniedAction2 = resultSet.getInt("ID");
            } else {
                indSounds.put(mrBasePathMR100MK100 + soundNameOfDefaultDeniedAction2 + ".dss",
                        soundNameOfDefaultDeniedAction2);
            }
        }

        String apModeChangePath = mrBasePath + "APModeChange" + File.separator;
        indSounds.put(
                apModeChangePath + "$!IndEditTab.SoundsTab.LockedModeSetEng.dss",
                "$!IndEditTab.SoundsTab.LockedModeSetEng" );
        indSounds.put(
                apModeChangePath + "$!IndEditTab.SoundsTab.NormalModeSetEng.dss",
                "$!IndEditTab.SoundsTab.NormalModeSetEng" );
        indSounds.put(
                apModeChangePath + "$!IndEditTab.SoundsTab.UnlockedModeSetEng.dss",
                "$!IndEditTab.SoundsTab.UnlockedModeSetEng" );

        indSounds.put(
                apModeChangePath + "$!IndEditTab.SoundsTab.LockedModeSetRus.dss",
                "$!IndEditTab.SoundsTab.LockedModeSetRus" );
        indSounds.put(
                apModeChangePath + "$!IndEditTab.SoundsTab.NormalModeSetRus.dss",
                "$!IndEditTab.SoundsTab.NormalModeSetRus" );
        indSounds.put(
                apModeChangePath + "$!IndEditTab.SoundsTab.UnlockedModeSetRus.dss",
                "$!IndEditTab.SoundsTab.UnlockedModeSetRus" );


        Map<String, Integer> result = SoundDbImport.importSounds(connection, indSounds);

        // Every requested file must have received an ID. The check runs before the existing
        // DefaultDeniedAction2 entry is added, because that path was not part of the import.
        indSounds.forEach((fileName, soundName) -> {
            Integer soundId = result.get(fileName);
            if (soundId == null) {
                throw new IllegalStateException("Unable to import sounds.");
            }
        });

        // The reused ID is stored under the same path key the imported file would have had, so the
        // loaders find it either way.
        if (soundIdOfDefaultDeniedAction2 != null)
            result.put(mrBasePathMR100MK100 + soundNameOfDefaultDeniedAction2 + ".dss", soundIdOfDefaultDeniedAction2);

        return result;
    }

}
