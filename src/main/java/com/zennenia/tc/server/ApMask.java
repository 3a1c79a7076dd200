/*
 * Holds a set of access-point or device ids as bits in a BitSet, capped at AP_MAX_COUNT, and
 * converts it to and from other forms. These forms are Java collections, a fixed 8192-byte message
 * block, comma lists, range strings such as "1-3,7", and database rows with one id per row. The
 * constructors, the parsers and setAllAvailable and loadFromDb fill the bits. The set algebra,
 * toSet, toIntArray, write and the saveToDb variants read them back. The loading and parsing
 * methods clear the mask first; setByCommaSeparatedList and the constructors only add bits.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.HwDataItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

public class ApMask implements Cloneable {

    /**
     * Exclusive upper bound on ids accepted by the constructors and setByCommaSeparatedList, and
     * the range filled by setAll; 65536 bits fit exactly in the 8192 bytes that write sends.
     */
    public static final int AP_MAX_COUNT = 65536;
    private BitSet bitSet = new BitSet();

    public ApMask() {
    }

    /**
     * Ids outside 0..65535 are skipped silently rather than rejected.
     */
    public ApMask(Collection<HwDataItem> data) {
        for (HwDataItem datum : data) {
            if (datum.getId() >= 0 && datum.getId() < AP_MAX_COUNT) {
                set(datum.getId());
            }
        }
    }

    public ApMask(Set<Integer> iDevSet) {
        for (Integer iDev : iDevSet) {
            if (iDev >= 0 && iDev < AP_MAX_COUNT) {
                set(iDev);
            }
        }
    }

    public Collection<Object> toHwDataSet() {
        // Looks up each set id in the hardware data holder; because the result is a Set, lookups
        // that return the same object collapse into one entry.
        return toSet().stream().map(e -> Database.getHwDataHolder().getById(e)).collect(Collectors.toSet());
    }

    public Set<Integer> toSet() {
        return bitSet.stream().boxed().collect(Collectors.toSet());
    }

    @Override
    public ApMask clone() {
        ApMask r = null;
        try {
            r = (ApMask) super.clone();
            // The BitSet is cloned too, so the copy and the original can be changed independently;
            // a shallow copy would share one BitSet.
            r.bitSet = (BitSet) r.bitSet.clone();
        } catch (CloneNotSupportedException xE) {
            // On failure the exception is logged and r stays null, so callers receive null.
            xE.printStackTrace();
            Common.logException(xE);
        }
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApMask apMask = (ApMask) o;
        // Equality depends only on which bits are set, and hashCode below uses the same BitSet, so
        // the two stay consistent.
        return bitSet.equals(apMask.bitSet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bitSet);
    }

    public boolean get(int iAp) {
        return bitSet.get(iAp);
    }

    public void clear(int iAp) {
        bitSet.clear(iAp);
    }

    public void clear() {
        bitSet.clear();
    }

    public void set(int iAp, boolean bValue) {
        bitSet.set(iAp, bValue);
    }

    public void set(int iAp) {
        bitSet.set(iAp);
    }

    public void setAll() {
        bitSet.set(0, AP_MAX_COUNT);
    }

    public int getCount() {
        return bitSet.cardinality();
    }

    public int[] toIntArray() {
        return bitSet.stream().toArray();
    }

    public void write(Message xMessage) throws Message.EndOfBufferException {
        // Fixed 8192-byte block (65536 bits), zero-padded past the highest set bit;
        // BitSet.toByteArray puts id n in byte n/8, bit n%8, so id 10 lands in byte 1, bit 2.
        byte[] messageByteMask = new byte[8192];
        byte[] apByteMask = bitSet.toByteArray();
        System.arraycopy(apByteMask, 0, messageByteMask, 0, apByteMask.length);
        xMessage.putBin(messageByteMask, messageByteMask.length);
    }

    // comma separated device ids, e.g. 321,330,...
    public void setByCommaSeparatedList(String s) {
        StringTokenizer xStringTokenizer = new StringTokenizer(s, ",");
        while (xStringTokenizer.hasMoreTokens()) {
            // x stays 0 when a token fails to parse, and the check below skips 0, so bad tokens
            // and id 0 are both ignored.
            int x = 0;
            try {
                x = Integer.parseInt(xStringTokenizer.nextToken());
            } catch (Exception xE) {
                Common.logException(xE);
            }
            if (x > 0 && x < AP_MAX_COUNT) {
                set(x);
            }
        }
    }

    /**
     * Mutates this mask in place and returns it, so calls can be chained.
     */
    public ApMask orWith(ApMask x) {
        bitSet.or(x.bitSet);
        return this;
    }

    // No automatic clear()
    public ApMask andWith(ApMask x) {
        bitSet.and(x.bitSet);
        return this;
    }

    // represent as string
    public String getString() {
        return Common.getApList(this, false);
    }

    // parse string and set
    public void parseString(String sLine) {
        clear();
        // Separators may have spaces around them: "1 - 3, 7" yields fields "1 - 3" and "7", which
        // set ids 1, 2, 3 and 7.
        String[] aLine = sLine.split(" *, *");
        for (String sField : aLine) {
            // An empty mask is stored as an empty string: nothing to set.
            if (sField.isEmpty()) continue;
            // A field with more than one dash gives three or more parts and is ignored; a field
            // that fails to parse is logged and skipped, and the rest of the line is still
            // applied.
            String[] aField = sField.split(" *\\- *");
            try {
                if (aField.length == 1) {
                    int x = Integer.parseInt(aField[0]);
                    set(x);
                } else if (aField.length == 2) {
                    int x1 = Integer.parseInt(aField[0]);
                    int x2 = Integer.parseInt(aField[1]);
                    for (int x = x1; x <= x2; x++) {
                        set(x);
                    }
                }
            } catch (Exception xE) {
                Common.logException(xE);
            }
        }
    }

    public void orToSet(Set<Integer> targetSet) {
        // Union into the caller's set; the caller's set is modified, not this mask.
        targetSet.addAll(toSet());
    }

    public void andToSet(Set<Integer> targetSet) {
        // Intersection: removes from the caller's set every id not present in this mask.
        targetSet.retainAll(toSet());
    }

    // set all existing DEVICES, DISABLED ones only if includeDisabled
    public void setAllAvailable(boolean includeDisabled) throws SQLException {
        // The mask is cleared first, so it holds exactly the rows read; exceptions are logged and
        // not rethrown, so a failed query leaves only the ids read before the failure.
        clear();
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String query = "SELECT ID FROM DEVICES WHERE TYPE='DEVICE'";
            if (!includeDisabled) {
                query += " AND DISABLED=0";
            }
            ResultSet xSqlRes = xSqlConnection.query(query);
            while (xSqlRes.next()) {
                int id = xSqlRes.getInt("ID");
                set(id);
            }
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    // load
    public void loadFromDb(String table, String keyFieldName, String keyFieldValue, String apFieldName, boolean onlyDevices) throws SQLException {
        clear();
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // keyFieldValue is pasted in as given, so it must already be a valid SQL literal:
            // table "T", key "EMP", value "5" and field "AP" give "SELECT AP FROM T WHERE EMP=5".
            String sQuery = String.format("SELECT %s FROM %s WHERE %s=%s", apFieldName, table, keyFieldName, keyFieldValue);
            if (onlyDevices) {
                sQuery = sQuery + " AND " + apFieldName + " IN (SELECT ID FROM DEVICES WHERE TYPE='DEVICE')";
            }
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            while (xSqlRes.next()) {
                int id = xSqlRes.getInt(apFieldName);
                set(id);
            }
        } catch (Exception ex) {
            Common.logException(ex);
            ex.printStackTrace();
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }

    // save
    public void saveToDb(String table, String keyFieldName, int keyFieldValue, String apFieldName) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            // Non-SQL exceptions are wrapped in SQLException, so callers see a single exception
            // type; the pooled connection is released on every path.
            saveToDb(connection, table, keyFieldName, keyFieldValue, apFieldName);
        } catch (Exception ex) {
            Common.logException(ex);
            throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
        } finally {
            SqlPool.release(connection);
        }
    }

    // save
    public void saveToDb(SqlConnection connection, String table, String keyFieldName, int keyFieldValue, String apFieldName) throws SQLException {
        // Replaces all rows for the key: the old rows are deleted, and an empty mask leaves none.
        connection.update("DELETE FROM " + table + " WHERE " + keyFieldName + "=" + keyFieldValue);
        if (getCount() > 0) {
            String query = String.format("INSERT INTO %s (%s, %s) VALUES ", table, keyFieldName, apFieldName) +
                    bitSet.stream().mapToObj(i -> String.format("(%s, %d)", keyFieldValue, i)).collect(Collectors.joining(","));
            connection.update(query);
        }
    }

    // save
    public void saveToDb(String table, String keyFieldName, List<Integer> keyFieldValues, String apFieldName) throws SQLException {
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            xSqlConnection.update(String.format("DELETE FROM %s WHERE %s IN (%s)", table, keyFieldName, keyFieldValues.stream().map(String::valueOf).collect(Collectors.joining(","))));
            if (getCount() > 0) {
                String query = String.format("INSERT INTO %s (%s, %s) VALUES ", table, keyFieldName, apFieldName);
                StringBuilder stringBuilder = new StringBuilder();
                for (int empId : keyFieldValues) {
                    // Each key gets one tuple per set bit, then a comma; for keys [1,2] and bits
                    // {4} this gives "(1, 4),(2, 4)," before the trailing comma is removed.
                    stringBuilder.append(bitSet.stream().mapToObj(i -> String.format("(%d, %d)", empId, i)).collect(Collectors.joining(",")));
                    stringBuilder.append(",");
                }
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                xSqlConnection.update(query + stringBuilder);
            }
        } catch (Exception ex) {
            Common.logException(ex);
            throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
        } finally {
            SqlPool.release(xSqlConnection);
        }
    }
}
