package com.zennenia.tc.param.scim;

import com.zennenia.tc.db.ParamService;
import com.zennenia.tc.db.ParamServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Holds the SCIM tab state; combo box index 0 always means no side param field, and indices 1..n
 * follow the order of sideParamFieldRepository.getAll().
 */
class ScimParamTabModel {
  private final ScimModuleService scimModuleService;
  private final DepartmentRepository departmentRepository;
  private final ScimConfig scimConfig;
  private final ParamService paramService;
  private final SideParamFieldRepository sideParamFieldRepository;
  private final Runnable formChangeCallback;
  @Getter(AccessLevel.PACKAGE)
  private int departmentId;
  private final Map<String, Integer> attributeNameValueIdxMap;
  private final Map<Integer, Integer> valueIdxParamIdxMap;
  private final List<String> comboBoxValueList;
  private String departmentNotFoundPlaceholder;
  @Getter(AccessLevel.PACKAGE)
  private boolean dirty;

  ScimParamTabModel(ScimModuleService scimModuleService,
      DepartmentRepository departmentRepository,
      ScimConfig scimConfig,
      ParamService paramService,
      SideParamFieldRepository sideParamFieldRepository,
      Runnable formChangeCallback) {
    this.scimModuleService = Objects.requireNonNull(scimModuleService);
    this.departmentRepository = Objects.requireNonNull(departmentRepository);
    this.scimConfig = Objects.requireNonNull(scimConfig);
    this.paramService = Objects.requireNonNull(paramService);
    this.sideParamFieldRepository = Objects.requireNonNull(sideParamFieldRepository);
    this.formChangeCallback = Objects.requireNonNull(formChangeCallback);
    departmentId = scimConfig.getDefaultDepartmentId();
    valueIdxParamIdxMap = new HashMap<>();
    comboBoxValueList = new ArrayList<>();
    attributeNameValueIdxMap = new HashMap<>();
    departmentNotFoundPlaceholder = "";
    dirty = false;
  }

  /**
   * Initialize model: fill comboBoxValueList, valueIdxParamIdxMap
   *
   * @param defaultComboBoxFieldName     combo-box value meaning that no side param field is chosen
   * @param departmentNotFoundPlaceholder placeholder string for every not found department id
   */
  void initialize(String defaultComboBoxFieldName,
      String departmentNotFoundPlaceholder) {
    // Call once before reload: repeated calls would append the list again and shift every index.
    Objects.requireNonNull(defaultComboBoxFieldName);
    Objects.requireNonNull(departmentNotFoundPlaceholder);
    final List<SideParamField> allSideParamFields = sideParamFieldRepository.getAll();
    comboBoxValueList.add(defaultComboBoxFieldName);
    for (SideParamField sideParamField : allSideParamFields) {
      comboBoxValueList.add(sideParamField.name());
      // Example: with fields A(id 7) and B(id 9) the list is [default, A, B] and the map holds
      // {1:7, 2:9}.
      final int currentIndex = comboBoxValueList.size() - 1;
      valueIdxParamIdxMap.put(currentIndex, sideParamField.id());
    }
    this.departmentNotFoundPlaceholder = departmentNotFoundPlaceholder;
  }

  /**
   * Set values from stored config
   * Values in {@code attributeNameValueIdxMap}:
   * - it are stored config (for cancel purpose) if side param field exists
   * - it are the default combo-box value (index 0) if there is no side param
   * field for the stored config of this attribute name
   */
  void reload() {
    attributeNameValueIdxMap.clear();
    departmentId = Objects.requireNonNullElse(
        paramService.getIntOptional(scimConfig.getDepartmentIdConfigKey()),
        scimConfig.getDefaultDepartmentId()
    );
    scimConfig.getMutableAttributeConfigKeyMap().forEach((attributeName, configKey) -> {
      // A missing stored value becomes -1, which is expected to find no side param field.
      final int sideParamId = Objects.requireNonNullElse(
          paramService.getIntOptional(configKey),
          -1
      );
      final SideParamField sideParamField = sideParamFieldRepository.getById(sideParamId);
      if (sideParamField != null) {
        // Matches by name, so two side params with the same name both resolve to the first index.
        final int valueIdx = comboBoxValueList.indexOf(sideParamField.name());
        attributeNameValueIdxMap.put(attributeName, valueIdx);
      } else {
        // An unknown or deleted side param falls back to the default entry.
        attributeNameValueIdxMap.put(attributeName, 0);
      }
    });
    dirty = false;
  }

