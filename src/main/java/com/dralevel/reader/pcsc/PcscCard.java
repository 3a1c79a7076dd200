/*
 * Identifies a card that a PC/SC terminal presents and wraps it in the matching card subclass,
 * which then shares this base for sending APDUs, reading the UID and building a key string. The
 * static connect method opens an exclusive connection and runs a fixed order of probes (HCE, then
 * ATS, EMV, ATR bytes or the ISO 14443-4 tests), and the first match wins. getKey picks UID or
 * memory data through the subclass's data mode, then shapes it by the configured Wiegand mode.
 * Static helpers wrap work in a reader transparent session that is ended only when it was started.
 */
package com.dralevel.reader.pcsc;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.Common;
import com.dralevel.reader.Configuration;
import com.dralevel.reader.LicenseManager;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.Other.PcscOtherCard;
import com.dralevel.reader.pcsc.emv.EmvCard;
import com.dralevel.reader.pcsc.hce.HCECard;
import com.dralevel.reader.pcsc.lf.LowFrequencyCard;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1Card;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCardMemorySize;
import com.dralevel.reader.pcsc.mifare.SmartMX.MifareSmartMXCard;
import com.dralevel.reader.pcsc.mifare.Ultralight.MifareUltralightCard;

import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Subclasses supply the data mode and the memory key reader; everything else here works on the
 * shared card handle.
 */
public abstract class PcscCard {
	protected final ReaderParams readerParams;
    protected SpnxCardTerminal terminal;
    /**
     * Handle used by request, getUid, reconnect and disconnect; it is set once in the constructor
     * from the connection opened in connect.
     */
    protected SpnxCard card;
    
