/*
 * Seeds default indication data through the caller's connection: two read-only profiles in IND,
 * three imported sounds, six read-only actions in IND_ACTIONS, and event-to-action bindings in
 * IND_EVT_ACT_BINDING. Each insert is followed at once by queryLastAutoId, and the ids collected
 * this way feed the later inserts and updates, so the steps must run in this order. Existing rows
 * that hold the fixed negative sound and action ids are repointed to the new ids before the new
 * bindings are written. Any SQLException goes to the caller, and the connection is not closed
 * here.
 */
package com.zennenia.tc.adminui.dbservice.customupdate317;

import com.zennenia.tc.adminui.SoundDbImport;
import com.zennenia.tc.db.SqlConnection;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomUpdate317 {

    public static void execute(SqlConnection connection) throws SQLException {
        connection.update("INSERT INTO `IND` (`TYPE`,`NAME`,`READONLY`) VALUES ('SIGUR','$!IndEditTab.ProfilesTab.DefaultProfileSigur',true)");
        // The id is read right after its insert and before the next insert into IND, so each
        // variable holds its own row's id.
        final int profileIdSigur = connection.queryLastAutoId("IND");

        connection.update("INSERT INTO `IND` (`TYPE`,`NAME`,`READONLY`) VALUES ('OSDP_STANDARD','$!IndEditTab.ProfilesTab.DefaultProfileOsdpStandard',true)");
        final int profileIdOsdp = connection.queryLastAutoId("IND");

        // The map keys are relative paths built with the platform separator, for example
        // indication/mr1/ind_access_granted.dss on Unix-like systems, and the values are the
        // stored sound names.
        final Map<String, String> soundsToImportMap = new LinkedHashMap<String, String>();
        String mrBasePath = "indication" + File.separator + "mr1" + File.separator;
        final String grantedSound = mrBasePath + "ind_access_granted.dss";
        final String deniedSound = mrBasePath + "ind_access_denied.dss";
        final String beepSound = mrBasePath + "ind_beep.dss";
        soundsToImportMap.put(grantedSound, "$!IndEditTab.SoundsTab.DefaultGrantedSound");
        soundsToImportMap.put(deniedSound, "$!IndEditTab.SoundsTab.DefaultDeniedSound");
        soundsToImportMap.put(beepSound, "$!IndEditTab.SoundsTab.DefaultBeepSound");
        // The result is looked up with the same path strings that were used as keys, so the keys
        // and lookups must match exactly.
        final Map<String, Integer> importedSoundsMap = SoundDbImport.importSounds(connection, soundsToImportMap);
        Integer soundIdGranted = importedSoundsMap.get(grantedSound);
        Integer soundIdDenied = importedSoundsMap.get(deniedSound);
        Integer soundIdBeep = importedSoundsMap.get(beepSound);
        // If any of the three sounds got no id, the method stops here before any action is
        // inserted, although the two profile rows are already written.
        if (soundIdGranted == null || soundIdDenied == null || soundIdBeep == null) {
            throw new IllegalStateException("Unable to import sounds.");
        }

        // Idle action: empty name, priority 0, SND_TYPE NONE and a NULL sound id, so it needs no
        // imported sound.
        connection.update("INSERT INTO `IND_ACTIONS` (NAME,PRIORITY,LED_TYPE,LED_L1,LED_L2,LED_C1,LED_C2,LED_REP_COUNT,SND_TYPE,SND_DIG_L1,SND_DIG_L2,SND_DIG_REP_COUNT,SND_WAV_ID,SND_WAV_REP_COUNT,SND_WAV_REP_DELTA,READONLY) VALUES ('',0,'CONTINUOUS',500,500,-1,-16777216,1,'NONE',0,0,0,NULL,0,0,true)");
        final int actionIdIdle = connection.queryLastAutoId("IND_ACTIONS");

        // The granted, denied and beep actions put the imported sound ids in through %d. Beep uses
        // priority 16 against 15 for the other two, with LED_TYPE NONE and SND_WAV_REP_COUNT 0.
        connection.update(String.format("INSERT INTO `IND_ACTIONS` (NAME,PRIORITY,LED_TYPE,LED_L1,LED_L2,LED_C1,LED_C2,LED_REP_COUNT,SND_TYPE,SND_DIG_L1,SND_DIG_L2,SND_DIG_REP_COUNT,SND_WAV_ID,SND_WAV_REP_COUNT,SND_WAV_REP_DELTA,READONLY) VALUES ('$!IndEditTab.ActionsTab.DefaultGrantedAction',15,'FIXED',500,500,-16711936,-16777216,1,'DISCRETE',500,500,1,%d,1,0,true)", soundIdGranted));
        final int actionIdIn1 = connection.queryLastAutoId("IND_ACTIONS");

        connection.update(String.format("INSERT INTO `IND_ACTIONS` (NAME,PRIORITY,LED_TYPE,LED_L1,LED_L2,LED_C1,LED_C2,LED_REP_COUNT,SND_TYPE,SND_DIG_L1,SND_DIG_L2,SND_DIG_REP_COUNT,SND_WAV_ID,SND_WAV_REP_COUNT,SND_WAV_REP_DELTA,READONLY) VALUES ('$!IndEditTab.ActionsTab.DefaultDeniedAction',15,'FIXED',500,500,-65536,-16777216,1,'DISCRETE',500,500,1,%d,1,0,true)", soundIdDenied));
        final int actionIdIn2 = connection.queryLastAutoId("IND_ACTIONS");

        connection.update(String.format("INSERT INTO `IND_ACTIONS` (NAME,PRIORITY,LED_TYPE,LED_L1,LED_L2,LED_C1,LED_C2,LED_REP_COUNT,SND_TYPE,SND_DIG_L1,SND_DIG_L2,SND_DIG_REP_COUNT,SND_WAV_ID,SND_WAV_REP_COUNT,SND_WAV_REP_DELTA,READONLY) VALUES ('$!IndEditTab.ActionsTab.DefaultBeepAction',16,'NONE',500,500,-16777216,-16777216,1,'DISCRETE',500,500,1,%d,0,0,true)", soundIdBeep));
        final int actionIdIn3 = connection.queryLastAutoId("IND_ACTIONS");

        // Alarm action: priority 14, LED_TYPE MULTIPLE_CONTINUOUS and no sound file.
        connection.update("INSERT INTO `IND_ACTIONS` (NAME,PRIORITY,LED_TYPE,LED_L1,LED_L2,LED_C1,LED_C2,LED_REP_COUNT,SND_TYPE,SND_DIG_L1,SND_DIG_L2,SND_DIG_REP_COUNT,SND_WAV_ID,SND_WAV_REP_COUNT,SND_WAV_REP_DELTA,READONLY) VALUES ('$!IndEditTab.ActionsTab.DefaultAlarmAction',14,'MULTIPLE_CONTINUOUS',500,500,-65536,-1,1,'NONE',500,500,1,NULL,1,0,true)");
        final int actionIdAlarm = connection.queryLastAutoId("IND_ACTIONS");

        // Action bound to the two extra OSDP events: priority 15, all timings and counts 0, and no
        // LED or sound.
        connection.update("INSERT INTO `IND_ACTIONS` (NAME,PRIORITY,LED_TYPE,LED_L1,LED_L2,LED_C1,LED_C2,LED_REP_COUNT,SND_TYPE,SND_DIG_L1,SND_DIG_L2,SND_DIG_REP_COUNT,SND_WAV_ID,SND_WAV_REP_COUNT,SND_WAV_REP_DELTA,READONLY) VALUES ('',15,'NONE',0,0,0,0,0,'NONE',0,0,0,NULL,0,0,true)");
        final int actionIdOsdpStandart = connection.queryLastAutoId("IND_ACTIONS");

        //Замена старых бд-ид на новые
        connection.update(String.format("UPDATE `IND_ACTIONS` SET SND_WAV_ID=%d WHERE SND_WAV_ID=-2", soundIdGranted));
        // Together with the statement above, rows holding SND_WAV_ID -2, -3 or -4 get the granted,
        // denied or beep sound id. The actions inserted here hold positive ids or NULL, so these
        // updates do not touch them.
        connection.update(String.format("UPDATE `IND_ACTIONS` SET SND_WAV_ID=%d WHERE SND_WAV_ID=-3", soundIdDenied));
        connection.update(String.format("UPDATE `IND_ACTIONS` SET SND_WAV_ID=%d WHERE SND_WAV_ID=-4", soundIdBeep));

        // The negative ids -2 through -7 map in order to the idle, granted, denied, beep, alarm
        // and OSDP actions. For example, bindings with ACTION_ID -6 now point to actionIdAlarm.
        // This runs before the new bindings are inserted, and those use positive ids.
        connection.update(String.format("UPDATE `IND_EVT_ACT_BINDING` SET ACTION_ID=%d WHERE ACTION_ID=-2", actionIdIdle));
        connection.update(String.format("UPDATE `IND_EVT_ACT_BINDING` SET ACTION_ID=%d WHERE ACTION_ID=-3", actionIdIn1));
        connection.update(String.format("UPDATE `IND_EVT_ACT_BINDING` SET ACTION_ID=%d WHERE ACTION_ID=-4", actionIdIn2));
        connection.update(String.format("UPDATE `IND_EVT_ACT_BINDING` SET ACTION_ID=%d WHERE ACTION_ID=-5", actionIdIn3));
        connection.update(String.format("UPDATE `IND_EVT_ACT_BINDING` SET ACTION_ID=%d WHERE ACTION_ID=-6", actionIdAlarm));
        connection.update(String.format("UPDATE `IND_EVT_ACT_BINDING` SET ACTION_ID=%d WHERE ACTION_ID=-7", actionIdOsdpStandart));

        //Профиль SIGUR
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32768,%d)", profileIdSigur, actionIdIdle));
        // The SIGUR profile gets six bindings: events 32768, 32796, 32798 and 32800 go to the
        // idle, granted, denied and beep actions, and both 32802 and 32804 go to the alarm action.
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32796,%d)", profileIdSigur, actionIdIn1));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32798,%d)", profileIdSigur, actionIdIn2));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32800,%d)", profileIdSigur, actionIdIn3));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32802,%d)", profileIdSigur, actionIdAlarm));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32804,%d)", profileIdSigur, actionIdAlarm));

        //Профиль OSDP
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32768,%d)", profileIdOsdp, actionIdIdle));
        // The OSDP profile repeats the same six event-to-action pairs as SIGUR under its own
        // profile id.
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32796,%d)", profileIdOsdp, actionIdIn1));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32798,%d)", profileIdOsdp, actionIdIn2));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32800,%d)", profileIdOsdp, actionIdIn3));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32802,%d)", profileIdOsdp, actionIdAlarm));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32804,%d)", profileIdOsdp, actionIdAlarm));
        // Only the OSDP profile binds events 32805 and 32806, and both go to the action with no
        // LED and no sound.
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32805,%d)", profileIdOsdp, actionIdOsdpStandart));
        connection.update(String.format("INSERT INTO `IND_EVT_ACT_BINDING` (`PROFILE_ID`,`EVENT_CODE`,`ACTION_ID`) VALUES (%d,32806,%d)", profileIdOsdp, actionIdOsdpStandart));
    }
}
