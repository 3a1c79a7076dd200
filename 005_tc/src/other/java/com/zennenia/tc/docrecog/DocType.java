/*
 * Lists document types used by several recognition back ends and provides the lookups around them.
 * Regula numeric ids and plain names are turned into constants, and constants are turned into
 * resource keys for display text and back-end ids. Each constant also answers whether a back end
 * supports it and which language pair it offers. Display names and back-end ids come from
 * Common.getStr keys built from the constant name, except for NOT_SELECTED, whose labels are built
 * in. ABBYY answers depend on the version AbbyyImpl.getVersion reports at the moment of the call.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.NonNull;

public enum DocType {
	SID_RUS_PASSPORT_NATIONAL, SID_RUS_DRVLIC, DT_NOT_DEFINED, DT_PASSPORT_RU, DT_PASSPORT,
	DT_SOCIAL_IDENTITY_CARD, DT_DRIVING_LICENSE, DT_ALIENS_PASSPORT, DT_SEAMANS_PASSPORT,
	PASSPORT_RU, PASSPORT_RU_BOTTOM, FOREIGN_PASSPORT_RU, TAXPAYERIDENTIFICATIONNUMBER_RU,
	SOCIALSECURITYNUMBER_RU, DRIVERLICENSE_RU, BIRTHCERTIFICATE_RU, VISA_RU, VEHICLETITLE_RU,
	VEHICLEREGISTRATION_RU, ID_AZ, FOREIGN_PASSPORT_AZ, PASSPORT_BY, FOREIGN_PASSPORT_BY, ID_KZ,
	ID_KZ_BOTHSIDES, FOREIGN_PASSPORT_KZ, DRIVERLICENSE_KZ, ID_KG, DRIVERLICENSE_KG, PASSPORT_TJ,
	FOREIGN_PASSPORT_TJ, ID_TJ, PASSPORT_UZ, FOREIGN_PASSPORT_UZ, DRIVERLICENSE_UZ,
	FOREIGN_PASSPORT_UA, FOREIGN_PASSPORT_MRZ, PASSPORT, DRIVERS, PASSPORT_ZAGR_BIO,
	PASSPORT_ZAGR_RF, OTHER,
	MILITARY_ID_RU, SEAMAN_ID, DRIVERLICENSE_BY, IIN_KZ, DRIVERLICENSE_AZ, ID_AM,
	FOREIGN_PASSPORT_AM, DRIVERLICENSE_AM, IDENTIFICATION_CARD_KG, DRIVERLICENSE_TJ,
	NOT_SELECTED;

	/**
	 * Built-in labels for NOT_SELECTED in nine UI languages, keyed by language code. They are used
	 * both to display the constant and to recognise such a label in reverse.
	 */
	private static final Map<String, String> NOT_SELECTED_LOCAL_NAMES = Map.ofEntries(
			Map.entry("az", "Seçilməmişdir"), Map.entry("bg", "Не е избран"), Map.entry("en", "Not selected"),
			Map.entry("hy", "Ընտրված չէ"), Map.entry("ka", "არ არის არჩეული"), Map.entry("pl", "Nie wybrano"),
			Map.entry("ro", "Nu este selectat"), Map.entry("ru", "Не выбран"), Map.entry("tr", "Seçilmedi")
	);

	/**
	 * Matches the given text against every built-in label, ignoring case, so the label in any of
	 * the nine languages is recognised; any other string gives false.
	 */
	public static boolean isNotSelected(@NonNull String localName) {
		return NOT_SELECTED_LOCAL_NAMES.values().stream()
				.anyMatch(value -> value.equalsIgnoreCase(localName));
	}

	/**
	 * Only six Regula ids are mapped, for example 222 gives DT_PASSPORT_RU. Every other id,
	 * including 0 or negative values, falls to OTHER.
	 */
	public static DocType fromRegulaTypeId(int index) {
		switch (index) {
			case 11:
				return DT_PASSPORT;
			case 21:
				return DT_SOCIAL_IDENTITY_CARD;
			case 49:
				return DT_DRIVING_LICENSE;
			case 222:
				return DT_PASSPORT_RU;
			case 27:
				return DT_ALIENS_PASSPORT;
			case 28:
				return DT_SEAMANS_PASSPORT;
			default:
				return DocType.OTHER;
		}
	}
	
	/**
	 * Builds a new map on each call with just two entries, so looking up any other constant yields
	 * null.
	 */
	public static Map<DocType, String> getSmartIdStringMap() {
		Map<DocType, String> result = new HashMap<>();
		result.put(SID_RUS_PASSPORT_NATIONAL, "rus.passport.national");
		result.put(SID_RUS_DRVLIC, "rus.drvlic");
		return result;
	}
	
	/**
	 * The key is built from the constant name, for example DocType.AbbyyDocId.PASSPORT_RU, so
	 * renaming a constant changes the resource key it needs.
	 */
	public String getAbbyyId() {
		return Common.getStr("DocType.AbbyyDocId." + this.name());
	}
	
	public String getContentAIId() {
		return Common.getStr("DocType.ContentAIDocId." + this.name());
	}
	
	@Override
	public String toString() {
		if (this == NOT_SELECTED) {
			String localizedName = NOT_SELECTED_LOCAL_NAMES.get(Common.getLanguage());
			// A language code missing from the map falls back to the English label.
			return localizedName != null ? localizedName : NOT_SELECTED_LOCAL_NAMES.get("en");
		} else {
			return Common.getStr("DocType." + this.name());
		}
	}

	/**
	 * Version 1.5.2 accepts 28 constants. Version 1.5.0 accepts a subset of 20 that lacks, among
	 * others, VISA_RU, BIRTHCERTIFICATE_RU, ID_TJ and PASSPORT_UZ. Any other reported version
	 * supports nothing.
	 */
	public boolean isSupportedByAbbyy() {
		AbbyyImpl.Version version = AbbyyImpl.getVersion();
		if (version == AbbyyImpl.Version.VERSION_1_5_2) {
			boolean supported =
				(this == DocType.FOREIGN_PASSPORT_MRZ
					|| this == DocType.PASSPORT_RU
					|| this == DocType.PASSPORT_RU_BOTTOM
					|| this == DocType.FOREIGN_PASSPORT_RU
					|| this == DocType.TAXPAYERIDENTIFICATIONNUMBER_RU
					|| this == DocType.SOCIALSECURITYNUMBER_RU
					|| this == DocType.DRIVERLICENSE_RU
					|| this == DocType.BIRTHCERTIFICATE_RU
					|| this == DocType.VISA_RU
					|| this == DocType.VEHICLETITLE_RU
					|| this == DocType.VEHICLEREGISTRATION_RU
					|| this == DocType.ID_AZ
					|| this == DocType.FOREIGN_PASSPORT_AZ
					|| this == DocType.PASSPORT_BY
					|| this == DocType.FOREIGN_PASSPORT_BY
					|| this == DocType.ID_KZ
					|| this == DocType.ID_KZ_BOTHSIDES
					|| this == DocType.FOREIGN_PASSPORT_KZ
					|| this == DocType.DRIVERLICENSE_KZ
					|| this == DocType.ID_KG
					|| this == DocType.DRIVERLICENSE_KG
					|| this == DocType.PASSPORT_TJ
					|| this == DocType.FOREIGN_PASSPORT_TJ
					|| this == DocType.ID_TJ
					|| this == DocType.PASSPORT_UZ
					|| this == DocType.FOREIGN_PASSPORT_UZ
					|| this == DocType.DRIVERLICENSE_UZ
					|| this == DocType.FOREIGN_PASSPORT_UA
			);
			return supported;
		} else if (version == AbbyyImpl.Version.VERSION_1_5_0) {
			boolean supported =
				(this == DocType.FOREIGN_PASSPORT_MRZ
					|| this == DocType.PASSPORT_RU
					|| this == DocType.PASSPORT_RU_BOTTOM
					|| this == DocType.FOREIGN_PASSPORT_RU
					|| this == DocType.DRIVERLICENSE_RU
					|| this == DocType.VEHICLEREGISTRATION_RU
					|| this == DocType.ID_AZ
					|| this == DocType.FOREIGN_PASSPORT_AZ
					|| this == DocType.PASSPORT_BY
					|| this == DocType.FOREIGN_PASSPORT_BY
					|| this == DocType.ID_KZ
					|| this == DocType.FOREIGN_PASSPORT_KZ
					|| this == DocType.DRIVERLICENSE_KZ
					|| this == DocType.ID_KG
					|| this == DocType.DRIVERLICENSE_KG
					|| this == DocType.PASSPORT_TJ
					|| this == DocType.FOREIGN_PASSPORT_TJ
					|| this == DocType.FOREIGN_PASSPORT_UZ
					|| this == DocType.DRIVERLICENSE_UZ
					|| this == DocType.FOREIGN_PASSPORT_UA
			);
			return supported;
		}
		return false;
	}

	/**
	 * Accepts the same 28 constants as the ABBYY 1.5.2 list and does not depend on any version.
	 */
	public boolean isSupportedByContentAI() {
		boolean supported =
			this == DocType.FOREIGN_PASSPORT_MRZ
				|| this == DocType.PASSPORT_RU
				|| this == DocType.PASSPORT_RU_BOTTOM
				|| this == DocType.FOREIGN_PASSPORT_RU
				|| this == DocType.TAXPAYERIDENTIFICATIONNUMBER_RU
				|| this == DocType.SOCIALSECURITYNUMBER_RU
				|| this == DocType.DRIVERLICENSE_RU
				|| this == DocType.BIRTHCERTIFICATE_RU
				|| this == DocType.VISA_RU
				|| this == DocType.VEHICLETITLE_RU
				|| this == DocType.VEHICLEREGISTRATION_RU
				|| this == DocType.ID_AZ
				|| this == DocType.FOREIGN_PASSPORT_AZ
				|| this == DocType.PASSPORT_BY
				|| this == DocType.FOREIGN_PASSPORT_BY
				|| this == DocType.ID_KZ
				|| this == DocType.ID_KZ_BOTHSIDES
				|| this == DocType.FOREIGN_PASSPORT_KZ
				|| this == DocType.DRIVERLICENSE_KZ
				|| this == DocType.ID_KG
				|| this == DocType.DRIVERLICENSE_KG
				|| this == DocType.PASSPORT_TJ
				|| this == DocType.FOREIGN_PASSPORT_TJ
				|| this == DocType.ID_TJ
				|| this == DocType.PASSPORT_UZ
				|| this == DocType.FOREIGN_PASSPORT_UZ
				|| this == DocType.DRIVERLICENSE_UZ
				|| this == DocType.FOREIGN_PASSPORT_UA
		;
		return supported;
	}

	/**
	 * Returns a new two-element array for bilingual types, for example DRIVERLICENSE_KZ gives KZ
	 * then EN; all other types get null. PASSPORT_TJ offers RU and TJ only for Content AI or ABBYY
	 * 1.5.2 and gets null for any other component or version.
	 */
	public DocLang[] getLangChoose(RecognitionComponents recogComponent) {
		if (this == FOREIGN_PASSPORT_RU) {
			return new DocLang[] {DocLang.RU, DocLang.EN};
		} else if (this == FOREIGN_PASSPORT_AZ) {
			return new DocLang[] {DocLang.AZ, DocLang.EN};
		} else if (this == PASSPORT_BY) {
			return new DocLang[] {DocLang.BY, DocLang.RU};
		} else if (this == FOREIGN_PASSPORT_KZ) {
			return new DocLang[] {DocLang.KZ, DocLang.EN};
		} else if (this == DRIVERLICENSE_KZ) {
			return new DocLang[] {DocLang.KZ, DocLang.EN};
		} else if (this == DRIVERLICENSE_KG) {
			return new DocLang[] {DocLang.KG, DocLang.EN};
		} else if (this == PASSPORT_TJ) {
			if ((recogComponent == RecognitionComponents.ABBYY
					&& AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_2)
				|| recogComponent == RecognitionComponents.CONTENT_AI) {
				return new DocLang[] {DocLang.RU, DocLang.TJ};
			}
		} else if (this == FOREIGN_PASSPORT_TJ) {
			return new DocLang[] {DocLang.TJ, DocLang.EN};
		} else if (this == FOREIGN_PASSPORT_UZ) {
			return new DocLang[] {DocLang.UZ, DocLang.EN};
		} else if (this == FOREIGN_PASSPORT_UA) {
			return new DocLang[] {DocLang.UA, DocLang.EN};
		}
		return null;
	}

	/**
	 * valueOf throws both for an unknown name and for null, and the catch turns either case into
	 * OTHER, so the result is never null.
	 */
	public static DocType fromString(String name) {
		try {
			return DocType.valueOf(name);
		} catch (Exception ex) {
			return OTHER;
		}
	}
}
