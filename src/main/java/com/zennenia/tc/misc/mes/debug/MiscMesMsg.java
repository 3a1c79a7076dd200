package com.zennenia.tc.misc.mes.debug;

import com.zennenia.tc.Common;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Формат сообщения Misc-а, через который передаются любые сообщения, в том числе сообщения подтверждения.
 */
public class MiscMesMsg {

    public class MiscMesMsgException extends Exception {
        public MiscMesMsgException(String msg) {
            super(msg);
        }
    }

    // Массив байт, содержащий сообщение.
    // Можно считать, что это само сообщение.
    private byte[] buffer = null;

    // Значение текущей позиции чтения/записи в массив байт.
    private int position = 0;

    // Представление данного сообщения, в т.ч. и в отладочном виде.
    private String representation = "";

    // Это поле устанавливается в true каждый раз, когда данные изменились
    // и представление нужно построить заново.
    private boolean isModified = false;

    // Валиден ли бинарный массив, ранее указанный нами или считанный из сообщения?
    private boolean isValid = false;

    /**
     * @return Возвращает длину бинарного массива (буфера).
     */
    public int getMsgSize() {
        if(buffer == null) return 0;
        return buffer.length;
    }

    /**
     * Устанавливает курсор на заданную позицию. Позиция вне сообщения игнорируется.
     * @param pos Позиция.
     */
    public void setPosition(int pos) {
        if(pos < 0 || pos > getMsgSize()) return;
        position = pos;
    }

    /**
     * @return Текущая позиция в сообщении.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return Байт-массив, содержащий идентичные считанному сообщению байты.
     */
    public byte[] serialize() {
        return buffer;
    }

    /**
     * Создать объект, содержащий сообщение, эквивалентное указанному байт-массиву.
     * @param bytes Байт-массив, содержащий сообщение, которое нужно получить.
     * @return Инициализированное исходным сообщением сообщение.
     */
    public static MiscMesMsg deserialize(byte[] bytes) {
        // The array is stored as given, not copied, and serialize() returns the same array.
        // Changes made to it outside this class do not set isModified, so the cached validity and
        // representation are not refreshed.
        MiscMesMsg result = new MiscMesMsg();
        result.buffer = bytes;
        // isModified must be set before validate(), because validate() returns the cached isValid
        // without parsing while the flag is false.
        result.isModified = true;
        result.validate();
        return result;
    }

    /**
     * Заменяет буфер массивом размером [size], в который скопировано
     * содержимое байтового массива [buffer] от начала до текущей позиции [position].
     * @param size результирующий размер
     */
    private void realloc(int size) {
        if(size <= 0)
            throw new IllegalArgumentException("You can not call MiscMesMsg.realloc() with size <= 0");
        byte[] result = new byte[size];
        // The copy is capped at both the old position and the new size, so data before the cursor
        // survives a grow. Bytes at or after the cursor are not carried over. For example, with
        // position 10 and size 30, ten bytes are copied and position stays 10.
        int n = size > position ? position : size;
        for(int i = 0; i < n; i ++) {
            result[i] = buffer[i];
        }
        buffer = result;
        // If the array shrinks below the old position, the cursor is clamped to the new end.
        position = n;
    }

    /**
     * Записывает байты из массива [bytes] начиная с текущей позиции.
     * @param bytes массив байт.
     */
    private void putBytes(byte[] bytes) {
        if(bytes == null)
            throw new IllegalArgumentException("You can not call MiscMesMsg.putBytes(byte[] bytes) with null bytes");
        // The buffer only grows when the remaining space is too small. The new size is exactly
        // position + bytes.length, so writing 5 bytes at position 26 gives a 31-byte message.
        if(getMsgSize() - position < bytes.length)
            realloc(bytes.length + position);

        for(int i = 0; i < bytes.length; i ++) {
            buffer[position ++] = bytes[i];
        }

        isModified = true;
        // Every write reparses the whole message. While a message is being built, it stays invalid
        // until at least the 26-byte header (6 + 19 + 1) is present.
        validate();
    }

