/*
 * A Swing panel with two screens managed by a CardLayout. On the first, an operator types a ticket
 * number and presses Enter, or presents a card to the reader. Both inputs feed displayInfo, which
 * finds the ticket and card rows in PERSONAL, links each to the other through side parameters,
 * fills the second screen's labels and the pass table, and remembers the shown ids in
 * displayedTicketId and displayedCardId. The block and passport check boxes then write side
 * parameters for those remembered ids and add a user log entry. Cancel or Escape returns to the
 * first screen.
 */
package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Implements ComReaderListener so that onComCardRead receives reader data, but only while
 * registered through onFocusGet and removed by onFocusLost.
 */
public class AfpAdminPanel extends JPanel implements ComReaderListener {

	/**
	 * Point size for every label, field, check box, button and table text on both screens.
	 */
	private static final int FONT_SIZE = 24;
	/**
	 * Height of each of the two rows on the waiting screen; the content panel's preferred height
	 * is twice this value.
	 */
	private static final int ROW_HEIGHT = 45;
	/**
	 * Width of the waiting screen's label and text field, which is also the width of its content
	 * panel.
	 */
	private static final int BASE_WIDTH = 800;


	/**
	 * Switches between the "waitingTicketPanel" and "infoPanel" cards; those name strings must
	 * match the add calls and every show call.
	 */
	private CardLayout cardLayout;

	private JPanel waitingTicketPanel;
	private JPanel waitingTicketPanelContent;
	private JLabel waitingTicketLabel;
	private JTextField waitingTicketField;

	private JPanel infoPanel;

	private JPanel infoTopPanel;

	private JPanel infoTicketPanel;
	private JLabel infoTicketTitleLabel;
	private JLabel infoTicketTypeLabel;
	private JLabel infoTicketTypeField;
	private JLabel infoTicketNumberLabel;
	private JLabel infoTicketNumberField;
	private JLabel infoTicketUsedLabel;
	private JLabel infoTicketUsedField;
	private JCheckBox infoTicketBlockedCheck;

	private JPanel infoCardPanel;
	private JLabel infoCardTitleLabel;
	private JLabel infoCardTypeLabel;
	private JLabel infoCardTypeField;
	private JLabel infoCardNumberLabel;
	private JLabel infoCardNumberField;
	private JLabel infoCardFnuidLabel;
	private JLabel infoCardFnuidField;
	private JLabel infoCardW26Label;
	private JLabel infoCardW26Field;
	private JLabel infoCardBlackListLabel;
	private JLabel infoCardBlackListField;
	private JLabel infoCardIssuedLabel;
	private JLabel infoCardIssuedField;
	private JLabel infoCardIssuedWhenLabel;
	private JLabel infoCardIssuedWhenField;
	private JLabel infoCardIssuedWhereLabel;
	private JLabel infoCardIssuedWhereField;
	private JLabel infoCardLocationLabel;
	private JLabel infoCardLocationField;
	private JCheckBox infoCardBlockedCheck;

	private JPanel infoPassportPanel;
	private JLabel infoPassportTitleLabel;
	private JCheckBox infoPassportIssuedCheck;
	private JLabel infoPassportIssuedWhenLabel;
	private JLabel infoPassportIssuedWhenField;
	private JLabel infoPassportIssuedWhereLabel;
	private JLabel infoPassportIssuedWhereField;


	private JPanel infoMiddlePanel;
	private JLabel infoMiddleTitleLabel;
	private AfpPassTableDataModel infoPassDataModel;
	private AfpPassTableColumnModel infoPassColumnModel;
	private JScrollPane infoPassScrollPane;
	private JTable infoPassTable;

	private JPanel infoBottomPanel;
	private JPanel infoBottomRightPanel;
	private JButton infoCancelButton;

	/**
	 * Id of the ticket row now shown on the info screen, or -1 when none was found; the ticket
	 * block and passport handlers write to this id.
	 */
	private int displayedTicketId = -1;
	/**
	 * Id of the card row now shown, or -1; the card block handler writes side parameters and
	 * EXPTIME for this id.
	 */
	private int displayedCardId = -1;


