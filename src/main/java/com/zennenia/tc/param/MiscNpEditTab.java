/*
 * A settings tab for six global values under the MISC_NP_ keys: a gap held in seconds, min and max
 * times typed as HH:MM, a day payment, a night payment and an access point id. The constructor
 * lays out label/field rows and binds a validator to each field except the gap. It also wires
 * every field so that an edit calls notifyChangeListeners. cfgToPanel loads the globals into the
 * fields, and validateData runs all five validators and shows one message if any fails. panelToCfg
 * writes the fields back and parses the three integer fields, so it expects validateData to have
 * passed first.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.text.ParseException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class MiscNpEditTab extends ParamEditTab
{
    static public String NAME = Common.getStr("Misc.Np.Param.Title");

    private JLabel gapLabel;
    private TimeField gapField;
    
    private JLabel minLabel;
    private FlexibleTextField minField;
    private DayTimeFieldValidator minFieldValidator;
    
    private JLabel maxLabel;
    private FlexibleTextField maxField;
    private DayTimeFieldValidator maxFieldValidator;
    
    private JLabel dayPaymentLabel;
    private JTextField dayPaymentField;
    private IntValueTextFieldValidator dayPaymentValidator;

    private JLabel nightPaymentLabel;
    private JTextField nightPaymentField;
    private IntValueTextFieldValidator nightPaymentValidator;

    private JLabel apLabel;
    private JTextField apField;
    private AbstractTextFieldValidator apFieldValidator;

	/**
	 * Rows sit 25 pixels apart, with labels at x=5 and fields at x=260; y ends at the height used
	 * for the panel size.
	 */
	public MiscNpEditTab()
	{
        // The min and max fields each get their own formatter; if creation fails, fatalError is
        // reported and the fields receive null.
        MaskFormatter f = null;
        MaskFormatter g = null;
        try
        {
            // Each '#' takes one digit around a fixed colon, and positions not yet typed show the
            // placeholder '0', so a blank field reads "00:00".
            f = new MaskFormatter("##:##");
            f.setPlaceholderCharacter('0');
            g = new MaskFormatter("##:##");
            g.setPlaceholderCharacter('0');
        }
        catch (ParseException ex)
        {
            Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation:\n" + ex);
        }

		setLayout(null);

		int y = 5;

		gapLabel = new JLabel(Common.getStr("Misc.Np.Param.Gap"));
		gapLabel.setBounds(5, y, 250, 20);
		gapField = new TimeField(200, 100);
        gapField.setLocation(260, y);
        add(gapLabel);
        add(gapField);
        
		y += 25;

		minLabel = new JLabel(Common.getStr("Misc.Np.Param.Min"));
		minLabel.setBounds(5, y, 250, 20);
		minField = new FlexibleTextField(f);
        minField.setBounds(260, y, 40, 20);
        minField.setHorizontalAlignment(JTextField.CENTER);
        minField.setCycleSelectionMode(true);
        minField.setGainedFocusSelectionMode(true);
        minFieldValidator = new DayTimeFieldValidator();
        minFieldValidator.bindTo(minField);
		add(minLabel);
		add(minField);

		y += 25;

		maxLabel = new JLabel(Common.getStr("Misc.Np.Param.Max"));
		maxLabel.setBounds(5, y, 250, 20);
        maxField = new FlexibleTextField(g);
        maxField.setBounds(260, y, 40, 20);
        maxField.setHorizontalAlignment(JTextField.CENTER);
        maxField.setCycleSelectionMode(true);
        maxField.setGainedFocusSelectionMode(true);
        maxFieldValidator = new DayTimeFieldValidator();
        maxFieldValidator.bindTo(maxField);
        add(maxLabel);
        add(maxField);
        
        y += 25;

		dayPaymentLabel = new JLabel(Common.getStr("Misc.Np.Param.DayPayment"));
		dayPaymentLabel.setBounds(5, y, 250, 20);
		dayPaymentField = new TextFieldWithContextMenu();
		dayPaymentField.setBounds(260, y, 300, 20);
		dayPaymentValidator = new IntValueTextFieldValidator();
        // The day payment gets a lower bound of 1, checked by this validator.
        dayPaymentValidator.setMin(1);
        dayPaymentValidator.bindTo(dayPaymentField);
		add(dayPaymentLabel);
		add(dayPaymentField);
        
        y += 25;

		nightPaymentLabel = new JLabel(Common.getStr("Misc.Np.Param.NightPayment"));
		nightPaymentLabel.setBounds(5, y, 250, 20);
		nightPaymentField = new TextFieldWithContextMenu();
		nightPaymentField.setBounds(260, y, 300, 20);
        nightPaymentValidator = new IntValueTextFieldValidator();
        nightPaymentValidator.setMin(1);
        nightPaymentValidator.bindTo(nightPaymentField);
		add(nightPaymentLabel);
		add(nightPaymentField);
        
        y += 25;

		apLabel = new JLabel(Common.getStr("Misc.Np.Param.Ap"));
		apLabel.setBounds(5, y, 250, 20);
		apField = new TextFieldWithContextMenu();
		apField.setBounds(260, y, 300, 20);
        apFieldValidator = new AbstractTextFieldValidator()
        {
            @Override
            public boolean validate(String s)
            {
                // The text must parse as an int and must name an id the hardware data holder
                // knows. For example, "12a" or an empty field fails the parse, and a well-formed
                // but unknown id fails the lookup.
                int id = 0;
                try
                {
                    id = Integer.parseInt(s);
                }
                catch(NumberFormatException ex)
                {
                    return false;
                }
        
                return Database.getHwDataHolder().getById(id) != null;
            }
        };
        apFieldValidator.bindTo(apField);
		add(apLabel);
		add(apField);
        
        y += 25;

        // y starts at 5 and grows by 25 six times, giving a height of 155. The width of 565 is the
        // field x of 260, plus the widest field of 300, plus a 5 pixel margin.
        setSize(565, y);

        // These three custom fields report edits through entity listeners, while the plain text
        // fields below use a shared document listener.
        gapField.addEntityListener(e -> notifyChangeListeners());
        minField.addEntityListener(e -> notifyChangeListeners());
        maxField.addEntityListener(e -> notifyChangeListeners());
        
		DocumentListener listener = new DocumentListener()
		{
			@Override public void removeUpdate(DocumentEvent e) { notifyChangeListeners(); }
			@Override public void insertUpdate(DocumentEvent e) { notifyChangeListeners(); }
			// For plain text documents, changedUpdate reports attribute changes rather than text
			// edits, so it is ignored.
			@Override public void changedUpdate(DocumentEvent e) { }
		};

		dayPaymentField.getDocument().addDocumentListener(listener);
		nightPaymentField.getDocument().addDocumentListener(listener);
		apField.getDocument().addDocumentListener(listener);
	}

    @Override
    public boolean validateData()
    {
        boolean result = true;

        // The &= operator, unlike &&, does not short-circuit, so all five validators run even
        // after an earlier one has failed.
        result &= minFieldValidator.validate();
        result &= maxFieldValidator.validate();
        result &= dayPaymentValidator.validate();
        result &= nightPaymentValidator.validate();
        result &= apFieldValidator.validate();
        
        if(!result)
        {
            // The message is parented to the enclosing JDialog; getAncestorOfClass returns null
            // when the tab is not inside one.
            Common.info(
                         SwingUtilities.getAncestorOfClass(JDialog.class, this),
                         Common.getStr("Misc.Np.Param.Title") + ": " + Common.getStr("Misc.Np.Param.Invalid"));
        }

        return result;
    }

    @Override
    public void cfgToPanel()
    {
        // The gap is stored as a whole number of seconds and handed to TimeField as such.
        gapField.setSeconds(Globals.get().getInt("MISC_NP_GAP"));
        minField.setValue(Globals.get().getString("MISC_NP_MIN"));
        maxField.setValue(Globals.get().getString("MISC_NP_MAX"));
        // Integers are shown as decimal text, and setText fires document events, so loading the
        // config also reaches notifyChangeListeners through the shared listener.
        dayPaymentField.setText(Integer.toString(Globals.get().getInt("MISC_NP_DAY")));
        nightPaymentField.setText(Integer.toString(Globals.get().getInt("MISC_NP_NIGHT")));
        apField.setText(Integer.toString(Globals.get().getInt("MISC_NP_AP")));
    }

    @Override
    public void panelToCfg()
    {
        Globals.get().setInt("MISC_NP_GAP", gapField.getSeconds());
        // The masked text is stored exactly as shown, for example "07:30", not as a number.
        Globals.get().setString("MISC_NP_MIN", minField.getText());
        Globals.get().setString("MISC_NP_MAX", maxField.getText());
        // Integer.parseInt throws NumberFormatException on text that is not a valid int, which is
        // why the validators must pass before this runs.
        Globals.get().setInt("MISC_NP_DAY", Integer.parseInt(dayPaymentField.getText()));
        Globals.get().setInt("MISC_NP_NIGHT", Integer.parseInt(nightPaymentField.getText()));
        Globals.get().setInt("MISC_NP_AP", Integer.parseInt(apField.getText()));
    }
}
