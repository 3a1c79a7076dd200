/*
 * Panel variant whose save step also needs the device link type, besides the stored biometrics,
 * the query list and the side. It returns audit values and may throw IncompleteEntityException.
 */
package com.zennenia.tc.hwtab.biometric;

import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hwtab.HwTabV2;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import java.util.Collection;

public abstract class BiometricHwPanelSelectableSingle extends BiometricHwPanelSelectable {

    public abstract AuditValuesMap saveToSql(HwTabV2.BiometricsDto biometricsDto, Collection<String> queryList, HwTabV2.Side side,
                                             DeviceLinkDataHolder.LinkType linkType) throws
        IncompleteEntityException;
}
