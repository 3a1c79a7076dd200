/*
 * Checkbox tied to one DeviceConf that starts checked and enabled only for non-standard
 * configurations, shows an optional suffix after the name, and stores a rename string.
 */
package com.zennenia.tc.hwtab.confedit;

import javax.swing.JCheckBox;

public class DeviceConfCheckBox extends JCheckBox
	{
	String renamed;
	DeviceConf conf;

	public DeviceConfCheckBox(DeviceConf conf)
		{
		this.conf = conf;
		setSelected(!conf.isStandart());
		setEnabled(!conf.isStandart());
		setText(conf.toString());
		renamed = "";
		}

	public DeviceConf getDeviceConf()
		{
		return conf;
		}

	/**
	 * An empty tip brings back the plain name without brackets.
	 */
	public void setRightTip(String tip)
		{
		if (tip.length() == 0)
			setText(conf.toString());
		else
			setText(conf.toString() + " (" + tip + ")");
		}

	public void setRenamed(String name)
		{
		renamed = name;
		}

	public String getRenamed()
		{
		return renamed;
		}
	}
