/*
 * Loads one state machine's record, states and transitions from three database tables, then packs
 * it into a compact byte image. States are read before transitions, because each transition row is
 * matched by id against states that are already loaded. Any failure during loading resets the
 * object to the empty default. serialize renumbers the states so that the initial one gets index
 * 0. It encodes each state as a record of variable length, behind a count byte and a table of
 * offsets.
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
	 * Limits port transitions per state. Each one takes 2 bytes in serialize's scratch record, so
	 * 6+2*8 gives 22 bytes, the size of that buffer.
	 */
	static final int SM_MAX_PIN_TRANSITIONS = 8;

	private int    m_id;
	private String m_sName;
	private String m_sDesc;
	private Vector<SmState> m_xStates       = new Vector<SmState>();
	private Vector<SmTrans> m_xTrans        = new Vector<SmTrans>();
	/**
	 * Refers to one entry of m_xStates. It stays null until a load succeeds, and serialize throws
	 * while it is null.
	 */
	private SmState         m_xInitialState;

	public Sm()
	{
		createNew();
	}

	public void createNew()
	{
		m_id           = 0;
		m_sName        = Common.getStr("Sm.DefaultName");
		m_sDesc        = "";
		m_xStates.clear();
		m_xTrans.clear();
		m_xInitialState = null;
	}

	/**
	 * Replaces the whole machine with the one stored under id. The initial state and the
	 * transition ends are found through getStateById, so the states must be in m_xStates first.
	 * Any exception leaves bSucc false, and the finally block then resets the object to the empty
	 * default rather than keeping a half-filled machine.
	 */
	public void updateFromDb(int id) throws SQLException, SmException
	{
		boolean   bSucc     = false;
		SqlConnection xConnection = null;
		try
		{
			xConnection = SqlPool.alloc();

			// fill sm row
			ResultSet xSqlRes = xConnection.query("SELECT * FROM SM WHERE ID="+id);
			if (!xSqlRes.next())
				throw new SmException("no such state machine in the SM table");
			m_id           = id;
			m_sName        = LocaleHacks.hackDbString(Common.bytesToStr(xSqlRes.getBytes("NAME")));
			m_sDesc        = Common.bytesToStr(xSqlRes.getBytes("DESCRIPTION"));
			int iInitialStateId = xSqlRes.getInt("INITIAL_STATE");

			// fill states
			m_xStates.clear();
			xSqlRes = xConnection.query("SELECT * FROM SMSTATES WHERE SMID="+id);
			while (xSqlRes.next())
			{
				SmState xState = new SmState(xSqlRes);
				m_xStates.add(xState);
			}

			m_xInitialState = getStateById(iInitialStateId);
			if (m_xInitialState == null)
				throw(new SmException("Initial state is not found, state id: " + iInitialStateId));

			// fill transitions
			m_xTrans.clear();
			xSqlRes = xConnection.query("SELECT * FROM SMTRANS WHERE SMID="+id);
			while (xSqlRes.next())
			{
				// source state
				int iSourceStateId = xSqlRes.getInt("SOURCE_STATE");
				SmState xSourceState = getStateById(iSourceStateId);
				if (xSourceState == null)
					throw(new SmException("Transition source state is not found, state id: " + iSourceStateId));

				// target state
				int iTargetStateId = xSqlRes.getInt("TARGET_STATE");
				SmState xTargetState = getStateById(iTargetStateId);
				if (xTargetState == null)
					throw(new SmException("Transition target state is not found, state id: " + iTargetStateId));

				// store transition
				m_xTrans.add(new SmTrans(xSourceState, xTargetState, xSqlRes));
			}
			bSucc = true;
		}
		finally
		{
			// Hands the pooled connection back whether loading succeeded or threw.
			SqlPool.release(xConnection);
			if (!bSucc)
				createNew();
		}
	}

	/**
	 * Returns the first state with a matching id, or null if there is none.
	 */
	public SmState getStateById(int iStateId)
	{
		// linear search
		for (SmState xState : m_xStates)
			if (xState.getId() == iStateId)
				return xState;
		return null;
	}

	/**
	 * The image holds the state count in byte 0, then a 2-byte big-endian offset for each index,
	 * then the records in index order. Each record holds flags, an output byte, a 2-byte time
	 * word, a target index, a port-transition count and then 2-byte port pairs.
	 */
	public byte[] serialize() throws SmException
	{
		HashMap<Integer, Integer>  xIdToIdx       = new HashMap<Integer, Integer>();
		HashMap<Integer, SmState>  xIdxToState    = new HashMap<Integer, SmState>();
		HashMap<Integer, byte[]>   xIdToStateData = new HashMap<Integer, byte[]>();

		// convert initial state db id (xInitialState.getId()) to idx=0, and all other states (except initial state) to simple indexes 1..N

		// check initial state exists
		if (m_xInitialState == null)
		{
			throw(new SmException("initial state does not exist"));
		}

		// add initial state first
		int iStatesCount = 1;
		// The initial state takes index 0. The other states take 1..N in the order of m_xStates.
		xIdToIdx.put(m_xInitialState.getId(), 0);
		xIdxToState.put(0, m_xInitialState);

		// store other states (except initial state) and assign simple indexes
		for (SmState xState : m_xStates)
			if (xState != m_xInitialState)
			{
				xIdToIdx.put(xState.getId(), iStatesCount);
				xIdxToState.put(iStatesCount, xState);
				++iStatesCount;
			}

		// serialize states (skip IDs) as they are w/o original ID or index
		int iStatesDataLength = 0;
		for (SmState xState : m_xStates)
		{
			byte[] data = new byte[3+3+4+4+8];

			// flags
			data[0] = (byte)(xState.getFlags() & 0xFF);

			// output pin/value
			int iOutputPort = xState.getOutputPort();
			// Ports 0..126 go in the low 7 bits, with the value in bit 7, so port 5 with value
			// true gives 0x85. Any other port is written as 127.
			if (iOutputPort>=0 && iOutputPort<127)
			{
				boolean bOutputValue = xState.getOutputValue();
				int iOutputTmp = iOutputPort;
				if (bOutputValue)
					iOutputTmp |= 1<<7;
				data[1] = (byte)iOutputTmp;
			}
			else
				data[1] = 127;

			// convert transitions
			SmTrans xImmediateTrans = null;
			SmTrans xTimeTrans      = null;
			int     iPortTransCount = 0;
			for (SmTrans xTrans : m_xTrans)
				if (xTrans.getSourceState() == xState)
				{
					// When a state has several immediate or timed transitions, the last one in
					// m_xTrans wins. TIME and TIMEPARAM share a single slot.
					SmTrans.Type eType = xTrans.getType();
					if (eType == SmTrans.Type.IMMEDIATE)
						xImmediateTrans = xTrans;
					else if (eType == SmTrans.Type.TIME)
						xTimeTrans = xTrans;
					else if (eType == SmTrans.Type.TIMEPARAM)
						xTimeTrans = xTrans;
					else if (eType == SmTrans.Type.PORT)
					{
						// port transition

						// check how many former state transitions
						if (iPortTransCount == SM_MAX_PIN_TRANSITIONS)
							throw(new SmException("Too many pin transitions from state "+xState.getId()));

						// Uses the same layout as the output byte: the port in the low bits and
						// the value flag in bit 7.
						int iCondition = xTrans.getPort();
						if (xTrans.getValue())
							iCondition |= 1<<7;

						int iTargetStateId = xTrans.getTargetState().getId();
						Integer iTargetStateIdx = xIdToIdx.get(iTargetStateId);
						if (iTargetStateIdx == null)
							throw(new SmException("(1) transition target state is not found, id: " + iTargetStateId));
						// Pair i starts at byte 6+2i.
						data[6 + 2*iPortTransCount + 0] = (byte)(iCondition&0xFF);
						data[6 + 2*iPortTransCount + 1] = (byte)(iTargetStateIdx&0xFF);
						++iPortTransCount;
					}
				}

			// store immediate transition parameters
			if (xImmediateTrans != null)
			{
				// An immediate transition takes precedence over a timed one and writes a zero time
				// word.
				int iTargetStateId = xImmediateTrans.getTargetState().getId();
				Integer iTargetStateIdx = xIdToIdx.get(iTargetStateId);
				if (iTargetStateIdx == null)
					throw(new SmException("(2) transition target state is not found, id: " + iTargetStateId));
				data[2+0] = 0;
				data[2+1] = 0;
				data[4] = (byte)(iTargetStateIdx&0xFF);
			}

			// store time/timeparam transition parameters
			else if (xTimeTrans != null)
			{
				int iTargetStateId = xTimeTrans.getTargetState().getId();
				Integer iTargetStateIdx = xIdToIdx.get(iTargetStateId);
				if (iTargetStateIdx == null)
					throw(new SmException("(3) transition target state is not found, id: " + iTargetStateId));
				// TIME stores half of getTime, so 1000 gives 500, which is 0x01F4. TIMEPARAM sets
				// bit 15 above the parameter, so 3 gives 0x8003. Both are written big-endian into
				// bytes 2 and 3.
				int iTime;
				if (xTimeTrans.getType() == SmTrans.Type.TIME)
					iTime = xTimeTrans.getTime() >> 1;
				else
					iTime = 0x8000 | xTimeTrans.getTimeParam();
				data[2+0] = (byte)((iTime>>8)&0xFF);
				data[2+1] = (byte)(iTime&0xFF);
				data[4] = (byte)(iTargetStateIdx&0xFF);
			}

			// no time transition
			else
			{
				// With no immediate or timed transition, the time word is 0xFFFF and the target is
				// 0.
				data[2+0] = -1;
				data[2+1] = -1;
				data[4] = 0;
			}

			// store transitions count
			data[5] = (byte)iPortTransCount;

			// copy only necessary size
			byte[] data1 = new byte[6+2*iPortTransCount];
			// Keeps only 6+2*count bytes, so two port transitions give a 10-byte record.
			System.arraycopy(data, 0, data1, 0, data1.length);

			// store array
			xIdToStateData.put(xState.getId(), data1);
			iStatesDataLength += data1.length;
		}

		// concat all together
		byte[] data = new byte[1 + 2*iStatesCount + iStatesDataLength];
		// The count must fit in one byte.
		data[0] = (byte)iStatesCount;
		int     p   = 0;
		for (int idx = 0; idx<iStatesCount; ++idx)
		{
			// Offsets count from byte 0 of the image. With records of 6 and 10 bytes, the table
			// ends at 5, the offsets are 5 and 11, and the image is 21 bytes long.
			int iStateOffset = 1+2*iStatesCount + p;  // offset is from the data[0]
			data[1 + 2*idx + 0] = (byte)((iStateOffset>>8)&0xFF);
			data[1 + 2*idx + 1] = (byte)(iStateOffset&0xFF);
			SmState xState = xIdxToState.get(idx);
			// Records are keyed by database id, so the index is first mapped back to its state.
			byte[]  bStateData = xIdToStateData.get(xState.getId());
			System.arraycopy(bStateData, 0, data, iStateOffset, bStateData.length);
			p += bStateData.length;
		}

		return data;
	}

	/**
	 * Loads the machine with the given id, serializes it and prints the bytes as 0x.. values, 16
	 * per line, ending with " };". Any error, including an unparsable id, is printed instead of
	 * thrown.
	 */
	public static void develSerialize( String idStr )
	{
		try
		{
			int id = Integer.parseInt(idStr);
			Sm sm = new Sm();
			sm.updateFromDb(id);
			byte[] data = sm.serialize();
			System.out.print("    ");
			for (int i=0; i<data.length; ++i)
			{
				int x = data[i]&0xFF;
				System.out.print( String.format("0x%02X",x) );
				if (i == data.length-1)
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
		catch( Exception e )
		{
			System.out.println("Error: "+e);
		}
	}
}