    /**
     * The probe order decides the result, since each test returns as soon as it matches, and every
     * path that does not match a known type ends in PcscOtherCard. A card that answers with an ATS
     * goes through EMV, Smart.MX, DESFire and Plus tests. One without an ATS goes through EMV, the
     * low-frequency ATR check and the ATR standard and name bytes.
     */
    static PcscCard connect(PcscCardReader reader, SpnxCardTerminal terminal, boolean treatMfPlusSl1AsOther, ReaderParams readerParams, LicenseManager licenseManager) throws PcscException, InterruptedException {
        Tracer.trace("called. terminal=[" + terminal.toString() + "]");

        // Held outside the try so both catch blocks can reset it; it stays null if
        // terminal.connect throws, and resetCard then does nothing.
        SpnxCard card = null;

        try {
        	// Exclusive sharing keeps other PC/SC clients off the card while it is probed, with a
        	// timeout argument of 5000.
        	final SpnxCard _card = terminal.connect(SpnxCardTerminal.SpnxCardProtocol.PROTOCOL_ALL, SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE, 5000L);
        	card = _card;
            Tracer.trace("card = [" + _card.toString() + "]");
            
            Tracer.trace("Checking for HCE card support.");
            
            PcscCard pcscCard;
            
            // HCE is checked before anything else, even before reading the ATS.
            if ((pcscCard = HCECard.testHce(terminal, card, readerParams)) != null) {
            	return pcscCard;
            }

            // A null ATS means the card did not answer as ISO 14443-4-A, so identification falls
            // back to EMV and then the ATR bytes.
            byte[] ats = PiccA.getAts(_card);
            if (ats == null) {
            	Tracer.trace("Received card does not operate on ISO 14443-4-A.");
            	
            	Tracer.trace("Checking for EMV card support.");
            	if ((pcscCard = EmvCard.test(readerParams, terminal, _card)) != null) {
            		Tracer.trace("Received card is EMV card.");
            		return pcscCard;
            	}
            	
            	Tracer.trace("Trying to get ATR.");
            	
            	final byte[] atr = _card.getAtr();
            	Tracer.trace("ATR=[" + Tools.bytesToHexString(atr) + "]");

                Tracer.trace("Checking for low frequency card.");
            	if (LowFrequencyCard.checkATR(atr)) {
            		Tracer.trace("Received card is a low frequency card.");
            		return LowFrequencyCard.createLowFrequencyCard(terminal, _card, atr, readerParams);
            	}

            	Tracer.trace("Going to try ISO 14443-3-A");
            	// Byte fixed relative to the ATR end: the eighth byte from the end is read as the
            	// standard code, 0x03 selecting the ISO 14443-3-A branch. An ATR shorter than 8
            	// bytes is read as standard 00 and falls back to the other-card class.
            	final byte standard = atr.length >= 8 ? atr[atr.length - 8] : 0;
            	if (standard != 0x03) {
                    Tracer.trace("received card does not operate on ISO 14443-3-A (standard=" + String.format("%02X", standard) + ")");
                    return new PcscOtherCard(terminal, _card, readerParams);
            	}

                Tracer.trace("received card operates on ISO 14443-3-A (standard=03)");
            	
                // The two bytes right after the standard byte: with a 20-byte ATR the standard is
                // at index 12 and the name is indices 13 and 14. The ATR is at least 8 bytes here,
                // because a shorter one gives standard 0 and has already returned.
                final byte[] cardName = Arrays.copyOfRange(atr, atr.length - 7, atr.length - 5);
                if (Arrays.equals(cardName, Tools.hexStringToBytes("0001"))) {
                    Tracer.trace("received card is MIFARE CLASSIC 1K card (card name = [" + Tools.bytesToHexString(cardName) + "])");
                    return new MifareClassicCard(reader, terminal, _card, MifareClassicCard.MifareClassicCardType.CLASSIC_1K, readerParams);
                }
                if (Arrays.equals(cardName, Tools.hexStringToBytes("0002"))) {
                    Tracer.trace("received card is MIFARE CLASSIC 4K card (card name = [" + Tools.bytesToHexString(cardName) + "])");
                    return new MifareClassicCard(reader, terminal, _card, MifareClassicCard.MifareClassicCardType.CLASSIC_4K, readerParams);
                }

            	if (Arrays.equals(cardName, Tools.hexStringToBytes("0026"))) {
            		Tracer.trace("received card is MIFARE MINI card (card name = [" + Tools.bytesToHexString(cardName) + "])");
            		return new MifareClassicCard(reader, terminal, _card, MifareClassicCard.MifareClassicCardType.MINI, readerParams);
            	}

                // Two different name codes both map to Ultralight.
                if (Arrays.equals(cardName, Tools.hexStringToBytes("0003")) || Arrays.equals(cardName, Tools.hexStringToBytes("003A"))) {
                    Tracer.trace("received card is MIFARE ULTRALIGHT card (card name = [" + Tools.bytesToHexString(cardName) + "])");
                    return new MifareUltralightCard(terminal, _card, readerParams);
                }
                
                // A null size means the card is not taken as a Plus on SL1, and it falls through
                // to the other-card class.
                MifarePlusCardMemorySize plusMemorySize = MifarePlusCard.detectMemorySize(_card, atr);
                if (plusMemorySize != null) {
                	// When the parameter equals 1, it takes precedence over treatMfPlusSl1AsOther
                	// for the three known sizes, mapping each to the Classic type of the same
                	// size; any other size falls through to the line below.
                	boolean readMfPlusSl1AsClassic = readerParams.getInt("P", "SL1_TREAT_AS_CLASSIC") == 1;
                	Tracer.trace("received card is MIFARE PLUS " + plusMemorySize + " card on SL1 (card name = [" + Tools.bytesToHexString(cardName) + "]), " +
                			"treatMfPlusSl1AsOther=" + treatMfPlusSl1AsOther + ", readMfPlusSl1AsClassic=" + readMfPlusSl1AsClassic);
                	if (readMfPlusSl1AsClassic) {
	                	if (plusMemorySize == MifarePlusCardMemorySize.PLUS_1K) {
	                		return new MifareClassicCard(reader, terminal, _card, MifareClassicCard.MifareClassicCardType.CLASSIC_1K, readerParams);
	                	} else if (plusMemorySize == MifarePlusCardMemorySize.PLUS_2K) {
	                		return new MifareClassicCard(reader, terminal, _card, MifareClassicCard.MifareClassicCardType.CLASSIC_2K, readerParams);
	                	} else if (plusMemorySize == MifarePlusCardMemorySize.PLUS_4K) {
	                		return new MifareClassicCard(reader, terminal, _card, MifareClassicCard.MifareClassicCardType.CLASSIC_4K, readerParams);
	                	}
                	}
                	// The final true marks the SL1 path; the ISO 14443-4 Plus branch passes false.
                	return treatMfPlusSl1AsOther ? new PcscOtherCard(terminal, _card, readerParams) : new MifarePlusCard(reader, terminal, _card, readerParams, true);
                }

                Tracer.trace("received card is OTHER card (card name = [" + Tools.bytesToHexString(cardName) + "])");
            	return new PcscOtherCard(terminal, _card, readerParams);
            	
            }

            Tracer.trace("received card operates on ISO 14443-4-A. ATS=[" + Tools.bytesToHexString(ats) + "]");

            Tracer.trace("Checking for EMV card support.");
            // EMV is tested before the MIFARE tests, so a card that passes EMV is never checked as
            // Smart.MX, DESFire or Plus.
            if ((pcscCard = EmvCard.test(readerParams, terminal, _card)) != null) {
            	Tracer.trace("Received card is EMV card.");
            	return pcscCard;
            }

            Tracer.trace("Checking card is Mifare Smart.MX");
            // Only the Smart.MX probe takes the license manager.
            pcscCard = MifareSmartMXCard.testSmartMxCard(licenseManager, reader, terminal, _card, readerParams);
            if (pcscCard != null) {
            	Tracer.trace("Received card is Smart.MX card: " + pcscCard);
            	return pcscCard;
            }
            
            Tracer.trace("Checking card is Mifare DesFire");
            if (MifareDesfireEv1Card.test(_card)) {
            	Tracer.trace("Received card is Mifare DesFire");
            	return new MifareDesfireEv1Card(reader, terminal, _card, readerParams);
            }

            Tracer.trace("Checking card is Mifare Plus");
            if (MifarePlusCard.test(_card)) {
            	Tracer.trace("Received card is Mifare Plus");
                return new MifarePlusCard(reader, terminal, _card, readerParams, false);
            }
            
            
            Tracer.trace("Received card is other card. ");
            return new PcscOtherCard(terminal, _card, readerParams);
            

        } catch(SpnxCardException ex) {
            // A transport failure is only traced; the caller gets a described exception keyed
            // "Mifare.Card.Error.Connect" without the original cause.
            Tracer.trace(ex);

            resetCard(card);

            throw new DescribedPcscException("Mifare.Card.Error.Connect");
        } catch(Exception ex) {
            // Any other exception, including PcscException and InterruptedException from the
            // probes, is rethrown unchanged after the card is reset.
            Tracer.trace(ex);

            resetCard(card);

            throw ex;
        }
    }

