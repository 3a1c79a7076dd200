/*
 * Drives a receipt printer over a serial port with a framed byte protocol, turning pay-log rows or
 * one amount into a printed and closed receipt. Public methods validate input, check the printer's
 * mode with a short state request, then send one sale command per position and one closing
 * command; a printer failure in that sequence sends an abort command before rethrowing. Each
 * command is a byte array built in a ByteBuffer, with little-endian numbers and fixed-width text,
 * and passes through transceive. Transceive runs the ENQ/ACK/NAK polling with retries on top of
 * framed transmit and receive, which sit on the raw port read and write. The only state is the
 * open port; nothing serialises access to it, and each exchange reads whatever bytes arrive next.
 */
package com.zennenia.tc.pay.shtrihm;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.pay.PayLogDetails;
import com.zennenia.tc.platform.win32.ComPort;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.tools.DebugTrace;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one open port. Instances come only from open, and close releases the port.
 */
public class ShtrihMPrinter {

    /**
     * Single byte written alone by enq to poll the printer. The printer's one-byte reply decides
     * the next step in transceive.
     */
    private static final byte ENQ = 0x05;

    /**
     * First byte of every frame, in both directions.
     */
    private static final byte STX = 0x02;

    /**
     * Sent by ack after a frame passes its LRC check, and required from the printer after each
     * transmitted frame.
     */
    private static final byte ACK = 0x06;

    /**
     * Sent by nak after a frame fails its LRC check. As a poll reply, transceive takes it to mean
     * the command should be sent.
     */
    private static final byte NAK = 0x15;

    /**
     * Upper bound on bytes for one port read or write in read and write.
     */
    private static final int MAX_MSG_LENGTH = 255;

    /**
     * Consecutive failures allowed separately for receive and for transmit. The counter must
     * exceed this value before the exchange ends, so up to MAX_TRIES + 1 attempts are made in a
     * row.
     */
    private static final int MAX_TRIES = 10;

    /**
     * Owned by this instance from open until close. Every protocol method reads and writes through
     * it.
     */
    private final ComPort port;

    /**
     * Private, so a printer always wraps a port that open has already opened.
     */
    private ShtrihMPrinter(ComPort port) {
        this.port = port;
    }

    //<editor-fold defaultstate="collapsed" desc="Public methods">
    /**
     * Создает локальный интерфейс к принтеру
     * @param comport имя локального порта, к которому подключен принтер
     * @return интерфейс к принтеру
     * @throws ShtrihMException ошибка открытия локального порта
     */
    public static ShtrihMPrinter open(String comport)
            throws ShtrihMException {
        try {
            // The Java literal yields the Win32 device-namespace prefix \\.\, so "COM3" becomes
            // \\.\COM3. That form also reaches ports numbered above 9.
            ShtrihMPrinter printer = new ShtrihMPrinter(ComPort.open("\\\\.\\" + comport, 4800));
            DebugTrace.trace("printer opened");
            return printer;
        } catch (NativeWin32Exception ex) {
            DebugTrace.trace("got native win32 exception", ex);
            // The native failure is wrapped, so callers only ever see ShtrihMException from open.
            throw new ShtrihMException(Common.getStr("ShtrihMPrinter.OpenFailed"), ex);
        }
    }

    /**
     * Отсоединение от локального порта
     */
    public void close() {
        // A failure to close is traced and swallowed, and the "printer closed" trace is written
        // only when close succeeded.
        try {
            port.close();
        } catch (NativeWin32Exception ex) {
            DebugTrace.trace("got native win32 exception", ex);
            return;
        }
        DebugTrace.trace("printer closed");
    }

