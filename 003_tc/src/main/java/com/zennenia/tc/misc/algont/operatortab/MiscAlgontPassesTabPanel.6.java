package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.users.ActiveUser;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener,
      ServerConnectionStateListener, GlobalsListener {

   private class MiscAlgontPassActionsPanel extends JPanel {

      private class ManualFinishDialog extends TCDialog {

         public final float FONT_SIZE = 14f;

         EditorValidator validator;

         private JLabel manualFinishCommentaryLabel;
         private JTextArea taManualFinishCommentary;
         private JButton okButton;
         private JButton cancelButton;

         public ManualFinishDialog() {
            super(MainWindow.get(), Common.getStr("MiscAlgontPasses.ManualFinishDialog.Title"));
            setResizable(false);

            validator = new EditorValidator();

            manualFinishCommentaryLabel = new JLabel(Common.getStr("MiscAlgontPasses.SetCommentaryDialog.manualFinishCommentaryLabel.Text"));
            manualFinishCommentaryLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            manualFinishCommentaryLabel.setVerticalAlignment(SwingConstants.CENTER);

            taManualFinishCommentary = new JTextArea();
            taManualFinishCommentary.setPreferredSize(new Dimension(300, 150));
            taManualFinishCommentary.setLineWrap(true);
            // Limit the commentary to 255 characters
            ((AbstractDocument) taManualFinishCommentary.getDocument()).setDocumentFilter(new DocumentFilter() {
               @Override
               public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                  // A change is accepted whole only while the document would hold at most 255
                  // characters. The replaced length is not subtracted, so selecting text and
                  // typing over it counts against the current length.
                  if (fb.getDocument().getLength() + text.length() <= 255) {
                     super.replace(fb, offset, length, text, attrs);
                  } else {
                     // Longer input is cut to what still fits. For example, 250 characters plus a
                     // 10-character paste leaves 5, so only the first 5 pasted characters are
                     // inserted. A full document (spaceLeft 0) drops the input silently.
                     int spaceLeft = 255 - fb.getDocument().getLength();
                     if (spaceLeft > 0) {
                        super.replace(fb, offset, length, text.substring(0, spaceLeft), attrs);
                     }
                  }
               }
            });
            taManualFinishCommentary.getDocument().addDocumentListener(new DocumentListener() {
               @Override
               public void insertUpdate(DocumentEvent e) {
                  // Every document edit re-runs the validator, so the OK button is enabled only
                  // while the commentary passes validation.
                  okButton.setEnabled(validator.validate());
               }

               @Override
               public void removeUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }

               @Override
               public void changedUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }
            });
            validator.bindTo(taManualFinishCommentary);

            okButton = new JButton(Common.getStr("MiscAlgontPasses.ManualFinishDialog.OkButton"));
            // OK starts disabled and is enabled only by the document listener above once the text
            // validates.
            okButton.setEnabled(false);
            okButton.setPreferredSize(new Dimension(140, 30));
            okButton.addActionListener(e -> {
               try {
                  int operatorId = ActiveUser.getId();
                  // The commentary is trimmed and single quotes are doubled before sending. The
                  // same doubled text is what goes into the user log.
                  String commentary = taManualFinishCommentary.getText().trim().replaceAll("'", "''");
                  Message m = new Message();
                  // The field order here (header, request code, pass id, checkpoint id, operator
                  // id, commentary) is the wire layout the receiver reads. Reordering or inserting
                  // fields changes what it decodes.
                  m.putAsyncHeader(256);
                  // Request code 8 distinguishes this message from the set-commentary request,
                  // which sends 7 with the same field layout.
                  m.putInt(8);
                  m.putInt(passesTablePanel.getSelectedPassId());
                  // The checkpoint comes from the selected row of the passes table. The
                  // set-commentary dialog sends the panel's checkpointID field instead.
                  m.putInt(passesTablePanel.getSelectedPassCheckpointId());
                  m.putInt(operatorId);
                  m.putStr(commentary);
                  Server.get().sendAsync(m);
                  UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.PassManuallyFinished", passesTablePanel.getSelectedPassId(), commentary));
               } catch (Message.EndOfBufferException ex) {
                  Common.logException(ex);
               }
               // The dialog is disposed whether or not sending succeeded.
               dispose();
            });

            cancelButton = new JButton(Common.getStr("MiscAlgontPasses.ManualFinishDialog.CancelButton"));
            cancelButton.setPreferredSize(new Dimension(140, 30));
            cancelButton.addActionListener(e -> dispose());

            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets.top = 5;
            gbc.insets.left = 5;
            gbc.insets.bottom = 1;
            add(manualFinishCommentaryLabel, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets.top = 1;
            gbc.insets.left = 1;
            gbc.insets.right = 1;
            gbc.insets.bottom = 5;
            gbc.anchor = GridBagConstraints.CENTER;
            add(taManualFinishCommentary, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets.top = 0;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            gbc.insets.bottom = 0;
            gbc.anchor = GridBagConstraints.WEST;
            add(okButton, gbc);

            gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets.bottom = 0;
            gbc.anchor = GridBagConstraints.EAST;
            add(cancelButton, gbc);

            pack();
            center();

            // Fonts are changed after pack(), so the layout was sized with the default font. The
            // buttons keep their fixed preferred size of 140x30.
            okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
            cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
         }

      }

      private class SetCommentaryDialog extends TCDialog {

         public final float FONT_SIZE = 14f;

         EditorValidator validator;

         private JTextArea taCommentary;
         private JButton okButton;
         private JButton cancelButton;

         public SetCommentaryDialog() {
            super(MainWindow.get(), Common.getStr("MiscAlgontPasses.SetCommentaryDialog.Title"));
            setResizable(false);

            validator = new EditorValidator();

            taCommentary = new JTextArea();
            taCommentary.setPreferredSize(new Dimension(300, 150));
            taCommentary.setLineWrap(true);
            // Limit the commentary to 255 characters
            ((AbstractDocument) taCommentary.getDocument()).setDocumentFilter(new DocumentFilter() {
               @Override
               public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                  // This check is strict (< 255), unlike the manual-finish dialog. Input that
                  // lands exactly on 255 goes to the else branch, where spaceLeft equals the text
                  // length, so it is still inserted in full.
                  if (fb.getDocument().getLength() + text.length() < 255) {
                     super.replace(fb, offset, length, text, attrs);
                  } else {
                     // For example, 254 characters plus a 3-character paste gives spaceLeft 1, so
                     // one character is inserted. At 255 or more, nothing is inserted.
                     int spaceLeft = 255 - fb.getDocument().getLength();
                     if (spaceLeft > 0) {
                        super.replace(fb, offset, length, text.substring(0, spaceLeft), attrs);
                     }
                  }
               }
            });
            taCommentary.getDocument().addDocumentListener(new DocumentListener() {
               @Override
               public void insertUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }

               @Override
               public void removeUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }

               @Override
               public void changedUpdate(DocumentEvent e) {
                  okButton.setEnabled(validator.validate());
               }
            });
            validator.bindTo(taCommentary);

            okButton = new JButton(Common.getStr("MiscAlgontPasses.SetCommentaryDialog.OkButton"));
            okButton.setPreferredSize(new Dimension(140, 30));
            okButton.setEnabled(false);
            okButton.addActionListener(e -> {
               try {
                  int operatorId = ActiveUser.getId();
                  String commentary = taCommentary.getText().trim().replaceAll("'", "''");
                  Message m = new Message();
                  m.putAsyncHeader(256);
                  // Request code 7 marks a commentary update. The fields that follow must stay in
                  // the same order as in the manual-finish request.
                  m.putInt(7);
                  m.putInt(passesTablePanel.getSelectedPassId());
                  // This sends the panel's checkpointID, which is 0 unless assigned elsewhere, not
                  // the checkpoint of the selected row.
                  m.putInt(checkpointID);
                  m.putInt(operatorId);
                  m.putStr(commentary);
                  Server.get().sendAsync(m);
                  UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.PassCommentarySet", passesTablePanel.getSelectedPassId(), commentary));
               } catch (Message.EndOfBufferException ex) {
                  Common.logException(ex);
               }
               // The dialog is disposed on both the success and the exception path.
               dispose();
            });

            cancelButton = new JButton(Common.getStr("MiscAlgontPasses.SetCommentaryDialog.CancelButton"));
            cancelButton.setPreferredSize(new Dimension(140, 30));
            cancelButton.addActionListener(e -> {
               dispose();
            });

            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets.top = 1;
            gbc.insets.left = 1;
            gbc.insets.right = 1;
            gbc.insets.bottom = 5;
            gbc.anchor = GridBagConstraints.CENTER;
            add(taCommentary, gbc);

            gbc.gridx = 0;
            // The text area sits in row 0 and the buttons in row 2. Row 1 is empty, so
            // GridBagLayout gives it no height.
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets.top = 0;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            gbc.insets.bottom = 0;
            gbc.anchor = GridBagConstraints.WEST;
            add(okButton, gbc);

            gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.insets.bottom = 0;
            gbc.anchor = GridBagConstraints.EAST;
            add(cancelButton, gbc);

            pack();
            center();

            // As in the manual-finish dialog, fonts are set after pack() and center(), so sizing
            // used the default font.
            okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
            cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
         }

      }

   }

   private class MiscAlgontRelatedEmpInfoPanel extends JPanel {

      public static final float FONT_SIZE = 14f;
      public static final float LABELS_FONT_SIZE = FONT_SIZE;

      private JLabel nameLabel;
      private JTextField tfName;
      private JLabel additionalInfo1Label;
      private JTextField tfDepartment;
      private JComboBox docTypesComboBox;
      private JLabel additionalInfo2Label;
      private JTextField tfAdditionalInfo2;
      private PhotoPanel photo;
      private JTextArea taCommentary;

      private JPanel cardPanel;
      private CardLayout cl;
      private JButton acceptChangesButton;
      private JButton removeManuallyAddedEmpButton;

   }

   private MiscAlgontPassesTablePanel passesTablePanel;

   /**
    * This starts at 0 and is sent as the checkpoint id by the set-commentary dialog.
    */
   private int checkpointID = 0;

}
