/*
 * Represents one named reader in a native context and hands out SpnxCard objects for the card in
 * it. cardPresent and waitForCardState judge presence by bit 0x20 of the state reported by the
 * native status-change call; waitForCardState reads it once without waiting before it waits.
 * connect opens the card in shared mode, checks the negotiated protocol against the requested one
 * and, for EXCLUSIVE, begins a transaction. On a card error, connect undoes these steps before
 * rethrowing. The nested enums map protocol and sharing choices to native codes.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard.SpnxCardDisposition;
import com.zennenia.tc.tools.DebugTrace;

public class SpnxCardTerminal {

	/**
	 * Native protocol codes; PROTOCOL_ALL's 3 is the bitwise OR of T0's 1 and T1's 2, and lets
	 * connect accept either protocol.
	 */
	public enum SpnxCardProtocol {
		PROTOCOL_T0 {
			@Override
			int getNativeProtocol() {
				return 1;
			}
			@Override
			public String toString() {
				return "T0";
			}
		},
		PROTOCOL_T1 {
			@Override
			int getNativeProtocol() {
				return 2;
			}
			@Override
			public String toString() {
				return "T1";
			}
		},
		PROTOCOL_ALL {
			@Override
			int getNativeProtocol() {
				return 3;
			}
			@Override
			public String toString() {
				return "*";
			}
		};
		abstract int getNativeProtocol();
		public abstract String toString();
	};

	/**
	 * The shown code only ever sends SHARED's native code; EXCLUSIVE acts as a flag that makes
	 * connect and SpnxCard.reconnect begin a transaction.
	 */
	public enum SpnxCardSharing {
		SHARED {
			@Override
			int getNativeSharing() {
				return 2;
			}
			@Override
			public String toString() {
				return "shared";
			}
		},
		EXCLUSIVE {
			@Override
			int getNativeSharing() {
				return 1;
			}
			@Override
			public String toString() {
				return "exclusive";
			}
		};
		abstract int getNativeSharing();
		public abstract String toString();
	};
	
	/**
	 * Derived only from bit 0x20 of the reported reader state: set means PRESENT, clear means
	 * ABSENT.
	 */
	public enum SpnxCardState {
		PRESENT, ABSENT;
	};
	
	/**
	 * Native context handle passed to every status and connect call for this reader; name
	 * identifies the reader within it.
	 */
	private long context;
	private String name;
	
	SpnxCardTerminal(long context, String name) {
		DebugTrace.trace("called. context="+context+". name=["+name+"]");
		this.context = context;
		this.name = name;
	}
	
	public String name() {
		return name;
	}
	
	/**
	 * Checks once with wait time 0 and returns true if the reader is already in the wanted state;
	 * otherwise it waits once. A negative timeout throws.
	 */
	public boolean waitForCardState(SpnxCardState state, long timeout /* milliseconds (0 if no timeout) */) throws SpnxCardException {
		DebugTrace.trace("called. state=["+state.name()+"]. timeout="+timeout);
		try {
			if (timeout < 0) {
				throw new SpnxCardException("negative timeout");
			}
			// Converts the documented "0 means no limit" into -1, which is what the native wait
			// receives.
			if (timeout == 0) {
				timeout = -1;
			}
			// Starts from a known state of 0; the first call, with wait time 0, only serves to
			// learn the current state.
			int[] readerCurrentStates = new int[] {0};
			String[] readerNames = new String[] {name};
			DebugTrace.trace("going to obtain current state");
			int[] readerEventStates = SpnxSCard.SCardGetStatusChange(context, 0, readerCurrentStates, readerNames);
			SpnxCardState readerEventState = (readerEventStates[0] & 0x20) != 0 ? SpnxCardState.PRESENT : SpnxCardState.ABSENT;
			DebugTrace.trace("current state = ["+readerEventState.name()+"]");
			if (readerEventState == state) {
				DebugTrace.trace("going to return true due to current state matches to desired state");
				return true;
			}
			// The reported state is passed back as the known state for the waiting call.
			readerCurrentStates[0] = readerEventStates[0];
			DebugTrace.trace("going to wait for state or timeout due to current state does not match to desired state");
			readerEventStates = SpnxSCard.SCardGetStatusChange(context, timeout, readerCurrentStates, readerNames);
			readerEventState = (readerEventStates[0] & 0x20) != 0 ? SpnxCardState.PRESENT : SpnxCardState.ABSENT;
			DebugTrace.trace("state after waiting = ["+readerEventState.name()+"]");
			// Only one wait is made: if it ends without the wanted state, false is returned with
			// no further wait. Example: waiting for PRESENT, a card inserted within the timeout
			// gives true, while nothing happening in time gives false.
			if (readerEventState == state) {
				DebugTrace.trace("going to return true due to state after waiting matches to desired state");
				return true;
			}
			DebugTrace.trace("going to return false due to state after waiting does not match to desired state");
			return false;
		}
		catch (SpnxCardFatalException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
		}
		return false;
	}
	
	/**
	 * A single read with wait time 0; the raw state is traced in hex whichever way the bit falls.
	 */
	public boolean cardPresent() throws SpnxCardException {
		DebugTrace.trace("called");
		try {
			DebugTrace.trace("going to obtain current state");
			int[] state = SpnxSCard.SCardGetStatusChange(context, 0, new int[] {0}, new String[] {name});
			if ((state[0] & 0x20) != 0) {
				DebugTrace.trace("going to return true due to state="+String.format("%X", state[0]));
				return true;
			}
			DebugTrace.trace("going to return false due to state="+String.format("%X", state[0]));
			return false;
		}
		catch (SpnxCardFatalException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
		}
		return false;
	}
	
	public SpnxCard connect(SpnxCardProtocol protocol, SpnxCardSharing sharing) throws SpnxCardException {
		DebugTrace.trace("called. protocol=["+protocol.name()+"]. sharing=["+sharing.name()+"]");
		// handle stays -1 until the connect call returns, so cleanup only touches a real handle;
		// beginTransactionDone likewise limits ending to a transaction that actually began.
		long handle = -1;
		boolean beginTransactionDone = false;
		try {
			DebugTrace.trace("going to connect");
			int[] actualProtocol = new int[1];
			// always connect in shared mode; exclusivity is obtained via a transaction
			handle = SpnxSCard.SCardConnect(context, name, SpnxCardSharing.SHARED.getNativeSharing(),
				protocol.getNativeProtocol(), actualProtocol);
			DebugTrace.trace("handle="+handle+". actual protocol = ["+actualProtocol[0]+"]");
			// A T0 request accepts only code 1, a T1 request only code 2, and ALL accepts either;
			// anything else throws and goes through the cleanup below.
			if (protocol == SpnxCardProtocol.PROTOCOL_ALL) {
				if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol() && 
						actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T1.getNativeProtocol()) {
					DebugTrace.trace("going to throw exception due to got card with unexpected protocol (T0 or T1 requested)");
					throw new SpnxCardException("Requested protocol: T0 or T1. Got card with unexpected "+
						"protocol (code="+actualProtocol[0]+").");
				}
			}
			else if (protocol == SpnxCardProtocol.PROTOCOL_T0) {
				if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol()) {
					DebugTrace.trace("going to throw exception due to got card with unexpected protocol (T0 requested)");
					throw new SpnxCardException("Requested protocol: T0. Got card with unexpected protocol "+
						"(code="+actualProtocol[0]+").");
				}
			}
			else if (protocol == SpnxCardProtocol.PROTOCOL_T1) {
				if (actualProtocol[0] != SpnxCardProtocol.PROTOCOL_T1.getNativeProtocol()) {
					DebugTrace.trace("going to throw exception due to got card with unexpected protocol (T1 requested)");
					throw new SpnxCardException("Requested protocol: T1. Got card with unexpected protocol "+
						"(code="+actualProtocol[0]+").");
				}
			}
			if (sharing == SpnxCardSharing.EXCLUSIVE) {
				DebugTrace.trace("going to begin exclusive transaction");
				SpnxSCard.SCardBeginTransaction(handle);
				beginTransactionDone = true;
			}
			// After the checks above the code can only be 1 or 2, so any code other than T0's is
			// recorded as T1.
			return new SpnxCard(handle, 
				actualProtocol[0] == SpnxCardProtocol.PROTOCOL_T0.getNativeProtocol() ? SpnxCardProtocol.PROTOCOL_T0 : SpnxCardProtocol.PROTOCOL_T1,
				sharing);
		}
		catch (SpnxCardException ex) {
			// Cleanup on a card error: end the transaction if one began, then disconnect with
			// RESET_CARD. Failures in either step are logged and not thrown, so the original
			// exception is the one rethrown.
			DebugTrace.trace(ex);
			DebugTrace.trace("going to perform cleanup due to exception occurred");
			if (handle != -1) {
				if (beginTransactionDone) {
					DebugTrace.trace("going to end exclusive transaction");
					try {
						SpnxSCard.SCardEndTransaction(handle, SpnxCardDisposition.LEAVE_CARD.getNativeDisposition());
					}
					catch (SpnxCardException e) {
						DebugTrace.trace(e);
						Common.logException(e);
					}
					catch (SpnxCardFatalException e) {
						DebugTrace.trace(e);
						Common.logException(e);
						Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
					}
				}
				DebugTrace.trace("going to disconnect");
				try {
					SpnxSCard.SCardDisconnect(handle, SpnxCardDisposition.RESET_CARD.getNativeDisposition());
				}
				catch (SpnxCardException e) {
					DebugTrace.trace(e);
					Common.logException(e);
				}
				catch (SpnxCardFatalException e) {
					DebugTrace.trace(e);
					Common.logException(e);
					Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
				}
			}
			DebugTrace.trace("going to throw exception");
			throw ex;
		}
		catch (SpnxCardFatalException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
		}
		return null;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
