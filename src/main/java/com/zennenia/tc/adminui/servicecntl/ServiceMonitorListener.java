package com.zennenia.tc.adminui.servicecntl;

/**
 * notified after the service states have been updated
 *
 */
public interface ServiceMonitorListener {
	/**
	 * Called on the monitor thread after every poll, whether or not a state changed.
	 */
	public void notifyServicesStateCha();
}
