/*
 * Parses a little-endian UDP get-configuration reply. getFromBuffer reads the leading type byte
 * and picks this base parser, V2 or V3. The base constructor reads five fixed address fields, then
 * optional branch, version and port fields that short packets may lack. Capability and SNMP
 * queries answer false or empty here and are overridden in subclasses. Equality and hashing cover
 * the parsed network fields.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

public class EthGetConfReply
{
  public static final int GETCONFREPLY_PKT_LEN = 23;
  final byte[] macAddress = new byte[6];
  final byte[] ipAddress = new byte[4];
  final byte[] mask = new byte[4];
  final byte[] gwIpAddress = new byte[4];
  final byte[] peerIpAddress = new byte[4];
  /**
   * -1 marks a trailing field that the packet did not contain.
   */
  int branchId = -1;
  int extraDataVer = -1;
  int dataPort = -1;

  /**
   * Not read from the packet; set only through setParam1.
   */
  protected long param1;

  String serialNumber = "";

  /**
   * Reads 6 + 4 + 4 + 4 + 4 = 22 bytes from the current position; a packet shorter than that
   * throws BufferUnderflowException out of the constructor.
   */
  protected EthGetConfReply(ByteBuffer buf)
  {
    buf.get(macAddress, 0, macAddress.length);
    buf.get(ipAddress, 0, ipAddress.length);
    buf.get(mask, 0, mask.length);
    buf.get(gwIpAddress, 0, gwIpAddress.length);

    buf.get(peerIpAddress, 0, peerIpAddress.length);

    // Optional trailing fields; older packets may not contain them
    try
    {
      // Bytes are sign-extended, so 0xA3 is stored as -93.
      branchId = buf.get();
      extraDataVer = buf.get();
      // Masked to unsigned, e.g. bytes 0x90 0x1F read little-endian give 8080 rather than a
      // negative short.
      dataPort = buf.getShort() & 0xFFFF;
    }
    catch (BufferUnderflowException e)
    {
    }
  }

  public static EthGetConfReply getFromBuffer(byte[] buffer, int len)
  {
    // Only the first len bytes are parsed, in little-endian order.
    ByteBuffer buf = ByteBuffer.wrap(buffer, 0, len).order(ByteOrder.LITTLE_ENDIAN);
    byte type = buf.get();

    // An unrecognized type byte leaves this null, and null is returned.
    EthGetConfReply reply = null;
    switch (type)
    {
      case (byte) EthTools.UDP_PACKET_TYPE_GETCONFREPLY:
        reply = new EthGetConfReply(buf);
        break;
      case (byte) EthTools.UDP_PACKET_TYPE_GETCONFREPLY_V2:
        reply = new EthGetConfReplyV2(buf);
        break;
      case (byte) EthTools.UDP_PACKET_TYPE_GETCONFREPLY_V3:
        reply = new EthGetConfReplyV3(buf);
        break;
    }

    if (EthTools.IS_DEBUG_MODE)
    {
      // Logs the whole array, including any bytes past len.
      Common.log("GPN_DEBUG: " + Common.binToHex(buffer));
    }

    return reply;
  }

  /**
   * Returns the internal array, so changes by the caller alter this reply.
   */
  public byte[] getMac()
  {
    return macAddress;
  }

  public byte[] getIp()
  {
    return ipAddress;
  }

  public byte[] getNetMask()
  {
    return mask;
  }

  public byte[] getGateway()
  {
    return gwIpAddress;
  }

  public byte[] getPeer()
  {
    return peerIpAddress;
  }

  public int getDataPort()
  {
    // (byte) 0xA3 is -93, the same sign-extended value the constructor stores, so the port is
    // reported only for that version byte; a short packet leaves -1 and gets -1.
    if (extraDataVer != (byte) 0xA3)
    {
      return -1;
    }
    return dataPort;
  }

  @Override
  public String toString()
  {
    // Shows only the address fields; branch, port and serial number are left out.
    StringBuffer sb = new StringBuffer();
    sb.append("EthGetConfReply(")
            .append("MAC=")
            .append(EthTools.formatMac(getMac()));
    sb.append(",IP=")
            .append(EthTools.formatIp(getIp()));
    sb.append(",NetMask=")
            .append(EthTools.formatIp(getNetMask()));
    sb.append(",Gateway=")
            .append(EthTools.formatIp(getGateway()));
    sb.append(",Peer=")
            .append(EthTools.formatIp(getPeer()));
    return sb.toString();
  }

  public long getParam1()
  {
    return param1;
  }

  public void setParam1(long value)
  {
    this.param1 = value;
  }

  public int getBranchId()
  {
    return branchId;
  }

  /**
   * The base packet carries no capability field.
   */
  public boolean getCapability(EthCapabilities.Capability c)
  {
    return false;
  }

  public boolean isDhcpEnabled()
  {
    return false;
  }

  public boolean isPeerIpOverDhcp()
  {
    return false;
  }

  public boolean isSnmpV3Enabled()
  {
    return false;
  }

  public boolean isSnmpV2Enabled()
  {
    return false;
  }

  public String getSnmpUserName()
  {
    return "";
  }

  public String getSnmpAuthPassword()
  {
    return "";
  }

  public String getSnmpPrivPassword()
  {
    return "";
  }

  public String getSnmpTrapAddress()
  {
    return "";
  }

  public String getSerialNumber()
  {
    return serialNumber;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    EthGetConfReply that = (EthGetConfReply) o;
    // param1 and serialNumber take no part in equality.
    return branchId == that.branchId
            && extraDataVer == that.extraDataVer
            && dataPort == that.dataPort
            && Arrays.equals(macAddress, that.macAddress)
            && Arrays.equals(ipAddress, that.ipAddress)
            && Arrays.equals(mask, that.mask)
            && Arrays.equals(gwIpAddress, that.gwIpAddress)
            && Arrays.equals(peerIpAddress, that.peerIpAddress);
  }

  @Override
  public int hashCode()
  {
    // Built from the same fields as equals, so equal replies hash alike.
    int result = Objects.hash(branchId, extraDataVer, dataPort);
    result = 31 * result + Arrays.hashCode(macAddress);
    result = 31 * result + Arrays.hashCode(ipAddress);
    result = 31 * result + Arrays.hashCode(mask);
    result = 31 * result + Arrays.hashCode(gwIpAddress);
    result = 31 * result + Arrays.hashCode(peerIpAddress);
    return result;
  }
}
