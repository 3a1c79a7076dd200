/*
 * Models the GUEST_CLOSE action, which has no parameters of its own; loading and saving are both
 * passed to the CondAction base class.
 */
package com.zennenia.tc.event.action;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CondActionGuestClose extends CondAction
{
    public CondActionGuestClose()
    {
        super(CondActionType.GUEST_CLOSE);
    }

    @Override public void updateFromDb(ResultSet sqlRes) throws SQLException
    {
        super.updateFromDb(sqlRes);
    }

    @Override public void updateDb() throws SQLException
    {
        super.updateDb(null);
    }
}
