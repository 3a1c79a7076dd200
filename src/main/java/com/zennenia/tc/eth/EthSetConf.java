/*
 * Collects the values for a set-configuration request and packs them into a 57-byte little-endian
 * packet. The packet holds the type byte, MAC (6 bytes), IP, mask, gateway and peer (4 bytes
 * each), current and new password (16 bytes each) and the data port (2 bytes). Every address and
 * both passwords must be set, with at least those lengths, before getData, because pack copies
 * fixed lengths from each array. The DHCP, SNMP, DNS and server setters accept values but store
 * nothing, so those settings never reach the packet. getPacketType is protected so that a subclass
 * can change the type byte.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EthSetConf
{
    /**
     * 1 + 6 + 4 * 4 + 16 * 2 + 2 = 57.
     */
    public static final int SETCONF_PKT_LEN = 57;
    /**
     * Keeps at least one zero byte at the end of each 16-byte password slot before xorPassword
     * runs.
     */
    public static final int PASSWORD_MAX_LENGTH = 15;
    byte[] macAddress = null;
    byte[] ipAddress = null;
    byte[] mask = null;
    byte[] gwIpAddress = null;
    byte[] peerIpAddress = null;
    byte[] currentPassword = null;
    byte[] newPassword = null;
    short dataPort = 0;

    public void setMac(byte[] value)
    {
        macAddress = value;
    }

    public byte[] getMac()
    {
        return macAddress;
    }


    public void setIp(byte[] value)
    {
        ipAddress = value;
    }

    public void setNetMask(byte[] value)
    {
        mask = value;
    }

    public void setGateway(byte[] value)
    {
        gwIpAddress = value;
    }

    public void setPeer(byte[] value)
    {
        peerIpAddress = value;
    }

    public void setCurrentPassword(String value)
    {
        // A new zero-filled slot each time, so a shorter password leaves no bytes of an earlier
        // one.
        currentPassword = new byte[16];
        setPasswordImpl(currentPassword, value);
    }

    public void setNewPassword(String value)
    {
        newPassword = new byte[16];
        setPasswordImpl(newPassword, value);
    }

    public void setDataPort(int value)
    {
        // Keeps the low 16 bits; for example, 70000 becomes 4464, and values above 32767 are
        // stored as negative shorts.
        dataPort = (short) (value & 0xFFFF);
    }

    public void setDhcpEnabled(boolean b)
    {
        //doing nothing
    }

    public void setPeerIpOverDhcp(boolean b)
    {
        //Doing nothing
    }

    public void setSnmpV3(boolean b)
    {
        //Doing nothing
    }

    public void setSnmpV2(boolean b)
    {
        //Doing nothing
    }

    public void setSnmpUserName(String s)
    {
        //Doing nothing
    }

    public void setSnmpAuthPassword(String s)
    {
        //Doing nothing
    }

    public void setSnmpPrivPassword(String s)
    {
        //Doing nothing
    }

    public void setSnmpTrapAddress(byte[] s)
    {
        //Doing nothing
    }

    ByteBuffer pack()
    {
        ByteBuffer buf = ByteBuffer.allocate(SETCONF_PKT_LEN);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(getPacketType());
        buf.put(macAddress, 0, 6);
        buf.put(ipAddress, 0, 4);
        buf.put(mask, 0, 4);
        buf.put(gwIpAddress, 0, 4);
        buf.put(peerIpAddress, 0, 4);

        buf.put(currentPassword, 0, 16);
        buf.put(newPassword, 0, 16);

        buf.putShort(dataPort);

        // Rewinds so that readers of the buffer start at the type byte; getData uses the whole
        // backing array anyway.
        buf.position(0);

        return buf;
    }

    public byte[] getData()
    {
        return pack().array();
    }

    private void setPasswordImpl(byte[] buf, String password)
    {
        // Truncation counts encoded bytes, not characters.
        byte[] b = Common.strToBytes(password);
        int len = b.length;
        if (len > PASSWORD_MAX_LENGTH)
        {
            len = PASSWORD_MAX_LENGTH;
        }

        System.arraycopy(b, 0, buf, 0, len);

        // Runs on the whole slot from offset 0 after the copy, so the zero padding is processed
        // too.
        EthTools.xorPassword(buf, 0);
    }

    protected byte getPacketType()
    {
        return (byte) EthTools.UDP_PACKET_TYPE_SETCONF;
    }

    public void debugPrintData()
    {
        //doing nothing
    }

    public void setDnsEnabled(boolean dnsEnabled)
    {
        //Doing nothing
    }

    public void setDnsIpAddressBytes(byte[] dnsIpAddressBytes)
    {
        //Doing nothing
    }

    public void setServerFqdnBytes(byte[] serverFqdnBytes)
    {
        //Doing nothing
    }
}
