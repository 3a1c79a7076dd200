package com.zennenia.tc.Integration.Skyros;

import com.zennenia.tc.platform.win32.VideoNet;

// Это класс для вызова внешнего плеера Videonet.exe из Skyros.
public class VideonetExternalPlayerController {
	
	// UID для связи с плеером.
	private final static String VIDEONET_UID = "{4C6C6F45-1F3A-4948-B039-391A2330F6FB}";

	/**
	 * Set only after a successful create, so a failed attempt (-1) lets the next call try again.
	 */
	private static boolean IsNamedPipeCreated = false;
	
	// Конструктор недоступен.
	private VideonetExternalPlayerController() {
		
	}
	
	
	// Канал создаётся только один раз; при повторных вызовах возвращается 1.
	public static long createNamedPipe(String videoNetHostName) {
		if (!IsNamedPipeCreated) {
			long lResult = VideoNet.makeNamedPipe(VIDEONET_UID, videoNetHostName);
			
			// -1 marks failure; any other value is taken as success and returned to the caller.
			if (lResult != -1) {
				IsNamedPipeCreated = true;
			}
			
			return lResult;
		}
		else {
			// A fixed 1 is returned here, not the handle from the first call.
			return 1;
		}
	}
	
	
	public static boolean sendCommand(String command) {
		return VideoNet.sendCommand(command);
	}
}