    /**
     * Resets a card that connected but failed during probing, so the exclusive connection is
     * released. A failed disconnect is only traced.
     */
    private static void resetCard(SpnxCard card) {
        if (card != null) {
            try {
                card.disconnect(SpnxCard.SpnxCardDisposition.RESET_CARD);

            } catch(SpnxCardException _ex) {
                Tracer.trace(_ex);
            }
        }
    }

    protected PcscCard(SpnxCardTerminal terminal, SpnxCard card, ReaderParams readerParams) {
        this.terminal = terminal;
        this.card = card;
        this.readerParams = readerParams;
    }

    /**
     * Resets the card and reopens it with exclusive sharing and the same 5000 timeout that connect
     * uses.
     */
    public void reconnect() throws PcscException, InterruptedException {
        Tracer.trace("called. card=[" + card.toString() + "]");

        try {
            card.reconnect(SpnxCard.SpnxCardDisposition.RESET_CARD, SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE, 5000L);
            return;

        } catch(SpnxCardException ex) {
            Tracer.trace(ex);
            throw new DescribedPcscException("Mifare.Card.Error.Reconnect");
        }
    }

    // a card's UID is used as a key
    protected byte[] getKeyDataFromUid() throws PcscException {
        Tracer.trace("called");

        try {
            Tracer.trace("going to get UID");
            final byte[] uid = getUid();
            Tracer.trace("UID=[" + Tools.bytesToHexString(uid) + "]");
            WiegandMode mode = WiegandMode.fromName(readerParams.getString("WIEGAND", "MODE"));
            // An unset or unknown mode falls back to W26; getKey repeats the same fallback, so
            // both agree on the byte count.
            if (mode == null) {
            	Tracer.trace("wiegand mode is not set. going to use MifareWiegandMode.W26" );
        		mode = WiegandMode.W26;
            }
            byte[] data = Arrays.copyOf(uid, mode.getByteCount());
            // Reversal is the default, and the configuration flag turns it off.
            if (Configuration.get().getValueBoolean("MifareCard.GetKeyDataFromUid.SkipReverse")) {
            	Tracer.trace("going to skip reverse due to configuration flag");
            } else data = Tools.reverseBytes(data);

            Tracer.trace("key data = [" + Tools.bytesToHexString(data) + "]");
            return data;

        } catch(PcscException ex) {
            throw new DescribedPcscException("Mifare.Card.Error.GetKeyDataFromUid", ex);
        }
    }

