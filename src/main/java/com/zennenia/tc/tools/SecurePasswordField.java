/*
 * Shows a read-only field that indicates whether a password is set, next to a button that opens
 * SimpleChangePassFrame so a new one can be entered. The password is kept in sPassword and never
 * written into the text field. After a confirmed change, setPassword stores the password, switches
 * the display and notifies the Notifier listeners.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SecurePasswordField extends JPanel implements Notifier
{
   //---------------------------------------------------------------------------------------------
   // Vars
   //---------------------------------------------------------------------------------------------

   protected JTextField passwordField;
   protected JButton changeButton;
   protected final String displayedStr = "••••••••";

   private String sPassword;
   private boolean isOkResult = false;
   protected boolean isEmpty = true;
   private JFrame owner;

   /**
    * true shows the mask and false clears the field. isEmpty returns this same flag, so isEmpty()
    * is true while a non-empty password is set.
    */
   public void setDisplayedMode(boolean bMode)
   {
      isEmpty = bMode;
      if (!isEmpty())
      {
         passwordField.setText("");
      } else
      {
         passwordField.setText(displayedStr);
      }
   }

   public boolean isEmpty()
   {
      return isEmpty;
   }

   //---------------------------------------------------------------------------------------------
   // Construction, destruction
   //---------------------------------------------------------------------------------------------

   public SecurePasswordField(JFrame owner)
   {
      this(owner, "...");
   }

   public SecurePasswordField(JFrame owner, String buttonText)
   {
      initComponents(owner, buttonText);
   }

   //---------------------------------------------------------------------------------------------
   // Components
   //---------------------------------------------------------------------------------------------

   protected void initComponents(JFrame owner, String buttonText)
   {
      this.owner = owner;
      setLayout(new BorderLayout(1, 1));

      passwordField = new JTextField();
      passwordField.setEditable(false);
      add(passwordField, BorderLayout.CENTER);

      changeButton = new JButton(buttonText);
      changeButton.setToolTipText(Common.getStr("SimpleChangePass.Title"));
      changeButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onChangeClick();
         }
      });
      add(changeButton, BorderLayout.EAST);
   }

   //---------------------------------------------------------------------------------------------
   // Button actions
   //---------------------------------------------------------------------------------------------

   protected void onChangeClick()
   {
      // execute and isOkResult are called on the class, so the outcome is read from
      // SimpleChangePassFrame's static state right after execute returns. On cancel the stored
      // password stays as it was.
      String sPass = SimpleChangePassFrame.execute(owner);
      isOkResult = SimpleChangePassFrame.isOkResult();
      if (isOkResult())
      {
         setPassword(sPass);
      }
   }

   public void setPassword(String pass)
   {
      sPassword = pass;
      // null and "" both leave the field blank. Listeners are notified even when the value is
      // unchanged, and also when setPassword is called directly rather than from the dialog.
      setDisplayedMode(sPassword != null && !sPassword.equals(""));
      notifyNotifierListeners();
   }

   public String getPassword()
   {
      return sPassword;
   }

   public boolean isOkResult()
   {
      return isOkResult;
   }

}
