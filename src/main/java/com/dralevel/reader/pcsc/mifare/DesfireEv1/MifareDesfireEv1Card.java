/*
 * Reads a key-data block from one file inside one application on a MIFARE DESFire EV1 card, using
 * native commands wrapped in ISO 7816 APDUs, and when the reader is in emission mode it first sets
 * up the application, key and file and writes the data. getKeyDataFromMemory validates the reader
 * parameters, selects the application, authenticates with the application key and reads the file.
 * At each point where something is absent, it hands a starting EmissionTask to
 * getKeyDataFromMemoryInEmissionMode, which runs the remaining steps in a fixed order and then
 * reads the data back. All card operations share the session field, which holds the selected AID
 * level and the current authentication, and the level-specific operations first check that they
 * run on the level they need. Management commands go through ControlCommandExecutor, which retries
 * once after a master-key authentication, while reads and writes authenticate with the application
 * key and verify CRC32 or CMAC values.
 */
package com.dralevel.reader.pcsc.mifare.DesfireEv1;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReader;
import com.dralevel.reader.pcsc.PcscDataMode;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.PiccA;
import com.dralevel.reader.pcsc.Tools;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.MifareIdGenMode;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * <p>Implementation of MIFARE DESFire EV1 card.</p>
 * 
 */
public class MifareDesfireEv1Card extends PiccA {
    
    /**
     * Starting points for the emission-mode set-up. getKeyDataFromMemoryInEmissionMode tests them
     * in this declaration order, and each finished step assigns a later value. So a CHECK_ entry
     * only inspects card state and then moves on to its action, and every path ends with
     * WRITE_DATA followed by a read-back.
     */
    private static enum EmissionTask {
        CREATE_APP,
        CHECK_CAN_CHANGE_DEFAULT_KEY,
        CHANGE_DEFAULT_KEY,
        CHECK_CAN_CREATE_FILE,
        CREATE_FILE,
        CHECK_CAN_WRITE_DATA,
        WRITE_DATA,
    }

    
    /**
     * AID of the card level itself. A session whose AID equals this means no application is
     * selected, and getAndCheckParameters rejects "000000" as the configured AID so the two levels
     * can never coincide.
     */
    private static final byte[] PICC_AID = new byte[] {0x00, 0x00, 0x00};

    /**
     * Length in bytes of enc(RndB) expected in the first authentication answer, and of the RndA
     * and RndB' that authenticate builds: 16 for AES, 8 for a 16-byte DES key, 16 for a 24-byte
     * DES key.
     */
    private static final int AES_TRANSMISSION_DATA_SIZE     = 16;
    private static final int DES_16_TRANSMISSION_DATA_SIZE  = 8;
    private static final int DES_24_TRANSMISSION_DATA_SIZE  = 16;