    /**
     * Распечатывает чек по таблице учета. В конце чека печатается строка-итог.
     * При успешном окончании работы метода чек закрывается.
     * При неуспешном окончании работы метода печать чека прерывается.
     * @param password пароль
     * @param details таблица учета
     * @throws ShtrihMException
     */
    public void printPayLogDetails(int password, PayLogDetails details) throws
            ShtrihMException {
        // These checks throw the unchecked IllegalArgumentException, not ShtrihMException, so a
        // caller catching only the latter does not see them.
        if (password < 0) {
            throw new IllegalArgumentException();
        }
        if (details == null) {
            throw new IllegalArgumentException();
        }
        if (details.getCount() < 1) {
            throw new IllegalArgumentException();
        }
        try {
            // The mode check runs before anything is sent, so this path needs no abort: no sale
            // has been issued yet.
            checkPrintIsPossible(password);
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.PrintPayLogDetailsFailed"), ex);
        }
        Map<Integer, String> names = new HashMap<>();
        {
            // The connection is returned to the pool in the finally block, even when the query
            // throws.
            SqlConnection connection = SqlPool.alloc();
            try {
                StringBuilder builder = new StringBuilder();
                // Builds the comma-separated id list for the IN clause, walking rows backwards.
                // For rows with ids 7 and 9 it gives "9,7"; order does not matter to IN, and a
                // repeated id yields one map entry.
                for (int i = details.getCount() - 1; i >= 0; i--) {
                    builder.append(details.getRow(i).itemId);
                    if (i > 0) {
                        builder.append(",");
                    }
                }
                ResultSet r = connection.query("SELECT ID,SHORTNAME,NAME FROM "
                        + "PAYMENUITEMS WHERE ID IN (" + builder.toString() + ")");
                while (r.next()) {
                    int id = r.getInt("ID");
                    String shortname = Common.bytesToStr(r.getBytes("SHORTNAME"));
                    String name = Common.bytesToStr(r.getBytes("NAME"));
                    // The short name is preferred; the full name is used only when the short one
                    // decodes to an empty string.
                    names.put(id, shortname.isEmpty() ? name : shortname);
                }
            } catch (SQLException ex) {
                throw new ShtrihMException(Common.getStr(
                        "ShtrihMPrinter.PrintPayLogDetailsFailed"), ex);
            } finally {
                SqlPool.release(connection);
                connection = null;
            }
        }
        // Second phase: one sale per usable row, then a single commit. All of it shares one catch,
        // so any printer failure aborts the whole receipt.
        try {
            for (int i = 0; i < details.getCount(); i++) {
                String name = names.get(details.getRow(i).itemId);
                // An item missing from the query result, or with an empty name, is printed as
                // "???" rather than failing the receipt.
                if (name == null) {
                    name = "???";
                }
                if (name.isEmpty()) {
                    name = "???";
                }
                Double count = details.getRow(i).countValue;
                Double price = details.getRow(i).costValue;
                // A row with a count or price of zero or less is traced and skipped, not sold. The
                // closing total is still details.getTotal(), whichever rows were printed.
                if (Double.compare(count, 0) <= 0) {
                    DebugTrace.trace("invalid count. id=" + details.getRow(i).itemId
                            + ". name=" + name);
                    continue;
                }
                if (Double.compare(price, 0) <= 0) {
                    DebugTrace.trace("invalid price. id=" + details.getRow(i).itemId
                            + ". name=" + name);
                    continue;
                }
                // Department and all four tax bytes are zero. sale cuts or pads the name to 40
                // bytes.
                sale(password, count, price, (byte) 0, (byte) 0, (byte) 0, 
                        (byte) 0, (byte) 0, name);
            }
            // Closes the receipt with the whole total as sum1, the other sums and discount zero,
            // and an empty header. If the total is zero or less, commit throws
            // IllegalArgumentException, which this catch does not handle, so no abort is sent for
            // it.
            commit(password, details.getTotal(), 0, 0, 0, 0, (byte) 0, 
                    (byte) 0, (byte) 0, (byte) 0, "");
        } catch (ShtrihMException ex) {
            // abort logs its own failures instead of throwing, so the exception raised here still
            // reports the sale or commit failure.
            abort(password);
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.PrintPayLogDetailsFailed"), ex);
        }
    }

