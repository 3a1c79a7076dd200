/*
 * Base for editors of one kind of biometric device's settings, which are kept in a
 * BiometricHwDataHolder. A subclass supplies only the type string, and the display name, tooltip
 * and enabled flag are all looked up from it. Editing, refresh and validation hooks do nothing
 * here, and the editor reports itself accepted and valid.
 */
package com.zennenia.tc.hwtab.biometric;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.util.Set;

public abstract class BiometricHwDataEditor extends SwingPanelDataEditor<BiometricHwDataHolder> {

    public abstract String getBiometricType();

    public String getBiometricName(){
        // The resource key is the type appended to a fixed prefix, so a type "X" is looked up as
        // "Biometrics.Type.Name.X".
        return Common.getStr("Biometrics.Type.Name." + getBiometricType());
    }

    public String getToolTip(){
        return Common.getStr("Biometrics.Type.Tooltip." + getBiometricType());
    }

    public Set<DeviceCapability> getDeviceAbilities() {
        return null;
    }

    public boolean isActivated() {
        // The type is upper-cased into a global setting key, so "face" reads FACE_ENABLED, and the
        // editor counts as active only when that setting equals 1.
        return Globals.get().getInt(getBiometricType().toUpperCase() + "_ENABLED") == 1;
    }

    public boolean isAccepted() {
        return true;
    }

    /**
     * Seeds the five parameters a new device starts with: PORT defaults to "1" and the other four
     * are empty strings.
     */
    public BiometricHwDataHolder getHolderWithDefaultValues() {
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();
        dataHolder.putParam("IP", "");
        dataHolder.putParam("PORT", "1");
        dataHolder.putParam("PARAM1", "");
        dataHolder.putParam("PARAM2", "");
        dataHolder.putParam("PARAM3", "");
        return dataHolder;
    }

    @Override
    public void setEditable(boolean isEditable) {
    }

    public void refresh() {
    }

    /** Validation hooks of the editors that check their own fields. */
    public boolean isDataValid() {
        return true;
    }

    public void setFieldError(String fieldName, boolean hasError) {
    }

    public void resetValidationState() {
    }
}
