/*
 * Builds a Swing form for QR code and PIN generation settings and converts it to and from a
 * QrAndPinGenerationSettings record. The PIN-length panel sits above the QR panel, which holds the
 * Wiegand format and number system choices. setDataImplementation puts each record field into its
 * own combo box. getData reads the five selections back and casts them into a new record. Every
 * combo's action listener calls notifyNotifierListeners, so an owning tab registered as a notifier
 * listener hears of selection changes.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class QrAndPinGenerationEditor extends SwingPanelDataEditor<QrAndPinGenerationSettings> {
  public static String NAME = Common.getStr("QrAndPinGenerationParamEditTab.Title");
  private final FilterableComboBox qrWiegandFormatCombo;

  private final FilterableComboBox qrNumberSystemCombo;

  private final FilterableComboBox identificationPinLenCombo;
  private final FilterableComboBox armingPinLenCombo;
  private final FilterableComboBox apManagementPinLenCombo;

  public QrAndPinGenerationEditor() {
    // The flowy and nogrid constraints stack each added panel on its own line, and fillx lets the
    // panels stretch across the full width.
    this.setLayout(new MigLayout("fillx, flowy, nogrid"));

    // There are three columns: left-aligned labels, a growing column for the combos, and a last
    // column kept for the help button.
    var qrCodePanel = new JPanel(new MigLayout("fill", "[left][grow][]"));

    qrCodePanel.setBorder(Common.createTitledBorder(
        Common.getStr("QrAndPinGenerationParamEditTab.QRCodes.DisplayNames")));

    var qrWiegandFormatLabel = new JLabel(
        Common.getStr("QrAndPinGenerationParamEditTab.QRCodes.Wiegand.Format"));

    qrWiegandFormatCombo = new FilterableComboBox();
    qrWiegandFormatCombo.addItem(CodeKeyDispFormat.W26);
    qrWiegandFormatCombo.addItem(CodeKeyDispFormat.W34);
    qrWiegandFormatCombo.addItem(CodeKeyDispFormat.W42);
    qrWiegandFormatCombo.addItem(CodeKeyDispFormat.W58);
    // Each combo forwards its action events as a change notification, so the surrounding tab can
    // tell that the form changed.
    qrWiegandFormatCombo.addActionListener(e -> notifyNotifierListeners());

    var qrNumberSystemLabel = new JLabel(
        Common.getStr("QrAndPinGenerationParamEditTab.QRCodes.Wiegand.NumberSystem"));

    qrNumberSystemCombo = new FilterableComboBox();
    qrNumberSystemCombo.addItem(NumberSystem.DEC);
    qrNumberSystemCombo.addItem(NumberSystem.HEX);
    qrNumberSystemCombo.addActionListener(e -> notifyNotifierListeners());

    var helpButton = new HelpButton(Common.getStr("QrAndPinGenerationParamEditTab.PINCodes.QRHelp"));

    qrCodePanel.add(qrWiegandFormatLabel, "cell 0 0");
    qrCodePanel.add(qrWiegandFormatCombo, "cell 1 0");
    qrCodePanel.add(qrNumberSystemLabel, "cell 0 1");
    qrCodePanel.add(qrNumberSystemCombo, "cell 1 1");
    // The constraint "cell 2 0 1 2" puts the help button in column 2, row 0, spanning one column
    // and two rows, so it sits beside both QR rows.
    qrCodePanel.add(helpButton, "cell 2 0 1 2");

    // The wrap 2 constraint starts a new row after every two components, which pairs each label
    // with its combo. The description uses spanx 2, so it fills a whole row by itself.
    var pinPanel = new JPanel(new MigLayout("fill, wrap 2", "[left][grow]"));
    var pinPanelDescription = new JLabel(
        Common.getStr("QrAndPinGenerationParamEditTab.PINCodes.PinPanelDescription"));

    pinPanel.setBorder(Common.createTitledBorder(
        Common.getStr("QrAndPinGenerationParamEditTab.PINCodes.DisplayNames")));

    var identificationPinLenLabel = new JLabel(
        Common.getStr("QrAndPinGenerationParamEditTab.PINCodes.PinLen"));

    // IntStream.range excludes its end, so the choices are 4, 5, 6 and 7. They are boxed to
    // Integer so that getData's Integer casts hold and autoboxed record lengths match the items by
    // equals.
    var identificationLenItems = IntStream.range(4, 8).boxed().toArray();
    identificationPinLenCombo = new FilterableComboBox(identificationLenItems);
    identificationPinLenCombo.addActionListener(e -> notifyNotifierListeners());

    var armingPinLenLabel = new JLabel(
        Common.getStr("QrAndPinGenerationParamEditTab.PINCodes.ArmingPinLen"));

    // The list is built the same way as for identification, but each combo gets its own array.
    var armingPinLenItems = IntStream.range(4, 8).boxed().toArray();
    armingPinLenCombo = new FilterableComboBox(armingPinLenItems);
    armingPinLenCombo.addActionListener(e -> notifyNotifierListeners());

    var apManagementPinLenLabel = new JLabel(
        Common.getStr("QrAndPinGenerationParamEditTab.PINCodes.ApManagementPinLen"));

    var apManagementPinLenItems = IntStream.range(4, 8).boxed().toArray();
    apManagementPinLenCombo = new FilterableComboBox(apManagementPinLenItems);
    apManagementPinLenCombo.addActionListener(e -> notifyNotifierListeners());

    pinPanel.add(pinPanelDescription, "spanx 2, left");
    pinPanel.add(identificationPinLenLabel);
    pinPanel.add(identificationPinLenCombo);
    pinPanel.add(armingPinLenLabel);
    pinPanel.add(armingPinLenCombo);
    pinPanel.add(apManagementPinLenLabel);
    pinPanel.add(apManagementPinLenCombo);

    // Because of flowy, adding the PIN panel first places it above the QR panel.
    add(pinPanel, "growx");
    add(qrCodePanel, "growx");
  }


  @Override
  public void setDataImplementation(final QrAndPinGenerationSettings data) {
    // Each combo is set straight from the matching record component, and the int lengths autobox
    // to Integer.
    qrWiegandFormatCombo.setSelectedItem(data.qrCodeKeyDispFormat());
    qrNumberSystemCombo.setSelectedItem(data.qrNumberSystem());
    identificationPinLenCombo.setSelectedItem(data.identificationPinLength());
    armingPinLenCombo.setSelectedItem(data.armingPinLength());
    apManagementPinLenCombo.setSelectedItem(data.apManagementPinLength());
  }

  @Override
  public QrAndPinGenerationSettings getData() {
    // The casts rely on each combo holding only the item types added in the constructor:
    // CodeKeyDispFormat, NumberSystem and Integer.
    return new QrAndPinGenerationSettings(
      (CodeKeyDispFormat) qrWiegandFormatCombo.getSelectedItem(),
      (NumberSystem) qrNumberSystemCombo.getSelectedItem(),
      (Integer) identificationPinLenCombo.getSelectedItem(),
      (Integer) armingPinLenCombo.getSelectedItem(),
      (Integer) apManagementPinLenCombo.getSelectedItem());
  }
}
