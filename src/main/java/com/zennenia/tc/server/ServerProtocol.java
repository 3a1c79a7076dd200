/*
 * Defines the numeric codes that classify server messages and identify each message kind, plus a
 * small enum for binary data kinds with a reverse lookup by code. Three MSGTYPE values say whether
 * a message is async, a request or a reply. The GATE_ codes come in two lists: request and reply
 * pairs, then single async codes whose numbers mostly fill the gaps left between the pairs.
 * BinDataType maps a wire integer to an enum constant and back. Nothing here holds state or
 * depends on call order.
 */
package com.zennenia.tc.server;

/**
 * Every member is static: int constants and one nested enum. Every field is a compile-time
 * constant, so the compiler copies each value into the classes that use it. After a value changes,
 * those classes must be recompiled or they keep the old number. The same fact lets these names be
 * used as switch case labels.
 */
public class ServerProtocol {

    /**
     * These three values are a separate numbering from the GATE_ codes below. The value 1 is both
     * MSGTYPE_REQUEST and GATE_LOGIN_REQUEST, and 2 is both MSGTYPE_REPLY and GATE_LOGIN_REPLY, so
     * a bare number does not show which list it belongs to.
     */
    public static final int MSGTYPE_ASYNC   = 0;
    public static final int MSGTYPE_REQUEST = 1;
    public static final int MSGTYPE_REPLY   = 2;

    /**
     * Most pairs follow reply = request + 1; for example, login is 1 then 2 and ping is 29 then
     * 30. The gaps between pairs, such as 3 to 11, are partly filled by the async codes further
     * down.
     */
    public static final int GATE_LOGIN_REQUEST                  =    1;
    public static final int GATE_LOGIN_REPLY                    =    2;

    public static final int GATE_RELOADDB_REQUEST               =   12;
    public static final int GATE_RELOADDB_REPLY                 =   13;

    public static final int GATE_PING_REQUEST                   =   29;
    public static final int GATE_PING_REPLY                     =   30;

    /**
     * This pair does not follow request + 1: the request is 47 and the reply is 49. The value 48
     * in between is GATE_ASYNC_EXTMEMREADDATA, so deriving the reply as 47 + 1 would yield an
     * async code instead.
     */
    public static final int GATE_EXTMEMREAD_REQUEST               =   47;
    public static final int GATE_EXTMEMREAD_REPLY                 =   49;

    /**
     * This pair is likewise 50 then 52, skipping 51, which is GATE_ASYNC_EXTMEMWRITEPROGRESS.
     */
    public static final int GATE_EXTMEMWRITE_REQUEST              =   50;
    public static final int GATE_EXTMEMWRITE_REPLY                =   52;

    public static final int GATE_GETVAR_REQUEST                 =   55;
    public static final int GATE_GETVAR_REPLY                   =   56;

    public static final int GATE_QUERYMODSTATUS_REQUEST         =   74;
    public static final int GATE_QUERYMODSTATUS_REPLY           =   75;

    public static final int GATE_QUERYOBJSTATUS_REQUEST         =   76;
    public static final int GATE_QUERYOBJSTATUS_REPLY           =   77;

    public static final int GATE_PREACTIVATION_REQUEST          =   78;
    public static final int GATE_PREACTIVATION_REPLY            =   79;

    public static final int GATE_ACTIVATION_REQUEST             =   80;
    public static final int GATE_ACTIVATION_REPLY               =   81;

    public static final int GATE_GETVARGROUP_REQUEST            =    89;
    public static final int GATE_GETVARGROUP_REPLY              =    90;

    public static final int GATE_OEMREADHASP_REQUEST    =   91;
    public static final int GATE_OEMREADHASP_REPLY      =   92;

    public static final int GATE_OEMWRITEHASP_REQUEST   =   93;
    public static final int GATE_OEMWRITEHASP_REPLY     =   94;

    public static final int GATE_GET_HASP_ID_REQUEST = 95;
    public static final int GATE_GET_HASP_ID_REPLY = 96;

    public static final int GATE_CONNDIAG_REQUEST = 97;
    public static final int GATE_CONNDIAG_REPLY = 98;

    public static final int GATE_GETPINBYKEY_REQUEST = 99;
    public static final int GATE_GETPINBYKEY_REPLY = 100;

    /**
     * This pair is 101 then 103; the value 102 between them is GATE_ASYNC_RAMMEMREADDATA.
     */
    public static final int GATE_RAMMEMREAD_REQUEST = 101;
    public static final int GATE_RAMMEMREAD_REPLY = 103;

