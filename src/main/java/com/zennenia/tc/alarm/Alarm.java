/*
 * Represents one alarm line or a group of lines, together with its device line type, mode, zone,
 * owning access point, optional video channel and a mutable current state. The static methods turn
 * a list of alarm ids into asynchronous server commands. Each looks every id up in the database
 * alarm holder and writes a header and a state or action code. It then writes the ids that pass a
 * type and state check, adds a -1 terminator and sends the message. alarmsSetState also writes a
 * user log entry for each known id and sends three such messages, while alarmsTakeOn and
 * alarmsTakeOff send two each. getAllActions reports the action codes that a line of each device
 * type accepts.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/*
    Alarm line or group of alarm lines
 */

public class Alarm
{

    private int id;
    private String name;
    private Type type;// category: line or group
    /**
     * Device type of a line; getType and setType read and write this field, not the line or group
     * category kept in type.
     */
    private LineType lineType;
    private String number;
    private LineMode lineMode;
    private int zone;
    /**
     * For a line, the id of its group; the chooser dialog uses this to decide which group's edit
     * rights apply to a line.
     */
    private int parentId;
    private int apId;
    private VideoChannel videoChannel;
    private RubezhType rubezhType;

    public enum RubezhType
    {
        ALARM,
        FIRE;

        @Override
        public String toString()
        {
            return Common.getStr( "AlarmTab.RubezhType." + name() );
        }
    }

    /**
     * Every new alarm starts with state code 0; setState replaces this object, while resetState
     * clears its code in place.
     */
    private AlarmLineState state = new AlarmLineState( 0 );

    private int orderIdx;

