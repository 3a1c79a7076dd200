/*
 * Seeds the default indication setup for two reader families. It formats JSON action
 * configurations from the templates in IndicationActionConfigurationFormer, filling in sound ids
 * that it looks up by file path in the caller's sounds map. It inserts these configurations as
 * read-only IND_ACTIONS rows, then binds them to event codes for each reader model in
 * IND_BINDING_DEFAULT. execute runs the MR100 part before the MK100 part on the same connection.
 * Within each part the action rows must be written before the bindings, because each binding finds
 * its ACTION_ID by action name through a subquery.
 */
package com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class DefaultIndicationActionsLoader {

    /**
     * Maps each reader model to the integer stored in IND_BINDING_DEFAULT.READER_MODEL; Lombok
     * generates the constructor taking that code and the getCode accessor.
     */
    @AllArgsConstructor
    enum ReaderModelCode {
        MR100_MULTI(74),
        MR100(75),
        MR100_LITE(76),
        MR100_v2_Pro_Rev_6_1_x(108),
        MR100_v2_Rev_6_1_x(109),
        MR100_v2_Lite_Rev_6_1_x(110),
        MK100_Rev_1_0_x(105),
        MK100_Pro_Rev_1_0_x(117);

        @Getter private final int code;
    }

    /**
     * Any SQLException from an insert propagates out and skips every later insert; whether rows
     * already written persist depends on how the caller's connection commits.
     */
    public static void execute(final SqlConnection connection, final Map<String, Integer> soundsMap) throws SQLException {
        addDefaultIndicationActionsMR100(connection, soundsMap);
        addDefaultIndicationActionsMK100(connection, soundsMap);
    }

    private static void addDefaultIndicationActionsMR100(final SqlConnection connection, final Map<String, Integer> soundsMap) throws SQLException {
        // Sound keys are relative paths built with the platform separator, so the map must have
        // been filled the same way, e.g. indication/mr100mk100/01_Welcome_013.dss on a Unix-like
        // system.
        final String mrBasePath = "indication" + File.separator + "mr100mk100" + File.separator;
        final String systemStartSound = mrBasePath + "01_Welcome_013.dss";
        final String applyingSettingsSound = mrBasePath + "02_Set_Ok_013.dss";

        // Unboxing the result of soundsMap.get into int throws NullPointerException when a path is
        // absent, and that happens before any row of this method is inserted.
        int soundId = soundsMap.get(systemStartSound);
        // The template's single %d receives the sound id, so an id of 7 yields "sound_id":7 in the
        // stored JSON.
        final String systemStartConfig = String.format(IndicationActionConfigurationFormer.SYSTEM_START_MR100, soundId);
        soundId = soundsMap.get(applyingSettingsSound);
        final String applyingSettingsConfig = String.format(IndicationActionConfigurationFormer.APPLYING_SETTINGS_MR100, soundId);
        // The BLE template has no placeholder and a null sound_id, so formatting it with no
        // arguments returns it unchanged.
        final String bleConnectionConfig = String.format(IndicationActionConfigurationFormer.BLE_CONNECTION_MR100);

        // On external PostgreSQL the text parameter is cast to jsonb and converted with to_json,
        // so the column receives a JSON value; other DBMS types get the string as passed.
        final boolean isPostgres = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES;

        String actionInsertQuery = "INSERT INTO IND_ACTIONS (NAME,CONFIGURATION,READONLY,TYPE)"
                + " VALUES (?," + (isPostgres ? "to_json(?::jsonb)" : "?") + ",1,'SIGUR_READER')";

        // These action names are the keys the binding subquery below looks up. Each row is marked
        // READONLY=1 with type SIGUR_READER.
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.SystemStart.MR100", systemStartConfig);
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.ApplyingSettings.MR100", applyingSettingsConfig);
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.BLEConnection.MR100", bleConnectionConfig);

        // ACTION_ID is resolved from the action name, which is why the three actions are inserted
        // first; a name with no matching row leaves the subquery with no id to return.
        actionInsertQuery = "INSERT INTO IND_BINDING_DEFAULT (READER_MODEL,EVENT_CODE,ACTION_ID,PRIORITY) VALUES (?,?,(SELECT ID FROM IND_ACTIONS WHERE NAME=?),?)";

        int[] mr100ModelCodes = new int[] {
                ReaderModelCode.MR100_MULTI.getCode(),
                ReaderModelCode.MR100.getCode(),
                ReaderModelCode.MR100_LITE.getCode(),
                ReaderModelCode.MR100_v2_Pro_Rev_6_1_x.getCode(),
                ReaderModelCode.MR100_v2_Rev_6_1_x.getCode(),
                ReaderModelCode.MR100_v2_Lite_Rev_6_1_x.getCode()};

        // Each model gets event codes 5, 6 and 32803, bound to the start, settings and BLE actions
        // with priorities 31, 31 and 0, so the six models produce 18 binding rows.
        for (int readerModel : mr100ModelCodes) {
            connection.update(actionInsertQuery, readerModel, 5, "$!IndEditTab.ActionsTab.SystemStart.MR100", 31);
            connection.update(actionInsertQuery, readerModel, 6, "$!IndEditTab.ActionsTab.ApplyingSettings.MR100", 31);
            connection.update(actionInsertQuery, readerModel, 32803, "$!IndEditTab.ActionsTab.BLEConnection.MR100", 0);
        }
    }

    private static void addDefaultIndicationActionsMK100(final SqlConnection connection, final Map<String, Integer> soundsMap) throws SQLException {
        // Uses the same sound directory as the MR100 part, and the welcome and settings keys are
        // identical, so both families get the same sound ids for those two actions.
        final String mrBasePath = "indication" + File.separator + "mr100mk100" + File.separator;
        final String systemStartSound = mrBasePath + "01_Welcome_013.dss";
        final String applyingSettingsSound = mrBasePath + "02_Set_Ok_013.dss";

        final String keyPressSound = mrBasePath + "11_Click_013.dss";
        final String modeChangeSound = mrBasePath + "keypad_mode_change.dss";
        // This key is looked up verbatim, so the sounds map must hold an entry under exactly this
        // file name.
        final String pinCanceledSound = mrBasePath + "$!IndEditTab.SoundsTab.DefaultDeniedAction2.dss";

        int soundId = soundsMap.get(systemStartSound);
        final String systemStartConfig = String.format(IndicationActionConfigurationFormer.SYSTEM_START_MK100, soundId);
        soundId = soundsMap.get(applyingSettingsSound);
        final String applyingSettingsConfig = String.format(IndicationActionConfigurationFormer.APPLYING_SETTINGS_MK100, soundId);
        final String bleConnectionConfig = String.format(IndicationActionConfigurationFormer.BLE_CONNECTION_MK100);
        soundId = soundsMap.get(keyPressSound);
        final String keyPressConfig = String.format(IndicationActionConfigurationFormer.KEY_PRESS_MK100, soundId);
        soundId = soundsMap.get(modeChangeSound);
        final String additionalModeConfig = String.format(IndicationActionConfigurationFormer.ADDITIONAL_MODE_MK100, soundId);
        soundId = soundsMap.get(pinCanceledSound);
        final String pinEntryCanceledConfig = String.format(IndicationActionConfigurationFormer.PIN_ENTRY_CANCELED_MK100, soundId);

        final boolean isPostgres = SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES;

        String actionInsertQuery = "INSERT INTO IND_ACTIONS (NAME,CONFIGURATION,READONLY,TYPE)"
                + " VALUES (?," + (isPostgres ? "to_json(?::jsonb)" : "?") + ",1,'SIGUR_READER')";

        // Six MK100 actions are inserted, twice the MR100 set, and each configuration carries two
        // LED entries.
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.SystemStart.MK100", systemStartConfig);
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.ApplyingSettings.MK100", applyingSettingsConfig);
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.BLEConnection.MK100", bleConnectionConfig);
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.KeyPress.MK100", keyPressConfig);
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.AdditionalMode.MK100", additionalModeConfig);
        connection.update(actionInsertQuery, "$!IndEditTab.ActionsTab.PINEntryCanceled.MK100", pinEntryCanceledConfig);

        actionInsertQuery = "INSERT INTO IND_BINDING_DEFAULT (READER_MODEL,EVENT_CODE,ACTION_ID,PRIORITY) VALUES (?,?,(SELECT ID FROM IND_ACTIONS WHERE NAME=?),?)";

        int[] mk100ModelCodes = new int[] {
                ReaderModelCode.MK100_Rev_1_0_x.getCode(),
                ReaderModelCode.MK100_Pro_Rev_1_0_x.getCode()};

        // event codes of the keypad key presses
        final int[] keyPressEventCodes = new int[] {
                32807,
                32808,
                32809,
                32810,
                32811,
                32812,
                32813,
                32814,
                32815,
                32816,
                32817,
                32818};

        // For each model this writes the three shared events, then the twelve consecutive key
        // codes 32807 to 32818, then codes 32832 and 19. That is 17 rows per model and 34 for both
        // models.
        for (int mk100ModelCode : mk100ModelCodes) {
            connection.update(actionInsertQuery, mk100ModelCode, 5, "$!IndEditTab.ActionsTab.SystemStart.MK100", 31);
            connection.update(actionInsertQuery, mk100ModelCode, 6, "$!IndEditTab.ActionsTab.ApplyingSettings.MK100", 31);
            connection.update(actionInsertQuery, mk100ModelCode, 32803, "$!IndEditTab.ActionsTab.BLEConnection.MK100", 0);

            // All twelve key codes point to the one KeyPress action with priority 16, so changing
            // that single IND_ACTIONS row changes the indication for every key.
            for (int eventCode : keyPressEventCodes) {
                connection.update(actionInsertQuery, mk100ModelCode, eventCode, "$!IndEditTab.ActionsTab.KeyPress.MK100", 16);
            }
            connection.update(actionInsertQuery, mk100ModelCode, 32832, "$!IndEditTab.ActionsTab.AdditionalMode.MK100", 16);
            connection.update(actionInsertQuery, mk100ModelCode, 19, "$!IndEditTab.ActionsTab.PINEntryCanceled.MK100", 16);
        }
    }
}
