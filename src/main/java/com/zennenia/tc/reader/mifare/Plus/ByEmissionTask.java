package com.zennenia.tc.reader.mifare.Plus;

import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusType;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Personalises a new MIFARE Plus card (security level 0) for the "BY" card format: the card
 * master, configuration and level switch keys, the AES key A and B of the sector, the identifier
 * as Wiegand data with parity bits in the first block of the sector; then the personalisation is
 * committed. A Plus S has no level 2, so it gets no level 2 switch key.
 */
public class ByEmissionTask extends PcscCardReaderTask {

	/**
	 * Personalisation addresses of the card-level keys written by executeImpl.
	 */
	private static final int CARD_MASTER_KEY = 0x9000;
	private static final int CARD_CONFIGURATION_KEY = 0x9001;
	private static final int LEVEL_2_SWITCH_KEY = 0x9002;
	private static final int LEVEL_3_SWITCH_KEY = 0x9003;

	private final long id;
	private final int sector;
	private final byte[] key;
	private final byte[] masterKey;
	private final byte[] configurationKey;
	private final byte[] sl2SwitchKey;
	private final byte[] sl3SwitchKey;
	private final MifarePlusType type;

	public ByEmissionTask(long id, int sector, byte[] key, byte[] masterKey, byte[] configurationKey,
			byte[] sl2SwitchKey, byte[] sl3SwitchKey, MifarePlusType type) {
		this.id = id;
		this.sector = sector;
		// The arrays are cloned, so later changes by the caller do not alter what is written.
		this.key = key.clone();
		this.masterKey = masterKey.clone();
		this.configurationKey = configurationKey.clone();
		this.sl2SwitchKey = sl2SwitchKey.clone();
		this.sl3SwitchKey = sl3SwitchKey.clone();
		this.type = type;
	}

	/**
	 * Cards already on level 1 are personalised, so they are not taken for Plus cards here.
	 */
	@Override
	public boolean treatMfPlusSl1AsOther() {
		return true;
	}

	@Override
	protected void executeImpl(PcscCard card) throws PcscException {
		if (!(card instanceof MifarePlusCard plusCard)) {
			throw new DescribedPcscException("Mifare.Plus.By.Error.NotPlusCard");
		}
		WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
		if (wiegandMode == null) {
			throw new DescribedPcscException("Mifare.Plus.Error.WiegandModeNotSpecified");
		}
		// Only sectors 1 to 39 are accepted; sector 0 is never written.
		if (sector < 1 || sector > 39) {
			throw new DescribedPcscException("Mifare.Plus.Error.InvalidBlock");
		}
		try {
			// Sectors below 32 have 4 blocks and the rest have 16, so sector 5 starts at block 20,
			// sector 32 at 128 and sector 39 at 240.
			int firstBlock = sector < 32 ? 4 * sector : 128 + 16 * (sector - 32);
			// The Wiegand bytes with parity are padded with zeros or cut to the 16-byte block
			// size.
			byte[] block = Arrays.copyOf(Tools.addParityBitsToBytes(idToWiegand(id, wiegandMode)), 16);
			Tracer.trace("sector=" + sector + ". first block=[" + Tools.bytesToHexString(block) + "]");

			plusCard.writePerso(MifarePlusCard.getSectorKeyA(sector), key);
			// The address after key A holds key B, and both get the same key.
			plusCard.writePerso(MifarePlusCard.getSectorKeyA(sector) + 1, key);
			plusCard.writePerso(firstBlock, block);
			plusCard.writePerso(CARD_MASTER_KEY, masterKey);
			plusCard.writePerso(CARD_CONFIGURATION_KEY, configurationKey);
			if (type != MifarePlusType.PLUS_S) {
				plusCard.writePerso(LEVEL_2_SWITCH_KEY, sl2SwitchKey);
			}
			plusCard.writePerso(LEVEL_3_SWITCH_KEY, sl3SwitchKey);
			// The commit must come last, after all key and data writes.
			plusCard.commitPerso();
		}
		catch (PcscException ex) {
			// Any card error is reported under one message key, with the cause kept.
			throw new DescribedPcscException("Mifare.Plus.By.Error.EmissionFailed", ex);
		}
	}

	/**
	 * The low bytes of the identifier, as many as the Wiegand mode has, most significant first.
	 */
	static byte[] idToWiegand(long id, WiegandMode wiegandMode) {
		// Only the lowest bytes are kept and shorter ids are padded with zeros on the left. With 3
		// bytes, id 300 (0x012C) gives 00 01 2C; with 1 byte, id 200 gives C8, which drops the
		// sign byte that toByteArray adds.
		byte[] bytes = BigInteger.valueOf(id).toByteArray();
		byte[] r = new byte[wiegandMode.getByteCount()];
		int copy = Math.min(bytes.length, r.length);
		System.arraycopy(bytes, bytes.length - copy, r, r.length - copy, copy);
		return r;
	}
}