    public static final int GATE_HELLO_REQUEST = 105;
    public static final int GATE_HELLO_REPLY = 106;

    /**
     * This pair, 107 and 108, is a separate pair from GATE_LOGIN_REQUEST and GATE_LOGIN_REPLY (1
     * and 2), so both login pairs stay defined at the same time.
     */
    public static final int GATE_LOGINV3_REQUEST = 107;
    public static final int GATE_LOGINV3_REPLY = 108;

    public static final int GATE_USERLOG_REQUEST = 111;
    public static final int GATE_USERLOG_REPLY = 112;

    /**
     * The V2 variant further down uses 275 and 276; it does not replace 113 and 114.
     */
    public static final int GATE_CHAUSERPASS_REQUEST = 113;
    public static final int GATE_CHAUSERPASS_REPLY = 114;

    public static final int GATE_DBSELECT_REQUEST = 116;
    public static final int GATE_DBSELECT_REPLY = 117;

    /**
     * The value 122 is also GATE_ASYNC_REMOTEKD2. Two case labels with the same constant value in
     * one switch are a compile error, so one switch cannot list both names as separate cases.
     */
    public static final int GATE_LOCKOPERATION_REQUEST          = 122;
    public static final int GATE_LOCKOPERATION_REPLY            = 123;


    public static final int GATE_ENUMEXTEVENTS_REQUEST          = 124;
    public static final int GATE_ENUMEXTEVENTS_REPLY            = 125;

    public static final int GATE_TRASSIRHTTP_REQUEST            = 130;
    public static final int GATE_TRASSIRHTTP_REPLY              = 131;

    public static final int GATE_DB_UPDATE_REQUEST              = 133;
    public static final int GATE_DB_UPDATE_REPLY                = 134;

    public static final int GATE_IIDK_REQUEST                   = 138;
    public static final int GATE_IIDK_REPLY                     = 139;

    public static final int GATE_TESTLONG_REQUEST               = 142;
    public static final int GATE_TESTLONG_REPLY                 = 143;

    public static final int GATE_MISCGETPERSAUTOID_REQUEST      = 157;
    public static final int GATE_MISCGETPERSAUTOID_REPLY        = 158;

    public static final int GATE_ODBCTEST_REQUEST               = 162;
    public static final int GATE_ODBCTEST_REPLY                 = 163;

    public static final int GATE_GETBINDATA_REQUEST             = 168;
    public static final int GATE_GETBINDATA_REPLY               = 169;

    public static final int GATE_ONECORGANIZATIONS_REQUEST      = 170;
    public static final int GATE_ONECORGANIZATIONS_REPLY        = 171;

    public static final int GATE_MODBUSDBGCOMMAND_REQUEST       = 180;
    public static final int GATE_MODBUSDBGCOMMAND_REPLY         = 181;

    public static final int GATE_BSTEMPLATE_REQUEST             = 187;
    public static final int GATE_BSTEMPLATE_REPLY               = 188;

    public static final int GATE_NFCTERMINAL_REQUEST            = 195;
    public static final int GATE_NFCTERMINAL_REPLY              = 196;

    public static final int GATE_SALTO_SHIP_KEYENC_REQUEST      = 202;
    public static final int GATE_SALTO_SHIP_KEYENC_REPLY        = 203;

    /**
     * The values 205 and 206 are also GATE_ASYNC_CHECKAPERIOPARAMS and
     * GATE_ASYNC_APERIO_DOOR_COMMAND. The same switch-label restriction applies if request and
     * async codes are handled together.
     */
    public static final int GATE_GETEMPSLOCATION_REQUEST        = 205;
    public static final int GATE_GETEMPSLOCATION_REPLY          = 206;

    public static final int GATE_GETCPFINFO_REQUEST             = 207;
    public static final int GATE_GETCPFINFO_REPLY               = 208;

    public static final int GATE_PAYTRANS_REQUEST               = 213;
    public static final int GATE_PAYTRANS_REPLY                 = 214;

    public static final int GATE_BS_TEMPLATE_IDENTIFY_REQUEST   = 215;
    public static final int GATE_BS_TEMPLATE_IDENTIFY_REPLY     = 216;

    public static final int GATE_SYNCDB_REQUEST                 = 223;
    public static final int GATE_SYNCDB_REPLY                   = 224;

