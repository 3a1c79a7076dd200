/*
 * Edits an eight-byte key held in four consecutive params, two bytes each with the high byte
 * first, through a KeyEditor. updateValueByData splits the params into bytes for the editor. On
 * every editor change, onValueChange joins the editor's bytes back into the four params.
 * exportToExcel writes the formatted key as one report row.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.personaltab.KeyEditor;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import javax.swing.JLabel;

public class KeyParamPanel extends ParamPanel {
    int              paramNumber;
    KeyEditor        keyEditor;

    /**
     * Creates Key edit param panel. It always represents 4 params in device configuration
     * returned by getParam
     * @param xDeviceConf device configuration
     * @param iParamNumber first param number
     * @param sCaption caption for panel
     */
    public KeyParamPanel(DeviceConf xDeviceConf, int iParamNumber, String sCaption) {
        super(xDeviceConf);
        setBounds(0, 0, 550, 35);
        setLayout(null);

        paramNumber = iParamNumber;

        JLabel xLabel = new JLabel(sCaption);
        add(xLabel);
        xLabel.setBounds(10,8,125,20);

        keyEditor = new KeyEditor();
        add(keyEditor );
        keyEditor .setBounds(135, 8, keyEditor.getWidth(), keyEditor.getHeight());
        // The editor is loaded before the change listener is added, so the initial load does not
        // write back into deviceConf.
        updateValueByData();

        // report every key change as a value change
        keyEditor.addChangeListener( e -> onValueChangeListener.actionPerformed(null));
    }

    @Override
    public void updateValueByData() {
        byte[] b = new byte[8];
        int x = deviceConf.getParam(paramNumber + 0);
        // Each param gives its high byte first, e.g. a param value of 0x1234 gives bytes 0x12 then
        // 0x34.
        b[0] = (byte)((x >> 8) & 0xff);
        b[1] = (byte)((x >> 0) & 0xff);
        x = deviceConf.getParam(paramNumber + 1);
        b[2] = (byte)((x >> 8) & 0xff);
        b[3] = (byte)((x >> 0) & 0xff);
        x = deviceConf.getParam(paramNumber + 2);
        b[4] = (byte)((x >> 8) & 0xff);
        b[5] = (byte)((x >> 0) & 0xff);
        x = deviceConf.getParam(paramNumber + 3);
        b[6] = (byte)((x >> 8) & 0xff);
        b[7] = (byte)((x >> 0) & 0xff);

        keyEditor.set(b, null);
    }

    @Override
    public void onValueChange() {
        byte[] b = new byte[8];
        try {
            // If the key is incomplete, the exception is only logged and the zero-filled array
            // allocated above is kept, so all four params are written as 0.
            b = keyEditor.getAsBytes();
        } catch (IncompleteEntityException e) {
            // NOTE no verifier or not complete key is OK here!
            Common.logException(e);
        }

        // Masking with 0xff undoes the sign extension of byte values, e.g. byte 0x9C counts as 156
        // rather than -100. Bytes 0x12 and 0x34 join back into 0x1234.
        int x =  ((b[0] & 0xff) * 256 + (b[1] & 0xff));
        deviceConf.setParam(paramNumber + 0, x);

        x = ((b[2] & 0xff) * 256 + (b[3] & 0xff));
        deviceConf.setParam(paramNumber + 1, x);

        x = ((b[4] & 0xff) * 256 + (b[5] & 0xff));
        deviceConf.setParam(paramNumber + 2, x);

        x = ((b[6] & 0xff) * 256 + (b[7] & 0xff));
        deviceConf.setParam(paramNumber + 3, x);
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest {
        byte[] b = new byte[8];
        try {
            // As in onValueChange, an incomplete key is only logged, and the row is still written
            // with the zero-filled array.
            b = keyEditor.getAsBytes();
        } catch (IncompleteEntityException e) {
            // NOTE no verifier or not complete key is OK here!
            Common.logException(e);
        }
        writer.beginRow("ROW-PARAMVALUE");
        // The row label is looked up by the first of the four param numbers only.
        writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Param." + paramNumber));
        writer.setValue("VALUE", keyEditor.getKeyFormat().keyToString(b));
        writer.endRow();
    }


}
