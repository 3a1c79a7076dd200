/*
 * Runs five data migrations in a fixed order. It widens the MONITEMS event-source mask and
 * replaces side-parameter names with their PARAM_IDX in two PAYMENUITEMS columns. On PostgreSQL
 * only, it then creates a default QR badge and assigns it to QR_CODE rows in PERSONAL. The last
 * two steps depend on that order, because the assignment finds the new badge by TYPE = 'QR'.
 */
package com.zennenia.tc.adminui.dbservice.customupdate380;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

public class CustomUpdate380 {
    /**
     * Holds one MONITEMS row: its ID and its EVSOURCE_FILTER bytes unpacked as a BitSet.
     */
    private static class EventSourceFilter {
        public EventSourceFilter(ResultSet resultSet) throws SQLException {
            id = resultSet.getInt("ID");
            // BitSet.valueOf reads bit 0 as the lowest bit of the first byte; a null column value
            // makes it throw NullPointerException.
            flagsBitset = BitSet.valueOf(resultSet.getBytes("EVSOURCE_FILTER"));
        }
        public final int id;
        public BitSet flagsBitset;
    }

    public static void execute(SqlConnection connection) throws SQLException, JSONException{
        updateForMonItemEvSourceMask(connection);
        updateCostParam1(connection);
        updateRestrCountParam1(connection);
        createDefaultBadgeForQr(connection);
        setDefaultBadgeToQr(connection);
    }

    /**
     * Расширяем маску MONITEMS.EVSOURCE_FILTER новым битом на позиции 15:
     * бит 14 дублируется в позицию 15, все последующие биты сдвигаются на одну позицию.
     */
    public static void updateForMonItemEvSourceMask(SqlConnection connection) throws SQLException {
        // All rows are loaded, and the result set is closed by try-with-resources, before any
        // UPDATE runs on the same table.
        List<EventSourceFilter> eventSourceFilterData = new LinkedList<>();
        try (ResultSet resultSet = connection.query("SELECT ID, EVSOURCE_FILTER FROM MONITEMS")) {
            while (resultSet.next()) {
                eventSourceFilterData.add(new EventSourceFilter(resultSet));
            }
        }

        for (EventSourceFilter filter : eventSourceFilterData) {
            // size() is the allocated capacity in bits, a multiple of 64, not the highest set bit,
            // so the loop also visits trailing clear bits; setting those to false leaves result
            // unchanged.
            BitSet result = new BitSet(Math.max(0, filter.flagsBitset.size() - 1));
            for (int i = 0; i < filter.flagsBitset.size() && result.length() < 1024; i++) { // длина маски ограничена 1024 битами
                // Bits 0 to 13 keep their place, bit 14 is written to both 14 and 15, and each bit
                // from 15 up moves one higher. For example, a mask with bits 2, 14 and 20 set
                // becomes 2, 14, 15 and 21.
                if (i < 14) {
                    result.set(i, filter.flagsBitset.get(i));
                }
                else if (i == 14) {
                    result.set(i,     filter.flagsBitset.get(i));
                    result.set(i + 1, filter.flagsBitset.get(i));
                } else {
                    result.set(i + 1, filter.flagsBitset.get(i));
                }
            }

            // toByteArray drops trailing zero bytes, so the stored value can be shorter than the
            // bitset's capacity, and an all-zero mask is stored as an empty array.
            connection.update("UPDATE MONITEMS SET EVSOURCE_FILTER = ? WHERE ID = ?", result.toByteArray(), filter.id);
        }
    }

    /**
     * Обновляем таблицу {@code PAYMENUITEMS}
     * Для cost_type = 'SIDEPARAM' заменяем в поле cost_param1 название параметра на его PARAM_IDX из таблицы параметров
     */
    private static void updateCostParam1(SqlConnection connection) throws SQLException {

        String query = "SELECT ID, COST_PARAM1 FROM PAYMENUITEMS WHERE COST_TYPE='SIDEPARAM'";

        // For each row, a name lookup and an update run on the same connection while rs is still
        // being read.
        ResultSet rs = connection.query(query);
        while (rs.next()) {
            int menuItemId = rs.getInt(1);
            String costParam1 = rs.getString(2);

            // Only parameters with TABLE_ID 0 are searched; when several share the name, ORDER BY
            // ID makes the one with the lowest ID win.
            query = "SELECT PARAM_IDX FROM SIDEPARAMTYPES WHERE TABLE_ID=0 AND NAME=? ORDER BY ID";
            ResultSet resultSet = connection.query(query, costParam1);

            if (resultSet.next()) {
                int paramIndex = resultSet.getInt(1);
                query = "UPDATE PAYMENUITEMS SET COST_PARAM1=? WHERE ID=?";
                connection.update(query, paramIndex, menuItemId);
            } else {
                // не найден. сбрасываем null
                query = "UPDATE PAYMENUITEMS SET COST_PARAM1=NULL WHERE ID=?";
                connection.update(query, menuItemId);
            }
        }
    }

