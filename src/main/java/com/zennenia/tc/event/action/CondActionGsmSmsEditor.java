/*
 * Edits a CondActionGsmSms with a channel combo, a target row and a message text area. The target
 * row has three alternatives at the same position: a number field with a variable button, a
 * Telegram chat-id editor and a MAX chat-id editor. updateFieldsVisibility shows only the one that
 * suits the selected channel. Each edit calls onDataChanged, which writes the channel, the target
 * from the matching input and the text, then calls notifyListeners.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedArea;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.tools.EmpNotifications;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.MaxChatIdEditor;
import com.zennenia.tc.tools.TelegramChatIdEditor;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class CondActionGsmSmsEditor extends CondActionEditor<CondActionGsmSms>
{
    private JLabel typeLabel;
    private FilterableComboBox typeCombo;
    private JLabel targetNumberLabel;
    private JTextField targetNumberField;
    private JButton targetNumberVarButton;
    private JLabel telegramChatIdLabel;
    private TelegramChatIdEditor telegramChatIdEditor;
    private JLabel maxChatIdLabel;
    private MaxChatIdEditor maxChatIdEditor;
    private JLabel textLabel;
    private RestrictedArea textArea;
    private DocumentListener modificationListener = new DocumentListener()
    {
        @Override public void insertUpdate(DocumentEvent e) { onDataChanged(); }
        @Override public void removeUpdate(DocumentEvent e) { onDataChanged(); }
        @Override public void changedUpdate(DocumentEvent e) { }
    };
    private ItemListener itemListener = new ItemListener()
    {
        @Override public void itemStateChanged(ItemEvent e)
        {
            // A change of selection raises a DESELECTED event for the old item and a SELECTED
            // event for the new one. Skipping the first means the model is written once, with the
            // new item.
            if (e.getStateChange() == ItemEvent.DESELECTED) return;
            onDataChanged();
        }
    };
    /**
     * This callback form of onDataChanged serves the two chat-id editors, which report edits
     * through Notifier rather than document events.
     */
    private Notifier.Callback changeListener = this::onDataChanged;

    public CondActionGsmSmsEditor()
    {
        // first row
        typeLabel = new JLabel(Common.getStr("ActionEditor.GsmSms.Type"));
        add(typeLabel); typeLabel.setBounds(0,10,100,20);
        typeCombo = new FilterableComboBox();
        typeCombo.addItem(EmpNotifications.Type.SMS);
        typeCombo.addItem(EmpNotifications.Type.TELEGRAM);
        typeCombo.addItem(EmpNotifications.Type.MAX);
        typeCombo.addItem(EmpNotifications.Type.VIBER);
        typeCombo.setEditable(false);
        add(typeCombo); typeCombo.setBounds(100,10,300,20);
        // This listener only swaps the visible target row. Model updates come from itemListener.
        typeCombo.addActionListener(xEvent -> { updateFieldsVisibility(); });

        // second row
        targetNumberLabel = new JLabel(Common.getStr("ActionEditor.GsmSms.TargetNumber"));
        add(targetNumberLabel); targetNumberLabel.setBounds(0,35,100,20);
        targetNumberField = new TextFieldWithContextMenu();
        add(targetNumberField); targetNumberField.setBounds(100,35,300,20);
        // The button label reuses the HTTP-request variables string.
        targetNumberVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
        add(targetNumberVarButton); targetNumberVarButton.setBounds(405,35,120,20);
        targetNumberVarButton.addActionListener(e -> onTargetNumberVarClick());

        // second row (alternative)
        telegramChatIdLabel = new JLabel(Common.getStr("ActionEditor.GsmSms.TargetChatId"));
        // The Telegram row shares its bounds with the number row at y=35. updateFieldsVisibility
        // keeps just one of these rows visible.
        add(telegramChatIdLabel); telegramChatIdLabel.setBounds(0,35,100,20);
        telegramChatIdEditor = new TelegramChatIdEditor();
        telegramChatIdEditor.setFieldWidth(300);
        add(telegramChatIdEditor); telegramChatIdEditor.setBounds(100, 35, 350, 20);

        // second row (alternative)
        maxChatIdLabel = new JLabel(Common.getStr("ActionEditor.GsmSms.TargetChatId"));
        // The MAX row sits in the same spot as well.
        add(maxChatIdLabel); maxChatIdLabel.setBounds(0,35,100,20);
        maxChatIdEditor = new MaxChatIdEditor();
        maxChatIdEditor.setFieldWidth(300);
        add(maxChatIdEditor); maxChatIdEditor.setBounds(100, 35, 350, 20);

        // third row
        textLabel = new JLabel(Common.getStr("ActionEditor.GsmSms.Text"));
        add(textLabel); textLabel.setBounds(0,60,100,20);
        JPanel textPanel = new JPanel(); textPanel.setBounds(100,60,300,60);
        textPanel.setLayout(new BorderLayout());
        textArea = new RestrictedArea(0, 0, 1000);
        JScrollPane textSP = new JScrollPane(textArea);
        textArea.setLineWrap(true);
        textPanel.add(textSP, BorderLayout.CENTER);
        add(textPanel);
        textSP.setBounds(100,60,300,20);
        JButton textVarButton = new JButton(Common.getStr("ActionEditor.HttpRequest.Params.Vars"));
        add(textVarButton); textVarButton.setBounds(405,60,120,20);
        textVarButton.addActionListener(e -> onTextVarClick());

        // size
        setSize(530,130);

        // add listeners
        typeCombo.addItemListener(itemListener);
        // Listeners are attached last. By then the first addItem has already selected SMS, so
        // building the panel does not trigger onDataChanged before a model is set.
        targetNumberField.getDocument().addDocumentListener(modificationListener);
        textArea.getDocument().addDocumentListener(modificationListener);
        telegramChatIdEditor.addNotifierListener(changeListener);
        maxChatIdEditor.addNotifierListener(changeListener);
    }

    ///////////////////////////////////////////////////////////////////////////
    // EDITOR ROUTINES ////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setData(Object data)
    {
        super.setData(data);

        EmpNotifications.Type type = this.data.getNotificationType();
        // A missing channel is shown as SMS, which matches the fallback in
        // CondActionGsmSms.updateDb.
        if (type == null) type = EmpNotifications.Type.SMS;
        String sTarget = this.data.getTarget();
        String sText = this.data.getText();
        // PUSH is not offered in the list; a stored PUSH action gets it listed so loading keeps it.
        if (type == EmpNotifications.Type.PUSH) typeCombo.addItem(type);
        typeCombo.setSelectedItem(type);
        // All three target inputs receive the same stored string. onDataChanged reads back only
        // the one that matches the selected channel, so switching channels keeps the value at
        // hand.
        targetNumberField.setText(sTarget);
        telegramChatIdEditor.setText(sTarget);
        // Both chat-id editors are tied to this action's id under "ACTION".
        telegramChatIdEditor.setEntity("ACTION", this.data.getId());
        maxChatIdEditor.setText(sTarget);
        maxChatIdEditor.setEntity("ACTION", this.data.getId());
        textArea.setText(sText);
        // This is called directly so that the shown target row matches the loaded channel.
        updateFieldsVisibility();
    }

    private void onTargetNumberVarClick()
    {
        // A null result means no variable was chosen, and the field is left unchanged.
        String var = CondVarDialog.execute(MainWindow.get(), getCondVars());
        if (var == null) return;
        // put variable reference to text field
        int offset = targetNumberField.getCaretPosition();
        // The variable is wrapped in percent signs at the caret; for example, X becomes %X%.
        // Inserting through the document fires modificationListener. If the insert throws, the
        // reference is appended to the end of the text instead.
        try { targetNumberField.getDocument().insertString(offset,"%"+var+"%",null); }
        catch (Exception xE) { targetNumberField.setText(targetNumberField.getText()+"%"+var+"%"); }
    }

    private void onTextVarClick()
    {
        String var = CondVarDialog.execute(MainWindow.get(), getCondVars());
        if (var == null) return;
        // put variable reference to text field
        int offset = textArea.getCaretPosition();
        // The same insertion as for the number field, applied to the message text.
        try { textArea.getDocument().insertString(offset,"%"+var+"%",null); }
        catch (Exception xE) { textArea.setText(textArea.getText()+"%"+var+"%"); }
    }

    private void onDataChanged()
    {
        // The cast holds because the combo is filled only with EmpNotifications.Type values.
        EmpNotifications.Type t = (EmpNotifications.Type)typeCombo.getSelectedItem();
        data.setNotificationType(t);
        // TELEGRAM and MAX take the target from their chat-id editors. SMS, VIBER and a loaded
        // PUSH take it from the number field.
        data.setTarget(switch (t)
        {
            case TELEGRAM -> telegramChatIdEditor.getText();
            case MAX -> maxChatIdEditor.getText();
            default -> targetNumberField.getText();
        });
        data.setText(textArea.getText());
        notifyListeners();
    }

    private void updateFieldsVisibility()
    {
        // The number field and its variable button show for SMS, PUSH and VIBER. Each chat-id row
        // shows only for its own channel, and the text row is always visible.
        EmpNotifications.Type t = (EmpNotifications.Type)typeCombo.getSelectedItem();

        // show/hide
        targetNumberLabel.setVisible(t == EmpNotifications.Type.SMS || t == EmpNotifications.Type.PUSH || t == EmpNotifications.Type.VIBER);
        targetNumberField.setVisible(t == EmpNotifications.Type.SMS || t == EmpNotifications.Type.PUSH || t == EmpNotifications.Type.VIBER);
        targetNumberVarButton.setVisible(t == EmpNotifications.Type.SMS || t == EmpNotifications.Type.PUSH || t == EmpNotifications.Type.VIBER);
        telegramChatIdLabel.setVisible(t == EmpNotifications.Type.TELEGRAM);
        telegramChatIdEditor.setVisible(t == EmpNotifications.Type.TELEGRAM);
        maxChatIdLabel.setVisible(t == EmpNotifications.Type.MAX);
        maxChatIdEditor.setVisible(t == EmpNotifications.Type.MAX);
    }
}
