/*
 * Models one controller I/O port as a port number plus an inversion flag, gives named constants
 * for the numbers, and builds localized labels from string keys of the form Port.<number>. A
 * static table holds every selectable port in both polarities, and isPortValid checks numbers
 * against it. The is…Port methods test whether a number belongs to the fixed set listed for a
 * given controller model. getBasicName picks a model-specific label by branch id and falls back to
 * shared and generic keys. PortSelecter pairs the plain and inverted Port of one number, so a
 * choice made by inversion label can be mapped back to a Port.
 */
package com.zennenia.tc.hwtab.confedit.portmap;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.osdpinput.DeviceOsdpPort;
import com.zennenia.tc.unit1.fw.ControllerInfo;

import java.util.ArrayList;

public class Port
{
    /**
     * Port number. It is the <number> in every label key, and together with inversion it forms the
     * whole identity used by equals and hashCode.
     */
    private int port;
    /**
     * True for the inverted polarity of the same number. It selects the .1 inversion label rather
     * than .0.
     */
    private boolean inversion;

    /**
     * Fixed controller port numbers run from 0 to 42. isOut treats 13 to 36 and 39 to 42 as
     * outputs, so RST (37) and BAT (38) count as inputs there.
     */
    public static final int PORT_DET1 = 0; /** Input */
    public static final int PORT_DET2 = 1; /** Input */
    public static final int PORT_DET3 = 2; /** Input */
    public static final int PORT_DET4 = 3; /** Input */
    public static final int PORT_DET5 = 4; /** Input */
    public static final int PORT_DET6 = 5; /** Input */
    public static final int PORT_DET7 = 6; /** Input */
    public static final int PORT_DET8 = 7; /** Input */
    public static final int PORT_DET9 = 8; /** Input */
    public static final int PORT_DET10 = 9; /** Input */
    public static final int PORT_OPD = 10; /** Input */
    public static final int PORT_FIRE = 11; /** Input */
    public static final int PORT_DCD = 12; /** Input */
    public static final int PORT_K1 = 13; /** Output */
    public static final int PORT_K2 = 14; /** Output */
    public static final int PORT_K3 = 15; /** Output */
    public static final int PORT_K4 = 16; /** Output */
    public static final int PORT_OUT1 = 17; /** Output */
    public static final int PORT_OUT2 = 18; /** Output */
    public static final int PORT_OUT3 = 19; /** Output */
    public static final int PORT_OUT4 = 20; /** Output */
    public static final int PORT_OUT5 = 21; /** Output */
    public static final int PORT_L1A = 22; /** Output */
    public static final int PORT_L1B = 23; /** Output */
    public static final int PORT_L2A = 24; /** Output */
    public static final int PORT_L2B = 25; /** Output */
    public static final int PORT_L3A = 26; /** Output */
    public static final int PORT_L3B = 27; /** Output */
    public static final int PORT_L4A = 28; /** Output */
    public static final int PORT_L4B = 29; /** Output */
    public static final int PORT_CPI1 = 30; /** Output */
    public static final int PORT_CPI2 = 31; /** Output */
    public static final int PORT_CPI3 = 32; /** Output */
    public static final int PORT_LEDRX = 33; /** Output */
    public static final int PORT_LEDTX = 34; /** Output */
    public static final int PORT_LEDPWR = 35; /** Output */
    public static final int PORT_SND = 36; /** Output */
    public static final int PORT_RST = 37;
    public static final int PORT_BAT = 38; /** Input */
    public static final int PORT_BEEP1 = 39; /** Output */
    public static final int PORT_BEEP2 = 40; /** Output */
    public static final int PORT_BEEP3 = 41; /** Output */
    public static final int PORT_BEEP4 = 42; /** Output */

