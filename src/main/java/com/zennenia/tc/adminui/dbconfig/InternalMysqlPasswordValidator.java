/*
 * Checks a manually entered password pair and collects every failing rule instead of stopping at
 * the first: the two entries must match, and the first must be non-empty, at most 1024 characters
 * and made only of allowed characters.
 */
package com.zennenia.tc.adminui.dbconfig;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.validation.ValidationResult;

public class InternalMysqlPasswordValidator {

  public ValidationResult validateManualPassword(String password1, String password2) {
    ValidationResult result = new ValidationResult();
    // passwords must match
    if (!password1.equals(password2)) {
      result.addError(Common.getStr("DbPassDialog.ManualPass.DoNotMatch"));
    }
    // password is < 1
    if (password1.isEmpty()) {
      result.addError(Common.getStr("DbPassDialog.ManualPass.ZeroLength"));
    }
    // password is > 1024
    if (password1.length() > 1024) {
      result.addError(Common.getStr("DbPassDialog.ManualPass.TooLong"));
    }
    // only valid chars are used
    if (!PassTools.checkPassChars(password1)) {
      result.addError(
          String.format(
              Common.getStr("DbPassDialog.ManualPass.WrongChars"), PassTools.getPassChars()));
    }
    return result;
  }
}
