/*
 * Provides a Swing form for editing one Tariff: a name, a number, and three tariff parts. The
 * first two parts each take a time, an amount and a time; the third part takes only an amount and
 * a time. Every text field reports typing through the Notifier listeners, so the owner can track
 * unsaved edits. The owner calls itemToEditor to fill the fields from a Tariff, and validateData
 * before editorToItem to check the text. editorToItem then parses the text back into the same
 * Tariff, substituting 0 for input it cannot use.
 */
package com.zennenia.tc.misc.tariff.tarifftab;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.tariff.tariffdb.Tariff;
import com.zennenia.tc.tools.TimeFormat;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;
import com.zennenia.tc.tools.validation.FormattedTimeTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Stacks one horizontal row per property in a vertical box. Each value field is paired with a
 * validator that is bound to it once, in the constructor.
 */
public class TariffItemEditor extends JPanel implements Notifier {
    private JLabel nameLabel;
    private JTextField nameField; //string

    private JLabel numberLabel;
    private JTextField numberField;
    private IntValueTextFieldValidator numberValidator; //non-negative

    /**
     * Rows 1 and 2 hold a time field t, an amount field s and a time field d. Row 3 reuses the s
     * and d pattern but has no t field.
     */
    private JLabel part1Label;
    private JTextField t1Field;
    private FormattedTimeTextFieldValidator t1Validator; //positive
    private JLabel part1DashLabel;
    private JTextField s1Field;
    private DoubleValueTextFieldValidator s1Validator; //non-negative
    private JLabel part1ForEachLabel;
    private JTextField d1Field;
    private FormattedTimeTextFieldValidator d1Validator; //positive

    private JLabel part2Label;
    private JTextField t2Field;
    private FormattedTimeTextFieldValidator t2Validator; //positive
    private JLabel part2DashLabel;
    private JTextField s2Field;
    private DoubleValueTextFieldValidator s2Validator; //non-negative
    private JLabel part2ForEachLabel;
    private JTextField d2Field;
    private FormattedTimeTextFieldValidator d2Validator; //positive

    private JLabel part3Label;
    private JLabel part3DashLabel;
    private JTextField s3Field;
    private DoubleValueTextFieldValidator s3Validator; //non-negative
    private JLabel part3ForEachLabel;
    private JTextField d3Field;
    private FormattedTimeTextFieldValidator d3Validator; //positive

    /**
     * Builds every row in the same pattern: a fixed-width caption, the value fields, then
     * horizontal glue so the fields stay at the left. A 5-pixel strut follows each row.
     */
    public TariffItemEditor() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The caption width is fixed at 100 so that the value fields line up in one column across
        // rows. The 10000 width only serves as a large maximum, letting the name field stretch to
        // the available width.
        Dimension paramNameDimension = new Dimension(100, 20);
        Dimension shortValueDimension = new Dimension(120, 20);
        Dimension longDimension = new Dimension(10000, 20);
        int rowSpacing = 5;

