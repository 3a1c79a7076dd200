/*
 * Sends notifications to an employee through the server connection, and checks beforehand whether
 * a channel can be used. checkValidSettings tests the global settings for a channel type, and
 * checkValidDataForSending tests the employee's stored contact data. Both report problems as
 * SendException carrying a localized text. sendSmsOrPush and sendPushPassword read
 * SMS_TARGETNUMBER from PERSONAL on a pooled connection, validate it and queue a
 * GATE_ASYNC_SENDSMS message. send touches no database; it requires the server to be connected and
 * queues GATE_ASYNC_SEND_EMP_NTFY with only the employee id and text.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.validation.ListValueFieldValidator;
import com.zennenia.tc.tools.validation.MobileNumberFieldValidator;
import com.zennenia.tc.tools.validation.ValidationTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class EmpNotifications {
    /**
     * Stripped repeatedly from the start of caller text in sendSmsOrPush, so that text never
     * begins with it; both prefixes below start with it.
     */
    private static final String prefixToTrim = "$x";
    private static final String pushMessagePrefix = "$xm$";
    private static final String pushPasswordPrefix = "$xp$";

    /**
     * toString returns a localized display name from key "EmpNotifications.Type.<NAME>", so stored
     * values must go through name() and fromName instead.
     */
    public enum Type {
        SMS,
        PUSH,
        EMAIL,
        TELEGRAM,
        MAX,
        VIBER;

        public String toString() {
            return Common.getStr("EmpNotifications.Type." + name());
        }

        /**
         * Exact, case-sensitive match on the constant name; returns null for unknown names and for
         * null input, since no name equals null.
         */
        public static Type fromName(String name) {
            for (Type t : Type.values())
                if (t.name().equals(name))
                    return t;
            return null;
        }
    }

    /**
     * The private constructor lets only this class create these; the message is already a
     * localized text ready for display.
     */
    public static class SendException extends Exception {
        private SendException(String message) {
            super(message);
        }
    }

    /**
     * Built with a comma separator and a mobile number validator; both phone-based senders use it
     * to accept or reject SMS_TARGETNUMBER.
     */
    private static final ListValueFieldValidator validator = new ListValueFieldValidator(",", new MobileNumberFieldValidator());

    private EmpNotifications() {
    }

    /**
     * EMAIL needs four SMTP settings non-empty; TELEGRAM and MAX need bot name and token. Every
     * other type (SMS, PUSH, VIBER) only requires SMS_SENDER to differ from "NONE". On failure the
     * message names the type's display name.
     */
    public static void checkValidSettings(Type type) throws SendException {
        boolean result = false;
        switch (type) {
            case EMAIL -> result = !Globals.get().getString("EMAIL_SMTP_HOST").isEmpty() && !Globals.get().getString("EMAIL_SENDER").isEmpty() && !Globals.get().getString("EMAIL_SMTP_LOGIN").isEmpty() && !Globals.get().getString("EMAIL_SMTP_PASSWORD").isEmpty();
            case TELEGRAM ->
                    result = !Globals.get().getString("TELEGRAM_BOTNAME").isEmpty() && !Globals.get().getString("TELEGRAM_BOTTOKEN").isEmpty();
            case MAX -> result = !Globals.get().getString("MAX_BOTNAME").isEmpty() && !Globals.get().getString("MAX_BOTTOKEN").isEmpty();
            default -> result = !Globals.get().getString("SMS_SENDER").equals("NONE");
        }
        if (!result)
            throw new SendException(Common.getStr("EmpNotifications.InvalidSettings", type.toString()));
    }

    /**
     * Looks up the contact map by the type's display string; a missing or empty entry picks the
     * message key by type, e.g. EMAIL gives "EmpNotifications.InvalidEmail" and SMS, PUSH or VIBER
     * give "EmpNotifications.InvalidPhoneNumber". A non-empty MAX value must also pass
     * ValidationTools.checkMaxChatId.
     */
    public static void checkValidDataForSending(Type type, int empId) throws SendException {
        String text = "EmpNotifications.Invalid";
        final HashMap<String, String> checkData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getContactInformation(empId);
        if (checkData.get(type.toString()) == null || checkData.get(type.toString()).isEmpty()) {
            switch (type) {
                case EMAIL:
                    text += "Email";
                    break;
                case TELEGRAM:
                    text += "TelegramId";
                    break;
                case MAX:
                    text += "MaxId";
                    break;
                default:
                    text += "PhoneNumber";
                    break;
            }
            throw new SendException(Common.getStr(text));
        } else if (type == Type.MAX && !ValidationTools.checkMaxChatId(checkData.get(Type.MAX.toString()))) {
            text += "MaxId";
            throw new SendException(Common.getStr(text));
        }
    }

    /**
     * A non-positive id or null text are caller errors and raise IllegalArgumentException, not
     * SendException.
     */
    public static void sendSmsOrPush(int emp, String text) throws SQLException, SendException {
        if (emp < 1)
            throw new IllegalArgumentException("emp=" + emp);
        if (text == null)
            throw new IllegalArgumentException("text=null");
        SqlConnection connection = SqlPool.alloc();
        try {
            ResultSet r = null;
            String phone = "";
            Type t = null;
            r = connection.query("SELECT SMS_TARGETNUMBER,NTFY_TYPE FROM PERSONAL WHERE ID=" + emp);
            // With no matching row, phone stays "" and t stays null, so an unknown employee is
            // reported as an invalid phone number.
            if (r != null && r.next()) {
                phone = Common.bytesToStr(r.getBytes("SMS_TARGETNUMBER"));
                t = Type.fromName(r.getString("NTFY_TYPE"));
            }
            if (phone.isEmpty() || !validator.validate(phone))
                throw new SendException(Common.getStr("EmpNotifications.InvalidPhoneNumber", phone));
            if (t == null)
                throw new SendException(Common.getStr("EmpNotifications.InvalidType"));
            // For example "$x$xp$1" loses "$x" twice and becomes "p$1".
            while (text.startsWith(EmpNotifications.prefixToTrim))
                text = text.substring(EmpNotifications.prefixToTrim.length());
            // Only PUSH gets the prefix; other types go as plain text through the same SMS gate
            // command, e.g. PUSH with "hi" sends "$xm$hi".
            if (t == Type.PUSH)
                text = EmpNotifications.pushMessagePrefix + text;
            try {
                Message m = new Message();
                m.putAsyncHeader(ServerProtocol.GATE_ASYNC_SENDSMS);
                m.putStr(phone);
                m.putStr(text);
                Server.get().sendAsync(m);
            } catch (Message.EndOfBufferException ex) {
                Common.fatalErrorNoOwner("impossible case");
            }
        } finally {
            // Runs on every path, including the SendException throws, so the pooled connection is
            // always returned.
            SqlPool.release(connection);
            connection = null;
        }
    }

    /**
     * Reads no NTFY_TYPE, so it sends regardless of the employee's stored type; the message body
     * is only the password prefix.
     */
    public static void sendPushPassword(int emp) throws SQLException, SendException {
        if (emp < 1)
            throw new IllegalArgumentException("emp=" + emp);
        SqlConnection connection = SqlPool.alloc();
        try {
            ResultSet r = null;
            String phone = "";
            r = connection.query("SELECT SMS_TARGETNUMBER FROM PERSONAL WHERE ID=" + emp);
            if (r != null && r.next()) {
                phone = Common.bytesToStr(r.getBytes("SMS_TARGETNUMBER"));
            }
            if (phone.isEmpty() || !validator.validate(phone))
                throw new SendException(Common.getStr("EmpNotifications.InvalidPhoneNumber", phone));
            try {
                Message m = new Message();
                m.putAsyncHeader(ServerProtocol.GATE_ASYNC_SENDSMS);
                m.putStr(phone);
                m.putStr(EmpNotifications.pushPasswordPrefix);
                Server.get().sendAsync(m);
            } catch (Message.EndOfBufferException ex) {
                Common.fatalErrorNoOwner("impossible case");
            }
        } finally {
            SqlPool.release(connection);
            connection = null;
        }
    }

    /**
     * Unlike the two SMS senders, the text is passed unchanged, with no prefix stripping.
     */
    public static void send(int emp, String text) throws SendException {
        if (emp < 1)
            throw new IllegalArgumentException("emp=" + emp);
        if (text == null)
            throw new IllegalArgumentException("text=null");
        if (!Server.get().isConnected())
            throw new SendException(Common.getStr("Common.noSphinxd"));
        try {
            Message m = new Message();
            m.putAsyncHeader(ServerProtocol.GATE_ASYNC_SEND_EMP_NTFY);
            m.putInt(emp);
            m.putStr(text);
            Server.get().sendAsync(m);
        } catch (Message.EndOfBufferException ex) {
            Common.fatalErrorNoOwner("impossible case");
        }
    }
}
