/*
 * Base for editors that edit a list of BiometricTemplate values for one biometric kind. The string
 * from getBiometricType builds the keys for the localized name and tooltip and for the global
 * enable flag. Its defaults accept the data, return -1 as the async code, and ignore setModified
 * and setEmployeeId.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.util.List;

public abstract class BiometricPersonalEditor extends SwingPanelDataEditor<List<BiometricTemplate>> {

        public abstract String getBiometricType();

        public String getBiometricName() {
                return Common.getStr("Biometrics.Type.Name." + getBiometricType());
        }

        public String getToolTip() {
                return Common.getStr("Biometrics.Type.Tooltip." + getBiometricType());
        }

        public boolean isActivated() {
                // The type is upper-cased into the key, so "finger" reads FINGER_ENABLED; only the
                // value 1 counts as enabled.
                return Globals.get().getInt(getBiometricType().toUpperCase() + "_ENABLED") == 1;
        }

        public boolean isAccepted() {
                return true;
        }

        public int getServerAsyncCode() {
                return -1;
        }

        public abstract void removeData();

        public abstract int getTemplatesCount();

        public abstract void setEnabled(boolean b);

        public void setModified(boolean modified) {
        }

        public void setEmployeeId(int employeeId){

        }
}
