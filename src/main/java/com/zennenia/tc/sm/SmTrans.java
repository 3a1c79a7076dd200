/*
 * Describes one transition between two states, with its kind and the time, parameter or port
 * condition that goes with that kind. Sm.updateFromDb resolves the two states first and passes
 * them in with the SMTRANS row, and Sm.serialize picks the fields that matter for each kind.
 */
package com.zennenia.tc.sm;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SmTrans
{
    /**
     * Stored as text in the TYPE column; the constant names must match that text exactly.
     */
    enum Type
    {
        IMMEDIATE,
        TIME,       // time
        TIMEPARAM, // timeparam
        PORT
    }

    /**
     * Package-private, so other classes in this package can set these fields without going through
     * the constructors.
     */
    SmState sourceState;
    SmState targetState;
    private String name;
    Type type;
    int time;
    int timeParam;
    int port;
    boolean value;

    /* -------------------------------------------------------------------- */

    public void createNew()
    {
        this.sourceState = null;
        this.targetState = null;
        this.name = Common.getStr("SmTrans.DefaultName");
        this.type = Type.IMMEDIATE;
        // -1 marks the value that does not apply to the transition's kind.
        this.time = -1;
        this.timeParam = -1;
        this.port = -1;
    }

    /* -------------------------------------------------------------------- */

    public SmTrans()
    {
        createNew();
    }

    /* -------------------------------------------------------------------- */

    public SmTrans(SmState xSourceState, SmState xTargetState, ResultSet xSqlRes)
        throws SQLException
    {       
        this.sourceState = xSourceState;
        this.targetState = xTargetState;
        this.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
        // Text that matches no constant throws IllegalArgumentException, not SQLException.
        this.type = Type.valueOf(xSqlRes.getString("TYPE"));
        // All four values are read whatever the kind; Sm.serialize uses time for TIME, timeParam
        // for TIMEPARAM, and port with value for PORT.
        this.time = xSqlRes.getInt("TRTIME");
        this.timeParam = xSqlRes.getInt("TIMEPARAM");
        this.port = xSqlRes.getInt("PORT");
        this.value = xSqlRes.getBoolean("PORTVALUE");
        
    }

    /* -------------------------------------------------------------------- */

    public SmState getSourceState() {
        return sourceState;
    }

    public SmState getTargetState() {
        return targetState;
    }

    public Type getType() {
        return type;
    }

    public int getPort() {
        return port;
    }

    public boolean getValue() {
        return value;
    }

    public int getTime() {
        return time;
    }

    public int getTimeParam() {
        return timeParam;
    }

    /* -------------------------------------------------------------------- */
}
