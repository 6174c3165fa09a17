/*
 * Background thread that hands posted Runnables to the Swing event queue in FIFO order. Each pass
 * waits up to one second on the queue, then takes at most one task. post() does not notify, so
 * queued tasks are picked up by that timed wait, one per pass. Exceptions and errors from
 * invokeLater are printed and the loop continues.
 */
package de.mibetix.launcher.utils;

import java.util.Vector;

import javax.swing.SwingUtilities;

public class AsyncSwingInvoker extends Thread {

	private boolean stop;
	private Vector<Runnable> queue;

	public AsyncSwingInvoker() {
		this.queue = new Vector<Runnable>();
	}

	public void post(Runnable o) {
		synchronized (this.queue) {
			this.queue.add(o);
		}
	}

	public void run() {
		while (!this.stop) {
			Runnable o = null;
			synchronized (this.queue) {
				try {
					this.queue.wait(1000);
				} catch (InterruptedException iex) {
				}
				if (this.queue.size() > 0) {
					o = this.queue.remove(0);
				}
			}
			if (this.stop) {
				break;
			}
			if (o != null) {
				try {
					SwingUtilities.invokeLater(o);
				} catch (Exception cause) {
					cause.printStackTrace();
				} catch (Error cause) {
					cause.printStackTrace();
				}
			}
		}
	}

	public void shutdown() {
		this.stop = true;
		synchronized (this.queue) {
			this.queue.notifyAll();
		}
	}

}
