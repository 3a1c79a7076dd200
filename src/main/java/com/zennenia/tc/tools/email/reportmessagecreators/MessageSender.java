/*
 * Sends a mail message through Transport.send with at most three attempts, logging each failure
 * both to the shared log and to the given debug stream, and rethrows the last failure to the
 * caller.
 */
package com.zennenia.tc.tools.email.reportmessagecreators;

import com.zennenia.tc.Common;

import java.io.PrintStream;

import javax.mail.Message;
import javax.mail.Transport;

/**
 * Класс для отправки сообщений. При неудачи выполняет ресенд
 */
public class MessageSender {
    private final PrintStream debugLog;

    public MessageSender(final PrintStream debugLogP) {
        this.debugLog = debugLogP;
    }

    /**
     * Выполнение отправки сообщений
     */
    public void sendMessage(final Message message) throws Exception {
        boolean sent = false;
        // The countdown runs 3, 2, 1 and stops at the first success; attempts follow each other
        // with no pause between them.
        for (int tryCountDown = 3; !sent && tryCountDown > 0; tryCountDown--) {
            try {
                Transport.send(message);
                sent = true; //Если попали сюда, значит, не было ошибок
            } catch (Exception e) {
                Common.logException(e);
                debugLog.println("tryCountDown=" + tryCountDown + ". Exception in Transport.send(): " + e);
                debugLog.println(Common.getExceptionStackTrace(e));
                // On the third failure (countdown 1) the exception is rethrown rather than looping
                // again.
                if (tryCountDown == 1) {
                    throw e;
                }
            }
        }
    }
}
