/*
 * Models one hardware port of the port map as a port number plus an inversion flag, and turns it
 * into user-facing text through Common resource keys built from "Port.<number>". getBasicName
 * picks a branch-specific key when one exists and otherwise falls back to the generic key.
 * getInversionName supplies the state label, and getName joins the two. The static availablePorts
 * table holds every selectable number in both polarities and backs isPortValid. PortSelecter
 * groups the plain and inverted Port of one number, so a list can show a single entry and map the
 * chosen state label back to a Port.
 */
package com.zennenia.tc.hwtab.confedit.portmap;

import com.zennenia.tc.Common;
import com.zennenia.tc.unit1.fw.ControllerInfo;

import java.util.ArrayList;

@SuppressWarnings("RedundantIfStatement")
public class Port {

	/**
	 * There is no range check, so a Port can be built for a number that is not in availablePorts;
	 * isPortValid is the separate test for that.
	 */
	public Port(int port, boolean inversion) {
		this.port = port;
		this.inversion = inversion;
	}
	
	/**
	 * Two ports are equal only when both the number and the polarity match, so Port(5,false) and
	 * Port(5,true) are different entries; hashCode follows the same rule.
	 */
	public boolean equals(Object obj){
		if (!(obj instanceof Port))
			return false;
		Port objImpl = (Port) obj;
		return objImpl.port == this.port && objImpl.inversion == this.inversion;
	}
	public int hashCode() {
		// Sets bit 7 for inverted ports. Every number in the table (0 to 42 and 126) is below 128,
		// so the bit never overlaps the number: Port(13,true) hashes to 141 and Port(13,false) to
		// 13.
		return this.port | (this.inversion ? 128 : 0);
	}
	
	public int getPort(){
		return port;
	}
	
	public boolean getInversion(){
		return inversion;
	}

  public static Port[] getAvailablePorts() {
      // Returns the static table itself. It is built once in the static initializer and holds 88
      // entries, ordered by number, with the plain port before the inverted one and PORT_NOT_USED
      // last.
      return availablePorts;
  }

	public String getName(){
		// A branch id of -1 makes getBasicName skip every branch-specific key and return the
		// generic "Port.<number>" text.
		return getName(-1);
	}

	public String getName(int branchId){
		// Example: an inverted port 13 with no branch gives getStr("Port.13") + ", " +
		// getStr("Port.13.1").
		return getBasicName(branchId) + ", " + getInversionName();
	}

	public String getBasicName() {
		return getBasicName(-1);
	}

	/**
	 * The branch checks form one else-if chain, so only the first predicate that holds has its
	 * specific keys tried. A null from getStrIfAvailable means that key gave nothing, and the
	 * search goes on to the fallbacks below.
	 */
	public String getBasicName(int branchId){
		String resStr = "Port." + port;
		if (branchId < 0)
			return Common.getStr(resStr);
		else if(ControllerInfo.isE2(branchId)){
			String result = Common.getStrIfAvailable(resStr + ".E2");
			if (result != null)
				return result;
		}else if(ControllerInfo.isE4(branchId)){
			String result = Common.getStrIfAvailable(resStr + ".E4");
			if (result != null)
				return result;
		}else if(ControllerInfo.isE310Rev14(branchId)){
			String result = Common.getStrIfAvailable(resStr + ".E310");
			// The shared ".E310" key is tried before the revision key ".E310.Rev14"; the other
			// revision branches follow the same order.
			if (result == null) result = Common.getStrIfAvailable(resStr + ".E310.Rev14");
			if (result != null)
				return result;
		}else if(ControllerInfo.isE310Rev13(branchId)){
			String result = Common.getStrIfAvailable(resStr + ".E310");
			if (result == null) result = Common.getStrIfAvailable(resStr + ".E310.Rev13");
			if (result != null)
				return result;
		}else if(ControllerInfo.isE210Rev10(branchId)){
			String result = Common.getStrIfAvailable(resStr + ".E210");
			if (result == null) result = Common.getStrIfAvailable(resStr + ".E210.Rev10");
			if (result != null)
				return result;
		}else if(ControllerInfo.isE210Rev13(branchId)){
			String result = Common.getStrIfAvailable(resStr + ".E210");
			if (result == null) result = Common.getStrIfAvailable(resStr + ".E210.Rev13");
			if (result != null)
				return result;
		}else if (ControllerInfo.isE510(branchId)) {
			String result = Common.getStrIfAvailable(resStr + ".E510");
			if (result != null)
				return result;
		}else if (ControllerInfo.isE500U(branchId)) {
			String result = Common.getStrIfAvailable(resStr + ".E500U");
			if (result != null)
				return result;
		}

		// This second fallback is tried only when isE2, isE4, isE310 or isE210 holds and no
		// earlier key returned text. Example: port 13 on a branch that passes both isE310Rev13 and
		// isE310 tries "Port.13.E310", then "Port.13.E310.Rev13", then "Port.13.E2E4", then
		// "Port.13".
		if (ControllerInfo.isE2(branchId) || ControllerInfo.isE4(branchId) || ControllerInfo.isE310(branchId) ||
				ControllerInfo.isE210(branchId)) {
			String result = Common.getStrIfAvailable(resStr + ".E2E4");
			if (result != null)
				return result;
		}
		// Also reached for branches that match none of the checks. The generic key goes through
		// getStr rather than getStrIfAvailable.
		return Common.getStr(resStr);
	}

