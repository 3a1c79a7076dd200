/*
 * Absolute-layout Swing form that edits the duration of an external-system notification. The
 * "instant" radio button means duration 0. The "prolonged" button takes a positive duration from
 * the text field. Radio clicks and text edits both go through updateDataByPanel, which writes the
 * duration into the action and notifies listeners.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("all")
public class CondActionNotifyExtSysEditor extends CondActionEditor<CondActionNotifyExtSys>{
    private JLabel eventTypeLabel;
    private JRadioButton instantButton;
    private JRadioButton prolongButton;
    private JTextField durationField;


    /**
     * Обработчик изменений введенных данных
     */
    private ActionListener typeActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            updateEditableStatus();
            updateDataByPanel();
        }
    };

    private DocumentListener documentListener = new DocumentListener()
    {
        public void insertUpdate(DocumentEvent e)
        {
            updateDataByPanel();
        }
        public void removeUpdate(DocumentEvent e)
        {
            updateDataByPanel();
        }
        // Left empty because plain text fields report text changes only through insertUpdate and
        // removeUpdate.
        public void changedUpdate(DocumentEvent e)
        {
        }
    };

    /**
     * Конструктор
     */
    public CondActionNotifyExtSysEditor(){
        super();
        // A vertical cursor that advances 20 px per row. The type label sits at y 10, instant at
        // 30, prolonged at 50 and the duration row at 70.
        int y = 10;
        int lblh = 20;
        int lblw = 200;

        eventTypeLabel = new JLabel(Common.getStr("ActionEditor.NotifyExtSys.Type"));
        add(eventTypeLabel);
        eventTypeLabel.setBounds(0, y, lblw, lblh);
        y+=lblh;

        ButtonGroup bg = new ButtonGroup();
        instantButton = new JRadioButton(Common.getStr("ActionEditor.NotifyExtSys.Instant"));
        add(instantButton);
        bg.add(instantButton);
        instantButton.setBounds(0, y, lblw, lblh);
        y+=lblh;
        prolongButton = new JRadioButton(Common.getStr("ActionEditor.NotifyExtSys.Prolong"));
        add(prolongButton);
        bg.add(prolongButton);
        prolongButton.setBounds(0, y, lblw, lblh);
        y+=lblh;

        JLabel lb = new JLabel(Common.getStr("ActionEditor.NotifyExtSys.Duration"));
        add(lb);
        lb.setBounds(30, y, lblw-30, lblh);
        durationField = new TextFieldWithContextMenu();
        add(durationField);
        durationField.setBounds(lblw, y, 100, lblh);

        // With y at 70 this gives a 420×100 form.
        setSize(420, y+30);

        instantButton.addActionListener(typeActionListener);
        prolongButton.addActionListener(typeActionListener);
        durationField.getDocument().addDocumentListener(documentListener);
    }

    /**
     * Начальное заполнение формы из модели
     *
     * @param data Редактируемое действие
     */
    public void setData(Object data){
        super.setData(data);
        int duration = this.data.getDuration();
        // A duration of 0 is shown as instant with an empty field.
        if(duration == 0)
        {
            instantButton.setSelected(true);
            prolongButton.setSelected(false);
            durationField.setText("");
        }else{
            // The radio buttons are set before the text. setText fires the document listener, and
            // updateDataByPanel must then see the prolonged mode to re-save the same value.
            instantButton.setSelected(false);
            prolongButton.setSelected(true);
            durationField.setText(Integer.toString(duration));
        }
        updateEditableStatus();
        // The instant option is enabled only when the loaded duration is 0. A prolonged action
        // cannot be switched back to instant in this form.
        instantButton.setEnabled(duration == 0);
    }

    private void updateEditableStatus(){
        durationField.setEditable(prolongButton.isSelected());
    }

    private void updateDataByPanel()
    {
        // Instant mode saves 0. Prolonged mode saves the parsed value but never less than 1: "12"
        // gives 12, while "0", "-3" and "" all give 1.
        int duration = 0;
        if(prolongButton.isSelected())
        {
            try{
                duration = Integer.parseInt(durationField.getText());
                if(duration<1)duration=1;
            }catch(Exception e){
                duration = 1;
            }
        }
        this.data.setDuration(duration);
        this.notifyListeners();
    }


}
