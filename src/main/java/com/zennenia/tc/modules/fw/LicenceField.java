/*
 * Names each licence entry the program reads, together with the exact key it has in the licence
 * data. ModuleManager looks entries up through getValue() and appends ".ExpTime" to a key to find
 * that entry's expiry date. The entries of the form FuncLegacyModule.N use the same numbered keys
 * that ModuleManager.isModuleActivated builds from an integer, so MODULE_PAYACCESS and
 * isModuleActivated(21) read the same entry.
 */
package com.zennenia.tc.modules.fw;

public enum LicenceField
{
	LICENCE_NUMBER("LicenceNumber"),
	LICENCE_TYPE("LicenceType"),
	AP_COUNT("ApCount"),
	EMP_COUNT("EmpCount"),
	MODULE_WORKTIME("FuncLegacyModule.8"),
	MODULE_BADGE("FuncLegacyModule.9"),
	MODULE_1C("FuncLegacyModule.11"),
	MODULE_GUEST("FuncLegacyModule.12"),
	MODULE_AUTOPARK("FuncLegacyModule.13"),
	MODULE_NOTIFICATIONS("FuncNotifications"),
	MODULE_EVENT("FuncLegacyModule.15"),
	MODULE_DOCREC("FuncLegacyModule.16"),
	MODULE_PAY("FuncLegacyModule.18"),
	MODULE_SCHOOL("FuncLegacyModule.19"),
	MODULE_EXTDBSYNC_LITE("FuncExtDbSyncLite"),
	MODULE_EXTDBSYNC("FuncLegacyModule.20"),
	MODULE_ZONE_LIMIT("FuncZoneLimit"),
	MODULE_PAYACCESS("FuncLegacyModule.21"),
	MODULE_PARKING("FuncParking"),
	MODULE_NFC_TERMINAL_ONLINE("FuncNFCTerminalOnline"),
	MODULE_NFC_TERMINAL_QR("NfcTerminalQR"),
	MODULE_ACTIVE_DIRECTORY("FuncActiveDirectory"),
	MODULE_ANVIZ("FuncBiometricAnviz"),
	MODULE_BIOSMART("FuncBiometricBiosmart"),

	EXTENSION_SMART_MX("Cards.SmartMX"),
	EXTENSION_QUARANTINE("Misc.Quar"),
	EXTENSION_PATROL("FuncPatrol"),
	EXTENSION_FR_VERIFICATION_COUNT("FR.V.ChannelsCount"),
	EXTENSION_FR_IDENTIFICATION_COUNT("FR.I.ChannelsCount"),

	INTEGRATION_LOCK_COUNT("LockCount"),
	INTEGRATION_TRUE_IP_COUNT("TrueIpCount"),
	INTEGRATION_BAS_IP_COUNT("BasIpCount"),
	INTEGRATION_MOLOCKERS_COUNT("LockersCount"),
	INTEGRATION_ESMART("Esmart.UsbReaders"),
	INTEGRATION_OAUTH2("OAuth2.0 enabled"),
	INTEGRATION_KEYGUARD_KEY_COUNT("KeyGuard.KeyCount"),
	INTEGRATION_ECOS_KEY_COUNT("ECOS.KeyCount"),
	INTEGRATION_ECOS_ITEM_COUNT("ECOS.LockerCount"),
	INTEGRATION_SALTO("FuncLegacyModule.17"),

	/**
	 * Each _EXPTIME key here is its _COUNT key plus ".ExpTime", so passing it to getInt as the
	 * expiry field checks the same date the default lookup would.
	 */
	INTEGRATION_BIOSMART_PALMJET_COUNT	("Biometric.Readers.BiosmartPalmJet.PalmOnly.Count"),
	INTEGRATION_BIOSMART_PALMJET_EXPTIME("Biometric.Readers.BiosmartPalmJet.PalmOnly.Count.ExpTime"),
	INTEGRATION_IRIS_ID_COUNT("Biometric.Readers.IrisId.Count"),
	INTEGRATION_IRIS_ID_EXPTIME("Biometric.Readers.IrisId.Count.ExpTime"),

	API_SS("API.SS"),
	API_OIF("API.OIF"),
	API_WEBDEL("API.WebDel"),
	API_REST("Web"),

	MISC_AFP("Misc.Afp"),
	MISC_NESTLE("Misc.Nestle"),
	MISC_PAY_DEC_TAB("Misc.PayDecTab"),
	MISC_LEROY_REPORTS("Misc.LeroyReports"),
	MISC_TOUCHALM("Misc.TouchAlm"),
	MISC_TOUCHALM_COUNT("Misc.TouchAlm.Count"),
	MISC_SHOW_HIDDEN_REPORTS("ShowHiddenReports");

	/**
	 * The key exactly as it appears left of '=' in the licence text; lookups match case and spaces
	 * exactly, as in "OAuth2.0 enabled".
	 */
	private final String key;

	LicenceField(String key) {
		this.key = key;
	}

	public String getValue() {
		return key;
	}
}
