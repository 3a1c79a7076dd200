package com.zennenia.tc.misc.mes.debug;

import com.zennenia.tc.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Базовый класс обмена с MES для MiscMesClient и MiscMesServer.
 * Реализует следующие основные задачи:
 * <ul>
 * <li>Управление слушателями событий, связанных с подсистемой работы с MES.</li>
 * </ul>
 */
public abstract class MiscMesHandler {

	/**
	 * Тип линка, через который идёт обмен.
	 */
	public static enum Link {
		/**
		 * TX (transmitted) - линк, через который идёт отправка сообщений.
		 */
		TX,
		/**
		 * RX (received) - линк, через который идёт приём сообщений.
		 */
		RX,
		UNKNOWN;
		
		/**
		 * Метод для получения типа линка по его коду.
		 * 
		 * 0 - линк, через который идёт приём сообщений (<tt>RX</tt>).
		 * 1 - линк, через который идёт отправка сообщений (<tt>TX</tt>).
		 * Остальные коды - <tt>UNKNOWN</tt>.
		 */
		public static Link getLink(int code) {
			// The wire codes are the reverse of the order in which the constants are declared: 0
			// is RX and 1 is TX. So ordinal() must not be used in place of getLink.
			if ( code == 0 ) return RX; 
			else if ( code == 1 ) return TX;
			else return UNKNOWN;
		}

		/**
		 * Метод, возвращающий локализованное название типа линка.
		 */
		@Override
		public String toString() {
			// The display name comes from a resource key built from the constant name, so renaming
			// a constant needs a matching resource entry.
			return Common.getStr( "MiscMes.Link." + this.name() );
		}
	};
	
	private ArrayList<MiscMesEventListener> listeners;

	public MiscMesHandler() {
		this.listeners = new ArrayList<MiscMesEventListener>();
	}

	/**
	 * Метод для добавления слушателя событий, связанных с подсистемой работы с MES.
	 * 
	 * @param l слушатель событий.
	 */
	public void addMiscMesEventListener( MiscMesEventListener l ) {
		listeners.add( l );
	}

	/**
	 * Метод для удаления слушателя событий, связанных с подсистемой работы с MES.
	 * 
	 * @param l слушатель событий.
	 */
	public void removeMiscMesEventListener( MiscMesEventListener l ) {
		listeners.remove( l );
	}

	/**
	 * Метод для рассылки сообщений о изменении линков
	 * 
	 * @param link линк, состояние которого изменилось.
	 * @param status состояние линка.
	 */
	protected void fireLinkStatusChanged( Link link, int status ) {
		// Listeners run in the order they were added, on the thread that fires the event. Adding
		// or removing a listener from inside a callback throws ConcurrentModificationException.
		for ( MiscMesEventListener l : listeners ) {
			l.linkStatusChanged( link, status );
		}
	}

	/**
	 * Метод для рассылки сообщений об отправке телеграмм
	 * 
	 * @param link линк, через который отправлена телеграмма.
	 * @param msg телеграмма.
	 */
	protected void fireMsgTransmitted( Link link, MiscMesMsg msg ) {
		for ( MiscMesEventListener l : listeners ) {
			l.msgTransmitted( link, msg );
		}
	}

	/**
	 * Метод для рассылки сообщений о приёме телеграмм.
	 * 
	 * @param link линк, через который получена телеграмма.
	 * @param msg телеграмма.
	 */
	protected void fireMsgReceived( Link link, MiscMesMsg msg ) {
		for ( MiscMesEventListener l : listeners ) {
			l.msgReceived( link, msg );
		}
	}

	/**
	 * Метод для отправки телеграммы.
	 * 
	 * @param msg отправляемая телеграмма.
	 */
	public abstract void sendMsg( MiscMesMsg msg );

	/**
	 * Метод для инициализации обработчика.
	 */
	public abstract void init();

	/**
	 * Метод для завершения работы обработчика.
	 */
	public abstract void destroy();

	/**
	 * Метод для вывода сообщения об ошибке, возникшей в ходе работы с MES.
	 */
	public static void error( String info ) {
		Calendar now = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		Common.errorNoOwner( Common.getStr( "MiscMes.Error",
					sdf.format( now.getTime() ), info ) );
	}

	/**
	 * Метод для вывода сообщения о фатальной ошибке, возникшей в ходе работы с MES.
	 */
	public static void fatalError( String info ) {
		Calendar now = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		Common.fatalErrorNoOwner( Common.getStr( "MiscMes.Error",
					sdf.format( now.getTime() ), info ) );
	}
}