	public String getInversionName(){
		// The key is "Port.<number>.1" when inverted and "Port.<number>.0" otherwise, so each port
		// number has its own pair of state labels instead of one shared pair.
		return Common.getStr("Port." + port + "." + (inversion ? "1" : "0"));
	}
	
	public String toString(){
		return getName();
	}

	/**
	 * Only the number is tested, not the inversion flag. Numbers not listed here, such as the DET
	 * ports, PORT_OPD, PORT_FIRE, PORT_DCD, PORT_RST, PORT_BAT and PORT_NOT_USED, are reported as
	 * inputs by getTypeStr.
	 */
	public boolean isOut() {
		return
			port == PORT_SND             ||
			port == PORT_K1              ||
			port == PORT_K2              ||
			port == PORT_K3              ||
			port == PORT_K4              ||
			port == PORT_OUT1            ||
			port == PORT_OUT2            ||
			port == PORT_OUT3            ||
			port == PORT_OUT4            ||
			port == PORT_OUT5            ||
			port == PORT_L1A             ||
			port == PORT_L1B             ||
			port == PORT_L2A             ||
			port == PORT_L2B             ||
			port == PORT_L3A             ||
			port == PORT_L3B             ||
			port == PORT_L4A             ||
			port == PORT_L4B             ||
			port == PORT_CPI1            ||
			port == PORT_CPI2            ||
			port == PORT_CPI3            ||
			port == PORT_LEDRX						||
			port == PORT_LEDTX						||
			port == PORT_LEDPWR					 ||
			port == Port.PORT_BEEP1 ||
			port == Port.PORT_BEEP2 || 
			port == Port.PORT_BEEP3 || 
			port == Port.PORT_BEEP4
		;
	}

	/**
	 * This is an explicit list rather than a range. Because only the number is tested, both
	 * polarities of a number pass or fail together.
	 */
	public boolean isE2Port() {
		return
			port == PORT_DET1	  ||
			port == PORT_DET2	  ||
			port == PORT_DET3	  ||
			port == PORT_DET4	  ||
			port == PORT_DET9	  ||
			port == PORT_OPD	  ||
			port == PORT_FIRE	  ||
			port == PORT_DCD	  ||
			port == PORT_K1		  ||
			port == PORT_K2		  ||
			port == PORT_OUT1	  ||
			port == PORT_L1A	  ||
			port == PORT_L1B	  ||
			port == PORT_L2A	  ||
			port == PORT_L2B	  ||
			port == PORT_LEDRX	  ||
			port == PORT_LEDTX	  ||
			port == PORT_LEDPWR	  ||
			port == PORT_SND      ||
			port == PORT_BEEP1	  ||
			port == PORT_BEEP2	  ||
			port == Port.PORT_NOT_USED ||
			port == Port.PORT_BAT
		;
	}

