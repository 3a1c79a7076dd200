/*
 * Picks and builds the right card object for a card placed on a terminal, and gives subclasses the
 * shared card operations. The static connect method opens an exclusive connection and inspects the
 * ATS, or the ATR if there is no ATS, to choose a Classic, Plus, DESFire EV1 or other-card
 * subclass. Each subclass holds the same terminal and card pair, which the request helpers, getUid
 * and disconnect all use. getKey joins the pieces: getDataMode, which the subclass supplies,
 * chooses whether key bytes come from the UID or from card memory, and the configured Wiegand mode
 * then formats those bytes as the key string.
 */
package com.zennenia.tc.reader.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.reader.mifare.Classic.MifareClassicCard;
import com.zennenia.tc.reader.mifare.DesfireEv1.MifareDesfireEv1Card;
import com.zennenia.tc.reader.mifare.Other.MifareOtherCard;
import com.zennenia.tc.reader.mifare.Plus.MifarePlusCard;
import com.zennenia.tc.tools.DebugTrace;

import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public abstract class MifareCard {
	/**
	 * Set only by the constructor; every request, UID read and disconnect goes through this card.
	 */
	protected SpnxCardTerminal terminal;
	protected SpnxCard card;

	/**
	 * Factory method to connect to Mifare card.
	 * 
	 * @param terminal
	 *            Instance of the terminal to connect to
	 * @param treatMfPlusSl1AsOther
	 *            Indicates whether a received MIFARE Plus card operating on
	 *            SL1 should be treated as other card.
	 * @return Mifare card.
	 * @throws MifareException
	 *             on any error.
	 */
	static MifareCard connect(SpnxCardTerminal terminal, boolean treatMfPlusSl1AsOther) throws MifareException {
		// Package-private factory; any failure after the connection opens resets the card before a
		// MifareException is thrown, so no half-open exclusive connection is left behind.
		DebugTrace.trace("called. terminal=[" + terminal.toString() + "]");

		SpnxCard card = null;

		try {
			card = terminal.connect(SpnxCardTerminal.SpnxCardProtocol.PROTOCOL_ALL, SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE);
			DebugTrace.trace("card = [" + card.toString() + "]");

			byte[] ats = card.getAts();
			// A null ATS is the only signal used to choose between the ISO 14443-3-A branch and
			// the ISO 14443-4-A branch.
			if (null == ats) {
				// not ISO 14443-4-A. check if it is ISO 14443-3-A
				DebugTrace.trace("received card does not operate on ISO 14443-4-A. going to try ISO 14443-3-A");

				byte[] atr = card.getAtr();
				DebugTrace.trace("ATR=[" + Tools.bytesToHexString(atr) + "]");
				// The ATR's card standard byte sits 8 bytes from its end; an ATR shorter than 8
				// bytes is read as standard 00 and falls back to the other-card class.
				byte standard = atr.length >= 8 ? atr[atr.length - 8] : 0;

				if (3 != standard) {
					DebugTrace.trace("received card does not operate on ISO 14443-3-A (standard=" + String.format("%02X", standard) + ")");
					return new MifareOtherCard(terminal, card);
				}

				DebugTrace.trace("received card operates on ISO 14443-3-A (standard=03)");
				// Takes the two bytes at offsets length-7 and length-6 as the card name. For
				// example, with a 20-byte ATR the standard byte is atr[12] and the name is
				// atr[13..14]. This step is reached only when the ATR has at least 8 bytes, so the
				// range is always inside the array.
				byte[] cardName = Arrays.copyOfRange(atr, atr.length - 7, atr.length - 5);

				if (Arrays.equals(cardName, Tools.hexStringToBytes("0001"))) {
					DebugTrace.trace("received card is MIFARE CLASSIC 1K card (card name = [" + Tools.bytesToHexString(cardName) + "])");
					return new MifareClassicCard(terminal, card, MifareClassicCard.MifareClassicCardType.CLASSIC_1K);
				} else if (Arrays.equals(cardName, Tools.hexStringToBytes("0002"))) {
					DebugTrace.trace("received card is MIFARE CLASSIC 4K card (card name = [" + Tools.bytesToHexString(cardName) + "])");
					return new MifareClassicCard(terminal, card, MifareClassicCard.MifareClassicCardType.CLASSIC_4K);
				} else if (Arrays.equals(cardName, Tools.hexStringToBytes("0026"))) {
					DebugTrace.trace("received card is MIFARE MINI card (card name = [" + Tools.bytesToHexString(cardName) + "])");
					return new MifareClassicCard(terminal, card, MifareClassicCard.MifareClassicCardType.MINI);
				} else if (Arrays.equals(cardName, Tools.hexStringToBytes("0036"))
						|| Arrays.equals(cardName, Tools.hexStringToBytes("0037"))) {
					DebugTrace.trace("received card is MIFARE PLUS card on SL1 (card name = [" + Tools.bytesToHexString(cardName) + "]). treatMfPlusSl1AsOther="
							+ treatMfPlusSl1AsOther);
					// On security level 1 a Plus card can be downgraded to the other-card class
					// when the caller asks; the true argument marks the Plus instance as SL1.
					return treatMfPlusSl1AsOther ? new MifareOtherCard(terminal, card) : new MifarePlusCard(terminal, card, true);
				} else {
					DebugTrace.trace("received card is OTHER card (card name = [" + Tools.bytesToHexString(cardName) + "])");
					return new MifareOtherCard(terminal, card);
				}
			} else {
				DebugTrace.trace("received card operates on ISO 14443-4-A. ATS=[" + Tools.bytesToHexString(ats) + "]");

				// Compares ATS bytes 1 to 4. copyOfRange pads an ATS shorter than 5 bytes with
				// zeros, and both patterns end in a non-zero byte, so such an ATS falls through to
				// the other-card class. An empty ATS makes copyOfRange throw, and the catch below
				// turns that into the connect error.
				if (Arrays.equals(Tools.hexStringToBytes("75778102"), Arrays.copyOfRange(ats, 1, 5))) {
					DebugTrace.trace("received card is MIFARE DESFIRE EV1 card");
					return new MifareDesfireEv1Card(terminal, card);
				} else if (Arrays.equals(Tools.hexStringToBytes("75778002"), Arrays.copyOfRange(ats, 1, 5))) {
					DebugTrace.trace("received card is MIFARE PLUS card");
					return new MifarePlusCard(terminal, card, false);
				} else {
					DebugTrace.trace("received card is OTHER card");
					return new MifareOtherCard(terminal, card);
				}
			}
		} catch (Exception ex) {
			if (null != card) {
				try {
					// Runs only when connect itself succeeded; a failure during the reset is
					// logged and does not hide the original error.
					card.disconnect(SpnxCard.SpnxCardDisposition.RESET_CARD);
				} catch (SpnxCardException e) {
					DebugTrace.trace(e);
					Common.logException(e);
				}
			}

			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new MifareException(Common.getStr("Mifare.Card.Error.Connect"));
		}
	}

	/**
	 * An instance of the {@link MifareCard} class may be created only via static
	 * factory {@link #connect(SpnxCardTerminal, boolean) connect} operation.
	 * 
	 * @param terminal
	 *            See {@link #connect(SpnxCardTerminal, boolean) connect}.
	 * @param card
	 *            Instance of {@link SpnxCard} class.
	 */
	protected MifareCard(SpnxCardTerminal terminal, SpnxCard card) {
		// Nothing is validated here; callers pass the terminal and the card that connect just
		// opened.
		this.terminal = terminal;
		this.card = card;
	}

	/**
	 * Reconnect mifare card to the {@link SpnxCardTerminal}.
	 * 
	 * @throws MifareException
	 *             on any error.
	 */
	protected void reconnect() throws MifareException {
		DebugTrace.trace("called. card=[" + card.toString() + "]");
		try {
			// Resets the card and takes it back in exclusive mode. An interrupted wait is reported
			// as a reconnect failure, just like a card error.
			card.reconnect(SpnxCard.SpnxCardDisposition.RESET_CARD, SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE, 0L);
			return;
		} catch (SpnxCardException | InterruptedException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new MifareException(Common.getStr("Mifare.Card.Error.Reconnect"));
		}
	}

	/**
	 * Get card UID
	 * 
	 * @return Card UID.
	 * @throws MifareException
	 *             on any error.
	 */
	public byte[] getUid() throws MifareException {
		try {
			byte[] uid = card.getUid();

			// This throw is not caught by the catch below, because that catch only handles
			// SpnxCardException; callers get the same message either way.
			if (null == uid) {
				throw new MifareException(Common.getStr("Mifare.Card.Error.GetUid"));
			}

			return uid;
		} catch (SpnxCardException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new MifareException(Common.getStr("Mifare.Card.Error.GetUid"));
		}
	}

	/**
	 * Get card key
	 * 
	 * @return Card key
	 * @throws MifareException
	 *             on any error.
	 */
	public String getKey() throws MifareException {
		DebugTrace.trace("called");

		// getDataMode is abstract; a null result falls back to reading the key from the UID.
		MifareDataMode dataMode = getDataMode();
		if (null == dataMode) {
			// set to default
			DebugTrace.trace("data mode is not set. going to use MifareDataMode.UID");
			dataMode = MifareDataMode.UID;
		}

		byte[] data = null;

		if (dataMode == MifareDataMode.UID) {
			DebugTrace.trace("going to read key from UID");
			data = getKeyDataFromUid();
		} else {
			DebugTrace.trace("going to read key from memory");
			data = getKeyDataFromMemory();
		}

		// Read fresh from the global settings on every call; an unknown or missing name falls back
		// to W26, the same default used in getKeyDataFromUid.
		MifareWiegandMode wiegandMode = MifareWiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
		if (null == wiegandMode) {
			DebugTrace.trace("wiegand mode is not set. going to use MifareWiegandMode.W26");
			wiegandMode = MifareWiegandMode.W26;
		}

		String key = Tools.bytesToKey(data, wiegandMode);
		DebugTrace.trace("key=[" + key + "]");

		return key;
	}

	/**
	 * Disconnect card
	 */
	public void disconnect() {
		DebugTrace.trace("called");
		try {
			// Errors are logged and swallowed, so a card that has already been removed does not
			// break the reader loop that calls this.
			card.disconnect(SpnxCard.SpnxCardDisposition.RESET_CARD);
		} catch (SpnxCardException ex) {
			Common.logException(ex);
			DebugTrace.trace(ex);
		}
	}

	/**
	 * Both overloads are static, send one command and return the card's reply without checking its
	 * status words; a subclass has to inspect SW1 and SW2 itself.
	 */
	private static ResponseAPDU requestImpl(SpnxCard card, CommandAPDU command) throws MifareException {
		DebugTrace.trace("called. command=[" + commandToString(command) + "]");

		try {
			ResponseAPDU r = card.transmit(command);
			DebugTrace.trace("got response=[" + responseToString(r) + "]");
			return r;
		} catch (SpnxCardException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new MifareException(Common.getStr("Mifare.Card.Error.Request"));
		}
	}

	/**
	 * Raw byte variant: the command and the reply are plain byte arrays, hex-traced, with no APDU
	 * parsing.
	 */
	private static byte[] requestImpl(SpnxCard card, byte[] command) throws MifareException {
		DebugTrace.trace("called. command=[" + Tools.bytesToHexString(command) + "]");

		try {
			byte[] r = card.transmit(command);
			DebugTrace.trace("got response=[" + Tools.bytesToHexString(r) + "]");
			return r;
		} catch (SpnxCardException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new MifareException(Common.getStr("Mifare.Card.Error.Request"));
		}
	}

	protected abstract MifareDataMode getDataMode();

	/**
	 * Get key data from card UID.
	 * 
	 * @return Key data.
	 * @throws MifareException
	 *             on any error.
	 */
	protected byte[] getKeyDataFromUid() throws MifareException {
		DebugTrace.trace("called");

		try {
			DebugTrace.trace("going to get UID");
			byte[] uid = getUid();
			DebugTrace.trace("UID=[" + Tools.bytesToHexString(uid) + "]");
			// adjust UID to current wiegand mode
			MifareWiegandMode mode = MifareWiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
			if (null == mode) {
				DebugTrace.trace("wiegand mode is not set. going to use MifareWiegandMode.W26");
				mode = MifareWiegandMode.W26;
			}

			// Arrays.copyOf keeps the first getByteCount bytes of the UID, or pads with zeros if
			// the UID is shorter. The bytes are then reversed, so UID 04 A1 B2 C3 with a byte
			// count of 3 becomes 04 A1 B2 and then B2 A1 04.
			byte[] data = Arrays.copyOf(uid, mode.getByteCount());
			// reverse UID bytes to have Most Significant Byte first
			data = Tools.reverseBytes(data);

			DebugTrace.trace("key data = [" + Tools.bytesToHexString(data) + "]");

			return data;
		} catch (MifareException ex) {
			// Unlike most methods here, this wraps the original exception as the cause.
			throw new MifareException(ex, Common.getStr("Mifare.Card.Error.GetKeyDataFromUid"));
		}
	}

	/**
	 * Get key data from card memory.
	 * 
	 * @return Key data.
	 * @throws MifareException
	 *             on any error.
	 */
	protected abstract byte[] getKeyDataFromMemory() throws MifareException;

	/**
	 * Instance shortcuts that let subclasses send commands over their own card without passing it
	 * in.
	 */
	protected ResponseAPDU request(CommandAPDU command) throws MifareException {
		return requestImpl(card, command);
	}

	protected byte[] request(byte[] command) throws MifareException {
		return requestImpl(card, command);
	}

	protected static String commandToString(CommandAPDU command) {
		StringBuffer sb = new StringBuffer();

		sb.append("command. ");
		sb.append("CLA=" + String.format("%02X", command.getCLA() & 0xFF) + ". INS=" + String.format("%02X", command.getINS() & 0xFF) + ". ");
		sb.append("P1=" + String.format("%02X", command.getP1() & 0xFF) + ". P2=" + String.format("%02X", command.getP2() & 0xFF) + ". ");
		// Nc and Ne are masked to their low byte, so a length of 256 prints as 00 and longer
		// extended lengths print only their last byte.
		sb.append("NC=" + String.format("%02X", command.getNc() & 0xFF) + ". NE=" + String.format("%02X", command.getNe() & 0xFF) + " . ");
		sb.append("data=[" + Tools.bytesToHexString(command.getData()) + "]");

		return sb.toString();
	}

	protected static String responseToString(ResponseAPDU response) {
		StringBuffer sb = new StringBuffer();

		sb.append("response. ");
		sb.append("SW1=" + String.format("%02X", response.getSW1() & 0xFF) + ". SW2=" + String.format("%02X", response.getSW2() & 0xFF) + ". ");
		// Nr is masked the same way, so a response longer than 255 bytes shows only the low byte
		// of its length.
		sb.append("NR=" + String.format("%02X", response.getNr() & 0xFF) + ". ");
		sb.append("data=[" + Tools.bytesToHexString(response.getData()) + "]");

		return sb.toString();
	}

	public abstract void createSpnxReaderMfMasterCard() throws MifareException;

	/**
	 * Writes a vCard onto the card; only card kinds that can hold one override this.
	 */
	public void performVCardEmission(String fn, String org, String title, String email, String tel) throws MifareException {
		// The default for every card kind that does not override this method: the call always
		// fails with the localized "not supported" message.
		throw new MifareException(Common.getStr("Mifare.Card.Error.VCardNotSupported"));
	}

}
