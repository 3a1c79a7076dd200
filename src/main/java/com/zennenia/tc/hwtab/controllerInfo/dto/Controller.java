/*
 * Immutable record of one controller's identity, firmware version, network settings, certificate
 * data and timestamps; the info tab shows its network fields and firmware version.
 */
package com.zennenia.tc.hwtab.controllerInfo.dto;

import java.sql.Timestamp;

public record Controller(
  String serialNumber,
  int branchId,
  String fwVer,
  String macAddr,
  String ipAddr,
  int udpPort,
  String netMask,
  String gateway,
  String host,
  String vendorClass,
  String userClass,
  String certSerialNumber,
  String certIssuer,
  Timestamp certValidFrom,
  Timestamp certValidUntil,
  Timestamp lastUpdateDateTime
) {
}