    /**
     * Записывает заданную строку [value] длиной [length] от текущей позиции
     * [position]. Недостающие байты дополняются нулями.
     * @param length заданная длина.
     * @param value строка.
     */
    public void putString(int length, String value)
        throws MiscMesMsgException
    {
        byte[] bytes = null;
        try {
            // Cp1251 is a single-byte encoding, so the length limit counts characters and bytes
            // alike. Characters outside the code page are replaced, not rejected.
            bytes = value.getBytes("Cp1251");
        } catch (UnsupportedEncodingException ex) {
            throw new MiscMesMsg.MiscMesMsgException(
                Common.getStr(
                    "MiscMes.Msg.Exception.Put.String.Encoding",
                    value, length, dump()
                )
            );
        }
        if(bytes.length > length)
            throw new MiscMesMsg.MiscMesMsgException(
                Common.getStr(
                    "MiscMes.Msg.Exception.Put.String.Length",
                    value, length, bytes.length,
                    Common.bytesToHexString(bytes),
                    dump()
                )
            );

        // The field is padded with zero bytes on the right. For example, "AB" with length 5 is
        // written as 41 42 00 00 00. extractString stops at the first zero, so the padding is
        // dropped on read, along with anything after an embedded zero.
        if(bytes.length < length) {
            byte[] temp = new byte[length];
            int i = 0;
            for(; i < bytes.length; i ++)
                temp[i] = bytes[i];
            for(; i < length; )
                temp[i ++] = (byte)(0);
            bytes = temp;
        }

        putBytes(bytes);
    }

    /**
     * Записывает заданное целое число [value] длиной [length] от текущей позиции
     * [position]. Число выравнивается по правому краю, слева дополняется пробелами.
     * @param length заданная длина числа.
     * @param value заданное целое число.
     */
    public void putInt(int length, int value)
        throws MiscMesMsgException
    {
        String s = String.valueOf(value);
        byte[] bytes = null;
        try {
            // The minus sign counts toward the length. For example, -5 needs 2 bytes, so putInt(1,
            // -5) throws.
            bytes = s.getBytes("ASCII");
        } catch (UnsupportedEncodingException ex) {
            throw new MiscMesMsg.MiscMesMsgException(
                Common.getStr(
                    "MiscMes.Msg.Exception.Put.Int.Encoding",
                    value, length, dump()
                )
            );
        }

        if(bytes.length > length)
            throw new MiscMesMsg.MiscMesMsgException(
                Common.getStr(
                    "MiscMes.Msg.Exception.Put.Int.Length",
                    value, length, bytes.length,
                    Common.bytesToHexString(bytes),
                    dump()
                )
            );

        // The number is padded with spaces on the left. For example, 42 with length 5 becomes "
        // 42". extractInt trims those spaces before parsing.
        if(bytes.length < length) {
            byte[] temp = new byte[length];
            int i = 0;
            for(; i < length - bytes.length; )
                temp[i ++] = ' ';
            for(; i < length; i ++)
                temp[i] = bytes[i - (length - bytes.length)];
            bytes = temp;
        }

        putBytes(bytes);
    }

    /**
     * Записывает заданную дату от текущей позиции [position]
     * в формате 'yyyy-MM-dd HH:mm:ss' (19 байт).
     * @param value заданная дата.
     */
    public void putDatetime(Date value)
        throws MiscMesMsgException
    {
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone, so reader and writer must share a zone to round-trip the
        // same instant.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        byte[] bytes = null;
        try {
            bytes = sdf.format(value).getBytes("ASCII");
        } catch (UnsupportedEncodingException ex) {
            throw new MiscMesMsg.MiscMesMsgException(
                Common.getStr(
                    "MiscMes.Msg.Exception.Put.Datetime.Encoding",
                    sdf.format(value), 19, dump()
                )
            );
        }

        int length = bytes.length;
        // The format yields 19 characters only for four-digit years. Other years are rejected here
        // rather than written with a shifted layout.
        if(length != 19)
            throw new MiscMesMsg.MiscMesMsgException(
                Common.getStr(
                    "MiscMes.Msg.Exception.Put.Datetime.Length",
                    sdf.format(value), 19, length,
                    Common.bytesToHexString(bytes),
                    dump()
                )
           );

        putBytes(bytes);
    }

    /**
     * Извлекает байты из массива [buffer] начиная с текущей позиции [position],
     * формируя из них [length]-байтовый массив.
     * @param length необходимая длина.
     * @return результирующий [length] байтовый массив.
     */
    private byte[] extractBytes(int length)
        throws MiscMesMsgException
    {
        // The bounds check runs before anything is read, so a failed extract leaves position
        // unchanged. On success, position advances by length.
        if(position + length > getMsgSize())
            throw new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Exstract.Bytes", length, dump()));

        byte[] bytes = new byte[length];

        for(int i = 0; i < length; i ++)
            bytes[i] = buffer[position ++];

        return bytes;
    }

