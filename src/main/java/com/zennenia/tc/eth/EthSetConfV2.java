/*
 * Builds the version-2 set-configuration packet: pack() writes the parent's packed base
 * parameters, then a CONFIGURATION_FLAGS record, then SNMPv3 credential records and an SNMPv2
 * trap-address record when those are enabled. Each record is a little-endian type short, a length
 * short and the value bytes. The setters only store values, so they must all run before pack(),
 * which reads those fields to size and fill the buffer. debugPrintData prints the fields and then
 * walks the records that follow the fixed part.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class EthSetConfV2 extends EthSetConf
{
	boolean dhcpEnabled;
	boolean peerIpOverDhcp;
	boolean snmpV3;
	boolean snmpV2;
	byte[] snmpUserName;
	byte[] snmpAuthPassword;
	byte[] snmpPrivPassword;
	byte[] snmpTrapAddress;
	/**
	 * Fixed part of the packet, which must hold the parent's packed bytes plus the five-byte flags
	 * record, because pack() adds only the SNMP records to it.
	 */
	private static final int SETCONF_V2_PKT_LEN = 62;

	public EthSetConfV2()
	{
		dhcpEnabled = false;
		peerIpOverDhcp = false;
		snmpV3 = false;
		snmpV2 = false;
		snmpUserName = null;
		snmpAuthPassword = null;
		snmpPrivPassword = null;
		snmpTrapAddress = null;
	}

	@Override
	protected byte getPacketType()
	{
		return (byte) EthTools.UDP_PACKET_TYPE_SETCONF_V2;
	}

	@Override
	public void setDhcpEnabled(boolean value)
	{
		dhcpEnabled = value;
	}

	@Override
	public void setPeerIpOverDhcp(boolean value)
	{
		peerIpOverDhcp = value;
	}

	@Override
	public void setSnmpV3(boolean value)
	{
		snmpV3 = value;
	}

	@Override
	public void setSnmpV2(boolean value)
	{
		snmpV2 = value;
	}

	@Override
	public void setSnmpUserName(String value)
	{
		// Stores the bytes in the platform default charset, so the length that pack() writes is
		// the byte count, which can exceed the character count.
		snmpUserName = value.getBytes();
	}

	@Override
	public void setSnmpAuthPassword(String value)
	{
		snmpAuthPassword = value.getBytes();
	}

	@Override
	public void setSnmpPrivPassword(String value)
	{
		snmpPrivPassword = value.getBytes();
	}

	@Override
	public void setSnmpTrapAddress(byte[] value)
	{
		snmpTrapAddress = value;
	}

	@Override
	ByteBuffer pack()
	{

		int bufferSize = SETCONF_V2_PKT_LEN;

		int sizeOfType = 2;
		int sizeOfValueLength = 2;

		// calculate packet length
		if (snmpV3)
		{
			if (snmpUserName == null || snmpAuthPassword == null || snmpPrivPassword == null)
			{
				Common.fatalErrorNoOwner("snmpV3 settings cannot be null!");
			}

			// Each record costs four header bytes plus its value: user "adm" (3 bytes) and two
			// 8-byte passwords give 62 + 7 + 12 + 12 = 93, and a 4-byte trap address adds 8 more.
			bufferSize += sizeOfType + sizeOfValueLength + snmpUserName.length;
			bufferSize += sizeOfType + sizeOfValueLength + snmpAuthPassword.length;
			bufferSize += sizeOfType + sizeOfValueLength + snmpPrivPassword.length;
		}

		if (snmpV2)
		{
			if (snmpTrapAddress == null)
			{
				Common.fatalErrorNoOwner("snmpV2 settings cannot be null!");
			}

			bufferSize += sizeOfType + sizeOfValueLength + snmpTrapAddress.length;
		}

		ByteBuffer buf = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);

		//set base params
		buf.put(super.pack());

		// set flags
		byte flags = 0;
		if (dhcpEnabled)
			flags |= EthTools.DHCP_ENABLED_MASK;
		if (peerIpOverDhcp)
			flags |= EthTools.PEER_DHCP_MASK;
		if (snmpV3)
			flags |= EthTools.SNMP_V3_MASK;
		if (snmpV2)
			flags |= EthTools.SNMP_V2_MASK;

		// The type code is the enum ordinal, so reordering the SnmpParam constants changes the
		// codes sent on the wire.
		buf.putShort((short) EthTools.SnmpParam.CONFIGURATION_FLAGS.ordinal());
		buf.putShort((short) 1); // config flags length
		buf.put(flags);

		// If SNMPv3 is enabled - add it to the message
		if (snmpV3)
		{
			buf.putShort((short) EthTools.SnmpParam.USER_NAME.ordinal());
			buf.putShort((short) snmpUserName.length);
			buf.put(snmpUserName);

			buf.putShort((short) EthTools.SnmpParam.AUTH_PASSWORD.ordinal());
			buf.putShort((short) snmpAuthPassword.length);
			buf.put(snmpAuthPassword);

			buf.putShort((short) EthTools.SnmpParam.PRIV_PASSWORD.ordinal());
			buf.putShort((short) snmpPrivPassword.length);
			buf.put(snmpPrivPassword);
		}

		// If SNMPv2 is enabled - add it to the message
		if (snmpV2)
		{
			buf.putShort((short) EthTools.SnmpParam.TRAP_ADDRESS.ordinal());
			buf.putShort((short) snmpTrapAddress.length);
			buf.put(snmpTrapAddress);
		}

		// Rewinds so the caller reads the packet from its first byte.
		buf.position(0);

		return buf;
	}

	@Override
	public void debugPrintData()
	{
		System.out.println("dhcpEnabled:[" + dhcpEnabled + "]");
		System.out.println("peerIpOverDhcp:[" + peerIpOverDhcp + "]");
		System.out.println("snmpV3:[" + snmpV3 + "]");
		System.out.println("snmpV2:[" + snmpV2 + "]");
		System.out.println("snmpUserName:[" + new String(snmpUserName) + "]");
		System.out.println("snmpTrapAddress:[" + EthTools.formatIp(snmpTrapAddress) + "]");

		ByteBuffer b = pack();
		System.out.println(Arrays.toString(b.array()));

		b.position(SETCONF_V2_PKT_LEN);
		short size = 0;
		// Moves i past each record's four header bytes plus its value, starting at offset 62 and
		// stopping at capacity; a 3-byte user name moves i from 62 to 69.
		for (int i = SETCONF_V2_PKT_LEN; i < b.capacity(); i += (4 + size))
		{
			short type = b.getShort();
			size = b.getShort();
			byte[] value = new byte[size];
			b.get(value);

			System.out.println("type:[" + type + "], size:[" + size + "], value:[" + new String(value) + "]");
		}

	}
}
