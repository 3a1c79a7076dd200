/*
 * Lists the biometric reader kinds. Both display methods look up text through Common.getStr, using
 * a key built from the constant's name.
 */
package com.zennenia.tc.reader.biometrics;

import com.zennenia.tc.Common;

public enum BiometricsType
{
    NOT_CHANGE, NOT_USED, BS_FP, BS_PV, BS_PJ, EL, ANVIZ, VZOR, HIKVISION_TERMINAL, BS_QUASAR, ZKTECO, Readers_Suprema, IRIS;

    @Override public String toString()
    {
        // For ANVIZ, the key is Biometrics.Type.ANVIZ.
        return Common.getStr("Biometrics.Type." + name());
    }

    public String getToolTip()
    {
        return Common.getStr(String.format("Biometrics.Combo.%s.tooltip", name()));
    }
}