	/**
	 * Compared with isE310Rev13Port, this list lacks PORT_OPD, PORT_L1A and PORT_L2A.
	 */
	public boolean isE310Rev14Port(){
		return
		port == PORT_DET1	  ||
		port == PORT_DET2	  ||
		port == PORT_DET3	  ||
		port == PORT_DET4	  ||
		port == PORT_DET5	  ||  
		port == PORT_FIRE	  ||
		port == PORT_K1		  ||
		port == PORT_K2		  ||
		port == PORT_L1B	  ||
		port == PORT_L2B	  ||
		port == PORT_LEDPWR	  || 
		port == PORT_SND      ||
		port == Port.PORT_NOT_USED 
	;
	}

	public boolean isE310Rev13Port(){
		return
		port == PORT_DET1	  ||
		port == PORT_DET2	  ||
		port == PORT_DET3	  ||
		port == PORT_DET4	  ||
		port == PORT_DET5	  ||
		port == PORT_OPD	  ||  
		port == PORT_FIRE	  ||
		port == PORT_K1		  ||
		port == PORT_K2		  ||
		port == PORT_L1A	  ||
		port == PORT_L1B	  ||
		port == PORT_L2A	  ||
		port == PORT_L2B	  ||
		port == PORT_LEDPWR	  || 
		port == PORT_SND      ||
		port == Port.PORT_NOT_USED 
	;
	}

	/**
	 * Compared with isE210Rev13Port, this list lacks PORT_L1A and PORT_L2A but keeps PORT_OPD.
	 */
	public boolean isE210Rev10Port(){
		return
		port == PORT_DET1	  ||
		port == PORT_DET2	  ||
		port == PORT_DET3	  ||
		port == PORT_DET4	  ||
		port == PORT_DET5	  ||  
		port == PORT_OPD	  ||
		port == PORT_FIRE	  ||
		port == PORT_K1		  ||
		port == PORT_K2		  ||
		port == PORT_L1B	  ||
		port == PORT_L2B	  ||
		port == PORT_LEDPWR	  || 
		port == PORT_SND      ||
		port == Port.PORT_NOT_USED 
	;
	}

	/**
	 * Accepts the same set of numbers as isE310Rev13Port.
	 */
	public boolean isE210Rev13Port(){
		return
		port == PORT_DET1	  ||
		port == PORT_DET2	  ||
		port == PORT_DET3	  ||
		port == PORT_DET4	  ||
		port == PORT_DET5	  ||
		port == PORT_OPD	  ||  
		port == PORT_FIRE	  ||
		port == PORT_K1		  ||
		port == PORT_K2		  ||
		port == PORT_L1A	  ||
		port == PORT_L1B	  ||
		port == PORT_L2A	  ||
		port == PORT_L2B	  ||
		port == PORT_LEDPWR	  || 
		port == PORT_SND      ||
		port == Port.PORT_NOT_USED 
	;
	}

	/**
	 * The widest explicit list. It accepts every base number except PORT_OUT3 to PORT_OUT5, the
	 * three CPI ports and PORT_RST.
	 */
	public boolean isE4Port() {
		return
		port == PORT_DET1	  ||
		port == PORT_DET2	  ||
		port == PORT_DET3	  ||
		port == PORT_DET4	  ||
		port == PORT_DET5	  ||  
		port == PORT_DET6	  ||
		port == PORT_DET7	  ||
		port == PORT_DET8	  ||
		port == PORT_DET9	  ||
		port == PORT_DET10	  ||
		port == PORT_OPD	  ||
		port == PORT_FIRE	  ||
		port == PORT_DCD	  ||
		port == PORT_K1		  ||
		port == PORT_K2		  ||
		port == PORT_K3		  ||
		port == PORT_K4		  ||
		port == PORT_OUT1	  ||
		port == PORT_OUT2	  ||
		port == PORT_L1A	  ||
		port == PORT_L1B	  ||
		port == PORT_L2A	  ||
		port == PORT_L2B	  ||
		port == PORT_L3A	  ||
		port == PORT_L3B	  ||
		port == PORT_L4A	  ||
		port == PORT_L4B	  ||
		port == PORT_LEDRX	  ||
		port == PORT_LEDTX	  ||
		port == PORT_LEDPWR	  || 
		port == PORT_SND      ||
		port == PORT_BEEP1	  ||
		port == PORT_BEEP2	  ||
		port == PORT_BEEP3	  ||  
		port == PORT_BEEP4	  || 
		port == Port.PORT_NOT_USED  ||
		port == Port.PORT_BAT
		;
	}


