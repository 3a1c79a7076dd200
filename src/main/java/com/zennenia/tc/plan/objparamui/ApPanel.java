package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.hw.TurnStateData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ApPanel extends JPanel
{
    /**
     * Конструктор
     */
    public ApPanel()
    {
        setLayout(new BorderLayout());
        // Sizes are in pixels: 150x20 overall, with a 40 pixel east strip holding the two 20 pixel
        // buttons side by side.
        setPreferredSize(new Dimension(150, 20));
        
        JPanel xEastPanel = new JPanel();
        xEastPanel.setPreferredSize(new Dimension(40, 20));
        xEastPanel.setLayout(new BorderLayout());
        add(xEastPanel, BorderLayout.EAST);
        
        // Кнопка выбора хардвейра
        apChooseButton = new JButton("...");
        xEastPanel.add(apChooseButton, BorderLayout.WEST);
        apChooseButton.setPreferredSize(new Dimension(20, 20));
        apChooseButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onApChooseButtonClick();
            }
        });
        
        resetButton = new JButton("X");
        xEastPanel.add(resetButton, BorderLayout.EAST);
        resetButton.setPreferredSize(new Dimension(20, 20));
        resetButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onResetButtonClick();
            }
        });
        // Zero margins let the "X" glyph fit inside the 20 pixel button.
        resetButton.setMargin(new Insets(0,0,0,0)); 
        resetButton.setForeground(Color.red);
        
        // Надпись с именем хардвейра ТД
        label = new JLabel();
        add(label, BorderLayout.CENTER);
        
        addMouseListener(new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click anywhere on the panel body opens the same chooser as the button.
                if(e.getClickCount()>=2)
                    onApChooseButtonClick();
            }
            @Override
            public void mousePressed(MouseEvent e)
            {
            }
            @Override
            public void mouseReleased(MouseEvent e)
            {
            }
            @Override
            public void mouseEntered(MouseEvent e)
            {
            }
            @Override
            public void mouseExited(MouseEvent e)
            {
            }
        });        
    }
    
    /**
     * Событие нажатия на кнопку выбора хардвейра ТД
     */
    private void onApChooseButtonClick()
    {
        HwSelectionFrame d = new HwSelectionFrame(MainWindow.get());
        d.setTitle(Common.getStr("HwSelectionFrame.Title"));
        d.setAllowGroups(false);
        // A cancelled dialog leaves the current value untouched and notifies no listeners.
        if(!d.execute())
            return;
        int ap = d.getSingleResult();
        // The name is looked up right away so the display name reflects the selection made in the
        // dialog.
        String apName = TurnStateData.get().getApName(ap);
        apValue = new ApIdObjPropEditor.Value(ap, apName);
        updateAp();
    }
    
    /**
     * Событие нажатия на кнопку сброса
     */
    private void onResetButtonClick()
    {
        // Reset stores id 0, which Value shows as the "not set" text.
        apValue = new ApIdObjPropEditor.Value(0, null);
        updateAp();
    }
    
    /**
     * Устанавливает имя точки доступа
     * @param name Имя точки доступа
     */
    public void setApName(String name)
    {
        // Only the label text changes; the stored value is set separately through setAp.
        label.setText(name);
    }
    
    /**
     * Возвращает текущее значение точки доступа
     * @return Текущее значение точки доступа
     */
    public ApIdObjPropEditor.Value getAp()
    {
        return apValue;
    }
    
    /**
     * Устанавливает текущее значение точки доступа
     * @param v Значение точки доступа
     */
    public void setAp(ApIdObjPropEditor.Value v)
    {
        apValue = v;
    }
    
    /**
     * Добавляет слушателя события выбора хардвейра
     * @param l Слушатель события выбора хардвейра
     */
    public void addListener(ActionListener l)
    {
        listeners.add(l);
    }
    
    /**
     * Удаляет слушателя события выбора хардвейра
     * @param l Слушатель события выбора хардвейра
     */
    public void removeListener(ActionListener l)
    {
        listeners.remove(l);
    }
    
    /**
     * Оповещает слушателей о событии выбора хардвейра
     */
    private void updateAp()
    {
        for(ActionListener l : listeners)
            l.actionPerformed(null);
    }
    
    // Надпись с именем точки доступа
    private JLabel label;
    // Кнопка выбора хардвейра
    private JButton apChooseButton;
    // Кнопка сброса значения
    private JButton resetButton;
    // Значение точки доступа
    private ApIdObjPropEditor.Value apValue = null;
    // Лист слушателей события выбора хардвейра
    private Vector<ActionListener> listeners = new Vector<ActionListener>();
}
