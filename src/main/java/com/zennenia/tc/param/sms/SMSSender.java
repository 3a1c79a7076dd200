package com.zennenia.tc.param.sms;

/**
 * An SMS sender setting: its type and up to six parameters, stored as the SMS_SENDER and
 * SMS_CON_PARAM1..6 global values. Parameters may be null for a sender just chosen in the editor.
 */
public class SMSSender {
    /**
     * All fields are final, so a sender never changes after construction; the editors build a new
     * one on every read.
     */
    private final SMSSenderType senderType;
    private final String param1;
    private final String param2;
    private final String param3;
    private final String param4;
    private final String param5;
    private final String param6;

    /**
     * Params are stored as given, with no null check or trimming; what each one means depends on
     * senderType and on the panel that fills it.
     */
    public SMSSender(SMSSenderType senderType, String param1, String param2, String param3, String param4,
                     String param5, String param6) {
        this.senderType = senderType;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
        this.param6 = param6;
    }

    public SMSSenderType getSenderType() {
        return senderType;
    }

    public String getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    public String getParam3() {
        return param3;
    }

    public String getParam4() {
        return param4;
    }

    public String getParam5() {
        return param5;
    }

    public String getParam6() {
        return param6;
    }
}
