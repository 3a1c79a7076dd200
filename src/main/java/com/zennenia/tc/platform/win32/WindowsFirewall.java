/*
 * Adds and removes Windows firewall entries by running netsh through cmd.exe /C, blocking until
 * each command exits. The two program entries point at executables under the application root
 * path, and one named rule opens inbound UDP ports. Every start or wait failure is swallowed, so
 * callers get no result or error back.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;

public class WindowsFirewall {
	private static final String DB_SERVICE_NAME = "Sphinx db server";
	private static final String SPHINXD_SERVICE_NAME = "Sphinx server module";

	public static void allowOnFirewall(final String sExecutableName, final String sExecutablePath) {
		Process process;
		// The path and the name are placed inside double quotes in one command string handed to
		// cmd.exe. Profile ALL applies the entry to every firewall profile.
		ProcessBuilder pb = new ProcessBuilder("cmd.exe","/C","netsh firewall add allowedprogram program=\"" + sExecutablePath + "\" name=\"" + sExecutableName + "\" profile=\"ALL\"");
		try {
			process = pb.start();
			process.waitFor();
		}
		catch (Exception xE) {
		}
	}

	public static void deleteFirewallProcessRule(final String sExecutableName) {
		Process process;
		// Rules are deleted by display name, so this only matches entries added under the same
		// name string.
		ProcessBuilder pb = new ProcessBuilder("cmd.exe","/C","netsh advfirewall firewall delete rule name=\"" + sExecutableName + "\"");
		try {
			process = pb.start();
			process.waitFor();
		}
		catch (Exception xE) {
		}
	}

	public static void allowMysqld() {
		allowOnFirewall(DB_SERVICE_NAME, Common.getRootPath() + "/server/mysqld/bin/mysqld.exe");
	}

	public static void disallowMysqld() {
		deleteFirewallProcessRule(DB_SERVICE_NAME);
	}

	public static void allowSphinxd() {
		allowOnFirewall(SPHINXD_SERVICE_NAME, Common.getRootPath() + "/server/sphinxd/sphinxd.exe");
	}

	public static void allowIncomingMcuUdp() {
		ProcessBuilder pb;
		Process process = null;
		// add rule does not replace a rule with the same name. Deleting first keeps repeated calls
		// from piling up duplicate rules.
		pb = new ProcessBuilder("cmd.exe","/C", "netsh advfirewall firewall delete rule name=\"Access control system controllers\"");
		try {
			process = pb.start();
			process.waitFor();
		}
		catch (Exception xE) {
		}
		pb = new ProcessBuilder("cmd.exe","/C", "netsh advfirewall firewall add rule name=\"Access control system controllers\" dir=in action=allow protocol=UDP localport=3303,3305,3306,3307");
		process = null;
		try {
			process = pb.start();
			process.waitFor();
		}
		catch (Exception xE) {
		}
	}
}
