/*
 * Builds a Swing tab that lists open auto-transport jobs in two tables and edits the selected one
 * in a shared editor. reloadAll reads every non-closed AUTO row of MISCMES_JOB and routes INSIDE
 * jobs to a hidden queue, shown in an expandable panel, and all others to a basic queue. Selecting
 * a row in either table saves the current job through the editor and a pooled SQL connection, then
 * loads the chosen job; the field job is the one current job that both tables, the buttons and
 * save share. Adding or copying runs a card permission check and then a modal dialog that either
 * selects a matching existing job or creates and saves a new one, while removal sends an async
 * request to the server. Server notifications and connection changes refresh the lists through
 * reloadOverview or reloadAll.
 */
package com.zennenia.tc.misc.mes.workstations.autotab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.mes.workstations.MiscMesLogger;
import com.zennenia.tc.misc.mes.workstations.MiscMesMaterialsHolder;
import com.zennenia.tc.misc.mes.workstations.MiscMesPermissionsHandler;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.ExpandablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The two ArrayLists are the live backing data of the table models, so every list edit here is
 * followed by a fire call. Without a row sorter, table row i is list index i, which the selection
 * listeners and remove logic rely on.
 */
public class MiscMesAutoTabPanel extends JPanel
		implements ServerAsyncListener, ServerConnectionStateListener {
	private JPanel queuePanel;
	private JButton addToQueueButton;
	private JButton removeFromQueueButton;
	private JLabel queueTitleLabel;
	private JScrollPane queueScrollPane;
	private JPanel queueScrollPaneContent;
	private JTable basicQueueTable;
	/**
	 * Jobs whose status is not INSIDE; its contents are shown by basicQueueTable.
	 */
	private ArrayList<MiscMesAutoJobOverviewData> basicQueue;
	private MiscMesAutoTableModel basicQueueTableModel;
	/**
	 * Stays invisible until a reload finds at least one INSIDE job, and is hidden again when the
	 * hidden queue empties.
	 */
	private ExpandablePanel hiddenQueueTableExpandablePanel;
	private JTable hiddenQueueTable;
	/**
	 * Jobs whose status is INSIDE; its contents are shown by hiddenQueueTable inside the
	 * expandable panel.
	 */
	private ArrayList<MiscMesAutoJobOverviewData> hiddenQueue;
	private MiscMesAutoTableModel hiddenQueueTableModel;
	/**
	 * The job loaded in the editor, or null when none is; it is saved before being replaced, and
	 * its id decides whether a reload can be partial or must be full.
	 */
	private MiscMesAutoJob job;
	private JPanel editorPanel;
	private MiscMesAutoEditor editor;
	private JButton copyAutoJobButton;

	/**
	 * Modal dialog that asks for a transport id, a country code and a category; OK is enabled only
	 * when the validator passes and a category toggle is selected.
	 */
	private class MiscMesAutoPrimaryDialog extends TCDialog {
		/**
		 * Paints the bound text field and combo with a red border while invalid, and restores the
		 * borders captured in bindTo once they are valid again.
		 */
		private class EditorValidator implements DocumentListener, KeyListener,
				PopupMenuListener {
			private JTextField field;
			private MiscMesCountryCodeCombo combo;
			private Border validFieldBorder;
			private Border validComboBorder;
			private Border invalidBorder;

			public EditorValidator() {
				super();
				validFieldBorder = BorderFactory
						.createLineBorder(Color.BLACK);
				validComboBorder = BorderFactory
						.createLineBorder(Color.BLACK);
				invalidBorder = BorderFactory.createLineBorder(Color.RED);
			}

			/**
			 * Empty text after trimming is invalid, and so is text whose length plus the selected
			 * code's length exceeds 20: 18 characters with a 3-character code give 21 and fail,
			 * while a 2-character code gives 20 and passes. The code is read from the dialog's
			 * countryCodeCombo, not from the bound combo field.
			 */
			private boolean validateField() {
				String fieldText = field.getText().trim();
				int fieldTextLength = fieldText.length();
				if (fieldTextLength == 0) {
					field.setBorder(invalidBorder);
					return false;
				}
				MiscMesAutoJob.CountryCode countryCode = countryCodeCombo
						.getSelectedCountry();
				int countryCodeLength = (countryCode == null) ? 0
						: countryCode.getCode().length();
				if (fieldTextLength + countryCodeLength > 20) {
					field.setBorder(invalidBorder);
					return false;
				}
				field.setBorder(validFieldBorder);
				return true;
			}

			/**
			 * Invalid when no country is selected, or when the combo editor's text is not exactly
			 * the selected country's toString, so partly typed or edited text is rejected even
			 * while a country is selected.
			 */
			private boolean validateCombo() {
				MiscMesAutoJob.CountryCode countryCode = countryCodeCombo
						.getSelectedCountry();
				if (countryCode == null) {
					combo.setBorder(invalidBorder);
					return false;
				}
				if (!((JTextField)combo
						.getEditor().getEditorComponent())
						.getText().equals(countryCode.toString())) {
					combo.setBorder(invalidBorder);
					return false;
				}
				combo.setBorder(validComboBorder);
				return true;
			}

			/**
			 * Listeners are detached from the previous pair first, so rebinding does not stack
			 * duplicate listeners. The current borders are kept as the valid borders before
			 * validating, so the first call paints the initial state at once.
			 */
			public void bindTo(JTextField field,
					MiscMesCountryCodeCombo combo) {
				if (this.field != null)
					this.field.getDocument().removeDocumentListener(this);
				if (this.combo != null) {
					this.combo.removePopupMenuListener(this);
					this.combo.getEditor().getEditorComponent()
							.removeKeyListener(this);
				}
				this.field = field;
				this.combo = combo;
				if (this.field != null) {
					this.field.getDocument().addDocumentListener(this);
					validFieldBorder = this.field.getBorder();
					validateField();
				}
				if (this.combo != null) {
					this.combo.addPopupMenuListener(this);
					this.combo.getEditor().getEditorComponent()
							.addKeyListener(this);
					// In this dialog bindTo runs after the constructor has given the combo a black
					// line border, so that border becomes the valid combo border.
					validComboBorder = this.combo.getBorder();
					validateCombo();
				}
			}

			/**
			 * Uses non-short-circuit &= so both checks always run and both borders are repainted
			 * even when the field already failed.
			 */
			public boolean validate() {
				boolean result = true;
				result &= validateField();
				result &= validateCombo();
				return result;
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			/**
			 * The selection may have changed when the popup closes, so the pair is checked again.
			 */
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				validate();
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			/**
			 * Key release is used because by then the editor text already holds the typed
			 * character.
			 */
			@Override
			public void keyReleased(KeyEvent e) {
				validate();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				validate();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validate();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		}

		/**
		 * When true, OK copies the current job under the new id instead of creating an empty one.
		 */
		private boolean copy = false;
		private int userId;
		private JLabel transportIdLabel;
		private JTextField transportIdField;
		private MiscMesCountryCodeCombo countryCodeCombo;
		private JLabel categoryLabel;
		private JToggleButton categoryProductionButton;
		private JToggleButton categoryOtherButton;
		private ButtonGroup categoryGroup;
		private JButton okButton;
		private JButton cancelButton;
		private EditorValidator validator;

		/**
		 * userId is the card holder returned by the permission check and is written to the log
		 * when a job is created.
		 */
		public MiscMesAutoPrimaryDialog(int userId, boolean copy) {
			super(MainWindow.get(), "");
			this.userId = userId;
			this.copy = copy;
			setLayout(new GridBagLayout());
			setResizable(false);
			GridBagConstraints c = new GridBagConstraints();
			transportIdLabel = new JLabel(
					Common.getStr("MiscMes.AutoEditor.TransportIdLabel"));
			transportIdLabel.setFont(transportIdLabel.getFont().deriveFont(16f));
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 5;
			c.anchor = GridBagConstraints.WEST;
			add(transportIdLabel, c);
			validator = new EditorValidator();
			transportIdField = new JTextField();
			transportIdField.setFont(transportIdField.getFont().deriveFont(16f));
			// Recomputes OK after each text edit; the validator adds its own document listener
			// later through bindTo.
			transportIdField.getDocument()
					.addDocumentListener(new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							okButton.setEnabled(validator.validate() && categoryGroup.getSelection() != null);
						}

						@Override
						public void insertUpdate(DocumentEvent e) {
							okButton.setEnabled(validator.validate() && categoryGroup.getSelection() != null);
						}

						@Override
						public void changedUpdate(DocumentEvent e) {
						}
					});
			countryCodeCombo = new MiscMesCountryCodeCombo();
			countryCodeCombo.setFont(countryCodeCombo.getFont().deriveFont(16f));
			countryCodeCombo.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			// The check is deferred with invokeLater so it runs after the current key event has
			// been handled and sees the combo state that results from it.
			countryCodeCombo.getEditor().getEditorComponent()
					.addKeyListener(new KeyAdapter() {
						@Override
						public void keyReleased(KeyEvent e) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									okButton.setEnabled(validator.validate() && categoryGroup.getSelection() != null);
								}
							});
						}
					});
			countryCodeCombo.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// Deferred for the same reason, so the check sees the selection made by
					// closing the popup.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							okButton.setEnabled(validator.validate() && categoryGroup.getSelection() != null);
						}
					});
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
			JPanel panel1 = new JPanel();
			panel1.setLayout(new GridLayout(1, 2, 5, 0));
			panel1.add(transportIdField);
			panel1.add(countryCodeCombo);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			c.gridy = 0;
			c.weightx = 1;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 5;
			c.anchor = GridBagConstraints.WEST;
			add(panel1, c);
			categoryLabel = new JLabel(
					Common.getStr("MiscMes.AutoEditor.CategoryLabel"));
			categoryLabel.setFont(categoryLabel.getFont().deriveFont(16f));
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 1;
			c.weightx = 0;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 0;
			c.anchor = GridBagConstraints.WEST;
			add(categoryLabel, c);
			categoryProductionButton = new JToggleButton(
					Common.getStr("MiscMes.AutoEditor.Category.Production"));
			categoryProductionButton.setFont(categoryProductionButton.getFont().deriveFont(16f));
			categoryProductionButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					okButton.setEnabled(validator.validate() && categoryGroup.getSelection() != null);
				}
			});
			categoryOtherButton = new JToggleButton(
					Common.getStr("MiscMes.AutoEditor.Category.Other"));
			categoryOtherButton.setFont(categoryOtherButton.getFont().deriveFont(16f));
			categoryOtherButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					okButton.setEnabled(validator.validate() && categoryGroup.getSelection() != null);
				}
			});
			panel1 = new JPanel();
			panel1.setLayout(new GridLayout(1, 2, 5, 0));
			panel1.add(categoryProductionButton);
			panel1.add(categoryOtherButton);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			c.gridy = 1;
			c.weightx = 1;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 0;
			c.anchor = GridBagConstraints.WEST;
			add(panel1, c);
			// The ButtonGroup makes the two toggles exclusive; getSelection stays null until one
			// is pressed, which keeps OK disabled.
			categoryGroup = new ButtonGroup();
			categoryGroup.add(categoryProductionButton);
			categoryGroup.add(categoryOtherButton);
			okButton = new JButton(
					Common.getStr("MiscMes.AutoEditor.OkButton"));
			okButton.setFont(okButton.getFont().deriveFont(16f));
			// OK starts disabled and is only turned on by the listeners above once every input is
			// valid.
			okButton.setEnabled(false);
			ActionListener okButtonListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onOkButtonClick();
				}
			};
			okButton.setPreferredSize(new Dimension(100, 30));
			okButton.addActionListener(okButtonListener);
			// Enter anywhere in the focused dialog runs the same handler as clicking OK.
			okButton.registerKeyboardAction(okButtonListener,
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			cancelButton = new JButton(
					Common.getStr("MiscMes.AutoEditor.CancelButton"));
			cancelButton.setFont(cancelButton.getFont().deriveFont(16f));
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCancelButtonClick();
				}
			});
			cancelButton.setPreferredSize(new Dimension(100, 30));
			panel1 = new JPanel();
			panel1.setLayout(new GridBagLayout());
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.weightx = 0;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 5;
			c.anchor = GridBagConstraints.EAST;
			panel1.add(okButton, c);
			c.fill = GridBagConstraints.NONE;
			c.gridx = 1;
			c.gridy = 0;
			c.gridwidth = 1;
			c.weightx = 0;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 5;
			c.anchor = GridBagConstraints.WEST;
			panel1.add(cancelButton, c);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 2;
			c.weightx = 1;
			c.insets.left = 5;
			c.insets.bottom = 5;
			c.insets.right = 5;
			c.insets.top = 0;
			c.anchor = GridBagConstraints.CENTER;
			add(panel1, c);
			validator.bindTo(transportIdField, countryCodeCombo);
			setSize(800, 150);
			setAlwaysOnTop(true);
			setLocationRelativeTo(MainWindow.get());
			// Being application-modal, setVisible on this dialog blocks the caller until dispose
			// is called.
			setModal(true);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		}

		private void onCancelButtonClick() {
			dispose();
		}

		private void onOkButtonClick() {
			// Choosing Other only shows a message and leaves the dialog open; no job is created.
			if (categoryGroup.getSelection() == categoryOtherButton.getModel()) {
				Common.info(this,
						Common.getStr("MiscMes.AutoTabPanel.PrimaryAutoDialog.Category.Other"));
				return;
			}
			// The id is trimmed and upper-cased before the letter mapping, so an id typed on
			// either keyboard layout compares equal to the stored one.
			String transportId = transportIdField.getText();
			//Convert cyrillic to latin
			transportId = transportId.trim();
			transportId = transportId.toUpperCase();
			transportId = transportId.replaceAll("С", "C");
			transportId = transportId.replaceAll("М", "M");
			transportId = transportId.replaceAll("Т", "T");
			transportId = transportId.replaceAll("А", "A");
			transportId = transportId.replaceAll("Р", "P");
			transportId = transportId.replaceAll("О", "O");
			transportId = transportId.replaceAll("У", "Y");
			transportId = transportId.replaceAll("К", "K");
			transportId = transportId.replaceAll("Е", "E");
			transportId = transportId.replaceAll("Н", "H");
			transportId = transportId.replaceAll("Х", "X");
			// Not null here, because OK is enabled only after validateCombo has found a selected
			// country.
			MiscMesAutoJob.CountryCode transportIdCountryCode = countryCodeCombo.getSelectedCountry();
			// Both selections are cleared first, so only the matched or newly added row ends up
			// selected.
			basicQueueTable.clearSelection();
			hiddenQueueTable.clearSelection();
			// Ids are matched on transport id joined with country code. A match selects that row,
			// whose listener loads the job, and closes the dialog without creating a duplicate.
			for (int i = 0; i < basicQueue.size(); i++) {
				MiscMesAutoJobOverviewData overview = basicQueue.get(i);
				if ((transportId + transportIdCountryCode.getCode()).equals(
						overview.getTransportId() + overview.getCountryCode().getCode())) {
					basicQueueTable.setRowSelectionInterval(i, i);
					dispose();
					return;
				}
			}
			for (int i = 0; i < hiddenQueue.size(); i++) {
				MiscMesAutoJobOverviewData overview = hiddenQueue.get(i);
				if ((transportId + transportIdCountryCode.getCode()).equals(
						overview.getTransportId() + overview.getCountryCode().getCode())) {
					hiddenQueueTable.setRowSelectionInterval(i, i);
					dispose();
					return;
				}
			}
			// The pooled connection is released in finally on success and on SQL error alike.
			SqlConnection connection = SqlPool.alloc();
			try {
				// Pending edits of the job being replaced are written back before the new job
				// takes its place.
				if (job != null) {
					editor.save();
					job.save(connection);
				}
				if (!copy)
					job = new MiscMesAutoJob(transportId, transportIdCountryCode);
				else
					job = job.copy(transportId, transportIdCountryCode);
				// The new or copied job is saved before an overview is built from it, so the
				// overview carries the saved job's id.
				job.save(connection);
				MiscMesAutoJobOverviewData overview = new MiscMesAutoJobOverviewData(job);
				basicQueue.add(overview);
				basicQueueTableModel.fireTableDataChanged();
				// Selecting the new last row fires the selection listener, which returns early
				// because job already has that row's id, so the fresh job is not reloaded.
				basicQueueTable.setRowSelectionInterval(basicQueue.size() - 1, basicQueue.size() -1);
				editor.setJob(job);
				editorPanel.setVisible(true);
				MiscMesLogger.log(new Date(), userId, job.getId(), job.getTransportId() + job.getCountryCode().getCode(),
						job.getType(), "NewJob", "$MiscMes.UserLog.NewJob");
				dispose();
			} catch (SQLException ex) {
				Common.logException(ex);
				Common.error(this, Common.getStr("Common.errorAccessingDb"));
				return;
			} finally {
				SqlPool.release(connection);
				connection = null;
			}
		}
	}

	/**
	 * The queue panel and editor panel report 40% and 60% of the parent's width as preferred size,
	 * and 0 by 0 while they have no parent.
	 */
	public MiscMesAutoTabPanel() {
		super();
		setLayout(new BorderLayout());
		queuePanel = new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension((int) (0.4 * parent.getWidth()),
						parent.getHeight());
			}
		};
		queuePanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		addToQueueButton = new JButton("+");
		addToQueueButton.setFont(addToQueueButton.getFont().deriveFont(16f));
		addToQueueButton.setMinimumSize(new Dimension(120, 30));
		addToQueueButton.setPreferredSize(new Dimension(120, 30));
		addToQueueButton.setMaximumSize(new Dimension(120, 30));
		addToQueueButton.setFocusPainted(false);
		addToQueueButton.setToolTipText(
				Common.getStr("MiscMes.AutoTabPanel.Queue.AddButton.Tooltip"));
		addToQueueButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onAddCarButtonClicked();
			}
		});
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.insets.left = 5;
		c.insets.right = 0;
		c.insets.bottom = 5;
		c.insets.top = 5;
		c.anchor = GridBagConstraints.WEST;
		queuePanel.add(addToQueueButton, c);
		removeFromQueueButton = new JButton("-");
		removeFromQueueButton.setFont(removeFromQueueButton.getFont().deriveFont(16f));
		removeFromQueueButton.setMinimumSize(new Dimension(120, 30));
		removeFromQueueButton.setPreferredSize(new Dimension(120, 30));
		removeFromQueueButton.setMaximumSize(new Dimension(120, 30));
		removeFromQueueButton.setFocusPainted(false);
		removeFromQueueButton.setToolTipText(
				Common.getStr("MiscMes.AutoTabPanel.Queue.RemoveButton.Tooltip"));
		removeFromQueueButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRemoveCarButtonClicked();
			}
		});
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.insets.left = 5;
		c.insets.right = 0;
		c.insets.bottom = 5;
		c.insets.top = 5;
		c.anchor = GridBagConstraints.WEST;
		queuePanel.add(removeFromQueueButton, c);
		queueTitleLabel = new JLabel(
				Common.getStr("MiscMes.AutoTabPanel.Queue.Title"));
		queueTitleLabel.setFont(queueTitleLabel.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.weightx = 1;
		c.weighty = 0;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.insets.top = 0;
		c.anchor = GridBagConstraints.WEST;
		queuePanel.add(queueTitleLabel, c);
		// The content is forced to the viewport's width so the scroll pane only scrolls
		// vertically, while the height comes from the BoxLayout.
		queueScrollPaneContent = new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), size.height);
			}
		};
		queueScrollPaneContent.setLayout(new BoxLayout(queueScrollPaneContent, BoxLayout.Y_AXIS));
		basicQueue = new ArrayList<MiscMesAutoJobOverviewData>();
		basicQueueTableModel = new MiscMesAutoTableModel(basicQueue);
		basicQueueTable = new JTable(basicQueueTableModel);
		basicQueueTable.getTableHeader().setReorderingAllowed(false);
		basicQueueTable.getTableHeader().setResizingAllowed(false);
		basicQueueTable.setFont(basicQueueTable.getFont().deriveFont(16f));
		basicQueueTable.setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		// Clearing a selection also fires this listener, so empty selections are ignored. A real
		// selection clears the other table so that only one row across both is selected at a time.
		basicQueueTable.getSelectionModel()
				.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						ListSelectionModel lsm = (ListSelectionModel) e
								.getSource();
						if (lsm.isSelectionEmpty())
							return;
						hiddenQueueTable.clearSelection();
						int selected = basicQueueTable.getSelectedRow();
						MiscMesAutoJobOverviewData data = basicQueue.get(selected);
						// Reselecting the job already loaded does nothing, so the editor is not
						// reloaded over its unsaved state.
						if (job != null && job.getId() == data.getId())
							return;
						SqlConnection connection = SqlPool.alloc();
						try {
							// The previous job is saved, then the chosen job is built from its
							// overview row and filled from the database before it is shown in the
							// editor.
							if (job != null) {
								editor.save();
								job.save(connection);
							}
							job = new MiscMesAutoJob(data);
							job.load(connection);
							editor.setJob(job);
							editorPanel.setVisible(true);
						} catch (SQLException ex) {
							Common.logException(ex);
							Common.error(MainWindow.get(),
									Common.getStr("Common.errorAccessingDb"));
							return;
						} finally {
							SqlPool.release(connection);
							connection = null;
						}
					}
				});
		// The header is added by hand because the table is not the direct view of its own scroll
		// pane, where JTable would install the header itself.
		queueScrollPaneContent.add(basicQueueTable.getTableHeader());
		queueScrollPaneContent.add(basicQueueTable);
		hiddenQueue = new ArrayList<MiscMesAutoJobOverviewData>();
		hiddenQueueTableModel = new MiscMesAutoTableModel(hiddenQueue);
		hiddenQueueTable = new JTable(hiddenQueueTableModel);
		hiddenQueueTable.getTableHeader().setReorderingAllowed(false);
		hiddenQueueTable.getTableHeader().setResizingAllowed(false);
		hiddenQueueTable.setFont(hiddenQueueTable.getFont().deriveFont(16f));
		hiddenQueueTable.setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		hiddenQueueTable.getSelectionModel()
				.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						ListSelectionModel lsm = (ListSelectionModel) e
								.getSource();
						// The expandable panel follows the selection: it collapses when the hidden
						// table has no selection and expands when a row is chosen.
						if (lsm.isSelectionEmpty()) {
							hiddenQueueTableExpandablePanel.setExpanded(false);
							return;
						}
						hiddenQueueTableExpandablePanel.setExpanded(true);
						basicQueueTable.clearSelection();
						int selected = hiddenQueueTable.getSelectedRow();
						MiscMesAutoJobOverviewData data = hiddenQueue.get(selected);
						if (job != null && job.getId() == data.getId())
							return;
						SqlConnection connection = SqlPool.alloc();
						try {
							if (job != null) {
								editor.save();
								job.save(connection);
							}
							job = new MiscMesAutoJob(data);
							job.load(connection);
							editor.setJob(job);
							editorPanel.setVisible(true);
						} catch (SQLException ex) {
							Common.logException(ex);
							Common.error(MainWindow.get(),
									Common.getStr("Common.errorAccessingDb"));
							return;
						} finally {
							SqlPool.release(connection);
							connection = null;
						}
					}
				});
		hiddenQueueTableExpandablePanel = new ExpandablePanel(Common
				.getStr("MiscMes.AutoTabPanel.Queue.Inside"));
		hiddenQueueTableExpandablePanel.setContent(hiddenQueueTable);
		hiddenQueueTableExpandablePanel.setExpanded(false);
		hiddenQueueTableExpandablePanel.setVisible(false);
		queueScrollPaneContent.add(hiddenQueueTableExpandablePanel);
		// The glue takes the spare height, keeping both tables at the top of the scroll area.
		queueScrollPaneContent.add(Box.createVerticalGlue());
		queueScrollPane = new JScrollPane(queueScrollPaneContent);
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		c.weightx = 1;
		c.weighty = 1;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.insets.top = 0;
		c.anchor = GridBagConstraints.CENTER;
		queuePanel.add(queueScrollPane, c);
		add(queuePanel, BorderLayout.WEST);
		// Hidden until a job has been loaded into the editor.
		editorPanel = new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension((int) (0.6* parent.getWidth()),
						parent.getHeight());
			}
		};
		editorPanel.setLayout(new GridBagLayout());
		copyAutoJobButton = new JButton(Common.getStr("MiscMes.AutoTabPanel.CopyRequestButton"));
		copyAutoJobButton.setFont(copyAutoJobButton.getFont().deriveFont(16f));
		// After a granted card check this opens the dialog in copy mode, which copies the current
		// job under a new transport id.
		copyAutoJobButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String action = "NewJob";
				MiscMesPermissionsHandler.MiscMesPermissionsHandlerResult result = MiscMesPermissionsHandler.get().askForCard(action);
				if (!result.getResult()) {
					MiscMesLogger.log(new Date(), result.getUserId(), job.getId(), job.getTransportId() + job.getCountryCode().getCode(), job.getType(),
							action, "$MiscMes.UserLog.NewJob.Deny");
					return;
				}
				MiscMesAutoPrimaryDialog dialog = new MiscMesAutoPrimaryDialog(result.getUserId(), true);
				dialog.setVisible(true);
			}
		});
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.insets.top = 5;
		c.anchor = GridBagConstraints.CENTER;
		editorPanel.add(copyAutoJobButton, c);
		editor = new MiscMesAutoEditor();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.insets.top = 0;
		c.anchor = GridBagConstraints.CENTER;
		editorPanel.add(editor, c);
		// Stays hidden until a row is selected or a job is created.
		editorPanel.setVisible(false);
		add(editorPanel, BorderLayout.EAST);
		// Async message type for auto jobs
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_MISCMES_NOTIFY, this);
		// A change in server connection state triggers a full reload through
		// onConnectionStateChanged.
		Server.get().addConnectionStateListener(this);
	}

	/**
	 * A denial is logged only while a job is selected, since the log entry is built from that
	 * job's fields. The dialog is modal, so this method returns once it has closed.
	 */
	private void onAddCarButtonClicked() {
		String action = "NewJob";
		MiscMesPermissionsHandler.MiscMesPermissionsHandlerResult result = MiscMesPermissionsHandler.get().askForCard(action);
		if (!result.getResult()) {
			if (job != null)
				MiscMesLogger.log(new Date(), result.getUserId(), job.getId(), job.getTransportId() + job.getCountryCode().getCode(),
						job.getType(), action, "$MiscMes.UserLog.NewJob.Deny");
			return;
		}
		MiscMesAutoPrimaryDialog dialog = new MiscMesAutoPrimaryDialog(result.getUserId(), false);
		dialog.setVisible(true);
	}

	/**
	 * Does nothing without a current job. The list the row is taken from follows the job's status:
	 * INSIDE uses the hidden table's selected row, anything else the basic table's.
	 */
	private void onRemoveCarButtonClicked() {
		if (job == null)
			return;
		String action = "CloseJob";
		MiscMesPermissionsHandler.MiscMesPermissionsHandlerResult result = MiscMesPermissionsHandler.get().askForCard(action);
		if (!result.getResult()) {
			MiscMesLogger.log(new Date(), result.getUserId(), job.getId(), job.getTransportId() + job.getCountryCode().getCode(),
					job.getType(), action, "$MiscMes.UserLog.CloseJob.Deny");
			return;
		}
		if (job.getStatus() == MiscMesAutoJob.Status.INSIDE) {
			hiddenQueue.remove(hiddenQueueTable.getSelectedRow());
			hiddenQueueTableModel.fireTableDataChanged();
			hiddenQueueTable.clearSelection();
		} else {
			basicQueue.remove(basicQueueTable.getSelectedRow());
			basicQueueTableModel.fireTableDataChanged();
			basicQueueTable.clearSelection();
		}
		// Notify the server that the job was removed
		Message message = new Message();
		try {
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMES_ACTIONREQ);
			message.putInt(4);
			message.putInt(job.getId());
			message.putInt(result.getUserId());
			Server.get().sendAsync(message);
		} catch (Message.EndOfBufferException ex) {
			Common.logException(ex);
			return;
		}
		// The editor is emptied and hidden only after the request was queued; a buffer error
		// returns before this point.
		job = null;
		editor.setJob(job);
		editorPanel.setVisible(false);
	}

	/**
	 * Discards both lists and the current job without saving it, then rebuilds the lists from
	 * every non-closed AUTO job, splitting them by status.
	 */
	public void reloadAll(int jobIdToEdit) {
		basicQueue.clear();
		hiddenQueue.clear();
		job = null;
		editor.setJob(job);
		String query = "SELECT ID, TRANSPORT_TYPE, TRANSPORT_ID, "
			+ "TRANSPORT_ID_COUNTRY_CODE, STATUS FROM MISCMES_JOB WHERE "
			+ "TRANSPORT_TYPE = 'AUTO' AND STATUS != 'CLOSED'";
		SqlConnection connection = SqlPool.alloc();
		try {
			ResultSet result = connection.query(query);
			while (result.next()) {
				MiscMesAutoJobOverviewData overview = new MiscMesAutoJobOverviewData(result);
				if (overview.getStatus() == MiscMesAutoJob.Status.INSIDE)
					hiddenQueue.add(overview);
				else
					basicQueue.add(overview);
			}
			basicQueueTableModel.fireTableDataChanged();
			hiddenQueueTableModel.fireTableDataChanged();
			basicQueueTable.clearSelection();
			hiddenQueueTable.clearSelection();
			editorPanel.setVisible(false);
			// The hidden panel is only ever shown here, never hidden, so it stays visible if it
			// already was.
			if (hiddenQueue.size() > 0)
				hiddenQueueTableExpandablePanel.setVisible(true);
			// Selecting the row with jobIdToEdit fires its table's listener, which loads that job
			// into the editor; since job is null by now nothing is saved first. With no matching
			// id nothing is selected and the editor stays hidden.
			for (int i = 0; i < basicQueue.size(); i ++) {
				MiscMesAutoJobOverviewData overview = basicQueue.get(i);
				if (overview.getId() == jobIdToEdit) {
					basicQueueTable.setRowSelectionInterval(i, i);
					return;
				}
			}
			for (int i = 0; i < hiddenQueue.size(); i ++) {
				MiscMesAutoJobOverviewData overview = hiddenQueue.get(i);
				if (overview.getId() == jobIdToEdit) {
					hiddenQueueTable.setRowSelectionInterval(i, i);
					return;
				}
			}
		} catch (SQLException ex) {
			Common.logException(ex);
			Common.error(MainWindow.get(),
					Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			SqlPool.release(connection);
			connection = null;
		}
	}

	/**
	 * Does nothing when both queues are empty. Otherwise the selected job id is stored in the
	 * configuration, -1 when none, so it can be chosen again later, and the current job is written
	 * to the database.
	 */
	public void save() {
		if (basicQueue.size() == 0 && hiddenQueue.size() == 0)
			return;
		editor.save();
		if (job == null) {
			Configuration.get().setValue("MiscMes.SelectedAutoJob", Integer.toString(-1));
			return;
		}
		Configuration.get().setValue("MiscMes.SelectedAutoJob", Integer.toString(job.getId()));
		SqlConnection connection = SqlPool.alloc();
		try {
			job.save(connection);
		} catch (SQLException ex) {
			Common.logException(ex);
			Common.error(MainWindow.get(),
					Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			SqlPool.release(connection);
			connection = null;
		}
	}

	/**
	 * Refreshes one job's overview row without touching the editor. Negative ids are ignored, and
	 * the current job's id is refused with an exception, so callers must use reloadAll for that
	 * job, as onAsyncReceived does.
	 */
	private void reloadOverview(int id) {
		if (id < 0)
			return;
		if (job != null && job.getId() == id)
			throw new IllegalStateException();
		MiscMesAutoJobOverviewData overview = null;
		SqlConnection connection = SqlPool.alloc();
		try {
			// The id is an int, so the concatenated query only ever contains digits in that place.
			ResultSet result = connection.query(
					"SELECT ID, TRANSPORT_TYPE, TRANSPORT_ID, TRANSPORT_ID_COUNTRY_CODE, "
					+ "STATUS FROM MISCMES_JOB WHERE ID=" + id + " AND TRANSPORT_TYPE='AUTO'");
			if (result.next())
				overview = new MiscMesAutoJobOverviewData(result);
		} catch (SQLException ex) {
			Common.logException(ex);
			Common.error(MainWindow.get(),
					Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(connection);
			connection = null;
		}
		// On an SQL error, or when no AUTO row has that id, overview stays null and nothing
		// changes.
		if (overview == null)
			return;
		// A CLOSED job is removed from whichever list holds it, and the hidden panel is hidden if
		// that left the hidden queue empty.
		if (overview.getStatus() == MiscMesAutoJob.Status.CLOSED) {
			MiscMesAutoJobOverviewData d = null;
			//Check basic queue
			for (MiscMesAutoJobOverviewData data : basicQueue)
				if (data.getId() == overview.getId()) {
					d = data;
					break;
				}
			if (d != null) {
				basicQueue.remove(d);
				basicQueueTableModel.fireTableDataChanged();
			}
			d = null;
			for (MiscMesAutoJobOverviewData data : hiddenQueue)
				if (data.getId() == overview.getId()) {
					d = data;
					break;
				}
			if (d != null) {
				hiddenQueue.remove(d);
				hiddenQueueTableModel.fireTableDataChanged();
			}
			if (hiddenQueue.isEmpty() && hiddenQueueTableExpandablePanel.isVisible())
				hiddenQueueTableExpandablePanel.setVisible(false);
			return;
		}
		// For INSIDE, a job already in the hidden queue is replaced at the same index so the rows
		// keep their order, an unknown job is appended, and a job found in the basic queue is
		// moved. For example, job 7 at basic index 2 is removed there, appended to the hidden
		// queue, and both tables are refreshed in full.
		if (overview.getStatus() == MiscMesAutoJob.Status.INSIDE) {
			MiscMesAutoJobOverviewData d = null;
			for (MiscMesAutoJobOverviewData data : basicQueue)
				if (data.getId() == overview.getId()) {
					d = data;
					break;
				}
			if (d == null) {
				//Display changes in hidden queue table
				int index = -1;
				for (int i = 0; i < hiddenQueue.size(); i ++)
					if (hiddenQueue.get(i).getId() == overview.getId()) {
						index = i;
						break;
					}
				if (index >= 0) {
					hiddenQueue.remove(index);
					hiddenQueue.add(index, overview);
				} else
					hiddenQueue.add(overview);
				hiddenQueueTableModel.fireTableRowsUpdated(index, index);
			} else {
				//Move request from basic queue to hidden queue
				basicQueue.remove(d);
				hiddenQueue.add(overview);
				basicQueueTableModel.fireTableDataChanged();
				hiddenQueueTableModel.fireTableDataChanged();
			}
			if (!hiddenQueue.isEmpty() && !hiddenQueueTableExpandablePanel.isVisible())
				hiddenQueueTableExpandablePanel.setVisible(true);
			return;
		}
		// Any other status mirrors the INSIDE case: update in place or append in the basic queue,
		// or move the job out of the hidden queue.
		MiscMesAutoJobOverviewData d = null;
		for (MiscMesAutoJobOverviewData data : hiddenQueue)
			if (data.getId() == overview.getId()) {
				d = data;
				break;
			}
		if (d == null) {
			int index = -1;
			for (int i = 0; i < basicQueue.size(); i ++)
				if (basicQueue.get(i).getId() == overview.getId()) {
					index = i;
					break;
				}
			if (index >= 0) {
				basicQueue.remove(index);
				basicQueue.add(index, overview);
			} else
				basicQueue.add(overview);
			basicQueueTableModel.fireTableRowsUpdated(index, index);
		} else {
			hiddenQueue.remove(d);
			basicQueue.add(overview);
			hiddenQueueTableModel.fireTableDataChanged();
			basicQueueTableModel.fireTableDataChanged();
		}
		if (hiddenQueue.isEmpty() && hiddenQueueTableExpandablePanel.isVisible())
			hiddenQueueTableExpandablePanel.setVisible(false);
	}

	/**
	 * The type and job id are read from the message on the calling thread, and the Swing work is
	 * handed to the event dispatch thread with invokeLater. A change to the current job needs a
	 * full reload that reselects it, because reloadOverview refuses that id; other types are
	 * ignored.
	 */
	@Override
	public void onAsyncReceived(Message message) {
		try {
			int type = message.extractInt();
			// 1: materials changed, 2: a job changed
			if (type == 1) {
				javax.swing.SwingUtilities.invokeLater(
						() -> MiscMesMaterialsHolder.get().update());
			} else if (type == 2) {
				int changedJobId = message.extractInt();
				javax.swing.SwingUtilities.invokeLater(() -> {
					int currentJobId = job == null ? -1 : job.getId();
					if (changedJobId == currentJobId)
						reloadAll(currentJobId);
					else
						reloadOverview(changedJobId);
				});
			}
		} catch (Message.EndOfBufferException ex) {
			Common.logException(ex);
			return;
		}
	}

	/**
	 * Rebuilds everything and reselects the current job, or nothing when there is none; unlike
	 * onAsyncReceived, this runs on the calling thread.
	 */
	@Override
	public void onConnectionStateChanged() {
		reloadAll(job == null ? -1 : job.getId());
	}
}
