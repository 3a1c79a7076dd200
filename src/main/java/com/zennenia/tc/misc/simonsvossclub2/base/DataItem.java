/*
 * Holds one card: its PERSONAL columns plus five side-parameter values, filled from a result row
 * during DataHolder.updateFromDb and written back by commit. Several fields live in columns with
 * other names: surname in POS, pin in TABID and comment in DESCRIPTION. toString supplies the text
 * the card list shows, and it is cached until the name or surname changes.
 */
package com.zennenia.tc.misc.simonsvossclub2.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataItem {

    // id
    private int id;
    public int getId() {
        return id;
    }

    // main
    private String name;
    private String surname;
    private String occupation;
    private String recommendation;
    private AccessLevel accessLevel;
    /**
     * Starts as a fresh object so that updateByRow can fill it in place through setBySqlField.
     */
    private AccessLevelPenalty accessLevelPenalty = new AccessLevelPenalty();
    private String phone;
    private String pin;
    private String comment;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
        // Drops the cached display text, since toString builds it from name and surname; the other
        // setters leave the cache alone because their fields are not part of it.
        this.asString = null;
    }
    public String getSurname() {
        return surname;
    }
    public void setSurname(String surname) {
        this.surname = surname;
        this.asString = null;
    }
    public String getOccupation() {
        return occupation;
    }
    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }
    public String getRecommendation() {
        return recommendation;
    }
    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }
    public AccessLevel getAccessLevel() {
        return accessLevel;
    }
    public void setAccessLevel(AccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }
    public AccessLevelPenalty getAccessLevelPenalty() {
        return accessLevelPenalty;
    }
    public void setAccessLevelPenalty(AccessLevelPenalty accessLevelPenalty) {
        this.accessLevelPenalty = accessLevelPenalty;
    }
    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getPin() {
        return pin;
    }
    public void setPin(String pin) {
        this.pin = pin;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    private byte[] key;
    public byte[] getKey() {
        return key;
    }
    public void setKey(byte[] key) {
        this.key = key;
    }
    static public String keyToStr(byte[] key) {
        // Null or any array that is not exactly eight bytes long prints as the fixed eight-zero
        // text.
        if ((key == null) || (key.length != 8))
            return "00000000";
        // Only the first four bytes are shown, two hex digits each; for example bytes 1A 2B 3C 4D
        // followed by any four bytes give "1A2B3C4D".
        return String.format("%02X%02X%02X%02X", key[0]&0xFF, key[1]&0xFF, key[2]&0xFF, key[3]&0xFF);
    }
    static public byte[] strToKey(String keyStr) {
        // Pads the text with eight '0' characters before handing it to Common.strToKey, so a short
        // entry such as the four-byte form from keyToStr is extended.
        return Common.strToKey(keyStr + "00000000");
    }
    public String getKeyStr() {
        return keyToStr(key);
    }
    public void setKeyStr(String keyStr) {
        setKey(strToKey(keyStr));
    }

    // constructors
    public DataItem() {
        super();
    }
    public DataItem(ResultSet row) throws SQLException {
        super();
        updateByRow(row);
    }

    private void updateByRow(ResultSet row) throws SQLException {
        id = row.getInt("ID");
        name = Common.bytesToStr(row.getBytes("NAME"));
        surname = Common.bytesToStr(row.getBytes("POS"));
        occupation = Common.bytesToStr(row.getBytes("SIDEPARAM2"));
        recommendation = Common.bytesToStr(row.getBytes("SIDEPARAM0"));
        phone = Common.bytesToStr(row.getBytes("SIDEPARAM3"));
        pin = Common.bytesToStr(row.getBytes("TABID"));
        comment = Common.bytesToStr(row.getBytes("DESCRIPTION"));
        try {
            // A stored value that names no AccessLevel constant makes valueOf throw; the exception
            // is only logged, and the default level is used instead.
            accessLevel = AccessLevel.valueOf(Common.bytesToStr(row.getBytes("SIDEPARAM1"))); 
        } catch(Exception e) {
            Common.logException(e);
            accessLevel = AccessLevel.getDefault();
        }
        accessLevelPenalty.setBySqlField(Common.bytesToStr(row.getBytes("SIDEPARAM4")));
        key = row.getBytes("CODEKEY");
        // A missing CODEKEY becomes a zeroed eight-byte array, so a freshly loaded item never
        // holds a null key and keyToStr sees the length it expects.
        if (key == null)
            key = new byte[8];
    }

    // toString
    private String asString = null;
    @Override
    public String toString() {
        if (asString == null) {
            StringBuffer sb = new StringBuffer();
            sb.append(surname);
            // The separating space is added only when both parts are present; for example surname
            // "Smith" with name "Ann" gives "Smith Ann", while an empty surname gives just "Ann".
            if ((sb.length() > 0) && (!name.isEmpty()))
                sb.append(" ");
            if (!name.isEmpty())
                sb.append(name);
            asString = sb.toString();
        }
        return asString;
    }

    // other methods
    public void commit() {
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            // Rewrites the main columns of this id with bound values; commit also needs
            // accessLevel to be set, because its name is written below as side parameter 1.
            sqlConnection.update(String.format("UPDATE PERSONAL SET NAME=?,POS=?,TABID=?,DESCRIPTION=?,CODEKEY=? WHERE ID=%d", id), 
                  name,surname,pin, comment, key);
            List<String> sideParamValues = new ArrayList(5);
            sideParamValues.add(recommendation);
            sideParamValues.add(accessLevel.name());
            sideParamValues.add(occupation);
            sideParamValues.add(phone);
            sideParamValues.add(accessLevelPenalty.getAsSqlField());
            Set<Integer> paramNums = new HashSet();
            // Collects which side-parameter indexes already have a row for this card, so the loop
            // updates those rows and inserts only the missing ones.
            try (ResultSet resultSet = sqlConnection.query("SELECT PARAM_IDX FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID="+id)) {
                while (resultSet.next()) {
                    paramNums.add(resultSet.getInt("PARAM_IDX"));
                }
            }
            String query;
            // The list position is the parameter index: 0 recommendation, 1 access level, 2
            // occupation, 3 phone, 4 penalty, the same indexes updateByRow reads back from
            // SIDEPARAM0 to SIDEPARAM4.
            for (int paramNum=0; paramNum<5; paramNum++) {
                if (paramNums.contains(paramNum))
                    query = "UPDATE SIDEPARAMVALUES SET VALUE=? WHERE TABLE_ID=0 AND OBJ_ID="+id+" AND PARAM_IDX="+paramNum;
                else
                    query = "INSERT INTO SIDEPARAMVALUES (TABLE_ID,OBJ_ID,PARAM_IDX,VALUE) VALUES(0,"+id+","+paramNum+",?)";
                sqlConnection.update(query, sideParamValues.get(paramNum));
            }            
        } catch(Exception e) {
            // Errors are reported to the user and not rethrown, so commit returns normally whether
            // or not the row was saved.
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
    }

    public void delete() {
        // Marks the row FIRED with a timestamp instead of removing it; loading and the uniqueness
        // checks filter on STATUS 'AVAILABLE', so the card disappears after the next reload.
        String sQuery = String.format("UPDATE PERSONAL SET STATUS='FIRED',FIREDTIME='%s' WHERE ID=%d", Common.formatDatetime(new Date()), id);
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            sqlConnection.update(sQuery);
        } catch(Exception e) {
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb") + ": " + e);
        } finally {
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
        // The id is reset whether or not the update succeeded, so later calls on this object no
        // longer target the old row.
        id = -1;
    }
}
