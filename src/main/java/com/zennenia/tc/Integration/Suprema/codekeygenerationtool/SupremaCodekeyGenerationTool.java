/*
 * Decides whether the Suprema codekey generation tool may run, and holds the helpers that work on
 * one person's key set. isEnabled and getSettings read global settings. The dialog calls
 * isKeyWithRequiredTypeExist and, only when it returns false, calls updateKeySetWithGeneratedItem,
 * which appends an item built by generateKeySetItem.
 */
package com.zennenia.tc.Integration.Suprema.codekeygenerationtool;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeySet;

// todo Refactor. Consider moving to Personal package.
public class SupremaCodekeyGenerationTool {
    public static boolean isEnabled() {
        // A missing setting counts as 0 through the supplier, so the tool is enabled only when
        // both flags are set to exactly 1.
        boolean integrationEnabled = Globals.get().computeIfAbsentInt("READERS_SUPREMA_ENABLED", () -> 0) == 1;
        boolean toolEnabled = Globals.get().computeIfAbsentInt("READERS_SUPREMA_CODEKEY_GENERATION_TOOL_ENABLED", () -> 0) == 1;

        return integrationEnabled && toolEnabled;
    }

    public static SupremaCodekeyGenerationToolSettingsHolder getSettings() {
        // Enum valueOf throws if the stored string names no CodeKeyDispFormat constant.
        return new SupremaCodekeyGenerationToolSettingsHolder(
                CodeKeyDispFormat.valueOf(
                        Globals.get().getString("READERS_SUPREMA_CODEKEY_GENERATION_TOOL_KEY_TYPE")));
    }

    public static boolean isKeyWithRequiredTypeExist(KeySet keySet, CodeKeyDispFormat codeKeyDispFormat) {
        // Items for which Common.isKeyZero is true are not counted, so a zero key of the right
        // format still lets a new key be generated.
        return keySet.items.stream().anyMatch(item ->
                !Common.isKeyZero(item.codekey)
                        && item.dispFormat == codeKeyDispFormat);
    }

    public static void updateKeySetWithGeneratedItem(KeySet keySet, CodeKeyDispFormat codeKeyDispFormat) {
        keySet.items.add(generateKeySetItem(codeKeyDispFormat));
    }

    /**
     * Creates a new key set item with a generated codekey of the given format.
     */
    public static KeySet.Item generateKeySetItem(CodeKeyDispFormat dispFormat) {
        KeySet.Item item = new KeySet.Item();
        item.dispFormat = dispFormat;
        item.codekey = PersonalKeys.generateAutoCodekey(dispFormat);
        return item;
    }
}
