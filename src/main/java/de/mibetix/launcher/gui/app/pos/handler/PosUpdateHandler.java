/*
 * Background thread that polls the REST address set through setUrlString and reports to listeners
 * on the Swing event thread. While the check call answers, it reports the returned state and
 * serviceAlive, then waits up to 3 seconds. While no address is set or the call fails, it reports
 * serviceDown and waits up to 5 seconds. poke cuts either wait short, and shutdown ends the loop.
 */
package de.mibetix.launcher.gui.app.pos.handler;

import de.mibetix.launcher.client.RestClient;
import de.mibetix.launcher.exception.LauncherException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PosUpdateHandler extends Thread {

	private Set<IPosUpdateHandler> listeners;
	private Object semaphore;
	private volatile boolean stop;
	/**
	 * Null until set; while it is null, every pass reports serviceDown without sending a request.
	 */
	private String urlString;
	private String posUrlString;

	public PosUpdateHandler() {
		this.stop = false;
		this.semaphore = new Object();
		// safe to iterate on this thread while listeners are added and removed on others
		this.listeners = new CopyOnWriteArraySet<IPosUpdateHandler>();
		this.urlString = null;
		this.posUrlString = null;
	}

	/**
	 * Wakes only a wait that is in progress; nothing is recorded, so a poke during a request does
	 * not shorten the next wait.
	 */
	public void poke() {
		synchronized (this.semaphore) {
			this.semaphore.notifyAll();
		}
	}

	@Override
	public void run() {

		while (!this.stop) {

			if (this.urlString != null) {
				JSONObject checkResponse = null;
				try {
					RestClient client = new RestClient(this.urlString);
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					checkResponse = client.postJson("mibetix/update/pos/check", parameters);
				} catch (LauncherException ex) {
				}
	
				// Only IDLE, AVAILABLE and INSTALL get a matching callback; any other state string
				// still counts as alive.
				if (checkResponse != null) {
					String state = checkResponse.getString("state");
					
					if (state.equals("IDLE")) {
						for (final IPosUpdateHandler listener : this.listeners) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									listener.updateIdle();
								}
							});
						}
					}
	
					if (state.equals("AVAILABLE")) {
						for (final IPosUpdateHandler listener : this.listeners) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									listener.updateAvailable();
								}
							});
						}
					}
	
					if (state.equals("INSTALL")) {
						for (final IPosUpdateHandler listener : this.listeners) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									listener.updateInstall();
								}
							});
						}
					}
					
					// Queued after the state callback, so listeners receive the state first.
					for (final IPosUpdateHandler listener : this.listeners) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								listener.serviceAlive();
							}
						});
					}

					synchronized (this.semaphore) {
						try {
							this.semaphore.wait(3 * 1000);
						} catch (InterruptedException ex) {
						}
					}
					
					// Skips the serviceDown branch, so a service that answered is not reported
					// down in the same pass.
					continue;
				}
			}

			synchronized (this.listeners) {
				for (final IPosUpdateHandler listener : this.listeners) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							listener.serviceDown();
						}
					});
				}
			}
			
			// Retries every 5 seconds while down, against 3 seconds while up; an interrupt or a
			// poke only ends the wait early.
			synchronized (this.semaphore) {
				try {
					this.semaphore.wait(5 * 1000);
				} catch (InterruptedException ex) {
				}
			}
			
		}
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getUrlString() {
		return this.urlString;
	}

	public void setPosUrlString(String posUrlString) {
		this.posUrlString = posUrlString;
	}

	public String getPosUrlString() {
		return this.posUrlString;
	}

	public void addListener(IPosUpdateHandler listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(IPosUpdateHandler listener) {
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
	 * stop is set before notifying, so the woken loop sees it at its while check.
	 */
	public void shutdown() {
		this.stop = true;
		synchronized (this.semaphore) {
			this.semaphore.notifyAll();
		}
	}

}