	public AfpAdminPanel() {
		// The cast to float matters: deriveFont(float) changes the size to 24, while
		// deriveFont(int) would change the style instead.
		Font font = getFont().deriveFont((float)FONT_SIZE);

		waitingTicketPanelContent = new JPanel();
		// A null layout means the setBounds calls below position the label and field absolutely,
		// at y=0 and y=ROW_HEIGHT (45).
		waitingTicketPanelContent.setLayout(null);

		waitingTicketLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.WaitingTicket.Label"));
		waitingTicketLabel.setFont(font);
		waitingTicketLabel.setVerticalAlignment(JLabel.TOP);
		waitingTicketPanelContent.add(waitingTicketLabel);
		waitingTicketLabel.setBounds(0, 0, BASE_WIDTH, ROW_HEIGHT);

		waitingTicketField = new TextFieldWithContextMenu();
		waitingTicketField.setFont(font);
		waitingTicketPanelContent.add(waitingTicketField);
		waitingTicketField.setBounds(0, ROW_HEIGHT, BASE_WIDTH, ROW_HEIGHT);

		// Enter starts the ticket lookup; other keys just edit the field.
		waitingTicketField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					onWaitingTicketFieldEnter();
				}
			}
		});

		// Preferred size is 800 by 90, two 45-pixel rows, because a null-layout panel reports no
		// size of its own.
		waitingTicketPanelContent.setPreferredSize(new Dimension(BASE_WIDTH, 2 * ROW_HEIGHT));
		waitingTicketPanel = new CenterPanel(waitingTicketPanelContent);






		infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());

		infoTopPanel = new JPanel();
		// In BorderLayout.NORTH only the preferred height (450) is kept, and the width stretches
		// to fit the frame.
		infoTopPanel.setPreferredSize(new Dimension(1000, 450));
		infoPanel.add(infoTopPanel, BorderLayout.NORTH);
		// One row with three equal columns and 20-pixel gaps; the columns fill in add order:
		// ticket, card, passport.
		infoTopPanel.setLayout(new GridLayout(1, 3, 20, 20));

		infoTicketPanel = new JPanel();
		infoTopPanel.add(infoTicketPanel);
		infoTicketPanel.setLayout(new GridBagLayout());

		{
			// One constraints object is reused for every cell in this block; GridBagLayout copies
			// the constraints on each add, so changing c afterwards does not move cells already
			// added.
			GridBagConstraints c = new GridBagConstraints();
			// Together with the filler panel below, this keeps every cell pinned to the top-left
			// corner of its column.
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.ipadx = 2;
			c.ipady = 2;

			infoTicketTitleLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.TicketTitle"));
			infoTicketTitleLabel.setFont(font);
			infoTicketTitleLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.gridheight = 1;
			// The title spans both columns (gridwidth 2), and its one-pixel bottom border
			// underlines the whole block.
			infoTicketPanel.add(infoTicketTitleLabel, c);

			infoTicketTypeLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.Type"));
			infoTicketTypeLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoTicketPanel.add(infoTicketTypeLabel, c);

			infoTicketTypeField = new JLabel("TODO");
			infoTicketTypeField.setFont(font);
			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoTicketPanel.add(infoTicketTypeField, c);

			infoTicketNumberLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.Number"));
			infoTicketNumberLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoTicketPanel.add(infoTicketNumberLabel, c);

			infoTicketNumberField = new JLabel("TODO");
			infoTicketNumberField.setFont(font);
			c.gridx = 1;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoTicketPanel.add(infoTicketNumberField, c);

			infoTicketUsedLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.Used"));
			infoTicketUsedLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoTicketPanel.add(infoTicketUsedLabel, c);

			infoTicketUsedField = new JLabel("TODO");
			infoTicketUsedField.setFont(font);
			c.gridx = 1;
			c.gridy = 3;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoTicketPanel.add(infoTicketUsedField, c);

			// The check box shows the ticket's Blocked flag and is disabled whenever no ticket is
			// shown.
			infoTicketBlockedCheck = new JCheckBox(Common.getStr("Misc.Afp.AdminPanel.Info.Blocked"));
			infoTicketBlockedCheck.setFont(font);
			c.gridx = 0;
			c.gridy = 4;
			c.gridwidth = 2;
			c.gridheight = 1;
			infoTicketPanel.add(infoTicketBlockedCheck, c);
			// An ActionEvent fires only on a user click, not on setSelected, so displayInfo can
			// set this box without starting a block or unblock.
			infoTicketBlockedCheck.addActionListener((e) -> { onTickedBlockClicked(); });

			{
				// An empty panel placed one column right and one row below the last cell, with
				// both weights at 1.0, takes all the spare space, so the real cells stay packed at
				// the top-left.
				JPanel infoTicketEmptyPanel = new JPanel();
				c.gridx = 2;
				c.gridy = 5;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 1.0;
				c.weighty = 1.0;
				infoTicketPanel.add(infoTicketEmptyPanel, c);
				// Weights go back to 0 so that nothing else added with c takes spare space.
				c.weightx = 0;
				c.weighty = 0;
			}
		}


		infoCardPanel = new JPanel();
		infoTopPanel.add(infoCardPanel);
		infoCardPanel.setLayout(new GridBagLayout());

		{
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.ipadx = 2;
			c.ipady = 2;

			infoCardTitleLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.CardTitle"));
			infoCardTitleLabel.setFont(font);
			infoCardTitleLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.gridheight = 1;
			infoCardPanel.add(infoCardTitleLabel, c);

			infoCardTypeLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.Type"));
			infoCardTypeLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardTypeLabel, c);

			infoCardTypeField = new JLabel("TODO");
			infoCardTypeField.setFont(font);
			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardTypeField, c);

			infoCardNumberLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.Number"));
			infoCardNumberLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardNumberLabel, c);

			infoCardNumberField = new JLabel("TODO");
			infoCardNumberField.setFont(font);
			c.gridx = 1;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardNumberField, c);

			infoCardFnuidLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.FNUID"));
			infoCardFnuidLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardFnuidLabel, c);

			infoCardFnuidField = new JLabel("TODO");
			infoCardFnuidField.setFont(font);
			c.gridx = 1;
			c.gridy = 3;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardFnuidField, c);

			infoCardW26Label = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.W26"));
			infoCardW26Label.setFont(font);
			c.gridx = 0;
			c.gridy = 4;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardW26Label, c);

			infoCardW26Field = new JLabel("TODO");
			infoCardW26Field.setFont(font);
			c.gridx = 1;
			c.gridy = 4;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardW26Field, c);

			infoCardBlackListLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.BlackList"));
			infoCardBlackListLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 5;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardBlackListLabel, c);

			infoCardBlackListField = new JLabel("TODO");
			infoCardBlackListField.setFont(font);
			c.gridx = 1;
			c.gridy = 5;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardBlackListField, c);

			infoCardIssuedLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.Issued"));
			infoCardIssuedLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 6;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardIssuedLabel, c);

			infoCardIssuedField = new JLabel("TODO");
			infoCardIssuedField.setFont(font);
			c.gridx = 1;
			c.gridy = 6;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardIssuedField, c);

			infoCardIssuedWhenLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.IssuedWhen"));
			infoCardIssuedWhenLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 7;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardIssuedWhenLabel, c);

			infoCardIssuedWhenField = new JLabel("TODO");
			infoCardIssuedWhenField.setFont(font);
			c.gridx = 1;
			c.gridy = 7;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardIssuedWhenField, c);

			infoCardIssuedWhereLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.IssuedWhere"));
			infoCardIssuedWhereLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 8;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardIssuedWhereLabel, c);

			infoCardIssuedWhereField = new JLabel("TODO");
			infoCardIssuedWhereField.setFont(font);
			c.gridx = 1;
			c.gridy = 8;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardIssuedWhereField, c);

			infoCardLocationLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.Location"));
			infoCardLocationLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 9;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardLocationLabel, c);

			infoCardLocationField = new JLabel("TODO");
			infoCardLocationField.setFont(font);
			c.gridx = 1;
			c.gridy = 9;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoCardPanel.add(infoCardLocationField, c);

			// Same pattern as the ticket box, but the click handler also changes the card's
			// EXPTIME and asks for a database sync.
			infoCardBlockedCheck = new JCheckBox(Common.getStr("Misc.Afp.AdminPanel.Info.Blocked"));
			infoCardBlockedCheck.setFont(font);
			c.gridx = 0;
			c.gridy = 10;
			c.gridwidth = 2;
			c.gridheight = 1;
			infoCardPanel.add(infoCardBlockedCheck, c);
			infoCardBlockedCheck.addActionListener((e) -> { onCardBlockClicked(); });

			{
				// The filler sits at row 11, one row below the last card row (10), so every card
				// row keeps its natural height.
				JPanel infoCardEmptyPanel = new JPanel();
				c.gridx = 2;
				c.gridy = 11;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 1.0;
				c.weighty = 1.0;
				infoCardPanel.add(infoCardEmptyPanel, c);
				c.weightx = 0;
				c.weighty = 0;
			}
		}


		infoPassportPanel = new JPanel();
		infoTopPanel.add(infoPassportPanel);
		infoPassportPanel.setLayout(new GridBagLayout());

		{
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.ipadx = 2;
			c.ipady = 2;

			infoPassportTitleLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.PassportTitle"));
			infoPassportTitleLabel.setFont(font);
			infoPassportTitleLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.gridheight = 1;
			infoPassportPanel.add(infoPassportTitleLabel, c);

			// The only editable control in the passport column; the When and Where labels under it
			// are filled from side parameters or by the click handler.
			infoPassportIssuedCheck = new JCheckBox(Common.getStr("Misc.Afp.AdminPanel.Info.IssuedCheck"));
			infoPassportIssuedCheck.setFont(font);
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 2;
			c.gridheight = 1;
			infoPassportPanel.add(infoPassportIssuedCheck, c);
			// Like the block boxes, this handler runs only on user clicks, not on programmatic
			// setSelected calls.
			infoPassportIssuedCheck.addActionListener((e) -> { onPassportIssuedClick(); });

			infoPassportIssuedWhenLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.IssuedWhen"));
			infoPassportIssuedWhenLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoPassportPanel.add(infoPassportIssuedWhenLabel, c);

			infoPassportIssuedWhenField = new JLabel("TODO");
			infoPassportIssuedWhenField.setFont(font);
			c.gridx = 1;
			c.gridy = 2;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoPassportPanel.add(infoPassportIssuedWhenField, c);

			infoPassportIssuedWhereLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.Info.IssuedWhere"));
			infoPassportIssuedWhereLabel.setFont(font);
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoPassportPanel.add(infoPassportIssuedWhereLabel, c);

			infoPassportIssuedWhereField = new JLabel("TODO");
			infoPassportIssuedWhereField.setFont(font);
			c.gridx = 1;
			c.gridy = 3;
			c.gridwidth = 1;
			c.gridheight = 1;
			infoPassportPanel.add(infoPassportIssuedWhereField, c);

			{
				// The filler is at row 4, below the Where row at 3, with the same
				// weights-then-reset pattern as the other columns.
				JPanel infoPassportEmptyPanel = new JPanel();
				c.gridx = 2;
				c.gridy = 4;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.weightx = 1.0;
				c.weighty = 1.0;
				infoPassportPanel.add(infoPassportEmptyPanel, c);
				c.weightx = 0;
				c.weighty = 0;
			}

		}

		infoMiddlePanel = new JPanel();
		infoMiddlePanel.setLayout(new BorderLayout());
		// The pass table takes the CENTER, so it gets all height left after the 450-pixel top
		// strip and the bottom button strip.
		infoPanel.add(infoMiddlePanel, BorderLayout.CENTER);

		infoMiddleTitleLabel = new JLabel(Common.getStr("Misc.Afp.AdminPanel.TableTitle"));
		infoMiddlePanel.add(infoMiddleTitleLabel, BorderLayout.NORTH);
		infoMiddleTitleLabel.setFont(font);

		infoPassDataModel = new AfpPassTableDataModel();
		infoPassColumnModel = new AfpPassTableColumnModel();
		// Data and column models are supplied together; load on the data model changes the rows
		// shown here.
		infoPassTable = new JTable(infoPassDataModel, infoPassColumnModel);
		infoPassTable.setFont(font);
		infoPassTable.getTableHeader().setFont(font);
		// A row height of 28 pixels leaves room for the 24-point table font.
		infoPassTable.setRowHeight(28);
		infoPassScrollPane = new JScrollPane(infoPassTable);
		infoMiddlePanel.add(infoPassScrollPane, BorderLayout.CENTER);


		infoBottomPanel = new JPanel();
		infoBottomPanel.setLayout(new BorderLayout());
		infoPanel.add(infoBottomPanel, BorderLayout.SOUTH);

		infoBottomRightPanel = new JPanel();
		infoBottomPanel.add(infoBottomRightPanel, BorderLayout.EAST);
		// The strip is 330 by 85. The button at x=20, y=10 with size 290 by 60 leaves 20-pixel
		// margins at the sides, 10 at the top and 15 at the bottom.
		infoBottomRightPanel.setPreferredSize(new Dimension(330, 85));
		infoBottomRightPanel.setLayout(null);

		infoCancelButton = new JButton(Common.getStr("Misc.Afp.AdminPanel.Info.Cancel"));
		infoBottomRightPanel.add(infoCancelButton);
		infoCancelButton.setBounds(20, 10, 290, 60);
		infoCancelButton.setFont(font);
		// Cancel only switches screens; it does not clear the info labels or the displayed ids.
		infoCancelButton.addActionListener((e) -> { switchToTicketWaiting(); });




		// The layout is set after both cards are built, so add() below registers each card under
		// its name.
		cardLayout = new CardLayout();
		setLayout(cardLayout);

		add(waitingTicketPanel, "waitingTicketPanel");
		add(infoPanel, "infoPanel");

		// Shows the waiting card at startup and moves focus to the field, so typing can begin at
		// once.
		switchToTicketWaiting();


		// Registered globally on the focus manager, so Escape is caught whichever component has
		// focus. isShowing limits it to moments when this panel is on screen. Returning true
		// consumes the key press; returning false passes every other key on unchanged.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE && isShowing()) {
					onEscape();
					return true;
				}
				return false;
			}
		});
	}


	/**
	 * Used by Cancel, Escape and the constructor. Clearing the field before focusing it means the
	 * next ticket number starts from an empty field.
	 */
	private void switchToTicketWaiting() {
		cardLayout.show(this, "waitingTicketPanel");
		waitingTicketField.setText("");
		waitingTicketField.requestFocusInWindow();
	}




	/**
	 * Starts card-read delivery to onComCardRead; must be paired with onFocusLost, or the reader
	 * keeps calling this panel.
	 */
	public void onFocusGet() {
		ComReader.get().addListener(this);
	}


	public void onFocusLost() {
		ComReader.get().delListener(this);
	}


	private void onEscape() {
		switchToTicketWaiting();
	}


	/**
	 * Leading and trailing spaces are trimmed; input left empty after trimming is ignored, and the
	 * waiting screen stays as it is.
	 */
	private void onWaitingTicketFieldEnter() {
		String ticket = waitingTicketField.getText().trim();
		if (ticket.length() < 1)
			return;
		displayInfo(ticket, null);
	}


	/**
	 * Accepts only strings of exactly 8 characters, four two-character byte groups; null or other
	 * lengths are ignored without a message.
	 */
	public void onComCardRead(String data) {
		if (data == null || data.length() != 8)
			return;
		// CardLayout hides every card except the one shown, so reads that arrive while the info
		// screen is up are dropped.
		if (!waitingTicketPanel.isVisible())
			return;

		// reverse the byte order of the hex UID
		String fnuid = data.substring(6, 8) + data.substring(4, 6) + data.substring(2, 4) + data.substring(0, 2);

		displayInfo(null, fnuid);
	}




	/**
	 * Exactly one argument is non-null from both callers. The method checks that ten
	 * side-parameter indices and two root departments exist, finds the ticket and card ids,
	 * cross-links them, fills both info columns and the pass table, and only then shows the info
	 * card. Any failure ends the method early, and the current screen stays.
	 */
	private void displayInfo(String ticket, String cardFnuid) {
		// Placeholder text used for every label whose value is unknown or does not apply.
		String noData = Common.getStr("Misc.Afp.AdminPanel.Info.NoData");

		SqlConnection sqlConnection = null;
		try {
			// Every return path below, including the early error returns inside try, passes
			// through the finally block that releases this connection.
			sqlConnection = SqlPool.alloc();

			// A negative index means no side parameter of that name is defined for PERSONAL; every
			// one of the ten is checked before any data query runs.
			int typeSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.Type"));
			if (typeSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.Type")));
				return;
			}

			int passportIssuedSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.PassportIssued"));
			if (passportIssuedSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.PassportIssued")));
				return;
			}

			int passportWhenSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.PassportWhen"));
			if (passportWhenSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.PassportWhen")));
				return;
			}

			int passportWhereSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.PassportWhere"));
			if (passportWhereSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.PassportWhere")));
				return;
			}

			int blockedSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.Blocked"));
			if (blockedSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.Blocked")));
				return;
			}

			int cardSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.Card"));
			if (cardSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.Card")));
				return;
			}

			int cardWhenSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.CardWhen"));
			if (cardWhenSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.CardWhen")));
				return;
			}

			int cardWhereSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.CardWhere"));
			if (cardWhereSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.CardWhere")));
				return;
			}

			int blackListSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.BlackList"));
			if (blackListSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.BlackList")));
				return;
			}

			int fnuidSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.FNUID"));
			if (fnuidSpIdx < 0) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.FNUID")));
				return;
			}


			ResultSet sqlRes;

			// Tickets and cards are EMP rows under two available top-level (PARENT_ID=0)
			// departments, found here by names taken from the resource strings.
			sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' AND PARENT_ID=0 AND NAME=?", Common.getStr("Misc.Afp.DepName.Tickets"));
			if (!sqlRes.next()) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoDep"), Common.getStr("Misc.Afp.DepName.Tickets")));
				return;
			}
			// Only the first matching department is used if several share the name.
			int ticketsDepId = sqlRes.getInt("ID");

			sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP' AND PARENT_ID=0 AND NAME=?", Common.getStr("Misc.Afp.DepName.Cards"));
			if (!sqlRes.next()) {
				Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoDep"), Common.getStr("Misc.Afp.DepName.Cards")));
				return;
			}
			int cardsDepId = sqlRes.getInt("ID");



			// -1 means not found. The tests below use > 0 and <= 0, so an id of 0 is also treated
			// as not found.
			int ticketId = -1;
			if (ticket != null && ticket.length() > 0) {
				// The department id is an int joined into the SQL text, while the user-typed
				// ticket number is passed as a bound parameter.
				sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + ticketsDepId + " AND NAME=?", ticket);
				if (sqlRes.next())
					ticketId = sqlRes.getInt("ID");
			}

			int cardId = -1;
			if (cardFnuid != null && cardFnuid.length() > 0) {
				// Finds the card whose FNUID side parameter equals the read value, limited to
				// available EMP rows under the cards department.
				sqlRes = sqlConnection.query(
					"SELECT OBJ_ID FROM SIDEPARAMVALUES WHERE " +
						" TABLE_ID=" + SideParamType.TableId.PERSONAL.getId() +
						" AND PARAM_IDX=" + fnuidSpIdx +
						" AND VALUE=?" +
						" AND OBJ_ID IN (" +
							"SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + cardsDepId +
						")"
					, cardFnuid);
				if (sqlRes.next())
					cardId = sqlRes.getInt("OBJ_ID");
			}

			// Only a card was found: a ticket is linked to a card by storing the card's NAME in
			// the ticket's card side parameter, so that value is searched among available tickets.
			if (ticketId <= 0 && cardId > 0) {
				sqlRes = sqlConnection.query("SELECT NAME FROM PERSONAL WHERE ID=" + cardId);
				// A row is expected here, because cardId came from a subquery over PERSONAL.
				sqlRes.next();
				// NAME is read as bytes and turned into a String by Common.bytesToStr, the same
				// way every NAME is read in this method.
				String uid = Common.bytesToStr(sqlRes.getBytes("NAME"));

				sqlRes = sqlConnection.query(
					"SELECT OBJ_ID FROM SIDEPARAMVALUES WHERE " +
						" TABLE_ID=" + SideParamType.TableId.PERSONAL.getId() +
						" AND PARAM_IDX=" + cardSpIdx +
						" AND VALUE=?" +
						" AND OBJ_ID IN (" +
							"SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + ticketsDepId +
						")"
					, uid);
				if (sqlRes.next())
					ticketId = sqlRes.getInt("OBJ_ID");
			}

			// Only a ticket was found: the card side parameter on it holds the card's NAME, which
			// is then looked up under the cards department. An empty or missing value, or a card
			// that is no longer available, leaves cardId at -1.
			if (cardId <= 0 && ticketId > 0) {
				String uid = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardSpIdx);
				if (uid != null && uid.length() > 0) {
					sqlRes = sqlConnection.query("SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID=" + cardsDepId + " AND NAME=?", uid);
					if (sqlRes.next())
						cardId = sqlRes.getInt("ID");
				}
			}


			// Fills the ticket and passport columns. Flags count as set only when their value is
			// exactly "1"; null or any other value counts as not set.
			if (ticketId > 0) {
				sqlRes = sqlConnection.query("SELECT NAME FROM PERSONAL WHERE ID=" + ticketId);
				sqlRes.next();
				String ticketNumberDb = Common.bytesToStr(sqlRes.getBytes("NAME"));
				String typeSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, typeSpIdx);
				String blockedSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, blockedSpIdx);
				String cardSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardSpIdx);
				String cardWhenSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardWhenSpIdx);
				String cardWhereSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, cardWhereSpIdx);
				String passportIssuedSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, passportIssuedSpIdx);
				String passportWhenSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, passportWhenSpIdx);
				String passportWhereSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, ticketId, passportWhereSpIdx);

				// The ticket counts as used when its card side parameter is non-empty; for
				// example, a stored card NAME gives "yes" and fills When and Where, while an empty
				// value gives "no" and the noData text.
				boolean cardIssued = cardSpValue != null && cardSpValue.length() > 0;
				boolean passportIssued = passportIssuedSpValue != null && passportIssuedSpValue.equals("1");

				infoTicketNumberField.setText(ticketNumberDb);
				infoTicketTypeField.setText(typeSpValue);
				infoTicketUsedField.setText(cardIssued ? Common.getStr("common.yes") : Common.getStr("common.no"));
				infoTicketBlockedCheck.setSelected(blockedSpValue != null && blockedSpValue.equals("1"));
				// The check boxes are re-enabled here because the no-ticket branch disables them.
				infoTicketBlockedCheck.setEnabled(true);
				infoCardIssuedField.setText(cardIssued ? Common.getStr("common.yes") : Common.getStr("common.no"));
				infoCardIssuedWhenField.setText(cardIssued ? cardWhenSpValue : noData);
				infoCardIssuedWhereField.setText(cardIssued ? cardWhereSpValue : noData);
				infoPassportIssuedCheck.setSelected(passportIssued);
				infoPassportIssuedCheck.setEnabled(true);
				infoPassportIssuedWhenField.setText(passportIssued ? passportWhenSpValue : noData);
				infoPassportIssuedWhereField.setText(passportIssued ? passportWhereSpValue : noData);

				// Set last, after the labels, so the handlers always write to the ticket whose
				// data is on screen.
				displayedTicketId = ticketId;
			}
			else {
				infoTicketNumberField.setText(noData);
				infoTicketTypeField.setText(noData);
				infoTicketUsedField.setText(noData);
				infoTicketBlockedCheck.setSelected(false);
				infoTicketBlockedCheck.setEnabled(false);
				infoCardIssuedField.setText(noData);
				infoCardIssuedWhenField.setText(noData);
				infoCardIssuedWhereField.setText(noData);
				infoPassportIssuedCheck.setSelected(false);
				infoPassportIssuedCheck.setEnabled(false);
				infoPassportIssuedWhenField.setText(noData);
				infoPassportIssuedWhereField.setText(noData);

				// With -1 stored, the disabled check boxes cannot start a handler for a stale
				// ticket.
				displayedTicketId = -1;
			}

			if (cardId > 0) {
				// One query gets NAME, the key bytes and the last location fields for the card.
				sqlRes = sqlConnection.query("SELECT NAME,CODEKEY,LOCATIONZONE,LOCATIONACT FROM PERSONAL WHERE ID=" + cardId);
				sqlRes.next();
				String cardNumberDb = Common.bytesToStr(sqlRes.getBytes("NAME"));
				byte[] codekey = sqlRes.getBytes("CODEKEY");
				// The W26 label shows the "no" string unless Common.isKeyCorrect accepts the
				// bytes; then the format detected from those same bytes renders them.
				String key = Common.getStr("common.no");
				if (Common.isKeyCorrect(codekey)) {
					key = CodeKeyDispFormat.detect(codekey).keyToString(codekey);
				}
				// JDBC getInt returns 0 for SQL NULL, so a missing zone becomes id 0, not a
				// negative value.
				int locationZoneId = sqlRes.getInt("LOCATIONZONE");
				Date locationAct = sqlRes.getTimestamp("LOCATIONACT");
				String locationStr = noData;
				// A location is shown only when a LOCATIONACT timestamp exists, the zone id is not
				// negative, and ZonesProvider knows the zone; a null zone becomes an empty
				// Optional, so the noData text stays.
				if (locationAct != null && locationZoneId >= 0) {
					Optional<String> zoneName = Optional.ofNullable(ZonesProvider.getInstance().get(locationZoneId)).map(zone -> zone.name);
					if (zoneName.isPresent())
						locationStr = zoneName.get();
				}


				String typeSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, cardId, typeSpIdx);
				String blockedSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, cardId, blockedSpIdx);
				String fnuidSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, cardId, fnuidSpIdx);
				String blackListSpValue = SideParamTypesHolder.get().getSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, cardId, blackListSpIdx);
				// As with the ticket flags, only an exact "1" counts as black-listed.
				boolean blackListed = blackListSpValue != null && blackListSpValue.equals("1");

				infoCardTypeField.setText(typeSpValue);
				infoCardNumberField.setText(cardNumberDb);
				infoCardFnuidField.setText(fnuidSpValue);
				infoCardW26Field.setText(key);
				infoCardBlackListField.setText(blackListed ? Common.getStr("common.yes") : Common.getStr("common.no"));
				infoCardLocationField.setText(locationStr);
				infoCardBlockedCheck.setSelected(blockedSpValue != null && blockedSpValue.equals("1"));
				infoCardBlockedCheck.setEnabled(true);

				displayedCardId = cardId;
			}
			else {
				infoCardTypeField.setText(noData);
				infoCardNumberField.setText(noData);
				infoCardFnuidField.setText(noData);
				infoCardW26Field.setText(noData);
				infoCardBlackListField.setText(noData);
				infoCardLocationField.setText(noData);
				infoCardBlockedCheck.setSelected(false);
				infoCardBlockedCheck.setEnabled(false);

				displayedCardId = -1;
			}


			// Passes the card id, or -1 when no card was found.
			infoPassDataModel.load(cardId > 0 ? cardId : -1);


		}
		catch (Exception e) {
			// On any exception the info card is not shown. Labels filled before the failure keep
			// their new values, and displayed ids set before it stay set.
			Common.logException(e);
			Common.info(this, Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.Sql"));
			return;
		}
		finally {
			SqlPool.release(sqlConnection);
		}

		// Reached only after a complete lookup, including the case where neither ticket nor card
		// was found; then every field shows the noData text and the boxes are disabled.
		cardLayout.show(this, "infoPanel");
	}


	/**
	 * Builds a single line: prefix, client number from the Afp.ClientNumber setting, a colon and
	 * the action, then optional reason, ticket and card parts, each a labelled value ending in a
	 * period. Null or empty parts are left out; for example, only action "X" and ticket "5" give
	 * "<prefix> <client>: X <ticket label>: 5.".
	 */
	private void log(String action, String reason, String ticket, String card) {
		StringBuilder sb = new StringBuilder();
		sb.append(Common.getStr("Misc.Afp.UserLog.AdminPrefix"));
		sb.append(" ").append(Configuration.get().getValue("Afp.ClientNumber"));
		sb.append(": ").append(action);
		if (reason != null && reason.length() > 0) {
			sb.append(" ").append(Common.getStr("Misc.Afp.UserLog.Reason")).append(": ").append(reason).append(".");
		}
		if (ticket != null && ticket.length() > 0) {
			sb.append(" ").append(Common.getStr("Misc.Afp.UserLog.Ticket")).append(": ").append(ticket).append(".");
		}
		if (card != null && card.length() > 0) {
			sb.append(" ").append(Common.getStr("Misc.Afp.UserLog.Card")).append(": ").append(card).append(".");
		}
		UserLog.log(sb.toString());
	}


	/**
	 * When the ActionEvent fires, the box has already toggled, so isSelected is the requested new
	 * state. Declining the confirmation or cancelling the reason dialog sets the box back to its
	 * old state. An empty reason is accepted and is left out of the log line.
	 */
	private void onTickedBlockClicked() {
		boolean targetState = infoTicketBlockedCheck.isSelected();
		if (! Common.askConfirm(
				this,
				targetState ? Common.getStr("Misc.Afp.AdminPanel.Block.ConfirmBlock") : Common.getStr("Misc.Afp.AdminPanel.Block.ConfirmUnblock"),
				Common.getStr("Common.confirmTitle")
			)) {
			infoTicketBlockedCheck.setSelected(!targetState);
			return;
		}

		String reason = Common.askForString(this, Common.getStr("Misc.Afp.AdminPanel.Block.EnterReason"));
		if (reason == null) {
			infoTicketBlockedCheck.setSelected(!targetState);
			return;
		}

		// The index is looked up again at click time rather than kept from displayInfo.
		int blockedSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.Blocked"));
		if (blockedSpIdx < 0) {
			Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.Blocked")));
			return;
		}

		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();

			// "1" and "0" match the exact-"1" test that displayInfo uses when reading the flag.
			String newSpValue = targetState ? "1" : "0";
			SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, displayedTicketId, blockedSpIdx, newSpValue);
		}
		catch (Exception e) {
			Common.logException(e);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
		}
		finally {
			SqlPool.release(sqlConnection);
		}

		String action = targetState ? Common.getStr("Misc.Afp.UserLog.TicketBlocked") : Common.getStr("Misc.Afp.UserLog.TicketUnblocked");
		// The ticket number for the log is taken from the label, which holds the NAME shown by
		// displayInfo.
		log(action, reason, infoTicketNumberField.getText(), null);
	}




	/**
	 * Same confirm, reason and revert steps as the ticket box. Blocking also sets the card's
	 * EXPTIME to the current time, unblocking sets it to NULL, and a database sync is requested
	 * after the log entry.
	 */
	private void onCardBlockClicked() {
		boolean targetState = infoCardBlockedCheck.isSelected();
		if (! Common.askConfirm(
				this,
				targetState ? Common.getStr("Misc.Afp.AdminPanel.Block.ConfirmBlock") : Common.getStr("Misc.Afp.AdminPanel.Block.ConfirmUnblock"),
				Common.getStr("Common.confirmTitle")
			)) {
			infoCardBlockedCheck.setSelected(!targetState);
			return;
		}

		String reason = Common.askForString(this, Common.getStr("Misc.Afp.AdminPanel.Block.EnterReason"));
		if (reason == null) {
			infoCardBlockedCheck.setSelected(!targetState);
			return;
		}

		int blockedSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.Blocked"));
		if (blockedSpIdx < 0) {
			Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.Blocked")));
			return;
		}

		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();

			String newSpValue = targetState ? "1" : "0";
			SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, displayedCardId, blockedSpIdx, newSpValue);

			if (targetState) {
				// The timestamp text comes from Common.formatDatetime and is joined into the SQL;
				// the card id is an int.
				sqlConnection.update("UPDATE PERSONAL SET EXPTIME='" + Common.formatDatetime(new Date()) + "' WHERE ID=" + displayedCardId);
			}
			else {
				sqlConnection.update("UPDATE PERSONAL SET EXPTIME=NULL WHERE ID=" + displayedCardId);
			}
		}
		catch (Exception e) {
			Common.logException(e);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
		}
		finally {
			SqlPool.release(sqlConnection);
		}

		String action = targetState ? Common.getStr("Misc.Afp.UserLog.CardBlocked") : Common.getStr("Misc.Afp.UserLog.CardUnblocked");
		log(action, reason, null, infoCardNumberField.getText());

		// Requested after the log entry, once the side parameter and EXPTIME writes have been
		// attempted.
		SyncDb.get().requestSync();
	}


	/**
	 * Issuing needs only confirmation; recalling also asks for a reason, and cancelling that
	 * dialog sets the box back. On issue the reason stays "", so log omits the reason part.
	 */
	private void onPassportIssuedClick() {
		boolean targetState = infoPassportIssuedCheck.isSelected();
		if (! Common.askConfirm(
				this,
				targetState ? Common.getStr("Misc.Afp.AdminPanel.Block.ConfirmPassportIssue") : Common.getStr("Misc.Afp.AdminPanel.Block.ConfirmPassportRecall"),
				Common.getStr("Common.confirmTitle")
			)) {
			infoPassportIssuedCheck.setSelected(!targetState);
			return;
		}

		String reason = "";
		if (! targetState) {
			reason = Common.askForString(this, Common.getStr("Misc.Afp.AdminPanel.Block.EnterReason"));
			if (reason == null) {
				infoPassportIssuedCheck.setSelected(!targetState);
				return;
			}
		}

		// All three passport indices must exist before any write, so the three values are written
		// together or not at all at this stage.
		int passportIssuedSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.PassportIssued"));
		if (passportIssuedSpIdx < 0) {
			Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.PassportIssued")));
			return;
		}

		int passportWhenSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.PassportWhen"));
		if (passportWhenSpIdx < 0) {
			Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.PassportWhen")));
			return;
		}

		int passportWhereSpIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("Misc.Afp.SpName.PassportWhere"));
		if (passportWhereSpIdx < 0) {
			Common.error(this, String.format(Common.getStr("Misc.Afp.IssuePanel.TicketError.Error.NoSp"), Common.getStr("Misc.Afp.SpName.PassportWhere")));
			return;
		}

		SqlConnection sqlConnection = null;
		try {
			sqlConnection = SqlPool.alloc();

			String issuedSpValue = targetState ? "1" : "0";
			// On issue, When gets the current formatted time and Where gets the Afp.ClientNumber
			// setting; on recall both are stored as empty strings.
			String whenSpValue = targetState ? Common.formatDatetime(new Date()) : "";
			String whereSpValue = targetState ? Configuration.get().getValue("Afp.ClientNumber") : "";

			// All three writes target displayedTicketId on one pooled connection, in the order
			// flag, when, where.
			SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, displayedTicketId, passportIssuedSpIdx, issuedSpValue);
			SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, displayedTicketId, passportWhenSpIdx, whenSpValue);
			SideParamTypesHolder.get().storeSideparamValue(sqlConnection, SideParamType.TableId.PERSONAL, displayedTicketId, passportWhereSpIdx, whereSpValue);

			// The labels are updated after the writes, from the same values, so the screen matches
			// what was stored without a reload.
			if (targetState) {
				infoPassportIssuedWhenField.setText(whenSpValue);
				infoPassportIssuedWhereField.setText(whereSpValue);
			}
			else {
				infoPassportIssuedWhenField.setText(Common.getStr("Misc.Afp.AdminPanel.Info.NoData"));
				infoPassportIssuedWhereField.setText(Common.getStr("Misc.Afp.AdminPanel.Info.NoData"));
			}
		}
		catch (Exception e) {
			Common.logException(e);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
		}
		finally {
			SqlPool.release(sqlConnection);
		}

		String action = targetState ? Common.getStr("Misc.Afp.UserLog.PassportIssued") : Common.getStr("Misc.Afp.UserLog.PassportRecalled");
		log(action, reason, infoTicketNumberField.getText(), null);
	}
}
