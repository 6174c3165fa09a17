/*
 * Receives the end of each scan and the addresses of a service that was found.
 */
package de.mibetix.launcher.gui.app.pos.handler;

public interface IPosSearchHandler {

	public void searchNotify();

	public void searchFinish(String urlString, String posUrl);

}
