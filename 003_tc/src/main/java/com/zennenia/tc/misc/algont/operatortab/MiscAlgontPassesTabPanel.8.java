package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.guestmngtab.GuestData;
import com.zennenia.tc.misc.algont.AlgontClient;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.personal.PersonalDataItem;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.Base64;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Operator tab for Algont underside passes: shows the related person, the stored etalons for the
 * current plate and the scan result. Field pass is the selection every inner panel reads; it may
 * be null, and most handlers check for that.
 */
public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener{
	private MiscAlgontMediaPanel mediaPanel;
	private MiscAlgontPass pass = null;

	private AlgontClient ac = null;

	/**
	 * Set before the upload thread starts and cleared by that thread when it finishes, so a second
	 * click while an upload runs only shows a notice. Volatile because it is written on a worker
	 * thread and read on the EDT.
	 */
	private volatile boolean etalonBeingAdded = false;

	private class MiscAlgontRelatedEmpInfoPanel extends JPanel{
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
		private JButton removeManuallyAddedEmpButton;

		/**
		 * Resets the panel first (read-only fields, hidden remove button, no photo), then fills it
		 * from a guest, an employee or nothing. Guest data wins over an employee id when the guest
		 * name is not empty.
		 */
		public void updateDataFromPass(MiscAlgontPass pass){
			removeManuallyAddedEmpButton.setVisible(false);
			setElementsEditable(false);

			photo.setEmp(-1, null);
			if (pass == null){
				tfName.setText(null);

				additionalInfo1Label.setText(null);
				additionalInfo2Label.setText(null);

				tfDepartment.setText(null);
				tfAdditionalInfo2.setText(null);

				taCommentary.setText(null);

				cl.show(cardPanel, "department");
			}
			else{
				// getName() must not return null here, since isEmpty() is called on it directly.
				if (pass.getGuestData() != null && !pass.getGuestData().getName().isEmpty()){
					cl.show(cardPanel, "docType");

					GuestData gd = pass.getGuestData();
					tfName.setText(gd.getName());

					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));

					docTypesComboBox.setSelectedItem(gd.getDocType());
					// Series and number are joined with a space and trimmed, so a missing series
					// gives "123456" rather than " 123456".
					tfAdditionalInfo2.setText((gd.getSeries() + " " + gd.getNumber()).trim());

					taCommentary.setText(gd.getComment());

					// The guest photo is only shown for a positive guest id; otherwise the photo
					// stays cleared by setEmp(-1, null) above.
					if (pass.getUsedGuestId() > 0){
						photo.displayGuest(pass.getUsedGuestId());
					}
				}
				else if (pass.getEmp() > 0){
					cl.show(cardPanel, "department");

					PersonalDataItem emp = Database.getPersonalDataHolder().getById(pass.getEmp());
					// Assumes the holder knows both the employee and their department id; a
					// missing entry would throw here on emp or empDepartment.
					PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(emp.getDepId());
					tfName.setText(emp.getName());

					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));

					tfDepartment.setText(String.valueOf(empDepartment.getName()));
					tfAdditionalInfo2.setText(emp.getPosition());

					// The id is an int from the pass, so concatenating it into the query only ever
					// inserts digits.
					String query = "SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + pass.getEmp();
					SqlConnection connection = SqlPool.alloc();
					try{
						ResultSet resultSet = connection.query(query);

						if (resultSet.next()){
							taCommentary.setText(resultSet.getString("DESCRIPTION"));
						}
					}
					catch (SQLException e){
						Common.logException(e);
					}
					finally{
						// The connection goes back to the pool even when the query fails; a failed
						// read just leaves the previous commentary text.
						SqlPool.release(connection);
						connection = null;
					}

					photo.setEmp(pass.getEmp(), new Date());
				}
				else{
					tfName.setText(null);

					additionalInfo1Label.setText(null);
					additionalInfo2Label.setText(null);

					tfDepartment.setText(null);
					tfAdditionalInfo2.setText(null);

					taCommentary.setText(null);

					cl.show(cardPanel, "department");
				}
			}
		}

		private void setElementsEditable(boolean isEnabled){
			tfName.setEditable(isEnabled);
			tfDepartment.setEditable(isEnabled);
			docTypesComboBox.setEnabled(isEnabled);
			tfAdditionalInfo2.setEditable(isEnabled);
			taCommentary.setEditable(isEnabled);
		}
	}

	private class MiscAlgontMediaPanel extends JPanel{
		private MiscAlgontEtalonsListPanel etalonsListPanel;
		private MiscAlgontScanResultAreaPanel scanResultAreaPanel;

		private JButton addNewEtalonButton;

		public static final float FONT_SIZE = 14.0f;

		/**
		 * Stacks the etalon strip, the scan result area and the add button vertically.
		 */
		public MiscAlgontMediaPanel(){
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			etalonsListPanel = new MiscAlgontEtalonsListPanel(){
				@Override
				public Dimension getMaximumSize(){
					Dimension d = super.getMaximumSize();

					// Caps the strip at 160 px high so BoxLayout gives the remaining height to the
					// scan result area.
					d.height = 160;
					return d;
				}
			};
			etalonsListPanel.setMinimumSize(new Dimension(500, 160));
			etalonsListPanel.setPreferredSize(new Dimension(500, 160));

			scanResultAreaPanel = new MiscAlgontScanResultAreaPanel(){
				@Override
				public Dimension getPreferredSize(){
					Container parent = getParent();

					if (parent == null){
						return new Dimension(0, 0);
					}

					// Takes half the parent height; the two image labels inside each take 0.49 of
					// this, leaving room for the 5 px gap.
					return new Dimension(parent.getWidth(), (int) (0.5 * parent.getHeight()));
				}
			};

			addNewEtalonButton = new JButton(Common.getStr("MiscAlgontPasses.MiscAlgontMediaPanel.addNewEtalonButton.Text"));
			addNewEtalonButton.setPreferredSize(new Dimension(150, 40));
			addNewEtalonButton.addActionListener(e -> onAddNewEtalonButtonClicked());

			scanResultAreaPanel.setAlignmentX(0.5f);
			addNewEtalonButton.setAlignmentX(0.5f);

			add(etalonsListPanel);
			add(scanResultAreaPanel);
			add(addNewEtalonButton);

			addNewEtalonButton.setFont(addNewEtalonButton.getFont().deriveFont(FONT_SIZE));
		}

		/**
		 * Adding an etalon is only allowed once the check passed or the vehicle is further along
		 * (exiting inspection, in or leaving the main area); any other state, or no pass, disables
		 * the button.
		 */
		public void updateButtons(MiscAlgontPass pass){
			if(pass != null){
				MiscAlgontPass.PASS_STATE state = pass.getState();

				if (
					state == MiscAlgontPass.PASS_STATE.S_CHECK_GOOD
					|| state == MiscAlgontPass.PASS_STATE.S_EXIT_INSPECTION_AREA
					|| state == MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA
					|| state == MiscAlgontPass.PASS_STATE.S_EXITING_MAIN_AREA
					|| state == MiscAlgontPass.PASS_STATE.G_ENTERED_MAIN_AREA
				){
					addNewEtalonButton.setEnabled(true);
					return;
				}
			}

			addNewEtalonButton.setEnabled(false);
		}

		public void updateImageLabels(byte[] etalonImage, byte[] undersideImage){
			scanResultAreaPanel.updateData(etalonImage, undersideImage);
		}

		public void updateEtalonsList(ArrayList<MiscAlgontPass.EtalonIcon> etalons){
			etalonsListPanel.updateData(etalons);
			etalonsListPanel.updateUI();
		}

		/**
		 * The thread reads the field pass when it runs, not at click time, so a selection change
		 * in between uploads the newly selected pass's image.
		 */
		private void onAddNewEtalonButtonClicked(){
			if (!etalonBeingAdded){
				etalonBeingAdded = true;

				// Upload the current underside image as a new etalon off the EDT, then refresh the list
				new Thread(() -> {
					byte[] undersideImage = pass.getUndersideImage();

					if (undersideImage != null){
						// The image is sent Base64-encoded; the boolean argument is passed as
						// false.
						undersideImage = Base64.encodeToByte(undersideImage, false);
						try{
							ac.addNewEtalonForLpr(pass.getLpr(), undersideImage);
							ArrayList<MiscAlgontPass.EtalonIcon> etalonsIcons = ac.getEtalonsIconsForLpr(pass.getLpr());

							// The list and labels are refreshed on the EDT. On timeout the error
							// dialog is shown from this worker thread and the list is left
							// unchanged.
							SwingUtilities.invokeLater(() -> {
								pass.setEtalonsIconsList(etalonsIcons);
								mediaPanel.updateEtalonsList(etalonsIcons);
								mediaPanel.updateImageLabels(null, pass.getUndersideImage());

								Common.info(MainWindow.get(), Common.getStr("MiscAlgontPasses.MediaPanel.AddNewCarEtalon.Info.Text"));
							});
						}
						catch (TimeoutException e){
							Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.MediaPanel.AddNewCarEtalon.Warning2.Text"));
						}
					}
					else{
						Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.MediaPanel.AddNewCarEtalon.Warning1.Text"));
					}

					// Reached on success, on timeout and when there is no image, so the flag is
					// released on those paths; an unchecked exception would leave it set.
					etalonBeingAdded = false;
				}).start();
			}
			else{
				Common.info(MainWindow.get(), Common.getStr("MiscAlgontPasses.MiscAlgontMediaPanel.addNewEtalonButton.Warning1"));
			}
		}

		private class MiscAlgontEtalonsListPanel extends JPanel{
			private JScrollPane etalonsScrollPane;
			private JPanel etalonsPanel;
			private JLabel lastSelected = null;
			private JLabel newSelected = null;
			private EtalonListMouseAdapter etalonListMouseAdapter;
			private EtalonOptionsMenu eom;

			public MiscAlgontEtalonsListPanel(){
				setLayout(new BorderLayout(5, 0));

				etalonsPanel = new JPanel();
				etalonsPanel.setLayout(new FlowLayout());
				etalonsScrollPane = new JScrollPane(etalonsPanel);

				// Icons scroll only horizontally; the unit increment of 16 px makes wheel and
				// arrow scrolling move at a usable speed.
				etalonsScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				etalonsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

				etalonListMouseAdapter = new EtalonListMouseAdapter();

				eom = new EtalonOptionsMenu();

				add(etalonsScrollPane, BorderLayout.CENTER);
			}

			/**
			 * Unlike the overload below, this variant attaches no popup menu, so etalons built
			 * here cannot be deleted from the context menu.
			 */
			public void updateData(){
				etalonsPanel.removeAll();

				if(pass != null){
					ArrayList<MiscAlgontPass.EtalonIcon> etalons = pass.getEtalonsIconsList();
					if (etalons != null){
						for (MiscAlgontPass.EtalonIcon e : etalons){
							JLabel l = new JLabel();

							l.setIcon(new ImageIcon(e.iconData));
							l.setBorder(BorderFactory.createLineBorder(Color.BLACK));
							// The underside id is kept on the label so the click and delete
							// handlers can read it back from the event source.
							l.putClientProperty("carUndersideId", e.carUndersideId);
							l.addMouseListener(etalonListMouseAdapter);

							etalonsPanel.add(l);
						}
					}
				}
			}

			public void updateData(ArrayList<MiscAlgontPass.EtalonIcon> etalons){
				etalonsPanel.removeAll();

				if (etalons != null){
					for (MiscAlgontPass.EtalonIcon e : etalons){
						JLabel l = new JLabel();

						l.setIcon(new ImageIcon(e.iconData));
						l.setBorder(BorderFactory.createLineBorder(Color.BLACK));
						l.putClientProperty("carUndersideId", e.carUndersideId);
						l.addMouseListener(etalonListMouseAdapter);
						l.setComponentPopupMenu(eom);

						etalonsPanel.add(l);
					}
				}
			}

			public void deselect(){
				if (lastSelected != null){
					lastSelected.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				}
			}

			public boolean isEmpty(){
				return etalonsPanel.getComponents().length == 0;
			}

			private class EtalonOptionsMenu extends JPopupMenu{
				JMenuItem deleteEtalonItem = new JMenuItem(Common.getStr("MiscAlgontPasses.EtalonsListPanel.EtalonOptionsMenu.deleteEtalonItem.Text"));

				public EtalonOptionsMenu(){
					deleteEtalonItem.addActionListener(new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent e){
							// getInvoker() is the label the popup was opened on, because the menu
							// is only installed on etalon labels.
							String carUndersideId = (String)((JLabel)getInvoker()).getClientProperty("carUndersideId");
							ac.deleteCarUnderside(carUndersideId);
							reloadAll(false);
						}
					});
					add(deleteEtalonItem);
				}
			}

			private class EtalonListMouseAdapter extends MouseAdapter{
				@Override
				public void mouseClicked(MouseEvent e){
					super.mouseClicked(e);

					// Button 1 is the primary mouse button.
					if (e.getButton() == 1){
						MiscAlgontMediaPanel.MiscAlgontScanResultAreaPanel scrap = MiscAlgontMediaPanel.this.scanResultAreaPanel;
						scrap.updateEtalonData(null);

						// The loader is started before the dialog is shown; if the dialog is
						// modal, setVisible blocks here until loading closes it, and only then
						// does the highlight move.
						MiscAlgontPassesTabPanel.DataLoadingInfoDialog edlif = new MiscAlgontPassesTabPanel.DataLoadingInfoDialog();
						edlif.setEtalonLoadingText();

						newSelected = (JLabel)e.getSource();

						MiscAlgontPassesTabPanel.EtalonDataLoader loader = new MiscAlgontPassesTabPanel.EtalonDataLoader(edlif, (String)newSelected.getClientProperty("carUndersideId"));
						loader.execute();

						edlif.setVisible(true);

						if (newSelected != null){
							// Orange marks the selected etalon; the previous one goes back to
							// black below.
							newSelected.setBorder(BorderFactory.createLineBorder(Color.ORANGE));
						}

						if (lastSelected != null){
							lastSelected.setBorder(BorderFactory.createLineBorder(Color.BLACK));
						}

						lastSelected = newSelected;
						newSelected = null;
					}
				}
			}
		}

		private class MiscAlgontScanResultAreaPanel extends JPanel{
			private JLabel etalonImageLabel;
			private JLabel undersideImageLabel;

			private ArrayList<SuspectArea> suspectAreas = null;

			private Image fullsizeEtalon = null;
			private Image fullsizeUnderside = null;

			public MiscAlgontScanResultAreaPanel(){
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

				etalonImageLabel = new JLabel(){
					@Override
					public Dimension getPreferredSize(){
						Container parent = getParent();

						if (parent == null){
							return new Dimension(0, 0);
						}

						// 0.49 of the parent height for each image label; with two labels and the
						// 5 px rigid area they fit within the parent.
						return new Dimension(parent.getWidth(), (int) (0.49 * parent.getHeight()));
					}
				};

				etalonImageLabel.addMouseListener(new MouseAdapter(){
					@Override
					public void mouseClicked(MouseEvent e){
						if (fullsizeEtalon != null && e.getClickCount() == 2){
							MiscAlgontPassesTabPanel.ImageViewDialog ivd = new MiscAlgontPassesTabPanel.ImageViewDialog(fullsizeEtalon);
							ivd.setVisible(true);
						}
					}
				});

				etalonImageLabel.addComponentListener(new ComponentAdapter(){
					@Override
					public void componentResized(ComponentEvent e){
						if (fullsizeEtalon != null){
							// Rescales from the full-size image on every resize so repeated
							// resizing does not degrade quality.
							etalonImageLabel.setIcon(new ImageIcon(getScaledImage(fullsizeEtalon, etalonImageLabel.getWidth(), etalonImageLabel.getHeight())));
						}
					}
				});

				etalonImageLabel.setBackground(Color.DARK_GRAY);
				etalonImageLabel.setOpaque(true);
				etalonImageLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

				undersideImageLabel = new JLabel(){
					@Override
					protected void paintComponent(Graphics g){
						super.paintComponent(g);
						if (suspectAreas != null && fullsizeUnderside != null){
							g.setColor(Color.RED);
							ImageIcon fsicon = new ImageIcon(fullsizeUnderside);

							// Suspect areas are in full-size image pixels; they are scaled by the
							// label-to-image ratio on each axis. For example, a 2000 px wide image
							// in a 500 px label gives diffX 0.25, so an area at x 800 is drawn at
							// x 200.
							double diffX = (double) (undersideImageLabel.getWidth()) / fsicon.getIconWidth();
							double diffY = (double) (undersideImageLabel.getHeight()) / fsicon.getIconHeight();

							for (SuspectArea sa : suspectAreas){
								int drawX = (int) (sa.x * diffX);
								int drawY = (int) (sa.y * diffY);

								int drawWidth = (int) (sa.width * diffX);
								int drawHeight = (int) (sa.height * diffY);

								g.drawRect(drawX, drawY, drawWidth, drawHeight);
							}
						}
					}

					@Override
					public Dimension getPreferredSize(){
						Container parent = getParent();

						if (parent == null){
							return new Dimension(0, 0);
						}

						return new Dimension(parent.getWidth(), (int) (0.49 * parent.getHeight()));
					}
				};

				undersideImageLabel.addMouseListener(new MouseAdapter(){
					@Override
					public void mouseClicked(MouseEvent e){
						if (e.getClickCount() == 2 && pass != null){
							if (fullsizeUnderside != null){
								MiscAlgontPassesTabPanel.ImageViewDialog ivd = new MiscAlgontPassesTabPanel.ImageViewDialog(fullsizeUnderside, suspectAreas);
								ivd.setVisible(true);
							}
						}
					}
				});

				undersideImageLabel.addComponentListener(new ComponentAdapter(){
					@Override
					public void componentResized(ComponentEvent e){
						super.componentResized(e);

						if (pass != null){
							if (fullsizeUnderside != null){
								undersideImageLabel.setIcon(new ImageIcon(getScaledImage(fullsizeUnderside, undersideImageLabel.getWidth(), undersideImageLabel.getHeight())));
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

			public ArrayList<SuspectArea> getSuspectAreas(){
				return suspectAreas;
			}

			/**
			 * Repaints at once so the red rectangles match the new list.
			 */
			public void setSuspectAreas(ArrayList<SuspectArea> suspectAreas){
				this.suspectAreas = suspectAreas;
				undersideImageLabel.repaint();
			}

			/**
			 * A null image clears both the stored full-size image and the icon, which also
			 * disables the double-click viewer.
			 */
			public void updateEtalonData(byte[] etalonImage){
				if (etalonImage != null){
					fullsizeEtalon = new ImageIcon(etalonImage).getImage();
					etalonImageLabel.setIcon(new ImageIcon(getScaledImage(fullsizeEtalon, etalonImageLabel.getWidth(), etalonImageLabel.getHeight())));
				}
				else{
					fullsizeEtalon = null;
					etalonImageLabel.setIcon(null);
				}
			}

			public void updateUndersideImageData(byte[] undersideImage){
				if (undersideImage != null){
					fullsizeUnderside = new ImageIcon(undersideImage).getImage();
					undersideImageLabel.setIcon(new ImageIcon(getScaledImage(fullsizeUnderside, undersideImageLabel.getWidth(), undersideImageLabel.getHeight())));
				}
				else{
					fullsizeUnderside = null;
					undersideImageLabel.setIcon(null);
				}
			}

			public void updateData(byte[] etalonImage, byte[] undersideImage){
				updateEtalonData(etalonImage);
				updateUndersideImageData(undersideImage);
			}

			public boolean isEtalonLoaded(){
				return fullsizeEtalon != null;
			}
		}
	}
}
