package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

/**
 * A handle on the Windows service control manager. The natives live in guinative (Windows only);
 * a failing call throws the WinError of the Win32 error it got.
 */
public class Scm {
	static {
		// The library loads only on Windows; elsewhere the first native call throws
		// UnsatisfiedLinkError.
		if( Common.getOsType() == OsType.WINDOWS ) {
			System.loadLibrary("guinative");
		}
	}

	/**
	 * The Win32 SERVICE_STATUS of a service.
	 */
	public static class SERVICE_STATUS {
		/**
		 * Filled by queryServiceStatusImpl; names and meanings follow the Win32 structure.
		 */
		public int dwServiceType;
		public int dwCurrentState;
		public int dwControlsAccepted;
		public int dwWin32ExitCode;
		public int dwServiceSpecificExitCode;
		public int dwCheckPoint;
		public int dwWaitHint;

		@Override
		public String toString() {
			return "dwServiceType=" + dwServiceType + "\ndwCurrentState=" + serviceStateToStr(dwCurrentState)
				+ "\ndwControlsAccepted=" + dwControlsAccepted + "\ndwWin32ExitCode=" + dwWin32ExitCode
				+ "\ndwServiceSpecificExitCode=" + dwServiceSpecificExitCode + "\ndwCheckPoint=" + dwCheckPoint
				+ "\ndwWaitHint=" + dwWaitHint;
		}
	}

	private static native long openImpl() throws WinError;
	private static native void closeImpl(long scm) throws WinError;
	private static native void createServiceImpl(long scm, String serviceName, String binaryPath, String[] dependencies) throws WinError;
	private static native void deleteServiceImpl(long scm, String serviceName) throws WinError;
	private static native void queryServiceStatusImpl(long scm, String serviceName, SERVICE_STATUS status) throws WinError;
	private static native void startServiceImpl(long scm, String serviceName, String[] args) throws WinError;
	private static native void stopServiceImpl(long scm, String serviceName) throws WinError;
	private static native void setAutoStartImpl(long scm, String serviceName) throws WinError;

	/**
	 * Set to 0 by close(); the other methods pass the handle on without checking it.
	 */
	private long handle;

	private Scm(long handle) {
		this.handle = handle;
	}

	/**
	 * Connects to the service control manager of this computer.
	 */
	public static Scm open() throws WinError {
		return new Scm(openImpl());
	}

	public void close() throws WinError {
		if( handle != 0 ) {
			// The handle is cleared only after closeImpl returns, so a failing close leaves it set
			// for another try; a second close after success does nothing.
			closeImpl(handle);
			handle = 0;
		}
	}

	/**
	 * Registers a service that runs binaryPath; dependencies may be null.
	 */
	public void createService(String serviceName, String binaryPath, String[] dependencies) throws WinError {
		createServiceImpl(handle, serviceName, binaryPath, dependencies);
	}

	public void deleteService(String serviceName) throws WinError {
		deleteServiceImpl(handle, serviceName);
	}

	public SERVICE_STATUS queryServiceStatus(String serviceName) throws WinError {
		SERVICE_STATUS status = new SERVICE_STATUS();
		// The native call fills the fields of status in place.
		queryServiceStatusImpl(handle, serviceName, status);
		return status;
	}

	/**
	 * Starts the service with the given arguments (none when null).
	 */
	public void startService(String serviceName, String... args) throws WinError {
		// With no varargs Java passes an empty array; null reaches the native call only when given
		// explicitly.
		startServiceImpl(handle, serviceName, args);
	}

	public void stopService(String serviceName) throws WinError {
		stopServiceImpl(handle, serviceName);
	}

	/**
	 * Makes the service start with Windows.
	 */
	public void turnOnAutoStart(String serviceName) throws WinError {
		setAutoStartImpl(handle, serviceName);
	}

	/**
	 * The name of a Win32 service state (SERVICE_STOPPED = 1 ... SERVICE_PAUSED = 7), or UNKNOWN.
	 */
	public static String serviceStateToStr(int state) {
		switch( state ) {
			case 1: return "SERVICE_STOPPED";
			case 2: return "SERVICE_START_PENDING";
			case 3: return "SERVICE_STOP_PENDING";
			case 4: return "SERVICE_RUNNING";
			case 5: return "SERVICE_CONTINUE_PENDING";
			case 6: return "SERVICE_PAUSE_PENDING";
			case 7: return "SERVICE_PAUSED";
			default: return "UNKNOWN";
		}
	}
}
