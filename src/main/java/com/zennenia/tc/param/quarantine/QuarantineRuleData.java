/*
 * Holds one quarantine rule read from a database row: id, name, source and destination AP masks,
 * and penalty. Each column is read in its own try block, so a failing column is logged and leaves
 * its field at the default while later columns are still read. An id of -1 marks a rule that is
 * not yet stored.
 */
package com.zennenia.tc.param.quarantine;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.ApMask;

import java.sql.ResultSet;
import java.sql.SQLException;

class QuarantineRuleData
{
    public final ApMask srcAps = new ApMask( );
    public final ApMask dstAps = new ApMask( );

    /**
     * Starts at -1, the "not in database" marker that isInDb tests; an id of 0 already counts as
     * stored.
     */
    public int id = -1;
    public String name;
    public int penalty = 0;

    public QuarantineRuleData( ResultSet rs )
    {
        super( );

        // The separate try blocks keep one SQLException from skipping the remaining columns; for
        // example a failed NAME read still lets SRC_APS, DST_APS and PENALTY load.
        try
        {
            id = rs.getInt( "ID" );
        }
        catch ( SQLException e )
        {
            Common.logException( e );
        }
        try
        {
            name = rs.getString( "NAME" );
        }
        catch ( SQLException e )
        {
            Common.logException( e );
        }

        try
        {
            srcAps.parseString( rs.getString( "SRC_APS" ) );
        }
        catch ( SQLException e )
        {
            Common.logException( e );
        }
        try
        {
            dstAps.parseString( rs.getString( "DST_APS" ) );
        }
        catch ( SQLException e )
        {
            Common.logException( e );
        }

        try
        {
            penalty = rs.getInt( "PENALTY" );
        }
        catch ( SQLException e )
        {
            Common.logException( e );
        }

    }

    /**
     * Leaves id at -1 and penalty at 0, so isInDb returns false until an id is assigned.
     */
    public QuarantineRuleData( )
    {
        super( );
    }

    public boolean isInDb( )
    {
        return id >= 0;
    }

}
