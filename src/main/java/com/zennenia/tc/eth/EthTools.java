/*
 * Holds the management protocol's constants: packet type codes, UDP ports, the broadcast address,
 * flag bits and SNMP record codes. Its static helpers parse, format and check IP addresses,
 * netmasks, MAC addresses, host names and ports. The parsers return null on bad input, and their
 * Safe variants return zero-filled arrays instead, which isIpSet and isMacSet then report as
 * unset.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

public class EthTools
{
	/**
	 * Holds one mask entry per byte of a 16-byte password field, applied by xorPassword.
	 */
	public final static int[] PASSWORD_XOR_MASK = // 16 values
	{ 18, 6, 143, 150, 203, 149, 187, 88, 31, 181, 249, 181, 73, 138, 111, 238 };
	public final static int UDP_PACKET_TYPE_DATA = 0x01;
	public final static int UDP_PACKET_TYPE_GETCONF = 0x02;
	public final static int UDP_PACKET_TYPE_GETCONFREPLY = 0x03;
	public final static int UDP_PACKET_TYPE_SETCONF = 0x04;
	public final static int UDP_PACKET_TYPE_SETCONFREPLY = 0x05;
	public final static int UDP_PACKET_TYPE_GETCONFREPLY_V2 = 0x09;
	public final static int UDP_PACKET_TYPE_SETCONF_V2 = 0x0a;
	public final static int UDP_PACKET_TYPE_SETCONFREPLY_V2 = 0x0b;
	public final static int UDP_PACKET_TYPE_GETCONFREPLY_V3 = 0x0c;
	public final static int UDP_PACKET_TYPE_SETCONF_V3 = 0x0d;
	public final static int UDP_PORT_TRAFFIC = 3304;
	public final static int UDP_PORT_MNG = 3303;
	public final static InetSocketAddress BROADCAST_SOCKET_ADDRESS = new InetSocketAddress("255.255.255.255", UDP_PORT_MNG);
	/**
	 * These bits are ORed into the one-byte configuration flags value by the SetConf packet
	 * builders.
	 */
	public final static int DHCP_ENABLED_MASK = 0x01;
	public final static int PEER_DHCP_MASK = 0x02;
	public final static int SNMP_V3_MASK = 0x04;
	public final static int SNMP_V2_MASK = 0x08;
	public final static String DEFAULT_PASSWORD = "sphinx";
	/**
	 * Read once from Configuration when the class is first loaded.
	 */
	public static boolean IS_DEBUG_MODE = Configuration.get().getValueBoolean("DebugNetworkAdapters");

	private EthTools()
	{
	}

	public static String formatMac(byte[] b)
	{
		if (b == null || b.length < 6)
			return "?";

		return String.format("%s:%s:%s:%s:%s:%s", Common.formatOctetHex(b[0]), Common.formatOctetHex(b[1]),
				Common.formatOctetHex(b[2]), Common.formatOctetHex(b[3]), Common.formatOctetHex(b[4]),
				Common.formatOctetHex(b[5]));
	}

	public static String formatIp(byte[] b)
	{
		if (b == null || b.length < 4)
			return "?";

		// Masking with 0xff turns signed bytes into 0-255, so byte -64 prints as 192.
		return String.format("%d.%d.%d.%d", Integer.valueOf(b[0] & 0x000000ff), Integer.valueOf(b[1] & 0x000000ff),
				Integer.valueOf(b[2] & 0x000000ff), Integer.valueOf(b[3] & 0x000000ff));
	}

	public static Vector<InetAddress> getHostAddresses()
	{
		Vector<InetAddress> r = new Vector<InetAddress>();
		try
		{
			Enumeration<NetworkInterface> hostIfacesSet = NetworkInterface.getNetworkInterfaces();
			while (hostIfacesSet.hasMoreElements())
			{
				Enumeration<InetAddress> addrSet = hostIfacesSet.nextElement().getInetAddresses();
				while (addrSet.hasMoreElements())
				{
					InetAddress addr = addrSet.nextElement();
					// Loopback addresses are skipped; on SocketException the addresses gathered so
					// far are returned.
					if (addr.isLoopbackAddress())
						continue;
					r.add(addr);
				}
			}
		}
		catch (SocketException e)
		{
		}

		return r;
	}

	public static byte[] parseIp(String s)
	{
		String[] sa = s.split("\\.");
		if (sa.length != 4)
			return null;

		byte[] r = new byte[4];
		for (int i = 0; i < 4; ++i)
		{
			int x = -1;
			try
			{
				x = Integer.parseInt(sa[i]);
			}
			catch (Exception e)
			{
			}
			if (x < 0 || x > 255)
				return null;
			r[i] = (byte) x;
		}

		return r;
	}

	public static byte[] parseIpSafe(String s)
	{
		byte[] r = parseIp(s);
		if (r == null)
			r = new byte[4];
		return r;
	}

	public static boolean checkIp(String s, boolean isNetMask)
	{
		byte[] ip = parseIp(s);
		if (ip == null)
			return false;

		if (isNetMask)
		{
			// Reverses the octets so that bit i of the 32-bit value sits in ip1[i >> 3] at bit i &
			// 7; counting i down from 31 then visits the first octet's top bit first.
			byte[] ip1 = new byte[4];
			ip1[0] = ip[3];
			ip1[1] = ip[2];
			ip1[2] = ip[1];
			ip1[3] = ip[0];
			boolean leftpart = true;
			for (int i = 31; i >= 0; --i)
			{
				boolean bit = ((ip1[i >> 3] & (1 << (i & 7))) != 0);
				if (leftpart)
				{
					if (!bit)
						leftpart = false;
				}
				else
				{
					if (bit)
						return false;
				}
			}
			if (leftpart)
				return false;
		}

		return true;
	}

	public static byte[] parseMac(String mac)
	{
		if (mac == null)
			return null;
		// Removing the separators lets colon, dash and dotted forms all reduce to 12 hex digits.
		mac = mac.replace(":", "").replace("-", "").replace(".", "");
		if (mac.length() != 12)
			return null;

		byte[] r = new byte[6];
		for (int i = 0; i < 6; ++i)
		{
			try
			{
				r[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
			}
			catch (Exception xE)
			{
				return null;
			}
		}

		return r;
	}

	public static byte[] parseMacSafe(String s)
	{
		byte[] r = parseMac(s);
		if (r == null)
			r = new byte[6];
		return r;
	}

	public static void xorPassword(byte[] array, int offset)
	{
		// Requires at least 16 bytes from offset; XOR is its own inverse, so a second call at the
		// same offset restores the bytes.
		if (array == null || (array.length - offset) < 16)
			Common.fatalErrorNoOwner("xorPassword: invalid array/pos");

		for (int i = 0; i < 16; ++i)
			array[offset + i] ^= PASSWORD_XOR_MASK[i]; // compound assignment narrows the result back to byte
	}

	public static boolean compareMac(byte[] mac1, byte[] mac2)
	{
		if (mac1 == null || mac2 == null)
			return false;

		if (mac1.length != 6 || mac2.length != 6)
			return false;

		for (int i = 0; i < 6; ++i)
		{
			if (mac1[i] != mac2[i])
				return false;
		}

		return true;
	}

	public static boolean isSameNet(byte ip1[], byte ip2[], byte ipMask[])
	{
		if (ip1 == null || ip2 == null || ipMask == null)
			return false;

		for (int i = 0; i < ip1.length; ++i)
		{
			if ((ip1[i] & ipMask[i]) != (ip2[i] & ipMask[i]))
				return false;
		}

		return true;
	}

	public static boolean compareIp(byte[] ip1, byte[] ip2)
	{
		// Compares only the first four bytes, so both arrays must be non-null and hold at least
		// four.
		return (ip1[0] == ip2[0]) && (ip1[1] == ip2[1]) && (ip1[2] == ip2[2]) && (ip1[3] == ip2[3]);
	}

	public static boolean isIpSet(byte[] ip)
	{
		if (ip == null)
			return false;
		if (ip.length != 4)
			return false;

		// True only for a four-byte array with at least one nonzero byte.
		boolean isSet = false;
		for (byte ipPart : ip)
		{
			if (ipPart != 0)
			{
				isSet = true;
				break;
			}
		}

		return isSet;
	}

	public static boolean isMacSet(byte[] mac)
	{
		if (mac == null)
			return false;
		if (mac.length != 6)
			return false;

		boolean bIsSet = false;
		for (byte macPart : mac)
		{
			if (macPart != 0)
			{
				bIsSet = true;
				break;
			}
		}

		return bIsSet;
	}

	public static boolean checkHostName(String value)
	{
		// value must not be null; empty names, any colon and a leading dot are rejected.
		if (value.length() < 1)
			return false;
		if (value.contains(":"))
			return false;
		if (value.charAt(0) == '.')
			return false;

		return true;
	}

	public static boolean checkPort(String value)
	{
		int x = parsePort(value);
		return (x != -1);
	}

	public static int parsePort(String value)
	{
		int x = -1;
		try
		{
			x = Integer.parseInt(value);
		}
		catch (Exception xE)
		{
		}

		// The valid range is 1 to 65534; -1 marks both unparsable and out-of-range input, and
		// checkPort relies on that.
		if ((x < 1) || (x > 65534))
			x = -1;

		return x;
	}

	// -----------------------------------------------------------------------
	enum SnmpParam
	{
		/**
		 * The ordinals are the record type codes written by the packet builders, so the order of
		 * the constants fixes the wire codes.
		 */
		SYS_NAME,
		SYS_CONTRACT,
		SYS_LOCATION,
		USER_NAME,
		AUTH_PASSWORD,
		PRIV_PASSWORD,
		AUTH_ALGO,
		PRIV_ALGO,
		TRAP_ADDRESS,
		CONFIGURATION_FLAGS,
		UNKNOWN,
		SERIAL_NUMBER,
		KEY_CONTROLLER_HOST_NAME,
		KEY_CONTROLLER_VENDOR_CLASS,
		KEY_CONTROLLER_USER_CLASS,
		KEY_DNS_SERVER,
		KEY_SERVER_DOMAIN_NAME;

		/**
		 * Maps only codes 0 to 9; any other code, including the ordinals of UNKNOWN and the
		 * constants after it, returns null.
		 */
		public static SnmpParam getByCode(int code)
		{
			if (code == 0)
				return SYS_NAME;
			if (code == 1)
				return SYS_CONTRACT;
			if (code == 2)
				return SYS_LOCATION;
			if (code == 3)
				return USER_NAME;
			if (code == 4)
				return AUTH_PASSWORD;
			if (code == 5)
				return PRIV_PASSWORD;
			if (code == 6)
				return AUTH_ALGO;
			if (code == 7)
				return PRIV_ALGO;
			if (code == 8)
				return TRAP_ADDRESS;
			if (code == 9)
				return CONFIGURATION_FLAGS;
			return null;
		}

		@Override
		public String toString()
		{
			// Display text comes from Common.getStr under "EthTools.SnmpParam." plus the
			// constant's name.
			return Common.getStr("EthTools.SnmpParam." + name());
		}
	}
}
