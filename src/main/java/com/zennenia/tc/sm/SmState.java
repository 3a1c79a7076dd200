/*
 * Holds one state of a state machine: its id, name, flags and an optional output port with the
 * value to drive on it. Sm.updateFromDb builds states from SMSTATES rows, and Sm.serialize reads
 * the getters to encode each state.
 */
package com.zennenia.tc.sm;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SmState
{
    private int id;
    private String name;
    private int flags;
    private int outputPort;
    private boolean outputValue;

    /* -------------------------------------------------------------------- */

    public void createNew()
    {
        this.id = 0;
        this.name = Common.getStr("SmState.DefaultName");
        this.flags = 0;
        // A port of -1 means no output; Sm.serialize encodes any port outside 0..126 as 127.
        this.outputPort = -1;
    }

    public SmState()
    {
        createNew();
    }

    /* -------------------------------------------------------------------- */

    public SmState(ResultSet xSqlRes) throws SQLException
    {
        // Reads the row the cursor is on, so the caller must already have moved it with next().
        this.id = xSqlRes.getInt("STATEID");
        this.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        this.flags = xSqlRes.getInt("FLAGS");
        this.outputPort = xSqlRes.getInt("OUTPUT_PORT");
        this.outputValue = xSqlRes.getBoolean("OUTPUT_VALUE");
    }

    /* -------------------------------------------------------------------- */

    public int getId()
    {
        return this.id;
    }

    /* -------------------------------------------------------------------- */

    public String getName()
    {
        return this.name;
    }

    /* -------------------------------------------------------------------- */

    public int getFlags()
    {
        return this.flags;
    }

    /* -------------------------------------------------------------------- */

    public int getOutputPort()
    {
        return this.outputPort;
    }

    /* -------------------------------------------------------------------- */

    public boolean getOutputValue()
    {
        return this.outputValue;
    }

    /* -------------------------------------------------------------------- */
}
