/*
 * Connects the model to the panel: init builds the presenter and registers handleSelectionChange
 * as a model listener, so every setSelectedControllers call refreshes the view. The handler shows
 * the first selected controller with details looked up by its branch id through DevVar, or clears
 * the view when nothing is selected.
 */
package com.zennenia.tc.hwtab.controllerInfo;

import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;
import com.zennenia.tc.unit1.fw.ControllerDetails;
import com.zennenia.tc.unit1.fw.DevVar;

import java.util.Objects;
import java.util.Optional;

public class ControllerInfoTabPresenter {
  private final ControllerInfoTabModel model;
  private final ControllerInfoTabPanel view;

  private ControllerInfoTabPresenter(ControllerInfoTabModel model, ControllerInfoTabPanel view) {
    this.model = Objects.requireNonNull(model);
    this.view = Objects.requireNonNull(view);
  }

  private void handleSelectionChange() {
    Optional<Controller> controller = model.getSelectedController();
    if (controller.isPresent()) {
      ControllerDetails controllerDetails = DevVar.branchIdToDeviceDetails(controller.get().branchId());
      view.setChooserController(controller.get(), controllerDetails);
    } else {
      view.setEmptyValue();
    }
  }

  private void setupModel() {
    model.addDataChangeListener(this::handleSelectionChange);
  }

  void initialize() {
    setupModel();
  }

  /**
   * Use this factory rather than the private constructor, since only initialize registers the
   * listener.
   */
  public static ControllerInfoTabPresenter init(ControllerInfoTabModel model, ControllerInfoTabPanel view) {
    var presenter = new ControllerInfoTabPresenter(model, view);
    presenter.initialize();
    return presenter;
  }
}