	/**
	 * The range form depends on the numeric order of the constants. It accepts 0 to 29 (PORT_DET1
	 * to PORT_L4B), 33 to 36 (PORT_LEDRX to PORT_SND) and 126, so the CPI ports 30 to 32,
	 * PORT_RST, PORT_BAT and the four beep ports fail. Renumbering the constants changes what
	 * passes.
	 */
	public boolean isE510Port(){
		return
				port == Port.PORT_NOT_USED ||
					(port >= Port.PORT_DET1 && port <= Port.PORT_L4B ) ||
					(port >= Port.PORT_LEDRX && port <= Port.PORT_SND) ;
	}

	/**
	 * Accepts 0 to 36 plus 126, so PORT_RST, PORT_BAT and the four beep ports fail.
	 */
	public boolean isLegacyPort(){
		return
				port == Port.PORT_NOT_USED ||
						(port >= Port.PORT_DET1 && port <= Port.PORT_SND) ;
	}

	public String getTypeStr() {
		// Uses the same two resource keys as LogicLine.getTypeStr, so ports and logic lines show
		// matching type labels.
		return Common.getStr(isOut() ? "PortMapEditor.Type.Out" :
							           "PortMapEditor.Type.In");
	}

	/**
	 * Does a linear scan over the 88 table entries. It returns true for 0 to 42 and 126, and false
	 * for the OSDP numbers 68 to 91, which are not in the table.
	 */
	public static boolean isPortValid(int port) {
		for (Port x : availablePorts)
			if (x.getPort() == port)
				return true;
		return false;
	}

    /**
     * Holds the plain and inverted forms of one port number for one branch. toString gives the
     * list label, while getPort and getInvName translate between a state label and the matching
     * Port.
     */
    public static class PortSelecter
    {
        private final Port instance;
        private final Port invInstance;
        private final int  branchId;

        /**
         * branchId is read only by toString, where it selects the branch-specific name.
         */
        public PortSelecter(Port p, Port invP, int branchId)
        {
            instance = p;
            invInstance = invP;
            this.branchId = branchId;
        }

        public PortSelecter(Port p, Port invP)
        {
            // A branch id of -1 makes toString show the generic name.
            this(p, invP, -1);
        }

        public Port getPort(String invName)
        {
            // The inverted instance is checked first, so if both state labels resolve to the same
            // text the inverted Port is returned. Text that matches neither label gives null.
            if (invName.equals(invInstance.getInversionName()))
                return invInstance;
            if (invName.equals(instance.getInversionName()))
                return instance;
            return null;
        }

        public String getInvName(boolean inv)
        {
            if (inv)
                return invInstance.getInversionName();
            return instance.getInversionName();
        }

        public boolean contain(Port p)
        {
			// Compares by value through Port.equals, so a new Port with the same number and flag
			// counts as contained; p must be non-null.
			return p.equals(instance) || p.equals(invInstance);
        }

        public String toString()
        {
            // getBasicName ignores the inversion flag, so using either instance would give the
            // same label.
            return instance.getBasicName(branchId);
        }
    }
	
	private static final Port[] availablePorts;
	static {
		// A capacity of 100 covers the 88 entries. The loop bound 42 equals PORT_BEEP4, the
		// highest base constant, so a new base constant above it must also raise this bound to
		// appear in the table and pass isPortValid.
		ArrayList<Port> ports = new ArrayList<Port> (100);
		for (int i = 0; i <= 42; i++){
			ports.add(new Port(i, false));
			ports.add(new Port(i, true ));
		}
		// PORT_NOT_USED is added separately because 126 is outside the 0 to 42 loop.
		ports.add(new Port(Port.PORT_NOT_USED, false));
		ports.add(new Port(Port.PORT_NOT_USED, true));
		availablePorts = ports.toArray(new Port[0]);
	}

