package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.PersonalDataItem;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {
	private MiscAlgontPassesTablePanel passesTablePanel;
	private MiscAlgontRelatedEmpInfoPanel relatedEmpInfoPanel;

	private MiscAlgontPass pass = null;
	private int checkpointID = 0;
	
	public enum EMP_TYPE {
		EMPLOYEE, GUEST, APPLICATION;
		public String toString() {
			return Common.getStr("MiscAlgontRelatedEmp.EMP_TYPE." + this.name());
		}
	}
	
	private class MiscAlgontRelatedEmpsTable extends JPanel {
		private JScrollPane relatedEmpsScrollPane;
		private JPanel relatedEmpsScrollPaneContent;
		private JTable relatedEmpsTable;
		private ArrayList<MiscAlgontRelatedEmpsTableModelItem> relatedEmpsTableModelItemList;
		private MiscAlgontRelatedEmpsTableModel relatedEmpsTableModel;

		/**
		 * When non-null, this item is always held at row 0 of relatedEmpsTableModelItemList; the
		 * renderer, isManuallyAddedItemSelected and setManuallyAddedItemNameColumnText all rely on
		 * that position.
		 */
		private RelatedEmpDialogTableModelItem manuallyAddedItem = null;

		public MiscAlgontRelatedEmpsTable() {
			setLayout(new BorderLayout());

			relatedEmpsTableModelItemList = new ArrayList<>();
			relatedEmpsTableModel = new MiscAlgontRelatedEmpsTableModel(relatedEmpsTableModelItemList);
			relatedEmpsTable = new JTable(relatedEmpsTableModel);

			DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					if (manuallyAddedItem != null && row == 0)  {
						this.setFont(this.getFont().deriveFont(Font.BOLD));
					}
					return this;
				}
			};
			relatedEmpsTable.getColumnModel().getColumn(0).setCellRenderer(dtcr);
			relatedEmpsTable.getColumnModel().getColumn(1).setCellRenderer(dtcr);
			relatedEmpsTable.getTableHeader().setReorderingAllowed(false);
			relatedEmpsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Selection changes while the user is dragging are ignored; only the final row
			// refreshes the info panel and sends the async message.
			relatedEmpsTable.getSelectionModel().addListSelectionListener(e -> {
				if (!e.getValueIsAdjusting()) {
					relatedEmpInfoPanel.updateDataFromRelatedEmpsTable();
					
					int selectedRow = relatedEmpsTable.getSelectedRow();
					if (selectedRow > -1) {
						try {
							Message m = new Message();
							m.putAsyncHeader(256);
							m.putInt(10);
							m.putInt(passesTablePanel.getSelectedPassId());
							// The row index, not an employee id, is sent, so its meaning depends
							// on the row order built in updateData.
							m.putInt(selectedRow);
							m.putInt(0);
							m.putInt(0);
							m.putInt(0);
							Server.get().sendAsync(m);
						} catch (Message.EndOfBufferException e1) {
							Common.logException(e1);
						}
					}
				}
			});
			relatedEmpsTable.setRowSelectionAllowed(true);

			relatedEmpsScrollPaneContent = new JPanel();
			relatedEmpsScrollPaneContent.setLayout(new BoxLayout(relatedEmpsScrollPaneContent, BoxLayout.Y_AXIS));
			// The header is added by hand because the table sits in a BoxLayout panel rather than
			// directly in the scroll pane, which would otherwise add it; the vertical glue keeps
			// rows at the top.
			relatedEmpsScrollPaneContent.add(relatedEmpsTable.getTableHeader());
			relatedEmpsScrollPaneContent.add(relatedEmpsTable);
			relatedEmpsScrollPaneContent.add(Box.createVerticalGlue());

			relatedEmpsScrollPane = new JScrollPane(relatedEmpsScrollPaneContent);
			add(relatedEmpsScrollPane, BorderLayout.CENTER);
		}

		public boolean contains(int id, EMP_TYPE type) {
			for (MiscAlgontRelatedEmpsTableModelItem item : relatedEmpsTableModelItemList)
				if (item.getId() == id && item.getEmpType() == type)
					return true;
	
			return false;
		}

		public boolean isManuallyAddedItemSelected() {
			return (relatedEmpsTable.getSelectedRow() == 0 && manuallyAddedItem != null);
		}

		public RelatedEmpDialogTableModelItem getManuallyAddedItem() {
			return manuallyAddedItem;
		}

		public void setManuallyAddedItem(RelatedEmpDialogTableModelItem manuallyAddedItem) {
			// Row 0 is dropped only when an item was already held there, so calling this twice
			// with null does not remove a regular row.
			if (this.manuallyAddedItem != null)
				relatedEmpsTableModelItemList.remove(0);

			if (manuallyAddedItem != null) {
				this.manuallyAddedItem = manuallyAddedItem;
				this.manuallyAddedItem.setAssociatedPassId(passesTablePanel.getSelectedPassId());
				relatedEmpsTableModelItemList.add(
					0,
					new MiscAlgontRelatedEmpsTableModelItem(
						manuallyAddedItem.getId(),
						manuallyAddedItem.getName(),
						manuallyAddedItem.getEmpType()
					)
				);
				relatedEmpsTableModel.fireTableDataChanged();
				relatedEmpsTable.changeSelection(0, 0, false, false);
			} else {
				this.manuallyAddedItem = null;
				relatedEmpsTableModel.fireTableDataChanged();
				relatedEmpsTable.clearSelection();
			}
		}

		public void setManuallyAddedItemNameColumnText(String name) {
			if (manuallyAddedItem != null) {
				relatedEmpsTableModelItemList.get(0).setName(name);
				relatedEmpsTableModel.fireTableCellUpdated(0, 0);
			}
		}

		/**
		 * Column 2 of the model is read as an int id and column 1 as EMP_TYPE; -1 and null mean
		 * nothing is selected.
		 */
		public int getSelectedEmpId() {
			int selectedEmp = relatedEmpsTable.getSelectedRow();
			if (selectedEmp != -1)
				return (int)relatedEmpsTableModel.getValueAt(selectedEmp, 2);
			else
				return -1;
		}

		public EMP_TYPE getSelectedEmpType() {
			int selectedEmp = relatedEmpsTable.getSelectedRow();
			if (selectedEmp != -1)
				return (EMP_TYPE)relatedEmpsTableModel.getValueAt(selectedEmp, 1);
			else
				return null;
		}

		public void updateData(String lpr) {
			// The previous selection index is kept so the same row position can be reselected
			// after the list is rebuilt; it is restored only if it is still in range, otherwise
			// row 0 is chosen when any rows exist.
			int selectedRow = relatedEmpsTable.getSelectedRow();
			this.relatedEmpsTable.clearSelection();
			// Quotes are doubled so the plate number stays inside the SQL string literal
			String escapedLpr = lpr != null ? lpr.replace("'", "''") : null;
			SqlConnection connection = SqlPool.alloc();
			try {
				// The manual row is rebuilt only while the pass has not entered the main area;
				// otherwise the current manual row and list are left as they are and the lookups
				// below append to them.
				if (pass != null && !pass.getState().hasEnteredMainArea()) {
					RelatedEmpDialogTableModelItem manuallyAdded = null;
					String query = "SELECT DOCTYPE, DOCNAME, NAME, SERIES, NUMBER, COMMENT FROM MISC_ALGONT_PASSES WHERE ID=" + passesTablePanel.getSelectedPassId();
					ResultSet resultSet = connection.query(query);

					String name;
					// A non-empty NAME on the pass row means a guest typed in by hand; only when
					// it is missing or empty does the pass fall back to a linked OBJ_ID employee.
					if (resultSet.next() && (name = resultSet.getString("NAME")) != null && !name.isEmpty()) {
						manuallyAdded = new RelatedEmpDialogTableModelItem(name, EMP_TYPE.GUEST);
						manuallyAdded.setAdditionalInfo1(resultSet.getString("DOCTYPE"));
						String series = resultSet.getString("SERIES");
						String number = resultSet.getString("NUMBER");
						// Series and number are joined with one space and trimmed, so series "45
						// 01" with null number gives "45 01", and null series with number "123456"
						// gives "123456".
						String documentData = ((series != null ? series + " " : "") + (number != null ? number : "")).trim();
						manuallyAdded.setAdditionalInfo2(documentData);
						manuallyAdded.setComment(resultSet.getString("COMMENT"));
					} else {
						// This branch also runs when the first query returned no row, so a pass
						// with neither a name nor an OBJ_ID leaves manuallyAdded null and no
						// manual row is shown.
						query = "SELECT OBJ_ID FROM MISC_ALGONT_PASSES WHERE ID=" + pass.getPassID() + " AND OBJ_ID IS NOT NULL";
						resultSet = connection.query(query);
						if (resultSet.next()) {
							int objId = resultSet.getInt("OBJ_ID");
							PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
							manuallyAdded = new RelatedEmpDialogTableModelItem(item.getName(), EMP_TYPE.EMPLOYEE);
							manuallyAdded.setId(objId);
							PersonalDataItem empDepartment = Database.getPersonalDataHolder().getById(item.getParentId());
							manuallyAdded.setAdditionalInfo1(empDepartment.getName());
							manuallyAdded.setAdditionalInfo2(item.getPosition());
							query = "SELECT DESCRIPTION FROM PERSONAL WHERE ID=" + objId;
							resultSet = connection.query(query);
							if (resultSet.next()) {
								manuallyAdded.setComment(resultSet.getString("DESCRIPTION"));
							}
						}
					}

					// Clearing first and then the list makes the later insert at index 0 land on
					// an empty list, so no stale manual row survives a pass change.
					setManuallyAddedItem(null);
					relatedEmpsTableModelItemList.clear();
					setManuallyAddedItem(manuallyAdded);
				}

				// The side parameter is looked up by its display name on the PERSONAL table;
				// employees whose value equals the plate number are listed as EMPLOYEE rows.
				int paramIdx = SideParamTypesHolder.get().getParamIdxByName(
					SideParamType.TableId.PERSONAL, 
					"Гос. номер"
				);
				String query = 
					"SELECT OBJ_ID FROM SIDEPARAMVALUES WHERE PARAM_IDX=" 
					+ paramIdx 
					+ " AND VALUE='" 
					+ escapedLpr 
					+ "'"
				;
				ResultSet resultSet = connection.query(query);
				while (resultSet.next()) {
					int objId = resultSet.getInt("OBJ_ID");
					PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
					relatedEmpsTableModelItemList.add(
						new MiscAlgontRelatedEmpsTableModelItem(
							item.getId(),
							item.getName(),
							EMP_TYPE.EMPLOYEE
						)
					);
				}

				query = 
					"SELECT APPL_ID FROM GSTAPPL_CAR WHERE LPNUMBER='"
					+ escapedLpr
					+ "'"
				;
				resultSet = connection.query(query);
				// Application ids are gathered as strings so they can be joined straight into the
				// OR lists below.
				ArrayList<String> applIds = new ArrayList<>();
				while (resultSet.next()) {
					applIds.add(String.valueOf(resultSet.getInt("APPL_ID")));
				}

				// The OR chain is only built for a non-empty list; with no ids the query would end
				// in "WHERE ()" after trimming.
				if (!applIds.isEmpty()) {
					StringBuilder sb = new StringBuilder(
						"SELECT ID FROM GSTAPPL WHERE ("
					);
					for (String applId : applIds)
						sb.append("ID=")
							.append(applId)
							.append(" OR ");
					// Removes the trailing " OR " (4 characters) left by the loop, e.g. "ID=5 OR
					// ID=7 OR " becomes "ID=5 OR ID=7".
					sb.delete(sb.length() - 4, sb.length());
					sb.append(")");
					query = sb.toString();
					resultSet = connection.query(query);

					// The list is reused: GSTAPPL_CAR ids are replaced by those confirmed to exist
					// in GSTAPPL before people are fetched.
					applIds.clear();
					while (resultSet.next())
						applIds.add(String.valueOf(resultSet.getInt("ID")));
					if (!applIds.isEmpty()) {
						sb = new StringBuilder(
							"SELECT ID, NAME FROM GSTAPPL_PEOPLE WHERE ("
						);
						for (String applId : applIds)
							sb.append("APPL_ID=")
								.append(applId)
								.append(" OR ");
						sb.delete(sb.length() - 4, sb.length());
						sb.append(")");

						query = sb.toString();
						resultSet = connection.query(query);
						while (resultSet.next()) {
							relatedEmpsTableModelItemList.add(
								new MiscAlgontRelatedEmpsTableModelItem(
									resultSet.getInt("ID"),
									resultSet.getString("NAME"),
									EMP_TYPE.APPLICATION
								)
							);
						}
					}
				}

				// Grouping by NAME and ID removes duplicate guest bindings with the same plate, so
				// each guest appears once.
				query =
					String.format(
						"SELECT * FROM (SELECT ID, NAME FROM GUESTBINDINGS WHERE TYPE='NORMAL' AND LPRNUMBER='%s') AS A GROUP BY NAME, ID",
						escapedLpr
					);
				resultSet = connection.query(query);
				
				while (resultSet.next()) {
					relatedEmpsTableModelItemList.add(
						new MiscAlgontRelatedEmpsTableModelItem(
							resultSet.getInt("ID"),
							resultSet.getString("NAME"),
							EMP_TYPE.GUEST
						)
					);
				}

			} catch (SQLException e) {
				Common.logException(e);
			} finally {
				SqlPool.release(connection);
				connection = null;
			}
	
			// Fired once after all sources are appended, also after an SQLException, so the table
			// shows whatever rows were gathered before the failure.
			relatedEmpsTableModel.fireTableDataChanged();
			if (selectedRow >= 0 && selectedRow < relatedEmpsTableModel.getRowCount())
				relatedEmpsTable.changeSelection(selectedRow, 0, false, false);
			else if (relatedEmpsTableModel.getRowCount() > 0)
				relatedEmpsTable.changeSelection(0, 0, false, false);
		}
	}
	
	/**
	 * Buttons depend on checkpointID as it is when this panel is built: with 1 a detain button and
	 * the regular confirm action are added, otherwise only the guest-pass confirm;
	 * detainPassButton stays null in that case, so every use of it is guarded by the same check.
	 */
	private class MiscAlgontPassActionsPanel extends JPanel {
		public final static float FONT_SIZE = 15f;
	
		private JLabel lprLabel, passStateLabel;
		private JTextField tfLpr, tfPassState;
		private JButton changeLprButton, setCommentaryButton, detainPassButton,	confirmCheckButton, manualFinishButton;

		public MiscAlgontPassActionsPanel() {
			setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();

			lprLabel = new JLabel(Common.getStr("MiscAlgontPasses.PassActionsPanel.lprLabel.Text"));
			passStateLabel = new JLabel(Common.getStr("MiscAlgontPasses.PassActionsPanel.passStateLabel.Text"));

			tfLpr = new JTextField();
			tfLpr.setEditable(false);
			tfLpr.setHorizontalAlignment(JTextField.CENTER);

			tfPassState = new JTextField();
			tfPassState.setMaximumSize(new Dimension(160, 30));
			tfPassState.setEditable(false);
			tfPassState.setHorizontalAlignment(JTextField.CENTER);


			changeLprButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.changeLprButton.Text"));
			setCommentaryButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.setCommentaryButton.Text"));
			if (checkpointID == 1) {
				detainPassButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.detainPassButton.Text"));
				confirmCheckButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.confirmCheckButton.Text"));
			} else {
				confirmCheckButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.guestPassConfirmCheckButton.Text"));
			}
			manualFinishButton = new JButton(Common.getStr("MiscAlgontPasses.PassActionsPanel.manualFinishButton.Text"));
			
			Dimension prefSize = new Dimension(160, 40);
			changeLprButton.setPreferredSize(new Dimension(160, 30));
			setCommentaryButton.setPreferredSize(prefSize);
			if (checkpointID == 1) {
				detainPassButton.setPreferredSize(prefSize);
			}
			confirmCheckButton.setPreferredSize(prefSize);
			manualFinishButton.setPreferredSize(prefSize);

			changeLprButton.addActionListener(e -> onChangeLprButtonClicked());
			setCommentaryButton.addActionListener(e -> onSetCommentaryButtonClicked());
			if (checkpointID == 1) {
				detainPassButton.addActionListener(e -> onDetainPassButtonClicked());
				confirmCheckButton.addActionListener(e -> onConfirmCheckButtonClicked());
			} else {
				confirmCheckButton.addActionListener(e -> onGuestPassConfirmCheckButtonClicked());
			}
			manualFinishButton.addActionListener(e -> onManualFinishButtonClicked());


			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets.bottom = 0;
			add(lprLabel, gbc);

			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			add(tfLpr, gbc);

			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.insets.bottom = 5;
			add(changeLprButton, gbc);
			

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets.bottom = 10;
			add(passStateLabel, gbc);

			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 1;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.insets.bottom = 10;
			add(tfPassState, gbc);

			gbc.fill = GridBagConstraints.BOTH;

			// With checkpointID 1 confirm and detain share row 3; otherwise confirm alone sits in
			// column 1 to line up with the fields above.
			if (checkpointID == 1) {
				gbc.gridx = 0;
				gbc.gridy = 3;
				gbc.gridwidth = 1;
				gbc.insets.top = 0;
				gbc.insets.bottom = 0;
				add(confirmCheckButton, gbc);
	
				gbc.gridx = 1;
				gbc.gridy = 3;
				gbc.gridwidth = 1;
				add(detainPassButton, gbc);
			} else {
				gbc.gridx = 1;
				gbc.gridy = 3;
				gbc.gridwidth = 1;
				gbc.insets.top = 0;
				gbc.insets.bottom = 0;
				add(confirmCheckButton, gbc);
			}

			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.gridwidth = 1;
			add(setCommentaryButton, gbc);

			gbc.gridx = 1;
			gbc.gridy = 4;
			gbc.gridwidth = 1;
			add(manualFinishButton, gbc);

			lprLabel.setFont(lprLabel.getFont().deriveFont(FONT_SIZE));
			tfLpr.setFont(tfLpr.getFont().deriveFont(Font.BOLD, FONT_SIZE));
			passStateLabel.setFont(passStateLabel.getFont().deriveFont(FONT_SIZE));
			tfPassState.setFont(tfPassState.getFont().deriveFont(Font.BOLD, FONT_SIZE));
			changeLprButton.setFont(changeLprButton.getFont().deriveFont((float)12));
			confirmCheckButton.setFont(confirmCheckButton.getFont().deriveFont(FONT_SIZE));
			if (checkpointID == 1) {
				detainPassButton.setFont(detainPassButton.getFont().deriveFont(FONT_SIZE));
			}
			setCommentaryButton.setFont(setCommentaryButton.getFont().deriveFont(FONT_SIZE));
			manualFinishButton.setFont(manualFinishButton.getFont().deriveFont(FONT_SIZE));
		}
	}
}
