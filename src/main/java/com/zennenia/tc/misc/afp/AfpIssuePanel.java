/*
 * Issues a card against a ticket through four Swing screens: ticket entry, a ticket error screen,
 * waiting for a card on the reader, and a passport question. Each step looks the ticket up again
 * in the PERSONAL table and its side params through a pooled SQL connection, and the card step
 * writes the result back as ticket side params and a rule binding. The ticket number passes
 * between steps only as the text of the shown screen's ticket label. One countdown field is ticked
 * every second on the Swing thread and sends the error and card-waiting screens back to ticket
 * entry. Card reads reach onComCardRead after onFocusGet registers the panel, until onFocusLost
 * removes it.
 */
package com.zennenia.tc.misc.afp;

import static com.zennenia.tc.Common.formatDatetime;
import static com.zennenia.tc.Common.getStr;
import static com.zennenia.tc.Common.getTimer;
import static com.zennenia.tc.Common.logException;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.util.Date;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Implements ComReaderListener so the reader can hand card data to onComCardRead; the panel itself
 * is the object passed to addListener and delListener.
 */
public class AfpIssuePanel extends JPanel implements ComReaderListener {
   private static final int FONT_SIZE = 28;
   /**
    * Every screen is laid out with absolute pixel bounds in rows of this height, so a content
    * block of n rows gets a preferred height of n times 45; for example, the card-waiting block
    * has six rows and is 270 pixels tall.
    */
   private static final int ROW_HEIGHT = 45;
   /**
    * Width of every content block. Integer thirds give a 266-pixel label column and a 533-pixel
    * value column that starts at x 266.
    */
   private static final int BASE_WIDTH = 800;

   private CardLayout cardLayout;
   private JPanel waitingTicketPanel;
   private JPanel waitingTicketPanelContent;
   private JLabel waitingTicketLabel;
   private JTextField waitingTicketField;
   private JPanel ticketErrorPanel;
   private JPanel ticketErrorPanelContent;
   private JLabel ticketErrorTicketLabel;
   private JLabel ticketErrorTicketField;
   private JLabel ticketErrorTextLabel;
   private JButton ticketErrorCancelButton;
   private JPanel waitingCardPanel;
   private JPanel waitingCardPanelContent;
   private JLabel waitingCardTicketLabel;
   private JLabel waitingCardTicketField;
   private JLabel waitingCardTypeLabel;
   private JLabel waitingCardTypeField;
   private JLabel waitingCardActionLabel;
   private JLabel waitingCardErrorLabel;
   private JButton waitingCardCancelButton;
   private JPanel passportPanel;
   private JPanel passportPanelContent;
   private JLabel passportTicketLabel;
   private JLabel passportTicketField;
   private JLabel passportAction1Label;
   private JLabel passportAction2Label;
   private JButton passportYesButton;
   private JButton passportNoButton;

   /**
    * Seconds left before an automatic return to ticket entry, where zero means no countdown. The
    * error and card-waiting screens set it to 10 and onTimer counts it down. Left alone from 10,
    * the button shows 10 down to 1, and the tenth tick returns to ticket entry.
    */
   private int cancelTimer = 10;

