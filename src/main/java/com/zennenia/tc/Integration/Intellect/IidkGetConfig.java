/*
 * Fetches object configuration over an IIDK connection, either blocking the caller or through a
 * queue served by one background thread. A blocking request builds a GET_CONFIG event, takes a
 * global lock and sends the event with this object as subscriber. It then spins until
 * onEventReceive sees END_CONFIG or onTimeout fires, and each OBJECT_CONFIG event is collected
 * into a result along the way. The fields result, requestComplete and lastException are shared
 * between the waiting caller and those callbacks, so the whole request runs inside
 * synchronized(this) with one request in flight. Queued requests go through the same synchronized
 * method and report to their listener.
 */
package com.zennenia.tc.Integration.Intellect;

import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.server.Server;

import java.util.Date;
import java.util.Vector;

import javax.swing.JFrame;

public class IidkGetConfig implements IidkSubscriber {
	/**
	 * Holds the received OBJECT_CONFIG events and walks them with a cursor; n starts at -1, so
	 * next() must return true before getProperty can read an event.
	 */
	public class IidkGetConfigResult {
		
		private Vector<String> events = new Vector<String>();
		private int n = -1;
		
		public void add(String event) {
			events.add(event);
		}
		
		/**
		 * Advances the cursor while another event remains; with no events it returns false at
		 * once.
		 */
		public boolean next() {
			if (n >= events.size() - 1)
				return false;
			n ++;
			return true;
		}
		
		/**
		 * Matches the name only after a comma or a pipe, so "id" does not match inside ",objid<".
		 * For ",objid<3>" and name "objid" (length 5), the start moves 7 past the comma to the
		 * "3", and the value runs to the next ">". A missing key or closing bracket yields null.
		 */
		public String getProperty(String name) {
			int xPos = events.get(n).indexOf("," + name + "<");
			if (xPos == -1) {
				xPos = events.get(n).indexOf("|" + name + "<");
				if (xPos == -1)
					return  null;
			}
			xPos += name.length() + 2;
			int xNextPos = events.get(n).indexOf(">", xPos);
			if (xNextPos == -1)
				return null;
			return events.get(n).substring(xPos, xNextPos);
		}
	}
	
	private class GetConfigRequest {
		private String objType;
		private int id;
		private String params;
		private IidkGetConfigListener listener;
		
		public GetConfigRequest(String pObjType, int pId, String pParams, IidkGetConfigListener pListener) {
			id = pId;
			listener = pListener;
			objType = pObjType;
			params = pParams;
		}
		
		public String getObjType() {
			return objType;
		}
		
		public int getId() {
			return id;
		}
		
		public String getParams() {
			return params;
		}
		
		public IidkGetConfigListener getListener() {
			return listener;
		}
	}
	
	private Vector<GetConfigRequest> asyncQueue = new Vector<GetConfigRequest>();
	/**
	 * Both limits are in milliseconds: 10 seconds to obtain the global lock, and 10 seconds passed
	 * to sendEvent.
	 */
	private static final int lockTimeout = 10 * 1000;
	private static final int requestTimeout = 10 * 1000;
	
	/**
	 * Instances come only from get(); the constructor starts the worker thread, so polling begins
	 * on the first get().
	 */
	private IidkGetConfig() {
		asyncRequestsThread.start();
	}
	
	public IidkGetConfigResult request(String xObjType) {
		return request(xObjType, -1, (String)null);
	}

	public IidkGetConfigResult request(String xObjType, int xObjId) {
		return request(xObjType, xObjId, (String)null);
	}

	public IidkGetConfigResult request(String xObjType, String xObjParams) {
		return request(xObjType, -1, xObjParams);
	}

