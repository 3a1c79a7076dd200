/*
 * A Swing panel for picking an SMS sender type from a combo box, with the parameter sub-panel for
 * that type shown below it. Choosing a type swaps the sub-panel in through updateParamsPanel and
 * fires the change listeners. Edits inside a sub-panel reach this editor through a Notifier
 * callback and fire the action listeners. getSender and validateEditor hand off to the panel of
 * the selected type, or give an empty sender or true when that type has no panel.
 */
package com.zennenia.tc.param.sms;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class SMSSenderEditor extends JPanel {
    private FilterableComboBox senderTypeCombo;
    private JPanel settingsPanel;
    /**
     * Only GSM_MODEM, SMPP, SMSC and SPHINX_SERVICE have panels, so NONE falls through to the
     * empty-settings branches below.
     */
    private HashMap<SMSSenderType, SenderParamsPanel> params = new HashMap<SMSSenderType, SenderParamsPanel>();

    private Vector<ActionListener> actionListeners = new Vector<ActionListener>();
    private Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

    public SMSSenderEditor() {
        setSize(550,175);
        setLayout(null);

        JLabel senderTypeLabel = new JLabel(Common.getStr("SmsParamEditTab.Sender.Title"));
        senderTypeLabel.setBounds(0,0,200,20);
        add(senderTypeLabel);

        ActionListener xTypeActionListener = new ActionListener(){
            public void actionPerformed(ActionEvent xEvent) {
                // The sender passed here has all-null parameters.
                // SphinxServiceParamsPanel.setSender returns early on nulls, so its fields keep
                // whatever text they held before.
                updateParamsPanel(new SMSSender(getSenderType(), null, null, null, null, null, null));
                fireChanges();
            }
        };

        senderTypeCombo = new FilterableComboBox();
        senderTypeCombo.setBounds(200,0,290,20);
        senderTypeCombo.addItem(SMSSenderType.NONE);
        senderTypeCombo.addItem(SMSSenderType.SMSC);
        senderTypeCombo.addItem(SMSSenderType.GSM_MODEM);
        senderTypeCombo.addItem(SMSSenderType.SMPP);
        senderTypeCombo.addItem(SMSSenderType.SPHINX_SERVICE);
        // The listener is registered after the items are added, so filling the list cannot trigger
        // it.
        senderTypeCombo.addActionListener(xTypeActionListener);
        add(senderTypeCombo);

        settingsPanel = new JPanel();
        settingsPanel.setBounds(0,25,550,145);
        settingsPanel.setLayout(null);
        add(settingsPanel);

        // One callback is shared by all four panels, so an edit in any panel fires this editor's
        // action listeners, not its change listeners.
        Notifier.Callback callback = this::fireActions;
        GSMModemParamsPanel gsmModemPanel = new GSMModemParamsPanel();
        SMPPParamsPanel smppPanel = new SMPPParamsPanel();
        SMSCParamsPanel smscPanel = new SMSCParamsPanel();
        SphinxServiceParamsPanel sphinxServicePanel = new SphinxServiceParamsPanel();
        gsmModemPanel.addNotifierListener(callback);
        smppPanel.addNotifierListener(callback);
        smscPanel.addNotifierListener(callback);
        sphinxServicePanel.addNotifierListener(callback);
        params.put(SMSSenderType.GSM_MODEM, gsmModemPanel);
        params.put(SMSSenderType.SMPP, smppPanel);
        params.put(SMSSenderType.SMSC, smscPanel);
        params.put(SMSSenderType.SPHINX_SERVICE, sphinxServicePanel);
    }

    public void setSender(SMSSender sender) {
        SMSSenderType type = sender.getSenderType();

        senderTypeCombo.setSelectedItem(type);
        // This runs after the type is selected so that the panel receives the stored parameters
        // rather than the blank sender the type listener builds.
        updateParamsPanel(sender);
    }

    private void updateParamsPanel(SMSSender sender) {
        SMSSenderType type = sender.getSenderType();
        settingsPanel.removeAll();
        // The repaint clears the old panel from the screen even when no new panel follows, because
        // for NONE the method returns before revalidate.
        settingsPanel.repaint();
        SenderParamsPanel param = params.get(type);
        if (param == null) return;
        // settingsPanel uses a null layout, so each panel needs explicit bounds to fill it.
        param.setBounds(0,0,550,145);
        param.setSender(sender);
        settingsPanel.add(param);
        settingsPanel.revalidate();
    }

    public SMSSender getSender() {
        SMSSenderType type = getSenderType();
        SenderParamsPanel params = this.params.get(type);
        // For NONE the result carries six empty strings rather than nulls, so panelToCfg stores
        // empty parameters.
        if (type == SMSSenderType.NONE || params == null) return new SMSSender(type, "", "", "", "", "", "");
        return params.getSender();
    }

    public SMSSenderType getSenderType() {
        return (SMSSenderType)senderTypeCombo.getSelectedItem();
    }

    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.remove(l);
    }

    /**
     * Listeners receive a null event, so they can react only to the fact that something changed.
     * The same applies in fireChanges.
     */
    private void fireActions() {
        for (ActionListener l : actionListeners) {
            l.actionPerformed(null);
        }
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }

    private void fireChanges() {
        for (ChangeListener l : changeListeners) {
            l.stateChanged(null);
        }
    }

    public boolean validateEditor() {
        SMSSenderType type = getSenderType();
        SenderParamsPanel params = this.params.get(type);
        // NONE, or a type with no panel, always counts as valid.
        if (type == SMSSenderType.NONE || params == null) return true;
        return params.isValidate();
    }

}
