package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * An overview row with an ID and a NAME; the name is what tables and combo boxes show.
 */
public class NamedOverviewData extends OverviewData {

    protected String name;

    public NamedOverviewData() {
    }

    public NamedOverviewData(ResultSet resultSet) {
        super(resultSet);
        try {
            name = resultSet.getString("NAME");
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals checks the class first, so the cast is only reached for an object of the
        // same class.
        return super.equals(o) && Objects.equals(name, ((NamedOverviewData) o).name);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. Calling setName on an object while it is a
        // key in a hash map makes its entry unreachable.
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        // Returns null when NAME was never set or could not be read.
        return name;
    }
}