	public IidkGetConfigResult request(String xObjType, int xObjId, String xObjParams) {
		synchronized (this) {
			if (xObjType == null)
				return null;
			
			StringBuilder xRequest = new StringBuilder();
			
			xRequest.append("CORE||GET_CONFIG|objtype<");
			xRequest.append(xObjType);
			xRequest.append(">");
			// An id of -1 means no objid clause; extra params are appended as they are after a
			// comma.
			if (xObjId != -1)
				xRequest.append(",objid<").append(xObjId).append(">");
			if (xObjParams != null)
				xRequest.append(",").append(xObjParams);
			
			// Reset before each request, because the callbacks fill these fields while this thread
			// waits below.
			lastException = null;
			result = new IidkGetConfigResult();
			
			GlobalLock gLock = new GlobalLock(GlobalLock.RESOURCEID_IIDKGETCONFIG, (JFrame) null);
			Date xStart = new Date();
			Date xTimeout = new Date(xStart.getTime() + lockTimeout);
			// Polls the lock every 5 ms and gives up with IidkException(-1) once 10 seconds pass
			// or the server reports no connection.
			while (!gLock.lockTry()) {
				try {
					Thread.currentThread();
					Thread.sleep(5);
				} catch (InterruptedException xIE) {
				}
				Date xNow = new Date();
				if ((xTimeout.before(xNow)) || !Server.get().isConnected()) {
					lastException = new IidkConnection.IidkException(-1);
					return null;
				}
			}

			// Cleared before sending so a completion flag left from the previous request cannot
			// end this wait early.
			requestComplete =  false;
			try {
				if (!IidkConnection.get().sendEvent(xRequest.toString(), requestTimeout, this)) {
					lastException = new IidkConnection.IidkException(-1);
					gLock.unlock();
					return null;
				}
				// This wait has no deadline of its own; it relies on END_CONFIG or onTimeout from
				// the connection to set requestComplete.
				while (!requestComplete) {
					try {
						Thread.currentThread();
						Thread.sleep(5);
					} catch (InterruptedException xIE) {
					}
				}
				IidkConnection.get().unsubscribe(this);
			} catch (IidkConnection.IidkException xE) {
				gLock.unlock();
				return null;
			}

			gLock.unlock();
		}
		
		return result;
	}

	public void request(String xObjType, IidkGetConfigListener xListener) {
		request(xObjType, -1, null, xListener);
	}

	public void request(String xObjType, int xObjId, IidkGetConfigListener xListener) {
		request(xObjType, xObjId, null, xListener);
	}

	public void request(String xObjType, String xObjParams, IidkGetConfigListener xListener) {
		request(xObjType, -1, xObjParams, xListener);
	}

	public void request(String xObjType, int xObjId, String xObjParams, IidkGetConfigListener xListener) {
		synchronized (asyncQueue) {
			asyncQueue.add(new GetConfigRequest(xObjType, xObjId, xObjParams, xListener));
		}
	}
	
	/**
	 * Takes one queued request every 5 ms and runs it through the synchronized request, so queued
	 * and direct requests never overlap. A null result is reported with the lastException from
	 * that run.
	 */
	private Thread asyncRequestsThread = new Thread() {
		public void run() {
			while (true) {
				try {
					sleep(5);
				} catch (InterruptedException xIE) {
				}
				
				GetConfigRequest xCurrentRequest;
				
				synchronized (asyncQueue) {
					if (asyncQueue.isEmpty())
						continue;
					xCurrentRequest = asyncQueue.remove(0);
				}
				
				IidkGetConfigResult xResult = request(xCurrentRequest.getObjType(), xCurrentRequest.getId(), xCurrentRequest.getParams());
				if (xResult != null) {
					xCurrentRequest.getListener().onRequestComplete(xResult);
					continue;
				}
				xCurrentRequest.getListener().onRequestTimeout(lastException);
			}
		}
	};
	
	private IidkGetConfigResult result;
	private boolean requestComplete;
	private IidkConnection.IidkException lastException;
	
	@Override
	public boolean onEventReceive(String xEvent) {
		// Events arriving after completion get false; END_CONFIG ends the wait and also returns
		// false, while config and any other events return true.
		if (requestComplete)
			return false;
		if (xEvent.contains("|END_CONFIG|")) {
			requestComplete = true;
			return false;
		}
		if (xEvent.contains("|OBJECT_CONFIG|")) {
			result.add(xEvent);
			return true;
		}
		return true;
	}
	
	@Override
	public String[] getFilter() {
		String[] ret = new String[2];
		ret[0] = "|OBJECT_CONFIG|";
		ret[1] = "|END_CONFIG|";
		return ret;
	}

	@Override
	public void onTimeout(IidkConnection.IidkException xReason) {
		lastException = xReason;
		result = null;
		requestComplete = true;
	}

	
	private static IidkGetConfig instance;

	/**
	 * Lazily creates the single instance on first use.
	 */
	public static IidkGetConfig get() {
		if (instance == null)
			instance = new IidkGetConfig();
		return instance;
	}
}
