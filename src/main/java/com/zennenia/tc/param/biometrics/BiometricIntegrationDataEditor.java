/*
 * Base for the per-vendor biometric integration settings panels, each editing a data holder
 * identified by its name. getDefaultData returns what getData yields from the panel's current
 * state, rethrowing an IncompleteEntityException unchecked. toString returns the name, so list
 * renderers that fall back to toString show it.
 */
package com.zennenia.tc.param.biometrics;

import com.zennenia.tc.Integration.BiometricIntegrationDataHolder;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

public abstract class BiometricIntegrationDataEditor extends SwingPanelDataEditor<BiometricIntegrationDataHolder> {

    @Override
    public abstract void setDataImplementation(BiometricIntegrationDataHolder data);

    @Override
    public abstract BiometricIntegrationDataHolder getData() throws IncompleteEntityException;

    public BiometricIntegrationDataHolder getDefaultData() {

        try {
            return getData();
        } catch (IncompleteEntityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public abstract String getName();

    /**
     * Does nothing unless a vendor editor overrides it.
     */
    public void onDeviceRewriteButtonClicked() {
        // no-op
    }

    /** Editors that check their own fields override this. */
    public boolean isDataValid() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
