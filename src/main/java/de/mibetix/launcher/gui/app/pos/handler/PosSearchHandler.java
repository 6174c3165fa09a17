/*
 * Background thread that runs a scan each time it is poked: it probes port 9980 on many hosts at
 * once, asks the answering hosts' REST service for a path, and reports both addresses to
 * listeners. poke sets a flag under the semaphore lock and run clears it, so a poke made before
 * start or during a scan is kept and causes one more scan. Every listener call is queued on the
 * Swing event thread.
 */
package de.mibetix.launcher.gui.app.pos.handler;

import de.mibetix.launcher.client.RestClient;
import de.mibetix.launcher.exception.LauncherException;
import de.mibetix.launcher.logging.ILog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;

import net.cli.InetAddressPortScanner;
import net.cli.NetworkUtils;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PosSearchHandler extends Thread {

	private final ILog log;
	private Set<IPosSearchHandler> listeners;
	private Object semaphore;
	/**
	 * Volatile, so a shutdown from another thread is seen by the loop checks without the lock.
	 */
	private volatile boolean stop;
	private boolean poked;

	public PosSearchHandler(ILog log) {
		this.stop = false;
		this.semaphore = new Object();
		// safe to iterate on this thread while listeners are added and removed on others
		this.listeners = new CopyOnWriteArraySet<IPosSearchHandler>();
		this.log = log;
	}

	/**
	 * The flag is set, not counted, so several pokes before the thread wakes lead to a single
	 * scan.
	 */
	public void poke() {
		synchronized (this.semaphore) {
			this.poked = true;
			this.semaphore.notifyAll();
		}
	}

	@Override
	public void run() {

		while (!this.stop) {

			synchronized (this.semaphore) {
				try {
					// a poke made before this thread got here is not lost
					while (!this.poked && !this.stop) {
						this.semaphore.wait();
					}
				} catch (InterruptedException ex) {
					;
				}
				// Cleared only after waking, so a poke that arrives during the following scan
				// requests one more scan; an interrupt also ends the wait and leads to a scan
				// unless stop is set.
				this.poked = false;
			}

			if (this.stop) {
				return;
			}

			try {

				// scan loopback, local host and the /24 network of every interface for the launcher service
				Collection<InetAddressPortScanner> scanners = new ArrayList<>();
				try {
					scanners.add(new InetAddressPortScanner(InetAddress.getByName("127.0.0.1"), 9980, 1000));
				} catch (UnknownHostException ex1) {
				}
				try {
					scanners.add(new InetAddressPortScanner(InetAddress.getLocalHost(), 9980, 1000));
				} catch (UnknownHostException ex1) {
				}
				try {
					for (InterfaceAddress networkInterface : NetworkUtils.getInterfaceAddresses()) {
						for (InetAddress inetAddress : NetworkUtils.getAddressesByInterfaceAddress(networkInterface, 24)) {
							scanners.add(new InetAddressPortScanner(inetAddress, 9980, 1000));
						}
					}
				} catch (SocketException ex) {
				}

				// All probes start before any is joined, so they run in parallel and a scan takes
				// about as long as the slowest probe instead of their sum.
				for (InetAddressPortScanner scanner : scanners) {
					scanner.start();
				}

				for (InetAddressPortScanner scanner : scanners) {
					try {
						scanner.join();
					} catch (InterruptedException ex) {
					}
				}

				// Loopback and local host come first in the list, so they win over interface
				// addresses when several hosts answer.
				servicecheck: {

					for (InetAddressPortScanner scanner : scanners) {

						this.log.log(scanner.getAddress() + " > " + scanner.isAvailable());

						if (scanner.isAvailable()) {

							// The REST base uses the scanned port; the second address points to
							// port 8080 on the same host.
							String urlString = new StringBuilder().append("http://").append(scanner.getAddress().getHostAddress()).append(":9980/launcher-service/rest").toString();
							String posUrlString = new StringBuilder().append("http://").append(scanner.getAddress().getHostAddress()).append(":8080/").toString();

							JSONObject checkResponse = null;
							try {
								RestClient client = new RestClient(urlString);
								List<NameValuePair> parameters = new ArrayList<NameValuePair>();
								checkResponse = client.postJson("mibetix/update/pos/path", parameters);
							} catch (LauncherException ex) {
							}

							if (checkResponse != null) {
								try {
									// A response without a url string throws here and is ignored,
									// so the next available scanner is tried.
									final String posUrl = new StringBuilder(posUrlString).append(checkResponse.getString("url")).toString();
									for (final IPosSearchHandler listener : this.listeners) {
										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												listener.searchFinish(urlString, posUrl);
											}
										});
									}
									break servicecheck;
								} catch (Exception ex) {
								}
							}
						}
					}
				}

			} catch (Exception ex) {
				this.log.log(ex);
			} finally {
				// Runs after every scan, even after an exception; because invokeLater keeps order,
				// listeners see searchFinish before this searchNotify.
				for (final IPosSearchHandler listener : this.listeners) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							listener.searchNotify();
						}
					});
				}
			}
		}
	}

	public void addListener(IPosSearchHandler listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(IPosSearchHandler listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	public void clearListeners() {
		synchronized (this.listeners) {
			this.listeners.clear();
		}
	}

	/**
	 * A scan already running still completes; the loop then exits at its while check.
	 */
	public void shutdown() {
		this.stop = true;
		synchronized (this.semaphore) {
			this.semaphore.notifyAll();
		}
	}

}
