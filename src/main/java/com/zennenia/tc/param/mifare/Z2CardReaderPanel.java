/*
 * Lets the user pick the serial port for the Z2 card reader, kept in Configuration under
 * "Z2CardReader.ComPort". The constructor fills the combo with a localized not-selected entry,
 * then each port jssc reports, then the stored port if it is absent. It then selects the stored
 * port or the placeholder. save compares the choice with the stored value, writes it and flushes
 * the configuration.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jssc.SerialPortList;

public class Z2CardReaderPanel extends JPanel
{
    private final JLabel comPortLabel;
    private final FilterableComboBox comPortCombo;
    private final DefaultComboBoxModel model;
    /**
     * This exact String instance is added first to the model and compared by identity in save to
     * recognise the no-port choice.
     */
    private final String notSelected = Common.getStr ("Z2CardReaderPanel.NotSelected");

    public Z2CardReaderPanel ()
    {
        comPortLabel = new JLabel (Common.getStr ("Z2CardReaderPanel.ComPort"));

        model = new DefaultComboBoxModel<> ();

        String comPortName = Configuration.get().getValue ("Z2CardReader.ComPort");
        model.addElement (notSelected);

        for (String portName : SerialPortList.getPortNames ())
            model.addElement (portName);

        // A stored port that jssc does not currently list, such as an unplugged adapter, is
        // appended so it can still be shown and selected.
        if ((comPortName != null) && !comPortName.isEmpty () && (model.getIndexOf (comPortName) < 0))
            model.addElement (comPortName);

        comPortCombo = new FilterableComboBox (model);
        if ((comPortName != null) && !comPortName.isEmpty ())
            comPortCombo.setSelectedItem (comPortName);
        else
            comPortCombo.setSelectedItem (notSelected);

        setLayout (new BoxLayout (this, BoxLayout.X_AXIS));
        add (comPortLabel);
        add (Box.createHorizontalStrut (10));
        add (comPortCombo);
    }

    public void addItemListener (ItemListener listener)
    {
        comPortCombo.addItemListener (listener);
    }

    public void save ()
    {
        String selectedItem = (String) comPortCombo.getSelectedItem ();
        if (selectedItem != Configuration.get().getValue ("Z2CardReader.ComPort"))
        {
            // The placeholder is saved as an empty string, which the constructor reads back as no
            // port selected.
            if (selectedItem == notSelected)
                Configuration.get().setValue ("Z2CardReader.ComPort", "");
            else
                Configuration.get().setValue ("Z2CardReader.ComPort", selectedItem);

            Configuration.get().flush ();
        }
    }
}
