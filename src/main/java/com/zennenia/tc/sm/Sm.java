/*
 * Loads a state machine from the SM, SMSTATES and SMTRANS tables and packs it into a compact byte
 * image. updateFromDb reads the main row, then the states, then the transitions. It resolves each
 * transition's state ids against the states already loaded, and resets the object through
 * createNew if any step fails. serialize numbers the states with the initial state at index 0 and
 * encodes each state with its outgoing transitions as a short record. It puts a count and an
 * offset table in front of the records, and develSerialize runs load and serialize for one id and
 * prints the image as hex.
 */
package com.zennenia.tc.sm;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.LocaleHacks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

public class Sm
{
    /**
     * Caps the port transitions per state, so a state record is at most 6 header bytes plus 8
     * two-byte pairs, the 22 bytes allocated in serialize.
     */
    static final int SM_MAX_PIN_TRANSITIONS = 8;

    private int id;
    private String name;
    private String desc;
    private Vector<SmState> states = new Vector<SmState>();
    private Vector<SmTrans> trans = new Vector<SmTrans>();
    /**
     * Must be one of the objects in states; serialize refuses to run while it is null.
     */
    private SmState initialState;

    /* -------------------------------------------------------------------- */

    public Sm()
    {
        createNew();
    }

    /* -------------------------------------------------------------------- */

    public void createNew()
    {
        // Also used by updateFromDb to wipe a partly loaded machine, so every field must be reset
        // here.
        this.id = 0;
        this.name = Common.getStr("Sm.DefaultName");
        this.desc = "";
        states.clear();
        trans.clear();
        initialState = null;
    }

    /* -------------------------------------------------------------------- */

    public void updateFromDb(int id) throws SQLException, SmException
    {
        // Becomes true only after every query and lookup has passed; the finally block reads it to
        // decide whether to reset.
        boolean bSucc = false;
        SqlConnection xConnection = null;

        try 
        {
            // allocate database connection
            xConnection = SqlPool.alloc();

            // read main record from the database
            ResultSet xSqlRes;
            xSqlRes = xConnection.query("SELECT * FROM SM WHERE ID=" + id);
            if (!xSqlRes.next()) 
                throw new SmException("no such state machine in the SM table");

            this.id = id;
            this.name = LocaleHacks.hackDbString(
                            Common.bytesToStr(xSqlRes.getBytes("NAME")));
            this.desc = Common.bytesToStr(xSqlRes.getBytes("DESCRIPTION"));
    
            // Kept as a raw id because the states are not loaded yet, so getStateById cannot
            // resolve it until after the loop below.
            int iInitialStateId = xSqlRes.getInt("INITIAL_STATE");

            // read all states 
            states.clear();
            // States are loaded before the initial state and the transitions are resolved, because
            // getStateById only searches this vector.
            xSqlRes = xConnection.query("SELECT * FROM SMSTATES WHERE SMID=" + id);
            while (xSqlRes.next()) 
            {
                SmState xState = new SmState(xSqlRes);
                states.add(xState);
            }

            initialState = getStateById(iInitialStateId);
            if (initialState == null) 
                throw new SmException(
                    "Initial state is not found, state id: " + iInitialStateId);
    
            // read all transitions
            trans.clear();
            xSqlRes = xConnection.query("SELECT * FROM SMTRANS WHERE SMID=" + id);
            // Each transition must reference states of this machine; an unknown source or target
            // id aborts the load.
            while (xSqlRes.next()) 
            {
                int iSourceStateId = xSqlRes.getInt("SOURCE_STATE");
                SmState xSourceState = getStateById(iSourceStateId);
                if (xSourceState == null)
                    throw new SmException("Transition source state is not found, state id: " + iSourceStateId);
    
                int iTargetStateId = xSqlRes.getInt("TARGET_STATE");
                SmState xTargetState = getStateById(iTargetStateId);
                if (xTargetState == null)
                    throw new SmException("Transition target state is not found, state id: " + iTargetStateId);
            
                SmTrans xTrans = new SmTrans(xSourceState, xTargetState, xSqlRes); 
                trans.add(xTrans);      
            }

            bSucc = true;
        }
        finally
        {
            // Runs on success and failure alike; on failure createNew replaces whatever was read,
            // so a failed load leaves an empty default machine rather than a mix of rows.
            SqlPool.release(xConnection);
    
            if (bSucc == false)
                createNew();
        }
    }

