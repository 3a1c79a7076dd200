/*
 * Panel variant whose save step takes the stored biometrics, a query list to append to and the
 * reader side, and returns audit changes.
 */
package com.zennenia.tc.hwtab.biometric;

import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.hwtab.HwTabV2;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import java.util.Collection;

public abstract class BiometricHwPanelSelectableMulti extends BiometricHwPanelSelectable {

    public abstract AuditValuesMap saveToSql(HwTabV2.BiometricsDto biometricsDto, Collection<String> queryList, HwTabV2.Side side) throws
        IncompleteEntityException;
}
