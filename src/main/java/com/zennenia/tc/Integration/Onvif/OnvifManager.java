/*
 * Keeps one OnvifDevice per IP and port and forwards each request to it. Every public method first
 * finds or creates the device through getDeviceByParams, then calls the device method of the same
 * name. An OnvifException is logged and reported, and the method returns null or false instead of
 * throwing.
 */
package com.zennenia.tc.Integration.Onvif;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class OnvifManager {
	
	private static OnvifManager instance = null;
	public static OnvifManager get(){
		if(instance==null) instance = new OnvifManager();
		return instance;
	}
	
	private ArrayList<OnvifDevice> devices = new ArrayList<>();
	
	private OnvifManager(){
		
		//Set root logger level to INFO
		LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		LoggerConfig loggerConfig = config.getLoggerConfig("");
		loggerConfig.setLevel(Level.INFO);
		ctx.updateLoggers();
	}
	
	/**
	 * Devices are matched by IP and port only. If a device already exists, its stored login and
	 * password are replaced by the ones passed in, so callers using other credentials for the same
	 * address share one device. The method is synchronized so concurrent callers cannot add two
	 * devices for one address.
	 */
	private synchronized OnvifDevice getDeviceByParams(String ip, int port, String login, String password) throws OnvifException{
		for(OnvifDevice device: devices){
			if(ip.equals(device.getIp())&&(port==device.getPort())){
				if(!login.equals(device.getLogin())) device.setLogin(login);
				if(!password.equals(device.getPassword())) device.setPassword(password);
				return device;
			}
		}
		// When no device matches, a new one is created, given the credentials and kept in the list
		// for later calls.
		OnvifDevice device = new OnvifDevice(ip, port);
		device.setLogin(login);
		device.setPassword(password);
		devices.add(device);
		return device;
			
	}
	
	/**
	 * Logs the exception and passes its message to Common.errorNoOwner.
	 */
	private void processOnvifException(OnvifException ex){
		Common.logException(ex);
		Common.errorNoOwner(ex.getMessage());
	}
	
	public String getStreamUri(String ip, int port, String login, String password, VideoChannel channel){
		try { return getDeviceByParams(ip, port, login, password).getStreamUri(channel);
		} catch (OnvifException ex) { processOnvifException(ex); return null;}
	}
	
	/**
	 * Returns true only when the device request finished without an OnvifException.
	 */
	public boolean requestChannels(String ip, int port, String login, String password){
		try { getDeviceByParams(ip, port, login, password).requestChannels();
		} catch (OnvifException ex) { processOnvifException(ex); return false;}
		return true;
	}
	
	public Vector<VideoChannel> getChannels(String ip, int port, String login, String password){
		try {	return getDeviceByParams(ip, port, login, password).getChannels();
		} catch (OnvifException ex) { processOnvifException(ex); return null;}
	}
	
	/**
	 * Returns false on failure, so a failed query cannot be told apart from a device that is not
	 * an NVS.
	 */
	public boolean isNvs(String ip, int port, String login, String password){
		try { return getDeviceByParams(ip, port, login, password).isNvs();
		} catch (OnvifException ex) { processOnvifException(ex); return false;}
	}

	public OnvifDevice.OnvifReplay getReplay(String ip, int port, String login, String password, VideoChannel channel, Calendar time) {
		try { return getDeviceByParams(ip, port, login, password).getReplay(channel, time);
		} catch (OnvifException ex) { processOnvifException(ex); return null;}
	}
}