	/**
	 * Get port value
	 */
	private int port;
	/**
	 * The polarity flag. It selects the ".1" or ".0" state label and bit 7 of hashCode.
	 */
	private boolean inversion;

	/**
	 * Base port values
	 */
	public final static int PORT_DET1 = 0;
	/**
	 * The base numbers run from 0 to 42 without gaps, and isE510Port and isLegacyPort rely on that
	 * order.
	 */
	public final static int PORT_DET2 = 1;
	public final static int PORT_DET3 = 2;
	public final static int PORT_DET4 = 3;
	public final static int PORT_DET5 = 4;
	public final static int PORT_DET6 = 5;
	public final static int PORT_DET7 = 6;
	public final static int PORT_DET8 = 7;
	public final static int PORT_DET9 = 8;
	public final static int PORT_DET10 = 9;
	
	public final static int PORT_OPD = 10;
	public final static int PORT_FIRE = 11;
	public final static int PORT_DCD = 12;
	
	public final static int PORT_K1 = 13;
	public final static int PORT_K2 = 14;
	public final static int PORT_K3 = 15;
	public final static int PORT_K4 = 16;
	
	public final static int PORT_OUT1 = 17;
	public final static int PORT_OUT2 = 18;
	public final static int PORT_OUT3 = 19;
	public final static int PORT_OUT4 = 20;
	public final static int PORT_OUT5 = 21;

	public final static int PORT_L1A = 22;
	public final static int PORT_L1B = 23;
	public final static int PORT_L2A = 24;
	public final static int PORT_L2B = 25;
	public final static int PORT_L3A = 26;
	public final static int PORT_L3B = 27;
	public final static int PORT_L4A = 28;
	public final static int PORT_L4B = 29;
	
	public final static int PORT_CPI1 = 30;
	public final static int PORT_CPI2 = 31;
	public final static int PORT_CPI3 = 32;
	
	public final static int PORT_LEDRX = 33;
	public final static int PORT_LEDTX = 34;
	public final static int PORT_LEDPWR = 35;

	public final static int PORT_SND = 36;	
	public final static int PORT_RST = 37;
	
	public final static int PORT_BAT = 38;

	public final static int PORT_BEEP1 = 39;
	public final static int PORT_BEEP2 = 40;
	
	public final static int PORT_BEEP3 = 41;
	public final static int PORT_BEEP4 = 42;
	
	

	/**
	 * None of the OSDP numbers is in availablePorts. They fail isPortValid and every family
	 * predicate, and isOut reports them as inputs.
	 */
	public final static int OSDP_P1_IN1 = 68;
	public final static int OSDP_P1_IN2 = 69;
	public final static int OSDP_P1_IN3 = 70;
	
	public final static int OSDP_P2_IN1 = 71;
	public final static int OSDP_P2_IN2 = 72;
	public final static int OSDP_P2_IN3 = 73;
	
	public final static int OSDP_P3_IN1 = 74;	
	public final static int OSDP_P3_IN2 = 75;
	public final static int OSDP_P3_IN3 = 76;
	
	public final static int OSDP_P4_IN1 = 77;
	public final static int OSDP_P4_IN2 = 78;
	public final static int OSDP_P4_IN3 = 79;
	
	public final static int OSDP_P5_IN1 = 80;
	public final static int OSDP_P5_IN2 = 81;
	public final static int OSDP_P5_IN3 = 82;
	
	public final static int OSDP_P6_IN2 = 84;
	public final static int OSDP_P6_IN1 = 83;
	public final static int OSDP_P6_IN3 = 85;
	
	public final static int OSDP_P7_IN1 = 86;
	public final static int OSDP_P7_IN2 = 87;
	public final static int OSDP_P7_IN3 = 88;
	
	public final static int OSDP_P8_IN1 = 89;
	public final static int OSDP_P8_IN2 = 90;	
	public final static int OSDP_P8_IN3 = 91;   

	/**
	 * 126 is outside the contiguous base range, which is why the range predicates and the static
	 * table handle it separately.
	 */
	public final static int PORT_NOT_USED = 126;
}
