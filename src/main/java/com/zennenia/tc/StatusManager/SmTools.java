/*
 * Expands "$key" and "$$param" placeholders in text into strings looked up through Common.getStr.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;

public class SmTools {
  // Replaces "$key" with the localized string for key and "$$param" with the localized name of the type's param.
  public static String expandString(String src, String type) {
    String s = src;
    int varBeginPos = -1;
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      if (varBeginPos == -1) {
        if (c == '$')
          varBeginPos = i;
      }
      else if ((c < 'a' || c > 'z') &&
               (c < 'A' || c > 'Z') &&
               c != '.' && c != '$' && c != '_' && (c < '0' || c > '9'))
      {
        String var = s.substring(varBeginPos, i);
        String value = getVarValue(var, type);
        s = s.substring(0, varBeginPos) + value + s.substring(i);
        // Moves i to the terminator's new index, so scanning resumes after the inserted value.
        i = i - var.length() + value.length();
        varBeginPos = -1;
      }
    }
    // A variable that runs to the end of the string has no terminator, so it is replaced here.
    if (varBeginPos >= 0) {
      String var = s.substring(varBeginPos);
      String value = getVarValue(var, type);
      s = s.substring(0, varBeginPos) + value;
    }
    return s;
  }

  private static String getVarValue(String var, String type) {
    if (var.length() < 1 || var.charAt(0) != '$')
      return "";
    if (var.length() < 2 || var.charAt(1) != '$')
      return Common.getStr(var.substring(1));
    // With "$$", the key is scoped to the given type.
    return Common.getStr("SM.Types." + type + "." + var.substring(2));
  }
}
