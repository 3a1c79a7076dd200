package com.zennenia.tc.audit;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditValue;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.users.ActiveUser;

import lombok.Generated;

import org.jspecify.annotations.Nullable;

public final class AuditTools {

  public static AuditField getEmpNameField(PersonalDataItem.EmpType type) {
    return switch (type) {
      case AUTO_PERSONAL, AUTO_OFFICIAL -> AuditField.EMP_NAME_AUTO;
      case GUEST -> AuditField.EMP_NAME_GUEST;
      default -> AuditField.EMP_NAME_EMP;
    };
  }

  public static @Nullable AuditField getEmpPositionField(PersonalDataItem.EmpType type) {
    return switch (type) {
      case AUTO_PERSONAL, AUTO_OFFICIAL -> AuditField.EMP_POSITION_AUTO;
      case EMP -> AuditField.EMP_POSITION_EMP;
      default -> null;
    };
  }

  public static AuditValue normalizeNullable(@Nullable String value) {
    if (value == null || value.isEmpty()) {
      return new AuditValue(SystemAuditValue.NOT_SET.toString(), false);
    }
    return new AuditValue(value, true);
  }

  public static AuditValue normalizeNullable(@Nullable Number value) {
    if (value == null) {
      return new AuditValue(SystemAuditValue.NOT_SET.toString(), false);
    }
    return new AuditValue(String.valueOf(value), false);
  }

  public static String getBadgeSize(int width, int height) {
    return Common.getStr("AuditField.BADGE_SIZE.Text").formatted(width / 100f,
        height / 100f);
  }

  static String getCurrentUserLogin() {
    return ActiveUser.getUser().getLogin();
  }

  static String getCurrentUserRoleName() {
    final String roleName;
    if (RolesUtils.isIndividual(ActiveUser.getUser().getRole())) {
      roleName  = Common.getStr("Defaults.IndividualRoleName");
    } else {
      roleName = ActiveUser.getUser().getRole().getName();
    }
    return roleName;
  }

  static String getCurrentClientIPAddress() {
    return Server.get().getLocalIpAddress();
  }

  @Generated
  private AuditTools() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