    /**
     * OSDP inputs start at 68 in groups of three per OSDP port, so number = 68 + 3·(P−1) + (IN−1);
     * for P2_IN3 that is 68 + 3 + 2 = 73. These numbers are not in availablePorts, so isPortValid
     * rejects them.
     */
    public static final int OSDP_P1_IN1 = 68; /** Input */
    public static final int OSDP_P1_IN2 = 69; /** Input */
    public static final int OSDP_P1_IN3 = 70; /** Input */
    public static final int OSDP_P2_IN1 = 71; /** Input */
    public static final int OSDP_P2_IN2 = 72; /** Input */
    public static final int OSDP_P2_IN3 = 73; /** Input */
    public static final int OSDP_P3_IN1 = 74; /** Input */
    public static final int OSDP_P3_IN2 = 75; /** Input */
    public static final int OSDP_P3_IN3 = 76; /** Input */
    public static final int OSDP_P4_IN1 = 77; /** Input */
    public static final int OSDP_P4_IN2 = 78; /** Input */
    public static final int OSDP_P4_IN3 = 79; /** Input */
    public static final int OSDP_P5_IN1 = 80; /** Input */
    public static final int OSDP_P5_IN2 = 81; /** Input */
    public static final int OSDP_P5_IN3 = 82; /** Input */
    public static final int OSDP_P6_IN1 = 83; /** Input */
    public static final int OSDP_P6_IN2 = 84; /** Input */
    public static final int OSDP_P6_IN3 = 85; /** Input */
    public static final int OSDP_P7_IN1 = 86; /** Input */
    public static final int OSDP_P7_IN2 = 87; /** Input */
    public static final int OSDP_P7_IN3 = 88; /** Input */
    public static final int OSDP_P8_IN1 = 89; /** Input */
    public static final int OSDP_P8_IN2 = 90; /** Input */
    public static final int OSDP_P8_IN3 = 91; /** Input */

    /**
     * Number for an unassigned port. It is in availablePorts and passes every is…Port model check,
     * so it can be chosen for any model.
     */
    public static final int PORT_NOT_USED = 126;

    /**
     * Couples the plain and inverted Port of one number with an optional branch id, which is −1
     * when omitted and affects only the toString label.
     */
    public static class PortSelecter
    {
        private final Port instance;
        private final Port invInstance;
        private final int branchId;

        public PortSelecter(Port p, Port invP) {
            this(p, invP, -1);
        }

        public PortSelecter(Port p, Port invP, int branchId) {
            instance = p;
            invInstance = invP;
            this.branchId = branchId;
        }

        /**
         * Maps an inversion label back to a Port. The inverted instance is checked first, so it
         * wins if both labels are equal, and an unmatched label gives null. invName must not be
         * null because equals is called on it.
         */
        public Port getPort(String invName) {
            if (invName.equals(invInstance.getInversionName())) {
                return invInstance;
            } else if (invName.equals(instance.getInversionName())) {
                return instance;
            } else {
                return null;
            }
        }

        /**
         * Returns the label of the inverted or the plain instance, the reverse of getPort.
         */
        public String getInvName(boolean inv) {
            if (inv) {
                return invInstance.getInversionName();
            } else {
                return instance.getInversionName();
            }
        }

        /**
         * Matches by number and polarity through Port.equals, not by reference.
         */
        public boolean contain(Port p) {
            return p.equals(instance) || p.equals(invInstance);
        }

        /**
         * Shows the plain instance's basic name for the branch without any inversion label, so
         * both polarities display the same text.
         */
        public String toString() {
            return instance.getBasicName(branchId);
        }
    }

    /**
     * Every selectable port: numbers 0 to 42 and PORT_NOT_USED, each as a non-inverted then an
     * inverted entry, 88 entries in all. getAvailablePorts returns this same array, so callers
     * must not change it.
     */
    private final static Port[] availablePorts;

    static {
        // Capacity 100 covers the 88 entries added below.
        ArrayList<Port> ports = new ArrayList<>(100);
        for (int i = 0; i <= 42; i++) {
            ports.add(new Port(i, false));
            ports.add(new Port(i, true));
        }
        ports.add(new Port(Port.PORT_NOT_USED, false));
        ports.add(new Port(Port.PORT_NOT_USED, true));
        availablePorts = ports.toArray(new Port[0]);
    }

    /**
     * Accepts any number without checking it against availablePorts; isPortValid does that check.
     */
    public Port(int port, boolean inversion)
    {
        this.port = port;
        this.inversion = inversion;
    }

    /**
     * Two Ports are equal when both number and polarity match; PortSelecter.contain depends on
     * this.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Port objImpl)) {
            return false;
        }
        return (objImpl.port == this.port) && (objImpl.inversion == this.inversion);
    }

    @Override
    public int hashCode() {
        // Sets bit 0x80 for the inverted form. For numbers below 128, which covers every constant
        // here, the two polarities hash differently: port 13 gives 13 plain and 141 inverted.
        return (this.port | (inversion ? 0x80 : 0));
    }

    public int getPort()
    {
        return port;
    }

    public boolean getInversion()
    {
        return inversion;
    }

    public static Port[] getAvailablePorts() {
        return availablePorts;
    }

    /**
     * Full label using the generic basic name (branch −1).
     */
    public String getName() {
        return getName(-1);
    }