   public AfpIssuePanel() {
      // One font, derived at 28 points from the panel's default, is shared by every label, field
      // and button below.
      Font font = getFont().deriveFont((float) FONT_SIZE);

      waitingTicketPanelContent = new JPanel();
      // With a null layout each child is placed only by setBounds, so the preferred size set at
      // the end of each block is what tells the outer container how large the block is.
      waitingTicketPanelContent.setLayout(null);

      waitingTicketLabel = new JLabel(getStr("Misc.Afp.IssuePanel.WaitingTicket.Label"));
      waitingTicketLabel.setFont(font);
      waitingTicketLabel.setVerticalAlignment(SwingConstants.TOP);
      waitingTicketPanelContent.add(waitingTicketLabel);
      waitingTicketLabel.setBounds(0, 0, BASE_WIDTH, ROW_HEIGHT);

      waitingTicketField = new TextFieldWithContextMenu();
      waitingTicketField.setFont(font);
      waitingTicketPanelContent.add(waitingTicketField);
      waitingTicketField.setBounds(0, ROW_HEIGHT, BASE_WIDTH, ROW_HEIGHT);
      // Only Enter starts the ticket lookup, and the lookup, database queries included, runs
      // inside this listener on the Swing event thread.
      waitingTicketField.addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
               onWaitingTicketFieldEnter();
            }
         }
      });

      // Two rows, label then field: 800 by 90 pixels.
      waitingTicketPanelContent.setPreferredSize(new Dimension(BASE_WIDTH, ROW_HEIGHT * 2));
      waitingTicketPanel = new CenterPanel(waitingTicketPanelContent);

      ticketErrorPanelContent = new JPanel();
      ticketErrorPanelContent.setLayout(null);

      ticketErrorTicketLabel = new JLabel(getStr("Misc.Afp.IssuePanel.TicketLabel"));
      ticketErrorTicketLabel.setFont(font);
      ticketErrorTicketLabel.setVerticalAlignment(SwingConstants.TOP);
      ticketErrorPanelContent.add(ticketErrorTicketLabel);
      ticketErrorTicketLabel.setBounds(0, 0, BASE_WIDTH / 3, ROW_HEIGHT);

      ticketErrorTicketField = new JLabel();
      ticketErrorTicketField.setFont(font);
      ticketErrorTicketField.setVerticalAlignment(SwingConstants.TOP);
      ticketErrorPanelContent.add(ticketErrorTicketField);
      // The value column starts where the 266-pixel label column ends and fills the remaining two
      // thirds, 533 pixels.
      ticketErrorTicketField.setBounds(BASE_WIDTH / 3, 0, BASE_WIDTH * 2 / 3, ROW_HEIGHT);

      ticketErrorTextLabel = new JLabel();
      ticketErrorTextLabel.setFont(font);
      ticketErrorTextLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
      ticketErrorTextLabel.setVerticalAlignment(SwingConstants.TOP);
      ticketErrorPanelContent.add(ticketErrorTextLabel);
      // Two rows tall, so that error text wrapped by the html wrapper in switchToTicketError has
      // room for a second line.
      ticketErrorTextLabel.setBounds(0, ROW_HEIGHT, BASE_WIDTH, ROW_HEIGHT * 2);

      ticketErrorCancelButton = new JButton();
      ticketErrorCancelButton.setFont(font);
      ticketErrorPanelContent.add(ticketErrorCancelButton);
      // Centred, since it starts at one third and is one third wide. Its text is filled in by
      // updateCancelButtonsText with the seconds left.
      ticketErrorCancelButton.setBounds(BASE_WIDTH / 3, ROW_HEIGHT * 3, BASE_WIDTH / 3, ROW_HEIGHT);
      ticketErrorCancelButton.addActionListener(e -> onCancelClicked());

      // Four rows: ticket, two-row error text, cancel button, giving 800 by 180 pixels.
      ticketErrorPanelContent.setPreferredSize(new Dimension(BASE_WIDTH, ROW_HEIGHT * 4));
      ticketErrorPanel = new CenterPanel(ticketErrorPanelContent);

      waitingCardPanelContent = new JPanel();
      waitingCardPanelContent.setLayout(null);

      waitingCardTicketLabel = new JLabel(getStr("Misc.Afp.IssuePanel.TicketLabel"));
      waitingCardTicketLabel.setFont(font);
      waitingCardTicketLabel.setVerticalAlignment(SwingConstants.TOP);
      waitingCardPanelContent.add(waitingCardTicketLabel);
      waitingCardTicketLabel.setBounds(0, 0, BASE_WIDTH / 3, ROW_HEIGHT);

      waitingCardTicketField = new JLabel();
      waitingCardTicketField.setFont(font);
      waitingCardTicketField.setVerticalAlignment(SwingConstants.TOP);
      waitingCardPanelContent.add(waitingCardTicketField);
      waitingCardTicketField.setBounds(BASE_WIDTH / 3, 0, BASE_WIDTH * 2 / 3, ROW_HEIGHT);

      waitingCardTypeLabel = new JLabel(getStr("Misc.Afp.IssuePanel.WaitingCard.TicketType"));
      waitingCardTypeLabel.setFont(font);
      waitingCardTypeLabel.setVerticalAlignment(SwingConstants.TOP);
      waitingCardPanelContent.add(waitingCardTypeLabel);
      waitingCardTypeLabel.setBounds(0, ROW_HEIGHT, BASE_WIDTH / 3, ROW_HEIGHT);

      waitingCardTypeField = new JLabel();
      waitingCardTypeField.setFont(font);
      waitingCardTypeField.setVerticalAlignment(SwingConstants.TOP);
      waitingCardPanelContent.add(waitingCardTypeField);
      waitingCardTypeField.setBounds(BASE_WIDTH / 3, ROW_HEIGHT, BASE_WIDTH * 2 / 3, ROW_HEIGHT);

      waitingCardActionLabel = new JLabel();
      waitingCardActionLabel.setFont(font);
      waitingCardActionLabel.setVerticalAlignment(SwingConstants.TOP);
      waitingCardPanelContent.add(waitingCardActionLabel);
      waitingCardActionLabel.setBounds(0, ROW_HEIGHT * 2, BASE_WIDTH, ROW_HEIGHT);

      waitingCardErrorLabel = new JLabel();
      waitingCardErrorLabel.setFont(font);
      waitingCardErrorLabel.setVerticalAlignment(SwingConstants.TOP);
      waitingCardErrorLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
      waitingCardPanelContent.add(waitingCardErrorLabel);
      // Two rows for the card error, wrapped as html by switchToWaitingCard.
      waitingCardErrorLabel.setBounds(0, ROW_HEIGHT * 3, BASE_WIDTH, ROW_HEIGHT * 2);

      waitingCardCancelButton = new JButton();
      waitingCardCancelButton.setFont(font);
      waitingCardPanelContent.add(waitingCardCancelButton);
      // Sits in row five because rows three and four hold the two-row error label.
      waitingCardCancelButton.setBounds(BASE_WIDTH / 3, ROW_HEIGHT * 5, BASE_WIDTH / 3, ROW_HEIGHT);
      waitingCardCancelButton.addActionListener(e -> onCancelClicked());

      // Six rows: ticket, type, action, two-row error, cancel button.
      waitingCardPanelContent.setPreferredSize(new Dimension(BASE_WIDTH, ROW_HEIGHT * 6));
      waitingCardPanel = new CenterPanel(waitingCardPanelContent);

      passportPanelContent = new JPanel();
      passportPanelContent.setLayout(null);

      passportTicketLabel = new JLabel(getStr("Misc.Afp.IssuePanel.TicketLabel"));
      passportTicketLabel.setFont(font);
      passportTicketLabel.setVerticalAlignment(SwingConstants.TOP);
      passportPanelContent.add(passportTicketLabel);
      passportTicketLabel.setBounds(0, 0, BASE_WIDTH / 3, ROW_HEIGHT);

      passportTicketField = new JLabel();
      passportTicketField.setFont(font);
      passportTicketField.setVerticalAlignment(SwingConstants.TOP);
      passportPanelContent.add(passportTicketField);
      passportTicketField.setBounds(BASE_WIDTH / 3, 0, BASE_WIDTH * 2 / 3, ROW_HEIGHT);

      passportAction1Label = new JLabel(getStr("Misc.Afp.IssuePanel.Passport.Action1"));
      passportAction1Label.setFont(font);
      passportAction1Label.setVerticalAlignment(SwingConstants.TOP);
      passportPanelContent.add(passportAction1Label);
      passportAction1Label.setBounds(0, ROW_HEIGHT, BASE_WIDTH, ROW_HEIGHT);

      passportAction2Label = new JLabel(getStr("Misc.Afp.IssuePanel.Passport.Action2"));
      passportAction2Label.setFont(font);
      passportAction2Label.setVerticalAlignment(SwingConstants.TOP);
      passportPanelContent.add(passportAction2Label);
      passportAction2Label.setBounds(0, ROW_HEIGHT * 2, BASE_WIDTH, ROW_HEIGHT);

      passportYesButton = new JButton(getStr("Misc.Afp.IssuePanel.Passport.YesButton"));
      passportYesButton.setFont(font);
      passportPanelContent.add(passportYesButton);
      // Yes starts at one sixth of the width, 133 pixels, and is a third wide, 266 pixels.
      passportYesButton.setBounds(BASE_WIDTH / 6, ROW_HEIGHT * 4, BASE_WIDTH / 3, ROW_HEIGHT);
      passportYesButton.addActionListener(e -> onPassportYesClicked());

      passportNoButton = new JButton(getStr("Misc.Afp.IssuePanel.Passport.NoButton"));
      passportNoButton.setFont(font);
      passportPanelContent.add(passportNoButton);
      passportNoButton.setBounds(419, ROW_HEIGHT * 4, BASE_WIDTH / 3, ROW_HEIGHT);
      // No writes nothing for the passport step; it returns to ticket entry the same way the
      // cancel buttons do.
      passportNoButton.addActionListener(e -> onCancelClicked());

      // Five rows, with row three left empty between the two action texts and the buttons.
      passportPanelContent.setPreferredSize(new Dimension(BASE_WIDTH, ROW_HEIGHT * 5));
      passportPanel = new CenterPanel(passportPanelContent);

      cardLayout = new CardLayout();
      setLayout(cardLayout);

      // These card names must match the strings passed to cardLayout.show in the switch methods;
      // CardLayout ignores a show call with an unknown name, so a mismatch leaves the old screen
      // up.
      add(waitingTicketPanel, "waitingTicketPanel");
      add(ticketErrorPanel, "ticketErrorPanel");
      add(waitingCardPanel, "waitingCardPanel");
      add(passportPanel, "passportPanel");

      // Starts on ticket entry, which also zeroes the countdown and puts focus in the ticket
      // field.
      switchToTicketWaiting();

      // This fires every second on the shared timer thread and hands each tick to the Swing thread,
      // and it runs for the life of the application because nothing cancels it.
      getTimer().schedule(new TimerTask() {
         @Override
         public void run() {
            SwingUtilities.invokeLater(() -> AfpIssuePanel.this.onTimer());
         }
      }, 1000, 1000);

      // Registered on the global focus manager, so it sees key presses in every window of the
      // application, not only in this panel; nothing here removes it.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
         @Override
         public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() != KeyEvent.KEY_PRESSED) {
               return false;
            }

            // Escape is acted on and consumed, since returning true stops further dispatch, only
            // while this panel is on screen. All other keys, and all events other than key
            // presses, pass through unchanged.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE && isShowing()) {
               onEscape();
               return true;
            } else {
               return false;
            }
         }
      });
   }

   /**
    * Public entry for outside code to reset the panel to ticket entry and refocus the ticket
    * field.
    */
   public void experimentalReqFocus() {
      switchToTicketWaiting();
   }

   /**
    * Zeroing the countdown keeps onTimer idle while the operator types. The field is cleared after
    * its card is shown, and both focus calls are made because requestFocusInWindow alone does not
    * move focus into a window that is not focused.
    */
   private void switchToTicketWaiting() {
      cancelTimer = 0;

      cardLayout.show(this, "waitingTicketPanel");

      waitingTicketField.setText("");
      waitingTicketField.requestFocusInWindow();
      waitingTicketField.requestFocus();
   }

   /**
    * Restarts the countdown at 10, shows the ticket and the error, and writes every error shown on
    * this screen to the user log with the ticket. Wrapping the text in html lets the JLabel wrap
    * long messages over its two rows.
    */
   private void switchToTicketError(String ticket, String errorText) {
      cancelTimer = 10;

      cardLayout.show(this, "ticketErrorPanel");
      ticketErrorTicketField.setText(ticket);
      ticketErrorTextLabel.setText("<html>" + errorText + "</html>");
      updateCancelButtonsText();

      log(getStr("Misc.Afp.UserLog.Error") + ": " + errorText, ticket, null);
   }

   /**
    * Serves both to enter the card step after a good ticket, with empty error text, and to stay on
    * it after a rejected card, so another card can be presented. Each call restarts the countdown
    * at 10. The action line is a resource format string filled with the ticket type, and only a
    * non-empty error is logged.
    */
   private void switchToWaitingCard(String ticket, String type, String errorText) {
      cancelTimer = 10;

      cardLayout.show(this, "waitingCardPanel");
      waitingCardTicketField.setText(ticket);
      waitingCardTypeField.setText(type);
      waitingCardActionLabel.setText(String.format(getStr("Misc.Afp.IssuePanel.WaitingCard.Action"), type));
      waitingCardErrorLabel.setText("<html>" + errorText + "</html>");
      updateCancelButtonsText();

      if (errorText != null && errorText.length() > 0) {
         log(getStr("Misc.Afp.UserLog.Error") + ": " + errorText, ticket, null);
      }
   }

   /**
    * Zeroes the countdown, so the passport question stays until Yes, No or Escape.
    * onPassportYesClicked reads the ticket back from this label.
    */
   private void switchToPassport(String ticket) {
      cancelTimer = 0;

      cardLayout.show(this, "passportPanel");
      passportTicketField.setText(ticket);
   }

   /**
    * Both countdown buttons get the same text, the cancel resource string followed by the seconds,
    * for example "(7)" when cancelTimer is 7.
    */
   private void updateCancelButtonsText() {
      String text = getStr("Misc.Afp.IssuePanel.Cancel") + " (" + cancelTimer + ")";
      ticketErrorCancelButton.setText(text);
      waitingCardCancelButton.setText(text);
   }

   /**
    * Runs once a second on the Swing thread. Values above 1 are decremented and shown, and 1
    * returns to ticket entry, which sets the field to 0. At 0 it does nothing, so screens that
    * zeroed the field never time out.
    */
   private void onTimer() {
      if (cancelTimer > 1) {
         cancelTimer--;
         updateCancelButtonsText();
      } else if (cancelTimer == 1) {
         switchToTicketWaiting();
      }
   }

   /**
    * Starts card-read delivery. It is paired with onFocusLost, the only place the listener is
    * removed, and onComCardRead still ignores reads unless the card-waiting screen is up.
    */
   public void onFocusGet() {
      ComReader.get().addListener(this);
   }

   /**
    * Stops card-read delivery to this panel; reads after this call no longer reach onComCardRead
    * through this registration.
    */
   public void onFocusLost() {
      ComReader.get().delListener(this);
   }

   /**
    * Checks a typed ticket and, when every check passes, moves to the card step; the first failing
    * check shows the error screen instead. The order is: the tickets department exists, the ticket
    * exists under it, it has no card yet, its type is not the lounge type, and it is not blocked.
    * A negative side param index is reported as that param being undefined. Input that is blank
    * after trimming is ignored.
    */
   private void onWaitingTicketFieldEnter() {
      String ticket = waitingTicketField.getText().trim();

      if (ticket.length() < 1) {
         return;
      }

      int ticketId;
      int cardSpIdx;
      int typeSpIdx;
      int blockedSpIdx;

      SqlConnection sqlConnection = null;

      try {
         sqlConnection = SqlPool.alloc();

         // Get tickets dep id
         ResultSet sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' AND PARENT_ID=0 AND NAME=?", getStr("Misc.Afp.DepName.Tickets"));

         if (!sqlRes.next()) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoDep"), getStr("Misc.Afp.DepName.Tickets")));
            return;
         }

         int ticketsDepId = sqlRes.getInt("ID");

         // Find ticket
         sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + ticketsDepId + " AND NAME=?", ticket);

         if (!sqlRes.next()) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.NoTicket"));
            return;
         }

         ticketId = sqlRes.getInt("ID");

         // Check that is card issued
         cardSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.Card"));
         if (cardSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.Card")));
            return;
         }

         String cardSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardSpIdx);
         // Any non-empty card value means a card is already bound to this ticket; null or empty
         // means the ticket is free.
         if (cardSpValue != null && cardSpValue.length() > 0) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.CardIsAlreadyIssued"));
            return;
         }

         // Check that it is not lounge ticket
         typeSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.Type"));

         if (typeSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.Type")));
            return;
         }

         String typeSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, typeSpIdx);

         if (typeSpValue != null && typeSpValue.equals(getStr("Misc.Afp.TicketType.Lounge"))) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.ThisIsLoungeTicket"));
            return;
         }

         // Check that it is not blocked
         blockedSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.Blocked"));
         if (blockedSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.Blocked")));
            return;
         }

         String blockedSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, blockedSpIdx);

         // Only the exact string "1" counts as blocked; any other value, or no value, passes.
         if (blockedSpValue != null && blockedSpValue.equals("1")) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.BlockedTicket"));
            return;
         }

         // Switch to waiting card
         switchToWaitingCard(ticket, typeSpValue, "");
      } catch (Exception e) {
         // Any exception, from allocating the connection or from any query, is logged and shown as
         // the generic SQL error screen.
         logException(e);
         switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.Sql"));
      } finally {
         // Runs on every path, including each early return above, so the pooled connection is
         // handed back even when a check fails.
         SqlPool.release(sqlConnection);
      }
   }

   /**
    * Both cancel buttons and the passport No button end here, and the current step is dropped with
    * nothing written.
    */
   private void onCancelClicked() {
      switchToTicketWaiting();
   }

   /**
    * Reached only through the global key dispatcher while the panel is showing, with the same
    * effect as cancel.
    */
   private void onEscape() {
      switchToTicketWaiting();
   }

   /**
    * Handles a card read. It repeats every ticket check from onWaitingTicketFieldEnter, so those
    * checks hold at the moment of issue and not only at entry. It then finds the card by its
    * reversed UID under the cards department and checks that the card is not blacklisted, not held
    * by another ticket, not sharing its code key with another employee, of the right type and not
    * blocked. On success it writes the issue time, client number and card uid onto the ticket,
    * replaces the card's rule binding, requests a sync and shows the passport screen.
    */
   @Override
   public void onComCardRead(String data) {
      // Only 8-character data is accepted; anything else, null included, is dropped with no change
      // of screen.
      if (data == null || data.length() != 8) {
         return;
      }

      // CardLayout makes only the shown card visible, so this ignores reads unless the
      // card-waiting screen is up, for example during ticket entry or the passport question.
      if (!waitingCardPanel.isVisible()) {
         return;
      }

      // Zeroed before the database work so no countdown is pending while it runs; every outcome
      // below sets the field again through one of the switch methods.
      cancelTimer = 0;

      // The ticket comes from the card-waiting label set by switchToWaitingCard. Below, the four
      // two-character pairs are put in reverse order, so A1B2C3D4 becomes D4C3B2A1.
      String ticket = waitingCardTicketField.getText();

      // Reverse the byte order of the card UID
      String fnuid = data.substring(6, 8) +
            data.substring(4, 6) +
            data.substring(2, 4) +
            data.substring(0, 2);

      int ticketId;

      int cardSpIdx;
      int typeSpIdx;
      int ticketsDepId;
      int blockedSpIdx;

      int cardId;
      int cardsDepId;
      int fnuidSpIdx;
      int blackListSpIdx;

      SqlConnection sqlConnection = null;

      try {
         sqlConnection = SqlPool.alloc();

         // Get tickets dep id
         ResultSet sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' AND PARENT_ID=0 AND NAME=?", getStr("Misc.Afp.DepName.Tickets"));

         if (!sqlRes.next()) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoDep"), getStr("Misc.Afp.DepName.Tickets")));
            return;
         }

         ticketsDepId = sqlRes.getInt("ID");

         // Find ticket
         sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + ticketsDepId + " AND NAME=?", ticket);

         if (!sqlRes.next()) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.NoTicket"));
            return;
         }

         ticketId = sqlRes.getInt("ID");

         // Check that is card issued
         cardSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.Card"));
         if (cardSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.Card")));
            return;
         }

         // Same free-ticket rule as at entry. cardSpIdx is reused further down to search other
         // tickets for this card's uid.
         String ticketCardSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardSpIdx);
         if (ticketCardSpValue != null && ticketCardSpValue.length() > 0) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.CardIsAlreadyIssued"));
            return;
         }

         // Check that it is not lounge ticket
         typeSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.Type"));

         if (typeSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.Type")));
            return;
         }

         String ticketType = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, typeSpIdx);

         if (ticketType != null && ticketType.equals(getStr("Misc.Afp.TicketType.Lounge"))) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.ThisIsLoungeTicket"));
            return;
         }

         // Check that it is not blocked
         blockedSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.Blocked"));
         if (blockedSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.Blocked")));
            return;
         }

         String ticketBlockedSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, blockedSpIdx);

         if (ticketBlockedSpValue != null && ticketBlockedSpValue.equals("1")) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.BlockedTicket"));
            return;
         }

         // Get card dep id
         sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' AND PARENT_ID=0 AND NAME=?", getStr("Misc.Afp.DepName.Cards"));

         // From here on, most failures concern the card, so they keep the card-waiting screen with
         // an error and a fresh countdown, letting another card be tried. The missing rule and the
         // CardWhen and CardWhere checks further down go to the error screen instead.
         if (!sqlRes.next()) {
            switchToWaitingCard(ticket, ticketType, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoDep"), getStr("Misc.Afp.DepName.Cards")));
            return;
         }

         cardsDepId = sqlRes.getInt("ID");

         // Find card
         fnuidSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.FNUID"));
         if (fnuidSpIdx < 0) {
            switchToWaitingCard(ticket, ticketType, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.FNUID")));
            return;
         }

         // Finds the card by the reversed UID in the FNUID side param, limited to available EMP
         // rows under the cards department; the first match's OBJ_ID is taken as the card.
         sqlRes = sqlConnection.query("SELECT OBJ_ID FROM SIDEPARAMVALUES WHERE TABLE_ID=" + SideParamType.TableId.PERSONAL.getId() + " AND PARAM_IDX="
               + fnuidSpIdx + " AND VALUE=? AND OBJ_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + cardsDepId + ")", fnuid);

         if (!sqlRes.next()) {
            switchToWaitingCard(ticket, ticketType, getStr("Misc.Afp.IssuePanel.WaitingCard.Error.NoCard"));
            return;
         }

         cardId = sqlRes.getInt("OBJ_ID");

         // Check that card is not blacklisted
         blackListSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.BlackList"));
         if (blackListSpIdx < 0) {
            switchToWaitingCard(ticket, ticketType, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.BlackList")));
            return;
         }

         String blackListSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, cardId, blackListSpIdx);

         // As with blocking, only the exact string "1" marks the card as blacklisted.
         if (blackListSpValue != null && blackListSpValue.equals("1")) {
            switchToWaitingCard(ticket, ticketType, getStr("Misc.Afp.IssuePanel.WaitingCard.Error.BlackListed"));
            return;
         }

         // Reads the card's NAME, converted to a string by Common.bytesToStr, and its raw CODEKEY
         // bytes. next() is not tested because the id came from a row matched just above.
         sqlRes = sqlConnection.query("SELECT NAME,CODEKEY FROM PERSONAL WHERE ID=" + cardId);
         sqlRes.next();
         String uid = Common.bytesToStr(sqlRes.getBytes("NAME"));
         byte[] codekey = sqlRes.getBytes("CODEKEY");

         // Check that card is not assigned to any ticket
         sqlRes = sqlConnection.query("SELECT COUNT(*) AS R FROM SIDEPARAMVALUES WHERE TABLE_ID=" + SideParamType.TableId.PERSONAL.getId() + " AND PARAM_IDX="
               + cardSpIdx + " AND VALUE=? AND OBJ_ID IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + ticketsDepId + ")", uid);

         // COUNT(*) returns exactly one row, so next() is not tested. The query counts available
         // tickets whose card side param equals this card's uid, the same value stored on success
         // below, so any count above zero means the card is taken.
         sqlRes.next();

         int ticketsCount = sqlRes.getInt("R");

         if (ticketsCount > 0) {
            switchToWaitingCard(ticket, ticketType, getStr("Misc.Afp.IssuePanel.WaitingCard.Error.AlreadyIssued"));
            return;
         }

         // Check that card is not assigned to any employee
         sqlRes = sqlConnection.query("SELECT COUNT(*) AS R FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND ID != " + cardId + " AND CODEKEY=?", (Object) codekey);

         // The count covers available EMP rows in any department, excluding the card itself, whose
         // CODEKEY equals this card's bytes.
         sqlRes.next();

         int empsCount = sqlRes.getInt("R");

         if (empsCount > 0) {
            switchToWaitingCard(ticket, ticketType, getStr("Misc.Afp.IssuePanel.WaitingCard.Error.AlreadyIssued"));
            return;
         }

         // Check that card type is correct
         String cardType = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, cardId, typeSpIdx);
         // A StandartLight ticket accepts a card typed Standart, and every other ticket type needs
         // a card whose type equals it exactly. A card with no type is always rejected. For
         // example, a StandartLight ticket gives expectedCardType Standart, so a card typed
         // StandartLight fails.
         String expectedCardType = ticketType;

         if (ticketType != null && ticketType.equals(getStr("Misc.Afp.TicketType.StandartLight"))) {
            expectedCardType = getStr("Misc.Afp.TicketType.Standart");
         }

         if (cardType == null || !cardType.equals(expectedCardType)) {
            switchToWaitingCard(ticket, ticketType, String.format(getStr("Misc.Afp.IssuePanel.WaitingCard.Error.WrongCardType"), expectedCardType));
            return;
         }

         // Check that card is not blocked
         String cardBlockedSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, cardId, blockedSpIdx);

         // The card's blocked flag is read with the same side param index as the ticket's, and
         // only "1" blocks.
         if (cardBlockedSpValue != null && cardBlockedSpValue.equals("1")) {
            switchToWaitingCard(ticket, ticketType, getStr("Misc.Afp.IssuePanel.WaitingCard.Error.BlockedCard"));
            return;
         }

         // Find ticket's access rule
         sqlRes = sqlConnection.query("SELECT ID FROM ACCESSRULES WHERE STATUS='AVAILABLE' AND RULETYPE='NORMAL' AND POWERIDX!=15 AND NAME=?", ticketType);

         // The rule is an available NORMAL access rule whose name equals the ticket type and whose
         // POWERIDX is not 15. A missing rule ends the card step on the error screen.
         if (!sqlRes.next()) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.WaitingCard.Error.NoRule"), ticketType));
            return;
         }

         int ruleId = sqlRes.getInt("ID");

         // Associate ticket data with card
         int cardWhenSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.CardWhen"));

         if (cardWhenSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.CardWhen")));
            return;
         }

         int cardWhereSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.CardWhere"));

         if (cardWhereSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.CardWhere")));
            return;
         }

         // Issue time, the Afp.ClientNumber setting and the card uid are written onto the ticket.
         // The uid write is what makes later checks in both steps report this ticket and this card
         // as already issued.
         SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardWhenSpIdx, formatDatetime(new Date()));
         SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardWhereSpIdx, Configuration.get().getValue(
               "Afp.ClientNumber"));
         SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardSpIdx, uid);

         // Assign rule to card
         sqlConnection.update("DELETE FROM RULEBINDINGS WHERE PERSONAL_ID=" + cardId + " AND RULE_ID IN (SELECT ID FROM ACCESSRULES WHERE POWERIDX!=15)");
         // The DELETE above clears the card's bindings to every rule whose POWERIDX is not 15, so
         // among those rules the card ends with only the ticket's rule. Bindings to POWERIDX 15
         // rules stay.
         sqlConnection.update("INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (" + cardId + "," + ruleId + ")");

         // Request database sync
         SyncDb.get().requestSync();
         // Logged only after every write and the sync request have returned, and the card uid is
         // included in the line.
         log(getStr("Misc.Afp.UserLog.SuccIssued"), ticket, uid);
         switchToPassport(ticket);
      } catch (Exception e) {
         logException(e);
         // Any exception in the card step, the writes included, lands on the error screen rather
         // than the card screen.
         switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.Sql"));
      } finally {
         SqlPool.release(sqlConnection);
      }
   }

   /**
    * Records that the passport step was done for the ticket on the passport screen. It finds the
    * ticket again, resolves three side params and stores the time, the client number and the flag
    * "1". The visibility check drops clicks that arrive when the passport screen is not shown.
    * Success logs and returns to ticket entry, and any failure goes to the error screen.
    */
   private void onPassportYesClicked() {
      if (!passportPanel.isVisible()) {
         return;
      }

      cancelTimer = 0;

      String ticket = passportTicketField.getText();

      SqlConnection sqlConnection = null;

      int passportIssuedSpIdx;

      int ticketId;
      int ticketsDepId;
      int passportWhenSpIdx;
      int passportWhereSpIdx;

      try {
         sqlConnection = SqlPool.alloc();

         // Get tickets dep id
         ResultSet sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' AND PARENT_ID=0 AND NAME=?", getStr("Misc.Afp.DepName.Tickets"));

         if (!sqlRes.next()) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoDep"), getStr("Misc.Afp.DepName.Tickets")));
            return;
         }

         ticketsDepId = sqlRes.getInt("ID");

         // Find ticket
         sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + ticketsDepId + " AND NAME=?", ticket);

         if (!sqlRes.next()) {
            switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.NoTicket"));
            return;
         }

         ticketId = sqlRes.getInt("ID");

         // Find passport side param indexes
         passportIssuedSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.PassportIssued"));
         if (passportIssuedSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.PassportIssued")));
            return;
         }

         passportWhenSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.PassportWhen"));
         if (passportWhenSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.PassportWhen")));
            return;
         }

         passportWhereSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, getStr("Misc.Afp.SpName.PassportWhere"));
         if (passportWhereSpIdx < 0) {
            switchToTicketError(ticket, String.format(getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), getStr("Misc.Afp.SpName.PassportWhere")));
            return;
         }

         SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, passportWhenSpIdx, formatDatetime(new Date()));
         SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, passportWhereSpIdx, Configuration.get().getValue(
               "Afp.ClientNumber"));
         // The issued flag is written last, after the time and place.
         SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, passportIssuedSpIdx, "1");

         log(getStr("Misc.Afp.UserLog.PassportIssued"), ticket, null);
         switchToTicketWaiting();
      } catch (Exception e) {
         logException(e);
         switchToTicketError(ticket, getStr("Misc.Afp.IssuePanel.TicketError.Error.Sql"));
      } finally {
         SqlPool.release(sqlConnection);
      }
   }

   /**
    * Builds one user-log line from the prefix, the client number and the text, then adds ticket
    * and card parts only when they are non-empty. For example, text "Error: X" with ticket 123 and
    * no card gives the prefix, the client number, then ": Error: X", then the ticket word followed
    * by ": 123.", with resource strings in place of the words.
    */
   private void log(String text, String ticket, String card) {
      StringBuilder sb = new StringBuilder();

      sb.append(getStr("Misc.Afp.UserLog.IssuePrefix"));
      sb.append(" ");
      sb.append(Configuration.get().getValue("Afp.ClientNumber"));
      sb.append(": ");
      sb.append(text);

      if (ticket != null && ticket.length() > 0) {
         sb.append(" ");
         sb.append(getStr("Misc.Afp.UserLog.Ticket"));
         sb.append(": ");
         sb.append(ticket);
         sb.append(".");
      }

      if (card != null && card.length() > 0) {
         sb.append(" ");
         sb.append(getStr("Misc.Afp.UserLog.Card"));
         sb.append(": ");
         sb.append(card);
         sb.append(".");
      }

      UserLog.log(sb.toString());
   }

   /**
    * Static licence check, independent of any panel instance: the feature counts as enabled when
    * the MISC_AFP licence field reads above zero.
    */
   public static boolean isFuncEnabled() {
      return ModuleManager.get().getInt(LicenceField.MISC_AFP) > 0;
   }
}
