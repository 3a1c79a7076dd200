/*
 * Sends an SMS or push notification to an employee. It looks up the employee's target number and
 * notification type in PERSONAL, validates them, and queues an asynchronous send-SMS message to
 * the server. Push texts and push passwords use the same message kind and differ only by a prefix
 * on the text. Each method borrows a pooled connection and returns it in finally. Bad lookup data
 * is reported as SendException with a localized text.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.validation.ListValueFieldValidator;
import com.zennenia.tc.tools.validation.MobileNumberFieldValidator;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PhoneNotifications {
	private PhoneNotifications() {}

	public enum Type {
		SMS,
		PUSH;
		
		@Override
		public String toString() {
			// The display text is a localized string whose key ends with the constant name.
			return Common.getStr("PhoneNotifications.Type." + name());
		}
		
		public static Type fromName(final String name) {
			for (Type t : Type.values()) {
				if (t.name().equals(name)) return t;
			}
			// An unknown or null name yields null, which send turns into a SendException.
			return null;
		}
	}
	
	//Стандартный тип ошибки отрицательного отправления
	public static class SendException extends Exception {
		private SendException(String message) {
			super(message);
		}
	}
	
	private static final String prefixToTrim = "$x";
	private static final String pushMessagePrefix = "$xm$";
	private static final String pushPasswordPrefix = "$xp$";
	
	/**
	 * The number field may hold several numbers separated by commas, and each one must pass the
	 * mobile number check.
	 */
	private static final ListValueFieldValidator validator = new ListValueFieldValidator
		(",", new MobileNumberFieldValidator());
	
	public static void send(final int emp, String text) throws SQLException, SendException {
		if (emp < 1) throw new IllegalArgumentException("emp=" + emp);
		if (text == null) throw new IllegalArgumentException("text=null");
		
		final SqlConnection connection = SqlPool.alloc();
		try {
			ResultSet r = null;
			// The number stays empty when no row is found, so the check below rejects it.
			String phone = "";
			Type type = null;
		
			r = connection.query("SELECT SMS_TARGETNUMBER,SMS_TYPE FROM PERSONAL WHERE ID=" + emp);
			if ((r != null) && r.next()) {
				phone = Common.bytesToStr(r.getBytes("SMS_TARGETNUMBER"));
				type = Type.fromName(r.getString("SMS_TYPE"));
			}
		
			if (phone.isEmpty() || !validator.validate(phone))
				throw new SendException(Common.getStr("PhoneNotifications.InvalidPhoneNumber", phone));
			if (type == null)
				throw new SendException(Common.getStr("PhoneNotifications.InvalidType"));

			//Убираем лидирующие префиксы
			while (text.startsWith(prefixToTrim)) {
				text = text.substring(prefixToTrim.length());
			}
			
			//Если нужно отправлять push-сообщение - добавляем специальный префикс к тексту
			if (type == Type.PUSH) text = pushMessagePrefix + text;
			
			try {
				final Message message = new Message();
				message.putAsyncHeader(ServerProtocol.GATE_ASYNC_SENDSMS);
				message.putStr(phone);
				message.putStr(text);
				Server.get().sendAsync(message);
			} catch (Message.EndOfBufferException ex) {
				// A buffer overrun while writing the two strings is treated as a fatal error
				// rather than being reported to the caller.
				Common.fatalErrorNoOwner("impossible case");
			}
		} finally {
			SqlPool.release(connection);
		}
	}
	
	public static void sendPushPassword(final int emp) throws SQLException, SendException {
		if (emp < 1) throw new IllegalArgumentException("emp=" + emp);
		
		final SqlConnection connection = SqlPool.alloc();
		try {
			ResultSet r = null;
			String phone = "";
		
			r = connection.query("SELECT SMS_TARGETNUMBER FROM PERSONAL WHERE ID=" + emp);
			if ((r != null) && r.next()) {
				phone = Common.bytesToStr(r.getBytes("SMS_TARGETNUMBER"));
			}
		
			// There is no type check here: the password prefix is sent whatever SMS_TYPE holds.
			if (phone.isEmpty() || !validator.validate(phone))
				throw new SendException(Common.getStr("PhoneNotifications.InvalidPhoneNumber", phone));
			
			try {
				final Message message = new Message();
				message.putAsyncHeader(ServerProtocol.GATE_ASYNC_SENDSMS);
				message.putStr(phone);
				// The text sent is only the password prefix.
				message.putStr(pushPasswordPrefix);
				Server.get().sendAsync(message);
			} catch (Message.EndOfBufferException ex) {
				Common.fatalErrorNoOwner("impossible case");
			}
		} finally {
			SqlPool.release(connection);
		}
	}
}
