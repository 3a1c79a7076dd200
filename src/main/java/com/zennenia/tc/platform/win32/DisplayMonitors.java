/*
 * Reports the position and size of each connected display, preferring the screen devices that AWT
 * enumerates and falling back to one monitor sized to the default toolkit's screen when that
 * enumeration yields nothing or throws. Callers reach it through the shared instance from get().
 * getMainMonitor builds on getMonitors. The native library loads only when the OS type is Windows.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * DisplayMonitors class.
 *
 */
public class DisplayMonitors {
	static {
		if (Common.getOsType() == OsType.WINDOWS)
			System.loadLibrary("guinative");
	}

	/**
	 * Monitor is an inner, non-static class, so each one needs an enclosing DisplayMonitors
	 * instance, which getMonitors supplies implicitly.
	 */
	public class Monitor {
		private int _x, _y, _width, _height;
		private boolean _main;
		private String _name;

		public Monitor(int x, int y, int width, int height, boolean main, String name){
			_x = x;
			_y = y;
			_width = width;
			_height = height;
			_main = main;
			_name = name;
		}
		public void Monitor(int x, int y, int width, int height, boolean main, String name){
			_x = x;
			_y = y;
			_width = width;
			_height = height;
			_main = main;
			_name = name;
		}
		public int getX(){return _x;}
		public int getY(){return _y;}
		public int getWidth(){return _width;}
		public int getHeight(){return _height;}
		public boolean getMain(){return _main;}
		public String getName(){return _name;}
		public Rectangle getRect(){return new Rectangle(_x, _y, _width, _height);}
	};
	
	private static native Monitor[] _getMonitors();

	private DisplayMonitors() { }

	private static DisplayMonitors instance = null;
	/**
	 * DisplayMonitors static instance.
	 * @see DisplayMonitors
	 */
	public static DisplayMonitors get() {
		// Created on the first call; every later call returns that same object.
		if (instance==null) {
			instance = new DisplayMonitors();
		}
		return instance;
	}

	/**
	 * Get information about monitors, which are connected to this PC / Laptop.
	 * @return array of monitor informations
	 * @throws NativeWin32Exception
	 */
	public Monitor[] getMonitors() throws NativeWin32Exception {
		Monitor[] result = null;
		// Try to get info from the AWT screen devices
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] gs = ge.getScreenDevices();
			if (gs != null && gs.length > 0)
			{
				result = new Monitor[gs.length];
				for (int j = 0; j < gs.length; ++j)
				{
					GraphicsDevice gd = gs[j];
					GraphicsConfiguration gc = gd.getDefaultConfiguration();
					Rectangle rect = gc.getBounds();
					// Only the first device in AWT's array (j == 0) is flagged main. Bounds come
					// from each device's default configuration, so a second 1920-wide screen to
					// the right of the first starts at x = 1920.
					result[j] = new Monitor((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(),
							j == 0, gd.getIDstring());
				}
				return result;
			}
		}
		catch (Exception x) { }
		
		// Any exception in the enumeration above is swallowed and leaves result null, because a
		// non-empty device array has already returned.
		if (result == null)
		{
			// fall back to the default screen size
			try {
				Monitor[] defaultResult = new Monitor[1];
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				defaultResult[0] = new Monitor(0, 0, (int)screenSize.getWidth(), (int)screenSize.getHeight(), true,
					  Common.getStr("Platform.Win32.NativeTools.getMonitorsDefault")
					);
				return defaultResult;
			} catch (Exception xE) {
				// The failure is printed and then reported as a NativeWin32Exception with a
				// localized message.
				xE.printStackTrace();
				throw new NativeWin32Exception(Common.getStr("Platform.Win32.NativeTools.getMonitorsError"));
			}
		}
		
		return result;
	}
	
	/**
	 * Get the main monitor info
	 * @return Monitor
	 * @throws NativeWin32Exception
	 */
	public Monitor getMainMonitor() throws NativeWin32Exception
	{
		Monitor[] monitors = getMonitors();
		// Starting from entry 0 means a monitor is returned even if none is flagged. That index is
		// always valid because getMonitors returns either a non-empty array or exactly one
		// fallback entry. The loop keeps the last flagged entry.
		Monitor mainMonitor = monitors[0];
		for(Monitor m : monitors)
		{
			if(m.getMain())
				mainMonitor = m;
		}
		return mainMonitor;
	}
}