    /**
     * OSDP numbers, those for which DeviceOsdpPort.fromPortNumber returns a value, are labelled by
     * that value and ignore branchId. Other ports get the basic name for the branch. In both cases
     * a comma and the inversion label follow.
     */
    public String getName(int branchId) {
        DeviceOsdpPort osdpPort = DeviceOsdpPort.fromPortNumber(port);
        if (osdpPort != null) {
            return osdpPort + ", " + getInversionName();
        }

        return getBasicName(branchId)+", "+getInversionName();
    }

    public String getBasicName() {
        return getBasicName(-1);
    }

    /**
     * Builds the key Port.<number>. For a branch id of 0 or more it first tries a model suffix,
     * but only for the first model test in the else-if chain that matches. E310 and E210 revisions
     * try the family key before the revision key. If nothing is found, .E2E4 is tried for the E2,
     * E4, E310 or E210 group, then the plain key. Example: port 22 on an E310 Rev13 branch tries
     * Port.22.E310, then Port.22.E310.Rev13, then Port.22.E2E4 if isE310 holds, then Port.22.
     */
    public String getBasicName(int branchId)
    {
        String resStr = "Port."+port;

        // A negative branch id, such as the −1 passed by the no-argument forms, skips every
        // model-specific key.
        if (branchId < 0) {
            return Common.getStr(resStr);
        }

        if (ControllerInfo.isE2(branchId)) {
            String result = Common.getStrIfAvailable(resStr + ".E2");
            if (result != null) {
                return result;
            }
        } else
        if (ControllerInfo.isE4(branchId)) {
            String result = Common.getStrIfAvailable(resStr + ".E4");
            if (result != null) {
                return result;
            }
        } else
        if (ControllerInfo.isE310Rev14(branchId)) {
            // E310.Rev14
            String result = Common.getStrIfAvailable(resStr+".E310");
            if (result == null) {
                result = Common.getStrIfAvailable(resStr + ".E310.Rev14");
            }
            if (result != null) {
                return result;
            }
        } else
        if (ControllerInfo.isE310Rev13(branchId)) {
            // E310.Rev13
            String result = Common.getStrIfAvailable(resStr + ".E310");
            if (result == null) {
                result = Common.getStrIfAvailable(resStr + ".E310.Rev13");
            }
            if (result != null) {
                return result;
            }
        } else
        if (ControllerInfo.isE210Rev10(branchId)) {
            // E210.Rev10
            String result = Common.getStrIfAvailable(resStr + ".E210");
            if (result == null) {
                result = Common.getStrIfAvailable(resStr + ".E210.Rev10");
            }
            if (result != null) {
                return result;
            }
        } else
        if (ControllerInfo.isE210Rev13(branchId)) {
            // E210.Rev13
            String result = Common.getStrIfAvailable(resStr + ".E210");
            if (result == null) {
                result = Common.getStrIfAvailable(resStr + ".E210.Rev13");
            }
            if (result != null) {
                return result;
            }
        } else
        if (ControllerInfo.isE510(branchId)) {
            String result = Common.getStrIfAvailable(resStr + ".E510");
            if (result != null) {
                return result;
            }
        } else
        if (ControllerInfo.isE500U(branchId)) {
            String result = Common.getStrIfAvailable(resStr + ".E500U");
            if (result != null) {
                return result;
            }
        }

        // Shared fallback for the E2, E4, E310 and E210 group, reached when the model-specific key
        // above is missing. Branches that pass none of these four tests go straight to the generic
        // key.
        if (
                ControllerInfo.isE2(branchId) ||
                ControllerInfo.isE4(branchId) ||
                ControllerInfo.isE310(branchId) ||
                ControllerInfo.isE210(branchId)
        ) {
            String result = Common.getStrIfAvailable(resStr + ".E2E4");
            if (result != null) {
                return result;
            }
        }

        return Common.getStr(resStr);
    }