    /**
     * The parameter order differs from the field order, with parentId before type and the access
     * point id after lineType, so callers must follow this signature rather than the field list.
     */
    public Alarm(int id, int parentId, Type type, String name, LineType lineType,
                 int APId, String number, LineMode mode, int zone, RubezhType rubezhType, int orderIdx)
    {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.lineType = lineType;
        this.apId = APId;
        this.number = number;
        this.lineMode = mode;
        this.zone = zone;
        this.rubezhType = rubezhType;
        this.orderIdx = orderIdx;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the device line type, not the line or group category; use isLine to tell a line from
     * a group.
     */
    public LineType getType()
    {
        return lineType;
    }

    public int getParentId()
    {
        return parentId;
    }

    public int getAPId()
    {
        return apId;
    }

    public String getNumber()
    {
        return number;
    }

    public LineMode getMode()
    {
        return lineMode;
    }

    public int getZone()
    {
        return zone;
    }


    public void setId( int id )
    {
        this.id = id;
    }

    final public void setName( String name )
    {
        this.name = name;
    }

    public void setType( LineType lineType )
    {
        this.lineType = lineType;
    }

    public void setAPId( int asAPId )
    {
        this.apId = asAPId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public void setNumber( String number )
    {
        this.number = number;
    }

    public void setMode( LineMode mode )
    {
        this.lineMode = mode;
    }

    public void setZone( int zone )
    {
        this.zone = zone;
    }

    public boolean isLine()
    {
        if( type == Type.LINE )
            return true;
        return false;
    }

    public AlarmLineState getState()
    {
        return state;
    }

    public void setState( AlarmLineState state )
    {
        this.state = state;
    }

    public RubezhType getRubezhType()
    {
        return rubezhType;
    }

    public void setRubezhType( RubezhType rubezhType )
    {
        this.rubezhType = rubezhType;
    }

    public int getOrderIdx()
    {
        return orderIdx;
    }

    public void setOrderIdx( int orderIdx )
    {
        this.orderIdx = orderIdx;
    }

    /**
     * Builds the display label: a name with number "12" gives "12: name", while a missing, empty
     * or single "0" number gives just the name. With no name the number alone is used, and "?"
     * when both are missing.
     */
    @Override
    public String toString()
    {
        if( name != null && name.length() > 0 )
        {
            if( number == null || number.isEmpty() || ( number.length() == 1 && number.charAt( 0 ) == '0' ) )
                return name;
            return number + ": " + name;
        }
        if( number != null && !number.isEmpty() )
            return number;
        return "?";
    }

    /**
     * Asks the server to move the given alarms to stateCode on behalf of employee empId. A user
     * log entry is written first for each known id. Three messages then go out in order: a state
     * change for the lines that pass the checks below, a command listing BOLID lines, and a
     * command listing RUBEZH lines whose current state offers stateCode as an action. An exception
     * while building or sending is logged, and any message not yet sent is then not sent.
     */
    public static void alarmsSetState( int stateCode, Vector<Integer> alarmsIds, int empId )
    {
        // Built only to supply the action name for the log text; the messages carry the raw
        // stateCode.
        AlarmLineState state = new AlarmLineState( stateCode );
        for( Integer alarmId : alarmsIds )
        {
            Alarm line = Database.get().getAlarmDataHolder().getById( alarmId );
            // Ids unknown to the holder are skipped in this loop and in the loops below.
            if( line != null )
                UserLog.logEmp( empId, String.format( Common.getStr( "UserLog.ZoneCmd" ), line.getName(), state.getActionName() ) );
        }

        try
        {
            Message message = new Message();
            message.putAsyncHeader( ServerProtocol.GATE_ASYNC_SETALARMLINESSTATE );
            message.putInt( stateCode ); // state
            for( int id : alarmsIds )
            {
                Alarm a = Database.getAlarmDataHolder().getById( id );
                if( a == null )
                    continue;
                if( ( a.getType() == LineType.ER300 ) && ( stateCode == 1 ) && ( ( a.getState().getCode() == 2 ) || ( a.getState().getCode() == 3 ) ) )
                    message.putInt( a.getId() );
                else if( ( stateCode == 2 ) && ( a.getState().getCode() == 1 ) )
                    message.putInt( a.getId() );
                else if( ( stateCode != 1 ) && ( stateCode != 2 ) )
                    message.putInt( a.getId() );
            }
            message.putInt( -1 ); // end list
            Server.get().sendAsync( message );


            // Both device messages use the same header and code and differ only in which line type
            // may contribute ids; a line qualifies only when one of the actions allowed by its
            // current state has code stateCode.
            boolean isActionPermitted = false;
            Message bolidMessage = new Message();
            bolidMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_ALM_CMD );
            bolidMessage.putInt( stateCode );
            for( int id : alarmsIds )
            {
                // Reset for each id so that a match on a previous line cannot carry over to this
                // one.
                isActionPermitted = false;
                Alarm a = Database.getAlarmDataHolder().getById( id );
                if( a == null )
                    continue;
                if( a.getType() == LineType.BOLID )
                {
                    for( AlarmLineState alarmLineState : a.getState().getActionsForState() )
                    {
                        if( alarmLineState.getCode() == stateCode )
                        {
                            isActionPermitted = true;
                            break;
                        }
                    }
                }

                if( isActionPermitted )
                    bolidMessage.putInt( a.getId() );
            }
            bolidMessage.putInt( -1 ); // end list
            Server.get().sendAsync( bolidMessage );


            isActionPermitted = false;
            Message rubezhMessage = new Message();
            rubezhMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_ALM_CMD );
            rubezhMessage.putInt( stateCode );
            for( int id : alarmsIds )
            {
                isActionPermitted = false;
                Alarm a = Database.getAlarmDataHolder().getById( id );
                if( a == null )
                    continue;
                if( a.getType() == LineType.RUBEZH )
                {
                    for( AlarmLineState alarmLineState : a.getState().getActionsForState() )
                    {
                        if( alarmLineState.getCode() == stateCode )
                        {
                            isActionPermitted = true;
                            break;
                        }
                    }
                }

                if( isActionPermitted )
                    rubezhMessage.putInt( a.getId() );
            }
            rubezhMessage.putInt( -1 ); // end list
            Server.get().sendAsync( rubezhMessage );

        } catch( Exception xE )
        {
            Common.logException( "onTakeOnButtonClick() send message error", xE );
        }
    }

