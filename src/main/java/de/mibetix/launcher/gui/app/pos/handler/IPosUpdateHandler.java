/*
 * Callbacks for each polled update state and for the service being reachable or down.
 */
package de.mibetix.launcher.gui.app.pos.handler;

public interface IPosUpdateHandler {

	public void updateIdle();
	
	public void updateAvailable();

	public void updateInstall();

	public void serviceDown();

	public void serviceAlive();
	
}
