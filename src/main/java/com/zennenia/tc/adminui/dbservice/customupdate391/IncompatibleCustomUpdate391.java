/*
 * Rewrites the event-source bit mask of every MONITEMS row. All bits stay in place except the nine
 * at 92 to 100, which move to 150 to 158. Rows are read in full first, then each one is written
 * back with its own UPDATE.
 */
package com.zennenia.tc.adminui.dbservice.customupdate391;

import com.zennenia.tc.db.SqlConnection;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

public class IncompatibleCustomUpdate391 {

    public static void execute(SqlConnection connection) throws SQLException, JSONException {
        updateForMonItemEvSourceMask(connection);
    }

    private static class EventSourceFilter {
        public final int id;
        public BitSet flagsBitset;

        public EventSourceFilter(ResultSet resultSet) throws SQLException {
            id = resultSet.getInt("ID");
            flagsBitset = BitSet.valueOf(resultSet.getBytes("EVSOURCE_FILTER"));
        }
    }
    public static void updateForMonItemEvSourceMask(SqlConnection connection) throws SQLException {
        List<EventSourceFilter> eventSourceFilterData = new LinkedList<>();
        try (ResultSet resultSet = connection.query("SELECT ID, EVSOURCE_FILTER FROM MONITEMS")) {
            while (resultSet.next()) {
                eventSourceFilterData.add(new EventSourceFilter(resultSet));
            }
        }
        for (EventSourceFilter filter: eventSourceFilterData) {
            BitSet result = new BitSet(Math.max(0, filter.flagsBitset.size() - 1));

            // Copies every bit of the capacity unchanged and stops once result reaches 1024 bits.
            // Math.max keeps the size hint non-negative when the column is empty.
            for (int i = 0; i < filter.flagsBitset.size() && result.length() < 1024; i++) {
                result.set(i, filter.flagsBitset.get(i));
            }

            // Перемещаем биты событий в нужные позиции в соответствии со смещением
            result.set(150, filter.flagsBitset.get(92));
            // Sources come from the untouched original, so clearing result afterwards cannot lose
            // them, while any earlier values at 150 to 158 are replaced. Example: an old mask with
            // bit 95 set ends with bit 153 set and bit 95 clear.
            result.set(151, filter.flagsBitset.get(93));
            result.set(152, filter.flagsBitset.get(94));
            result.set(153, filter.flagsBitset.get(95));
            result.set(154, filter.flagsBitset.get(96));
            result.set(155, filter.flagsBitset.get(97));
            result.set(156, filter.flagsBitset.get(98));
            result.set(157, filter.flagsBitset.get(99));
            result.set(158, filter.flagsBitset.get(100));

            // Обнуляем старые позиции
            result.set(92, false);
            result.set(93, false);
            result.set(94, false);
            result.set(95, false);
            result.set(96, false);
            result.set(97, false);
            result.set(98, false);
            result.set(99, false);
            result.set(100, false);

            // toByteArray trims trailing zero bytes, so a mask whose only set bits were 92 to 100
            // grows to 20 bytes.
            connection.update("UPDATE MONITEMS SET EVSOURCE_FILTER = ? WHERE ID = ?", result.toByteArray(), filter.id);
        }
    }
}
