/*
 * Lets the user pick an image file and returns it, or null when nothing is chosen. On Windows with
 * the Win32_UseNativeOpenImageDialog setting on, the native dialog opens at the last stored
 * directory. Otherwise a Swing chooser filtered to jpg, gif, png and bmp, with a preview
 * accessory, is used.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.FilePreviewer;
import com.zennenia.tc.OsType;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.platform.win32.WinTools;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

public class OpenImageDialog
{

	// ------------------------------------------------------------------------
	public static File execute(Window parentWindow) throws NativeWin32Exception
	{
		int action;
		String sLastDir = Configuration.get().getValue("OpenImageDialog.LastDir");
		// An empty stored directory is passed on as null, the same as having no stored value.
		if ((sLastDir != null && "".equals(sLastDir))) sLastDir = null;

		File xSelectedFile = null;
		if (Common.getOsType() == OsType.WINDOWS && Configuration.get().getValueBoolean("Win32_UseNativeOpenImageDialog"))
		{
			String sSelectedFile = WinTools.showNativeOpenImageDialog(parentWindow, sLastDir);
			if (sSelectedFile != null) xSelectedFile = new File(sSelectedFile);
		}
		else
		{
			ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("Common.JpegGifPngBmpFilterDesc"));
			xFilter.addExtension("jpg");
			xFilter.addExtension("gif");
			xFilter.addExtension("png");
			xFilter.addExtension("bmp");

			// The chooser receives the same configuration key that was read above, not the
			// sLastDir value.
			KeepPathFileChooser xFileChooser = new KeepPathFileChooser("OpenImageDialog.LastDir");
			xFileChooser.setFileFilter(xFilter);
			xFileChooser.setAccessory(new FilePreviewer(xFileChooser));
			action = xFileChooser.showOpenDialog(parentWindow);
			// Cancel, closing the dialog or a chooser error all end here with null.
			if (action != JFileChooser.APPROVE_OPTION) return null;
			xSelectedFile = xFileChooser.getSelectedFile();
		}
		if (xSelectedFile == null) return null;
		return xSelectedFile;
	}
	
	// ------------------------------------------------------------------------
}