    /**
     * Извлекает байты из массива [buffer] начиная с текущей позиции [position],
     * формируя из них строку (фиксированной длины [length]).
     * Строка обрезается на первом нулевом байте.
     * @param length необходимая длина.
     * @return результирующая строка.
     */
    public String extractString(int length)
        throws MiscMesMsgException
    {
        byte[] buffer = extractBytes(length);
        String result = null;

        // Это нужно для того, чтобы нулевые символы не попадали в строку.
        int realCount = 0;
        // Only bytes before the first zero are decoded. A field that is all zeros reads as an
        // empty string.
        for(int i = 0; i < buffer.length; i ++) {
            if(buffer[i] == 0) break;
            realCount ++;
        }
        byte[] realBuffer = new byte[realCount];
        for(int i = 0; i < realBuffer.length; i ++) {
            realBuffer[i] = buffer[i];
        }

        try {
            result = new String(realBuffer, "Cp1251");
        } catch (UnsupportedEncodingException ex) {
            throw new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Exstract.String", length, dump()));
        }

        return result;
    }

    /**
     * Извлекает байты из массива [buffer] начиная с текущей позиции [position],
     * формируя из них число (фиксированной длины [length]).
     * @param length необходимая длина.
     * @return результирующее число.
     */
    public int extractInt(int length)
        throws MiscMesMsgException
    {
        byte[] buffer = extractBytes(length);
        String s = null;
        try {
            s = new String(buffer, "ASCII");
        } catch (UnsupportedEncodingException ex) {
            throw new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Exstract.Int", length, dump()));
        }
        // After trimming, an all-space field becomes an empty string and fails in parseInt. A
        // field such as "+7" parses to 7.
        s = s.trim();
        int result = 0;
        try {
            result = Integer.parseInt(s);
        } catch(NumberFormatException ex) {
            throw new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Exstract.Int.Parse", length, s, dump()));
        }

        return result;
    }

