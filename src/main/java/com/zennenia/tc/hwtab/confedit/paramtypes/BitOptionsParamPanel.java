/*
 * Swing panel that edits a bit field inside one 16-bit device param through a combo of labeled
 * choices. Field value i is offered only if the resource DeviceConfEditor.Param.<par>.<bit0>.<i>
 * exists, and the label array index doubles as the field value. When the bit range is invalid or
 * no labels exist, the panel stays uninitialized and its update, export and field methods do
 * nothing.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;

import javax.swing.JLabel;

import org.jspecify.annotations.Nullable;

	public class BitOptionsParamPanel extends ParamPanel
	{
		FilterableComboBox selector;
		JLabel panelName;

		boolean initialized=false;
		int param;
		int bit0, bitLength;
		/**
		 * Indexed by field value, with null where a value has no label.
		 */
		String[] variants;

		public BitOptionsParamPanel(DeviceConf deviceConf, int par, int bit0, int bitLength) //конструктор класса "интерфейс настройки параметров" (опции битового параметра)
		{
			super(deviceConf);
			// Accepts bit0 in 0..15 and a length of 1..8 bits that fits within 16 bits. Otherwise
			// it returns with initialized still false.
			if(bit0<0 || bit0>15 || bitLength<1 || bitLength>16-bit0 || bitLength>8) {return;}

			int i, variantsCount=1<<bitLength;
			variants = new String[variantsCount];
			String resName;
			boolean someVariantsAvailable=false;
			for(i=0; i<variantsCount; i++)
			{
				resName=String.format("DeviceConfEditor.Param.%d.%d.%d",par,bit0,i);
				if(Common.isStrAvailable(resName)) {variants[i]=Common.getStr(resName); someVariantsAvailable=true;}
			}
			if(!someVariantsAvailable) {initialized=false; return;}

			initialized=true;
			param = par;
			this.bit0=bit0; this.bitLength=bitLength;

			this.setBounds(0,0,550,50);
                        this.setLayout(null);

            panelName = new JLabel(Common.getStr(String.format("DeviceConfEditor.Param.%d.%d", par,bit0)));
            this.add(panelName);
            panelName.setBounds(5, 5, 540, 20);

			selector = new FilterableComboBox();
			this.add(selector);
			selector.setBounds(5, 25, 540, 20);

			for(String s : variants) { if(s!=null) selector.addItem(s); }
			updateValueByData();
			selector.addActionListener(onValueChangeListener);
		}


		private int getDeviceConfFieldValue()
		{
			if(!initialized) {return 0;}
			int mask, value;
			// Example: param 0x00B4 with bit0 4 and length 3 gives mask 7; 0xB4 >> 4 = 0xB, and &
			// 7 = 3.
			mask = (1<<bitLength)-1;
			value = deviceConf.getParam(param);
			value >>= bit0; value &= mask;
			return value;
		}

		private void setDeviceConfFieldValue(int value) //назначение значения битового параметра конфигурации
		{
			if(!initialized) {return;}
			int mask, notMask;
			mask = (1<<bitLength)-1;
			notMask = ~mask;
			// notMask keeps every bit outside the field. Example: bit0 4, length 3 and value 5 on
			// param 0x00B4. The field bits 0x70 are cleared to give 0x84, then 0x50 is added,
			// giving 0xD4.
			notMask = (notMask << bit0) | ((1<<bit0) - 1);
			value&=mask; value <<=bit0;
			value = (deviceConf.getParam(param) & notMask) | value;

			deviceConf.setParam(param, value);
		}

		@Override
		public void updateValueByData() //обновление значения битовой опции конфигурации
		{
			if(!initialized) {return;}
			int value=getDeviceConfFieldValue();
			String s1=variants[value];

			boolean bUpdateConfRightNow=false;
			// An unlabeled stored value falls back to the first labeled one, which is written back
			// at once so DeviceConf matches the combo.
			if(s1==null) for(String s2 : variants) { if(s1==null && s2!=null) {bUpdateConfRightNow=true; s1=s2;} }

			selector.setSelectedItem(s1);
			if(bUpdateConfRightNow) onValueChange();

		}

		@Override
		public void onValueChange() //устанвка новых значения битовой опции в конфигурации
		{
			if(!initialized) {return;}
			String s1; Object xObj=selector.getSelectedItem();
			if(xObj==null) return; else s1 = (String) xObj;
			// Relies on the selected item being the same String object added from variants, so
			// reference comparison finds its index.
			for(int i=0; i<variants.length; i++) { if(s1==variants[i]) {setDeviceConfFieldValue(i); return;} }
		}

		@Override
		public void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest
		{
			if(!initialized) {return;}
			writer.beginRow("ROW-PARAMVALUE");
			writer.setValue("PARAM", Common.getStr(String.format("DeviceConfEditor.Param.%d.%d",param,bit0)));
			// Reached only for an initialized panel; an uninitialized one has no selector.
			writer.setValue("VALUE", selector.getSelectedItem().toString());
			writer.endRow();
		}


		public BitOptionsParamPanel setCustomName(String s1)//установка пользовательского имени битовой опции конфигурации
		{
			// Null restores the default label from resources.
			panelName.setText( s1!=null ? s1 : Common.getStr(String.format("DeviceConfEditor.Param.%d.%d", param,bit0)) ); //("s1!=null" - это условие на не пустоту имени)
			return this;
		}

		public @Nullable BitOptionsParamPanel setHelpButton(String s1) // получение текста справки для конфигурируемого параметра
		{
			HelpButton helpButton = new HelpButton(Common.getStr(s1));
			this.add(helpButton);
			// Placed just to the right of the label's preferred width.
			helpButton.setBounds(panelName.getPreferredSize().width+5, 5, 20, 20);
			return this;
		}
	}
