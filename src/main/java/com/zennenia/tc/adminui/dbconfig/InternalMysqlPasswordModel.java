/*
 * Holds the password being edited, starting from the given value, where an empty string means no
 * password. It applies three changes to that value: generate, set manually, or clear. A manual
 * change is applied only when the validator reports no errors.
 */
package com.zennenia.tc.adminui.dbconfig;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.validation.ValidationResult;

import java.util.Objects;

import lombok.Getter;

public class InternalMysqlPasswordModel {

  public static final String PASSWORD_SET_LOCALE = "DbPassStatus.Set";
  public static final String PASSWORD_EMPTY_LOCALE = "DbPassStatus.Empty";

  private final InternalMysqlPasswordValidator validator;
  /**
   * Read by the caller after the dialog; isPasswordSet and the status text both depend on it being
   * empty or not.
   */
  @Getter
  private String password;

  public InternalMysqlPasswordModel(InternalMysqlPasswordValidator validator, String password) {
    this.validator = Objects.requireNonNull(validator);
    this.password = Objects.requireNonNull(password);
  }

  public String getPasswordStatus() {
    return Common.getStr(isPasswordSet() ? PASSWORD_SET_LOCALE : PASSWORD_EMPTY_LOCALE);
  }

  public boolean isPasswordSet() {
    return !password.isEmpty();
  }

  // replaces the password with a generated one
  public void setPasswordAuto() {
    password = PassTools.genPass();
  }

  // sets the password entered by the user if it passes validation
  public ValidationResult setPasswordManual(String newPassword1, String newPassword2) {
    // For example, "a" and "b" give a mismatch error, so the result is invalid and the stored
    // password stays as it was.
    var result = new ValidationResult();
    result.addErrors(
        validator.validateManualPassword(newPassword1, newPassword2));
    if (result.isValid()) {
      this.password = newPassword1;
    }
    return result;
  }

  // clears the password
  public void removePassword() {
    password = "";
  }

  public static InternalMysqlPasswordModel create(String initialPass) {
    return new InternalMysqlPasswordModel(new InternalMysqlPasswordValidator(), initialPass);
  }
}
