/*
 * Stand-in for the outside net.cli library, which no package registry serves: a small working
 * replacement with only the members the launcher calls.
 */
package net.cli;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tries one TCP connect to address:port within the timeout; isAvailable() tells the result once
 * the thread has ended.
 */
public class InetAddressPortScanner extends Thread {

	private final InetAddress address;
	private final int port;
	private final int timeout;
	private volatile boolean available = false;

	public InetAddressPortScanner(InetAddress address, int port, int timeout) {
		this.address = address;
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(this.address, this.port), this.timeout);
			this.available = true;
		} catch (IOException ioex) {
			this.available = false;
		}
	}

	public InetAddress getAddress() {
		return this.address;
	}

	public boolean isAvailable() {
		return this.available;
	}

}