    /**
     * Key is Port.<number>.<1 if inverted, else 0>, so inverted port 13 uses Port.13.1. All OSDP
     * numbers share port 0's keys, Port.0.0 and Port.0.1.
     */
    public String getInversionName()
    {
        if (DeviceOsdpPort.fromPortNumber(port) != null) {
            return Common.getStr("Port.0." + (inversion ? "1" : "0"));
        }
        
        return Common.getStr("Port."+port+"."+(inversion ? "1" : "0"));
    }

    public String toString() {
        return getName();
    }

    /**
     * True for numbers 13 to 36 and 39 to 42. RST (37), BAT (38), inputs, PORT_NOT_USED and OSDP
     * numbers give false. Polarity plays no part.
     */
    public boolean isOut() {
        return (port == PORT_K1) ||
                (port == PORT_K2) ||
                (port == PORT_K3) ||
                (port == PORT_K4) ||
                (port == PORT_OUT1) ||
                (port == PORT_OUT2) ||
                (port == PORT_OUT3) ||
                (port == PORT_OUT4) ||
                (port == PORT_OUT5) ||
                (port == PORT_L1A) ||
                (port == PORT_L1B) ||
                (port == PORT_L2A) ||
                (port == PORT_L2B) ||
                (port == PORT_L3A) ||
                (port == PORT_L3B) ||
                (port == PORT_L4A) ||
                (port == PORT_L4B) ||
                (port == PORT_CPI1) ||
                (port == PORT_CPI2) ||
                (port == PORT_CPI3) ||
                (port == PORT_LEDRX) ||
                (port == PORT_LEDTX) ||
                (port == PORT_LEDPWR) ||
                (port == PORT_SND) ||
                (port == PORT_BEEP1) ||
                (port == PORT_BEEP2) ||
                (port == PORT_BEEP3) ||
                (port == PORT_BEEP4)
                ;
    }

    /**
     * Membership in the fixed E2 port set, by number only. This and the other model checks are
     * explicit lists, so giving a model a new port means adding it to that model's list.
     */
    public boolean isE2Port() {
        return (port == PORT_DET1) ||
                (port == PORT_DET2) ||
                (port == PORT_DET3) ||
                (port == PORT_DET4) ||
                (port == PORT_DET9) ||
                (port == PORT_OPD) ||
                (port == PORT_FIRE) ||
                (port == PORT_DCD) ||
                (port == PORT_K1) ||
                (port == PORT_K2) ||
                (port == PORT_OUT1) ||
                (port == PORT_L1A) ||
                (port == PORT_L1B) ||
                (port == PORT_L2A) ||
                (port == PORT_L2B) ||
                (port == PORT_LEDRX) ||
                (port == PORT_LEDTX) ||
                (port == PORT_LEDPWR) ||
                (port == PORT_SND) ||
                (port == PORT_BEEP1) ||
                (port == PORT_BEEP2) ||
                (port == PORT_NOT_USED) ||
                (port == PORT_BAT)
                ;
    }

    /**
     * E310 Rev14 set. It is the Rev13 set without L1A, L2A and OPD.
     */
    public boolean isE310Rev14Port() {
        return (port == PORT_DET1) ||
                (port == PORT_DET2) ||
                (port == PORT_DET3) ||
                (port == PORT_DET4) ||
                (port == PORT_DET5) ||
                (port == PORT_FIRE) ||
                (port == PORT_K1) ||
                (port == PORT_K2) ||
                (port == PORT_L1B) ||
                (port == PORT_L2B) ||
                (port == PORT_LEDPWR) ||
                (port == PORT_SND) ||
                (port == PORT_NOT_USED) ;
    }

    public boolean isE310Rev13Port() {
        return (port == PORT_DET1) ||
                (port == PORT_DET2) ||
                (port == PORT_DET3) ||
                (port == PORT_DET4) ||
                (port == PORT_DET5) ||
                (port == PORT_FIRE) ||
                (port == PORT_K1) ||
                (port == PORT_K2) ||
                (port == PORT_L1A) ||
                (port == PORT_L1B) ||
                (port == PORT_L2A) ||
                (port == PORT_L2B) ||
                (port == PORT_LEDPWR) ||
                (port == PORT_SND) ||
                (port == PORT_OPD) ||
                (port == PORT_NOT_USED)
                ;
    }