        // A single listener is shared by all ten fields. Any inserted or removed character
        // notifies the Notifier listeners, including text replaced by setText.
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { notifyNotifierListeners(); }
            @Override
            public void removeUpdate(DocumentEvent e) { notifyNotifierListeners(); }
            // changedUpdate reports attribute changes rather than text edits, so it is ignored.
            @Override
            public void changedUpdate(DocumentEvent e) { }
        };

        ////name
        JPanel rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        add(rowPanel);

        nameLabel = new JLabel(Common.getStr("Misc.TariffItem.Name"));
        // Setting both the preferred and the minimum size keeps BoxLayout from shrinking the
        // caption below 100 pixels when the panel narrows.
        nameLabel.setPreferredSize(paramNameDimension);
        nameLabel.setMinimumSize(paramNameDimension);
        rowPanel.add(nameLabel);

        nameField = new TextFieldWithContextMenu();
        // The name field is allowed to grow horizontally. The other fields are capped at 120
        // pixels by their maximum size.
        nameField.setPreferredSize(longDimension);
        nameField.setMaximumSize(longDimension);
        nameField.getDocument().addDocumentListener(documentListener);
        rowPanel.add(nameField);

        add(Box.createVerticalStrut(rowSpacing));


        ////number
        rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        add(rowPanel);

        numberLabel = new JLabel(Common.getStr("Misc.TariffItem.Number"));
        numberLabel.setPreferredSize(paramNameDimension);
        numberLabel.setMinimumSize(paramNameDimension);
        rowPanel.add(numberLabel);

        numberField = new TextFieldWithContextMenu();
        numberField.setPreferredSize(shortValueDimension);
        numberField.setMaximumSize(shortValueDimension);
        numberField.getDocument().addDocumentListener(documentListener);
        rowPanel.add(numberField);

        // The number must be an integer of at least 0. validateData checks this with
        // numberValidator.validate().
        numberValidator = new IntValueTextFieldValidator();
        numberValidator.setMin(0L);
        numberValidator.bindTo(numberField);

        // The glue absorbs the extra width so the short field is not stretched and stays beside
        // its caption.
        rowPanel.add(Box.createHorizontalGlue());

        add(Box.createVerticalStrut(rowSpacing));


        ////first part tarifficated
        rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        add(rowPanel);

        part1Label = new JLabel(Common.getStr("Misc.TariffItem.First"));
        part1Label.setPreferredSize(paramNameDimension);
        part1Label.setMinimumSize(paramNameDimension);
        rowPanel.add(part1Label);

        t1Field = new TextFieldWithContextMenu();
        t1Field.setPreferredSize(shortValueDimension);
        t1Field.setMaximumSize(shortValueDimension);
        t1Field.getDocument().addDocumentListener(documentListener);
        rowPanel.add(t1Field);

        t1Validator = new FormattedTimeTextFieldValidator();
        // The time fields are set up to refuse zero, so each t and d must be above zero to pass
        // validateData.
        t1Validator.setCanBeZero(false);
        t1Validator.bindTo(t1Field);

        part1DashLabel = new JLabel("\u2014");
        rowPanel.add(part1DashLabel);

        s1Field = new TextFieldWithContextMenu();
        s1Field.setPreferredSize(shortValueDimension);
        s1Field.setMaximumSize(shortValueDimension);
        s1Field.getDocument().addDocumentListener(documentListener);
        rowPanel.add(s1Field);

        s1Validator = new DoubleValueTextFieldValidator();
        // Amounts may be zero but not negative.
        s1Validator.setCanBeNegative(false);
        s1Validator.bindTo(s1Field);

        part1ForEachLabel = new JLabel(Common.getStr("Misc.TariffItem.ForEach"));
        rowPanel.add(part1ForEachLabel);

        d1Field = new TextFieldWithContextMenu();
        d1Field.setPreferredSize(shortValueDimension);
        d1Field.setMaximumSize(shortValueDimension);
        d1Field.getDocument().addDocumentListener(documentListener);
        rowPanel.add(d1Field);

        d1Validator = new FormattedTimeTextFieldValidator();
        d1Validator.setCanBeZero(false);
        d1Validator.bindTo(d1Field);

        rowPanel.add(Box.createHorizontalGlue());

        add(Box.createVerticalStrut(rowSpacing));


        ////second part tarifficated
        rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        add(rowPanel);

        part2Label = new JLabel(Common.getStr("Misc.TariffItem.First"));
        part2Label.setPreferredSize(paramNameDimension);
        part2Label.setMinimumSize(paramNameDimension);
        rowPanel.add(part2Label);

        t2Field = new TextFieldWithContextMenu();
        t2Field.setPreferredSize(shortValueDimension);
        t2Field.setMaximumSize(shortValueDimension);
        t2Field.getDocument().addDocumentListener(documentListener);
        rowPanel.add(t2Field);

        t2Validator = new FormattedTimeTextFieldValidator();
        t2Validator.setCanBeZero(false);
        t2Validator.bindTo(t2Field);

        part2DashLabel = new JLabel("\u2014");
        rowPanel.add(part2DashLabel);

        s2Field = new TextFieldWithContextMenu();
        s2Field.setPreferredSize(shortValueDimension);
        s2Field.setMaximumSize(shortValueDimension);
        s2Field.getDocument().addDocumentListener(documentListener);
        rowPanel.add(s2Field);

        s2Validator = new DoubleValueTextFieldValidator();
        s2Validator.setCanBeNegative(false);
        s2Validator.bindTo(s2Field);

        part2ForEachLabel = new JLabel(Common.getStr("Misc.TariffItem.ForEach"));
        rowPanel.add(part2ForEachLabel);

        d2Field = new TextFieldWithContextMenu();
        d2Field.setPreferredSize(shortValueDimension);
        d2Field.setMaximumSize(shortValueDimension);
        d2Field.getDocument().addDocumentListener(documentListener);
        rowPanel.add(d2Field);

        d2Validator = new FormattedTimeTextFieldValidator();
        d2Validator.setCanBeZero(false);
        d2Validator.bindTo(d2Field);

        rowPanel.add(Box.createHorizontalGlue());

        add(Box.createVerticalStrut(rowSpacing));


        ////third part tarifficated
        rowPanel = new JPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        add(rowPanel);

        part3Label = new JLabel(Common.getStr("Misc.TariffItem.Next"));
        part3Label.setPreferredSize(paramNameDimension);
        part3Label.setMinimumSize(paramNameDimension);
        rowPanel.add(part3Label);

        // An invisible box the width of one short field takes the place of the missing t field.
        // This keeps s3 and d3 aligned under s1/d1 and s2/d2.
        rowPanel.add(Box.createRigidArea(shortValueDimension));
        part3DashLabel = new JLabel("\u2014");
        rowPanel.add(part3DashLabel);

        s3Field = new TextFieldWithContextMenu();
        s3Field.setPreferredSize(shortValueDimension);
        s3Field.setMaximumSize(shortValueDimension);
        s3Field.getDocument().addDocumentListener(documentListener);
        rowPanel.add(s3Field);

        s3Validator = new DoubleValueTextFieldValidator();
        s3Validator.setCanBeNegative(false);
        s3Validator.bindTo(s3Field);

        part3ForEachLabel = new JLabel(Common.getStr("Misc.TariffItem.ForEach"));
        rowPanel.add(part3ForEachLabel);

        d3Field = new TextFieldWithContextMenu();
        d3Field.setPreferredSize(shortValueDimension);
        d3Field.setMaximumSize(shortValueDimension);
        d3Field.getDocument().addDocumentListener(documentListener);
        rowPanel.add(d3Field);

        d3Validator = new FormattedTimeTextFieldValidator();
        d3Validator.setCanBeZero(false);
        d3Validator.bindTo(d3Field);

        rowPanel.add(Box.createHorizontalGlue());

        add(Box.createVerticalStrut(rowSpacing));
    }

    /**
     * Fills every field from the item, formatting times with TimeFormat and amounts with
     * Double.toString. Each setText fires the document listener, so listeners are notified even
     * though nothing was edited. A caller tracking modifications must therefore clear its flag
     * after calling this.
     */
    public void itemToEditor(Tariff item) {
        nameField.setText(item.getName());
        // An int number of 7 becomes the text "7". An amount of 1.5 becomes "1.5".
        numberField.setText(Integer.toString(item.getNumber()));
        t1Field.setText(TimeFormat.format(item.getT1()));
        s1Field.setText(Double.toString(item.getS1()));
        d1Field.setText(TimeFormat.format(item.getD1()));
        t2Field.setText(TimeFormat.format(item.getT2()));
        s2Field.setText(Double.toString(item.getS2()));
        d2Field.setText(TimeFormat.format(item.getD2()));
        s3Field.setText(Double.toString(item.getS3()));
        d3Field.setText(TimeFormat.format(item.getD3()));
    }

    /**
     * Writes every field into the given item without running the validators, so validateData is
     * expected to pass first. Text that cannot be used is logged and stored as 0 instead of
     * failing the whole write.
     */
    public void editorToItem(Tariff item) {
        item.setName(nameField.getText());

        int x;
        try {
            // Surrounding spaces are trimmed before parsing, so " 12 " is stored as 12.
            // Non-numeric text is stored as 0.
            x =  Integer.parseInt(numberField.getText().trim());
        } catch (Exception e) {
            Common.logException(e);
            x = 0;
        }
        item.setNumber(x);

        x = TimeFormat.parse(t1Field.getText());
        // Any negative result from TimeFormat.parse is stored as 0, so the item never receives a
        // negative time.
        item.setT1(x >= 0 ? x : 0);

        double d;
        try {
            // Amount text such as "2.5" is stored as 2.5. Unparseable amounts become 0.0 and are
            // logged.
            d = Double.parseDouble(s1Field.getText().trim());
        } catch (Exception e) {
            Common.logException(e);
            d = 0;
        }
        item.setS1(d);

        x = TimeFormat.parse(d1Field.getText());
        item.setD1(x >= 0 ? x : 0);

        x = TimeFormat.parse(t2Field.getText());
        item.setT2(x >= 0 ? x : 0);

        try {
            d = Double.parseDouble(s2Field.getText().trim());
        } catch (Exception e) {
            Common.logException(e);
            d = 0;
        }
        item.setS2(d);

        x = TimeFormat.parse(d2Field.getText());
        item.setD2(x >= 0 ? x : 0);

        try {
            d = Double.parseDouble(s3Field.getText().trim());
        } catch (Exception e) {
            Common.logException(e);
            d = 0;
        }
        item.setS3(d);

        x = TimeFormat.parse(d3Field.getText());
        item.setD3(x >= 0 ? x : 0);
    }


    /**
     * Runs the checks in a fixed order: number, then times, then amounts, then the t1/t2 relation.
     * Only the first failure is reported to the user, with a message shown over dialogParent. The
     * method returns true only when all checks pass.
     */
    public boolean validateData(Component dialogParent) {
        if (!numberValidator.validate()) {
            Common.error(dialogParent, Common.getStr("Misc.TariffItem.WrongNumber"));
            return false;
        }

        // The times are checked as d1, t1, t2, d2 and d3. There is no t3 field, so it has no
        // check.
        if (!t1Validator.validate() || !d1Validator.validate()
                || !t2Validator.validate() || !d2Validator.validate()
                || !d3Validator.validate()) {

            Common.error(dialogParent, Common.getStr("Misc.TariffItem.WrongTime"));
            return false;
        }

        if (!s1Validator.validate()
                || !s2Validator.validate() || !s3Validator.validate()) {

            Common.error(dialogParent, Common.getStr("Misc.TariffItem.WrongAmount"));
            return false;
        }

        // This runs only after the time validators have passed, so both texts parse to valid times
        // here.
        double t1 = TimeFormat.parse(t1Field.getText());
        double t2 = TimeFormat.parse(t2Field.getText());
        // Part 1's time may equal part 2's but not exceed it. For example, t1 = 120 and t2 = 60 is
        // rejected, while 60 and 60 passes.
        if(t1 > t2) {
            Common.error(dialogParent, Common.getStr("Misc.TariffItem.Part1DurationShouldBeLessThanPart2"));
            return false;
        }

        return true;
    }
}
