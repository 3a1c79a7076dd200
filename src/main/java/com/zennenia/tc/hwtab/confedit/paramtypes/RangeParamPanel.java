/*
 * Edits one numeric device parameter through a RangeValueEditor and writes each change straight
 * back to the configuration. Two construction paths fill the same fields: the public constructor
 * shows the range divided by 1000 with two decimals, while the builder shows the raw range with no
 * format unless one is given. Both finish in build(), which lays out the editor, loads the stored
 * value and only then attaches the write-back listener.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.RangeValueEditor;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

/**
 * Параметр, который может иметь только числовые значения
 */
public class RangeParamPanel extends ParamPanel
{
    RangeValueEditor rangeValueEditor;
    int paramNumber;
    int minValue;
    int maxValue;
    String specValueMin;
    String specValueMax;
    int increment;
    String viewName;
    String label;
    /**
     * Bounds shown to the user, which may be scaled from minValue and maxValue.
     */
    double viewMinValue;
    double viewMaxValue;
    /** Формат строки значения */
    String viewValueFormat;

    public static class RangeParamPanelBuilder
    {
        private final DeviceConf deviceConf;
        private final int paramNumber;
        private int increment;
        private final String viewName;
        private final int minValue;
        private final int maxValue;
        private String specValueMin;
        private String specValueMax;
        private double viewMinValue;
        private double viewMaxValue;
        private String viewValueFormat;

        /**
         * Starts with step 100, no special min/max texts, view bounds equal to the raw bounds and
         * no value format; only the step and the format can be changed afterwards.
         */
        public RangeParamPanelBuilder(DeviceConf xDeviceConf, int iParamNumber, String sViewName, int iMinValue, int iMaxValue)
        {
            deviceConf = xDeviceConf;
            paramNumber = iParamNumber;
            increment = 100;
            viewName = sViewName;
            minValue = iMinValue;
            maxValue = iMaxValue;
            specValueMin = null;
            specValueMax = null;
            viewMinValue = minValue;
            viewMaxValue = maxValue;
            viewValueFormat = null;
        }

        public RangeParamPanelBuilder increment(int increment)
        {
            this.increment = increment;
            return this;
        }

        public RangeParamPanelBuilder viewValueFormat(String format)
        {
            this.viewValueFormat = format;
            return this;
        }

        public RangeParamPanel build()
        {
            return new RangeParamPanel(this);
        }
    }

    /**
     * Конструктор
     * @param iParamNumber номер конфигурационного параметра
     * @param iMinValue  минимальное допустимое значение
     * @param iMaxValue  максимально допустимое значение
     */
    public RangeParamPanel(DeviceConf xDeviceConf, int iParamNumber, String sViewName, int iMinValue, int iMaxValue, String sSpecValueMin, String sSpecValueMax)
    {
        super(xDeviceConf);
        paramNumber = iParamNumber;
        minValue = iMinValue;
        maxValue = iMaxValue;
        specValueMin = sSpecValueMin;
        specValueMax = sSpecValueMax;
        increment = 100;
        viewName = sViewName;

        // The displayed range is the raw range divided by 1000, e.g. 500..30000 becomes 0.5..30.0,
        // shown with two decimals.
        viewMinValue = iMinValue / 1000.0;
        viewMaxValue = iMaxValue / 1000.0;
        viewValueFormat = "%3.2f";
        label = Common.getStr("DeviceConfEditor.Param." + iParamNumber);
        build();
    }

    /**
     * Copies every builder field; the label comes from the resource keyed by parameter number, as
     * in the public constructor.
     */
    private RangeParamPanel(RangeParamPanelBuilder builder)
    {
        super(builder.deviceConf);
        this.increment = builder.increment;
        this.paramNumber = builder.paramNumber;
        this.minValue = builder.minValue;
        this.maxValue = builder.maxValue;
        this.specValueMin = builder.specValueMin;
        this.specValueMax = builder.specValueMax;
        this.viewName = builder.viewName;
        this.viewMinValue = builder.viewMinValue;
        this.viewMaxValue = builder.viewMaxValue;
        this.viewValueFormat = builder.viewValueFormat;
        this.label = Common.getStr("DeviceConfEditor.Param." + paramNumber);
        build();
    }

    private void build()
    {
        // Fixed 550x44 panel with absolute layout; the editor is 546 wide and placed at (2,2).
        setBounds(0, 0, 550, 44);
        setLayout(null);
        rangeValueEditor = new RangeValueEditor(546, label, viewName, minValue, maxValue, viewMinValue, viewMaxValue, specValueMin, specValueMax);
        rangeValueEditor.setViewValueFormat(viewValueFormat);
        rangeValueEditor.setUnitIncrement(increment);
        add(rangeValueEditor);
        rangeValueEditor.setLocation(2, 2);
        // The stored value is loaded before the listener below exists, so this initial load is
        // neither written back nor reported as a change.
        updateValueByData();
        rangeValueEditor.addEntityListener(iNewValue -> {
            // Each edit is written to the parameter at once and then announced through the shared
            // value-change listener with a null event.
            deviceConf.setParam(paramNumber, iNewValue);
            onValueChangeListener.actionPerformed(null);
        });
    }

    @Override
    public void updateValueByData()
    {
        rangeValueEditor.setValue(deviceConf.getParam(paramNumber));
    }

    @Override
    public void onValueChange()
    {
    }

    @Override
    public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest
    {
        writer.beginRow("ROW-PARAMVALUE");
        // The report row uses the parameter's resource label and the editor's formatted text.
        writer.setValue("PARAM", Common.getStr("DeviceConfEditor.Param."+paramNumber));
        writer.setValue("VALUE", rangeValueEditor.getStringValue());
        writer.endRow();
    }
}
