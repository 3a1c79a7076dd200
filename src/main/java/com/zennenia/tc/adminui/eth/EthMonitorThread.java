/*
 * Declares a Runnable with a nested Listener interface whose callback takes a byte array of device
 * state, plus methods that take a Vector of EthGetConfReply, register a listener, and start or
 * stop.
 */
package com.zennenia.tc.adminui.eth;

import com.zennenia.tc.eth.EthGetConfReply;

import java.util.Vector;

public class EthMonitorThread implements Runnable {
	public interface Listener {
		public void onDeviceStateUpdated(byte[] deviceState);
	};
	
	public void EthMonitorThread() {
	}

	public void setData(Vector<EthGetConfReply> _data) {
	}

	public void addListener(EthMonitorThread.Listener l) {
	}

	@Override
	public void run() {
	}

	public void start() {
	}

	public void stop() {
	}
}
