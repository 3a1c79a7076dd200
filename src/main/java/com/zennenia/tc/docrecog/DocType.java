/*
 * Lists the document types known to the recognition components, grouped for Smart ID, Regula and
 * Content AI or Abbyy, and translates between them and each component's identifiers. Regula's
 * numeric codes and Smart ID's prefixes are mapped in code. Abbyy and Content AI identifiers and
 * display names are looked up through Common.getStr with a key built from the constant name.
 * Support checks and language choices depend on the component and, for Abbyy, on the version
 * AbbyyImpl reports.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;

import java.util.HashMap;
import java.util.Map;

public enum DocType {
	
	// Smart-IDs
	SID_RUS_PASSPORT_NATIONAL,
	SID_RUS_DRVLIC,
	
	/**
	 * The DT_ constants are what fromRegulaTypeId returns, except DT_NOT_DEFINED, which it never
	 * returns.
	 */
	DT_NOT_DEFINED,
	DT_PASSPORT_RU,
	DT_PASSPORT,
	DT_SOCIAL_IDENTITY_CARD,
	DT_DRIVING_LICENSE,
	DT_ALIENS_PASSPORT,
	DT_SEAMANS_PASSPORT,
	
	// Content AI
	PASSPORT_RU,
	PASSPORT_RU_BOTTOM,
	FOREIGN_PASSPORT_RU,
	TAXPAYERIDENTIFICATIONNUMBER_RU,
	SOCIALSECURITYNUMBER_RU,
	DRIVERLICENSE_RU,
	BIRTHCERTIFICATE_RU,
	VISA_RU,
	VEHICLETITLE_RU,
	VEHICLEREGISTRATION_RU,
	ID_AZ,
	FOREIGN_PASSPORT_AZ,
	PASSPORT_BY,
	FOREIGN_PASSPORT_BY,
	ID_KZ,
	ID_KZ_BOTHSIDES,
	FOREIGN_PASSPORT_KZ,
	DRIVERLICENSE_KZ,
	ID_KG,
	DRIVERLICENSE_KG,
	PASSPORT_TJ,
	FOREIGN_PASSPORT_TJ,
	ID_TJ,
	PASSPORT_UZ,
	FOREIGN_PASSPORT_UZ,
	DRIVERLICENSE_UZ,
	FOREIGN_PASSPORT_UA,
	
	FOREIGN_PASSPORT_MRZ,
	PASSPORT,
	DRIVERS,
	PASSPORT_ZAGR_BIO,
	PASSPORT_ZAGR_RF,
	OTHER,
	MILITARY_ID_RU,
	SEAMAN_ID,
	DRIVERLICENSE_BY,
	IIN_KZ,
	DRIVERLICENSE_AZ,
	ID_AM,
	FOREIGN_PASSPORT_AM,
	DRIVERLICENSE_AM,
	IDENTIFICATION_CARD_KG,
	DRIVERLICENSE_TJ,
	
	NOT_SELECTED,
	;
	
	/**
	 * Maps a Regula type code to a DT_ constant; any other code yields OTHER, so 11 gives
	 * DT_PASSPORT and 12 gives OTHER.
	 */
	public static DocType fromRegulaTypeId(int index) {
		switch (index) {
		case 11: return DT_PASSPORT;
		case 21: return DT_SOCIAL_IDENTITY_CARD;
		case 49: return DT_DRIVING_LICENSE;
		case 27: return DT_ALIENS_PASSPORT;
		case 28: return DT_SEAMANS_PASSPORT;
		case 222: return DT_PASSPORT_RU;
		}
		
		return OTHER; 
	}

	/**
	 * Builds a fresh map on each call with the two Smart ID types and their name prefixes;
	 * DocRecognitionSmartId appends '*' to these to form enable masks.
	 */
	public static Map<DocType, String> getSmartIdStringMap() {
		Map<DocType, String> result = new HashMap<>();
		
		result.put(SID_RUS_PASSPORT_NATIONAL, "rus.passport.national");
		result.put(SID_RUS_DRVLIC, "rus.drvlic");
		
		return result;
	}

	/**
	 * Resolves the identifier through a string key made from the constant name, so PASSPORT_RU
	 * looks up DocType.AbbyyDocId.PASSPORT_RU. getContentAIId and toString follow the same pattern
	 * with their own prefixes.
	 */
	public String getAbbyyId() {
		return Common.getStr("DocType.AbbyyDocId." + name());
	}
	
	public String getContentAIId() {
		return Common.getStr("DocType.ContentAIDocId." + name());
	}
	
	@Override
	public String toString() {
		return Common.getStr("DocType." + name());
	}
	
	
	/**
	 * Support depends on the Abbyy version at call time. VERSION_1_5_2 accepts 28 types.
	 * VERSION_1_5_0 accepts 20 of them, lacking the taxpayer, social security, birth certificate,
	 * visa, vehicle title, two-sided Kazakh ID, Tajik ID and Uzbek passport types. Any other
	 * version accepts none.
	 */
	public boolean isSupportedByAbbyy() {
		AbbyyImpl.Version version = AbbyyImpl.getVersion();
		if (version == AbbyyImpl.Version.VERSION_1_5_2) {
			return (this == DocType.FOREIGN_PASSPORT_MRZ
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
					|| this == DocType.FOREIGN_PASSPORT_UA);
		} else if (version == AbbyyImpl.Version.VERSION_1_5_0) {
			return (this == DocType.FOREIGN_PASSPORT_MRZ 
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
					|| this == DocType.FOREIGN_PASSPORT_UA);
		}
		
		return false;
	}

	/**
	 * Accepts the same 28 types as the Abbyy VERSION_1_5_2 list, with no version check.
	 */
	public boolean isSupportedByContentAI() {
		return (this == DocType.FOREIGN_PASSPORT_MRZ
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
				|| this == DocType.FOREIGN_PASSPORT_UA);
	}


	/**
	 * Returns a new two-language array for types that offer a language choice, or null when the
	 * type offers none. PASSPORT_TJ offers RU and TJ only for Content AI or for Abbyy at
	 * VERSION_1_5_2; with any other component or Abbyy version it falls through to null.
	 */
	public DocLang[] getLangChoose(RecognitionComponents recogComponent) {
		if (this == DocType.FOREIGN_PASSPORT_RU) {
			return new DocLang[] { DocLang.RU, DocLang.EN };
		} else if (this == DocType.FOREIGN_PASSPORT_AZ) {
			return new DocLang[] { DocLang.AZ, DocLang.EN };
		} else if (this == DocType.PASSPORT_BY) {
			return new DocLang[] { DocLang.BY, DocLang.RU };
		} else if (this == DocType.FOREIGN_PASSPORT_KZ) {
			return new DocLang[] { DocLang.KZ, DocLang.EN };
		} else if (this == DocType.DRIVERLICENSE_KZ) {
			return new DocLang[] { DocLang.KZ, DocLang.EN };
		} else if (this == DocType.DRIVERLICENSE_KG) {
			return new DocLang[] { DocLang.KG, DocLang.EN };
		} else if (this == DocType.PASSPORT_TJ && (
				(recogComponent == RecognitionComponents.ABBYY
				&& AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_2) ||
				recogComponent == RecognitionComponents.CONTENT_AI)) {
			return new DocLang[] { DocLang.RU, DocLang.TJ };
		} else if (this == DocType.FOREIGN_PASSPORT_TJ) {
			return new DocLang[] { DocLang.TJ, DocLang.EN };
		} else if (this == DocType.FOREIGN_PASSPORT_UZ) {
			return new DocLang[] { DocLang.UZ, DocLang.EN };
		} else if (this == DocType.FOREIGN_PASSPORT_UA) {
			return new DocLang[] { DocLang.UA, DocLang.EN };
		}
		return null;
	}
	
	/**
	 * Parses the exact constant name. Because valueOf's exception is swallowed, unknown,
	 * differently cased or null names all yield OTHER, so passport_ru gives OTHER.
	 */
	public static DocType fromString(String name) {
		try {
			return valueOf(name);
		} catch (Exception ex) {
		}
		return OTHER;
	}

}
