/*
 * Wraps one connected card handle from the native smart-card layer and provides operations on it:
 * reading and checking the ATR, fetching ATS or UID, sending raw or javax.smartcardio APDUs,
 * disconnecting, reconnecting and switching the reader to ISO 14443 layer 4. Native calls use the
 * stored handle, and transmits also use the protocol fixed when the card was created. The sharing
 * field is shared state. When it is EXCLUSIVE, a transaction is open on the handle, so disconnect
 * and reconnect end it first, and reconnect begins a new one if the new sharing is exclusive.
 * SpnxCardFatalException is never passed on; it goes to Common.fatalErrorNoOwner, and the method
 * then returns null or nothing.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal.SpnxCardProtocol;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal.SpnxCardSharing;
import com.zennenia.tc.tools.DebugTrace;

import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SpnxCard {
	
	/**
	 * Disposition codes handed to the native layer when disconnecting, reconnecting or ending a
	 * transaction; toString gives a readable label.
	 */
	public enum SpnxCardDisposition {
		LEAVE_CARD {
			@Override
			int getNativeDisposition() {
				return 0;
			}
			@Override
			public String toString() {
				return "leave card";
			}
		},
		RESET_CARD {
			@Override
			int getNativeDisposition() {
				return 1;
			}
			@Override
			public String toString() {
				return "reset card";
			}
		},
		UNPOWER_CARD {
			@Override
			int getNativeDisposition() {
				return 2;
			}
			@Override
			public String toString() {
				return "unpower card";
			}
		};
		abstract int getNativeDisposition();
		public abstract String toString();
	};
	
	/**
	 * Native card handle from SpnxCardTerminal.connect; it is passed to every native call and is
	 * not reassigned, including after reconnect.
	 */
	private long handle;
	/**
	 * Only T0 or T1, as resolved by connect; reconnect requires the card to come back on this same
	 * protocol.
	 */
	private SpnxCardProtocol protocol;
	/**
	 * Mutable, because reconnect replaces it; it decides whether an open transaction must be ended
	 * before disconnecting or reconnecting.
	 */
	private SpnxCardSharing sharing;

	/**
	 * Package-private; connect builds the card after the protocol check and, for EXCLUSIVE, after
	 * the transaction has begun.
	 */
	SpnxCard(long handle, SpnxCardProtocol protocol, SpnxCardSharing sharing) {
		DebugTrace.trace("called. handle="+handle+". protocol=["+protocol.name()+"]. sharing=["+sharing.name()+"]");
		this.handle = handle; 
		this.protocol = protocol;
		this.sharing = sharing;
	}
	
	/**
	 * Reads the ATR through SCardStatus and runs checkAtr on it, so only an ATR of the form
	 * checkAtr enforces is returned; any SpnxCardException is rethrown with an "ATR request
	 * failed: " prefix.
	 */
	public byte[] getAtr() throws SpnxCardException {
		DebugTrace.trace("called");
		try {
			DebugTrace.trace("going to request ATR");
			int[] state = new int[1];
			byte[] atr = SpnxSCard.SCardStatus(handle, state);
			DebugTrace.trace("ATR=["+Common.bytesToHexString(atr)+"]");
			DebugTrace.trace("going to check ATR");
			checkAtr(atr);
			return atr;
		}
		catch (SpnxCardException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new SpnxCardException("ATR request failed: "+ex.getMessage());
		}
		catch (SpnxCardFatalException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
		}
		return null;
	}
	
	/**
	 * Sends the fixed ATS request and treats the last two response bytes as the status word. 6A81
	 * (function not supported) gives null instead of an exception, and any status other than 9000
	 * throws. Example: response 05 78 80 70 02 90 00 gives ATS 0578807002.
	 */
	public byte[] getAts() throws SpnxCardException {
		DebugTrace.trace("called");
		try {
			DebugTrace.trace("going to request ATS");
			byte[] response = transmit(Common.hexStringToBytes("FFCA010000"));
			if (response.length < 2) {
				DebugTrace.trace("going to throw exception due to invalid response length (less than 2)");
				throw new SpnxCardException("ATS request failed: invalid response length (less than 2)");
			}
			byte[] sw = Arrays.copyOfRange(response, response.length-2, response.length);
			if (sw[0]==0x6A && sw[1]==(byte) 0x81) {
				DebugTrace.trace("going to return NULL due to function not supported");
				return null;
			}
			
			if (sw[0]!=(byte) 0x90 || sw[1]!=(byte) 0x00) {
				DebugTrace.trace("going to throw exception due to request failed with code "+Common.bytesToHexString(sw));
				throw new SpnxCardException("ATS request failed with code "+Common.bytesToHexString(sw));
			}
			byte[] ats = Arrays.copyOfRange(response, 0, response.length-2);
			DebugTrace.trace("ATS=["+Common.bytesToHexString(ats)+"]");
			return ats;
		}
		catch (SpnxCardException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new SpnxCardException("ATS request failed: "+ex.getMessage());
		}
	}
	
	/**
	 * Same handling as getAts, but with the UID request: 6A81 gives null, and 9000 gives the bytes
	 * before the status word, e.g. 04 A2 1B 3C 90 00 gives UID 04A21B3C; fewer than two bytes or
	 * another status throws.
	 */
	public byte[] getUid() throws SpnxCardException {
		DebugTrace.trace("called");
		try {
			DebugTrace.trace("going to request UID");
			byte[] response = transmit(Common.hexStringToBytes("FFCA000000"));
			if (response.length < 2) {
				DebugTrace.trace("going to throw exception due to invalid response length (less than 2)");
				throw new SpnxCardException("UID request failed: invalid response length (less than 2)");
			}
			byte[] sw = Arrays.copyOfRange(response, response.length-2, response.length);
			if (sw[0]==0x6A && sw[1]==(byte) 0x81) {
				DebugTrace.trace("going to return NULL due to function not supported");
				return null;
			}
			if (sw[0]!=(byte) 0x90 || sw[1]!=(byte) 0x00) {
				DebugTrace.trace("going to throw exception due to request failed with code "+Common.bytesToHexString(sw));
				throw new SpnxCardException("UID request failed with code = ["+Common.bytesToHexString(sw)+"]");
			}
			byte[] uid = Arrays.copyOfRange(response, 0, response.length-2);
			DebugTrace.trace("UID=["+Common.bytesToHexString(uid)+"]");
			return uid;
		}
		catch (SpnxCardException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new SpnxCardException("UID request failed: "+ex.getMessage());
		}
	}

	/**
	 * Sends raw bytes with the stored protocol's native code and returns the whole response,
	 * status word included. A SpnxCardException from the native call passes through unchanged;
	 * only the fatal exception is caught here.
	 */
	public byte[] transmit(byte[] command) throws SpnxCardException {
		DebugTrace.trace("called. command=["+Common.bytesToHexString(command)+"]");
		try {
			byte[] response = SpnxSCard.SCardTransmit(handle, protocol.getNativeProtocol(), command);
			DebugTrace.trace("response=["+Common.bytesToHexString(response)+"]");
			return response;
		}
		catch (SpnxCardFatalException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
		}
		return null;
	}
	
	/**
	 * Bridge for javax.smartcardio callers: the full response bytes, status word included, are
	 * wrapped as a ResponseAPDU.
	 */
	public ResponseAPDU transmit(CommandAPDU command) throws SpnxCardException {
		return new ResponseAPDU(transmit(command.getBytes()));
	}
	
	/**
	 * An open transaction is ended with LEAVE_CARD, so the requested disposition is applied only
	 * once, on disconnect. A failure to end the transaction is only logged, and the disconnect
	 * still goes ahead.
	 */
	public void disconnect(SpnxCardDisposition disposition) throws SpnxCardException {
		DebugTrace.trace("called. disposition=["+disposition.name()+"]");
		try {
			if (sharing == SpnxCardSharing.EXCLUSIVE) {
				DebugTrace.trace("going to end exclusive transaction");
				try {
					SpnxSCard.SCardEndTransaction(handle, SpnxCardDisposition.LEAVE_CARD.getNativeDisposition());
				}
				catch (SpnxCardException ex) {
					DebugTrace.trace(ex);
					Common.logException(ex);
				}
			}
			SpnxSCard.SCardDisconnect(handle, disposition.getNativeDisposition());
		}
		catch (SpnxCardFatalException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
		}
	}
	
	// timeout = milliseconds
	public void reconnect(SpnxCardDisposition disposition, SpnxCardSharing sharing, long timeout) throws SpnxCardException {
		// Ends any open transaction, then retries the native reconnect until it succeeds or
		// timeout ms have passed since the first attempt. The reconnect always uses shared mode,
		// the stored protocol and the given disposition. On success the negotiated protocol must
		// equal the stored one; only then is the new sharing stored, and a transaction begun if it
		// is EXCLUSIVE.
		DebugTrace.trace("called. disposition=["+disposition.name()+"]. sharing=["+sharing.name()+"]. timeout="+timeout);
		try {
			if (this.sharing == SpnxCardSharing.EXCLUSIVE) {
				try {
					SpnxSCard.SCardEndTransaction(handle, SpnxCardDisposition.LEAVE_CARD.getNativeDisposition());
				}
				catch (SpnxCardException ex) {
					DebugTrace.trace(ex);
					Common.logException(ex);
				}
			}
			int actualProtocol[] = new int[1];
			long now = System.currentTimeMillis();
			// Polling loop: each SpnxCardException is swallowed and retried after 25 ms until the
			// deadline, and past it the last error is thrown; with 5000 ms this is at most about
			// 200 attempts.
			while (true) {
				try {
					SpnxSCard.ScardReconnect(handle, SpnxCardSharing.SHARED.getNativeSharing(), protocol.getNativeProtocol(), disposition.getNativeDisposition(), actualProtocol);
				}
				catch (SpnxCardException e) {
					// Strict comparison: even with a timeout of 0, failed attempts are retried
					// until the clock has moved past the starting millisecond.
					if (System.currentTimeMillis() > now+timeout) {
						DebugTrace.trace(e);
						Common.logException(e);
						throw e;
					}
					try {
						Thread.sleep(25); // delay for polling
					}
					catch (InterruptedException ex) {
						// Restores the interrupt flag so callers can still see it, then gives up
						// with a card error.
						Thread.currentThread().interrupt();
						throw new SpnxCardException("interrupted");
					}
					continue;
				}
				break;
			}
			DebugTrace.trace("reconnected. actual protocol = "+actualProtocol[0]);
			// protocol is not updated here, so a different negotiated protocol would leave
			// transmit sending the stored protocol's code.
			if (protocol.getNativeProtocol() != actualProtocol[0]) {
				DebugTrace.trace("going to throw exception due to actual protocol differs from previously obtained");
				throw new SpnxCardException("actual protocol after reconnection differs from previously obtained");
			}
			// Updated only after the reconnect succeeded with the same protocol; any earlier
			// failure leaves the old value.
			this.sharing = sharing;
			if (this.sharing == SpnxCardSharing.EXCLUSIVE) {
				DebugTrace.trace("going to begin exclusive transaction");
				SpnxSCard.SCardBeginTransaction(handle);
			}
		}
		catch (SpnxCardFatalException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.fatalErrorNoOwner(Common.getStr("Common.fatalErrorMessage"));
		}
	}
	
	/**
	 * Sends a fixed reader command sequence: start a transparent session, turn RF on, switch
	 * protocol, then parse the switch reply. It returns false only when the reply's embedded
	 * status is not 009000; activateIso14443Layer4 treats that as worth one retry, and every other
	 * mismatch throws. Once the session has started, finally sends the end command whether the
	 * body returns or throws.
	 */
	private boolean activateIso14443Layer4Impl() throws SpnxCardException {
		DebugTrace.trace("called");
		// Set only after the start command succeeded, so finally does not try to end a session
		// that never opened.
		boolean sessionStarted = false;
		try {
			DebugTrace.trace("going to start transparent session");
			byte[] command = Common.hexStringToBytes("FFC2000002810000");
			byte[] response = transmit(command);
			if (!Arrays.equals(Common.hexStringToBytes("C0030090009000"), response)) {
				DebugTrace.trace("going to throw exception due to failed to start transparent session");
				throw new SpnxCardException("failed to start transparent session");
			}
			sessionStarted = true;

			DebugTrace.trace("going to turn RF on");
			command = Common.hexStringToBytes("FFC2000002840000");
			response = transmit(command);
			if (!Arrays.equals(Common.hexStringToBytes("C0030090009000"), response)) {
				DebugTrace.trace("going to throw exception due to failed to turn RF on");
				throw new SpnxCardException("failed to turn RF on");
			}
			
			DebugTrace.trace("going to switch protocol");
			command = Common.hexStringToBytes("FFC20002048F020004");
			response = transmit(command);
			if (response.length < 2) {
				DebugTrace.trace("going to throw exception due to response length less than 2");
				throw new SpnxCardException("failed to switch protocol (response length less than 2)");
			}
			byte[] sw = Arrays.copyOfRange(response, response.length-2, response.length);
			if (!Arrays.equals(Common.hexStringToBytes("9000"), sw)) {
				DebugTrace.trace("going to throw exception due to request failed with code "+Common.bytesToHexString(sw));
				throw new SpnxCardException("failed to switch protocol (request failed with code "+Common.bytesToHexString(sw)+")");
			}
			// Expected reply layout: C0 03, three status bytes, 5F 51, a length byte at index 7,
			// that many ATR bytes and a trailing 9000.
			if (response.length < 7) {
				DebugTrace.trace("going to throw exception due to response length less than 7");
				throw new SpnxCardException("failed to switch protocol (response length less than 7)");
			}
			if (response[0]!=(byte) 0xC0 || response[1]!=(byte) 0x03) {
				DebugTrace.trace("going to throw exception due to response contains invalid tag or length");
				throw new SpnxCardException("failed to switch protocol (response contains invalid tag or length)");
			}
			byte[] status = Arrays.copyOfRange(response, 2, 5);
			if (!Arrays.equals(Common.hexStringToBytes("009000"), status)) {
				DebugTrace.trace("going to return false due to request failed with status "+Common.bytesToHexString(status));
				return false;
			}
			if (response[5]!=(byte) 0x5F || response[6]!=(byte) 0x51) {
				DebugTrace.trace("going to throw exception due to response contains invalid ATR data element");
				throw new SpnxCardException("failed to switch protocol (response contains invalid ATR data element)");
			}
			// Example: response[7] = 0x0A requires 10 + 10 = 20 bytes in all, namely 8 leading
			// bytes, 10 ATR bytes at indexes 8 to 17 and the two status bytes.
			if (response.length != 10+response[7]) {
				DebugTrace.trace("going to throw exception due to response length must be "+(10+response[7]));
				throw new SpnxCardException("failed to switch protocol (response length must be "+(10+response[7])+")");
			}
			byte[] atr = Arrays.copyOfRange(response, 8, response.length-2);
			try {
				checkAtr(atr);
			} catch (SpnxCardException ex) { // ATR invalid
				DebugTrace.trace(ex);
				Common.logException(ex);
				DebugTrace.trace("going to throw exception due to response contains invalid ATR");
				throw new SpnxCardException("failed to switch protocol (response contains invalid ATR)");
			}
			return true;
		} finally {
			// A mismatching reply to the end command is only logged, so it does not change the
			// body's result.
			if (sessionStarted) {
				DebugTrace.trace("going to end transparent session");
				byte[] command = Common.hexStringToBytes("FFC2000002820000");
				byte[] response = transmit(command);
				if (!Arrays.equals(Common.hexStringToBytes("C0030090009000"), response)) {
					DebugTrace.trace("failed to end transparent session");
					Common.log("failed to end transparent session");
				}
			}
		}
	}
	
	/**
	 * Exceptions from the first attempt propagate without a retry. A first false triggers one
	 * reset and retry: reconnect with RESET_CARD, keeping the current sharing, within 5000 ms,
	 * wait the configured delay, then try again; a second false throws.
	 */
	public void activateIso14443Layer4() throws SpnxCardException {
		if (activateIso14443Layer4Impl()) {
			return;
		}
		DebugTrace.trace("going to reconnect and take one more try due to activateIso14443Layer4Impl() failed first time");
		reconnect(SpnxCardDisposition.RESET_CARD, sharing, 5000);
		long delay = Configuration.get().getValueInt("SpnxCard.ActivateIso14443Layer4.Delay");
		// A configured value below 1 falls back to 2500 ms; e.g. 0 waits 2500 ms, while 400 waits
		// 400 ms.
		if (delay < 1){
			delay = 2500;
		}
		DebugTrace.trace("delay="+delay);
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Common.logException(e);
			DebugTrace.trace(e);
			Thread.currentThread().interrupt();
			throw new SpnxCardException("interrupted");
		}
		if (!activateIso14443Layer4Impl()) {
			DebugTrace.trace("going to throw exception due to activateIso14443Layer4Impl() failed second time");
			throw new SpnxCardException("activateIso14443Layer4Impl() failed second time");
		}
	}
	
	@Override
	public String toString() {
		return "protocol=["+protocol.toString()+"]. sharing=["+sharing.toString()+"]";
	}
	
	/**
	 * Accepts one fixed ATR form: TS 3B, T0 with high nibble 8 whose low nibble K sets the total
	 * length to 5 + K, TD1 80, TD2 01, and a last byte equal to the XOR of every byte from T0 up
	 * to the one before it. Example: T0 = 0x8A means K = 10, so the ATR must be 15 bytes long.
	 */
	private void checkAtr(byte[] atr) throws SpnxCardException {
		if (atr == null) {
			throw new SpnxCardException("ATR is NULL");
		}
		if (atr.length < 5) {
			throw new SpnxCardException("invalid ATR length (less than 5)");
		}
		if (atr[0] != 0x3B) {
			throw new SpnxCardException("invalid initial header");
		}
		if ((atr[1] & 0xF0) != 0x80) {
			throw new SpnxCardException("invalid T0 header");
		}
		if (atr.length != (5+(atr[1] & 0x0F))) {
			throw new SpnxCardException("invalid ATR length (must be "+(5+(atr[1] & 0x0F))+")");
		}
		if (atr[2] != (byte) 0x80) {
			throw new SpnxCardException("invalid TD1 header");
		}
		if (atr[3] != (byte) 0x01) {
			throw new SpnxCardException("invalid TD2 header");
		}
        byte xor = 0;
        // Starts at index 1 so TS is left out, and stops before the last byte, which is the
        // checksum being compared.
        for (int i=1; i<atr.length-1; ++i) {
        	xor = (byte) (xor^atr[i]);
        }
        if (atr[atr.length-1] != xor) {
        	throw new SpnxCardException("invalid TCK header");
        }
	}
}
