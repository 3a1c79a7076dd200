/*
 * Opens a personal selection frame over the main window and returns the single chosen id, or null
 * when the frame's execute returns false.
 */
package com.zennenia.tc.param.scim;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.personal.PersonalSelectionFrame3;

import org.jspecify.annotations.Nullable;

class DepartmentChooserPresenter {
  /**
   * Execute department chooser
   *
   * @return id of chosen department if any
   */
  @Nullable
  Integer execute() {
    final PersonalSelectionFrame3 targetChooser = new PersonalSelectionFrame3(MainWindow.get());
    // All five allow flags are turned off before execute, so the frame opens with those options
    // already disabled.
    targetChooser.setAllowEmps(false);
    targetChooser.setAllowGlobal(false);
    targetChooser.setAllowAutoDeps(false);
    targetChooser.setAllowGuestDeps(false);
    targetChooser.setAllowQrDeps(false);
    // No result is read on this path.
    if (!targetChooser.execute()) {
      return null;
    }
    return targetChooser.getSingleResult();
  }
}
