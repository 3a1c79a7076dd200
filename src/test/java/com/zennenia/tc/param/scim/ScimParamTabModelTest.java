/*
 * Builds a SCIM tab model over in-memory config, parameter and side-param sources, initializes and
 * reloads it, then makes one edit. The change callback records the model's dirty flag at the
 * moment it is called.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.db.ParamService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The SCIM tab's model tells its host of each edit, and the host then sees the tab as changed.
 */
class ScimParamTabModelTest {

    private final List<Boolean> dirtySeenByCallback = new ArrayList<>();
    /**
     * The callback reads this field, which is assigned only after the constructor returns, so the
     * callback must not fire inside the constructor.
     */
    private ScimParamTabModel model;

    private ScimParamTabModel reloadedModel() {
        ScimConfig config = new ScimConfig() {
            @Override
            Map<String, String> getMutableAttributeConfigKeyMap() {
                return Map.of("unit.tbCode", "SCIM_MAPPING_TB_CODE");
            }
        };
        ParamService params = new ParamService() {
            @Override
            public @Nullable Integer getIntOptional(String key) {
                // Every integer lookup returns null, as if nothing had been saved.
                return null;
            }
        };
        SideParamFieldRepository fields = new SideParamFieldRepository() {
            @Override
            List<SideParamField> getAll() {
                return List.of(new SideParamField("SideParam1", 1));
            }

            @Override
            @Nullable
            SideParamField getById(int id) {
                return id == 1 ? new SideParamField("SideParam1", 1) : null;
            }
        };
        model = new ScimParamTabModel(new ScimModuleService(), new DepartmentRepository(), config, params, fields,
                () -> dirtySeenByCallback.add(model.isDirty()));
        model.initialize("-", "?");
        model.reload();
        return model;
    }

    @Test
    void aDepartmentPickedAfterReloadIsSeenAsAnUnsavedChange() {
        reloadedModel().setDepartmentId(5);
        // Exactly one callback, which already sees dirty as true: initialize and reload send no
        // notice, and the edit marks the model before telling the host.
        assertEquals(List.of(true), dirtySeenByCallback);
    }

    @Test
    void aSideParamPickedAfterReloadIsSeenAsAnUnsavedChange() {
        reloadedModel().setAttributeNameValueIdx("unit.tbCode", 1);
        assertEquals(List.of(true), dirtySeenByCallback);
    }
}
