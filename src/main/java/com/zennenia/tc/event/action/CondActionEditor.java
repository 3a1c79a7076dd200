package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.event.Editor;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.hw.UserRestrictionApPrefilter;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;

/**
 * Abstract event action editor
 */
public class CondActionEditor<T extends CondAction> extends Editor {

    /**
     * Editable data
     */
    protected T data = null;
    /**
     * Conditional variables which are used in conditions
     */
    private Vector<CondVar> m_xCondVars = null;
    /**
     * Select AP-set button
     */
    private JButton m_xApButton = null;
    /**
     * Select employee-set button
     */
    private JButton m_xEmpButton = null;

    protected CondActionEditor() {
        super();
        setLayout(null);

        m_xApButton = new JButton(Common.getStr("ActionEditor.SelectApSet"));
        add(m_xApButton);
        m_xApButton.setBounds(10, 10, 200, 30);
        m_xApButton.setFocusPainted(false);
        m_xApButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onApClick();
            }
        });

        m_xEmpButton = new JButton(Common.getStr("CondEditor.SelectEmpSet"));
        add(m_xEmpButton);
        m_xEmpButton.setBounds(220, 10, 200, 30);
        m_xEmpButton.setFocusPainted(false);
        m_xEmpButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent xEvent) {
            }
        });

        // Base size covers only the button row. Subclasses enlarge it for their own fields.
        setSize(430, 50);
    }

    /**
     * Set editable data
     * @param xData
     */
    public void setData(T xData) {
        // Edits go to a clone, so the caller's object is unchanged until it takes getData. The
        // clone is shallow, so its AP mask object starts shared with the caller's. xData must not
        // be null.
        data = (T) xData.clone();
        // Each button is shown only when the action binds to that kind of set.
        m_xApButton.setVisible(xData.bindsToApSet());
        m_xEmpButton.setVisible(xData.bindsToEmpSet());
    }

    /**
     * Set editable data given as a plain action (the caller holds the editor as
     * CondActionEditor&lt;?&gt;); it must be of this editor's action class.
     */
    public void setData(Object xData) {
        setData((T) xData);
    }

    /**
     * Get editable data
     * @return
     */
    public T getData() throws IncompleteEntityException {
        return data;
    }

    /**
     * Set conditional variables. They are used in conditions/actions, the editor
     * should display correct fields properly
     * @param xCondVars
     */
    public void setCondVars(Vector<CondVar> xCondVars) {
        m_xCondVars = xCondVars;
    }

    /**
     * Get registered conditional variables
     * (see CondActionEditor.setCondVars(Vector<CondVar>))
     * @return
     */
    public Vector<CondVar> getCondVars() {
        return m_xCondVars;
    }

    /**
     * Select AP-set button clicked
     */
    private void onApClick() {
        // Clicks are ignored until data is set, or when the action has no AP binding.
        if ((data == null) || !data.bindsToApSet()) {
            return;
        }
        ApMask x = null;
        ApChooserFrame d = new ApChooserFrame(MainWindow.get(),
                Common.getStr("CondEditor.SelectApSet.Title"));
        d.setApMask(data.getApSet());
        d.setEnableApFilter(false);
        d.setPrefilter(new UserRestrictionApPrefilter());
        // Cancelling or getting a null mask leaves the data unchanged and sends no notification.
        if (d.execute()) {
            x = d.getApMask();
        }
        if (x != null) {
            data.setApSet(x);
            notifyListeners();
        }
    }
}
