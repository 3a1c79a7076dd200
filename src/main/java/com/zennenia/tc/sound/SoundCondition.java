package com.zennenia.tc.sound;

/**
 * Each constant's name() forms the key "SoundEffect.<name>" for the configured sound and
 * "SoundCondition.<name>" for its label, so renaming a constant orphans saved settings.
 */
public enum SoundCondition {

	/**запущен мониторинг оружия, возможно, пора вскрывать СО*/
	MONITORING_ALERT,

	/**биоблок заблокировался, запросил через КПО пульт охраны брать оружие*/
	OPR_PANEL_REQUEST,
	
	/**Подошла пора брать оружие, но человек все не идет и не идет*/
	WAITING_ESCORT,
	
	/** запрошена касса, у кассира нет валет-ключа */
	PAYDESK_SUCC,
	
	/** запрошена касса, у кассира есть валет-ключ */
	PAYDESK_FAIL,
	
	/** инициализировано окно пользовательского уведомления */
	USER_NTFY,
}