    /* -------------------------------------------------------------------- */

    public SmState getStateById(int iStateId)
    {
        // Linear scan that returns the first state with a matching id, or null when none matches.
        for (SmState xState: states)
            if (xState.getId() == iStateId) 
                return xState;
        return null;
    }

    /* -------------------------------------------------------------------- */

    public byte[] serialize() throws SmException
    {
        // Maps state id to output index, index back to state, and state id to its encoded record,
        // so records can be built in vector order but written in index order.
        HashMap<Integer, Integer> xIdToIdx = new HashMap<Integer, Integer>();
        HashMap<Integer, SmState> xIdxToState = new HashMap<Integer, SmState>();
        HashMap<Integer, byte[]> xIdToStateData = new HashMap<Integer, byte[]>();

        if (initialState == null) 
            throw new SmException("initial state does not exist");

        // Index 0 is reserved for the initial state and the rest follow vector order, skipping it.
        // For states [A, B, C] with B initial: B→0, A→1, C→2.
        int iStatesCount = 1;
        xIdToIdx.put(initialState.getId(), 0);
        xIdxToState.put(0, initialState);
        for (SmState xState: states)
            if (xState != initialState)
            {
                xIdToIdx.put(xState.getId(), iStatesCount);
                xIdxToState.put(iStatesCount, xState);
                iStatesCount++;
            }

        int iStatesDataLength = 0;

        for (SmState xState: states)
        {
            byte data[] = new byte[22];

            // Only the low 8 bits of the flags are kept.
            data[0] = (byte)(xState.getFlags() & 0xFF);

            int iOutputPort = xState.getOutputPort();
            // A port outside 0..126 is written as 127; otherwise the low 7 bits hold the port and
            // bit 7 the output value, so port 5 with value true gives 0x85.
            if (iOutputPort < 0 || iOutputPort >= 127)
                data[1] = 127;
            else
                data[1] = ((byte)(iOutputPort |
                          (xState.getOutputValue() ? 0x80 : 0x00)));

            SmTrans xImmediateTrans = null;
            SmTrans xTimeTrans = null;
            int iPortTransCount = 0;
            // One pass over all transitions per state. A later IMMEDIATE overwrites an earlier
            // one, and TIME and TIMEPARAM share one slot, so the last of them wins.
            for (SmTrans xTrans: trans)
                if (xTrans.getSourceState() == xState)
                {
                    SmTrans.Type eType = xTrans.getType();                    

                    if (eType == SmTrans.Type.IMMEDIATE)
                    {
                        xImmediateTrans = xTrans;
                    }
                    else if (eType == SmTrans.Type.TIME)
                    {
                        xTimeTrans = xTrans;
                    }
                    else if (eType == SmTrans.Type.TIMEPARAM)
                    {
                        xTimeTrans = xTrans;
                    }
                    else if (eType == SmTrans.Type.PORT)
                    {
                        // A ninth port transition is rejected before it would write past byte 21
                        // of the buffer.
                        if (iPortTransCount == SM_MAX_PIN_TRANSITIONS)
                            throw new SmException("Too many pin transitions from state " + xState.getId());

                        // Same packing as the output byte: port 3 waiting for value true gives
                        // condition 0x83.
                        int iCondition = xTrans.getPort() | (xTrans.getValue() ? 0x80 : 0x00);
                        int iTargetStateId = xTrans.getTargetState().getId();
                        Integer iTargetStateIdx = xIdToIdx.get(iTargetStateId);
                        if (iTargetStateIdx == null)
                            throw new SmException("(1) transition target state is not found, id: " + iTargetStateId);

                        data[6 + 2*iPortTransCount + 0] = (byte)(iCondition & 0xFF);
                        data[6 + 2*iPortTransCount + 1] = (byte)(iTargetStateIdx.intValue() & 0xFF);

                        iPortTransCount++;
                    }
                }

            if (xImmediateTrans == null && xTimeTrans == null)
            {
                // No timed or immediate exit is marked by time 0xFFFF with target index 0.
                data[2] = (byte)0xFF;
                data[3] = (byte)0xFF;
                data[4] = 0;
            }
            else if (xImmediateTrans != null)
            {
                // An immediate transition takes precedence over any time transition and is written
                // as a zero time.
                int iTargetStateId = xImmediateTrans.getTargetState().getId();
                Integer iTargetStateIdx = xIdToIdx.get(iTargetStateId);
                if (iTargetStateIdx == null)
                    throw new SmException("(2) transition target state is not found, id: " + iTargetStateId);

                data[2] = 0;
                data[3] = 0;
                data[4] = (byte)(iTargetStateIdx.intValue() & 0xFF);
            }
            else if (xTimeTrans != null)
            {
                int iTargetStateId = xTimeTrans.getTargetState().getId();
                Integer iTargetStateIdx = xIdToIdx.get(iTargetStateId);
                if (iTargetStateIdx == null)
                    throw new SmException("(3) transition target state is not found, id: " + iTargetStateId);

                // TIME is stored halved, so 1000 becomes 500 = 0x01F4, written as 0x01, 0xF4;
                // TIMEPARAM sets bit 15 to mark a parameter, so parameter 3 becomes 0x8003.
                int iTime = xTimeTrans.getType() == SmTrans.Type.TIME ?
                    (xTimeTrans.getTime() >> 1) : (xTimeTrans.getTimeParam() | 0x8000);

                data[2] = (byte)((iTime >> 8) & 0xFF);
                data[3] = (byte)(iTime & 0xFF);
                data[4] = (byte)(iTargetStateIdx.intValue() & 0xFF);                
            }

            data[5] = (byte)iPortTransCount;

            // Trims the record to the pairs actually used: 6 bytes with no port transitions, 8
            // with one.
            byte data1[] = new byte[6 + 2*iPortTransCount];
            System.arraycopy(data, 0, data1, 0, data1.length);
            xIdToStateData.put(xState.getId(), data1);
            iStatesDataLength += data1.length;
        }

        // Image layout: one count byte, then a big-endian 2-byte offset per state index, then the
        // records in index order.
        byte data[] = new byte[1 + 2*iStatesCount + iStatesDataLength];
        data[0] = (byte)iStatesCount;
        int p = 0;

        for (int idx=0; idx<iStatesCount; idx++) 
        {
            // Offsets are absolute in the image. With two states of 6 and 8 bytes the table ends
            // at byte 5, so state 0 starts at 5, state 1 at 11, and the image is 19 bytes.
            int iStateOffset = 1 + 2*iStatesCount + p;

            data[1 + 2*idx + 0] = (byte)((iStateOffset >> 8) & 0xFF);
            data[1 + 2*idx + 1] = (byte)((iStateOffset >> 0) & 0xFF);

            // Walks by index rather than vector order, so the initial state's record always comes
            // first.
            SmState xState = xIdxToState.get(idx);
            byte[] bStateData = xIdToStateData.get(xState.getId());
            System.arraycopy(bStateData, 0, data, iStateOffset, bStateData.length);
            p += bStateData.length;
        }

        return data;
    }

    /* -------------------------------------------------------------------- */

    public static void develSerialize(String idStr)
    {
        try 
        {
            int id = Integer.parseInt(idStr);
            Sm sm = new Sm();
            sm.updateFromDb(id);
            byte[] data = sm.serialize();

            // Prints the bytes as comma-separated 0xNN values, 16 per line, ending with " };",
            // ready to paste into an array initializer.
            System.out.print("    ");
            for (int i=0; i<data.length; i++) 
            {
                int x = data[i]&0xff;
                System.out.print(String.format("0x%02X", x));
                if (i == data.length - 1)
                    System.out.println(" };");
                else if (i%16 == 15) 
                {
                    System.out.println(",");
                    System.out.print("    ");
                }
                else
                    System.out.print(", ");
            }
       } 
       catch (Exception e) 
       {
            // Any failure, including a non-numeric id, is printed rather than thrown.
            System.out.println("Error: " + e);
        }
    }

    /* -------------------------------------------------------------------- */

}
