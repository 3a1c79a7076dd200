package com.zennenia.tc.personal;

/**
 * Kinds of personal item. Vehicle and guest kinds are tied to root folders whose ids are stored in
 * global parameters.
 */
public enum PersonalType {
	UNKNOWN() {
		final String getParamIName() {
			return null;
		}
	},
	AUTO_GENERAL() {
		final String getParamIName() {
			return "ID_AUTOPARK";
		}	
	},
	AUTO_PERSONAL() {
		final String getParamIName() {
			return "ID_PERSONAL_TRANSPORT";
		}
	},
	AUTO_OFFICIAL() {
		final String getParamIName() {
			return "ID_OFFICIAL_TRANSPORT";
		}
	},
	GUEST() {
		final String getParamIName() {
			return "ID_GUESTS";
		}	
	},
	PERSON() {
		final String getParamIName() {
			return null;
		}	
	}
	;

	// GETTERS ----------------------------------------------------------------
	// PUBLIC -----------------------------------------------------------------
	/**
	 * @return Строковое имя глобального параметра, хранящего идентификатор
	 */
	abstract String getParamIName();
	/**
	 * UNKNOWN gives -1 and PERSON gives 0 with no lookup. For the other kinds a global value of 0
	 * means the parameter is missing and is handled as a fatal error.
	 */
	public int getId() {
		if (this == UNKNOWN) {
			return -1;
		} else if (this == PERSON) {
			return 0;
		}
		int iDep = com.zennenia.tc.db.Globals.get().getInt(getParamIName());
		if (iDep == 0) {
			com.zennenia.tc.Common.log("Failed to get " + getParamIName() + " global parameter");
			com.zennenia.tc.Common.fatalErrorNoOwner(com.zennenia.tc.Common.getStr("Common.fatalErrorMessage"));
		}
		return iDep;
	}
	
	// PUBLIC STATIC ----------------------------------------------------------
	/** 
	 * Быстрый доступ к идентификатору корня всех автомобилей
	 */
	public final static int getAutoRootId(){
		return AUTO_GENERAL.getId();
	}

	/** 
	 * Быстрый доступ к идентификатору корня всех личных автомобилей
	 */
	public final static int getAutoPersonalRootId(){
		return AUTO_PERSONAL.getId();
	}

	/** 
	 * Быстрый доступ к идентификатору корня всех официальных автомобилей
	 */
	public final static int getAutoOfficialRootId(){
		return AUTO_OFFICIAL.getId();
	}

	/**
	 * Быстрый доступ к идентификатору корня всех гостей
	 */
	public final static int getGuestRootId(){
		return GUEST.getId();
	}
	
	
	
}