    public static final int GATE_LOGSTREAM_GETLID_REQUEST       = 227;
    public static final int GATE_LOGSTREAM_GETLID_REPLY         = 228;

    public static final int GATE_SENDALLEMPLOCATION_REQUEST     = 230;
    public static final int GATE_SENDALLEMPLOCATION_REPLY       = 231;

    public static final int GATE_MISCSTOPLISTGPN_REQUEST        = 235;
    public static final int GATE_MISCSTOPLISTGPN_REPLY          = 236;

    public static final int GATE_ELNANODEVICES_REQUEST          = 238;
    public static final int GATE_ELNANODEVICES_REPLY            = 239;

    public static final int GATE_ELTEMPLATE_REQUEST             = 241;
    public static final int GATE_ELTEMPLATE_REPLY               = 242;

    public static final int GATE_TELEGRAM_GCID_REQUEST          = 249;
    public static final int GATE_TELEGRAM_GCID_REPLY            = 250;

    public static final int GATE_MISCALGONT_REQUEST             = 257;
    public static final int GATE_MISCALGONT_REPLY               = 258;

    public static final int GATE_LICENCE_REQUEST                = 260;
    public static final int GATE_LICENCE_REPLY                  = 261;

    public static final int GATE_GETCEINFO_REQUEST              = 262;
    public static final int GATE_GETCEINFO_REPLY                = 263;

    public static final int GATE_GETAPINFO_REQUEST              = 264;
    public static final int GATE_GETAPINFO_REPLY                = 265;

    public static final int GATE_GETEMPINFO_REQUEST             = 266;
    public static final int GATE_GETEMPINFO_REPLY               = 267;

    public static final int GATE_CHAUSERPASSV2_REQUEST          = 275;
    public static final int GATE_CHAUSERPASSV2_REPLY            = 276;

    public static final int GATE_NOTIFY_REQUEST                 = 277;
    public static final int GATE_NOTIFY_REPLY                   = 278;

    public static final int GATE_SVWHITELIST_BEGINSYNC_REQUEST  = 280;
    public static final int GATE_SVWHITELIST_BEGINSYNC_REPLY    = 281;

    public static final int GATE_ONECQUERYTEST_REQUEST          = 285;
    public static final int GATE_ONECQUERYTEST_REPLY            = 286;

    public static final int GATE_KEYGUARD_REQUEST               = 290;
    public static final int GATE_KEYGUARD_REPLY                 = 291;

    public static final int GATE_DBJSON_REQUEST                 = 296;
    public static final int GATE_DBJSON_REPLY                   = 297;

    public static final int GATE_MR_REQUEST                     = 298;
    public static final int GATE_MR_REPLY                       = 299;

    public static final int GATE_ACCESSPOLICY_REQUEST           = 300;
    public static final int GATE_ACCESSPOLICY_REPLY             = 301;

    public static final int GATE_GETEMPMONINFO_REQUEST          = 305;
    public static final int GATE_GETEMPMONINFO_REPLY            = 306;

    public static final int GATE_GETEMPPHOTO_REQUEST            = 307;
    public static final int GATE_GETEMPPHOTO_REPLY              = 308;

    public static final int GATE_OSDP_SETCOMPARAM_REQUEST       = 309;
    public static final int GATE_OSDP_SETCOMPARAM_REPLY         = 310;

    public static final int GATE_OSDP_SETENCPARAM_REQUEST       = 311;
    public static final int GATE_OSDP_SETENCPARAM_REPLY         = 312;

    public static final int GATE_VZORMQTT_PUB_REQUEST           = 316;
    public static final int GATE_VZORMQTT_PUB_REPLY             = 317;

    /**
     * This is the highest request or reply value, 320. The async list goes up to 323.
     */
    public static final int GATE_HTTPCURL_REQUEST               = 319;
    public static final int GATE_HTTPCURL_REPLY                 = 320;

    /**
     * Async codes are single values with no matching reply. The first three, 5, 9 and 10, lie
     * between the login pair (1, 2) and the reload pair (12, 13).
     */
    public static final int GATE_ASYNC_SENDDEVSTATES            = 5;
    public static final int GATE_ASYNC_NEWDEV                   = 9;
    public static final int GATE_ASYNC_DELDEV                   = 10;

    public static final int GATE_ASYNC_RESETDEVICE              = 20;
    public static final int GATE_ASYNC_HWCONFCHANGED            = 24;
    public static final int GATE_ASYNC_CURRENTTIME              = 34;


