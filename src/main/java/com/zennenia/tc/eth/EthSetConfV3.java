package com.zennenia.tc.eth;

import com.zennenia.tc.Common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Set-configuration packet with a plain header, followed by the HMAC, the salt and an encrypted,
 * zero-padded payload.
 */
public class EthSetConfV3 extends EthSetConf
{
	/**
	 * Plain header length: 1 type + 6 MAC + 4 IP + 4 mask + 4 gateway + 4 peer IP + 2 port = 25.
	 */
	private static final int SETCONF_V3_PKT_BASE_LEN = 25;

	/**
	 * Block size for payload padding, and also the fixed width of each password field.
	 */
	private static final int BLOCK_SIZE = 16;

	/**
	 * Built from the truncated current password and passed to encryptControllerData in pack().
	 */
	private char[] encryptionPassword;

	boolean dhcpEnabled;
	boolean peerIpOverDhcp;
	boolean snmpV3;
	boolean snmpV2;
	byte[] snmpUserName;
	byte[] snmpAuthPassword;
	byte[] snmpPrivPassword;
	byte[] snmpTrapAddress;
	private boolean dnsEnabled;
	private byte[] dnsIpAddressBytes;
	private byte[] serverFqdnBytes;

	public EthSetConfV3()
	{
		dhcpEnabled = false;
		peerIpOverDhcp = false;
		snmpV3 = false;
		snmpV2 = false;
		snmpUserName = null;
		snmpAuthPassword = null;
		snmpPrivPassword = null;
		snmpTrapAddress = null;
		dnsIpAddressBytes = null;
		serverFqdnBytes = null;
	}

