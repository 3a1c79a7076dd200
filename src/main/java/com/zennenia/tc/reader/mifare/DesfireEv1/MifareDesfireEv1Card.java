/*
 * Reads the card's key data from one file inside one application on a DESFire EV1 card. When the
 * reader is in emission mode, it first sets the card up: it creates the application, replaces the
 * default application key, creates the file and writes generated or UID-derived data.
 * getKeyDataFromMemory is the entry point. It loads and validates the database parameters, opens a
 * PICC-level session, selects the application, authenticates with the application key and reads,
 * and each failure that emission mode can repair is handed to getKeyDataFromMemoryInEmissionMode
 * with the stage to start from. All card commands share the session field, which records the
 * selected level (PICC or application AID), the key last used to authenticate and the crypto used
 * for CMAC, encryption and decryption. Management commands go through ControlCommandExecutor,
 * which retries once after authenticating with the PICC or application master key when the card
 * asks for authentication, and clean deletes the application again.
 */
package com.zennenia.tc.reader.mifare.DesfireEv1;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.MifareCard;
import com.zennenia.tc.reader.mifare.MifareDataMode;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.MifareException;
import com.zennenia.tc.reader.mifare.MifareIdGenMode;
import com.zennenia.tc.reader.mifare.MifareWiegandMode;
import com.zennenia.tc.reader.mifare.Tools;
import com.zennenia.tc.tools.DebugTrace;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Per-call state lives in fields that getAndCheckParameters fills, so each entry point must call
 * it before any card command that uses aid, the keys, fid, offset or the modes.
 */
public class MifareDesfireEv1Card extends MifareCard {

	/**
	 * Three zero bytes naming the card (PICC) level. Sessions created with it are PICC-level, and
	 * every level check compares session.getAid() against this or against aid, which is why
	 * getAndCheckParameters refuses an AID of 000000.
	 */
	private static final byte[] PICC_AID = new byte[] { 0x00, 0x00, 0x00 };
	/**
	 * Length in bytes of the random challenge exchanged in authenticate for AES keys; it also
	 * fixes the expected size of enc(RndB) and of RndA.
	 */
	private static final int AES_TRANSMISSION_DATA_SIZE = 16;
	/**
	 * Challenge length used for DES keys of 16 bytes.
	 */
	private static final int DES_16_TRANSMISSION_DATA_SIZE = 8;
	/**
	 * Challenge length used for DES keys of 24 bytes; it equals the AES size, not the 16-byte DES
	 * one.
	 */
	private static final int DES_24_TRANSMISSION_DATA_SIZE = 16;
	/**
	 * Default AES key, used both to detect an application whose key has not been replaced and as
	 * the current key when changeAppDefaultKey installs appKey. getAndCheckParameters refuses an
	 * appKey equal to it, so the configured key always differs from the one emission mode
	 * replaces.
	 */
	private static MifareDesfireEv1Key APP_DEFAULT_KEY = MifareDesfireEv1Key
			.createDefault(MifareDesfireEv1KeyType.AES);

	/**
	 * Stages of emission mode in the order getKeyDataFromMemoryInEmissionMode tests them. A CHECK_
	 * stage only validates the card and then moves on to its action stage, and each action stage
	 * hands over to the next, so starting at a stage runs every action stage after it down to
	 * WRITE_DATA.
	 */
	private static enum EmissionTask {
		CREATE_APP, 
		CHECK_CAN_CHANGE_DEFAULT_KEY,
		CHANGE_DEFAULT_KEY, 
		CHECK_CAN_CREATE_FILE, 
		CREATE_FILE, 
		CHECK_CAN_WRITE_DATA, 
		WRITE_DATA
	}

	/**
	 * Key for slot 0 at PICC level, of the configured type. It is used by
	 * authenticatePiccMasterKey, by createApp's session check and by the PICC-level retry in
	 * ControlCommandExecutor.
	 */
	private MifareDesfireEv1Key piccMasterKey;
	private byte[] aid;
	/**
	 * Created as AES, key slot 0 of the application; the APP-level retry in ControlCommandExecutor
	 * authenticates with it.
	 */
	private MifareDesfireEv1Key appMasterKey;
	/**
	 * File number inside the application, 0 to 31, used to create, inspect, read and write the
	 * file.
	 */
	private int fid;
	/**
	 * Byte position in the file where the key data starts; createFile sizes the file as offset
	 * plus the Wiegand byte count.
	 */
	private int offset;
	/**
	 * Application key slot, 0 to 13, that holds appKey; createFile also writes it into every
	 * access-right nibble of the file.
	 */
	private int appKeyNumber;
	/**
	 * AES key authenticated before reading and writing the file, and installed into slot
	 * appKeyNumber in place of APP_DEFAULT_KEY.
	 */
	private MifareDesfireEv1Key appKey;
	/**
	 * Decides how many bytes readData requests and which slice of a generated code writeData
	 * stores.
	 */
	private MifareWiegandMode wiegandMode;
	private MifareIdGenMode idGenMode;
	/**
	 * Current card session. Each entry point replaces it with a PICC-level one, and a successful
	 * selectApp replaces it with an application-level one. Methods check its AID before sending
	 * commands and update its authentication state after each handshake or failed command.
	 */
	private MifareDesfireEv1Session session;

	public MifareDesfireEv1Card(SpnxCardTerminal terminal, SpnxCard card) {
		super(terminal, card);
		DebugTrace.trace("mifare desfire ev1 card created");
	}

	@Override
	protected MifareDataMode getDataMode() {
		// The data mode is looked up by name under the DF qualifier of the Mifare database
		// parameters.
		return MifareDataMode.fromName(MifareDbParams.getString("DF", "DATA_MODE"));
	}

