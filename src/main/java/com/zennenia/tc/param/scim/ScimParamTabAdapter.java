/*
 * Connects the SCIM settings tab to the parameter-edit tab contract. cfgToPanel builds the model
 * with its services, a panel and a presenter, initializes the presenter and docks the panel. Every
 * other override delegates to the model or presenter, so cfgToPanel must run first; until then
 * both fields are null and requireNonNull throws.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.ParamService;
import com.zennenia.tc.param.ParamEditTab;

import java.util.Objects;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class ScimParamTabAdapter extends ParamEditTab {
  public static final String NAME = Common.getStr ( "ScimParamTab.Name" );

  private @Nullable ScimParamTabModel model;
  private @Nullable ScimParamTabPresenter presenter;

  @Override
  public void cfgToPanel () {
    model = getScimParamTabModel ();
    final ScimParamTabPanel view = new ScimParamTabPanel ();
    final DepartmentChooserPresenter departmentChooserPresenter =
        new DepartmentChooserPresenter ();
    presenter = new ScimParamTabPresenter (
        model,
        view,
        departmentChooserPresenter
    );
    presenter.initialize ();
    setLayout ( new MigLayout ( "insets 0" ) );
    add ( view, "dock center" );
  }

  @Override
  public void panelToCfg () {
    // Writing the config goes through the presenter's apply handler, the same path as
    // applyChanges.
    applyChanges ();
  }

  @Override
  public boolean validateData () {
    // Valid only when no two attributes share the same non-default combo-box choice, since the
    // model reports an error for each index above 0 used more than once.
    return Objects.requireNonNull ( model ).getValidationErrorDtoList ()
        .isEmpty ();
  }

  @Override
  public boolean containsUnsavedChanges () {
    return Objects.requireNonNull ( model ).isDirty ();
  }

  @Override
  public void applyChanges () {
    Objects.requireNonNull ( presenter ).onApplyButtonClick ();
  }

  @Override
  public void discardChanges () {
    Objects.requireNonNull ( presenter ).onDiscardButtonClick ();
  }

  private ScimParamTabModel getScimParamTabModel () {
    final ScimModuleService scimModuleService = new ScimModuleService ();
    final DepartmentRepository departmentRepository =
        new DepartmentRepository ();
    final ScimConfig scimConfig = new ScimConfig ();
    final ParamService paramiRepository = new ParamService ();
    final SideParamFieldRepository sideParamFieldRepository =
        new SideParamFieldRepository ();
    // The callback is notifyChangeListeners, so each model setter call informs this tab's
    // listeners.
    return new ScimParamTabModel (
        scimModuleService,
        departmentRepository,
        scimConfig,
        paramiRepository,
        sideParamFieldRepository,
        this::notifyChangeListeners
    );
  }
}
