/*
 * Static helpers used by the generation dialog: one tests a key set for an existing key in a
 * display format, the others build a key item with a freshly generated code and append it to the
 * set.
 */
package com.zennenia.tc.tools.codekeygenerationtool;

import com.zennenia.tc.Common;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeySet;

public final class CodekeyGenerationUtils {
    private CodekeyGenerationUtils() { }

    public static boolean isKeyWithRequiredTypeExist(KeySet keySet, CodeKeyDispFormat dispFormat) {
        return keySet.items.stream()
                .anyMatch(item -> !Common.isKeyZero(item.codekey) && item.dispFormat == dispFormat);
    }

    public static void updateKeySetWithGeneratedItem(KeySet keySet, CodeKeyDispFormat dispFormat) {
        // Appends without checking the count; the caller enforces the limit and saves.
        keySet.items.add(generateKeySetItem(dispFormat));
    }

    public static KeySet.Item generateKeySetItem(CodeKeyDispFormat format) {
        KeySet.Item item = new KeySet.Item();

        item.dispFormat = format;
        item.codekey = PersonalKeys.generateAutoCodekey(format);

        return item;
    }

}
