/*
 * Builds a spreadsheet of the people recorded in each zone whose last pass falls within the past
 * 24 hours, grouped by zone. The zone named by the evacuation-zone string is placed first. execute
 * sets up progress, cancelling and the log, then calls start and xlsFree. generateReport writes a
 * HEAD row with the creation time, loads department names once into a map, then for each zone
 * queries its people and writes a title row followed by one row per person. isReportEnabled
 * decides from a configuration flag or a global value whether the report is offered.
 */
package com.zennenia.tc.misc.evacuation;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

//-------------------------------------------------------------------------

public class EvacuationReport extends Report
{
    //-------------------------------------------------------------------------

    public ReportParamPanel createReportParamPanel()
    {
        // Returning null means the report has no parameter panel, so it takes no user input.
        return null;
    }

    //-------------------------------------------------------------------------

    public void execute( ReportParamPanel xReportParamPanel )
    {
        // Progress is reset to 0 and cancelling and the text log are enabled before start, and the
        // window is set to close once the run completes.
        setProgressValue( 0 );
        setCancelable( true, null );
        setTextFieldVisible( true );
        clearLog();
        setCloseAfterCompletion( true );
        start();
        xlsFree();
    }

    //-------------------------------------------------------------------------

    protected void generateReport() throws XlReportWriter.EndRequest, ReportingException, IOException
    {
        xlsBegin( "misc_evacuation" );
        xlsWriter().beginRow( "HEAD" );
        xlsWriter().setValue( "CREATION", Common.dateToStr( new Date() ) );
        xlsWriter().endRow();

        // Declared outside the try so the finally block can release it; it is still null if
        // anything fails before SqlPool.alloc.
        SqlConnection sqlConnection = null;
        try
        {
            // Zones except Common.getStr("DbStr.Zone.0")
            ArrayList<Zone> aDoorZones = ZonesProvider.getInstance()
                    .findByNameNotEquals( Common.getStr( "DbStr.Zone.0" ) )
                    .stream().sorted( Comparator.comparing( z -> z.name ) )
                    .collect( Collectors.toCollection( ArrayList::new ) );
            // With no zones an error is shown and the method returns at once; the finally block
            // still runs with a null connection.
            if ( aDoorZones.isEmpty() )
            {
                Common.error( this, Common.getStr( "ReportsTab.EvacuationReportNoZones" ) );
                return;
            }

            // Put evacuation zone on top
            Optional<Zone> oZone;
            // If a zone matches the evacuation name, it is moved from its sorted place to index 0,
            // so zones sorted as [A, Evac, Z] become [Evac, A, Z].
            oZone = aDoorZones.stream()
                    .filter( z -> z.name.equals( Common.getStr( "ReportsTab.EvacuationReportEvacuationZoneName" ) ) )
                    .findAny();
            if ( oZone.isPresent() )
            {
                aDoorZones.remove( oZone.get() );
                aDoorZones.add( 0, oZone.get() );
            }

            int iZonesIter = 0;

            sqlConnection = SqlPool.alloc();
            /// Read departments
            Map<Integer, String> aDepartmentsMap = new HashMap<>();
            // Only AVAILABLE department records are loaded, mapping ID to name, so each person's
            // PARENT_ID can be resolved below without another query.
            String sQuery = "SELECT ID,NAME FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE'";
            ResultSet xResultSet = sqlConnection.query( sQuery );
            if ( xResultSet != null )
            {
                while ( xResultSet.next() )
                {
                    aDepartmentsMap.put( xResultSet.getInt( "ID" ), Common.bytesToStr( xResultSet.getBytes( "NAME" ) ) );
                }
                xResultSet.close();
            }

            /// Write rows
            for ( Zone zone : aDoorZones )
            {
                ++iZonesIter;
                // Computed in double because integer division would give 0 here: with 4 zones,
                // progress is 25 after the first zone and 100 after the last.
                double dPercent = iZonesIter;
                dPercent /= aDoorZones.size();
                setProgressValue( 100.0 * dPercent );

                // The zone title row is written only before the first qualifying person, so a zone
                // with no recent passes produces no rows at all.
                boolean bFirstRow = true;

                // The inner join keeps only people whose LASTPASS_AP matches a device row, and
                // newest passes come first; SIDEPARAM0 is the first side parameter and is written
                // as MANAGER.
                sQuery = "SELECT PERSONAL.PARENT_ID AS PID,PERSONAL.NAME AS PNAME,"
                        + "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=PERSONAL.ID AND PARAM_IDX=0) AS SIDEPARAM0,"
                        + "LOCATIONACT,DEVICES.NAME AS DNAME"
                        + " FROM PERSONAL INNER JOIN DEVICES ON PERSONAL.LASTPASS_AP=DEVICES.ID"
                        + " WHERE LOCATIONZONE=" + zone.id + " AND STATUS='AVAILABLE'"
                        + " ORDER BY LOCATIONACT DESC";
                xResultSet = sqlConnection.query( sQuery );
                if ( xResultSet != null )
                {
                    while ( xResultSet.next() )
                    {
                        // People with no recorded pass time are skipped.
                        if  ( xResultSet.getTimestamp("LOCATIONACT") == null )
                        {
                            continue;
                        }

                        Date xDateNow = new Date();
                        // 24*60*60*1000 is 86,400,000 ms, so a pass 23 hours ago is listed and one
                        // 25 hours ago is not.
                        if ( xDateNow.getTime()- xResultSet.getTimestamp("LOCATIONACT").getTime() < 24*60*60*1000 )
                        {
                            if ( bFirstRow )
                            {
                                xlsWriter().beginRow( "ROWTITLE" );
                                xlsWriter().setValue( "ZONENAME", zone.name );
                                xlsWriter().endRow();
                                bFirstRow = false;
                            }

                            xlsWriter().beginRow( "ROW" );
                            // A PID of 0 gives an empty department; a nonzero PID that is not in
                            // the map, such as a department that is not AVAILABLE, yields null
                            // from the map.
                            xlsWriter().setValue( "DEPNAME", xResultSet.getInt( "PID" ) != 0
                                    ? aDepartmentsMap.get( xResultSet.getInt( "PID" ) )
                                    : ""
                            );
                            xlsWriter().setValue( "EMPNAME", Common.bytesToStr( xResultSet.getBytes( "PNAME" ) ) );
                            xlsWriter().setValue( "MANAGER", Common.bytesToStr( xResultSet.getBytes( "SIDEPARAM0" ) ) );
                            xlsWriter().setValue( "LASTPASSTIME", Common.dateToStr( xResultSet.getTimestamp( "LOCATIONACT" ) ) );
                            xlsWriter().setValue( "LASTPASSAP", Common.bytesToStr( xResultSet.getBytes( "DNAME" ) ) );
                            xlsWriter().endRow();
                        }
                    }
                    xResultSet.close();
                }
            }
        }
        catch ( Exception xE )
        {
            // Any failure is reported here and xlsEnd still runs afterwards, so the rows written
            // before the failure are kept.
            Common.error( this, Common.getStr( "Common.errorAccessingDb" ) + ": " + xE );
        }
        finally
        {
            SqlPool.release( sqlConnection );
        }
        xlsEnd( true );
    }

    //-------------------------------------------------------------------------

    public static boolean isReportEnabled()
    {
        // Enabled when the configuration flag is true or the MISC_EVACUATIONREPORT global is
        // positive.
        if ( Configuration.get().getValueBoolean( "Misc_EnableEvacuationReport" ) )
        {
            return true;
        }
        if ( Globals.get().getInt( "MISC_EVACUATIONREPORT" ) > 0 )
        {
            return true;
        }
        return false;
    }
    //-------------------------------------------------------------------------

}
