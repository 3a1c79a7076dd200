package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.algont.operatortab.MiscAlgontPass.PASS_STATE;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener
{
	private class MiscAlgontPassesTablePanel extends JPanel
	{
		private JScrollPane passesScrollPane;
		private JPanel passesScrollPaneContent;
		private JTable passesTable;
		private ArrayList<MiscAlgontPassOverviewData> passesOverwiewList;
		private MiscAlgontPassesTableModel passesTableModel;

		public MiscAlgontPassesTablePanel()
		{
			super();

			setLayout(new BorderLayout());

			passesOverwiewList = new ArrayList<MiscAlgontPassOverviewData>();
			passesTableModel = new MiscAlgontPassesTableModel(passesOverwiewList);
			passesTable = new JTable(passesTableModel);
			passesTable.getTableHeader().setReorderingAllowed(false);
			passesTable.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) 
				{
					super.mouseReleased(e);
					
					int selectedRow = passesTable.rowAtPoint(e.getPoint());
					if (selectedRow != -1)
					{
						// Without a server connection the pass details are cleared and the user is
						// told, rather than loading data for the clicked row.
						if (!Server.get().isConnected())
						{
							resetPassData();
							Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
							return;
						}
						// Etalon data is cleared before the new pass loads so the previous pass's
						// etalon is not shown with it.
						mediaPanel.scanResultAreaPanel.updateEtalonData(null);	
						updatePassData(getSelectedPassId(), false);
					}
				}
			});
			passesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			passesTable.setRowSelectionAllowed(true);
			// UP and DOWN are unbound, so the selection changes only by mouse, where the release
			// handler reloads the pass details.
			InputMap im = passesTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			im.put(KeyStroke.getKeyStroke("DOWN"), "none");
			im.put(KeyStroke.getKeyStroke("UP"), "none");
			
			passesScrollPaneContent = new JPanel();
			passesScrollPaneContent.setLayout(new BoxLayout(passesScrollPaneContent, BoxLayout.Y_AXIS));
			// The header is added by hand because the table sits in a plain panel instead of being
			// the scroll pane's viewport view; the vertical glue keeps the table at the top.
			passesScrollPaneContent.add(passesTable.getTableHeader());
			passesScrollPaneContent.add(passesTable);
			passesScrollPaneContent.add(Box.createVerticalGlue());
			passesScrollPane = new JScrollPane(passesScrollPaneContent);
			add(passesScrollPane, BorderLayout.CENTER);

		}

		public void saveSession() 
		{
			Session.setParam("MiscAlgontPassesTab.PassesTable.Selection", passesTable.getSelectedRow());
		}

		public void loadSession() 
		{
			int selection = Session.getParamI("MiscAlgontPassesTab.PassesTable.Selection");			
			// The stored index is used only if it falls inside the current rows; otherwise the
			// selection and pass details are reset.
			if (selection >= 0 && selection < passesTableModel.getRowCount())
				passesTable.changeSelection(selection, 0, false, false);
			else
			{
				passesTable.clearSelection();
				resetPassData();
			}
		}
		
		/**
		 * Empties the shared list and notifies the table so it stops showing removed rows.
		 */
		public void clearData()
		{
			passesOverwiewList.clear();
			passesTableModel.fireTableDataChanged();
		}

		public void updateDataFromDB() 
		{
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String fromDateStr = (filterPanel.getFromDateFilter() == null) ? null : sdf.format(filterPanel.getFromDateFilter());
			String tillDateStr = (filterPanel.getTillDateFilter() == null) ? null : sdf.format(filterPanel.getTillDateFilter());
			String lprFilter = filterPanel.getLprFilter();
			PASS_STATE stateFilter = filterPanel.getPassStateFilter();
			boolean skipFinishedFilter = filterPanel.isSkipFinishedFilter();
			
			// The selected pass ID is captured before the list is cleared, because the row index
			// refers to the old contents.
			int selectedRow = passesTable.getSelectedRow();
			int selectedPassId = -1;
			if (selectedRow >= 0 && selectedRow < passesTableModel.getRowCount())
				selectedPassId = getSelectedPassId();
			
			passesOverwiewList.clear();
			StringBuilder query = null;
			
			// Each checkpoint reads its own set of timestamp columns; for any other checkpointID
			// the query stays null and the appends below throw a NullPointerException.
			if(checkpointID == 1)
			{
				query = new StringBuilder("SELECT ID, CHECKPOINT_ID, LICENSE_PLATE, CURRENT_STATE, S_BEFORE_INSPECTION_AREA_TIME, S_BEFORE_UNDERSIDE_SCANNER_TIME, S_ON_UNDERSIDE_SCANNER_TIME, S_EXIT_UNDERSIDE_SCANNER_TIME, S_CHECK_GOOD_TIME, S_CHECK_BAD_TIME, S_EXIT_INSPECTION_AREA_TIME, S_ENTERED_MAIN_AREA_TIME, S_EXITING_MAIN_AREA_TIME, S_FINISHED_TIME, G_ON_UNDERSIDE_SCANNER_TIME, G_EXIT_UNDERSIDE_SCANNER_TIME, G_ENTERED_MAIN_AREA_TIME, G_FINISHED_TIME FROM MISC_ALGONT_PASSES WHERE CHECKPOINT_ID="+checkpointID);
			}
			else if(checkpointID == 2)
			{
				query = new StringBuilder("SELECT ID, CHECKPOINT_ID, LICENSE_PLATE, CURRENT_STATE, G_ON_UNDERSIDE_SCANNER_TIME, G_EXIT_UNDERSIDE_SCANNER_TIME, G_ENTERED_MAIN_AREA_TIME, G_FINISHED_TIME FROM MISC_ALGONT_PASSES WHERE CHECKPOINT_ID="+checkpointID);
			}
			// LPR filter (single quotes doubled so the value stays inside the literal)
			if (lprFilter != null && !lprFilter.isEmpty())
			{
				query.append(" AND LICENSE_PLATE LIKE '%");
				query.append(lprFilter.replace("'", "''"));
				query.append("%'");
			}

			// Skip finished filter
			if (skipFinishedFilter)
			{
				if(checkpointID == 1)
				{
					query.append(" AND (CURRENT_STATE!='" + PASS_STATE.S_FINISHED.name() + "')");
				}
				else if(checkpointID == 2)
				{
					query.append(" AND (CURRENT_STATE!='" + PASS_STATE.G_FINISHED.name() + "')");
				}
			}
			
			// State filter (if it is set)
			if (stateFilter != null)
			{
				query.append(" AND CURRENT_STATE='");
				query.append(stateFilter.name());
				query.append("'");
			}

			// Date filter
			if (fromDateStr != null && !fromDateStr.isEmpty() && tillDateStr != null && !tillDateStr.isEmpty())
			{
				// Without a state filter, a pass matches the date range only through the timestamp
				// column of its current state, so a pass is listed by when it reached the state it
				// is in now.
				if (stateFilter == null)
				{
					// match states whose own timestamp lies in the date range
					if(checkpointID == 1)
					{
						query.append(" AND (((CURRENT_STATE='S_BEFORE_INSPECTION_AREA" +
												  "') AND (S_BEFORE_INSPECTION_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_BEFORE_UNDERSIDE_SCANNER" +
												  "') AND (S_BEFORE_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_ON_UNDERSIDE_SCANNER" +
												  "') AND (S_ON_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_EXIT_UNDERSIDE_SCANNER" +
												  "') AND (S_EXIT_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_CHECK_GOOD" +
												  "') AND (S_CHECK_GOOD_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_CHECK_BAD" +
												  "') AND (S_CHECK_BAD_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_EXIT_INSPECTION_AREA" +
												  "') AND (S_EXIT_INSPECTION_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_ENTERED_MAIN_AREA" +
												  "') AND (S_ENTERED_MAIN_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='S_EXITING_MAIN_AREA" +
												  "') AND (S_EXITING_MAIN_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
					}
					else if(checkpointID == 2)
					{
						query.append(" AND (((CURRENT_STATE='G_ON_UNDERSIDE_SCANNER" +
												  "') AND (G_ON_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='G_EXIT_UNDERSIDE_SCANNER" +
												  "') AND (G_EXIT_UNDERSIDE_SCANNER_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						query.append(" OR ((CURRENT_STATE='G_ENTERED_MAIN_AREA" +
												  "') AND (G_ENTERED_MAIN_AREA_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
					}
					// The finished-state clause is added only when finished passes are not already
					// excluded; with skip-finished on it could never match.
					if (!skipFinishedFilter)
					{
						if(checkpointID == 1)
						{
							query.append(" OR ((CURRENT_STATE='" + PASS_STATE.S_FINISHED.name() +
												  "') AND (S_FINISHED_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						}
						else if(checkpointID == 2)
						{
							query.append(" OR ((CURRENT_STATE='" + PASS_STATE.G_FINISHED.name() +
												  "') AND (G_FINISHED_TIME BETWEEN '" + fromDateStr +
												  "' AND '" + tillDateStr +
												  "'))");
						}
					}
					// Closes the parenthesis opened by " AND ((" so the OR chain is bound as one
					// condition against the earlier AND filters.
					query.append(')');
				}
				else
				{
					// With a state filter the state equality is already in the WHERE clause, so
					// only that state's own timestamp column is range-checked.
					query.append(" AND (");
					query.append(stateFilter.toTimeColumnName());
					query.append(" BETWEEN '");
					query.append(fromDateStr);
					query.append("' AND '");
					query.append(tillDateStr);
					query.append("')");
				}
			}
				
			// The connection is returned to the pool in finally even when the query throws; on
			// SQLException the list keeps whatever rows were read before the failure.
			SqlConnection connection = SqlPool.alloc();
			try
			{
				ResultSet resultSet = connection.query(query.toString());
				while(resultSet.next())
				{
					MiscAlgontPassOverviewData mapod = new MiscAlgontPassOverviewData(resultSet);
					// Unfinished passes are inserted at the front and finished ones appended, so
					// open passes head the table; front insertion reverses the result set order of
					// the unfinished rows.
					if (mapod.getState() == MiscAlgontPass.PASS_STATE.S_FINISHED || mapod.getState() == MiscAlgontPass.PASS_STATE.G_FINISHED)
						passesOverwiewList.add(mapod);
					else
						passesOverwiewList.add(0, mapod);
				}
				// Finds the new row of the previously selected pass; if it is gone, selectedRow
				// keeps the old index and may select a different pass.
				if (selectedPassId >= 0)
				{
					int i = 0;
					for (MiscAlgontPassOverviewData od : passesOverwiewList)
					{
						if (od.getPassID() == selectedPassId)
						{
							selectedRow = i;
							break;
						}
						i++;
					}
					
				}
			} 
			catch (SQLException e)
			{
				Common.logException(e);
			}										
			finally
			{
				SqlPool.release(connection);
				connection = null;
			}

			passesTableModel.fireTableDataChanged();
            // The saved row index was remapped to the same pass ID after reload, so the selection
            // follows the pass even when rows shift; if it is now out of range the selection and
            // pass details are cleared.
            if (selectedRow < passesOverwiewList.size() && selectedRow >= 0)
                passesTable.changeSelection(selectedRow, 0, false, false);
            else
            {
    			passesTable.clearSelection();
    			resetPassData();
            }
		}

		/**
		 * Returns -1 when no row is selected; column 4 of the model is read as the pass ID.
		 */
		public int getSelectedPassId()
		{
			int selectedPass = passesTable.getSelectedRow();
			if (selectedPass != -1)
				return ((Integer)passesTableModel.getValueAt(selectedPass, 4)).intValue();
			else
				return -1;
		}

		/**
		 * Returns -1 when no row is selected.
		 */
		public int getSelectedPassCheckpointId()
		{
			int selectedPass = passesTable.getSelectedRow();
			if (selectedPass != -1)
				return passesTableModel.getRowCheckpointId(selectedPass);
			else
				return -1;
		}

		/**
		 * Returns null when no row is selected; column 1 of the model is read as the plate.
		 */
		public String getSelectedPassLpr()
		{
			int selectedPass = passesTable.getSelectedRow();
			if (selectedPass != -1)
				return (String)passesTableModel.getValueAt(selectedPass, 1);
			else
				return null;
		}

		/**
		 * Returns null when no row is selected; column 2 of the model is read as the state.
		 */
		public MiscAlgontPass.PASS_STATE getSelectedPassState()
		{
			int selectedPass = passesTable.getSelectedRow();
			if (selectedPass != -1)
				return (MiscAlgontPass.PASS_STATE)passesTableModel.getValueAt(selectedPass, 2);
			else
				return null;
		}

		/**
		 * Returns the live backing list of the table model, not a copy.
		 */
		public ArrayList<MiscAlgontPassOverviewData> getPassesOverwiewList() 
		{
			return passesOverwiewList;
		}
	}

	
	private class MiscAlgontStatesTablePanel extends JPanel
	{
		private JScrollPane statesScrollPane;
		private JPanel statesScrollPaneContent;
		private JTable statesTable;
		private ArrayList<MiscAlgontStatesTableModelItem>statesTableModelItemList;
		private MiscAlgontStatesTableModel statesTableModel;

		public MiscAlgontStatesTablePanel()
		{
			super();

			setLayout(new BorderLayout());

			statesTableModelItemList = new ArrayList<MiscAlgontStatesTableModelItem>();
			statesTableModel = new MiscAlgontStatesTableModel(statesTableModelItemList);
			statesTable = new JTable(statesTableModel);
			statesTable.getTableHeader().setReorderingAllowed(false);
			statesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			statesTable.setRowSelectionAllowed(true);
			
			statesScrollPaneContent = new JPanel();
			statesScrollPaneContent.setLayout(new BoxLayout(statesScrollPaneContent, BoxLayout.Y_AXIS));
			statesScrollPaneContent.add(statesTable.getTableHeader());
			statesScrollPaneContent.add(statesTable);
			statesScrollPaneContent.add(Box.createVerticalGlue());
			statesScrollPane = new JScrollPane(statesScrollPaneContent);
			add(statesScrollPane, BorderLayout.CENTER);

		}

		/**
		 * Rebuilds the rows from the map in its iteration order; a null map leaves the table
		 * empty. The previous row index is reselected only if it still exists.
		 */
		public void updateData(Map<MiscAlgontPass.PASS_STATE, Date> states)
		{
			int selectedRow = statesTable.getSelectedRow();
			statesTableModelItemList.clear();
			if (states != null)
				for (Entry<PASS_STATE, Date> e : states.entrySet())
					statesTableModelItemList.add(new MiscAlgontStatesTableModelItem(e.getKey(), e.getValue()));
			statesTableModel.fireTableDataChanged();
			if (selectedRow != -1 && selectedRow<statesTableModelItemList.size())
				statesTable.changeSelection(selectedRow, 0, false, false);
		}

    	public void setCheckGoodOpId(int checkGoodOpId) 
    	{
    		statesTableModel.setCheckGoodOpId(checkGoodOpId);
    	}

    	public void setCheckBadOpId(int checkBadOpId) 
    	{
    		statesTableModel.setCheckBadOpId(checkBadOpId);
		}

		public void setEnteredMainAreaOpId(int gEnteredMainAreaOpId) 
		{
    		statesTableModel.setEnteredMainAreaOpId(gEnteredMainAreaOpId);
		}
	}

	private MiscAlgontPassesFilterPanel filterPanel;

	private MiscAlgontMediaPanel mediaPanel;
	private int checkpointID = 0;

}
