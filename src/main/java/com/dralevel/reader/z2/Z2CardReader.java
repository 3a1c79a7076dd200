/*
 * Reads card lines from a Z-2 reader over a serial port on its own thread and turns them into keys
 * for the card listeners. runImpl opens the port named in configuration, which is accepted only if
 * it answers a ping with "USB Z-2". It then reads one CR/LF-terminated line at a time and passes
 * it to parseLine, which dispatches by prefix to the Mifare, Em-Marine or HID parser. Mifare UIDs
 * go through Wiegand truncation, an optional facility byte and reversal. Em-Marine and HID values
 * become a three-byte key formatted by onKeyReceived, which can suppress repeats within a
 * reception timeout. The SerialPort is closed when the port setting changes, the line stays
 * silent, a read fails or the thread stops.
 */
package com.dralevel.reader.z2;

import com.dralevel.reader.Common;
import com.dralevel.reader.Configuration;
import com.dralevel.reader.Reader;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.Classic.MifareClassicCard;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1Card;
import com.dralevel.reader.pcsc.mifare.Plus.MifarePlusCard;
import com.dralevel.reader.pcsc.mifare.Ultralight.MifareUltralightCard;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public abstract class Z2CardReader extends Reader {
    /**
     * Covers each mifare card type
     */
    private enum MifareCardType {
        /**
         * UNKNOWN has no card class, so its database qualifier is looked up with null.
         */
        UNKNOWN(null),
        CLASSIC(MifareClassicCard.class),
        PLUS(MifarePlusCard.class),
        DESFIRE_EV1(MifareDesfireEv1Card.class),
        ULTRALIGHT(MifareUltralightCard.class),
        /**
         * MINI passes the same class as CLASSIC to getDbQualifier, so both are enabled by the same
         * settings. isReverseMode still never reverses MINI.
         */
        MINI(MifareClassicCard.class);

        private final Class<? extends PcscCard> cardClass;

        MifareCardType(Class<? extends PcscCard> cardClass) {
            this.cardClass = cardClass;
        }

        public Class<? extends PcscCard> getCardClass() {
            return cardClass;
        }
    }

    @Override
    public void run() {
        try {
            while( !Thread.currentThread().isInterrupted() )
                runImpl();
        } catch( InterruptedException e ) {
        } finally {
            // Runs on every exit path, including interrupts, so the serial port is released and
            // listeners see the disconnect.
            closeReader();
        }
    }

    @Override
    public void finish() throws InterruptedException {
        interrupt();
        join();
    }
    
    private void runImpl() throws InterruptedException {
        while (!Thread.currentThread().isInterrupted()) {
            // Reading is idle only when Em-Marine and HID are both set to 0 and Mifare is
            // disabled. The open port is closed while in this state.
            if (readerParams.getInt("EMM", "ENABLED") == 0 &&
                readerParams.getInt("HID", "ENABLED") == 0 &&
                Configuration.get().getValueBoolean("Z2CardReader.DisableMifare")) {
                    closeReader();
                    sleep(500);
                    continue;
            }

            // close port, if it is changed by user
            if( !Objects.equals(comPortName, Configuration.get().getValue("Z2CardReader.ComPort")) )
                closeReader();

            // Does nothing if a port is already open. After a setting change the port was just
            // closed, so it reopens under the new name.
            openReader();
            if( reader == null ) {
                sleep(500);
                continue;
            }

            int receptionTimeout = Configuration.get().getValueInt("SpnxCardReader.ReceptionTimeout");
            if (receptionTimeout > 0) {
                // remove all receive instants older than receptionTimeout to prevent memory leaks
                final Instant now = Instant.now();
                // Drops entries whose last reading is older than the timeout. A key reappears to
                // onKeyReceived as new only after a gap longer than receptionTimeout.
                receptionInstants.entrySet().removeIf(
                    entry -> Duration.between(entry.getValue(), now).toMillis() > receptionTimeout);
            }

            String line;
            try {
                line = readLine();
            } catch(SerialPortException ex) {
                Tracer.trace(ex);
                // After a read error the port is closed, and the next pass tries to reopen it.
                closeReader();
                continue;
            }

            if( line.isBlank() )
                continue;

            parseLine(line, receptionTimeout);
        }

    }
    
    private String readLine() throws SerialPortException, InterruptedException {
        // Counts idle milliseconds for the current line only. Received characters do not reset it,
        // so one slow line can still trigger the ping and the timeout.
        int watchDogTimer = 0;
        StringBuilder line = new StringBuilder();
        while (!Thread.currentThread().isInterrupted()) {
            // close port, if it will be changed by user
            if( !Objects.equals(comPortName, Configuration.get().getValue("Z2CardReader.ComPort")) )
                return "";
            
            String ch = null;
            if (reader.getInputBufferBytesCount() > 0)
                ch = reader.readString(1);
            if (ch == null) {
                int sleepTime = 100;
                sleep(sleepTime);
                watchDogTimer += sleepTime;
                // At 3000 ms of silence the ping is sent once. If nothing arrives by 5000 ms, the
                // port is closed. The equality checks work because the timer grows in steps of
                // 100.
                if (watchDogTimer == 3000) {
                    Tracer.trace("COM " + comPortName + " ping: " + ping);
                    reader.writeString(ping);
                } else if (watchDogTimer == 5000) {
                    closeReader();
                    return "";
                }
                continue;
            }
            
            // Either CR or LF ends a line, so a CRLF pair gives an extra empty line, which runImpl
            // skips as blank.
            if (ch.equals("\r") || ch.equals("\n"))
                return line.toString();
            else
                line.append(ch);
        }
        return "";
    }
    
    /**
     * Mifare lines are dropped when the configuration flag disables them. Em-Marine and HID
     * default to enabled when their ENABLED value is absent. Lines with any other prefix are
     * ignored.
     */
    private void parseLine(String line, int receptionTimeout) {
        Tracer.trace("Z-2 reader: " + line);
        if (line.startsWith("Mifare")) {
            if (!Configuration.get().getValueBoolean("Z2CardReader.DisableMifare"))
                parseMifare(line);
        } else if (line.startsWith("Em-Marine")) {
            if (readerParams.getInt("EMM", "ENABLED", 1) > 0)
                parseEmMarine(line, receptionTimeout);
            else
                Tracer.trace("Em-marine card reading is disabled.");
        } else if (line.startsWith("HID")) {
            if (readerParams.getInt("HID", "ENABLED", 1) > 0)
                parseHid(line, receptionTimeout);
            else
                Tracer.trace("HID card reading is disabled.");
        }
    }
    
    private void parseMifare(String line) {
        try {
            // get UID as string
            final int from = line.indexOf('[') + 1;
            final int to = line.indexOf(']');
            // The UID is the text between the first '[' and ']'. If either bracket is missing, the
            // substring throws, and the catch below traces the line.
            String uid = line.substring(from, to);
            // A 14-character UID is rotated so that its last six characters come first:
            // "0123456789ABCD" becomes "89ABCD01234567".
            if (uid.length() == 14)
                uid = uid.substring(8, 14) + uid.substring(0, 8);
            
            // get Mifare card type
            final MifareCardType type = getMifareType(line);
            
            // get reversed data
            WiegandMode wiegandMode = WiegandMode.fromName(readerParams.getString("WIEGAND", "MODE"));
            if (wiegandMode == null) {
                Tracer.trace("wiegand mode is not set. going to use MifareWiegandMode.W26");
                wiegandMode = WiegandMode.W26;
            }
            byte[] data = getKeyDataFromUid(uid, wiegandMode);
            
            // The facility override replaces byte 0 after truncation and reversal have been
            // applied. It is used only in W26 mode with FACILITY_ENABLED set above 0.
            if (wiegandMode == WiegandMode.W26) { // means we should get facility
                Tracer.trace("going to check MF_W26_FACILITY_ENABLED due to wiegand mode is W26");
                if (readerParams.getInt("W26", "FACILITY_ENABLED") > 0) {
                    byte facility = (byte) readerParams.getInt("W26", "FACILITY");
                    Tracer.trace("going to use facility=" + facility + " due to MF_W26_FACILITY_ENABLED");
                    data[0] = facility;
                }
            }
            
            // get keyData (card number as hex string)
            String key = Tools.bytesToKey(data, wiegandMode);
            Tracer.trace("got uid=[" + uid + "] and key=[" + key + "]");
            
            // notify
            final String dbQualifier = ReaderParams.getDbQualifier(type.getCardClass());
            // A card is reported only if its type maps to a qualifier whose ENABLED value is above
            // 0, with 1 as the default. Reversal is applied to the final key string, not to the
            // raw bytes.
            if (dbQualifier != null && readerParams.getInt(dbQualifier, "ENABLED", 1) > 0) {
                if (isReverseMode(type))
                    key = reverseKey(key);
                notifyCardReaderListener(key, uid);
            } else
                Tracer.trace("The card type is not enabled: " + type);
            
        } catch( IndexOutOfBoundsException | NumberFormatException ex ) {
            Tracer.trace("Error extract key from Z-2 reader message: " + line);
        }
    }
    
    private byte[] getKeyDataFromUid(final String uid, final WiegandMode wiegandMode) {
        byte[] bytes = Tools.hexStringToBytes(uid);
        // copyOf truncates or zero-pads the UID bytes to the mode's byte count. For a count of 3,
        // bytes 04 A1 B2 C3 become 04 A1 B2, which reverse to B2 A1 04.
        byte[] data = Arrays.copyOf(bytes, wiegandMode.getByteCount());
        if( Configuration.get().getValueBoolean("MifareCard.GetKeyDataFromUid.SkipReverse") )
            Tracer.trace("going to skip reverse due to configuration flag");
        else 
            data = Tools.reverseBytes(data);
        Tracer.trace("key data = [" + Tools.bytesToHexString(data) + "]");
        return data;
    }

    private void parseEmMarine(String line, int receptionTimeout) {
        try {
            // Expects the second whitespace-separated token to be two decimal numbers joined by a
            // comma. A missing token or comma throws, and the line is traced and skipped.
            String[] strings = line.split("\\s");
            String keyString = strings[1];

            String[] parts = keyString.split(",");
            int part1 = Integer.parseInt(parts[0]);
            int part2 = Integer.parseInt(parts[1]);

            // With part1=123 and part2=45678 (0xB26E), the key bytes are 7B B2 6E. Only the low
            // byte of part1 and the low 16 bits of part2 are kept.
            byte[] bKey26 = new byte[3];
            bKey26[0] = (byte) (part1 & 0xFF);
            bKey26[1] = (byte) ((part2 >> 8) & 0xFF);
            bKey26[2] = (byte) (part2 & 0xFF);

            // A value of -1 means no override. onKeyReceived applies only values from 0 to 255, so
            // out-of-range settings are ignored.
            int fixedFacilityCode = -1;
            if( readerParams.getInt("EMM", "FIXED_FACILITY_ENABLED") != 0 )
                fixedFacilityCode = readerParams.getInt("EMM", "FIXED_FACILITY");

            onKeyReceived(bKey26, fixedFacilityCode, receptionTimeout);
        } catch( IndexOutOfBoundsException | NumberFormatException ex ) {
            Tracer.trace("Error extract key from Z-2 reader message: " + line);
        }
    }

    private void parseHid(String line, int receptionTimeout) {
        String[] strings = line.split("\\s");
        try {
            // The facility is read from characters 10 and 11 of the first token as hex, and the
            // card number from the second token as decimal. A first token shorter than 12
            // characters throws and is traced.
            int part1 = Integer.parseInt(strings[0].substring(10, 12), 16);
            int part2 = Integer.parseInt(strings[1]);

            byte[] bKey26 = new byte[3];
            bKey26[0] = (byte) (part1 & 0xFF);
            bKey26[1] = (byte) ((part2 >> 8) & 0xFF);
            bKey26[2] = (byte) (part2 & 0xFF);

            int fixedFacilityCode = -1;
            if( readerParams.getInt("HID", "FIXED_FACILITY_ENABLED") != 0 )
                fixedFacilityCode = readerParams.getInt("HID", "FIXED_FACILITY");

            onKeyReceived(bKey26, fixedFacilityCode, receptionTimeout);
        } catch( IndexOutOfBoundsException | NumberFormatException ex ) {
            Tracer.trace("Error extract key from Z-2 reader message: " + line);
        }
    }
    
    private void openReader() throws InterruptedException {
        if( reader != null )
            return;

        // comPortName is saved before the checks so that runImpl and readLine can compare it with
        // the current setting.
        comPortName = Configuration.get().getValue(comPortParameter);

        // try to find an appropriate com port
        if( comPortName == null || comPortName.isEmpty() )
            return;

        String[] portNames = SerialPortList.getPortNames();
        boolean portFound = Arrays.stream(portNames).anyMatch(s -> s.equals(comPortName));

        if( portFound ) {
            SerialPort tempReader = null;
            try {
                tempReader = new SerialPort(this.comPortName);
                tempReader.openPort();
                // The port is set to 9600 baud, 8 data bits, 1 stop bit and no parity. The ping is
                // sent so that the device identifies itself.
                tempReader.setParams(SerialPort.BAUDRATE_9600,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
                tempReader.writeString(ping);

                // trying to read required response
                String response = "USB Z-2";
                boolean wasResponse = false;
                for (int i = 0; i < 30; ++i) {
                    // Polls up to 30 times at 100 ms, about 3 seconds, for more than 7 buffered
                    // bytes. The first such read decides the result, and a reply without "USB Z-2"
                    // ends the probe as a failure.
                    if (tempReader.getInputBufferBytesCount() > response.length()) { // enough to get our response
                        final String got = tempReader.readString();
                        if (got.contains(response))
                            wasResponse = true;
                        break;
                    } else
                        sleep(100);
                }
                if (wasResponse) { // we got a required response
                    reader = tempReader;
                    // Setting this to null stops the finally block from closing the port now kept
                    // as reader.
                    tempReader = null;
                    errorMessageShowed = false;
                    notifyCardReaderStateListener();
                    return;
                }
            } catch( SerialPortException ex ) {
                Tracer.trace(ex);
            } finally { 
                if( tempReader != null ) {
                    try {
                        tempReader.closePort();
                    } catch( SerialPortException ex ) {
                        Tracer.trace(ex);
                    }
                }
            }
        }
        
        // The failure callback fires once per run of failures and is reset only by a successful
        // open. An empty port setting returns earlier and reports nothing.
        if( !errorMessageShowed ) {
            errorMessageShowed = true;
            onFailedToConnect(comPortName);
        }
    }

    private void closeReader() {
        if( reader == null )
            return;
        
        try {
            reader.closePort();
        } catch( SerialPortException ex ) {
            Tracer.trace(ex);
        }
        reader = null;
        // Notified after reader is cleared, so connected() already returns false when listeners
        // ask.
        notifyCardReaderStateListener();
    }

    private void onKeyReceived(byte[] bKey26, int fixedFacilityCode, int receptionTimeout) {

        int k1 = bKey26[0] & 0xFF;
        int k2 = bKey26[1] & 0xFF;
        int k3 = bKey26[2] & 0xFF;

        // An all-zero key is treated as no card and dropped before any formatting or repeat check.
        if( k1 == 0 && k2 == 0 && k3 == 0 )
            return;
        
        if( fixedFacilityCode >= 0 && fixedFacilityCode <= 255 )
            k1 = fixedFacilityCode;

        String sResult = "18";
        // "%H" prints an Integer's hash code in upper-case hex, which equals its value. Values up
        // to 15 are padded with a leading 0, so 7B B2 6E becomes "187BB26E00000000".
        sResult += k1 > 15 ? String.format("%H", k1) : String.format("0%H", k1);
        sResult += k2 > 15 ? String.format("%H", k2) : String.format("0%H", k2);
        sResult += k3 > 15 ? String.format("%H", k3) : String.format("0%H", k3);
        sResult += "00000000";

        boolean notifyListener = true;
        if (receptionTimeout > 0) {
            final Instant instant = receptionInstants.get(sResult);
            // The instant is refreshed on every reading, so a card read continuously stays
            // suppressed. Only the first reading after the entry was purged notifies.
            receptionInstants.put(sResult, Instant.now());
            notifyListener = instant == null;
        }

        if (notifyListener)
            notifyCardReaderListener(sResult, null);
    }

    private String comPortName = null;
    private boolean errorMessageShowed = false;
    /**
     * ReaderParams supplies the per-card-type settings read through getInt and getString, such as
     * ENABLED, REVERSE and the Wiegand mode.
     */
    private final ReaderParams readerParams;
    private static final String ping = "I";
    public static final String comPortParameter = "Z2CardReader.ComPort";

    public Z2CardReader(ReaderParams params) {
        readerParams = params;
        setName("Z2CardReader thread");
    }
    
    /**
     * Called from the reader thread when opening or probing the configured port fails. It is
     * called again only after a successful connection has reset errorMessageShowed.
     */
    public abstract void onFailedToConnect(String portName);
    
    private MifareCardType getMifareType(String typeString) {
        MifareCardType returnType = MifareCardType.UNKNOWN;
        
        // The first word-bounded type token found decides the type. Tokens without a branch below,
        // such as EM or IC, leave it UNKNOWN and fall through to the code match.
        String pattern = "\\b(Unknown|EM|HID|IC|UL|1K|2K|4K|DF|PX|Cod433 Fix|Cod433|Dallas|CAME|Plus 1K|Plus 2K|Plus 4K|Plus|Mini|DS)\\b";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(typeString);
        
        if (matcher.find()) {
            final String result = matcher.group(1);
            if (result.equals("1K") || result.equals("2K") || result.equals("4K"))
                returnType = MifareCardType.CLASSIC;
            else if (result.equals("DF"))
                returnType = MifareCardType.DESFIRE_EV1;
            else if (result.equals("UL"))
                returnType = MifareCardType.ULTRALIGHT;
            else if (result.equals("Mini"))
                returnType = MifareCardType.MINI;
            else if (result.equals("Plus 1K") || result.equals("Plus 2K") || result.equals("Plus 4K"))
                returnType = MifareCardType.PLUS;
        }
        
        if (returnType == MifareCardType.UNKNOWN) { // try to detect by another method
            // This fallback needs a word character right before the comma. For ",20", the two
            // characters after the first '(' choose the type: "00" gives PLUS and anything else
            // gives DESFIRE_EV1.
            pattern = "\\b(,00|,09|,10|,11|,20)\\b";
            compiledPattern = Pattern.compile(pattern);
            matcher = compiledPattern.matcher(typeString);
        
            if (matcher.find()) {
                final String result = matcher.group(1);
                switch (result) {
                    case ",00": returnType = MifareCardType.ULTRALIGHT; break;
                    case ",09": returnType = MifareCardType.MINI; break;
                    case ",10":
                    case ",11": returnType = MifareCardType.PLUS; break;
                    case ",20": if ("00".equals(typeString.substring(typeString.indexOf('(') + 1, typeString.indexOf('(') + 3))) {
                        returnType = Z2CardReader.MifareCardType.PLUS;
                    } else {
                        returnType = Z2CardReader.MifareCardType.DESFIRE_EV1;
                    }
                }
            }
        }
        return returnType;
    }

    private SerialPort reader = null;
    /**
     * Holds the time of the last reading of each formatted key. Only onKeyReceived writes it, so
     * it applies to Em-Marine and HID keys and not to Mifare.
     */
    private final Map<String, Instant> receptionInstants = new HashMap<>();
    
    @Override
    public boolean connected() {
        return reader != null;
    }

    @Override
    public String toString() {
        return "Z2 Card Reader";
    }
    
    /**
     * Leaves byte 0 and any trailing zero bytes in place and reverses the bytes in between. For
     * example, A0 11 22 33 00 becomes A0 33 22 11 00.
     */
    private String reverseKey(String key) {
        byte[] result = Common.strToKey(key);
        int i = 1;
        int j;
        for (j = result.length - 1; result[j] == 0; j--);
        for (; j > i; j--, i++) {
            byte tmp = result[j];
            result[j] = result[i];
            result[i] = tmp;
        }
        return Common.keyToStr(result);
    }
    
    /**
     * Each supported type reads its own REVERSE setting, which must be exactly 1. ULTRALIGHT, MINI
     * and UNKNOWN are never reversed.
     */
    private boolean isReverseMode(MifareCardType cardType) {
        if (cardType == MifareCardType.CLASSIC)
            return readerParams.getInt("C", "REVERSE") == 1;
        else if (cardType == MifareCardType.PLUS)
            return readerParams.getInt("P", "REVERSE") == 1;
        else if (cardType == MifareCardType.DESFIRE_EV1)
            return readerParams.getInt("DF", "REVERSE") == 1;
        return false;
    }
    
}
