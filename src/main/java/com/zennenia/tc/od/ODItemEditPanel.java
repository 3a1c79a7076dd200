/*
 * Builds a fixed-position Swing form for one OD item: an optional employee chooser, a number, a
 * type with its read-only code, begin and end date-plus-time, and a description. A user edit
 * reaches notifyListeners through a document, combo, picker or time-field listener. The public
 * setters raise suppressChanges around their updates, so values loaded from code don't raise
 * notifications. setMult and setSingle rearrange the same controls: multiple mode adds two
 * checkboxes that gate editing of begin and end time, and single mode hides them. Each mode switch
 * ends by letting the active user's edit flag turn controls off.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class ODItemEditPanel extends JPanel implements Notifier
{
	private JLabel empsLabel;
	private EmpsChoosePanel empsNamePanel;

	private JLabel numberLabel;
	private RestrictedField numberField;

	private JLabel typesLabel;
	private ODTypesCombo  typesCombo;

	private JLabel        codeLabel;
	private JLabel        codeField;

	/**
	 * Shown only in multiple mode; when checked, the begin chooser and field become editable and
	 * isChangedBeginTime reports true.
	 */
	private JCheckBox       changeBeginTime;
	private JLabel          beginTimeLabel;
	private SpnxDatePicker     beginTimeChooser;
	private FlexibleTextField beginTimeField;
	private DayTimeFieldValidator beginTimeValidator;
	/**
	 * Holds the last begin time set by setBeginTime or by a valid edit; getBeginTime rebuilds its
	 * result from the controls instead of reading this.
	 */
	private Date beginTime;

	private JCheckBox       changeEndTime;
	private JLabel        endTimeLabel;
	private SpnxDatePicker     endTimeChooser;
	private FlexibleTextField endTimeField;
	private DayTimeFieldValidator endTimeValidator;
	private Date endTime;

	private JLabel         descLabel;
	private RestrictedArea descArea;
	private JScrollPane    scrollPane;

	/**
	 * Starts true so nothing is reported while the constructor builds controls; the first
	 * setBeginTime call clears it, and every setter sets it true around its update and false
	 * afterwards.
	 */
	private boolean suppressChanges = true;
    private boolean isVisibleEmpCtrl;

	public ODItemEditPanel(boolean isVisibleEmpCtrl)
    {
		setLayout(null);
        this.isVisibleEmpCtrl = isVisibleEmpCtrl;
		// Rows are laid out top-down from y, 25 px per plain row and 30 px per date-time row, so
		// the form ends at 250 px without the employee row and at 275 px with it.
		int y = 5;

        empsLabel = new JLabel(Common.getStr("ODItemEditPanel.EmpsLabel"));
        empsLabel.setBounds(10,y,150,20);
        empsLabel.setVisible(this.isVisibleEmpCtrl);
        add(empsLabel);
        empsNamePanel = new EmpsChoosePanel();
        empsNamePanel.setBounds(160,y,190,20);
        empsNamePanel.setVisible(this.isVisibleEmpCtrl);
        empsNamePanel.addNotifierListener(() -> {
            if (!suppressChanges) notifyListeners();
        });
        add(empsNamePanel);
        // The employee row takes vertical space only when shown, so hiding it leaves no gap.
        y += (this.isVisibleEmpCtrl) ? 25 : 0;

		numberLabel = new JLabel(Common.getStr("ODItemEditPanel.NumberLabel"));
		numberLabel.setBounds(10,y,150,20);
		add(numberLabel);

		numberField = new RestrictedField(32);
		numberField.setBounds(160,y,190,20);
		// Only insert and remove notify; changedUpdate reports attribute changes, which a plain
		// text field doesn't produce.
		numberField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { if (!suppressChanges) notifyListeners(); }
			@Override
			public void removeUpdate(DocumentEvent e) { if (!suppressChanges) notifyListeners(); }
			@Override
			public void changedUpdate(DocumentEvent e) {}
		});
		add(numberField);
		y+=25;

		typesLabel = new JLabel(Common.getStr("ODItemEditPanel.TypesLabel"));
		typesLabel.setBounds(10,y,150,20);
		add(typesLabel);

		typesCombo = new ODTypesCombo();
		typesCombo.setBounds(160,y,190,20);
		// The combo's notification also refreshes the code label through onChangeSelectedType.
		typesCombo.addNotifierListener(() -> onChangeSelectedType());
		add(typesCombo);
		y+=25;

		codeLabel = new JLabel(Common.getStr("ODItemEditPanel.CodeLabel"));
		codeLabel.setBounds(10,y,150,20);
		add(codeLabel);

		codeField = new JLabel();
		codeField.setBounds(160,y,190,20);
		codeField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		// Shows the code of the combo's initial selection; later selections are handled by
		// onChangeSelectedType.
		if (typesCombo.getSelection() != null)
			codeField.setText(typesCombo.getSelection().getCode());
		add(codeField);
		y+=25;

		// Each time field gets its own formatter, since a formatter serves only one field at a
		// time; if creating them fails, fatalError is reported and the fields get a null formatter.
		MaskFormatter xTimeFormatter = null, xEndTimeFormatter = null;
		try
		{
			xTimeFormatter = new MaskFormatter("##:##");
			// Digits not yet typed show as 0 instead of the default blank placeholder.
			xTimeFormatter.setPlaceholderCharacter('0');
			xEndTimeFormatter = new MaskFormatter("##:##");
			xEndTimeFormatter.setPlaceholderCharacter('0');
		}
		catch (Exception xE)
		{
			Common.fatalError(MainWindow.get(),"Exception during MaskFormatter creation: "+xE);
		}

		changeBeginTime = new JCheckBox(Common.getStr("ODItemEditPanel.ChangeBeginTime"));
		// Only sized here; setMult gives it a location when the checkbox is shown.
		changeBeginTime.setSize(new Dimension(300,20));
		changeBeginTime.setVisible(false);
		changeBeginTime.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onChangeBeginTimeCheckClick();
			}
		});

		add(changeBeginTime);

		beginTimeLabel = new JLabel(Common.getStr("ODItemEditPanel.BeginTimeLabel"));
		beginTimeLabel.setBounds(10,y,150,25);
		add(beginTimeLabel);

		beginTimeChooser = new SpnxDatePicker(true,false);
		beginTimeChooser.setBounds(160,y,138,25);
		// The default begin is the current date passed through Common.truncDate; endTime below
		// defaults to one minute later.
		beginTime = Common.truncDate(new Date());
		// A date pick is applied only when the time field also validates, so beginTime is never
		// rebuilt from invalid HH:MM text.
		beginTimeChooser.addPropertyChangeListener("value",evt -> {
			if (!suppressChanges)
				if (beginTimeValidator.validate())
					onChangeBeginDate();
		});
		add(beginTimeChooser);

		beginTimeField = new FlexibleTextField(xTimeFormatter);
		beginTimeField.setBounds(300,y,50,25);
		beginTimeField.setCycleSelectionMode(true);
		beginTimeField.setGainedFocusSelectionMode(true);
		beginTimeValidator = new DayTimeFieldValidator();
		beginTimeValidator.bindTo(beginTimeField);
		// The same rule applies to typed times: only a valid entry updates beginTime and notifies.
		beginTimeField.addEntityListener(e -> { if (!suppressChanges) if (beginTimeValidator.validate()) onChangeBeginDate(); });
		add(beginTimeField);

		// Fills the chooser and field from the default; this call also clears suppressChanges for
		// the rest of construction.
		setBeginTime(beginTime);
		y+=30;

		changeEndTime = new JCheckBox(Common.getStr("ODItemEditPanel.ChangeEndTime"));
		changeEndTime.setSize(new Dimension(300,20));
		changeEndTime.setVisible(false);
		changeEndTime.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onChangeEndTimeCheckClick();
			}
		});
		add(changeEndTime);

		endTimeLabel = new JLabel(Common.getStr("ODItemEditPanel.EndTimeLabel"));
		endTimeLabel.setBounds(10,y,150,25);
		add(endTimeLabel);

		endTimeChooser = new SpnxDatePicker(true,false);
		endTimeChooser.setBounds(160,y,138,25);
		// 60*1000 ms puts the default end one minute after the default begin, e.g. 00:00 gives
		// 00:01.
		endTime = new Date(beginTime.getTime() + 60*1000);
		endTimeChooser.addPropertyChangeListener("value",evt -> {
			if (!suppressChanges)
				if (endTimeValidator.validate())
					onChangeEndDate();
		});
		add(endTimeChooser);

		endTimeField = new FlexibleTextField(xEndTimeFormatter);
		endTimeField.setBounds(300,y,50,25);
		endTimeField.setCycleSelectionMode(true);
		endTimeField.setGainedFocusSelectionMode(true);
		endTimeValidator = new DayTimeFieldValidator();
		endTimeValidator.bindTo(endTimeField);
		endTimeField.addEntityListener(e -> { if (!suppressChanges) if (endTimeValidator.validate()) onChangeEndDate(); });
		add(endTimeField);
		setEndTime(endTime);
		y+=30;

		descLabel = new JLabel(Common.getStr("ODItemEditPanel.DescLabel"));
		descLabel.setBounds(10,y,150,20);
		add(descLabel);
		y+=25;

		descArea = new RestrictedArea(0,0,1023);
		// Unlike the number field, all three document events notify here.
		descArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { if (!suppressChanges) notifyListeners();	}
			@Override
			public void removeUpdate(DocumentEvent e) { if (!suppressChanges) notifyListeners(); }
			@Override
			public void changedUpdate(DocumentEvent e) { if (!suppressChanges) notifyListeners(); }
		});
		scrollPane = new JScrollPane(descArea);
		scrollPane.setBounds(10,y,340,80);
		add(scrollPane);
		y+=85;

		// The panel height follows the last y, so containers can size themselves to it.
		setSize(new Dimension(360,y));
	}

	/**
	 * Switches to editing several items at once: the type combo goes to multi mode, begin and end
	 * reset to midnight today and 00:01 and stay locked until their checkbox is checked, and each
	 * checkbox gets a 25 px row above its time row. Without the employee row the code label sits
	 * at 55, so the checkboxes land at 80 and 135, the time rows at 105 and 160, and the height
	 * becomes 300 instead of 250.
	 */
	public void setMult()
	{
		Date defaultBegin = Common.truncDate(new Date()); // begin time
		// With defaultBegin at midnight, defaultEnd is 00:01 on the same day.
		Date defaultEnd = new Date(defaultBegin.getTime() + 60*1000); // default end time by begin time

		typesCombo.setMult(true);

		// Starts the time block right below the code row, so the layout follows whether the
		// employee row is shown.
		int y = codeLabel.getLocation().y + 25;

		changeBeginTime.setVisible(true);
		changeEndTime.setVisible(true);
		changeBeginTime.setSelected(false);
		changeEndTime.setSelected(false);

		changeBeginTime.setLocation(10,y);
		y+=25;

		beginTimeLabel.setLocation(10,y);
		beginTimeChooser.setLocation(160,y);
		beginTimeField.setLocation(300,y);
		setBeginTime(defaultBegin);
		// Stays locked until the checkbox is checked; onChangeBeginTimeCheckClick toggles this.
		beginTimeChooser.setEnabled(false);
		beginTimeField.setEditable(false);

		y+=30;
		changeEndTime.setLocation(10,y);
		y+=25;

		endTimeLabel.setLocation(10,y);
		endTimeChooser.setLocation(160,y);
		endTimeField.setLocation(300,y);
		setEndTime(defaultEnd);
		endTimeChooser.setEnabled(false);
		endTimeField.setEditable(false);

		y+=30;
		descLabel.setLocation(10,y);
		y+=25;
		scrollPane.setLocation(10,y);
		y+=85;

		setSize(new Dimension(360,y));
		// Runs last so the permission flag can disable controls that were just enabled.
		updateControlsState();
	}

	/**
	 * Restores the constructor layout, 250 px high without the employee row, and enables the time
	 * controls again; the checkboxes are hidden and cleared, so isChangedBeginTime and
	 * isChangedEndTime report false.
	 */
	public void setSingle()
	{
		typesCombo.setMult(false);

		int y = codeLabel.getLocation().y + 25;

		changeBeginTime.setVisible(false);
		changeEndTime.setVisible(false);
		changeBeginTime.setSelected(false);
		changeEndTime.setSelected(false);

		beginTimeLabel.setLocation(10,y);
		beginTimeChooser.setLocation(160,y);
		beginTimeField.setLocation(300,y);
		beginTimeChooser.setEnabled(true);
		beginTimeField.setEditable(true);

		y+=30;
		endTimeLabel.setLocation(10,y);
		endTimeChooser.setLocation(160,y);
		endTimeField.setLocation(300,y);
		endTimeChooser.setEnabled(true);
		endTimeField.setEditable(true);

		y+=30;
		descLabel.setLocation(10,y);
		y+=25;
		scrollPane.setLocation(10,y);
		y+=85;

		setSize(new Dimension(360,y));
		updateControlsState();
	}
	
	/**
	 * Rebuilds beginTime from the chooser's date and the field's text; its callers run it only
	 * after the validator accepts the text.
	 */
	private void onChangeBeginDate()
	{
		beginTime = Common.createDate(beginTimeChooser.getSelectedDate(), beginTimeField.getText(), false);
		notifyListeners();
	}

	private void onChangeEndDate()
	{
		endTime = Common.createDate(endTimeChooser.getSelectedDate(), endTimeField.getText(), false);
		notifyListeners();
	}

	/**
	 * The checkbox state decides whether the begin controls are editable, and toggling it counts
	 * as a change for listeners.
	 */
	private void onChangeBeginTimeCheckClick()
	{
		beginTimeChooser.setEnabled(changeBeginTime.isSelected());
		beginTimeField.setEditable(changeBeginTime.isSelected());
		if (!suppressChanges)
			notifyListeners();
	}

	private void onChangeEndTimeCheckClick()
	{
		endTimeChooser.setEnabled(changeEndTime.isSelected());
		endTimeField.setEditable(changeEndTime.isSelected());
		if (!suppressChanges)
			notifyListeners();
	}

    public void setEmpsId(Set<Integer> xEmpsId)
    {
        // Raises suppressChanges so callbacks fired by the control itself don't notify; the flag
        // is left false afterwards whatever it was before, as in every setter here.
        suppressChanges = true;
        empsNamePanel.setSet(xEmpsId);
        suppressChanges = false;
    }

    public Set<Integer> getEmpsId()
    {
	    return empsNamePanel.getSet();
    }

	public void setNumber(String sNumber)
	{
		suppressChanges = true;
		numberField.setText(sNumber);
		suppressChanges = false;
	}

	public String getNumber()
	{
		return numberField.getText();
	}
	
	public void setODType(ODType xType)
	{
		suppressChanges = true;
		typesCombo.setSelection(xType);
		suppressChanges = false;
	}

	public ODType getODType()
	{
		return typesCombo.getSelection();
	}
	
	public void setBeginTime(Date xBeginTime)
	{
		suppressChanges = true;

		beginTime = xBeginTime;
		beginTimeChooser.setSelectedDate(beginTime);
		beginTimeField.setValue(Common.timeToStrShort(beginTime));

		suppressChanges = false;
	}

	/**
	 * Reads the controls rather than the cached beginTime and returns null when the time text
	 * fails validation, so callers must handle null.
	 */
	public Date getBeginTime()
	{
		if (beginTimeValidator.validate())
			return Common.createDate(beginTimeChooser.getSelectedDate(), beginTimeField.getText(), false);
		else return null;
	}

	public void setEndTime(Date xEndTime)
	{
		suppressChanges = true;

		endTime = xEndTime;
		endTimeChooser.setSelectedDate(endTime);
		endTimeField.setValue(Common.timeToStrShort(endTime));

		suppressChanges = false;
	}

	public Date getEndTime()
	{
		if (endTimeValidator.validate())
			return Common.createDate(endTimeChooser.getSelectedDate(), endTimeField.getText(), false);
		else return null;
	}
	
	public void setDesc(String sDesc)
	{
		suppressChanges = true;
		descArea.setText(sDesc);
		suppressChanges = false;
	}
	
	public String getDesc()
	{
		return descArea.getText();
	}

	/**
	 * The code label is refreshed even while suppressed, so setODType updates it too and only the
	 * notification is skipped; a null selection clears the label.
	 */
	private void onChangeSelectedType()
	{
		if (typesCombo.getSelection() != null)
			codeField.setText(typesCombo.getSelection().getCode());
		else
			codeField.setText("");
		if (!suppressChanges)
			notifyListeners();
	}

	public boolean isChangedBeginTime()
	{
		return changeBeginTime.isSelected();
	}

	public boolean isChangedEndTime()
	{
		return changeEndTime.isSelected();
	}

	/**
	 * Checked again here so calls from outside the panel also respect suppression.
	 */
	public void notifyListeners()
	{
		if (suppressChanges)
			return;
		notifyNotifierListeners();
	}

	/**
	 * ANDs each control's current enabled state with the USER_T_OD_EDIT flag, so this can disable
	 * but never enable; the mode switches enable the time controls first and then call it.
	 */
	private void updateControlsState()
	{
		boolean canEdit = ActiveUser.getFlag("USER_T_OD_EDIT");

		empsNamePanel.setEnabled(empsNamePanel.isEnabled() && canEdit);
		numberField.setEnabled(numberField.isEnabled() && canEdit);
		typesCombo.setEnabled(typesCombo.isEnabled() && canEdit);
		codeField.setEnabled(codeField.isEnabled() && canEdit);

		changeBeginTime.setEnabled(changeBeginTime.isEnabled() && canEdit);
		beginTimeChooser.setEnabled(beginTimeChooser.isEnabled() && canEdit);
		beginTimeField.setEnabled(beginTimeField.isEnabled() && canEdit);

		changeEndTime.setEnabled(changeEndTime.isEnabled() && canEdit);
		endTimeChooser.setEnabled(endTimeChooser.isEnabled() && canEdit);
		endTimeField.setEnabled(endTimeField.isEnabled() && canEdit);

		descArea.setEnabled(descArea.isEnabled() && canEdit);
	}
}