	@Override
	protected byte[] getKeyDataFromMemory() throws MifareException {
		DebugTrace.trace("called");
		try {

			DebugTrace.trace("going to get and check parameters");
			// Must come first: every later step reads the fields it sets, and a configuration
			// error stops here before the card is touched.
			getAndCheckParameters();

			DebugTrace.trace("going to create session on PICC level");
			// A fresh PICC-level session is needed because selectApp refuses to run on any other
			// level, and the session left from an earlier call may still be at application level.
			session = new MifareDesfireEv1Session(PICC_AID);

			DebugTrace.trace("going to select app");
			// selectApp returns false only when the card says the application does not exist;
			// other card errors throw from inside it.
			if (!selectApp()) {

				DebugTrace.trace("going to check reader emission mode due to app not found");
				if (DesktopReadersManager.get().getMifareCardReader().getEmissionMode()) {

					DebugTrace.trace("going to get key data in emission mode due to reader is in emission mode. task=["
							+ EmissionTask.CREATE_APP.name() + "]");
					return getKeyDataFromMemoryInEmissionMode(EmissionTask.CREATE_APP);

				} else {
					DebugTrace.trace("going to throw exception due to reader is not in emission mode");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.AppNotFound"));
				}

			}

			DebugTrace.trace("going to perform app key authentication");
			// authenticateAppKey resets the session and records authentication only when the
			// handshake yields a session key, so a rejected key shows up in the checks below
			// instead of as an exception; other card errors still throw.
			authenticateAppKey();
			if (!session.authenticationSet() || !session.authenticationValid()) {

				DebugTrace.trace("going to check reader emission mode due to app key authentication failed");
				if (DesktopReadersManager.get().getMifareCardReader().getEmissionMode()) {

					DebugTrace.trace("going to perform app default key authentication due to reader is in emission mode");
					// Success with the default key in slot appKeyNumber means the application
					// exists but its key was never replaced; the session stays authenticated with
					// that key for the emission steps.
					authenticateAppDefaultKey();
					if (session.authenticationSet() && session.authenticationValid()) {

						DebugTrace.trace("going to get key data in emission mode due to reader is in emission mode. task=["
								+ EmissionTask.CHECK_CAN_CHANGE_DEFAULT_KEY.name() + "]");
						return getKeyDataFromMemoryInEmissionMode(EmissionTask.CHECK_CAN_CHANGE_DEFAULT_KEY);

					} else {
						DebugTrace.trace("going to throw exception due to app default key authentication failed");
						throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed"),
								Common.getStr("Mifare.DesfireEv1.Error.AppDefaultKeyAuthenticationFailed"));
					}

				} else {
					DebugTrace.trace("going to throw exception due to reader is not in emission mode");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed"));
				}

			}

			// The session already holds appKey here, so readData sends the read without a new
			// handshake; it returns null when the card reports the file missing.
			byte[] data = readData();
			if (data == null) {

				DebugTrace.trace("going to check reader emission mode due to file not found");
				if (DesktopReadersManager.get().getMifareCardReader().getEmissionMode()) {

					DebugTrace.trace("going to get key data in emission mode due to reader is in emission mode. task=["
							+ EmissionTask.CHECK_CAN_CREATE_FILE.name() + "]");
					return getKeyDataFromMemoryInEmissionMode(EmissionTask.CHECK_CAN_CREATE_FILE);

				} else {
					DebugTrace.trace("going to throw exception due to reader is not in emission mode");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.FileNotFound"));
				}

			}

			// Content other than all zero bytes is taken as written key data and returned as is; a
			// file holding only zero bytes is treated as not yet written.
			if (!Arrays.equals(data, new byte[data.length])) {
				return data;
			}

			DebugTrace.trace("going to check reader emission mode due to zero data");
			if (DesktopReadersManager.get().getMifareCardReader().getEmissionMode()) {

				DebugTrace.trace("going to get key data in emission mode due to reader is in emission mode. task=["
						+ EmissionTask.CHECK_CAN_WRITE_DATA.name() + "]");
				return getKeyDataFromMemoryInEmissionMode(EmissionTask.CHECK_CAN_WRITE_DATA);

			}

			// Outside emission mode the zero bytes go back to the caller unchanged.
			return data;

		} catch (MifareException ex) {
			// Rethrows with a message for this operation, passing the original exception along.
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.GetKeyDataFromMemotyFailed"));
		}
	}

	/**
	 * Deletes the configured application from the card after authenticating with the PICC master
	 * key. Parameters are reloaded first because aid and piccMasterKey come from them, and the
	 * card must answer with no data or the call fails.
	 */
	void clean() throws MifareException {
		DebugTrace.trace("called");
		try {

			DebugTrace.trace("going to get and check parameters");
			getAndCheckParameters();

			DebugTrace.trace("going to create session on PICC level");
			session = new MifareDesfireEv1Session(PICC_AID);

			// Authenticating up front means the executor's first try already carries a CMAC. If
			// this handshake returns no session key, the card still asks for authentication and
			// the executor retries once with the same key.
			authenticatePiccMasterKey();

			CommandAPDU command = createDeleteApplicationApdu(aid);
			DebugTrace.trace("going to execute DeleteApplication command. AID=[" + Tools.bytesToHexString(aid) + "]");
			ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.PICC);
			if (executor.execute().length != 0) {
				DebugTrace.trace("going to throw exception due to incorrect length of response data");
				throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.IncorrectResponseDataLength"));
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.CleanupFailed"));
		}
	}

	private byte[] getKeyDataFromMemoryInEmissionMode(EmissionTask task) throws MifareException {
		// Prepares the card from the given stage and then returns what readData reads back. The if
		// blocks are ordered and each reassigns task to the next stage, so one call falls through
		// every remaining stage; reordering the blocks would skip steps. CHECK_ stages throw when
		// the card's settings, files or key usage do not fit the action that follows, and action
		// stages throw on any card error.
		DebugTrace.trace("called. task=[" + task.name() + "]");
		try {

			if (task == EmissionTask.CREATE_APP) {

				DebugTrace.trace("going to create app");
				// createApp runs at PICC level; if the card demands the PICC master key, the
				// executor supplies it.
				createApp();

				DebugTrace.trace("going to select app");
				// Moves the session to the new application. The result is not checked here; card
				// errors throw inside selectApp.
				selectApp();

				DebugTrace.trace("going to change task to " + EmissionTask.CHANGE_DEFAULT_KEY.name());
				task = EmissionTask.CHANGE_DEFAULT_KEY;
			}

			if (task == EmissionTask.CHECK_CAN_CHANGE_DEFAULT_KEY) {

				DebugTrace.trace("going to get app master key settings");
				// Two bytes: as the checks below read them, the first is key settings 1, and the
				// second carries the key type in its top bits and the key count in its low nibble.
				byte[] appMasterKeySettings = getAppMasterKeySettings();

				final byte keySettings1 = appMasterKeySettings[0];
				final byte keySettings2 = appMasterKeySettings[1];

				// The top five bits must equal 28. createApp's 0xE7 is 1110 0111, whose top five
				// bits 11100 are 28, so applications this class creates pass.
				if (Tools.getMSBits(keySettings1, 5) != 28) {
					DebugTrace.trace("going to throw exception due to keySettings1 reports low security strength");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.KeySettings1LowSecurity"));
				}

				// The top two bits must be 2; for createApp's 0x8E (1000 1110) they are 10, which
				// is 2.
				if (Tools.getMSBits(keySettings2, 2) != 2) {
					DebugTrace.trace("going to throw exception due to keySettings2 reports application keys are not AES");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.KeySettings2NotAES"));
				}

				// Slot appKeyNumber exists only if the key count is at least appKeyNumber + 1.
				// With 0x8E the low nibble is 14, so slots 0 to 13 pass, the same range
				// getAndCheckParameters allows.
				if (Tools.getLSBits(keySettings2, 4) < appKeyNumber + 1) {
					DebugTrace.trace("going to throw exception due to keySettings2 reports no such key number");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.KeySettings2NoSuchKeyNumber"));
				}

				DebugTrace.trace("going to get file IDs");
				// A file with fid already present stops the setup, since this path goes on to
				// create that very file.
				List<Integer> fileIDs = getFileIDs();
				if (fileIDs.contains(fid)) {
					DebugTrace.trace("going to throw exception due to our file already exists");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.FileExists"));
				}

				DebugTrace.trace("going to analyze whether app is empty due to our file does not exist");
				// In a non-empty application the key may change only if no existing file refers to
				// it; an empty application has its key changed at once.
				if (!fileIDs.isEmpty()) {

					DebugTrace.trace("going to analyze app key number due to app is not emty");
					// Slot 0 is the slot authenticated with appMasterKey, and with other files
					// present it is never replaced here.
					if (appKeyNumber == 0) {
						DebugTrace.trace("going to throw exception due to app key number = 0x00");
						throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.ChangeDefaultAppKey.MasterKey"));
					}

					DebugTrace.trace("going to get file settings for each file due to app key number != 0x00");
					for (Integer fileID : fileIDs) {

						// Bytes 2 and 3 of the settings hold four access nibbles: byte 3 gives
						// read and write, byte 2 gives read-write and change.
						byte[] fileSettings = getFileSettings(fileID);
						byte[] fileAccessRights = Arrays.copyOfRange(fileSettings, 2, 4);
						byte readAccess = Tools.getMSBits(fileAccessRights[1], 4);
						byte writeAccess = Tools.getLSBits(fileAccessRights[1], 4);
						byte readWriteAccess = Tools.getMSBits(fileAccessRights[0], 4);
						byte changeAccess = Tools.getLSBits(fileAccessRights[0], 4);

						// Any file granting any right to slot appKeyNumber depends on the key
						// about to be replaced, so the change is refused.
						if (readAccess == appKeyNumber || writeAccess == appKeyNumber || readWriteAccess == appKeyNumber
								|| changeAccess == appKeyNumber) {
							DebugTrace.trace("going to throw exception due to some file use default key");
							throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.ChangeDefaultAppKey.KeyInUse"));
						}
						
					}

				}

				// Continues into the key change below.
				task = EmissionTask.CHANGE_DEFAULT_KEY;
			}

			if (task == EmissionTask.CHANGE_DEFAULT_KEY) {

				DebugTrace.trace("going to change app default key");
				// Authenticates with APP_DEFAULT_KEY in slot appKeyNumber unless the session
				// already holds exactly that, then installs appKey.
				changeAppDefaultKey();
				// The session was authenticated with the key just replaced. Dropping it makes
				// createFile's executor start unauthenticated and makes writeData run a fresh
				// handshake with appKey.
				session.resetAuthentication();

				task = EmissionTask.CREATE_FILE;
			}

			if (task == EmissionTask.CHECK_CAN_CREATE_FILE) {

				DebugTrace.trace("going to get app master key settings");
				// On this path appKey authentication already succeeded, so only the first settings
				// byte is checked.
				byte[] appMasterKeySettings = getAppMasterKeySettings();
				byte keySettings1 = appMasterKeySettings[0];

				if (Tools.getMSBits(keySettings1, 5) != 28) {
					DebugTrace.trace("going to throw exception due to keySettings1 reports low security strength");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.KeySettings1LowSecurity"));
				}

				task = EmissionTask.CREATE_FILE;
			}

			if (task == EmissionTask.CREATE_FILE) {

				// Uses the APP-level executor, so the card may require the application master key
				// before it creates the file.
				createFile();

				task = EmissionTask.WRITE_DATA;
			}

			if (task == EmissionTask.CHECK_CAN_WRITE_DATA) {

				DebugTrace.trace("going to get file settings");
				// Reached when the file exists but holds only zeros; its settings must match what
				// createFile makes before data is written into it.
				byte[] fileSettings = getFileSettings(fid);

				byte fileType = fileSettings[0];
				// The type byte must be 0 and the communication byte must be 3, the fully
				// enciphered value createFile uses.
				if (fileType != 0x00) {
					DebugTrace.trace("going to throw exception due to invalid file type");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidFileType"));
				}

				byte communicationSettings = fileSettings[1];
				if (communicationSettings != 0x03) {
					DebugTrace.trace("going to throw exception due to invalid file communication settings");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidFileCommunicationSettings"));
				}

				byte[] fileAccessRights = Arrays.copyOfRange(fileSettings, 2, 4);
				byte readAccess = Tools.getMSBits(fileAccessRights[1], 4);
				byte writeAccess = Tools.getLSBits(fileAccessRights[1], 4);
				byte readWriteAccess = Tools.getMSBits(fileAccessRights[0], 4);
				byte changeAccess = Tools.getLSBits(fileAccessRights[0], 4);

				// All four nibbles must equal appKeyNumber, the layout createFile writes: for slot
				// 3, 0x33 in both bytes.
				if (readAccess != appKeyNumber || writeAccess != appKeyNumber || readWriteAccess != appKeyNumber
						|| changeAccess != appKeyNumber) {
					DebugTrace.trace("going to throw exception due to invalid file access rights");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidFileAccessRights"));
				}

				task = EmissionTask.WRITE_DATA;
			}

			if (task == EmissionTask.WRITE_DATA) {
				// Writes under appKey, authenticating first when the session does not already hold
				// it.
				writeData();
			}

			// Reads the file back so the returned bytes are the ones the card now stores, checked
			// by CRC or CMAC in readData.
			return readData();

		} catch (MifareException ex) {
			throw new MifareException(ex,
					Common.getStr("Mifare.DesfireEv1.Error.GetKeyDataFromMemoryInEmissionModeFailed"));
		}
	}

	/**
	 * Selects application aid and reports whether it exists. Only SW2 of the answer is examined:
	 * 0x00 is success, 0xA0 means no such application and any other code throws with the message
	 * keyed by that code.
	 */
	private boolean selectApp() throws MifareException {
		DebugTrace.trace("called");
		try {

			// Selection is valid only from the PICC level; after a success the session is at
			// application level, so a second call would fail here.
			if (!Arrays.equals(session.getAid(), PICC_AID)) {
				DebugTrace.trace("going to throw exception due to unreachable state (select app performed on non PICC level)");
				throw new MifareException("select app performed on non PICC level");
			}

			CommandAPDU command = null;
			ResponseAPDU response = null;

			DebugTrace.trace("going to send SelectApplication APDU. AID=[" + Tools.bytesToHexString(aid) + "]");
			command = createSelectApplicationApdu(aid);
			response = request(command);

			int responseCode = response.getSW2();

			if (responseCode == 0xA0) {

				DebugTrace.trace("going to return FALSE due to app not found)");
				return false;

			} else if (responseCode != 0x00) {

				DebugTrace.trace("going to throw exception due to command failed with code=" + byteToHexString(responseCode));
				throw new MifareException(parseResponseCode(responseCode));

			} else {

				// A new session with the application AID replaces the PICC one, dropping any
				// PICC-level authentication and moving later commands to application level.
				session = new MifareDesfireEv1Session(aid);

				DebugTrace.trace("going to return TRUE due to app successfully selected");
				return true;
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.SelectAppFailed"));
		}
	}

	/**
	 * Creates application aid with fixed key settings at PICC level; the card must return no data.
	 */
	private void createApp() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(PICC_AID, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (create app try performed on non PICC level)");
				throw new MifareException("create app try performed on non PICC level");
			}

			// If the session is authenticated, it must be with the PICC master key in slot 0;
			// otherwise the executor would send the command under another key's session.
			if (session.authenticationValid()
					&& (!piccMasterKey.equals(session.getKey()) || 0x00 != session.getKeyNumber())) {
				DebugTrace.trace("going to throw exception due to unreachable state (create app try performed when authentication done with non picc master key)");
				throw new MifareException("create app try performed when authentication done with non picc master key");
			}

			final byte keySettings1 = (byte) 0xE7; // MSB(3b)==111b
			final byte keySettings2 = (byte) 0x8E; // AES; 14 keys
			CommandAPDU command = createCreateApplicationApdu(aid, keySettings1, keySettings2);

			DebugTrace.trace("going to execute CreateApplication command. AID=[" + Tools.bytesToHexString(aid) + "]. keySettings1="
					+ byteToHexString(keySettings1) + ". keySettings2=" + byteToHexString(keySettings2));
			ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.PICC);
			// An empty payload is the only accepted result; the executor has already removed any
			// trailing CMAC.
			if (executor.execute().length != 0) {
				DebugTrace.trace("going to throw exception due to incorrect length of response data");
				throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.IncorrectResponseDataLength"));
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.CreateAppFailed"));
		}
	}

	/**
	 * Returns the two key-settings bytes of the selected application through the APP-level
	 * executor, failing unless exactly two bytes remain after CMAC removal.
	 */
	private byte[] getAppMasterKeySettings() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (app master key settings requested on non APP level)");
				throw new MifareException("app master key settings requested on non APP level");
			}

			CommandAPDU command = createGetKeySettingsApdu();

			DebugTrace.trace("going to execute GetKeySettings command");
			ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.APP);
			byte[] r = executor.execute();
			if (r.length != 2) {
				DebugTrace.trace("going to throw exception due to incorrect length of response data");
				throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.IncorrectResponseDataLength"));
			}

			DebugTrace.trace("app master key settings = [" + Tools.bytesToHexString(r) + "]");
			return r;

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.GetAppMasterKeySettingsFailed"));
		}
	}

	/**
	 * Returns the file numbers of the selected application, one Integer per response byte; an
	 * empty response yields an empty list, which the emission check treats as an empty
	 * application.
	 */
	private List<Integer> getFileIDs() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (file IDs requested on non APP level)");
				throw new MifareException("file IDs requested on non APP level");
			}

			CommandAPDU command = createGetFileIDsApdu();

			DebugTrace.trace("going to execute GetFileIDs command");
			ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.APP);
			byte[] fileIDs = executor.execute();

			List<Integer> r = new ArrayList<Integer>();
			for (byte fileID : fileIDs) {
				// The byte is widened as signed, so IDs 0 to 31 keep their values and compare
				// directly with fid.
				r.add((int) fileID);
			}

			DebugTrace.trace("file IDs = " + r.toString());
			return r;

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.GetFileIDsFailed"));
		}
	}

	/**
	 * Fetches the settings of one file of the selected application through the APP-level executor.
	 */
	private byte[] getFileSettings(int fileID) throws MifareException {
		DebugTrace.trace("called. fileID=" + fileID);
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (file settings requested on non APP level)");
				throw new MifareException("file settings requested on non APP level");
			}

			CommandAPDU command = createGetFileSettingsApdu(fileID);

			DebugTrace.trace("going to execute GetFileSettings command. fileID=" + fileID);
			ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.APP);
			byte[] r = executor.execute();
			// The code reads the first 4 bytes: type, communication settings and two access-rights
			// bytes. At least 7 bytes are required, so a shorter response fails here.
			if (r.length < 7) {
				DebugTrace.trace("going to throw exception due to incorrect length of response data");
				throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.IncorrectResponseDataLength"));
			}

			DebugTrace.trace("file settings = [" + Tools.bytesToHexString(r) + "]");
			return r;

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.GetFileSettingsFailed"));
		}
	}

	/**
	 * Creates file fid in the selected application, fully enciphered, with every access right
	 * given to appKeyNumber and a size just large enough for the key data at offset.
	 */
	private void createFile() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (file creation requested on non APP level)");
				throw new MifareException("file creation requested on non APP level");
			}

			final byte communicationSettings = 0x03; // fully enciphered
			byte[] accessRights = new byte[2];
			// Puts the slot number in both nibbles, so slot 3 gives 0x33; the & 0xFF has no effect
			// on values 0 to 13.
			accessRights[0] = (byte) ((appKeyNumber & 0xFF) | ((appKeyNumber & 0xFF) << 4));
			accessRights[1] = (byte) ((appKeyNumber & 0xFF) | ((appKeyNumber & 0xFF) << 4));
			// Example: offset 10 with a 4-byte Wiegand value gives a 14-byte file.
			// getAndCheckParameters keeps this sum at most 0xFFFFFF so it fits the three size
			// bytes.
			int fileSize = offset + wiegandMode.getByteCount();

			CommandAPDU command = createCreateFileApdu(fid, communicationSettings, accessRights, fileSize);

			DebugTrace.trace("going to execute CreateFile command. fileID=" + fid + ". communicationSettings=" + byteToHexString(communicationSettings) +
					". accessRights=[" + Tools.bytesToHexString(accessRights) + ". fileSize=" + fileSize);
			ControlCommandExecutor executor = new ControlCommandExecutor(command, ControlCommandLevel.APP);
			if (executor.execute().length != 0) {
				DebugTrace.trace("going to throw exception due to incorrect length of response data");
				throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.IncorrectResponseDataLength"));
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.CreateFileFailed"));
		}
	}

	/**
	 * Replaces APP_DEFAULT_KEY in slot appKeyNumber with appKey, using key version 1. The session
	 * must be authenticated with the default key in that slot, since the cryptogram is encrypted
	 * under that session.
	 */
	private void changeAppDefaultKey() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (change app default key requested on non APP level)");
				throw new MifareException("change app default key requested on non APP level");
			}

			DebugTrace.trace("going to check whether app default key authentication done");
			// An existing default-key session is reused only when both its key and its slot match;
			// otherwise a new handshake is run.
			if (!session.authenticationValid() || !session.authenticationSet() || !APP_DEFAULT_KEY.equals(session.getKey())
					|| appKeyNumber != session.getKeyNumber()) {

				DebugTrace.trace("going to perform app default key authentication due to it is not performed yet");
				authenticateAppDefaultKey();
				if (!session.authenticationSet() || !session.authenticationValid()) {
					DebugTrace.trace("going to throw exception due to app default key authentication failed");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.AppDefaultKeyAuthenticationFailed"));
				}

			}

			DebugTrace.trace("going to obtain data for CRC32 calculation");
			byte[] newKeyData = appKey.getKeyBytes();
			byte newKeyVersion = 0x01;
			// CRC input is the command code, the slot, the new key and its version; for a 16-byte
			// AES key that is 19 bytes.
			byte[] dataForCrc = new byte[newKeyData.length + 3];
			dataForCrc[0] = (byte) 0xC4;
			dataForCrc[1] = (byte) appKeyNumber;
			System.arraycopy(newKeyData, 0, dataForCrc, 2, newKeyData.length);
			dataForCrc[2 + newKeyData.length] = newKeyVersion;
			DebugTrace.trace("data for CRC32 prepared. length=" + dataForCrc.length);

			DebugTrace.trace("going to perform CRC32 calculation");
			byte[] crc = MifareDesfireEv1CbcCrypto.getCrc32(dataForCrc);
			DebugTrace.trace("CRC32=[" + Tools.bytesToHexString(crc) + "]");

			DebugTrace.trace("going to obtain data for encoding");
			// Cryptogram is the new key, its version and the CRC, zero-padded to 32 bytes. For a
			// 16-byte key and a four-byte CRC that is 21 bytes of content and 11 of padding.
			byte[] dataForEnc = new byte[32];
			System.arraycopy(newKeyData, 0, dataForEnc, 0, newKeyData.length);
			dataForEnc[newKeyData.length] = newKeyVersion;
			System.arraycopy(crc, 0, dataForEnc, newKeyData.length + 1, crc.length);
			DebugTrace.trace("data for encoding prepared. length=" + dataForEnc.length);

			DebugTrace.trace("going to perform encoding");
			// Encrypted with the session crypto obtained during the default-key handshake.
			byte[] encData = session.getCrypto().encrypt(dataForEnc);
			DebugTrace.trace("encoded data = [" + Tools.bytesToHexString(encData) + "]");

			DebugTrace.trace("going to obtain command parameters");
			// The slot number is sent in clear ahead of the cryptogram.
			byte[] commandParameters = new byte[1 + encData.length];
			commandParameters[0] = (byte) appKeyNumber;
			System.arraycopy(encData, 0, commandParameters, 1, encData.length);
			DebugTrace.trace("command parameters = [" + Tools.bytesToHexString(commandParameters) + "]");

			CommandAPDU command = createApdu((byte) 0xC4, commandParameters);
			ResponseAPDU response = request(command);

			int responseCode = response.getSW2();
			// On a failed change the session's authentication is invalidated before throwing, so
			// later steps authenticate again.
			if (responseCode != 0x00) {
				session.invalidateAuthentication();
				DebugTrace.trace("going to throw exception due to command failed with code=" + byteToHexString(responseCode));
				throw new MifareException(parseResponseCode(responseCode));
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.ChangeAppDefaultKeyFailed"));
		}
	}

	/**
	 * Writes the key data at offset of file fid in fully enciphered form under an appKey session,
	 * then checks the card's CMAC on the answer.
	 */
	private void writeData() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (write data requested on non APP level)");
				throw new MifareException("write data requested on non APP level");
			}

			DebugTrace.trace("going to check whether app key authentication done");
			if (!session.authenticationValid() || !session.authenticationSet() ||
					!appKey.equals(session.getKey()) || session.getKeyNumber() != appKeyNumber) {

				DebugTrace.trace("going to perform app key authentication due to it is not performed yet");
				authenticateAppKey();
				if (!session.authenticationSet() || !session.authenticationValid()) {
					DebugTrace.trace("going to throw exception due to app key authentication failed");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed"));
				}

			}

			DebugTrace.trace("going to obtain data to write");
			byte[] data = null;
			// In AUTO mode a new code is generated and the bytes after its first one are kept: 3
			// for W26, 4 for W34 and 7 otherwise. Other ID modes use getKeyDataFromUid.
			if (idGenMode == MifareIdGenMode.AUTO) {
				if (wiegandMode == MifareWiegandMode.W26) {
					data = Arrays.copyOfRange(PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W26), 1, 4);
				} else if (wiegandMode == MifareWiegandMode.W34) {
					data = Arrays.copyOfRange(PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W34), 1, 5);
				} else {
					data = Arrays.copyOfRange(PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.W58), 1, 8);
				}
			} else {
				data = getKeyDataFromUid();
			}
			DebugTrace.trace("data to write = [" + Tools.bytesToHexString(data) + "]");

			DebugTrace.trace("going to perform CRC32 calculation");
			// Offset and length are formatted as six hex digits, turned into three bytes and sent
			// low byte first. For example, offset 0x000105 gives the pairs 00 01 05 and is sent as
			// 05 01 00.
			byte[] offsetBytes = Tools.hexStringToBytes(String.format("%06X", offset));
			byte[] lengthBytes = Tools.hexStringToBytes(String.format("%06X", data.length));
			// CRC input mirrors the command: code, file number, three offset bytes, three length
			// bytes, then the plain data.
			byte[] dataForCrc = new byte[8 + data.length];
			dataForCrc[0] = 0x3D;
			dataForCrc[1] = (byte) fid;
			dataForCrc[2] = offsetBytes[2];
			dataForCrc[3] = offsetBytes[1];
			dataForCrc[4] = offsetBytes[0];
			dataForCrc[5] = lengthBytes[2];
			dataForCrc[6] = lengthBytes[1];
			dataForCrc[7] = lengthBytes[0];
			System.arraycopy(data, 0, dataForCrc, 8, data.length);
			DebugTrace.trace("data for CRC32 = [" + Tools.bytesToHexString(dataForCrc) + "]");

			byte[] crc = MifareDesfireEv1CbcCrypto.getCrc32(dataForCrc);
			DebugTrace.trace("CRC32=[" + Tools.bytesToHexString(crc) + "]");

			DebugTrace.trace("going to obtain data for encoding");
			// Plain data followed by the CRC, zero-padded to one 16-byte block. With 7 data bytes
			// and a 4-byte CRC, 11 bytes are used; the layout fits only while the data is at most
			// 12 bytes.
			byte[] dataForEnc = new byte[16];
			System.arraycopy(data, 0, dataForEnc, 0, data.length);
			System.arraycopy(crc, 0, dataForEnc, data.length, crc.length);
			DebugTrace.trace("data for encoding = [" + Tools.bytesToHexString(dataForEnc) + "]");

			byte[] encData = session.getCrypto().encrypt(dataForEnc);
			DebugTrace.trace("encoded data = [" + Tools.bytesToHexString(encData) + "]");

			DebugTrace.trace("going to obtain command parameters");
			// Parameters repeat the seven header bytes in clear, followed by the ciphertext.
			byte[] commandParameters = new byte[7 + encData.length];
			commandParameters[0] = (byte) fid;
			commandParameters[1] = offsetBytes[2];
			commandParameters[2] = offsetBytes[1];
			commandParameters[3] = offsetBytes[0];
			commandParameters[4] = lengthBytes[2];
			commandParameters[5] = lengthBytes[1];
			commandParameters[6] = lengthBytes[0];
			System.arraycopy(encData, 0, commandParameters, 7, encData.length);
			DebugTrace.trace("command parameters = [" + Tools.bytesToHexString(commandParameters) + "]");

			CommandAPDU command = createApdu((byte) 0x3D, commandParameters);

			DebugTrace.trace("going to send WriteData APDU. fileID=" + fid + ". offset=" + offset + ". length=" +
					data.length + ". data=[" + encData + "]");
			ResponseAPDU response = request(command);

			int responseCode = response.getSW2();
			// Any non-zero status invalidates the session's authentication before throwing.
			if (responseCode != 0x00) {
				session.invalidateAuthentication();
				DebugTrace.trace("going to throw exception due to WriteData command failed with code=" + byteToHexString(responseCode));
				throw new MifareException(parseResponseCode(responseCode));
			}

			DebugTrace.trace("going to perform CMAC check");
			byte[] cmacFromResponse = response.getData();
			// On success the card answers with a CMAC over the status byte alone; comparing it
			// confirms the write ran in this session.
			byte[] cmac = session.getCrypto().cmac(new byte[] { (byte) responseCode });
			if (!Arrays.equals(cmacFromResponse, cmac)) {
				DebugTrace.trace("going to throw exception due to our CMAC differs from PICC's one");
				throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.DifferentCMAC"));
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.WriteDataFailed"));
		}
	}

	/**
	 * Reads wiegandMode.getByteCount() bytes at offset from file fid under an appKey session and
	 * verifies them. It returns null when the card reports the file missing, and chooses between
	 * enciphered and MACed decoding from the response length.
	 */
	private byte[] readData() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (read data requested on non APP level)");
				throw new MifareException("read data requested on non APP level");
			}

			DebugTrace.trace("going to check whether app key authentication done");
			if (!session.authenticationValid() || !session.authenticationSet() || !appKey.equals(session.getKey())
					|| session.getKeyNumber() != appKeyNumber) {

				DebugTrace.trace("going to perform app key authentication due to it is not performed yet");
				authenticateAppKey();
				if (!session.authenticationSet() || !session.authenticationValid()) {
					DebugTrace.trace("going to throw exception due to app key authentication failed");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed"));
				}

			}

			int length = wiegandMode.getByteCount();
			DebugTrace.trace("data length = " + length);

			DebugTrace.trace("going to create command");
			CommandAPDU command = createReadDataApdu(fid, offset, length);

			DebugTrace.trace("going to perform CMAC on command");
			// The command passes through the session's cmacOnCommand before sending, as the
			// executor does for authenticated commands.
			session.cmacOnCommand(command);

			DebugTrace.trace("going to send ReadData APDU. fileID=" + fid + ". offset=" + offset + ". length=" + length);
			ResponseAPDU response = request(command);

			int responseCode = response.getSW2();
			// 0xF0 means the file is absent; authentication is invalidated before returning null,
			// so later steps that need it authenticate again.
			if (responseCode == 0xF0) {

				session.invalidateAuthentication();
				DebugTrace.trace("going to return NULL due to file not found");
				return null;

			} else if (responseCode != 0x00) {

				session.invalidateAuthentication();
				DebugTrace.trace("going to throw exception due to command failed with code=" + byteToHexString(responseCode));
				throw new MifareException(parseResponseCode(responseCode));

			} else {

				byte[] dataFromResponse = response.getData();
				DebugTrace.trace("data from response = [" + Tools.bytesToHexString(dataFromResponse) + "]");

				byte[] data = null;

				// Length tells the modes apart: enciphered answers are whole 16-byte blocks, while
				// MACed ones are data plus an 8-byte CMAC. For 4 data bytes that is 16 versus 12,
				// and for 7 bytes 16 versus 15.
				if ((dataFromResponse.length % 16) == 0) {

					DebugTrace.trace("going to encrypt data from response and perform CRC32 check due to FULLY ENCIPHERED mode");

					byte[] dataWithCrcAndPadding = session.getCrypto().decrypt(dataFromResponse);
					DebugTrace.trace("data+CRC32+padding from response = [" + Tools.bytesToHexString(dataWithCrcAndPadding) + "]");

					// After decryption the data comes first, the four CRC bytes follow and the
					// rest is padding.
					data = Arrays.copyOfRange(dataWithCrcAndPadding, 0, length);
					DebugTrace.trace("plain data from response=[" + Tools.bytesToHexString(data) + "]");

					byte[] crcFromResponse = Arrays.copyOfRange(dataWithCrcAndPadding, length, length + 4);
					DebugTrace.trace("CRC32 from response = [" + Tools.bytesToHexString(crcFromResponse) + "]");

					// The CRC covers the plain data followed by the status byte, which is 0x00 in
					// this branch.
					byte[] dataForCrc = new byte[data.length + 1];
					System.arraycopy(data, 0, dataForCrc, 0, data.length);
					dataForCrc[data.length] = (byte) responseCode;

					byte[] crc = MifareDesfireEv1CbcCrypto.getCrc32(dataForCrc);
					DebugTrace.trace("our CRC32 = [" + Tools.bytesToHexString(crc) + "]");

					if (!Arrays.equals(crcFromResponse, crc)) {
						DebugTrace.trace("going to throw exception due to our CRC differs from PICC's one");
						throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.DifferentCRC"));
					}

				} else {

					DebugTrace.trace("going to extract data from response and perform CMAC check due to MACed mode");

					data = Arrays.copyOfRange(dataFromResponse, 0, length);
					DebugTrace.trace("plain data from response=[" + Tools.bytesToHexString(data) + "]");

					// The 8 bytes after the data are the card's CMAC over the data plus the status
					// byte.
					byte[] cmacFromResponse = Arrays.copyOfRange(dataFromResponse, length, length + 8);
					DebugTrace.trace("CMAC from response = [" + Tools.bytesToHexString(cmacFromResponse) + "]");

					byte[] dataForCmac = new byte[data.length + 1];
					System.arraycopy(data, 0, dataForCmac, 0, data.length);
					dataForCmac[data.length] = (byte) responseCode;
					byte[] cmac = session.getCrypto().cmac(dataForCmac);
					DebugTrace.trace("our CMAC = [" + Tools.bytesToHexString(cmac) + "]");

					if (!Arrays.equals(cmacFromResponse, cmac)) {
						DebugTrace.trace("going to throw exception due to our CMAC differs from PICC's one");
						throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.DifferentCMAC"));
					}

				}

				return data;

			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.ReadDataFailed"));
		}
	}

	/**
	 * Resets the session, then records authentication with the PICC master key in slot 0 only if
	 * the handshake returns a session key. A rejected key leaves the session unauthenticated
	 * without throwing, so callers test the session afterwards.
	 */
	private void authenticatePiccMasterKey() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(PICC_AID, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (picc master key authentication performed on non PICC level)");
				throw new MifareException("picc master key authentication performed on non PICC level");
			}

			session.resetAuthentication();

			MifareDesfireEv1Key sessionKey = authenticate(0x00, piccMasterKey);
			if (sessionKey != null) {
				session.setAuthentication(piccMasterKey, 0x00, sessionKey);
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.PiccMasterKeyAuthenticationFailed"));
		}
	}

	/**
	 * Same pattern with the application master key in slot 0; the session must already be at
	 * application level.
	 */
	private void authenticateAppMasterKey() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (app master key authentication performed on non APP level)");
				throw new MifareException("app master key authentication performed on non APP level");
			}

			session.resetAuthentication();

			MifareDesfireEv1Key sessionKey = authenticate(0x00, appMasterKey);
			if (sessionKey != null) {
				session.setAuthentication(appMasterKey, 0x00, sessionKey);
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.AppMasterKeyAuthenticationFailed"));
		}
	}

	/**
	 * Same pattern with appKey in slot appKeyNumber; getKeyDataFromMemory, writeData and readData
	 * call it.
	 */
	private void authenticateAppKey() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (app key authentication performed on non APP level)");
				throw new MifareException("app key authentication performed on non APP level");
			}

			session.resetAuthentication();

			MifareDesfireEv1Key sessionKey = authenticate(appKeyNumber, appKey);
			if (sessionKey != null) {
				session.setAuthentication(appKey, appKeyNumber, sessionKey);
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.AppKeyAuthenticationFailed"));
		}
	}

	/**
	 * Same pattern with APP_DEFAULT_KEY in slot appKeyNumber, used to detect and replace an
	 * unchanged key.
	 */
	private void authenticateAppDefaultKey() throws MifareException {
		DebugTrace.trace("called");
		try {

			if (!Arrays.equals(aid, session.getAid())) {
				DebugTrace.trace("going to throw exception due to unreachable state (default app key authentication performed on non APP level)");
				throw new MifareException("default app key authentication performed on non APP level");
			}

			session.resetAuthentication();

			MifareDesfireEv1Key sessionKey = authenticate(appKeyNumber, APP_DEFAULT_KEY);
			if (sessionKey != null) {
				session.setAuthentication(APP_DEFAULT_KEY, appKeyNumber, sessionKey);
			}

		} catch (MifareException ex) {
			throw new MifareException(ex, Common.getStr("Mifare.DesfireEv1.Error.AppDefaultKeyAuthenticationFailed"));
		}
	}

	/**
	 * Runs the three-pass handshake for one key slot and returns the session key, or null when the
	 * card rejects the final proof. AES keys use the AES authenticate command with 16-byte
	 * challenges; DES keys use the ISO command with 8-byte challenges for 16-byte keys and 16-byte
	 * challenges for 24-byte keys. A first-frame 0xAE throws because the card refuses the method
	 * itself, and any code other than 0xAF throws.
	 */
	private MifareDesfireEv1Key authenticate(int keyNumber, MifareDesfireEv1Key key) throws MifareException {
		DebugTrace.trace("called. keyNumber=" + keyNumber + ". key=[" + key.toString() + "]");

		CommandAPDU command = null;
		ResponseAPDU response = null;
		final int transmissionDataSize;

		MifareDesfireEv1KeyType keyType = key.getKeyType();
		if (keyType == MifareDesfireEv1KeyType.AES) {

			transmissionDataSize = AES_TRANSMISSION_DATA_SIZE;
			DebugTrace.trace("going to create AuthenticateAES APDU due to key type = [" + keyType.name() + "]");
			command = createAuthenticateAESApdu(keyNumber);

		} else if (keyType == MifareDesfireEv1KeyType.DES) {

			if (key.getKeyBytes().length == 24) {
				transmissionDataSize = DES_24_TRANSMISSION_DATA_SIZE;
			} else if (key.getKeyBytes().length == 16) {
				transmissionDataSize = DES_16_TRANSMISSION_DATA_SIZE;
			} else {
				DebugTrace.trace("going to throw exception due to unreachable state (invalid DES key length)");
				throw new MifareException("invalid DES key length");
			}

			DebugTrace.trace("going to create AuthenticateISO APDU due to key type = [" + keyType.name() + "]");
			command = createAuthenticateISOApdu(keyNumber);
		} else {
			DebugTrace.trace("going to throw exception due to unreachable state (unknown key type)");
			throw new MifareException("unknown key type");
		}

		DebugTrace.trace("going to send Authenticate APDU. keyNumber=" + keyNumber);
		response = request(command);

		int responseCode = response.getSW2();
		if (responseCode == 0xAE) {

			DebugTrace.trace("going to throw exception due to requested authentication method denied");
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.RequestedAuthenticationMethodDenied"));

		} else if (responseCode != 0xAF) {

			DebugTrace.trace("going to throw exception due to authentication command failed with code=" + byteToHexString(responseCode));
			throw new MifareException(parseResponseCode(responseCode));

		} else {

			byte[] encRndB = response.getData();
			DebugTrace.trace("enc(RndB)=[" + Tools.bytesToHexString(encRndB) + "]");
			// The encrypted challenge must be exactly one challenge long, or the rotation below
			// would read the wrong bytes.
			if (encRndB.length != transmissionDataSize) {
				DebugTrace.trace("going to throw exception due to incorrect length of response data");
				throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.IncorrectResponseDataLength"));
			}

			MifareDesfireEv1CbcCrypto crypto = MifareDesfireEv1CbcCrypto.create(key);
			byte[] rndB = crypto.decrypt(encRndB);
			DebugTrace.trace("RndB decrypted");

			// RndB' is RndB rotated left by one byte: b0 b1 ... b15 becomes b1 ... b15 b0.
			byte[] rndB1 = new byte[transmissionDataSize];
			System.arraycopy(rndB, 1, rndB1, 0, transmissionDataSize - 1);
			rndB1[transmissionDataSize - 1] = rndB[0];
			DebugTrace.trace("RndB' prepared");

			// SecureRandom draws a fresh RndA for every handshake.
			byte[] rndA = new byte[transmissionDataSize];
			SecureRandom random = new SecureRandom();
			random.nextBytes(rndA);
			DebugTrace.trace("RndA generated");

			// RndA followed by RndB' is encrypted as one message of two challenge lengths, 32
			// bytes for AES.
			byte[] rndARndB1 = new byte[2 * transmissionDataSize];
			System.arraycopy(rndA, 0, rndARndB1, 0, transmissionDataSize);
			System.arraycopy(rndB1, 0, rndARndB1, transmissionDataSize, transmissionDataSize);
			DebugTrace.trace("RndA+RndB' prepared");

			byte[] encRndARndB1 = crypto.encrypt(rndARndB1);
			DebugTrace.trace("enc(RndA+RndB')=[" + Tools.bytesToHexString(encRndARndB1) + "]");

			DebugTrace.trace("going to send AdditionalFrame APDU. data=[" + Tools.bytesToHexString(encRndARndB1) + "]");
			response = request(createAdditionalFrameApdu(encRndARndB1));

			responseCode = response.getSW2();

			// 0xAE on the second frame means the card did not accept the proof, as with a wrong
			// key; returning null lets callers test another key.
			if (responseCode == 0xAE) {

				DebugTrace.trace("going to return NULL due to authentication error");
				return null;

			} else if (responseCode != 0x00) {

				DebugTrace.trace("going to throw exception due to AdditionalFrame command failed with code=" + byteToHexString(responseCode));
				throw new MifareException(parseResponseCode(responseCode));

			} else {

				byte[] encRndA1 = response.getData();
				DebugTrace.trace("enc(RndA')=[" + Tools.bytesToHexString(encRndA1) + "]");

				byte[] rndA1 = crypto.decrypt(encRndA1);
				DebugTrace.trace("RndA' decrypted");

				// The card proves it knows the key by returning RndA rotated left by one byte:
				// RndA bytes 1..n-1 must equal its bytes 0..n-2, and RndA[0] must equal its last
				// byte.
				if (!Arrays.equals(Arrays.copyOfRange(rndA, 1, transmissionDataSize),
						Arrays.copyOfRange(rndA1, 0, transmissionDataSize - 1)) || (rndA[0] != rndA1[transmissionDataSize - 1])) {
					DebugTrace.trace("going to throw exception due to our RndA differs from PICC's one");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.DifferentRndA"));
				}

				// The key object derives the session key from both challenges.
				MifareDesfireEv1Key sessionKey = key.generateSessionKey(rndA, rndB);
				DebugTrace.trace("session key = [" + sessionKey.toString() + "]");

				return sessionKey;
			}

		}

	}

	/**
	 * Wraps a native command as an ISO 7816 APDU: class 0x90, the command code as INS, zero P1 and
	 * P2, then Lc, the parameters and a zero Le. Without parameters only 90 code 00 00 00 is sent.
	 * Example: selecting AID a0 a1 a2 gives 90 5A 00 00 03 a0 a1 a2 00, nine bytes, which is 6 +
	 * 3.
	 */
	private CommandAPDU createApdu(byte code, byte[] parameters) {
		if (parameters == null) {
			return new CommandAPDU(new byte[] { (byte) 0x90, code, (byte) 0x00, (byte) 0x00, (byte) 0x00 });
		} else {
			ByteBuffer buffer = ByteBuffer.allocate(6 + parameters.length);
			// The length is cast to one byte, so parameters must stay within 255 bytes.
			buffer.put((byte) 0x90).put(code).put((byte) 0x00).put((byte) 0x00).put((byte) parameters.length).put(parameters)
					.put((byte) 0x00);
			// CommandAPDU takes the buffer's remaining bytes, so the position moved by put must go
			// back to 0 first.
			buffer.rewind();
			return new CommandAPDU(buffer);
		}
	}

	private CommandAPDU createSelectApplicationApdu(byte[] aid) {
		// The AID is sent as given, three bytes after hex conversion.
		return createApdu((byte) 0x5A, aid);
	}

	private CommandAPDU createCreateApplicationApdu(byte[] aid, byte keySettings1, byte keySettings2) {
		byte[] parameters = new byte[5];
		parameters[0] = aid[0];
		parameters[1] = aid[1];
		parameters[2] = aid[2];
		parameters[3] = keySettings1;
		parameters[4] = keySettings2;
		return createApdu((byte) 0xCA, parameters);
	}

	private CommandAPDU createGetKeySettingsApdu() {
		return createApdu((byte) 0x45, null);
	}

	private CommandAPDU createGetFileIDsApdu() {
		return createApdu((byte) 0x6F, null);
	}

	/**
	 * fileID is cast to one byte; fid is limited to 0 to 31.
	 */
	private CommandAPDU createGetFileSettingsApdu(int fileID) {
		return createApdu((byte) 0xF5, new byte[] { (byte) fileID });
	}

	/**
	 * Access rights go in order [1] then [0], and the size as three bytes, low byte first, like
	 * offsets in writeData.
	 */
	private CommandAPDU createCreateFileApdu(int fileID, byte communicationSettings, byte[] accessRights, int fileSize) {
		byte[] parameters = new byte[7];
		byte[] fileSizeBytes = Tools.hexStringToBytes(String.format("%06X", fileSize));
		parameters[0] = (byte) fileID;
		parameters[1] = communicationSettings;
		parameters[2] = accessRights[1];
		parameters[3] = accessRights[0];
		parameters[4] = fileSizeBytes[2];
		parameters[5] = fileSizeBytes[1];
		parameters[6] = fileSizeBytes[0];
		return createApdu((byte) 0xCD, parameters);
	}

	/**
	 * Same low-byte-first layout for offset and length as writeData uses for its command and CRC.
	 */
	private CommandAPDU createReadDataApdu(int fileID, int offset, int length) {
		byte[] parameters = new byte[7];
		byte[] offsetBytes = Tools.hexStringToBytes(String.format("%06X", offset));
		byte[] lengthBytes = Tools.hexStringToBytes(String.format("%06X", length));
		parameters[0] = (byte) fileID;
		parameters[1] = offsetBytes[2];
		parameters[2] = offsetBytes[1];
		parameters[3] = offsetBytes[0];
		parameters[4] = lengthBytes[2];
		parameters[5] = lengthBytes[1];
		parameters[6] = lengthBytes[0];
		return createApdu((byte) 0xBD, parameters);
	}

	private CommandAPDU createAuthenticateAESApdu(int keyNumber) {
		byte[] parameters = new byte[1];
		parameters[0] = (byte) keyNumber;
		return createApdu((byte) 0xAA, parameters);
	}

	private CommandAPDU createAuthenticateISOApdu(int keyNumber) {
		byte[] parameters = new byte[1];
		parameters[0] = (byte) keyNumber;
		return createApdu((byte) 0x1A, parameters);
	}

	/**
	 * Carries the second handshake frame, the encrypted RndA and RndB'.
	 */
	private CommandAPDU createAdditionalFrameApdu(byte[] data) {
		return createApdu((byte) 0xAF, data);
	}

	/**
	 * Deletion uses the same three-byte AID layout as selection.
	 */
	private CommandAPDU createDeleteApplicationApdu(byte[] aid) {
		return createApdu((byte) 0xDA, aid);
	}

	/**
	 * Loads all DF-qualified settings plus the global Wiegand mode and validates each before
	 * assigning any field, so a rejected setting leaves the fields from the previous call
	 * unchanged.
	 */
	private void getAndCheckParameters() throws MifareException {
		String qualifier = "DF";
		// The Wiegand mode comes from the global settings, not from the DF qualifier.
		MifareWiegandMode wiegandMode = MifareWiegandMode.fromName(Globals.get().getString("MF_WIEGAND_MODE"));
		if (wiegandMode == null) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.WiegandModeNotSpecified"));
		}

		MifareIdGenMode idGenMode = MifareIdGenMode.fromName(MifareDbParams.getString(qualifier, "ID_GEN_MODE"));
		if (idGenMode == null) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.IdGenModeNotSpecified"));
		}

		final String piccMasterKey = MifareDbParams.getString(qualifier, "PICC_MASTER_KEY");
		final MifareDesfireEv1KeyType piccMasterKeyType = MifareDesfireEv1KeyType
				.fromName(MifareDbParams.getString(qualifier, "PICC_MASTER_KEY_TYPE"));
		if (piccMasterKeyType == null) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.PiccMasterKeyTypeNotSpecified"));
		}
		if (!piccMasterKeyType.validateKeyHexString(piccMasterKey)) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidPiccMasterKey"));
		}

		String aid = MifareDbParams.getString(qualifier, "AID");
		// Exactly six hex digits, three bytes; 000000 is refused because it equals PICC_AID and
		// would make the application and PICC levels indistinguishable.
		if ((aid.length() != 6) || !aid.matches("[0-9A-Fa-f]+") || aid.equals("000000")) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidAid"));
		}

		String appMasterKey = MifareDbParams.getString(qualifier, "APP_MASTER_KEY");
		if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appMasterKey)) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidAppMasterKey"));
		}

		int fid = MifareDbParams.getInt(qualifier, "FID");
		// File numbers 0 to 31; the one-byte command parameters and the signed widening in
		// getFileIDs rely on this range.
		if (fid < 0 || fid > 31) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidFid"));
		}

		int offset = MifareDbParams.getInt(qualifier, "OFFSET");
		// Keeps offset plus data length within 0xFFFFFF, the largest value the three offset and
		// size bytes hold; with 7 data bytes, offset may go up to 0xFFFFF8.
		if (offset < 0 || offset > (0xFFFFFF - wiegandMode.getByteCount())) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidOffset"));
		}

		int appKeyNumber = MifareDbParams.getInt(qualifier, "APP_KEY_NUMBER");
		// Slots 0 to 13 fit within the key count createApp declares.
		if (appKeyNumber < 0 || appKeyNumber > 13) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidAppKeyNumber"));
		}

		String appKey = MifareDbParams.getString(qualifier, "APP_KEY");
		if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appKey)) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.InvalidAppKey"));
		}

		// appMasterKey and appKey both authenticate slot 0 when appKeyNumber is 0, so the two
		// settings must agree.
		if (appKeyNumber == 0x00 && !appKey.equals(appMasterKey)) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.AppKeyAndAppMasterKeyMustBeTheSame"));
		}

		// Refusing the default key keeps emission detection meaningful: an unchanged application
		// is recognised by appKey failing while the default key succeeds.
		if (APP_DEFAULT_KEY.getKeyHexString().equals(appKey)) {
			throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.DefaultAppKey"));
		}

		DebugTrace.trace("piccMasterKeyType=[" + piccMasterKeyType.name() + "]. aid=["
				+ aid + "]. fid=" + byteToHexString(fid) + ". offset="
				+ byteToHexString(offset) + ". appKeyNumber=" + byteToHexString(appKeyNumber)
				+ ". wiegandMode=[" + wiegandMode.name() + "]. idGenMode=[" + idGenMode.name() + "]");

		// Hex strings become key objects only after every check passed.
		this.piccMasterKey = MifareDesfireEv1Key.create(piccMasterKeyType, Tools.hexStringToBytes(piccMasterKey));
		this.aid = Tools.hexStringToBytes(aid);
		this.appMasterKey = MifareDesfireEv1Key.create(MifareDesfireEv1KeyType.AES, Tools.hexStringToBytes(appMasterKey));
		this.fid = fid;
		this.offset = offset;
		this.appKeyNumber = appKeyNumber;
		this.appKey = MifareDesfireEv1Key.create(MifareDesfireEv1KeyType.AES, Tools.hexStringToBytes(appKey));
		this.wiegandMode = wiegandMode;
		this.idGenMode = idGenMode;
	}

	private String byteToHexString(byte b) {
		return String.format("%02X", b);
	}

	/**
	 * Only the low byte of the int is shown, so offset 0x105 is logged as 05.
	 */
	private String byteToHexString(int i) {
		return byteToHexString((byte) i);
	}

	/**
	 * Maps a card status to a message resource keyed by two hex digits; 0x9D becomes
	 * Mifare.DesfireEv1.Error.9D.
	 */
	private String parseResponseCode(int responseCode) {
		return Common.getStr("Mifare.DesfireEv1.Error." + byteToHexString(responseCode));
	}

	/**
	 * Selects which master key ControlCommandExecutor tries when the card asks for authentication.
	 */
	private static enum ControlCommandLevel {
		PICC, APP
	}

	/**
	 * Sends one management command with at most one retry: if the first try is answered with an
	 * authentication request, it authenticates with the master key for its level and sends again.
	 * It throws instead when the session already records that master key, since that key has
	 * already been tried.
	 */
	private class ControlCommandExecutor {

		private CommandAPDU command;
		private ControlCommandLevel level;

		ControlCommandExecutor(CommandAPDU command, ControlCommandLevel level) {
			this.command = command;
			this.level = level;
		}

		byte[] execute() throws MifareException {
			DebugTrace.trace("called. level=[" + level.name() + "]");

			DebugTrace.trace("going to perform first try");
			byte[] r = executeTry();
			if (r != null) {
				DebugTrace.trace("going to return due to first try succeeded");
				return r;
			}

			if (level == ControlCommandLevel.PICC) {

				DebugTrace.trace("first try failed due to picc master key authentication required");
				// The failed try has just called invalidateAuthentication, so this check looks at
				// the recorded key and slot rather than at validity.
				if (session.authenticationSet() &&
						piccMasterKey.equals(session.getKey()) && 0x00 == session.getKeyNumber()) {
					DebugTrace.trace("going to throw exception due to picc master key authentication has been performed");
					throw new MifareException("Mifare.DesfireEv1.Error.AccessDenied");
				}

				DebugTrace.trace("going to perform picc master key authentication");
				authenticatePiccMasterKey();
				if (!session.authenticationSet() || !session.authenticationValid()) {
					DebugTrace.trace("going to throw exception due to picc master key authentication failed");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.PiccMasterKeyAuthenticationFailed"));
				}

			} else if (level == ControlCommandLevel.APP) {

				DebugTrace.trace("first try failed due to app master key authentication required");
				if (session.authenticationSet() &&
						appMasterKey.equals(session.getKey()) && 0x00 == session.getKeyNumber()) {
					DebugTrace.trace("going to throw exception due to app master key authentication has been performed");
					throw new MifareException("Mifare.DesfireEv1.Error.AccessDenied");
				}

				DebugTrace.trace("going to perform app master key authentication");
				authenticateAppMasterKey();
				if (!session.authenticationSet() || !session.authenticationValid()) {
					DebugTrace.trace("going to throw exception due to app master key authentication failed");
					throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.AppMasterKeyAuthenticationFailed"));
				}

			} else {
				throw new MifareException("unknown control command level");
			}

			DebugTrace.trace("going to perform second try");
			// The session is valid now, so executeTry CMACs the command and expects a CMAC in the
			// answer.
			r = executeTry();
			if (r == null) {
				DebugTrace.trace("going to throw exception due to second try failed");
				throw new MifareException("Mifare.DesfireEv1.Error.AccessDenied");
			}

			return r;
		}

		/**
		 * Sends the command once. It returns null on 0xAE or 0x9D, which the code treats as
		 * authentication required, and throws on any other non-zero status. On success it returns
		 * the payload, removing and checking the trailing 8-byte CMAC when the session is
		 * authenticated.
		 */
		private byte[] executeTry() throws MifareException {
			DebugTrace.trace("called");

			// With a valid session the command passes through cmacOnCommand before sending.
			if (session.authenticationValid()) {
				DebugTrace.trace("going to perform CMAC on command due to authentication done");
				session.cmacOnCommand(command);
			}

			ResponseAPDU response = request(command);
			int responseCode = response.getSW2();
			if (responseCode == 0xAE || responseCode == 0x9D) {

				// Both failure branches invalidate the session's authentication before returning
				// or throwing.
				session.invalidateAuthentication();
				DebugTrace.trace("going to return NULL due to authentication required");
				return null;

			} else if (responseCode != 0x00) {

				session.invalidateAuthentication();
				DebugTrace.trace("going to throw exception due to command failed with code=" + byteToHexString(responseCode));
				throw new MifareException(parseResponseCode(responseCode));

			} else {

				byte[] dataFromResponse = response.getData();
				DebugTrace.trace("data from response = [" + Tools.bytesToHexString(dataFromResponse) + "]");

				byte[] data = null;
				if (!session.authenticationValid()) {

					DebugTrace.trace("going to treat data from response as plain data due to authentication not performed");
					data = dataFromResponse;
					DebugTrace.trace("data=[" + Tools.bytesToHexString(data) + "]");

				} else {

					DebugTrace.trace("going to extract plain data from response and perform CMAC check due to authentication performed");

					// An authenticated answer must carry at least the 8-byte CMAC; GetKeySettings,
					// for instance, returns 10 bytes, 2 of data and 8 of CMAC.
					if (dataFromResponse.length < 8) {
						DebugTrace.trace("going to throw exception due to incorrect length of response data");
						throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.IncorrectResponseDataLength"));
					}

					data = Arrays.copyOfRange(dataFromResponse, 0, dataFromResponse.length - 8);

					byte[] cmacFromResponse = Arrays.copyOfRange(dataFromResponse, dataFromResponse.length - 8, dataFromResponse.length);
					DebugTrace.trace("CMAC from response = [" + Tools.bytesToHexString(cmacFromResponse) + "]");

					// The CMAC covers the data followed by the status byte, 0x00 in this branch.
					byte[] dataForCmac = new byte[data.length + 1];
					System.arraycopy(data, 0, dataForCmac, 0, data.length);
					dataForCmac[data.length] = (byte) responseCode;
					byte[] cmac = session.getCrypto().cmac(dataForCmac);
					DebugTrace.trace("our CMAC = [" + Tools.bytesToHexString(cmac) + "]");

					if (!Arrays.equals(cmac, cmacFromResponse)) {
						DebugTrace.trace("going to throw exception due to our CMAC differs from PICC's one");
						throw new MifareException(Common.getStr("Mifare.DesfireEv1.Error.DifferentCMAC"));
					}

				}

				return data;
			}

		}

	}
	
	@Override
	public void createSpnxReaderMfMasterCard() throws MifareException {
		throw new MifareException("not supported yet");
	}

}
