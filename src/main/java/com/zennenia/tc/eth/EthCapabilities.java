/*
 * Wraps a raw capability bit field and tests single capabilities against fixed masks. Equality and
 * hashing depend only on the raw int.
 */
package com.zennenia.tc.eth;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class EthCapabilities
{
  public enum Capability
  {
    DHCP,
    PEER_IP_OVER_DHCP,
    SNMP_V3,
    SNMP_V2,
    ;
  }

  /**
   * One bit per capability, so a raw value of 5 (binary 101) has DHCP and SNMP_V3 set and the
   * other two clear.
   */
  static final Map<Capability, Integer> maskMap = new HashMap<Capability, Integer>()
  {
    {
      put(Capability.DHCP, 1);
      put(Capability.PEER_IP_OVER_DHCP, 2);
      put(Capability.SNMP_V3, 4);
      put(Capability.SNMP_V2, 8);
    }
  };

  protected int data;

  protected EthCapabilities()
  {
  }

  int toInt()
  {
    return data;
  }

  static EthCapabilities fromInt(int rawCaps)
  {
    EthCapabilities res = new EthCapabilities();
    res.data = rawCaps;
    return res;
  }

  boolean check(Capability c)
  {
    // ANDs the raw value with the capability's mask. For example, data 6 with PEER_IP_OVER_DHCP
    // gives 6 & 2 = 2, which is true, and with DHCP gives 6 & 1 = 0, which is false.
    return (data & maskMap.get(c)) != 0;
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
    EthCapabilities that = (EthCapabilities) o;
    return data == that.data;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(data);
  }
}
