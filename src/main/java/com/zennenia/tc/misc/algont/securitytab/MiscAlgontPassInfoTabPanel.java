/*
 * Shows the vehicle pass currently being handled at checkpoint 1. The left side holds the
 * underside image and the reference image, with suspicious areas outlined in red. The right side
 * shows the plate, the state, details of one related person and a table of everyone linked to the
 * pass. reloadData picks the pass from MISC_ALGONT_PASSES, stores it in the shared pass field and
 * queues the display updates onto the Swing event thread. Server messages arrive through
 * onAsyncReceived, which either reloads, refreshes the suspicious areas and reference image, or
 * moves the table selection.
 */
package com.zennenia.tc.misc.algont.securitytab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guestmngtab.GuestData;
import com.zennenia.tc.misc.algont.AlgontClient;
import com.zennenia.tc.misc.algont.operatortab.MiscAlgontPass;
import com.zennenia.tc.misc.algont.operatortab.MiscAlgontPass.PASS_STATE;
import com.zennenia.tc.misc.algont.operatortab.MiscAlgontPassesTabPanel;
import com.zennenia.tc.misc.algont.operatortab.MiscAlgontPassesTabPanel.EMP_TYPE;
import com.zennenia.tc.misc.algont.operatortab.SuspectArea;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.Base64;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Implements both server listener interfaces, but only onAsyncReceived does any work; connection
 * state changes are ignored.
 */
public class MiscAlgontPassInfoTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener {

	/**
	 * The pass on display. Each reloadData call replaces it, and the message handler, the
	 * underside resize listener and queued UI tasks read it. It is null when checkpoint 1 has no
	 * matching pass.
	 */
	private MiscAlgontPass pass = null;

	private MiscAlgontPassDataPanel passDataPanel;
	private MiscAlgontRelatedEmpPanel relatedEmpPanel;
	private MiscAlgontRelatedEmpsPanel relatedEmpsPanel;
	private MiscAlgontImagesPanel imagesPanel;

	/**
	 * Built from the MISC_ALGONT_STAFF_URL setting, read once when the panel is created; here it
	 * serves only the reference image request for scanned passes.
	 */
	private AlgontClient ac = new AlgontClient(Globals.get().getString("MISC_ALGONT_STAFF_URL"));

