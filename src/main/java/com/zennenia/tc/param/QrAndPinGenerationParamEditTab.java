/*
 * A settings tab that loads QR and PIN generation settings into a QrAndPinGenerationEditor and
 * writes them back. cfgToPanel reads two enum names from Globals and three lengths from PinUtils,
 * builds a record and hands it to the editor. panelToCfg takes the editor's record, stores it in
 * the same places and adds a user-log entry. validateData relies on the editor's getData throwing
 * IncompleteEntityException when the form is not complete.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.tools.PinUtils;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class QrAndPinGenerationParamEditTab extends ParamEditTab {

  public static String NAME = Common.getStr("QrAndPinGenerationParamEditTab.Title");

  private final SwingPanelDataEditor<QrAndPinGenerationSettings> editor;

  public QrAndPinGenerationParamEditTab() {
    editor =  new QrAndPinGenerationEditor();

    setLayout(new GridBagLayout());

    // Change notices from the editor are passed on as this tab's change notices.
    editor.addNotifierListener(this::notifyChangeListeners);

    // The weights of 1 and BOTH fill let the editor take all the tab's space, with 10-pixel
    // margins on the top and sides and none at the bottom.
    add(editor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
      GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
  }

  @Override
  public boolean validateData() {
    try {
      // The result is thrown away; the call only checks whether building the record throws.
      editor.getData();
    } catch (IncompleteEntityException e) {
      e.showErrors();
      return false;
    }
    return true;
  }

  @Override
  public void cfgToPanel() {
    // W26 is kept whenever valueOf fails, for example when the stored text is not a constant name
    // such as W34. The exception is swallowed.
    var kt = CodeKeyDispFormat.W26;
    try {
      kt = CodeKeyDispFormat.valueOf(Globals.get().getString("GUEST_QR_CODES_WG_FORMAT"));
    } catch (Exception ignored) {
    }

    // DEC is the fallback in the same way, used when the stored number system name does not parse.
    var ns = NumberSystem.DEC;
    try {
      ns = NumberSystem.valueOf(Globals.get().getString("GUEST_QR_CODES_NUMBER_SYSTEM"));
    } catch (Exception ignored) {
    }

    int identificationPinLength = PinUtils.getIdentificationPinLength();
    int armingPinLength = PinUtils.getArmingPinLength();
    int apManagementPinLength = PinUtils.getApManagementPinLength();

    QrAndPinGenerationSettings settings = new QrAndPinGenerationSettings(
      kt,
      ns,
      identificationPinLength,
      armingPinLength,
      apManagementPinLength
    );

    editor.setData(settings);
  }

  @Override
  public void panelToCfg() {
    try {
      final QrAndPinGenerationSettings settings = editor.getData();
      // The enum's name() is stored so that cfgToPanel's valueOf can read it back.
      Globals.get().setString("GUEST_QR_CODES_WG_FORMAT", settings.qrCodeKeyDispFormat().name());
      Globals.get().setString("GUEST_QR_CODES_NUMBER_SYSTEM", settings.qrNumberSystem().name());
      PinUtils.setIdentificationPinLength(settings.identificationPinLength());
      PinUtils.setArmingPinLength(settings.armingPinLength());
      PinUtils.setApManagementPinLength(settings.apManagementPinLength());
      // The log entry is written only after every value has been stored without an exception.
      UserLog.log(Common.getStr("UserLog.badges.globalsChanged"));
    } catch (IncompleteEntityException e) {
      // When the form is incomplete the errors are shown and nothing is written.
      e.showErrors();
    }
  }

}
