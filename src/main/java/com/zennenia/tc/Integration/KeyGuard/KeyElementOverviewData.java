/*
 * Overview record for a row of KR_KEYS that is either a single key or a key list, decided by its
 * TYPE column. For a key list, the name read by the superclass is dropped and the text index is
 * kept, so callers must call loadKeyListNameFromDb to fill in the name from KR_KG_TEXTS. equals
 * and hashCode extend the superclass versions with both fields of this class.
 */
package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class KeyElementOverviewData extends NamedOverviewData {

    private boolean isKeyList;
    private int keyListTextIndex;

    public KeyElementOverviewData(ResultSet resultSet) throws SQLException {
        super(resultSet);
        // Only the exact value KG_KEY_LIST marks a key list; a NULL TYPE would throw here.
        isKeyList = resultSet.getString("TYPE").equals("KG_KEY_LIST");
        if (isKeyList) {
            setName(null);
            // For a plain key this column is not read and keyListTextIndex stays at the field
            // default of 0.
            keyListTextIndex = resultSet.getInt("KG_KEYLIST_TEXT_INDEX");
        }
    }

    /**
     * An index of -1 makes loadKeyListNameFromDb do nothing until setKeyListTextIndex gives a
     * positive value.
     */
    public KeyElementOverviewData() {
        isKeyList = false;
        keyListTextIndex = -1;
    }

    public void loadKeyListNameFromDb() {
        // Indices of 0 or below skip the lookup. If no text row matches, the name stays as it was,
        // which is null for key lists built from a ResultSet.
        if (keyListTextIndex > 0) {
            SqlConnection connection = SqlPool.alloc();
            try {
                ResultSet resultSet = connection.query("SELECT TEXT FROM KR_KG_TEXTS WHERE ID=" + keyListTextIndex);
                if (resultSet.next()) {
                    setName(resultSet.getString("TEXT"));
                }
            } catch (SQLException e) {
                Common.logException(e);
                e.printStackTrace();
            } finally {
                SqlPool.release(connection);
                connection = null;
            }
        }
    }

    public boolean isKeyList() {
        return isKeyList;
    }

    public void setKeyList(boolean keyList) {
        isKeyList = keyList;
    }

    public int getKeyListTextIndex() {
        return keyListTextIndex;
    }

    public void setKeyListTextIndex(int keyListTextIndex) {
        this.keyListTextIndex = keyListTextIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyElementOverviewData)) return false;
        if (!super.equals(o)) return false;
        KeyElementOverviewData that = (KeyElementOverviewData) o;
        return isKeyList == that.isKeyList && keyListTextIndex == that.keyListTextIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), isKeyList, keyListTextIndex);
    }

}
