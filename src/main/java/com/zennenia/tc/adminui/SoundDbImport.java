/*
 * Loads sound files from the server's sounds folder into the IND_SOUNDS table and reports the row
 * id created for each one. STANDARD_SOUNDS pairs relative file paths with the names to store and
 * serves as ready-made input for importSounds. importSounds resolves each path against a root that
 * depends on the OS, reads the whole file, inserts it as a read-only row and reads back the
 * generated id.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.SqlConnection;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class SoundDbImport {

    private static final String LINUX_SOUND_PATH = "/usr/share/sphinx/sounds";
    /**
     * Maps a relative sound path to its stored NAME. LinkedHashMap keeps the order of the static
     * block, so an import inserts the sounds in the order they are listed. Keys are built with
     * File.separator, so they differ between Windows and Linux.
     */
    public static final Map<String, String> STANDARD_SOUNDS = new LinkedHashMap<>();

    static {
        // Every path lies under indication, in an mr1, mr100mk100 or APModeChange subfolder; the
        // file names and stored names are used as they stand.
        String mrBasePath = "indication" + File.separator;
        String mrBasePathMR1 = mrBasePath + "mr1" + File.separator;
        STANDARD_SOUNDS.put(mrBasePathMR1 + "ind_access_granted.dss", "$!IndEditTab.SoundsTab.DefaultGrantedSound");
        STANDARD_SOUNDS.put(mrBasePathMR1 + "ind_access_denied.dss", "$!IndEditTab.SoundsTab.DefaultDeniedSound");
        STANDARD_SOUNDS.put(mrBasePathMR1 + "ind_beep.dss", "$!IndEditTab.SoundsTab.DefaultBeepSound");

        String mrBasePathMR100MK100 = mrBasePath + "mr100mk100" + File.separator;
        STANDARD_SOUNDS.put(mrBasePathMR100MK100 + "01_Welcome_013.dss", "$!IndEditTab.SoundsTab.SystemStart.MR100MK100");
        STANDARD_SOUNDS.put(mrBasePathMR100MK100 + "02_Set_Ok_013.dss", "$!IndEditTab.SoundsTab.ApplyingSettings.MR100MK100");

        STANDARD_SOUNDS.put(mrBasePathMR100MK100 + "11_Click_013.dss", "$!IndEditTab.SoundsTab.KeyPress");
        STANDARD_SOUNDS.put(mrBasePathMR100MK100 + "keypad_mode_change.dss", "$!IndEditTab.SoundsTab.AdditionalMode");
        STANDARD_SOUNDS.put(mrBasePathMR100MK100 + "$!IndEditTab.SoundsTab.DefaultDeniedAction2.dss", "$!IndEditTab.SoundsTab.DefaultDeniedAction2");

        String apModeChangePath = mrBasePath + "APModeChange" + File.separator;
        STANDARD_SOUNDS.put(apModeChangePath + "$!IndEditTab.SoundsTab.LockedModeSetEng.dss", "$!IndEditTab.SoundsTab.LockedModeSetEng");
        STANDARD_SOUNDS.put(apModeChangePath + "$!IndEditTab.SoundsTab.NormalModeSetEng.dss", "$!IndEditTab.SoundsTab.NormalModeSetEng");
        STANDARD_SOUNDS.put(apModeChangePath + "$!IndEditTab.SoundsTab.UnlockedModeSetEng.dss", "$!IndEditTab.SoundsTab.UnlockedModeSetEng");
        STANDARD_SOUNDS.put(apModeChangePath + "$!IndEditTab.SoundsTab.FailedToChangeAPModeEng.dss", "$!IndEditTab.SoundsTab.FailedToChangeAPModeEng");

        STANDARD_SOUNDS.put(apModeChangePath + "$!IndEditTab.SoundsTab.LockedModeSetRus.dss", "$!IndEditTab.SoundsTab.LockedModeSetRus");
        STANDARD_SOUNDS.put(apModeChangePath + "$!IndEditTab.SoundsTab.NormalModeSetRus.dss", "$!IndEditTab.SoundsTab.NormalModeSetRus");
        STANDARD_SOUNDS.put(apModeChangePath + "$!IndEditTab.SoundsTab.UnlockedModeSetRus.dss", "$!IndEditTab.SoundsTab.UnlockedModeSetRus");
        STANDARD_SOUNDS.put(apModeChangePath + "$!IndEditTab.SoundsTab.FailedToChangeAPModeRus.dss", "$!IndEditTab.SoundsTab.FailedToChangeAPModeRus");
    }

    /*
     input map relativeFilePath - > sound DB name
     */
    public static Map<String, Integer> importSounds(SqlConnection sqlConnection, Map<String, String> filePathMap) throws IllegalStateException, SQLException {
        // Entries are processed in input order. A file that is missing or not a regular file
        // throws IllegalStateException, and so does a read failure. Rows inserted for earlier
        // entries are not removed here when a later entry fails. An empty input map returns an
        // empty map.
        Map<String, Integer> result = new LinkedHashMap<>();
        String rootPath = getSoundsRootPath();
        for (Map.Entry<String, String> entry : filePathMap.entrySet()) {
            String relativeFilePath = entry.getKey();
            String fileDbName = entry.getValue();

            // The key is appended to the root: on Linux, indication/mr1/ind_beep.dss resolves to
            // /usr/share/sphinx/sounds/indication/mr1/ind_beep.dss.
            File soundFile = new File(rootPath + File.separator + relativeFilePath);
            if (!(soundFile.exists() && soundFile.isFile())) {
                throw new IllegalStateException("file " + soundFile.getPath() + " is not exist!");
            }
            byte[] buf;
            try {
                buf = Files.readAllBytes(soundFile.toPath());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }

            //save sound in DB
            sqlConnection.update("INSERT INTO IND_SOUNDS (NAME,READONLY,DATA) VALUES (?,1,?)", fileDbName, buf);
            //read db id for sound
            int id = sqlConnection.queryLastAutoId("IND_SOUNDS");
            result.put(relativeFilePath, id);
        }
        return result;
    }

    /**
     * Only Windows uses the server/sounds folder under the installation root; every other OsType
     * falls back to the fixed Linux path.
     */
    private static String getSoundsRootPath() {
        OsType osType = Common.getOsType();
        if (osType == OsType.WINDOWS) {
            //sounds folder under the installation root
            return Common.getRootPath() + File.separator + "server" + File.separator + "sounds";
        } else {
            //linux
            return LINUX_SOUND_PATH;
        }
    }
}