    /**
     * Обновляем таблицу {@code PAYMENUITEMS}
     * Для restr_count_type = 'SIDEPARAM' заменяем в поле restr_count_param1 название параметра на его PARAM_IDX из таблицы параметров
     */
    private static void updateRestrCountParam1(SqlConnection connection) throws SQLException {

        // Works like updateCostParam1 but selects rows by RESTR_COUNT_TYPE and reads and writes
        // RESTR_COUNT_PARAM1.
        String query = "SELECT ID, RESTR_COUNT_PARAM1 FROM PAYMENUITEMS WHERE RESTR_COUNT_TYPE='SIDEPARAM'";

        ResultSet rs = connection.query(query);
        while (rs.next()) {
            int menuItemId = rs.getInt(1);
            String costParam1 = rs.getString(2);

            query = "SELECT PARAM_IDX FROM SIDEPARAMTYPES WHERE TABLE_ID=0 AND NAME=? ORDER BY ID";
            ResultSet resultSet = connection.query(query, costParam1);

            if (resultSet.next()) {
                int paramIndex = resultSet.getInt(1);
                query = "UPDATE PAYMENUITEMS SET RESTR_COUNT_PARAM1=? WHERE ID=?";
                connection.update(query, paramIndex, menuItemId);
            } else {
                // не найден. сбрасываем null
                query = "UPDATE PAYMENUITEMS SET RESTR_COUNT_PARAM1=NULL WHERE ID=?";
                connection.update(query, menuItemId);
            }
        }
    }

    /**
     * Создаём бейдж QR при обновлении (только для PostgreSQL)
     */
    private static void createDefaultBadgeForQr(SqlConnection connection) throws SQLException {
        // On any other DBMS no badge is created, and setDefaultBadgeToQr skips on the same check.
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            connection.update("INSERT INTO BADGES2 (NAME,TYPE,WIDTH,HEIGHT,SYSTEM_DEFAULT) VALUES ( 'Badges.base.DefaultQRName', 'QR', 800, 1000, 1 )");
            // Each item finds its badge through a subquery on TYPE = 'QR', which must return
            // exactly one row; convert_to stores the template text in BINDATA as UTF8 bytes.
            connection.update("INSERT INTO BADGEITEMS (BADGEID,NAME,TYPE,XPOS,YPOS,WIDTH,HEIGHT,FONT_MIN,FONT_DEF,EBA,ALIGN,BINDATA) VALUES ((SELECT ID FROM BADGES2 WHERE TYPE = 'QR'),'$Badges2.itemType.TEXT','TEXT',40,723,700,130,30,40,1,'CENTER',convert_to('С: %OBJSTARTTIME%' || E'\\n' || 'ДО: %OBJEXPTIME%', 'UTF8'));\n");
            connection.update("INSERT INTO BADGEITEMS (BADGEID,NAME,TYPE,XPOS,YPOS,WIDTH,HEIGHT,FONT_MIN,FONT_DEF,EBA,ALIGN,BINDATA) VALUES ((SELECT ID FROM BADGES2 WHERE TYPE = 'QR'),'$Badges2.itemType.TEXT','TEXT',85,75,610,70,30,45,1,'CENTER',convert_to('%OBJNAME%', 'UTF8'));\n");
            // The QR item, unlike the text items, sets no BINDATA.
            connection.update("INSERT INTO BADGEITEMS (BADGEID,NAME,TYPE,XPOS,YPOS,WIDTH,HEIGHT,FONT_MIN,FONT_DEF,EBA,ALIGN) VALUES ((SELECT ID FROM BADGES2 WHERE TYPE = 'QR'),'$Badges2.itemType.QR','QR',146,212,500,500,8,53,1,'CENTER');\n");
            connection.update("INSERT INTO BADGEITEMS (BADGEID,NAME,TYPE,XPOS,YPOS,WIDTH,HEIGHT,FONT_MIN,FONT_DEF,EBA,ALIGN,BINDATA) VALUES ((SELECT ID FROM BADGES2 WHERE TYPE = 'QR'),'$Badges2.itemType.TEXT','TEXT',85,147,610,60,8,40,1,'CENTER',convert_to('%GUESTLP%', 'UTF8'));\n");
        }
    }

    /**
     * Устанавливаем бейдж QR при обновлении (только для PostgreSQL)
     */
    private static void setDefaultBadgeToQr(SqlConnection connection) throws SQLException {
        if (SqlConnectionFactory.getDbmsType().isPostgres()) {
            // Every PERSONAL row with EMP_TYPE 'QR_CODE' gets the QR badge, replacing whatever
            // BADGE it had.
            connection.update("UPDATE PERSONAL SET BADGE = (SELECT ID FROM BADGES2 WHERE TYPE = 'QR') WHERE EMP_TYPE = 'QR_CODE';");
        }
    }
}
