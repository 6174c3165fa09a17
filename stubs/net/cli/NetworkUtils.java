/*
 * Stand-in for the outside net.cli library, which no package registry serves: a small working
 * replacement with only the members the launcher calls.
 */
package net.cli;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

	/**
	 * The IPv4 addresses of every interface that is up.
	 */
	public static List<InterfaceAddress> getInterfaceAddresses() throws SocketException {
		List<InterfaceAddress> addresses = new ArrayList<>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (networkInterface.isUp()) {
				for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
					if (address.getAddress() instanceof Inet4Address) {
						addresses.add(address);
					}
				}
			}
		}
		return addresses;
	}

	/**
	 * Every host address of the IPv4 network that holds the interface's address under the given
	 * prefix length, the network and broadcast addresses left out. For example, 192.0.2.7 with
	 * prefix 24 gives 192.0.2.1 to 192.0.2.254.
	 */
	public static List<InetAddress> getAddressesByInterfaceAddress(InterfaceAddress interfaceAddress, int prefix) {
		List<InetAddress> addresses = new ArrayList<>();
		if (interfaceAddress.getAddress() instanceof Inet4Address) {
			int address = ByteBuffer.wrap(interfaceAddress.getAddress().getAddress()).getInt();
			int network = address & (int) (0xffffffffL << (32 - prefix));
			long hosts = (1L << (32 - prefix)) - 2;
			for (int i = 1; i <= hosts; i++) {
				try {
					addresses.add(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(network + i).array()));
				} catch (UnknownHostException uhex) {
				}
			}
		}
		return addresses;
	}

}
