/*
 * A tab with up to three license-gated sections, KeyGuard, Ecos and MO lockers. Each section is an
 * enable checkbox followed by its sub-tab, and the sub-tab is visible only while its box is
 * ticked. The constructor builds and adds only the sections that ModuleManager reports as
 * licensed, so the other panel fields stay null, and later methods check for that. cfgToPanel
 * loads the sub-tabs and the three enable flags from Globals and remembers the flags as initial
 * values. panelToCfg saves the sub-tabs whose box is ticked, then writes only the flags that
 * differ from those initial values.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.misc.molockers.MOLockersEditTab;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.sideparam.SideParamTypesManager;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class RacksParamEditTab extends ParamEditTab {
  public static String NAME = Common.getStr("RacksParamEditTab.Title");
  /**
   * updateControlsState sets this, and cfgToPanel always ends by calling it. After any load it is
   * therefore true, so whether a flag is written depends on the comparison with its initial value.
   */
  private boolean isModified = false;

  private final JCheckBox enableKeyGuardCheckBox;
  private final JCheckBox enableEcosCheckBox;
  private final JCheckBox enableMOLockersCheckBox;

  /**
   * These are recorded by cfgToPanel and compared in panelToCfg to decide which flags to write.
   */
  private boolean enableKeyGuardInitialValue;
  private boolean enableEcosInitialValue;
  private boolean enableMOLockersInitialValue;

  private final boolean licenseKeyGuardIsEnabled;
  private final boolean licenseEcosIsEnabled;
  private final boolean licenseLockersAreEnabled;

  private KeyGuardEditTab keyguardPanel;
  private EcosEditTab ecosPanel;
  private MOLockersEditTab lockersPanel;

  /**
   * The license guards matter because the panel for an unlicensed module is never created. Any box
   * toggle, and each load, also marks the tab as modified and notifies listeners.
   */
  private void updateControlsState() {
    if (licenseKeyGuardIsEnabled) {
      keyguardPanel.setVisible(enableKeyGuardCheckBox.isSelected());
    }
    if (licenseEcosIsEnabled) {
      ecosPanel.setVisible(enableEcosCheckBox.isSelected());
    }
    if (licenseLockersAreEnabled) {
      lockersPanel.setVisible(enableMOLockersCheckBox.isSelected());
    }

    isModified = true;
    notifyChangeListeners();
  }

  public RacksParamEditTab() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    licenseKeyGuardIsEnabled = ModuleManager.get().isKeyGuardEnabled();
    licenseEcosIsEnabled = ModuleManager.get().isEcosEnabled();
    licenseLockersAreEnabled = ModuleManager.get().isMoLockersEnabled();

    // All three checkboxes are created even when unlicensed, so isSelected is always safe to call.
    // cfgToPanel still sets them from Globals, which is why later code also checks the panel for
    // null.
    enableKeyGuardCheckBox = new JCheckBox(Common.getStr("RacksParamEditTab.EnableKeyGuard"));
    enableEcosCheckBox = new JCheckBox(Common.getStr("RacksParamEditTab.EnableEcos"));
    enableMOLockersCheckBox = new JCheckBox(Common.getStr("RacksParamEditTab.EnablePROMET"));

    if (licenseKeyGuardIsEnabled) {
      enableKeyGuardCheckBox.addActionListener((e) -> updateControlsState());
      add(enableKeyGuardCheckBox);
      keyguardPanel = new KeyGuardEditTab();
      // Each sub-tab starts hidden; cfgToPanel's call to updateControlsState later shows it if its
      // flag is set.
      keyguardPanel.setVisible(false);
      keyguardPanel.addNotifierListener(this::notifyChangeListeners);
      add(keyguardPanel);
    }
    if (licenseEcosIsEnabled) {
      enableEcosCheckBox.addActionListener((e) -> updateControlsState());
      add(enableEcosCheckBox);
      ecosPanel = new EcosEditTab();
      ecosPanel.setVisible(false);
      ecosPanel.addNotifierListener(this::notifyChangeListeners);
      add(ecosPanel);
    }
    if (licenseLockersAreEnabled) {
      enableMOLockersCheckBox.addActionListener((e) -> updateControlsState());
      add(enableMOLockersCheckBox);
      lockersPanel = new MOLockersEditTab();
      lockersPanel.setVisible(false);
      lockersPanel.addNotifierListener(this::notifyChangeListeners);
      add(lockersPanel);
    }
  }

  /**
   * Makes sure a device side parameter with the localized group name exists. It returns early when
   * the lookup finds one (index 0 or more), so enabling the lockers again does not add a
   * duplicate. A new parameter is an ENUM whose only value is the "not defined" entry, and
   * saveToSql persists it.
   */
  private void addSideParameter() {
    var idx = SideParamTypesHolder.get().getParamIdxByName(
        SideParamType.TableId.DEVICE, Common.getStr("MiscMOLockers.SideParam.Group"));

    if (idx >= 0) {
      return;
    }

    var manager = new SideParamTypesManager(SideParamType.TableId.DEVICE);
    var param = manager.addParam(Common.getStr("MiscMOLockers.SideParam.Group"));
    param.setType(SideParamType.Type.ENUM);
    param.getParams().add(Common.getStr("MiscMOLockersDataHolder.NotDefined"));

    manager.saveToSql();
  }

  @Override
  public void panelToCfg() {
    // Sub-tab settings are saved before the enable flags.
    if (enableMOLockersCheckBox.isSelected() && lockersPanel != null) {
      lockersPanel.panelToCfg();
    }
    if (enableEcosCheckBox.isSelected() && ecosPanel != null) {
      ecosPanel.panelToCfg();
    }
    if (enableKeyGuardCheckBox.isSelected() && keyguardPanel != null) {
      keyguardPanel.panelToCfg();
    }
    if (isModified) {
      // For example, a flag that loaded as 0 and is now ticked writes 1 and shows a restart
      // notice. Unticking writes 0 with no notice.
      if (enableKeyGuardInitialValue != enableKeyGuardCheckBox.isSelected()) {
        Globals.get().setInt("KEYGUARD_ENABLED", enableKeyGuardCheckBox.isSelected() ? 1 : 0);
        if (enableKeyGuardCheckBox.isSelected()) {
          Common.info(this, Common.getStr("RacksParamEditTab.KeyGuardAfterRestart"));
        }
      }
      if (enableEcosInitialValue != enableEcosCheckBox.isSelected()) {
        Globals.get().setInt("ECOS_ENABLED", enableEcosCheckBox.isSelected() ? 1 : 0);
        if (enableEcosCheckBox.isSelected()) {
          Common.info(this, Common.getStr("RacksParamEditTab.EcosAfterRestart"));
        }
        // Unlike the other two modules, an Ecos change is also logged, whether it is switched on
        // or off.
        UserLog.log(Common.getStr(
            enableEcosCheckBox.isSelected()
                ? "UserLog.RacksParamEditTab.EcosIntegration.On"
                : "UserLog.RacksParamEditTab.EcosIntegration.Off"
        ));
      }
      if (enableMOLockersInitialValue != enableMOLockersCheckBox.isSelected()) {
        // The side parameter is created before MISC_LOCKERS_ENABLED is set to 1.
        if (enableMOLockersCheckBox.isSelected()) {
          addSideParameter();
          Common.info(this, Common.getStr("RacksParamEditTab.PROMETAfterRestart"));
        }
        Globals.get().setInt("MISC_LOCKERS_ENABLED", enableMOLockersCheckBox.isSelected() ? 1 : 0);
      }
    }
  }

  @Override
  public void cfgToPanel() {
    if (lockersPanel != null) {
      lockersPanel.cfgToPanel();
    }
    if (keyguardPanel != null) {
      keyguardPanel.cfgToPanel();
    }
    if (ecosPanel != null) {
      ecosPanel.cfgToPanel();
    }
    // Any non-zero stored value counts as enabled.
    enableKeyGuardInitialValue = Globals.get().getInt("KEYGUARD_ENABLED") != 0;
    enableKeyGuardCheckBox.setSelected(enableKeyGuardInitialValue);
    enableEcosInitialValue = Globals.get().getInt("ECOS_ENABLED") != 0;
    enableEcosCheckBox.setSelected(enableEcosInitialValue);
    enableMOLockersInitialValue = Globals.get().getInt("MISC_LOCKERS_ENABLED") != 0;
    enableMOLockersCheckBox.setSelected(enableMOLockersInitialValue);

    // Applies sub-tab visibility to the loaded checkbox states.
    updateControlsState();
  }

  @Override
  public boolean validateData() {
    var validate = true;

    // Each check is joined with &&, so once one sub-tab fails, later validateTab calls are
    // skipped. For example, if the lockers tab fails, KeyGuard and Ecos are not checked.
    if (enableMOLockersCheckBox.isSelected() && lockersPanel != null) {
      validate = lockersPanel.validateTab();
    }
    if (enableKeyGuardCheckBox.isSelected() && keyguardPanel != null) {
      validate = validate && keyguardPanel.validateTab();
    }
    if (enableEcosCheckBox.isSelected() && ecosPanel != null) {
      validate = validate && ecosPanel.validateTab();
    }
    return validate;
  }
}