    /**
     * Prints a one-position receipt: the text is the item name, the count is 1, and value is both
     * the price and the closing total. It uses the same mode check and abort-on-failure pattern as
     * printPayLogDetails.
     */
    public void printRefill(int password, String text, double value)
            throws ShtrihMException {
        if (password < 0) {
            throw new IllegalArgumentException();
        }
        if (text == null) {
            throw new IllegalArgumentException();
        }
        if (text.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(value, 0) <= 0) {
            throw new IllegalArgumentException();
        }
        try {
            checkPrintIsPossible(password);
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.PrintRefillFailed"), ex);
        }
        try {
            sale(password, 1, value, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 
                    (byte) 0, text);
            commit(password, value, 0, 0, 0, 0, (byte) 0, (byte) 0, (byte) 0, 
                    (byte) 0, "");
        } catch (ShtrihMException ex) {
            abort(password);
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.PrintRefillFailed"), ex);
        }
    }

    /**
     * Вызвает звуковой сигнал
     * @param password
     */
    public void beep(int password) {
        try {
            // Command 0x13 followed by the 4-byte password, 5 bytes in all. The reply is not
            // inspected, and any failure is traced and dropped. Unlike the other commands, the
            // password is not range-checked here.
            ByteBuffer buffer = ByteBuffer.allocate(5);
            buffer.put((byte) 0x13);
            buffer.put(normalizeInt(password));
            buffer.flip();
            byte[] cmd = new byte[buffer.remaining()];
            buffer.get(cmd);
            transceive(cmd);
        } catch (ShtrihMException ex) {
            DebugTrace.trace(ex);
            return;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private methods">
    /**
     * Проверяет доступность печати чека
     * @param password
     * @throws ShtrihMException 
     */
    private void checkPrintIsPossible(int password) throws ShtrihMException {
        // Uses the reply layout documented on shortStateRequest: byte 5 is the mode and byte 6 the
        // submode.
        byte[] state = shortStateRequest(password);
        byte mode = state[5];
        byte submode = state[6];
        boolean b = true;
        // Printing is allowed only in modes 2, 4, 7 or 9 with submode 0. For example, mode 4 with
        // submode 0 passes, while mode 4 with submode 1 fails. The error text is looked up by key
        // suffixes built from the numbers.
        b &= mode == 2 || mode == 4 || mode == 7 || mode == 9;
        b &= submode == 0;
        if (!b) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.CheckPrintIsPossibleFailed",
                    Common.getStr("ShtrihMPrinter.Mode." + mode),
                    Common.getStr("ShtrihMPrinter.SubMode." + submode)));
        }
    }

    /**
     * Производит запрос короткого состояния принтера
     * @param password пароль
     * @return Короткое состояние принтера{@code byte[] rsp}
     * длина 16-17 байт
     * {@code rsp[0]} код ответа
     * {@code rsp[1]} код ошибки
     * {@code rsp[5]} код режима
     * {@code rsp[6]} код подрежима
     * @throws ShtrihMException ошибка принтера, а также рассинхронизация интерфейса
     */
    private byte[] shortStateRequest(int password) throws ShtrihMException {
        if (password < 0) {
            throw new IllegalArgumentException();
        }
        try {

            // Command 0x10 followed by the password in 4 little-endian bytes, 5 bytes in all.
            ByteBuffer buffer = ByteBuffer.allocate(5);
            buffer.put((byte) 0x10);
            buffer.put(normalizeInt(password));
            buffer.flip();
            byte[] cmd = new byte[buffer.remaining()];
            buffer.get(cmd);
            DebugTrace.trace("cmd=[" + Common.bytesToHexString(cmd) + "]");

            byte[] rsp = transceive(cmd);
            DebugTrace.trace("rsp=[" + Common.bytesToHexString(rsp) + "]");
            // A 2-byte reply is the command code plus a nonzero error byte, and rsp[1] is
            // reported. sale, commit and abort check replies the same way.
            if (rsp.length == 2) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.ErrorCode",
                        rsp[1]));
            } else if (rsp.length != 16 && rsp.length != 17) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CorruptedResponse"));
            }
            // A reply of the expected length must also carry a zero error byte.
            if (rsp[1] != 0) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CorruptedResponse"));
            }
            return rsp;
        } catch (ShtrihMException ex) {
            // Each layer wraps the cause with its own message, so the exception chain reads from
            // the public call down to the port.
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.ShortStateRequestFailed"), ex);
        }
    }

    /**
     * Добавляет позицию и ее стоимость в чек
     * @param password    пароль (неотрицательный)
     * @param count       количество товара (больше 0, до 9999999,999)
     * @param price       цена за единицу товара (больше 0, до 99999999,99)
     * @param department  номер отдела для реализации товаров (от 0 до 16)
     * @param tax1        тип НСП 1 (от 0 до 4)
     * @param tax2        тип НСП 2 (от 0 до 4)
     * @param tax3        тип НСП 3 (от 0 до 4)
     * @param tax4        тип НСП 4 (от 0 до 4)
     * @param text        наименование товара (длина до 40)
     * @throws ShtrihMException
     */
    private void sale(int password, double count, double price, byte department,
            byte tax1, byte tax2, byte tax3, byte tax4, String text)
            throws ShtrihMException {
        if (password < 0) {
            throw new IllegalArgumentException();
        }
        // Double.compare treats NaN as greater than every value. A NaN count therefore passes this
        // check but is rejected by the upper bound below, and the same holds for price.
        if (Double.compare(count, 0) <= 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(count, 9.999999999E06) > 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(price, 0) <= 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(price, 9.999999999E07) > 0) {
            throw new IllegalArgumentException();
        }
        if (department < 0) {
            throw new IllegalArgumentException();
        }
        if (department > 16) {
            throw new IllegalArgumentException();
        }
        // Each tax byte must lie in 0..4. Bytes are signed, so any value 128..255 reads as
        // negative and is rejected too.
        if (tax1 < 0 || tax1 > 4) {
            throw new IllegalArgumentException();
        }
        if (tax2 < 0 || tax2 > 4) {
            throw new IllegalArgumentException();
        }
        if (tax3 < 0 || tax3 > 4) {
            throw new IllegalArgumentException();
        }
        if (tax4 < 0 || tax4 > 4) {
            throw new IllegalArgumentException();
        }
        if (text == null) {
            throw new IllegalArgumentException();
        }
        try {

            // 60 bytes exactly: 1 code, 4 password, 5 count, 5 price, 1 department, 4 tax bytes
            // and 40 text bytes.
            ByteBuffer buffer = ByteBuffer.allocate(60);
            buffer.put((byte) 0x80);
            buffer.put(normalizeInt(password));
            // Count is scaled to 3 decimals and price to 2, each in 5 bytes. For example, count 2
            // gives 2000, sent as D0 07 00 00 00, and price 12.34 gives 1234, sent as D2 04 00 00
            // 00.
            buffer.put(normalizeDouble(count, 3, 5));
            buffer.put(normalizeDouble(price, 2, 5));
            buffer.put(department);
            buffer.put(tax1);
            buffer.put(tax2);
            buffer.put(tax3);
            buffer.put(tax4);
            buffer.put(normalizeString(text, 40));
            buffer.flip();
            byte[] cmd = new byte[buffer.remaining()];
            buffer.get(cmd);
            DebugTrace.trace("cmd=[" + Common.bytesToHexString(cmd) + "]");

            byte[] rsp = transceive(cmd);
            DebugTrace.trace("rsp=[" + Common.bytesToHexString(rsp) + "]");
            // A successful sale reply is exactly 3 bytes.
            if (rsp.length == 2) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.ErrorCode",
                        rsp[1]));
            } else if (rsp.length != 3) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CorruptedResponse"));
            }
            if (rsp[1] != 0) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CorruptedResponse"));
            }
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr("ShtrihMPrinter.SaleFailed"), ex);
        }
    }

    /**
     * Распечатывает итоговую строку
     * @param password
     * - пароль (неотрицательный)
     * @param sum1
     * - сумма 1 (от 0 до 99999999.99)
     * @param sum2
     * - сумма 2 (от 0 до 99999999.99)
     * @param sum3
     * - сумма 3 (от 0 до 99999999.99)
     * @param sum4
     * - сумма 4 (от 0 до 99999999.99)
     * Сумма{@code sum1 + sum2 + sum3 + sum4 >} 0.00
     * @param discount
     * - процентная скидка/надбавка (от -99.99 до 99.99)
     * @param tax1
     * - тип НСП 1 (от 0 до 4)
     * @param tax2
     * - тип НСП 2 (от 0 до 4)
     * @param tax3
     * - тип НСП 3 (от 0 до 4)
     * @param tax4
     * - тип НСП 4 (от 0 до 4)
     * @param text
     * - заголовок (до 40 символов)
     * @throws ShtrihMException
     */
    private void commit(int password, double sum1, double sum2, double sum3,
            double sum4, double discount, byte tax1, byte tax2, byte tax3,
            byte tax4, String text) throws ShtrihMException {
        if (password < 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(sum1, 0) < 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(sum1, 9.999999999E07) > 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(sum2, 0) < 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(sum2, 9.999999999E07) > 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(sum3, 0) < 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(sum3, 9.999999999E07) > 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(sum4, 0) < 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(sum4, 9.999999999E07) > 0) {
            throw new IllegalArgumentException();
        }
        // At least one sum must be positive: four zeros are rejected even though each passes its
        // own check.
        if (Double.compare(sum1 + sum2 + sum3 + sum4, 0) <= 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(discount, -99.99) < 0) {
            throw new IllegalArgumentException();
        }
        if (Double.compare(discount, 99.99) > 0) {
            throw new IllegalArgumentException();
        }
        if (tax1 < 0 || tax1 > 4) {
            throw new IllegalArgumentException();
        }
        if (tax2 < 0 || tax2 > 4) {
            throw new IllegalArgumentException();
        }
        if (tax3 < 0 || tax3 > 4) {
            throw new IllegalArgumentException();
        }
        if (tax4 < 0 || tax4 > 4) {
            throw new IllegalArgumentException();
        }
        if (text == null) {
            throw new IllegalArgumentException();
        }
        try {

            // 71 bytes exactly: 1 code, 4 password, four 5-byte sums, 2 discount, 4 tax and 40
            // text.
            ByteBuffer buffer = ByteBuffer.allocate(71);
            buffer.put((byte) 0x85);
            buffer.put(normalizeInt(password));
            buffer.put(normalizeDouble(sum1, 2, 5));
            buffer.put(normalizeDouble(sum2, 2, 5));
            buffer.put(normalizeDouble(sum3, 2, 5));
            buffer.put(normalizeDouble(sum4, 2, 5));
            // The discount uses 2 decimals in 2 bytes. For example, -5.00 gives -500, sent as 0C
            // FE. The bound of 99.99 (9999) fits in a signed 16-bit value.
            buffer.put(normalizeDouble(discount, 2, 2));
            buffer.put(tax1);
            buffer.put(tax2);
            buffer.put(tax3);
            buffer.put(tax4);
            buffer.put(normalizeString(text, 40));
            buffer.flip();
            byte[] cmd = new byte[buffer.remaining()];
            buffer.get(cmd);
            DebugTrace.trace("cmd=[" + Common.bytesToHexString(cmd) + "]");

            byte[] rsp = transceive(cmd);
            DebugTrace.trace("rsp=[" + Common.bytesToHexString(rsp) + "]");
            if (rsp.length == 2) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.ErrorCode",
                        rsp[1]));
            } else if (rsp.length < 8) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CorruptedResponse"));
            }
            if (rsp[1] != 0) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CorruptedResponse"));
            }
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CommitFailed"), ex);
        }
    }

    /**
     * Прерывает печать чека
     * @param password
     * - пароль (неотрицательный)
     */
    private void abort(int password) {
        // Only a negative password escapes as an exception. Printer errors are logged, so a call
        // from a catch block does not replace the exception being handled.
        if (password < 0) {
            throw new IllegalArgumentException();
        }
        try {

            ByteBuffer buffer = ByteBuffer.allocate(5);
            buffer.put((byte) 0x88);
            buffer.put(normalizeInt(password));
            buffer.flip();
            byte[] cmd = new byte[buffer.remaining()];
            buffer.get(cmd);
            DebugTrace.trace("cmd=[" + Common.bytesToHexString(cmd) + "]");

            byte[] rsp = transceive(cmd);
            DebugTrace.trace("rsp=[" + Common.bytesToHexString(rsp) + "]");
            if (rsp.length == 2) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.ErrorCode",
                        rsp[1]));
            } else if (rsp.length != 3) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CorruptedResponse"));
            }
            if (rsp[1] != 0) {
                throw new ShtrihMException(Common.getStr("ShtrihMPrinter.CorruptedResponse"));
            }
        } catch (ShtrihMException ex) {
            Common.logException(ex);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private protocol level methods">
    /**
     * Следующее действие в цикле обмена с принтером
     */
    private enum TransceiveAction {
        ENQ,
        RECEIVE,
        TRANSMIT
    }

    /**
     * Отправляет команду и ожидает ответ.
     * Ошибки приема и передачи повторяются не более MAX_TRIES раз подряд,
     * после чего бросается исключение.
     * @param cmd
     * @return ответ принтера на команду {@code cmd}
     * @throws ShtrihMException
     */
    private byte[] transceive(byte[] cmd) throws ShtrihMException {
        try {
            // Every exchange starts with a poll and keeps separate counters for consecutive
            // receive and transmit failures.
            TransceiveAction action = TransceiveAction.ENQ;
            boolean transmitDone = false;// передача успешно завершена
            int transmitTries = 0;//количество неудачных отправок подряд
            int receiveTries = 0;//количество неудачных приемов подряд
            while (true) {
                if (action == TransceiveAction.ENQ) {
                    byte b = enq();
                    // A poll answered with ACK leads to reading a frame, and one answered with NAK
                    // leads to sending the command. Any other byte ends the exchange at once, with
                    // no retry.
                    if (b == ACK) {
                        action = TransceiveAction.RECEIVE;
                    } else if (b == NAK) {
                        action = TransceiveAction.TRANSMIT;
                    } else {
                        throw new ShtrihMException(Common.getStr(
                                "ShtrihMPrinter.WrongEnqResponse"));
                    }
                }
                // Only RECEIVE or TRANSMIT can reach this point, because the ENQ branch always
                // sets one of them or throws. The IllegalStateException is a guard.
                if (action != TransceiveAction.RECEIVE) {
                    if (action != TransceiveAction.TRANSMIT) {
                        throw new IllegalStateException();
                    }
                } else {
                    try {
                        byte[] rsp = receive();
                        receiveTries = 0;
                        // A frame read before our command was sent belongs to an earlier exchange;
                        // it is acknowledged, discarded and followed by a new poll. It does not
                        // count as a failure.
                        if (!transmitDone) {
                            // принят ответ на прежнюю команду, наша еще не отправлена
                            action = TransceiveAction.ENQ;
                            continue;
                        }
                        // The reply's first byte must echo the command code. The mismatch is
                        // thrown inside the try, so it counts as a failed receive and leads to
                        // another poll rather than ending the exchange.
                        if (rsp[0] != cmd[0]) {
                            throw new ShtrihMException(Common.getStr(
                                    "ShtrihMPrinter.WrongResponseCode"));
                        }

                        return rsp;
                    } catch (ShtrihMException ex) {
                        DebugTrace.trace(ex);
                        // The counter resets on each good frame. With MAX_TRIES at 10, the
                        // eleventh failure in a row is rethrown.
                        receiveTries++;
                        if (receiveTries > MAX_TRIES) {
                            throw ex;
                        }
                        action = TransceiveAction.ENQ;
                        continue;
                    }
                }
                if (action == TransceiveAction.TRANSMIT) {
                    // Reached when a poll after a successful send is answered with NAK. The
                    // exchange ends here instead of looping between poll and send.
                    if (transmitDone) {
                        // команда уже отправлена, повторная отправка не допускается
                        throw new ShtrihMException(Common.getStr(
                                "ShtrihMPrinter.NoResponse"));
                    }
                    try {
                        transmit(cmd);
                        transmitTries = 0;
                        transmitDone = true;
                        // After a sent frame is acknowledged, the reply is read directly, without
                        // another poll.
                        action = TransceiveAction.RECEIVE;
                        continue;
                    } catch (ShtrihMException ex) {
                        DebugTrace.trace(ex);
                        transmitTries++;
                        if (transmitTries > MAX_TRIES) {
                            throw ex;
                        }
                        // A failed send is retried directly, without polling first.
                        action = TransceiveAction.TRANSMIT;
                        continue;
                    }
                }
            }
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.TransceiveFailed"), ex);
        }
    }

    /**
     * Прием сообщения от прибора
     * @return байт массив{@code byte[] rsp}
     * @throws ShtrihMException
     */
    private byte[] receive() throws ShtrihMException {
        try {
            // Frame layout: STX, a length byte, that many payload bytes, then one LRC byte.
            byte[] stx = read(1);
            if (stx[0] != STX) {
                throw new ShtrihMException(Common.getStr(
                        "ShtrihMPrinter.WrongStxByte"));
            }
            byte[] length = read(1);
            // Java bytes are signed, so a length byte of 0x80 or more reads as negative and is
            // rejected. Only payloads up to 127 bytes are accepted here.
            if (length[0] < 0) {
                throw new ShtrihMException(Common.getStr(
                        "ShtrihMPrinter.WrongLengthByte"));
            }
            byte[] rsp = read(length[0]);
            byte[] lrc = read(1);
            // The LRC is the XOR of the length byte and every payload byte, with STX excluded. On
            // a mismatch the frame is rejected with NAK before throwing, so transceive can poll
            // again.
            byte lrcCheck = 0;
            lrcCheck ^= length[0];
            for (int i = 0; i < rsp.length; i++) {
                lrcCheck ^= rsp[i];
            }
            if (lrc[0] != lrcCheck) {
                nak();
                throw new ShtrihMException(Common.getStr(
                        "ShtrihMPrinter.WrongLrcByte"));
            }
            ack();
            return rsp;
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.ReceiveFailed"), ex);
        }
    }

    /**
     * Отправка команды на прибор
     * @param cmd - байт массив команды, cmd[0] - код команды (от 0 до 255)
     * @throws ShtrihMException
     */
    private void transmit(byte[] cmd) throws ShtrihMException {
        try {
            // The last element starts at zero and gathers the XOR of every byte between STX and
            // itself. For cmd {13 01 00 00 00} the frame is 02 05 13 01 00 00 00 17, since
            // 05^13^01 = 17.
            byte[] msg = new byte[cmd.length + 3];
            msg[0] = STX;
            msg[1] = (byte) cmd.length;
            System.arraycopy(cmd, 0, msg, 2, cmd.length);
            for (int i = 1; i < msg.length - 1; i++) {
                msg[msg.length - 1] ^= msg[i];
            }
            write(msg);
            // The printer must answer the frame with a single ACK. Any other byte, NAK included,
            // is a failure that transceive may retry.
            byte[] r = read(1);
            if (r[0] != ACK) {
                throw new ShtrihMException(Common.getStr(
                        "ShtrihMPrinter.NoAck"));
            }
            return;
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.TransmitFailed"), ex);
        }
    }

    /**
     * Вызов сообщения от прибора
     * @return ответ принтера на запрос
     * @throws ShtrihMException
     */
    private byte enq() throws ShtrihMException {
        try {
            // Writes the one-byte poll and returns the reply byte without examining it; transceive
            // decides what it means.
            write(new byte[]{ENQ});
            byte[] msg = read(1);
            return msg[0];
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.EnqFailed"), ex);
        }
    }

    /**
     * Отправка сообщения приняты
     * @throws ShtrihMException
     */
    private void ack() throws ShtrihMException {
        try {
            write(new byte[]{ACK});
            return;
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.AckFailed"), ex);
        }
    }

    /**
     * Отправка сообщения не приняты
     * @throws ShtrihMException
     */
    private void nak() throws ShtrihMException {
        try {
            write(new byte[]{NAK});
        } catch (ShtrihMException ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.NakFailed"), ex);
        }
    }

    /**
     * Запись в порт принтера
     * Блокирующий вызов
     * @param bytes длина сообщения max 255 байт
     * @throws ShtrihMException
     */
    private void write(byte[] bytes) throws ShtrihMException {
        if (bytes == null) {
            throw new IllegalArgumentException();
        }
        if (bytes.length < 1) {
            throw new IllegalArgumentException();
        }
        if (bytes.length > MAX_MSG_LENGTH) {
            throw new IllegalArgumentException();
        }
        try {
            // port.write reports how many bytes went out. Fewer than requested counts as a
            // failure, never a partial success.
            int l = port.write(bytes, bytes.length);
            if (l != bytes.length) {
                throw new ShtrihMException(Common.getStr(
                        "ShtrihMPrinter.WrongWriteLength", bytes.length, l));
            }
        } catch (NativeWin32Exception ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.WriteFailed"), ex);
        }
    }

    /**
     * Чтение с порта принтера
     * Блокирующий вызов
     * @param length длина сообщения max 255 байт
     * @return прочитанные байты
     * @throws ShtrihMException
     */
    private byte[] read(int length) throws ShtrihMException {
        if (length < 1) {
            throw new IllegalArgumentException();
        }
        if (length > MAX_MSG_LENGTH) {
            throw new IllegalArgumentException();
        }
        byte[] bytes = new byte[length];
        try {
            // A read returning fewer bytes than requested fails, so callers can index the full
            // array safely.
            int l = port.read(bytes, bytes.length);
            if (l != bytes.length) {
                throw new ShtrihMException(Common.getStr(
                        "ShtrihMPrinter.WrongReadLength", bytes.length, l));
            }
            return bytes;
        } catch (NativeWin32Exception ex) {
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.ReadFailed"), ex);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private helper methods">
    /**
     * Приведение числа к массиву байтов в кодировке LITTLE_ENDIAN
     * @param i число для приведения
     * @return массив байтов(0)->b0,(1)->b8,...
     */
    private byte[] normalizeInt(int i) {
        // Little-endian order puts the lowest byte first. For example, 258 becomes 02 01 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(i);
        buffer.flip();
        byte[] bytes = new byte[4];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Приведение числа с плавающей запятой к массиву байтов в кодировке LITTLE_ENDIAN
     * Умножается на 10 в степени decimalPlaces, после чего приводится к long
     * !Старшие байты отбрасываются! если длина < 8
     * @param d - число с плавающей запятой
     * @param decimalPlaces - количество знаков, после запятой
     * @param length - длина результата, от 0 до 8
     * @return массив байтов(0)->b0,(1)->b8,...
     */
    private byte[] normalizeDouble(double d, int decimalPlaces, int length) {
        if (decimalPlaces < 0) {
            throw new IllegalArgumentException();
        }
        if (length < 0) {
            throw new IllegalArgumentException();
        }
        if (length > 8) {
            throw new IllegalArgumentException();
        }
        // The value is scaled and then rounded to the nearest whole number, so a scaled result
        // lying just below an integer, e.g. 0.29 with 2 places, still becomes 29. Negative values
        // are rounded the same way, e.g. -5.5 becomes -550.
        long l = Math.round(d * Math.pow(10, decimalPlaces));
        // The 8-byte little-endian form is cut to its first length bytes. For example, 1500 with
        // length 5 becomes DC 05 00 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putLong(l);
        buffer.flip();
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    private byte[] normalizeString(String s, int length)
            throws ShtrihMException {
        try {

            // The text is encoded as windows-1251, then Arrays.copyOf cuts it to length bytes or
            // pads it with zero bytes. For example, "Tea" becomes 54 65 61 followed by 37 zeros.
            return Arrays.copyOf(s.getBytes("windows-1251"), length);
        } catch (UnsupportedEncodingException ex) {
            // windows-1251 is not among the charsets every Java runtime must provide, so its
            // absence surfaces as a ShtrihMException.
            throw new ShtrihMException(Common.getStr(
                    "ShtrihMPrinter.Windows1251Unsupported"), ex);
        }
    }
    //</editor-fold>
}