	@Override
	protected byte getPacketType()
	{
		return (byte) EthTools.UDP_PACKET_TYPE_SETCONF_V3;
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
	public void setDnsEnabled(boolean dnsEnabled)
	{
		this.dnsEnabled = dnsEnabled;
	}

	@Override
	public void setDnsIpAddressBytes(byte[] dnsIpAddressBytes)
	{
		this.dnsIpAddressBytes = dnsIpAddressBytes;
	}

	@Override
	public void setServerFqdnBytes(byte[] serverFqdnBytes)
	{
		this.serverFqdnBytes = serverFqdnBytes;
	}

	@Override
	public void setCurrentPassword(String value)
	{
		// At most 15 bytes are copied, so the last byte stays zero as terminator. For example, a
		// 20-byte value keeps only its first 15 bytes.
		currentPassword = new byte[BLOCK_SIZE]; // 15 chars + last char as null

		final byte[] b = Common.strToBytes(value);

		int len = b.length;
		if (len > BLOCK_SIZE - 1)
			len = BLOCK_SIZE - 1;
		System.arraycopy(b, 0, currentPassword, 0, len);

		// Taken from the truncated buffer rather than from value, so encryption uses the same
		// bytes the field holds.
		encryptionPassword = Common.bytesToStr(currentPassword).toCharArray();
	}

	@Override
	public void setNewPassword(String value)
	{
		// pack() writes this field unchanged, so it has to be set before packing.
		newPassword = new byte[BLOCK_SIZE]; // 15 chars + last char as null

		final byte[] b = Common.strToBytes(value);

		int len = b.length;
		if (len > BLOCK_SIZE - 1)
			len = BLOCK_SIZE - 1;
		System.arraycopy(b, 0, newPassword, 0, len);
	}

	/**
	 * Packet has following structure
	 *   byte 0: packetType (13) (0x0d)
	 *   byte 1-6: MAC address of destination adapter
	 *   byte 7-10: current IP address of destination adapter
	 *   byte 11-14: subnet mask of destination adapter
	 *   byte 15-18: Gateway IP address
	 *   byte 19-22: Peer IP address
	 *   byte 23-24: Peer port
	 *   then: HMAC, salt, encrypted payload
	 *
	 *   encrypted payload:
	 *   byte 0-1: payload length (without padding)
	 *   byte 2-17: assigned new password value (null terminated string)
	 *   then option records: type (short), value length (short), value;
	 *   CONFIGURATION_FLAGS comes first, its value is a one-byte flags bitmask
	 *   zero padding so the payload size is divisible by 16
	 */
	@Override
	ByteBuffer pack()
	{
		// The payload length counts its own 2-byte field.
		int payloadSize = 2; // packet payload length field value size
		payloadSize += BLOCK_SIZE; // new assigned password length;

		int sizeOfType = 2;
		int sizeOfValueLength = 2;

		// CONFIGURATION_FLAGS property
		payloadSize += sizeOfType;
		payloadSize += sizeOfValueLength;
		payloadSize += 1; // size of configFlags

		// calculate packet length
		if (snmpV3)
		{
			if (snmpUserName == null || snmpAuthPassword == null || snmpPrivPassword == null)
			{
				Common.fatalErrorNoOwner("snmpV3 settings cannot be null!");
			}

			payloadSize += sizeOfType; // key type size
			payloadSize += sizeOfValueLength; // key value size
			payloadSize += snmpUserName.length;

			payloadSize += sizeOfType; // key type size
			payloadSize += sizeOfValueLength; // key value size
			payloadSize += snmpAuthPassword.length;

			payloadSize += sizeOfType; // key type size
			payloadSize += sizeOfValueLength; // key value size
			payloadSize += snmpPrivPassword.length;
		}

		if (snmpV2)
		{
			if (snmpTrapAddress == null)
			{
				Common.fatalErrorNoOwner("snmpV2 settings cannot be null!");
			}

			payloadSize += sizeOfType; // key type size
			payloadSize += sizeOfValueLength; // key value size
			payloadSize += snmpTrapAddress.length;
		}

		// With dnsEnabled, the DNS address and the server FQDN are counted and written as a pair,
		// so both must be set.
		if (dnsEnabled)
		{
			payloadSize += sizeOfType; // key type size
			payloadSize += sizeOfValueLength; // key value size
			payloadSize += dnsIpAddressBytes.length;

			payloadSize += sizeOfType; // key type size
			payloadSize += sizeOfValueLength; // key value size
			payloadSize += serverFqdnBytes.length;
		}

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

		// final payload (encrypted) length MUST be divisible by BLOCK_SIZE
		int paddingSize = BLOCK_SIZE - payloadSize % BLOCK_SIZE;
		// A payload that is already aligned needs no extra block. For example, 39 bytes gets 9
		// bytes of padding (48 total), while 32 bytes gets 0 instead of 16.
		paddingSize = paddingSize == BLOCK_SIZE ? 0 : paddingSize;

		// Allocate memory
		final ByteBuffer payloadBuffer = ByteBuffer.allocate(payloadSize + paddingSize); // payload buffer
		// The length field written first holds payloadSize without padding, which tells the
		// receiver where the zero padding starts.
		payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);

		//PAYLOAD STARTS HERE
		payloadBuffer.putShort((short) payloadSize);

		// fill encrypted buffer with other controller values
		payloadBuffer.put(newPassword);

		// set SNMP configuration flags property
		payloadBuffer.putShort(((short) EthTools.SnmpParam.CONFIGURATION_FLAGS.ordinal()));
		payloadBuffer.putShort((short) 1); // config flags length
		payloadBuffer.put(flags);

		// If SNMPv3 is enabled - add it to the message
		if (snmpV3)
		{
			payloadBuffer.putShort(((short) EthTools.SnmpParam.USER_NAME.ordinal()));
			payloadBuffer.putShort((short) snmpUserName.length);
			payloadBuffer.put(snmpUserName);

			payloadBuffer.putShort(((short) EthTools.SnmpParam.AUTH_PASSWORD.ordinal()));
			payloadBuffer.putShort((short) snmpAuthPassword.length);
			payloadBuffer.put(snmpAuthPassword);

			payloadBuffer.putShort(((short) EthTools.SnmpParam.PRIV_PASSWORD.ordinal()));
			payloadBuffer.putShort((short) snmpPrivPassword.length);
			payloadBuffer.put(snmpPrivPassword);
		}

		// If SNMPv2 is enabled - add it to the message
		if (snmpV2)
		{
			payloadBuffer.putShort(((short) EthTools.SnmpParam.TRAP_ADDRESS.ordinal()));
			payloadBuffer.putShort((short) snmpTrapAddress.length);
			payloadBuffer.put(snmpTrapAddress);
		}

		// If DNS is enabled - add it to the message
		if (dnsEnabled)
		{
			payloadBuffer.putShort(((short) EthTools.SnmpParam.KEY_DNS_SERVER.ordinal()));
			payloadBuffer.putShort((short) dnsIpAddressBytes.length);
			payloadBuffer.put(dnsIpAddressBytes);

			payloadBuffer.putShort(((short) EthTools.SnmpParam.KEY_SERVER_DOMAIN_NAME.ordinal()));
			payloadBuffer.putShort((short) serverFqdnBytes.length);
			payloadBuffer.put(serverFqdnBytes);
		}

		payloadBuffer.put(new byte[paddingSize]); // empty padding
		// After flip the limit equals the padded length. That is the full backing array, which is
		// what array() hands to encryption.
		payloadBuffer.flip(); // mark end of payload

		// salt value for encryption
		final ByteBuffer saltBuffer = EthEncryptTools.get().getSalt();

		// create and encrypt and calculate HMAC
		final ByteBuffer encData;
		final ByteBuffer hmac;
		try
		{
			// Returns the encrypted data as key and the HMAC as value.
			final Map.Entry<ByteBuffer, ByteBuffer> encResult = EthEncryptTools.get().encryptControllerData(payloadBuffer.array(), encryptionPassword, saltBuffer.array());
			encData = encResult.getKey();
			hmac = encResult.getValue();
		}
		catch (Exception ex)
		{
			// Any encryption failure aborts packing with an unchecked exception, so no packet is
			// built.
			throw new RuntimeException();
		}

		// Sizes come from remaining(), and the put() calls below consume exactly those bytes.
		final ByteBuffer packetBuffer = ByteBuffer.allocate(SETCONF_V3_PKT_BASE_LEN + hmac.remaining() + saltBuffer.remaining() + encData.remaining());
		packetBuffer.order(ByteOrder.LITTLE_ENDIAN);
		packetBuffer.put(getPacketType()); // byte 0: packetType
		// Each put needs at least 6 bytes of MAC and 4 bytes per address field, otherwise it
		// throws.
		packetBuffer.put(macAddress, 0, 6); // byte 1-6: current MAC address of destination adapter
		packetBuffer.put(ipAddress, 0, 4); // byte 7-10: current IP address of destination adapter
		packetBuffer.put(mask, 0, 4); // byte 11-14: subnet mask of destination adapter
		packetBuffer.put(gwIpAddress, 0, 4); // byte 15-18: Gateway IP address
		packetBuffer.put(peerIpAddress, 0, 4); // byte 19-22: Peer IP address
		packetBuffer.putShort(dataPort); // byte 23-24: Peer port
		// The order HMAC, salt, encrypted payload must match the layout described above pack().
		packetBuffer.put(hmac); // HMAC
		packetBuffer.put(saltBuffer); // salt value
		packetBuffer.put(encData); // encrypted payload
		packetBuffer.flip();

		return packetBuffer;
	}
}
