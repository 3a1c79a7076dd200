/*
 * Edits one DayTimeFloating object through three inputs: a count typed in a text field and two
 * minute values taken from TimeFields. Each input's listener writes its value straight into the
 * current data object and then notifies the Notifier listeners, except while setData is loading
 * values, which it marks with isBlockFire. Before setData is called, or after it is given null,
 * the listeners return early, so edits reach no object and fire no notification. The null layout
 * places every child at fixed pixel bounds.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FloatingSetEditor extends JPanel implements Notifier {
    final private TimeField durationsTotalField;
    final private TimeField durationMaxField;
    /**
     * Object edited in place by the field listeners; while null, every listener returns before
     * touching it.
     */
    private DayTimeFloating data = null;
    private final DocumentListener dl;
    private final JTextField numberField;
    /**
     * True only while setData writes values into the fields, so any listener run caused by those
     * writes still stores the value but does not notify, as the change did not come from the user.
     */
    private boolean isBlockFire = false;

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        durationsTotalField.setEnabled(isEnabled);
        durationMaxField.setEnabled(isEnabled);
        numberField.setEnabled(isEnabled);
    }

    public FloatingSetEditor(String sTitle) {
        super();

        if (sTitle != null && !sTitle.isEmpty())
            setBorder(new TitledBorder(sTitle));

        // With no layout manager, a child only shows once it has a size and position, hence the
        // setBounds or setLocation after each add.
        setLayout(null);
        setSize(new Dimension(195, 155));

        JLabel xNumberLabel = new JLabel(Common.getStr("rules.FloatingSetEditor.number"));
        xNumberLabel.setBounds(10, 15, 185, 20);
        add(xNumberLabel);

        // One listener for inserts and removals: both reparse the whole field text rather than
        // looking at the changed part.
        dl = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                if (data == null)
                    return;

                // Text that is not an integer is stored as 0, including the empty text seen while
                // the field is being cleared: "12" gives 12, "" gives 0, "1a" gives 0.
                int iVal = 0;
                try {
                    iVal = Integer.valueOf(numberField.getText());
                } catch (NumberFormatException e1) {}

                data.setNumber(iVal);

                if (!isBlockFire)
                    notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // The event is not read, so removals reuse the insert logic with a null event.
                dl.insertUpdate(null);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }

        };

        numberField = new TextFieldWithContextMenu();
        add(numberField);
        numberField.setBounds(30, 35, 110, 20);
        numberField.getDocument().addDocumentListener(dl);

        // The validator is bound with a minimum of 1; the document listener itself stores whatever
        // integer the text parses to, 0 included.
        final IntValueTextFieldValidator xValidator = new IntValueTextFieldValidator();
        xValidator.setMin(1L);
        xValidator.bindTo(numberField);

        JLabel xDurationMaxLabel = new JLabel(Common.getStr("rules.FloatingSetEditor.durationMax"));
        xDurationMaxLabel.setBounds(10, 60, 185, 20);
        add(xDurationMaxLabel);

        durationMaxField = new TimeField(30, 80, TimeField.Mode.WITHOUT_SEC);
        add(durationMaxField);

        durationMaxField.setLocation(30, 80);

        durationMaxField.addEntityListener(e -> {
            if (data == null)
                return;

            data.setDurationMax(durationMaxField.getMinutes());

            if (!isBlockFire)
                notifyNotifierListeners();
        });

        JLabel xDurationsTotalLabel = new JLabel(Common.getStr("rules.FloatingSetEditor.durationsTotal"));
        xDurationsTotalLabel.setBounds(10, 105, 185, 20);
        add(xDurationsTotalLabel);

        durationsTotalField = new TimeField(30, 80, TimeField.Mode.WITHOUT_SEC);
        add(durationsTotalField);

        // Built with the same arguments as durationMaxField, then moved down to y 125, under its
        // label at y 105.
        durationsTotalField.setLocation(30, 125);

        durationsTotalField.addEntityListener(e -> {
            if (data == null)
                return;

            data.setDurationsTotal(durationsTotalField.getMinutes());

            if (!isBlockFire)
                notifyNotifierListeners();
        });
    }

    /**
     * Data is assigned before the fields are written, so listeners run by these writes store the
     * loaded values back into the new object rather than the previous one; with null the fields
     * show 0 and the listeners return early.
     */
    public void setData(DayTimeFloating data) {
        this.data = data;
        isBlockFire = true;
        if (this.data == null) {
            durationsTotalField.setMinutes(0);
            durationMaxField.setMinutes(0);
            numberField.setText("0");
        } else {
            durationsTotalField.setMinutes(this.data.getDurationsTotal());
            durationMaxField.setMinutes(this.data.getDurationMax());
            numberField.setText(Integer.toString(this.data.getNumber()));

        }
        isBlockFire = false;
    }
}