    /**
     * Sends state 2 for ER300 lines currently in state 1, then action code 280 for BOLID lines
     * whose current state allows that action; each message ends with -1 even when no id was added.
     * Ids are not null-checked here, so an id missing from the holder throws, and the catch below
     * logs it and skips whatever was not yet sent.
     */
    public static void alarmsTakeOn( Vector<Integer> alarmsIds )
    {
        try
        {
            Message message = new Message();
            message.putAsyncHeader( ServerProtocol.GATE_ASYNC_SETALARMLINESSTATE );
            message.putInt( 2 ); // new state
            for( int id : alarmsIds )
            {
                Alarm a = Database.getAlarmDataHolder().getById( id );
                if( ( a.getType() == LineType.ER300 ) && ( a.getState().getCode() == 1 ) )
                    message.putInt( a.getId() );
            }
            message.putInt( -1 ); // end list
            Server.get().sendAsync( message );


            boolean isActionPermitted = false;
            Message bolidMessage = new Message();
            bolidMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_ALM_CMD );
            bolidMessage.putInt( 280 );
            for( int id : alarmsIds )
            {
                isActionPermitted = false;
                Alarm a = Database.getAlarmDataHolder().getById( id );
                // The allowed actions are checked for every line, but only a BOLID line with code
                // 280 among them is added.
                for( AlarmLineState alarmLineState : a.getState().getActionsForState() )
                {
                    if( alarmLineState.getCode() == 280 )
                    {
                        isActionPermitted = true;
                        break;
                    }
                }
                a = Database.getAlarmDataHolder().getById( id );
                if( a.getType() == LineType.BOLID && isActionPermitted )
                {
                    bolidMessage.putInt( a.getId() );
                }
            }
            bolidMessage.putInt( -1 ); // end list
            Server.get().sendAsync( bolidMessage );
        } catch( Exception xE )
        {
            Common.logException( "onTakeOnButtonClick() send message error", xE );
        }
    }

    /**
     * Works like alarmsTakeOn in reverse: it sends state 1 for ER300 lines in state 2 or 3, then
     * action code 365 for BOLID lines whose current state allows it. An unknown id throws here too
     * and ends the method through the catch below.
     */
    public static void alarmsTakeOff( Vector<Integer> alarmsIds )
    {
        try
        {
            Message message = new Message();
            message.putAsyncHeader( ServerProtocol.GATE_ASYNC_SETALARMLINESSTATE );
            message.putInt( 1 ); // new state
            for( int id : alarmsIds )
            {
                Alarm a = Database.getAlarmDataHolder().getById( id );
                if( ( a.getType() == LineType.ER300 ) && ( ( a.getState().getCode() == 2 ) || ( a.getState().getCode() == 3 ) ) )
                    message.putInt( a.getId() );
            }
            message.putInt( -1 ); // end list
            Server.get().sendAsync( message );

            Message bolidMessage = new Message();
            bolidMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_ALM_CMD );
            bolidMessage.putInt( 365 );
            for( int id : alarmsIds )
            {
                boolean isActionPermitted = false;
                Alarm a = null;
                for( AlarmLineState alarmLineState : Database.getAlarmDataHolder().getById( id ).getState().getActionsForState() )
                {
                    if( alarmLineState.getCode() == 365 )
                    {
                        isActionPermitted = true;
                        break;
                    }
                }
                a = Database.getAlarmDataHolder().getById( id );
                if( a.getType() == LineType.BOLID && isActionPermitted )
                {
                    bolidMessage.putInt( a.getId() );
                }
            }
            bolidMessage.putInt( -1 ); // end list
            Server.get().sendAsync( bolidMessage );
        } catch( Exception e )
        {
            Common.logException( "onTakeOffButtonClick() send message error", e );
        }
    }

    /**
     * Changes the held state object in place instead of replacing it, so any other holder of an
     * object passed in through setState also sees code 0.
     */
    public void resetState()
    {
        state.setCode( 0 );
    }

    /**
     * Returns a new set on each call. Groups, lines of other device types and RUBEZH lines with no
     * rubezhType get an empty set. A BOLID line, for example, yields the six codes below,
     * including 280 and 365, which alarmsTakeOn and alarmsTakeOff send.
     */
    public Set<Integer> getAllActions()
    {
        Set<Integer> r = new HashSet<>();
        if( type == Type.LINE )
        {
            if( lineType == LineType.RUBEZH )
            {
                if( rubezhType == RubezhType.ALARM )
                {
                    r.add( 753 );
                    r.add( 754 );
                } else if(rubezhType == RubezhType.FIRE ) {
                    r.add( 1013 );
                    r.add( 1011 );
                    r.add( 1012 );
                }
            }
            else if( lineType == LineType.BOLID )
            {
                r.add( 280 );
                r.add( 365 );
                r.add( 398 );
                r.add( 404 );
                r.add( 402 );
                r.add( 399 );
            }
            else if( lineType == LineType.ER300 )
            {
                r.add( 2 );
                r.add( 1 );
            }
        }
        return r;
    }

    public VideoChannel getVideoChannel()
    {
        return videoChannel;
    }

    public void setVideoCHannel( VideoChannel channel )
    {
        videoChannel = channel;
    }

}