    /**
     * E210 Rev10 set. E210 Rev13 below adds L1A and L2A.
     */
    public boolean isE210Rev10Port() {
        return (port == PORT_DET1) ||
                (port == PORT_DET2) ||
                (port == PORT_DET3) ||
                (port == PORT_DET4) ||
                (port == PORT_DET5) ||
                (port == PORT_OPD) ||
                (port == PORT_FIRE) ||
                (port == PORT_K1) ||
                (port == PORT_K2) ||
                (port == PORT_L1B) ||
                (port == PORT_L2B) ||
                (port == PORT_LEDPWR) ||
                (port == PORT_SND) ||
                (port == PORT_NOT_USED)
                ;
    }

    /**
     * Same set as isE310Rev13Port, listed in a different order.
     */
    public boolean isE210Rev13Port() {
        return (port == PORT_DET1) ||
                (port == PORT_DET2) ||
                (port == PORT_DET3) ||
                (port == PORT_DET4) ||
                (port == PORT_DET5) ||
                (port == PORT_OPD) ||
                (port == PORT_FIRE) ||
                (port == PORT_K1) ||
                (port == PORT_K2) ||
                (port == PORT_L1A) ||
                (port == PORT_L1B) ||
                (port == PORT_L2A) ||
                (port == PORT_L2B) ||
                (port == PORT_LEDPWR) ||
                (port == PORT_SND) ||
                (port == PORT_NOT_USED)
                ;
    }

    /**
     * E4 set: 0 to 18 and 22 to 29, LEDRX to SND (33 to 36), BEEP1 to BEEP4, BAT and
     * PORT_NOT_USED. OUT3 to OUT5, CPI1 to CPI3 and RST are left out.
     */
    public boolean isE4Port() {
        return (port == PORT_DET1) ||
                (port == PORT_DET2) ||
                (port == PORT_DET3) ||
                (port == PORT_DET4) ||
                (port == PORT_DET5) ||
                (port == PORT_DET6) ||
                (port == PORT_DET7) ||
                (port == PORT_DET8) ||
                (port == PORT_DET9) ||
                (port == PORT_DET10) ||
                (port == PORT_OPD) ||
                (port == PORT_FIRE) ||
                (port == PORT_DCD) ||
                (port == PORT_K1) ||
                (port == PORT_K2) ||
                (port == PORT_K3) ||
                (port == PORT_K4) ||
                (port == PORT_OUT1) ||
                (port == PORT_OUT2) ||
                (port == PORT_L1A) ||
                (port == PORT_L1B) ||
                (port == PORT_L2A) ||
                (port == PORT_L2B) ||
                (port == PORT_L3A) ||
                (port == PORT_L3B) ||
                (port == PORT_L4A) ||
                (port == PORT_L4B) ||
                (port == PORT_LEDRX) ||
                (port == PORT_LEDTX) ||
                (port == PORT_LEDPWR) ||
                (port == PORT_SND) ||
                (port == PORT_BEEP1) ||
                (port == PORT_BEEP2) ||
                (port == PORT_BEEP3) ||
                (port == PORT_BEEP4) ||
                (port == PORT_NOT_USED) ||
                (port == PORT_BAT)
                ;
    }

    /**
     * Range form covering 0 to 29 and 33 to 36 plus PORT_NOT_USED. CPI, RST, BAT and the beep
     * numbers are excluded.
     */
    public boolean isE510Port() {
        return (port == PORT_NOT_USED) ||
                ((port >= PORT_DET1) && (port <= PORT_K4)) ||
                ((port >= PORT_OUT1) && (port <= PORT_L4B)) ||
                ((port >= PORT_LEDRX) && (port <= PORT_SND))
                ;
    }

    /**
     * Numbers 0 to 36 and PORT_NOT_USED. RST, BAT and the beep numbers (37 to 42) are excluded.
     */
    public boolean isLegacyPort() {
        return (port == PORT_NOT_USED) ||
                ((port >= PORT_DET1) && (port <= PORT_CPI3)) ||
                ((port >= PORT_LEDRX) && (port <= PORT_SND))
                ;
    }

    /**
     * The label key follows isOut, so RST (37) and PORT_NOT_USED are shown as inputs.
     */
    public String getTypeStr() {
        return Common.getStr( (isOut()) ? "PortMapEditor.Type.Out" : "PortMapEditor.Type.In" );
    }

    /**
     * Scans the 88-entry table and ignores polarity. It returns true for 0 to 42 and 126, and
     * false for OSDP numbers and any other value.
     */
    public static boolean isPortValid(int port) {
        for (Port x : availablePorts) {
            if (x.getPort() == port) {
                return true;
            }
        }
        return false;
    }
}
