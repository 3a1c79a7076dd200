/*
 * Shows the SCIM tab by itself in a dialog. After global init the dialog is built in a UI executor
 * task, where each collaborator of the model is an anonymous subclass returning fixed data: every
 * department exists, two schemes, four custom attributes whose stored values are 0 to 3, four side
 * params with ids 0 to 3, and a licence that never expires. The model, panel and presenter are
 * then wired in the same order as the adapter's cfgToPanel.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.ParamService;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/**
 * Sandbox for ScimParamTab
 */
@SuppressWarnings("ALL")
class ScimParamTabDemo {
  public static void main(String[] args) {
    Common.globalInit();
    ExecutorProvider.uiAsync()
        .execute(() -> {
          final JDialog dialog = new JDialog();
          final JPanel panel = new JPanel(new MigLayout("insets 0, flowy"));
          // existsById always returns true, so getDepartmentPlaceholder always returns "Personal
          // with id N" and never the not-found placeholder; isRegularDepartmentSelected keeps the
          // base behaviour.
          final DepartmentRepository departmentRepository = new DepartmentRepository() {
            @Override
            boolean existsById(int id) {
              return true;
            }

            @Override
            String getPathById(int id) {
              return "Personal with id " + id;
            }
          };
          // Only the four custom attributes appear in the mutable key map, so after reload the
          // model's attribute map holds those four keys and nothing from the default scheme.
          final ScimConfig scimConfig = new ScimConfig() {
            @Override
            List<ScimScheme> getSchemeList() {
              return List.of(
                  new ScimScheme("mock.scheme.default", List.of(
                      new ScimMapping("mock.attribute.login", DefaultPersonalField.LOGIN.toString()),
                      new ScimMapping("mock.attribute.name", DefaultPersonalField.NAME.toString()),
                      new ScimMapping("mock.attribute.email", DefaultPersonalField.EMAIL.toString()),
                      new ScimMapping("mock.attribute.role", DefaultPersonalField.ROLE.toString()),
                      new ScimMapping("mock.attribute.number", DefaultPersonalField.NUMBER.toString())
                  )),
                  new ScimScheme("mock.scheme.custom", List.of(
                      new ScimMapping("mock.attribute.custom.0", null),
                      new ScimMapping("mock.attribute.custom.1", null),
                      new ScimMapping("mock.attribute.custom.2", null),
                      new ScimMapping("mock.attribute.custom.3", null)
                  ))
              );
            }

            @Override
            Map<String, String> getMutableAttributeConfigKeyMap() {
              // The base getAttributeConfigKey calls this method, so save resolves keys through
              // this map; an attribute name missing here would make save throw
              // IllegalArgumentException.
              return Map.of(
                  "mock.attribute.custom.0", "SCIM_MAPPING_CUSTOM_0",
                  "mock.attribute.custom.1", "SCIM_MAPPING_CUSTOM_1",
                  "mock.attribute.custom.2", "SCIM_MAPPING_CUSTOM_2",
                  "mock.attribute.custom.3", "SCIM_MAPPING_CUSTOM_3"
              );
            }

            @Override
            public String getDepartmentIdConfigKey() {
              // This key matches no case in getIntOptional below, so reload gets null and falls
              // back to the default department id 0.
              return "SCIM_DEPARTMENT";
            }

            @Override
            int getDefaultDepartmentId() {
              return 0;
            }
          };
          final ParamService paramiRepository = new ParamService() {
            @Override
            public @Nullable Integer getIntOptional(String key) {
              // Example: reload reads "SCIM_MAPPING_CUSTOM_2" as 2, getById(2) gives SideParam2,
              // and indexOf finds it at combo index 3 (index 0 is the default entry). Each custom
              // attribute therefore starts on a distinct index, with no validation errors.
              return switch (key) {
                case "SCIM_MAPPING_CUSTOM_0" -> 0;
                case "SCIM_MAPPING_CUSTOM_1" -> 1;
                case "SCIM_MAPPING_CUSTOM_2" -> 2;
                case "SCIM_MAPPING_CUSTOM_3" -> 3;
                default -> null;
              };
            }

            @Override
            public void setInt(String key, int value) {
              // Writes are only printed, including the model's saves through setIntOrThrow.
              System.out.println("ParamIRepository.set(\"" + key + "\", " + value + ")");
            }

            // Routes the model's saves to setInt, so no ParamServiceException can arise and save
            // always completes.
            @Override
            public void setIntOrThrow(String key, int value) {
              setInt(key, value);
            }
          };
          final SideParamFieldRepository sideParamFieldRepository =
              new SideParamFieldRepository() {
                @Override
                List<SideParamField> getAll() {
                  // This order fixes the combo-box order, with SideParam0 at index 1 through
                  // SideParam3 at index 4.
                  return List.of(
                      new SideParamField("SideParam0", 0),
                      new SideParamField("SideParam1", 1),
                      new SideParamField("SideParam2", 2),
                      new SideParamField("SideParam3", 3)
                  );
                }

                @Override
                @Nullable
                SideParamField getById(int id) {
                  // Must return the same names as getAll, because reload locates the combo index
                  // with indexOf on the name; an unknown id gives null and the attribute falls
                  // back to index 0.
                  return switch (id) {
                    case 0 -> new SideParamField("SideParam0", 0);
                    case 1 -> new SideParamField("SideParam1", 1);
                    case 2 -> new SideParamField("SideParam2", 2);
                    case 3 -> new SideParamField("SideParam3", 3);
                    default -> null;
                  };
                }
              };
          final ScimModuleService scimModuleService = new ScimModuleService() {
            @Override
            boolean isScimModuleExpired() {
              // Never expired, so isTabDisabled returns false and the tab stays enabled.
              return false;
            }
          };
          final ScimParamTabModel model = new ScimParamTabModel(
              scimModuleService,
              departmentRepository,
              scimConfig,
              paramiRepository,
              sideParamFieldRepository,
              () -> System.out.println("Form change callback")
          );
          final ScimParamTabPanel view = new ScimParamTabPanel();
          final DepartmentChooserPresenter departmentChooserPresenter =
              new DepartmentChooserPresenter() {
                @Override
                Integer execute() {
                  return 1;
                }
              };
          final ScimParamTabPresenter presenter = new ScimParamTabPresenter(
              model,
              view,
              departmentChooserPresenter
          );
          // The presenter is initialized before the view is added, matching the adapter.
          presenter.initialize();
          panel.add(view, "dock center");
          dialog.add(panel);
          dialog.setMinimumSize(new Dimension(500, 800));
          dialog.setVisible(true);
        });
  }
}
