package com.zennenia.tc.sound;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Проигрывание звуков при различных событиях.
 * Очередь не сделана, но введено понятие "таймаут" в течение которого одинаковый звук
 * не пытается проиграт повторно.
 *
 */
public class SoundEffectManager {
	
	/**
	 * Minimum gap in milliseconds between two plays of the same condition.
	 */
	private static final int timeout = 1000; // 1000ms = 1sec
	
	/**
	 * Static and unsynchronised; only the time of a successful play start is stored.
	 */
	private static HashMap<SoundCondition, Long> lastTimeConditionPlayed = new HashMap<SoundCondition, Long>();
	
	public static void onConditionTriggered(SoundCondition condition) {
		
		Long currentTime = Calendar.getInstance().getTimeInMillis();
		
		if ( lastTimeConditionPlayed.get(condition)!=null ) {			
			// Example: a play at 10000 ms blocks repeats until 11000 ms; a call at 10999 returns
			// without sound.
			if ( currentTime - lastTimeConditionPlayed.get(condition)< timeout) {
				// интервал менее таймаута
				return;
			}
		}
		
		try {			
			String s = Configuration.get().getValue("SoundEffect."+condition.name() );
			if ( s==null || s.length()==0) return;
		
			URL url=null;
			if ( s.startsWith("!")) {
				// Resource name already starts with "/", so lookup is from the classpath root.
				url = SoundEffectManager.class.getResource(s.substring(1));
			} else {
				url = new File(s).toURI().toURL();
			}
			
			if ( url==null ) return;
			Player.play(url);
			// Recorded only after play() returns without exception, so failed or unset sounds are
			// retried on the next trigger.
			lastTimeConditionPlayed.put(condition, currentTime);
			
		} catch (Exception e) {
			Common.logException(e);
			e.printStackTrace();
		}		
	}
}
