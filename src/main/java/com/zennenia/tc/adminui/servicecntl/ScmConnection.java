/*
 * Keeps one static Scm handle: open() creates it only when none is held, get() returns it or null,
 * close() releases it.
 */
package com.zennenia.tc.adminui.servicecntl;

import com.zennenia.tc.platform.win32.Scm;
import com.zennenia.tc.platform.win32.WinError;

/*
 * Holds one shared SCM handle between open() and close().
 */
public class ScmConnection{
	private static Scm scm;
	
	static{
		scm = null; 
	}

	public static void open() throws WinError{
		if(scm == null)
			scm = Scm.open();
	}
	
	public static void close() throws WinError{
		if(scm != null){
			scm.close();
			// Cleared so a later open() creates a new handle.
			scm = null;
		}
	}
	
	public static Scm get(){ return scm; }
}
