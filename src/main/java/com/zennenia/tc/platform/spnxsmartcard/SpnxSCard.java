package com.zennenia.tc.platform.spnxsmartcard;

/**
 * JNI bindings to the native PC/SC library, plus the PC/SC constants that the Java side passes to
 * it.
 */
@SuppressWarnings("unused")
class SpnxSCard {

    static {
        // If loading fails, the error is swallowed and only libraryLoaded records it. Native calls
        // made after that would throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("spnxscard");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ignore) {
            libraryLoaded = false;
        }
    }

    /**
     * Declared without an initializer so that the value set by the static block above is not
     * overwritten when the class initializes.
     */
    static boolean libraryLoaded;

    // Application context scope
    //
    static final int SCARD_SCOPE_USER = 0x0000; // context is a user context, and any database operations are performed within the domain of the user.
    static final int SCARD_SCOPE_TERMINAL = 0x0001; // context is that of the current terminal, and any database operations are performed within the domain of that terminal. (Not to be used on Win2000, Win XP, and Win NT).
    static final int SCARD_SCOPE_SYSTEM = 0x0002; // context is the system context, and any database operations are performed within the domain of the system. (Not to be used on Windows CE).

    // Card sharing
    //
    static final int SCARD_SHARE_EXCLUSIVE = 0x0001; // This application will not share the card with other applications.
    static final int SCARD_SHARE_SHARED = 0x0002; // This application will share this card with other applications.
    static final int SCARD_SHARE_DIRECT = 0x0003; // This application demands direct control of the reader, so it is not available to other applications.

    // Card protocol
    //
    static final int SCARD_PROTOCOL_UNDEFINED = 0x0000; // No protocol is set yet
    static final int SCARD_PROTOCOL_T0 = 0x0001; // T=0 is the active protocol
    static final int SCARD_PROTOCOL_T1 = 0x0002; // T=1 is the active protocol
    static final int SCARD_PROTOCOL_RAW = 0x10000; // Raw transmission. This protocol is provided only for compatibility with the previous versions of WinSCard.DLL

    // Card state (explains the card event)
    //
    static final int SCARD_STATE_UNAWARE = 0x0000; // The application is unaware of the current state, and would like to know. The use of this value results in an immediate return from state transition monitoring services. This is represented by all bits set to zero.
    static final int SCARD_STATE_IGNORE = 0x0001; // This value implies the driver is unaware of the current state of the reader.
    static final int SCARD_STATE_CHANGED = 0x0002; // This value implies there is a difference between the state believed by the application, and the state known by the driver, so the state value is not currently meaningful.
    static final int SCARD_STATE_UNKNOWN = 0x0004; // This value implies the given reader name is not recognized by the driver. If this bit is set, then SCARD_STATE_CHANGED and SCARD_STATE_IGNORE will also be set.
    static final int SCARD_STATE_UNAVAILABLE = 0x0008; // This value implies the actual card being presented in the reader cannot be accessed. This is a condition which should be resolved before the application attempts to access the card.
    static final int SCARD_STATE_EMPTY = 0x0010; // This value implies there is no card in the reader. If this bit is set, all the following bits will be clear
    static final int SCARD_STATE_PRESENT = 0x0020; // This value implies there is a card is present in the reader.
    static final int SCARD_STATE_ATRMATCH = 0x0040; // This value implies there is a card is present in the reader with an ATR matching one of the target cards. If this bit is set, SCARD_STATE_PRESENT will also be set. This bit is only returned on the SCardLocateCard() service.
    static final int SCARD_STATE_EXCLUSIVE = 0x0080; // This value implies the card in the reader is allocated for exclusive use by another application. If this bit is set, SCARD_STATE_PRESENT will also be set.
    static final int SCARD_STATE_INUSE = 0x0100; // This value implies the card in the reader is in use by one or more other applications, but may be connected to in shared mode. If this bit is set, SCARD_STATE_PRESENT will also be set.
    static final int SCARD_STATE_MUTE = 0x0200; // This value implies the card in the reader is unresponsive or not supported by the reader or software.
    static final int SCARD_STATE_UNPOWERED = 0x0400; // This value implies the card in the reader has not been powered up.

    // Card services infinite timeout
    //
    static final long SCARD_TIMEOUT_INFINITE = 0xFFFFFFFFL; // Card services infinite value

    // Reset/Unpower/Eject options
    //
    static final int SCARD_LEAVE_CARD = 0x0000; // Don't do anything special on close
    static final int SCARD_RESET_CARD = 0x0001; // Reset the card on close
    static final int SCARD_UNPOWER_CARD = 0x0002; // Power down the card on close
    static final int SCARD_EJECT_CARD = 0x0003; // Eject the card on close


    /**
     * Every native method may throw the checked SpnxCardException or the unchecked
     * SpnxCardFatalException.
     */
    static native long SCardEstablishContext(int scope) throws SpnxCardException, SpnxCardFatalException;

    static native long SCardReleaseContext(long context) throws SpnxCardException, SpnxCardFatalException;
    static native String[] SCardListReaders(long context) throws SpnxCardException, SpnxCardFatalException;
    /**
     * The protocol chosen by the driver is written into active_protocol[0].
     */
    static native long SCardConnect(long context, String reader_name, int share_mode, int prefered_protocol, int[] active_protocol) throws SpnxCardException, SpnxCardFatalException;
    /**
     * Returns one event state per reader name, in the same order as readers and curr_state. The
     * timeout is in milliseconds.
     */
    static native int[] SCardGetStatusChange(long context, long timeout, int[] curr_state, String[] readers) throws SpnxCardException, SpnxCardFatalException;


    /**
     * Returns the ATR and writes the card state bits into state[0].
     */
    static native byte[] SCardStatus(long card, int[] state) throws SpnxCardException, SpnxCardFatalException;
    static native void SCardBeginTransaction(long card) throws SpnxCardException, SpnxCardFatalException;
    static native void SCardEndTransaction(long card, int dispose) throws SpnxCardException, SpnxCardFatalException;

    static native byte[] SCardTransmit(long card, int protocol, byte[] input) throws SpnxCardException, SpnxCardFatalException;
    static native void SCardDisconnect(long card, int dispose) throws SpnxCardException, SpnxCardFatalException;

    /**
     * The protocol after reconnecting is written into activeProtocol[0].
     */
    static native void ScardReconnect(long card, int sharingMode, int preferredProtocol, int initialization, int[] activeProtocol) throws  SpnxCardException,  SpnxCardFatalException;
}
