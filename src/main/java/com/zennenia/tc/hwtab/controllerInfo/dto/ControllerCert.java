/*
 * Immutable record of a certificate's serial number and validity window.
 */
package com.zennenia.tc.hwtab.controllerInfo.dto;

import java.sql.Timestamp;

public record ControllerCert(
  String certSerialNumber,
  Timestamp certValidFrom,
  Timestamp certValidUntil
) {
}
