/*
 * Extends the base reply with a 32-bit capability field followed by type-size-value records. The
 * records carry SNMP credentials, a trap address, configuration flags and a serial number. Records
 * are read until the buffer runs out. Unknown types are skipped, and a repeated type overwrites
 * the earlier value. Getters decode the stored bytes and fall back to false or an empty string
 * when a record was absent.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

public class EthGetConfReplyV2 extends EthGetConfReply
{
  /**
   * Never null once constructed, since fromInt always returns an object; equals relies on this.
   */
  final EthCapabilities capabilities;
  boolean dhcpEnabled = false;
  boolean peerIpOverDhcp = false;
  boolean snmpV3Enabled = false;
  boolean snmpV2Enabled = false;
  /**
   * Raw record bytes; null until a matching record is read.
   */
  byte[] snmpUserName = null;
  byte[] snmpAuthPassword = null;
  byte[] snmpPrivPassword = null;
  byte[] snmpTrapAddress = null;


  @Override
  public boolean isDhcpEnabled()
  {
    return dhcpEnabled;
  }


  @Override
  public boolean isPeerIpOverDhcp()
  {
    return peerIpOverDhcp;
  }


  @Override
  public boolean isSnmpV3Enabled()
  {
    return snmpV3Enabled;
  }


  @Override
  public boolean isSnmpV2Enabled()
  {
    return snmpV2Enabled;
  }


  @Override
  public String getSnmpUserName()
  {
    // Decoded with the platform default charset.
    return snmpUserName != null ? new String(snmpUserName) : "";
  }


  @Override
  public String getSnmpAuthPassword()
  {
    return snmpAuthPassword != null ? new String(snmpAuthPassword) : "";
  }


  @Override
  public String getSnmpPrivPassword()
  {
    return snmpPrivPassword != null ? new String(snmpPrivPassword) : "";
  }


  @Override
  public String getSnmpTrapAddress()
  {
    // The stored bytes are formatted as an IP address.
    return snmpTrapAddress != null ? EthTools.formatIp(snmpTrapAddress) : "";
  }

  @Override
  public boolean getCapability(EthCapabilities.Capability c)
  {
    if (capabilities == null)
    {
      return false;
    }
    return capabilities.check(c);
  }

  protected EthGetConfReplyV2(ByteBuffer buf)
  {
    super(buf);
    // Read right after the base fields; if the buffer ends before these 4 bytes the exception
    // leaves the constructor.
    capabilities = EthCapabilities.fromInt(buf.getInt());
    // Type/size/value records follow until the buffer runs out
    try
    {
      while (true)
      {
        // Both are signed little-endian shorts, e.g. bytes 01 00 03 00 give type 1 and size 3, and
        // the next 3 bytes are the value.
        short type = buf.getShort();
        short size = buf.getShort();
        byte[] value = new byte[size];
        // A record cut short throws here and ends the loop, so earlier records are kept and that
        // record is dropped.
        buf.get(value);

        // Types are matched against SnmpParam ordinals, so reordering that enum changes which
        // record fills which field.
        if (type == EthTools.SnmpParam.USER_NAME.ordinal())
        {
          snmpUserName = value;
        }
        if (type == EthTools.SnmpParam.AUTH_PASSWORD.ordinal())
        {
          snmpAuthPassword = value;
        }
        if (type == EthTools.SnmpParam.PRIV_PASSWORD.ordinal())
        {
          snmpPrivPassword = value;
        }
        if (type == EthTools.SnmpParam.TRAP_ADDRESS.ordinal())
        {
          snmpTrapAddress = value;
        }
        if (type == EthTools.SnmpParam.CONFIGURATION_FLAGS.ordinal())
        {
          // The four low bits of the first value byte, e.g. 0x05 turns on DHCP and SNMPv3; these
          // are the same bit positions as the EthCapabilities masks.
          dhcpEnabled = (value[0] & 0b0001) != 0;
          peerIpOverDhcp = (value[0] & 0b0010) != 0;
          snmpV3Enabled = (value[0] & 0b0100) != 0;
          snmpV2Enabled = (value[0] & 0b1000) != 0;
        }
        if (type == EthTools.SnmpParam.SERIAL_NUMBER.ordinal())
        {
          // Stored as hex text, replacing the base default of "".
          serialNumber = Common.binToHexRaw(value);
        }
      }
    }
    catch (BufferUnderflowException ignored)
    {
    }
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
    if (!super.equals(o))
    {
      return false;
    }
    EthGetConfReplyV2 that = (EthGetConfReplyV2) o;
    return dhcpEnabled == that.dhcpEnabled
            && peerIpOverDhcp == that.peerIpOverDhcp
            && snmpV3Enabled == that.snmpV3Enabled
            && snmpV2Enabled == that.snmpV2Enabled
            && capabilities.equals(that.capabilities)
            && Arrays.equals(snmpUserName, that.snmpUserName)
            && Arrays.equals(snmpAuthPassword, that.snmpAuthPassword)
            && Arrays.equals(snmpPrivPassword, that.snmpPrivPassword)
            && Arrays.equals(snmpTrapAddress, that.snmpTrapAddress);
  }

  @Override
  public int hashCode()
  {
    // Adds the subclass fields to the base hash, consistent with equals.
    int result = Objects.hash(super.hashCode(), capabilities, dhcpEnabled, peerIpOverDhcp, snmpV3Enabled, snmpV2Enabled);
    result = 31 * result + Arrays.hashCode(snmpUserName);
    result = 31 * result + Arrays.hashCode(snmpAuthPassword);
    result = 31 * result + Arrays.hashCode(snmpPrivPassword);
    result = 31 * result + Arrays.hashCode(snmpTrapAddress);
    return result;
  }
}
