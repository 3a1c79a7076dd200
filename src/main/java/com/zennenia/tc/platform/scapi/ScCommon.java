/*
 * Holds the pieces shared by the scanning API wrappers: a debug logger and the user-facing error
 * messages. Each message is looked up once through Common.getStr when the class is first used.
 * Logging is switched on only by the DebugScapiLog configuration flag, which is read at that same
 * time.
 */
package com.zennenia.tc.platform.scapi;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

class ScCommon {
	public static void log( String s )
	{
		// When the flag is off nothing is printed or logged, so the before-and-after call traces
		// in the wrappers cost only the string building done by their callers.
		if( debugScapiLog )
		{
			s = "SCAPI: " + s;
			System.out.println( s );
			Common.log( s );
		}
	}

	public static String MSG_INIT_FAILED                 = Common.getStr("Scapi.MSG_INIT_FAILED");
	public static String MSG_INSTANCE_HANDLE_IS_NULL     = Common.getStr("Scapi.MSG_INSTANCE_HANDLE_IS_NULL");
	public static String MSG_PACKAGE_HANDLE_IS_NULL      = Common.getStr("Scapi.MSG_PACKAGE_HANDLE_IS_NULL");
	public static String MSG_SCANNER_HANDLE_IS_NULL      = Common.getStr("Scapi.MSG_SCANNER_HANDLE_IS_NULL");
	public static String MSG_IMAGE_HANDLE_IS_NULL        = Common.getStr("Scapi.MSG_IMAGE_HANDLE_IS_NULL");
	public static String MSG_DOCUMENT_HANDLE_IS_NULL     = Common.getStr("Scapi.MSG_DOCUMENT_HANDLE_IS_NULL");
	public static String MSG_FAILED_TO_CREATE_TMP_FILE   = Common.getStr("Scapi.MSG_FAILED_TO_CREATE_TMP_FILE");
	public static String MSG_FAILED_TO_LOAD_TMP_JPEG     = Common.getStr("Scapi.MSG_FAILED_TO_LOAD_TMP_JPEG");

	private static boolean debugScapiLog = Configuration.get().getValueBoolean( "DebugScapiLog" );
}
