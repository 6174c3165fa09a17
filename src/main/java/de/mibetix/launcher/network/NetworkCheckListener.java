/*
 * Callbacks NetworkCheck runs on the Swing event thread when reachability changes.
 */
package de.mibetix.launcher.network;

public interface NetworkCheckListener {

	void connected();

	void disconnected();

}
