/*
 * Overview record for a key list row that keeps the list's text index. The display name is
 * resolved separately: loadNameFromDb queries KR_KG_TEXTS with that index and overwrites the name
 * read by the superclass.
 */
package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;

public class KeyListOverviewData extends NamedOverviewData {

    private int keyListTextIndex;

    public KeyListOverviewData(ResultSet resultSet) throws SQLException {
        super(resultSet);
        // An SQL NULL in this column reads as 0, which later makes loadNameFromDb skip the lookup.
        this.keyListTextIndex = resultSet.getInt("KG_KEYLIST_TEXT_INDEX");
    }

    public void loadNameFromDb() {
        // Indices of 0 or below skip the query. When no text row exists, the name keeps the value
        // the superclass read.
        if (keyListTextIndex > 0) {
            SqlConnection connection = SqlPool.alloc();
            try {
                ResultSet resultSet = connection.query("SELECT TEXT FROM KR_KG_TEXTS WHERE ID=" + keyListTextIndex);
                if (resultSet.next()) {
                    setName(resultSet.getString("TEXT"));
                }
            } catch (SQLException e) {
                e.printStackTrace();
                Common.logException(e);
            } finally {
                SqlPool.release(connection);
                connection = null;
            }
        }
    }

    public int getKeyListTextIndex() {
        return keyListTextIndex;
    }

    public void setKeyListTextIndex(int keyListTextIndex) {
        this.keyListTextIndex = keyListTextIndex;
    }

}
