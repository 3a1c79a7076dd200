/*
 * Exposes two native calls from the guinative library, which is loaded only on Windows: one
 * creates a named pipe and returns its native handle as a long, and the other sends a command
 * string through the pipe.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

public class VideoNet {
	static {
		if( Common.getOsType() == OsType.WINDOWS ) {
			System.loadLibrary("guinative");
		}
	}

	private static native long createNamedPipe(String name, String ownername);
	public static long makeNamedPipe(String name, String ownername) {
		return createNamedPipe(name, ownername);
	}
	

	private static native boolean sendCommandToNamedPipe(String command);
	public static boolean sendCommand(String command) {
		return sendCommandToNamedPipe(command);
	}

	
}
