/*
 * Builds the text body of the QR-code email for one card id. generateEmailProperty reads the
 * active guest binding, the host's name from PERSONAL and, when the binding belongs to an
 * application, that application's details from GSTAPPL into a map prefilled with empty strings.
 * generateEmailText then reformats the two times and fills one of two localized templates, chosen
 * by whether the application id is non-zero.
 */
package com.zennenia.tc.guestmngtab.qrcode;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EmailTextGenerator {

    /**
     * Times read as year-month-day with seconds are rewritten as day.month.year hours:minutes, so
     * the seconds are dropped.
     */
    private static final SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat targetFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static String generateEmailText(int id) throws SQLException {
        Map<String, String> propertyMap = generateEmailProperty(id);
        String visitorName = propertyMap.get("visitorName");
        String applId = propertyMap.get("applId");
        String startTime = propertyMap.get("startTime");
        String endTime = propertyMap.get("endTime");
        // The strings are replaced only after both parse; if either fails, the exception is logged
        // and both keep their raw database text.
        try {
            Date startDate = sourceFormat.parse(startTime);
            Date endDate = sourceFormat.parse(endTime);
            startTime = targetFormat.format(startDate);
            endTime = targetFormat.format(endDate);
        }
        catch (Exception e){
            Common.logException(e);
        }
        String visitPurpose = propertyMap.get("visitPurpose");
        String visitPlace = propertyMap.get("visitPlace");
        String applNumber = propertyMap.get("applNumber");
        String comeToId = propertyMap.get("comeToId");
        String comment = propertyMap.get("comment");
        // A host id that is missing or 0 gives a fixed localized text; otherwise the name found in
        // PERSONAL is used, or an empty string when that lookup found no row.
        String comeToName = (comeToId == null || comeToId.equals("0")) ?
                Common.getStr("EMailSender.QrCode.TextWithoutParameter") :
                propertyMap.get("comeToName");
        String lprNumber = propertyMap.get("lprNumber");
        String lprNumberWithBreakAndLabel;
        // Plates appear only when present, wrapped in their own labelled template; otherwise
        // nothing is inserted.
        if (lprNumber == null || lprNumber.isEmpty()){
            lprNumberWithBreakAndLabel = "";
        }
        else {
            lprNumberWithBreakAndLabel = String.format(Common.getStr("EMailSender.QrCode.LprNumber"), lprNumber);
        }

        // A non-zero application id selects the template with request number, purpose, place and
        // comment; otherwise the shorter one with the host name is used.
        if (applId != null && !applId.equals("0")){
            return String.format(Common.getStr("EMailSender.QrCode.TextWithRequest"),
                    visitorName, applNumber, startTime, endTime, visitPurpose, visitPlace, comment, lprNumberWithBreakAndLabel);
        }
        else {
            return String.format(Common.getStr("EMailSender.QrCode.TextWithoutRequest"),
                    visitorName, startTime, endTime, comeToName, lprNumberWithBreakAndLabel);
        }
    }

    /**
     * Reads the GUESTBINDINGS row for the card whose DATEFIN IS NULL. When APPL_ID is null or 0 it
     * returns early, leaving the application fields empty, and the finally block still releases
     * the connection on that path.
     */
    private static Map<String, String> generateEmailProperty(int id) throws SQLException {
        SqlConnection sqlConnection = SqlPool.alloc();
        String mainInfoQuery = "" +
                "SELECT NAME, APPL_ID, DATECRE, DATEEXP, COMETO, LPRNUMBER " +
                "FROM GUESTBINDINGS " +
                "WHERE CARD_ID=? AND DATEFIN IS NULL";
        String nextInfoQuery = "" +
                "SELECT VISIT_PURPOSE, VISIT_PLACE_NAME, NUMBER, COMETO_ID, COMMENT FROM GSTAPPL WHERE ID=?";
        String comeToQuery = "SELECT NAME FROM PERSONAL WHERE ID=?";
        ResultSet resultSet;
        Map<String, String> parametres = createMailPropertyMap();

        try {
            resultSet = sqlConnection.query(mainInfoQuery, id);
            resultSet.next();

            parametres.put("visitorName", resultSet.getString("NAME"));
            parametres.put("applId", resultSet.getString("APPL_ID"));
            parametres.put("startTime", resultSet.getString("DATECRE"));
            parametres.put("endTime", resultSet.getString("DATEEXP"));
            parametres.put("comeToId", resultSet.getString("COMETO"));
            parametres.put("lprNumber", resultSet.getString("LPRNUMBER"));

            // A null COMETO becomes 0, so the PERSONAL lookup still runs with that id.
            int comeToId = parametres.get("comeToId") != null ? Integer.parseInt(parametres.get("comeToId")) : 0;

            resultSet = sqlConnection.query(comeToQuery, comeToId);
            if (resultSet.next()){
                parametres.put("comeToName", resultSet.getString("NAME"));
            }

            if (parametres.get("applId") == null || parametres.get("applId").equals("0")){
                return parametres;
            }

            resultSet = sqlConnection.query(nextInfoQuery, Integer.parseInt(parametres.get("applId")));
            if (resultSet.next()){
                parametres.put("visitPurpose", resultSet.getString("VISIT_PURPOSE"));
                parametres.put("visitPlace", resultSet.getString("VISIT_PLACE_NAME"));
                parametres.put("applNumber", resultSet.getString("NUMBER"));
                parametres.put("comment", resultSet.getString("COMMENT"));
            }

        } finally {
            SqlPool.release(sqlConnection);
        }

        return parametres;
    }

    /**
     * Each key starts as an empty string, so a field that no query fills prints as nothing rather
     * than as null in String.format.
     */
    private static Map<String, String> createMailPropertyMap(){
        Map<String, String> map = new HashMap<>();

        map.put("visitorName", "");
        map.put("applId", "");
        map.put("startTime", "");
        map.put("endTime", "");
        map.put("visitPurpose", "");
        map.put("visitPlace", "");
        map.put("applNumber", "");
        map.put("comeToId", "");
        map.put("comeToName", "");
        map.put("lprNumber", "");

        return map;
    }
}
