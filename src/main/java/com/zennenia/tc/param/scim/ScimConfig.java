package com.zennenia.tc.param.scim;

import java.util.List;
import java.util.Map;

/**
 * Static config of SCIM parameters
 */
public class ScimConfig {
  /**
   * SCIM department id parameter key
   */
  private static final String DEPARTMENT_ID_CONFIG_KEY = "SCIM_ROOT_DEPARTMENT_ID";
  /**
   * SCIM scheme list
   */
  private static final List<ScimScheme> SCHEME_LIST = List.of (
      new ScimScheme ( "urn:ietf:params:scim:schemas:core:2.0:User", List.of (
          new ScimMapping ( "username", DefaultPersonalField.LOGIN.toString () ),
          new ScimMapping ( "name.formatted", DefaultPersonalField.NAME.toString () ),
          new ScimMapping ( "emails", DefaultPersonalField.EMAIL.toString () ),
          new ScimMapping ( "roles", DefaultPersonalField.ROLE.toString () )
      ) ),
      new ScimScheme ( "urn:ietf:params:scim:schemas:extension:enterprise:2" +
          ".0:User", List.of (
          new ScimMapping ( "employeeNumber", DefaultPersonalField.NUMBER.
              toString () )
      ) ),
      new ScimScheme ( "urn:sber:sudir:1.0:User", List.of (
          new ScimMapping ( "unit.tbCode", null )
      ) )
  );
  /**
   * SCIM attribute name to config key map
   */
  private static final Map<String, String> MUTABLE_ATTRIBUTE_CONFIG_KEY_MAP =
      Map.of ( "unit.tbCode", "SCIM_MAPPING_TB_CODE" );
  /**
   * Default department id
   */
  private static final int DEFAULT_DEPARTMENT_ID = 0;

  /**
   * SCIM department id parameter key
   *
   * @return SCIM department id parameter key
   */
  public String getDepartmentIdConfigKey () {
    return DEPARTMENT_ID_CONFIG_KEY;
  }

  /**
   * Get default department id
   *
   * @return default department id
   */
  int getDefaultDepartmentId () {
    return DEFAULT_DEPARTMENT_ID;
  }

  /**
   * Return immutable scheme list
   *
   * @return immutable scheme list
   */
  List<ScimScheme> getSchemeList () {
    return SCHEME_LIST;
  }

  /**
   * Return immutable attribute name to config key map
   *
   * @return immutable attribute name to config key map
   */
  Map<String, String> getMutableAttributeConfigKeyMap () {
    return MUTABLE_ATTRIBUTE_CONFIG_KEY_MAP;
  }

  /**
   * Return config key by attribute name
   *
   * @param attributeName attribute name
   * @return config key if {@code attributeName} in immutable attribute name to config key map
   * @throws IllegalArgumentException when there is no {@code attributeName} key in immutable
   *                                  attribute name to config key map
   */
  String getAttributeConfigKey (String attributeName) {
    // Unknown names throw rather than return null, so save fails loudly on an attribute that has
    // no config key.
    final String configKey = getMutableAttributeConfigKeyMap ().get ( attributeName );
    if (configKey != null) {
      return configKey;
    }
    throw new IllegalArgumentException ( "Invalid attribute name: " + attributeName );
  }
}
