package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row shown in the KeyGuard and storage-device tables, known by its database ID.
 */
public class OverviewData {

    protected int id;

    /**
     * The ID stays 0 until it is set. The key authorization combo box uses 0 for its "none" entry.
     */
    public OverviewData() {
    }

    public OverviewData(ResultSet resultSet) {
        try {
            // If this read fails, the exception is logged and the ID stays 0.
            id = resultSet.getInt("ID");
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass object and a base object with the same ID
        // are not equal.
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((OverviewData) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }
}
