/*
 * Reads personal-table side parameters that are employee related and wraps each as a
 * SideParamField of name and index. getAll refreshes the shared holder from the database before
 * listing in holder order; getById looks up one index without refreshing and returns null when it
 * is absent or not employee related.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.List;

import org.jspecify.annotations.Nullable;

// TODO: Some interface?
class SideParamFieldRepository {

    List<SideParamField> getAll() {
        SideParamTypesHolder.get().updateFromDb();
        return SideParamTypesHolder.get().getParamsInOrder(SideParamType.TableId.PERSONAL).stream()
                .filter(SideParamType::isEmpRelated).map(sideParamType -> new SideParamField(
                        sideParamType.getName(), sideParamType.getParamIdx()))
                .toList();
    }

    @Nullable
    SideParamField getById(int id) {
        SideParamType sideParamType =
                SideParamTypesHolder.get().getParamByIdx(SideParamType.TableId.PERSONAL, id);
        return sideParamType != null && sideParamType.isEmpRelated()
                ? new SideParamField(sideParamType.getName(), sideParamType.getParamIdx())
                : null;
    }
}