    public static final int GATE_ASYNC_SETTRACERTARGET          = 36;

    public static final int GATE_ASYNC_SETDEVMEMBYTE            = 38;
    public static final int GATE_ASYNC_MEMMONSTART              = 39;
    public static final int GATE_ASYNC_MEMMONSTOP               = 40;
    public static final int GATE_ASYNC_MEMMONREGION             = 41;

    /**
     * The value 48 sits between GATE_EXTMEMREAD_REQUEST (47) and GATE_EXTMEMREAD_REPLY (49), which
     * is why that reply is not request + 1.
     */
    public static final int GATE_ASYNC_EXTMEMREADDATA           = 48;

    /**
     * The value 51 sits between the write request (50) and its reply (52).
     */
    public static final int GATE_ASYNC_EXTMEMWRITEPROGRESS      = 51;
    public static final int GATE_ASYNC_EXTMEMREADCANCEL         = 53;
    public static final int GATE_ASYNC_EXTMEMWRITECANCEL        = 54;
    public static final int GATE_ASYNC_APBCHANGENOTIFY          = 58;
    public static final int GATE_ASYNC_DUMPDB                   = 62;
    public static final int GATE_ASYNC_DEVEVENT2                = 66;
    public static final int GATE_ASYNC_DEVVARSUPDATE            = 68;

    public static final int GATE_ASYNC_CHADEVNOTIFY             = 69;

    public static final int GATE_ASYNC_SUBSCRIBEEMPEVENTS       = 70;
    public static final int GATE_ASYNC_UNSUBSCRIBEEMPEVENTS     = 71;
    public static final int GATE_ASYNC_EMPEVENT                 = 72;


    public static final int GATE_ASYNC_EMPIDXUPDATENOTIFY       = 73;

    public static final int GATE_ASYNC_EMPTMPLOCK               = 82;
    public static final int GATE_ASYNC_EMPTMPUNLOCK             = 83;
    public static final int GATE_ASYNC_EMPLOCATIONUPDATE2       = 84;
    public static final int GATE_ASYNC_DEVICESTATEGROUP         = 85;
    public static final int GATE_ASYNC_DEVICEQUALUPDGROUP       = 86;
    public static final int GATE_ASYNC_SETDEVMODEGROUP          = 87;
    public static final int GATE_ASYNC_SETDEVEVENTMASKGROUP     = 88;

    /**
     * The value 102 sits between GATE_RAMMEMREAD_REQUEST (101) and its reply (103).
     */
    public static final int GATE_ASYNC_RAMMEMREADDATA           = 102;
    public static final int GATE_ASYNC_SYNCCOND                 = 104;

    public static final int GATE_ASYNC_DEVEVENT3                = 109;
    public static final int GATE_ASYNC_DEBUGDUMP                = 110;

    public static final int GATE_ASYNC_DEVEVENT3A               = 115;

    public static final int GATE_ASYNC_OPRACTION                = 118;
    public static final int GATE_ASYNC_SETPORT                  = 119;
    public static final int GATE_ASYNC_REMOTEKD                 = 120;
    public static final int GATE_ASYNC_SYNCEMP                  = 121;
    /**
     * The value 122 is also GATE_LOCKOPERATION_REQUEST. Unlike the other async codes, it does not
     * fall into a gap of the request list.
     */
    public static final int GATE_ASYNC_REMOTEKD2                = 122;

    public static final int GATE_ASYNC_SUBEXTEVENTS             = 126;
    public static final int GATE_ASYNC_UNSUBEXTEVENTS           = 127;
    public static final int GATE_ASYNC_EXTEVENT                 = 128;

    public static final int GATE_ASYNC_SETALARMLINESSTATE       = 129;

    public static final int GATE_ASYNC_CHECKTRASSIRPARAMS       = 132;

    public static final int GATE_ASYNC_CHECKDOMAVTOPARAMS       = 141;
    public static final int GATE_ASYNC_CANCELREQUEST            = 144;
    public static final int GATE_ASYNC_ADFORCECHECK             = 145;

    public static final int GATE_ASYNC_SENDSMS                  = 147;
    public static final int GATE_ASYNC_SMSCHANGENOTIFY          = 148;

    public static final int GATE_ASYNC_PROCESSPASS              = 159;
    public static final int GATE_ASYNC_CHECKMACROSCOPPARAMS     = 160;
    public static final int GATE_ASYNC_CHECKGLOBALS             = 161;

