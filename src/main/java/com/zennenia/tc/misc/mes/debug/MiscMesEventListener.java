package com.zennenia.tc.misc.mes.debug;

import com.zennenia.tc.misc.mes.debug.MiscMesHandler.Link;

/**
 * Интерфейс слушателя событий, связанных с подсистемой работы с MES.
 * 
 */
public interface MiscMesEventListener {
	
	/**
	 * Вызывается при изменении состояния линка.
	 * 
	 * @param link линк, состояние которого изменилось.
	 * @param status новое состояние линка.
	 */
	void linkStatusChanged(Link link, int status);
	
	/**
	 * Вызывается при получении телеграммы MES.
	 * 
	 * @param link линк, через который получена телеграмма.
	 * @param msg полученная телеграмма.
	 */
	void msgReceived(Link link, MiscMesMsg msg);
	
	/**
	 * Вызывается при отправке телеграммы MES.
	 * 
	 * @param link линк, через который отправлена телеграмма.
	 * @param msg отправленная телеграмма.
	 */
	void msgTransmitted(Link link, MiscMesMsg msg);

}
