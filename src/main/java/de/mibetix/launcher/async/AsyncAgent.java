/*
 * Runs posted Runnable tasks one at a time, in posting order, on its own thread. post appends to a
 * shared Vector and wakes the thread, run takes from the head, and shutdown sets a flag and wakes
 * the thread so the loop returns.
 */
package de.mibetix.launcher.async;

import java.util.Vector;

public class AsyncAgent extends Thread {

    private boolean stop;

    private Vector<Runnable> queue = new Vector<>();

    public AsyncAgent() {
    }

    public void post(Runnable handler) {
        synchronized (queue) {
            queue.add(handler);
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        while (!this.stop) {
            Runnable handler = null;
            synchronized (queue) {
                // Waits again after an interrupt or spurious wakeup that finds the queue empty.
                while (queue.isEmpty() && !stop) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                // Tasks still queued when stop is seen are dropped, not run.
                if (stop) {
                    return;
                }
                handler = queue.remove(0);
            }
            try {
                handler.run();
            } catch (Throwable t) {
                // A failing task is printed and the loop moves on to the next one.
                t.printStackTrace();
            }
        }
    }

    public void shutdown() {
        this.stop = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

}