    public static final int GATE_ASYNC_CHECKEXTDBSYNCPARAMS     = 164;
    public static final int GATE_ASYNC_REQUESTSINGLESYNC        = 165;

    public static final int GATE_ASYNC_MISCMES_DBGSETSUBSCR     = 172;
    public static final int GATE_ASYNC_MISCMES_DBGSENDMSG       = 173;
    public static final int GATE_ASYNC_MISCMES_DBGNOTIFY        = 174;
    public static final int GATE_ASYNC_MISCMES_PARAMSCHA        = 175;
    public static final int GATE_ASYNC_MISCMES_ACTIONREQ        = 176;
    public static final int GATE_ASYNC_MISCMES_NOTIFY           = 177;

    public static final int GATE_ASYNC_FRAMESGRABBERSYNC        = 178;
    public static final int GATE_ASYNC_FRAMESGRABBEREVENTEMUL   = 179;

    public static final int GATE_ASYNC_MISCNP_MANUALLPR         = 182;
    public static final int GATE_ASYNC_MISCNP_TESTPASS          = 183;

    public static final int GATE_ASYNC_ALM_SYNC                 = 184;
    public static final int GATE_ASYNC_ALM_STATEUPDATE          = 185;
    public static final int GATE_ASYNC_BSUPDATE                 = 186;

    public static final int GATE_ASYNC_ALM_CMD                  = 189;
    public static final int GATE_ASYNC_ALM_SENDSTATES           = 190;
    public static final int GATE_ASYNC_CHECKRULEPOLICIES        = 191;

    public static final int GATE_ASYNC_MISCSAP_PARAMSCHA        = 193;
    public static final int GATE_ASYNC_MOVEEMPTOZONE            = 194;

    public static final int GATE_ASYNC_SALTO_SHIP_PARAM_CHANGED   = 198;
    public static final int GATE_ASYNC_SALTO_SHIP_SYNC_STATUS     = 199;
    public static final int GATE_ASYNC_SALTO_SHIP_EMP_UPDATED     = 200;
    public static final int GATE_ASYNC_SALTO_SHIP_SET_DOOR_MODE   = 201;

    public static final int GATE_ASYNC_CHECKNOMEROKPARAMS       = 204;

    /**
     * The values 205 and 206 overlap the GETEMPSLOCATION request and reply, in the same way that
     * 122 overlaps above.
     */
    public static final int GATE_ASYNC_CHECKAPERIOPARAMS        = 205;
    public static final int GATE_ASYNC_APERIO_DOOR_COMMAND      = 206;

    public static final int GATE_ASYNC_MISCMOLOCKERS            = 209;
    public static final int GATE_ASYNC_MISCMOLOCKERS_STATUSUPDATE   = 210;

    public static final int GATE_ASYNC_STATUSMNGR_CMD           = 211;
    public static final int GATE_ASYNC_STATUSMNGR_REPORT        = 212;

    public static final int GATE_ASYNC_MISC_MPARKING            = 217;
    public static final int GATE_ASYNC_ZONES_DELETED            = 218;
    public static final int GATE_ASYNC_ZONES_CHANGED            = 219;
    public static final int GATE_ASYNC_BSREWRITE                = 220;

    public static final int GATE_ASYNC_SV_DOOR_COMMAND          = 221;
    public static final int GATE_ASYNC_SV_CHECKPARAMS           = 222;

    public static final int GATE_ASYNC_LOGSTREAM_SUBSCRIBE      = 225;
    public static final int GATE_ASYNC_LOGSTREAM_UNSUBSCRIBE    = 226;
    public static final int GATE_ASYNC_LOGSTREAM_NOTIFICATION   = 229;

    public static final int GATE_ASYNC_EMPLOCATION_UPDATE       = 232;

    public static final int GATE_ASYNC_TEST_EMAIL               = 233;

    public static final int GATE_ASYNC_CHECKINTELLECTPARAMS     = 234;

    public static final int GATE_ASYNC_CHECKSIDEPARAMS          = 237;

    public static final int GATE_ASYNC_ELLOCATEDEVICE           = 240;
    public static final int GATE_ASYNC_ELUPDATEDEVICES          = 243;
    public static final int GATE_ASYNC_ELUPDATEDEVICESDATA      = 244;

