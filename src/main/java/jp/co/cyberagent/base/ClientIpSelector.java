/*
 * Walks the network interfaces to fill the client ip field of logs, trying the address kinds in
 * the order given, so that order decides which address family is preferred.
 */
package jp.co.cyberagent.base;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Picks this device's address to put into logs.
 */
final class ClientIpSelector {

	enum ClientIpKind {
		IPV4(Inet4Address.class),
		IPV6(Inet6Address.class);

		final Class<? extends InetAddress> type;

		ClientIpKind(Class<? extends InetAddress> type) {
			this.type = type;
		}
	}

	private ClientIpSelector() {
	}

	/**
	 * The address of the first kind that an active, non-loopback interface has; null when none.
	 */
	static String select(ClientIpKind[] kinds) {
		try {
			for (ClientIpKind kind : kinds) {
				// The interface list is read again for each kind; a SocketException at any point
				// ends the search with null.
				for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (!networkInterface.isUp() || networkInterface.isLoopback()) {
						continue;
					}
					for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
						if (kind.type.isInstance(address)) {
							final String host = address.getHostAddress();
							// An IPv6 address can carry a zone after '%', which is cut off; for
							// example, "fe80::1%wlan0" becomes "fe80::1". IPv4 addresses contain
							// no '%' and pass through unchanged.
							final int scope = host.indexOf('%');
							return scope < 0 ? host : host.substring(0, scope);
						}
					}
				}
			}
		} catch (SocketException ignored) {
		}
		return null;
	}
}
