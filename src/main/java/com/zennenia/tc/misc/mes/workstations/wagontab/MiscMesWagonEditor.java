/*
 * Shows a wagon job read-only: a primary panel with the transport ID, then one panel per act. Acts
 * come in four kinds, wagon data, next action, tare weighing and transport load. The primary
 * editor is built once in the constructor. Each setJob call stores the job and runs update, which
 * throws away the previous act panels and builds new ones from the job's act lists. Each act panel
 * is registered in actEditors with its act date before addActEditors places them. Fields use the
 * theme font colour and size 16 and cannot be edited.
 */
package com.zennenia.tc.misc.mes.workstations.wagontab;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.mes.workstations.MiscMesJob;
import com.zennenia.tc.misc.mes.workstations.MiscMesJobEditor;
import com.zennenia.tc.misc.mes.workstations.MiscMesMaterialsTable;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class MiscMesWagonEditor extends MiscMesJobEditor {
	/**
	 * Narrowed copy of the current job; null leaves the editor empty after update.
	 */
	private MiscMesWagonJob job;
	/**
	 * Built once and reused across jobs; only its text field's content changes per job.
	 */
	private MiscMesJobEditor.MiscMesEditor primaryEditor;
	private JLabel transportIdLabel;
	private JTextField transportIdField;


	public MiscMesWagonEditor() {
		constructPrimaryEditor();
	}
	
	/**
	 * The cast fails with ClassCastException for any non-null job that is not a MiscMesWagonJob.
	 */
	@Override
	public void setJob(MiscMesJob job) {
		this.job = (MiscMesWagonJob) job;
		update();
	}
	
	@Override
	protected void update() {
		// Clearing before the null check means a null job still removes every act panel left from
		// the previous job.
		actEditors.clear();
		
		editorContent.removeAll();
		
		if(job == null) return;

		// The transport field is set before the act panels are built, so the reused primary editor
		// shows the new job's ID when it is re-added below.
		transportIdField.setText(job.getTransportId());

		
		// The four loops run in a fixed order, wagon data, next action, tare weighing, load, and
		// each registers its panels in actEditors.
		for(MiscMesWagonJob.WagonDataAct act : job.getWagonDataActs()) {
			constructWagonDataActEditor(act);
		}

		for(MiscMesWagonJob.WagonNextActionAct act : job.getWagonNextActionActs()) {
			constructWagonNextActionActEditor(act);
		}		

		for(MiscMesJob.TransportTareWeighingAct act : job.getTransportTareWeighingActs()) {
			constructTransportTareWeighingActEditor(act);
		}

		for(MiscMesJob.TransportLoadAct act : job.getTransportLoadActs()) {
			constructTransportLoadActEditor(act);
		}		
		
		// The primary editor is added first, ahead of every act panel added by addActEditors;
		// updateUI then refreshes the rebuilt content.
		addEditor(primaryEditor, true);
		addActEditors();
		updateUI();
	}

	private void constructPrimaryEditor() {
		primaryEditor = new MiscMesEditor(Common.getStr("MiscMes.WagonEditor.PrimaryEditor")) {
			// Height stays at 30 and width follows the parent; with no parent yet, the preferred
			// size is zero.
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if(parent == null) return new Dimension(0, 0);

				return new Dimension(parent.getWidth(), 30);
			}
		};

		primaryEditor.setLayout(new GridBagLayout());

		// The same constraints object is reused for each child, so every field that matters is set
		// again before each add.
		GridBagConstraints c = new GridBagConstraints();

		// transport Id label
		transportIdLabel = new JLabel(Common.getStr("MiscMes.WagonEditor.TransportIdLabel"));
		transportIdLabel.setFont(transportIdLabel.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		// Weight 0 keeps the label at its natural width, and the field's weight 1 takes all spare
		// horizontal space.
		c.weightx = 0.0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		primaryEditor.add(transportIdLabel, c);

		transportIdField = new TextFieldWithContextMenu();
		transportIdField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		transportIdField.setFont(transportIdField.getFont().deriveFont(16f));
		// The field only displays the ID; setDisabledTextColor governs its colour if it is later
		// disabled.
		transportIdField.setEditable(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.WEST;
		primaryEditor.add(transportIdField, c);
	}
	
	/**
	 * Lays out four label/field rows (date, delivery note, shipment date, arrival date) in a
	 * two-column grid. A materials table spans both columns below them.
	 */
	private void constructWagonDataActEditor(MiscMesWagonJob.WagonDataAct act) {
		MiscMesEditor panel = new MiscMesEditor(Common.getStr("MiscMes.WagonEditor.WagonData")) {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if(parent == null) return new Dimension(0, 0);
				
				// Fixed height of 26*10 = 260 pixels, which leaves room for four text rows plus
				// the 150-pixel materials area.
				return new Dimension(parent.getWidth(), 26*10);
			}
		};
		
		panel.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		
		// All three dates on this panel use the same format, e.g. 2-digit month and 24-hour time
		// such as 14:05:09.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The act date is kept in a variable because it is both shown and used as this panel's key
		// value in actEditors.
		Date actDate = act.getDate();
		
		// date label
		JLabel dateLabel = new JLabel(Common.getStr("MiscMes.WagonEditor.WagonData.Date"));
		dateLabel.setFont(dateLabel.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(dateLabel, c);

		// date field
		JTextField dateField = new TextFieldWithContextMenu(sdf.format(actDate));
		dateField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		// Label and field rows share the 5-pixel left, right and bottom insets, so columns line up
		// from row to row.
		dateField.setFont(dateField.getFont().deriveFont(16f));
		dateField.setEditable(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(dateField, c);
		
		// delivery note no label
		JLabel deliveryNoteNoLabel = new JLabel(Common.getStr("MiscMes.WagonEditor.WagonData.DeliveryNoteNo"));
		deliveryNoteNoLabel.setFont(deliveryNoteNoLabel.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(deliveryNoteNoLabel, c);

		// delivery note no field
		JTextField deliveryNoteNoField = new TextFieldWithContextMenu(act.getDeliveryNoteNo());
		deliveryNoteNoField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		deliveryNoteNoField.setFont(deliveryNoteNoField.getFont().deriveFont(16f));
		deliveryNoteNoField.setEditable(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(deliveryNoteNoField, c);
		
		// shipment date label
		JLabel shipmentDateLabel = new JLabel(Common.getStr("MiscMes.WagonEditor.WagonData.ShipmentDate"));
		shipmentDateLabel.setFont(shipmentDateLabel.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(shipmentDateLabel, c);

		// shipment date field
		JTextField shipmentDateField = new TextFieldWithContextMenu(sdf.format(act.getShipmentDate()));
		shipmentDateField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		shipmentDateField.setFont(shipmentDateField.getFont().deriveFont(16f));
		shipmentDateField.setEditable(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(shipmentDateField, c);
				
		// arrival date label
		JLabel arrivalDateLabel = new JLabel(Common.getStr("MiscMes.WagonEditor.WagonData.ArrivalDate"));
		arrivalDateLabel.setFont(arrivalDateLabel.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(arrivalDateLabel, c);

		// arrival date field
		JTextField arrivalDateField = new TextFieldWithContextMenu(sdf.format(act.getArrivalDate()));
		arrivalDateField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		arrivalDateField.setFont(arrivalDateField.getFont().deriveFont(16f));
		arrivalDateField.setEditable(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 1;
		c.gridy = 3;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(arrivalDateField, c);
		
		// materials table
		MiscMesMaterialsTable materialsTable = new MiscMesMaterialsTable() {
			@Override
			public void cellChanged() {

			}
		};
		// The model wraps the act's materials list directly, one table per act.
		materialsTable.setModel(new MiscMesMaterialsTable.MaterialsTableModel(act.getMaterials()));
		materialsTable.setFont(materialsTable.getFont().deriveFont(16f));
		materialsTable.setEnabled(false);
		// The scroll pane asks for the parent's full width and 150 pixels of height, and returns
		// zero while unattached.
		JScrollPane meterialsScroll = new JScrollPane(materialsTable) {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if(parent == null) return new Dimension(0, 0);
				
				return new Dimension(parent.getWidth(), 150);
			}
		};

		// BOTH fill with weightx and weighty 1 lets the table take all leftover space. gridwidth 2
		// spans the label and field columns at row 4.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 4;
		c.insets.left = 5;
		c.insets.bottom = 5;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.CENTER;
		panel.add(meterialsScroll, c);
		
		// Registering here, not adding to editorContent, leaves placement to addActEditors, which
		// update calls after all act panels exist.
		actEditors.put(panel, actDate);
	}

	/**
	 * Builds a two-row panel showing when the next action was recorded and the operation name.
	 */
	private void constructWagonNextActionActEditor(MiscMesWagonJob.WagonNextActionAct act) {
		MiscMesEditor panel = new MiscMesEditor(Common.getStr("MiscMes.WagonEditor.WagonNextAction")) {
			@Override
			public Dimension getPreferredSize() {
				Container parent = getParent();
				if(parent == null) return new Dimension(0, 0);
				
				// 55 pixels fits the two 16-point rows with their bottom insets.
				return new Dimension(parent.getWidth(), 55);
			}
		};
		
		panel.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date actDate = act.getDate();
		
		// date label
		JLabel dateLabel = new JLabel(Common.getStr("MiscMes.WagonEditor.WagonNextAction.Date"));
		dateLabel.setFont(dateLabel.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		// Labels here have no right inset, unlike the wagon data panel. The field's own 5-pixel
		// left inset still separates the two columns.
		c.insets.right = 0;
		c.insets.bottom = 5;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(dateLabel, c);

		// date field
		JTextField dateField = new TextFieldWithContextMenu(sdf.format(actDate));
		dateField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		dateField.setFont(dateField.getFont().deriveFont(16f));
		dateField.setEditable(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(dateField, c);

		// next operation name
		JLabel operationNameLabel = new JLabel(Common.getStr("MiscMes.WagonEditor.WagonNextAction.OperationName"));
		operationNameLabel.setFont(operationNameLabel.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 0;
		c.insets.bottom = 5;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(operationNameLabel, c);

		// next operation name field
		JTextField operationNameField = new TextFieldWithContextMenu(act.getOperationName());
		operationNameField.setDisabledTextColor(ColorHandler.ForegroundColor.THEME_FONT.getColor());
		operationNameField.setEditable(false);
		operationNameField.setFont(operationNameField.getFont().deriveFont(16f));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 5;
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(operationNameField, c);
		
		// Keyed the same way as wagon data panels, so addActEditors receives both kinds with their
		// dates.
		actEditors.put(panel, actDate);
	}
}