    /**
     * getKeyDataFromMemory is called by getKey only when the data mode is not UID.
     */
    protected abstract PcscDataMode getDataMode();
    protected abstract byte[] getKeyDataFromMemory() throws PcscException, InterruptedException;

    protected ResponseAPDU request(CommandAPDU command) throws PcscException {
        return requestImpl(card, command);
    }

    protected byte[] request(byte[] command) throws PcscException {
        return requestImpl(card, command);
    }

    /**
     * Each field is masked with 0xFF and printed as two hex digits, so only the low byte of Nc and
     * Ne appears; an Ne of 256 prints as 00.
     */
    protected static String commandToString(CommandAPDU command) {
        return "command. CLA=" + String.format("%02X", command.getCLA() & 0xFF) + ". INS=" + String.format("%02X", command.getINS() & 0xFF) + ". P1=" + String.format("%02X", command.getP1() & 0xFF) + ". P2=" + String.format("%02X", command.getP2() & 0xFF) + ". NC=" + String.format("%02X", command.getNc() & 0xFF) + ". NE=" + String.format("%02X", command.getNe() & 0xFF) + " . data=[" + Tools.bytesToHexString(command.getData()) + "]";
    }

    protected static String responseToString(ResponseAPDU response) {
        return "response. SW1=" + String.format("%02X", response.getSW1() & 0xFF) + ". SW2=" + String.format("%02X", response.getSW2() & 0xFF) + ". NR=" + String.format("%02X", response.getNr() & 0xFF) + ". data=[" + Tools.bytesToHexString(response.getData()) + "]";
    }
    
    /**
     * A null UID from the card gets the same described exception as a transport failure, so
     * callers never receive null.
     */
    public byte[] getUid() throws PcscException {
        try {
            byte[] uid = card.getUid();
            if(uid == null) throw new DescribedPcscException("Mifare.Card.Error.GetUid");
            return uid;

        } catch(SpnxCardException ex) {
            Tracer.trace(ex);
            throw new DescribedPcscException("Mifare.Card.Error.GetUid");
        }
    }
    
    /**
     * The data array, from UID or memory, is changed in place by the facility step before being
     * formatted by the Wiegand mode.
     */
    public String getKey() throws PcscException, InterruptedException {
        Tracer.trace("called");

        PcscDataMode dataMode = getDataMode();
        if (dataMode == null) {
        	Tracer.trace("data mode is not set. going to use MifareDataMode.UID" );
        	dataMode = PcscDataMode.UID;
        }
        
        final byte[] data;
    	if (dataMode == PcscDataMode.UID) {
    		Tracer.trace("going to read key from UID");
    		data = getKeyDataFromUid();
    	} else {
    		Tracer.trace("going to read key from memory");
    		data = getKeyDataFromMemory();
    	}

    	WiegandMode wiegandMode = WiegandMode.fromName(readerParams.getString("WIEGAND", "MODE"));
    	if (wiegandMode == null) {
    		Tracer.trace("wiegand mode is not set. going to use MifareWiegandMode.W26" );
        	wiegandMode = WiegandMode.W26;
    	}
		
    	if (wiegandMode == WiegandMode.W26) {
    		Tracer.trace("going to check MF_W26_FACILITY_ENABLED due to wiegand mode is W26");
    		// Only in W26 mode with FACILITY_ENABLED above 0 is the first byte overwritten. The
    		// int is cast to a byte, keeping the low 8 bits, so a facility of 300 becomes 44. In
    		// UID mode that byte is the last kept UID byte, moved to the front by the reversal.
    		if (readerParams.getInt("W26", "FACILITY_ENABLED") > 0) {
    			final byte facility = (byte) readerParams.getInt("W26", "FACILITY");
    			Tracer.trace("going to use facility=" + facility + " due to MF_W26_FACILITY_ENABLED");
    			data[0] = facility;
    		}
    	}
    	
		String key = Tools.bytesToKey(data, wiegandMode);
        Tracer.trace("key=[" + key + "]");

    	return key;
    }
    
	/**
	 * Resets the card on disconnect; a failure is only traced, so this never throws a checked
	 * exception.
	 */
	public void disconnect() {
	    Tracer.trace("called");

	    try {
	        card.disconnect(SpnxCard.SpnxCardDisposition.RESET_CARD);

	    } catch(SpnxCardException ex) {
	        Tracer.trace(ex);
	    }
	}
	
