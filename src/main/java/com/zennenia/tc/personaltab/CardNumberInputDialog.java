/*
 * Shows a dialog where the user types a card number as two decimal fields, 'FFF,NNNNN', and turns
 * it into a 16-hex-digit key string. The constructor places fixed-position controls and, when the
 * initial key is tagged 0x18, fills the field from its bytes 1 to 3. OK, or Enter in the field,
 * validates the text and stores the key string in result before disposing; Cancel sets result to
 * null. execute builds the dialog, shows it and returns result once setVisible returns.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.text.MaskFormatter;

public class CardNumberInputDialog extends TCDialog
{
  /**
   * Key string built by onOkClick; stays null on cancel or when the window is closed without an
   * accepted OK.
   */
  String result;
  JFormattedTextField field;
  String initialCode;

  /**
   * Creates card number input dialog.
   *
   * @param owner Parent window
   * @param initialCode Initial code value (in key string format).
   */
  protected CardNumberInputDialog(JFrame owner,
    String initialCode)
  {
    super(owner,
          Common.getStr("CardNumberInputDialog.Title"));

    this.initialCode = initialCode;

    setLayout(null);
    setSize(370, 260);
    center();


    // Prompt label
    JLabel xLabel1 = new JLabel(Common.getStr("CardNumberInputDialog.Prompt"));
    add(xLabel1);
    xLabel1.setBounds(20, 10, 130, 20);

    // Card number field
    MaskFormatter xFormatter = null;
    try
    {
      // Three digits, a literal comma, then five digits; onOkClick splits the text on that comma.
      xFormatter = new MaskFormatter("###,#####");
    }
    catch (Exception xE)
    {
      Common.fatalError(this, "During MaskFormatter creation: " + xE);
    }
    field = new JFormattedTextField(xFormatter);
    add(field);
    field.setBounds(150, 10, 100, 20);
    // Enter in the field does the same as the OK button.
    field.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent xEvent)
      {
        onOkClick();
      }
    });

    // Ok button
    JButton xButton1 = new JButton(Common.getStr("CardNumberInputDialog.Ok"));
    add(xButton1);
    xButton1.setBounds(260, 10, 90, 20);
    xButton1.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent xEvent)
      {
        onOkClick();
      }
    });

    // Cancel button
    JButton xButton2 = new JButton(Common.getStr("CardNumberInputDialog.Cancel"));
    add(xButton2);
    xButton2.setBounds(260, 35, 90, 20);
    xButton2.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent xEvent)
      {
        onCancelClick();
      }
    });

    // Note label
    JLabel xLabel2 = new JLabel(Common.getStr("CardNumberInputDialog.Sample"));
    add(xLabel2);
    xLabel2.setBounds(20, 60, 330, 20);

    // Label with image
    JLabel xLabel3 = new JLabel(Common.createImageIcon("card-number-sample.gif"));
    add(xLabel3);
    xLabel3.setBounds(90, 90, 200, 128);



    // Update field if it's "card-num" (24)
    byte [] bInitialCode = Common.strToKey(this.initialCode);
    if (bInitialCode[0] == 24)
    {
      int iField1 = bInitialCode[1] & 0xff;
      int iField2 = (bInitialCode[2] & 0xff)
        * 0x100 + (bInitialCode[3] & 0xff);

      field.setText(String.format("%03d,%05d", iField1, iField2));
    }
  }



  // Display format info.
  protected void showFormatInfo()
  {
      Common.error(this, Common.getStr("CardNumberInputDialog.FormatInfo"));
  }



  // Run on click Ok.
  protected void onOkClick()
  {
    // Positions left unfilled in the mask hold placeholder spaces, so parseInt below fails and the
    // format hint is shown.
    String [] sa = field.getText().split(",");

    if (sa.length != 2)
    {
      showFormatInfo();
      return;
    }

    int f1 = 0, f2 = 0;
    try
    {
      f1 = Integer.parseInt(sa[0]);
      f2 = Integer.parseInt(sa[1]);
    }
    catch (Exception xE)
    {
      showFormatInfo();
      return;
    }

    // The mask allows up to 999 and 99999, so this limits field 1 to one byte and field 2 to two
    // bytes; a field 2 of 0 is also refused.
    if (f1 < 0 || f1 > 0xFF || f2 < 1 || f2 > 0xFFFF)
    {
      showFormatInfo();
      return;
    }

    // Split field 2 into its high and low bytes: 300 gives k2=1 and k3=44.
    int k1 = f1;
    int k2 = f2 >> 8;
    int k3 = f2 & 0xFF;

    result = "18";
    // %H prints an Integer's hash code, which equals its value, in upper-case hex; values up to
    // 0xF get a leading 0 so each byte takes exactly two digits.
    result += (k1 > 0xF
      ? String.format("%H", k1)
      : String.format("0%H", k1));
    result += (k2 > 0xF
      ? String.format("%H", k2)
      : String.format("0%H", k2));
    result += (k3 > 0xF
      ? String.format("%H", k3)
      : String.format("0%H", k3));
    // Bytes 4 to 7 are zero, giving 16 hex digits in all; '012,00300' yields '180C012C00000000'.
    result += "00000000";

    dispose();
  }



  // Run on click cancel.
  protected void onCancelClick()
  {
    result = null;
    dispose();
  }



  /**
   * Shows dialog.
   * @param xOwner Parent window
   * @param sInitialCode Initial code in key string format.
   * @return Key string or NULL if user has canceled entry.
   */
  public static String execute(JFrame xOwner, String sInitialCode)
  {
    CardNumberInputDialog xInstance = new CardNumberInputDialog(xOwner, sInitialCode);
    xInstance.setVisible(true);
    // Null unless onOkClick accepted the input.
    return xInstance.result;
  }
}
