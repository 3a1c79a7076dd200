package com.dralevel.reader;

import com.dralevel.reader.pcsc.EmMarine.EmMarineCard;
import com.dralevel.reader.pcsc.HID.HIDProxIICard;
import com.dralevel.reader.pcsc.Other.PcscOtherCard;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.emv.EmvCard;
import com.dralevel.reader.pcsc.hce.HCECard;
import com.dralevel.reader.pcsc.lf.LowFrequencyCard;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1Card;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;
import com.dralevel.reader.pcsc.mifare.SmartMX.MifareSmartMXCard;
import com.dralevel.reader.pcsc.mifare.Ultralight.MifareUltralightCard;

/**
 * Card reading parameters, stored under "MF_" + qualifier + "_" + name (e.g. "MF_C_BLOCK"); the
 * application supplies where they come from.
 */
public interface ReaderParams
{
	/**
	 * The parameter stored under paramQualifier + qualifier + "_" + name, or defaultValue.
	 */
	int getInt(String qualifier, String name, int defaultValue, String paramQualifier);

	/**
	 * The parameter stored under paramQualifier + qualifier + "_" + name; never null.
	 */
	String getString(String qualifier, String name, String paramQualifier);

	default int getInt(String qualifier, String name)
	{
		// Unset parameters read 0. For example, getInt("W26", "FACILITY") reads MF_W26_FACILITY.
		return getInt(qualifier, name, 0, "MF_");
	}

	default int getInt(String qualifier, String name, int defaultValue)
	{
		return getInt(qualifier, name, defaultValue, "MF_");
	}

	default String getString(String qualifier, String name)
	{
		return getString(qualifier, name, "MF_");
	}

	/**
	 * The qualifier of the parameters of a card class ("C", "DF", "P", ...), or null for a class
	 * that has none. Matched by exact class.
	 */
	static String getDbQualifier(Class<? extends PcscCard> cardClass)
	{
		// Matched with ==, so a subclass of any listed class gets null. Some classes share a
		// qualifier: Classic and Smart.MX use "C", Ultralight and other cards use "OTHER", and
		// EmMarineCard and LowFrequencyCard use "EMM".
		if (cardClass == MifareClassicCard.class || cardClass == MifareSmartMXCard.class)
		{
			return "C";
		}
		if (cardClass == MifareDesfireEv1Card.class)
		{
			return "DF";
		}
		if (cardClass == MifarePlusCard.class)
		{
			return "P";
		}
		if (cardClass == EmvCard.class)
		{
			return "EMV_PAN";
		}
		if (cardClass == PcscOtherCard.class || cardClass == MifareUltralightCard.class)
		{
			return "OTHER";
		}
		if (cardClass == HIDProxIICard.class)
		{
			return "HID";
		}
		if (cardClass == EmMarineCard.class || cardClass == LowFrequencyCard.class)
		{
			return "EMM";
		}
		if (cardClass == HCECard.class)
		{
			return "BLE";
		}
		return null;
	}

	/**
	 * The name of the switch that enables reading a card class: READ_UID for the other cards,
	 * ENABLED for the rest.
	 */
	static String getEnabledParamName(Class<? extends PcscCard> cardClass)
	{
		// Ultralight and other cards share the "OTHER" qualifier, so both are switched by
		// MF_OTHER_READ_UID. DesFire, for example, uses MF_DF_ENABLED.
		if (cardClass == PcscOtherCard.class || cardClass == MifareUltralightCard.class)
		{
			return "READ_UID";
		}
		return "ENABLED";
	}
}
