/*
 * Migrates stored data in four steps, run in a fixed order by execute. It rewrites the
 * event-source bit mask of every MONITEMS row and swaps known report names in e-mail reaction
 * actions for numeric strings. It then imports two indication sounds and passes the returned sound
 * ids to IndicationActionsLoader, so that last call depends on the import before it. Each step
 * sends its own statements through the given SqlConnection.
 */
package com.zennenia.tc.adminui.dbservice.customupdate391;

import com.zennenia.tc.adminui.SoundDbImport;
import com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders.IndicationActionsLoader;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.tools.SqlUtils;
import org.json.JSONException;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomUpdate391 {

    /**
     * Holds one MONITEMS row: its ID and the EVSOURCE_FILTER bytes decoded by BitSet.valueOf,
     * where bit 0 is the lowest bit of the first byte.
     */
    private static class EventSourceFilter {
        public final int id;
        public BitSet flagsBitset;

        public EventSourceFilter(ResultSet resultSet) throws SQLException {
            id = resultSet.getInt("ID");
            flagsBitset = BitSet.valueOf(resultSet.getBytes("EVSOURCE_FILTER"));
        }
    }

    public static void execute(SqlConnection connection) throws SQLException, JSONException {
        updateForMonItemEvSourceMask(connection);
        updateReportsAttachedToEmail(connection);
        Map<String, Integer> indicationSounds = addIndicationSounds(connection);
        IndicationActionsLoader.addIndicationActionsAPChangeMode2(connection, indicationSounds);
    }

    public static void updateForMonItemEvSourceMask(SqlConnection connection) throws SQLException {
        // All rows are read and the result set is closed before any UPDATE runs, so reads and
        // writes on MONITEMS never overlap on the one connection.
        List<EventSourceFilter> eventSourceFilterData = new LinkedList<>();
        try (ResultSet resultSet = connection.query("SELECT ID, EVSOURCE_FILTER FROM MONITEMS")) {
            while (resultSet.next()) {
                eventSourceFilterData.add(new EventSourceFilter(resultSet));
            }
        }
        for (EventSourceFilter filter: eventSourceFilterData) {
            // size() is the BitSet capacity, a multiple of 64, and is 0 for an empty column.
            // Math.max keeps the size hint from going negative, which the BitSet constructor
            // rejects.
            BitSet result = new BitSet(Math.max(0, filter.flagsBitset.size() - 1));
            /* Полученные биты, которые надо сохранить*/
            boolean stateChanged = false;

            // Walks the whole capacity, including clear bits past the last set one, and stops once
            // result reaches 1024 bits. Example: old bit 10 is held aside, old 30 goes to 29, old
            // 67 goes to 66, and old 68 goes to 71, which leaves 67 to 70 clear.
            for (int i = 0; i < filter.flagsBitset.size() && result.length() < 1024; i++) {
                if (i < 10) { // С 0 по 9 бит не нужно менять
                    result.set(i, filter.flagsBitset.get(i));
                } else if (i == 10) { //10 бит запоминается и переносится в биты 149-151 result
                    stateChanged = filter.flagsBitset.get(i);
                } else if (i < 67) { // С 11 по 66, смещаем на одну позицию ранее
                    result.set(i - 1, filter.flagsBitset.get(i));
                } else if (i == 67) { // 67 переносим на 66, после него вводим 4 бита удаленных шлюзов
                    result.set(i - 1, filter.flagsBitset.get(i));
                    result.set(i    , false);
                    result.set(i + 1, false); /* Новая битовая маска для типов событий удаленных шлюзов */
                    result.set(i + 2, false);
                    result.set(i + 3, false);
                } else {
                    result.set(i + 3, filter.flagsBitset.get(i));
                }
            }

            // Old bit 10 is copied into 149 to 151. Anything the i + 3 branch put at 149 to 157
            // (old bits 146 to 154) is overwritten here.
            result.set(149, stateChanged); // Биты ввода-вывода для удаленных шлюзов
            result.set(150, stateChanged);
            result.set(151, stateChanged);
            result.set(152, false);
            result.set(153, false);
            result.set(154, false);
            result.set(155, false);
            result.set(156, false);
            result.set(157, false);
            // Сдвигаем биты с 25 по 157 на одну позицию вверх, освобождая 25 бит
            for (int i = 157; i >= 25; i--) {
                // Copying from the top down reads each bit before it is overwritten; copying
                // upward would spread bit 25 over the whole range. Afterwards old bit 10 sits at
                // 150 to 152, old 30 is back at 30, and bits below 25 keep their first-pass
                // positions.
                result.set(i + 1, result.get(i));
            }
            result.set(25, false);

            // toByteArray drops trailing zero bytes, so the stored array ends at the highest set
            // bit and is empty when no bit is set.
            connection.update("UPDATE MONITEMS SET EVSOURCE_FILTER = ? WHERE ID = ?", result.toByteArray(), filter.id);
        }
    }

    /**
     * Matches PARAM4 of EMAIL actions against known report names in Russian or English. None of
     * the new values is in any name set, so a second run leaves converted rows alone. Set.of
     * throws IllegalArgumentException on a duplicate element, so every set must stay free of
     * repeats.
     */
    public static void updateReportsAttachedToEmail(SqlConnection connection) throws SQLException {
        /* Это наборы для поиска */
        Set<String> reportURVNames = Set.of(
                "Унифицированный отчет о рабочем времени",
                "1",
                "Unified time and attendance report",
                "T&A report",
                "Universal work time report");

        Set<String> reportEmpLocationNames = Set.of(
                "Местоположение персонала",
                "Кто где был в заданный момент времени",
                "Locations of cardholders",
                "Location of cardholders",
                "Who was where");

        Set<String> reportAccountHistoryNames = Set.of(
                "Журнал движений по счетам",
                "Account history log",
                "Payment journal");

        Set<String> reportSystemLogNames = Set.of(
                "Журнал событий системы",
                "Журнал событий системы.",
                "System event log.",
                "System event log",
                "List of all events" );

        /* Меняем отчеты в действиях реагирования */
        connection.update("UPDATE EVACTION SET PARAM4 = '28' WHERE PARAM4 IN "
                + SqlUtils.toStringOfStrings(reportURVNames) + " AND TYPE = 'EMAIL'");

        connection.update("UPDATE EVACTION SET PARAM4 = '16' WHERE PARAM4 IN "
                + SqlUtils.toStringOfStrings(reportEmpLocationNames) + " AND TYPE = 'EMAIL'");

        connection.update("UPDATE EVACTION SET PARAM4 = '18' WHERE PARAM4 IN "
                + SqlUtils.toStringOfStrings(reportAccountHistoryNames) + " AND TYPE = 'EMAIL'");

        connection.update("UPDATE EVACTION SET PARAM4 = '11' WHERE PARAM4 IN "
                + SqlUtils.toStringOfStrings(reportSystemLogNames) + " AND TYPE = 'EMAIL'");
    }

    /**
     * Sound keys are relative paths built with File.separator, so they differ by platform. The
     * method throws IllegalStateException unless the import returns an id for each requested key,
     * and it returns the import's map unchanged.
     */
    private static Map<String, Integer> addIndicationSounds(SqlConnection connection) throws SQLException {
        Map<String, String> defaultSounds = new HashMap<>();
        String mrBasePath = "indication" + File.separator;
        String apModeChangePath = mrBasePath + "APModeChange" + File.separator;

        defaultSounds.put(apModeChangePath + "$!IndEditTab.SoundsTab.FailedToChangeAPModeEng.dss", "$!IndEditTab.SoundsTab.FailedToChangeAPModeEng");
        defaultSounds.put(apModeChangePath + "$!IndEditTab.SoundsTab.FailedToChangeAPModeRus.dss",    "$!IndEditTab.SoundsTab.FailedToChangeAPModeRus");

        Map<String, Integer> importedSoundsMap = SoundDbImport.importSounds(connection, defaultSounds);

        defaultSounds.forEach((key, value) -> {
            Integer id = importedSoundsMap.get(key);
            if (id == null) {
                throw new IllegalStateException("Unable to import sounds.");
            }
        });

        return importedSoundsMap;
    }
}