    /**
     * Извлекает байты из массива [buffer] начиная с текущей позиции [position],
     * формируя из них дату (фиксированной длины 19 байт).
     * @return результирующая дата.
     */
    public Date extractDatetime()
        throws MiscMesMsgException
    {
        byte[] buffer = extractBytes(19);
        String temp = null;
        try {
            temp = new String(buffer, "ASCII");
        } catch (UnsupportedEncodingException ex) {
            throw new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Exstract.Datetime", 19, dump()));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date result = null;
        try {
            // parse() reads from the start of the text and ignores anything after a matching
            // prefix, but extractBytes has already consumed all 19 bytes.
            result = sdf.parse(temp);
        } catch (ParseException ex) {
            throw new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Exstract.Datetime.Parse", 19, temp, dump()));
        }

        return result;
    }

    /**
     * Парсит бинарное сообщение с начала и формирует
     * информационную строку (поле representation).
     * Текущая позиция после разбора восстанавливается.
     * @throws MiscMesMsgException если сообщение не удалось разобрать.
     */
    private void parse()
        throws MiscMesMsgException
    {
        // Если представление данного бинарного массива не изменилось,
        // то ничего делать не нужно...
        if(!isModified) return;

        // The representation is rebuilt from scratch. On failure it keeps the fields parsed before
        // the error, followed by the error text.
        representation = "";

        // Если сообщения нет, то его представление уже обновлено.
        if(getMsgSize() == 0) {
            isValid = false;
            return;
        }

        // Запоминаем текущую позицию и разбираем сообщение с начала.
        int lastPosition = position;
        // Parsing always starts at offset 0 and restores the caller's cursor on every exit path.
        // Because of this, validate() can run during a write without moving the write position.
        setPosition(0);

        // Инициализация формата даты и времени.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Пробуем что-то из этого сообщения вытащить.
        try {
            // В любом сообщении есть заголовок.
            // Сначала пытаемся его достать.
            String messageId = extractString(6);
            // Header layout: message id (6 bytes), send time (19 bytes), status (1 digit), for 26
            // bytes in total.
            representation += "HEADER:\n";
            representation += "\tMESSAGE_ID: '" + messageId + "'\n";
            representation += "\tSEND_TIME: '" + sdf.format(extractDatetime()) + "'\n";
            representation += "\tRETURN_STATUS: '" + extractInt(1) + "'\n";

            // Если дошли до конца, то больше ничего не нужно искать ...
            if(position == getMsgSize()) {
                isModified = false;
                isValid = true;
                setPosition(lastPosition);
                return;
            }

            // Ниже пытаемся разобрать тело сообщения в зависимости от его типа.

            if("WDOG".equals(messageId)) {
                // Ничего разбирать не нужно.
            }

            else if("TRDT1".equals(messageId)) {
                // Собственно тело (недостающее после заголовка).
                representation += "TRANSPORT_ID: '" + extractString(20) + "'\n";
                representation += "CONTRACT_NO: '" + extractString(40) + "'\n";
                representation += "SPECIFICATION: '" + extractString(30) + "'\n";
                // The 2-digit count allows at most 99 materials, each 30 bytes long (18 + 6 + 6).
                // For example, n = 3 gives a body of 20 + 40 + 30 + 2 + 90 = 182 bytes.
                int n = extractInt(2);
                representation += "MATERIAL_COUNT: '" + n + "'\n";
                representation += "MATERIALS:\n";
                for(int i = 1; i <= n; i ++) {
                    representation += "\tMATERIAL" + i + ":\n";
                    representation += "\t\tTYPE: '" + extractString(18) + "'\n";
                    representation += "\t\tWEIGHT: '" + extractInt(6) + "'\n";
                    representation += "\t\tPIECES: '" + extractInt(6) + "'\n";
                }
            }

            else if("TRACC".equals(messageId)) {
                representation += "TRANSPORT_ID: '" + extractString(20) + "'\n";
                representation += "RESULT: '" + extractInt(1) + "'\n";
                representation += "COMMENT: '" + extractString(200) + "'\n";
            }

            else if("TRDT2".equals(messageId)) {
                representation += "TRANSPORT_ID: '" + extractString(20) + "'\n";
                representation += "MODEL: '" + extractString(20) + "'\n";
                representation += "TRAILER_NO: '" + extractString(20) + "'\n";
                representation += "DELIVERY_NOTE_NO: '" + extractString(20) + "'\n";
                representation += "SHIPMENT_DATE: '" + sdf.format(extractDatetime()) + "'\n";
                representation += "ARRIVAL_DATE: '" + sdf.format(extractDatetime()) + "'\n";
                representation += "TARE_WEIGHT: '" + extractInt(6) + "'\n";
            }

            else if("TEXIT".equals(messageId)) {
                representation += "TRANSPORT_ID: '" + extractString(20) + "'\n";
                representation += "TRANSPORT_TYPE: '" + extractInt(1) + "'\n";
            }

            else if("TTARE".equals(messageId)) {
                representation += "TRANSPORT_ID: '" + extractString(20) + "'\n";
                representation += "TRANSPORT_TYPE: '" + extractInt(1) + "'\n";
                representation += "WEIGHT: '" + extractInt(6) + "'\n";
            }

            else if("TLOAD".equals(messageId)) {
                representation += "TRANSPORT_ID: '" + extractString(20) + "'\n";
                representation += "TRANSPORT_TYPE: '" + extractInt(1) + "'\n";
                representation += "WEIGHT: '" + extractInt(6) + "'\n";
                // Each material here is 76 bytes long (50 + 20 + 6).
                int n = extractInt(2);
                representation += "MATERIAL_COUNT: '" + n + "'\n";
                representation += "MATERIALS:\n";
                for(int i = 1; i <= n; i ++) {
                    representation += "\tMATERIAL" + i + ":\n";
                    representation += "\t\tMATERIAL_NAME: '" + extractString(50) + "'\n";
                    representation += "\t\tORDER_NO: '" + extractString(20) + "'\n";
                    representation += "\t\tWEIGHT: '" + extractInt(6) + "'\n";
                }
            }

            else if("WGDT".equals(messageId)) {
                // Собственно тело (недостающее после заголовка).
                representation += "TRANSPORT_ID: '" + extractString(20) + "'\n";
                representation += "DELIVERY_NOTE_NO: '" + extractString(20) + "'\n";
                representation += "SHIPMENT_DATE: '" + sdf.format(extractDatetime()) + "'\n";
                representation += "ARRIVAL_DATE: '" + sdf.format(extractDatetime()) + "'\n";
                // Each material is 30 bytes long (18 + 6 + 6), the same layout as in TRDT1.
                int n = extractInt(2);
                representation += "MATERIAL_COUNT: '" + n + "'\n";
                representation += "MATERIALS:\n";
                for(int i = 1; i <= n; i ++) {
                    representation += "\tMATERIAL" + i + ":\n";
                    representation += "\t\tTYPE: '" + extractString(18) + "'\n";
                    representation += "\t\tWEIGHT: '" + extractInt(6) + "'\n";
                    representation += "\t\tPIECES: '" + extractInt(6) + "'\n";
                }
            }

            else if("WGNA".equals(messageId)) {
                representation += "TRANSPORT_ID: '" + extractString(20) + "'\n";
                representation += "OPERATION_NAME: '" + extractString(50) + "'\n";
            }

            else if("MATDT".equals(messageId)) {
                // Собственно тело (недостающее после заголовка).
                representation += "ACTION: '" + extractString(1) + "'\n";
                representation += "MATERIAL_CODE: '" + extractString(18) + "'\n";
                representation += "MATERIAL_NAME: '" + extractString(50) + "'\n";
            }
        } catch (MiscMesMsgException ex) {
            // В случае исключения сообщение считается невалидным.
            isModified = false;
            isValid = false;
            representation += Common.getStr("MiscMes.Msg.Exception.ToString") + "\n" + ex.getMessage();
            setPosition(lastPosition);
            throw ex;
        }

        // Всё хорошо, представление данного массива актуально.
        isModified = false;
        // Bytes that remain after a recognised body, and the whole body of an unknown id, are not
        // checked. Such messages are still marked valid.
        isValid = true;

        // Возвращение указателя на исходную позицию.
        setPosition(lastPosition);
    }

    /**
     * Если данные изменились, заново разбирает сообщение,
     * и возвращает признак его валидности.
     * @return валидно ли сообщение.
     */
    public boolean validate() {
        // Разбирать заново не нужно, если данные не менялись...
        if(!isModified) return isValid;

        // Парсим.
        try{
            // The exception is swallowed because parse() has already recorded the failure in
            // isValid and representation.
            parse();
        } catch(MiscMesMsgException ex) {
            // Ошибка уже отражена в isValid и representation.
        }

        return isValid;
    }

    /**
     * @return представление данного бинарного массива. Если данные изменились,
     * то это приведет к его обновлению...
     */
    @Override
    public String toString() {
        // Если представление данного бинарного массива не изменилось,
        // то ничего делать не нужно...
        if(!isModified) return representation;

        // Парсим.
        try{
            parse();
        } catch(MiscMesMsgException ex) {
            // Ошибка уже отражена в representation.
        }

        // Возвращаем представление.
        return representation;
    }

    /**
     * @return Шестнадцатеричная строка байтов данного сообщения.
     */
    public String toHexString() {
        // An empty message, whether null or zero-length, returns an empty string without calling
        // bytesToHexString.
        if(getMsgSize() == 0) return "";
        return Common.bytesToHexString(buffer);
    }

    /**
     * @return Отладочная строка с текущей позицией, размером и содержимым сообщения.
     */
    public String dump() {
        return
            Common.getStr(
                "MiscMes.Msg.Dump",
                position, getMsgSize(),
                toHexString()
            )
        ;
    }

    /**
     * Создает сообщение-подтверждение для данного сообщения.
     * Сообщение-подтверждение содержит идентификатор и время исходного сообщения,
     * а также статус: 0, если исходное сообщение валидно, иначе 1.
     * @return Сообщение-подтверждение или null, если заголовок не удалось прочитать.
     */
    public MiscMesMsg createAcknowledgeMsg() {
        MiscMesMsg result = null;
        try {
            // Запоминаем текущую позицию и читаем заголовок с начала.
            int lastPosition = position;
            // The header is read from offset 0 regardless of where the caller left the cursor.
            setPosition(0);

            // Создаём сообщение-подтверждение и добавляем туда заголовок
            result = new MiscMesMsg();
            // The id is written back through putString, so trailing zero bytes are restored and
            // the acknowledgement has the same 6-byte layout.
            result.putString(6, extractString(6));
            result.putDatetime(extractDatetime());
            int ret = 0;
            // validate() parses from offset 0 and then restores the cursor to where it stood after
            // the header fields were read. This lets the validity check run mid-read without
            // disturbing it. The status digit is 0 for a valid source message and 1 otherwise.
            if(!validate()) ret = 1;
            // The acknowledgement is exactly the 26-byte header: id, original send time and
            // status.
            result.putInt(1, ret);

            // Возвращение указателя на исходную позицию.
            setPosition(lastPosition);

        } catch(MiscMesMsgException ex) {
            // If the header cannot be read, the acknowledgement is null and the cursor is not
            // restored to lastPosition.
            result = null;
        }

        return result;
    }
}
