/*
 * Lists the machine's network adapters through a native call and offers a computed broadcast
 * address for each. A single instance is created on first get; getNetworkAdapters delegates to the
 * native _getNetworkAdapters on every call, which returns objects of the inner NetworkAdapter
 * class. Its NetworkAdapter method stores the adapter fields and maps the numeric type code to a
 * NetworkAdapterType.
 */
package com.zennenia.tc.platform.win32;

import java.util.Scanner;

public class NetworkAdapterInfo {

    private static NetworkAdapterInfo instance = null;

    public static enum NetworkAdapterType {

        OTHER,
        ETHERNET,
        TOKEN_RING,
        FDDI,
        PPP,
        LOOPBACK,
        SLIP,
        /**
         * Only WIRELESS overrides toString; every other constant prints its own name.
         */
        WIRELESS {

            @Override
            public String toString() {
                return "IEEE 802.11 Wi-Fi";
            }
        };
    }

    /**
     * Declared as an inner class, so each adapter belongs to a NetworkAdapterInfo instance.
     */
    public class NetworkAdapter {

        private int index;
        private String name;
        private String description;
        private String mac;
        private NetworkAdapterType type;
        private String ipAddressAddress;
        private String ipNetmaskAddress;
        private String ipGatewayAddress;

        /**
         * Fills the adapter fields; the numeric type is mapped to a NetworkAdapterType.
         */
        public void NetworkAdapter(int index, String name, String desc, String mac, int type, String addr, String netmask, String gateway) {

            // Declared with void, this is an ordinary method, not a constructor: a new
            // NetworkAdapter keeps default values in every field until this method is called on
            // it.
            this.index = index;
            this.name = name;
            this.description = desc;
            this.mac = mac;

            // Codes are matched exactly: 6 gives ETHERNET and 71 gives WIRELESS, while 1 and any
            // code not listed, such as 2, give OTHER.
            if (type == 1) {
                this.type = NetworkAdapterType.OTHER;
            } else if (type == 6) {
                this.type = NetworkAdapterType.ETHERNET;
            } else if (type == 9) {
                this.type = NetworkAdapterType.TOKEN_RING;
            } else if (type == 15) {
                this.type = NetworkAdapterType.FDDI;
            } else if (type == 23) {
                this.type = NetworkAdapterType.PPP;
            } else if (type == 24) {
                this.type = NetworkAdapterType.LOOPBACK;
            } else if (type == 28) {
                this.type = NetworkAdapterType.SLIP;
            } else if (type == 71) {
                this.type = NetworkAdapterType.WIRELESS;
            } else {
                this.type = NetworkAdapterType.OTHER;
            }

            this.ipAddressAddress = addr;
            this.ipNetmaskAddress = netmask;
            this.ipGatewayAddress = gateway;
        }

        public int getIndex() {
            return this.index;
        }

        public String getName() {
            return this.name;
        }

        public String getDescription() {
            return this.description;
        }

        public String getMAC() {
            return this.mac;
        }

        public NetworkAdapterType getType() {
            return this.type;
        }

        public String getAddress() {
            return this.ipAddressAddress;
        }

        public String getNetmask() {
            return this.ipNetmaskAddress;
        }

        public String getGateway() {
            return this.ipGatewayAddress;
        }

        /*
         * Broadcast address computed from address and netmask,
         * or 255.255.255.255 if either cannot be parsed.
         */
        public String getBroadcast() {

            String sBroadcast = "";
            String sDefault = "255.255.255.255";

            int[] address = new int[4];
            int[] netmask = new int[4];

            // Address and netmask are each read as four dot-separated integers; fewer than four
            // parts or a non-numeric part makes the method print the exception and return the
            // default. Parts after the fourth are ignored.
            Scanner sAddrScanner = new Scanner(this.ipAddressAddress).useDelimiter("\\.");
            try {
                for (int i = 0; i < 4; i++) {
                    address[i] = sAddrScanner.nextInt();
                }

            } catch (Exception xE) {
                xE.printStackTrace();
                return sDefault;
            }

            Scanner xNetmaskScanner = new Scanner(this.ipNetmaskAddress).useDelimiter("\\.");
            try {
                for (int i = 0; i < 4; i++) {
                    netmask[i] = xNetmaskScanner.nextInt();
                }

            } catch (Exception xE) {
                xE.printStackTrace();
                return sDefault;
            }

            sBroadcast += Integer.toString((address[0] | (~netmask[0])) + 256);

            for (int i = 1; i < 4; i++) {
                sBroadcast += "." + Integer.toString((address[i] | (~netmask[i])) + 256);
            }

            return sBroadcast;
        }
    }

    /**
     * Constructor.
     */ 
	private NetworkAdapterInfo() {
    }

    /**
     * Created lazily on the first call and reused by every later call.
     */
    public static NetworkAdapterInfo get() {
        if (NetworkAdapterInfo.instance == null) {
            NetworkAdapterInfo.instance = new NetworkAdapterInfo();
        }

        return NetworkAdapterInfo.instance;
    }

    /**
     * Each call asks native code again; nothing is cached.
     */
    public NetworkAdapter[] getNetworkAdapters() {
		return _getNetworkAdapters();
    }

    private static native NetworkAdapter[] _getNetworkAdapters();
}
