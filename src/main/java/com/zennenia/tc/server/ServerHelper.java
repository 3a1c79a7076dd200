/*
 * Reports whether the configured server host resolves to an address that belongs to this machine.
 */
package com.zennenia.tc.server;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class ServerHelper
{
	/**
	 * Returns true if hostname resolved to a local machine address, otherwise false.
	 */
	public static boolean isServerLocal() {
		try {
			ServerConnectionConfiguration connectionConfiguration = ServerConnectionConfigurationProvider.getServerConfiguration();
			// Resolving the host can throw for an unknown name, which the catch below turns into
			// false.
			InetAddress xAddr = InetAddress.getByName(connectionConfiguration.getServerHost());
			Enumeration<NetworkInterface> xInterfaces = NetworkInterface.getNetworkInterfaces();
			while (xInterfaces.hasMoreElements()) {
				Enumeration<InetAddress> xAddresses = xInterfaces.nextElement().getInetAddresses();
				while (xAddresses.hasMoreElements()) {
					// Every address of every local interface is compared with the resolved
					// address, and the first match returns true.
					if (xAddresses.nextElement().equals(xAddr)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception xE) {
			// Any failure while resolving or enumerating interfaces is reported as not local.
			return false;
		}
	}
}
