/*
 * Holds the current licence as a map of key=value entries and answers feature and limit queries
 * from it. setLicData parses licence text into a new Licence, swaps it in and then notifies the
 * listeners. The text comes either from ServerInfo or from server message 259, which the singleton
 * subscribes to when it is created. getStr reads the current Licence once and returns an empty
 * string when there is no licence, the key is absent, or a "<key>.ExpTime" entry holds a past
 * date. The typed accessors turn that string into 0, false or the parsed value.
 */
package com.zennenia.tc.modules.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerInfo;
import com.zennenia.tc.tools.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ModuleManager
{
	public interface Listener
	{
		void onLicenceUpdated();
	}

	public static class Licence
	{
		/**
		 * Filled only while setLicData builds a new Licence; after that it is only read.
		 */
		private final Map<String, String> licData = new HashMap<>();
	}

	/**
	 * volatile lets the double-checked lazy creation in get() see a fully assigned reference.
	 */
	private static volatile ModuleManager instance = null;

	/**
	 * null until the first licence arrives; until then lookups return "" and isExpired returns
	 * true.
	 */
	private Licence licence = null;
	private final List<Listener> listeners = new ArrayList<>();

	private ModuleManager()
	{
	}

	private void init()
	{
		// server message carrying a licence update
		Server.get().addAsyncListener(259, this::onLicUpdateReceived);
	}

	public static ModuleManager get()
	{
		if (instance == null)
		{
			synchronized(ModuleManager.class)
			{
				if (instance == null)
				{
					instance = new ModuleManager();
					// init runs inside the lock, so the server listener is registered only once.
					instance.init();
				}
			}
		}
		return instance;
	}

	public void setLicData(String licText)
	{
		Licence newLicence = new Licence();
		// Lines with no '=' or beginning with '=' are dropped. The value is everything after the
		// first '=', so "a=b=c" stores "b=c" under "a", and a repeated key keeps its last line.
		String[] licLines = licText.split("\n");
		for (String line : licLines)
		{
			int eqIndex = line.indexOf('=');
			if (eqIndex > 0)
			{
				String id = line.substring(0, eqIndex);
				String value = line.substring(eqIndex + 1);
				newLicence.licData.put(id, value);
			}
		}

		// The whole map is replaced in one assignment, so a lookup that takes the reference once
		// sees either the old licence or the new one.
		licence = newLicence;
		List<Listener> listenersCopy;
		synchronized(listeners)
		{
			// Listeners are called on a copy, outside the lock, so a callback may add or remove
			// listeners.
			listenersCopy = new ArrayList<>(listeners);
		}
		for (Listener l : listenersCopy)
			l.onLicenceUpdated();
	}

/**
 * Sends the licence text carried in the server info through the same parse-and-notify path.
 */
public void setActivationStatusByServer(ServerInfo xServerInfo)
{
	setLicData(xServerInfo.getLic());
}
	private void onLicUpdateReceived(Message xMessage)
	{
		try
		{
			// Reads the message in this order: an int length, that many bytes of encoded licence,
			// then one more int. Any failure is swallowed and the current licence stays.
			int licDataLen = xMessage.extractInt();
			byte[] licData = xMessage.extractBin(licDataLen);
			String licText = Common.bytesToStr(ServerInfo.dcLicData(licData));
			xMessage.extractInt(); // trailing field, not used
			setLicData(licText);
		}
		catch (Exception ignore)
		{
		}
	}

	public String getStr(LicenceField field)
	{
		return getStr(field.getValue());
	}

	public String getStr(String key)
	{
		return getStr(key, null);
	}

	private String getStr(String key, String expTimeKey)
	{
		// Example: key "FuncParking" with a past "FuncParking.ExpTime" yields ""; an expiry that
		// fails to parse does not block the value.
		Licence l = licence;
		if (l == null)
			return "";
		if (expTimeKey == null)
			expTimeKey = key + ".ExpTime";
		String expTimeStr = l.licData.get(expTimeKey);
		if (expTimeStr != null)
		{
			Date expTime = Common.parseDateTime(expTimeStr);
			if (expTime != null && expTime.before(new Date()))
				return "";
		}
		String r = l.licData.get(key);
		if (r == null)
			r = "";
		return r;
	}

	public int getInt(LicenceField field, @Nullable LicenceField expTimeField)
	{
		// The optional expTimeField replaces the default "<key>.ExpTime" entry; an empty or
		// non-numeric value gives 0.
		String s = getStr(field.getValue(), expTimeField != null ? expTimeField.getValue() : null);
		if (s.isEmpty())
			return 0;
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception ignore)
		{
			return 0;
		}
	}

	public int getInt(LicenceField field)
	{
		return getInt(field, null);
	}

	public boolean getBool(LicenceField field)
	{
		// Only the exact text "1" counts as true, and an expired entry reads as "".
		return "1".equals(getStr(field.getValue()));
	}

	private String getStrIgnoreExpTime(LicenceField field)
	{
		// Reads the value without checking any expiry entry.
		if (licence == null)
			return "";
		String value = licence.licData.get(field.getValue());
		if (value == null)
			value = "";
		return value;
	}

	public boolean getBoolIgnoreExpTimeCheck(LicenceField field)
	{
		return "1".equals(getStrIgnoreExpTime(field));
	}

	/**
	 * Unlike getStr, an expiry entry that fails to parse counts as expired here, and it is parsed
	 * with DateUtils rather than Common.
	 */
	public boolean isExpired(LicenceField field)
	{
		if (licence == null)
		{
			return true;
		}
		String expTimeStr = licence.licData.get(field.getValue() + ".ExpTime");
		if (expTimeStr == null)
			return false;
		Date expTime = DateUtils.strToDate(expTimeStr);
		if (expTime == null)
		{
			return true;
		}
		Date currentDate = new Date();
		return expTime.before(currentDate);
	}

	public boolean isDemo()
	{
		// An expired or absent licence type reads as "", so all three type checks are then false.
		return "DEMO".equals(ModuleManager.get().getStr(LicenceField.LICENCE_TYPE));
	}

	public boolean isNormal()
	{
		return "NORMAL".equals(ModuleManager.get().getStr(LicenceField.LICENCE_TYPE));
	}

	public boolean isPackage()
	{
		return "PACKAGE".equals(ModuleManager.get().getStr(LicenceField.LICENCE_TYPE));
	}

	public boolean isNfcTerminalOnlineEnabled()
	{
		return ModuleManager.get().getInt(LicenceField.MODULE_NFC_TERMINAL_ONLINE) > 0;
	}

	public boolean isNfcTerminalQrEnabled()
	{
		return ModuleManager.get().getInt(LicenceField.MODULE_NFC_TERMINAL_QR) > 0;

	}

	public boolean isKeyGuardEnabled()
	{
		return ModuleManager.get().getInt(LicenceField.INTEGRATION_KEYGUARD_KEY_COUNT) > 0;
	}

	public boolean isEcosEnabled()
	{
		// A count above 0 for either ECOS entry is enough.
		return ModuleManager.get().getInt(LicenceField.INTEGRATION_ECOS_KEY_COUNT) > 0 || ModuleManager.get().getInt(LicenceField.INTEGRATION_ECOS_ITEM_COUNT) > 0;
	}

	public boolean isMoLockersEnabled()
	{
		return ModuleManager.get().getInt(LicenceField.INTEGRATION_MOLOCKERS_COUNT) > 0;
	}

	/**
	 * Legacy modules are licensed by number ("FuncLegacyModule.N" = 1).
	 */
	public boolean isModuleActivated(int iModule)
	{
		// Because getStr applies the ".ExpTime" rule, a past "FuncLegacyModule.N.ExpTime" turns
		// module N off.
		return "1".equals(getStr("FuncLegacyModule." + iModule));
	}

	/**
	 * How many access objects (employees) the licence allows.
	 */
	public int getAccessObjectsLimitation()
	{
		return getInt(LicenceField.EMP_COUNT);
	}

	public boolean isRulePayEnabled()
	{
		return getBool(LicenceField.MODULE_PAYACCESS);
	}

	public boolean isParkingEnabled()
	{
		return getBool(LicenceField.MODULE_PARKING);
	}

	public String getParam(String key)
	{
		return getStr(key);
	}

	public int getParamInt(String key)
	{
		try
		{
			// A missing key gives "", which fails to parse and yields 0.
			return Integer.parseInt(getStr(key));
		}
		catch (Exception ignore)
		{
			return 0;
		}
	}

	public void addListener(Listener l)
	{
		synchronized(listeners)
		{
			// The same listener can be added twice; delListener removes one occurrence per call.
			listeners.add(l);
		}
	}

	public void delListener(Listener l)
	{
		synchronized(listeners)
		{
			listeners.remove(l);
		}
	}
}