    /**
     * Keys tried by authenticateAppDefaultKey and refused as APP_KEY by getAndCheckParameters;
     * getAppDefaultKey picks one of the two by the PICC master key's type.
     */
    private static final MifareDesfireEv1Key APP_DEFAULT_KEY_AES = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES);
    private static final MifareDesfireEv1Key APP_DEFAULT_KEY_DES = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.DES);

    /**
     * Queried for emission mode at each failure point and, in AUTO id generation mode, asked to
     * generate the data that writeData stores.
     */
    private final PcscCardReader reader;

    /**
     * This and the following parameter fields are filled by getAndCheckParameters at the start of
     * every getKeyDataFromMemory or clean call; all three keys are built with the same
     * PICC_MASTER_KEY_TYPE.
     */
    private MifareDesfireEv1Key piccMasterKey;

    /**
     * Three AID bytes parsed from six hex digits; never all zero, so it always differs from
     * PICC_AID.
     */
    private byte[] aid;
    private MifareDesfireEv1Key appMasterKey;
    /**
     * File number in the range 0 to 31, used by createFile, readData, writeData and the file
     * settings checks.
     */
    private int fid;
    /**
     * Byte offset inside the file where the key data starts; bounded so offset plus the Wiegand
     * byte count still fits a three-byte field.
     */
    private int offset;
    /**
     * Key number 0 to 13 that every access nibble of the file names and that readData and
     * writeData authenticate with.
     */
    private int appKeyNumber;
    private MifareDesfireEv1Key appKey;
    /**
     * Its getByteCount() sets the length read, the length generated in AUTO mode and, together
     * with offset, the created file size.
     */
    private WiegandMode wiegandMode;
    private MifareIdGenMode idGenMode;

    /**
     * Current level and authentication state. Each public operation replaces it with a PICC-level
     * session, and a successful selectApp replaces it with one for aid; operations compare its AID
     * with PICC_AID or aid to confirm they run on the right level.
     */
    private MifareDesfireEv1Session session;
    
    /**
     * <p>Performs specified card test.</p>
     * 
     * @param card          card
     * @return              <code>TRUE</code> if test has been passed successfully,
     *                      <code>FALSE</code> otherwise
     * @throws SpnxCardException if test can not be executed
     * @throws InterruptedException if interrupted while communicating with the card
     */
    public static boolean test(SpnxCard card) throws SpnxCardException, InterruptedException {
        // Returns true only when the answer to the card-level SelectApplication is exactly the two
        // bytes 91 00; a different length or status gives false, while exceptions from transmit
        // propagate after the finally block has run. The reset and exclusive reconnect make later
        // users start from a freshly reset card, whatever the probe returned.
        try {
            /* SelectApplication of the PICC level AID; a DESFire card answers 0x91 0x00 */
            byte[] response = card.transmit(new byte[] {(byte)0x90, (byte)0x5A, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00});

            Tracer.trace("response=[" + Tools.bytesToHexString(response) + "]");
            // Example: {0x91, 0x00} gives true; {0x91, 0xA0} or a three-byte answer gives false.
            return (response.length == 2 && (response[0] == (byte)0x91 && response[1] == (byte)0));
        } finally {
            /* the card is reset and reconnected in any case */
            card.reconnect(
                SpnxCard.SpnxCardDisposition.RESET_CARD,
                SpnxCardTerminal.SpnxCardSharing.EXCLUSIVE,
                5000L);
        }
    }

    /**
     * <p>Constructor of the card.</p>
     * 
     * @param reader        reader used
     * @param terminal      terminal connected
     * @param card          card connected
     * @param readerParams  reader parameters
     */
    public MifareDesfireEv1Card(PcscCardReader reader, SpnxCardTerminal terminal, SpnxCard card, ReaderParams readerParams) {
        super(terminal, card, readerParams);
        // Kept for the emission mode queries and for generateEmissionCodeKey in writeData.
        this.reader = reader;
        Tracer.trace("MIFARE DESFire EV1 card created");
    }

    @Override
    protected PcscDataMode getDataMode() {
        // Reads DATA_MODE under the DF qualifier; what an unknown name yields is decided by
        // PcscDataMode.fromName.
        return PcscDataMode.fromName(
            readerParams.getString("DF", "DATA_MODE"));
    }

    @Override
    protected byte[] getKeyDataFromMemory() throws PcscException {
        Tracer.trace("called");
        try {
            Tracer.trace("going to get and check parameters");
            // Parameters are reread and validated on every call, so changed reader parameters
            // apply on the next read, and an invalid one aborts before the card receives any
            // command.
            getAndCheckParameters();

            Tracer.trace("going to create session on PICC level");
            // A new session object is created for every call, so no authentication state from an
            // earlier call is reused here.
            session = new MifareDesfireEv1Session(PICC_AID);

            /* session starts on PICC level, so the app can be selected */
            Tracer.trace("going to select app");
            // selectApp returns false only for status 0xA0; other failing statuses throw. Outside
            // emission mode a missing application is an error, inside it the set-up starts from
            // CREATE_APP.
            if (!selectApp()) {
                /* first of all analyze whether reader is in emission mode */
                Tracer.trace("going to check reader emission mode due to app not found");
                if (!reader.getEmissionMode())
                {
                    Tracer.trace("going to throw exception due to reader is not in emission mode");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppNotFound");
                }

                Tracer.trace("going to get key data in emission mode due to reader is in emission mode. task=["
                    + EmissionTask.CREATE_APP.name() + "]");
                return getKeyDataFromMemoryInEmissionMode(EmissionTask.CREATE_APP);
            }

            Tracer.trace("going to perform app key authentication");
            // A key the card rejects in the second handshake step does not throw here:
            // authenticate returns null and setAuthentication is not called, which the following
            // check detects.
            authenticateAppKey();
            if (!session.authenticationSet() || !session.authenticationValid()) {
                /* first of all analyze whether reader is in emission mode */
                Tracer.trace("going to check reader emission mode due to app key authentication failed");
                if (!reader.getEmissionMode())
                {
                    Tracer.trace("going to throw exception due to reader is not in emission mode");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed");
                }

                Tracer.trace("going to perform app default key authentication due to reader is in emission mode");
                // In emission mode an application whose key at appKeyNumber still authenticates
                // with the default key of the configured type is accepted, and the set-up starts
                // by checking whether that key can be replaced.
                authenticateAppDefaultKey();
                if (!session.authenticationSet() || !session.authenticationValid()) {
                    Tracer.trace("going to throw exception due to app default key authentication failed");
                    // The outer identifier reports the app key failure and the nested one records
                    // that the default key was rejected too.
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed",
                        new DescribedPcscException("Mifare.DesfireEv1.Error.AppDefaultKeyAuthenticationFailed"));
                }

                Tracer.trace("going to get key data in emission mode due to reader is in emission mode. task=["
                    + EmissionTask.CHECK_CAN_CHANGE_DEFAULT_KEY.name() + "]");
                return getKeyDataFromMemoryInEmissionMode(EmissionTask.CHECK_CAN_CHANGE_DEFAULT_KEY);
            }

            // readData returns null for status 0xF0, reported as file not found; with emission
            // mode the set-up then starts at CHECK_CAN_CREATE_FILE.
            byte[] data = readData();
            if (data == null) {
                /* first of all analyze whether reader is in emission mode */
                Tracer.trace("going to check reader emission mode due to file not found");
                if (!reader.getEmissionMode())
                {
                    Tracer.trace("going to throw exception due to reader is not in emission mode");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.FileNotFound");
                }

                Tracer.trace("going to get key data in emission mode due to reader is in emission mode. task=["
                    + EmissionTask.CHECK_CAN_CREATE_FILE.name() + "]");
                return getKeyDataFromMemoryInEmissionMode(EmissionTask.CHECK_CAN_CREATE_FILE);
            } else if (!Arrays.equals(data, new byte[data.length])) {
                /* data is holding normal key data */
                return data;
            } else {
                /* data is holding all zeros */
                Tracer.trace("going to check reader emission mode due to zero data");
                // A file that holds only zero bytes counts as created but not yet written:
                // Arrays.equals against new byte[data.length] is true, e.g. a 4-byte read of 00 00
                // 00 00. Outside emission mode those zeros are returned as key data; in emission
                // mode only the file settings are checked and the data is written.
                if (!reader.getEmissionMode())
                {
                    return data;
                }

                Tracer.trace("going to get key data in emission mode due to reader is in emission mode. task=["
                    + EmissionTask.CHECK_CAN_WRITE_DATA.name() + "]");
                return getKeyDataFromMemoryInEmissionMode(EmissionTask.CHECK_CAN_WRITE_DATA);
            }
        } catch (PcscException ex) {
            // Each failure is rethrown with this step's identifier and the inner exception as
            // cause, so the chain names every level the failure passed through.
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.GetKeyDataFromMemoryFailed", ex);
        }
    }

    public void clean() throws PcscException {
        // Deletes the configured application from the card. The PICC master key is authenticated
        // first, and DeleteApplication then goes through ControlCommandExecutor at PICC level,
        // which authenticates again once if the card still asks for it.
        Tracer.trace("called");
        try {
            Tracer.trace("going to get and check parameters");
            getAndCheckParameters();

            Tracer.trace("going to create session on PICC level");
            session = new MifareDesfireEv1Session(PICC_AID);

            /* deleting an application requires PICC master key authentication */
            authenticatePiccMasterKey();

            CommandAPDU command = createDeleteApplicationApdu(aid);
            Tracer.trace("going to execute DeleteApplication command. AID=["
                + Tools.bytesToHexString(aid) + "]");
            ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.PICC);
            // When the session is authenticated, executeTry has already stripped and verified the
            // trailing 8-byte CMAC, so any remaining data byte is treated as an error.
            if (executor.execute().length != 0) {
                Tracer.trace("going to throw exception due to incorrect length of response data");
                throw new DescribedPcscException("Mifare.DesfireEv1.Error.IncorrectResponseDataLength");
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.CleanupFailed", ex);
        }
    }

    private byte[] getKeyDataFromMemoryInEmissionMode(EmissionTask task) throws PcscException {
        // Runs the emission set-up from the given task to the end, then reads the file back so the
        // caller gets what the card now holds. The blocks test task in enum order and each
        // finished block assigns a later task, so one call passes through all remaining actions;
        // moving a block would skip or repeat steps. Example: CHECK_CAN_CREATE_FILE checks key
        // settings byte 1, becomes CREATE_FILE, then WRITE_DATA, then readData.
        Tracer.trace("called. task=[" + task.name() + "]");
        try {
            if (task == EmissionTask.CREATE_APP) {
                Tracer.trace("going to create app");
                // Runs at PICC level, because the failed selectApp left the session on PICC_AID.
                createApp();

                Tracer.trace("going to select app");
                // The boolean is ignored: on success selectApp replaces the session with one for
                // aid, which the following APP-level steps require. If it still returned false,
                // the level check in changeAppDefaultKey would throw.
                selectApp();

                Tracer.trace("going to change task to " + EmissionTask.CHANGE_DEFAULT_KEY.name());
                // For a freshly created application the set-up goes straight to replacing the
                // application key, which changeAppDefaultKey authenticates for with the default
                // key.
                task = EmissionTask.CHANGE_DEFAULT_KEY;
            }

            if (task == EmissionTask.CHECK_CAN_CHANGE_DEFAULT_KEY) {
                Tracer.trace("going to get app master key settings");
                // getAppMasterKeySettings enforces a two-byte answer, so both indexes exist.
                byte[] appMasterKeySettings = getAppMasterKeySettings();
                byte keySettings1 = appMasterKeySettings[0];
                byte keySettings2 = appMasterKeySettings[1];

                // Key settings byte 1 must give exactly 0x1C from Tools.getMSBits with 5; any
                // other value stops the set-up with KeySettings1LowSecurity.
                if (Tools.getMSBits(keySettings1, 5) != 0x1C /* 0b00011100 */) {
                    Tracer.trace("going to throw exception due to keySettings1 reports low security strength");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.KeySettings1LowSecurity");
                }
                // Key settings byte 2 must give 0x02 from Tools.getMSBits with 2, otherwise the
                // set-up stops with KeySettings2NotAES.
                if (Tools.getMSBits(keySettings2, 2) != 0x02 /* 0b10 */) {
                    Tracer.trace("going to throw exception due to keySettings2 reports application keys are not AES");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.KeySettings2NotAES");
                }
                // The count from Tools.getLSBits with 4 must exceed appKeyNumber. Example:
                // appKeyNumber 3 needs a count of at least 4; a count of 3 throws
                // KeySettings2NoSuchKeyNumber.
                if (Tools.getLSBits(keySettings2, 4) < appKeyNumber + 1) {
                    Tracer.trace("going to throw exception due to keySettings2 reports no such key number");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.KeySettings2NoSuchKeyNumber");
                }

                Tracer.trace("going to get file IDs");
                List<Integer> fileIDs = getFileIDs();
                // An existing file with the configured ID ends the set-up with FileExists instead
                // of creating it again or replacing its key.
                if (fileIDs.contains(fid)) {
                    Tracer.trace("going to throw exception due to our file already exists");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.FileExists");
                }

                /* if we reach here it means that our file does not exist                               */
                /* but there could be some other files used default key which is unable to be changed   */

                Tracer.trace("going to analyze whether app is empty due to our file does not exist");
                if (!fileIDs.isEmpty()) {
                    /* here we know that app is not empty and we creating our file */
                    /* so we must have appKeyNumber != 0 */
                    Tracer.trace("going to analyze app key number due to app is not empty");
                    // In a non-empty application key number 0 is refused outright, without looking
                    // at the files' access rights.
                    if (appKeyNumber == 0) {
                        Tracer.trace("going to throw exception due to app key number = 0x00");
                        throw new DescribedPcscException("Mifare.DesfireEv1.Error.ChangeDefaultAppKey.MasterKey");
                    }

                    /* iterate through all files */
                    Tracer.trace("going to get file settings for each file due to app key number != 0x00");
                    // Each existing file's four access nibbles are compared with appKeyNumber. A
                    // match in any of them means that file relies on the key about to be changed,
                    // and the set-up stops with KeyInUse before anything is written to the card.
                    for (Integer fileID : fileIDs) {
                        byte[] fileSettings = getFileSettings(fileID);
                        // Bytes 2 and 3 of the GetFileSettings answer hold the access rights;
                        // getFileSettings guarantees at least 7 bytes, so the copy stays in range.
                        byte[] fileAccessRights = Arrays.copyOfRange(fileSettings, 2, 4);
                        byte readAccess         = Tools.getMSBits(fileAccessRights[1], 4);
                        byte writeAccess        = Tools.getLSBits(fileAccessRights[1], 4);
                        byte readWriteAccess    = Tools.getMSBits(fileAccessRights[0], 4);
                        byte changeAccess       = Tools.getLSBits(fileAccessRights[0], 4);
    
                        if (readAccess == appKeyNumber
                                || writeAccess == appKeyNumber
                                || readWriteAccess == appKeyNumber
                                || changeAccess == appKeyNumber) {
                            Tracer.trace("going to throw exception due to some file use default key");
                            throw new DescribedPcscException("Mifare.DesfireEv1.Error.ChangeDefaultAppKey.KeyInUse");
                        }
                    }
                }

                // All checks passed, so control falls into the key change block below.
                task = EmissionTask.CHANGE_DEFAULT_KEY;
            }

            if (task == EmissionTask.CHANGE_DEFAULT_KEY) {
                Tracer.trace("going to change app default key");
                // changeAppDefaultKey authenticates with the default key itself if the session
                // does not already hold that authentication.
                changeAppDefaultKey();
                // Drops the default-key authentication, so the following createFile and writeData
                // authenticate with the keys they need.
                session.resetAuthentication();

                task = EmissionTask.CREATE_FILE;
            }

            // The application key already authenticated, but the file is absent; only key settings
            // byte 1 is checked before the file is created.
            if (task == EmissionTask.CHECK_CAN_CREATE_FILE) {
                Tracer.trace("going to get app master key settings");
                byte[] appMasterKeySettings = getAppMasterKeySettings();
                byte keySettings1 = appMasterKeySettings[0];

                if (Tools.getMSBits(keySettings1, 5) != 0x1C /* 0b00011100 */) {
                    Tracer.trace("going to throw exception due to keySettings1 reports low security strength");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.KeySettings1LowSecurity");
                }

                task = EmissionTask.CREATE_FILE;
            }

            if (task == EmissionTask.CREATE_FILE) {
                // createFile goes through ControlCommandExecutor, which authenticates with the
                // application master key if the card asks for it.
                createFile();
                task = EmissionTask.WRITE_DATA;
            }

            // The file exists but holds zeros. Writing is allowed only if its settings equal what
            // createFile would give: type 0, communication setting 0x03, and all four access
            // nibbles equal to appKeyNumber.
            if (task == EmissionTask.CHECK_CAN_WRITE_DATA) {
                Tracer.trace("going to get file settings");
                byte[] fileSettings = getFileSettings(fid);
                byte fileType = fileSettings[0];
                if (fileType != 0) {
                    Tracer.trace("going to throw exception due to invalid file type");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidFileType");
                }
                byte communicationSettings = fileSettings[1];
                if (communicationSettings != 0x03 /* FULLY ENCIPHERED */) {
                    Tracer.trace("going to throw exception due to invalid file communication settings");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidFileCommunicationSettings");
                }
                byte[] fileAccessRights = Arrays.copyOfRange(fileSettings, 2, 4);
                byte readAccess         = Tools.getMSBits(fileAccessRights[1], 4);
                byte writeAccess        = Tools.getLSBits(fileAccessRights[1], 4);
                byte readWriteAccess    = Tools.getMSBits(fileAccessRights[0], 4);
                byte changeAccess       = Tools.getLSBits(fileAccessRights[0], 4);
                if (readAccess != appKeyNumber || writeAccess != appKeyNumber
                        || readWriteAccess != appKeyNumber || changeAccess != appKeyNumber) {
                    Tracer.trace("going to throw exception due to invalid file access rights");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidFileAccessRights");
                }

                task = EmissionTask.WRITE_DATA;
            }

            if (task == EmissionTask.WRITE_DATA) {
                // writeData authenticates with appKey at appKeyNumber if the session does not
                // already hold that authentication.
                writeData();
            }

            // The read-back goes through readData, so the returned bytes pass the same CRC32 or
            // CMAC verification as a normal read.
            return readData();
        } catch (PcscException ex) {
            // Wraps any failure in the emission steps with this identifier and keeps the inner
            // exception as cause.
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.GetKeyDataFromMemoryInEmissionModeFailed", ex);
        }
    }

    /* ---------------------------------------------------- */
    /* ------------ PICC LEVEL OPERATIONS ----------------- */

    private boolean selectApp() throws PcscException {
        // Selects the configured application while the session is at card level. Returns false
        // only for status 0xA0, reported as app not found; status 0x00 replaces the session with a
        // new one for aid, and any other status throws.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(session.getAid(), PICC_AID)) {
                Tracer.trace("going to throw exception due to unreachable state (select app performed on non PICC level)");
                throw new PcscException("select app performed on non PICC level");
            }

            Tracer.trace("going to send SelectApplication APDU. AID=["
                + Tools.bytesToHexString(aid) + "]");
            ResponseAPDU response = request(createSelectApplicationApdu(aid));
            // SW2 carries the DESFire status and SW1 is not examined, so only the second status
            // byte decides the outcome.
            int responseCode = response.getSW2();
            if (responseCode == 0xA0) {
                Tracer.trace("going to return FALSE due to app not found)");
                return false;
            } else if (responseCode != 0x00) {
                Tracer.trace("going to throw exception due to command failed with code=" + byteToHexString(responseCode));
                throw new DescribedPcscException(responseCodeToPcscErrorIdentifier(responseCode));
            }

            session = new MifareDesfireEv1Session(aid);

            Tracer.trace("going to return TRUE due to app successfully selected");
            return true;
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.SelectAppFailed", ex);
        }
    }

    private void createApp() throws PcscException {
        // Creates the application with the fixed key settings 0xE7 and 0x8E. CreateApplication
        // goes through ControlCommandExecutor at PICC level, so a card that asks for
        // authentication gets the PICC master key once.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(PICC_AID, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (create app try performed on non PICC level)");
                throw new PcscException("create app try performed on non PICC level");
            }

            // An existing valid authentication must be the PICC master key at key number 0; a
            // session authenticated with any other key throws before a command is sent.
            if (session.authenticationValid() &&
                    (!piccMasterKey.equals(session.getKey()) || 0 != session.getKeyNumber())) {
                Tracer.trace("going to throw exception due to unreachable state (create app try performed when authentication done with non picc master key)");
                throw new PcscException("create app try performed when authentication done with non picc master key");
            }

            byte keySettings1 = (byte)0xE7; /* 0b11100111 */
            byte keySettings2 = (byte)0x8E; /* 0b10001110 */
            // Parameters are the three AID bytes followed by the two key settings bytes, five
            // bytes in all.
            CommandAPDU command = createCreateApplicationApdu(aid, keySettings1, keySettings2);
            Tracer.trace("going to execute CreateApplication command. AID=["
                + Tools.bytesToHexString(aid) + "]. keySettings1=" + byteToHexString(keySettings1)
                + ". keySettings2=" + byteToHexString(keySettings2));
            ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.PICC);
            if (executor.execute().length != 0) {
                Tracer.trace("going to throw exception due to incorrect length of response data");
                throw new DescribedPcscException("Mifare.DesfireEv1.Error.IncorrectResponseDataLength");
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.CreateAppFailed", ex);
        }
    }

    /* ---------------------------------------------------- */
    /* ------------- APP LEVEL OPERATIONS ----------------- */

    private byte[] getAppMasterKeySettings() throws PcscException {
        // Reads the selected application's key settings with GetKeySettings at APP level; a card
        // that asks for authentication gets the application master key once through
        // ControlCommandExecutor.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (app master key settings requested on non APP level)");
                throw new PcscException("app master key settings requested on non APP level");
            }

            CommandAPDU command = createGetKeySettingsApdu();
            Tracer.trace("going to execute GetKeySettings command");
            ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.APP);
            byte[] appMasterKeySettings = executor.execute();
            // Only an answer of exactly two bytes is accepted, which the emission checks rely on
            // when they index both bytes.
            if (appMasterKeySettings.length != 2) {
                Tracer.trace("going to throw exception due to incorrect length of response data");
                throw new DescribedPcscException("Mifare.DesfireEv1.Error.IncorrectResponseDataLength");
            }
            Tracer.trace("app master key settings = [" + Tools.bytesToHexString(appMasterKeySettings) + "]");
            return appMasterKeySettings;
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.GetAppMasterKeySettingsFailed", ex);
        }
    }

    private List<Integer> getFileIDs() throws PcscException {
        // Returns one list entry per byte of the GetFileIDs answer, in card order. An empty answer
        // gives an empty list, which the caller treats as an application without files. Example:
        // bytes 00 01 1F give [0, 1, 31]. Bytes are widened as signed values, so a byte of 0x80 or
        // above becomes a negative number.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (file IDs requested on non APP level)");
                throw new PcscException("file IDs requested on non APP level");
            }

            CommandAPDU command = createGetFileIDsApdu();
            Tracer.trace("going to execute GetFileIDs command");
            ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.APP);
            byte[] fileIDs = executor.execute();
            List<Integer> r = new ArrayList<Integer>();
            for (byte fileID : fileIDs) {
                r.add((int)fileID);
            }
            Tracer.trace("file IDs = " + r.toString());
            return r;
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.GetFileIDsFailed", ex);
        }
    }

    private byte[] getFileSettings(int fileID) throws PcscException {
        // Fetches the settings of one file at APP level through ControlCommandExecutor, which
        // falls back to the application master key if the card asks for authentication.
        Tracer.trace("called. fileID=" + fileID);
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (file settings requested on non APP level)");
                throw new PcscException("file settings requested on non APP level");
            }

            CommandAPDU command = createGetFileSettingsApdu(fileID);
            Tracer.trace("going to execute GetFileSettings command. fileID=" + fileID);
            ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.APP);
            byte[] fileSettings = executor.execute();
            // Callers read fileSettings[0..3] (type, communication, two access bytes); at least 7
            // bytes are required, so a shorter response is rejected.
            if (fileSettings.length < 7) {
                Tracer.trace("going to throw exception due to incorrect length of response data");
                throw new DescribedPcscException("Mifare.DesfireEv1.Error.IncorrectResponseDataLength");
            }
            Tracer.trace("file settings = [" + Tools.bytesToHexString(fileSettings) + "]");
            return fileSettings;
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.GetFileSettingsFailed", ex);
        }
    }

    private void createFile() throws PcscException {
        // Creates file fid with communication setting 0x03 and every access nibble set to
        // appKeyNumber, sized to hold exactly offset plus the Wiegand byte count, so the data
        // written at offset ends at the file's last byte.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (file creation requested on non APP level)");
                throw new PcscException("file creation requested on non APP level");
            }

            byte communicationSettings = 0x03 /* FULLY ENCIPHERED */;
            byte[] accessRights = new byte[2];
            // Both nibbles of both bytes name the same key. Example: appKeyNumber 3 gives 0x33 for
            // each byte. The mask keeps only the low nibble; validation already limits
            // appKeyNumber to 13.
            accessRights[0] = (byte)((appKeyNumber & 0x0F) | ((appKeyNumber & 0x0F) << 4));
            accessRights[1] = (byte)((appKeyNumber & 0x0F) | ((appKeyNumber & 0x0F) << 4));
            // Example: offset 16 with a 4-byte Wiegand mode gives a file size of 20. The offset
            // bound in getAndCheckParameters keeps the sum within 0xFFFFFF, the largest three-byte
            // size.
            int fileSize = offset + wiegandMode.getByteCount();
            CommandAPDU command = createCreateFileApdu(fid, communicationSettings, accessRights, fileSize);
            Tracer.trace("going to execute CreateFile command. fileID=" + fid
                + ". communicationSettings=" + byteToHexString(communicationSettings)
                + ". accessRights=[" + Tools.bytesToHexString(accessRights) + ". fileSize=" + fileSize);
            ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.APP);
            if (executor.execute().length != 0) {
                Tracer.trace("going to throw exception due to incorrect length of response data");
                throw new DescribedPcscException("Mifare.DesfireEv1.Error.IncorrectResponseDataLength");
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.CreateFileFailed", ex);
        }
    }

    private void changeAppDefaultKey() throws PcscException {
        // Replaces the default key at appKeyNumber with appKey, version 1, using ChangeKey (0xC4).
        // The plaintext holds the new key, its version and a CRC32, and is zero-padded to 32
        // bytes. It is encrypted with the session crypto from the default-key authentication, and
        // only the key number travels in the clear.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (change app default key requested on non APP level)");
                throw new PcscException("change app default key requested on non APP level");
            }

            /* check whether we performed app default key authentication */
            Tracer.trace("going to check whether app default key authentication done");
            // The default-key authentication is reused only if it is valid, set, and for the
            // default key of the PICC master key's type at exactly appKeyNumber; otherwise it is
            // performed here.
            if (!session.authenticationValid() || !session.authenticationSet()
                    || !getAppDefaultKey(piccMasterKey.getKeyType()).equals(session.getKey())
                    || appKeyNumber != session.getKeyNumber()) {
                Tracer.trace("going to perform app default key authentication due to it is not performed yet");
                authenticateAppDefaultKey();
                
                if (!session.authenticationSet() || !session.authenticationValid()) {
                    Tracer.trace("going to throw exception due to app default key authentication failed");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppDefaultKeyAuthenticationFailed");
                }
            }

            /* calculate CRC 32 */
            Tracer.trace("going to obtain data for CRC32 calculation");
            byte[] newKeyData = appKey.getKeyBytes();
            byte newKeyVersion = 0x01;
            // The CRC input is command code, key number, new key and version. Example: a 16-byte
            // key gives 19 bytes: C4, the key number, 16 key bytes, 01.
            byte[] dataForCrc = new byte[1/* change key command code */ + 1/* key number */ + newKeyData.length/* new key data*/ + 1/* new key version*/];
            dataForCrc[0] = (byte)0xC4; /* change key command code */
            dataForCrc[1] = (byte)appKeyNumber;
            System.arraycopy(newKeyData, 0, dataForCrc, 1 + 1, newKeyData.length);
            dataForCrc[1 + 1 + newKeyData.length] = newKeyVersion;
            Tracer.trace("data for CRC32 prepared. length=" + dataForCrc.length);

            Tracer.trace("going to perform CRC32 calculation");
            byte[] crc = MifareDesfireEv1CbcCrypto.getCrc32(dataForCrc);
            Tracer.trace("CRC32=[" + Tools.bytesToHexString(crc) + "]");

            /* encode */
            Tracer.trace("going to obtain data for encoding");
            /* new app key, new app key version, CRC32 and padding */
            byte[] dataForEnc = new byte[32];
            // Layout of the 32-byte block: key bytes first, version right after, the CRC32 after
            // that, zeros to the end. A 16-byte key uses 16 + 1 + 4 = 21 bytes and leaves 11
            // zeros; a 24-byte key uses 29.
            System.arraycopy(newKeyData, 0, dataForEnc, 0, newKeyData.length);
            dataForEnc[newKeyData.length] = newKeyVersion;
            System.arraycopy(crc, 0, dataForEnc, newKeyData.length + 1, crc.length);
            Tracer.trace("data for encoding prepared. length=" + dataForEnc.length);
            
            Tracer.trace("going to perform encoding");
            // Uses the session crypto set up by the default-key authentication, not a crypto built
            // from appKey.
            byte[] encData = session.getCrypto().encrypt(dataForEnc);
            Tracer.trace("encoded data = [" + Tools.bytesToHexString(encData) + "]");

            /* prepare command parameters */
            Tracer.trace("going to obtain command parameters");
            // The parameters hold the key number in the clear followed by the encrypted block.
            byte[] commandParameters = new byte[1 + encData.length];
            commandParameters[0] = (byte)appKeyNumber;
            System.arraycopy(encData, 0, commandParameters, 1, encData.length);
            Tracer.trace("command parameters = [" + Tools.bytesToHexString(commandParameters) + "]");

            /* change app default key send */
            CommandAPDU command = createApdu((byte)0xC4, commandParameters);
            ResponseAPDU response = request(command);
            int responseCode = response.getSW2();
            // A failing status invalidates the authentication, so a later step has to authenticate
            // again before it sends a protected command.
            if (responseCode != 0x00) {
                /* an error code terminates the authentication */
                session.invalidateAuthentication();

                Tracer.trace("going to throw exception due to command failed with code=" + byteToHexString(responseCode));
                throw new DescribedPcscException(responseCodeToPcscErrorIdentifier(responseCode));
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.ChangeAppDefaultKeyFailed", ex);
        }
    }

    private void writeData() throws PcscException {
        // Writes the key data enciphered at offset in file fid with WriteData (0x3D), after making
        // sure the session is authenticated with appKey at appKeyNumber. The data comes from the
        // reader's generator in AUTO mode and from getKeyDataFromUid otherwise, and the card's
        // CMAC reply is verified.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (write data requested on non APP level)");
                throw new PcscException("write data requested on non APP level");
            }

            /* check whether we performed app key authentication */
            Tracer.trace("going to check whether app key authentication done");
            // An existing authentication is reused only if it is valid, set, and for appKey at
            // appKeyNumber; any other state triggers authenticateAppKey.
            if (!session.authenticationValid() || !session.authenticationSet() || !appKey.equals(session.getKey())
                    || session.getKeyNumber() != appKeyNumber) {
                Tracer.trace("going to perform app key authentication due to it is not performed yet");
                authenticateAppKey();
                
                if (!session.authenticationSet() || !session.authenticationValid()) {
                    Tracer.trace("going to throw exception due to app key authentication failed");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed");
                }
            }

            /* obtain data to write */
            Tracer.trace("going to obtain data to write");
            byte[] data;
            // The buffer is sized to the Wiegand byte count before the reader fills it, and a
            // return value of 0 from generateEmissionCodeKey is treated as failure.
            if (idGenMode == MifareIdGenMode.AUTO) {
                Tracer.trace("going to generate data due to ID gen mode = AUTO");
                int byteCount = wiegandMode.getByteCount();
                data = new byte[byteCount];
                if (reader.generateEmissionCodeKey(wiegandMode, data) == 0) {
                    /* unable to generate => error */
                    throw new PcscException("Unable to generate emission code key for type " + wiegandMode.name());
                }
            } else {
                // getKeyDataFromUid is inherited from PiccA; its length becomes the length field
                // of the command.
                data = getKeyDataFromUid();
            }
            Tracer.trace("data to write = [" + Tools.bytesToHexString(data) + "]");

            /* calculate CRC32 */
            Tracer.trace("going to perform CRC32 calculation");
            // Offset and length are formatted as six hex digits and split into three bytes, most
            // significant first, then placed least significant first. Example: offset 258 gives
            // "000102" and is sent as 02 01 00.
            byte[] offsetBytes = Tools.hexStringToBytes(String.format("%06X", offset));
            byte[] lengthBytes = Tools.hexStringToBytes(String.format("%06X", data.length));
            // The CRC input is the 8-byte command header (code, file, offset, length) followed by
            // the data. Example: 4 data bytes give 12 bytes.
            byte[] dataForCrc = new byte[1/* write data command code */ + 1/* fileID */
                + 3/* offset */ + 3/* length */ + data.length];
            dataForCrc[0] = (byte)0x3D; /* write data command code */
            dataForCrc[1] = (byte)fid;
            dataForCrc[1 + 1] = offsetBytes[2]; /* offset LSB */
            dataForCrc[1 + 1 + 1] = offsetBytes[1];
            dataForCrc[1 + 1 + 1 + 1] = offsetBytes[0]; /* offset MSB */
            dataForCrc[1 + 1 + 1 + 1 + 1] = lengthBytes[2]; /* length LSB */
            dataForCrc[1 + 1 + 1 + 1 + 1 + 1] = lengthBytes[1];
            dataForCrc[1 + 1 + 1 + 1 + 1 + 1 + 1] = lengthBytes[0]; /* length MSB */
            System.arraycopy(data, 0, dataForCrc, 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1, data.length);
            Tracer.trace("data for CRC32 = [" + Tools.bytesToHexString(dataForCrc) + "]");
            
            byte[] crc = MifareDesfireEv1CbcCrypto.getCrc32(dataForCrc);
            Tracer.trace("CRC32=[" + Tools.bytesToHexString(crc) + "]");

            /* encode */
            Tracer.trace("going to obtain data for encoding");
            /* data and CRC32 */
            byte[] dataForEnc = new byte[16/* data + CRC32.length + paddingLength */];
            // The plaintext block is fixed at 16 bytes: data, CRC32, zero padding. It needs
            // data.length + 4 to be at most 16. Example: 4 data bytes leave 8 zeros; more than 12
            // data bytes would make the CRC copy throw IndexOutOfBoundsException.
            System.arraycopy(data, 0, dataForEnc, 0, data.length);
            System.arraycopy(crc, 0, dataForEnc, data.length, crc.length);
            Tracer.trace("data for encoding = [" + Tools.bytesToHexString(dataForEnc) + "]");

            byte[] encData = session.getCrypto().encrypt(dataForEnc);
            Tracer.trace("encoded data = [" + Tools.bytesToHexString(encData) + "]");

            /* prepare command parameters */
            Tracer.trace("going to obtain command parameters");
            // Parameters are the file number, three offset bytes and three length bytes (both
            // least significant first), then the encrypted block.
            byte[] commandParameters = new byte[1 + 3 + 3 + encData.length];
            commandParameters[0] = (byte)fid;
            commandParameters[1] = offsetBytes[2];
            commandParameters[2] = offsetBytes[1];
            commandParameters[3] = offsetBytes[0];
            commandParameters[4] = lengthBytes[2];
            commandParameters[5] = lengthBytes[1];
            commandParameters[6] = lengthBytes[0];
            System.arraycopy(encData, 0, commandParameters, 7, encData.length);
            Tracer.trace("command parameters = [" + Tools.bytesToHexString(commandParameters) + "]");

            /* write data send */
            CommandAPDU command = createApdu((byte)0x3D, commandParameters);
            Tracer.trace("going to send WriteData APDU. fileID=" + fid + ". offset=" + offset + ". length="
                + data.length + ". data=[" + Arrays.toString(encData) + "]");
            ResponseAPDU response = request(command);
            int responseCode = response.getSW2();
            // Any failing status invalidates the authentication before the exception is thrown.
            if (responseCode != 0x00) {
                /* an error code terminates the authentication */
                session.invalidateAuthentication();

                Tracer.trace("going to throw exception due to WriteData command failed with code=" + byteToHexString(responseCode));
                throw new DescribedPcscException(responseCodeToPcscErrorIdentifier(responseCode));
            }

            /* after successful write data command we have CMAC in response */
            /* check it */
            Tracer.trace("going to perform CMAC check");
            // After a successful write the answer data is compared with a CMAC computed over the
            // single status byte 0x00.
            byte[] cmacFromResponse = response.getData();
            byte[] cmac = session.getCrypto().cmac(new byte[] {(byte)responseCode});
            if (!Arrays.equals(cmacFromResponse, cmac)) {
                Tracer.trace("going to throw exception due to our CMAC differs from PICC's one");
                throw new DescribedPcscException("Mifare.DesfireEv1.Error.DifferentCMAC");
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.WriteDataFailed", ex);
        }
    }

    private byte[] readData() throws PcscException {
        // Reads wiegandMode.getByteCount() bytes at offset from file fid after ensuring the appKey
        // authentication. It verifies either a CRC32 (enciphered file) or an 8-byte CMAC (MACed
        // file) and returns the plain data. Status 0xF0 returns null, which the caller treats as a
        // missing file; other failing statuses throw.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (read data requested on non APP level)");
                throw new PcscException("read data requested on non APP level");
            }

            /* check whether we performed app key authentication */
            Tracer.trace("going to check whether app key authentication done");
            if (!session.authenticationValid() || !session.authenticationSet() || !appKey.equals(session.getKey())
                    || session.getKeyNumber() != appKeyNumber) {
                Tracer.trace("going to perform app key authentication due to it is not performed yet");
                authenticateAppKey();
                
                if (!session.authenticationSet() || !session.authenticationValid()) {
                    Tracer.trace("going to throw exception due to app key authentication failed");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed");
                }
            }

            /* prepare data length to read */
            int length = wiegandMode.getByteCount();
            Tracer.trace("data length = " + length);

            /* prepare read data command */
            Tracer.trace("going to create command");
            CommandAPDU command = createReadDataApdu(fid, offset, length);

            /* perform CMAC on command */
            Tracer.trace("going to perform CMAC on command");
            // Applied to the command before it is sent, as executeTry does for authenticated
            // management commands.
            session.cmacOnCommand(command);

            /* perform ReadData send */
            Tracer.trace("going to send ReadData APDU. fileID=" + fid + ". offset=" + offset + ". length=" + length);
            ResponseAPDU response = request(command);

            int responseCode = response.getSW2();
            // Both outcomes invalidate the authentication, but only 0xF0 returns null instead of
            // throwing.
            if (responseCode == 0xF0) {
                /* file not found terminates the authentication */
                session.invalidateAuthentication();

                /* signal about file not found */
                Tracer.trace("going to return NULL due to file not found");
                return null;
            } else if (responseCode != 0x00) {
                /* an error code terminates the authentication */
                session.invalidateAuthentication();

                Tracer.trace("going to throw exception due to command failed with code=" + byteToHexString(responseCode));
                throw new DescribedPcscException(responseCodeToPcscErrorIdentifier(responseCode));
            }

            /* extract key data */
            byte[] dataFromResponse = response.getData();
            Tracer.trace("data from response = [" + Tools.bytesToHexString(dataFromResponse) + "]");
            byte[] data;

            /* here we analyze based on data length read from PICC,                                                         */
            /* in the case of data length mod blocksize = 0 this means that mode is FULLY ENCIPHERED                        */
            /* in the other case - MACed                                                                                    */
            if (dataFromResponse.length % session.getCrypto().getBlockSize() == 0) {
                /* case of FULLY ENCIPHERED */
                Tracer.trace("going to encrypt data from response and perform CRC32 check due to FULLY ENCIPHERED mode");
                // Example with a 16-byte block size: 4 data bytes plus a 4-byte CRC pad to one
                // 16-byte block, while a MACed answer has 4 + 8 = 12 bytes, not a multiple of 16.
                // In the decrypted block the data sits first, the CRC32 follows it, and padding
                // fills the rest.
                byte[] dataWithCrcAndPadding = session.getCrypto().decrypt(dataFromResponse);
                Tracer.trace("data+CRC32+padding from response = [" + Tools.bytesToHexString(dataWithCrcAndPadding) + "]");
                data = Arrays.copyOfRange(dataWithCrcAndPadding, 0, length);
                Tracer.trace("plain data from response=[" + Tools.bytesToHexString(data) + "]");
                byte[] crcFromResponse = Arrays.copyOfRange(dataWithCrcAndPadding, length, length + 4);
                Tracer.trace("CRC32 from response = [" + Tools.bytesToHexString(crcFromResponse) + "]");
    
                /* check CRC */
                byte[] dataForCrc = new byte[data.length + 1];
                // The CRC32 covers the plain data followed by the status byte 0x00. Example: 4
                // data bytes give a 5-byte CRC input.
                System.arraycopy(data, 0, dataForCrc, 0, data.length);
                dataForCrc[data.length] = (byte)responseCode;
                byte[] crc = MifareDesfireEv1CbcCrypto.getCrc32(dataForCrc);
                Tracer.trace("our CRC32 = [" + Tools.bytesToHexString(crc) + "]");
                if (!Arrays.equals(crcFromResponse, crc)) {
                    Tracer.trace("going to throw exception due to our CRC differs from PICC's one");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.DifferentCRC");
                }
            } else {
                /* case of MACed */
                Tracer.trace("going to extract data from response and perform CMAC check due to MACed mode");
                // A MACed answer holds the plain data followed by an 8-byte CMAC, which is
                // recomputed over the data plus the status byte.
                data = Arrays.copyOfRange(dataFromResponse, 0, length);
                Tracer.trace("plain data from response=[" + Tools.bytesToHexString(data) + "]");
                byte[] cmacFromResponse = Arrays.copyOfRange(dataFromResponse, length, length + 8);
                Tracer.trace("CMAC from response = [" + Tools.bytesToHexString(cmacFromResponse) + "]");
    
                /* check CMAC */
                byte[] dataForCmac = new byte[data.length + 1];
                System.arraycopy(data, 0, dataForCmac, 0, data.length);
                dataForCmac[data.length] = (byte)responseCode;
                byte[] cmac = session.getCrypto().cmac(dataForCmac);
                Tracer.trace("our CMAC = [" + Tools.bytesToHexString(cmac) + "]");
                if (!Arrays.equals(cmacFromResponse, cmac)) {
                    Tracer.trace("going to throw exception due to our CMAC differs from PICC's one");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.DifferentCMAC");
                }
            }

            return data;
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.ReadDataFailed", ex);
        }
    }

    /* ---------------------------------------------------- */
    /* ----------------- COMMON OPERATIONS ---------------- */

    private void authenticatePiccMasterKey() throws PcscException {
        // Authenticates the PICC master key as key 0 at card level. The session records the result
        // only when the handshake returns a session key; a key the card rejects leaves it
        // unrecorded without throwing, so callers check authenticationSet and authenticationValid.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(PICC_AID, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (picc master key authentication performed on non PICC level)");
                throw new PcscException("picc master key authentication performed on non PICC level");
            }

            session.resetAuthentication();

            MifareDesfireEv1Key sessionKey = authenticate(0, piccMasterKey);
            if (sessionKey != null) {
                session.setAuthentication(piccMasterKey, 0, sessionKey);
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.PiccMasterKeyAuthenticationFailed", ex);
        }
    }

    private void authenticateAppMasterKey() throws PcscException {
        // Authenticates the application master key as key 0 at APP level, with the same handshake,
        // recording and failure behaviour as the PICC master key variant.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (app master key authentication performed on non APP level)");
                throw new PcscException("app master key authentication performed on non APP level");
            }

            session.resetAuthentication();

            MifareDesfireEv1Key sessionKey = authenticate(0, appMasterKey);
            if (sessionKey != null) {
                session.setAuthentication(appMasterKey, 0, sessionKey);
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppMasterKeyAuthenticationFailed", ex);
        }
    }

    private void authenticateAppKey() throws PcscException {
        // Authenticates appKey at appKeyNumber at APP level; readData, writeData and
        // getKeyDataFromMemory rely on this authentication for the protected file operations.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (app key authentication performed on non APP level)");
                throw new PcscException("app key authentication performed on non APP level");
            }

            session.resetAuthentication();

            MifareDesfireEv1Key sessionKey = authenticate(appKeyNumber, appKey);
            if (sessionKey != null) {
                session.setAuthentication(appKey, appKeyNumber, sessionKey);
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed", ex);
        }
    }

    private void authenticateAppDefaultKey() throws PcscException {
        // Authenticates at appKeyNumber with the default key of the PICC master key's type. All
        // configured keys share that type, so the default key has the type the application key
        // would have.
        Tracer.trace("called");
        try {
            if (!Arrays.equals(aid, session.getAid())) {
                Tracer.trace("going to throw exception due to unreachable state (default app key authentication performed on non APP level)");
                throw new PcscException("default app key authentication performed on non APP level");
            }

            session.resetAuthentication();

            /* here we suppose that APP_KEY should be the same type as PICC_MASTER_KEY */
            MifareDesfireEv1Key defaultKey = getAppDefaultKey(piccMasterKey.getKeyType());
            MifareDesfireEv1Key sessionKey = authenticate(appKeyNumber, defaultKey);
            if (sessionKey != null) {
                session.setAuthentication(defaultKey, appKeyNumber, sessionKey);
            }
        } catch (PcscException ex) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppDefaultKeyAuthenticationFailed", ex);
        }
    }

    private MifareDesfireEv1Key authenticate(int keyNumber, MifareDesfireEv1Key key) throws PcscException {
        // Runs the challenge handshake and returns the session key. Returns null only when the
        // card answers the second step with 0xAE; other statuses, a wrong enc(RndB) length or a
        // RndA mismatch throw. AES keys use AuthenticateAES (0xAA) with 16-byte randoms; DES keys
        // use AuthenticateISO (0x1A) with 8 bytes for a 16-byte key and 16 for a 24-byte key.
        Tracer.trace("called. keyNumber=" + keyNumber + ". key=[" + key.toString() + "]");

        int transmissionDataSize;
        CommandAPDU authenticationCommand;
        
        /* obtain authentication command depending on key type */
        final MifareDesfireEv1KeyType keyType = key.getKeyType();
        if (keyType == MifareDesfireEv1KeyType.AES) {
            transmissionDataSize = AES_TRANSMISSION_DATA_SIZE;
            Tracer.trace("going to create AuthenticateAES APDU due to key type = [" + keyType.name() + "]");
            authenticationCommand = createAuthenticateAESApdu(keyNumber);
        } else if (keyType == MifareDesfireEv1KeyType.DES) {
            if (key.getKeyBytes().length == 24) {
                transmissionDataSize = DES_24_TRANSMISSION_DATA_SIZE;
            } else if (key.getKeyBytes().length == 16) {
                transmissionDataSize = DES_16_TRANSMISSION_DATA_SIZE;
            } else {
                Tracer.trace("going to throw exception due to unreachable state (invalid DES key length)");
                throw new PcscException("invalid DES key length");
            }
            Tracer.trace("going to create AuthenticateISO APDU due to key type = [" + keyType.name() + "]");
            authenticationCommand = createAuthenticateISOApdu(keyNumber);
        } else {
            Tracer.trace("going to throw exception due to unreachable state (unknown key type)");
            throw new PcscException("unknown key type");
        }

        /* send authentication request */
        Tracer.trace("going to send Authenticate APDU. keyNumber=" + keyNumber);
        ResponseAPDU response = request(authenticationCommand);
        int responseCode = response.getSW2();
        // In the first step the card must answer 0xAF, announcing more frames; here 0xAE throws
        // RequestedAuthenticationMethodDenied instead of returning null.
        if (responseCode == 0xAE) {
            Tracer.trace("going to throw exception due to requested authentication method denied");
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.RequestedAuthenticationMethodDenied");
        } else if (responseCode != 0xAF) {
            Tracer.trace("going to throw exception due to authentication command failed with code=" + byteToHexString(responseCode));
            throw new DescribedPcscException(responseCodeToPcscErrorIdentifier(responseCode));
        }

        /* obtain enc(RndB) */
        byte[] encRndB = response.getData();
        Tracer.trace("enc(RndB)=[" + Tools.bytesToHexString(encRndB) + "]");
        if (encRndB.length != transmissionDataSize) {
            Tracer.trace("going to throw exception due to incorrect length of response data");
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.IncorrectResponseDataLength");
        }

        // This crypto is built from the long-term key and serves only the three handshake
        // operations; the session crypto later comes from the generated session key.
        MifareDesfireEv1CbcCrypto crypto = MifareDesfireEv1CbcCrypto.create(key);

        /* decrypt RndB */
        byte[] rndB =  crypto.decrypt(encRndB);
        Tracer.trace("RndB decrypted");

        /* RndB' is RndB rotated left by one byte */
        byte[] rndB1 = new byte[transmissionDataSize];
        System.arraycopy(rndB, 1, rndB1, 0, transmissionDataSize - 1);
        rndB1[transmissionDataSize - 1] = rndB[0];
        Tracer.trace("RndB' prepared");

        /* generate random RndA */
        byte[] rndA = new byte[transmissionDataSize];
        // A new SecureRandom per attempt supplies RndA, so no challenge is reused between
        // handshakes.
        new SecureRandom().nextBytes(rndA);
        Tracer.trace("RndA generated");

        /* now we have RndA+RndB' */
        byte[] rndARndB1 = new byte[2 * transmissionDataSize];
        System.arraycopy(rndA, 0, rndARndB1, 0, transmissionDataSize);
        System.arraycopy(rndB1, 0, rndARndB1, transmissionDataSize, transmissionDataSize);
        Tracer.trace("RndA+RndB' prepared");

        /* encrypt RndA+RndB' */
        byte[] encRndARndB1 = crypto.encrypt(rndARndB1);
        Tracer.trace("enc(RndA+RndB')=[" + Tools.bytesToHexString(encRndARndB1) + "]");

        Tracer.trace("going to send AdditionalFrame APDU. data=[" + Tools.bytesToHexString(encRndARndB1) + "]");
        response = request(
            createAdditionalFrameApdu(encRndARndB1));
        responseCode = response.getSW2();
        // 0xAE at this step means the card did not accept the key; returning null lets callers try
        // another key or report the failure.
        if (responseCode == 0xAE) {
            /* invalid authentication key */
            Tracer.trace("going to return NULL due to authentication error");
            return null;
        } else if (responseCode != 0x00) {
            Tracer.trace("going to throw exception due to AdditionalFrame command failed with code=" + byteToHexString(responseCode));
            throw new DescribedPcscException(responseCodeToPcscErrorIdentifier(responseCode));
        }

        /* obtain enc(RndA') */
        byte[] encRndA1 = response.getData();
        Tracer.trace("enc(RndA')=[" + Tools.bytesToHexString(encRndA1) + "]");

        /* decrypt RndA' */
        byte[] rndA1 = crypto.decrypt(encRndA1);
        Tracer.trace("RndA' decrypted");

        /* check RndA received from PICC with our originated one */
        if (!Arrays.equals(Arrays.copyOfRange(rndA, 1, transmissionDataSize), Arrays.copyOfRange(rndA1, 0, transmissionDataSize - 1))
                || (rndA[0] != rndA1[transmissionDataSize - 1])) {
            Tracer.trace("going to throw exception due to our RndA differs from PICC's one");
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.DifferentRndA");
        }

        /* generate session key */
        MifareDesfireEv1Key sessionKey = key.generateSessionKey(rndA, rndB);
        Tracer.trace("session key generated");
        return sessionKey;
    }

    /**
     * Sends one management command and retries at most once after authenticating with the master
     * key of its level: the PICC master key at PICC level, the application master key at APP
     * level. The command object and level are fixed at construction.
     */
    private class ControlCommandExecutor {
        
        private final CommandAPDU command;
        private final ControlCommandLevel level;

        ControlCommandExecutor(CommandAPDU command, ControlCommandLevel level) {
            this.command = command;
            this.level = level;
        }

        byte[] execute() throws PcscException {
            Tracer.trace("called. level=[" + level.name() + "]");

            Tracer.trace("going to perform first try");
            byte[] data;
            // A null from executeTry means the card demanded authentication; any other failure has
            // already thrown.
            if((data = executeTry()) != null) {
                Tracer.trace("going to return due to first try succeeded");
                return data;
            }

            if (level == ControlCommandLevel.PICC) {
                Tracer.trace("first try failed due to picc master key authentication required");
                // If the session already holds this level's master key as key 0, a new
                // authentication would not change the outcome, so access is denied at once.
                if (!session.authenticationSet() || !piccMasterKey.equals(session.getKey())
                        || 0 != session.getKeyNumber()) {
                    Tracer.trace("going to perform picc master key authentication");
                    authenticatePiccMasterKey();
                    
                    if (!session.authenticationSet() || !session.authenticationValid()) {
                        Tracer.trace("going to throw exception due to picc master key authentication failed");
                        throw new DescribedPcscException("Mifare.DesfireEv1.Error.PiccMasterKeyAuthenticationFailed");
                    }
                } else {
                    Tracer.trace("going to throw exception due to picc master key authentication has been performed");
                    throw new PcscException("Mifare.DesfireEv1.Error.AccessDenied");
                }
            } else if (level == ControlCommandLevel.APP) {
                Tracer.trace("first try failed due to app master key authentication required");
                // The same rule at APP level, with the application master key at key 0.
                if (!session.authenticationSet() || !appMasterKey.equals(session.getKey())
                        || 0 != session.getKeyNumber()) {
                    Tracer.trace("going to perform app master key authentication");
                    authenticateAppMasterKey();
                    
                    if (!session.authenticationSet() || !session.authenticationValid()) {
                        Tracer.trace("going to throw exception due to app master key authentication failed");
                        throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppMasterKeyAuthenticationFailed");
                    }
                } else {
                    Tracer.trace("going to throw exception due to app master key authentication has been performed");
                    throw new PcscException("Mifare.DesfireEv1.Error.AccessDenied");
                }
            } else {
                throw new PcscException("unknown control command level");
            }

            // On the second try a null again means the card still demands authentication, and the
            // call ends with AccessDenied.
            Tracer.trace("going to perform second try");
            
            /* now let's try again */
            if((data = executeTry()) != null)
            {
                return data;
            }
            
            Tracer.trace("going to throw exception due to second try failed");
            throw new PcscException("Mifare.DesfireEv1.Error.AccessDenied");
        }

        private byte[] executeTry() throws PcscException {
            // Sends the command once. Null signals that authentication is needed (status 0xAE or
            // 0x9D); any other non-zero status invalidates the authentication and throws. With a
            // valid authentication the command is CMACed first, and the last 8 answer bytes are
            // verified as a CMAC over data plus status. Without one the data is returned
            // unchanged. Example: an authenticated GetKeySettings answer of 10 bytes returns 2.
            Tracer.trace("called");
            
            /* command send */
            if (session.authenticationValid()) {
                /* perform CMAC on command */
                Tracer.trace("going to perform CMAC on command due to authentication done");
                session.cmacOnCommand(command);
            }

            ResponseAPDU response = request(command);

            /* SW2 holds the status code */
            int responseCode = response.getSW2();
            // Either status invalidates the current authentication before the caller decides
            // whether to authenticate and retry.
            if (responseCode == 0xAE || responseCode == 0x9D) {
                /* both 0xAE and 0x9D are treated as authentication loss */
                session.invalidateAuthentication();

                /* signal about authentication loss */
                Tracer.trace("going to return NULL due to authentication required");
                return null;
            } else if (responseCode != 0x00) {
                session.invalidateAuthentication();

                Tracer.trace("going to throw exception due to command failed with code=" + byteToHexString(responseCode));
                throw new DescribedPcscException(responseCodeToPcscErrorIdentifier(responseCode));
            }

            /* in the case of we have correct response from PICC we expect CMAC */
            /* at the end of response */
            byte[] data;
            byte[] dataFromResponse = response.getData();
            Tracer.trace("data from response = [" + Tools.bytesToHexString(dataFromResponse) + "]");
            if (!session.authenticationValid()) {
                /* no authentication case */
                Tracer.trace("going to treat data from response as plain data due to authentication not performed");
                data = dataFromResponse;
                Tracer.trace("data=[" + Tools.bytesToHexString(data) + "]");
            } else {
                /* check CMAC */
                Tracer.trace("going to extract plain data from response and perform CMAC check due to authentication performed");
                // Fewer than 8 bytes cannot contain the CMAC, so the answer is rejected before
                // slicing.
                if (dataFromResponse.length < 8) {
                    Tracer.trace("going to throw exception due to incorrect length of response data");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.IncorrectResponseDataLength");
                }
                data = Arrays.copyOfRange(dataFromResponse, 0, dataFromResponse.length - 8);
                byte[] cmacFromResponse = Arrays.copyOfRange(dataFromResponse,
                    dataFromResponse.length - 8, dataFromResponse.length);
                Tracer.trace("CMAC from response = [" + Tools.bytesToHexString(cmacFromResponse) + "]");

                /* check CMAC */
                byte[] dataForCmac = new byte[data.length + 1];
                System.arraycopy(data, 0, dataForCmac, 0, data.length);
                dataForCmac[data.length] = (byte)responseCode;
                byte[] cmac = session.getCrypto().cmac(dataForCmac);
                Tracer.trace("our CMAC = [" + Tools.bytesToHexString(cmac) + "]");
                
                if (!Arrays.equals(cmac, cmacFromResponse)) {
                    Tracer.trace("going to throw exception due to our CMAC differs from PICC's one");
                    throw new DescribedPcscException("Mifare.DesfireEv1.Error.DifferentCMAC");
                }
            }

            return data;
        }
    }

    /**
     * Maps a key type to its static default key; only AES and DES are handled and any other type
     * throws.
     */
    private MifareDesfireEv1Key getAppDefaultKey(MifareDesfireEv1KeyType keyType) throws PcscException {
        if (keyType.equals(MifareDesfireEv1KeyType.AES)) {
            return APP_DEFAULT_KEY_AES;
        } else if (keyType.equals(MifareDesfireEv1KeyType.DES)) {
            return APP_DEFAULT_KEY_DES;
        } else {
            Tracer.trace("going to throw exception due to unreachable state (unknown key type)");
            throw new PcscException("unknown key type");
        }
    }

    /**
     * Chooses which master key ControlCommandExecutor authenticates with after a first try the
     * card refuses.
     */
    private enum ControlCommandLevel {
        PICC,
        APP,
    }

    
    /* ---------------------------------------------------- */
    /* --------------- UTILITY ROUTINES ------------------- */

    private CommandAPDU createApdu(byte code, byte[] parameters) {
        // Wraps a native command as an ISO 7816-4 APDU: class 0x90, INS = code, P1 and P2 zero,
        // then Lc with the parameters, then Le 0x00. Without parameters it is 5 bytes: 90 code 00
        // 00 00. Example for SelectApplication: 90 5A 00 00 03 a0 a1 a2 00. Lc is one byte, so
        // parameters must stay at most 255 bytes.
        if(parameters == null)
        {
            return new CommandAPDU(new byte[]{(byte)0x90, code, 0x00, 0x00, 0x00});
        }
        
        ByteBuffer buffer = ByteBuffer.allocate(6 + parameters.length);
        buffer
            .put((byte)0x90)
            .put(code)
            .put((byte)0x00)
            .put((byte)0x00)
            .put((byte)parameters.length)
            .put(parameters)
            .put((byte)0x00);
        // Resets the position to 0 so CommandAPDU(ByteBuffer), which reads the remaining bytes,
        // sees the whole command rather than an empty buffer.
        buffer.rewind();
        return new CommandAPDU(buffer);
    }

    private CommandAPDU createSelectApplicationApdu(byte[] aid) {
        // The three AID bytes are the only parameters.
        return createApdu((byte)0x5A, aid);
    }

    private CommandAPDU createCreateApplicationApdu(byte[] aid, byte keySettings1, byte keySettings2) {
        byte[] parameters = new byte[5];
        parameters[0] = aid[0];
        parameters[1] = aid[1];
        parameters[2] = aid[2];
        parameters[3] = keySettings1;
        parameters[4] = keySettings2;
        // Example: AID a0 a1 a2 with settings E7 8E gives the five parameters a0 a1 a2 E7 8E.
        return createApdu((byte)0xCA, parameters);
    }

    private CommandAPDU createGetKeySettingsApdu() {
        // GetKeySettings and the next command take no parameters, so they use the five-byte form.
        return createApdu((byte)0x45, null);
    }

    private CommandAPDU createGetFileIDsApdu() {
        return createApdu((byte)0x6F, null);
    }

    private CommandAPDU createGetFileSettingsApdu(int fileID) {
        // The file number is the only parameter; fileIDs up to 31 fit one byte.
        return createApdu((byte)0xF5, new byte[] {(byte)fileID});
    }

    private CommandAPDU createCreateFileApdu(int fileID, byte communicationSettings, byte[] accessRights, int fileSize) {
        byte[] parameters = new byte[7];
        byte[] fileSizeBytes = Tools.hexStringToBytes(String.format("%06X", fileSize));
        parameters[0] = (byte)fileID;
        parameters[1] = communicationSettings;
        // accessRights[1] is sent first and accessRights[0] second; createFile fills both with the
        // same value.
        parameters[2] = accessRights[1];
        parameters[3] = accessRights[0];
        // The file size is sent least significant byte first. Example: size 20 gives 14 00 00.
        parameters[4] = fileSizeBytes[2];
        parameters[5] = fileSizeBytes[1];
        parameters[6] = fileSizeBytes[0];
        return createApdu((byte)0xCD, parameters);
    }

    private CommandAPDU createReadDataApdu(int fileID, int offset, int length) {
        byte[] parameters = new byte[7];
        byte[] offsetBytes = Tools.hexStringToBytes(String.format("%06X", offset));
        byte[] lengthBytes = Tools.hexStringToBytes(String.format("%06X", length));
        parameters[0] = (byte)fileID;
        parameters[1] = offsetBytes[2];
        parameters[2] = offsetBytes[1];
        parameters[3] = offsetBytes[0];
        parameters[4] = lengthBytes[2];
        parameters[5] = lengthBytes[1];
        parameters[6] = lengthBytes[0];
        // Example: file 1, offset 0, length 4 gives the parameters 01 00 00 00 04 00 00.
        return createApdu((byte)0xBD, parameters);
    }

    private CommandAPDU createAuthenticateAESApdu(int keyNumber) {
        byte[] parameters = new byte[1];
        parameters[0] = (byte)keyNumber;
        // The key number is the single parameter of both authentication commands.
        return createApdu((byte)0xAA, parameters);
    }

    private CommandAPDU createAuthenticateISOApdu(int keyNumber) {
        byte[] parameters = new byte[1];
        parameters[0] = (byte)keyNumber;
        return createApdu((byte)0x1A, parameters);
    }

    private CommandAPDU createAdditionalFrameApdu(byte[] data) {
        // Carries the second handshake frame, enc(RndA + RndB'), as parameters.
        return createApdu((byte)0xAF, data);
    }

    private CommandAPDU createDeleteApplicationApdu(byte[] aid) {
        // DeleteApplication takes the three AID bytes as parameters.
        return createApdu((byte)0xDA, aid);
    }

    private void getAndCheckParameters() throws PcscException {
        // Reads every parameter into locals and checks it, then assigns the fields only at the
        // end, so a failed check leaves the fields unchanged. WIEGAND/MODE comes from its own
        // qualifier and everything else from DF. The Wiegand mode is checked first because the
        // offset bound needs its byte count.
        final String qualifier = "DF";
        
        WiegandMode wiegandMode = WiegandMode.fromName(
            readerParams.getString("WIEGAND", "MODE"));
        if (wiegandMode == null) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.WiegandModeNotSpecified");
        }

        MifareIdGenMode idGenMode = MifareIdGenMode.fromName(
            readerParams.getString(qualifier, "ID_GEN_MODE"));
        if (idGenMode == null) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.IdGenModeNotSpecified");
        }
        
        String piccMasterKey = readerParams.getString(qualifier, "PICC_MASTER_KEY");
        MifareDesfireEv1KeyType keyType = MifareDesfireEv1KeyType.fromName(
            readerParams.getString(qualifier, "PICC_MASTER_KEY_TYPE"));
        if (keyType == null) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.PiccMasterKeyTypeNotSpecified");
        }
        if (!keyType.validateKeyHexString(piccMasterKey)) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidPiccMasterKey");
        }

        String aid = readerParams.getString(qualifier, "AID");
        // The AID must be exactly six hex digits and not "000000". Example: "F48A21" passes and
        // becomes three bytes; "F48A2" or "00000G" fail.
        if (aid.length() != 6 || !aid.matches("[0-9A-Fa-f]+") || aid.equals("000000")) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidAid");
        }

        String appMasterKey = readerParams.getString(qualifier, "APP_MASTER_KEY");
        if (!keyType.validateKeyHexString(appMasterKey)) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidAppMasterKey");
        }

        int fid = readerParams.getInt(qualifier, "FID");
        // File numbers 0 to 31 are accepted.
        if (fid < 0 || fid > 31) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidFid");
        }

        int offset = readerParams.getInt(qualifier, "OFFSET");
        // Example: a 4-byte Wiegand mode allows offsets up to 0xFFFFFB, so offset plus length
        // still fits the three-byte offset and size fields.
        if (offset < 0 || offset > 0xFFFFFF - wiegandMode.getByteCount()) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidOffset");
        }

        int appKeyNumber = readerParams.getInt(qualifier, "APP_KEY_NUMBER");
        // Key numbers 0 to 13 are accepted.
        if (appKeyNumber < 0 || appKeyNumber > 0x0D) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidAppKeyNumber");
        }
        String appKey = readerParams.getString(qualifier, "APP_KEY");
        if (!keyType.validateKeyHexString(appKey)) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.InvalidAppKey");
        }
        // The comparison is an exact string match, so keys that differ only in hex letter case
        // count as different.
        if (appKeyNumber == 0 && !appKey.equals(appMasterKey)) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.AppKeyAndAppMasterKeyMustBeTheSame");
        }
        // The configured application key may not equal the default key's hex string for the chosen
        // type.
        if (getAppDefaultKey(keyType).getKeyHexString().equals(appKey)) {
            throw new DescribedPcscException("Mifare.DesfireEv1.Error.DefaultAppKey");
        }

        // byteToHexString prints only the low byte of each int, so an offset of 0x1234 is traced
        // as 34.
        Tracer.trace("keyType=[" + keyType.name() + "]. aid=[" + aid
            + "]. fid=" + byteToHexString(fid) + ". offset="
            + byteToHexString(offset) + ". appKeyNumber=" + byteToHexString(appKeyNumber)
            + ". wiegandMode=[" + wiegandMode.name() + "]. idGenMode=[" + idGenMode.name() + "]");

        // All three keys are built with the one validated keyType from their hex strings.
        this.piccMasterKey = MifareDesfireEv1Key.create(
            keyType, Tools.hexStringToBytes(piccMasterKey));
        this.aid = Tools.hexStringToBytes(aid);
        this.appMasterKey = MifareDesfireEv1Key.create(
            keyType, Tools.hexStringToBytes(appMasterKey));
        this.fid = fid;
        this.offset = offset;
        this.appKeyNumber = appKeyNumber;
        this.appKey = MifareDesfireEv1Key.create(
            keyType, Tools.hexStringToBytes(appKey));
        this.wiegandMode = wiegandMode;
        this.idGenMode = idGenMode;
    }

    private String byteToHexString(byte b) {
        return String.format("%02X", b);
    }

    private String byteToHexString(int i) {
        // Only the low byte is kept. Example: 0x1AE prints as AE.
        return byteToHexString((byte)i);
    }

    private String responseCodeToPcscErrorIdentifier(int responseCode) {
        // Example: status 0x9E gives the identifier Mifare.DesfireEv1.Error.9E.
        return "Mifare.DesfireEv1.Error." + byteToHexString(responseCode);
    }
}
