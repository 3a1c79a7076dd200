/*
 * Runs a one-shot schema and data migration against a SQL connection. execute calls eight steps in
 * a fixed order, and each step reads rows, transforms them in memory and writes them back. The
 * steps rewrite event-source bit masks, expand per-action employee lists with nested departments,
 * turn semicolon lists into JSON, derive start times, add a QR-code employee type and department,
 * set two controller parameters, copy creation times, and move photo bytes into their own table.
 * Several steps branch on the DBMS type reported by SqlConnectionFactory. The parameter step
 * chains into the document and application-number steps, which log SQL errors instead of throwing
 * them.
 */
package com.zennenia.tc.adminui.dbservice.customupdate365;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import org.json.JSONArray;
import org.json.JSONException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomUpdate365 {
    /**
     * Steps run in sequence, and the first SQLException or JSONException stops the rest.
     * updateForQr inserts a PERSONAL row before updateAccessObjectStartTime runs, so that new row
     * also receives its ACCESS_OBJECT_START_TIME.
     */
    public static void execute(SqlConnection connection) throws SQLException, JSONException {
        updateForMonItemEvSourceMask(connection);
        updateForUniReport(connection);
        updateParamsFromSideParamTypes(connection);
        updateKeyStartTimes(connection);
        updateForQr(connection);
        updateDefaultConfParamForControllers(connection);
        updateAccessObjectStartTime(connection);
        updatePhotos(connection);
    }

    /**
     * Holds one MONITEMS row's ID and mask. All rows are read into these objects before any update
     * runs, so the query's result set is closed before rows are rewritten.
     */
    private static class EventSourceFilter {

        public final int id;
        public BitSet flagsBitset;

        public EventSourceFilter(ResultSet resultSet) throws SQLException {
            id = resultSet.getInt("ID");
            // BitSet.valueOf reads bytes little-endian: bit 0 is the lowest bit of the first byte.
            flagsBitset = BitSet.valueOf(resultSet.getBytes("EVSOURCE_FILTER"));
        }

    }

    /**
     * Renumbers each stored mask. For example, old bit 5 becomes bit 4 and old bit 30 becomes bit
     * 31, while new positions 27 and 28 receive no source bit and stay clear.
     */
    public static void updateForMonItemEvSourceMask(SqlConnection connection) throws SQLException {
        List<EventSourceFilter> eventSourceFilterData = new LinkedList<>();
        try(ResultSet resultSet = connection.query("SELECT ID, EVSOURCE_FILTER FROM MONITEMS")) {
            while (resultSet.next()) {
                eventSourceFilterData.add(new EventSourceFilter(resultSet));
            }
        }
        for (EventSourceFilter filter : eventSourceFilterData) {
            //Индекс 3 удаляется. Индексы с 4 по 27 сдвигаются на 1 влево.
            //Индексы начиная с 28 сдвигаются на 1 вправо.
            BitSet result = new BitSet(Math.max(0, filter.flagsBitset.size() - 1));
            // size() is the BitSet's capacity in bits, a multiple of 64, not its highest set bit.
            // An 8-byte column gives i from 0 to 63, and old bit 63 lands at 64. The loop also
            // stops once the result's highest set bit reaches index 1023.
            for (int i =0; i < filter.flagsBitset.size() && result.length() < 1024; i++) {
                if(i < 3) {
                    // Bits 0 to 2 keep their positions; index 3 falls through every branch and is
                    // dropped.
                    result.set(i, filter.flagsBitset.get(i));
                } else if(i != 3) {
                    if (i < 28) {
                        result.set(i - 1, filter.flagsBitset.get(i));
                    } else if (i >= 28) {
                        result.set(i + 1, filter.flagsBitset.get(i));
                    }
                }
            }
            // toByteArray drops trailing zero bytes, so the written array can be shorter than the
            // original, and a fully clear mask is written as an empty array.
            connection.update("UPDATE MONITEMS SET EVSOURCE_FILTER = ? WHERE ID = ?", result.toByteArray(), filter.id);
        }
    }


    /**
     * For each action, adds rows for every department nested at any depth under each listed ID,
     * skipping IDs already listed for that action. Example: action 7 lists 10 and 11, with
     * 10→[11,12] and 11→[13]. The children of 10 minus the listed IDs are [12,13], the children of
     * 11 are [13], and the set yields the inserts (7,12) and (7,13).
     */
    public static void updateForUniReport(SqlConnection sqlConnection) throws SQLException {
        ResultSet resultSet = sqlConnection.query("SELECT ACTION, EMP FROM EVACTIONEMP");
        Map<Integer, List<Integer>> map = new HashMap<>();
        while (resultSet.next()) {
            int actionId = resultSet.getInt("ACTION");
            map.putIfAbsent(actionId, new ArrayList<>());
            map.get(actionId).add(resultSet.getInt("EMP"));
        }

        if (map.isEmpty()) {
            return;
        }
        //get deps
        Map<Integer, List<Integer>> depMap = new HashMap<>();
        // A NULL PARENT_ID reads as 0 through getInt, so top-level departments are grouped under
        // key 0.
        resultSet = sqlConnection.query("SELECT ID, PARENT_ID FROM PERSONAL WHERE TYPE = 'DEP'");
        while (resultSet.next()) {
            //ключ - родитель, вложенные значения - дети
            int parentId = resultSet.getInt("PARENT_ID");
            depMap.putIfAbsent(parentId, new ArrayList<>());
            depMap.get(parentId).add(resultSet.getInt("ID"));
        }

        /*
        Ключ - действие, значение - сотрудники, которые не были добавлены прежде
         */
        Map<Integer, Set<Integer>> resultMap = new HashMap<>();
        for (Map.Entry<Integer, List<Integer>> entry : map.entrySet()) {
            for (Integer i : entry.getValue()) {
                //ищем для элементов МАПЫ список подчинения
                List<Integer> children = new ArrayList<>();
                getNextChild(i, depMap, children);
                resultMap.putIfAbsent(entry.getKey(), new HashSet<>());
                // Only the IDs originally listed for this action are removed; duplicates among
                // collected children are merged by the HashSet.
                children.removeAll(entry.getValue());
                resultMap.get(entry.getKey()).addAll(children);
            }
        }
        // Returning here avoids building an INSERT with no value tuples, which the comma removal
        // below would turn into invalid SQL.
        if(resultMap.values().stream().allMatch(Set::isEmpty)) {
            return;
        }
        // Values are written positionally as literal integers, so the statement relies on
        // EVACTIONEMP's column order being action then employee.
        StringBuilder stringBuilder = new StringBuilder("INSERT INTO EVACTIONEMP VALUES ");
        for (Map.Entry<Integer, Set<Integer>> entry : resultMap.entrySet()) {
            for (Integer i : entry.getValue()) {
                stringBuilder.append("(").append(entry.getKey()).append(",").append(i).append("),");
            }
        }
        //удаляем последнюю запятую и выполняем запрос
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        sqlConnection.update(stringBuilder.toString());
    }

    /**
     * For rows with EXPTIME, START_TIME becomes CODEKEYTIME when it is non-null and strictly
     * before EXPTIME; otherwise it becomes EXPTIME. Seconds are set to zero, so 10:15:42 becomes
     * 10:15:00.
     */
    public static void updateKeyStartTimes(SqlConnection sqlConnection) throws SQLException {
        ResultSet resultSet = sqlConnection.query("SELECT ID, CODEKEYTIME, EXPTIME FROM PERSONAL WHERE EXPTIME IS NOT NULL");
        Map<Integer, Date> createdTimes = new HashMap<>();
        while (resultSet.next()) {
            Date createDate       = resultSet.getTimestamp("CODEKEYTIME");
            Date expDate          = resultSet.getTimestamp("EXPTIME");
            createdTimes.put(resultSet.getInt("ID"), (createDate != null && createDate.before(expDate) ? createDate : expDate));
        }

        // An empty PERSONAL result returns from the whole method, so PERSONAL_KEYS is then not
        // processed either.
        if (createdTimes.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, Date> entry : createdTimes.entrySet()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(entry.getValue());
            cal.set(Calendar.SECOND, 0);
            // The value is written as java.sql.Timestamp, so START_TIME keeps the date and the
            // time of day, with zero seconds.
            sqlConnection.update("UPDATE PERSONAL SET START_TIME = ? WHERE ID = ?",
                    new java.sql.Timestamp(cal.getTime().getTime()), entry.getKey());
        }

        resultSet = sqlConnection.query("SELECT ID, CODEKEYTIME, EXPTIME FROM PERSONAL_KEYS WHERE EXPTIME IS NOT NULL");
        // The map is reused and must be cleared so that PERSONAL IDs are not written into
        // PERSONAL_KEYS.
        createdTimes.clear();
        while (resultSet.next()) {
            Date createDate       = resultSet.getTimestamp("CODEKEYTIME");
            Date expDate          = resultSet.getTimestamp("EXPTIME");
            createdTimes.put(resultSet.getInt("ID"), (createDate != null && createDate.before(expDate) ? createDate : expDate));
        }

        if (createdTimes.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, Date> entry : createdTimes.entrySet()) {
            Date startTime = entry.getValue();
            // setSeconds changes the Date instance held in the map, so the entry.getValue() passed
            // to update below already has zero seconds.
            startTime.setSeconds(0);
            sqlConnection.update("UPDATE PERSONAL_KEYS SET START_TIME = ? WHERE ID = ?", entry.getValue(), entry.getKey());
        }
    }

    /**
     * Depth-first: appends a parent's direct children, then each child's subtree. Recursion stops
     * only at IDs that are not parents, so PARENT_ID links must form a tree.
     */
    private static void getNextChild(int parentId, Map<Integer, List<Integer>> allDeps, List<Integer> children) {
        if (allDeps.containsKey(parentId)) {
            children.addAll(allDeps.get(parentId));
            //ищем дочерние элементы для других ключей, которые являются дочерним у parentId
            for(Integer id : allDeps.get(parentId)) {
                getNextChild(id, allDeps, children);
            }
        }
    }

    /**
     * Entries become JSON strings, not numbers: "1;2" gives ["1","2"], and a null or empty value
     * gives []. After the rewrite, initDocumentsTable runs, and it in turn runs application
     * numbering.
     */
    public static void updateParamsFromSideParamTypes(SqlConnection sqlConnection) throws SQLException, JSONException {
        ResultSet resultSet = sqlConnection.query("SELECT ID, PARAMS FROM SIDEPARAMTYPES");
        Map<Integer, String> data = new HashMap<>();

        while (resultSet.next()) {
            data.put(resultSet.getInt("ID"), resultSet.getString("PARAMS"));
        }
        //из строки вида 1;2 создаём json массив. Строку json складываем в данный столбец.
        for (Map.Entry<Integer, String> entry : data.entrySet()) {
            JSONArray array;
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                // split drops trailing empty strings, so "1;2;" gives two entries, while "1;;2"
                // keeps an empty middle entry.
                array = new JSONArray(entry.getValue().split(";"));
            } else {
                array = new JSONArray();
            }
            sqlConnection.update("UPDATE SIDEPARAMTYPES SET PARAMS = ? WHERE ID = ?", array.toString(), entry.getKey());
        }

        initDocumentsTable(sqlConnection);
    }

    /**
     * Collects distinct custom document names from two guest tables and inserts each into
     * DOCUMENTS. SQL errors are logged, and finally makes sure application numbering runs even
     * after a failed query.
     */
    public static void initDocumentsTable(SqlConnection sqlConnection) {
        Set<String> newCustomDocuments = new HashSet<>();
        //типы документов, которые переносятся в пользовательские документы
        final Set<String> toCustomSet = new HashSet<>(Arrays.asList("PASSPORT_ZAGR_RF", "PASSPORT_ZAGR_BIO"));
        /*
         * DOCTYPE - OTHER: в DOCUMENTS вставляется DOCNAME.
         * Иначе, если тип из toCustomSet, вставляется его название из словаря.
         */
        try {
            ResultSet resultSet = sqlConnection.query("SELECT DOCTYPE, DOCNAME FROM GSTAPPL_PEOPLE");
            while (resultSet.next()) {
                try {
                    // A NULL DOCTYPE makes equals throw a NullPointerException, which the per-row
                    // catch absorbs, so only that row is skipped.
                    if (resultSet.getString("DOCTYPE").equals("OTHER")) {
                        if(resultSet.getString("DOCNAME") != null &&
                                !resultSet.getString("DOCNAME").isEmpty()) {
                            newCustomDocuments.add(resultSet.getString("DOCNAME"));
                        }
                    } else if(toCustomSet.contains(resultSet.getString("DOCTYPE"))){
                        // The stored name is the localized string for the key "DocType." plus the
                        // type, for example "DocType.PASSPORT_ZAGR_RF".
                        newCustomDocuments.add(Common.getStr("DocType." + resultSet.getString("DOCTYPE")));
                    }
                } catch (NullPointerException ignore) {
                }
            }

            resultSet = sqlConnection.query("SELECT DOCTYPE, DOCNAME FROM GUESTBINDINGS");
            while (resultSet.next()) {
                try {
                    if (resultSet.getString("DOCTYPE").equals("OTHER")) {
                        if(resultSet.getString("DOCNAME") != null &&
                                !resultSet.getString("DOCNAME").isEmpty()) {
                            newCustomDocuments.add(resultSet.getString("DOCNAME"));
                        }
                    } else if(toCustomSet.contains(resultSet.getString("DOCTYPE"))) {
                        newCustomDocuments.add(Common.getStr("DocType." + resultSet.getString("DOCTYPE")));
                    }
                } catch (NullPointerException ignore) {
                }
            }

            // The HashSet merges names found in both tables, so each name is inserted once, in no
            // defined order.
            for (String docName : newCustomDocuments) {
                sqlConnection.update("INSERT INTO DOCUMENTS (NAME, IS_DEFAULT, IS_VISIBLE_IN_COMBOBOXES) VALUES (?, ?, ?)",
                        docName, false, true);
            }
        } catch (SQLException exception) {
            Common.logException(exception);
        }  finally {
            assignApplicationNumberAndStatus(sqlConnection);
        }

    }

    /**
     * For each application that has at least one of the three listed actions, assigns a fresh
     * 8-digit NUMBER and a STATUS derived from the latest of those actions. Applications without
     * such an action are left untouched.
     */
    public static void assignApplicationNumberAndStatus(SqlConnection sqlConnection) {
        List<String> applicationIDs = new LinkedList<>();
        try(ResultSet resultSet = sqlConnection.query("SELECT ID FROM GSTAPPL")) {
            while (resultSet.next()) {
                applicationIDs.add(resultSet.getString("ID"));
            }
        } catch (SQLException e) {
            Common.logException(e);
        }

        for (String applicationID : applicationIDs) {
            List<String> actionLogs = new LinkedList<>();
            // ORDER BY TIME DESC with LIMIT 1 keeps only the most recent matching action, so
            // actionLogs holds at most one entry.
            try(ResultSet resultSet = sqlConnection.query("SELECT ACTION FROM GSTAPPL_ACTION_LOG WHERE APPL_ID =" + applicationID +
                    " AND (ACTION = 'ROLE_AGREED' OR ACTION = 'ASSIGN_ROUTE' OR ACTION = 'NEXT_STAGE')" +
                    " ORDER BY TIME DESC LIMIT 1")) {
                while (resultSet.next()) {
                    actionLogs.add(resultSet.getString("ACTION"));
                }
            } catch (SQLException e) {
                Common.logException(e);
            }

            for (String lastAction : actionLogs) {
                boolean isUniqueNumber = false;
                String number = null;

                // Assign new application number
                while (!isUniqueNumber) {
                    // Takes the last 8 digits of the clock: a millisecond value ending in 98765432
                    // gives "98765432". The loop retries until no GSTAPPL row carries that number,
                    // and retries within the same millisecond repeat the same candidate.
                    number = String.valueOf(System.currentTimeMillis());
                    number = number.substring(number.length() - 8);

                    try(ResultSet resultSetNumber = sqlConnection.query("SELECT NUMBER FROM GSTAPPL WHERE NUMBER='" + number + "'")) {
                        if (!resultSetNumber.next()) {
                            isUniqueNumber = true;
                            break;
                        }
                    } catch (SQLException ex) {
                        Common.logException(ex);
                        Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                        // This return leaves the whole method, so the remaining applications are
                        // not numbered.
                        return;
                    }
                }

                String status = null;
                // ROLE_AGREED maps to APPROVED, and the other two queried actions map to
                // UNDER_APPROVAL. Null status is written as an empty string.
                if (lastAction.equals("ROLE_AGREED")) {
                    status = "APPROVED";
                } else if (lastAction.equals("NEXT_STAGE") || lastAction.equals("ASSIGN_ROUTE")) {
                    status = "UNDER_APPROVAL";
                }

                try {
                    String query = "UPDATE GSTAPPL SET STATUS='" + (status != null ? status : "") +
                            "', NUMBER='" + number + "' WHERE ID=" + applicationID;
                    sqlConnection.update(query);
                } catch (SQLException e) {
                    Common.logException(e);
                    Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
                }
            }
        }
    }

    /**
     * Adds QR_CODE to the employee type, inserts a top-level department named by the localized
     * title (used as both NAME and DESCRIPTION), and stores that department's ID in PARAMI. The
     * type must exist before the insert uses it, and the row must exist before the subquery looks
     * it up.
     */
    public static void updateForQr(SqlConnection sqlConnection) throws SQLException {
        final String depName = Common.getStr("PersonalTab.Title.QrRoot");
        SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
        String addNewEmpTypeQuery;
        if (dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            addNewEmpTypeQuery = "ALTER TYPE employee_type ADD VALUE 'QR_CODE'";
        } else {
            // This branch redefines the whole enum column, so the list must repeat every existing
            // value alongside QR_CODE.
            addNewEmpTypeQuery = "ALTER TABLE PERSONAL MODIFY COLUMN EMP_TYPE enum( 'EMP', 'GUEST', 'AUTO_PERSONAL', 'AUTO_OFFICIAL', 'QR_CODE') NOT NULL AFTER TYPE";
        }
        String createGuestQrDepQuery = "INSERT INTO PERSONAL (PARENT_ID, TYPE, EMP_TYPE, NAME, DESCRIPTION, CREATEDTIME, STATUS) VALUES (0, 'DEP', 'QR_CODE', ?, ?, NOW(), 'AVAILABLE')";
        // The subquery finds the department by NAME, so it relies on no other PERSONAL row having
        // the same name.
        String addGlobalParameterQrParentId = "INSERT INTO PARAMI VALUES ('QR_CODE_PERSONAL_ID', (SELECT ID FROM PERSONAL WHERE PERSONAL.NAME=?))";
        sqlConnection.update(addNewEmpTypeQuery);
        sqlConnection.update(createGuestQrDepQuery, depName, depName);
        sqlConnection.update(addGlobalParameterQrParentId, depName);
    }

    /**
     * Sets parameters 9 and 10 to 2000 and 3000 on matching configurations, then writes every
     * parameter back as a big-endian 16-bit value. 2000 is 0x07D0, giving bytes 0x07 and 0xD0 at
     * offsets 18 and 19; 3000 is 0x0BB8, at offsets 20 and 21.
     */
    public static void updateDefaultConfParamForControllers(SqlConnection sqlConnection) throws SQLException {
        String query = "SELECT ID, NAME, CONFDATA, IOCOUNT, IOREC, GATESM FROM DEVICECONFS WHERE NAME LIKE '$E%$uconf.%' ORDER BY ID";
        List<DeviceConf> confs = new ArrayList<>();
        ResultSet result = sqlConnection.query(query);
        while (result.next()) {

            DeviceConf newConf = new DeviceConf(result);
            confs.add(newConf);
        }

        confs.forEach(conf -> conf.setParam(9, 2000));
        confs.forEach(conf -> conf.setParam(10, 3000));

        for(DeviceConf conf : confs) {
            String update = "UPDATE DEVICECONFS SET CONFDATA=? WHERE ID=?";
            // Sized for at most 64 two-byte parameters; the bytes after the last parameter stay
            // zero.
            byte[] paramValuesData = new byte[128];
            for (int i = 0; i < conf.getParams().length; i++) {
                paramValuesData[i * 2] = (byte) ((conf.getParam(i) >> 8) & 0xFF);
                paramValuesData[i * 2 + 1] = (byte) (conf.getParam(i) & 0xFF);
            }
            sqlConnection.update(update, paramValuesData, conf.getId());
        }
    }

    /**
     * Copies each PERSONAL row's CREATEDTIME into ACCESS_OBJECT_START_TIME, one update per row. A
     * NULL CREATEDTIME is read as null by getTimestamp.
     */
    public static void updateAccessObjectStartTime(SqlConnection sqlConnection) throws SQLException {
        ResultSet resultSet = sqlConnection.query("SELECT ID, CREATEDTIME FROM PERSONAL");
        Map<Integer, Date> createdTimes = new HashMap<>();
        while (resultSet.next()) {
            createdTimes.put(resultSet.getInt("ID"), resultSet.getTimestamp("CREATEDTIME"));
        }

        if (createdTimes.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, Date> entry : createdTimes.entrySet()) {
            sqlConnection.update("UPDATE PERSONAL SET ACCESS_OBJECT_START_TIME = ? WHERE ID = ?", entry.getValue(), entry.getKey());
        }
    }

    /**
     * Moves image bytes out of PERSONALIMG into a new IMGDATA table, one row per image, and links
     * them back through IMGDATA_ID. PERSONALIMG_ID is kept on IMGDATA until the link is written,
     * because the mapping below is read from it before it is dropped.
     */
    public static void updatePhotos(SqlConnection connection)
            throws SQLException {
        if (SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            // Dropping IMGDATA first means the copy always starts from an empty table.
            connection.update("DROP TABLE IF EXISTS IMGDATA;");
            connection.update("CREATE TABLE IMGDATA (" +
                    "ID SERIAL," +
                    "DATA bytea," +
                    "PERSONALIMG_ID INT," +
                    "PRIMARY KEY (ID));");

            connection.update("ALTER TABLE PERSONALIMG ADD COLUMN IMGDATA_ID INT;");
            connection.update("CREATE INDEX PERSONALIMG_IMGDATA_ID_IDX ON PERSONALIMG(IMGDATA_ID)");

            connection.update("INSERT INTO IMGDATA (DATA, PERSONALIMG_ID) SELECT DATA, ID FROM PERSONALIMG;");
        } else {
            connection.update("DROP TABLE IF EXISTS IMGDATA;");
            connection.update("CREATE TABLE IMGDATA (" +
                    "ID int AUTO_INCREMENT," +
                    "DATA LONGBLOB," +
                    "PRIMARY KEY (ID)," +
                    "PERSONALIMG_ID int" +
                    ") ENGINE=MyISAM;");

            connection.update("ALTER TABLE PERSONALIMG ADD COLUMN (IMGDATA_ID INT, INDEX(IMGDATA_ID));");

            ResultSet rs = connection.query("SELECT COUNT(*) FROM PERSONALIMG");
            if (rs.next()) {
                int rowCount = rs.getInt(1);
                int offset = 0;
                final int STEP = 500;
                // Copies in batches of 500 in ID order. For 1201 rows, offsets 0, 500 and 1000
                // give three inserts, and rowCount goes 1201, 701, 201, -299.
                while(rowCount > 0) {
                    connection.update("INSERT INTO IMGDATA (DATA, PERSONALIMG_ID) SELECT DATA, ID FROM PERSONALIMG ORDER BY ID LIMIT ?, ?;", offset, STEP);
                    rowCount -= STEP;
                    offset += STEP;
                }
            }

        }

        String query = "SELECT PERSONALIMG_ID, ID FROM IMGDATA;";
        // Maps each PERSONALIMG ID to its new IMGDATA ID; each image is copied once, so keys do
        // not repeat.
        Map<Integer, Integer> personalImgIdToImgDataId = new HashMap<>();
        ResultSet resultSet = connection.query(query);

        while (resultSet.next()) {
            personalImgIdToImgDataId.put(resultSet.getInt(1), resultSet.getInt(2));
        }

        for (Map.Entry<Integer, Integer> entry : personalImgIdToImgDataId.entrySet()) {
            connection.update("UPDATE PERSONALIMG SET IMGDATA_ID=? WHERE ID=?", entry.getValue(), entry.getKey());
        }

        // Runs only after every IMGDATA_ID is set, since the image bytes then exist only in
        // IMGDATA.
        connection.update("ALTER TABLE PERSONALIMG DROP COLUMN DATA;");
        connection.update("ALTER TABLE IMGDATA DROP COLUMN PERSONALIMG_ID;");
    }
}