	public MiscAlgontPassInfoTabPanel() {
		// Each sub-panel sizes itself as a share of its parent. This one asks for the full width
		// and 30% of the height, and reports 0x0 until it has a parent, since there is nothing to
		// measure yet.
		passDataPanel = new MiscAlgontPassDataPanel() {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), (int) (0.30 * parent.getHeight()));
			}
		};
		// Asks for half of the east column's height; with a 600-pixel column that is 300 pixels.
		relatedEmpPanel = new MiscAlgontRelatedEmpPanel() {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension(parent.getWidth(), (int) (0.50 * parent.getHeight()));
			}
		};
		relatedEmpPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		relatedEmpsPanel = new MiscAlgontRelatedEmpsPanel();

		// Asks for three quarters of this panel's width; in a 1200-pixel panel that is 900 pixels,
		// while the east column asks for 240.
		imagesPanel = new MiscAlgontImagesPanel() {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension((int) (0.75 * parent.getWidth()), parent.getHeight());
			}
		};

		// Images go on the left, then a 2-pixel gap, then the east column. That column holds the
		// pass data, the detail panel and the related-people table, from top to bottom.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		JPanel eastPanel = new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if (parent == null)
					return new Dimension(0, 0);
				return new Dimension((int) (0.20 * parent.getWidth()), parent.getHeight());
			}
		};
		eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.Y_AXIS));

		eastPanel.add(passDataPanel);
		eastPanel.add(Box.createVerticalStrut(10));
		eastPanel.add(relatedEmpPanel);
		eastPanel.add(Box.createVerticalStrut(5));
		eastPanel.add(relatedEmpsPanel);

		add(imagesPanel);
		add(Box.createHorizontalStrut(2));
		add(eastPanel);
		// Caps the east column at 300 pixels wide, so on a wide window the extra width goes to the
		// images instead of the text fields.
		eastPanel.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
		setVisible(true);
	}

	@Override
	public void onAsyncReceived(Message xMessage) {
		try {
			// Messages start with a type int. Further fields are read in the order each branch
			// expects, and a message that is too short ends in the EndOfBufferException handler.
			int type = xMessage.extractInt();

			// The second int is read only for type 1, because && short-circuits, so types 13, 3
			// and 11 never consume it. Both accepted cases reload the pass and then rebuild the
			// related list, all on the event thread.
			if ((type == 1 && xMessage.extractInt() == 1) || type == 13) {
				SwingUtilities.invokeLater(() -> {
					// reloadData assigns pass before it returns, so the check below sees the newly
					// loaded pass. reloadData's own display update is queued behind this task and
					// runs after it.
					reloadData();
					if (pass != null)
						relatedEmpsPanel.updateData(pass.getPassID(), pass.getLpr());
				});
			} else if (type == 3) {
				// Type 3 carries the scanned pass id, and only when that id matches the shown pass
				// is the underside identifier read after it.
				int scannedPassId = xMessage.extractInt();

				if (pass != null && pass.getPassID() == scannedPassId) {
					String carUndersideId = xMessage.extractStr();

					// The suspicious areas are re-read straight from the database on the thread
					// that delivered the message, before the outlines are redrawn.
					SqlConnection connection = SqlPool.alloc();
					try {
						ResultSet resultSet = connection.query("SELECT SUSPICIOUS_AREAS FROM MISC_ALGONT_PASSES WHERE ID=" + scannedPassId);
						if (resultSet.next())
							pass.parseAndSetSuspectAreas(resultSet.getString("SUSPICIOUS_AREAS"));
					} catch (SQLException e) {
						Common.logException(e);
					} finally {
						SqlPool.release(connection);
					}

					// Redraws the outlines at once, without waiting for the reference image.
					SwingUtilities.invokeLater(() -> imagesPanel.setSuspectAreas(pass.getSuspectAreas()));
					new Thread(() -> {
						try {
							// The reference image is fetched with a 30000 ms timeout on its own
							// thread, as the listener thread must not block, and only the display
							// update is queued; on timeout the previous image stays.
							byte[] etalonImage = Base64.decode(ac.getEtalonImage(carUndersideId, 30000));
							SwingUtilities.invokeLater(() -> {
								// Checks the pass id again because a reload during the fetch may
								// have switched to another pass, and a late image must not appear
								// over it.
								if (pass != null && pass.getPassID() == scannedPassId)
									imagesPanel.updateEtalonData(etalonImage);
							});
						} catch (TimeoutException e1) {
						}
					}).start();
				}
			} else if (type == 11) {
				// Type 11 names a pass and a table row to select; for any other pass the row is
				// never read.
				int passID = xMessage.extractInt();

				if (pass != null && passID == pass.getPassID()) {
					int newSelection = xMessage.extractInt();

					// The order matters. The detail panel is cleared, the list is rebuilt, and
					// then changeSelection fires the selection listener, which fills the detail
					// panel for the new row. The update queued by reloadData runs after this task
					// and may rebuild the list again, keeping the selected index while it still
					// fits.
					SwingUtilities.invokeLater(() -> {
						reloadData();
						relatedEmpPanel.clearData();
						relatedEmpsPanel.updateData(passID, pass.getLpr());
						relatedEmpsPanel.changeSelection(newSelection);
						relatedEmpPanel.updateUI();
					});
				}
			}
		} catch (Message.EndOfBufferException ex) {
			Common.logException(ex);
		}
	}

	@Override
	public void onConnectionStateChanged() {
	}

	/**
	 * Runs its queries on the calling thread and assigns pass synchronously, but every component
	 * change goes through invokeLater, so the Swing work always lands on the event thread.
	 */
	public void reloadData() {
		SqlConnection connection = SqlPool.alloc();

		boolean passFound = false;
		try {
			// A pass that failed the underside check takes priority. The earliest by
			// S_CHECK_BAD_TIME is chosen, so with two such passes the older one stays on screen
			// until its state changes.
			String query = "SELECT ID, CURRENT_STATE, LICENSE_PLATE, UNDERSIDE_IMAGE, OBJ_ID, SUSPICIOUS_AREAS, NAME, DOCTYPE, DOCNAME, SERIES, NUMBER, COMMENT FROM MISC_ALGONT_PASSES WHERE (CURRENT_STATE='S_CHECK_BAD' AND CHECKPOINT_ID=1) ORDER BY S_CHECK_BAD_TIME ASC LIMIT 1";
			ResultSet resultSet = connection.query(query);

			if (resultSet.next()) {
				passFound = true;
			} else {
				// Otherwise any checkpoint 1 pass still in the scanning flow, or already passed,
				// is taken. This query has no ORDER BY, so only the first row returned is used,
				// and which row that is depends on the database.
				query = "SELECT ID, CURRENT_STATE, LICENSE_PLATE, UNDERSIDE_IMAGE, OBJ_ID, SUSPICIOUS_AREAS, NAME, DOCTYPE, DOCNAME, SERIES, NUMBER, COMMENT FROM MISC_ALGONT_PASSES WHERE ((CURRENT_STATE='S_BEFORE_INSPECTION_AREA' OR CURRENT_STATE='S_BEFORE_UNDERSIDE_SCANNER' OR CURRENT_STATE='S_ON_UNDERSIDE_SCANNER' OR CURRENT_STATE='S_EXIT_UNDERSIDE_SCANNER' OR CURRENT_STATE='S_CHECK_GOOD') AND CHECKPOINT_ID=1)";
				resultSet = connection.query(query);

				if (resultSet.next())
					passFound = true;
			}

			if (passFound) {
				// Fields are read from whichever result set matched. PASS_STATE.valueOf needs
				// CURRENT_STATE to be an exact constant name, and the underside image column is
				// stored as Base64 text.
				this.pass = new MiscAlgontPass(resultSet.getInt("ID"));
				this.pass.setLpr(resultSet.getString("LICENSE_PLATE"));
				this.pass.setState(MiscAlgontPass.PASS_STATE.valueOf(resultSet.getString("CURRENT_STATE")));
				this.pass.setUndersideImage(Base64.decode(resultSet.getString("UNDERSIDE_IMAGE")));
				this.pass.setEmp(resultSet.getInt("OBJ_ID"));
				this.pass.parseAndSetSuspectAreas(resultSet.getString("SUSPICIOUS_AREAS"));

				// GuestData is built from the same current row, which carries the NAME, DOCTYPE,
				// DOCNAME, SERIES, NUMBER and COMMENT columns selected above.
				this.pass.setGuestData(new GuestData(resultSet));

				if (pass.getEmp() <= 0) {
					this.pass.setGuestData(new GuestData(resultSet));
				}

				SwingUtilities.invokeLater(() -> {
					passDataPanel.updateState(pass.getState());
					passDataPanel.updateLpr(pass.getLpr());

					imagesPanel.updateData(null, pass.getUndersideImage());
					imagesPanel.setSuspectAreas(pass.getSuspectAreas());

					// A pass in S_CHECK_GOOD shows the person stored on the pass itself and hides
					// the related table. Every other state shows the table and takes the details
					// from its selected row.
					if (pass.getState() != PASS_STATE.S_CHECK_GOOD) {
						relatedEmpsPanel.updateData(pass.getPassID(), pass.getLpr());
						relatedEmpsPanel.setVisible(true);
						relatedEmpPanel.updateDataFromTable();
					} else {
						relatedEmpsPanel.setVisible(false);
						relatedEmpPanel.updateDataFromPass(pass);
					}
				});
			} else {
				// With no matching pass, every display is blanked and the related table is hidden.
				pass = null;

				SwingUtilities.invokeLater(() -> {
					passDataPanel.updateState(null);
					passDataPanel.updateLpr(null);
					imagesPanel.updateData(null, null);
					imagesPanel.setSuspectAreas(null);

					relatedEmpPanel.updateDataFromPass(null);
					relatedEmpsPanel.setVisible(false);
				});
			}
		} catch (SQLException e) {
			Common.logException(e);
		} finally {
			SqlPool.release(connection);
			connection = null;
		}

	}

	/**
	 * A read-only column of a label, the plate field, a label and the state field, all at 18
	 * points. updateLpr and updateState only set text, and null empties a field.
	 */
	private class MiscAlgontPassDataPanel extends JPanel {
		public static final float FONT_SIZE = 18;

		private JLabel lprLabel;
		private JLabel stateLabel;
		private JTextField tfLpr = new JTextField();
		private JTextField tfState;

		public MiscAlgontPassDataPanel() {
			tfLpr.setEditable(false);
			tfLpr.setHorizontalAlignment(JTextField.CENTER);

			tfState = new JTextField();
			tfState.setEditable(false);
			tfState.setHorizontalAlignment(JTextField.CENTER);

			lprLabel = new JLabel(Common.getStr("MiscAlgontPassInfo.PassDataPanel.lprLabel.Text"));
			stateLabel = new JLabel(Common.getStr("MiscAlgontPassInfo.PassDataPanel.stateLabel.Text"));

			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.anchor = GridBagConstraints.WEST;
			// Labels get 5 pixels below them and fields get 10, except the last field, which ends
			// flush with the panel.
			gbc.insets.bottom = 5;
			add(lprLabel, gbc);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets.bottom = 10;
			add(tfLpr, gbc);

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets.bottom = 5;
			add(stateLabel, gbc);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 3;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets.bottom = 0;
			add(tfState, gbc);

			lprLabel.setFont(lprLabel.getFont().deriveFont(FONT_SIZE));
			tfLpr.setFont(tfLpr.getFont().deriveFont(Font.BOLD, FONT_SIZE));
			stateLabel.setFont(stateLabel.getFont().deriveFont(FONT_SIZE));
			tfState.setFont(tfState.getFont().deriveFont(Font.BOLD, FONT_SIZE));
		}

		public void updateLpr(String lpr) {
			tfLpr.setText(lpr);
		}

		public void updateState(PASS_STATE state) {
			tfState.setText((state == null) ? null : state.toString());
		}
	}

	/**
	 * Stacks the reference image above the underside image, each asking for 49% of the panel
	 * height, with 5 pixels between them. The originals are kept so every resize scales from the
	 * full image, not from the previous scaled copy.
	 */
	private class MiscAlgontImagesPanel extends JPanel {
		private JLabel etalonImageLabel;
		private JLabel undersideImageLabel;

		/**
		 * Outlines in the original underside image's pixel coordinates; null draws none.
		 */
		private ArrayList<SuspectArea> suspectAreas = null;

		private Image fullsizeEtalon = null;
		private Image fullsizeUnderside = null;

		public MiscAlgontImagesPanel() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			etalonImageLabel = new JLabel() {
				public java.awt.Dimension getPreferredSize() {
					Container parent = getParent();
					if (parent == null)
						return new java.awt.Dimension(0, 0);
					return new java.awt.Dimension(parent.getWidth(), (int) (0.49 * parent.getHeight()));
				};
			};
			// Rescales the reference image to the label's new size; before any image is set there
			// is nothing to redo.
			etalonImageLabel.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					if (fullsizeEtalon != null) {
						etalonImageLabel.setIcon(new ImageIcon(MiscAlgontPassesTabPanel.getScaledImage(
								fullsizeEtalon, etalonImageLabel.getWidth(), etalonImageLabel.getHeight())));
					}
				};
			});
			etalonImageLabel.setBackground(Color.DARK_GRAY);
			etalonImageLabel.setOpaque(true);
			etalonImageLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

			undersideImageLabel = new JLabel() {
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					// Outlines are drawn after the icon so they sit on top of it. They are drawn
					// only when both the areas and the original image exist, since the scale
					// factors need the original's size.
					if (suspectAreas != null && fullsizeUnderside != null) {
						g.setColor(Color.RED);
						ImageIcon fsicon = new ImageIcon(fullsizeUnderside);
						// Each area is mapped by the label-to-original ratio on each axis. A
						// 2000x1000 image in a 500x400 label gives 0.25 and 0.4, so an area at
						// (400, 500) sized 200x100 is drawn at (100, 200) sized 50x40.
						double diffX = (double) undersideImageLabel.getWidth() / fsicon.getIconWidth();
						double diffY = (double) undersideImageLabel.getHeight() / fsicon.getIconHeight();
						for (SuspectArea sa : suspectAreas) {
							int drawX = (int) (sa.x * diffX);
							int drawY = (int) (sa.y * diffY);
							int drawWidth = (int) (sa.width * diffX);
							int drawHeight = (int) (sa.height * diffY);
							g.drawRect(drawX, drawY, drawWidth, drawHeight);
						}
					}
				}

				@Override
				public Dimension getPreferredSize() {
					Container parent = getParent();
					if (parent == null)
						return new Dimension(0, 0);
					return new Dimension(parent.getWidth(), (int) (0.49 * parent.getHeight()));
				}
			};
			undersideImageLabel.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					super.componentResized(e);
					// Unlike the reference image listener above, rescaling here also requires a
					// pass on display.
					if (pass != null) {
						if (fullsizeUnderside != null) {
							undersideImageLabel.setIcon(new ImageIcon(MiscAlgontPassesTabPanel.getScaledImage(
									fullsizeUnderside, undersideImageLabel.getWidth(), undersideImageLabel.getHeight())));
						}
					}
				}
			});
			undersideImageLabel.setBackground(Color.DARK_GRAY);
			undersideImageLabel.setOpaque(true);
			undersideImageLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

			add(etalonImageLabel);
			add(Box.createRigidArea(new Dimension(0, 5)));
			add(undersideImageLabel);
		}

		/**
		 * Stores the list as given and repaints, so the outlines follow at once.
		 */
		public void setSuspectAreas(ArrayList<SuspectArea> suspectAreas) {
			this.suspectAreas = suspectAreas;
			undersideImageLabel.repaint();
		}

		/**
		 * A null argument clears both the original and the icon. Otherwise the bytes are decoded
		 * through ImageIcon and scaled to the label's current size.
		 */
		public void updateEtalonData(byte[] etalonImage) {
			if (etalonImage == null) {
				fullsizeEtalon = null;
				etalonImageLabel.setIcon(null);
			} else {
				fullsizeEtalon = new ImageIcon(etalonImage).getImage();
				etalonImageLabel.setIcon(new ImageIcon(MiscAlgontPassesTabPanel.getScaledImage(fullsizeEtalon,
						etalonImageLabel.getWidth(), etalonImageLabel.getHeight())));
			}
		}

		public void updateUndersideImageData(byte[] undersideImage) {
			if (undersideImage == null) {
				fullsizeUnderside = null;
				undersideImageLabel.setIcon(null);
			} else {
				fullsizeUnderside = new ImageIcon(undersideImage).getImage();
				undersideImageLabel.setIcon(new ImageIcon(MiscAlgontPassesTabPanel.getScaledImage(fullsizeUnderside,
						undersideImageLabel.getWidth(), undersideImageLabel.getHeight())));
			}
		}

		/**
		 * Sets the reference image first, then the underside image. reloadData passes null for the
		 * reference, which clears it until a scan message brings a new one.
		 */
		public void updateData(byte[] etalonImage, byte[] undersideImage) {
			updateEtalonData(etalonImage);
			updateUndersideImageData(undersideImage);
		}
	}

	/**
	 * A read-only detail view of one person: photo, name, and a card slot showing either a
	 * department field or a document type box. Below those are a line for position or document
	 * series and number, and a comment area. updateDataFromPass fills it from the pass,
	 * updateDataFromTable fills it from the selected table row, and clearData blanks it.
	 */
	private class MiscAlgontRelatedEmpPanel extends JPanel {
		public static final float FONT_SIZE = 18;
		public static final float LABELS_FONT_SIZE = 16;

		private JLabel nameLabel;
		private JTextField tfName;

		private JLabel additionalInfo1Label;
		private JTextField tfDepartment;

		/**
		 * Offers every DocType so any stored type can be selected; it is disabled below and only
		 * displays the value.
		 */
		private JComboBox docTypesComboBox = new JComboBox(new DefaultComboBoxModel(DocType.values()));

		private JLabel additionalInfo2Label;
		private JTextField tfAdditionalInfo2;

		private PhotoPanel photo;

		private JTextArea taCommentary;

		private JPanel cardPanel;

		private CardLayout cl;

		public MiscAlgontRelatedEmpPanel() {
			((JLabel) docTypesComboBox.getRenderer()).setHorizontalAlignment(JLabel.RIGHT);

			nameLabel = new JLabel(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.NameLabel.Text"));
			nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
			nameLabel.setHorizontalTextPosition(SwingConstants.LEFT);

			tfName = new JTextField();
			tfName.setEditable(false);
			tfName.setHorizontalAlignment(JTextField.CENTER);

			additionalInfo1Label = new JLabel();
			tfDepartment = new JTextField();
			tfDepartment.setEditable(false);
			tfDepartment.setHorizontalAlignment(JTextField.CENTER);

			additionalInfo2Label = new JLabel();
			tfAdditionalInfo2 = new JTextField();
			tfAdditionalInfo2.setEditable(false);
			tfAdditionalInfo2.setHorizontalAlignment(JTextField.CENTER);

			photo = new PhotoPanel();

			taCommentary = new JTextArea() {
				@Override
				public Dimension getPreferredSize() {
					Container parent = getParent();
					if (parent == null)
						return new Dimension(0, 0);
					return new Dimension(parent.getWidth(), (int) (0.25 * parent.getHeight()));
				}
			};
			taCommentary.setEditable(false);
			taCommentary.setBorder(
					BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.commentaryLabel.Title")));

			// The card slot switches between the department text field for employees and the
			// document type box for guests, under the names department and docType.
			cl = new CardLayout();
			cardPanel = new JPanel(cl) {
				@Override
				public Dimension getPreferredSize() {
					// Keeps a fixed 150x30 preference whichever card is showing.
					return new Dimension(150, 30);
				}
			};

			cardPanel.add(tfDepartment, "department");
			cardPanel.add(docTypesComboBox, "docType");

			docTypesComboBox.setEditable(false);

			GridBagConstraints gbc = new GridBagConstraints();

			JPanel textFieldsPanel = new JPanel();
			textFieldsPanel.setLayout(new GridBagLayout());
			nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			additionalInfo1Label.setHorizontalAlignment(SwingConstants.RIGHT);
			additionalInfo2Label.setHorizontalAlignment(SwingConstants.RIGHT);

			// Three components are added, at rows 1, 3 and 5. Each spans two columns with 20-pixel
			// side insets, and the constraints are reassigned in full before each add.
			gbc.weightx = 1.0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 20;
			gbc.insets.left = 20;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 20;
			gbc.insets.left = 20;
			gbc.anchor = GridBagConstraints.CENTER;
			textFieldsPanel.add(tfName, gbc);
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 20;
			gbc.insets.left = 20;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 3;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 20;
			gbc.insets.left = 20;
			gbc.anchor = GridBagConstraints.CENTER;
			textFieldsPanel.add(cardPanel, gbc);
			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 20;
			gbc.insets.left = 20;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 5;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 20;
			gbc.insets.left = 20;
			gbc.anchor = GridBagConstraints.CENTER;
			textFieldsPanel.add(tfAdditionalInfo2, gbc);

			JPanel northPanel = new JPanel() {
				@Override
				public Dimension getPreferredSize() {
					if (getParent() == null)
						return new Dimension(0, 0);
					// The top part asks for a fixed 120 pixels of height, matching the 120x120
					// photo set below.
					return new Dimension(getParent().getWidth(), 120);
				}
			};
			northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
			northPanel.add(Box.createRigidArea(new Dimension(0, 5)));
			northPanel.add(photo);
			northPanel.add(textFieldsPanel);
			northPanel.add(Box.createVerticalGlue());

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			JPanel scrollPaneContent = new JPanel(new BorderLayout());
			scrollPaneContent.add(northPanel, BorderLayout.CENTER);

			JPanel scrollPane2Content = new JPanel(new BorderLayout());
			scrollPane2Content.add(taCommentary, BorderLayout.CENTER);

			add(scrollPaneContent);
			add(scrollPane2Content);

			photo.setMinimumSize(new Dimension(120, 120));
			photo.setPreferredSize(new Dimension(120, 120));
			// Passing -1 with no date is what this code does whenever no person should appear in
			// the photo.
			photo.setEmp(-1, null);

			nameLabel.setFont(nameLabel.getFont().deriveFont(LABELS_FONT_SIZE));
			tfName.setFont(tfName.getFont().deriveFont(FONT_SIZE));
			tfDepartment.setFont(tfDepartment.getFont().deriveFont(FONT_SIZE));
			additionalInfo1Label.setFont(additionalInfo1Label.getFont().deriveFont(LABELS_FONT_SIZE));
			additionalInfo2Label.setFont(additionalInfo2Label.getFont().deriveFont(LABELS_FONT_SIZE));
			tfAdditionalInfo2.setFont(tfAdditionalInfo2.getFont().deriveFont(FONT_SIZE));
			docTypesComboBox.setFont(docTypesComboBox.getFont().deriveFont(14.0f));
			taCommentary.setFont(taCommentary.getFont().deriveFont(15.0f));

			tfName.setEditable(false);
			tfDepartment.setEditable(false);
			docTypesComboBox.setEnabled(false);
			tfAdditionalInfo2.setEditable(false);
			taCommentary.setEditable(false);
		}

		/**
		 * Chooses what to show by priority: no pass blanks everything, a guest name on the pass
		 * wins over the employee id, an employee id above zero loads that employee, and anything
		 * else blanks. The photo is reset first, so a branch that finds nobody leaves no earlier
		 * face behind.
		 */
		public void updateDataFromPass(MiscAlgontPass pass) {
			photo.setEmp(-1, null);
			if (pass == null) {
				tfName.setText(null);
				additionalInfo1Label.setText(null);
				additionalInfo2Label.setText(null);
				tfDepartment.setText(null);
				tfAdditionalInfo2.setText(null);
				taCommentary.setText(null);

				// Without a pass the slot falls back to the department field, as in every other
				// blank case.
				cl.show(cardPanel, "department");
			} else if (pass.getGuestData() != null && !pass.getGuestData().getName().isEmpty()) {
				cl.show(cardPanel, "docType");
				GuestData gd = pass.getGuestData();
				tfName.setText(gd.getName());

				additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
				additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));

				docTypesComboBox.setSelectedItem(gd.getDocType());
				// Series and number are joined with a space and trimmed. Series "AB" and number
				// "123" give "AB 123", and an empty series gives just "123".
				tfAdditionalInfo2.setText((gd.getSeries() + " " + gd.getNumber()).trim());

				taCommentary.setText(gd.getComment());

				// A guest pass may still carry an employee id, and then that person's photo is
				// shown.
				if (pass.getEmp() > 0) {
					photo.setEmp(pass.getEmp(), new Date());
				}
			} else if (pass.getEmp() > 0) {
				cl.show(cardPanel, "department");

				// The department is looked up in the personal data holder by the employee's
				// department id, and its name fills the department card.
				PersonalDataItem emp = Database.getPersonalDataHolder().getById(pass.getEmp());
				PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(emp.getDepId());

				tfName.setText(emp.getName());

				additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
				additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));

				tfDepartment.setText(String.valueOf(empDepartment.getName()));
				tfAdditionalInfo2.setText(emp.position);

				// The comment area gets the employee's DESCRIPTION from PERSONAL; if no row is
				// found it keeps whatever text it had.
				String query = "SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + pass.getEmp();

				SqlConnection connection = SqlPool.alloc();

				try {
					ResultSet resultSet = connection.query(query);

					if (resultSet.next()) {
						taCommentary.setText(resultSet.getString("DESCRIPTION"));
					}
				} catch (SQLException e) {
					Common.logException(e);
				} finally {
					SqlPool.release(connection);
					connection = null;
				}

				photo.setEmp(pass.getEmp(), null);
			} else {
				tfName.setText(null);
				additionalInfo1Label.setText(null);
				additionalInfo2Label.setText(null);
				tfDepartment.setText(null);
				tfAdditionalInfo2.setText(null);
				taCommentary.setText(null);
				photo.setEmp(-1, null);

				cl.show(cardPanel, "department");
			}

		}

		/**
		 * Fills the panel from the table's selected row; when no row is selected it only resets
		 * the photo. Row 0 is the manual guest only when the table flagged one, because updateData
		 * adds that guest first, right after clearing the list.
		 */
		public void updateDataFromTable() {
			int row = relatedEmpsPanel.getSelectedRow();

			photo.setEmp(-1, null);
			if (row >= 0) {
				if (row == 0 && relatedEmpsPanel.hasManuallyAddedEmp()) { // Гость, добавленный вручную

					cl.show(cardPanel, "docType");

					// The name comes from the cached value, through the getName override.
					tfName.setText(relatedEmpsPanel.getName());

					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));

					docTypesComboBox.setSelectedItem(relatedEmpsPanel.getDoctype());
					// A null series or number becomes empty text before the join, so a guest with
					// only number "123" shows as "123".
					tfAdditionalInfo2.setText((((relatedEmpsPanel.getSeries() == null) ? "" : relatedEmpsPanel.getSeries()) + " " +
							((relatedEmpsPanel.getNumber() == null) ? "" : relatedEmpsPanel.getNumber())).trim());

					taCommentary.setText(relatedEmpsPanel.getComment());

				} else { // Сотрудник или гость с бд

					// Other rows are handled by type. EMPLOYEE reads the personal data holder and
					// PERSONAL, GUEST reads GUESTBINDINGS, and any other type reads
					// GSTAPPL_PEOPLE. The meaning of the id depends on the type.
					EMP_TYPE type = relatedEmpsPanel.getSelectedItemType();

					if (type == null) {
						tfName.setText(null);
						additionalInfo1Label.setText(null);
						additionalInfo2Label.setText(null);
						tfDepartment.setText(null);
						tfAdditionalInfo2.setText(null);
						taCommentary.setText(null);

						cl.show(cardPanel, "department");
						return;
					}

					int id = relatedEmpsPanel.getSelectedItemId();

					if (type == EMP_TYPE.EMPLOYEE) {

						// Employees show the photo for their own id.
						photo.setEmp(id, new Date());
						cl.show(cardPanel, "department");

						PersonalDataItem emp = Database.getPersonalDataHolder().getById(id);
						PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(emp.getDepId());

						tfName.setText(emp.getName());

						additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
						additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));

						tfDepartment.setText(String.valueOf(empDepartment.getName()));
						tfAdditionalInfo2.setText(emp.position);

						String query = "SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + id;

						SqlConnection connection = SqlPool.alloc();

						try {
							ResultSet resultSet = connection.query(query);

							if (resultSet.next()) {
								taCommentary.setText(resultSet.getString("DESCRIPTION"));
							}
						} catch (SQLException e) {
							Common.logException(e);
						} finally {
							SqlPool.release(connection);
							connection = null;
						}

					} else {

						cl.show(cardPanel, "docType");

						additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
						additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));

						// Both guest kinds share the guest labels and the document type card but
						// read from different tables; nothing is filled when the id has no row.
						SqlConnection connection = SqlPool.alloc();
						try {
							if (type == EMP_TYPE.GUEST) {
								String query = "SELECT CARD_ID, COMMENT, NAME, DOCTYPE, DOCNAME, SERIES, NUMBER FROM GUESTBINDINGS WHERE ID=" + id;
								ResultSet resultSet = connection.query(query);

								if (resultSet.next()) {
									// The photo for a bound guest is looked up by the row's
									// CARD_ID, not by the binding id.
									photo.setEmp(resultSet.getInt("CARD_ID"), new Date());
									tfName.setText(resultSet.getString("NAME"));

									DocType docType = DocType.valueOf(resultSet.getString("DOCTYPE"));
									docTypesComboBox.setSelectedItem(docType);

									String series = resultSet.getString("SERIES");
									String number = resultSet.getString("NUMBER");
									String documentData = ((series == null) ? "" : series) + " " +
											((number == null) ? "" : number);
									tfAdditionalInfo2.setText(documentData.trim());

									taCommentary.setText(resultSet.getString("COMMENT"));
								}
							} else {
								// Application guests store the document as one DOCNUMBER value,
								// shown as is, and get no photo here.
								String query = "SELECT NAME, DOCTYPE, DOCNAME, DOCNUMBER, COMMENT FROM GSTAPPL_PEOPLE WHERE ID=" + id;
								ResultSet resultSet = connection.query(query);

								if (resultSet.next()) {
									tfName.setText(resultSet.getString("NAME"));

									DocType docType = DocType.valueOf(resultSet.getString("DOCTYPE"));
									docTypesComboBox.setSelectedItem(docType);

									tfAdditionalInfo2.setText(resultSet.getString("DOCNUMBER"));
									taCommentary.setText(resultSet.getString("COMMENT"));
								}
							}
						} catch (SQLException e) {
							Common.logException(e);
						} finally {
							SqlPool.release(connection);
							connection = null;
						}

					}
				}
			}
		}

		/**
		 * Blanks every field and the photo and returns the card slot to the department field. It
		 * runs whenever the table selection is cleared.
		 */
		public void clearData() {
			tfName.setText(null);
			additionalInfo1Label.setText(null);
			additionalInfo2Label.setText(null);
			tfDepartment.setText(null);
			tfAdditionalInfo2.setText(null);
			taCommentary.setText(null);

			photo.setEmp(-1, null);

			cl.show(cardPanel, "department");
		}
	}

	/**
	 * A single-column table of people linked to the shown pass. It also holds the manual guest's
	 * document data, cached by updateData for the detail panel. Selection changes drive the detail
	 * panel directly.
	 */
	private class MiscAlgontRelatedEmpsPanel extends JPanel {
		private JScrollPane scrollPane;
		private JTable relatedEmpsTable;
		private RelatedEmpsTableModel relatedEmpsTableModel;
		private ArrayList<RelatedEmpOverviewData> relatedEmpsOverviewData;

		public MiscAlgontRelatedEmpsPanel() {
			relatedEmpsOverviewData = new ArrayList<>();
			relatedEmpsTableModel = new RelatedEmpsTableModel(relatedEmpsOverviewData);
			// Clearing the selection also blanks the detail panel, so a clear issued from code,
			// such as the one at the end of updateData, leaves no stale person.
			relatedEmpsTable = new JTable(relatedEmpsTableModel) {
				@Override
				public void clearSelection() {
					super.clearSelection();

					relatedEmpPanel.clearData();
				}
			};
			// Any selection change refills or blanks the detail panel; with single selection there
			// is at most one row to show.
			relatedEmpsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (relatedEmpsTable.getSelectedRow() >= 0)
						relatedEmpPanel.updateDataFromTable();
					else
						relatedEmpPanel.clearData();
				}
			});
			relatedEmpsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			relatedEmpsTable.setRowSelectionAllowed(true);
			scrollPane = new JScrollPane(relatedEmpsTable);

			setLayout(new BorderLayout());
			add(scrollPane, BorderLayout.CENTER);
		}

		/**
		 * Selects the given row as a plain click would, without toggle or extend, which also fires
		 * the selection listener.
		 */
		public void changeSelection(int row) {
			relatedEmpsTable.changeSelection(row, 0, false, false);
		}

		/**
		 * Rebuilds the whole list in a fixed order: the person stored on the pass, then employees
		 * whose plate parameter matches, then people from guest applications for the plate, then
		 * normal guest bindings for the plate. The same person can appear more than once if
		 * several searches find them.
		 */
		public void updateData(int passID, String lpr) {
			// The selected index is saved before clearing so it can be restored afterwards.
			int selectedRow = relatedEmpsTable.getSelectedRow();

			relatedEmpsOverviewData.clear();

			// Only a non-negative pass id triggers the lookups; the list is cleared either way.
			if (passID >= 0) {
				SqlConnection connection = SqlPool.alloc();

				// Экранирование кавычек в номере для запросов
				String lprValue = (lpr == null) ? null : lpr.replace("'", "''");

				try {
					String query = "SELECT DOCTYPE, DOCNAME, NAME, SERIES, NUMBER, COMMENT FROM MISC_ALGONT_PASSES WHERE ID=" + passID;
					ResultSet resultSet = connection.query(query);

					// The NAME column decides. No row, a null name or an empty name means there is
					// no manual guest, and the employee in OBJ_ID, if any, becomes the first row.
					// The assignment inside the condition also caches the name for getName.
					if (!resultSet.next() || (name = resultSet.getString("NAME")) == null || name.isEmpty()) {
						query = "SELECT OBJ_ID FROM MISC_ALGONT_PASSES WHERE ID=" + passID + " AND OBJ_ID IS NOT NULL";
						resultSet = connection.query(query);

						if (resultSet.next()) {
							PersonalDataItem item = Database.getPersonalDataHolder().getById(resultSet.getInt("OBJ_ID"));
							relatedEmpsOverviewData.add(new RelatedEmpOverviewData(item.id, item.getName(), EMP_TYPE.EMPLOYEE));
						}

						hasManuallyAddedEmp = false;
					} else {
						doctype = DocType.valueOf(resultSet.getString("DOCTYPE"));
						docname = resultSet.getString("DOCNAME");
						series = resultSet.getString("SERIES");
						number = resultSet.getString("NUMBER");
						comment = resultSet.getString("COMMENT");

						hasManuallyAddedEmp = true;

						// The manual guest has no id of its own, so its row holds -1, and
						// updateDataFromTable recognises it by position and by the flag instead.
						relatedEmpsOverviewData.add(new RelatedEmpOverviewData(-1, name, EMP_TYPE.GUEST));
					}

					// Поиск СОТРУДНИКОВ по гос. номеру
					int paramIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL,
							"Гос. номер");
					// paramIdx identifies the PERSONAL side parameter with the name given above.
					// After quote doubling, a plate AB'1 is matched as the literal 'AB''1'.
					query = "SELECT OBJ_ID FROM SIDEPARAMVALUES WHERE PARAM_IDX=" + paramIdx + " AND VALUE='" + lprValue
							+ "'";
					resultSet = connection.query(query);
					while (resultSet.next()) {
						int objId = resultSet.getInt("OBJ_ID");
						PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
						relatedEmpsOverviewData.add(new RelatedEmpOverviewData(item.id, item.getName(),
								EMP_TYPE.EMPLOYEE));
					}

					// Поиск ГОСТЕЙ по заявкам
					query = "SELECT APPL_ID FROM GSTAPPL_CAR WHERE LPNUMBER='" + lprValue + "'";
					resultSet = connection.query(query);
					// Application ids are collected as strings to be joined into the next query.
					ArrayList<String> applIds = new ArrayList<String>();
					while (resultSet.next())
						applIds.add(String.valueOf(resultSet.getInt("APPL_ID")));

					// An empty list skips the follow-up queries, which would otherwise end with an
					// empty WHERE ().
					if (!applIds.isEmpty()) {
						StringBuilder sb = new StringBuilder("SELECT ID FROM GSTAPPL WHERE (");
						for (String applId : applIds)
							sb.append("ID=").append(applId).append(" OR ");
						// Removes the trailing " OR ". For ids 5 and 7 the builder holds "ID=5 OR
						// ID=7 OR ", and cutting four characters leaves "ID=5 OR ID=7".
						sb.delete(sb.length() - 4, sb.length());
						sb.append(")");
						query = sb.toString();

						resultSet = connection.query(query);

						// The list is reused for the ids GSTAPPL returns, so only applications
						// present there go on to the people query.
						applIds.clear();
						while (resultSet.next())
							applIds.add(String.valueOf(resultSet.getInt("ID")));

						if (!applIds.isEmpty()) {
							sb = new StringBuilder("SELECT ID, NAME FROM GSTAPPL_PEOPLE WHERE (");
							for (String applId : applIds)
								sb.append("APPL_ID=").append(applId).append(" OR ");
							sb.delete(sb.length() - 4, sb.length());
							sb.append(")");
							query = sb.toString();

							resultSet = connection.query(query);

							// Each person on those applications becomes an APPLICATION row keyed
							// by the GSTAPPL_PEOPLE ID, the same id updateDataFromTable later
							// queries.
							while (resultSet.next()) {
								relatedEmpsOverviewData.add(new RelatedEmpOverviewData(resultSet.getInt("ID"),
										resultSet.getString("NAME"), EMP_TYPE.APPLICATION));
							}
						}
					}

					// Поиск ВРЕМЕННЫХ ГОСТЕЙ (обычных)
					query = String.format("SELECT ID, NAME FROM GUESTBINDINGS WHERE TYPE='NORMAL' AND LPRNUMBER='%s'", lprValue);
					resultSet = connection.query(query);
					// Only bindings of TYPE NORMAL with this plate are added, as GUEST rows keyed
					// by the GUESTBINDINGS id.
					while (resultSet.next()) {
						relatedEmpsOverviewData.add(new RelatedEmpOverviewData(resultSet.getInt("ID"),
								resultSet.getString("NAME"), EMP_TYPE.GUEST));
					}
				} catch (SQLException ex) {
					Common.logException(ex);
				} finally {
					SqlPool.release(connection);
					connection = null;
				}

				// The model shares this list, so it must be notified of the change before the
				// selection is restored.
				relatedEmpsTableModel.fireTableDataChanged();

				// The old index is kept while it is below the new row count, even if a different
				// person now sits there. Otherwise the selection is cleared, which also blanks the
				// detail panel.
				if (selectedRow < relatedEmpsTable.getRowCount())
					relatedEmpsTable.changeSelection(selectedRow, 0, false, false);
				else
					relatedEmpsTable.clearSelection();
			}
		}

		/**
		 * Document data of the manual guest, cached by updateData and read by updateDataFromTable
		 * for row 0; the flag says whether row 0 is such a guest.
		 */
		private boolean hasManuallyAddedEmp = false;
		private DocType doctype;
		private String docname;
		private String name;
		private String series;
		private String number;
		private String comment;

		public int getSelectedRow() {
			return relatedEmpsTable.getSelectedRow();
		}

		/**
		 * Table view indexes are used directly as list indexes; this code sets no sorter or filter
		 * that would make them differ.
		 */
		public EMP_TYPE getSelectedItemType() {
			int row = getSelectedRow();
			if (row < 0)
				return null;
			return relatedEmpsOverviewData.get(row).getType();
		}

		public int getSelectedItemId() {
			int row = getSelectedRow();
			if (row < 0)
				return -1;
			// Returns -1 when nothing is selected, the same value the manual guest row returns.
			return relatedEmpsOverviewData.get(row).getId();
		}

		public boolean hasManuallyAddedEmp() {
			return hasManuallyAddedEmp;
		}

		public DocType getDoctype() {
			return doctype;
		}

		public String getDocname() {
			return docname;
		}

		/**
		 * Overrides Component.getName, so asking this panel for its name returns the cached guest
		 * name.
		 */
		@Override
		public String getName() {
			return name;
		}

		public String getSeries() {
			return series;
		}

		public String getNumber() {
			return number;
		}

		public String getComment() {
			return comment;
		}

		private class RelatedEmpsTableModel extends AbstractTableModel {

			/**
			 * The same list instance the panel fills, so the model always reads the current rows.
			 */
			private ArrayList<RelatedEmpOverviewData> list;

			public RelatedEmpsTableModel(ArrayList<RelatedEmpOverviewData> list) {
				this.list = list;
			}

			@Override
			public int getRowCount() {
				return list.size();
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public String getColumnName(int column) {
				return Common.getStr("MiscAlgontPasses.RelatedEmpsTableModelColumn.0");
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					return list.get(rowIndex).getName();
				}
				return null;
			}
		}

		/**
		 * One immutable table row. The id is a personal data item id for EMPLOYEE, a GUESTBINDINGS
		 * id for GUEST, a GSTAPPL_PEOPLE id for APPLICATION, or -1 for the manual guest.
		 */
		private class RelatedEmpOverviewData {
			private final int id;
			private final String name;
			private final EMP_TYPE type;

			public RelatedEmpOverviewData(int id, String name, EMP_TYPE type) {
				this.id = id;
				this.name = name;
				this.type = type;
			}

			public int getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public EMP_TYPE getType() {
				return type;
			}

			@Override
			public String toString() {
				return name;
			}
		}
	}

}
