/*
 * Binds the native printer-services layer to a printer's IP address on TCP port 9100. Construction
 * fails with IllegalArgumentException when the native call leaves nativeInstance at zero. The
 * superclass initializer runs first, so the libraries load only once.
 */
package com.hp.print.apdk;

import java.net.InetAddress;

public final class JDSystemServices extends SystemServices {
	static {
		SystemServices.loadNativeLibraries();
		nativeInitialize();
	}

	public JDSystemServices(UserInterface ui, InetAddress printerIP) {
		super(ui);
		final int tcpIpPortNumber = 9100;
		JDSystemServicesNative(ui, printerIP, tcpIpPortNumber);
		if (nativeInstance == 0L) {
			throw new IllegalArgumentException("null native instance");
		} else {
			return;
		}
	}

	private native void JDSystemServicesNative(UserInterface ui,
			InetAddress printerIP, int tcpIpPortNumber);

	private static native void nativeInitialize();
}
