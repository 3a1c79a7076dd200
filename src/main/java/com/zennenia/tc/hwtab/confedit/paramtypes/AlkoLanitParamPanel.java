/*
 * Swing panel that edits an IPv4 address and port kept in device params 48, 49 and 50, behind a
 * checkbox that enables them. updateValueByData unpacks the params into the fields and ticks the
 * box only for a non-zero address with a port in 1..65534. onValueChange packs the fields back,
 * storing zeros when the box is clear.
 */
package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.Common;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

	public class AlkoLanitParamPanel extends ParamPanel
	{
		private JCheckBox checkBox;
		private JLabel ipLabel;
		private JTextField ipField;
		private JLabel portLabel;
		private JTextField portField;

		public AlkoLanitParamPanel(DeviceConf deviceConf)
		{
			super(deviceConf);

			this.setBounds(0,0,550,50);
			this.setLayout(null);

			checkBox = new JCheckBox(Common.getStr("DeviceConfEditor.Param.AlkoLanit"));
			add(checkBox);
			checkBox.setBounds(5, 2, 500, 20);

			ipLabel = new JLabel(Common.getStr("DeviceConfEditor.Param.AlkoLanit.IP"));
			add(ipLabel);
			ipLabel.setBounds(20, 22, 30, 20);

			ipField = new TextFieldWithContextMenu();
			add(ipField);
			ipField.setBounds(50, 22, 200, 20);

			portLabel = new JLabel(Common.getStr("DeviceConfEditor.Param.AlkoLanit.Port"));
			add(portLabel);
			portLabel.setBounds(260, 22, 50, 20);

			portField = new TextFieldWithContextMenu();
			add(portField);
			portField.setBounds(310, 22, 100, 20);

			// The fields are filled before the document listeners are added, so loading does not
			// report a change.
			updateValueByData();

			DocumentListener xDocModificationListener = new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent xEvent) {
					valueChanged();
				}

				@Override
				public void removeUpdate(DocumentEvent xEvent) {
					valueChanged();
				}

				@Override
				public void changedUpdate(DocumentEvent xEvent) {
					// нет событий
				}
			};

			checkBox.addActionListener(onValueChangeListener);
			ipField.getDocument().addDocumentListener(xDocModificationListener);
			portField.getDocument().addDocumentListener(xDocModificationListener);
			checkBox.addActionListener(
				new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent xEvent)//для изменения активности полей IP-адреса и порту при нажатии чекбокса
					{
						updateControlsState();
					}
				}
		    );
		}

		/**
		 * Toggles editability only. The fields keep their text, which onValueChange ignores while
		 * the box is clear.
		 */
		private void updateControlsState()
		{
			boolean enabled=checkBox.isSelected();
			ipField.setEditable(enabled);
			portField.setEditable(enabled);
		}


		@Override
		public void updateValueByData() //  обновление задача представления данными конфигурации устройства
		{
			// Param 48 holds the first two octets and param 49 the last two, high byte first. For
			// example, 0xC0A8 and 0x010A give 192.168.1.10.
			byte[] ip = new byte[4];
			int x = deviceConf.getParam(48);
			ip[0] = (byte)(x>>8);
			ip[1] = (byte)x;
			x = deviceConf.getParam(49);
			ip[2] = (byte)(x>>8);
			ip[3] = (byte)x;
			int port = deviceConf.getParam(50);

			boolean enabled = (ip[0]!=0 || ip[1]!=0 || ip[2]!=0 || ip[3]!=0) && port>=1 && port<65535;
			ipField.setEditable(enabled);
			portField.setEditable(enabled);

			ipField.setText(EthTools.formatIp(ip));
			portField.setText(Integer.toString(port));

			checkBox.setSelected(enabled);
		}

		@Override
		public void onValueChange() // обновление данных конфигурации устройства в соответствии с данными представления
		{
			byte[] ip = new byte[]{0,0,0,0};
			int port = 0;

			if(checkBox.isSelected())
			{
				ip = EthTools.parseIpSafe(ipField.getText());
				try
				{
					// An empty or non-numeric port leaves 0 stored.
					port = Integer.parseInt(portField.getText());
				}
				catch(Exception x) {}
			}

			// Masking with 0xFF undoes byte sign extension. 192 is held as byte -64, and without
			// the mask the shift would yield a negative param.
			deviceConf.setParam(48, ((ip[0]&0xFF)<<8) + (ip[1]&0xFF));
			deviceConf.setParam(49, ((ip[2]&0xFF)<<8) + (ip[3]&0xFF));
			deviceConf.setParam(50, port);
		}

		/**
		 * Contributes no rows to the report.
		 */
		@Override
		public void exportToExcel(XlReportWriter writer) throws ReportingException {
		}
	}