    public static final int GATE_ASYNC_MISC_IGSREGUPDATED       = 247;
    public static final int GATE_ASYNC_SEND_EMP_NTFY            = 248;
    public static final int GATE_ASYNC_TELEGRAM_GCID_UPD        = 251;

    public static final int GATE_ASYNC_SYNCDBSTATE_UPD          = 252;

    public static final int GATE_ASYNC_CHECK_FACE_PHOTO         = 253;

    public static final int GATE_ASYNC_CHECKAUTOMARSHALPARAMS   = 254;

    public static final int GATE_ASYNC_DEBUGPROMET              = 255;
    public static final int GATE_ASYNC_MISCALGONT_NOTIFY        = 256;

    public static final int GATE_ASYNC_LICENCE_UPDATE           = 259;

    public static final int GATE_ASYNC_SUBEMPS_START            = 268;
    public static final int GATE_ASYNC_SUBEMPS_UPDATE           = 269;

    public static final int GATE_ASYNC_SUBCE                    = 270;
    public static final int GATE_ASYNC_CE                       = 271;

    public static final int GATE_ASYNC_EXEC_ON_CLIENT           = 273;

    public static final int GATE_ASYNC_MISCTABPARK_UPDATED      = 274;

    public static final int GATE_ASYNC_NOTIFY                   = 279;

    public static final int GATE_ASYNC_SVWHITELIST_PROGRESS     = 282;
    public static final int GATE_ASYNC_ANVIZUPDATE              = 283;
    public static final int GATE_ASYNC_ANVIZREWRITE             = 284;

    public static final int GATE_ASYNC_ONECQUERYTEST_DATA       = 287;
    public static final int GATE_ASYNC_ONECQUERYTEST_CMD        = 288;

    public static final int GATE_ASYNC_TRIGGER_EVENT            = 289;

    public static final int GATE_ASYNC_KEYGUARD_NOTIFY          = 292;
    public static final int GATE_ASYNC_KEYGUARD_CLIENT_NOTIFY   = 293;

    public static final int GATE_ASYNC_EMPS_UPDATED             = 294;
    public static final int GATE_ASYNC_EMPS_DELETED             = 295;

    public static final int GATE_ASYNC_REGPASS                  = 302;

    public static final int GATE_ASYNC_BASIP_NOTIFY             = 303;

    public static final int GATE_ASYNC_CHECKNTECHPARAMS         = 304;

    public static final int GATE_ASYNC_CHECKISSPARAMS           = 313;

    public static final int GATE_ASYNC_VZORMQTT_SUBSCRIPTION    = 314;
    public static final int GATE_ASYNC_VZORMQTT_INCOMINGDATA    = 315;

    public static final int GATE_ASYNC_VZORUPDATE               = 318;

    public static final int GATE_ASYNC_MISC_QUAR_UPD            = 321;

    public static final int GATE_ASYNC_MISCZONEDEPRESTRUPD      = 322;
    /**
     * This is the highest value in either list, 323. A new code above it cannot equal any number
     * defined in this class.
     */
    public static final int GATE_ASYNC_CHECKCCTVSERVERS         = 323;

    /**
     * Each constant carries the integer used for it in data, which is separate from its ordinal.
     * FILELIST has ordinal 0 but code 1, so code and ordinal must not be mixed.
     */
    public static enum BinDataType {
        /**
         * The empty braces give each constant its own anonymous subclass. As a result,
         * FILE.getClass() is not BinDataType.class; getDeclaringClass() returns the enum type
         * itself.
         */
        FILELIST(1) {},
        FILE(2) {};

        /**
         * The code is assigned only in the constructor, and no other line in this enum changes it.
         * Each constant's code therefore stays fixed after class initialisation.
         */
        private int code;

        /**
         * This runs once per constant, when the enum class is initialised. FILELIST gets code 1
         * and FILE gets code 2.
         */
        private BinDataType(int type) {
            code = type;
        }

        public int getCode() {
            return code;
        }

        /**
         * The lookup scans values() in declaration order and returns the first constant whose code
         * matches. For example, 2 returns FILE. A code that matches no constant, such as 0 or 3,
         * falls through the loop and returns null, so callers must check the result. values()
         * builds a new array on each call, and the search is linear in the number of constants.
         */
        public static BinDataType getBinDataTypeByCode(int code) {
            for(BinDataType t : values()) {
                if(t.getCode() == code) {
                    return t;
                }
            }
            return null;
        }
    }
}
