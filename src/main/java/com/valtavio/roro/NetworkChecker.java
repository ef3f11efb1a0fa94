/*
 * Looks only at interface state, so an interface that is up but has no route still counts. A
 * SocketException, or an empty or null enumeration, gives false.
 */
package com.valtavio.roro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over, from its network interfaces.
 */
public final class NetworkChecker {
	
	private NetworkChecker() {
	}
	
	/**
	 * True when an interface other than loopback is up.
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				for (NetworkInterface networkInterface : Collections.list(interfaces)) {
					// The first such interface ends the search.
					if (networkInterface.isUp() && !networkInterface.isLoopback()) {
						return true;
					}
				}
			}
		} catch (SocketException e) {
			
		}
		return false;
	}
}
