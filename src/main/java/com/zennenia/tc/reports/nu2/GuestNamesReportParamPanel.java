/*
 * Parameter panel that adds a titled guest group under the period picker, with a text field and a
 * button. The button opens the guest search dialog. A confirmed selection from the dialog replaces
 * the guests set, which is what getGuests hands to the report. The text field shows the selected
 * names and is not read back by this class.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.guestappltab.GuestApplGuest;
import com.zennenia.tc.guestappltab.GuestApplPerson;
import com.zennenia.tc.guestappltab.GuestApplSearchDialog;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GuestNamesReportParamPanel extends ReportParamPanel {

  private JPanel guestsPanel;
  private JTextField guestsTextField;
  private JButton guestsButton;

  /**
   * Starts empty, so the report refuses to run until guests are chosen.
   */
  private Set<GuestApplGuest> guests = new HashSet<GuestApplGuest>();

  public GuestNamesReportParamPanel() {

    setLayout(null);

    int y = 0;
    createPeriodPanel(y);

    y += periodPanel.getHeight()+5;

    /* Группа гостей */

    guestsPanel = new JPanel();
    guestsPanel.setLayout(null);
    // Absolute layout: a 460 by 50 group whose inner row holds a 430-pixel text field and a
    // 20-pixel button.
    guestsPanel.setBounds(0, y, 460, 50);
    guestsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("GuestApplNamesReport.Guests")));

    add(guestsPanel);

    /* Текстовое поле с гостями */

    guestsTextField = new JTextField(Common.getStr("GuestApplNamesReport.Guests.NotSpecified"));
    guestsTextField.setBounds(5, 20, 430, 20);

    /* Кнопка для выбора гостей */

    guestsButton = new JButton("...");
    guestsButton.setFocusPainted(false);
    guestsButton.setBounds(435, 20, 20, 20);
    guestsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The dialog opens seeded with the current selection.
        GuestApplSearchDialog dialog = GuestApplSearchDialog.createEditPersonSearchDialog(guests);

        dialog.setTitle(Common.getStr("GuestApplSearchDialog.Title.SelGuests"));
        dialog.setBindingsOnlyMode(true);
        // A cancelled dialog leaves both the selection and the text unchanged.
        if (!dialog.execute()) return;

        guests = dialog.getGuests();

        if (guests.isEmpty()) {
            guestsTextField.setText(Common.getStr("GuestApplNamesReport.Guests.NotSpecified"));
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (GuestApplGuest g : guests) {
          sb.append(((GuestApplPerson)g).getName());
          sb.append(", ");
        }
        // Drops the trailing ", ", so guests A and B give "A, B", in the set's iteration order.
        sb.delete(sb.length() - 2, sb.length());
        guestsTextField.setText(sb.toString());
      }
    });

    /* Добавляем элементы */

    guestsPanel.add(guestsTextField);
    guestsPanel.add(guestsButton);

    // The group's height of 50 plus a 5-pixel gap.
    y += 55;

    setSize(460, y);
  }

  public Set<GuestApplGuest> getGuests() {
    return guests;
  }
}