    /**
     * Only transport failures raise here; the status word is not checked, so callers must inspect
     * SW1 and SW2 themselves.
     */
    private static ResponseAPDU requestImpl(SpnxCard card, CommandAPDU command) throws PcscException {
        Tracer.trace("called. command=[" + commandToString(command) + "]");

        try {
            ResponseAPDU r = card.transmit(command);
            Tracer.trace("got response=[" + responseToString(r) + "]");
            return r;

        } catch(SpnxCardException ex) {
            Tracer.trace(ex);
            throw new DescribedPcscException("Mifare.Card.Error.Request");
        }
    }
    
    /**
     * The raw byte variant returns exactly what transmit returns, and transport errors map to the
     * same key as the APDU variant.
     */
    private static byte[] requestImpl(SpnxCard card, byte[] command) throws PcscException {
        Tracer.trace("called. command=[" + Tools.bytesToHexString(command) + "]");

        try {
            byte[] r = card.transmit(command);
            Tracer.trace("got response=[" + Tools.bytesToHexString(r) + "]");
            return r;

        } catch(SpnxCardException ex) {
            Tracer.trace(ex);
            throw new DescribedPcscException("Mifare.Card.Error.Request");
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so the class name is listed before the error entry.
     */
    public LinkedHashMap<String, String> getCardInfo() {
    	LinkedHashMap<String, String> info = new LinkedHashMap<>();
    	info.put("Card class", this.getClass().getSimpleName());
    	info.put("Error", "This card class not support");
    	return info;
    }

	/**
	 * The flag ensures the session is ended only if the start command succeeded, even when turning
	 * RF on or the consumer fails. PcscException is traced and rethrown, while unchecked
	 * exceptions pass through untraced. An exception from ending the session in finally replaces
	 * one already in flight.
	 */
	protected static <T> T runInTransparentSession(SpnxCard card, final ThrowingFunction<SpnxCard, T> cardConsumer) throws PcscException {
		boolean sessionStarted = false;
		try {
			startTransparentSession(card);
			sessionStarted = true;
			turnRfOn(card);
			return cardConsumer.apply(card);
		} catch (PcscException ex) {
			Tracer.trace(ex);
			throw ex;
		} finally {
			if (sessionStarted) {
				endTransparentSession(card);
			}
		}
	}

	/**
	 * Start, end and RF-on differ only in the tag byte sent through manageSessionCmd: 0x81, 0x82
	 * and 0x84.
	 */
	protected static void startTransparentSession(SpnxCard card) throws PcscException {
		Tracer.trace("called");
		manageSessionCmd(card, (byte) 0x81);
		Tracer.trace("done");
	}

	protected static void endTransparentSession(SpnxCard card) throws PcscException {
		Tracer.trace("called");
		manageSessionCmd(card, (byte) 0x82);
		Tracer.trace("done");
	}

	protected static void turnRfOn(SpnxCard card) throws PcscException {
		Tracer.trace("called");
		manageSessionCmd(card, (byte) 0x84);
		Tracer.trace("done");
	}

	/**
	 * Sends FF C2 00 00 with data {tag, 00} and accepts only status 9000 together with exactly the
	 * five data bytes compared below; anything else throws. Numbers in the messages print in
	 * signed or plain decimal, so tag 0x81 appears as -127 and status 0x6A82 as 27266.
	 */
	protected static void manageSessionCmd(SpnxCard card, byte tag) throws PcscException {
		try {
			ResponseAPDU response = card.transmit(new CommandAPDU(0xFF, 0xC2, 0x00, 0x00, new byte[]{tag, 0x00}));
			if (response.getSW() != 0x9000) {
				throw new PcscException("Got error response on manage session command with tag " + tag + ", status: " + response.getSW());
			}
			final byte[] data = response.getData();
			if (!Arrays.equals(data, new byte[]{(byte)0xC0, 0x03, 0x00, (byte)0x90, 0x00})) {
				throw new PcscException("Got error data response for tag " + tag + ". Data: " + Common.binToHex(data));
			}
		} catch (SpnxCardException ex) {
			throw new PcscException(ex);
		}
	}


	/**
	 * Lets a session body throw PcscException, which java.util.function.Function would not allow.
	 */
	protected interface ThrowingFunction<T, V> {
		V apply(T data) throws PcscException;
	}
	
}
