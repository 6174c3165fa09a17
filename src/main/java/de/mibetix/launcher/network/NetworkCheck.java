/*
 * Polls a TCP host and port in a background thread and reports reachability changes to listeners.
 * Each cycle tries a connection with a 3-second timeout, closes the socket, then waits up to 10
 * seconds on the timeout object. shutdown() notifies that same object to end the wait early.
 * Listeners are called through SwingUtilities.invokeLater, so they run on the Swing event thread,
 * and only on a change between connected and disconnected.
 */
package de.mibetix.launcher.network;

import de.mibetix.launcher.logging.ILog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public class NetworkCheck extends Thread {

	private final String host;
	private final int port;
	private final ILog log;
	/**
	 * Poll interval in milliseconds, 10000; the boxed Long is also the monitor that run() waits on
	 * and shutdown() notifies.
	 */
	private Long timeout;
	private boolean stop;
	private boolean connected;
	private Set<NetworkCheckListener> listeners = new HashSet<>();

	public NetworkCheck(ILog log, String host, int port) {
		this.timeout = Long.valueOf(1000 * 10);
		this.log = log;
		this.host = host;
		this.port = port;
	}

	public void run() {
		// probes the host periodically and notifies listeners on state changes
		while (true) {
			if (this.stop) {
				// Stopping while connected sends one last disconnected, so listeners do not remain
				// in the connected state.
				if (this.connected) {
					this.connected = false;
					synchronized (this.listeners) {
						for (final NetworkCheckListener listener : this.listeners) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									listener.disconnected();
								}
							});
						}
					}
				}
				break;
			}

			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(this.host, this.port), 1000 * 3);
				// connected starts false, so the first successful probe fires connected while a
				// first failure fires nothing.
				if (!this.connected) {
					this.connected = true;
					synchronized (this.listeners) {
						for (final NetworkCheckListener listener : this.listeners) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									listener.connected();
								}
							});
						}
					}
				}
			} catch (IOException ioex) {
				if (this.connected) {
					this.connected = false;
					synchronized (this.listeners) {
						for (final NetworkCheckListener listener : this.listeners) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									listener.disconnected();
								}
							});
						}
					}
				}
			} finally {
				try {
					socket.close();
				} catch (IOException ignore) {
				}
			}

			synchronized (this.timeout) {
				try {
					// A cycle takes at most about 3 s to connect plus 10 s waiting; an interrupt
					// is logged and polling goes on.
					this.timeout.wait(this.timeout);
				} catch (InterruptedException iex) {
					this.log.log(iex);
				}
			}

		}
	}

	public void addListener(NetworkCheckListener listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(NetworkCheckListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	public boolean isConnected() {
		return this.connected;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public void shutdown() {
		this.stop = true;
		synchronized (this.timeout) {
			this.timeout.notifyAll();
		}
	}

}