  /**
   * Persist data to params
   *
   * @throws ScimParamServerException in case of parameter is not writable
   */
  void save() throws ScimParamServerException {
    try {
      // Index 0 has no entry in valueIdxParamIdxMap, so it maps to null and is then stored as -1.
      final Map<String, @Nullable Integer> sideParamMappings = new HashMap<>();
      attributeNameValueIdxMap.forEach(
          (attributeName, valueIdx) -> sideParamMappings.put(
              attributeName,
              valueIdxParamIdxMap.get(valueIdx)
          )
      );
      for (Map.Entry<String, @Nullable Integer> entry : sideParamMappings.entrySet()) {
        final String attributeName = entry.getKey();
        Integer paramIdx = entry.getValue();
        if (paramIdx == null) {
          paramIdx = -1;
        }
        final String configKey = scimConfig.getAttributeConfigKey(attributeName);
        // Each key is written separately; a failure part-way leaves earlier keys already written
        // and dirty still true.
        paramService.setIntOrThrow(configKey, paramIdx);
      }
      paramService.setIntOrThrow(scimConfig.getDepartmentIdConfigKey(), departmentId);
      dirty = false;
    } catch (ParamServiceException e) {
      // Restores the interrupt flag when the write was interrupted.
      if (e.getCause() instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new ScimParamServerException("Error in write SCIM config", e);
    }
  }

  void setDepartmentId(int departmentId) {
    this.departmentId = departmentId;
    dirty = true;
    formChangeCallback.run();
  }

  void setAttributeNameValueIdx(String attributeName, int valueIdx) {
    // Only attributes loaded by reload may be changed, keeping the key set equal to the config key
    // map.
    if (!attributeNameValueIdxMap.containsKey(attributeName)) {
      throw new IllegalArgumentException(
          "attributeNameValueIdxMap doesn't contain " +
              " attributeName: " + attributeName
      );
    }
    attributeNameValueIdxMap.put(attributeName, valueIdx);
    dirty = true;
    formChangeCallback.run();
  }

  /**
   * Return true in case of department exists and it is regular
   *
   * @return true in case of department exists and it is regular
   */
  boolean isDepartmentValid() {
    return departmentRepository.existsById(departmentId) &&
        departmentRepository.isRegularDepartmentSelected(departmentId);
  }

  /**
   * @return department placeholder for departmentId
   */
  String getDepartmentPlaceholder() {
    if (departmentRepository.existsById(departmentId)) {
      return departmentRepository.getPathById(departmentId);
    }
    return departmentNotFoundPlaceholder;
  }

  /**
   * Return true in case of scim parameter must be disabled
   *
   * @return true in case of scim parameter must be disabled
   */
  boolean isTabDisabled() {
    return scimModuleService.isScimModuleExpired();
  }

  /**
   * Return immutable scheme list
   *
   * @return immutable scheme list
   */
  List<ScimScheme> getSchemeList() {
    return scimConfig.getSchemeList();
  }

  /**
   * Return unmodifiable attribute name value idx map
   *
   * @return unmodifiable attribute name value idx map
   */
  Map<String, Integer> getAttributeNameValueIdxMap() {
    return Collections.unmodifiableMap(attributeNameValueIdxMap);
  }

  /**
   * Return unmodifiable list of combo-box possible values
   *
   * @return unmodifiable list of combo-box possible values
   */
  List<String> getComboBoxValueList() {
    return Collections.unmodifiableList(comboBoxValueList);
  }

  /**
   * Get map where value is validity of attribute and key is attribute name
   *
   * @return map where value is validity of attribute and key is attribute name
   */
  Map<String, Boolean> getAttributeNameValidMap() {
    final Map<String, Boolean> attributeNameValidMap = new HashMap<>();
    attributeNameValueIdxMap.keySet()
        .forEach(attributeName -> attributeNameValidMap.put(attributeName, true));
    // Any side param chosen for more than one attribute marks all of those attributes invalid.
    getValueIdxAttributeNameUsageMap().values().stream()
        .filter(usageList -> usageList.size() > 1)
        .forEach(
            usageList -> usageList.forEach(
                attributeName -> attributeNameValidMap.put(attributeName, false)
            )
        );
    return attributeNameValidMap;
  }

  /**
   * Return list of validation error dto
   *
   * @return list of validation error dto
   */
  List<ValidationErrorDto> getValidationErrorDtoList() {
    final List<ValidationErrorDto> validationErrors = new ArrayList<>();
    // One error per duplicated side param, labelled with its combo box text.
    getValueIdxAttributeNameUsageMap().forEach((valueIdx, usageList) -> {
      if (usageList.size() > 1) {
        validationErrors.add(
            new ValidationErrorDto(
                comboBoxValueList.get(valueIdx),
                usageList
            )
        );
      }
    });
    return validationErrors;
  }

  /**
   * Return usage map of side param fields
   *
   * @return usage map of side param fields
   */
  private Map<Integer, Set<String>> getValueIdxAttributeNameUsageMap() {
    final Map<Integer, Set<String>> sideParamFieldUsageMap = new HashMap<>();
    attributeNameValueIdxMap.forEach(
        (attributeName, valueIdx) -> {
          final Set<String> attributeNameSet = sideParamFieldUsageMap.computeIfAbsent(
              valueIdx,
              key -> new HashSet<>()
          );
          // Index 0 gets a set but stays empty, so several attributes left on the default are
          // never reported as duplicates.
          if (valueIdx > 0) {
            attributeNameSet.add(attributeName);
          }
        }
    );
    return sideParamFieldUsageMap;
  }
}
