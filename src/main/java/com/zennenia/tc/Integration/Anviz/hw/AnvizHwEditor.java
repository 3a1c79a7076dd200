/*
 * A Swing panel for editing an Anviz biometric reader's IP address and port. It loads both values
 * from a BiometricHwDataHolder and writes them back under the keys IP and PORT. Edits to either
 * field notify registered listeners, and the editor reports itself active only when both the
 * licence module and a global setting allow it.
 */
package com.zennenia.tc.Integration.Anviz.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataEditor;
import com.zennenia.tc.hwtab.biometric.BiometricHwDataHolder;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.event.DocumentListener;

public class AnvizHwEditor extends BiometricHwDataEditor
{
    private final IpV4TextField biometricsReaderIP;
    private final NumberTextField biometricsReaderPort;

    public AnvizHwEditor()
    {
        this.setLayout( new GridBagLayout() );

        JLabel biometricsReaderIPLabel = new JLabel( Common.getStr( "HwTab.ParamPanel.Biometrics.ReaderAB.IP" ) );
        biometricsReaderIP = new IpV4TextField();

        JLabel biometricsReaderPortLabel = new JLabel( Common.getStr( "HwTab.ParamPanel.Biometrics.ReaderAB.Port" ) );
        biometricsReaderPort = NumberTextField.getPortTextField();

        // Labels sit in column 0 and the fields span columns 1 and 2 with horizontal weight 1, so
        // the fields take any extra width; IP is on row 1 and port on row 2.
        this.add( biometricsReaderIPLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ));
        this.add( biometricsReaderIP, new GridBagConstraints( 1, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5,0, 0, 0 ), 0, 0 ));

        this.add( biometricsReaderPortLabel, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ));
        this.add( biometricsReaderPort, new GridBagConstraints( 1, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ));

        // One shared listener on both documents forwards every text change in either field to
        // notifyNotifierListeners.
        DocumentListener documentListener = new Common.DocumentListenerAdapter( e->{notifyNotifierListeners();} );

        biometricsReaderIP.getDocument().addDocumentListener( documentListener );
        biometricsReaderPort.getDocument().addDocumentListener( documentListener );
    }

    @Override
    public void setDataImplementation(BiometricHwDataHolder data) {
        biometricsReaderIP.setText(data.getValue("IP"));
        // PORT goes through Integer.parseInt, so a missing or non-numeric value throws
        // NumberFormatException instead of leaving the field empty.
        biometricsReaderPort.setValue( Integer.parseInt(data.getValue("PORT")));
    }

    @Override
    public BiometricHwDataHolder getData() {
        BiometricHwDataHolder dataHolder = new BiometricHwDataHolder();

        dataHolder.putParam("IP", biometricsReaderIP.getText());
        // The port is stored as the field's text, which setDataImplementation can read back only
        // while that text is a plain integer.
        dataHolder.putParam("PORT", biometricsReaderPort.getText());

        return dataHolder;
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.ANVIZ.name();
    }

    @Override
    public boolean isActivated() {
        // Both conditions must hold: the Anviz licence module is enabled and the global
        // ANVIZ_ENABLED value is exactly 1.
        return ModuleManager.get().getBool(LicenceField.MODULE_ANVIZ) && Globals.get().getInt("ANVIZ_ENABLED") == 1;
    }

    @Override
    public void setEditable(boolean isEditable) {
        biometricsReaderIP.setEditable(isEditable);
        biometricsReaderPort.setEditable(isEditable);
    }
}
