/*
 * Reports whether the module manager marks the INTEGRATION_OAUTH2 licence field as expired.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;

class ScimModuleService {
  boolean isScimModuleExpired() {
    return ModuleManager.get().isExpired(LicenceField.INTEGRATION_OAUTH2);
  }
}
