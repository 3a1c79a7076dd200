/*
 * Edits the settings of a periodic synchronization with an external database reached through an
 * ODBC connection string, and stores them as SAPNL_ keys in Globals. The tab maps column and table
 * names for three table groups: P, D and GR. cfgToPanel fills the widgets from those keys,
 * validateData checks the required fields, and panelToCfg writes every key back and then sends an
 * async notice to the server. Edits to the text fields, the period field, the policy combo and the
 * enable box call notifyChangeListeners. The four test buttons go through test(type), which sends
 * an ODBC test request, waits for the reply, and shows either a success message or the accumulated
 * error records.
 */
package com.zennenia.tc.misc.sapnl;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.dialogs.RequestWaitDialog;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SapnlExtDbSyncEditTab extends ParamEditTab
{
	/**
	 * Tab title, looked up through Common.getStr once when the class loads.
	 */
	public static String NAME = Common.getStr("SapnlExtDbSyncEditTab.Title");
	
	/**
	 * The constant's name() is what panelToCfg saves under SAPNL_DEL_POLICY, and cfgToPanel parses
	 * it back with valueOf, so renaming a constant breaks stored values. toString supplies only
	 * the localized text shown in the combo.
	 */
	private enum DelPolicy
	{
		DELETE, MOVE;
		
		public String toString()
		{
			return Common.getStr("DBSyncParamEditTab.DelPolicy." + this.name());
		}
	}

	private JScrollPane scrollPane;
	/**
	 * One listener instance is shared by nearly every text field and the ODBC area. Inserts and
	 * removals report a change; changedUpdate is left empty because it covers attribute changes,
	 * not text changes.
	 */
	private DocumentListener documentListener;
	
	private JCheckBox enabledCheck;
	private TimeField  periodTimeField;
	private FilterableComboBox delPolicyCombo;
	private JPanel             delDepartmentPanel;
	private JTextField         delDepartmentField;
	
	private JTextArea   odbcStringArea;
	private JButton     connectTestButton;

	private AbstractTextFieldValidator pTableNameValidator;
	private JTextField                 pTableNameField;
	private AbstractTextFieldValidator pIDValidator;
	private JTextField                 pIDField;
	private JTextField                 pTabNumberField;
	private JTextField                 pFamNameField;
	private AbstractTextFieldValidator pNameValidator;
	private JTextField                 pNameField;
	private JTextField                 pOtchNameField;
	private JTextField                 pIDPodrField;
	private JTextField                 pDolzhnField;
    private JTextField                 pDelDateField;
    private JTextField                 pPerskField;
	private JButton                    peopleTableTestButton;

	private AbstractTextFieldValidator dTableNameValidator;
	private JTextField                 dTableNameField;
	private AbstractTextFieldValidator dIDValidator;
	private JTextField                 dIDField;
	private JTextField			       dUpIDField;
	private AbstractTextFieldValidator dNameValidator;
	private JTextField                 dNameField;
	private JButton                    podrTableTestButton;
	
	private AbstractTextFieldValidator gRTableNameValidator;
	private JTextField                 gRTableNameField;
	private AbstractTextFieldValidator gRPerNrValidator;
	private JTextField                 gRPerNrField;
	private AbstractTextFieldValidator gRDatUmValidator;
	private JTextField                 gRDatUmField;
	private AbstractTextFieldValidator gRTimeBeginValidator;
	private JTextField                 gRTimeBeginField;
	private AbstractTextFieldValidator gRTimeEndValidator;
	private JTextField                 gRTimeEndField;
	private JButton                    gRTableTestButton;
	
	public SapnlExtDbSyncEditTab()
	{
		init();
	}

	/**
	 * Builds the whole form on a panel with absolute positioning. iY is a running vertical offset:
	 * each row adds 25 px, each group gap adds 30 px, and the ODBC box adds 65 px. Labels sit at x
	 * 10 or 20 and fields at x 430.
	 */
	private void init()
	{
		this.setLayout(new BorderLayout());
		
		JPanel xParamsPanel = new JPanel();
		// With a null layout, every child needs explicit bounds, and the panel computes no
		// preferred size of its own. The size is set by hand at the end so the scroll pane knows
		// how far to scroll.
		xParamsPanel.setLayout(null);
		
		scrollPane = new JScrollPane(xParamsPanel);
	    // A 16 px step makes wheel and arrow scrolling move at a usable speed over the tall form.
	    scrollPane.getVerticalScrollBar().setUnitIncrement(16);
	    scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
	    add(scrollPane, BorderLayout.CENTER);

		documentListener = new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e) { }
			public void insertUpdate(DocumentEvent e)  { notifyChangeListeners(); }
			public void removeUpdate(DocumentEvent e)  { notifyChangeListeners(); }
		};
		
		enabledCheck = new JCheckBox(Common.getStr("SapnlExtDbSyncEditTab.Enabled"));
		enabledCheck.setSize(10, 20);
		add(enabledCheck, BorderLayout.NORTH);
		enabledCheck.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Unticking only hides the parameter area. The hidden fields keep their values,
				// and panelToCfg still saves them along with SAPNL_ENABLED = 0.
				scrollPane.setVisible(enabledCheck.isSelected());
				updateUI();
				notifyChangeListeners();
			}
		});
		
		int iY = 2;
		JLabel xPeriodTimeLabel = new JLabel(Common.getStr("DBSyncParamEditTab.SyncTime"));
		xPeriodTimeLabel.setBounds(10, iY, 200, 20);
		xParamsPanel.add(xPeriodTimeLabel);
		periodTimeField = new TimeField(195, 195);
		periodTimeField.setLocation(310, iY);
		xParamsPanel.add(periodTimeField);
		// Changes to the sync period reach the change listeners through the TimeField's own entity
		// listener, not the document listener.
		periodTimeField.addEntityListener((e) -> notifyChangeListeners());
		
		iY+=25;
		JLabel xDelPolicyLabel = new JLabel(Common.getStr("DBSyncParamEditTab.DelPolicy.Label"));
    	xDelPolicyLabel.setBounds(10, iY, 290, 20);
    	xParamsPanel.add(xDelPolicyLabel);
    	delPolicyCombo = new FilterableComboBox();
    	delPolicyCombo.setBounds(310, iY, 390, 20);
    	xParamsPanel.add(delPolicyCombo);
    	delPolicyCombo.addItem(DelPolicy.DELETE);
		delPolicyCombo.addItem(DelPolicy.MOVE);
		// The items are added before this listener is registered, so their initial selection does
		// not reach it. The listener refers to delDepartmentPanel, which is created a few lines
		// below, before any user or cfgToPanel selection can fire it.
		delPolicyCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The department-name row is only relevant when deleted employees are moved, so it
				// is shown only for MOVE.
				delDepartmentPanel.setVisible(delPolicyCombo.getSelectedItem() == DelPolicy.MOVE);
				notifyChangeListeners();
			}
		});

		iY+=25;
		// The label and field are placed inside their own null-layout panel at x offsets 0 and
		// 290. Hiding this one panel therefore hides the whole row together.
		delDepartmentPanel = new JPanel(null);
		delDepartmentPanel.setBounds(20, iY, 680, 20);
		xParamsPanel.add(delDepartmentPanel);
			JLabel xDelDepartmentLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.DeletedEmployeesDepartmentName"));
			xDelDepartmentLabel.setBounds(0, 0, 290, 20);
			delDepartmentPanel.add(xDelDepartmentLabel);
			delDepartmentField = new TextFieldWithContextMenu();
			delDepartmentField.setBounds(290, 0, 390, 20);
			delDepartmentPanel.add(delDepartmentField);
			// This field notifies listeners on its action event and, like the other fields, on
			// every keystroke through the document listener.
			delDepartmentField.getDocument().addDocumentListener(documentListener);
			delDepartmentField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					notifyChangeListeners();
				}
			});


		iY += 25;
		// The titled box is 65 px tall. iY advances by exactly that amount after the test button,
		// so the next row starts directly below the box.
		JPanel xODBCStringPanel = new JPanel(new BorderLayout());
		xODBCStringPanel.setBounds(10, iY, 620, 65);
		xODBCStringPanel.setBorder(new TitledBorder(Common.getStr("DBSyncParamEditTab.ODBCString")));
		xParamsPanel.add(xODBCStringPanel);
		odbcStringArea = new TextAreaWithContextMenu();
		JScrollPane xODBCStringPane = new JScrollPane(odbcStringArea);
		xODBCStringPanel.add(xODBCStringPane, BorderLayout.CENTER);
		odbcStringArea.getDocument().addDocumentListener(documentListener);
		
		connectTestButton = new JButton(Common.getStr("DBSyncParamEditTab.ODBCTest"));
		// The button is placed 20 px below the box's top edge so it lines up with the text area
		// inside the titled border.
		connectTestButton.setBounds(635, iY + 20, 70, 35);
		connectTestButton.setFocusPainted(false);
		xParamsPanel.add(connectTestButton);
		connectTestButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { onConnectTestButtonClick(); } } );
		iY += 65;
		
		// Label width; fields start at iW + 20 = 430 so they clear the labels.
		int iW = 410;
		JLabel xPTableLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_Table"));
		xPTableLabel.setBounds(10, iY, iW, 20);
		xParamsPanel.add(xPTableLabel);

		iY += 25;
		JLabel xPTableNameLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.TableName"));
		xPTableNameLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPTableNameLabel);
		pTableNameField = new TextFieldWithContextMenu();
		// Required-field rule: only the empty string fails, so a value of spaces passes. The same
		// rule is repeated for all eleven validated fields.
		pTableNameValidator = new AbstractTextFieldValidator()
				{ public boolean validate(String value) { return !"".equals(value); } };
		pTableNameValidator.bindTo(pTableNameField);
		pTableNameField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pTableNameField);
		pTableNameField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xPIDLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_ID"));
		xPIDLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPIDLabel);
		pIDField = new TextFieldWithContextMenu();
		pIDValidator =
				new AbstractTextFieldValidator()
					{ public boolean validate(String value) { return !"".equals(value); } };
		pIDValidator.bindTo(pIDField);
		pIDField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pIDField);
		pIDField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xPTabNumberLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_TN"));
		xPTabNumberLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPTabNumberLabel);
		pTabNumberField = new TextFieldWithContextMenu();
		pTabNumberField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pTabNumberField);
		pTabNumberField.getDocument().addDocumentListener(documentListener);
		// This field has no validator and may stay empty. It gets a plain border in the theme's
		// default color, like the other optional fields (TN, FAM, OTC, IDPODR, DOLZHN, DEL, PERSK
		// and D_UPID).
		pTabNumberField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		
		iY += 25;
		JLabel xPFamNameLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_FAM"));
		xPFamNameLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPFamNameLabel);
		pFamNameField = new TextFieldWithContextMenu();
		pFamNameField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pFamNameField);
		pFamNameField.getDocument().addDocumentListener(documentListener);
		pFamNameField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

		iY += 25;
		JLabel xPNameLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_NAME"));
		xPNameLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPNameLabel);
		pNameField = new TextFieldWithContextMenu();
		pNameValidator = new AbstractTextFieldValidator()
		{ public boolean validate(String value) { return !"".equals(value); } };
		pNameValidator.bindTo(pNameField);
		pNameField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pNameField);
		pNameField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xPOtchNameLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_OTC"));
		xPOtchNameLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPOtchNameLabel);
		pOtchNameField = new TextFieldWithContextMenu();
		pOtchNameField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pOtchNameField);
		pOtchNameField.getDocument().addDocumentListener(documentListener);
		pOtchNameField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		
		iY += 25;
		JLabel xPIDPodrLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_IDPODR"));
		xPIDPodrLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPIDPodrLabel);
		pIDPodrField = new TextFieldWithContextMenu();
		pIDPodrField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pIDPodrField);
		pIDPodrField.getDocument().addDocumentListener(documentListener);
		pIDPodrField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		
		iY += 25;
		JLabel xPDolzhnLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_DOLZHN"));
		xPDolzhnLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPDolzhnLabel);
		pDolzhnField = new TextFieldWithContextMenu();
		pDolzhnField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pDolzhnField);
		pDolzhnField.getDocument().addDocumentListener(documentListener);
		pDolzhnField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		
		iY += 25;
		JLabel xPDelDateLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_DEL"));
		xPDelDateLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xPDelDateLabel);
		pDelDateField = new TextFieldWithContextMenu();
		pDelDateField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(pDelDateField);
		pDelDateField.getDocument().addDocumentListener(documentListener);
		pDelDateField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        iY += 25;
        JLabel xPPerskLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.P_PERSK"));
        xPPerskLabel.setBounds(20, iY, iW, 20);
        xParamsPanel.add(xPPerskLabel);
        pPerskField = new TextFieldWithContextMenu();
        pPerskField.setBounds(iW + 20, iY, 200, 20);
        xParamsPanel.add(pPerskField);
        pPerskField.getDocument().addDocumentListener(documentListener);
        pPerskField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

        iY += 25;
		peopleTableTestButton = new JButton(Common.getStr("SapnlExtDbSyncEditTab.TestPeople"));
		peopleTableTestButton.setBounds(20, iY, 300, 20);
		xParamsPanel.add(peopleTableTestButton);
		peopleTableTestButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { onPeopleTestButtonClick(); } });

		// A 30 px step instead of 25 leaves a visual gap between the P group and the D group
		// header.
		iY += 30;
		JLabel xDTableLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.D_Table"));
		xDTableLabel.setBounds(10, iY, iW, 20);
		xParamsPanel.add(xDTableLabel);

		iY += 25;
		JLabel xDTableNameLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.TableName"));
		xDTableNameLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xDTableNameLabel);
		dTableNameField = new TextFieldWithContextMenu();
		dTableNameValidator =
					new AbstractTextFieldValidator()
							{ public boolean validate(String value) { return !"".equals(value); } };
		dTableNameValidator.bindTo(dTableNameField);
		dTableNameField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(dTableNameField);
		dTableNameField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xDIDLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.D_ID"));
		xDIDLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xDIDLabel);
		dIDField = new TextFieldWithContextMenu();
		dIDValidator =
				new AbstractTextFieldValidator()
					{ public boolean validate(String value) { return !"".equals(value); } };
		dIDValidator.bindTo(dIDField);
		dIDField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(dIDField);
		dIDField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xDUpIDLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.D_UPID"));
		xDUpIDLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xDUpIDLabel);
		dUpIDField = new TextFieldWithContextMenu();
		dUpIDField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(dUpIDField);
		dUpIDField.getDocument().addDocumentListener(documentListener);
		dUpIDField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

		iY += 25;
		JLabel xDNameLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.D_NAME"));
		xDNameLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xDNameLabel);
		dNameField = new TextFieldWithContextMenu();
		dNameValidator =
				new AbstractTextFieldValidator()
					{ public boolean validate(String value) { return !"".equals(value); } };
		dNameValidator.bindTo(dNameField);
		dNameField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(dNameField);
		dNameField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		podrTableTestButton = new JButton(Common.getStr("SapnlExtDbSyncEditTab.TestPodr"));
		podrTableTestButton.setBounds(20, iY, 300, 20);
		xParamsPanel.add(podrTableTestButton);
		podrTableTestButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { onPodrTestButtonClick(); } });

		iY += 30;
		JLabel xGRTableLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.GR_Table"));
		xGRTableLabel.setBounds(10, iY, iW, 20);
		xParamsPanel.add(xGRTableLabel);
		
		iY += 25;
		JLabel xGRTableNameLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.TableName"));
		xGRTableNameLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xGRTableNameLabel);
		gRTableNameField = new TextFieldWithContextMenu();
		gRTableNameValidator =
					new AbstractTextFieldValidator()
							{ public boolean validate(String value) { return !"".equals(value); } };
		gRTableNameValidator.bindTo(gRTableNameField);
		gRTableNameField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(gRTableNameField);
		gRTableNameField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xGRPerNrLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.GR_PERNR"));
		xGRPerNrLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xGRPerNrLabel);
		gRPerNrField = new TextFieldWithContextMenu();
		gRPerNrValidator =
				new AbstractTextFieldValidator()
					{ public boolean validate(String value) { return !"".equals(value); } };
		gRPerNrValidator.bindTo(gRPerNrField);
		gRPerNrField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(gRPerNrField);
		gRPerNrField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xGRDatUmFieldLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.GR_DATUM"));
		xGRDatUmFieldLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xGRDatUmFieldLabel);
		gRDatUmField = new TextFieldWithContextMenu();
		gRDatUmValidator =
				new AbstractTextFieldValidator()
					{ public boolean validate(String value) { return !"".equals(value); } };
		gRDatUmValidator.bindTo(gRDatUmField);
		gRDatUmField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(gRDatUmField);
		gRDatUmField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xGRTimeBeginLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.GR_TIMEBEGIN"));
		xGRTimeBeginLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xGRTimeBeginLabel);
		gRTimeBeginField = new TextFieldWithContextMenu();
		gRTimeBeginValidator =
				new AbstractTextFieldValidator()
					{ public boolean validate(String value) { return !"".equals(value); } };
		gRTimeBeginValidator.bindTo(gRTimeBeginField);
		gRTimeBeginField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(gRTimeBeginField);
		gRTimeBeginField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		JLabel xGRTimeEndLabel = new JLabel(Common.getStr("SapnlExtDbSyncEditTab.GR_TIMEEND"));
		xGRTimeEndLabel.setBounds(20, iY, iW, 20);
		xParamsPanel.add(xGRTimeEndLabel);
		gRTimeEndField = new TextFieldWithContextMenu();
		gRTimeEndValidator =
				new AbstractTextFieldValidator()
					{ public boolean validate(String value) { return !"".equals(value); } };
		gRTimeEndValidator.bindTo(gRTimeEndField);
		gRTimeEndField.setBounds(iW + 20, iY, 200, 20);
		xParamsPanel.add(gRTimeEndField);
		gRTimeEndField.getDocument().addDocumentListener(documentListener);

		iY += 25;
		gRTableTestButton = new JButton(Common.getStr("SapnlExtDbSyncEditTab.TestGr"));
		gRTableTestButton.setBounds(20, iY, 300, 20);
		xParamsPanel.add(gRTableTestButton);
		gRTableTestButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { onGRTestButtonClick(); } });
		iY += 25;
		
		// The height is the final iY. Tracing the increments from 2 gives 777, so the scrollable
		// area is 700 x 777.
		xParamsPanel.setPreferredSize(new Dimension(700, iY));
}

	/**
	 * The checks are chained with ||, so evaluation stops at the first failing validator and the
	 * later ones are not run. A single generic error is shown. Only the eleven bound fields are
	 * checked; the optional fields and the ODBC string are never validated here.
	 */
	@Override
	public boolean validateData()
	{
		if ( !pTableNameValidator.validate()       ||
			 !pIDValidator.validate()              ||
		     !pNameValidator.validate()            ||
			 !dTableNameValidator.validate()       ||
		     !dIDValidator.validate()              ||
		     !dNameValidator.validate()			   ||
			 !gRTableNameValidator.validate()      ||
			 !gRPerNrValidator.validate()          ||
			 !gRDatUmValidator.validate()          ||
			 !gRTimeBeginValidator.validate()      ||
			 !gRTimeEndValidator.validate()
		   )
		{
			Common.error(this, Common.getStr("SapnlExtDbSyncEditTab.IncorrectParameters"));
			return false;
		}
		
		return true;
	}

	@Override
	public void cfgToPanel()
	{
		// Only the value 1 counts as enabled; any other stored integer loads as disabled.
		boolean isEnabled = Globals.get().getInt("SAPNL_ENABLED") == 1;
		enabledCheck.setSelected(isEnabled);
		scrollPane.setVisible(isEnabled);

		periodTimeField.setSeconds(Globals.get().getInt("SAPNL_PERIOD"));
		// The stored text must be exactly DELETE or MOVE, since valueOf accepts only a constant's
		// exact name.
		delPolicyCombo.setSelectedItem(DelPolicy.valueOf(Globals.get().getString("SAPNL_DEL_POLICY")));
		
		// A stored value starting with "$" is treated as a resource key: the rest after the "$" is
		// looked up with Common.getStr. For example, "$Key" displays getStr("Key"). panelToCfg
		// later saves the displayed text, not the "$" form.
		if (Globals.get().getString("SAPNL_DEL_DEP").startsWith("$"))
			delDepartmentField.setText(Common.getStr(Globals.get().getString("SAPNL_DEL_DEP").substring(1)));
		else
			delDepartmentField.setText(Globals.get().getString("SAPNL_DEL_DEP"));

		odbcStringArea.setText(Globals.get().getString("SAPNL_ODBCSTRING"));

		// Each setText replaces the document's text, which fires the shared document listener.
		// Loading therefore also notifies the change listeners.
		pTableNameField.setText(Globals.get().getString("SAPNL_P_TABLE"));
		pIDField.setText(Globals.get().getString("SAPNL_P_ID"));
		pTabNumberField.setText(Globals.get().getString("SAPNL_P_TN"));
		pFamNameField.setText(Globals.get().getString("SAPNL_P_FAM"));
		pNameField.setText(Globals.get().getString("SAPNL_P_NAME"));
		pOtchNameField.setText(Globals.get().getString("SAPNL_P_OTC"));
		pIDPodrField.setText(Globals.get().getString("SAPNL_P_IDPODR"));
		pDolzhnField.setText(Globals.get().getString("SAPNL_P_DOLZHN"));
		pDelDateField.setText(Globals.get().getString("SAPNL_P_DEL"));
        pPerskField.setText(Globals.get().getString("SAPNL_P_PERSK"));
		
		dTableNameField.setText(Globals.get().getString("SAPNL_D_TABLE"));
		dIDField.setText(Globals.get().getString("SAPNL_D_ID"));
		dUpIDField.setText(Globals.get().getString("SAPNL_D_UPID"));
		dNameField.setText(Globals.get().getString("SAPNL_D_NAME"));
		
		gRTableNameField.setText(Globals.get().getString("SAPNL_G_TABLE"));
		gRPerNrField.setText(Globals.get().getString("SAPNL_G_PERNR"));
		gRDatUmField.setText(Globals.get().getString("SAPNL_G_DATUM"));
		gRTimeBeginField.setText(Globals.get().getString("SAPNL_G_TBEGIN"));
		gRTimeEndField.setText(Globals.get().getString("SAPNL_G_TEND"));
		
		// Set explicitly so the department row matches the loaded policy, whether or not the combo
		// fired its listener during setSelectedItem.
		delDepartmentPanel.setVisible(delPolicyCombo.getSelectedItem() == DelPolicy.MOVE);

		updateUI();
	}

	@Override
	public void panelToCfg()
	{
		// Every key is written on each save, including fields that are hidden because sync is
		// disabled or the policy is DELETE.
		Globals.get().setInt("SAPNL_ENABLED",       enabledCheck.isSelected() ? 1 : 0);
		Globals.get().setInt("SAPNL_PERIOD",        periodTimeField.getSeconds());
		// The cast holds because only DelPolicy constants are ever added to the combo.
		Globals.get().setString("SAPNL_DEL_POLICY", ((DelPolicy)delPolicyCombo.getSelectedItem()).name());
		Globals.get().setString("SAPNL_DEL_DEP",    delDepartmentField.getText());
		Globals.get().setString("SAPNL_ODBCSTRING", odbcStringArea.getText());
		Globals.get().setString("SAPNL_P_TABLE",    pTableNameField.getText());
		Globals.get().setString("SAPNL_P_ID",       pIDField.getText());
		Globals.get().setString("SAPNL_P_TN",       pTabNumberField.getText());
		Globals.get().setString("SAPNL_P_FAM",      pFamNameField.getText());
		Globals.get().setString("SAPNL_P_NAME",     pNameField.getText());
		Globals.get().setString("SAPNL_P_OTC",      pOtchNameField.getText());
		Globals.get().setString("SAPNL_P_IDPODR",   pIDPodrField.getText());
		Globals.get().setString("SAPNL_P_DOLZHN",   pDolzhnField.getText());
		Globals.get().setString("SAPNL_P_DEL",      pDelDateField.getText());
        Globals.get().setString("SAPNL_P_PERSK",    pPerskField.getText());
		Globals.get().setString("SAPNL_D_TABLE",    dTableNameField.getText());
		Globals.get().setString("SAPNL_D_ID",       dIDField.getText());
		Globals.get().setString("SAPNL_D_UPID",     dUpIDField.getText());
		Globals.get().setString("SAPNL_D_NAME",     dNameField.getText());
		Globals.get().setString("SAPNL_G_TABLE",    gRTableNameField.getText());
		Globals.get().setString("SAPNL_G_PERNR",    gRPerNrField.getText());
		Globals.get().setString("SAPNL_G_DATUM",    gRDatUmField.getText());
		Globals.get().setString("SAPNL_G_TBEGIN",   gRTimeBeginField.getText());
		Globals.get().setString("SAPNL_G_TEND",     gRTimeEndField.getText());

		// After the keys are written, an async message with only the parameters-changed header is
		// sent to the server. A send failure is logged and otherwise ignored, and the values
		// already written to Globals stay in place.
		try
		{
			Message message = new Message();
			message.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCSAP_PARAMSCHA);
			Server.get().sendAsync(message);
		}
		catch (Exception ex) { Common.logException("SapnlExtDbSyncEditTab", ex); }
	}

	// type: 0 - connection test, 1 - people table, 2 - departments table, 3 - GR table
	private void test(int type)
	{
		// The request carries a header, then an int that is 0 for the connection test and 2 for
		// any query test, then the ODBC string. Types 1 to 3 also append a SELECT built by joining
		// the field texts. For example, D fields "ID", "UP", "NM" and table "DEP" give "SELECT
		// ID,UP,NM FROM DEP". Type 0 sends no query.
		Message request = new Message();
		try
		{
			request.putRequestHeader(ServerProtocol.GATE_ODBCTEST_REQUEST);
			request.putInt(type == 0 ? 0 : 2);
			request.putStr(odbcStringArea.getText());
			if (type == 1) request.putStr(
					"SELECT " + pIDField.getText() + "," + pTabNumberField.getText() + "," +
			                pFamNameField.getText() + "," + pNameField.getText() + "," +
			                pOtchNameField.getText() + "," + pIDPodrField.getText() + "," +
			                pDolzhnField.getText() + "," + pDelDateField.getText() + "," +
                            pPerskField.getText()+" FROM " + pTableNameField.getText());
			if (type == 2) request.putStr("SELECT " + dIDField.getText() + "," + dUpIDField.getText() + "," + dNameField.getText() +
					" FROM " + dTableNameField.getText());
			if (type == 3) request.putStr("SELECT " + gRPerNrField.getText() + "," + gRDatUmField.getText() + "," +
					gRTimeBeginField.getText() + "," + gRTimeEndField.getText() + " FROM " + gRTableNameField.getText());
		}
		catch (Exception ex) { Common.logException(ex); }

		// The dialog's owner is the nearest JDialog ancestor of this tab. getAncestorOfClass
		// returns null when the tab is not inside a dialog.
		RequestWaitDialog requestWaitDialog = new RequestWaitDialog(
				(JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this), "");
		requestWaitDialog.setRequestMessage(request);
		requestWaitDialog.start();

		Message reply = requestWaitDialog.getReplyMessage();
		// A missing reply is reported to the user as a timeout, and nothing more is read.
		if (reply == null)
		{
			Common.error(
				(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
				Common.getStr("DBSyncParamEditTab.Tests.Odbc.TimedOut"));
			return;
		}
		
		// The reply starts with an int result. 0 goes straight to the success branch; any other
		// value means a list of error records follows.
		int result = -1;
		try
		{
			result = reply.extractInt();
		}
		catch (Exception xE)
		{
			Common.logException(xE);
			Common.error(
					(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
					Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
			return;
		}
		if (result != 0)
		{
			try
			{
				// The int that follows a non-zero result is read to move past it. The value shown
				// to the user is each record's own native code, read further down.
				result = reply.extractInt();
			}
			catch (Exception xE)
			{
				Common.logException(xE);
				Common.error(
						(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
						Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
				return;
			}

			String info = new String("");
			// Records are read until an empty text string marks the end. Each record is a text, a
			// status string and a native int. Any read error stops the loop with the WrongMsg
			// error instead.
			while (true)
			{
				String text = new String();
				try
				{
					text = reply.extractStr();
				}
				catch (Exception xE)
				{
					Common.logException(xE);
					Common.error(
							(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
							Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
					return;
				}
				// The terminating empty string ends parsing. The accumulated records are shown
				// under the query-failed title for types 1 to 3 and under the ODBC-failed title
				// for the connection test.
				if ("".equals(text))
				{
					if (type != 0) InfoTextDialog.execute(
						(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
						Common.getStr("DBSyncParamEditTab.Tests.Query.TestFailed"), info);
					else InfoTextDialog.execute(
							(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
							Common.getStr("DBSyncParamEditTab.Tests.Odbc.TestFailed"), info);
					return;
				}
				String status = new String();
				try
				{
					status = reply.extractStr();
					result = -1;
				}
				catch (Exception xE)
				{
					Common.logException(xE);
					Common.error(
							(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
							Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
					return;
				}
				try
				{
					result = reply.extractInt();
				}
				catch (Exception xE)
				{
					Common.logException(xE);
					Common.error(
							(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
							Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
					return;
				}
				
				// Each record adds three lines. For example, text "E1", status "S1" and code 5
				// become "E1", then the Status label plus "S1", then the Native label plus 5.
				info += (text + "\n" +
						 Common.getStr("DBSyncParamEditTab.Tests.Odbc.Status") + status + "\n" +
						 Common.getStr("DBSyncParamEditTab.Tests.Odbc.Native") + result + "\n");
			}
		}
		
		// On success, query tests also carry a row count, which is inserted into the success
		// message. The connection test reads nothing further.
		if (type != 0)
		{
			int rows = -1;
			try
			{
				rows = reply.extractInt();
			}
			catch (Exception xE)
			{
				Common.logException(xE);
				Common.error(
						(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
						Common.getStr("DBSyncParamEditTab.Tests.Odbc.WrongMsg"));
				return;
			}
			Common.info(
				(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
				Common.getStr("DBSyncParamEditTab.Tests.Query.TestSuccessful", rows));
		}
		else
		{
			Common.info(
					(JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this),
					Common.getStr("DBSyncParamEditTab.Tests.Odbc.TestSuccessful"));
		}
	}

	/**
	 * Each button handler passes its fixed type code to test: 0 for connect, 1 for P, 2 for D and
	 * 3 for GR, matching the branches that build the query.
	 */
	public void onConnectTestButtonClick()
	{
		test(0);
	}
	
	public void onPeopleTestButtonClick()
	{
		test(1);
	}

	public void onPodrTestButtonClick()
	{
		test(2);
	}
	
	public void onGRTestButtonClick()
	{
		test(3);
	}
}
