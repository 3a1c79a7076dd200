/*
 * Holds the current controller selection and runs every registered Runnable listener synchronously
 * each time a new selection is set; readers see only the first element of the selection, or empty
 * when there is none.
 */
package com.zennenia.tc.hwtab.controllerInfo;

import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;

public class ControllerInfoTabModel {
  /**
   * A set, so adding the same listener twice registers it once, and the run order is unspecified.
   */
  private final Collection<Runnable> listeners = new HashSet<>();
  private Collection<Controller> selectedControllers = Collections.emptyList();

  public void setSelectedControllers(Collection<Controller> selectedControllers) {
    this.selectedControllers = selectedControllers;
    fireDataChanged();
  }

  Optional<Controller> getSelectedController() {
    return selectedControllers.stream().findFirst();
  }

  void addDataChangeListener(Runnable listener) {
    listeners.add(listener);
  }

  private void fireDataChanged() {
    for (Runnable listener : listeners)
      listener.run();
  }
}
