package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.personal.PersonalDataItem;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {
	private MiscAlgontPassesTablePanel passesTablePanel;
	private MiscAlgontRelatedEmpsTable relatedEmpsTable;
	
	public enum EMP_TYPE {
		EMPLOYEE, GUEST, APPLICATION;
		
		public String toString() {
			return Common.getStr("MiscAlgontRelatedEmp.EMP_TYPE." + name());
		}
	}
	
	
	/**
	 * Панель вывода личной информации и фотографии сотрудника/гостя/...
	 * Может отображаться для всех видов EMP_TYPE.
	 */
	private class MiscAlgontRelatedEmpInfoPanel extends JPanel {
		private JLabel nameLabel;
		private JTextField tfName;
		private JLabel additionalInfo1Label;		//AdditionalInfo1 - для сотрудника департамент, для остальных - тип документа
		private JTextField tfDepartment;
		private JComboBox <DocType> docTypesComboBox;
		private JLabel additionalInfo2Label;		//AdditionalInfo2 - для сотрудника должность, для остальных - номер документа
		private JTextField tfAdditionalInfo2;
		private PhotoPanel photo;
		private JTextArea taCommentary;
		private JPanel cardPanel;
		private CardLayout cl;
		private JButton acceptChangesButton;
		private JButton removeManuallyAddedEmpButton;
			
		public MiscAlgontRelatedEmpInfoPanel() {
			//вне раскладки getSize отдаёт ширину не меньше предпочтительной, чтобы выпадающий список не был уже своего содержимого
			docTypesComboBox = new JComboBox <DocType> (new DefaultComboBoxModel<DocType> (DocType.values())) {
				// While doLayout runs, getSize reports the real size, so the combo box lays out
				// its own parts within its actual bounds. At all other times getSize reports at
				// least the preferred width, so the popup list is never narrower than its items.
				private boolean layingOut = false;
				@Override
				public void doLayout() {
					try {
						layingOut = true;
						super.doLayout();
					} finally {
						layingOut = false;
					}
				}
				@Override
				public Dimension getSize() {
					Dimension dim = super.getSize();
					if(!layingOut) {dim.width = Math.max(dim.width, getPreferredSize().width);}
					return dim;
				}
			};
			
			nameLabel = new JLabel(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.NameLabel.Text"));
			tfName = new JTextField();
			tfName.setEditable(false);
			tfName.addKeyListener(new KeyListener() {
		
				public void keyTyped(KeyEvent e) {}
		
				public void keyPressed(KeyEvent e) {}
		
				// Each key release copies the name straight into the manually added item and its
				// table cell, then marks the changes as pending.
				public void keyReleased(KeyEvent e) {
					String name = tfName.getText();
					relatedEmpsTable.getManuallyAddedItem().setName(name);
					relatedEmpsTable.setManuallyAddedItemNameColumnText(name);
					acceptChangesButton.setEnabled(true);
				}							
			});
			additionalInfo1Label = new JLabel();
			tfDepartment = new JTextField();
			tfDepartment.setEditable(false);
			additionalInfo2Label = new JLabel();
			tfAdditionalInfo2 = new JTextField() {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(150, 30);
				}
				
			};
			tfAdditionalInfo2.setEditable(false);
			tfAdditionalInfo2.addKeyListener(new KeyListener() {
				
				public void keyTyped(KeyEvent e) {}
		
				public void keyPressed(KeyEvent e) {}
		
				public void keyReleased(KeyEvent e) {
					// The raw text is stored. It is split into series and number only when changes
					// are accepted.
					relatedEmpsTable.getManuallyAddedItem().setAdditionalInfo2(tfAdditionalInfo2.getText());
					acceptChangesButton.setEnabled(true);
				}			
			});
			photo = new PhotoPanel();
			taCommentary = new JTextArea();
			taCommentary.setLineWrap(true);
			taCommentary.setEditable(false);
			taCommentary.setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.commentaryLabel.Title")));
			taCommentary.addKeyListener(new KeyListener() {
			
				public void keyTyped(KeyEvent e) {}
			
				public void keyPressed(KeyEvent e) {}
			
				public void keyReleased(KeyEvent e) {}
			});
			
			cl = new CardLayout();
			// The fixed preferred size of 150 by 30 lets the department field and the combo box
			// share one cell of the same size whichever card is shown.
			cardPanel = new JPanel(cl) {
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(150, 30);
				}		
			};
			cardPanel.add(tfDepartment, "department");
			cardPanel.add(docTypesComboBox, "docType");		
			docTypesComboBox.setEditable(false);
			docTypesComboBox.addItemListener (e -> {
				RelatedEmpDialogTableModelItem item = relatedEmpsTable.getManuallyAddedItem();
				// Acts only while the combo box is enabled and the manually added item is the
				// selected row and is not an employee. Selections made while the box is disabled
				// leave the item untouched.
				if (docTypesComboBox.isEnabled() && 
						item != null && item.getId() == relatedEmpsTable.getSelectedEmpId() &&
							item.getEmpType() != EMP_TYPE.EMPLOYEE) {
					DocType type = (DocType) docTypesComboBox.getSelectedItem();
					// Accept is enabled only when the document type really changes. The item is
					// updated on every qualifying selection either way.
					if (!type.name().equals(item.getAdditionalInfo1()))
						acceptChangesButton.setEnabled(true);
					item.setAdditionalInfo1(type.name());
				}
			});
						
			GridBagConstraints gbc = new GridBagConstraints();
			
			JPanel textFieldsPanel = new JPanel();
			textFieldsPanel.setLayout(new GridBagLayout());
			
			nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			additionalInfo1Label.setHorizontalAlignment(SwingConstants.RIGHT);
			additionalInfo2Label.setHorizontalAlignment(SwingConstants.RIGHT);

			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 5;
			textFieldsPanel.add(nameLabel, gbc);
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 0;
			textFieldsPanel.add(tfName, gbc);
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 5;
			textFieldsPanel.add(additionalInfo1Label, gbc);
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 1;
			gbc.insets.right = 0;
			textFieldsPanel.add(cardPanel, gbc);
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 5;
			textFieldsPanel.add(additionalInfo2Label, gbc);
			gbc.gridx = 1;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 0;
			textFieldsPanel.add(tfAdditionalInfo2, gbc);

			acceptChangesButton = new JButton(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.acceptChangesButton.Text"));			
			acceptChangesButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					try {
						Message m = new Message();
						m.putAsyncHeader(256);
						m.putInt(10);
						m.putInt(passesTablePanel.getSelectedPassId());
						m.putInt(0);
						m.putInt(0);
						m.putInt(0);
						m.putInt(1);
						DocType dt = (DocType) docTypesComboBox.getSelectedItem();
						m.putStr(dt.name()); //dt
						m.putStr("");
						m.putStr(tfName.getText().trim());
						// Text is split on single spaces. "AB 123456" gives series "AB" and number
						// "123456". Any third part is dropped, so "AB 12 34" sends number "12".
						// Empty text gives series "" and number "".
						String[] split = tfAdditionalInfo2.getText().split(" ");
						m.putStr(split.length > 0 ? split[0] : ""); //серия документа - до пробела
						m.putStr(split.length > 1 ? split[1] : ""); //номер документа - после пробела
						m.putStr(taCommentary.getText().trim()); //commentary
						Server.get().sendAsync(m);
						// After sending, accept stays disabled until the next edit changes
						// something.
						acceptChangesButton.setEnabled(false);
					} catch (Message.EndOfBufferException e1) {
						Common.logException(e1);
					}					
				}
					
			});
			// Accept starts disabled and hidden. updateDataFromRelatedEmpsTable shows it only for
			// a selected manually added non-employee item.
			acceptChangesButton.setEnabled(false);
			acceptChangesButton.setVisible(false);
			removeManuallyAddedEmpButton = new JButton(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.removeManuallyAddedEmpButton.Text"));
			removeManuallyAddedEmpButton.addActionListener(new ActionListener() {

				
				public void actionPerformed(ActionEvent e) {
					try {
						Message m = new Message();
						m.putAsyncHeader(256);
						m.putInt(14);
						m.putInt(passesTablePanel.getSelectedPassId());
						Server.get().sendAsync(m);
						// The local manually added item is cleared right after the request is
						// sent, without waiting for a reply.
						relatedEmpsTable.setManuallyAddedItem(null);
					} catch (Message.EndOfBufferException ex) {
						Common.logException(ex);
					}					
				}
				
			});
			
			JPanel manualAddedEmpButtonsPanel = new JPanel();
			manualAddedEmpButtonsPanel.setLayout(new BoxLayout(manualAddedEmpButtonsPanel, BoxLayout.X_AXIS));
			manualAddedEmpButtonsPanel.add(acceptChangesButton);
			manualAddedEmpButtonsPanel.add(Box.createRigidArea(new Dimension(0, 1)));
			manualAddedEmpButtonsPanel.add(removeManuallyAddedEmpButton);
			gbc.gridx = 1;
			gbc.gridy = 3;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.bottom = 0;
			gbc.insets.right = 0;
			gbc.insets.top = 5;
			textFieldsPanel.add(manualAddedEmpButtonsPanel, gbc);
						
			JPanel northPanel = new JPanel() {
				@Override
				public Dimension getPreferredSize() {
					// Before the panel is added to a parent, it reports zero size. After that it
					// takes the parent's width and a fixed height of 120, so the scroll pane does
					// not scroll sideways.
					if (getParent() == null)
						return new Dimension(0, 0);
					return new Dimension(getParent().getWidth(), 120);
				}  
			};
			northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.X_AXIS));
			northPanel.add(Box.createHorizontalGlue());
			northPanel.add(textFieldsPanel);
			northPanel.add(photo);
			northPanel.add(Box.createHorizontalGlue());

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			JPanel scrollPaneContent = new JPanel(new BorderLayout());
			scrollPaneContent.add(northPanel, BorderLayout.CENTER); 
			JScrollPane scrollPane = new JScrollPane(scrollPaneContent);

			JPanel scrollPane2Content = new JPanel(new BorderLayout());
			scrollPane2Content.add(taCommentary, BorderLayout.CENTER);
			JScrollPane scrollPane2 = new JScrollPane(scrollPane2Content);
			// The photo keeps a fixed 120 by 120 square, matching the 120 height of the panel
			// above.
			photo.setMinimumSize(new Dimension(120, 120));
			photo.setPreferredSize(new Dimension(120, 120));
			photo.setEmp(-1, null);
			
			nameLabel.setFont(nameLabel.getFont().deriveFont(14f));
			tfName.setFont(tfName.getFont().deriveFont(14f));
			additionalInfo1Label.setFont(additionalInfo1Label.getFont().deriveFont(14f));
			additionalInfo2Label.setFont(additionalInfo2Label.getFont().deriveFont(14f));
			tfAdditionalInfo2.setFont(tfAdditionalInfo2.getFont().deriveFont(14f));
			docTypesComboBox.setFont(docTypesComboBox.getFont().deriveFont(12f));
			
			add(scrollPane);
			add(scrollPane2);
		}
		
		public void updateDataFromRelatedEmpsTable() {
			// Every call starts from a read-only state with both buttons hidden. Each branch then
			// reveals only what applies to it.
			setElementsEditable(false);
			acceptChangesButton.setVisible(false);
			removeManuallyAddedEmpButton.setVisible(false);
			
			RelatedEmpDialogTableModelItem manuallyAddedItem = relatedEmpsTable.getManuallyAddedItem();			
			// Values are read from the database unless a manually added item exists, is selected,
			// and has the same id as the selected row. Only that item is shown from memory, and
			// only it can be edited.
			if ((manuallyAddedItem == null) 
					|| !relatedEmpsTable.isManuallyAddedItemSelected() 
						|| (manuallyAddedItem.getId() != relatedEmpsTable.getSelectedEmpId())) {
				
				tfName.setText(null);
				additionalInfo1Label.setText(null);
				additionalInfo2Label.setText(null);		
				tfDepartment.setText(null);
				tfAdditionalInfo2.setText(null);
				taCommentary.setText(null);
				photo.setEmp(-1, null);
				acceptChangesButton.setVisible(false);
				
				int selectedEmpId = relatedEmpsTable.getSelectedEmpId();
				EMP_TYPE selectedEmpType = relatedEmpsTable.getSelectedEmpType();
				// With no selection, or no known type, the fields stay cleared and the department
				// card is shown.
				if (selectedEmpId == -1 || selectedEmpType == null) {
					cl.show(cardPanel, "department");
					return;
				}

				if (selectedEmpType == EMP_TYPE.EMPLOYEE) {
					photo.setEmp(selectedEmpId, new Date());
					cl.show(cardPanel, "department");
					// The department is looked up by the employee's getDepId through the same
					// holder as the employee.
					PersonalDataItem emp = Database.getPersonalDataHolder().getById(selectedEmpId);
					PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(emp.getDepId());
					tfName.setText(emp.getName());
					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));		
					tfDepartment.setText(empDepartment.getName());
					tfAdditionalInfo2.setText(emp.getPosition());
					
					String query = "SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + selectedEmpId;
					
					// The pooled connection is returned in finally, so it is released on success,
					// on SQLException and when no row is found.
					SqlConnection connection = SqlPool.alloc();
					try {
						ResultSet resultSet = connection.query(query);
						if (resultSet.next())
							taCommentary.setText(resultSet.getString("DESCRIPTION"));
					} catch (SQLException e) {
						Common.logException(e);
					} finally {
						SqlPool.release(connection);
						connection = null;
					}
					return;
				} 
				
				// Guests and application entries share the document-type card and labels. They
				// differ only in the table they are read from.
				cl.show(cardPanel, "docType");
				additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
				additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));
				
				SqlConnection connection = SqlPool.alloc();
				try {
					if (selectedEmpType == EMP_TYPE.GUEST) {
						//гость занесён в базу гостей
						String query = "SELECT COMMENT, NAME, DOCTYPE, DOCNAME, SERIES, NUMBER FROM GUESTBINDINGS WHERE ID=" + selectedEmpId;
						ResultSet resultSet = connection.query(query);
						if (resultSet.next()) {
							// Only a guest from GUESTBINDINGS gets a photo. Application entries
							// keep the photo reset above.
							photo.displayGuest(selectedEmpId);
							tfName.setText(resultSet.getString("NAME"));
							// valueOf requires the stored DOCTYPE to be an exact DocType constant
							// name. An unknown name throws IllegalArgumentException, and null
							// throws NullPointerException.
							DocType docType = DocType.valueOf(resultSet.getString("DOCTYPE"));					
							docTypesComboBox.setSelectedItem(docType);
							String series = resultSet.getString("SERIES");
							String number = resultSet.getString("NUMBER");
							// A null series or number becomes "" before joining, and trim removes
							// the stray space. For example, a null series with number "123" gives
							// " 123", which becomes "123". This matches how the accept button
							// splits the field back into series and number.
							String text = ((series == null) ? "" : series) + " " + ((number == null) ? "" : number);
							tfAdditionalInfo2.setText(text.trim());
							taCommentary.setText(resultSet.getString("COMMENT"));
						}
					} else {						
						//гость занесён в заявку на пропуск в базу
						String query = "SELECT NAME, DOCTYPE, DOCNAME, DOCNUMBER, COMMENT FROM GSTAPPL_PEOPLE WHERE ID=" + selectedEmpId;					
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
			} else {
				removeManuallyAddedEmpButton.setVisible(true);

				// A manually added employee can only be removed, not edited, so its fields stay
				// read-only and accept stays hidden.
				if (manuallyAddedItem.getEmpType() != EMP_TYPE.EMPLOYEE) {
					setElementsEditable(true);				
					acceptChangesButton.setVisible(true);
				}
				tfName.setText(manuallyAddedItem.getName());
				// An item with no type still shows its name, document text and comment, but with
				// blank labels.
				if (manuallyAddedItem.getEmpType() == null) {
					additionalInfo1Label.setText(null);
					additionalInfo2Label.setText(null);
				} else if (manuallyAddedItem.getEmpType() == EMP_TYPE.EMPLOYEE) {
						additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Employee.Text"));
						additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Employee.Text"));
						cl.show(cardPanel, "department");
						tfDepartment.setText(manuallyAddedItem.getAdditionalInfo1());
						photo.setEmp(manuallyAddedItem.getId(), new Date());
				} else {
					if (manuallyAddedItem.getEmpType() == EMP_TYPE.GUEST)
						photo.displayGuest(manuallyAddedItem.getId());
					additionalInfo1Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo1Label.Guest.Text"));
					additionalInfo2Label.setText(Common.getStr("MiscAlgontPasses.RelatedEmpInfoPanel.additionalInfo2Label.Guest.Text"));
					cl.show(cardPanel, "docType");
					if (manuallyAddedItem.getAdditionalInfo1() != null) {
						String ai1 = manuallyAddedItem.getAdditionalInfo1();
						// A null or empty additionalInfo1 falls back to PASSPORT. Any other value
						// must be a DocType constant name, or valueOf throws.
						docTypesComboBox.setSelectedItem(ai1.isEmpty() ? DocType.PASSPORT : DocType.valueOf(manuallyAddedItem.getAdditionalInfo1()));
					} else {
						docTypesComboBox.setSelectedItem(DocType.PASSPORT);
					}
				}
				tfAdditionalInfo2.setText(manuallyAddedItem.getAdditionalInfo2());
				taCommentary.setText(manuallyAddedItem.getComment());
			}
		}
	}
}
